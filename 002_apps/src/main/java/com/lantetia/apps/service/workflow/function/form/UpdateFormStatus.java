/*
 * Saves the form held in the transient variables through the form service for the current company.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.service.FormService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.FormVo;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * Update the form passed in transient variables
 */
public class UpdateFormStatus implements FunctionProvider {
	/**
	 * Persist the form passed in transient variables
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// The cast requires the form entry to be a FormVo; any other Form type fails here with a
		// ClassCastException.
		FormVo form = (FormVo) transientVars.get("form");
		FormService formService = BeanCreator.getBean(FormService.class);
		Long companyId = (Long) transientVars.get("companyId");
		// The second argument is null and the last is false. The form is passed to the service
		// without changes.
		formService.update(companyId, null, form, false);
	}
}
