package com.lantetia.apps.util;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import java.util.Optional;

public class OkrPermission {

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
        // This is a coarse check that looks at no objective. It is true if the user holds any team
        // punch-in scope at all. Per-objective rules are applied in
        // validatePunchInTeamObjectivePermissions.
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
        // This is a coarse check, true if any individual punch-in scope is held. It does not look
        // at an objective.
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
     * Status is checked before anything else, so a closed, abandoned or carried-forward objective
     * refuses punch-in whatever grants the user holds. After that, an unknown type or a failed
     * view check also returns false before any punch-in grant is looked at.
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

        // The default case and unhandled types leave valid false, so access is denied.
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
     * The objective counts as active unless its status equals one of these three values. A null
     * status compares unequal to all three, so it passes as active.
     */
    private static boolean isValidObjectiveStatus(Objective objective) {
        return (!ObjectiveStatusEnum.CLOSED.getStatus().equals(objective.getStatus())
                && !ObjectiveStatusEnum.ABANDONED.getStatus().equals(objective.getStatus())
                && !ObjectiveStatusEnum.CARRIED_FORWARD.getStatus().equals(objective.getStatus()));
    }

    private static boolean validatePunchInCompanyObjectivePermissions(Objective objective, User loggedInUser) {
        // Owner matches by user id, while creator matches the user's account id against createdBy.
        // A null owner skips the owner grant. A null createdBy makes equals return false.
        return hasPunchInCompanyObjectiveForAny(loggedInUser)
                || (hasPunchInCompanyObjectiveForOwner(loggedInUser) && objective.getOwner() != null
                    && loggedInUser.getId().equals(objective.getOwner().getId()))
                || (hasPunchInCompanyObjectiveForCreator(loggedInUser)
                    && loggedInUser.getAccountId().equals(objective.getCreatedBy()));
    }

    private static boolean validatePunchInTeamObjectivePermissions(Objective objective, User loggedInUser, TeamService teamService) {
        // The condition is true only when none of the direct grants match: not "any", not "owner"
        // with the user as owner, and not "creator" with the user as creator. If any one of them
        // matches, the else branch grants access at once and no team lookups are made.
        if (!hasPunchInTeamObjectiveForAny(loggedInUser)
            && (!hasPunchInTeamObjectiveForOwner(loggedInUser)
                    || !(objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())))
            && (!hasPunchInTeamObjectiveForCreator(loggedInUser)
                    || !loggedInUser.getAccountId().equals(objective.getCreatedBy()))
        ) {
            Team team = objective.getTeam();
            // Membership is checked under the logged-in user's company id. The team reload below
            // uses the objective's company id instead, so the two lookups can use different
            // companies.
            if (team != null && hasPunchInTeamObjectiveForMember(loggedInUser)
                    && teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId()))
            {return true;}

            // The team is reloaded through the service because the lead and parent are read from
            // that loaded copy, not from the team attached to the objective. With no team, the
            // Optional is empty and neither the lead path nor the indirect-lead path can pass.
            Optional<Team> teamOpt = team != null
                    ? teamService.findById(objective.getCompanyId(), team.getId())
                    : Optional.ofNullable(null);
            Team dbTeam = teamOpt.orElse(null);
            // isPresent() is checked before dbTeam is used. dbTeam is null when the lookup finds
            // nothing.
            if (hasPunchInTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent()
                    && (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))
            ) {return true;}

            // The indirect-lead path applies only to a team that has a parent. When it applies,
            // the service answer is returned directly and nothing else is checked.
            if (hasPunchInTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent()
                    && dbTeam.getParent() != null) {
                return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
            }

        } else {
            return true;
        }

        return false;
    }

    private static boolean validatePunchInIndividualObjectivePermissions(Objective objective, User loggedInUser, UserService userService) {
        // The owner is read once and reused. A null owner fails the owner grant and leaves the
        // manager lookup empty, so only the "any" or creator grant can allow access.
        User owner = objective.getOwner();

        if (!hasPunchInIndividualObjectiveForAny(loggedInUser)
                && (!hasPunchInIndividualObjectiveForOwner(loggedInUser)
                        || !(owner != null && loggedInUser.getId().equals(owner.getId())))
                && (!hasPunchInIndividualObjectiveForCreator(loggedInUser)
                        || !loggedInUser.getAccountId().equals(objective.getCreatedBy()))
        ) {

            // A nested manager config is set so that the reloaded owner comes back with its
            // manager filled in. Both manager checks below read getManager() from that reloaded
            // copy.
            UserConverterConfig config = new UserConverterConfig();
            config.setManagerConverterConfig(new UserConverterConfig());

            Optional<User> ownerOpt = owner != null
                    ? userService.findById(objective.getCompanyId(), owner.getId(), config)
                    : Optional.ofNullable(null);
            User dbOwner = ownerOpt.orElse(null);
            if (hasPunchInIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent()
                    && (dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId()))
            ) {return true;}

            if (hasPunchInIndividualObjectiveForIndirectManager(loggedInUser) && ownerOpt.isPresent()
                    && dbOwner.getManager() != null) {
                // The owner's direct manager is excluded here. A direct manager gets access only
                // through the direct-manager grant, never through the indirect one. For example,
                // if user 7 manages owner 12, this returns false for user 7 even when the service
                // would count 7 as an indirect manager.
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
        // This is true if the user holds any reopen scope for any objective type.
        return hasReopenCompanyObjective(loggedInUser)
                || hasReopenTeamObjective(loggedInUser)
                || hasReopenIndividualObjective(loggedInUser);
    }

    public static boolean hasReopenCompanyObjective(User loggedInUser) {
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
     * Unlike punch-in, reopen has no status check here. The type and view checks still run before
     * any reopen grant is looked at.
     */
    public static boolean validateReopenObjectivePermissions(Objective objective, User loggedInUser, UserService userService, TeamService teamService) {
        ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(objective.getType());

        if (objType == null) {
            return false;
        }

        if (!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
            return false;
        }

        // The default case leaves valid false, so access is denied.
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
     * Owner matches by user id and creator matches the account id against createdBy, the same as
     * for company punch-in.
     */
    private static boolean validateReopenCompanyObjectivePermissions(Objective objective, User loggedInUser) {
        return hasReopenCompanyObjectiveForAny(loggedInUser)
                || (hasReopenCompanyObjectiveForOwner(loggedInUser) && objective.getOwner() != null
                    && loggedInUser.getId().equals(objective.getOwner().getId()))
                || (hasReopenCompanyObjectiveForCreator(loggedInUser)
                    && loggedInUser.getAccountId().equals(objective.getCreatedBy()));
    }

    private static boolean validateReopenTeamObjectivePermissions(Objective objective, User loggedInUser, TeamService teamService) {
        // This is the same shape as the team punch-in check. Any matching direct grant reaches the
        // else branch and returns true without service calls.
        if (!hasReopenTeamObjectiveForAny(loggedInUser)
                && (!hasReopenTeamObjectiveForOwner(loggedInUser)
                        || !(objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())))
                && (!hasReopenTeamObjectiveForCreator(loggedInUser) || !loggedInUser.getAccountId().equals(objective.getCreatedBy()))
        ) {
            Team team = objective.getTeam();
            if (team != null && hasReopenTeamObjectiveForMember(loggedInUser)
                    && teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId()))
            {return true;}

            // The team is reloaded for its lead and parent. A missing team gives an empty
            // Optional, which fails both the lead path and the indirect-lead path.
            Optional<Team> teamOpt = team != null
                    ? teamService.findById(objective.getCompanyId(), team.getId())
                    : Optional.ofNullable(null);
            Team dbTeam = teamOpt.orElse(null);
            if (hasReopenTeamObjectiveForLead(loggedInUser) && teamOpt.isPresent()
                    && (dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId()))
            ) {return true;}

            // The indirect-lead path needs a parent team and returns the service answer directly.
            if (hasReopenTeamObjectiveForIndirectLead(loggedInUser) && teamOpt.isPresent()
                    && dbTeam.getParent() != null) {
                return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
            }

        } else {
            return true;
        }

        return false;
    }

    private static boolean validateReopenIndividualObjectivePermissions(Objective objective, User loggedInUser, UserService userService) {
        User owner = objective.getOwner();

        if (!hasReopenIndividualObjectiveForAny(loggedInUser)
                && (!hasReopenIndividualObjectiveForOwner(loggedInUser)
                        || !(owner != null && loggedInUser.getId().equals(owner.getId())))
                && (!hasReopenIndividualObjectiveForCreator(loggedInUser) || !loggedInUser.getAccountId().equals(objective.getCreatedBy()))
        ) {

            // The manager config is nested so that the reloaded owner's manager is populated for
            // the checks below.
            UserConverterConfig config = new UserConverterConfig();
            config.setManagerConverterConfig(new UserConverterConfig());

            Optional<User> ownerOpt = owner != null
                    ? userService.findById(objective.getCompanyId(), owner.getId(), config)
                    : Optional.ofNullable(null);
            User dbOwner = ownerOpt.orElse(null);
            if (hasReopenIndividualObjectiveForManager(loggedInUser) && ownerOpt.isPresent()
                    && (dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId()))
            ) {return true;}

            if (hasReopenIndividualObjectiveForIndirectManager(loggedInUser) && ownerOpt.isPresent()
                    && dbOwner.getManager() != null) {
                // The direct manager is excluded from the indirect-manager path, as it is for
                // punch-in.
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
        // This is true if the user holds any KR-create scope for any objective type. It does not
        // look at an objective.
        return hasCreateCompanyKR(loggedInUser)
                || hasCreateTeamKR(loggedInUser)
                || hasCreateIndividualKR(loggedInUser);
    }

    public static boolean hasCreateCompanyKR(User loggedInUser) {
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
        // This is true if any team KR-create scope is held, from "any" down to indirect lead.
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

}
