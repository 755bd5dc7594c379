package com.lantetia.apps.util;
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
        // True if any one of the seven individual delete grants is held. No key result is checked
        // here; validateDeleteIndividualKRPermissions applies the ownership conditions.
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
        // Fetched once, but later steps call kr.getObjective() again and use it without
        // re-checking, so a key result whose objective is null must already be rejected by
        // isValidObjectiveStatus, or these steps throw NullPointerException.
        final Objective objective = kr.getObjective();

        if (!isValidObjectiveStatus(objective)) {
            return false;
        }
        // A type code that ObjectiveTypeEnum does not recognise yields null here, and the key
        // result is then refused rather than reaching the switch.
        final ObjectiveTypeEnum objType = kr.getObjective() != null
                ? ObjectiveTypeEnum.getEnumObject(objective.getType())
                : null;
        if (objType == null) {
            return false;
        }

        // View access on the objective is required before any delete grant is considered, so even
        // a "for any" delete grant cannot act on an objective the user cannot see.
        if (!hasViewObjectiveAccess(kr.getObjective(), loggedInUser, userService, teamService)) {
            return false;
        }
        boolean valid = false;
        // Only the three listed objective types reach a grant check; any other enum constant
        // leaves valid false and the delete is refused.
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

    private static boolean validateDeleteCompanyKRPermissions(final KeyResult kr, final User loggedInUser) {
        final Objective objective = kr.getObjective();

        // The grants are tried in order and the first match allows the delete. Owner matches
        // compare user ids, while creator matches compare the account id with the createdBy value.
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

    private static boolean validateDeleteTeamKRPermissions(final KeyResult kr, final User loggedInUser,
            final TeamService teamService) {
        final Objective objective = kr.getObjective();

        // The five direct grants are tried first, using only fields already on the key result and
        // objective; the team lookups below run only when none of them applies.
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
            // An objective with no team cannot satisfy the member, lead or indirect lead grants,
            // so it falls through to false.
            if (team != null) {
                // Membership is checked against the team id on the objective and in the logged-in
                // user's company, before the team is reloaded.
                if (hasDeleteTeamKRForObjTeamMember(loggedInUser)
                        && teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId())) {
                    return true;
                }
                // The team is reloaded by id within the objective's company, so the lead and
                // parent are read from that stored record rather than from the object attached to
                // the objective.
                final Optional<Team> teamOpt = Optional.ofNullable(team)
                        .map(t -> teamService.findById(objective.getCompanyId(), t.getId())).orElse(Optional.empty());
                final Team dbTeam = teamOpt.orElse(null);
                // teamOpt.isPresent() must stay ahead of the dbTeam calls, because dbTeam is null
                // when the lookup finds nothing.
                if (hasDeleteTeamKRForObjTeamLead(loggedInUser) && teamOpt.isPresent()
                        && (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))) {
                    return true;
                }
                // A team without a parent is treated as having no indirect lead, so the service is
                // not asked.
                if (hasDeleteTeamKRForObjTeamIndirectLead(loggedInUser) &&
                        teamOpt.isPresent() && dbTeam.getParent() != null) {
                    // When the indirect lead grant applies, this result is final, and no later
                    // check can still allow the delete.
                    return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
                }
            }
            return false;
        }
        return true;
    }

    private static boolean validateDeleteIndividualKRPermissions(final KeyResult kr, final User loggedInUser,
            final UserService userService) {
        final Objective objective = kr.getObjective();

        // The same five direct grants as for team key results; the manager checks below run only
        // when none of them matches.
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
            // A nested converter config for the manager is set, presumably so that the owner
            // loaded below has its manager filled in; the manager checks depend on it.
            config.setManagerConverterConfig(new UserConverterConfig());
            // With no objective owner the lookup is skipped and ownerOpt stays empty, which fails
            // both manager checks.
            final Optional<User> ownerOpt = objective.getOwner() != null
                    ? userService.findById(objective.getCompanyId(), objective.getOwner().getId(), config)
                    : Optional.ofNullable(null);
            final User dbOwner = ownerOpt.orElse(null);
            // ownerOpt.isPresent() guards the dbOwner calls, since dbOwner is null when no owner
            // was found.
            if (hasDeleteIndividualKRForObjManager(loggedInUser) && ownerOpt.isPresent()
                    && (dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId()))) {
                return true;
            }
            // When the indirect manager grant applies, this result is final.
            if (hasDeleteIndividualKRForObjIndirectManager(loggedInUser) &&
                    ownerOpt.isPresent() && dbOwner.getManager() != null) {
                // The direct manager is left out here, so only the direct manager grant can allow
                // that user. For example, if the owner's manager is the logged-in user, this
                // returns false even when the service would count that user as an indirect
                // manager.
                return !loggedInUser.getId().equals(dbOwner.getManager().getId()) &&
                        userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(),
                                loggedInUser.getId());
            }

            return false;
        }
        return true;
    }

    public static boolean hasPunchInKR(final User loggedInUser) {
        // True if the user holds any punch-in grant for any objective type. This is a coarse check
        // that ignores which key result is involved.
        return (hasPunchInCompanyKR(loggedInUser) || hasPunchInTeamKR(loggedInUser)
                || hasPunchInIndividualKR(loggedInUser));
    }

    public static boolean hasPunchInCompanyKR(final User loggedInUser) {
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

    public static boolean validatePunchInKRPermissions(final KeyResult kr, final User loggedInUser,
            final UserService userService, final TeamService teamService) {
        // A missing objective or an unknown type code gives null here, and isValidObjectiveAccess
        // then rejects it before the switch can run.
        final ObjectiveTypeEnum objType = kr.getObjective() != null
                ? ObjectiveTypeEnum.getEnumObject(kr.getObjective().getType())
                : null;
        // Checks are made in this order: type first, then status, then view access. A null objType
        // must be rejected before the switch.
        if (!isValidObjectiveAccess(kr, loggedInUser, userService, teamService, objType)) {
            return false;
        }
        boolean valid = false;
        // As with deletion, only the company, team and individual types can allow a punch-in.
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

    private static boolean isValidObjectiveAccess(final KeyResult kr, final User loggedInUser,
            final UserService userService,
            final TeamService teamService, final ObjectiveTypeEnum objType) {
        if (objType == null) {
            return false;
        }
        // This runs only after the type check, so objType being non-null means the objective was
        // not null when the type was read.
        if (!isValidObjectiveStatus(kr.getObjective())) {
            return false;
        }
        if (!hasViewObjectiveAccess(kr.getObjective(), loggedInUser, userService, teamService)) {
            return false;
        }
        return true;
    }

    private static boolean validatePunchInCompanyKRPermissions(final KeyResult kr, final User loggedInUser) {
        final Objective objective = kr.getObjective();

        // Punch-in for company key results follows the same owner-id and creator account-id rules
        // as the company delete check.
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

    private static boolean validatePunchInTeamKRPermissions(final KeyResult kr, final User loggedInUser,
            final TeamService teamService) {
        final Objective objective = kr.getObjective();

        // The direct grants are tried first, and the team checks below run only when all of them
        // fail.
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
                // The team is reloaded in the objective's company so that its lead and parent come
                // from the stored record.
                final Optional<Team> teamOpt = Optional.ofNullable(team)
                        .map(t -> teamService.findById(objective.getCompanyId(), t.getId())).orElse(Optional.empty());
                final Team dbTeam = teamOpt.orElse(null);
                // The presence check has to come before any dbTeam access, because dbTeam is null
                // when the team is not found.
                if (hasPunchInTeamKRForObjTeamLead(loggedInUser) && teamOpt.isPresent()
                        && (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))) {
                    return true;
                }
                if (hasPunchInTeamKRForObjTeamIndirectLead(loggedInUser) &&
                        teamOpt.isPresent() && dbTeam.getParent() != null) {
                    // The indirect lead answer decides the outcome, and it is reached only when
                    // the team has a parent.
                    return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
                }
            }
            return false;
        }
        return true;
    }

}
