/*
 * Gives the distribution user's own user visibility over the response. A share object for that
 * user is added to the response's in-memory share list, and the same object is then persisted for
 * the company through the response service.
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
 * User of the distribution is assigned visibility over response
 */
public class ShareWithAboutToUser implements FunctionProvider {
	/**
	 * Share the response with the user of the distribution user
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Response response = (Response) transientVars.get("response");
		Long companyId = (Long) transientVars.get("companyId");

		ResponseService responseService = BeanCreator.getBean(ResponseService.class);

		ResponseShareVo rs = new ResponseShareVo();
		rs.setResponse(response);
		rs.setUser(distUser.getUser());
		// Makes sure the response holds a list before addResponseShare is called on it.
		if (response.getResponseShares() == null) {
			response.setResponseShares(new ArrayList<>());
		}
		// The share goes onto the in-memory response before it is persisted, so later functions in
		// the same step that use this response also see it.
		response.addResponseShare(rs);
		responseService.addResponseShare(companyId, rs);
	}
}
