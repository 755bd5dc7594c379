/*
 * Attaches the step's form to the distribution user and sets the distribution user's status
 * through the form service. The status comes from the step's status argument. When that is blank,
 * the code falls back to the upraise.dist.user.status.id meta attribute of the current action,
 * found in the workflow descriptor by the action id. If both are blank the update is skipped, and
 * a non-numeric value is logged instead of thrown. The logged-in user's account id is passed with
 * the status.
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

/**
 * Update distribution user status
 */
public class UpdateDistributionUserStatus implements FunctionProvider {
	private static Logger logger = LoggerFactory.getLogger(UpdateDistributionUserStatus.class);

	/**
	 * Set the form passed on the distribution user and update its status. The status is taken from the 'status' argument,
	 * falling back to the action meta attribute upraise.dist.user.status.id
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Form form = (Form) transientVars.get("form");
		Integer actionId = (Integer) transientVars.get("actionId");
		Long companyId = (Long) transientVars.get("companyId");
		FormService formService = BeanCreator.getBean(FormService.class);

		WorkflowDescriptor wd = (WorkflowDescriptor) transientVars.get("descriptor");
		// The action is looked up by the actionId in the transient variables. Its meta attributes
		// are read before the code knows whether the fallback is needed.
		ActionDescriptor ad = wd.getAction(actionId);
		Map actionMetaAttr = ad.getMetaAttributes();
		// The form is set on the in-memory distribution user. The status call below passes only
		// the distribution user's id.
		distUser.setForm(form);
		User user = (User) transientVars.get("loggedInUser");
		String loggedInUser = user.getAccountId();
		String distUserStatusIdStr = (String) args.get("status");
		// If the argument is blank and the meta attribute is "3", the status becomes 3. A
		// non-blank argument always takes precedence.
		if (StringUtils.isBlank(distUserStatusIdStr)) {
			distUserStatusIdStr = (String) actionMetaAttr.get("upraise.dist.user.status.id");
		}

		if (!StringUtils.isBlank(distUserStatusIdStr)) {
			try {
				// Integer.parseInt rejects values such as "3.0" or " 3", even though they pass the
				// blank check; the exception is caught below.
				int status = Integer.parseInt(distUserStatusIdStr);
				formService.setDistributionUserStatus(companyId, distUser.getId(), status, loggedInUser);
			} catch (NumberFormatException e) {
				// The error is logged and the method returns normally, so the workflow step does
				// not fail and the status stays unchanged.
				logger.error("Error in UpdateDistributionUserStatus for status = {}", distUserStatusIdStr, e);
			}
		}
	}
}
