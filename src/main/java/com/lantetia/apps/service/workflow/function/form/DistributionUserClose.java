/*
 * Workflow function that closes a distribution user through FormService, passing the company and
 * the engine's caller, when the transient variables hold a positive distribution user id.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.service.FormService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class DistributionUserClose implements FunctionProvider  {
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Long distUserId = (Long) transientVars.get("distUserId");
		Long companyId = (Long) transientVars.get("companyId");
		WorkflowContext context = (WorkflowContext) transientVars.get("context");
		String caller = context.getCaller();
		// A null, zero or negative id skips the call. The caller is read first, so a missing
		// context throws in either case.
		if(distUserId!= null && distUserId >0) {
			FormService formService = BeanCreator.getBean(FormService.class);
			formService.closeDistUser(companyId,caller, distUserId);
		}
	}
}
