/*
 * Workflow step that shares the response with the distribution user's reviewer. When a reviewer is
 * set, it appends a share to the response's share list, creating and attaching the list if needed.
 * It then passes the whole response to the response service's sharing update. The update also runs
 * when there is no reviewer.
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

public class ShareWithReviewer implements FunctionProvider {

    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        Response response = (Response) transientVars.get("response");
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        Long companyId = (Long) transientVars.get("companyId");
        ResponseService responseService = BeanCreator.getBean(ResponseService.class);
        List<ResponseShare> responseShares = response.getResponseShares();

        if (distUser.getReviewer() != null) {
            ResponseShare resShare = new ResponseShareVo();
            resShare.setResponse(response);
            resShare.setUser(distUser.getReviewer());
            // Setting the new list on the response is what lets the added share reach the update.
            // Without it, responseShares would be only a local reference.
            if (responseShares == null) {
                responseShares = new ArrayList<ResponseShare>();
                response.setResponseShares(responseShares);
            }
            responseShares.add(resShare);
        }

        // The last argument is false here, as in the other single-user share steps, while
        // ShareWithUsers passes true.
        responseService.updateResponseSharing(companyId, response, false);

    }

}
