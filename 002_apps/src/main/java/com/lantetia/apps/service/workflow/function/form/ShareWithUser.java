/*
 * Gives the distribution user's own user visibility over the response and then saves the
 * response's sharing. When the distribution user has no user, no share is added, but the sharing
 * update still runs with the existing shares.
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

/**
 * Share the response with directly assigned user
 */
public class ShareWithUser implements FunctionProvider {
	/**
	 * Share response with the user of the distribution user, if present
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Response response = (Response) transientVars.get("response");
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Long companyId = (Long) transientVars.get("companyId");

		ResponseService responseService = BeanCreator.getBean(ResponseService.class);

		// The list reference is read once so the new share is added to the list the response
		// already holds.
		List<ResponseShare> responseShares = response.getResponseShares();
		if (distUser.getUser() != null) {
			ResponseShare resShare = new ResponseShareVo();
			resShare.setResponse(response);
			resShare.setUser(distUser.getUser());
			// A missing list is created and set on the response so the sharing update can see the
			// added share.
			if (responseShares == null) {
				responseShares = new ArrayList<ResponseShare>();
				response.setResponseShares(responseShares);
			}
			responseShares.add(resShare);
		}
		// This runs whether or not a share was added. It passes false as the flag and ignores the
		// returned response.
		responseService.updateResponseSharing(companyId, response, false);
	}
}
