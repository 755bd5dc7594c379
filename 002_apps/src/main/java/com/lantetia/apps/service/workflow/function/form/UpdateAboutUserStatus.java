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
 * Update the about user status of the distribution user if the status is available for updation or else do nothing
 */
public class UpdateAboutUserStatus implements FunctionProvider {
	private static Logger logger = LoggerFactory.getLogger(UpdateAboutUserStatus.class);

	/**
	 * Update the about user status using the distribution user passed
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		String abtStatusIdStr = (String) args.get("status");

		// A blank or missing status argument makes this a no-op.
		if (!StringUtils.isBlank(abtStatusIdStr)) {
			try {
				int status = Integer.parseInt(abtStatusIdStr);
				FormService formService = BeanCreator.getBean(FormService.class);
				Long companyId = (Long) transientVars.get("companyId");
				formService.setAboutUserStatus(companyId, distUser.getId(), status);
			} catch (NumberFormatException e) {
				logger.error("Error in UpdateAboutUserStatus for status = {}", abtStatusIdStr, e);
			}
		}
	}
}
