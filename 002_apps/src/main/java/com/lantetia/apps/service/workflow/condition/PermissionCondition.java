/*
 * Evaluates an OSWorkflow condition by testing the caller against a permission code taken from the
 * condition args under "permission". The caller is resolved to a User through UserService, using
 * the companyId held in transientVars. Most codes then compare the caller's account id with the
 * people on the DistributionUser in transientVars, or compare that record's status fields with
 * DistributionUserStatusEnum values. A missing code, an unknown code, or a caller with no matching
 * User all leave the result false.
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

/**
 * Holds no fields. Every input comes from the maps passed to each call, and services are fetched
 * through BeanCreator on every evaluation.
 */
public class PermissionCondition implements Condition {
    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // The caller string is compared directly with account ids in the checks below, so it must
        // be in the same form as those ids.
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        String caller = context.getCaller();
        Long companyId = (Long)transientVars.get("companyId");
        UserService userService = BeanCreator.getBean(UserService.class);
        // The user is loaded with the nested user, role and permission converter configs built by
        // getUserConverterConfig.
        User userOpt = userService.findByAccountId(companyId, caller, getUserConverterConfig());

        // The permission code comes from the condition's own args, not from transientVars, so each
        // condition entry in the workflow definition picks its own check.
        String permissionToCheck = (String) args.get("permission");
        boolean result = false;
        // A missing permission arg or an unresolved caller skips every check, so the method
        // returns false.
        if (permissionToCheck != null && userOpt != null) {
            User user = userOpt;
            // The distribution user is only read inside the codes that use it, so
            // HAS_DISTRIBUTION_PERMISSION and HAS_HR_ROLE are decided without it.
            DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
            if (permissionToCheck.equals("HAS_DISTRIBUTION_PERMISSION")) {
                result = FormPermission.hasCreateDist(user);
            } else if(permissionToCheck.equals("HAS_HR_ROLE")) {
                //HR role is represented by the admin flag
                result = user.isAdmin();
            } else if(permissionToCheck.equals("HAS_HR_ROLE_NOT_PARTICIPANT")) {
                //Caller is the HR user of this distribution
                result = distUser.getHrUser().getId().equals(user.getId());
            } else if(permissionToCheck.equals("ASSIGNED_REVIEWER_ONLY")) {
                // The caller must be both the reviewer and the current assignee. For example, with
                // reviewer "a", assignee "b" and caller "a", the first test passes, the second
                // fails, and the result stays false.
                if(caller.equals(distUser.getReviewer().getAccountId()) && caller.equals(distUser.getAssignedToUser().getAccountId())) {
                    result = true;
                }
            } else if(permissionToCheck.equals("ASSIGNED_ABOUT_ONLY")) {
                // Same two-part test as above, with the about user in place of the reviewer.
                if(caller.equals(distUser.getUser().getAccountId()) && caller.equals(distUser.getAssignedToUser().getAccountId())) {
                    result = true;
                }
            } else if(permissionToCheck.equals("ASSIGNED_USER_ONLY")) {
                if(caller.equals(distUser.getAssignedToUser().getAccountId())) {
                    result = true;
                }
            }   else if(permissionToCheck.equals("ABOUT_ONLY")) {
                // Unlike ASSIGNED_ABOUT_ONLY, this ignores who the record is currently assigned
                // to.
                if(caller.equals(distUser.getUser().getAccountId())) {
                    result = true;
                }
            }   else if(permissionToCheck.equals("REVIEWER_ONLY")) {
                if(caller.equals(distUser.getReviewer().getAccountId())) {
                    result = true;
                }
            }  else if(permissionToCheck.equals("ABOUT_USER_ONLY")) {
                // Applies exactly the same test as ABOUT_ONLY.
                if(caller.equals(distUser.getUser().getAccountId())) {
                    result = true;
                }
            }
            else if(permissionToCheck.equals("IS_NOT_IN_IMPORT_OBJECTIVES")) {
                // This is true in every overall status except the import-objectives one.
                if(!distUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus())) {
                    result = true;
                }
            } else if(permissionToCheck.equals("HAS_REVIEWER_STARTED")) {
                // Reviewer progress and about-user progress live in separate fields. The
                // HAS_REVIEWER codes read reviewerStatus, and the HAS_ABOUT codes read
                // aboutUserStatus.
                if(distUser.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus())) {
                    result = true;
                }
            }else if(permissionToCheck.equals("HAS_REVIEWER_SUBMITTED")) {
                if(distUser.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus())) {
                    result = true;
                }
            }  else if(permissionToCheck.equals("HAS_ABOUT_STARTED")) {
                if(distUser.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus())) {
                    result = true;
                }
            }else if(permissionToCheck.equals("HAS_ABOUT_SUBMITTED")) {
                if(distUser.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus())) {
                    result = true;
                }
            }else if(permissionToCheck.equals("IS_ASSIGNED_HR")) {
                //Caller is the assigned user and has the HR (admin) role
                if(caller.equals(distUser.getAssignedToUser().getAccountId()) && user.isAdmin()) {
                    result = true;
                }
            }else if(permissionToCheck.equals("HAS_REVIEWER_COMPLETED")) {
                // "Completed" here means the reviewer status equals the signed-off value, not the
                // submitted value.
                if(distUser.getReviewerStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus())) {
                    result = true;
                }
            }  else if(permissionToCheck.equals("HAS_ABOUT_COMPLETED")) {
                if(distUser.getAboutUserStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus())) {
                    result = true;
                }
            }
        }
        // Exactly one branch at most can set result, because the codes are tested in an else-if
        // chain on a single string.
        return result;
    }

    /**
     * Builds a new config chain on each call: the user config holds a role config, which holds a
     * permission config carrying fresh module and option configs.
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
