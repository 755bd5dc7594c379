package com.lantetia.apps.util;

import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import java.util.Optional;

public class OkrPermission {

	public static boolean hasCreateTeamKRForObjTeamLead(User loggedInUser) {
		// Each of these helpers passes a general permission key and a scope key to
		// PermissionUtils.hasPermission.
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_kr",
				"prm_okr_create_team_kr_for_obj_team_lead");
	}

	public static boolean hasCreateTeamKRForObjTeamIndirectLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_kr",
				"prm_okr_create_team_kr_for_obj_indirect_team_lead");
	}

	public static boolean hasCreateIndividualKR(User loggedInUser) {
		// True if any create-individual-KR scope is held; this says nothing about a particular
		// objective, which validateCreateKRPermissions decides.
		return hasCreateIndividualKRForAny(loggedInUser) || hasCreateIndividualKRForObjOwner(loggedInUser)
				|| hasCreateIndividualKRForObjCreator(loggedInUser) || hasCreateIndividualKRForObjManager(loggedInUser)
				|| hasCreateIndividualKRForObjIndirectManager(loggedInUser);
	}

	public static boolean hasCreateIndividualKRForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_kr", "prm_okr_create_indi_kr_for_any");
	}

	public static boolean hasCreateIndividualKRForObjOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_kr",
				"prm_okr_create_indi_kr_for_obj_owner");
	}

	public static boolean hasCreateIndividualKRForObjCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_kr",
				"prm_okr_create_indi_kr_for_obj_creator");
	}

	public static boolean hasCreateIndividualKRForObjManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_kr",
				"prm_okr_create_indi_kr_for_obj_own_dir_mngr");
	}

	public static boolean hasCreateIndividualKRForObjIndirectManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_kr",
				"prm_okr_create_indi_kr_for_obj_own_indir_mngr");
	}

	/**
	 * Create is allowed only if the user can view the objective and holds a create permission
	 * matching the objective type and their relation to it. Returns false for any type outside
	 * company, team and user.
	 */
	public static boolean validateCreateKRPermissions(Objective objective, User loggedInUser, UserService userService,
			TeamService teamService) {
		// Checks run cheapest first: objective status, then a known type, then view access; only
		// then are the per-type create rules tried. Any failure returns false.
		if (!isValidObjectiveStatus(objective))
			return false;

		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
		// An unknown type string maps to null and is refused before the switch, which would throw
		// on null.
		if (objType == null)
			return false;

		if (!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService))
			return false;

		boolean valid = false;
		switch (objType) {
		case OBJECTIVE_COMPANY:
			valid = validateCreateCompanyKRPermissions(objective, loggedInUser);
			break;
		case OBJECTIVE_TEAM:
			valid = validateCreateTeamKRPermissions(objective, loggedInUser, teamService);
			break;
		case OBJECTIVE_USER:
			valid = validateCreateIndividualKRPermissions(objective, loggedInUser, userService);
			break;
		default:
			break;
		}
		return valid;
	}

	private static boolean validateCreateCompanyKRPermissions(Objective objective, User loggedInUser) {
		// Owner is matched by user id, while creator is matched by account id against
		// getCreatedBy, because createdBy holds an account id.
		return hasCreateCompanyKRForAny(loggedInUser)
				|| (hasCreateCompanyKRForObjOwner(loggedInUser) && objective.getOwner() != null
						&& loggedInUser.getId().equals(objective.getOwner().getId()))
				|| (hasCreateCompanyKRForObjCreator(loggedInUser)
						&& loggedInUser.getAccountId().equals(objective.getCreatedBy()));
	}

	/**
	 * Cheap checks that need no lookup come first; the team lookup happens only when none of them
	 * grants.
	 */
	private static boolean validateCreateTeamKRPermissions(Objective objective, User loggedInUser,
			TeamService teamService) {
		if (hasCreateTeamKRForAny(loggedInUser)
				|| (hasCreateTeamKRForObjOwner(loggedInUser) && objective.getOwner() != null
						&& loggedInUser.getId().equals(objective.getOwner().getId()))
				|| (hasCreateTeamKRForObjCreator(loggedInUser)
						&& loggedInUser.getAccountId().equals(objective.getCreatedBy())))
			return true;

		Team team = objective.getTeam();
		// Membership is checked in the logged-in user's company, while the team below is loaded by
		// the objective's company id.
		if (team != null && hasCreateTeamKRForObjTeamMember(loggedInUser)
				&& teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId()))
			return true;

		// The team is reloaded by id within the objective's company so its lead and parent are
		// read from stored data rather than from the objective's copy. With no team the Optional
		// is empty and both lead checks below fail.
		Optional<Team> teamOpt = team != null ? teamService.findById(objective.getCompanyId(), team.getId())
				: Optional.ofNullable(null);
		Team dbTeam = teamOpt.orElse(null);

		if (hasCreateTeamKRForObjTeamLead(loggedInUser) && teamOpt.isPresent()
				&& dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))
			return true;

		// Reached only when the team has a parent; a top-level team has no indirect lead, so this
		// returns false without calling isIndirectTL. Once entered, its result is returned as is
		// and no later check runs.
		if (hasCreateTeamKRForObjTeamIndirectLead(loggedInUser) && teamOpt.isPresent()
				&& dbTeam.getParent() != null)
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());

		return false;
	}

	/**
	 * Order matches the team case: permissions that need no lookup first, then the owner is loaded
	 * for the manager checks.
	 */
	private static boolean validateCreateIndividualKRPermissions(Objective objective, User loggedInUser,
			UserService userService) {
		User owner = objective.getOwner();
		if (hasCreateIndividualKRForAny(loggedInUser)
				|| (hasCreateIndividualKRForObjOwner(loggedInUser) && owner != null
						&& loggedInUser.getId().equals(owner.getId()))
				|| (hasCreateIndividualKRForObjCreator(loggedInUser)
						&& loggedInUser.getAccountId().equals(objective.getCreatedBy())))
			return true;

		// The nested config makes the loaded owner carry its manager; without it getManager may be
		// null and both manager checks would fail.
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());

		Optional<User> ownerOpt = owner != null ? userService.findById(objective.getCompanyId(), owner.getId(), config)
				: Optional.ofNullable(null);
		User dbOwner = ownerOpt.orElse(null);

		if (hasCreateIndividualKRForObjManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null
				&& loggedInUser.getId().equals(dbOwner.getManager().getId()))
			return true;

		if (hasCreateIndividualKRForObjIndirectManager(loggedInUser) && ownerOpt.isPresent()
				&& dbOwner.getManager() != null)
			return !loggedInUser.getId().equals(dbOwner.getManager().getId()) && userService
					.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
		return false;
	}

	// Edit KR Permissions
	public static boolean hasEditKR(User loggedInUser) {
		// True if the user holds any edit scope for any key result type; used as a coarse gate
		// before the per-objective check.
		return hasEditCompanyKR(loggedInUser) || hasEditTeamKR(loggedInUser) || hasEditIndividualKR(loggedInUser);
	}

	// Company KR Edit
	public static boolean hasEditCompanyKR(User loggedInUser) {
		return hasEditCompanyKRForAny(loggedInUser) || hasEditCompanyKRForOwner(loggedInUser)
				|| hasEditCompanyKRForCreator(loggedInUser) || hasEditCompanyKRForObjOwner(loggedInUser)
				|| hasEditCompanyKRForObjCreator(loggedInUser);
	}

	public static boolean hasEditCompanyKRForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_company_kr", "prm_okr_edit_company_kr_for_any");
	}

	public static boolean hasEditCompanyKRForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_company_kr",
				"prm_okr_edit_company_kr_for_owner");
	}

	public static boolean hasEditCompanyKRForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_company_kr",
				"prm_okr_edit_company_kr_for_creator");
	}

	public static boolean hasEditCompanyKRForObjOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_company_kr",
				"prm_okr_edit_company_kr_for_obj_owner");
	}

	public static boolean hasEditCompanyKRForObjCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_company_kr",
				"prm_okr_edit_company_kr_for_obj_creator");
	}

	// Team KR Edit
	public static boolean hasEditTeamKR(User loggedInUser) {
		return hasEditTeamKRForAny(loggedInUser) || hasEditTeamKRForOwner(loggedInUser)
				|| hasEditTeamKRForCreator(loggedInUser) || hasEditTeamKRForObjOwner(loggedInUser)
				|| hasEditTeamKRForObjCreator(loggedInUser) || hasEditTeamKRForObjTeamMember(loggedInUser)
				|| hasEditTeamKRForObjTeamLead(loggedInUser) || hasEditTeamKRForObjTeamIndirectLead(loggedInUser);
	}

	public static boolean hasEditTeamKRForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_any");
	}

	public static boolean hasEditTeamKRForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_owner");
	}

	public static boolean hasEditTeamKRForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_creator");
	}

	public static boolean hasEditTeamKRForObjOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_kr", "prm_okr_edit_team_kr_for_obj_owner");
	}

	public static boolean hasEditTeamKRForObjCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_kr",
				"prm_okr_edit_team_kr_for_obj_creator");
	}

	public static boolean hasEditTeamKRForObjTeamMember(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_kr",
				"prm_okr_edit_team_kr_for_obj_team_member");
	}

	public static boolean hasEditTeamKRForObjTeamLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_kr",
				"prm_okr_edit_team_kr_for_obj_team_lead");
	}

	public static boolean hasEditTeamKRForObjTeamIndirectLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_team_kr",
				"prm_okr_edit_team_kr_for_obj_indirect_team_lead");
	}

	// Individual KR Edit
	public static boolean hasEditIndividualKR(User loggedInUser) {
		return hasEditIndividualKRForAny(loggedInUser) || hasEditIndividualKRForOwner(loggedInUser)
				|| hasEditIndividualKRForCreator(loggedInUser) || hasEditIndividualKRForObjOwner(loggedInUser)
				|| hasEditIndividualKRForObjCreator(loggedInUser) || hasEditIndividualKRForObjManager(loggedInUser)
				|| hasEditIndividualKRForObjIndirectManager(loggedInUser);
	}

	public static boolean hasEditIndividualKRForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_kr", "prm_okr_edit_indi_kr_for_any");
	}

	public static boolean hasEditIndividualKRForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_kr", "prm_okr_edit_indi_kr_for_owner");
	}

	public static boolean hasEditIndividualKRForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_kr", "prm_okr_edit_indi_kr_for_creator");
	}

	public static boolean hasEditIndividualKRForObjOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_kr", "prm_okr_edit_indi_kr_for_obj_owner");
	}

	public static boolean hasEditIndividualKRForObjCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_kr",
				"prm_okr_edit_indi_kr_for_obj_creator");
	}

	public static boolean hasEditIndividualKRForObjManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_kr",
				"prm_okr_edit_indi_kr_for_obj_own_dir_mngr");
	}

	public static boolean hasEditIndividualKRForObjIndirectManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_indi_kr",
				"prm_okr_edit_indi_kr_for_obj_own_indir_mngr");
	}

	/**
	 * Edit is allowed only after the objective access check passes, then per-type rules that also
	 * accept the key result's own owner and creator, not just the objective's.
	 */
	public static boolean validateEditKRPermissions(KeyResult kr, User loggedInUser, UserService userService,
			TeamService teamService) {
		// A key result with no objective gives a null type, which must be refused before the
		// switch.
		ObjectiveTypeEnum objType = kr.getObjective() != null
				? ObjectiveTypeEnum.getEnumObject(kr.getObjective().getType())
				: null;

		// This check must also reject a null objective type, because the switch below would throw
		// a NullPointerException on a null enum.
		if (!isValidObjectiveAccess(kr, loggedInUser, userService, teamService, objType))
			return false;

		boolean valid = false;
		switch (objType) {
		case OBJECTIVE_COMPANY:
			valid = validateEditCompanyKRPermissions(kr, loggedInUser);
			break;
		case OBJECTIVE_TEAM:
			valid = validateEditTeamKRPermissions(kr, loggedInUser, teamService);
			break;
		case OBJECTIVE_USER:
			valid = validateEditIndividualKRPermissions(kr, loggedInUser, userService);
			break;
		default:
			break;
		}
		return valid;
	}

	private static boolean validateEditCompanyKRPermissions(KeyResult kr, User loggedInUser) {
		Objective objective = kr.getObjective();
		return hasEditCompanyKRForAny(loggedInUser)
				// KR owner
				|| (hasEditCompanyKRForOwner(loggedInUser) && kr.getOwner() != null
				&& loggedInUser.getId().equals(kr.getOwner().getId()))
				// Creator
				|| (hasEditCompanyKRForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(kr.getCreatedBy()))
				// Objective owner
				|| (hasEditCompanyKRForObjOwner(loggedInUser) && objective.getOwner() != null
				&& loggedInUser.getId().equals(objective.getOwner().getId()))
				// Objective creator
				|| (hasEditCompanyKRForObjCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy()));
	}

	/**
	 * Same order as the create rule: direct matches first, then team membership, then the lead
	 * checks that need a team load.
	 */
	private static boolean validateEditTeamKRPermissions(KeyResult kr, User loggedInUser, TeamService teamService) {
		Objective objective = kr.getObjective();
		if (hasEditTeamKRForAny(loggedInUser)
				// KR owner
				|| (hasEditTeamKRForOwner(loggedInUser) && kr.getOwner() != null
				&& loggedInUser.getId().equals(kr.getOwner().getId()))
				// KR creator
				|| (hasEditTeamKRForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(kr.getCreatedBy()))
				// Objective owner
				|| (hasEditTeamKRForObjOwner(loggedInUser) && objective.getOwner() != null
				&& loggedInUser.getId().equals(objective.getOwner().getId()))
				// Objective creator
				|| (hasEditTeamKRForObjCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy())))
			return true;

		// Check the obj_team_member
		Team team = objective.getTeam();
		if (team != null && hasEditTeamKRForObjTeamMember(loggedInUser) && teamService.ifUserExists(loggedInUser.getCompanyId(),
				team.getId(), loggedInUser.getId()))
			return true;

		// Obj_team_lead and Obj_indirect_team_lead
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());
		teamConverterConfig.setParentTeamConverterConfig(new TeamConverterConfig());
		// The config asks the converter to fill in the lead and parent team; without them getLead
		// and getParent on the loaded team may be null and both checks below would fail.
		Optional<Team> teamOpt = (Optional<Team>) Optional.ofNullable(team)
				.map(t -> teamService.findById(objective.getCompanyId(), t.getId(), teamConverterConfig))
				.orElse(Optional.empty());
		Team dbTeam = teamOpt.orElse(null);

		if (hasEditTeamKRForObjTeamLead(loggedInUser) && teamOpt.isPresent()
				&& dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))
			return true;

		// As with create, a team with no parent skips the isIndirectTL call and falls through to
		// false; when entered, the lookup's answer is final.
		if (hasEditTeamKRForObjTeamIndirectLead(loggedInUser) && teamOpt.isPresent()
				&& dbTeam.getParent() != null)
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(),
					loggedInUser.getId());

		return false;
	}

	private static boolean validateEditIndividualKRPermissions(KeyResult kr, User loggedInUser, UserService userService) {
		Objective objective = kr.getObjective();
		if (hasEditIndividualKRForAny(loggedInUser)
				// KR owner
				|| (hasEditIndividualKRForOwner(loggedInUser) && kr.getOwner() != null
				&& loggedInUser.getId().equals(kr.getOwner().getId()))
				// KR creator
				|| (hasEditIndividualKRForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(kr.getCreatedBy()))
				// Objective owner
				|| (hasEditIndividualKRForObjOwner(loggedInUser) && objective.getOwner() != null
				&& loggedInUser.getId().equals(objective.getOwner().getId()))
				// Objective creator
				|| (hasEditIndividualKRForObjCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy())))
			return true;

		// Nested config so the reloaded objective owner includes its manager, which both manager
		// checks need.
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		Optional<User> ownerOpt = objective.getOwner() != null
				? userService.findById(objective.getCompanyId(), objective.getOwner().getId(), config)
				: Optional.ofNullable(null);
		User dbOwner = ownerOpt.orElse(null);
		// Check the obj_own_dir_mngr
		if (hasEditIndividualKRForObjManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null
				&& loggedInUser.getId().equals(dbOwner.getManager().getId()))
			return true;
		// Check the obj_own_indir_mngr
		if (hasEditIndividualKRForObjIndirectManager(loggedInUser) && ownerOpt.isPresent()
				&& dbOwner.getManager() != null)
			return !loggedInUser.getId().equals(dbOwner.getManager().getId())
					&& userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());

		return false;
	}

	// Delete KR Permissions
	public static boolean hasDeleteKR(User loggedInUser) {
		// True if any delete scope is held for company, team or individual key results.
		return hasDeleteCompanyKR(loggedInUser) || hasDeleteTeamKR(loggedInUser) || hasDeleteIndividualKR(loggedInUser);
	}

	// Company KR Delete
	public static boolean hasDeleteCompanyKR(User loggedInUser) {
		return hasDeleteCompanyKRForAny(loggedInUser) || hasDeleteCompanyKRForOwner(loggedInUser)
				|| hasDeleteCompanyKRForCreator(loggedInUser) || hasDeleteCompanyKRForObjOwner(loggedInUser)
				|| hasDeleteCompanyKRForObjCreator(loggedInUser);
	}

	public static boolean hasDeleteCompanyKRForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_company_kr",
				"prm_okr_delete_company_kr_for_any");
	}

	public static boolean hasDeleteCompanyKRForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_company_kr",
				"prm_okr_delete_company_kr_for_owner");
	}

	public static boolean hasDeleteCompanyKRForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_company_kr",
				"prm_okr_delete_company_kr_for_creator");
	}

	public static boolean hasDeleteCompanyKRForObjOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_company_kr",
				"prm_okr_delete_company_kr_for_obj_owner");
	}

	public static boolean hasDeleteCompanyKRForObjCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_company_kr",
				"prm_okr_delete_company_kr_for_obj_creator");
	}

	// Team KR Delete
	public static boolean hasDeleteTeamKR(User loggedInUser) {
		return hasDeleteTeamKRForAny(loggedInUser) || hasDeleteTeamKRForOwner(loggedInUser)
				|| hasDeleteTeamKRForCreator(loggedInUser) || hasDeleteTeamKRForObjOwner(loggedInUser)
				|| hasDeleteTeamKRForObjCreator(loggedInUser) || hasDeleteTeamKRForObjTeamMember(loggedInUser)
				|| hasDeleteTeamKRForObjTeamLead(loggedInUser) || hasDeleteTeamKRForObjTeamIndirectLead(loggedInUser);
	}

}
