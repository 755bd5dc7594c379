/*
 * Workflow step that shares the response with the user who created the distribution user record.
 * It looks that creator up by account id and, when found, appends a share for them to the
 * response's share list. It then passes the whole response to the response service's sharing
 * update with false. The update runs even when no creator is found, with whatever shares the
 * response already holds.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.ResponseShareVo;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareWithHRRole implements FunctionProvider {

    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        Response response = (Response) transientVars.get("response");
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        Long companyId = (Long) transientVars.get("companyId");
        ResponseService responseService = BeanCreator.getBean(ResponseService.class);
        UserService userService = BeanCreator.getBean(UserService.class);
        // The createdBy value is used as an account id. A null result skips the new share but not
        // the update below.
        User creatorOpt = userService.findByAccountId(companyId, distUser.getCreatedBy(), new UserConverterConfig());
        List<ResponseShare> responseShares = response.getResponseShares();

        if (creatorOpt!=null) {
            ResponseShare resShare = new ResponseShareVo();
            resShare.setResponse(response);
            resShare.setUser(creatorOpt);
            // The new list is set on the response so the update below sees the added share. Adding
            // to the local variable alone would not reach the response.
            if (responseShares == null) {
                responseShares = new ArrayList<ResponseShare>();
                response.setResponseShares(responseShares);
            }
            responseShares.add(resShare);
        }

        responseService.updateResponseSharing(companyId, response, false);

    }


}
