/*
 * Workflow function that removes every share from the Response in transientVars by setting an
 * empty share list and saving the sharing through ResponseService.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Map;

public class RemoveResponseSharing implements FunctionProvider {
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Response response = (Response) transientVars.get("response");
		Long companyId = (Long) transientVars.get("companyId");

		ResponseService responseService = BeanCreator.getBean(ResponseService.class);
		// An empty list rather than null is set, so updateResponseSharing receives a response that
		// has zero shares.
		response.setResponseShares(new ArrayList<>());
		responseService.updateResponseSharing(companyId, response, false);
	}
}
