/*
 * Workflow post-function that sets a reviewer status for the transient distribution user. It
 * parses the status id from the function's "status" argument and passes it with the company id to
 * FormService.setReviewerStatus.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateReviewerStatus implements FunctionProvider {
	private static Logger logger = LoggerFactory.getLogger(UpdateReviewerStatus.class);

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Long companyId = (Long) transientVars.get("companyId");
		String revStatusIdStr = (String) args.get("status");

		// A blank argument writes nothing, and a non-numeric one is logged without failing the
		// transition. FormService is looked up only after the id has parsed.
		if (!StringUtils.isBlank(revStatusIdStr)) {
			try {
				int status = Integer.parseInt(revStatusIdStr);
				FormService formService = BeanCreator.getBean(FormService.class);
				formService.setReviewerStatus(distUser.getId(), status, companyId);
			} catch (NumberFormatException e) {
				logger.error("Error in UpdateReviewerStatus for status = {}", revStatusIdStr, e);
			}
		}
	}
}
