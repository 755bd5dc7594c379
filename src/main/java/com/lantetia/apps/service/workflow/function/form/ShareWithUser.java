/*
 * Workflow step that shares the response with the distribution user's own user, using the same
 * steps as ShareWithReviewer. It appends a share when the user is set, creates and attaches the
 * list if it is null, and then sends the whole response to the sharing update with false as the
 * last argument.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.ResponseShareVo;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareWithUser implements FunctionProvider {

    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        Response response = (Response) transientVars.get("response");
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        Long companyId = (Long) transientVars.get("companyId");
        ResponseService responseService = BeanCreator.getBean(ResponseService.class);

        // This is read before the user check. A null list is replaced below only when a share is
        // added, so with no user the update receives a null list.
        List<ResponseShare> responseShares = response.getResponseShares();

        if (distUser.getUser() != null) {
            ResponseShare resShare = new ResponseShareVo();
            resShare.setResponse(response);
            resShare.setUser(distUser.getUser());
            if (responseShares == null) {
                responseShares = new ArrayList<ResponseShare>();
                response.setResponseShares(responseShares);
            }
            responseShares.add(resShare);
        }

        // Runs even when no share was added.
        responseService.updateResponseSharing(companyId, response, false);

    }

}
