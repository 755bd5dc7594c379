/*
 * Workflow step that runs the response service's sharing update with true as the last argument,
 * then mails every user in the shares of the returned response. The returned response replaces the
 * one from the transient variables, so the mails follow the shares the service returned. Each mail
 * is sent with the SHARED action.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class ShareWithUsers implements FunctionProvider {

    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        Response response =  (Response) transientVars.get("response");
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        Distribution dist = (Distribution)  transientVars.get("distribution");
        User loggedInUser = (User) transientVars.get("loggedInUser");
        Long companyId =  (Long) transientVars.get("companyId");
        ResponseService responseService = BeanCreator.getBean(ResponseService.class);
        // Only the local variable is replaced. The response object stored in transientVars is not
        // reassigned.
        response = responseService.updateResponseSharing(companyId, response, true);
        // No mail goes out when the service returns null or a response with no shares.
        // loggedInUser is read only inside the loop, so it may be absent in those cases.
        if (response != null && response.getResponseShares() !=null && Boolean.FALSE.equals(response.getResponseShares().isEmpty())) {
            for (ResponseShare rs : response.getResponseShares()) {
                responseService.sendFormNotificationMail(distUser, dist, loggedInUser.getAccountId(), companyId, rs.getUser(), FormMailActionEnum.SHARED);
            }
        }



        }

}
