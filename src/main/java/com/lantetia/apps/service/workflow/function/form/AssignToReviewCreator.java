/*
 * Workflow function that reassigns the distribution user to the review's creator through
 * FormService. It then shares the response with the new assignee and saves that through
 * ResponseService. The assignee is read from the distribution user that the service returns, which
 * replaces the one taken from the transient variables.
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

public class AssignToReviewCreator implements FunctionProvider {

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Response response = (Response) transientVars.get("response");
		Long companyId = (Long) transientVars.get("companyId");
		FormService formService = BeanCreator.getBean(FormService.class);
		distUser = formService.assignToCreator( companyId, distUser.getId());
		// When the service returns null, the sharing step is skipped entirely.
		if(distUser != null) {
			ResponseService responseService = BeanCreator.getBean(ResponseService.class);
			List<ResponseShare> shareList = response.getResponseShares();
			// The share has no id yet; it links the response to the user who is now assigned.
			ResponseShare rs = new ResponseShareVo(null, response, distUser.getAssignedToUser());
			// A response with no share list gets a new one. Shares already present are kept, and
			// the new share is appended to them.
			if(shareList == null) {
				shareList = new ArrayList<ResponseShare>();
			}
			shareList.add(rs);
			response.setResponseShares(shareList);
			responseService.updateResponseSharing(companyId, response, false);
		}
	}
}
