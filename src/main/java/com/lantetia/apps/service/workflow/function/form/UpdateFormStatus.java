/*
 * Workflow post-function that saves the form held in the transient "form" variable through
 * FormService.update, scoped to the transient company id; that variable must be a FormVo or the
 * cast fails.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.service.FormService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.FormVo;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class UpdateFormStatus implements FunctionProvider {

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		FormVo form = (FormVo) transientVars.get("form");

		FormService formService = BeanCreator.getBean(FormService.class);
		Long companyId = (Long) transientVars.get("companyId");
		formService.update(companyId, null, form, false);
	}
}
