package com.lantetia.apps.util;

import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import java.util.Optional;

public class OkrPermission {

	/**
	 * Holds only static checks and is never instantiated.
	 */
	private OkrPermission() {
	}

	/**
	 * Coarse check with no objective at hand. It is true if any scoped create key is held, so a
	 * true result does not mean a given objective may be created.
	 */
	public static boolean hasCreateObjective(User loggedInUser) {
		return hasCreateCompanyObjective(loggedInUser) || hasCreateTeamObjective(loggedInUser)
				|| hasCreateIndividualObjective(loggedInUser);
	}

	public static boolean hasCreateCompanyObjective(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_company_obj");
	}

	public static boolean hasCreateTeamObjective(User loggedInUser) {
		return hasCreateTeamObjectiveForAny(loggedInUser) || hasCreateTeamObjectiveForMember(loggedInUser)
				|| hasCreateTeamObjectiveForLead(loggedInUser) || hasCreateTeamObjectiveForIndirectLead(loggedInUser);
	}

	/**
	 * Each scoped check passes the general team-create key together with the scope's own key to
	 * PermissionUtils.hasPermission.
	 */
	public static boolean hasCreateTeamObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_obj",
				"prm_okr_create_team_obj_for_any");
	}

	public static boolean hasCreateTeamObjectiveForMember(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_obj",
				"prm_okr_create_team_obj_for_team_member");
	}

	public static boolean hasCreateTeamObjectiveForLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_obj",
				"prm_okr_create_team_obj_for_team_lead");
	}

	public static boolean hasCreateTeamObjectiveForIndirectLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_obj",
				"prm_okr_create_team_obj_for_indirect_team_lead");
	}

	public static boolean hasCreateIndividualObjective(User loggedInUser) {
		return hasCreateIndividualObjectiveForAny(loggedInUser) || hasCreateIndividualObjectiveForSelf(loggedInUser)
				|| hasCreateIndividualObjectiveForManager(loggedInUser)
				|| hasCreateIndividualObjectiveForIndirectManager(loggedInUser);
	}

	public static boolean hasCreateIndividualObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_obj",
				"prm_okr_create_indi_obj_for_any");
	}

	public static boolean hasCreateIndividualObjectiveForSelf(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_obj",
				"prm_okr_create_indi_obj_for_self");
	}

	public static boolean hasCreateIndividualObjectiveForManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_obj",
				"prm_okr_create_indi_obj_for_dir_mngr");
	}

	public static boolean hasCreateIndividualObjectiveForIndirectManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_obj",
				"prm_okr_create_indi_obj_for_indir_mngr");
	}

	/**
	 * Decides whether loggedInUser may create this particular objective. Company objectives need
	 * only the company key. Team and individual objectives are checked against the team or owner
	 * the objective names.
	 */
	public static boolean validateCreateObjectivePermissions(Objective objective, User loggedInUser,
			UserService userService, TeamService teamService) {
		// A type code that maps to no enum value denies creation outright.
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
		if (objType == null) {
			return Boolean.FALSE;
		}
		boolean valid = true;
		switch (objType) {
		case OBJECTIVE_COMPANY:
			valid = hasCreateCompanyObjective(loggedInUser);
			break;
		case OBJECTIVE_TEAM:
			valid = validateCreateTeamObjectivePermissions(objective, loggedInUser, teamService);
			break;
		case OBJECTIVE_USER:
			valid = validateCreateIndividualObjectivePermissions(objective, loggedInUser, userService);
			break;
		default:
			break;
		}
		return valid;
	}

	/**
	 * Grants are tried from widest to narrowest: any team, member, lead, then indirect lead. The
	 * first match returns true, and every path that is not matched returns false.
	 */
	private static boolean validateCreateTeamObjectivePermissions(Objective objective, User loggedInUser,
			TeamService teamService) {
		// The "any" grant is checked before the team is read, so an objective with no team still
		// passes for a holder of this permission.
		if (hasCreateTeamObjectiveForAny(loggedInUser)) {
			return true;
		}

		// the remaining checks depend on the team
		Team team = objective.getTeam();
		if (team == null) {
			return Boolean.FALSE;
		}

		// Membership is looked up in the logged-in user's company, while the team reload below
		// uses the objective's company.
		if (hasCreateTeamObjectiveForMember(loggedInUser) && teamService.ifUserExists(loggedInUser.getCompanyId(),
				team.getId(), loggedInUser.getId()) == true) {
			return true;
		}

		// The team is reloaded from the store under the objective's company, so the lead and
		// parent come from stored data, not from the incoming objective.
		Optional<Team> teamOpt = teamService.findById(objective.getCompanyId(), team.getId());
		Team dbTeam = teamOpt.orElse(null);
		// dbTeam is null when the team is not found. The isPresent test must stay ahead of any
		// dbTeam access.
		if (hasCreateTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getLead() != null
				&& loggedInUser.getId().equals(dbTeam.getLead().getId())) {
			return true;
		}

		if (hasCreateTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getParent() != null) {
			// Reached only when the team has a parent. The result is returned as is, so no later
			// check runs after this one.
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
		}

		return Boolean.FALSE;
	}

	/**
	 * Grants are tried in order: any user, self, direct manager, then indirect manager. A missing
	 * owner denies everything except the "any" grant.
	 */
	private static boolean validateCreateIndividualObjectivePermissions(Objective objective, User loggedInUser,
			UserService userService) {
		// The "any" grant comes before the owner null check, so a holder of it may create an
		// individual objective with no owner.
		if (hasCreateIndividualObjectiveForAny(loggedInUser)) {
			return true;
		}

		// the remaining checks depend on the owner
		User owner = objective.getOwner();
		if (owner == null) {
			return Boolean.FALSE;
		}

		if (hasCreateIndividualObjectiveForSelf(loggedInUser) && loggedInUser.getId().equals(owner.getId())) {
			return true;
		}

		// The lookup is asked to convert the owner's manager, because both manager checks read
		// dbOwner.getManager().
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		Optional<User> ownerOpt = userService.findById(objective.getCompanyId(), owner.getId(), config);
		User dbOwner = ownerOpt.orElse(null);

		// dbOwner is null when the owner is not stored. The isPresent test guards every dbOwner
		// access in this and the next branch.
		if (hasCreateIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null
				&& loggedInUser.getId().equals(dbOwner.getManager().getId())) {
			return true;
		}

		if (hasCreateIndividualObjectiveForIndirectManager(loggedInUser) && ownerOpt.isPresent()
				&& dbOwner.getManager() != null) {

			// loginUser's userId should not be equal to mng of the owner userid
			if (loggedInUser.getId().equals(dbOwner.getManager().getId())) {
				return Boolean.FALSE;
			}
			return userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
		}

		return Boolean.FALSE;
	}

	/* EDIT operations */
	public static boolean hasEditObjective(User loggedInUser) {
		return hasEditCompanyObjective(loggedInUser) || hasEditTeamObjective(loggedInUser)
				|| hasEditIndividualObjective(loggedInUser);
	}

	public static boolean hasEditCompanyObjective(User loggedInUser) {
		return hasEditCompanyObjectiveForAny(loggedInUser) || hasEditCompanyObjectiveForOwner(loggedInUser)
				|| hasEditCompanyObjectiveForCreator(loggedInUser);
	}

	public static boolean hasEditCompanyObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_company_obj",
				"prm_okr_edit_company_obj_for_any");
	}

	public static boolean hasEditCompanyObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_company_obj",
				"prm_okr_edit_company_obj_for_owner");
	}

	public static boolean hasEditCompanyObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_company_obj",
				"prm_okr_edit_company_obj_for_creator");
	}

	public static boolean hasEditTeamObjective(User loggedInUser) {
		return hasEditTeamObjectiveForAny(loggedInUser) || hasEditTeamObjectiveForOwner(loggedInUser)
				|| hasEditTeamObjectiveForCreator(loggedInUser) || hasEditTeamObjectiveForMember(loggedInUser)
				|| hasEditTeamObjectiveForLead(loggedInUser) || hasEditTeamObjectiveForIndirectLead(loggedInUser);
	}

	public static boolean hasEditTeamObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_obj",
				"prm_okr_edit_team_obj_for_any");
	}

	public static boolean hasEditTeamObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_obj",
				"prm_okr_edit_team_obj_for_owner");
	}

	public static boolean hasEditTeamObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_obj",
				"prm_okr_edit_team_obj_for_creator");
	}

	public static boolean hasEditTeamObjectiveForMember(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_obj",
				"prm_okr_edit_team_obj_for_team_member");
	}

	public static boolean hasEditTeamObjectiveForLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_obj",
				"prm_okr_edit_team_obj_for_team_lead");
	}

	public static boolean hasEditTeamObjectiveForIndirectLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_obj",
				"prm_okr_edit_team_obj_for_indirect_team_lead");
	}

	public static boolean hasEditIndividualObjective(User loggedInUser) {
		return hasEditIndividualObjectiveForAny(loggedInUser) || hasEditIndividualObjectiveForOwner(loggedInUser)
				|| hasEditIndividualObjectiveForCreator(loggedInUser) || hasEditIndividualObjectiveForManager(loggedInUser)
				|| hasEditIndividualObjectiveForIndirectManager(loggedInUser);
	}

	public static boolean hasEditIndividualObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_obj",
				"prm_okr_edit_indi_obj_for_any");
	}

	public static boolean hasEditIndividualObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_obj",
				"prm_okr_edit_indi_obj_for_owner");
	}

	public static boolean hasEditIndividualObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_obj",
				"prm_okr_edit_indi_obj_for_creator");
	}

	public static boolean hasEditIndividualObjectiveForManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_obj",
				"prm_okr_edit_indi_obj_for_dir_mngr");
	}

	public static boolean hasEditIndividualObjectiveForIndirectManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_obj",
				"prm_okr_edit_indi_obj_for_indir_mngr");
	}

	/**
	 * Decides whether loggedInUser may edit this particular objective. The gates run in a fixed
	 * order, and the first failure returns false.
	 */
	public static boolean validateEditObjectivePermissions(Objective objective, User loggedInUser,
			UserService userService, TeamService teamService) {
		// validate objective status
		if (!isValidObjectiveStatus(objective)) {
			return Boolean.FALSE;
		}

		// VALIDATE type of objective
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
		if (objType == null) {
			return Boolean.FALSE;
		}
		// Validate view access for the objective and only if has access then
		// continue with edit validations
		if (!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
			return Boolean.FALSE;
		}
		boolean valid = true;
		switch (objType) {
		case OBJECTIVE_COMPANY:
			valid = validateEditCompanyObjectivePermissions(objective, loggedInUser);
			break;
		case OBJECTIVE_TEAM:
			valid = validateEditTeamObjectivePermissions(objective, loggedInUser, teamService);
			break;
		case OBJECTIVE_USER:
			valid = validateEditIndividualObjectivePermissions(objective, loggedInUser, userService);
			break;
		default:
			break;
		}
		return valid;
	}

	/**
	 * Company objectives have no team or manager scope, so only the any, owner and creator grants
	 * apply. The owner may be null.
	 */
	private static boolean validateEditCompanyObjectivePermissions(Objective objective, User loggedInUser) {
		if (hasEditCompanyObjectiveForAny(loggedInUser)) {
			return true;
		}

		// for company objectives owner can be null
		if (hasEditCompanyObjectiveForOwner(loggedInUser) && objective.getOwner() != null
				&& loggedInUser.getId().equals(objective.getOwner().getId())) {
			return true;
		}

		if (hasEditCompanyObjectiveForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy())) {
			return true;
		}

		return Boolean.FALSE;
	}

	private static boolean validateEditTeamObjectivePermissions(Objective objective, User loggedInUser,
			TeamService teamService) {
		Team team = objective.getTeam();

		// Owner and creator checks come before the team null check, so they can grant edit access
		// even when the objective has no team.
		if (hasEditTeamObjectiveForAny(loggedInUser)) {
			return true;
		}

		if (hasEditTeamObjectiveForOwner(loggedInUser) && objective.getOwner() != null
				&& loggedInUser.getId().equals(objective.getOwner().getId())) {
			return true;
		}

		// Creator match uses the account id, unlike the owner and member checks, which use the
		// user id.
		if (hasEditTeamObjectiveForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy())) {
			return true;
		}

		// the remaining checks depend on the team
		if (team == null) {
			return Boolean.FALSE;
		}

		if (hasEditTeamObjectiveForMember(loggedInUser) && teamService.ifUserExists(loggedInUser.getCompanyId(),
				team.getId(), loggedInUser.getId()) == true) {
			return true;
		}

		// The lookup is asked to convert the lead and the parent team, because the lead and
		// indirect-lead checks below read both.
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());
		teamConverterConfig.setParentTeamConverterConfig(new TeamConverterConfig());
		Optional<Team> teamOpt = teamService.findById(objective.getCompanyId(), team.getId(), teamConverterConfig);
		Team dbTeam = teamOpt.orElse(null);
		if (hasEditTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getLead() != null
				&& loggedInUser.getId().equals(dbTeam.getLead().getId())) {
			return true;
		}

		if (hasEditTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getParent() != null) {
			// Reached only when the team has a parent. The result of the indirect-lead lookup is
			// the final answer for this branch.
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
		}

		return Boolean.FALSE;
	}

	private static boolean validateEditIndividualObjectivePermissions(Objective objective, User loggedInUser,
			UserService userService) {
		User owner = objective.getOwner();

		// Owner and creator grants are tried before the owner null check. The manager checks below
		// need the stored owner and its manager.
		if (hasEditIndividualObjectiveForAny(loggedInUser)) {
			return true;
		}

		if (hasEditIndividualObjectiveForOwner(loggedInUser) && owner != null
				&& loggedInUser.getId().equals(owner.getId())) {
			return true;
		}

		// Creator match uses the account id against createdBy, while the owner check above uses
		// the user id.
		if (hasEditIndividualObjectiveForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy())) {
			return true;
		}

		// the remaining checks depend on the owner
		if (owner == null) {
			return Boolean.FALSE;
		}

		// The manager converter is set so that the stored owner arrives with its manager, which
		// both manager checks need.
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		Optional<User> ownerOpt = userService.findById(objective.getCompanyId(), owner.getId(), config);
		User dbOwner = ownerOpt.orElse(null);

		if (hasEditIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null
				&& loggedInUser.getId().equals(dbOwner.getManager().getId())) {
			return true;
		}

		if (hasEditIndividualObjectiveForIndirectManager(loggedInUser) && ownerOpt.isPresent()
				&& dbOwner.getManager() != null) {
			// loginUser's userId should not be equal to mngr of the owner userid
			if (loggedInUser.getId().equals(dbOwner.getManager().getId())) {
				// The direct manager is rejected here and never falls through. Direct-manager
				// access is only granted by the check above, under its own permission key.
				return Boolean.FALSE;
			}
			return userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
		}

		return Boolean.FALSE;
	}

	/* DELETE operations */
	public static boolean hasDeleteObjective(User loggedInUser) {
		return hasDeleteCompanyObjective(loggedInUser) || hasDeleteTeamObjective(loggedInUser)
				|| hasDeleteIndividualObjective(loggedInUser);
	}

	public static boolean hasDeleteCompanyObjective(User loggedInUser) {
		return hasDeleteCompanyObjectiveForAny(loggedInUser) || hasDeleteCompanyObjectiveForOwner(loggedInUser)
				|| hasDeleteCompanyObjectiveForCreator(loggedInUser);
	}

	public static boolean hasDeleteCompanyObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_company_obj",
				"prm_okr_delete_company_obj_for_any");
	}

	public static boolean hasDeleteCompanyObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_company_obj",
				"prm_okr_delete_company_obj_for_owner");
	}

	public static boolean hasDeleteCompanyObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_company_obj",
				"prm_okr_delete_company_obj_for_creator");
	}

	public static boolean hasDeleteTeamObjective(User loggedInUser) {
		return hasDeleteTeamObjectiveForAny(loggedInUser) || hasDeleteTeamObjectiveForOwner(loggedInUser)
				|| hasDeleteTeamObjectiveForCreator(loggedInUser) || hasDeleteTeamObjectiveForMember(loggedInUser)
				|| hasDeleteTeamObjectiveForLead(loggedInUser) || hasDeleteTeamObjectiveForIndirectLead(loggedInUser);
	}

	public static boolean hasDeleteTeamObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_obj",
				"prm_okr_delete_team_obj_for_any");
	}

	public static boolean hasDeleteTeamObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_obj",
				"prm_okr_delete_team_obj_for_owner");
	}

	public static boolean hasDeleteTeamObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_obj",
				"prm_okr_delete_team_obj_for_creator");
	}

	public static boolean hasDeleteTeamObjectiveForMember(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_obj",
				"prm_okr_delete_team_obj_for_team_member");
	}

	public static boolean hasDeleteTeamObjectiveForLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_obj",
				"prm_okr_delete_team_obj_for_team_lead");
	}

	public static boolean hasDeleteTeamObjectiveForIndirectLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_obj",
				"prm_okr_delete_team_obj_for_indirect_team_lead");
	}

	public static boolean hasDeleteIndividualObjective(User loggedInUser) {
		return hasDeleteIndividualObjectiveForAny(loggedInUser) || hasDeleteIndividualObjectiveForOwner(loggedInUser)
				|| hasDeleteIndividualObjectiveForCreator(loggedInUser)
				|| hasDeleteIndividualObjectiveForManager(loggedInUser)
				|| hasDeleteIndividualObjectiveForIndirectManager(loggedInUser);
	}

	public static boolean hasDeleteIndividualObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_obj",
				"prm_okr_delete_indi_obj_for_any");
	}

	public static boolean hasDeleteIndividualObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_obj",
				"prm_okr_delete_indi_obj_for_owner");
	}

	public static boolean hasDeleteIndividualObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_obj",
				"prm_okr_delete_indi_obj_for_creator");
	}

	public static boolean hasDeleteIndividualObjectiveForManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_obj",
				"prm_okr_delete_indi_obj_for_dir_mngr");
	}

	public static boolean hasDeleteIndividualObjectiveForIndirectManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_obj",
				"prm_okr_delete_indi_obj_for_indir_mngr");
	}

}
