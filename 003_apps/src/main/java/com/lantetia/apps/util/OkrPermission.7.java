package com.lantetia.apps.util;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import java.util.Optional;

public class OkrPermission {

	/**
	 * True if the user holds any close grant at any level. This says nothing about a specific
	 * objective; use validateAbandonCloseCFObjectivePermissions for that.
	 */
	public static boolean hasAbandonCloseCFObjective(User loggedInUser) {
		// Short-circuit OR: the remaining permission checks are skipped once one level matches.
		return hasAbandonCloseCFCompanyObjective(loggedInUser) ||
				hasAbandonCloseCFTeamObjective(loggedInUser) ||
				hasAbandonCloseCFIndividualObjective(loggedInUser);
	}
	
	// Company
	public static boolean hasAbandonCloseCFCompanyObjective(User loggedInUser) {
		return hasAbandonCloseCFCompanyObjectiveForAny(loggedInUser) ||
				hasAbandonCloseCFCompanyObjectiveForOwner(loggedInUser) ||
				hasAbandonCloseCFCompanyObjectiveForCreator(loggedInUser);
	}
	
	/**
	 * Each check passes a permission group and one level within it to PermissionUtils.
	 */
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
	 * Checks run in a fixed order: objective status, then a known type, then view access, and only
	 * then the type-specific close rules. Any failed step returns false, so close rights alone
	 * never grant access to an objective the user cannot view.
	 */
	public static boolean validateAbandonCloseCFObjectivePermissions(Objective objective, User loggedInUser, UserService userService, TeamService teamService) {
		
		// Objective Validation
		if(!isValidObjectiveStatus(objective)) {
			return false;
		}
		
		// Based on Objective Type, validate permissions
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());
		// An unknown type string is refused before any permission lookup.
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
			// Not reachable for the three known types. It is kept so that any new enum value is
			// refused by default.
			default:
				break;
		}
		
		return valid;
	}
	
	/**
	 * Owner is matched on user id, but creator is matched on account id against createdBy. Mixing
	 * up the two ids would quietly deny access.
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
			// Membership is looked up under the logged-in user's company. The team reload below
			// uses the objective's company instead.
			boolean teamMember = teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId());
			if(teamMember) {
				return true;
			}
		}
		// The team is reloaded so that its lead and parent come from storage. A null team gives an
		// empty Optional, and every later branch then returns false.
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
				// Reached only when the stored team has a parent. A top-level team can never be
				// closed through the indirect-lead grant.
				return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
			}
			return false;
		}
		return false;
	}
	
	/**
	 * The any, owner and creator rules are checked before any user lookup. The manager rules need
	 * the stored owner record.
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
		// The owner rule needs a non-null owner, and this guards the getId() call.
		if(hasAbandonCloseCFIndividualObjectiveForAny(loggedInUser) ||
				(hasAbandonCloseCFIndividualObjectiveForOwner(loggedInUser) &&
						owner != null &&
						loggedInUser.getId().equals(owner.getId())) ||
				(hasAbandonCloseCFIndividualObjectiveForCreator(loggedInUser) &&
						loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
			return true;
		}
		
		// The nested manager config asks the user lookup to load the owner's manager too. Without
		// it, getManager() on the loaded owner may not be filled in, and the manager checks below
		// would fail.
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		
		// Check Manager and Indirect Manager Permission for the owner
		Optional<User> ownerOpt = owner != null ? userService.findById(objective.getCompanyId(), owner.getId(), config) : Optional.ofNullable(null);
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
					// This refusal is final for this call. It does not fall through to any later
					// check.
					return false;
				}
				// This will check for employee hierarchy check for each level
				return userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
			}
			// Holding the indirect-manager grant but having no loaded owner or no manager means
			// denial.
			return false;
		}
		
		return false;
	}
	
	/**
	 * A coarse check across company, team and individual grade grants, with no objective-specific
	 * rule.
	 */
	public static boolean hasAddGradeObjective(User loggedInUser) {
		return hasAddGradeCompanyObjective(loggedInUser) ||
				hasAddGradeTeamObjective(loggedInUser) ||
				hasAddGradeIndividualObjective(loggedInUser);
	}
	
	// Company
	public static boolean hasAddGradeCompanyObjective(User loggedInUser) {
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
	 * This follows the same order as the close check: a known type, then view access, then the
	 * per-type rules. No objective status check is done on this path.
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
	 * This has the same structure as the close-team rules. The any, owner and creator grants come
	 * first, then member, lead and indirect lead.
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
		// The team is reloaded from storage so that the lead and parent checks use stored data. An
		// absent team makes all later checks false.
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
	 * This mirrors the individual close rules, including the refusal of a direct manager on the
	 * indirect-manager path.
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
		
		// The nested config loads the owner's manager, which the manager checks below depend on.
		UserConverterConfig config = new UserConverterConfig();
		config.setManagerConverterConfig(new UserConverterConfig());
		
		// Check Manager and Indirect Manager Permission for the owner
		Optional<User> ownerOpt = owner != null ? userService.findById(objective.getCompanyId(), owner.getId(), config) : Optional.ofNullable(null);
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
	
	/**
	 * True if the user holds any edit-grade level at all.
	 */
	public static boolean hasEditGrade(User loggedInUser) {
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
	 * A grade without an objective is refused. Otherwise the user must be able to view the
	 * objective before the grade rules apply.
	 */
	public static boolean validateEditGradePermissions(ObjectiveGrade grade, User loggedInUser, UserService userService, TeamService teamService) {
		if(grade.getObjective() == null ||
				!hasViewObjectiveAccess(grade.getObjective(), loggedInUser, userService, teamService)) {
			return false;
		}
		return validateEditGradePermissions(grade, loggedInUser);
	}
	
	/**
	 * This overload skips the view check. Callers using it directly must already have confirmed
	 * access to the objective.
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
