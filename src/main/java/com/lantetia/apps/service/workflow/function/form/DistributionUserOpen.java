/*
 * Workflow function that opens a distribution user through FormService until the date in the
 * transient variables, passing the company and the engine's caller.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.service.FormService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.Date;
import java.util.Map;

public class DistributionUserOpen implements FunctionProvider {
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Date openTillDate = (Date) transientVars.get("openTillDate");
		Long companyId = (Long) transientVars.get("companyId");
		Long distUserId = (Long) transientVars.get("distUserId");
		WorkflowContext context = (WorkflowContext) transientVars.get("context");
		String caller = context.getCaller();
		// Runs only for a positive id. The open-till date is passed on unchecked, so a missing
		// date reaches the service as null.
		if(distUserId != null && distUserId > 0) {
			FormService formService = BeanCreator.getBean(FormService.class);
			formService.openDistUser( companyId,caller, distUserId, openTillDate);
		}
	}
}
