/*
 * Sends form notification mails for a workflow step and picks the recipients from the numeric
 * mail.action argument. It reads the distribution user, distribution, response, company and sender
 * from the transient variables. FormHelper.getReceiver returns one receiver and may also fill a
 * list of shared users. For the SHARED action with a non-empty list, each listed user is mailed;
 * otherwise the receiver is mailed, and for COMPLETED_SHARED the distribution user's own user is
 * mailed too. No mail is sent when the distribution user, its form or its form template is
 * missing.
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

/**
 * Send an email to appropriate user based on action and parameter
 */
public class SendFormActionMail implements FunctionProvider {
	/**
	 * Send an email to appropriate user based on the mail action parameter. The sender is the logged in user
	 * fetched from transient variables
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {

		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Distribution dist = (Distribution) transientVars.get("distribution");
		User loggedInUser = (User) transientVars.get("loggedInUser");
		String mailActionStr = (String) args.get("mail.action");
		Response response = (Response) transientVars.get("response");
		Long companyId = (Long) transientVars.get("companyId");

		// NumberUtils.toInt returns 0 when the argument is missing or not a number, so "abc"
		// becomes 0 and the enum lookup receives 0 instead of throwing.
		Integer mailAction = NumberUtils.toInt(mailActionStr);
		FormMailActionEnum mailActionEnum = FormMailActionEnum.getByAction(mailAction);
		UserService userService = BeanCreator.getBean(UserService.class);
		ResponseService responseService = BeanCreator.getBean(ResponseService.class);
		// The list starts empty and this method only reads it afterwards, so any shared users come
		// from what getReceiver adds.
		List<User> sharedUsersList = new ArrayList<User>();
		if (distUser != null) {
			User receiver = FormHelper.getReceiver(distUser, response, mailAction, userService, sharedUsersList, companyId);

			if (distUser.getForm() != null && distUser.getForm().getFormTemplate() != null) {
				// Boolean.FALSE.equals(isEmpty()) is true only for a non-empty list, so SHARED
				// with no collected users falls through to the receiver branch.
				if (FormMailActionEnum.SHARED.getAction().equals(mailAction) && Boolean.FALSE.equals(sharedUsersList.isEmpty())) {
					for (User user : sharedUsersList) {
						if (!distUser.getForm().getFormTemplate().getInternalName().equals("upraise_360_review"))
							responseService.sendFormNotificationMail(distUser, dist, loggedInUser.getAccountId(), companyId, user,
									mailActionEnum);
					}
				} else if (receiver != null) {
					// The receiver mail is skipped only when the template internal name matches
					// and the action is COMPLETED; every other action on that template still sends
					// it.
					if (!(distUser.getForm().getFormTemplate().getInternalName().equals("upraise_360_review") && FormMailActionEnum.COMPLETED
							.equals(mailActionEnum)))
						responseService.sendFormNotificationMail(distUser, dist, loggedInUser.getAccountId(), companyId, receiver,
								mailActionEnum);
					// COMPLETED_SHARED sends a second mail with the same action to the
					// distribution user's own user, besides the receiver; both mails use the
					// logged-in user's account id as sender.
					if (FormMailActionEnum.COMPLETED_SHARED.getAction().equals(mailAction))
						responseService.sendFormNotificationMail(distUser, dist, loggedInUser.getAccountId(), companyId, distUser.getUser(),
								mailActionEnum);
				}
			}
		}
	}
}
