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
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import java.util.Arrays;
import java.util.List;

/**
 * Has no fields and only static methods, so every answer depends only on the arguments, on
 * PermissionUtils and on what the passed UserService and TeamService return at the time of the
 * call.
 */
public class OkrPermission {

	/**
	 * Private and empty so the class cannot be instantiated; callers use the static checks
	 * directly.
	 */
	private OkrPermission() {
	}

	/**
	 * Coarse check that ignores any particular objective: true when at least one create scope
	 * exists for company, team or individual objectives. Whether a given objective may be created
	 * is decided by validateCreateObjectivePermissions, which looks at its type, team and owner.
	 */
	public static boolean hasCreateObjective(User loggedInUser) {
		return hasCreateCompanyObjective(loggedInUser) || hasCreateTeamObjective(loggedInUser)
				|| hasCreateIndividualObjective(loggedInUser);
	}

	/**
	 * Company creation has one scope only, so validateCreateObjectivePermissions needs nothing
	 * from the objective beyond its type to decide it.
	 */
	public static boolean hasCreateCompanyObjective(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_company_obj");
	}

	/**
	 * OR of the four team scopes, evaluated left to right and stopping at the first that holds; it
	 * answers whether team creation is possible for some team, not for a specific one.
	 */
	public static boolean hasCreateTeamObjective(User loggedInUser) {
		return hasCreateTeamObjectiveForAny(loggedInUser) || hasCreateTeamObjectiveForMember(loggedInUser)
				|| hasCreateTeamObjectiveForLead(loggedInUser) || hasCreateTeamObjectiveForIndirectLead(loggedInUser);
	}

	/**
	 * Like the other scoped checks in this class, passes the shared action key first and the scope
	 * key second to PermissionUtils.hasPermission; only the second key differs between the any,
	 * member, lead and indirect-lead variants below.
	 */
	public static boolean hasCreateTeamObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_obj",
				"prm_okr_create_team_obj_for_any");
	}

	/**
	 * Matched in validateCreateTeamObjectivePermissions by asking TeamService.ifUserExists for the
	 * team set on the objective.
	 */
	public static boolean hasCreateTeamObjectiveForMember(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_obj",
				"prm_okr_create_team_obj_for_team_member");
	}

	/**
	 * Matched by comparing the user's id with the lead id of the team reloaded through
	 * TeamService.
	 */
	public static boolean hasCreateTeamObjectiveForLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_obj",
				"prm_okr_create_team_obj_for_team_lead");
	}

	/**
	 * Matched through TeamService.isIndirectTL, and only for a reloaded team that has a parent.
	 */
	public static boolean hasCreateTeamObjectiveForIndirectLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_obj",
				"prm_okr_create_team_obj_for_indirect_team_lead");
	}

	/**
	 * OR of the four individual scopes in the order any, self, direct manager, indirect manager;
	 * true means the user can create an individual objective for somebody, with the owner checked
	 * later.
	 */
	public static boolean hasCreateIndividualObjective(User loggedInUser) {
		return hasCreateIndividualObjectiveForAny(loggedInUser) || hasCreateIndividualObjectiveForSelf(loggedInUser)
				|| hasCreateIndividualObjectiveForManager(loggedInUser)
				|| hasCreateIndividualObjectiveForIndirectManager(loggedInUser);
	}

	/**
	 * Grants creation whatever the owner is, even when the objective has no owner set.
	 */
	public static boolean hasCreateIndividualObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_obj",
				"prm_okr_create_indi_obj_for_any");
	}

	/**
	 * The self scope is matched later by comparing the objective owner's id with the user's id.
	 */
	public static boolean hasCreateIndividualObjectiveForSelf(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_obj",
				"prm_okr_create_indi_obj_for_self");
	}

	/**
	 * Matched against the manager of the owner reloaded through UserService with a nested manager
	 * config.
	 */
	public static boolean hasCreateIndividualObjectiveForManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_obj",
				"prm_okr_create_indi_obj_for_dir_mngr");
	}

	/**
	 * Matched through UserService.isIndirectManager, and refused outright when the user is the
	 * owner's direct manager.
	 */
	public static boolean hasCreateIndividualObjectiveForIndirectManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_indi_obj",
				"prm_okr_create_indi_obj_for_indir_mngr");
	}

	/**
	 * Entry point for creating one objective. It resolves the type code, then dispatches to the
	 * company, team or individual check. No status, archive or view-access test runs here, unlike
	 * the edit and delete entry points, so only the create scopes and the objective's team or
	 * owner decide.
	 */
	public static boolean validateCreateObjectivePermissions(Objective objective, User loggedInUser,
			UserService userService, TeamService teamService) {
		// getEnumObject yields null for a type code it does not map, and the early return keeps
		// that null out of the switch, where switching on a null enum would throw
		// NullPointerException.
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
		if (objType == null) {
			return Boolean.FALSE;
		}
		boolean valid = true;
		switch (objType) {
		case OBJECTIVE_COMPANY:
			// Company objectives are judged on the create key alone; neither owner nor creator is
			// consulted.
			valid = hasCreateCompanyObjective(loggedInUser);
			break;
		case OBJECTIVE_TEAM:
			// Team objectives need TeamService for the member, lead and indirect-lead scopes.
			valid = validateCreateTeamObjectivePermissions(objective, loggedInUser, teamService);
			break;
		case OBJECTIVE_USER:
			// Individual objectives need UserService to reload the owner together with its
			// manager.
			valid = validateCreateIndividualObjectivePermissions(objective, loggedInUser, userService);
			break;
		default:
			break;
		}
		return valid;
	}

	/**
	 * Scopes are tried from cheapest to dearest and the first match returns true: the any scope
	 * needs no lookup, membership needs one ifUserExists call, and the lead and indirect-lead
	 * scopes need the team loaded through findById.
	 */
	private static boolean validateCreateTeamObjectivePermissions(Objective objective, User loggedInUser,
			TeamService teamService) {
		// Checked before the team null test, so a holder of the any scope may create a team
		// objective even when no team is set on it.
		if (hasCreateTeamObjectiveForAny(loggedInUser)) {
			return true;
		}

		// the remaining checks depend on the team
		Team team = objective.getTeam();
		// Member, lead and indirect-lead scopes all compare against a team, so a missing team ends
		// the check with false whatever those scopes are.
		if (team == null) {
			return Boolean.FALSE;
		}

		// Membership is asked for the team id carried on the incoming objective together with the
		// user's company id and user id; a member returns here without the team being loaded.
		if (hasCreateTeamObjectiveForMember(loggedInUser) && teamService.ifUserExists(loggedInUser.getCompanyId(),
				team.getId(), loggedInUser.getId()) == true) {
			return true;
		}

		// The team is reloaded by the objective's company id and the incoming team's id, so the
		// lead and parent come from the loaded team and not from the object the caller attached.
		// When the lookup is empty dbTeam is null, which is why each later test checks
		// teamOpt.isPresent() before reading it.
		Optional<Team> teamOpt = teamService.findById(objective.getCompanyId(), team.getId());
		Team dbTeam = teamOpt.orElse(null);
		// Direct lead test. Example: user id 5 with loaded lead id 5 returns true; lead id 8, or
		// no lead at all, falls through to the indirect-lead test.
		if (hasCreateTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getLead() != null
				&& loggedInUser.getId().equals(dbTeam.getLead().getId())) {
			return true;
		}

		// A team without a parent never reaches isIndirectTL and ends at false. When this branch
		// is taken, the isIndirectTL answer is returned as is, being the last scope left to try.
		if (hasCreateTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getParent() != null) {
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
		}

		return Boolean.FALSE;
	}

	/**
	 * Same ladder for individual objectives with the owner in place of the team: any, self, direct
	 * manager and indirect manager, each returning true on the first match.
	 */
	private static boolean validateCreateIndividualObjectivePermissions(Objective objective, User loggedInUser,
			UserService userService) {
		// Checked before the owner null test, so the any scope allows creation even when no owner
		// is set.
		if (hasCreateIndividualObjectiveForAny(loggedInUser)) {
			return true;
		}

		// the remaining checks depend on the owner
		User owner = objective.getOwner();
		// Self and both manager scopes compare against the owner, so without one the answer is
		// false.
		if (owner == null) {
			return Boolean.FALSE;
		}

		// Self means the owner's id equals the user's id. Example: user 12 creating for owner 12
		// passes here; creating for owner 30 needs a manager scope.
		if (hasCreateIndividualObjectiveForSelf(loggedInUser) && loggedInUser.getId().equals(owner.getId())) {
			return true;
		}

		// The owner is reloaded with a config that nests a second UserConverterConfig through
		// setManagerConverterConfig; both manager tests read the manager from this reloaded owner
		// rather than from the owner object on the incoming objective.
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		Optional<User> ownerOpt = userService.findById(objective.getCompanyId(), owner.getId(), config);
		User dbOwner = ownerOpt.orElse(null);

		// Direct manager test. Example: owner 12 whose loaded manager is 7; user 7 with this scope
		// gets true, user 3 falls through to the indirect test.
		if (hasCreateIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null
				&& loggedInUser.getId().equals(dbOwner.getManager().getId())) {
			return true;
		}

		// Entered only when the owner was found and has a manager, so an owner with no manager
		// cannot be reached through the indirect scope.
		if (hasCreateIndividualObjectiveForIndirectManager(loggedInUser) && ownerOpt.isPresent()
				&& dbOwner.getManager() != null) {

			// loginUser's userId should not be equal to mng of the owner userid
			if (loggedInUser.getId().equals(dbOwner.getManager().getId())) {
				return Boolean.FALSE;
			}
			// Example: owner 12 with manager 7 and user 3 asks isIndirectManager(company, 12, 3)
			// and returns its answer; user 7 was already refused just above.
			return userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
		}

		return Boolean.FALSE;
	}

	/* EDIT operations */
	public static boolean hasEditObjective(User loggedInUser) {
		// Coarse OR across the three objective types; true if any edit scope is held for any of
		// them. The objective itself is judged by validateEditObjectivePermissions.
		return hasEditCompanyObjective(loggedInUser) || hasEditTeamObjective(loggedInUser)
				|| hasEditIndividualObjective(loggedInUser);
	}

	public static boolean hasEditCompanyObjective(User loggedInUser) {
		// Three company edit scopes: any, owner and creator. Owner is later matched by user id and
		// creator by account id.
		return hasEditCompanyObjectiveForAny(loggedInUser) || hasEditCompanyObjectiveForOwner(loggedInUser)
				|| hasEditCompanyObjectiveForCreator(loggedInUser);
	}

	public static boolean hasEditCompanyObjectiveForAny(User loggedInUser) {
		// Scoped edit keys pair the shared edit key with a scope key, as in the create checks; the
		// remaining edit variants differ only in that second key.
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_company_obj",
				"prm_okr_edit_company_obj_for_any");
	}

	/**
	 * Matched in validateEditCompanyObjectivePermissions by the owner's user id, guarded against a
	 * null owner.
	 */
	public static boolean hasEditCompanyObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_company_obj",
				"prm_okr_edit_company_obj_for_owner");
	}

	/**
	 * Matched by the user's account id against the objective's createdBy, not by user id.
	 */
	public static boolean hasEditCompanyObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_company_obj",
				"prm_okr_edit_company_obj_for_creator");
	}

	public static boolean hasEditTeamObjective(User loggedInUser) {
		// Six team edit scopes. Owner and creator are matched on the objective itself; member,
		// lead and indirect lead need the team and TeamService in
		// validateEditTeamObjectivePermissions.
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
		// Five individual edit scopes. Owner and creator match on the objective, while the manager
		// scopes need the owner reloaded through UserService.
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
	 * Gate order is status, type, view access, then the per-type edit scopes. Because the status
	 * test comes first, a closed, abandoned or carried-forward objective is refused even to a
	 * holder of an any scope, before any service is consulted.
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
	 * Owner matches by user id, creator by account id against createdBy, so the two scopes can
	 * grant to different people. Example: an objective owned by user 12 and created by account 40;
	 * user 12 passes through the owner scope, the user with account 40 through the creator scope.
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

	/**
	 * Unlike the create path, owner and creator are tried before the team is required, so a team
	 * objective with no team can still be edited through the any, owner or creator scopes.
	 */
	private static boolean validateEditTeamObjectivePermissions(Objective objective, User loggedInUser,
			TeamService teamService) {
		// Read up front but used only after the any, owner and creator scopes fail.
		Team team = objective.getTeam();

		if (hasEditTeamObjectiveForAny(loggedInUser)) {
			return true;
		}

		if (hasEditTeamObjectiveForOwner(loggedInUser) && objective.getOwner() != null
				&& loggedInUser.getId().equals(objective.getOwner().getId())) {
			return true;
		}

		if (hasEditTeamObjectiveForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy())) {
			return true;
		}

		// the remaining checks depend on the team
		if (team == null) {
			return Boolean.FALSE;
		}

		// Member test against the team id on the incoming objective; it runs before the team is
		// loaded, so a member costs one query only.
		if (hasEditTeamObjectiveForMember(loggedInUser) && teamService.ifUserExists(loggedInUser.getCompanyId(),
				team.getId(), loggedInUser.getId()) == true) {
			return true;
		}

		// This path loads the team with a config naming both a lead converter and a parent-team
		// converter, while the create path calls findById without a config; the lead and parent
		// tests below read those two fields from dbTeam.
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());
		teamConverterConfig.setParentTeamConverterConfig(new TeamConverterConfig());
		Optional<Team> teamOpt = teamService.findById(objective.getCompanyId(), team.getId(), teamConverterConfig);
		Team dbTeam = teamOpt.orElse(null);
		// Same lead test as for create: the user's id must equal the loaded lead's id.
		if (hasEditTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getLead() != null
				&& loggedInUser.getId().equals(dbTeam.getLead().getId())) {
			return true;
		}

		// Final scope: a parentless team ends at false; otherwise the isIndirectTL answer is
		// returned.
		if (hasEditTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getParent() != null) {
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
		}

		return Boolean.FALSE;
	}

	/**
	 * Mirrors the team version: any, owner and creator first, then the owner null guard, then the
	 * manager scopes on the reloaded owner.
	 */
	private static boolean validateEditIndividualObjectivePermissions(Objective objective, User loggedInUser,
			UserService userService) {
		User owner = objective.getOwner();

		if (hasEditIndividualObjectiveForAny(loggedInUser)) {
			return true;
		}

		// A null owner is tolerated here because the creator scope below does not need an owner.
		if (hasEditIndividualObjectiveForOwner(loggedInUser) && owner != null
				&& loggedInUser.getId().equals(owner.getId())) {
			return true;
		}

		if (hasEditIndividualObjectiveForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy())) {
			return true;
		}

		// the remaining checks depend on the owner
		if (owner == null) {
			return Boolean.FALSE;
		}

		// Reload with a nested manager config, as in the create path, so both manager tests read
		// the reloaded owner's manager.
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		Optional<User> ownerOpt = userService.findById(objective.getCompanyId(), owner.getId(), config);
		User dbOwner = ownerOpt.orElse(null);

		// Example: owner 12, loaded manager 7, user 7 with the direct scope gets true; without
		// that scope user 7 goes on to the indirect block and is refused there.
		if (hasEditIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null
				&& loggedInUser.getId().equals(dbOwner.getManager().getId())) {
			return true;
		}

		if (hasEditIndividualObjectiveForIndirectManager(loggedInUser) && ownerOpt.isPresent()
				&& dbOwner.getManager() != null) {
			// loginUser's userId should not be equal to mngr of the owner userid
			if (loggedInUser.getId().equals(dbOwner.getManager().getId())) {
				return Boolean.FALSE;
			}
			// Returns UserService.isIndirectManager for the reloaded owner's id and the user's id,
			// within the user's company.
			return userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
		}

		return Boolean.FALSE;
	}

	/* DELETE operations */
	public static boolean hasDeleteObjective(User loggedInUser) {
		// Coarse OR across the three types for delete; the concrete objective is judged by
		// validateDeleteObjectivePermissions.
		return hasDeleteCompanyObjective(loggedInUser) || hasDeleteTeamObjective(loggedInUser)
				|| hasDeleteIndividualObjective(loggedInUser);
	}

	public static boolean hasDeleteCompanyObjective(User loggedInUser) {
		// Company delete scopes any, owner and creator, matched in
		// validateDeleteCompanyObjectivePermissions.
		return hasDeleteCompanyObjectiveForAny(loggedInUser) || hasDeleteCompanyObjectiveForOwner(loggedInUser)
				|| hasDeleteCompanyObjectiveForCreator(loggedInUser);
	}

	public static boolean hasDeleteCompanyObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_company_obj",
				"prm_okr_delete_company_obj_for_any");
	}

	/**
	 * Matched by the objective owner's user id, guarded against a null owner.
	 */
	public static boolean hasDeleteCompanyObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_company_obj",
				"prm_okr_delete_company_obj_for_owner");
	}

	/**
	 * Matched by the user's account id against the objective's createdBy.
	 */
	public static boolean hasDeleteCompanyObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_company_obj",
				"prm_okr_delete_company_obj_for_creator");
	}

	public static boolean hasDeleteTeamObjective(User loggedInUser) {
		// Six team delete scopes with the same split as for edit: owner and creator from the
		// objective, the rest through TeamService.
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
		// Five individual delete scopes; the manager scopes need the owner reloaded with its
		// manager.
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

	/**
	 * Gate order is type, archived flag, view access, then the per-type delete scopes.
	 * isValidObjectiveStatus is not called, so a closed, abandoned or carried-forward objective
	 * that is not archived still reaches the scope checks.
	 */
	public static boolean validateDeleteObjectivePermissions (Objective objective, User loggedInUser, UserService userService, 
			TeamService teamService) {
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
		if (objType == null) {
			return false;
		}
		// Boolean.TRUE.equals treats a null isArchived as not archived; only an explicit true
		// blocks deletion.
		if (Boolean.TRUE.equals(objective.getIsArchived())) {
			// objective is archived
			return false;
		}
		// Delete is granted only on objectives the user can also view, so a scope match alone is
		// not enough.
		if (!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
			return false;
		}
		// Starts false, so an enum value without a case here grants nothing.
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

	/**
	 * All three company scopes in one expression, evaluated left to right; the owner term checks
	 * for a null owner before reading its id.
	 */
	private static boolean validateDeleteCompanyObjectivePermissions (Objective objective, User loggedInUser) {
		if (hasDeleteCompanyObjectiveForAny(loggedInUser)
				|| (hasDeleteCompanyObjectiveForOwner(loggedInUser) && objective.getOwner() != null 
				&& loggedInUser.getId().equals(objective.getOwner().getId()))
				|| (hasDeleteCompanyObjectiveForCreator(loggedInUser) 
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
			return true;
		}
		return false;
	}

	/**
	 * No early return on a missing team: a null team yields an empty Optional below, so the
	 * member, lead and indirect-lead scopes all fail and the method ends at false.
	 */
	private static boolean validateDeleteTeamObjectivePermissions (Objective objective, User loggedInUser, TeamService teamService) {
		Team team = objective.getTeam();
		// Any, owner and creator are tried first because none of them needs TeamService.
		if (hasDeleteTeamObjectiveForAny(loggedInUser) || (hasDeleteTeamObjectiveForOwner(loggedInUser) 
				&& objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId()))
				|| (hasDeleteTeamObjectiveForCreator(loggedInUser) 
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
			// permission exists
			return true;
		}
		
		// team != null is tested first so ifUserExists is never called for a team-less objective;
		// a non-member falls through to the lead checks.
		if (team != null && hasDeleteTeamObjectiveForMember(loggedInUser)) {
			if (teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId())) {
				return true;
			}
		}
		
		// findById is called without a converter config here, unlike the edit path;
		// Optional.ofNullable(null) is just an empty Optional for the team-less case.
		Optional<Team> teamOpt = team != null ? teamService.findById(objective.getCompanyId(), team.getId()) 
				: Optional.ofNullable(null);
		Team dbTeam = teamOpt.orElse(null);
		// Lead test only on a loaded team. Example: user 5 and lead 5 returns true; otherwise the
		// indirect test follows.
		if (hasDeleteTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent()) {
			// validate if self is team-lead
			if (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId())) {
				return true;
			}
		}
		// Last scope; its isIndirectTL answer is returned directly, and a team without a parent
		// ends at false.
		if (hasDeleteTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getParent() != null) {
			// validate if self is "indirect" team-lead
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
		}
		return false;
	}

	/**
	 * Owner-based counterpart of the team delete check; a null owner leaves ownerOpt empty so the
	 * manager scopes cannot match, though any, owner and creator were already tried.
	 */
	private static boolean validateDeleteIndividualObjectivePermissions (Objective objective, User loggedInUser, UserService userService) {
		User owner = objective.getOwner();
		if (hasDeleteIndividualObjectiveForAny(loggedInUser) || (hasDeleteIndividualObjectiveForOwner(loggedInUser) 
				&& owner != null && loggedInUser.getId().equals(owner.getId()))
				|| (hasDeleteIndividualObjectiveForCreator(loggedInUser) 
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
			// permission exists
			return true;
		}
		// Nested manager config, so the reloaded owner's manager can be read by both tests below.
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		Optional<User> ownerOpt = owner != null ? userService.findById(objective.getCompanyId(), owner.getId(), config)
				: Optional.ofNullable(null);
		User dbOwner = ownerOpt.orElse(null);
		if (hasDeleteIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent()) {
			// validate if self is direct manager
			if (dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId())) {
				return true;
			}
		}
		// The direct-manager exclusion and the hierarchy query sit in one expression, and && skips
		// isIndirectManager when the user is the direct manager. Example: manager 7 and user 7
		// gives false with no service call; user 3 gives isIndirectManager(company, owner id, 3).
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
		// Coarse gate used first by getViewPermissionFilter and hasViewObjectiveAccess; a user
		// with no view scope of any type is refused before any objective is looked at.
		return hasViewCompanyObjective(loggedInUser)
				|| hasViewTeamObjective(loggedInUser)
				|| hasViewIndividualObjective(loggedInUser);
	}

	public static boolean hasViewCompanyObjective (User loggedInUser) {
		// Company view adds an objective-level scope to any, owner and creator; there is no team
		// or manager relation for company objectives.
		return hasViewCompanyObjectiveForAny(loggedInUser) 
				|| hasViewCompanyObjectiveForOwner(loggedInUser)
				|| hasViewCompanyObjectiveForCreator(loggedInUser)
				|| hasViewCompanyObjectiveForObjLevel(loggedInUser);
	}

	public static boolean hasViewCompanyObjectiveForAny (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_company_obj",
				"prm_okr_view_company_obj_for_any");
	}

	/**
	 * Matched by the objective owner's user id in hasViewCompanyObjectiveAccess, and recorded in
	 * the filter through addOwnerType.
	 */
	public static boolean hasViewCompanyObjectiveForOwner (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_company_obj",
				"prm_okr_view_company_obj_for_owner");
	}

	/**
	 * Matched by account id against createdBy, and recorded in the filter through addCreatorType.
	 */
	public static boolean hasViewCompanyObjectiveForCreator (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_company_obj",
				"prm_okr_view_company_obj_for_creator");
	}

	public static boolean hasViewCompanyObjectiveForObjLevel (User loggedInUser) {
		// Matched per objective by objective.hasUserAccess(loggedInUser) in the access checks, and
		// recorded in the filter through addSharedType.
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_company_obj",
				"prm_okr_view_company_obj_for_obj_level");
	}

	public static boolean hasViewTeamObjective (User loggedInUser) {
		// Seven team view scopes: the company set plus member, lead and indirect lead.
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

	/**
	 * In the filter this scope sets only the hasTeamMember flag; per objective it is matched with
	 * ifUserExists.
	 */
	public static boolean hasViewTeamObjectiveForMember (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_team_obj",
				"prm_okr_view_team_obj_for_team_member");
	}

	/**
	 * In the filter this scope sets only the hasTeamLead flag; per objective the loaded team's
	 * lead id is compared.
	 */
	public static boolean hasViewTeamObjectiveForLead (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_team_obj",
				"prm_okr_view_team_obj_for_team_lead");
	}

	/**
	 * In the filter this scope stores the ids from getIndirectTeamsOfTL; per objective
	 * isIndirectTL is asked.
	 */
	public static boolean hasViewTeamObjectiveForIndirectLead (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_team_obj",
				"prm_okr_view_team_obj_for_indirect_team_lead");
	}

	public static boolean hasViewIndividualObjective (User loggedInUser) {
		// Six individual view scopes: the company set plus direct and indirect manager.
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

	/**
	 * In the filter this scope sets only the hasManager flag; per objective the reloaded owner's
	 * manager id is compared.
	 */
	public static boolean hasViewIndividualObjectiveForManager (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_indi_obj",
				"prm_okr_view_indi_obj_for_dir_mngr");
	}

	/**
	 * In the filter this scope stores the ids from getIndirectReporters; per objective
	 * isIndirectManager is asked.
	 */
	public static boolean hasViewIndividualObjectiveForIndirectManager (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_view_indi_obj",
				"prm_okr_view_indi_obj_for_indir_mngr");
	}

	/**
	 * Builds a ViewPermFilter that describes which objectives the user may list, instead of
	 * judging one objective. Returns null when the user holds no view scope of any type, so
	 * callers get null rather than an empty filter. Otherwise the three setters each record one
	 * type's scopes on the same filter.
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

	/**
	 * An any scope records the type as fully visible and returns at once, so narrower scopes are
	 * not also recorded. Otherwise each held scope adds the company type to its own list, and only
	 * when none is held does the type go to the not-visible list. Example: owner and
	 * objective-level scopes put the company type on the owner and shared lists, and not on the
	 * not-visible list.
	 */
	private static void setCompanyObjPermValues(User loggedInUser, ViewPermFilter vpf) {
		if (hasViewCompanyObjectiveForAny(loggedInUser)) {
			vpf.addAnyType(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			return;
		}
		
		// Tracks whether any narrower scope was recorded; it decides the not-visible marking at
		// the end.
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
		if (!hasPerm) {
			vpf.addNotVisibleType(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
		}
	}

	/**
	 * Same pattern for team objectives. Owner, creator and objective-level scopes go onto type
	 * lists, member and lead are stored as flags without team ids, and indirect lead is stored as
	 * a list of team ids fetched here.
	 */
	private static void setTeamObjPermValues(User loggedInUser, ViewPermFilter vpf, TeamService teamService) {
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
		
		// The member and lead flags are set independently, so a user can carry both alongside any
		// of the type lists.
		if (hasViewTeamObjectiveForMember(loggedInUser)) {
			vpf.setHasTeamMember(true);
			hasPerm = true;
		}
		if (hasViewTeamObjectiveForLead(loggedInUser)) {
			vpf.setHasTeamLead(true);
			hasPerm = true;
		}
		if (hasViewTeamObjectiveForIndirectLead(loggedInUser)) {
			// The indirect teams are fetched once for the whole filter. Null and empty results
			// both become the one-element list holding -1L: null gives an empty Optional, an empty
			// list is mapped to null which empties it too, and orElse supplies the list. A result
			// such as [4, 9] passes through unchanged.
			List<Long> teamIds = teamService.getIndirectTeamsOfTL(loggedInUser.getCompanyId(), loggedInUser.getId());
			vpf.setIndirectTeams(Optional.ofNullable(teamIds)
					.map(lst -> lst.isEmpty() ? null : lst)
					.orElse(Arrays.asList(-1L)));
			hasPerm = true;
		}
		// Reached with hasPerm false only when no team scope at all was recorded above.
		if (!hasPerm) {
			vpf.addNotVisibleType(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
		}
		
	}

	/**
	 * Individual counterpart: owner, creator and objective-level scopes go onto the type lists,
	 * the direct-manager scope is a flag, and the indirect-manager scope is a list of reporter
	 * ids.
	 */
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
		// Only a flag; the filter carries no manager or reporter ids for the direct-manager scope.
		if (hasViewIndividualObjectiveForManager(loggedInUser)) {
			vpf.setHasManager(true);
			hasPerm = true;
		}
		if (hasViewIndividualObjectiveForIndirectManager(loggedInUser)) {
			// Same null and empty handling as for indirect teams: either becomes the one-element
			// list holding -1L, while a list such as [21, 34] is kept as returned.
			List<Long> userIds = userService.getIndirectReporters(loggedInUser.getCompanyId(), loggedInUser.getId());
			vpf.setIndirectReporters(Optional.ofNullable(userIds)
					.map(lst -> lst.isEmpty() ? null : lst)
					.orElse(Arrays.asList(-1L)));
			hasPerm = true;
		}
		if (!hasPerm) {
			vpf.addNotVisibleType(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
		}
	}

	/**
	 * Decides view access to one objective. The validate methods in this class call it before
	 * their own scopes, apart from create objective and the two-argument comment and grade
	 * overloads. The coarse gate comes first, so a user with no view scope does no per-objective
	 * work or service lookups.
	 */
	public static boolean hasViewObjectiveAccess(Objective objective, User loggedInUser, UserService userService, 
			TeamService teamService) {
		if (!hasViewObjective(loggedInUser)) {
			return false;
		}
		// An unmapped type gives false, which also keeps null out of the switch.
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
		if (objType == null) {
			return false;
		}
		// Starts false, so a type without a case grants no access.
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

	/**
	 * Four scopes in one expression: any, owner by user id, creator by account id against
	 * createdBy, and objective level via objective.hasUserAccess. Company objectives need no
	 * service lookup.
	 */
	private static boolean hasViewCompanyObjectiveAccess(Objective objective, User loggedInUser) {
		return hasViewCompanyObjectiveForAny(loggedInUser)
				|| (hasViewCompanyObjectiveForOwner(loggedInUser) 
				&& objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId()))
				|| (hasViewCompanyObjectiveForCreator(loggedInUser)
				&& loggedInUser.getAccountId().equals(objective.getCreatedBy()))
				|| (hasViewCompanyObjectiveForObjLevel(loggedInUser) 
				&& objective.hasUserAccess(loggedInUser));
	}

	/**
	 * Starts with the same four scopes as company view, none of which calls a service; only when
	 * they fail are the team relations examined.
	 */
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
		// The relation scopes all depend on a team, so a team-less objective ends here.
		if (team == null) {
			return false;
		}
		
		// A member returns before the team is loaded; a non-member goes on to the lead tests.
		if (hasViewTeamObjectiveForMember(loggedInUser)) {
			if (teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId())) {
				return true;
			}
		}
		
		// The team is loaded with lead and parent converter configs, as in the edit path, because
		// the two tests below read dbTeam's lead and parent.
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());
		teamConverterConfig.setParentTeamConverterConfig(new TeamConverterConfig());
		Optional<Team> teamOpt = teamService.findById(objective.getCompanyId(), team.getId(), teamConverterConfig);
		Team dbTeam = teamOpt.orElse(null);
		
		// Lead test only on a loaded team. Example: user 5 and lead 5 gives true; otherwise the
		// indirect-lead test follows.
		if (hasViewTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent()) {
			if (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId())) {
				return true;
			}
		}
		// Final scope: only a team with a parent is passed to isIndirectTL, whose answer is
		// returned.
		if (hasViewTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getParent() != null) {
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
		}
		return false;
	}

	/**
	 * Same four service-free scopes first; only if they fail is the owner reloaded with its
	 * manager for the two manager scopes.
	 */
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
		// The owner is reloaded by the logged-in user's company id and the objective owner's id; a
		// missing owner gives an empty Optional so both manager tests fail.
		Optional<User> ownerOpt = objective.getOwner() != null ? 
				userService.findById(loggedInUser.getCompanyId(), objective.getOwner().getId(), config) : Optional.ofNullable(null);
		User owner = ownerOpt.orElse(null);
		// Example: reloaded owner with manager 7; user 7 with the direct scope gets true.
		if (hasViewIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent()) {
			if (owner.getManager() != null && loggedInUser.getId().equals(owner.getManager().getId())) {
				return true;
			}
		}
		
		// The user's own id is excluded first, so a direct manager does not pass through the
		// indirect scope. Example: manager 7 with user 7 gives false; user 3 gives
		// isIndirectManager(company, owner id, 3).
		if (hasViewIndividualObjectiveForIndirectManager(loggedInUser) && ownerOpt.isPresent() && owner.getManager() != null) {
			return !loggedInUser.getId().equals(owner.getManager().getId())
					&& userService.isIndirectManager(loggedInUser.getCompanyId(), owner.getId(), loggedInUser.getId());
		}
		
		return false;
	}

	public static boolean hasPunchInObjective (User loggedInUser) {
		// Coarse OR across the three types for punch-in; the concrete objective is judged by
		// validatePunchInObjectivePermissions.
		return hasPunchInCompanyObjective(loggedInUser)
				|| hasPunchInTeamObjective(loggedInUser)
				|| hasPunchInIndividualObjective(loggedInUser);
	}

	public static boolean hasPunchInCompanyObjective (User loggedInUser) {
		// Company punch-in scopes any, owner and creator.
		return hasPunchInCompanyObjectiveForAny(loggedInUser) 
				|| hasPunchInCompanyObjectiveForOwner(loggedInUser)
				|| hasPunchInCompanyObjectiveForCreator(loggedInUser);
	}

	public static boolean hasPunchInCompanyObjectiveForAny (User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_company_obj",
				"prm_okr_punch_in_company_obj_for_any");
	}

    //For Punch-In
    public static boolean hasPunchInCompanyObjectiveForOwner(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_company_obj", "prm_okr_punch_in_company_obj_for_owner");
    }

    public static boolean hasPunchInCompanyObjectiveForCreator(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_company_obj", "prm_okr_punch_in_company_obj_for_creator");
    }

    public static boolean hasPunchInTeamObjective(User loggedInUser) {
        // Six team punch-in scopes, split as for edit: owner and creator on the objective, the
        // rest through TeamService.
        return hasPunchInTeamObjectiveForAny(loggedInUser)
                || hasPunchInTeamObjectiveForOwner(loggedInUser)
                || hasPunchInTeamObjectiveForCreator(loggedInUser)
                || hasPunchInTeamObjectiveForMember(loggedInUser)
                || hasPunchInTeamObjectiveForLead(loggedInUser)
                || hasPunchInTeamObjectiveForIndirectLead(loggedInUser);
    }

    public static boolean hasPunchInTeamObjectiveForAny(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_any");
    }

    public static boolean hasPunchInTeamObjectiveForOwner(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_owner");
    }

    public static boolean hasPunchInTeamObjectiveForCreator(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_creator");
    }

    public static boolean hasPunchInTeamObjectiveForMember(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_team_member");
    }

    public static boolean hasPunchInTeamObjectiveForLead(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_team_lead");
    }

    public static boolean hasPunchInTeamObjectiveForIndirectLead(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_team_obj", "prm_okr_punch_in_team_obj_for_indirect_team_lead");
    }

    public static boolean hasPunchInIndividualObjective(User loggedInUser) {
        // Five individual punch-in scopes; the manager scopes need the reloaded owner.
        return hasPunchInIndividualObjectiveForAny(loggedInUser)
                || hasPunchInIndividualObjectiveForOwner(loggedInUser)
                || hasPunchInIndividualObjectiveForCreator(loggedInUser)
                || hasPunchInIndividualObjectiveForManager(loggedInUser)
                || hasPunchInIndividualObjectiveForIndirectManager(loggedInUser);
    }

    public static boolean hasPunchInIndividualObjectiveForAny(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_indi_obj", "prm_okr_punch_in_indi_obj_for_any");
    }

    public static boolean hasPunchInIndividualObjectiveForOwner(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_indi_obj", "prm_okr_punch_in_indi_obj_for_owner");
    }

    public static boolean hasPunchInIndividualObjectiveForCreator(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_indi_obj", "prm_okr_punch_in_indi_obj_for_creator");
    }

    public static boolean hasPunchInIndividualObjectiveForManager(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_indi_obj", "prm_okr_punch_in_indi_obj_for_dir_mngr");
    }

    private static boolean hasPunchInIndividualObjectiveForIndirectManager(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_punch_in_indi_obj", "prm_okr_punch_in_indi_obj_for_indir_mngr");
    }

    /**
     * Gate order matches edit: status, type, view access, then the per-type scopes. The braces
     * around each case only form a block; the break after each block ends the case.
     */
    public static boolean validatePunchInObjectivePermissions(Objective objective, User loggedInUser, UserService userService, TeamService teamService) {
        // check active status.
        if (!isValidObjectiveStatus(objective)) {return false;}

        ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());

        if (objType == null) {
            return false;
        }

        if (!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
            return false;
        }

        // Starts false, so a type with no matching case grants nothing.
        boolean valid = false;
        switch (objType) {
            case OBJECTIVE_COMPANY: {
                valid = validatePunchInCompanyObjectivePermissions(objective, loggedInUser);
            }
            break;
            case OBJECTIVE_TEAM: {
                valid = validatePunchInTeamObjectivePermissions(objective, loggedInUser, teamService);
            }
            break;
            case OBJECTIVE_USER: {
                valid = validatePunchInIndividualObjectivePermissions(objective, loggedInUser, userService);
            }
            break;

            default: {
            }
            break;
        }

        return valid;
    }

    /**
     * False when the objective's status equals the status value of CLOSED, ABANDONED or
     * CARRIED_FORWARD, true for every other value. It gates the edit, punch-in, key result and
     * close paths; the delete-objective, reopen, create-objective and grade entry points do not
     * call it.
     */
    private static boolean isValidObjectiveStatus(Objective objective) {
        return (!ObjectiveStatusEnum.CLOSED.getStatus().equals(objective.getStatus())
                && !ObjectiveStatusEnum.ABANDONED.getStatus().equals(objective.getStatus())
                && !ObjectiveStatusEnum.CARRIED_FORWARD.getStatus().equals(objective.getStatus()));
    }

    /**
     * Three company scopes in one expression; owner by user id with a null guard, creator by
     * account id.
     */
    private static boolean validatePunchInCompanyObjectivePermissions(Objective objective, User loggedInUser) {
        return hasPunchInCompanyObjectiveForAny(loggedInUser)
                || (hasPunchInCompanyObjectiveForOwner(loggedInUser) && objective.getOwner() != null
                    && loggedInUser.getId().equals(objective.getOwner().getId()))
                || (hasPunchInCompanyObjectiveForCreator(loggedInUser)
                    && loggedInUser.getAccountId().equals(objective.getCreatedBy()));
    }

    /**
     * Written in negated form: the if body runs only when none of the any, owner or creator scopes
     * match, and the else branch returns true when one does. Each '!scope || !match' term is the
     * negation of 'scope && match', so the result equals the positive form used in the delete and
     * grade checks.
     */
    private static boolean validatePunchInTeamObjectivePermissions(Objective objective, User loggedInUser, TeamService teamService) {
        if (!hasPunchInTeamObjectiveForAny(loggedInUser)
            && (!hasPunchInTeamObjectiveForOwner(loggedInUser)
                    || !(objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())))
            && (!hasPunchInTeamObjectiveForCreator(loggedInUser)
                    || !loggedInUser.getAccountId().equals(objective.getCreatedBy()))
        ) {
            Team team = objective.getTeam();
            // Member test only when a team is set; a match returns at once, before the team is
            // loaded.
            if (team != null && hasPunchInTeamObjectiveForMember(loggedInUser)
                    && teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId()))
            {return true;}

            // Loaded without a converter config; an absent team gives an empty Optional so the
            // lead and indirect-lead tests fail.
            Optional<Team> teamOpt = team != null
                    ? teamService.findById(objective.getCompanyId(), team.getId())
                    : Optional.ofNullable(null);
            Team dbTeam = teamOpt.orElse(null);
            // Example: user 5 and loaded lead 5 returns true; otherwise the indirect-lead test
            // follows.
            if (hasPunchInTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent()
                    && (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))
            ) {return true;}

            // Last relation scope; a parentless team falls through to the final false.
            if (hasPunchInTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent()
                    && dbTeam.getParent() != null) {
                return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
            }

        } else {
            return true;
        }

        // Reached when the relation scopes inside the if all fail.
        return false;
    }

    /**
     * Negated form like the team version: the block runs only when any, owner and creator all
     * fail, and then the reloaded owner's manager decides.
     */
    private static boolean validatePunchInIndividualObjectivePermissions(Objective objective, User loggedInUser, UserService userService) {
        User owner = objective.getOwner();

        if (!hasPunchInIndividualObjectiveForAny(loggedInUser)
                && (!hasPunchInIndividualObjectiveForOwner(loggedInUser)
                        || !(owner != null && loggedInUser.getId().equals(owner.getId())))
                && (!hasPunchInIndividualObjectiveForCreator(loggedInUser)
                        || !loggedInUser.getAccountId().equals(objective.getCreatedBy()))
        ) {

            UserConverterConfig config = new UserConverterConfig();
            config.setManagerConverterConfig(new UserConverterConfig());

            // A null owner leaves ownerOpt empty, so neither manager scope can match and the
            // method returns false.
            Optional<User> ownerOpt = owner != null
                    ? userService.findById(objective.getCompanyId(), owner.getId(), config)
                    : Optional.ofNullable(null);
            User dbOwner = ownerOpt.orElse(null);
            // Example: reloaded owner with manager 7; user 7 with the direct scope returns true.
            if (hasPunchInIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent()
                    && (dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId()))
            ) {return true;}

            if (hasPunchInIndividualObjectiveForIndirectManager(loggedInUser) && ownerOpt.isPresent()
                    && dbOwner.getManager() != null) {
                // Example: owner with manager 7; user 7 gets false here, user 3 gets the
                // isIndirectManager answer for the owner.
                return !loggedInUser.getId().equals(dbOwner.getManager().getId())
                        && userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
            }

        } else {
            return true;
        }

        return false;
    }

    /*   Punch-In END   */


    /*   REOPEN START    */
    public static boolean hasReopenObjective(User loggedInUser) {
        // Coarse OR across the three types for reopen; the concrete objective is judged by
        // validateReopenObjectivePermissions.
        return hasReopenCompanyObjective(loggedInUser)
                || hasReopenTeamObjective(loggedInUser)
                || hasReopenIndividualObjective(loggedInUser);
    }

    public static boolean hasReopenCompanyObjective(User loggedInUser) {
        // Company reopen scopes any, owner and creator.
        return hasReopenCompanyObjectiveForAny(loggedInUser)
                || hasReopenCompanyObjectiveForOwner(loggedInUser)
                || hasReopenCompanyObjectiveForCreator(loggedInUser);
    }

    public static boolean hasReopenCompanyObjectiveForAny(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_company_obj", "prm_okr_reopen_company_obj_for_any");
    }

    public static boolean hasReopenCompanyObjectiveForOwner(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_company_obj", "prm_okr_reopen_company_obj_for_owner");
    }

    public static boolean hasReopenCompanyObjectiveForCreator(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_company_obj", "prm_okr_reopen_company_obj_for_creator");
    }

    public static boolean hasReopenTeamObjective(User loggedInUser) {
        // Six team reopen scopes, with the same split as edit and punch-in.
        return hasReopenTeamObjectiveForAny(loggedInUser)
                || hasReopenTeamObjectiveForOwner(loggedInUser)
                || hasReopenTeamObjectiveForCreator(loggedInUser)
                || hasReopenTeamObjectiveForMember(loggedInUser)
                || hasReopenTeamObjectiveForLead(loggedInUser)
                || hasReopenTeamObjectiveForIndirectLead(loggedInUser);
    }

    public static boolean hasReopenTeamObjectiveForAny(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_any");
    }

    public static boolean hasReopenTeamObjectiveForOwner(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_owner");
    }

    public static boolean hasReopenTeamObjectiveForCreator(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_creator");
    }

    public static boolean hasReopenTeamObjectiveForMember(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_team_member");
    }

    public static boolean hasReopenTeamObjectiveForLead(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_team_lead");
    }

    public static boolean hasReopenTeamObjectiveForIndirectLead(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_team_obj", "prm_okr_reopen_team_obj_for_indirect_team_lead");
    }

    public static boolean hasReopenIndividualObjective(User loggedInUser) {
        // Five individual reopen scopes.
        return hasReopenIndividualObjectiveForAny(loggedInUser)
                || hasReopenIndividualObjectiveForOwner(loggedInUser)
                || hasReopenIndividualObjectiveForCreator(loggedInUser)
                || hasReopenIndividualObjectiveForManager(loggedInUser)
                || hasReopenIndividualObjectiveForIndirectManager(loggedInUser);
    }

    public static boolean hasReopenIndividualObjectiveForAny(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_indi_obj", "prm_okr_reopen_indi_obj_for_any");
    }

    public static boolean hasReopenIndividualObjectiveForOwner(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_indi_obj", "prm_okr_reopen_indi_obj_for_owner");
    }

    public static boolean hasReopenIndividualObjectiveForCreator(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_indi_obj", "prm_okr_reopen_indi_obj_for_creator");
    }

    public static boolean hasReopenIndividualObjectiveForManager(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_indi_obj", "prm_okr_reopen_indi_obj_for_dir_mngr");
    }

    public static boolean hasReopenIndividualObjectiveForIndirectManager(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_reopen_indi_obj", "prm_okr_reopen_indi_obj_for_indir_mngr");
    }

    /**
     * Checks type and view access, then the per-type reopen scopes. isValidObjectiveStatus is not
     * called, so closed, abandoned and carried-forward objectives, which the edit and punch-in
     * paths refuse, reach the reopen scopes.
     */
    public static boolean validateReopenObjectivePermissions(Objective objective, User loggedInUser, UserService userService, TeamService teamService) {
        ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());

        if (objType == null) {
            return false;
        }

        if (!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
            return false;
        }

        boolean valid = false;
        switch (objType) {
            case OBJECTIVE_COMPANY: {
                valid = validateReopenCompanyObjectivePermissions(objective, loggedInUser);
            }
            break;
            case OBJECTIVE_TEAM: {
                valid = validateReopenTeamObjectivePermissions(objective, loggedInUser, teamService);
            }
            break;
            case OBJECTIVE_USER: {
                valid = validateReopenIndividualObjectivePermissions(objective, loggedInUser, userService);
            }
            break;

            default: {
            }
            break;
        }

        return valid;
    }

    /**
     * Company reopen scopes in one expression, with the same matching as the other company checks.
     */
    private static boolean validateReopenCompanyObjectivePermissions(Objective objective, User loggedInUser) {
        return hasReopenCompanyObjectiveForAny(loggedInUser)
                || (hasReopenCompanyObjectiveForOwner(loggedInUser) && objective.getOwner() != null
                    && loggedInUser.getId().equals(objective.getOwner().getId()))
                || (hasReopenCompanyObjectiveForCreator(loggedInUser)
                    && loggedInUser.getAccountId().equals(objective.getCreatedBy()));
    }

    /**
     * Negated form as in the punch-in team check; the else branch grants when any, owner or
     * creator matches.
     */
    private static boolean validateReopenTeamObjectivePermissions(Objective objective, User loggedInUser, TeamService teamService) {
        if (!hasReopenTeamObjectiveForAny(loggedInUser)
                && (!hasReopenTeamObjectiveForOwner(loggedInUser)
                        || !(objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())))
                && (!hasReopenTeamObjectiveForCreator(loggedInUser) || !loggedInUser.getAccountId().equals(objective.getCreatedBy()))
        ) {
            Team team = objective.getTeam();
            // Member test needs a team; the lead and indirect-lead tests share the findById lookup
            // below.
            if (team != null && hasReopenTeamObjectiveForMember(loggedInUser)
                    && teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId()))
            {return true;}

            Optional<Team> teamOpt = team != null
                    ? teamService.findById(objective.getCompanyId(), team.getId())
                    : Optional.ofNullable(null);
            Team dbTeam = teamOpt.orElse(null);
            if (hasReopenTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent()
                    && (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))
            ) {return true;}

            // A team without a parent ends at false; otherwise the isIndirectTL answer is
            // returned.
            if (hasReopenTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent()
                    && dbTeam.getParent() != null) {
                return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
            }

        } else {
            return true;
        }

        return false;
    }

    /**
     * Owner-based reopen check in negated form; a null owner leaves only the any and creator
     * scopes able to grant.
     */
    private static boolean validateReopenIndividualObjectivePermissions(Objective objective, User loggedInUser, UserService userService) {
        User owner = objective.getOwner();

        if (!hasReopenIndividualObjectiveForAny(loggedInUser)
                && (!hasReopenIndividualObjectiveForOwner(loggedInUser)
                        || !(owner != null && loggedInUser.getId().equals(owner.getId())))
                && (!hasReopenIndividualObjectiveForCreator(loggedInUser) || !loggedInUser.getAccountId().equals(objective.getCreatedBy()))
        ) {

            UserConverterConfig config = new UserConverterConfig();
            config.setManagerConverterConfig(new UserConverterConfig());

            // Reloaded by the objective's company id with a nested manager config; a null owner
            // gives an empty Optional.
            Optional<User> ownerOpt = owner != null
                    ? userService.findById(objective.getCompanyId(), owner.getId(), config)
                    : Optional.ofNullable(null);
            User dbOwner = ownerOpt.orElse(null);
            if (hasReopenIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent()
                    && (dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId()))
            ) {return true;}

            if (hasReopenIndividualObjectiveForIndirectManager(loggedInUser) && ownerOpt.isPresent()
                    && dbOwner.getManager() != null) {
                // Excludes the direct manager before asking UserService, as in the other
                // indirect-manager scopes.
                return !loggedInUser.getId().equals(dbOwner.getManager().getId())
                        && userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
            }

        } else {
            return true;
        }

        return false;
    }

    /*   REOPEN END   */


    /*  KR START   */
    public static boolean hasCreateKR(User loggedInUser) {
        // Coarse OR across the three types for creating key results; the target objective is
        // judged by validateCreateKRPermissions.
        return hasCreateCompanyKR(loggedInUser)
                || hasCreateTeamKR(loggedInUser)
                || hasCreateIndividualKR(loggedInUser);
    }

    public static boolean hasCreateCompanyKR(User loggedInUser) {
        // Its owner and creator scopes are matched against the parent objective, the only entity
        // validateCreateKRPermissions receives.
        return hasCreateCompanyKRForAny(loggedInUser)
                || hasCreateCompanyKRForObjOwner(loggedInUser)
                || hasCreateCompanyKRForObjCreator(loggedInUser);
    }

    public static boolean hasCreateCompanyKRForAny(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_create_company_kr", "prm_okr_create_company_kr_for_any");
    }

    public static boolean hasCreateCompanyKRForObjOwner(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_create_company_kr", "prm_okr_create_company_kr_for_obj_owner");
    }

    public static boolean hasCreateCompanyKRForObjCreator(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_create_company_kr", "prm_okr_create_company_kr_for_obj_creator");
    }

    public static boolean hasCreateTeamKR(User loggedInUser) {
        // Six team KR create scopes, each relation taken from the parent objective and its team.
        return hasCreateTeamKRForAny(loggedInUser)
                || hasCreateTeamKRForObjOwner(loggedInUser)
                || hasCreateTeamKRForObjCreator(loggedInUser)
                || hasCreateTeamKRForObjTeamMember(loggedInUser)
                || hasCreateTeamKRForObjTeamLead(loggedInUser)
                || hasCreateTeamKRForObjTeamIndirectLead(loggedInUser);
    }

    public static boolean hasCreateTeamKRForAny(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_create_team_kr", "prm_okr_create_team_kr_for_any");
    }

    public static boolean hasCreateTeamKRForObjOwner(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_owner");
    }

    public static boolean hasCreateTeamKRForObjCreator(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_creator");
    }

    public static boolean hasCreateTeamKRForObjTeamMember(User loggedInUser) {
        // permission based access.
        return PermissionUtils.hasPermission(loggedInUser,"prm_okr_create_team_kr", "prm_okr_create_team_kr_for_obj_team_member");
    }

	public static boolean hasCreateTeamKRForObjTeamLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_kr",
				"prm_okr_create_team_kr_for_obj_team_lead");
	}

	public static boolean hasCreateTeamKRForObjTeamIndirectLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_team_kr",
				"prm_okr_create_team_kr_for_obj_indirect_team_lead");
	}

	public static boolean hasCreateIndividualKR(User loggedInUser) {
		// Five individual KR create scopes; the manager scopes are matched against the parent
		// objective's owner.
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
	 * Judges creating a key result under the given objective: status, type and view access of that
	 * objective gate the per-type scopes, so key results cannot be added to a closed, abandoned or
	 * carried-forward objective.
	 */
	public static boolean validateCreateKRPermissions(Objective objective, User loggedInUser, UserService userService,
			TeamService teamService) {
		if (!isValidObjectiveStatus(objective))
			return false;

		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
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

	/**
	 * Objective owner by user id with a null guard, objective creator by account id.
	 */
	private static boolean validateCreateCompanyKRPermissions(Objective objective, User loggedInUser) {
		return hasCreateCompanyKRForAny(loggedInUser)
				|| (hasCreateCompanyKRForObjOwner(loggedInUser) && objective.getOwner() != null
						&& loggedInUser.getId().equals(objective.getOwner().getId()))
				|| (hasCreateCompanyKRForObjCreator(loggedInUser)
						&& loggedInUser.getAccountId().equals(objective.getCreatedBy()));
	}

	/**
	 * Same ladder as the objective delete check, run against the parent objective: service-free
	 * scopes, then membership, then the loaded team's lead and parent.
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
		// A member returns before the team is loaded.
		if (team != null && hasCreateTeamKRForObjTeamMember(loggedInUser)
				&& teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId()))
			return true;

		// Loaded without a converter config; a missing team yields an empty Optional.
		Optional<Team> teamOpt = team != null ? teamService.findById(objective.getCompanyId(), team.getId())
				: Optional.ofNullable(null);
		Team dbTeam = teamOpt.orElse(null);

		if (hasCreateTeamKRForObjTeamLead(loggedInUser) && teamOpt.isPresent()
				&& dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))
			return true;

		// The isIndirectTL answer is final for this scope; a parentless team ends at false.
		if (hasCreateTeamKRForObjTeamIndirectLead(loggedInUser) && teamOpt.isPresent()
				&& dbTeam.getParent() != null)
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());

		return false;
	}

	/**
	 * Service-free scopes first, then the owner reload for the manager scopes.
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

		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());

		// A null owner skips the lookup and leaves both manager scopes unable to match.
		Optional<User> ownerOpt = owner != null ? userService.findById(objective.getCompanyId(), owner.getId(), config)
				: Optional.ofNullable(null);
		User dbOwner = ownerOpt.orElse(null);

		if (hasCreateIndividualKRForObjManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null
				&& loggedInUser.getId().equals(dbOwner.getManager().getId()))
			return true;

		// Example: owner's manager 7; user 7 gets false, user 3 gets isIndirectManager(company,
		// owner id, 3).
		if (hasCreateIndividualKRForObjIndirectManager(loggedInUser) && ownerOpt.isPresent()
				&& dbOwner.getManager() != null)
			return !loggedInUser.getId().equals(dbOwner.getManager().getId()) && userService
					.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
		return false;
	}

	// Edit KR Permissions
	public static boolean hasEditKR(User loggedInUser) {
		// Coarse OR across the three types for editing key results.
		return hasEditCompanyKR(loggedInUser) || hasEditTeamKR(loggedInUser) || hasEditIndividualKR(loggedInUser);
	}

	// Company KR Edit
	public static boolean hasEditCompanyKR(User loggedInUser) {
		// Five company KR edit scopes: the key result's own owner and creator plus the parent
		// objective's owner and creator.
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
		// Eight team KR edit scopes: the company five plus member, lead and indirect lead of the
		// objective's team.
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
		// Seven individual KR edit scopes: the company five plus the objective owner's direct and
		// indirect manager.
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
	 * The type comes from the key result's parent objective. A key result without an objective
	 * gets a null type, and isValidObjectiveAccess refuses null before the switch, so the switch
	 * below never sees null.
	 */
	public static boolean validateEditKRPermissions(KeyResult kr, User loggedInUser, UserService userService,
			TeamService teamService) {
		ObjectiveTypeEnum objType = kr.getObjective() != null
				? ObjectiveTypeEnum.getEnumObject(kr.getObjective().getType())
				: null;

		// Folds the type, status and view-access gates; the status and view checks are made on the
		// parent objective.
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

	/**
	 * Five scopes in one expression: key result owner by user id, key result creator by account id
	 * against kr.getCreatedBy, and the same two tests on the parent objective. Example: an account
	 * that created the objective but not the key result passes only through the objective-creator
	 * scope.
	 */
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
	 * Service-free scopes on the key result and its objective first, then the objective team's
	 * member, lead and indirect-lead scopes.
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
		// Member test only for an objective with a team; a member returns before the team is
		// loaded.
		if (team != null && hasEditTeamKRForObjTeamMember(loggedInUser) && teamService.ifUserExists(loggedInUser.getCompanyId(),
				team.getId(), loggedInUser.getId()))
			return true;

		// Obj_team_lead and Obj_indirect_team_lead
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());
		teamConverterConfig.setParentTeamConverterConfig(new TeamConverterConfig());
		// map calls findById only for a non-null team and wraps its Optional in another;
		// orElse(Optional.empty()) unwraps it, giving the same value as the ternary used
		// elsewhere. The lead and parent converter configs are passed because the tests below read
		// both.
		Optional<Team> teamOpt = Optional.ofNullable(team)
				.map(t -> teamService.findById(objective.getCompanyId(), t.getId(), teamConverterConfig))
				.orElse(Optional.empty());
		Team dbTeam = teamOpt.orElse(null);

		if (hasEditTeamKRForObjTeamLead(loggedInUser) && teamOpt.isPresent()
				&& dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))
			return true;

		// A parentless team ends at false; otherwise the isIndirectTL answer is returned.
		if (hasEditTeamKRForObjTeamIndirectLead(loggedInUser) && teamOpt.isPresent()
				&& dbTeam.getParent() != null)
			return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(),
					loggedInUser.getId());

		return false;
	}

	/**
	 * The manager scopes look at the parent objective's owner, not at the key result's owner.
	 */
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

		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		// Reloads the objective owner, not the key result owner, together with its manager.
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
		// Coarse OR across the three types for deleting key results.
		return hasDeleteCompanyKR(loggedInUser) || hasDeleteTeamKR(loggedInUser) || hasDeleteIndividualKR(loggedInUser);
	}

	// Company KR Delete
	public static boolean hasDeleteCompanyKR(User loggedInUser) {
		// Five company KR delete scopes, split as for KR edit.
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
		// Eight team KR delete scopes: the company five plus the objective team's member, lead and
		// indirect lead.
		return hasDeleteTeamKRForAny(loggedInUser) || hasDeleteTeamKRForOwner(loggedInUser)
				|| hasDeleteTeamKRForCreator(loggedInUser) || hasDeleteTeamKRForObjOwner(loggedInUser)
				|| hasDeleteTeamKRForObjCreator(loggedInUser) || hasDeleteTeamKRForObjTeamMember(loggedInUser)
				|| hasDeleteTeamKRForObjTeamLead(loggedInUser) || hasDeleteTeamKRForObjTeamIndirectLead(loggedInUser);
	}

    // Delete Team KR

    public static boolean hasDeleteTeamKRForAny(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_kr",
                "prm_okr_delete_team_kr_for_any");
    }

    public static boolean hasDeleteTeamKRForOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_kr",
                "prm_okr_delete_team_kr_for_owner");
    }

    public static boolean hasDeleteTeamKRForCreator(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_kr",
                "prm_okr_delete_team_kr_for_creator");
    }

    public static boolean hasDeleteTeamKRForObjOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_kr",
                "prm_okr_delete_team_kr_for_obj_owner");
    }

    public static boolean hasDeleteTeamKRForObjCreator(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_kr",
                "prm_okr_delete_team_kr_for_obj_creator");
    }

    public static boolean hasDeleteTeamKRForObjTeamMember(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_kr",
                "prm_okr_delete_team_kr_for_obj_team_member");
    }

    public static boolean hasDeleteTeamKRForObjTeamLead(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_kr",
                "prm_okr_delete_team_kr_for_obj_team_lead");
    }

    public static boolean hasDeleteTeamKRForObjTeamIndirectLead(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_team_kr",
                "prm_okr_delete_team_kr_for_obj_indirect_team_lead");
    }

    // Delete individual KR
    public static boolean hasDeleteIndividualKR(final User loggedInUser) {
        // Seven individual KR delete scopes: the company five plus the objective owner's direct
        // and indirect manager.
        return hasDeleteIndividualKRForAny(loggedInUser) ||
                hasDeleteIndividualKRForOwner(loggedInUser) ||
                hasDeleteIndividualKRForCreator(loggedInUser) ||
                hasDeleteIndividualKRForObjOwner(loggedInUser) ||
                hasDeleteIndividualKRForObjCreator(loggedInUser) ||
                hasDeleteIndividualKRForObjManager(loggedInUser) ||
                hasDeleteIndividualKRForObjIndirectManager(loggedInUser);
    }

    public static boolean hasDeleteIndividualKRForAny(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_kr",
                "prm_okr_delete_indi_kr_for_any");
    }

    public static boolean hasDeleteIndividualKRForOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_kr",
                "prm_okr_delete_indi_kr_for_owner");
    }

    public static boolean hasDeleteIndividualKRForCreator(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_kr",
                "prm_okr_delete_indi_kr_for_creator");
    }

    public static boolean hasDeleteIndividualKRForObjOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_kr",
                "prm_okr_delete_indi_kr_for_obj_owner");
    }

    public static boolean hasDeleteIndividualKRForObjCreator(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_kr",
                "prm_okr_delete_indi_kr_for_obj_creator");
    }

    public static boolean hasDeleteIndividualKRForObjManager(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_kr",
                "prm_okr_delete_indi_kr_for_obj_own_dir_mngr");
    }

    public static boolean hasDeleteIndividualKRForObjIndirectManager(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_indi_kr",
                "prm_okr_delete_indi_kr_for_obj_own_indir_mngr");
    }

    //Delete KR
    public static boolean validateDeleteKRPermissions(final KeyResult kr, final User loggedInUser, final UserService userService,
            final TeamService teamService) {
        // Runs the status, type and view gates inline, in that order, instead of through
        // isValidObjectiveAccess; the switch has no default, so valid stays false for any other
        // enum value.
        final Objective objective = kr.getObjective();

        if (!isValidObjectiveStatus(objective)) {
            return false;
        }
        final ObjectiveTypeEnum objType = kr.getObjective() != null
                ? ObjectiveTypeEnum.getEnumObject(objective.getType())
                : null;
        if (objType == null) {
            return false;
        }

        if (!hasViewObjectiveAccess(kr.getObjective(), loggedInUser, userService, teamService)) {
            return false;
        }
        boolean valid = false;
        switch (objType) {
            case OBJECTIVE_COMPANY:
                valid = validateDeleteCompanyKRPermissions(kr, loggedInUser);
                break;
            case OBJECTIVE_TEAM:
                valid = validateDeleteTeamKRPermissions(kr, loggedInUser, teamService);
                break;
            case OBJECTIVE_USER:
                valid = validateDeleteIndividualKRPermissions(kr, loggedInUser, userService);
                break;
        }
        return valid;
    }

    /**
     * Five company scopes as in KR edit, evaluated left to right.
     */
    private static boolean validateDeleteCompanyKRPermissions(final KeyResult kr, final User loggedInUser) {
        final Objective objective = kr.getObjective();

        return hasDeleteCompanyKRForAny(loggedInUser)
                || (hasDeleteCompanyKRForOwner(loggedInUser) && kr.getOwner() != null
                        && loggedInUser.getId().equals(kr.getOwner().getId()))
                || (hasDeleteCompanyKRForCreator(loggedInUser)
                        && loggedInUser.getAccountId().equals(kr.getCreatedBy()))
                || (hasDeleteCompanyKRForObjOwner(loggedInUser) && objective.getOwner() != null
                        && loggedInUser.getId().equals(objective.getOwner().getId()))
                || (hasDeleteCompanyKRForObjCreator(loggedInUser)
                        && loggedInUser.getAccountId().equals(objective.getCreatedBy()));
    }

    /**
     * Negated form: each '!(scope && match)' term fails when that scope grants, so the if body
     * runs only when none of the five service-free scopes applies, and the final true covers the
     * case where one does.
     */
    private static boolean validateDeleteTeamKRPermissions(final KeyResult kr, final User loggedInUser,
            final TeamService teamService) {
        final Objective objective = kr.getObjective();

        if (!hasDeleteTeamKRForAny(loggedInUser)
                && !(hasDeleteTeamKRForOwner(loggedInUser) && kr.getOwner() != null
                        && loggedInUser.getId().equals(kr.getOwner().getId()))
                && !(hasDeleteTeamKRForCreator(loggedInUser)
                        && loggedInUser.getAccountId().equals(kr.getCreatedBy()))
                && !(hasDeleteTeamKRForObjOwner(loggedInUser) && objective.getOwner() != null
                        && loggedInUser.getId().equals(objective.getOwner().getId()))
                && !(hasDeleteTeamKRForObjCreator(loggedInUser)
                        && loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {

            // check have any of team relation role to objective team
            final Team team = objective.getTeam();
            // The three relation scopes are tried only for an objective with a team; without one
            // the method returns false.
            if (team != null) {
                if (hasDeleteTeamKRForObjTeamMember(loggedInUser)
                        && teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId())) {
                    return true;
                }
                // team is non-null here, so the map always calls findById; it is called without a
                // converter config.
                final Optional<Team> teamOpt = Optional.ofNullable(team)
                        .map(t -> teamService.findById(objective.getCompanyId(), t.getId())).orElse(Optional.empty());
                final Team dbTeam = teamOpt.orElse(null);
                if (hasDeleteTeamKRForObjTeamLead(loggedInUser) && teamOpt.isPresent()
                        && (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))) {
                    return true;
                }
                // The isIndirectTL answer is returned for a team with a parent; otherwise false
                // follows.
                if (hasDeleteTeamKRForObjTeamIndirectLead(loggedInUser) &&
                        teamOpt.isPresent() && dbTeam.getParent() != null) {
                    return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Negated form like the team version; the relation checks use the parent objective's owner.
     */
    private static boolean validateDeleteIndividualKRPermissions(final KeyResult kr, final User loggedInUser,
            final UserService userService) {
        final Objective objective = kr.getObjective();

        if (!hasDeleteIndividualKRForAny(loggedInUser)
                && !(hasDeleteIndividualKRForOwner(loggedInUser) && kr.getOwner() != null
                        && loggedInUser.getId().equals(kr.getOwner().getId()))
                && !(hasDeleteIndividualKRForCreator(loggedInUser)
                        && loggedInUser.getAccountId().equals(kr.getCreatedBy()))
                && !(hasDeleteIndividualKRForObjOwner(loggedInUser) && objective.getOwner() != null
                        && loggedInUser.getId().equals(objective.getOwner().getId()))
                && !(hasDeleteIndividualKRForObjCreator(loggedInUser)
                        && loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {

            // check whether the user is a direct or indirect manager of the objective owner
            final UserConverterConfig config = new UserConverterConfig();
            config.setManagerConverterConfig(new UserConverterConfig());
            // Reloads the objective owner with its manager; a missing owner leaves both manager
            // scopes unable to match.
            final Optional<User> ownerOpt = objective.getOwner() != null
                    ? userService.findById(objective.getCompanyId(), objective.getOwner().getId(), config)
                    : Optional.ofNullable(null);
            final User dbOwner = ownerOpt.orElse(null);
            if (hasDeleteIndividualKRForObjManager(loggedInUser) && ownerOpt.isPresent()
                    && (dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId()))) {
                return true;
            }
            if (hasDeleteIndividualKRForObjIndirectManager(loggedInUser) &&
                    ownerOpt.isPresent() && dbOwner.getManager() != null) {
                // Example: owner's manager 7; user 7 gets false, user 3 gets the isIndirectManager
                // answer.
                return !loggedInUser.getId().equals(dbOwner.getManager().getId()) &&
                        userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(),
                                loggedInUser.getId());
            }

            return false;
        }
        return true;
    }

    public static boolean hasPunchInKR(final User loggedInUser) {
        // Coarse OR across the three types for punching in on key results.
        return (hasPunchInCompanyKR(loggedInUser) || hasPunchInTeamKR(loggedInUser)
                || hasPunchInIndividualKR(loggedInUser));
    }

    public static boolean hasPunchInCompanyKR(final User loggedInUser) {
        // Five company KR punch-in scopes, split as for KR edit.
        return (hasPunchInCompanyKRForAny(loggedInUser) || hasPunchInCompanyKRForOwner(loggedInUser)
                || hasPunchInCompanyKRForCreator(loggedInUser) || hasPunchInCompanyKRForObjOwner(loggedInUser)
                || hasPunchInCompanyKRForObjCreator(loggedInUser));
    }

    public static boolean hasPunchInCompanyKRForAny(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_company_kr",
                "prm_okr_punch_in_company_kr_for_any");
    }

    public static boolean hasPunchInCompanyKRForOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_company_kr",
                "prm_okr_punch_in_company_kr_for_owner");
    }

    public static boolean hasPunchInCompanyKRForCreator(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_company_kr",
                "prm_okr_punch_in_company_kr_for_creator");
    }

    public static boolean hasPunchInCompanyKRForObjOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_company_kr",
                "prm_okr_punch_in_company_kr_for_obj_owner");
    }

    public static boolean hasPunchInCompanyKRForObjCreator(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_company_kr",
                "prm_okr_punch_in_company_kr_for_obj_creator");
    }

    public static boolean hasPunchInTeamKR(final User loggedInUser) {
        // Eight team KR punch-in scopes.
        return (hasPunchInTeamKRForAny(loggedInUser) || hasPunchInTeamKRForOwner(loggedInUser)
                || hasPunchInTeamKRForCreator(loggedInUser) || hasPunchInTeamKRForObjOwner(loggedInUser)
                || hasPunchInTeamKRForObjCreator(loggedInUser) || hasPunchInTeamKRForObjTeamMember(loggedInUser)
                || hasPunchInTeamKRForObjTeamLead(loggedInUser) || hasPunchInTeamKRForObjTeamIndirectLead(loggedInUser));
    }

    public static boolean hasPunchInTeamKRForAny(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_team_kr",
                "prm_okr_punch_in_team_kr_for_any");
    }

    public static boolean hasPunchInTeamKRForOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_team_kr",
                "prm_okr_punch_in_team_kr_for_owner");
    }

    public static boolean hasPunchInTeamKRForCreator(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_team_kr",
                "prm_okr_punch_in_team_kr_for_creator");
    }

    public static boolean hasPunchInTeamKRForObjOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_team_kr",
                "prm_okr_punch_in_team_kr_for_obj_owner");
    }

    public static boolean hasPunchInTeamKRForObjCreator(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_team_kr",
                "prm_okr_punch_in_team_kr_for_obj_creator");
    }

    public static boolean hasPunchInTeamKRForObjTeamMember(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_team_kr",
                "prm_okr_punch_in_team_kr_for_obj_team_member");
    }

    public static boolean hasPunchInTeamKRForObjTeamLead(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_team_kr",
                "prm_okr_punch_in_team_kr_for_obj_team_lead");
    }

    public static boolean hasPunchInTeamKRForObjTeamIndirectLead(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_team_kr",
                "prm_okr_punch_in_team_kr_for_obj_indirect_team_lead");
    }

    // punch in individual
    public static boolean hasPunchInIndividualKR(final User loggedInUser) {
        // Seven individual KR punch-in scopes.
        return hasPunchInIndividualKRForAny(loggedInUser) ||
                hasPunchInIndividualKRForOwner(loggedInUser) ||
                hasPunchInIndividualKRForCreator(loggedInUser) ||
                hasPunchInIndividualKRForObjOwner(loggedInUser) ||
                hasPunchInIndividualKRForObjCreator(loggedInUser) ||
                hasPunchInIndividualKRForObjManager(loggedInUser) ||
                hasPunchInIndividualKRForObjIndirectManager(loggedInUser);
    }

    public static boolean hasPunchInIndividualKRForAny(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_indi_kr",
                "prm_okr_punch_in_indi_kr_for_any");
    }

    public static boolean hasPunchInIndividualKRForOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_indi_kr",
                "prm_okr_punch_in_indi_kr_for_owner");
    }

    public static boolean hasPunchInIndividualKRForCreator(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_indi_kr",
                "prm_okr_punch_in_indi_kr_for_creator");
    }

    public static boolean hasPunchInIndividualKRForObjOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_indi_kr",
                "prm_okr_punch_in_indi_kr_for_obj_owner");
    }

    public static boolean hasPunchInIndividualKRForObjCreator(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_indi_kr",
                "prm_okr_punch_in_indi_kr_for_obj_creator");
    }

    public static boolean hasPunchInIndividualKRForObjManager(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_indi_kr",
                "prm_okr_punch_in_indi_kr_for_obj_own_dir_mngr");
    }

    public static boolean hasPunchInIndividualKRForObjIndirectManager(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_punch_in_indi_kr",
                "prm_okr_punch_in_indi_kr_for_obj_own_indir_mngr");
    }

    /**
     * Uses isValidObjectiveAccess, so a key result with no objective or an unmapped type, a
     * blocked status or no view access is refused before the switch; the switch has no default.
     */
    public static boolean validatePunchInKRPermissions(final KeyResult kr, final User loggedInUser,
            final UserService userService, final TeamService teamService) {
        final ObjectiveTypeEnum objType = kr.getObjective() != null
                ? ObjectiveTypeEnum.getEnumObject(kr.getObjective().getType())
                : null;
        if (!isValidObjectiveAccess(kr, loggedInUser, userService, teamService, objType)) {
            return false;
        }
        boolean valid = false;
        switch (objType) {
            case OBJECTIVE_COMPANY:
                valid = validatePunchInCompanyKRPermissions(kr, loggedInUser);
                break;
            case OBJECTIVE_TEAM:
                valid = validatePunchInTeamKRPermissions(kr, loggedInUser, teamService);
                break;
            case OBJECTIVE_USER:
                valid = validatePunchInIndividualKRPermissions(kr, loggedInUser, userService);
                break;
        }
        return valid;
    }

    /**
     * Shared gate for the KR edit, punch-in and add/delete-action paths. The null type, which also
     * covers a key result with no objective, is tested first, so the status and view checks only
     * read an existing objective.
     */
    private static boolean isValidObjectiveAccess(final KeyResult kr, final User loggedInUser,
            final UserService userService,
            final TeamService teamService, final ObjectiveTypeEnum objType) {
        if (objType == null) {
            return false;
        }
        if (!isValidObjectiveStatus(kr.getObjective())) {
            return false;
        }
        if (!hasViewObjectiveAccess(kr.getObjective(), loggedInUser, userService, teamService)) {
            return false;
        }
        return true;
    }

    /**
     * Five scopes: key result owner and creator, then objective owner and creator.
     */
    private static boolean validatePunchInCompanyKRPermissions(final KeyResult kr, final User loggedInUser) {
        final Objective objective = kr.getObjective();

        return hasPunchInCompanyKRForAny(loggedInUser)
                || (hasPunchInCompanyKRForOwner(loggedInUser) && kr.getOwner() != null
                        && loggedInUser.getId().equals(kr.getOwner().getId()))
                || (hasPunchInCompanyKRForCreator(loggedInUser)
                        && loggedInUser.getAccountId().equals(kr.getCreatedBy()))
                || (hasPunchInCompanyKRForObjOwner(loggedInUser) && objective.getOwner() != null
                        && loggedInUser.getId().equals(objective.getOwner().getId()))
                || (hasPunchInCompanyKRForObjCreator(loggedInUser)
                        && loggedInUser.getAccountId().equals(objective.getCreatedBy()));
    }

    /**
     * Negated form: the block runs only when none of the five service-free scopes applies; the
     * relation scopes need the objective's team.
     */
    private static boolean validatePunchInTeamKRPermissions(final KeyResult kr, final User loggedInUser,
            final TeamService teamService) {
        final Objective objective = kr.getObjective();

        if (!hasPunchInTeamKRForAny(loggedInUser)
                && !(hasPunchInTeamKRForOwner(loggedInUser) && kr.getOwner() != null
                        && loggedInUser.getId().equals(kr.getOwner().getId()))
                && !(hasPunchInTeamKRForCreator(loggedInUser)
                        && loggedInUser.getAccountId().equals(kr.getCreatedBy()))
                && !(hasPunchInTeamKRForObjOwner(loggedInUser) && objective.getOwner() != null
                        && loggedInUser.getId().equals(objective.getOwner().getId()))
                && !(hasPunchInTeamKRForObjCreator(loggedInUser)
                        && loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {

            // check have any of team relation role to objective team
            final Team team = objective.getTeam();
            if (team != null) {
                if (hasPunchInTeamKRForObjTeamMember(loggedInUser)
                        && teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId())) {
                    return true;
                }
                // team is non-null here, so findById always runs, without a converter config.
                final Optional<Team> teamOpt = Optional.ofNullable(team)
                        .map(t -> teamService.findById(objective.getCompanyId(), t.getId())).orElse(Optional.empty());
                final Team dbTeam = teamOpt.orElse(null);
                if (hasPunchInTeamKRForObjTeamLead(loggedInUser) && teamOpt.isPresent()
                        && (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))) {
                    return true;
                }
                if (hasPunchInTeamKRForObjTeamIndirectLead(loggedInUser) &&
                        teamOpt.isPresent() && dbTeam.getParent() != null) {
                    return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
                }
            }
            return false;
        }
        return true;
    }

    // permission for performing punch in on an individual key result for user
    private static boolean validatePunchInIndividualKRPermissions(KeyResult kr, User loggedInUser,
                                                                 UserService userService) {
        // Positive form of the same ladder: five service-free scopes, then the objective owner's
        // direct and indirect manager.
        final Objective objective = kr.getObjective();
        if (hasPunchInIndividualKRForAny(loggedInUser) ||
                (hasPunchInIndividualKRForOwner(loggedInUser) && kr.getOwner() != null && loggedInUser.getId().equals(kr.getOwner().getId())) ||
                (hasPunchInIndividualKRForCreator(loggedInUser) && loggedInUser.getAccountId().equals(kr.getCreatedBy())) ||
                (hasPunchInIndividualKRForObjOwner(loggedInUser) && objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())) ||
                (hasPunchInIndividualKRForObjCreator(loggedInUser) && loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
            return true;
        }
        UserConverterConfig config = new UserConverterConfig();
        config.setManagerConverterConfig(new UserConverterConfig());
        // Reloaded by the objective's company id with a nested manager config; an absent owner
        // gives an empty Optional.
        final Optional<User> ownerOpt = objective.getOwner() != null? userService.findById(objective.getCompanyId(), objective.getOwner().getId(), config) : Optional.ofNullable(null);
        final User dbOwner = ownerOpt.orElse(null);
        if (hasPunchInIndividualKRForObjManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId())) {
            return true;
        }
        // Excludes the direct manager before asking UserService.
        if (hasPunchInIndividualKRForObjIndirectManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null) {
            return !loggedInUser.getId().equals(dbOwner.getManager().getId())  && userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
        }
        return false;
    }

    /*Create Comment*/

    public static boolean hasCreateComment(User loggedInUser) {
        // Single key with no scope, passed alone to PermissionUtils.hasPermission.
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_comment");
    }

    /**
     * Validate objective create comment permissions.
     *
     * @param loggedInUser logged in user
     * @return true, if access to create comment is allowed
     */
    public static boolean validateCreateCommentPermissions(Objective objective, User loggedInUser, UserService userService, TeamService teamService) {
        // Requires view access to the objective and the create key; there is no owner, creator or
        // team distinction for creating comments.
        if (!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
            return false;
        }
        return hasCreateComment(loggedInUser);
    }

    /*Edit comment Action */
    public static boolean hasEditComment(User loggedInUser) {
        // Edit comment has two scopes, any and creator, with no split by objective type.
        return hasEditCommentForAny(loggedInUser) ||
                hasEditCommentForCreator(loggedInUser);
    }

    public static boolean hasEditCommentForAny(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_comment", "prm_okr_edit_comment_for_any");
    }

    public static boolean hasEditCommentForCreator(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_edit_comment", "prm_okr_edit_comment_for_creator");
    }

    /**
     * Validate objective edit comment permissions.
     *
     * @param comment comment
     * @param loggedInUser logged in user
     * @return true, if successful
     */
    public static boolean validateEditCommentPermissions(ObjectiveComment comment, User loggedInUser, UserService userService, TeamService teamService) {
        // A comment without an objective is refused before hasViewObjectiveAccess, which reads the
        // objective's type.
        if (comment.getObjective() == null || !hasViewObjectiveAccess(comment.getObjective(), loggedInUser, userService, teamService)) {
            return false;
        }
        // Delegates to the two-argument overload, which judges only the comment scopes and skips
        // view access.
        return validateEditCommentPermissions(comment, loggedInUser);
    }

    /**
     * Validate objective edit comment permissions.
     *
     * @param comment comment
     * @param loggedInUser logged in user
     * @return true, if successful
     */
    public static boolean validateEditCommentPermissions(ObjectiveComment comment, User loggedInUser) {
        // Creator matches the user's account id against the comment's createdBy.
        return hasEditCommentForAny(loggedInUser) ||
                (hasEditCommentForCreator(loggedInUser) && loggedInUser.getAccountId().equals(comment.getCreatedBy()));
    }

    /*Delete comment Action */
    public static boolean hasDeleteComment(User loggedInUser) {
        // Delete comment has two scopes, any and creator.
        return hasDeleteCommentForAny(loggedInUser) ||
                hasDeleteCommentForCreator(loggedInUser);
    }

    public static boolean hasDeleteCommentForAny(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_comment", "prm_okr_delete_comment_for_any");
    }

    public static boolean hasDeleteCommentForCreator(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_comment", "prm_okr_delete_comment_for_creator");
    }

    /**
     * Validate objective delete comment permissions.
     *
     * @param comment comment
     * @param loggedInUser logged in user
     * @return true, if successful
     */
    public static boolean validateDeleteCommentPermissions(ObjectiveComment comment, User loggedInUser, UserService userService, TeamService teamService) {
        // Same guard as edit: a comment without an objective or without view access is refused.
        if (comment.getObjective() == null || !hasViewObjectiveAccess(comment.getObjective(), loggedInUser, userService, teamService)) {
            return false;
        }
        return validateDeleteCommentPermissions(comment, loggedInUser);
    }

    /**
     * Validate objective delete comment permissions.
     *
     * @param comment comment
     * @param loggedInUser logged in user
     * @return true, if successful
     */
    public static boolean validateDeleteCommentPermissions(ObjectiveComment comment, User loggedInUser) {
        // Creator by account id against the comment's createdBy; this overload does not check view
        // access.
        return hasDeleteCommentForAny(loggedInUser) ||
                (hasDeleteCommentForCreator(loggedInUser) && loggedInUser.getAccountId().equals(comment.getCreatedBy()));
    }

    /*Delete Attachment Action */
    public static boolean hasDeleteAttachment(User loggedInUser) {
        // Delete attachment has two scopes, any and creator.
        return hasDeleteAttachmentForAny(loggedInUser) ||
                hasDeleteAttachmentForCreator(loggedInUser);
    }

    public static boolean hasDeleteAttachmentForAny(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_attach", "prm_okr_delete_attach_for_any");
    }

    public static boolean hasDeleteAttachmentForCreator(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_delete_attach", "prm_okr_delete_attach_for_creator");
    }

    /**
     * Validate objective delete attachment permissions.
     *
     * @param attachment attachment
     * @param loggedInUser logged in user
     * @return true, if successful
     */
    public static boolean validateDeleteAttachmentPermissions(Attachment attachment, Objective objective, User loggedInUser, UserService userService, TeamService teamService) {
        // View access is checked on the objective passed alongside the attachment; the creator
        // scope then compares the user's account id with the attachment's createdBy.
        if (!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
            return false;
        }
        return hasDeleteAttachmentForAny(loggedInUser) ||
                (hasDeleteAttachmentForCreator(loggedInUser) && loggedInUser.getAccountId().equals(attachment.getCreatedBy()));
    }

    //MANAGE KR Reminder ACTION
    public static boolean hasManageKrReminder(User loggedInUser) {
        // Reminder management has two scopes, any and key result owner.
        return hasManageKrReminderForAny(loggedInUser) ||
                hasManageKrReminderForOwner(loggedInUser);
    }

    public static boolean hasManageKrReminderForAny(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_manage_kr_reminders", "prm_okr_manage_kr_reminders_for_any");
    }

    public static boolean hasManageKrReminderForOwner(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_manage_kr_reminders", "prm_okr_manage_kr_reminders_for_kr_owner");
    }

    /**
     * Validate objective manage kr reminder permissions.
     *
     * @param kr kr
     * @param loggedInUser logged in user
     * @return true, if successful
     */
    public static boolean validateManageKrReminderPermissions(KeyResult kr, User loggedInUser, UserService userService, TeamService teamService) {
        // A key result without an objective is refused before hasViewObjectiveAccess reads it; the
        // owner scope then matches the key result owner's id, not the objective's.
        if (kr.getObjective() == null || !hasViewObjectiveAccess(kr.getObjective(), loggedInUser, userService, teamService)) {
            return false;
        }
        return hasManageKrReminderForAny(loggedInUser) ||
            (hasManageKrReminderForOwner(loggedInUser) && kr.getOwner() != null && loggedInUser.getId().equals(kr.getOwner().getId()));
    }

    /*ADD DELETE KR ACTION */
    public static boolean hasAddDeleteKRAction(User loggedInUser) {
        // Coarse OR across the three types for adding and deleting key result actions.
        return hasAddDeleteCompanyKRAction(loggedInUser) ||
                hasAddDeleteTeamKRAction(loggedInUser) ||
                hasAddDeleteIndividualKRAction(loggedInUser);
    }

    public static boolean hasAddDeleteCompanyKRAction(User loggedInUser) {
        // Five company scopes: any, key result owner and creator, objective owner and creator.
        return hasAddDeleteCompanyKRActionForAny(loggedInUser) ||
                hasAddDeleteCompanyKRActionForKrOwner(loggedInUser) ||
                hasAddDeleteCompanyKRActionForKrCreator(loggedInUser) ||
                hasAddDeleteCompanyKRActionForObjOwner(loggedInUser) ||
                hasAddDeleteCompanyKRActionForObjCreator(loggedInUser);
    }

    public static boolean hasAddDeleteCompanyKRActionForAny(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_any");
    }

    public static boolean hasAddDeleteCompanyKRActionForKrOwner(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_kr_owner");
    }

    public static boolean hasAddDeleteCompanyKRActionForKrCreator(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_kr_creator");
    }

    public static boolean hasAddDeleteCompanyKRActionForObjOwner(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_obj_owner");
    }

    public static boolean hasAddDeleteCompanyKRActionForObjCreator(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_company_kr_action", "prm_okr_add_delete_company_kr_action_for_obj_creator");
    }

    public static boolean hasAddDeleteTeamKRAction(User loggedInUser) {
        // Eight team scopes: the company five plus the objective team's member, lead and indirect
        // lead.
        return hasAddDeleteTeamKRActionForAny(loggedInUser) ||
                hasAddDeleteTeamKRActionForKrOwner(loggedInUser) ||
                hasAddDeleteTeamKRActionForKrCreator(loggedInUser) ||
                hasAddDeleteTeamKRActionForObjOwner(loggedInUser) ||
                hasAddDeleteTeamKRActionForObjCreator(loggedInUser) ||
                hasAddDeleteTeamKRActionForObjTeamMember(loggedInUser) ||
                hasAddDeleteTeamKRActionForObjTeamLead(loggedInUser) ||
                hasAddDeleteTeamKRActionForObjTeamIndirectLead(loggedInUser);

    }

    public static boolean hasAddDeleteTeamKRActionForAny(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_any");
    }

    public static boolean hasAddDeleteTeamKRActionForKrOwner(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_kr_owner");
    }

    public static boolean hasAddDeleteTeamKRActionForKrCreator(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_kr_creator");
    }

    public static boolean hasAddDeleteTeamKRActionForObjOwner(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_owner");
    }

    public static boolean hasAddDeleteTeamKRActionForObjCreator(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_creator");
    }

    public static boolean hasAddDeleteTeamKRActionForObjTeamMember(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_team_member");
    }

    public static boolean hasAddDeleteTeamKRActionForObjTeamLead(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_team_lead");
    }

    public static boolean hasAddDeleteTeamKRActionForObjTeamIndirectLead(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_team_kr_action", "prm_okr_add_delete_team_kr_action_for_obj_indirect_team_lead");
    }

    public static boolean hasAddDeleteIndividualKRAction(User loggedInUser) {
        // Seven individual scopes: the company five plus the objective owner's direct and indirect
        // manager.
        return hasAddDeleteIndividualKRActionForAny(loggedInUser) ||
                hasAddDeleteIndividualKRActionForKrOwner(loggedInUser) ||
                hasAddDeleteIndividualKRActionForKrCreator(loggedInUser) ||
                hasAddDeleteIndividualKRActionForObjOwner(loggedInUser) ||
                hasAddDeleteIndividualKRActionForObjCreator(loggedInUser) ||
                hasAddDeleteIndividualKRActionForObjManager(loggedInUser) ||
                hasAddDeleteIndividualKRActionForObjIndirectManager(loggedInUser);
    }

    public static boolean hasAddDeleteIndividualKRActionForAny(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_any");
    }

    public static boolean hasAddDeleteIndividualKRActionForKrOwner(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_kr_owner");
    }

    public static boolean hasAddDeleteIndividualKRActionForKrCreator(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_kr_creator");
    }

    public static boolean hasAddDeleteIndividualKRActionForObjOwner(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_owner");
    }

    public static boolean hasAddDeleteIndividualKRActionForObjCreator(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_creator");
    }

    public static boolean hasAddDeleteIndividualKRActionForObjManager(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_own_dir_mngr");
    }

    public static boolean hasAddDeleteIndividualKRActionForObjIndirectManager(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_delete_indi_kr_action", "prm_okr_add_delete_indi_kr_action_for_obj_own_indir_mngr");
    }

    /**
     * Gated by isValidObjectiveAccess, which refuses a null type before the switch; the empty
     * default leaves valid false.
     */
    public static boolean validateAddDeleteKRActionPermissions(KeyResult kr, User loggedInUser, UserService userService, TeamService teamService) {
        final ObjectiveTypeEnum objType = kr.getObjective() != null ? ObjectiveTypeEnum.getEnumObject(kr.getObjective().getType()) : null;
        if (!isValidObjectiveAccess(kr, loggedInUser, userService, teamService, objType)) {
            return false;
        }
        boolean valid = false;
        switch (objType) {
            case OBJECTIVE_COMPANY:
                valid = validateAddDeleteCompanyKRActionPermissions(kr, loggedInUser);
                break;
            case OBJECTIVE_TEAM:
                valid = validateAddDeleteTeamKRActionPermissions(kr, loggedInUser, teamService);
                break;
            case OBJECTIVE_USER:
                valid = validateAddDeleteIndividualKRActionPermissions(kr, loggedInUser, userService);
                break;
            default:

        }
        return valid;
    }

    // permission for performing Add Delete company key result action for user
    private static boolean validateAddDeleteCompanyKRActionPermissions(KeyResult kr, User loggedInUser) {
        // Five scopes in one expression, key result first, then objective.
        final Objective objective = kr.getObjective();
        return hasAddDeleteCompanyKRActionForAny(loggedInUser) ||
                (hasAddDeleteCompanyKRActionForKrOwner(loggedInUser) && kr.getOwner() != null && loggedInUser.getId().equals(kr.getOwner().getId())) ||
                (hasAddDeleteCompanyKRActionForKrCreator(loggedInUser) && loggedInUser.getAccountId().equals(kr.getCreatedBy())) ||
                (hasAddDeleteCompanyKRActionForObjOwner(loggedInUser) && objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())) ||
                (hasAddDeleteCompanyKRActionForObjCreator(loggedInUser) && loggedInUser.getAccountId().equals(objective.getCreatedBy()));
    }

    // permission for performing Add Delete team key result action for user
    private static boolean validateAddDeleteTeamKRActionPermissions(KeyResult kr, User loggedInUser, TeamService teamService) {
        // Service-free scopes on the key result and objective first, then the objective team's
        // relations.
        final Objective objective = kr.getObjective();
        if (hasAddDeleteTeamKRActionForAny(loggedInUser) ||
                (hasAddDeleteTeamKRActionForKrOwner(loggedInUser) && kr.getOwner() != null && loggedInUser.getId().equals(kr.getOwner().getId())) ||
                (hasAddDeleteTeamKRActionForKrCreator(loggedInUser) && loggedInUser.getAccountId().equals(kr.getCreatedBy())) ||
                (hasAddDeleteTeamKRActionForObjOwner(loggedInUser) && objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())) ||
                (hasAddDeleteTeamKRActionForObjCreator(loggedInUser) && loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
            return true;
        }
        final Team team = objective.getTeam();
        if (team != null && hasAddDeleteTeamKRActionForObjTeamMember(loggedInUser) && teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId())) {
            return true;
        }
        // Calls findById only for a non-null team, without a converter config; a null team leaves
        // teamOpt empty so the lead and indirect tests fail.
        final Optional<Team> teamOpt = Optional.ofNullable(team).map(t -> teamService.findById(objective.getCompanyId(), t.getId())).orElse(Optional.empty());
        final Team dbTeam = teamOpt.orElse(null);
        if (hasAddDeleteTeamKRActionForObjTeamLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId())) {
            return true;
        }
        // The isIndirectTL answer is returned for a team with a parent; otherwise false.
        if (hasAddDeleteTeamKRActionForObjTeamIndirectLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getParent() != null) {
            return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
        }
        return false;
    }

    // permission for performing Add Delete individual key result action for user
    private static boolean validateAddDeleteIndividualKRActionPermissions(KeyResult kr, User loggedInUser, UserService userService) {
        // Service-free scopes first, then the objective owner's direct and indirect manager
        // through the reloaded owner.
        final Objective objective = kr.getObjective();
        if (hasAddDeleteIndividualKRActionForAny(loggedInUser) ||
                (hasAddDeleteIndividualKRActionForKrOwner(loggedInUser) && kr.getOwner() != null && loggedInUser.getId().equals(kr.getOwner().getId())) ||
                (hasAddDeleteIndividualKRActionForKrCreator(loggedInUser) && loggedInUser.getAccountId().equals(kr.getCreatedBy())) ||
                (hasAddDeleteIndividualKRActionForObjOwner(loggedInUser) && objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())) ||
                (hasAddDeleteIndividualKRActionForObjCreator(loggedInUser) && loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
            return true;
        }
        UserConverterConfig config = new UserConverterConfig();
        config.setManagerConverterConfig(new UserConverterConfig());
        final Optional<User> ownerOpt = objective.getOwner() != null? userService.findById(objective.getCompanyId(), objective.getOwner().getId(), config) : Optional.ofNullable(null);
        final User dbOwner = ownerOpt.orElse(null);
        if (hasAddDeleteIndividualKRActionForObjManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId())) {
            return true;
        }
        if (hasAddDeleteIndividualKRActionForObjIndirectManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null) {
            // Excludes the direct manager, then asks UserService about the owner and the user.
            return !loggedInUser.getId().equals(dbOwner.getManager().getId()) && userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
        }
        return false;
    }

    // permission for Manage Setting
    public static boolean hasManageSettings(User loggedInUser) {
        // Single key without scopes.
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_manage_setting");
    }

	public static boolean hasAbandonCloseCFObjective(User loggedInUser) {
		// Coarse OR across the three types; all these checks use the close keys.
		return hasAbandonCloseCFCompanyObjective(loggedInUser) ||
				hasAbandonCloseCFTeamObjective(loggedInUser) ||
				hasAbandonCloseCFIndividualObjective(loggedInUser);
	}

	// Company
	public static boolean hasAbandonCloseCFCompanyObjective(User loggedInUser) {
		// Company close scopes any, owner and creator.
		return hasAbandonCloseCFCompanyObjectiveForAny(loggedInUser) ||
				hasAbandonCloseCFCompanyObjectiveForOwner(loggedInUser) ||
				hasAbandonCloseCFCompanyObjectiveForCreator(loggedInUser);
	}

	public static boolean hasAbandonCloseCFCompanyObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_company_obj", "prm_okr_close_company_obj_for_any");
	}

	public static boolean hasAbandonCloseCFCompanyObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_company_obj", "prm_okr_close_company_obj_for_owner");
	}

	public static boolean hasAbandonCloseCFCompanyObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_company_obj", "prm_okr_close_company_obj_for_creator");
	}

	// Team
	public static boolean hasAbandonCloseCFTeamObjective(User loggedInUser) {
		// Six team close scopes.
		return hasAbandonCloseCFTeamObjectiveForAny(loggedInUser) ||
				hasAbandonCloseCFTeamObjectiveForOwner(loggedInUser) ||
				hasAbandonCloseCFTeamObjectiveForCreator(loggedInUser) ||
				hasAbandonCloseCFTeamObjectiveForMember(loggedInUser) ||
				hasAbandonCloseCFTeamObjectiveForLead(loggedInUser) ||
				hasAbandonCloseCFTeamObjectiveForIndirectLead(loggedInUser);
	}

	public static boolean hasAbandonCloseCFTeamObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_any");
	}

	public static boolean hasAbandonCloseCFTeamObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_owner");
	}

	public static boolean hasAbandonCloseCFTeamObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_creator");
	}

	public static boolean hasAbandonCloseCFTeamObjectiveForMember(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_team_member");
	}

	public static boolean hasAbandonCloseCFTeamObjectiveForLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_team_lead");
	}

	public static boolean hasAbandonCloseCFTeamObjectiveForIndirectLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_team_obj", "prm_okr_close_team_obj_for_indirect_team_lead");
	}

	// Individual
	public static boolean hasAbandonCloseCFIndividualObjective(User loggedInUser) {
		// Five individual close scopes.
		return hasAbandonCloseCFIndividualObjectiveForAny(loggedInUser) ||
				hasAbandonCloseCFIndividualObjectiveForOwner(loggedInUser) ||
				hasAbandonCloseCFIndividualObjectiveForCreator(loggedInUser) ||
				hasAbandonCloseCFIndividualObjectiveForManager(loggedInUser) ||
				hasAbandonCloseCFIndividualObjectiveForIndirectManager(loggedInUser);
	}

	public static boolean hasAbandonCloseCFIndividualObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_indi_obj", "prm_okr_close_indi_obj_for_any");
	}

	public static boolean hasAbandonCloseCFIndividualObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_indi_obj", "prm_okr_close_indi_obj_for_owner");
	}

	public static boolean hasAbandonCloseCFIndividualObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_indi_obj", "prm_okr_close_indi_obj_for_creator");
	}

	public static boolean hasAbandonCloseCFIndividualObjectiveForManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_indi_obj", "prm_okr_close_indi_obj_for_dir_mngr");
	}

	public static boolean hasAbandonCloseCFIndividualObjectiveForIndirectManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_close_indi_obj", "prm_okr_close_indi_obj_for_indir_mngr");
	}

	/**
	 * Gate order is status, type, view access, then the per-type scopes; the status gate refuses
	 * objectives already closed, abandoned or carried forward.
	 */
	public static boolean validateAbandonCloseCFObjectivePermissions(Objective objective, User loggedInUser, UserService userService, TeamService teamService) {
		
		// Objective Validation
		if(!isValidObjectiveStatus(objective)) {
			return false;
		}
		
		// Based on Objective Type, validate permissions
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
		if(objType == null) {
			return false;
		}
		
		// Validate view access
		if(!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
			return false;
		}
		
		// Starts false, so a type without a case grants nothing.
		boolean valid = false;
		switch(objType) {
			case OBJECTIVE_COMPANY: {
				valid = validateAbandonCloseCFCompanyObjectivePermissions(objective, loggedInUser);
				break;
			}
			
			case OBJECTIVE_TEAM: {
				valid = validateAbandonCloseCFTeamObjectivePermissions(objective, loggedInUser, teamService);
				break;
			}
			
			case OBJECTIVE_USER: {
				valid = validateAbandonCloseCFIndividualObjectivePermissions(objective, loggedInUser, userService);
				break;
			}
			default:
				break;
		}
		
		return valid;
	}

	/**
	 * Owner matched by user id with a null guard, creator by the account id against createdBy.
	 */
	private static boolean validateAbandonCloseCFCompanyObjectivePermissions(Objective objective, User loggedInUser) {
		/* Company Permission Levels
		 * 1. prm_okr_close_company_obj_for_any
		 * 2. prm_okr_close_company_obj_for_owner
		 * 3. prm_okr_close_company_obj_for_creator
		 */
		return (hasAbandonCloseCFCompanyObjectiveForAny(loggedInUser)) ||
				(hasAbandonCloseCFCompanyObjectiveForOwner(loggedInUser) &&
						objective.getOwner() != null &&
						loggedInUser.getId().equals(objective.getOwner().getId())) ||
				(hasAbandonCloseCFCompanyObjectiveForCreator(loggedInUser) &&
						loggedInUser.getAccountId().equals(objective.getCreatedBy()));
	}

	/**
	 * Service-free scopes first, then member, lead and indirect lead on the objective's team. A
	 * null team skips the member test and leaves teamOpt empty, so lead and indirect lead fail
	 * too.
	 */
	private static boolean validateAbandonCloseCFTeamObjectivePermissions(Objective objective, User loggedInUser, TeamService teamService) {
		
		/* Team Permission Levels
		 * 1. prm_okr_close_team_obj_for_any
		 * 2. prm_okr_close_team_obj_for_owner
		 * 3. prm_okr_close_team_obj_for_creator
		 * 4. prm_okr_close_team_obj_for_team_member
		 * 5. prm_okr_close_team_obj_for_team_lead
		 * 6. prm_okr_close_team_obj_for_indirect_team_lead
		 */
		if(hasAbandonCloseCFTeamObjectiveForAny(loggedInUser) ||
				(hasAbandonCloseCFTeamObjectiveForOwner(loggedInUser) &&
						objective.getOwner() != null &&
						loggedInUser.getId().equals(objective.getOwner().getId())) ||
				(hasAbandonCloseCFTeamObjectiveForCreator(loggedInUser) &&
						loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
			return true;
		}
		
		// Check if team exists
		Team team = objective.getTeam();
		
		// If this is the team member
		if(team != null && hasAbandonCloseCFTeamObjectiveForMember(loggedInUser)) {
			// A member returns at once; a non-member continues to the lead checks.
			boolean teamMember = teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId());
			if(teamMember) {
				return true;
			}
		}
		// Loaded without a converter config; an empty Optional when no team is set.
		Optional<Team> teamOpt = team != null ? teamService.findById(objective.getCompanyId(), team.getId()) : Optional.ofNullable(null);
		Team dbTeam = teamOpt.orElse(null);
		
		// If this is the team lead
		if(hasAbandonCloseCFTeamObjectiveForLead(loggedInUser)) {
			// If team exists and lead of the team
			if(teamOpt.isPresent() &&
					dbTeam.getLead() != null &&
					loggedInUser.getId().equals(dbTeam.getLead().getId())) {
				return true;
			}
		}
		
		// If this is the indirect team lead
		if(hasAbandonCloseCFTeamObjectiveForIndirectLead(loggedInUser)) {
			// If team exists and parent team exists and logged in user is indirect team lead
			if(teamOpt.isPresent() &&
					dbTeam.getParent() != null) {
				// Only a team with a parent reaches isIndirectTL, whose answer is final.
				return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
			}
			return false;
		}
		return false;
	}

	/**
	 * Service-free scopes first, then the reloaded owner's direct and indirect manager.
	 */
	private static boolean validateAbandonCloseCFIndividualObjectivePermissions(Objective objective, User loggedInUser, UserService userService) {
		
		/* Individual Contributor Permission Levels
		 * 1. prm_okr_close_indi_obj_for_any
		 * 2. prm_okr_close_indi_obj_for_owner
		 * 3. prm_okr_close_indi_obj_for_creator
		 * 4. prm_okr_close_indi_obj_for_dir_mngr
		 * 5. prm_okr_close_indi_obj_for_indir_mngr
		 */
		User owner = objective.getOwner();
		if(hasAbandonCloseCFIndividualObjectiveForAny(loggedInUser) ||
				(hasAbandonCloseCFIndividualObjectiveForOwner(loggedInUser) &&
						owner != null &&
						loggedInUser.getId().equals(owner.getId())) ||
				(hasAbandonCloseCFIndividualObjectiveForCreator(loggedInUser) &&
						loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
			return true;
		}
		
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		
		// Check Manager and Indirect Manager Permission for the owner
		Optional<User> ownerOpt = owner != null ? userService.findById(objective.getCompanyId(), owner.getId(), config) : Optional.ofNullable(null);
		// Null when the owner is missing or not found, so each manager test checks
		// ownerOpt.isPresent() first.
		User dbOwner = ownerOpt.orElse(null);
		
		// If this is the direct manager
		if(hasAbandonCloseCFIndividualObjectiveForManager(loggedInUser)) {
			// If owner exists and manager of the owner
			if(ownerOpt.isPresent() &&
					dbOwner.getManager() != null &&
					loggedInUser.getId().equals(dbOwner.getManager().getId())) {
				return true;
			}
		}
		
		// If this is the indirect manager
		if(hasAbandonCloseCFIndividualObjectiveForIndirectManager(loggedInUser)) {
			// If owner exists and manager of the owner exists then proceed - high level
			if(ownerOpt.isPresent() &&
					dbOwner.getManager() != null) {
				
				// Direct Manager of the ownership check
				if(loggedInUser.getId().equals(dbOwner.getManager().getId())) {
					return false;
				}
				// This will check for employee hierarchy check for each level
				return userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
			}
			return false;
		}
		
		return false;
	}

	public static boolean hasAddGradeObjective(User loggedInUser) {
		// Coarse OR across the three types for adding grades.
		return hasAddGradeCompanyObjective(loggedInUser) ||
				hasAddGradeTeamObjective(loggedInUser) ||
				hasAddGradeIndividualObjective(loggedInUser);
	}

	// Company
	public static boolean hasAddGradeCompanyObjective(User loggedInUser) {
		// Company grade scopes any, owner and creator.
		return hasAddGradeCompanyObjectiveForAny(loggedInUser) ||
				hasAddGradeCompanyObjectiveForOwner(loggedInUser) ||
				hasAddGradeCompanyObjectiveForCreator(loggedInUser);
	}

	public static boolean hasAddGradeCompanyObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_company_obj_grades", "prm_okr_add_company_obj_grades_for_any");
	}

	public static boolean hasAddGradeCompanyObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_company_obj_grades", "prm_okr_add_company_obj_grades_for_owner");
	}

	public static boolean hasAddGradeCompanyObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_company_obj_grades", "prm_okr_add_company_obj_grades_for_creator");
	}

	// Team
	public static boolean hasAddGradeTeamObjective(User loggedInUser) {
		// Six team grade scopes.
		return hasAddGradeTeamObjectiveForAny(loggedInUser) ||
				hasAddGradeTeamObjectiveForOwner(loggedInUser) ||
				hasAddGradeTeamObjectiveForCreator(loggedInUser) ||
				hasAddGradeTeamObjectiveForMember(loggedInUser) ||
				hasAddGradeTeamObjectiveForLead(loggedInUser) ||
				hasAddGradeTeamObjectiveForIndirectLead(loggedInUser);
	}

	public static boolean hasAddGradeTeamObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_any");
	}

	public static boolean hasAddGradeTeamObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_owner");
	}

	public static boolean hasAddGradeTeamObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_creator");
	}

	public static boolean hasAddGradeTeamObjectiveForMember(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_team_member");
	}

	public static boolean hasAddGradeTeamObjectiveForLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_team_lead");
	}

	public static boolean hasAddGradeTeamObjectiveForIndirectLead(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_team_obj_grades", "prm_okr_add_team_obj_grades_for_indirect_team_lead");
	}

	// Individual
	public static boolean hasAddGradeIndividualObjective(User loggedInUser) {
		// Five individual grade scopes.
		return hasAddGradeIndividualObjectiveForAny(loggedInUser) ||
				hasAddGradeIndividualObjectiveForOwner(loggedInUser) ||
				hasAddGradeIndividualObjectiveForCreator(loggedInUser) ||
				hasAddGradeIndividualObjectiveForManager(loggedInUser) ||
				hasAddGradeIndividualObjectiveForIndirectManager(loggedInUser);
	}

	public static boolean hasAddGradeIndividualObjectiveForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_indi_obj_grades", "prm_okr_add_indi_obj_grades_for_any");
	}

	public static boolean hasAddGradeIndividualObjectiveForOwner(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_indi_obj_grades", "prm_okr_add_indi_obj_grades_for_owner");
	}

	public static boolean hasAddGradeIndividualObjectiveForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_indi_obj_grades", "prm_okr_add_indi_obj_grades_for_creator");
	}

	public static boolean hasAddGradeIndividualObjectiveForManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_indi_obj_grades", "prm_okr_add_indi_obj_grades_for_dir_mngr");
	}

	public static boolean hasAddGradeIndividualObjectiveForIndirectManager(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser, "prm_okr_add_indi_obj_grades", "prm_okr_add_indi_obj_grades_for_indir_mngr");
	}

	/**
	 * Checks type and view access but not isValidObjectiveStatus, so closed, abandoned and
	 * carried-forward objectives can still be graded where a scope allows.
	 */
	public static boolean validateAddGradeObjectivePermissions(Objective objective, User loggedInUser, UserService userService, TeamService teamService) {
		
		// Based on Objective Type, validate permissions
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
		if(objType == null) {
			return false;
		}
		
		// Validate view access
		if(!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
			return false;
		}
		
		boolean valid = false;
		switch(objType) {
			case OBJECTIVE_COMPANY: {
				valid = validateAddGradeCompanyObjectivePermissions(objective, loggedInUser);
				break;
			}
			
			case OBJECTIVE_TEAM: {
				valid = validateAddGradeTeamObjectivePermissions(objective, loggedInUser, teamService);
				break;
			}
			
			case OBJECTIVE_USER: {
				valid = validateAddGradeIndividualObjectivePermissions(objective, loggedInUser, userService);
				break;
			}
			default:
				break;
		}
		
		return valid;
	}

	/**
	 * Owner matched by user id with a null guard, creator by the account id against createdBy.
	 */
	private static boolean validateAddGradeCompanyObjectivePermissions(Objective objective, User loggedInUser) {
		/* Company Permission Levels
		 * 1. prm_okr_add_company_obj_grades_for_any
		 * 2. prm_okr_add_company_obj_grades_for_owner
		 * 3. prm_okr_add_company_obj_grades_for_creator
		 */
		return (hasAddGradeCompanyObjectiveForAny(loggedInUser)) ||
				(hasAddGradeCompanyObjectiveForOwner(loggedInUser) &&
						objective.getOwner() != null &&
						loggedInUser.getId().equals(objective.getOwner().getId())) ||
				(hasAddGradeCompanyObjectiveForCreator(loggedInUser) &&
						loggedInUser.getAccountId().equals(objective.getCreatedBy()));
	}

	/**
	 * Same ladder as the close check for teams: service-free scopes, member, then the loaded
	 * team's lead and parent.
	 */
	private static boolean validateAddGradeTeamObjectivePermissions(Objective objective, User loggedInUser, TeamService teamService) {
		
		/* Team Permission Levels
		 * 1. prm_okr_add_team_obj_grades_for_any
		 * 2. prm_okr_add_team_obj_grades_for_owner
		 * 3. prm_okr_add_team_obj_grades_for_creator
		 * 4. prm_okr_add_team_obj_grades_for_team_member
		 * 5. prm_okr_add_team_obj_grades_for_team_lead
		 * 6. prm_okr_add_team_obj_grades_for_indirect_team_lead
		 */
		if(hasAddGradeTeamObjectiveForAny(loggedInUser) ||
				(hasAddGradeTeamObjectiveForOwner(loggedInUser) &&
						objective.getOwner() != null &&
						loggedInUser.getId().equals(objective.getOwner().getId())) ||
				(hasAddGradeTeamObjectiveForCreator(loggedInUser) &&
						loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
			return true;
		}
		
		// Check if team exists
		Team team = objective.getTeam();
		
		// If this is the team member
		if(team != null && hasAddGradeTeamObjectiveForMember(loggedInUser)) {
			boolean teamMember = teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId());
			if(teamMember) {
				return true;
			}
		}
		// Loaded without a converter config; empty when the objective has no team.
		Optional<Team> teamOpt = team != null ? teamService.findById(objective.getCompanyId(), team.getId()) : Optional.ofNullable(null);
		Team dbTeam = teamOpt.orElse(null);
		
		// If this is the team lead
		if(hasAddGradeTeamObjectiveForLead(loggedInUser)) {
			// If team exists and lead of the team
			if(teamOpt.isPresent() &&
					dbTeam.getLead() != null &&
					loggedInUser.getId().equals(dbTeam.getLead().getId())) {
				return true;
			}
		}
		
		// If this is the indirect team lead
		if(hasAddGradeTeamObjectiveForIndirectLead(loggedInUser)) {
			// If team exists and parent team exists and logged in user is indirect team lead
			if(teamOpt.isPresent() &&
					dbTeam.getParent() != null) {
				return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
			}
			return false;
		}
		return false;
	}

	/**
	 * Same ladder as the close check for individual objectives.
	 */
	private static boolean validateAddGradeIndividualObjectivePermissions(Objective objective, User loggedInUser, UserService userService) {
		
		/* Individual Contributor Permission Levels
		 * 1. prm_okr_add_indi_obj_grades_for_any
		 * 2. prm_okr_add_indi_obj_grades_for_owner
		 * 3. prm_okr_add_indi_obj_grades_for_creator
		 * 4. prm_okr_add_indi_obj_grades_for_dir_mngr
		 * 5. prm_okr_add_indi_obj_grades_for_indir_mngr
		 */
		User owner = objective.getOwner();
		if(hasAddGradeIndividualObjectiveForAny(loggedInUser) ||
				(hasAddGradeIndividualObjectiveForOwner(loggedInUser) &&
						owner != null &&
						loggedInUser.getId().equals(owner.getId())) ||
				(hasAddGradeIndividualObjectiveForCreator(loggedInUser) &&
						loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
			return true;
		}
		
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		
		// Check Manager and Indirect Manager Permission for the owner
		Optional<User> ownerOpt = owner != null ? userService.findById(objective.getCompanyId(), owner.getId(), config) : Optional.ofNullable(null);
		// Null when the owner is missing or not found; the tests below check ownerOpt.isPresent()
		// before reading it.
		User dbOwner = ownerOpt.orElse(null);
		
		// If this is the direct manager
		if(hasAddGradeIndividualObjectiveForManager(loggedInUser)) {
			// If owner exists and manager of the owner
			if(ownerOpt.isPresent() &&
					dbOwner.getManager() != null &&
					loggedInUser.getId().equals(dbOwner.getManager().getId())) {
				return true;
			}
		}
		
		// If this is the indirect manager
		if(hasAddGradeIndividualObjectiveForIndirectManager(loggedInUser)) {
			// If owner exists and manager of the owner exists then proceed - high level
			if(ownerOpt.isPresent() &&
					dbOwner.getManager() != null) {
				
				// Direct Manager of the ownership check
				if(loggedInUser.getId().equals(dbOwner.getManager().getId())) {
					return false;
				}
				// This will check for employee hierarchy check for each level
				return userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
			}
			return false;
		}
		
		return false;
	}

	public static boolean hasEditGrade(User loggedInUser) {
		// Grade editing has two scopes, any and creator, with no split by objective type.
		return hasEditGradeForAny(loggedInUser) ||
				hasEditGradeForCreator(loggedInUser);
	}

	public static boolean hasEditGradeForAny(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser,
				"prm_okr_edit_obj_grades",
				"prm_okr_edit_obj_grades_for_any");
	}

	public static boolean hasEditGradeForCreator(User loggedInUser) {
		return PermissionUtils.hasPermission(loggedInUser,
				"prm_okr_edit_obj_grades",
				"prm_okr_edit_obj_grades_for_creator");
	}

	/**
	 * A grade without an objective is refused before hasViewObjectiveAccess reads its type;
	 * otherwise the two-argument overload decides.
	 */
	public static boolean validateEditGradePermissions(ObjectiveGrade grade, User loggedInUser, UserService userService, TeamService teamService) {
		if(grade.getObjective() == null ||
				!hasViewObjectiveAccess(grade.getObjective(), loggedInUser, userService, teamService)) {
			return false;
		}
		return validateEditGradePermissions(grade, loggedInUser);
	}

	/**
	 * Here the creator is the grade's creator user, matched by user id, unlike the comment,
	 * attachment and objective creator scopes, which compare the account id with createdBy. A
	 * grade with no creator passes only through the any scope.
	 */
	public static boolean validateEditGradePermissions(ObjectiveGrade grade, User loggedInUser) {
		
		/* Permission Levels
		 * 1. prm_okr_edit_obj_grades_for_any
		 * 2. prm_okr_edit_obj_grades_for_creator
		 */
		
		return (hasEditGradeForAny(loggedInUser)) ||
				(hasEditGradeForCreator(loggedInUser) &&
						grade.getCreator() != null &&
						loggedInUser.getId().equals(grade.getCreator().getId()));
	}

}
