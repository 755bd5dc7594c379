/*
 * Gives the account that created the distribution user visibility over the response. That account
 * is looked up by the createdBy value within the company. When it is found, a share for it is
 * added to the response's share list. The response service's sharing update then runs in every
 * case with false as its flag, so a response with no creator is still saved with its existing
 * shares.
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

/**
 * The creator of the distribution user is assigned visibility over response.
 */
public class ShareWithHRRole implements FunctionProvider {
	/**
	 * Look up the user who created the distribution user and, if found, add it to the response shares before updating the
	 * response sharing
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Response response = (Response) transientVars.get("response");
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Long companyId = (Long) transientVars.get("companyId");

		ResponseService responseService = BeanCreator.getBean(ResponseService.class);
		UserService userService = BeanCreator.getBean(UserService.class);
		// A null result means no creator share is added, but the sharing update below still runs.
		User creatorOpt = userService.findByAccountId(companyId, distUser.getCreatedBy(), new UserConverterConfig());
		// The list reference is read here so the new share extends it in place. If it is null, a
		// new list is created and set on the response so the sharing update can see the share.
		List<ResponseShare> responseShares = response.getResponseShares();

		if (creatorOpt != null) {
			ResponseShare resShare = new ResponseShareVo();
			resShare.setResponse(response);
			resShare.setUser(creatorOpt);
			if (responseShares == null) {
				responseShares = new ArrayList<ResponseShare>();
				response.setResponseShares(responseShares);
			}
			responseShares.add(resShare);
		}
		// The returned response is ignored here. ShareWithUsers makes the same call with true and
		// uses the response it returns.
		responseService.updateResponseSharing(companyId, response, false);
	}
}
