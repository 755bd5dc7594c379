package com.lantetia.apps.util;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;

/**
 * Static permission checks for the company directory. Every check goes through PermissionUtils, so
 * a null user, a user without a role, or a role without permissions always yields false.
 */
public class DirectoryPermission {

	private DirectoryPermission() {}
	
	public static boolean hasShowCompanyDirectory(Role role) {
		// Grants the directory page if any one directory permission is set. Roles named HR_ADMIN
		// or SUPER_ADMIN get it regardless of their stored permissions. The null check is needed
		// before getName() because the earlier calls tolerate a null role but this branch does
		// not.
		return PermissionUtils.hasRolePermission(role, "prm_comp_dir_view_users") ||	
				PermissionUtils.hasRolePermission(role, "prm_comp_dir_view_team") ||
				PermissionUtils.hasRolePermission(role, "prm_comp_dir_manage_designation") ||
				PermissionUtils.hasRolePermission(role, "prm_comp_dir_manage_hrms_synch") ||
				PermissionUtils.hasRolePermission(role, "prm_comp_dir_manage_roles_perms") ||
				( role != null &&
					( "HR_ADMIN".equals(role.getName()) ||
							"SUPER_ADMIN".equals(role.getName()) ) );
	}
	
	public static boolean hasCreateTeam(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_create_team");
	}
	
	public static boolean hasEditTeam(User loggedInUser) {
		// Only says the user holds some edit scope. It does not check a particular team; callers
		// must use validateEditTeam for that.
		return hasEditTeamForAny(loggedInUser) ||
				hasEditTeamForLead(loggedInUser) ||
				hasEditTeamForMember(loggedInUser) ||
				hasEditTeamForIndirectLead(loggedInUser);
	}
	
	public static boolean hasEditTeamForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_edit_team", "prm_comp_dir_edit_team_for_any");
	}
	
	public static boolean hasEditTeamForLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_edit_team", "prm_comp_dir_edit_team_for_team_lead");
	}
	
	public static boolean hasEditTeamForMember(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_edit_team", "prm_comp_dir_edit_team_for_team_member");
	}
	
	public static boolean hasEditTeamForIndirectLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_edit_team", "prm_comp_dir_edit_team_for_indirect_team_lead");
	}
	
	/**
	 * The team view permission gates everything, so an edit scope without it still denies. Scopes
	 * are tried from cheapest to most expensive: any, then lead, then member, then indirect lead.
	 * A lead permission whose team is led by someone else falls through to the member and
	 * indirect-lead checks rather than denying.
	 */
	public static boolean validateEditTeam(Team team, User loggedInUser) {
		if (!hasViewTeam(loggedInUser)) {
			return false;
		} else if (hasEditTeamForAny(loggedInUser)) {
			return true;
		} else if (hasEditTeamForLead(loggedInUser)) {
			// A team may have no lead, so that case is skipped instead of dereferenced.
			if (team.getLead() != null && team.getLead().getId().equals(loggedInUser.getId())) {
				return true;
			}
		}	
		
		// The service is fetched only after the checks that need no lookup have failed.
		TeamService teamService = BeanCreator.getTeamService();
		if (hasEditTeamForMember(loggedInUser)) {
			if (teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId())) {
				return true;
			}
		}
		if (hasEditTeamForIndirectLead(loggedInUser)) {
			if (teamService.isIndirectTL(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId())) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean hasViewTeam(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_view_team");
	}
	
	public static boolean hasDeleteTeam(User loggedInUser) {
		return hasDeleteTeamForAny(loggedInUser) ||
				hasDeleteTeamForLead(loggedInUser) ||
				hasDeleteTeamForMember(loggedInUser) ||
				hasDeleteTeamForIndirectLead(loggedInUser);
	}
	
	public static boolean hasDeleteTeamForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_delete_team", "prm_comp_dir_delete_team_for_any");
	}
	
	public static boolean hasDeleteTeamForLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_delete_team", "prm_comp_dir_delete_team_for_team_lead");
	}
	
	public static boolean hasDeleteTeamForMember(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_delete_team", "prm_comp_dir_delete_team_for_team_member");
	}
	
	public static boolean hasDeleteTeamForIndirectLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_delete_team", "prm_comp_dir_delete_team_for_indirect_team_lead");
	}
	
	/**
	 * Same order and gating as validateEditTeam, applied to the delete permissions.
	 */
	public static boolean validateDeleteTeam(Team team, User loggedInUser) {
		if (!hasViewTeam(loggedInUser)) {
			return false;
		} else if (hasDeleteTeamForAny(loggedInUser)) {
			return true;
		} else if (hasDeleteTeamForLead(loggedInUser)) {
			if (team.getLead() != null && team.getLead().getId().equals(loggedInUser.getId())) {
				return true;
			}
		}	
		
		TeamService teamService = BeanCreator.getTeamService();
		Boolean hasTeam = false;
		if (hasDeleteTeamForMember(loggedInUser)) {
			hasTeam = teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId());
			if (Boolean.TRUE.equals(hasTeam)) {
				return true;
			}
		}
		// The && short-circuits, so isIndirectTL is queried only when the indirect-lead delete
		// option is held.
		hasTeam = hasDeleteTeamForIndirectLead(loggedInUser) && teamService.isIndirectTL(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId());	
		return hasTeam;
	}
	
	/**
	 * 
	 * @param loggedInUser
	 * @return 	- Flag Determining that the User can add a user
	 */
	public static boolean hasAddUser(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_add_users");
	}	
	
	/**
	 * 
	 * @param loggedInUser
	 * @return 	- Flag Determining that the User can edit a user details further
	 * 			  , checking permissions is MUST before validating.
	 */
	public static boolean hasEditUser(User loggedInUser) {
		// Like hasEditTeam, this only reports that some edit scope exists; validateEditUser
		// decides for a specific user.
		return hasEditUserForAny(loggedInUser) || 
				hasEditUserForSelf(loggedInUser) || 
				hasEditUserForManager(loggedInUser) ||
				hasEditUserForIndirectManager(loggedInUser);
	}
	
	/**
	 * 
	 * @param loggedInUser
	 * @return 	- Flag Determining that the User can edit any User's Details
	 */
	public static boolean hasEditUserForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_edit_users", "prm_comp_dir_edit_users_for_any");
	}
	
	/**
	 * 
	 * @param loggedInUser
	 * @return 	- Flag Determining that the User can edit HIS own Details
	 */
	public static boolean hasEditUserForSelf(User loggedInUser) { 
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_edit_users", "prm_comp_dir_edit_users_for_self");
	}
	
	/**
	 * 
	 * @param loggedInUser
	 * @return 	- Flag Determining that the User can only edit the details of the USER with HIS/HER as Direct Manager
	 */
	public static boolean hasEditUserForManager(User loggedInUser) { 
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_edit_users", "prm_comp_dir_edit_users_dir_mngr");
	}
	
	/**
	 * 
	 * @param loggedInUser
	 * @return 	- Flag Determining that the User can only edit the details of the USER with HIS/HER as Indirect Manager
	 */
	public static boolean hasEditUserForIndirectManager(User loggedInUser) { 
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_edit_users", "prm_comp_dir_edit_users_for_indir_mngr");
	}
	
	/**
	 * 
	 * @param user
	 * @param loggedInUser
	 * @return 	- Flag Determining that the User can edit the Details of the USER Passed as Param
	 */
	public static boolean validateEditUser(User user, User loggedInUser) {

		// Viewers limited to active users may edit only users whose status is ACTIVE; viewers of
		// all users have no such limit. user.getStatus() must not be null here.
		if ( (hasViewOnlyAtiveUser(loggedInUser) && user.getStatus().equals(User.ACTIVE)) || hasViewAllUser(loggedInUser) ) {
			if (hasEditUserForAny(loggedInUser)) {
				/* For "ANY" User, the User can edit any User's details. */
				return true;
			} else if (hasEditUserForSelf(loggedInUser)) {
				/* For "Self" User, the User can edit his profile. */
				if (user.getId().equals(loggedInUser.getId())) {
					return true;
				}
			}
			
			// This is not an else branch, so someone holding the self option but editing another
			// user still gets the direct-manager and indirect-manager checks.
			if (hasEditUserForManager(loggedInUser)) {
				/* For "DIRECT MANAGER" User, the User can edit the user reporting to him directly. */
				if (user.getManager() != null && user.getManager().getId().equals(loggedInUser.getId())) {
					return true;
				}
			} 
			
			// The user service lookup is reached only when the cheaper checks have not already
			// granted access.
			UserService userService = BeanCreator.getUserService();
			if (hasEditUserForIndirectManager(loggedInUser)) {
				/* For "INDIRECT MANAGER" User, the User can edit the user reporting to him indirectly. */
				if (userService.isIndirectManager(loggedInUser.getCompanyId(), user.getId(), loggedInUser.getId())) {
					return true;
				}
			}			
		}
		return false;
	}
	
	/**
	 * 
	 * @param loggedInUser
	 * @return 	- Flag Determining that the User can edit Role for a User
	 */
	public static boolean hasEditUserRole(User loggedInUser) { 
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_edit_user_role");
	}
	
	/**
	 * 
	 * @param loggedInUser
	 * @return
	 * Flag For View User Profile Permission
	 */
	public static boolean hasViewUser(User loggedInUser) {
		// Either view option suffices. The two differ only in whether inactive users are visible.
		return hasViewOnlyAtiveUser(loggedInUser) || hasViewAllUser(loggedInUser);
	}
	
	public static boolean hasViewOnlyAtiveUser(User loggedInUser) { 
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_view_users", "prm_comp_dir_show_only_active_users");
	}
	
	public static boolean hasViewAllUser(User loggedInUser) { 
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_view_users", "prm_comp_dir_show_all_users");
	}

	public static boolean hasManageDesignation(User loggedInUser) { 
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_manage_designation");
	}
	
	public static boolean hasManageHrmsSync(User loggedInUser) { 
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_manage_hrms_synch");
	}
	
	public static boolean hasManageRolesPermissions(User loggedInUser) { 
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_manage_roles_perms");
	}
	
	public static boolean hasManageUnits(User loggedInUser) { 
		return PermissionUtils.hasPermission(loggedInUser, "prm_comp_dir_manage_units");
	}
	
	/**
	 * Role and User overloads check the same key; the User form also returns false when the user
	 * has no role.
	 */
	public static boolean hasShowReportPage(Role role) {
		return PermissionUtils.hasRolePermission(role, "prm_view_reports");
	}	
	
	/**
	 * @param loggedInUser
	 * @return	- Flag Determining User has permission to access Reports
	 */
	public static boolean hasShowReportPage(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_view_reports");
	}
	
	public static boolean hasShowSettingPage(Role role) {
		return PermissionUtils.hasRolePermission(role, "prm_manage_settings");
	}
	
	public static boolean hasShowSettingPage(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_manage_settings");
	}
}
