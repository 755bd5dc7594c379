package com.lantetia.apps.util;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import java.util.Optional;

public class OkrPermission {

    // permission for performing punch in on an individual key result for user
    private static boolean validatePunchInIndividualKRPermissions(KeyResult kr, User loggedInUser,
                                                                 UserService userService) {
        final Objective objective = kr.getObjective();
        // Checks that need no lookup come first, so the owner lookup below runs only when none of
        // the simple roles apply.
        if (hasPunchInIndividualKRForAny(loggedInUser) ||
                (hasPunchInIndividualKRForOwner(loggedInUser) && kr.getOwner() != null && loggedInUser.getId().equals(kr.getOwner().getId())) ||
                (hasPunchInIndividualKRForCreator(loggedInUser) && loggedInUser.getAccountId().equals(kr.getCreatedBy())) ||
                (hasPunchInIndividualKRForObjOwner(loggedInUser) && objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())) ||
                (hasPunchInIndividualKRForObjCreator(loggedInUser) && loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
            return true;
        }
        // The owner is loaded with a nested converter config for the manager, so the loaded owner
        // carries its manager for the checks below.
        UserConverterConfig config = new UserConverterConfig();
        config.setManagerConverterConfig(new UserConverterConfig());
        // An objective without an owner gives an empty Optional, which turns off both manager
        // checks; a lookup that finds no user has the same effect.
        final Optional<User> ownerOpt = objective.getOwner() != null? userService.findById(objective.getCompanyId(), objective.getOwner().getId(), config) : Optional.ofNullable(null);
        final User dbOwner = ownerOpt.orElse(null);
        if (hasPunchInIndividualKRForObjManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId())) {
            return true;
        }
        if (hasPunchInIndividualKRForObjIndirectManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null) {
            // Once this branch is entered its result is final: the direct manager is excluded here
            // because that case belongs to the direct-manager permission above, so a user holding
            // only the indirect permission who is the direct manager gets false.
            return !loggedInUser.getId().equals(dbOwner.getManager().getId())  && userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
        }
        return false;
    }

    /*Create Comment*/

    public static boolean hasCreateComment(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_create_comment");
    }

    /**
     * Validate objective create comment permissions.
     *
     * @param loggedInUser logged in user
     * @return true, if access to create comment is allowed
     */
    public static boolean validateCreateCommentPermissions(Objective objective, User loggedInUser, UserService userService, TeamService teamService) {
        // View access comes first, so a user who holds the create permission still cannot comment
        // on an objective they cannot see.
        if (!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
            return false;
        }
        return hasCreateComment(loggedInUser);
    }


    /*Edit comment Action */
    public static boolean hasEditComment(User loggedInUser) {
        return hasEditCommentForAny(loggedInUser) ||
                hasEditCommentForCreator(loggedInUser);
    }

    /**
     * Each scoped check passes the action permission key followed by the scope key to the
     * permission utility.
     */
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
        // A comment that has no objective is refused before any permission check, since view
        // access is tested on that objective.
        if (comment.getObjective() == null || !hasViewObjectiveAccess(comment.getObjective(), loggedInUser, userService, teamService)) {
            return false;
        }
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
        return hasEditCommentForAny(loggedInUser) ||
                (hasEditCommentForCreator(loggedInUser) && loggedInUser.getAccountId().equals(comment.getCreatedBy()));
    }


    /*Delete comment Action */
    public static boolean hasDeleteComment(User loggedInUser) {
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
        // A comment that has no objective is refused before any permission check, since view
        // access is tested on that objective.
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
        return hasDeleteCommentForAny(loggedInUser) ||
                (hasDeleteCommentForCreator(loggedInUser) && loggedInUser.getAccountId().equals(comment.getCreatedBy()));
    }


    /*Delete Attachment Action */
    public static boolean hasDeleteAttachment(User loggedInUser) {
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
        // View access to the objective passed in is checked, not one taken from the attachment;
        // the caller must supply the objective that holds the attachment.
        if (!hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
            return false;
        }
        return hasDeleteAttachmentForAny(loggedInUser) ||
                (hasDeleteAttachmentForCreator(loggedInUser) && loggedInUser.getAccountId().equals(attachment.getCreatedBy()));
    }

    //MANAGE KR Reminder ACTION
    public static boolean hasManageKrReminder(User loggedInUser) {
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
        // A key result that has no objective is refused before any permission check, since view
        // access is tested on that objective.
        if (kr.getObjective() == null || !hasViewObjectiveAccess(kr.getObjective(), loggedInUser, userService, teamService)) {
            return false;
        }
        // The owner scope needs a key result owner; when the key result has no owner, only the any
        // scope can allow it.
        return hasManageKrReminderForAny(loggedInUser) ||
            (hasManageKrReminderForOwner(loggedInUser) && kr.getOwner() != null && loggedInUser.getId().equals(kr.getOwner().getId()));
    }


    /*ADD DELETE KR ACTION */
    public static boolean hasAddDeleteKRAction(User loggedInUser) {
        return hasAddDeleteCompanyKRAction(loggedInUser) ||
                hasAddDeleteTeamKRAction(loggedInUser) ||
                hasAddDeleteIndividualKRAction(loggedInUser);
    }


    public static boolean hasAddDeleteCompanyKRAction(User loggedInUser) {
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

    /**
     * Team objectives add team member, team lead and indirect team lead scopes to the common owner
     * and creator scopes.
     */
    public static boolean hasAddDeleteTeamKRAction(User loggedInUser) {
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

    /**
     * Individual objectives add direct manager and indirect manager scopes, both taken from the
     * objective owner's manager.
     */
    public static boolean hasAddDeleteIndividualKRAction(User loggedInUser) {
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
     * Access to the objective is checked before the role checks; the objective's type then selects
     * which set of add/delete scopes applies. Any other type leaves the result false.
     */
    public static boolean validateAddDeleteKRActionPermissions(KeyResult kr, User loggedInUser, UserService userService, TeamService teamService) {
        // A key result with no objective gives a null type here.
        final ObjectiveTypeEnum objType = kr.getObjective() != null ? ObjectiveTypeEnum.getEnumObject(kr.getObjective().getType()) : null;
        if (!isValidObjectiveAccess(kr, loggedInUser, userService, teamService, objType)) {
            return false;
        }
        boolean valid = false;
        // Each case returns false unless one of its scopes matches; the company case needs no
        // service because it compares only owners and creators.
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
        final Objective objective = kr.getObjective();
        // Owner scopes compare user ids, while creator scopes compare the account id against the
        // stored creator value.
        return hasAddDeleteCompanyKRActionForAny(loggedInUser) ||
                (hasAddDeleteCompanyKRActionForKrOwner(loggedInUser) && kr.getOwner() != null && loggedInUser.getId().equals(kr.getOwner().getId())) ||
                (hasAddDeleteCompanyKRActionForKrCreator(loggedInUser) && loggedInUser.getAccountId().equals(kr.getCreatedBy())) ||
                (hasAddDeleteCompanyKRActionForObjOwner(loggedInUser) && objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())) ||
                (hasAddDeleteCompanyKRActionForObjCreator(loggedInUser) && loggedInUser.getAccountId().equals(objective.getCreatedBy()));
    }

    // permission for performing Add Delete team key result action for user
    private static boolean validateAddDeleteTeamKRActionPermissions(KeyResult kr, User loggedInUser, TeamService teamService) {
        final Objective objective = kr.getObjective();
        // Checks that need no lookup come first, so team membership and the team lookup run only
        // when none of the simple roles apply.
        if (hasAddDeleteTeamKRActionForAny(loggedInUser) ||
                (hasAddDeleteTeamKRActionForKrOwner(loggedInUser) && kr.getOwner() != null && loggedInUser.getId().equals(kr.getOwner().getId())) ||
                (hasAddDeleteTeamKRActionForKrCreator(loggedInUser) && loggedInUser.getAccountId().equals(kr.getCreatedBy())) ||
                (hasAddDeleteTeamKRActionForObjOwner(loggedInUser) && objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())) ||
                (hasAddDeleteTeamKRActionForObjCreator(loggedInUser) && loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
            return true;
        }
        final Team team = objective.getTeam();
        // Membership is checked against the objective's own team id before any team lookup, so a
        // member is admitted without loading the team.
        if (team != null && hasAddDeleteTeamKRActionForObjTeamMember(loggedInUser) && teamService.ifUserExists(loggedInUser.getCompanyId(), team.getId(), loggedInUser.getId())) {
            return true;
        }
        // The objective's team is reloaded through the team service so that its lead and parent
        // are read from the company's stored data; with no team, the Optional stays empty and
        // every lead check below is skipped.
        final Optional<Team> teamOpt = Optional.ofNullable(team).map(t -> teamService.findById(objective.getCompanyId(), t.getId())).orElse(Optional.empty());
        final Team dbTeam = teamOpt.orElse(null);
        if (hasAddDeleteTeamKRActionForObjTeamLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getLead() != null && loggedInUser.getId().equals(dbTeam.getLead().getId())) {
            return true;
        }
        // Indirect team lead is checked only when the stored team has a parent; a top-level team
        // yields false without asking the team service.
        if (hasAddDeleteTeamKRActionForObjTeamIndirectLead(loggedInUser) && teamOpt.isPresent() && dbTeam.getParent() != null) {
            // The service result is returned as is, so a false here ends the check with no later
            // branch to fall through to.
            return teamService.isIndirectTL(loggedInUser.getCompanyId(), dbTeam.getId(), loggedInUser.getId());
        }
        return false;
    }

    // permission for performing Add Delete individual key result action for user
    private static boolean validateAddDeleteIndividualKRActionPermissions(KeyResult kr, User loggedInUser, UserService userService) {
        final Objective objective = kr.getObjective();
        // Checks that need no lookup come first, so the owner lookup below runs only when none of
        // the simple roles apply.
        if (hasAddDeleteIndividualKRActionForAny(loggedInUser) ||
                (hasAddDeleteIndividualKRActionForKrOwner(loggedInUser) && kr.getOwner() != null && loggedInUser.getId().equals(kr.getOwner().getId())) ||
                (hasAddDeleteIndividualKRActionForKrCreator(loggedInUser) && loggedInUser.getAccountId().equals(kr.getCreatedBy())) ||
                (hasAddDeleteIndividualKRActionForObjOwner(loggedInUser) && objective.getOwner() != null && loggedInUser.getId().equals(objective.getOwner().getId())) ||
                (hasAddDeleteIndividualKRActionForObjCreator(loggedInUser) && loggedInUser.getAccountId().equals(objective.getCreatedBy()))) {
            return true;
        }
        // The owner is loaded with a nested converter config for the manager, so the loaded owner
        // carries its manager for the checks below.
        UserConverterConfig config = new UserConverterConfig();
        config.setManagerConverterConfig(new UserConverterConfig());
        // An objective without an owner gives an empty Optional, which turns off both manager
        // checks; a lookup that finds no user has the same effect.
        final Optional<User> ownerOpt = objective.getOwner() != null? userService.findById(objective.getCompanyId(), objective.getOwner().getId(), config) : Optional.ofNullable(null);
        final User dbOwner = ownerOpt.orElse(null);
        if (hasAddDeleteIndividualKRActionForObjManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null && loggedInUser.getId().equals(dbOwner.getManager().getId())) {
            return true;
        }
        if (hasAddDeleteIndividualKRActionForObjIndirectManager(loggedInUser) && ownerOpt.isPresent() && dbOwner.getManager() != null) {
            // Once this branch is entered its result is final: the direct manager is excluded so
            // that only the indirect-manager permission decides here, and a user holding only that
            // permission who is the direct manager gets false.
            return !loggedInUser.getId().equals(dbOwner.getManager().getId()) && userService.isIndirectManager(loggedInUser.getCompanyId(), dbOwner.getId(), loggedInUser.getId());
        }
        return false;
    }

    // permission for Manage Setting
    public static boolean hasManageSettings(User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "prm_okr_manage_setting");
    }

}
