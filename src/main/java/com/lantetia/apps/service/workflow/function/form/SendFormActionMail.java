/*
 * Workflow step that sends form notification mails for the action id given in the mail.action
 * argument. FormHelper.getReceiver picks the receiver and is handed a list of shared users. The
 * step then mails either each shared user or the single receiver through the response service.
 * Mails go out only when the distribution user, its form and its template are present. Forms whose
 * template internal name is upraise_360_review get no shared mails and no receiver mail for
 * COMPLETED.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.service.FormHelper;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class SendFormActionMail implements FunctionProvider {

    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        Distribution dist = (Distribution) transientVars.get("distribution");
        User loggedInUser = (User) transientVars.get("loggedInUser");
        String mailActionStr = (String) args.get("mail.action");
        Response response = (Response) transientVars.get("response");
        Long companyId = (Long) transientVars.get("companyId");
        // NumberUtils.toInt returns 0 for a null or non-numeric string. No constant uses 0, so
        // mailActionEnum is then null.
        Integer mailAction = NumberUtils.toInt(mailActionStr);
        FormMailActionEnum mailActionEnum = FormMailActionEnum.getByAction(mailAction);

        UserService userService = BeanCreator.getBean(UserService.class);
        ResponseService responseService = BeanCreator.getBean(ResponseService.class);
        List<User> sharedUsersList = new ArrayList<User>();
        if (distUser != null) {
            // This runs before the template check. The list is passed in empty and read after the
            // call, only for the SHARED action.
            User receiver = FormHelper.getReceiver(distUser, response, mailAction, userService, sharedUsersList, companyId);
            if(distUser.getForm()!=null && distUser.getForm().getFormTemplate()!=null) {
            // The shared-user branch is taken only for action 3 with a non-empty list. Action 3
            // with an empty list falls through to the receiver branch.
            if (FormMailActionEnum.SHARED.getAction().equals(mailAction) && Boolean.FALSE.equals(sharedUsersList.isEmpty())) {
                for (User user : sharedUsersList) {
                    if (!distUser.getForm().getFormTemplate().getInternalName().equals("upraise_360_review")) {
                        responseService.sendFormNotificationMail(distUser, dist, loggedInUser.getAccountId(), companyId, user, mailActionEnum);
                    }
                }
            } else if (receiver != null) {
                // With a upraise_360_review template, the receiver is mailed for every action
                // except COMPLETED. Other templates always mail the receiver here.
                if (!distUser.getForm().getFormTemplate().getInternalName().equals("upraise_360_review") || !FormMailActionEnum.COMPLETED.equals(mailActionEnum)) {
                responseService.sendFormNotificationMail(distUser, dist, loggedInUser.getAccountId(), companyId, receiver, mailActionEnum);
                }
            	// For action 21 the distribution user's user also gets a mail, besides the
            	// receiver's, with the same action constant.
            	if(FormMailActionEnum.COMPLETED_SHARED.getAction().equals(mailAction)) {
            		responseService.sendFormNotificationMail(distUser, dist, loggedInUser.getAccountId(), companyId, distUser.getUser(), mailActionEnum);
            	}
            }
        }
        }

    }

}
