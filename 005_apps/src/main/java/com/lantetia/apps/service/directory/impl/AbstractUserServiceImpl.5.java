package com.lantetia.apps.service.directory.impl;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UnitConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.event.user.UserEvent;
import com.lantetia.apps.event.user.UserProfileEditedEvent;
import com.lantetia.apps.event.user.UserRoleUpdatedEvent;
import com.lantetia.apps.event.user.UserTimezoneUpdatedEvent;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttributeHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.DesignationService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserLeaveDataService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.PermissionUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.TeamVo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractUserServiceImpl implements UserService {

    protected Logger logger = LoggerFactory.getLogger(AbstractUserServiceImpl.class);

    protected final DesignationService desService;

    protected final UserDao<User> dao;

    protected final I18n i18n;

    protected final EventPublisherService eventPublisherService;

    protected final TeamService teamService;

    private final SettingDao<Setting> settingService;

    private final AdfRenderService adfRenderService;

    @Override
    @Transactional
    public ServiceResponse<User> updateUserRole(Long companyId, Long userId, Role role) {
        ServiceResponse<User> response = new ServiceResponse<>();
        UserConverterConfig convConfig = new UserConverterConfig();
        convConfig.setRoleConverterConfig(new RoleConverterConfig());
        Optional<User> userOption = dao.findById(companyId, userId, convConfig);
        if (!userOption.isPresent()) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
            return response;
        }
        User dbUser = userOption.get();
        // The role is looked up from the stored user, so the converter config must load the role;
        // without it getRole() could be null here.
        boolean isRoleChanged = !dbUser.getRole().getId().equals(role.getId());
        // Nothing is written or published when the role is unchanged or not allowed for all-users
        // access; the response then carries no instance and no error.
        if (isRoleChanged && !inValidRoleForAllUsersAccess(companyId, role)) {
            User user = this.dao.updateUserRole(companyId, userId, role);
            response.setInstance(user);
            // Deleted users get no role or profile events.
            if (user != null && !User.DELETED.equals(user.getStatus())) {
                publishRoleChangedEvent(companyId, user);
                // An empty history list and a null logged-in user make the notification rely only
                // on the field differences built from dbUser and user.
                sendProfileEditedNotification(companyId, dbUser, user, new ArrayList<>(), null);
            }
        }
        return response;
    }

    @Override
    @Transactional
    public ServiceResponse<User> updateJiraUserDetails(Long companyId, UserVo userVo) {
        ServiceResponse<User> response = new ServiceResponse<>();

        //fetch user
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
        Optional<User> userOption = this.dao.findById(companyId, userVo.getId(), userConverterConfig);
        if (!userOption.isPresent()) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
            return response;
        }
        User oldUserData = userOption.get();
        // oldUserData is read before the update so the events below can compare before and after
        // values.
        User saved = this.dao.updateJiraUserDetails(companyId, userVo);

        // publish update event
        publishUserUpdateEvents(companyId, null, oldUserData, saved, null);
        response.setInstance(saved);
        return response;
    }

    /**
     * Clears the lead of every team the user is leaving while still its lead. Teams the user stays
     * in keep their lead.
     */
    private void updateDBUserTeamLead(Long companyId, UserVo userVo, User dbUser) {
        Set<? extends Team> newTeams = userVo.getTeams();
        List<Long> newTeamIds = new ArrayList<>();
        for (Team team : newTeams) {
            // Null teams or teams without an id are skipped, so they never count as kept.
            if (team != null && team.getId() != null) {
                newTeamIds.add(team.getId());
            }
        }

        for (Team team : dbUser.getTeams()) {
            if (!newTeamIds.contains(team.getId()) && team.getLead() != null && team.getLead().getId().equals(userVo.getId())) {
                team.setLead(null);
                TeamVo teamVo = TeamVo.populate(team);
                teamService.update(companyId, null, teamVo);
            }
        }
    }

    private void updateTeamLeads(Long companyId, UserVo userVo, User dbUser) {
        // When either side has no teams, every team in the company is scanned instead, so a user
        // who leads teams they do not belong to is still cleared as lead.
        if (CollectionUtils.isNotEmpty(userVo.getTeams()) && CollectionUtils.isNotEmpty(dbUser.getTeams())) {
            updateDBUserTeamLead(companyId, userVo, dbUser);
        } else {
            TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new TeamConverterConfig(), new UserConverterConfig(), new LabelConverterConfig(), null, new UnitConverterConfig());
            List<Team> teams = teamService.findAllTeams(companyId, teamConverterConfig);
            for (Team team : teams) {
                if (team.getLead() != null && team.getLead().getId().equals(userVo.getId())) {
                    team.setLead(null);
                    TeamVo teamVo = TeamVo.populate(team);
                    teamService.update(companyId, null, teamVo);
                }
            }
        }
    }

    /**
     * Validates, applies team-lead clean-up, saves, stores profile attribute history, syncs leave
     * data and publishes events, in that order. Designations and teams created during validation
     * are tracked in createDes/createTeams so they can be removed when validation fails or any
     * later step throws. Exceptions are logged, not rethrown, so the caller gets the response as
     * it stood when the failure happened.
     */
    private ServiceResponse<User> update(Long companyId, User loggedInUser, UserVo userVo, User dbUser, ServiceResponse<User> response, boolean canEdit) {
        Map<String, Object> argMap = new HashMap<>();
        Set<Designation> createDes = new HashSet<>();
        Set<Team> createTeams = new HashSet<>();
        argMap.put("COMPANY_ID", companyId);
        argMap.put("LOGGED_IN_USER", loggedInUser);
        argMap.put("CAN_EDIT", canEdit);

        try {
            userVo.setAccountId(dbUser.getAccountId());
            validateUser(argMap, userVo, dbUser, response, createDes, createTeams);
            // save updated data
            if (response.hasAnyErrors()) {
                // Validation may already have created designations or teams; remove them so a
                // rejected update leaves nothing behind.
                deleteCreatedDesiTeams(companyId, loggedInUser, createDes, createTeams);
                return response;
            }
            // validateUser may clear the account id; restore the stored one so dao.update never
            // saves a null account id.
            if (userVo.getAccountId() == null) {
                userVo.setAccountId(dbUser.getAccountId());
            }

            // Runs before the save so team-lead links are cleared while dbUser still holds the
            // teams the user is leaving.
            updateTeamLeads(companyId, userVo, dbUser);
            User user = this.dao.update(companyId, userVo);
            List<UserProfileAttributeHistory> userProfileAttributeHistories = new ArrayList<>();
            // Attribute history is only recorded when there is a logged-in user to attribute the
            // change to.
            if (CollectionUtils.isNotEmpty(userVo.getProfileAttributeSections()) && loggedInUser != null) {
                List<ProfileAttributeSectionVo> profileAttributeSection = userVo.getProfileAttributeSections();
                profileAttributeSection.forEach(section -> saveUserProfileAttribute(companyId, section.getProfileAttributes(), user, loggedInUser, userProfileAttributeHistories));
            }

            // Leave data is only pushed when at least one leave-related id was supplied and the
            // company setting is on; a missing setting counts as off.
            if (userVo.getLeavePolicyId() != null || userVo.getHolidaySchemeId() != null || userVo.getWorkWeekSchemeId() != null) {
                Optional<Setting> leaveEnabledOpt = this.settingService.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
                if (leaveEnabledOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false)) {
                    Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
                    Collection<UserLeaveDataService> services = beans.values();
                    for (UserLeaveDataService userLeaveDataService : services) {
                        userLeaveDataService.createOrUpdateLeaveData(companyId, loggedInUser, userVo);
                    }
                }
            }

            response.setInstance(user);

            publishUserUpdateEvents(companyId, loggedInUser, dbUser, user, userProfileAttributeHistories);
        } catch (Exception e) {
            logger.error("Error while updating user", e);
            deleteCreatedDesiTeams(companyId, loggedInUser, createDes, createTeams);
        }
        return response;
    }

    /**
     * Skipped entirely when the saved user is missing or deleted. oldUser must not be null here.
     */
    private void publishUserUpdateEvents(Long companyId, User loggedInUser, User oldUser, User updated, List<UserProfileAttributeHistory> userProfileAttributeHistories) {
        if (updated != null && !User.DELETED.equals(updated.getStatus())) {
            boolean isRoleChanged = oldUser.getRole() != null && updated.getRole() != null && !oldUser.getRole().getId().equals(updated.getRole().getId());
            if (isRoleChanged) {
                publishRoleChangedEvent(companyId, updated);
            }

            sendProfileEditedNotification(companyId, oldUser, updated, userProfileAttributeHistories, loggedInUser);


            // A null time zone is treated as an empty string, so going from null to a value, or
            // the other way, still counts as a change.
            String oldTz = oldUser.getTimeZone() != null ? oldUser.getTimeZone() : "";
            String newTz = updated.getTimeZone() != null ? updated.getTimeZone() : "";
            if (!oldTz.equals(newTz)) {
                UserTimezoneUpdatedEvent userTZUpdatedEvent = new UserTimezoneUpdatedEvent(updated);
                eventPublisherService.publishEvent(userTZUpdatedEvent);
            }
        }
    }

    private void publishRoleChangedEvent(Long companyId, User user) {
        UserVo eventSource = UserVo.populate(user);
        eventSource.setCompanyId(companyId);
        UserRoleUpdatedEvent roleUpdateEvent = new UserRoleUpdatedEvent(eventSource);
        eventPublisherService.publishEvent(roleUpdateEvent);
    }

    /**
     * Merges field changes built from old and new user with the attribute histories passed in.
     * Only entries that have an attribute and whose value changed are kept. No event is sent when
     * the user edits their own profile or when neither version of the user has access. Errors are
     * logged and swallowed, so a notification failure never undoes the update.
     */
    private void sendProfileEditedNotification(Long companyId, User oldUser, User updatedUser, List<UserProfileAttributeHistory> userProfileAttributeHistories, User loggedInUser) {
        try {
            Long loggedInUserId = loggedInUser != null ? loggedInUser.getId() : null;
            List<UserProfileAttributeHistory> userProfileAttributeHistory = buildUserProfileAttributeHistoryList(companyId, loggedInUser, oldUser, updatedUser);
            if (userProfileAttributeHistories != null) {
                userProfileAttributeHistory.addAll(userProfileAttributeHistories);
            }
            List<UserProfileAttributeHistory> filtered = userProfileAttributeHistory.stream().filter(il -> il.getProfileAttribute() != null && !StringUtils.equals(il.getOldValue(), il.getNewValue())).collect(Collectors.toList());
            // Access before or after the change is enough; a null old user counts as having no
            // access.
            boolean hasUserAccess = Optional.ofNullable(oldUser).map(User::hasAccess).orElse(false) || updatedUser.hasAccess();
            if(!filtered.isEmpty() && !updatedUser.getId().equals(loggedInUserId) && hasUserAccess) {
                if (logger.isDebugEnabled()) {
                    String stackTrace = ExceptionUtils.getStackTrace(new Throwable("sendProfileEditedNotification: Logging stack trace to debug user update history"));
                    logger.debug(stackTrace);
                }
                for (UserProfileAttributeHistory filter : filtered) {
                    String oldValue = filter.getOldValue();
                    String newValue = filter.getNewValue();
                    // Multi-line values are stored as ADF JSON and are turned into plain text
                    // before being sent.
                    if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value()).equals(filter.getProfileAttribute().getType())) {
                        oldValue = adfRenderService.jsonToText(filter.getOldValue());
                        newValue = adfRenderService.jsonToText(filter.getNewValue());
                    }
                    // Null values become empty strings so event consumers never see null.
                    filter.setOldValue(Optional.ofNullable(oldValue).orElse(""));
                    filter.setNewValue(Optional.ofNullable(newValue).orElse(""));
                }
                UserEvent userEvent = new UserProfileEditedEvent(updatedUser, filtered, loggedInUserId, companyId);
                eventPublisherService.publishEvent(userEvent);
            }
        }catch (IllegalStateException e) {
            logger.error("UserServiceImpl [private void sendProfileEditedNotification(User, User)] : ", e);
        } catch (Exception e) {
            logger.error("Exception in sendProfileEditedNotification ", e);
        }
    }


    /**
     * Role and manager checks always run. Name checks run only when both a login and a non-empty
     * email are given. A blank first or last name is an error. When an existing user is being
     * edited, any change to the stored name is also rejected.
     */
    protected void validateCommonFields(Long companyId, User loggedInUser, UserVo userVo, User dbUser, ServiceResponse<User> response, boolean canEdit) {
        this.validateRole(companyId, userVo, dbUser, loggedInUser, response);
        this.validateManager(companyId, userVo, dbUser, response, canEdit);

        if ((userVo.getUserLogin() != null) && (userVo.getEmail() != null) && (!userVo.getEmail().isEmpty())) {
            if (StringUtils.isBlank(userVo.getUserLogin().getFirstName())) {
                response.addError("firstName", i18n.getText(("com.lantetia.apps.core.field.is.required")));
            } else if (dbUser != null && !dbUser.getFirstName().equals(userVo.getUserLogin().getFirstName())) {
                response.addError("firstName", i18n.getText("com.lantetia.apps.core.service.directory.field.not.editable.error"));
            }

            if (StringUtils.isBlank(userVo.getUserLogin().getLastName())) {
                response.addError("lastName", i18n.getText(("com.lantetia.apps.core.field.is.required")));
            } else if (dbUser != null && !dbUser.getLastName().equals(userVo.getUserLogin().getLastName())) {
                response.addError("lastName", i18n.getText("com.lantetia.apps.core.service.directory.field.not.editable.error"));
            }
        }
        validateLeavesData(companyId, loggedInUser, userVo, response);
    }

    private void validateLeavesPolicy(Long companyId, boolean hasManageLeavePermission, UserVo userVo, ServiceResponse<User> response, UserLeaveDataService userLeaveDataService) {
        if (!hasManageLeavePermission) {
            response.addError("leavePolicy", i18n.getText(("com.lantetia.apps.core.permission.error")));
        }
        // Id 0 is never checked for existence. The user's current policy is accepted even if it is
        // no longer present. Only an explicit FALSE from the service counts as missing.
        if (!userVo.getLeavePolicyId().equals(0L) && !userVo.getLeavePolicyId().equals(userLeaveDataService.getExistingPolicyId(companyId, userVo.getId())) && Boolean.FALSE.equals(userLeaveDataService.isPolicyPresent(companyId, userVo.getLeavePolicyId()))) {
            response.addError("leavePolicy", i18n.getText(("com.lantetia.apps.core.leave.policy.not.available")));
        }
    }


    private void validateHolidayScheme(Long companyId, boolean hasManageLeavePermission, UserVo userVo, ServiceResponse<User> response, UserLeaveDataService userLeaveDataService) {
        if (!hasManageLeavePermission) {
            response.addError("holidayScheme", i18n.getText(("com.lantetia.apps.core.permission.error")));
        }
        // Same rules as the leave policy: 0 and the current scheme skip the existence check.
        if (!userVo.getHolidaySchemeId().equals(0L) && !userVo.getHolidaySchemeId().equals(userLeaveDataService.getExistingHolidaySchemeId(companyId, userVo.getId())) && Boolean.FALSE.equals(userLeaveDataService.isHolidaySchemePresent(companyId, userVo.getHolidaySchemeId()))) {
            response.addError("holidayScheme", i18n.getText(("com.lantetia.apps.core.holiday.scheme.not.available")));
        }
    }

    private void validateWorkweekScheme(Long companyId, boolean hasManageLeavePermission, UserVo userVo, ServiceResponse<User> response, UserLeaveDataService userLeaveDataService) {
        if (!hasManageLeavePermission) {
            response.addError("workWeek", i18n.getText(("com.lantetia.apps.core.permission.error")));
        }
        // Same rules as the leave policy: 0 and the current scheme skip the existence check.
        if (!userVo.getWorkWeekSchemeId().equals(0L) && !userVo.getWorkWeekSchemeId().equals(userLeaveDataService.getExistingWorkWeekSchemeId(companyId, userVo.getId())) && Boolean.FALSE.equals(userLeaveDataService.isWorkWeekSchemePresent(companyId, userVo.getWorkWeekSchemeId()))) {
            response.addError("workWeek", i18n.getText(("com.lantetia.apps.core.work.week.not.available")));
        }
    }

    /**
     * Every UserLeaveDataService bean checks each supplied id, so one bad id can add an error once
     * per bean.
     */
    private void validateLeavesData(Long companyId, User loggedInUser, UserVo userVo, ServiceResponse<User> response) {
        Optional<Setting> leaveOpt = this.settingService.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
        boolean leaveEnabled = leaveOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        if (leaveEnabled) {
            Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
            Collection<UserLeaveDataService> services = beans.values();
            boolean hasManageLeavePermission = PermissionUtils.hasPermission(loggedInUser, "prm_leaves_manage");
            for (UserLeaveDataService userLeaveDataService : services) {
                if (userVo.getLeavePolicyId() != null) {
                    validateLeavesPolicy(companyId, hasManageLeavePermission, userVo, response, userLeaveDataService);
                }

                if (userVo.getHolidaySchemeId() != null) {
                    validateHolidayScheme(companyId, hasManageLeavePermission, userVo, response, userLeaveDataService);
                }

                if (userVo.getWorkWeekSchemeId() != null) {
                    validateWorkweekScheme(companyId, hasManageLeavePermission, userVo, response, userLeaveDataService);
                }
            }
        }
    }

    private void validateManager(Long companyId, UserVo userVo, User dbUser, ServiceResponse<User> response, boolean canEdit) {
        // check if manager not changed
        if (dbUser != null && !canEdit && isManagerChanged(userVo, dbUser)) {
            response.addError("manager", i18n.getText("com.lantetia.apps.core.service.directory.field.not.editable.error"));
            return;
        }

        // check if manager exists
        if (userVo.getManager() != null && userVo.getManager().getId() != null) {

            Optional<User> managerOpt = this.dao.findById(companyId, userVo.getManager().getId(), new UserConverterConfig());
            if (!managerOpt.isPresent()) {
                response.addError("manager", i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
            } else if (managerOpt.get().getStatus().equals(User.INACTIVE)) {
                response.addError("manager", i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
            } else if (dbUser != null) {
                boolean managerValid = isValidManager(companyId, userVo.getId(), userVo.getManager().getId());
                if (!managerValid) {
                    response.addError("manager", i18n.getText("com.lantetia.apps.core.service.directory.user.manager.invalid", managerOpt.get().getDisplayName(), dbUser.getDisplayName()));
                }
            }
        }
    }

    private boolean isManagerChanged(UserVo userVo, User dbUser) {
        Long voId = userVo.getManager() != null && userVo.getManager().getId() != null ? userVo.getManager().getId() : null;
        Long dbId = dbUser.getManager() != null && dbUser.getManager().getId() != null ? dbUser.getManager().getId() : null;
        return isIdChanged(voId, dbId);
    }

    private boolean isIdChanged(Long voId, Long dbId) {
        // Two nulls mean no change; a null on only one side means a change. For example, 5 and
        // null is a change, while null and null is not.
        return (voId != null && dbId == null) || (voId == null && dbId != null) || (voId != null && !voId.equals(dbId));
    }

    private void validateDesignation(Long companyId, User loggedInUser, UserVo userVo, User dbUser, ServiceResponse<User> response, boolean canEdit, Set<Designation> createDes) {
        // Skipped once any earlier error exists, so no designation is created for a request that
        // will be rejected.
        if (!response.hasAnyErrors()) {
            // check if Designation not changed
            if (dbUser != null && !canEdit && isDesignationChanged(userVo, dbUser)) {
                response.addError("designation",
                        i18n.getText("com.lantetia.apps.core.service.directory.field.not.editable.error"));
                return;
            }

            // if no designation assigned
            if (userVo.getDesignation() == null || userVo.getDesignation().getId() == null) {
                return;
            }

            // create a new designation
            if (userVo.getDesignation().getId().intValue() <= 0) {
                userVo.getDesignation().setCompanyId(companyId);
                ServiceResponse<Designation> desRes = desService.create(companyId, loggedInUser, userVo.getDesignation());
                if (!desRes.hasAnyErrors()) {
                    userVo.setDesignation(desRes.getInstance());
                createDes.add(desRes.getInstance());
                } else {
                    addErrors(response, desRes, "designation");
                }
            } else {
                Designation d = this.desService.findById(companyId, userVo.getDesignation().getId());
                if (d == null) {
                    response.addError("designation", i18n.getText("com.lantetia.apps.core.service.directory.designation.invalid"));
                }
            }
        }
    }

    private boolean isDesignationChanged(UserVo userVo, User dbUser) {
        Long voId = userVo.getDesignation() != null && userVo.getDesignation().getId() != null ? userVo.getDesignation().getId() : null;
        Long dbId = dbUser.getDesignation() != null && dbUser.getDesignation().getId() != null ? dbUser.getDesignation().getId() : null;
        return isIdChanged(voId, dbId);
    }

    private void validateTeams(Long companyId, User loggedInUser, UserVo userVo, User dbUser, ServiceResponse<User> response, Set<Team> createTeams) {
        // Skipped once any earlier error exists, so no team is created for a request that will be
        // rejected.
        if (!response.hasAnyErrors()) {
            // The user's teams are copied so removing entries below does not change dbUser.
            Set<? extends Team> oldTeams = Optional.ofNullable(dbUser).map(User::getTeams).map(HashSet::new).orElse(new HashSet<>());
            Set<Team> newTeams = new HashSet<>();

            // check if new Teams to be added exists and add them to the list
            boolean hasError = validateNewTeams(companyId, loggedInUser, userVo, response, oldTeams, newTeams, createTeams);
            if (hasError) {
                return;
            }

            // find the old teams to be deleted from the db
            Iterator<? extends Team> itr = oldTeams.iterator();
            while (itr.hasNext()) {
                Team team = itr.next();
                if (newTeams.stream()
                        .anyMatch(ti -> ti.getId().equals(team.getId()))) {
                    itr.remove();
                }
            }

            // validate old teams
            for (Team t : oldTeams) {
                // Stops at the first team that fails validation; in that case userVo teams are
                // left as they were.
                Boolean oldTeamValidation = validateOldTeams(t, response, loggedInUser);
                if (Boolean.FALSE.equals(oldTeamValidation)) {
                    return;
                }
            }
            // Only after every check passes is the request's team set replaced with the validated
            // set.
            userVo.setTeams(newTeams);
            setJiraGroupSyncedTeams(companyId, userVo, dbUser == null);
        }
    }

}
