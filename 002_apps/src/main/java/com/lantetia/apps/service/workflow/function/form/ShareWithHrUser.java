/*
 * Gives the distribution user's HR user visibility over the response, when one is set. The share
 * list is made non-null first. A share for the HR user is then added to the response and persisted
 * through the response service. With no HR user, nothing is added or saved.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.ResponseShareVo;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Share hr user with the response.
 */
public class ShareWithHrUser implements FunctionProvider {
	/**
	 * Share hr user with the response. If hr user is not defined then no visibility is provided.
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Response response = (Response) transientVars.get("response");
		Long companyId = (Long) transientVars.get("companyId");

		ResponseService responseService = BeanCreator.getBean(ResponseService.class);

		// The list is created even when no HR user exists, so the response leaves this step with
		// an empty list instead of null.
		if (response.getResponseShares() == null) {
			response.setResponseShares(new ArrayList<>());
		}
		if (distUser.getHrUser() != null) {
			ResponseShareVo rs = new ResponseShareVo();
			rs.setResponse(response);
			rs.setUser(distUser.getHrUser());
			// The same share object is added in memory and then persisted, so the response and the
			// stored shares agree.
			response.addResponseShare(rs);
			responseService.addResponseShare(companyId, rs);
		}
	}
}
