/*
 * Workflow step that removes all shares from the response in the transient variables. It replaces
 * the share list with an empty one and passes the response to the response service's sharing
 * update with false. The response must be present, because a null one fails at the setter call.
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

    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        Response response = (Response) transientVars.get("response");
        Long companyId = (Long) transientVars.get("companyId");
        ResponseService responseService = BeanCreator.getBean(ResponseService.class);
        // The list is emptied before the update so the service receives no shares.
        response.setResponseShares(new ArrayList<>());
        responseService.updateResponseSharing(companyId, response, false);
    }
}
