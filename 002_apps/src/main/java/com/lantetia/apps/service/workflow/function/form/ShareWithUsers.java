/*
 * Saves the response's sharing and sends a SHARED notification mail to each user the response is
 * shared with. The sharing update is called with true, and the response it returns replaces the
 * local one. The recipients are therefore taken from the returned response's shares, not from the
 * response that was passed in. Every mail names the logged-in user's account id as sender.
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

/**
 * Share response with its set of users and notify them
 */
public class ShareWithUsers implements FunctionProvider {
	/**
	 * Update the response sharing and send a shared notification mail to every user the response is shared with.
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Response response = (Response) transientVars.get("response");
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Distribution dist = (Distribution) transientVars.get("distribution");
		User loggedInUser = (User) transientVars.get("loggedInUser");
		Long companyId = (Long) transientVars.get("companyId");

		ResponseService responseService = BeanCreator.getBean(ResponseService.class);
		// The reassignment means every later check and loop works on the service's returned
		// response.
		response = responseService.updateResponseSharing(companyId, response, true);
		// A null response, a null share list or an empty list sends no mail. The
		// Boolean.FALSE.equals(isEmpty()) check is true only for a non-empty list.
		if (response != null && response.getResponseShares() != null && Boolean.FALSE.equals(response.getResponseShares().isEmpty())) {
			for (ResponseShare rs : response.getResponseShares()) {
				// One mail is sent per share and the loop does not skip repeats, so a user held in
				// two shares gets two mails.
				responseService.sendFormNotificationMail(distUser, dist, loggedInUser.getAccountId(), companyId, rs.getUser(),
						FormMailActionEnum.SHARED);
			}
		}
	}
}
