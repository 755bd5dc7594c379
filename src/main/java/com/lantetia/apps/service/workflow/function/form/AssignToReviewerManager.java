/*
 * Workflow function that reassigns the distribution user to the reviewer's manager through
 * FormService. It then adds a share of the response for whoever is now assigned and saves it
 * through ResponseService.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.ResponseShareVo;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AssignToReviewerManager implements FunctionProvider {

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Response response = (Response) transientVars.get("response");
		Long companyId = (Long) transientVars.get("companyId");
		FormService formService = BeanCreator.getBean(FormService.class);
		// The returned distribution user replaces the one from the transient variables and is used
		// without a null check, so a null return throws at the share step.
		distUser = formService.assignToReviewerManager( companyId, distUser.getId());
		ResponseService responseService = BeanCreator.getBean(ResponseService.class);
		List<ResponseShare> shareList = response.getResponseShares();
		// A response with no share list gets a new one. Existing shares are kept and the new share
		// is appended to them.
		if(shareList == null) {
			shareList = new ArrayList<ResponseShare>();
		}
		ResponseShare rs = new ResponseShareVo(null, response, distUser.getAssignedToUser());
		shareList.add(rs);
		response.setResponseShares(shareList);
		responseService.updateResponseSharing(companyId, response, false);
	}
}
