/*
 * Checks OKR REST requests and turns raw query strings into a populated search filter. Each public
 * entry point first runs a shared gate (license check, then the okr_enabled feature flag) and
 * returns at once if that fails. The search path then handles each non-blank parameter in turn: it
 * splits comma lists, checks each token's format, looks the ids up through the directory or cycle
 * services, and writes the parsed values into the caller's filter. Errors are collected in one
 * ValidationResult rather than thrown, so the caller must check it before using the filter. The
 * punch-in methods add rules for comment sharing and to-do key result values.
 */
package com.lantetia.apps.server.rest.migrated.okr.validators;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.server.rest.migrated.directory.validators.UserDetailsValidator;
import com.lantetia.apps.server.rest.migrated.okr.vo.KRPunchInInputBean;
import com.lantetia.apps.server.rest.migrated.okr.vo.PunchInInputBean;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring-managed validator with no mutable state of its own; every call builds a fresh
 * ValidationResult, and the search path writes into the filter the caller passes in.
 */
@Component
public class ObjectiveValidator {
    private static Logger logger = LoggerFactory.getLogger(ObjectiveValidator.class);

    private final I18n i18n;
    private final SettingService settingService;
    private final ObjectiveCycleService cycleService;
    private final UserService userService;
    private final LabelService labelService;
    private final TeamService teamService;
    private final LicenseService licenseService;
    private final UserDetailsValidator userDetailsValidator;

    @Inject
    public ObjectiveValidator(I18n i18n, SettingService settingService, ObjectiveCycleService cycleService, UserService userService, LabelService labelService, TeamService teamService, LicenseService licenseService, UserDetailsValidator userDetailsValidator) {
        this.i18n = i18n;
        this.settingService = settingService;
        this.cycleService = cycleService;
        this.userService = userService;
        this.labelService = labelService;
        this.teamService = teamService;
        this.licenseService = licenseService;
        this.userDetailsValidator = userDetailsValidator;
    }

    /**
     * Each blank parameter is skipped and leaves its filter field untouched. Errors from one
     * parameter do not stop the others from being checked, so a single response can list every bad
     * value. The filter is filled even when errors are recorded.
     */
    public ValidationResult searchValidate(String objectiveCycleIds, String owner, String statuses, String dueFromDate, String dueToDate, String objectiveLevels, String teamIds, String teamLevels, String labels, ObjectiveFilterVo filter) {
        ValidationResult result = new ValidationResult();
        // License or feature-gate errors end validation before any service lookup runs.
        commonValidate(result);
        if (result.hasAnyErrors()) {
            return result;
        }

        if (StringUtils.isNotBlank(objectiveCycleIds)) {
            validateObjectiveCycle(objectiveCycleIds, filter, result);
        }

        if (StringUtils.isNotBlank(owner)) {
            // The owner is matched by account id. If found, the filter gets a single-element owner
            // list holding that user's internal id.
            User ownerUsr = userService.findByAccountId(null, owner, new UserConverterConfig());
            if (ownerUsr == null) {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.owner.does.not.exists.error", owner.trim()));
            } else {
                filter.setOwners(Arrays.asList(new Long[]{ownerUsr.getId()}));
            }
        }

        if (StringUtils.isNotBlank(statuses)) {
            validateObjectiveStatuses(statuses, filter, result);
        }

        // Day, abbreviated month name and two-digit year. SimpleDateFormat is not thread-safe, so
        // a new instance per call avoids sharing one across concurrent requests.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yy");
        validateDueFromAndDueToDate(dueFromDate, dueToDate, filter, result, sdf);

        if (StringUtils.isNotBlank(objectiveLevels)) {
            validateObjectiveLevels(objectiveLevels, filter, result);
        }

        if (StringUtils.isNotBlank(teamIds)) {
            validateTeams(teamIds, filter, result);
        }

        if (StringUtils.isNotBlank(teamLevels)) {
            validateTeamLabels(teamLevels, filter, result);
        }

        if (StringUtils.isNotBlank(labels)) {
            validateObjectiveLabels(labels, filter, result);
        }

        return result;
    }

    /**
     * Unlike the other list validators, only labels that were actually found reach the filter. For
     * input "Q,x" where only an objective label named "q" exists, the filter gets q's id and an
     * error is added for x.
     */
    private void validateObjectiveLabels(String labels, ObjectiveFilterVo filter, ValidationResult result) {
        List<String> labelsArr = StringSplitter.splitToList(labels);
        List<String> labelArrOrigianl = StringSplitter.splitToList(labels);
        List<Long> validlblIds = new ArrayList<>();
        // Lower-cases only the copy used for the lookup. The untouched list is still needed for
        // case-insensitive matching and for echoing the user's spelling in error messages.
        labelsArr.replaceAll(String::toLowerCase);

        List<Label> lbls = labelService.findByNames(null, Label.OBJECTIVE_LABEL, labelsArr);

        for (String lbl : labelArrOrigianl) {
            // Matching ignores case, so labels stored with any capitalisation are accepted.
            Optional<Label> lblOpt = lbls.stream().filter(l -> l.getName().equalsIgnoreCase(lbl)).findFirst();
            if (!lblOpt.isPresent()) {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.label.does.not.exists", lbl.trim()));
                continue;
            }
            validlblIds.add(lblOpt.get().getId());
        }
        filter.setLabels(validlblIds);
    }

    /**
     * The two bounds are parsed on their own. A bad from-date still lets a valid to-date reach the
     * filter, and each failure gets its own message key.
     */
    private void validateDueFromAndDueToDate(String dueFromDate, String dueToDate, ObjectiveFilterVo filter, ValidationResult result, SimpleDateFormat sdf) {
        if (StringUtils.isNotBlank(dueFromDate)) {
            try {
                Date fromDate = sdf.parse(dueFromDate);
                filter.setDueDateFrom(fromDate);
            } catch (ParseException e) {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.due.from.date.invalid.error"));
                logger.error("Exception in parsing dueFromDate = " + dueFromDate, e);
            }
        }

        if (StringUtils.isNotBlank(dueToDate)) {
            try {
                Date toDate = sdf.parse(dueToDate);
                filter.setDueDateTo(toDate);
            } catch (ParseException e) {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.due.to.date.invalid.error"));
                logger.error("Exception in parsing dueToDate = " + dueToDate, e);
            }
        }
    }

    /**
     * Despite the parameter name, the values are ids of labels of the team type. A token fails if
     * it is not numeric, or if no label with that id and the TEAM_LABEL type exists.
     */
    private void validateTeamLabels(String teamLevels, ObjectiveFilterVo filter, ValidationResult result) {
        String[] strArr = StringUtils.split(teamLevels, ",");
        List<Long> validLabelIds = new ArrayList<>();

        for (String levelId : strArr) {
            if (NumberUtils.isCreatable(levelId.trim())) {
                validLabelIds.add(Long.valueOf(levelId.trim()));
            } else {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.core.team.label.id.invalid.error", levelId.trim()));
            }
        }

        // Only tokens that passed the numeric check are looked up, so a non-numeric token produces
        // one format error and no "does not exist" error.
        List<Label> lbls = labelService.findByIds(null, validLabelIds);

        for (Long lblId : validLabelIds) {
            // A label that exists but has another type is reported as not existing.
            Optional<Label> lblOpt = lbls.stream().filter(l -> l.getId().equals(lblId) && l.getType().equals(Label.TEAM_LABEL)).findFirst();
            if (!lblOpt.isPresent()) {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.core.team.label.id.does.not.exists.error", String.valueOf(lblId)));
            }
        }

        // The filter gets the whole input string re-split by StringSplitter, not the checked list
        // built above.
        List<Long> teamLevelsLst = StringSplitter.splitToLongList(teamLevels);
        filter.setTeamLevels(teamLevelsLst);
    }

    /**
     * Same two-stage check as cycles: numeric format first, then existence among teams that are
     * not deleted.
     */
    private void validateTeams(String teamIds, ObjectiveFilterVo filter, ValidationResult result) {
        String[] strArr = StringUtils.split(teamIds, ",");
        List<Long> validIds = new ArrayList<>();

        for (String teamId : strArr) {
            if (NumberUtils.isCreatable(teamId.trim())) {
                validIds.add(Long.valueOf(teamId.trim()));
            } else {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.core.team.id.invalid.error", teamId.trim()));
            }
        }

        List<Team> teams = teamService.findByIds(null, validIds);
        // A null service result counts as no matches. Teams whose deleted flag is null or true are
        // dropped, so they are reported as not existing.
        List<Team> nonDeletedTeams = Optional.ofNullable(teams).orElse(Collections.emptyList()).stream().filter(t -> Boolean.FALSE.equals(t.getDeleted())).collect(Collectors.toList());

        for (Long teamId : validIds) {
            Optional<Team> teamOpt = nonDeletedTeams.stream().filter(t -> t.getId().equals(teamId)).findFirst();
            if (!teamOpt.isPresent()) {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.core.team.id.does.not.exists", String.valueOf(teamId)));
            }
        }

        // The filter is filled from the full input string, as in the other id-list validators.
        List<Long> teamsLst = StringSplitter.splitToLongList(teamIds);
        filter.setTeams(teamsLst);
    }

    /**
     * Accepts only the three type codes of ObjectiveTypeEnum (company, team, user). Any other
     * number gets a "does not exist" error, and a non-numeric token gets an "invalid" error.
     */
    private void validateObjectiveLevels(String objectiveLevels, ObjectiveFilterVo filter, ValidationResult result) {
        String[] strArr = StringUtils.split(objectiveLevels, ",");
        List<Integer> validObjLevelIds = new ArrayList<>();
        for (String objectiveLevelsId : strArr) {
            if (NumberUtils.isCreatable(objectiveLevelsId.trim())) {
                // Each token is compared as a Long against each enum type code; the token is
                // accepted if any one matches.
                if (!ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().equals(Long.valueOf(objectiveLevelsId.trim())) && !ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(Long.valueOf(objectiveLevelsId.trim())) && !ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(Long.valueOf(objectiveLevelsId.trim()))) {
                    result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.level.id.does.not.exists.error", objectiveLevelsId.trim()));
                } else {
                    validObjLevelIds.add(Integer.valueOf(objectiveLevelsId.trim()));
                }
            } else {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.level.id.invalid.error", objectiveLevelsId.trim()));
            }
        }

        // The filter gets every parsed level from the raw string, not only the accepted ones.
        List<Integer> objLevelsLst = StringSplitter.splitToIntegerList(objectiveLevels);
        filter.setLevels(objLevelsLst);
    }

    /**
     * A status token is accepted only if it equals the code of one of the eight
     * ObjectiveStatusEnum values listed below.
     */
    private void validateObjectiveStatuses(String statuses, ObjectiveFilterVo filter, ValidationResult result) {
        String[] strArr = StringUtils.split(statuses, ",");
        List<Integer> validStatusIds = new ArrayList<>();

        for (String statusId : strArr) {
            if (NumberUtils.isCreatable(statusId.trim())) {
                if (!ObjectiveStatusEnum.READY_FOR_GRADING.getStatus().equals(Long.valueOf(statusId.trim())) && !ObjectiveStatusEnum.IN_PROGRESS.getStatus().equals(Long.valueOf(statusId.trim())) && !ObjectiveStatusEnum.READY.getStatus().equals(Long.valueOf(statusId.trim())) && !ObjectiveStatusEnum.SCHEDULED.getStatus().equals(Long.valueOf(statusId.trim())) && !ObjectiveStatusEnum.CLOSED.getStatus().equals(Long.valueOf(statusId.trim())) && !ObjectiveStatusEnum.CARRIED_FORWARD.getStatus().equals(Long.valueOf(statusId.trim())) && !ObjectiveStatusEnum.ABANDONED.getStatus().equals(Long.valueOf(statusId.trim())) && !ObjectiveStatusEnum.READY_TO_CLOSE.getStatus().equals(Long.valueOf(statusId.trim()))) {
                    result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.status.id.does.not.exists.error", statusId.trim()));
                } else {
                    validStatusIds.add(Integer.valueOf(statusId.trim()));
                }
            } else {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.status.id.invalid.error", statusId.trim()));
            }
        }

        List<Integer> statusesLst = StringSplitter.splitToIntegerList(statuses);
        filter.setStatuses(statusesLst);
    }

    /**
     * Cycle ids follow the same pattern as team ids: a format check, one batched findByIds for the
     * numeric ids, then an existence check per id.
     */
    private void validateObjectiveCycle(String objectiveCycleIds, ObjectiveFilterVo filter, ValidationResult result) {
        String[] strArr = StringUtils.split(objectiveCycleIds, ",");
        List<Long> validIds = new ArrayList<>();

        for (String cycleId : strArr) {
            if (NumberUtils.isCreatable(cycleId.trim())) {
                validIds.add(Long.valueOf(cycleId.trim()));
            } else {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.cycle.id.invalid.error", cycleId.trim()));
            }
        }

        List<ObjectiveCycle> cycles = cycleService.findByIds(null, validIds);
        // Only cycles whose isDeleted flag is exactly FALSE count as existing. A null flag is
        // treated the same as deleted.
        List<ObjectiveCycle> nonDeletedCycles = Optional.ofNullable(cycles).orElse(Collections.emptyList()).stream().filter(c -> Boolean.FALSE.equals(c.getIsDeleted())).collect(Collectors.toList());

        for (Long cycleId : validIds) {
            Optional<ObjectiveCycle> cycleOpt = nonDeletedCycles.stream().filter(c -> c.getId().equals(cycleId)).findFirst();
            if (!cycleOpt.isPresent()) {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.cycle.id.does.not.exists.error", String.valueOf(cycleId)));
            }
        }

        // The cycle filter is filled from the whole input string, independent of which ids passed.
        List<Long> cyclesLst = StringSplitter.splitToLongList(objectiveCycleIds);
        filter.setCycles(cyclesLst);
    }

    /**
     * Read access needs only the license and the feature gate.
     */
    public ValidationResult getObjectiveValidate() {
        ValidationResult result = new ValidationResult();
        commonValidate(result);
        if (result.hasAnyErrors()) {
            return result;
        }

        return result;
    }

    /**
     * Like getObjectiveValidate, it applies only the common gate.
     */
    public ValidationResult getKeyResultValidate() {
        ValidationResult result = new ValidationResult();
        commonValidate(result);
        if (result.hasAnyErrors()) {
            return result;
        }

        return result;
    }

    /**
     * Checks the comment attached to an objective punch-in. Sharing code 3 with a non-empty user
     * list sends those users to UserDetailsValidator and merges its messages; any sharing code
     * other than null, 1 or 3 is rejected.
     */
    public ValidationResult objPunchInValidate(PunchInInputBean input) {
        ValidationResult result = new ValidationResult();
        commonValidate(result);
        if (result.hasAnyErrors()) {
            return result;
        }
        // Assumes input is non-null. An empty or null user list with code 3 skips the user check
        // entirely.
        if (input.getComment() != null && Long.valueOf(3L).equals(input.getComment().getSharedWith()) && input.getComment().getSharedWithUsers() != null && !input.getComment().getSharedWithUsers().isEmpty()) {
            ValidationResult userValidatio = userDetailsValidator.validateSharedUsers(input.getComment().getSharedWithUsers());
            result.addErrorMessages(userValidatio.getErrorMessages());
        }

        // A null sharing code passes; only an explicit value outside {1, 3} is an error.
        if (input.getComment() != null && input.getComment().getSharedWith() != null && !Long.valueOf(3L).equals(input.getComment().getSharedWith()) && !Long.valueOf(1L).equals(input.getComment().getSharedWith())) {
            result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.comment.shared.with.error"));
        }

        return result;
    }

    /**
     * Same comment rules as objPunchInValidate, plus a value rule for to-do key results. If krOpt
     * is empty, the type check is skipped.
     */
    public ValidationResult krPunchInValidate(KRPunchInInputBean input, Optional<KeyResult> krOpt) {
        ValidationResult result = new ValidationResult();
        commonValidate(result);
        if (result.hasAnyErrors()) {
            return result;
        }

        // Only key results whose type equals the TO_DO selection code are limited to a binary
        // current value.
        if (krOpt.isPresent() && KeyResultsEnum.TO_DO.getSelection().equals(krOpt.get().getType())) {
            // Compared as double, so 0, 1 and 1.0 pass while 0.5 or 2 add an error. A null current
            // value is allowed.
            if (input.getCurrentValue() != null && input.getCurrentValue().doubleValue() != 1.0D && input.getCurrentValue().doubleValue() != 0.0D) {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.todo.kr.currentvalue.invalid.error"));
            }
        }
        // Shared-user checks mirror the objective punch-in path so both endpoints report the same
        // messages.
        if (input.getComment() != null && Long.valueOf(3L).equals(input.getComment().getSharedWith()) && input.getComment().getSharedWithUsers() != null && !input.getComment().getSharedWithUsers().isEmpty()) {
            ValidationResult userValidatio = userDetailsValidator.validateSharedUsers(input.getComment().getSharedWithUsers());
            result.addErrorMessages(userValidatio.getErrorMessages());
        }

        if (input.getComment() != null && input.getComment().getSharedWith() != null && !Long.valueOf(3L).equals(input.getComment().getSharedWith()) && !Long.valueOf(1L).equals(input.getComment().getSharedWith())) {
            result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.comment.shared.with.error"));
        }
        return result;
    }

    /**
     * Fills the given result in place. Callers ignore the return value and read hasAnyErrors on
     * their own object.
     */
    private ValidationResult commonValidate(ValidationResult result) {
        ValidationResult checkLicense = licenseService.checkLicense();
        // A license failure returns before the feature flag is read, so at most one of the two
        // gate errors is reported.
        if (checkLicense.hasAnyErrors()) {
            result.addErrorMessages(checkLicense.getErrorMessages());
            return result;
        }
        // The okr_enabled setting is read with a null first argument, the same style used for the
        // other service lookups here.
        boolean enabled = settingService.isFeatureEnable(null, "okr_enabled");
        if (!enabled) {
        result.addErrorMessage(i18n.getText("com.lantetia.apps.core.feature.disabled.page.msg"));
        return result;
        }
        return result;
    }

    /**
     * Renames field-level error keys from the punch-in form to the names used by the REST input
     * beans. The confStatusScore error moves to confidenceScore, and selectedUsers moves to
     * sharedWithUsers.
     */
    public ValidationResult updatePunchInErrorFields(ValidationResult result) {
        // The stored value is turned into a String with String.valueOf, so a non-String error
        // value is moved as its text form.
        String scoreFieldError = result.getErrors().get("confStatusScore") != null ? String.valueOf(result.getErrors().get("confStatusScore")) : null;
        // isNoneEmpty on a single value is true only when it is non-null and non-empty, so an
        // absent key leaves the map unchanged.
        if (StringUtils.isNoneEmpty(new CharSequence[]{scoreFieldError})) {
            result.getErrors().remove("confStatusScore");
            result.addError("confidenceScore", scoreFieldError);
        }
        String sharedWithUserFieldError = result.getErrors().get("selectedUsers") != null ? String.valueOf(result.getErrors().get("selectedUsers")) : null;
        // The key is removed before the new one is added, so the message appears once, under the
        // new name only.
        if (StringUtils.isNoneEmpty(new CharSequence[]{sharedWithUserFieldError})) {
            result.getErrors().remove("selectedUsers");
            result.addError("sharedWithUsers", sharedWithUserFieldError);
        }
        return result;
    }
}
