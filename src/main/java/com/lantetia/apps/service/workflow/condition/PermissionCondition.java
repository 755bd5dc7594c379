/*
 * Workflow condition that decides, from the code in the "permission" argument, whether the caller
 * may take an action. It looks up the caller's user record in the company taken from the transient
 * variables. It then tests a rule against that user or against the distribution user in the
 * transient variables. The rule is one of: an admin or distribution right; which participant the
 * caller is (reviewer, the user the form is about, current assignee, HR user); or one of the
 * distribution user's status fields. A missing code, an unknown code or no matching user gives
 * false.
 */
package com.lantetia.apps.service.workflow.condition;

import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.FormPermission;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class PermissionCondition implements Condition {

	@Override
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// The engine's context supplies the caller's account id, which is compared below with the
		// account ids of the distribution user's participants.
		WorkflowContext context = (WorkflowContext) transientVars.get("context");
		String caller = context.getCaller();
		Long companyId = (Long) transientVars.get("companyId");
		// The service is fetched through BeanCreator on each evaluation. The lookup uses the
		// converter settings from getUserConverterConfig.
		UserService userService = BeanCreator.getBean(UserService.class);
		User userOpt = userService.findByAccountId(companyId, caller, getUserConverterConfig());
		String permissionToCheck = (String) args.get("permission");
		boolean result = false;
		// Both a permission code and a found user are required; otherwise every code yields false.
		if(permissionToCheck != null && userOpt != null) {
			User user = userOpt;
			// Every code except HAS_DISTRIBUTION_PERMISSION and HAS_HR_ROLE reads this object, so
			// those codes throw a NullPointerException when it is absent from the transient
			// variables.
			DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
			if(permissionToCheck.equals("HAS_DISTRIBUTION_PERMISSION")) {
				result = FormPermission.hasCreateDist(user);
			} else if (permissionToCheck.equals("HAS_HR_ROLE")) {
				result = user.isAdmin();
			}  else if (permissionToCheck.equals("HAS_HR_ROLE_NOT_PARTICIPANT")) {
				// Passes only when the caller is the HR user recorded on the distribution user,
				// whatever the code's name suggests.
				result = distUser.getHrUser().getId().equals(user.getId());
			}  else if (permissionToCheck.equals("ASSIGNED_REVIEWER_ONLY")) {
				// Both tests must hold: the caller is the reviewer and also the current assignee.
				if(caller.equals(distUser.getReviewer().getAccountId()) && caller.equals(distUser.getAssignedToUser().getAccountId())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("ASSIGNED_ABOUT_ONLY")) {
				// Both tests must hold: the caller is the user the form is about and also the
				// current assignee.
				if(caller.equals(distUser.getUser().getAccountId()) && caller.equals(distUser.getAssignedToUser().getAccountId())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("ASSIGNED_USER_ONLY")) {
				if(caller.equals(distUser.getAssignedToUser().getAccountId())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("ABOUT_ONLY")) {
				if(caller.equals(distUser.getUser().getAccountId())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("REVIEWER_ONLY")) {
				if(caller.equals(distUser.getReviewer().getAccountId())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("ABOUT_USER_ONLY")) {
				// Applies the same test as ABOUT_ONLY.
				if(caller.equals(distUser.getUser().getAccountId())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("IS_NOT_IN_IMPORT_OBJECTIVES")) {
				// Passes for every overall status except the import-objectives one.
				if(!distUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("HAS_REVIEWER_STARTED")) {
				if(distUser.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("HAS_REVIEWER_SUBMITTED")) {
				if(distUser.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("HAS_ABOUT_STARTED")) {
				// The STARTED and SUBMITTED codes test the reviewer-side or about-side status
				// against one exact value each, so a later status such as signed off does not pass
				// them.
				if(distUser.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("HAS_ABOUT_SUBMITTED")) {
				if(distUser.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("IS_ASSIGNED_HR")) {
				// Requires the caller to be the current assignee and also an admin.
				if(caller.equals(distUser.getAssignedToUser().getAccountId())) {
					if(user.isAdmin()) {
						result = true;
					}
				}
			}  else if (permissionToCheck.equals("HAS_REVIEWER_COMPLETED")) {
				// Tests sign-off on the reviewer side; HAS_ABOUT_COMPLETED below does the same for
				// the about side.
				if(distUser.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus())) {
					result = true;
				}
			}  else if (permissionToCheck.equals("HAS_ABOUT_COMPLETED")) {
				if(distUser.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus())) {
					result = true;
				}
			} 
		}
		return result;
	}
	
	/**
	 * Builds nested converter settings: user, then role, then permission with module and option
	 * settings. These are passed to the user lookup above.
	 */
	private UserConverterConfig getUserConverterConfig() {
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
		PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
		permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
		permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
		roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
		userConverterConfig.setRoleConverterConfig(roleConverterConfig);
		return userConverterConfig;
	}
}
