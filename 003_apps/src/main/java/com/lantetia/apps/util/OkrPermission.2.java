package com.lantetia.apps.util;

import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.vo.objective.ViewPermFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class OkrPermission {

	/**
	 * Returns false for an unknown type, for an archived objective, or when the user cannot view
	 * it; otherwise the type-specific delete rules decide.
	 */
	public static boolean validateDeleteObjectivePermissions (Objective objective, User loggedInUser, UserService userService, 
			TeamService teamService) {
		// An unknown type value yields null, and such an objective can never be deleted.
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
		if (objType == null) {
			return false;
		}
		if (Boolean.TRUE.equals(objective.getIsArchived())) {
			// objective is archived
			return false;
		}
		// A user who cannot view the objective can never delete it, whatever delete permission
		// they hold, so this runs before any type-specific delete rule.
		if (!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
			return false;
		}
		boolean valid = false;
		switch (objType) {
		case OBJECTIVE_COMPANY:
			valid = validateDeleteCompanyObjectivePermissions(objective, loggedInUser);
			break;
		case OBJECTIVE_TEAM:
			valid = validateDeleteTeamObjectivePermissions(objective, loggedInUser, teamService);
			break;
		case OBJECTIVE_USER:
			valid = validateDeleteIndividualObjectivePermissions(objective, loggedInUser, userService);
			break;

		default:
			break;
		}
		return valid;
	}
	
	private static boolean validateDeleteCompanyObjectivePermissions (Objective objective, User loggedInUser) {
		// Any of the three grants is enough: permission for any company objective, being the
		// owner, or being the creator (matched by account id against createdBy).
		if (hasDeleteCompanyObjectiveForAny(loggedInUser)
				|| (hasDeleteCompanyObjectiveForOwner(loggedInUser) && objective.getOwner() != null 
				&& loggedInUser.getId().equals(objective.getOwner().getId()))
				|| (hasDeleteCompanyObjectiveForCreator(loggedInUser) 
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
			return true;
		}
		return false;
	}
	
	private static boolean validateDeleteTeamObjectivePermissions (Objective objective, User loggedInUser, TeamService teamService) {
		Team team = objective.getTeam();
		if (hasDeleteTeamObjectiveForAny(loggedInUser) || (hasDeleteTeamObjectiveForOwner(loggedInUser) 
				&& objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId()))
				|| (hasDeleteTeamObjectiveForCreator(loggedInUser) 
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
			// permission exists
			return true;
		}
		
		// A team member needs both the member permission and confirmed membership of the
		// objective's team in the user's company.
		if (team != null && hasDeleteTeamObjectiveForMember(loggedInUser)) {
			if (teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId())) {
				return true;
			}
		}
		
		// Objectives with no team skip the lookup, and the lead and indirect-lead checks then fail
		// because teamOpt is empty.
		Optional<Team> teamOpt = team != null ? teamService.findById(objective.getCompanyId(), team.getId()) 
				: Optional.ofNullable(null);
		Team dbTeam = teamOpt.orElse(null);
		if (hasDeleteTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent()) {
			// validate if self is team-lead
			if (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId())) {
				return true;
			}
		}
		// The indirect-lead check runs only for a team with a parent; a top-level team has no
		// indirect lead, and the result is returned directly as the last rule.
		if (hasDeleteTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getParent() != null) {
			// validate if self is "indirect" team-lead
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
		}
		return false;
	}
	
	private static boolean validateDeleteIndividualObjectivePermissions (Objective objective, User loggedInUser, UserService userService) {
		User owner = objective.getOwner();
		if (hasDeleteIndividualObjectiveForAny(loggedInUser) || (hasDeleteIndividualObjectiveForOwner(loggedInUser) 
				&& owner != null && loggedInUser.getId().equals(owner.getId()))
				|| (hasDeleteIndividualObjectiveForCreator(loggedInUser) 
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
			// permission exists
			return true;
		}
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		// The owner is loaded again with a manager converter config because the manager check
		// below needs getManager(), which the objective's owner reference may not carry.
		Optional<User> ownerOpt = owner != null ? userService.findById(objective.getCompanyId(), owner.getId(), config)
				: Optional.ofNullable(null);
		User dbOwner = ownerOpt.orElse(null);
		if (hasDeleteIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent()) {
			// validate if self is direct manager
			if (dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId())) {
				return true;
			}
		}
		if (hasDeleteIndividualObjectiveForIndirectManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null) {
			// validate if self is "indirect" manager
			return !loggedInUser.getId().equals(dbOwner.getManager().getId())
					&& userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
		}
		return false;
	}
	
	// -------------------------
	// View Permission
	
	public static boolean hasViewObjective (User loggedInUser) {
		return hasViewCompanyObjective(loggedInUser)
				|| hasViewTeamObjective(loggedInUser)
				|| hasViewIndividualObjective(loggedInUser);
	}
	
	public static boolean hasViewCompanyObjective (User loggedInUser) {
		return hasViewCompanyObjectiveForAny(loggedInUser) 
				|| hasViewCompanyObjectiveForOwner(loggedInUser)
				|| hasViewCompanyObjectiveForCreator(loggedInUser)
				|| hasViewCompanyObjectiveForObjLevel(loggedInUser);
	}
	
	public static boolean hasViewCompanyObjectiveForAny (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_company_obj",
				"prm_okr_view_company_obj_for_any");
	}
	
	public static boolean hasViewCompanyObjectiveForOwner (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_company_obj",
				"prm_okr_view_company_obj_for_owner");
	}
	
	public static boolean hasViewCompanyObjectiveForCreator (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_company_obj",
				"prm_okr_view_company_obj_for_creator");
	}

	public static boolean hasViewCompanyObjectiveForObjLevel (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_company_obj",
				"prm_okr_view_company_obj_for_obj_level");
	}
	
	public static boolean hasViewTeamObjective (User loggedInUser) {
		return hasViewTeamObjectiveForAny(loggedInUser)
				|| hasViewTeamObjectiveForOwner(loggedInUser)
				|| hasViewTeamObjectiveForCreator(loggedInUser)
				|| hasViewTeamObjectiveForObjLevel(loggedInUser)
				|| hasViewTeamObjectiveForMember(loggedInUser)
				|| hasViewTeamObjectiveForLead(loggedInUser)
				|| hasViewTeamObjectiveForIndirectLead(loggedInUser);
	}
	
	public static boolean hasViewTeamObjectiveForAny (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_any");
	}
	
	public static boolean hasViewTeamObjectiveForOwner (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_owner");
	}
	
	public static boolean hasViewTeamObjectiveForCreator (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_team_obj", "prm_okr_view_team_obj_for_creator");
	}
	
	public static boolean hasViewTeamObjectiveForObjLevel (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_team_obj",
				"prm_okr_view_team_obj_for_obj_level");
	}
	
	public static boolean hasViewTeamObjectiveForMember (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_team_obj",
				"prm_okr_view_team_obj_for_team_member");
	}
	
	public static boolean hasViewTeamObjectiveForLead (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_team_obj",
				"prm_okr_view_team_obj_for_team_lead");
	}
	
	public static boolean hasViewTeamObjectiveForIndirectLead (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_team_obj",
				"prm_okr_view_team_obj_for_indirect_team_lead");
	}
	
	public static boolean hasViewIndividualObjective (User loggedInUser) {
		return hasViewIndividualObjectiveForAny(loggedInUser)
				|| hasViewIndividualObjectiveForOwner(loggedInUser)
				|| hasViewIndividualObjectiveForCreator(loggedInUser)
				|| hasViewIndividualObjectiveForObjLevel(loggedInUser)
				|| hasViewIndividualObjectiveForManager(loggedInUser)
				|| hasViewIndividualObjectiveForIndirectManager(loggedInUser);
	}
	
	public static boolean hasViewIndividualObjectiveForAny (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_any");
	}
	
	public static boolean hasViewIndividualObjectiveForOwner (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_owner");
	}
	
	public static boolean hasViewIndividualObjectiveForCreator (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_indi_obj", "prm_okr_view_indi_obj_for_creator");
	}
	
	public static boolean hasViewIndividualObjectiveForObjLevel (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_indi_obj",
				"prm_okr_view_indi_obj_for_obj_level");
	}
	
	public static boolean hasViewIndividualObjectiveForManager (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_indi_obj",
				"prm_okr_view_indi_obj_for_dir_mngr");
	}
	
	public static boolean hasViewIndividualObjectiveForIndirectManager (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_indi_obj",
				"prm_okr_view_indi_obj_for_indir_mngr");
	}
	
	/**
	 * Returns null when the user holds no view permission of any type; callers must treat null as
	 * "see nothing" instead of as an empty filter. Otherwise each of the three objective types
	 * gets its own rules added to one filter.
	 */
	public static ViewPermFilter getViewPermissionFilter (User loggedInUser, UserService userService, TeamService teamService) {
		if (!hasViewObjective(loggedInUser)) {
			return null;
		}
		ViewPermFilter vpf = new ViewPermFilter();
		setCompanyObjPermValues(loggedInUser, vpf);
		setTeamObjPermValues(loggedInUser, vpf, teamService);
		setIndividualObjPermValues(loggedInUser, vpf, userService);
		return vpf;
	}
	
	private static void setCompanyObjPermValues(User loggedInUser, ViewPermFilter vpf) {
		// "For any" covers every objective of this type, so the narrower rules are skipped and
		// only the any-type entry is added.
		if (hasViewCompanyObjectiveForAny(loggedInUser)) {
			vpf.addAnyType(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			return;
		}
		
		boolean hasPerm = false;
		if (hasViewCompanyObjectiveForOwner(loggedInUser)) {
			vpf.addOwnerType(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			hasPerm = true;
		}
		if (hasViewCompanyObjectiveForCreator(loggedInUser)) {
			vpf.addCreatorType(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			hasPerm = true;
		}
		if (hasViewCompanyObjectiveForObjLevel(loggedInUser)) {
			vpf.addSharedType(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			hasPerm = true;
		}
		// The type is marked not visible only when none of the narrower permissions applied, so
		// the filter can exclude it outright.
		if (!hasPerm) {
			vpf.addNotVisibleType(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
		}
	}
	
	private static void setTeamObjPermValues(User loggedInUser, ViewPermFilter vpf, TeamService teamService) {
		// "For any" covers every team objective, so member, lead and indirect-lead rules are not
		// added.
		if (hasViewTeamObjectiveForAny(loggedInUser)) {
			vpf.addAnyType(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			return;
		}
		
		boolean hasPerm = false;
		if (hasViewTeamObjectiveForOwner(loggedInUser)) {
			vpf.addOwnerType(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			hasPerm = true;
		}
		if (hasViewTeamObjectiveForCreator(loggedInUser)) {
			vpf.addCreatorType(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			hasPerm = true;
		}
		if (hasViewTeamObjectiveForObjLevel(loggedInUser)) {
			vpf.addSharedType(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			hasPerm = true;
		}
		
		if (hasViewTeamObjectiveForMember(loggedInUser)) {
			vpf.setHasTeamMember(true);
			hasPerm = true;
		}
		if (hasViewTeamObjectiveForLead(loggedInUser)) {
			vpf.setHasTeamLead(true);
			hasPerm = true;
		}
		if (hasViewTeamObjectiveForIndirectLead(loggedInUser)) {
			List<Long> teamIds = teamService.getIndirectTeamsOfTL(loggedInUser.getCompanyId(), loggedInUser.getId());
			// An empty or null list of teams becomes the single id -1, so the filter still holds a
			// non-empty list; this keeps a lead of no indirect teams from matching every team, on
			// the assumption that no team has id -1.
			vpf.setIndirectTeams(Optional.ofNullable(teamIds)
					.map(lst -> lst.isEmpty() ? null : lst)
					.orElse(Arrays.asList(-1L)));
			hasPerm = true;
		}
		// None of the narrower team rules applied, so team objectives are hidden completely.
		if (!hasPerm) {
			vpf.addNotVisibleType(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
		}
		
	}
	
	private static void setIndividualObjPermValues(User loggedInUser, ViewPermFilter vpf, UserService userService) {
		if (hasViewIndividualObjectiveForAny(loggedInUser)) {
			vpf.addAnyType(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			return;
		}
		
		boolean hasPerm = false;
		if (hasViewIndividualObjectiveForOwner(loggedInUser)) {
			vpf.addOwnerType(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			hasPerm = true;
		}
		if (hasViewIndividualObjectiveForCreator(loggedInUser)) {
			vpf.addCreatorType(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			hasPerm = true;
		}
		if (hasViewIndividualObjectiveForObjLevel(loggedInUser)) {
			vpf.addSharedType(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			hasPerm = true;
		}
		if (hasViewIndividualObjectiveForManager(loggedInUser)) {
			vpf.setHasManager(true);
			hasPerm = true;
		}
		if (hasViewIndividualObjectiveForIndirectManager(loggedInUser)) {
			List<Long> userIds = userService.getIndirectReporters(loggedInUser.getCompanyId(), loggedInUser.getId());
			// Same rule as for indirect teams: a null or empty list of reporters becomes the
			// single id -1, so the filter never holds an empty list and matches no reporter.
			vpf.setIndirectReporters(Optional.ofNullable(userIds)
					.map(lst -> lst.isEmpty() ? null : lst)
					.orElse(Arrays.asList(-1L)));
			hasPerm = true;
		}
		// None of the narrower individual rules applied, so individual objectives are hidden
		// completely.
		if (!hasPerm) {
			vpf.addNotVisibleType(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
		}
	}
	
	public static boolean hasViewObjectiveAccess(Objective objective, User loggedInUser, UserService userService, 
			TeamService teamService) {
		// This cheap check on the user's permissions alone runs first, so a user with no view
		// permission never causes a service lookup.
		if (!hasViewObjective(loggedInUser)) {
			return false;
		}
		// Unknown objective types are never viewable.
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
		if (objType == null) {
			return false;
		}
		boolean hasAccess = false;
		switch (objType) {
		case OBJECTIVE_COMPANY:
			hasAccess = hasViewCompanyObjectiveAccess(objective, loggedInUser);
			break;
		case OBJECTIVE_TEAM:
			hasAccess = hasViewTeamObjectiveAccess(objective, loggedInUser, teamService);
			break;
		case OBJECTIVE_USER:
			hasAccess = hasViewIndividualObjectiveAccess(objective, loggedInUser, userService);
			break;
		default:
			break;
		}
		
		return hasAccess;
		
	}
	
	private static boolean hasViewCompanyObjectiveAccess(Objective objective, User loggedInUser) {
		return hasViewCompanyObjectiveForAny(loggedInUser)
				|| (hasViewCompanyObjectiveForOwner(loggedInUser) 
				&& objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId()))
				|| (hasViewCompanyObjectiveForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy()))
				|| (hasViewCompanyObjectiveForObjLevel(loggedInUser) 
				&& objective.hasUserAccess(loggedInUser));
	}
	
	private static boolean hasViewTeamObjectiveAccess(Objective objective, User loggedInUser, TeamService teamService) {
		if (hasViewTeamObjectiveForAny(loggedInUser)
				|| (hasViewTeamObjectiveForOwner(loggedInUser) 
				&& objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId()))
				|| (hasViewTeamObjectiveForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy()))
				|| (hasViewTeamObjectiveForObjLevel(loggedInUser) 
				&& objective.hasUserAccess(loggedInUser))) {
			return true;
		}
		
		Team team = objective.getTeam();
		// The remaining rules all depend on the team, so an objective without one can only be
		// reached through the rules above.
		if (team == null) {
			return false;
		}
		
		if (hasViewTeamObjectiveForMember(loggedInUser)) {
			if (teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId())) {
				return true;
			}
		}
		
		// The lead and parent team are asked for explicitly because the lead and indirect-lead
		// checks below read getLead() and getParent() from the loaded team.
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());
		teamConverterConfig.setParentTeamConverterConfig(new TeamConverterConfig());
		Optional<Team> teamOpt = teamService.findById(objective.getCompanyId(), team.getId(), teamConverterConfig);
		Team dbTeam = teamOpt.orElse(null);
		
		if (hasViewTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent()) {
			if (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId())) {
				return true;
			}
		}
		// Only a team that has a parent can have an indirect lead, so root teams fail here without
		// a service call.
		if (hasViewTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getParent() != null) {
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
		}
		return false;
	}
	
	private static boolean hasViewIndividualObjectiveAccess(Objective objective, User loggedInUser, UserService userService) {
		if (hasViewIndividualObjectiveForAny(loggedInUser)
				|| (hasViewIndividualObjectiveForOwner(loggedInUser) 
				&& objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId()))
				|| (hasViewIndividualObjectiveForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy()))
				|| (hasViewIndividualObjectiveForObjLevel(loggedInUser) 
				&& objective.hasUserAccess(loggedInUser))) {
			return true;
		}
		
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		// The owner is looked up again with a manager config so that getManager() is filled in;
		// the objective's own owner reference may not carry the manager.
		Optional<User> ownerOpt = objective.getOwner() != null ? 
				userService.findById(loggedInUser.getCompanyId(), objective.getOwner().getId(), config) : Optional.ofNullable(null);
		User owner = ownerOpt.orElse(null);
		if (hasViewIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent()) {
			if (owner.getManager() != null && loggedInUser.getId().equals(owner.getManager().getId())) {
				return true;
			}
		}
		
		if (hasViewIndividualObjectiveForIndirectManager(loggedInUser) && ownerOpt.isPresent() && owner.getManager() != null) {
			// A direct manager is excluded, so holding only the indirect-manager permission never
			// grants access to a direct report's objective.
			return !loggedInUser.getId().equals(owner.getManager().getId())
					&& userService.isIndirectManager(loggedInUser.getCompanyId(), owner.getId(), loggedInUser.getId());
		}
		
		return false;
	}
	
	/**
	 * True if the user may punch in on objectives of at least one type.
	 */
	public static boolean hasPunchInObjective (User loggedInUser) {
		return hasPunchInCompanyObjective(loggedInUser)
				|| hasPunchInTeamObjective(loggedInUser)
				|| hasPunchInIndividualObjective(loggedInUser);
	}
	
	public static boolean hasPunchInCompanyObjective (User loggedInUser) {
		return hasPunchInCompanyObjectiveForAny(loggedInUser) 
				|| hasPunchInCompanyObjectiveForOwner(loggedInUser)
				|| hasPunchInCompanyObjectiveForCreator(loggedInUser);
	}
	
	public static boolean hasPunchInCompanyObjectiveForAny (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_company_obj",
				"prm_okr_punch_in_company_obj_for_any");
	}
}
