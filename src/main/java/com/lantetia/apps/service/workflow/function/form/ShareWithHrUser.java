/*
 * Workflow step that shares the response with the distribution user's HR user when one is set. It
 * makes sure the response has a share list, appends one share for the HR user and stores that
 * single share through the response service. With no HR user nothing is stored.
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

public class ShareWithHrUser implements FunctionProvider {

	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        Response response =  (Response) transientVars.get("response");
        Long companyId =  (Long) transientVars.get("companyId");
        ResponseService responseService = BeanCreator.getBean(ResponseService.class);
                 
        // The list is created even when no HR user is set, so after this step the response's share
        // list is not null.
        if(response.getResponseShares() == null) {
        	response.setResponseShares(new ArrayList<>());
        }
        if(distUser.getHrUser() != null) {
        	ResponseShareVo rs = new ResponseShareVo();
        	rs.setResponse(response);
        	rs.setUser(distUser.getHrUser());
        	response.addResponseShare(rs);
        	responseService.addResponseShare(companyId, rs);

        }
    }

}
