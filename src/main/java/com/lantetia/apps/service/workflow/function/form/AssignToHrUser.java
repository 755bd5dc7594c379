/*
 * Workflow function that asks FormService to assign the distribution user from the transient
 * variables to the HR user, within the company taken from the transient variables.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class AssignToHrUser implements FunctionProvider {
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Long companyId = (Long) transientVars.get("companyId");
		FormService formService = BeanCreator.getBean(FormService.class);
		// Only the id is passed. A missing distribution user in the transient variables throws a
		// NullPointerException here.
		formService.assignToHr( companyId, distUser.getId());
	}
}
