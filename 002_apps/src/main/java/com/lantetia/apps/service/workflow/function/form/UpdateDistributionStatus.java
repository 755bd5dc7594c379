package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update distribution status based on the action passed and transient variables available. Status is fetched from attribute list received as part
 * of descriptor with a key having name as upraise.dist.status.id
 */
public class UpdateDistributionStatus implements FunctionProvider {
	private static Logger logger = LoggerFactory.getLogger(UpdateDistributionStatus.class);

	/**
	 * Update the status of the distribution of the distribution user
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Integer actionId = (Integer) transientVars.get("actionId");
		Long companyId = (Long) transientVars.get("companyId");
		WorkflowDescriptor wd = (WorkflowDescriptor) transientVars.get("descriptor");
		// actionId must name an action in this descriptor; otherwise ad is null and the next line
		// throws.
		ActionDescriptor ad = wd.getAction(actionId);
		Map actionMetaAttr = ad.getMetaAttributes();
		// The status comes from the action's meta attributes, not from args, so it is fixed per
		// workflow action.
		String distStatusIdStr = (String) actionMetaAttr.get("upraise.dist.status.id");

		if (!StringUtils.isBlank(distStatusIdStr)) {
			try {
				FormService formService = BeanCreator.getBean(FormService.class);
				// Integer.valueOf throws NumberFormatException for text like "abc", which is
				// caught below; the distribution user must have a distribution.
				formService.setDistributionStatus(companyId, distUser.getDistribution().getId(), Integer.valueOf(distStatusIdStr));
			} catch (NumberFormatException e) {
				logger.error("Error in UpdateDistributionStatus for status = {}", distStatusIdStr, e);
			}
		}
	}
}
