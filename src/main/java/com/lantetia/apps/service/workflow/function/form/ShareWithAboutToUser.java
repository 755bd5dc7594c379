/*
 * Workflow step that shares the response with the distribution user's user. It builds one share
 * record, adds it to the response's share list, creating the list when it is null, and stores that
 * single share through the response service. Existing shares are not resent.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.ResponseShareVo;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Map;

public class ShareWithAboutToUser implements FunctionProvider {

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        Response response = (Response) transientVars.get("response");
        Long companyId = (Long) transientVars.get("companyId");
        ResponseService responseService = BeanCreator.getBean(ResponseService.class);
        ResponseShareVo rs = new ResponseShareVo();
        rs.setResponse(response);
        rs.setUser(distUser.getUser());
        // The list is created first because addResponseShare is called on the response right
        // after.
        if(response.getResponseShares() == null) {
            response.setResponseShares(new ArrayList<>());
        }
        response.addResponseShare(rs);
        responseService.addResponseShare(companyId, rs);
    }

}
