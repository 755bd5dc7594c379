/*
 * Sets the reviewer status of the distribution user through the form service, using the step's
 * status argument. A missing or blank argument skips the update, and a non-numeric value is logged
 * instead of thrown.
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

/**
 * Update the reviewer status of the distribution user from the 'status' argument if available, else do not execute
 */
public class UpdateReviewerStatus implements FunctionProvider {
	private static Logger logger = LoggerFactory.getLogger(UpdateReviewerStatus.class);

	/**
	 * Update the reviewer status using the distribution user passed
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Long companyId = (Long) transientVars.get("companyId");
		String revStatusIdStr = (String) args.get("status");
		// StringUtils.isBlank is true for null, for "" and for whitespace only, so all three skip
		// the update.
		if (!StringUtils.isBlank(revStatusIdStr)) {
			try {
				// A value that passes the blank check but is not a plain integer, such as "2a",
				// makes parseInt throw and is handled below.
				int status = Integer.parseInt(revStatusIdStr);
				FormService formService = BeanCreator.getBean(FormService.class);
				// Unlike the other status setters, this call takes the id first, then the status,
				// with the company id last.
				formService.setReviewerStatus(distUser.getId(), status, companyId);
			} catch (NumberFormatException e) {
				// The error is logged and the method returns normally, so the workflow continues
				// without a WorkflowException.
				logger.error("Error in UpdateReviewerStatus for status = {}", revStatusIdStr, e);
			}
		}
	}
}
