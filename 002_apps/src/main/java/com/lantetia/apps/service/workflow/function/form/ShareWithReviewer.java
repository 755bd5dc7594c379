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
 * Share the response with reviewer if exists. If it is not present then no reviewer is added to the shares.
 */
public class ShareWithReviewer implements FunctionProvider {
	/**
	 * Assign visibility to reviewer if its present, then update the response sharing
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Response response = (Response) transientVars.get("response");
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Long companyId = (Long) transientVars.get("companyId");

		ResponseService responseService = BeanCreator.getBean(ResponseService.class);
		// The list is read before the check so that, if null, a new list is created and attached
		// only when a share is added.
		List<ResponseShare> responseShares = response.getResponseShares();
		if (distUser.getReviewer() != null) {
			ResponseShare resShare = new ResponseShareVo();
			resShare.setResponse(response);
			resShare.setUser(distUser.getReviewer());
			if (responseShares == null) {
				responseShares = new ArrayList<ResponseShare>();
				response.setResponseShares(responseShares);
			}
			responseShares.add(resShare);
		}
		// Runs whether or not a reviewer exists, re-saving the current shares with the false flag,
		// as the other share functions do.
		responseService.updateResponseSharing(companyId, response, false);
	}
}
