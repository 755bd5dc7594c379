/*
 * Sets a distribution user's status as a workflow post-function. It reads the distribution user,
 * form, action id, company id, logged-in user and workflow descriptor from the transient
 * variables, and attaches the form to the distribution user. It then resolves a status id and
 * hands it to FormService along with the caller's account id.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Form;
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

public class UpdateDistributionUserStatus implements FunctionProvider {
	private static Logger logger = LoggerFactory.getLogger(UpdateDistributionUserStatus.class);

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Form form = (Form) transientVars.get("form");
		Integer actionId = (Integer) transientVars.get("actionId");
		Long companyId = (Long) transientVars.get("companyId");
		FormService formService = BeanCreator.getBean(FormService.class);
		WorkflowDescriptor wd = (WorkflowDescriptor) transientVars.get("descriptor");
		ActionDescriptor ad = wd.getAction(actionId);
		Map actionMetaAttr = ad.getMetaAttributes();
		distUser.setForm(form);
		User user = (User) transientVars.get("loggedInUser");
		String loggedInUser = user.getAccountId();
		// The function's "status" argument is tried first. The action's
		// "upraise.dist.user.status.id" meta attribute is used only when that argument is blank,
		// so a per-function setting overrides the action-wide one.
		String distUserStatusIdStr = (String) args.get("status");
		if (StringUtils.isBlank(distUserStatusIdStr)) {
			distUserStatusIdStr = (String) actionMetaAttr.get("upraise.dist.user.status.id");
		}

		// When neither source gives a value, no status is written.
		if (!StringUtils.isBlank(distUserStatusIdStr)) {
			try {
				int status = Integer.parseInt(distUserStatusIdStr);
				formService.setDistributionUserStatus(companyId, distUser.getId(), status, loggedInUser);
			} catch (NumberFormatException e) {
				logger.error("Error in UpdateDistributionUserStatus for status = {}", distUserStatusIdStr, e);
			}
		}
	}
}
