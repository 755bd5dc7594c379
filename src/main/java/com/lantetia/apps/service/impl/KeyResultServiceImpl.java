/*
 * Spring service that keeps the key results of objectives: it validates and stores them, records
 * check-ins, confidence, weights, order and reminders, manages their Jira issue and JQL actions,
 * and recomputes progress from Jira issues, JQL searches or linked key results. Each write loads
 * the key result and its objective, checks the user's permission through OkrPermission, writes
 * through KeyResultDao, then asks ObjectiveService to roll progress up and publishes notification,
 * activity and issue-property events. Progress moves upward in fixed steps: an issue or JQL result
 * sets a key result's value and progress, a changed key result recomputes the key results that
 * link it, and each changed objective is recomputed last. Validation and permission failures come
 * back inside a ServiceResponse rather than as exceptions, so callers check hasAnyErrors before
 * reading the instance.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.KeyResultProgConfigConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveHistoryConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ActionsEnum;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.AggregateTypeEnum;
import com.lantetia.apps.enums.CustomFieldApplicableToEnum;
import com.lantetia.apps.enums.CustomFieldShowOnEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultBehaviorEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.KrProgCalModeEnum;
import com.lantetia.apps.enums.ObjectiveCommentEventEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.OkrReminderFrequencyEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.enums.TodoStatusEnum;
import com.lantetia.apps.event.ActivityEvent;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.event.okr.IssuePropertiesEvent;
import com.lantetia.apps.event.okr.MoveKrEvent;
import com.lantetia.apps.event.okr.OkrCustomFieldEvent;
import com.lantetia.apps.event.okr.OkrNotificationEvent;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.KeyResultLink;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.service.CustomFieldService;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.scheduler.OkrJqlUpdateService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.service.watcher.WatcherService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.UIAction;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityVo;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.objective.CommentFilter;
import com.lantetia.apps.vo.objective.HistoryFilter;
import com.lantetia.apps.vo.objective.IssueProgressSettingsVo;
import com.lantetia.apps.vo.objective.IssueProgressSettingsVo.ProgressCalcSetting;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultConfigurationVo;
import com.lantetia.apps.vo.objective.KeyResultFilter;
import com.lantetia.apps.vo.objective.KeyResultProgConfigVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.OkrProgressTrackResponse;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.lantetia.apps.vo.settings.SettingVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Key result service: key results, their Jira issue and JQL actions, check-ins, weights,
 * reminders and the progress that rolls up from key results to their objective.
 */
@Component
public class KeyResultServiceImpl implements KeyResultService {

    private static final Logger logger = LoggerFactory.getLogger(KeyResultServiceImpl.class);

    /**
     * Message keys, not texts: each is passed to i18n.getText, which resolves it for the response;
     * KR_PERMISSION_ERROR also takes the localised action name as an argument, see
     * permissionError.
     */
    private static final String KR_INVALID_ERROR = "com.lantetia.apps.okr.kr.invalid";

    private static final String OBJECTIVE_INVALID_ERROR = "com.lantetia.apps.okr.objective.invalid";

    private static final String KR_PERMISSION_ERROR = "com.lantetia.apps.okrs.kr.permission.error";

    private static final String MSG_MANAGE_PERMISSION_ERROR = "com.lantetia.apps.okrs.manage.settings.permission.error";

    private static final String VIEW_PERMISSION_ERROR = "com.lantetia.apps.core.view.permission.error";

    private static final String FIELD_REQUIRED_ERROR = "com.lantetia.apps.core.field.is.required";

    private static final String JQL_INVALID_ERROR = "com.lantetia.apps.okr.kr.jql.invalid";

    /**
     * Jira names custom fields by this prefix plus the numeric id, so a configured field id of
     * 10010 is read as customfield_10010 in weightedProgress and selfProgress.
     */
    private static final String CUSTOM_FIELD_PREFIX = "customfield_";

    private final KeyResultDao<KeyResult> keyResultDao;

    private final ObjectiveDao<Objective> objectiveDao;

    private final I18n i18n;

    private final UserService userService;

    private final TeamService teamService;

    private final SettingService settingService;

    private final JiraService jiraService;

    private final CustomFieldService<CustomField> customFieldService;

    /**
     * Two publishers are used: this one carries the OKR events (notifications, issue properties,
     * custom-field reindexing, moves), while apEventPublisher, the Spring one, carries only the
     * ActivityEvent built in publishActivity.
     */
    private final EventPublisherService eventPublisher;

    private final ApplicationEventPublisher apEventPublisher;

    @Inject
    public KeyResultServiceImpl(final KeyResultDao<KeyResult> keyResultDao, final ObjectiveDao<Objective> objectiveDao, I18n i18n,
            UserService userService, TeamService teamService, SettingService settingService, JiraService jiraService,
            CustomFieldService<CustomField> customFieldService, EventPublisherService eventPublisher,
            ApplicationEventPublisher apEventPublisher) {
        this.keyResultDao = keyResultDao;
        this.objectiveDao = objectiveDao;
        this.i18n = i18n;
        this.userService = userService;
        this.teamService = teamService;
        this.settingService = settingService;
        this.jiraService = jiraService;
        this.customFieldService = customFieldService;
        this.eventPublisher = eventPublisher;
        this.apEventPublisher = apEventPublisher;
    }

    /**
     * ObjectiveService depends on this service too, so it is looked up at call time, as the
     * sibling services do, instead of being injected.
     */
    private ObjectiveService objectiveService() {
        return BeanCreator.getBean(ObjectiveService.class);
    }

    // ------------------------------------------------------------------ add, update, delete

    @Override
    @Transactional
    public ServiceResponse<KeyResult> add(Long companyId, User loggedInUser, KeyResultVo keyResultVo) {
        ServiceResponse<KeyResult> response = ServiceResponse.createInstance();
        // The objective comes first: without its id neither the permission check nor the defaults
        // below have anything to read, so the error is tied to the objective field of the form.
        if (keyResultVo.getObjective() == null || keyResultVo.getObjective().getId() == null) {
            return response.addError(KeyResultVo.UI_PARAM_OBJECTIVE_VALIDATIONS, i18n.getText(FIELD_REQUIRED_ERROR));
        }
        Optional<Objective> objOpt = findObjective(companyId, keyResultVo.getObjective().getId());
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJECTIVE_INVALID_ERROR));
        }
        Objective objective = objOpt.get();
        // Creating needs permission on the objective itself; the objective loaded by findObjective
        // carries owner, team and sharing for this check.
        if (!OkrPermission.validateCreateKRPermissions(objective, loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.ADD));
        }
        // For an issue key result the values are taken from Jira before validation, so a blank
        // title can be filled with the issue key and then pass the title check in validateForm.
        if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(keyResultVo.getType())) {
            setIssueValues(companyId, keyResultVo);
        }
        // validateForm also fills defaults (weight, behavior, original and current values), so it
        // runs before the defaults below and before progressOf reads those values.
        validateForm(companyId, keyResultVo, response);
        if (response.hasAnyErrors()) {
            return response;
        }

        // A new key result is placed after the existing ones; the first one gets index 0.
        Long count = keyResultDao.getKeyResultCount(companyId, objective.getId());
        // The maximum index is used rather than the count, so a gap in the numbering is kept: with
        // three key results numbered 0, 1 and 4 the new one gets 5, not 3.
        keyResultVo.setIndexNumber(count == null || count == 0 ? 0 : keyResultDao.getKrMaxIndexNumber(companyId, objective.getId()) + 1);
        keyResultVo.setIsDeleted(Boolean.FALSE);
        keyResultVo.setPunchInTime(null);
        // both columns are NOT NULL: no reminder, and the objective's confidence status
        if (keyResultVo.getReminderFrequency() == null) {
            keyResultVo.setReminderFrequency(OkrReminderFrequencyEnum.NONE.getId());
        }
        if (keyResultVo.getConfStatus() == null) {
            keyResultVo.setConfStatus(objective.getConfStatus());
        }
        if (keyResultVo.getStartDate() == null) {
            // Dates the form leaves out are inherited from the objective, the same fallback
            // getProgressTrackData uses when drawing the chart.
            keyResultVo.setStartDate(objective.getStartDate());
        }
        if (keyResultVo.getDueDate() == null) {
            keyResultVo.setDueDate(objective.getDueDate());
        }
        if (keyResultVo.getProgressCalMode() == null) {
            // Without a mode the key result is manual, so saveProgressCalculation below stores no
            // configuration and recalculateProgress is skipped.
            keyResultVo.setProgressCalMode(KrProgCalModeEnum.MANUAL.getType());
        }
        // Progress is stored with the key result, so it is set here from the values validateForm
        // completed and the defaults above.
        keyResultVo.setProgress(progressOf(keyResultVo));
        if (KeyResultsEnum.TO_DO.getSelection().equals(keyResultVo.getType())) {
            // For to-do key results the issue details column holds the status name; JQL key
            // results use the same column for their query.
            keyResultVo.setIssueDetails(todoStatus(keyResultVo).name());
        }

        KeyResult keyResult = keyResultDao.add(companyId, keyResultVo, ownerConfig());
        // The id is copied back onto the form object because saveProgressCalculation keys the
        // configuration and links by vo.getId().
        keyResultVo.setId(keyResult.getId());
        saveProgressCalculation(companyId, keyResultVo, null);
        // Reloaded because saveProgressCalculation writes the mode and formula in a separate
        // update, and recalculateProgress finds the configuration through that formula; if the
        // lookup fails the added entity is kept.
        keyResult = keyResultDao.findById(companyId, keyResult.getId()).orElse(keyResult);
        if (isCalculated(keyResultVo.getProgressCalMode())) {
            keyResult = recalculateProgress(companyId, keyResult);
        }

        // The roll-up runs only after the key result and any calculated value are stored, so the
        // objective reads the final progress and weight.
        objectiveService().updateProgress(companyId, objective, true, false, false);
        publishKrEvents(companyId, loggedInUser, objective, keyResult, ActivityTypeEnum.OKR_KR_CREATED, false, false, true);
        // For a key result without an issue this passes a set holding null; refreshIssueFields
        // drops nulls and then publishes nothing.
        refreshIssueFields(companyId, Collections.singleton(keyResult.getIssueId()), objective.getId());
        publishIssueProperties(companyId, loggedInUser, keyResult.getIssueId(), keyResult.getId());
        return response.setInstance(keyResult);
    }

    @Override
    @Transactional
    public ServiceResponse<KeyResult> addJiraIssues(Long companyId, User loggedInUser, List<KeyResultVo> keyResultVoList) {
        ServiceResponse<KeyResult> response = ServiceResponse.createInstance();
        // Each item goes through add on its own, with its own permission check and validation; the
        // type is forced to Jira issue whatever the form sent.
        for (KeyResultVo keyResultVo : keyResultVoList) {
            keyResultVo.setType(KeyResultsEnum.JIRA_ISSUES.getSelection());
            // The same issue is added to an objective only once.
            if (keyResultVo.getObjective() != null && keyResultVo.getIssueId() != null
                    && Boolean.TRUE.equals(keyResultDao.getIfIssueExists(companyId, keyResultVo.getObjective().getId(), keyResultVo.getIssueId()))) {
                continue;
            }
            ServiceResponse<KeyResult> added = add(companyId, loggedInUser, keyResultVo);
            if (added.hasAnyErrors()) {
                // The first failure ends the loop and its response is returned; no exception is
                // thrown, so key results already added in this call are not rolled back by it.
                return added;
            }
            // The response carries only the last key result added; when every issue was already on
            // its objective it carries no instance and no error.
            response.setInstance(added.getInstance());
        }
        return response;
    }

    @Override
    @Transactional
    public ServiceResponse<KeyResult> update(Long companyId, User loggedInUser, KeyResultVo keyResultVo) {
        ServiceResponse<KeyResult> response = ServiceResponse.createInstance();
        // A form without an id never reaches the DAO and is reported as an invalid key result.
        Optional<KeyResult> krOpt = keyResultVo.getId() == null ? Optional.empty() : keyResultDao.findById(companyId, keyResultVo.getId());
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        KeyResult dbKr = krOpt.get();
        Optional<Objective> objOpt = attachObjective(companyId, dbKr);
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJECTIVE_INVALID_ERROR));
        }
        // Edit permission is checked on the stored key result, which attachObjective has just
        // given its objective with owner, team and sharing.
        if (!OkrPermission.validateEditKRPermissions(dbKr, loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.UPDATE));
        }
        // The objective stays as it is; moveKeyResult is the only way to change it.
        keyResultVo.setObjective(objOpt.get());
        // A form without a type keeps the stored type, and validateForm then applies the rules of
        // that type.
        if (keyResultVo.getType() == null) {
            keyResultVo.setType(dbKr.getType());
        }
        // Values the form leaves out keep their stored state (a check-in is not undone by an edit).
        if (keyResultVo.getCurrentValue() == null) {
            keyResultVo.setCurrentValue(dbKr.getCurrentValue());
        }
        if (keyResultVo.getBehavior() == null) {
            keyResultVo.setBehavior(dbKr.getBehavior());
        }
        validateForm(companyId, keyResultVo, response);
        if (response.hasAnyErrors()) {
            return response;
        }
        if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(keyResultVo.getType()) || KeyResultsEnum.JQL.getSelection().equals(keyResultVo.getType())) {
            // Progress of issue and JQL key results comes from Jira, not from the form.
            keyResultVo.setCurrentValue(dbKr.getCurrentValue());
            keyResultVo.setProgress(dbKr.getProgress());
        } else {
            // Manual metric and to-do key results get progress from the merged values; a
            // calculated one is overwritten by recalculateProgress further down when its value
            // changes.
            keyResultVo.setProgress(progressOf(keyResultVo));
        }
        keyResultVo.setPunchInTime(dbKr.getPunchInTime());
        if (KeyResultsEnum.TO_DO.getSelection().equals(keyResultVo.getType())) {
            keyResultVo.setIssueDetails(todoStatus(keyResultVo).name());
        }
        if (keyResultVo.getProgressCalMode() == null) {
            keyResultVo.setProgressCalMode(dbKr.getProgressCalMode());
        }
        // Mode and formula left out keep the stored ones; the formula holds the id of the progress
        // configuration, see saveProgressCalculation.
        if (keyResultVo.getProgressCalFormula() == null) {
            keyResultVo.setProgressCalFormula(dbKr.getProgressCalFormula());
        }

        KeyResult keyResult = keyResultDao.update(companyId, keyResultVo, ownerConfig());
        // The stored key result is passed so the existing configuration id and the old link state
        // are known, and the configuration is rewritten under its id instead of a second one being
        // added.
        saveProgressCalculation(companyId, keyResultVo, dbKr);
        if (isCalculated(keyResultVo.getProgressCalMode())) {
            keyResult = recalculateProgress(companyId, keyResultDao.findById(companyId, keyResult.getId()).orElse(keyResult));
        }
        // A metric or to-do key result may feed other key results' calculated progress, so those
        // are recomputed before this objective rolls up.
        updateLinkedSources(companyId, keyResult);

        objectiveService().updateProgress(companyId, objOpt.get(), true, false, false);
        publishKrEvents(companyId, loggedInUser, objOpt.get(), keyResult, ActivityTypeEnum.OKR_KR_EDITED, true, false, false);
        // When the linked issue changed, both the old and the new issue have their cached
        // objectives cleared; an unchanged issue is left alone here.
        if (!Objects.equals(dbKr.getIssueId(), keyResult.getIssueId())) {
            refreshIssueFields(companyId, Arrays.asList(dbKr.getIssueId(), keyResult.getIssueId()), objOpt.get().getId());
        }
        publishIssueProperties(companyId, loggedInUser, keyResult.getIssueId(), keyResult.getId());
        return response.setInstance(keyResult);
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long keyResultId) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, keyResultId);
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        KeyResult keyResult = krOpt.get();
        Optional<Objective> objOpt = attachObjective(companyId, keyResult);
        // A key result whose objective cannot be loaded is reported as a permission failure rather
        // than as invalid.
        if (!objOpt.isPresent() || !OkrPermission.validateDeleteKRPermissions(keyResult, loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.DELETE));
        }
        // The issue ids are gathered during removal, since once the actions are deleted they can
        // no longer be read.
        List<Long> issueIds = removeKeyResult(companyId, keyResult);

        objectiveService().updateProgress(companyId, objOpt.get(), true, false, false);
        publishKrEvents(companyId, loggedInUser, objOpt.get(), keyResult, ActivityTypeEnum.OKR_KR_DELETED, false, true, false);
        refreshIssueFields(companyId, issueIds, objOpt.get().getId());
        // Unlike the other writes, this event names the deleted key result together with every
        // issue it or its actions pointed at.
        eventPublisher.publishEvent(new IssuePropertiesEvent(companyId, loggedInUser.getAccountId(), issueIds, null,
                Collections.singletonList(keyResultId), null));
        return response.setInstance(Boolean.TRUE);
    }

    /**
     * Deletes the actions, the progress links and then the key result, the same order the cycle
     * delete uses. Returns the Jira issue ids the key result and its actions pointed at.
     */
    private List<Long> removeKeyResult(Long companyId, KeyResult keyResult) {
        // A set, so an issue that is both the key result's own and one of its actions' is reported
        // once.
        Set<Long> issueIds = new HashSet<>();
        if (keyResult.getIssueId() != null) {
            issueIds.add(keyResult.getIssueId());
        }
        for (KeyResultAction action : Optional.ofNullable(keyResultDao.getActions(companyId, keyResult.getId())).orElse(Collections.emptyList())) {
            if (action.getIssueId() != null) {
                issueIds.add(action.getIssueId());
            }
            keyResultDao.deleteAction(companyId, action);
        }
        // Links are removed for metric and to-do types only; updateLinkedSources likewise follows
        // only these two types as link targets.
        if (KeyResultsEnum.METRIC.getSelection().equals(keyResult.getType()) || KeyResultsEnum.TO_DO.getSelection().equals(keyResult.getType())) {
            keyResultDao.deleteKrLink(companyId, keyResult.getId());
        }
        keyResultDao.delete(companyId, keyResult);
        return new ArrayList<>(issueIds);
    }

    private void validateForm(Long companyId, KeyResultVo vo, ServiceResponse<KeyResult> response) {
        // Errors are collected rather than returned one by one, so one call can report title,
        // weight, dates and values together; callers check hasAnyErrors afterwards.
        if (StringUtils.isBlank(vo.getTitle()) || StringUtils.length(vo.getTitle()) > 255) {
            response.addError(KeyResultVo.UI_PARAM_TITLE, i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
        }
        // An unknown type stops here because every rule below depends on the type; a title error
        // found above is still reported with it.
        if (vo.getType() == null || KeyResultsEnum.getTypeLabel(vo.getType()) == null) {
            response.addError("type", i18n.getText(FIELD_REQUIRED_ERROR));
            return;
        }
        if (vo.getWeightage() == null) {
            // The form is filled in place, so add and update store the default weight chosen here.
            vo.setWeightage(defaultWeight(companyId));
        }
        // Zero is allowed; only a negative weight is rejected.
        if (vo.getWeightage() < 0) {
            response.addError(KeyResultVo.UI_PARAM_WEIGHTAGE, i18n.getText("com.lantetia.apps.okr.weightage.required"));
        }
        if (vo.getStartDate() != null && vo.getDueDate() != null && vo.getStartDate().after(vo.getDueDate())) {
            response.addError(KeyResultVo.UI_PARAM_START_DATE, i18n.getText("com.lantetia.apps.okr.kr.startdate.error"));
        }
        if (KeyResultsEnum.METRIC.getSelection().equals(vo.getType())) {
            if (vo.getBehavior() == null) {
                vo.setBehavior(KeyResultBehaviorEnum.INCREASE_DECREASE.behaviorValue());
            }
            // A maintain metric needs at least one bound: with a minimum of 50 and a target of 40
            // the minimum field is flagged, while a minimum alone or a target alone passes.
            if (KeyResultBehaviorEnum.MAINTAIN.behaviorValue() == vo.getBehavior()) {
                if (vo.getMinTargetValue() == null && vo.getTargetValue() == null) {
                    response.addError(KeyResultVo.UI_PARAM_TARGET_VALUE, i18n.getText(FIELD_REQUIRED_ERROR));
                } else if (vo.getMinTargetValue() != null && vo.getTargetValue() != null && vo.getMinTargetValue() > vo.getTargetValue()) {
                    response.addError(KeyResultVo.UI_PARAM_MIN_TARGET_VALUE, i18n.getText("com.lantetia.apps.okr.kr.min.target.value.error"));
                }
                if (vo.getOriginalValue() == null) {
                    // Maintain metrics get an original value of 0 when none is sent; the other
                    // metric behaviors must send one.
                    vo.setOriginalValue(0d);
                }
            } else {
                if (vo.getOriginalValue() == null) {
                    response.addError(KeyResultVo.UI_PARAM_ORIGINAL_VALUE, i18n.getText(FIELD_REQUIRED_ERROR));
                }
                if (vo.getTargetValue() == null) {
                    response.addError(KeyResultVo.UI_PARAM_TARGET_VALUE, i18n.getText(FIELD_REQUIRED_ERROR));
                }
            }
            if (vo.getCurrentValue() == null) {
                // A metric without a current value starts at its original value, so its progress
                // begins at the start of its range.
                vo.setCurrentValue(vo.getOriginalValue());
            }
        } else if (KeyResultsEnum.TO_DO.getSelection().equals(vo.getType())) {
            // A to-do is a 0-to-1 value: original 0 and target 1 are forced, and punchIn later
            // sets the current value to one of these two ends.
            vo.setOriginalValue(0d);
            vo.setTargetValue(1d);
            if (vo.getCurrentValue() == null) {
                vo.setCurrentValue(0d);
            }
        } else if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(vo.getType()) && vo.getIssueId() == null) {
            // Only the issue id is required; when Jira could not return the issue, setIssueValues
            // already left the current value at 0.
            response.addError(KeyResultVo.UI_PARAM_JIRA_ISSUES_VALIDATIONS, i18n.getText(FIELD_REQUIRED_ERROR));
        }
    }

    private Long defaultWeight(Long companyId) {
        Optional<Setting> setting = settingService.findByKey(companyId, SettingsEnum.DEFAULT_KR_WEIGHT.getSetting());
        // The setting is text; a value of 3.7 is truncated to 3, and a missing or non-numeric
        // setting gives weight 1.
        return setting.map(Setting::getValue).filter(NumberUtils::isCreatable).map(v -> (long) NumberUtils.toDouble(v)).orElse(1L);
    }

    /**
     * Issue key results take title, due date, owner and progress from the Jira issue; the value
     * runs from 0 to 100.
     */
    private void setIssueValues(Long companyId, KeyResultVo vo) {
        // With no issue id no Jira call is made and the key result starts at 0; validateForm then
        // reports the missing issue.
        Issue issue = vo.getIssueId() != null ? jiraService.getIssueById(companyId, vo.getIssueId()) : null;
        vo.setOriginalValue(0d);
        vo.setTargetValue(100d);
        if (issue == null) {
            vo.setCurrentValue(0d);
            return;
        }
        if (StringUtils.isBlank(vo.getTitle())) {
            // Form values win: the issue only fills a blank title, an empty due date and an empty
            // owner.
            vo.setTitle(issue.getKey());
        }
        if (vo.getDueDate() == null) {
            vo.setDueDate(issue.getDueDate());
        }
        if (vo.getOwner() == null && issue.getAssignee() != null) {
            // The assignee becomes owner only when a user with that account id exists in this
            // company; otherwise the owner stays as the form sent it.
            User assignee = userService.findByAccountId(companyId, issue.getAssignee().getAccountId());
            if (assignee != null) {
                vo.setOwner(assignee);
            }
        }
        // No cache is passed, so the issue's progress is computed afresh by the company's epic or
        // non-epic settings.
        vo.setCurrentValue(issueProgress(companyId, issue, null));
    }

    /**
     * Progress percentage as the key result computes it; METRIC needs a behavior, which defaults
     * to increase/decrease.
     */
    private Double progressOf(KeyResult kr) {
        // A metric is let through with a null current value so getProgressPercentage decides for
        // it; any other type without a value counts as 0.
        if (kr.getCurrentValue() == null && !KeyResultsEnum.METRIC.getSelection().equals(kr.getType())) {
            return 0d;
        }
        if (KeyResultsEnum.METRIC.getSelection().equals(kr.getType()) && kr.getBehavior() == null) {
            // The default behavior is written onto the passed key result itself, not just used for
            // this call.
            kr.setBehavior(KeyResultBehaviorEnum.INCREASE_DECREASE.behaviorValue());
        }
        Double progress = kr.getProgressPercentage();
        // A result that is not a finite number is stored as 0.
        return progress == null || progress.isNaN() || progress.isInfinite() ? 0d : progress;
    }

    // ------------------------------------------------------------------ progress calculation

    /**
     * Stores the progress calculation the form carries: AUTOMATIC keeps a JQL configuration whose
     * id goes into the formula, METRIC_KRS and TODO_KRS link other key results and keep their
     * aggregate in a configuration too.
     */
    private void saveProgressCalculation(Long companyId, KeyResultVo vo, KeyResult dbKr) {
        Integer mode = vo.getProgressCalMode();
        KeyResultProgConfig input = vo.getProgCalculation();
        // NumberUtils.toLong returns 0 for a null or non-numeric formula, so 0 means no stored
        // configuration; on add dbKr is null and both old values are empty.
        long oldConfigId = dbKr != null ? NumberUtils.toLong(dbKr.getProgressCalFormula()) : 0L;
        boolean wasLinked = dbKr != null && isLinkedMode(dbKr.getProgressCalMode());
        boolean isLinked = isLinkedMode(mode);
        if (!isCalculated(mode)) {
            // Back to a manual key result: the old calculation and its links are removed.
            if (oldConfigId > 0) {
                // With a stored formula of 12, configuration 12 is deleted and the formula written
                // back as null, so recalculateProgress and findKeyResultDetails no longer find it.
                keyResultDao.deleteKrProgConfig(companyId, oldConfigId);
                KeyResultVo calVo = new KeyResultVo(vo.getId());
                calVo.setProgressCalMode(mode);
                calVo.setProgressCalFormula(null);
                keyResultDao.updateKrProgressCal(companyId, calVo);
            }
            if (wasLinked) {
                keyResultDao.deleteKrLink(companyId, vo.getId());
            }
            return;
        }
        if (input == null) {
            // A calculated mode sent without a configuration leaves the stored configuration and
            // links as they are.
            return;
        }
        KeyResultProgConfigVo configVo = KeyResultProgConfigVo.populate(input, null);
        configVo.setKeyResult(vo);
        configVo.setMetricKrs(input.getMetricKrs());
        // The form sends the aggregate of linked key results in its own field; it replaces the
        // configured aggregate only for the two linked modes, and findKeyResultDetails copies it
        // back the other way when reading.
        if (isLinked && input.getKrAggrFunction() != null) {
            configVo.setAggrFunction(input.getKrAggrFunction());
        }
        KeyResultProgConfig saved;
        // An existing configuration is updated under its old id and given the links it had when
        // the key result was linked; otherwise a new configuration is saved.
        if (oldConfigId > 0) {
            configVo.setId(oldConfigId);
            configVo.setOldMetricKrs(wasLinked ? keyResultDao.getKrLinks(companyId, vo.getId(), new KeyResultConverterConfig()) : null);
            saved = keyResultDao.updateKrProgessConfig(companyId, configVo);
        } else {
            saved = keyResultDao.saveKrProgessConfig(companyId, configVo);
        }
        // Link rows follow the mode: updated when the key result was already linked, added when it
        // becomes linked, removed when it stops. Example: METRIC_KRS to AUTOMATIC drops the links
        // while the configuration keeps its id and now holds what the form sent.
        if (isLinked && input.getMetricKrs() != null) {
            if (wasLinked) {
                keyResultDao.updateMetricKrLink(companyId, vo);
            } else {
                keyResultDao.addKrLink(companyId, vo);
            }
        } else if (wasLinked) {
            keyResultDao.deleteKrLink(companyId, vo.getId());
        }
        KeyResultVo calVo = new KeyResultVo(vo.getId());
        calVo.setProgressCalMode(mode);
        // The formula always ends up naming the saved configuration's id, through an update that
        // touches only mode and formula.
        calVo.setProgressCalFormula(String.valueOf(saved.getId()));
        keyResultDao.updateKrProgressCal(companyId, calVo);
    }

    /**
     * True for the two modes that take progress from other key results instead of a JQL search;
     * null gives false.
     */
    private static boolean isLinkedMode(Integer mode) {
        return KrProgCalModeEnum.METRIC_KRS.getType().equals(mode) || KrProgCalModeEnum.TODO_KRS.getType().equals(mode);
    }

    /**
     * Manual mode, and a mode that was never set (stored as 0), mean the value is entered by hand.
     */
    private static boolean isCalculated(Integer mode) {
        return KrProgCalModeEnum.AUTOMATIC.getType().equals(mode) || isLinkedMode(mode);
    }

    /**
     * Recomputes a key result whose progress is calculated: AUTOMATIC from its JQL
     * configuration, METRIC_KRS and TODO_KRS from the linked key results. Returns the stored key
     * result, updated when its value changed.
     */
    private KeyResult recalculateProgress(Long companyId, KeyResult kr) {
        // Callers tell whether anything changed by reference: every path that changes nothing
        // returns the same kr object, and only a stored update returns a new one, which
        // updateLinkedSources and updateMetricToDoProgress rely on.
        Integer mode = kr.getProgressCalMode();
        if (!isCalculated(mode)) {
            return kr;
        }
        KeyResultProgConfig config = null;
        long configId = NumberUtils.toLong(kr.getProgressCalFormula());
        if (configId > 0) {
            // A zero or non-numeric formula means no configuration; AUTOMATIC then returns
            // unchanged below, while the linked modes still run with a null aggregate.
            config = keyResultDao.findKrProgConfigById(companyId, kr.getId(), configId, new KeyResultProgConfigConverterConfig());
        }
        Integer aggr = config != null ? config.getAggrFunction() : null;
        Double value = null;
        if (KrProgCalModeEnum.AUTOMATIC.getType().equals(mode)) {
            if (config == null || StringUtils.isBlank(config.getJql())) {
                return kr;
            }
            // A failed or empty search yields null from jqlAggregate, and the key result is
            // returned unchanged below.
            value = jqlAggregate(companyId, config, kr.getOwner());
        } else {
            List<KeyResult> linked = keyResultDao.getKrLinks(companyId, kr.getId(), new KeyResultConverterConfig());
            if (CollectionUtils.isEmpty(linked)) {
                return kr;
            }
            if (KrProgCalModeEnum.TODO_KRS.getType().equals(mode)) {
                // A linked key result counts as done once its own progress reaches 100.
                long done = linked.stream().filter(l -> progressOf(l) >= 100d).count();
                // Example: three linked to-dos with one done complete this key result under
                // ANY_ONE_KR_DONE, but need all three under any other aggregate, including none.
                boolean complete = AggregateTypeEnum.ANY_ONE_KR_DONE.getType().equals(aggr) ? done > 0 : done == linked.size();
                value = complete ? kr.getTargetValue() : kr.getOriginalValue();
            } else {
                List<Double> values = linked.stream().map(l -> Optional.ofNullable(l.getCurrentValue()).orElse(0d)).collect(Collectors.toList());
                double sum = values.stream().mapToDouble(Double::doubleValue).sum();
                // Example: linked current values 10, 20 and 30 (a missing value counts as 0) give
                // 20 for AVERAGE, 3 for COUNT and 60 for SUM or no aggregate; the list is
                // non-empty here, so AVERAGE never divides by zero.
                value = AggregateTypeEnum.AVERAGE.getType().equals(aggr) ? sum / values.size()
                        : AggregateTypeEnum.COUNT.getType().equals(aggr) ? (double) values.size() : sum;
            }
        }
        // An equal value writes nothing and keeps the same reference, which tells callers that no
        // update happened.
        if (value == null || value.equals(kr.getCurrentValue())) {
            return kr;
        }
        KeyResultVo vo = KeyResultVo.populate(kr);
        vo.setCurrentValue(value);
        vo.setProgress(progressOf(vo));
        if (KeyResultsEnum.TO_DO.getSelection().equals(kr.getType())) {
            vo.setIssueDetails(todoStatus(vo).name());
        }
        // Progress and, for to-dos, the status are derived from the new value before the single
        // update.
        return keyResultDao.update(companyId, vo, ownerConfig());
    }

    /**
     * COUNT counts the issues the JQL finds; SUM and AVERAGE add up the configured numeric field
     * of those issues.
     */
    private Double jqlAggregate(Long companyId, KeyResultProgConfig config, User user) {
        List<Issue> issues;
        try {
            // Any failure of the search is logged and turned into null, which recalculateProgress
            // treats as no new value.
            issues = jiraService.getIssuesByJql(companyId, config.getJql(), user);
        } catch (Exception e) {
            logger.error("Error in running the jql of key result progress calculation", e);
            return null;
        }
        if (issues == null) {
            return null;
        }
        // COUNT, or no field configured, gives the number of issues found; no issues gives 0.
        if (AggregateTypeEnum.COUNT.getType().equals(config.getAggrFunction()) || StringUtils.isBlank(config.getField())) {
            return (double) issues.size();
        }
        // Asked once for the whole list, since the field is the same for every issue.
        boolean custom = jiraService.checkIssueFieldIsCustom(companyId, config.getField());
        double sum = 0;
        for (Issue issue : issues) {
            // A custom field value that is missing or not numeric adds 0; a system field value is
            // added as returned.
            sum += custom ? toDouble(jiraService.getCustomFieldValue(companyId, issue.getId(), config.getField()), 0d)
                    : jiraService.getSystemFieldValue(companyId, issue.getId(), config.getField());
        }
        if (AggregateTypeEnum.AVERAGE.getType().equals(config.getAggrFunction())) {
            // Example: field values 3 and 5 give 8 for SUM and 4 for AVERAGE; an empty result
            // gives 0 either way.
            return issues.isEmpty() ? 0d : sum / issues.size();
        }
        return sum;
    }

    /**
     * A key result whose value changed also changes the key results that link it for their own
     * progress; those are recomputed and their objectives rolled up.
     */
    private void updateLinkedSources(Long companyId, KeyResult kr) {
        // Only metric and to-do key results are followed as link targets; other types return
        // without a lookup.
        if (!KeyResultsEnum.METRIC.getSelection().equals(kr.getType()) && !KeyResultsEnum.TO_DO.getSelection().equals(kr.getType())) {
            return;
        }
        KeyResultConverterConfig config = new KeyResultConverterConfig();
        for (KeyResultLink link : Optional.ofNullable(keyResultDao.getParentLinks(companyId, kr.getId(), config)).orElse(Collections.emptyList())) {
            // Deleted links and links without a source are skipped.
            if (link.getSourceKeyResult() == null || Boolean.TRUE.equals(link.getIsDeleted())) {
                continue;
            }
            // The source is loaded fresh rather than taken from the link, so recalculateProgress
            // reads its stored mode and formula.
            Optional<KeyResult> source = keyResultDao.findById(companyId, link.getSourceKeyResult().getId());
            if (source.isPresent()) {
                KeyResult updated = recalculateProgress(companyId, source.get());
                // A different reference means recalculateProgress stored a new value; only then is
                // the source's objective rolled up.
                if (updated != source.get()) {
                    rollUp(companyId, Collections.singleton(updated.getObjective().getId()));
                }
            }
        }
    }

    /**
     * Recomputes the progress of the given objectives from their key results; updateProgress loads
     * each objective itself (and skips one that is gone), so only the id is passed.
     */
    private void rollUp(Long companyId, Set<Long> objectiveIds) {
        for (Long objectiveId : objectiveIds) {
            objectiveService().updateProgress(companyId, new ObjectiveVo(objectiveId, companyId), false, false, false);
        }
    }

    // ------------------------------------------------------------------ lookups

    @Override
    public List<KeyResult> getJiraIssues(Long companyId, User loggedInUser, Long objectiveId) {
        // A user without access gets an empty list, not an error.
        if (!loggedInUser.hasAccess()) {
            return Collections.emptyList();
        }
        return keyResultDao.getJiraIssues(companyId, objectiveId);
    }

    @Override
    public Optional<KeyResult> findById(Long companyId, Long keyResultId) {
        return keyResultDao.findById(companyId, keyResultId);
    }

    @Override
    public ServiceResponse<KeyResult> findById(Long companyId, User loggedInUser, Long keyResultId, boolean includeDeleted) {
        ServiceResponse<KeyResult> response = ServiceResponse.createInstance();
        KeyResultConverterConfig config = ownerConfig();
        config.setObjectiveConverterConfig(new ObjectiveConverterConfig());
        // With includeDeleted the lookup goes through findByIds with its last flag set to true;
        // otherwise the ordinary findById is used.
        Optional<KeyResult> krOpt = includeDeleted
                ? keyResultDao.findByIds(companyId, Collections.singleton(keyResultId), config, true).stream().findFirst()
                : keyResultDao.findById(companyId, keyResultId);
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        KeyResult kr = krOpt.get();
        Optional<Objective> objOpt = attachObjective(companyId, kr);
        // Viewing is allowed when the user may view the objective; the same objective-level check
        // guards most reads in this service.
        if (!objOpt.isPresent() || !OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(VIEW_PERMISSION_ERROR));
        }
        // The returned key result carries the edit, delete, check-in, reminder and action flags
        // computed for this user.
        kr.setAction(buildUIAction(kr, loggedInUser));
        return response.setInstance(kr);
    }

    @Override
    public Integer getKrMaxIndexNumber(Long companyId, Long objectiveId) {
        return keyResultDao.getKrMaxIndexNumber(companyId, objectiveId);
    }

    @Override
    public List<KeyResult> getKeyResults(Long companyId, Long objectiveId) {
        return keyResultDao.getKeyResults(companyId, objectiveId);
    }

    @Override
    public List<KeyResult> getIssueContainedKeyResults(Long companyId, Long issueId, KeyResultConverterConfig converterConfig) {
        return keyResultDao.getIssueContainedKeyResults(companyId, issueId, converterConfig);
    }

    @Override
    public List<KeyResult> getIssueContainedKeyResults(Long companyId, String issueKey, KeyResultConverterConfig keyResultConverterConfig) {
        return keyResultDao.getIssueContainedKeyResults(companyId, issueKey, keyResultConverterConfig);
    }

    @Override
    public List<KeyResultAction> getIssueContainedKeyResultActions(Long companyId, Long issueId, KeyResultActionConverterConfig actionConverterConfig) {
        return keyResultDao.getIssueContainedKeyResultActions(companyId, issueId, actionConverterConfig);
    }

    @Override
    public List<KeyResultAction> getIssueContainedKeyResultActions(Long companyId, String issueKey, KeyResultActionConverterConfig keyResultActionConverterConfig) {
        return keyResultDao.getIssueContainedKeyResultActions(companyId, issueKey, keyResultActionConverterConfig);
    }

    @Override
    public ServiceResponse<KeyResult> findKeyResultDetails(Long companyId, Long keyResultId, User loggedInUser, KeyResultConverterConfig converterConfig) {
        ServiceResponse<KeyResult> response = ServiceResponse.createInstance();
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, keyResultId);
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        KeyResult kr = krOpt.get();
        // A caller's objective config, when given, is completed in place with the owner and
        // sharing configs that the view check reads.
        ObjectiveConverterConfig objConfig = converterConfig.getObjectiveConverterConfig() != null ? converterConfig.getObjectiveConverterConfig() : permissionObjectiveConfig();
        if (objConfig.getSharedUsersConverterConfig() == null) {
            objConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        }
        if (objConfig.getSharedTeamsConverterConfig() == null) {
            objConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
        }
        if (objConfig.getOwnerConverterConfig() == null) {
            objConfig.setOwnerConverterConfig(new UserConverterConfig());
        }
        Optional<Objective> objOpt = objectiveDao.findById(companyId, kr.getObjective().getId(), objConfig);
        if (!objOpt.isPresent() || !OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService)) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.view.obj.permission.error"));
        }
        kr.setObjective(objOpt.get());
        // Actions are loaded only when the caller asked for them, and the count is taken from that
        // same list.
        if (converterConfig.getActionConverterConfig() != null) {
            List<KeyResultAction> actions = keyResultDao.getActions(companyId, kr.getId());
            kr.setChildren(actions);
            kr.setActionCount((long) actions.size());
        }
        if (converterConfig.getCreatedByUserConverterConfig() != null && kr.getCreatedBy() != null) {
            kr.setCreatedByUser(userService.findByAccountId(companyId, kr.getCreatedBy()));
        }
        if (converterConfig.getModifiedByUserConverterConfig() != null && kr.getModifiedBy() != null) {
            kr.setModifiedByUser(userService.findByAccountId(companyId, kr.getModifiedBy()));
        }
        // Watchers come from WatcherService looked up at call time; isMeWatching is true when any
        // watcher's user has the logged-in user's id.
        if (converterConfig.getWatcherConverterConfig() != null) {
            WatcherService watcherService = BeanCreator.getBean(WatcherService.class);
            List<Watcher> watchers = watcherService.findByEntityIdAndType(companyId, kr.getId(), Constants.WATCHER_TYPE_KR,
                    converterConfig.getWatcherConverterConfig());
            kr.setWatcher(new HashSet<>(Optional.ofNullable(watchers).orElse(Collections.emptyList())));
            kr.setIsMeWatching(Optional.ofNullable(watchers).orElse(Collections.emptyList()).stream()
                    .anyMatch(w -> w.getUser() != null && loggedInUser.getId().equals(w.getUser().getId())));
        }
        if (isCalculated(kr.getProgressCalMode())) {
            long configId = NumberUtils.toLong(kr.getProgressCalFormula());
            KeyResultProgConfig config = configId > 0 ? keyResultDao.findKrProgConfigById(companyId, kr.getId(), configId, new KeyResultProgConfigConverterConfig()) : null;
            // For the linked modes the stored aggregate is copied into the field the form uses and
            // the linked key results are attached, mirroring how saveProgressCalculation reads
            // them.
            if (config != null && isLinkedMode(kr.getProgressCalMode())) {
                config.setKrAggrFunction(config.getAggrFunction());
                config.setMetricKrs(keyResultDao.getKrLinks(companyId, kr.getId(), ownerConfig()));
            }
            kr.setProgCalculation(config);
        }
        // Parent key results are the sources of non-deleted links to this one, the same set
        // updateLinkedSources recomputes; they are filled whatever the caller's config asks for.
        kr.setLinkedParentKrs(keyResultDao.getParentLinks(companyId, kr.getId(), new KeyResultConverterConfig()).stream()
                .filter(l -> !Boolean.TRUE.equals(l.getIsDeleted())).map(KeyResultLink::getSourceKeyResult).collect(Collectors.toList()));
        if (converterConfig.getUiActionConverterConfig() != null) {
            kr.setAction(buildUIAction(kr, loggedInUser));
        }
        return response.setInstance(kr);
    }

    @Override
    public List<KeyResultAction> getActions(Long companyId, Long keyResultId) {
        return keyResultDao.getActions(companyId, keyResultId);
    }

    @Override
    public Page<ObjectiveComment> getKeyResultComments(Long companyId, User loggedInUser, PageRequest pageRequest,
            CommentFilter commentFilter, ObjectiveCommentConverterConfig commentConverterConfig) {
        // The first argument is the company id: KeyResultResource passes it there, and the key
        // result id travels in the filter.
        if (!loggedInUser.hasAccess()) {
            return new PageImpl<>(Collections.emptyList(), pageRequest, 0);
        }
        // The DAO narrows the comments with a view filter built for this user through the user and
        // team services.
        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        return objectiveDao.getComments(companyId, pageRequest, commentFilter, loggedInUser, vpf, commentConverterConfig);
    }

    @Override
    public List<KeyResult> getAllJqlKeyResult(Long companyId) {
        KeyResultConverterConfig config = ownerConfig();
        config.setObjectiveConverterConfig(new ObjectiveConverterConfig());
        return keyResultDao.getAllJqlKeyResult(companyId, config);
    }

    @Override
    public Page<KeyResult> findAll(Long companyId, List<Long> typeIds, boolean includeDeleted,
            KeyResultConverterConfig keyResultConverterConfig, Pageable pageable) {
        return keyResultDao.findAll(companyId, typeIds, includeDeleted, keyResultConverterConfig, pageable);
    }

    @Override
    public List<KeyResult> getAllByIssueId(Long companyId, List<Long> issueIds) {
        if (CollectionUtils.isEmpty(issueIds)) {
            return Collections.emptyList();
        }
        KeyResultConverterConfig config = ownerConfig();
        config.setObjectiveConverterConfig(new ObjectiveConverterConfig());
        return keyResultDao.getAllByIssueId(companyId, issueIds, config);
    }

    @Override
    public List<KeyResult> findKrListForLinkAsAnAction(Long companyId, User loggedInUser, Long objectiveId, Long issueId) {
        // KeyResultResource passes the objective id and the issue id here.
        List<Long> typeIds = actionTypes(companyId);
        // When settings enable neither metric nor to-do actions, no key result may take an action
        // and the result is empty.
        if (typeIds.isEmpty() || !loggedInUser.hasAccess()) {
            return Collections.emptyList();
        }
        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        return keyResultDao.findKrListForLinkAsAnAction(companyId, objectiveId, typeIds, issueId, loggedInUser, vpf);
    }

    @Override
    public Page<KeyResult> findKrListByIssueAction(Long companyId, User loggedInUser, Long issueId, Pageable pageable) {
        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        // Both metric and to-do types are searched here regardless of the settings that
        // actionTypes reads.
        return keyResultDao.findKrListByIssueAction(companyId,
                Arrays.asList(KeyResultsEnum.METRIC.getSelection(), KeyResultsEnum.TO_DO.getSelection()), issueId, loggedInUser, vpf, pageable);
    }

    /**
     * Key result types that may carry issue actions, as the company settings allow.
     */
    private List<Long> actionTypes(Long companyId) {
        List<Long> typeIds = new ArrayList<>();
        if (isSettingOn(companyId, SettingsEnum.LINK_ISSUE_ACTION_METRIC)) {
            typeIds.add(KeyResultsEnum.METRIC.getSelection());
        }
        if (isSettingOn(companyId, SettingsEnum.LINK_ISSUE_ACTION_TODO)) {
            typeIds.add(KeyResultsEnum.TO_DO.getSelection());
        }
        return typeIds;
    }

    private boolean isSettingOn(Long companyId, SettingsEnum setting) {
        // Boolean.parseBoolean reads true in any letter case as true and every other value, or a
        // missing setting, as false.
        return settingService.findByKey(companyId, setting.getSetting()).map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
    }

    @Override
    public Long getDashboardKrCount(Long companyId, User loggedInUser) {
        if (!loggedInUser.hasAccess()) {
            return 0L;
        }
        return keyResultDao.getDashboardKrCount(companyId);
    }

    @Override
    public List<KeyResult> searchKrPicker(Long companyId, User loggedInUser, KeyResultFilter krFilter) {
        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        // The picker shows at most the first 20 matches, ordered by title.
        PageRequest req = PageRequest.of(0, 20, Sort.by(Sort.Direction.ASC, "title"));
        return keyResultDao.search(companyId, loggedInUser, krFilter, req, vpf).getContent();
    }

    @Override
    public Map<Long, List<KeyResultAction>> getBulkActions(Long companyId, Set<Long> krIds) {
        if (CollectionUtils.isEmpty(krIds)) {
            return Collections.emptyMap();
        }
        return keyResultDao.getBulkActions(companyId, krIds);
    }

    @Override
    public Page<KeyResult> getObjKeyResults(Long companyId, Long objectiveId, User loggedInUser, KeyResultFilter krFilter, PageRequest pageRequest) {
        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        return keyResultDao.search(companyId, loggedInUser, krFilter, pageRequest, vpf);
    }

    @Override
    public UIAction getUIAction(Long companyId, User loggedInUser, Long krId) {
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, krId);
        // A missing key result or objective gives the empty UIAction that init().build() makes.
        if (!krOpt.isPresent() || !attachObjective(companyId, krOpt.get()).isPresent()) {
            return UIAction.init().build();
        }
        return buildUIAction(krOpt.get(), loggedInUser);
    }

    private UIAction buildUIAction(KeyResult kr, User loggedInUser) {
        return UIAction.init()
                .canEdit(OkrPermission.validateEditKRPermissions(kr, loggedInUser, userService, teamService))
                .canDelete(OkrPermission.validateDeleteKRPermissions(kr, loggedInUser, userService, teamService))
                .canPunchIn(OkrPermission.validatePunchInKRPermissions(kr, loggedInUser, userService, teamService))
                .canManageReminder(OkrPermission.validateManageKrReminderPermissions(kr, loggedInUser, userService, teamService))
                .canAddOrDeleteAction(OkrPermission.validateAddDeleteKRActionPermissions(kr, loggedInUser, userService, teamService))
                .build();
    }

    @Override
    public List<CustomField> getKrCustomFields(Long companyId, Boolean isAdd, Boolean enabled, Long keyResultId, CustomFieldConverterConfig converterConfig) {
        // KeyResultResource passes the add/edit flag second and Boolean.TRUE (active only) third.
        int showOn = Boolean.TRUE.equals(isAdd) ? CustomFieldShowOnEnum.ADD_KR.value() : CustomFieldShowOnEnum.EDIT_KR.value();
        // Every custom field is read in one page of Integer.MAX_VALUE and filtered here in memory.
        Page<CustomField> page = customFieldService.findAll(companyId, PageRequest.of(0, Integer.MAX_VALUE), enabled, null, keyResultId, converterConfig);
        // applicableTo and showOn are bit sets: a field is kept when applicableTo shares a bit
        // with the key result flag and showOn shares a bit with the chosen form flag; a null in
        // either drops it.
        return page.getContent().stream()
                .filter(cf -> cf.getApplicableTo() != null && (cf.getApplicableTo() & CustomFieldApplicableToEnum.KEY_RESULT.value()) != 0)
                .filter(cf -> cf.getShowOn() != null && (cf.getShowOn() & showOn) != 0)
                .collect(Collectors.toList());
    }

    @Override
    public Page<KeyResult> getLinkedKeyResults(Long companyId, User loggedInUser, Long keyResultId, Pageable pageable) {
        // Without view access, or when the key result is gone, an empty page is returned rather
        // than an error.
        if (!canViewKeyResult(companyId, loggedInUser, keyResultId)) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }
        KeyResultConverterConfig config = ownerConfig();
        config.setObjectiveConverterConfig(new ObjectiveConverterConfig());
        return keyResultDao.getLinkedKeyResults(companyId, keyResultId, pageable, config);
    }

    /** Whether the key result exists and the user may view its objective. */
    private boolean canViewKeyResult(Long companyId, User loggedInUser, Long keyResultId) {
        return keyResultDao.findById(companyId, keyResultId)
                .flatMap(kr -> attachObjective(companyId, kr))
                .filter(o -> OkrPermission.hasViewObjectiveAccess(o, loggedInUser, userService, teamService)).isPresent();
    }

    @Override
    public Page<KeyResult> getParentLinkedKeyResults(Long companyId, User loggedInUser, Long keyResultId, Pageable pageable) {
        if (!canViewKeyResult(companyId, loggedInUser, keyResultId)) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }
        KeyResultConverterConfig config = ownerConfig();
        config.setObjectiveConverterConfig(new ObjectiveConverterConfig());
        return keyResultDao.getParentLinkedKeyResults(companyId, keyResultId, pageable, config);
    }

    @Override
    public List<Long> findLinkedActionIssueIdsByCycle(Long companyId, Long cycleId) {
        return keyResultDao.findLinkedActionIssueIdsByCycle(companyId, cycleId);
    }

    @Override
    public List<Long> findLinkedIssueIdsByCycle(Long companyId, Long cycleId) {
        return keyResultDao.findLinkedIssueIdsByCycle(companyId, cycleId);
    }

    @Override
    public Page<Long> findLinkedActionIssueIdsByObjectiveIds(Long companyId, List<Long> objIds, Pageable pageable) {
        return keyResultDao.findLinkedActionIssueIdsByObjectiveIds(companyId, objIds, pageable);
    }

    @Override
    public Page<Long> findLinkedIssueIdsByObjectiveIds(Long companyId, List<Long> objIds, Pageable pageable) {
        return keyResultDao.findLinkedIssueIdsByObjectiveIds(companyId, objIds, pageable);
    }

    // ------------------------------------------------------------------ check-in, confidence, weights, order

    @Override
    @Transactional
    public ServiceResponse<Boolean> punchIn(Long companyId, User loggedInUser, Long keyResultId, Long objectiveId, Long krType,
            Boolean viewableAll, String comment, String users, Boolean currentToDoValue, Double currentMetricValue, Double score) {
        // Callers pass, in order: key result type, "viewable by all", comment, the ids of the users
        // the comment is shared with, the to-do value, the metric value and the confidence score.
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, keyResultId);
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        KeyResult kr = krOpt.get();
        Optional<Objective> objOpt = attachObjective(companyId, kr);
        // A null user is rejected here as well, since the permission check and the comment both
        // read it.
        if (!objOpt.isPresent() || loggedInUser == null
                || !OkrPermission.validatePunchInKRPermissions(kr, loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.PUNCH_IN));
        }
        KeyResultVo vo = KeyResultVo.populate(kr);
        if (KeyResultsEnum.TO_DO.getSelection().equals(kr.getType())) {
            // A to-do is set to its target when marked done and to its original value otherwise,
            // so null counts as not done.
            vo.setCurrentValue(Boolean.TRUE.equals(currentToDoValue) ? kr.getTargetValue() : kr.getOriginalValue());
        } else if (KeyResultsEnum.METRIC.getSelection().equals(kr.getType())) {
            if (currentMetricValue == null) {
                // A metric check-in must carry a value; without it nothing is saved and no comment
                // is added.
                return response.addError(ObjectiveCommentVo.UI_PARAM_CURRENT_METRIC, i18n.getText(FIELD_REQUIRED_ERROR));
            }
            vo.setCurrentValue(currentMetricValue);
        }
        // Issue and JQL key results keep their stored value and progress; a check-in on them
        // records time, confidence and comment only.
        if (KeyResultsEnum.METRIC.getSelection().equals(kr.getType()) || KeyResultsEnum.TO_DO.getSelection().equals(kr.getType())) {
            vo.setProgress(progressOf(vo));
        }
        // A null score leaves the stored confidence score as it was, and the objective's
        // confidence is then not recomputed below.
        if (score != null) {
            vo.setConfScore(score);
        }
        // The check-in time is set before the to-do status is derived, so a to-do not yet done
        // becomes IN_PROGRESS.
        vo.setPunchInTime(new Date());
        if (KeyResultsEnum.TO_DO.getSelection().equals(kr.getType())) {
            vo.setIssueDetails(todoStatus(vo).name());
        }
        if (StringUtils.isNotBlank(comment)) {
            ObjectiveCommentVo commentVo = new ObjectiveCommentVo();
            commentVo.setComment(comment);
            commentVo.setKeyResult(new KeyResultVo(kr.getId()));
            commentVo.setObjective(new ObjectiveVo(objOpt.get().getId(), companyId));
            commentVo.setEvent(ObjectiveCommentEventEnum.PUNCH_IN.getId());
            commentVo.setKrType(kr.getType());
            commentVo.setUser(loggedInUser);
            // Sharing follows viewableAll: false with user ids shares with those users, false
            // without ids shares with the owner only, and true or null shares with all users.
            if (Boolean.FALSE.equals(viewableAll) && StringUtils.isNotBlank(users)) {
                commentVo.setSharedWith(SharedWithOptsEnum.SELECT_USERS.getId());
                Set<UserVo> sharedUsers = new HashSet<>();
                for (Long userId : StringSplitter.splitToLongList(users)) {
                    sharedUsers.add(new UserVo(userId));
                }
                commentVo.setSharedUsers(sharedUsers);
            } else if (Boolean.FALSE.equals(viewableAll)) {
                commentVo.setSharedWith(SharedWithOptsEnum.OWNER.getId());
            } else {
                commentVo.setSharedWith(SharedWithOptsEnum.ALL_USERS.getId());
            }
            ServiceResponse<ObjectiveComment> commentResponse = objectiveService().addObjectiveComment(companyId, loggedInUser, commentVo,
                    Boolean.TRUE, false, false, true);
            if (commentResponse.hasAnyErrors()) {
                response.addErrors(commentResponse.getErrors());
                response.addErrorMessages(commentResponse.getErrorMessages());
                return response;
            }
        }

        // The key result is saved only once its comment was accepted.
        KeyResult updated = keyResultDao.update(companyId, vo, ownerConfig());
        // A checked-in value may feed other key results' calculated progress, so those are
        // recomputed before this objective is rolled up.
        updateLinkedSources(companyId, updated);
        objectiveService().updateProgress(companyId, objOpt.get(), true, true, true);
        if (score != null) {
            // Only a check-in that carries a score changes the objective's confidence status and
            // score.
            objectiveService().updateConfStatusAndScore(companyId, objOpt.get(), true);
        }
        publishKrEvents(companyId, loggedInUser, objOpt.get(), updated, ActivityTypeEnum.OKR_KR_PUNCH_IN, true, false, false);
        return response.setInstance(Boolean.TRUE);
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> refreshProgress(Long companyId, User loggedInUser, Long keyResultId) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, keyResultId);
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        KeyResult kr = krOpt.get();
        Optional<Objective> objOpt = attachObjective(companyId, kr);
        if (!objOpt.isPresent() || !OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(VIEW_PERMISSION_ERROR));
        }
        // The stored progress is brought back in line with its source: the Jira issue, the JQL,
        // the progress calculation or the key result's own values.
        if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())) {
            // Fresh maps are passed because only this one key result is refreshed; nothing is
            // shared with other calls.
            updateIssueKrProgress(companyId, Collections.singletonList(kr), new HashMap<>(), new HashMap<>(), true);
        } else if (KeyResultsEnum.JQL.getSelection().equals(kr.getType())) {
            refreshJqlProgress(companyId, kr, new HashMap<>());
        } else if (isCalculated(kr.getProgressCalMode())) {
            updateMetricToDoProgress(companyId, kr, true);
        } else {
            Double progress = progressOf(kr);
            // A manual key result is written only when its derived progress differs from the
            // stored one.
            if (!progress.equals(kr.getProgress())) {
                KeyResultVo vo = KeyResultVo.populate(kr);
                vo.setProgress(progress);
                keyResultDao.update(companyId, vo, ownerConfig());
            }
        }
        // The objective is rolled up whether or not anything changed above.
        objectiveService().updateProgress(companyId, objOpt.get(), false, false, false);
        return response.setInstance(Boolean.TRUE);
    }

    /**
     * Same rule as OkrUpgrade012: done is COMPLETED, checked in is IN_PROGRESS, else PENDING.
     */
    private TodoStatusEnum todoStatus(KeyResult kr) {
        // Example: progress 100 is COMPLETED even without a check-in; progress 50 is IN_PROGRESS
        // once checked in and PENDING before.
        if (progressOf(kr) >= 100d) {
            return TodoStatusEnum.COMPLETED;
        }
        return kr.getPunchInTime() != null ? TodoStatusEnum.IN_PROGRESS : TodoStatusEnum.PENDING;
    }

    @Override
    @Transactional
    public void updateToDoStatus(Long companyId, Long keyResultId, TodoStatusEnum status) {
        // The to-do status is kept in the issue details column of to-do key results.
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, keyResultId);
        // An unknown key result or a null status changes nothing.
        if (krOpt.isPresent() && status != null) {
            KeyResultVo vo = KeyResultVo.populate(krOpt.get());
            vo.setIssueDetails(status.name());
            keyResultDao.update(companyId, vo, ownerConfig());
        }
    }

    @Override
    @Transactional
    public ServiceResponse<KeyResult> updateConfidenceScore(Long companyId, User loggedInUser, KeyResultVo keyResultVo) {
        ServiceResponse<KeyResult> response = ServiceResponse.createInstance();
        Optional<KeyResult> krOpt = keyResultVo.getId() == null ? Optional.empty() : keyResultDao.findById(companyId, keyResultVo.getId());
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        KeyResult kr = krOpt.get();
        Optional<Objective> objOpt = attachObjective(companyId, kr);
        if (!objOpt.isPresent() || !OkrPermission.validatePunchInKRPermissions(kr, loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.UPDATE));
        }
        KeyResultVo vo = KeyResultVo.populate(kr);
        // The score is copied as sent, null included, while the status is copied only when sent.
        vo.setConfScore(keyResultVo.getConfScore());
        if (keyResultVo.getConfStatus() != null) {
            vo.setConfStatus(keyResultVo.getConfStatus());
        }
        KeyResult updated = keyResultDao.update(companyId, vo, ownerConfig());
        objectiveService().updateConfStatusAndScore(companyId, objOpt.get(), true);
        return response.setInstance(updated);
    }

    @Override
    @Transactional
    public void updateKrsConfStatusAndScore(Long companyId, Long objectiveId, Integer confStatus, Double conScore) {
        // Every key result of the objective gets the same status and score, replacing their own.
        for (KeyResult kr : keyResultDao.getKeyResults(companyId, objectiveId)) {
            KeyResultVo vo = KeyResultVo.populate(kr);
            vo.setConfStatus(confStatus);
            vo.setConfScore(conScore);
            keyResultDao.update(companyId, vo, ownerConfig());
        }
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> updateKrSequence(Long companyId, User loggedInUser, Long objectiveId, List<KeyResultVo> keyResultVos) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<Objective> objOpt = findObjective(companyId, objectiveId);
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJECTIVE_INVALID_ERROR));
        }
        // Reordering counts as editing the objective, not its key results.
        if (!OkrPermission.validateEditObjectivePermissions(objOpt.get(), loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.UPDATE));
        }
        List<KeyResult> oldKrs = keyResultDao.getKeyResults(companyId, objectiveId);
        Set<Long> ownIds = oldKrs.stream().map(KeyResult::getId).collect(Collectors.toSet());
        int index = 0;
        for (KeyResultVo vo : Optional.ofNullable(keyResultVos).orElse(Collections.emptyList())) {
            // Only key results of this objective are renumbered, in the order given.
            if (vo.getId() != null && ownIds.contains(vo.getId())) {
                KeyResultVo seqVo = new KeyResultVo(vo.getId());
                seqVo.setIndexNumber(index++);
                keyResultDao.updateKrSequence(companyId, seqVo);
            }
        }
        // The order before and after is read from the DAO so the history can record both.
        keyResultDao.logKRSequenceHistoy(companyId, objectiveId, oldKrs, keyResultDao.getKeyResults(companyId, objectiveId));
        return response.setInstance(Boolean.TRUE);
    }

    @Override
    @Transactional
    public ServiceResponse<KeyResult> updateKrWeight(Long companyId, User loggedInUser, KeyResultVo keyResultVo) {
        ServiceResponse<KeyResult> response = ServiceResponse.createInstance();
        Optional<KeyResult> krOpt = keyResultVo.getId() == null ? Optional.empty() : keyResultDao.findById(companyId, keyResultVo.getId());
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        KeyResult kr = krOpt.get();
        Optional<Objective> objOpt = attachObjective(companyId, kr);
        if (!objOpt.isPresent() || !OkrPermission.validateEditKRPermissions(kr, loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.UPDATE));
        }
        // Unlike validateForm, a missing weight is an error here rather than replaced by the
        // default.
        if (keyResultVo.getWeightage() == null || keyResultVo.getWeightage() < 0) {
            return response.addError(KeyResultVo.UI_PARAM_WEIGHTAGE, i18n.getText("com.lantetia.apps.okr.weightage.required"));
        }
        KeyResult updated = keyResultDao.updateKrWeightage(companyId, keyResultVo);
        // The objective's progress is a weighted average of its key results.
        objectiveService().updateProgress(companyId, objOpt.get(), true, false, false);
        return response.setInstance(updated);
    }

    // ------------------------------------------------------------------ actions

    @Override
    @Transactional
    public ServiceResponse<List<KeyResultAction>> addJiraIssueActions(Long companyId, User loggedInUser, Long krId, List<KeyResultActionVo> keyResultActionVos) {
        ServiceResponse<List<KeyResultAction>> response = ServiceResponse.createInstance();
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, krId);
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        KeyResult kr = krOpt.get();
        Optional<Objective> objOpt = attachObjective(companyId, kr);
        if (!objOpt.isPresent() || !OkrPermission.validateAddDeleteKRActionPermissions(kr, loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.ADD));
        }
        // Issues already attached as actions are skipped, and each issue added joins the same set,
        // so an id repeated in the request is added once.
        Set<Long> existing = keyResultDao.getActions(companyId, krId).stream().map(KeyResultAction::getIssueId).collect(Collectors.toSet());
        List<KeyResultAction> added = new ArrayList<>();
        List<Long> issueIds = new ArrayList<>();
        KeyResultActionConverterConfig config = actionConfig();
        for (KeyResultActionVo vo : keyResultActionVos) {
            if (vo.getIssueId() == null || existing.contains(vo.getIssueId())) {
                continue;
            }
            Issue issue = jiraService.getIssueById(companyId, vo.getIssueId());
            vo.setKeyResult(kr);
            vo.setType(KeyResultActionTypeEnum.JIRA_ISSUES.getType());
            vo.setIsDeleted(Boolean.FALSE);
            // An issue Jira cannot return is still attached, only without title, due date, owner
            // or progress.
            if (issue != null) {
                vo.setTitle(issue.getKey());
                vo.setDueDate(issue.getDueDate());
                User assignee = issue.getAssignee() != null ? userService.findByAccountId(companyId, issue.getAssignee().getAccountId()) : null;
                if (assignee != null) {
                    vo.setOwner(assignee);
                }
                vo.setProgress(issueProgress(companyId, issue, null));
            }
            KeyResultAction action = keyResultDao.addAction(companyId, vo, config);
            added.add(action);
            existing.add(vo.getIssueId());
            issueIds.add(vo.getIssueId());
            // One activity entry is published per action, while a single IssuePropertiesEvent
            // after the loop covers all added issues.
            publishActivity(companyId, loggedInUser, objOpt.get().getId(), action.getId(), ActivityTypeEnum.OKR_KR_ACTION_CREATED);
        }
        if (!issueIds.isEmpty()) {
            eventPublisher.publishEvent(new IssuePropertiesEvent(companyId, loggedInUser.getAccountId(), issueIds, null, null, null));
        }
        return response.setInstance(added);
    }

    @Override
    @Transactional
    public KeyResultAction updateAction(Long companyId, KeyResultActionVo keyResultActionVo) {
        return keyResultDao.updateAction(companyId, keyResultActionVo);
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> deleteAction(Long companyId, User loggedInUser, Long keyResultActionId) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        KeyResultActionConverterConfig config = actionConfig();
        // The action is loaded with its key result so the permission check can reach the key
        // result and its objective.
        KeyResultAction action = keyResultDao.findActionById(companyId, keyResultActionId, config);
        if (action == null || action.getKeyResult() == null) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.kr.action.invalid"));
        }
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, action.getKeyResult().getId());
        Optional<Objective> objOpt = krOpt.isPresent() ? attachObjective(companyId, krOpt.get()) : Optional.empty();
        // objOpt is empty whenever the key result is missing, so krOpt.get() runs only when it is
        // present.
        if (!objOpt.isPresent() || !OkrPermission.validateAddDeleteKRActionPermissions(krOpt.get(), loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.DELETE));
        }
        keyResultDao.deleteAction(companyId, action);
        publishActivity(companyId, loggedInUser, objOpt.get().getId(), action.getId(), ActivityTypeEnum.OKR_KR_ACTION_DELETED);
        if (action.getIssueId() != null) {
            eventPublisher.publishEvent(new IssuePropertiesEvent(companyId, loggedInUser.getAccountId(),
                    Collections.singletonList(action.getIssueId()), null, null, null));
        }
        return response.setInstance(Boolean.TRUE);
    }

    @Override
    @Transactional
    public void deleteAction(Long companyId, Long keyResultActionId) {
        // IssueEventHandler passes the id of an action whose Jira issue was deleted.
        KeyResultAction action = keyResultDao.findActionById(companyId, keyResultActionId, new KeyResultActionConverterConfig());
        // A missing action is ignored; no permission check or event applies on this path.
        if (action != null) {
            keyResultDao.deleteAction(companyId, action);
        }
    }

    @Override
    @Transactional
    public void deleteIssueKr(Long companyId, Long krId) {
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, krId);
        if (krOpt.isPresent()) {
            // Same removal as delete, but with no permission check, notification, activity entry
            // or issue-property event.
            List<Long> issueIds = removeKeyResult(companyId, krOpt.get());
            // The objective id comes from the key result loaded before removal, so the roll-up can
            // run after its row is gone.
            rollUp(companyId, Collections.singleton(krOpt.get().getObjective().getId()));
            refreshIssueFields(companyId, issueIds, krOpt.get().getObjective().getId());
        }
    }

    @Override
    @Transactional
    public void updateIssueKr(Long companyId, KeyResultVo keyResultVo, KeyResultConverterConfig converterConfig, boolean isMultipleProjectAvail) {
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, keyResultVo.getId());
        if (!krOpt.isPresent()) {
            return;
        }
        // The stored objective replaces whatever the form carries, so this path cannot move a key
        // result.
        keyResultVo.setObjective(krOpt.get().getObjective());
        // The caller's converter config is used for the update instead of ownerConfig.
        keyResultDao.update(companyId, keyResultVo, converterConfig);
        rollUp(companyId, Collections.singleton(krOpt.get().getObjective().getId()));
    }

    // ------------------------------------------------------------------ JQL

    @Override
    @Transactional
    public ServiceResponse<KeyResult> addJqlKeyResult(Long companyId, User loggedInUser, Long objectiveId, String title, String jql, Long weightage) {
        // KeyResultResource passes the title, then the JQL ("searchKey"), then the weight.
        ServiceResponse<KeyResult> response = ServiceResponse.createInstance();
        // The JQL is checked with Jira before the objective or permission; those checks happen
        // inside add.
        if (!isValidJql(companyId, jql)) {
            return response.addError("jql", i18n.getText(JQL_INVALID_ERROR));
        }
        KeyResultVo vo = new KeyResultVo();
        vo.setObjective(new ObjectiveVo(objectiveId, companyId));
        vo.setTitle(title);
        vo.setType(KeyResultsEnum.JQL.getSelection());
        // For a JQL key result the issue details column holds the query itself, which
        // refreshJqlProgress runs.
        vo.setIssueDetails(jql);
        vo.setWeightage(weightage);
        // The creator becomes owner, and refreshJqlProgress passes the owner along with each
        // search.
        vo.setOwner(loggedInUser);
        vo.setOriginalValue(0d);
        vo.setTargetValue(100d);
        // The key result starts at 0 of 100 and gets its real value from the refresh below once it
        // is stored.
        vo.setCurrentValue(0d);
        response = add(companyId, loggedInUser, vo);
        if (!response.hasAnyErrors()) {
            // The refresh runs only after a successful add, and its result replaces the added
            // instance in the response.
            response.setInstance(refreshJqlProgress(companyId, response.getInstance(), new HashMap<>()));
        }
        return response;
    }

    @Override
    @Transactional
    public ServiceResponse<KeyResultAction> addJqlAction(Long companyId, User loggedInUser, Long keyResultId, String title, String jql) {
        ServiceResponse<KeyResultAction> response = ServiceResponse.createInstance();
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, keyResultId);
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        Optional<Objective> objOpt = attachObjective(companyId, krOpt.get());
        if (!objOpt.isPresent() || !OkrPermission.validateAddDeleteKRActionPermissions(krOpt.get(), loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.ADD));
        }
        if (StringUtils.isBlank(title)) {
            return response.addError(KeyResultVo.UI_PARAM_TITLE, i18n.getText(FIELD_REQUIRED_ERROR));
        }
        if (!isValidJql(companyId, jql)) {
            return response.addError("jql", i18n.getText(JQL_INVALID_ERROR));
        }
        KeyResultActionVo vo = new KeyResultActionVo();
        vo.setKeyResult(krOpt.get());
        vo.setTitle(title);
        // Like JQL key results, JQL actions keep the query in their issue details.
        vo.setIssueDetails(jql);
        vo.setType(KeyResultActionTypeEnum.JQL.getType());
        vo.setIsDeleted(Boolean.FALSE);
        vo.setOwner(loggedInUser);
        KeyResultActionConverterConfig config = actionConfig();
        KeyResultAction action = keyResultDao.addAction(companyId, vo, config);
        publishActivity(companyId, loggedInUser, objOpt.get().getId(), action.getId(), ActivityTypeEnum.OKR_KR_ACTION_CREATED);
        return response.setInstance(action);
    }

    private boolean isValidJql(Long companyId, String jql) {
        if (StringUtils.isBlank(jql)) {
            return false;
        }
        Map<String, String> result = jiraService.validateJql(companyId, jql);
        // Valid only when Jira's answer has a valid entry that reads true; a null answer or a
        // missing entry means invalid.
        return result != null && Boolean.parseBoolean(result.get("valid"));
    }

    @Override
    @Transactional
    public ServiceResponse<KeyResult> refreshJql(Long companyId, User loggedInUser, Long krId) {
        ServiceResponse<KeyResult> response = ServiceResponse.createInstance();
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, krId);
        // Only JQL key results can be refreshed here; any other type is reported as invalid.
        if (!krOpt.isPresent() || !KeyResultsEnum.JQL.getSelection().equals(krOpt.get().getType())) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        Optional<Objective> objOpt = attachObjective(companyId, krOpt.get());
        if (!objOpt.isPresent() || !OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(VIEW_PERMISSION_ERROR));
        }
        return response.setInstance(refreshJqlProgress(companyId, krOpt.get(), new HashMap<>()));
    }

    @Override
    @Transactional
    public void updateJqlKrProgress(Long companyId, KeyResult keyResult, Map<Long, Double> krProgressMap, boolean isMultipleProjectAvail) {
        refreshJqlProgress(companyId, keyResult, krProgressMap);
    }

    /**
     * A JQL key result's progress is the average progress of the issues its JQL finds (run as the
     * key result owner); issueProgressMap caches issue progress across key results of one run.
     */
    private KeyResult refreshJqlProgress(Long companyId, KeyResult kr, Map<Long, Double> issueProgressMap) {
        // Without a stored query there is nothing to run, so the key result is returned unchanged.
        if (StringUtils.isBlank(kr.getIssueDetails())) {
            return kr;
        }
        List<Issue> issues;
        try {
            issues = jiraService.getIssuesByJql(companyId, kr.getIssueDetails(), kr.getOwner());
        } catch (Exception e) {
            logger.error("Error in running the jql of key result {}", kr.getId(), e);
            // On a failed search the stored value stays and no roll-up runs.
            return kr;
        }
        double total = 0;
        int count = 0;
        // A null issue list counts as no issues, giving progress 0.
        for (Issue issue : Optional.ofNullable(issues).orElse(Collections.emptyList())) {
            if (issue != null) {
                total += issueProgress(companyId, issue, issueProgressMap);
                count++;
            }
        }
        // Example: three issues at 100, 100 and 50 give 250 / 3 = 83.333, stored as 83.33; no
        // issues gives 0.
        double progress = round(count == 0 ? 0d : total / count);
        // Nothing is written when both the stored progress and the current value already equal the
        // result, so repeated runs cause no updates or roll-ups.
        if (kr.getProgress() != null && kr.getProgress() == progress && Double.valueOf(progress).equals(kr.getCurrentValue())) {
            return kr;
        }
        KeyResultVo vo = KeyResultVo.populate(kr);
        // For JQL key results the current value and the progress are the same percentage.
        vo.setCurrentValue(progress);
        vo.setProgress(progress);
        KeyResult updated = keyResultDao.update(companyId, vo, ownerConfig());
        rollUp(companyId, Collections.singleton(kr.getObjective().getId()));
        return updated;
    }

    // ------------------------------------------------------------------ issue progress

    @Override
    public double calculateEpicIssueProgress(Long companyId, Issue issue) {
        IssueProgressSettingsVo settings = progressSettings(companyId, true);
        // Order of sources: the epic's own issues when that setting is on and any exist, then
        // sub-tasks when on and any exist, then the epic itself.
        if (settings.getLinkedIssues() != null && settings.getLinkedIssues().isEnabled()) {
            List<Issue> epicIssues = jiraService.getEpicContainedIssuesForNexGenOrClassicProjects(companyId, issue);
            if (CollectionUtils.isNotEmpty(epicIssues)) {
                // The linked-issue setting decides the weights and how each child's own progress
                // is read.
                return weightedProgress(companyId, epicIssues, settings.getLinkedIssues());
            }
        }
        if (settings.getSubTasks().isEnabled()) {
            List<Issue> subTasks = subTasks(companyId, issue);
            if (CollectionUtils.isNotEmpty(subTasks)) {
                return weightedProgress(companyId, subTasks, settings.getSubTasks());
            }
        }
        return selfProgress(companyId, issue, settings.getSelf());
    }

    @Override
    public double calculateIssueProgress(Long companyId, Issue issue) {
        // A non-epic has no linked-issue step: its sub-tasks when enabled and present, else the
        // issue itself.
        IssueProgressSettingsVo settings = progressSettings(companyId, false);
        if (settings.getSubTasks().isEnabled()) {
            List<Issue> subTasks = subTasks(companyId, issue);
            if (CollectionUtils.isNotEmpty(subTasks)) {
                return weightedProgress(companyId, subTasks, settings.getSubTasks());
            }
        }
        return selfProgress(companyId, issue, settings.getSelf());
    }

    private double issueProgress(Long companyId, Issue issue, Map<Long, Double> cache) {
        // A cached value is returned without any Jira call; callers share one map across key
        // results so an issue is computed once per run.
        if (cache != null && issue.getId() != null && cache.containsKey(issue.getId())) {
            return cache.get(issue.getId());
        }
        // An issue without a type is treated as not an epic.
        boolean isEpic = issue.getIssueType() != null && issue.getIssueType().isEpic();
        double progress = isEpic ? calculateEpicIssueProgress(companyId, issue) : calculateIssueProgress(companyId, issue);
        if (cache != null && issue.getId() != null) {
            cache.put(issue.getId(), progress);
        }
        return progress;
    }

    private List<Issue> subTasks(Long companyId, Issue issue) {
        // An issue without a project id counts as not next-gen.
        boolean nextGen = issue.getProjectId() != null && jiraService.isNextGenProject(companyId, issue.getProjectId());
        return jiraService.getSubTasksForNextGenOrClassicProjects(companyId, issue, nextGen);
    }

    /**
     * The company's epic or non-epic progress settings, normalised; absent settings mean
     * resolution-based progress of the issue itself.
     */
    private IssueProgressSettingsVo progressSettings(Long companyId, boolean isEpic) {
        SettingsEnum key = isEpic ? SettingsEnum.PROGRESS_CALCULATION_EPIC : SettingsEnum.PROGRESS_CALCULATION_NON_EPIC;
        IssueProgressSettingsVo settings = settingService.findByKey(companyId, key.getSetting()).map(Setting::getValue)
                .filter(StringUtils::isNotBlank).map(v -> CustomObjectMapper.getObject(v, IssueProgressSettingsVo.class)).orElse(null);
        if (settings == null) {
            settings = new IssueProgressSettingsVo();
        }
        settings.correctSettings(isEpic);
        return settings;
    }

    /**
     * Weighted average of the issues' own progress: equal weights, or the weight custom field
     * with the configured default when an issue has no value.
     */
    private double weightedProgress(Long companyId, List<Issue> issues, ProgressCalcSetting setting) {
        double weightSum = 0;
        double total = 0;
        for (Issue issue : issues) {
            if (issue == null) {
                continue;
            }
            double weight = 1d;
            // A custom weight is used only when the weight type is the custom field and a field id
            // above 0 is set; an issue with no numeric value in that field takes the configured
            // default weight.
            if (ProgressCalcSetting.WEIGHTAGE_TYPE_CUSTOM_FIELD == setting.getWeightageType() && setting.getWeightageCustomFldId() > 0) {
                weight = toDouble(jiraService.getCustomFieldValue(companyId, issue.getId(), CUSTOM_FIELD_PREFIX + setting.getWeightageCustomFldId()),
                        setting.getDefaultWeightage());
            }
            weightSum += weight;
            // Each child's own progress counts, not its children's: selfProgress reads only the
            // field or the resolution.
            total += weight * selfProgress(companyId, issue, setting);
        }
        // Example: weights 2 and 1 with progress 100 and 0 give 200 / 3, stored as 66.67; a total
        // weight of 0 or less gives 0.
        return weightSum <= 0 ? 0d : round(total / weightSum);
    }

    /**
     * Resolution-based progress is 100 for a resolved issue and 0 otherwise; custom-field progress
     * reads the number from the field, kept within 0 and 100.
     */
    private double selfProgress(Long companyId, Issue issue, ProgressCalcSetting setting) {
        if (setting != null && ProgressCalcSetting.PROGRESS_TYPE_CUSTOM_FIELD == setting.getProgressType() && setting.getProgressCustomFldId() > 0) {
            double value = toDouble(jiraService.getCustomFieldValue(companyId, issue.getId(), CUSTOM_FIELD_PREFIX + setting.getProgressCustomFldId()), 0d);
            // Example: a field value of 120 counts as 100, -5 as 0, and a missing or text value as
            // 0.
            return round(Math.max(0d, Math.min(100d, value)));
        }
        // Without a custom progress field, only whether the issue has a resolution counts.
        return issue.getResolution() != null ? 100d : 0d;
    }

    private static double toDouble(Object value, double defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // Any value is read through its string form: 12.5 or the text 12.5 give 12.5, while n/a
        // gives the default.
        String text = String.valueOf(value);
        return NumberUtils.isCreatable(text) ? NumberUtils.toDouble(text) : defaultValue;
    }

    private static double round(double value) {
        // BigDecimal.valueOf uses the double's decimal string, so 66.66666666666667 becomes 66.67
        // and 0.125 becomes 0.13.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    @Transactional
    public void updateIssueKrProgress(Long companyId, List<KeyResult> keyResults, Map<Long, Double> krProgressMap,
            Map<Long, Issue> krLinkableIssueMap, boolean isMultipleProjectAvail) {
        // krProgressMap caches progress per issue id and krLinkableIssueMap the issues, both across
        // the pages of one job run.
        Set<Long> objectiveIds = new HashSet<>();
        for (KeyResult kr : Optional.ofNullable(keyResults).orElse(Collections.emptyList())) {
            // Key results without an issue are skipped.
            if (kr.getIssueId() == null) {
                continue;
            }
            Issue issue = krLinkableIssueMap.containsKey(kr.getIssueId()) ? krLinkableIssueMap.get(kr.getIssueId())
                    : jiraService.getIssueById(companyId, kr.getIssueId());
            // A missing issue is cached as null too, so another key result on the same issue does
            // not ask Jira again within the run.
            krLinkableIssueMap.put(kr.getIssueId(), issue);
            if (issue == null) {
                continue;
            }
            double progress = issueProgress(companyId, issue, krProgressMap);
            // Only changed key results are written and only their objectives collected; the set
            // makes each objective roll up once.
            if (kr.getProgress() == null || kr.getProgress() != progress) {
                KeyResultVo vo = KeyResultVo.populate(kr);
                vo.setCurrentValue(progress);
                vo.setProgress(progress);
                keyResultDao.update(companyId, vo, ownerConfig());
                objectiveIds.add(kr.getObjective().getId());
            }
        }
        // The roll-up runs once after the loop; an empty set does nothing.
        rollUp(companyId, objectiveIds);
    }

    // ------------------------------------------------------------------ metric progress jobs

    @Override
    @Transactional
    public void updateMetricToDoProgress(Long companyId, KeyResult keyResult, boolean isMultipleProjectAvail) {
        KeyResult updated = recalculateProgress(companyId, keyResult);
        // A new reference means the value was stored; then the key results fed by this one are
        // recomputed and its objective rolled up, while an unchanged key result triggers nothing.
        if (updated != keyResult) {
            updateLinkedSources(companyId, updated);
            rollUp(companyId, Collections.singleton(keyResult.getObjective().getId()));
        }
    }

    @Override
    @Transactional
    public void updateAllMetricProgress(Long companyId, String timeZone) {
        // OkrJqlUpdateJob passes a time zone here (null for the whole instance). Metric key results
        // with an automatic JQL calculation that are running today are recomputed.
        Date today = new Date();
        List<Long> closedStatuses = Arrays.asList(ObjectiveStatusEnum.CLOSED.getStatus(), ObjectiveStatusEnum.ABANDONED.getStatus(),
                ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());
        KeyResultConverterConfig config = ownerConfig();
        config.setObjectiveConverterConfig(new ObjectiveConverterConfig());
        // Today is passed for both date arguments, and objectives that are closed, abandoned or
        // carried forward are excluded.
        List<KeyResult> krs = keyResultDao.getProgUpdateKeyResults(companyId, KeyResultsEnum.METRIC.getSelection(), closedStatuses, today, today, config);
        for (KeyResult kr : Optional.ofNullable(krs).orElse(Collections.emptyList())) {
            try {
                // Each key result is handled on its own: an error is logged and the loop goes on
                // with the next.
                updateMetricToDoProgress(companyId, kr, true);
            } catch (Exception e) {
                logger.error("Error in updating metric progress of key result {}", kr.getId(), e);
            }
        }
    }

    // ------------------------------------------------------------------ configuration, reminders

    @Override
    @Transactional
    public ServiceResponse<Boolean> saveKeyResultConfiguration(Long companyId, User loggedInUser, KeyResultConfigurationVo vo) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        if (!OkrPermission.hasManageSettings(loggedInUser)) {
            return response.addErrorMessage(i18n.getText(MSG_MANAGE_PERMISSION_ERROR));
        }
        if (vo == null) {
            return response.addErrorMessage(i18n.getText(FIELD_REQUIRED_ERROR));
        }
        // Insertion order is kept, so the settings list is built in this order.
        Map<SettingsEnum, Object> values = new LinkedHashMap<>();
        values.put(SettingsEnum.KR_ENABLED, vo.getEnableKr());
        values.put(SettingsEnum.METRIC_KR_ENABLED, vo.getEnableMetricKr());
        values.put(SettingsEnum.LINK_ISSUE_ACTION_METRIC, vo.getMetricAction());
        values.put(SettingsEnum.TO_DO_KR_ENABLED, vo.getEnableToDoKr());
        values.put(SettingsEnum.LINK_ISSUE_ACTION_TODO, vo.getTodoAction());
        values.put(SettingsEnum.ISSUE_AS_KR_ENABLED, vo.getEnableIssueAsKr());
        values.put(SettingsEnum.PROGRESS_CALCULATION_EPIC, vo.getEpic());
        values.put(SettingsEnum.PROGRESS_CALCULATION_NON_EPIC, vo.getNonEpic());
        values.put(SettingsEnum.JQL_CRON_EXPRESSION, vo.getCronExpression());
        List<Setting> settings = new ArrayList<>();
        for (Map.Entry<SettingsEnum, Object> entry : values.entrySet()) {
            // Only the values the form sends are saved.
            if (entry.getValue() != null) {
                // Values are stored as strings: a Boolean flag is saved as true or false, which
                // isSettingOn reads back with Boolean.parseBoolean.
                settings.add(new SettingVo(companyId, entry.getKey().getSetting(), String.valueOf(entry.getValue())));
            }
        }
        ServiceResponse<Map<String, String>> saved = settingService.updateSettings(companyId, settings);
        // When saving fails the setting errors are passed on and no job is rescheduled.
        if (saved.hasAnyErrors()) {
            response.addErrors(saved.getErrors());
            response.addErrorMessages(saved.getErrorMessages());
            return response;
        }
        if (StringUtils.isNotBlank(vo.getCronExpression())) {
            // The JQL progress job runs on this cron, so it is scheduled again.
            BeanCreator.getBean(OkrJqlUpdateService.class).createTimeZoneBasedJobs();
        }
        return response.setInstance(Boolean.TRUE);
    }

    @Override
    @Transactional
    public ServiceResponse<KeyResult> saveKrReminder(Long companyId, User loggedInUser, KeyResultVo keyResultVo) {
        ServiceResponse<KeyResult> response = ServiceResponse.createInstance();
        Optional<KeyResult> krOpt = keyResultVo.getId() == null ? Optional.empty() : keyResultDao.findById(companyId, keyResultVo.getId());
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        KeyResult kr = krOpt.get();
        Optional<Objective> objOpt = attachObjective(companyId, kr);
        if (!objOpt.isPresent() || !OkrPermission.validateManageKrReminderPermissions(kr, loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.UPDATE));
        }
        Long frequency = Optional.ofNullable(keyResultVo.getReminderFrequency()).orElse(OkrReminderFrequencyEnum.NONE.getId());
        // An unknown frequency id is rejected; a missing one means NONE.
        if (OkrReminderFrequencyEnum.getEnumById(frequency) == null) {
            return response.addError("reminderFrequency", i18n.getText(FIELD_REQUIRED_ERROR));
        }
        // A real cadence needs a date to count from; NONE is saved with or without one.
        if (!OkrReminderFrequencyEnum.NONE.getId().equals(frequency) && keyResultVo.getReminderDate() == null) {
            return response.addError(KeyResultVo.UI_PARAM_REMINDER_DATE, i18n.getText(FIELD_REQUIRED_ERROR));
        }
        KeyResultVo vo = KeyResultVo.populate(kr);
        // Only date and frequency come from the form; everything else is the stored key result.
        vo.setReminderDate(keyResultVo.getReminderDate());
        vo.setReminderFrequency(frequency);
        return response.setInstance(keyResultDao.update(companyId, vo, ownerConfig()));
    }

    @Override
    @Transactional
    public KeyResult setKrNextReminder(Long companyId, KeyResultVo keyResultVo) {
        // The stored frequency id is resolved to the enum, which supplies the calendar field and
        // amount of each step.
        OkrReminderFrequencyEnum frequency = OkrReminderFrequencyEnum.getEnumById(keyResultVo.getReminderFrequency());
        // With no cadence or no date the form object is returned as it is and nothing is stored.
        if (frequency == null || frequency == OkrReminderFrequencyEnum.NONE || keyResultVo.getReminderDate() == null) {
            return keyResultVo;
        }
        // The next reminder is the first date after today on the key result's cadence.
        Calendar next = Calendar.getInstance();
        next.setTime(keyResultVo.getReminderDate());
        Date now = new Date();
        // The date advances by whole steps until it is after now, so a date equal to now also
        // moves. Example: with a seven-day step and a date ten days past it moves twice, to four
        // days ahead.
        while (!next.getTime().after(now)) {
            next.add(frequency.getField(), frequency.getValue());
        }
        keyResultVo.setReminderDate(next.getTime());
        return keyResultDao.update(companyId, keyResultVo, ownerConfig());
    }

    // ------------------------------------------------------------------ move, tree, tracking

    @Override
    @Transactional
    public ServiceResponse<KeyResult> moveKeyResult(Long companyId, User loggedInUser, Long keyResultId, ObjectiveVo objectiveVo) {
        ServiceResponse<KeyResult> response = ServiceResponse.createInstance();
        if (objectiveVo == null || objectiveVo.getId() == null) {
            return response.addError(KeyResultVo.UI_PARAM_OBJECTIVE_VALIDATIONS, i18n.getText(FIELD_REQUIRED_ERROR));
        }
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, keyResultId);
        if (!krOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(KR_INVALID_ERROR));
        }
        KeyResult kr = krOpt.get();
        Optional<Objective> sourceOpt = attachObjective(companyId, kr);
        Optional<Objective> targetOpt = findObjective(companyId, objectiveVo.getId());
        // Moving a key result to its own objective is rejected as an invalid objective.
        if (!sourceOpt.isPresent() || !targetOpt.isPresent() || sourceOpt.get().getId().equals(targetOpt.get().getId())) {
            return response.addErrorMessage(i18n.getText(OBJECTIVE_INVALID_ERROR));
        }
        // Both sides are checked: edit rights on the key result and create rights on the target
        // objective.
        if (!OkrPermission.validateEditKRPermissions(kr, loggedInUser, userService, teamService)
                || !OkrPermission.validateCreateKRPermissions(targetOpt.get(), loggedInUser, userService, teamService)) {
            return response.addErrorMessage(permissionError(ActionsEnum.MOVE));
        }
        Long targetId = targetOpt.get().getId();
        Long count = keyResultDao.getKeyResultCount(companyId, targetId);
        KeyResultVo moveVo = new KeyResultVo(keyResultId, new ObjectiveVo(targetId, companyId));
        // Placed after the target's last key result, by the same rule as add.
        moveVo.setIndexNumber(count == null || count == 0 ? 0 : keyResultDao.getKrMaxIndexNumber(companyId, targetId) + 1);
        KeyResult moved = keyResultDao.moveKeyResult(companyId, moveVo, ownerConfig());
        customFieldService.updateKrCfByTargetObj(companyId, keyResultId, targetId);

        // The key results left behind are renumbered without gaps.
        int index = 0;
        // Example: source indexes 0, 2 and 3 left after a move become 0, 1 and 2 in the order
        // getKeyResults returns them; rows already at their position are not written.
        for (KeyResult rest : keyResultDao.getKeyResults(companyId, sourceOpt.get().getId())) {
            if (rest.getIndexNumber() == null || rest.getIndexNumber() != index) {
                KeyResultVo seqVo = new KeyResultVo(rest.getId());
                seqVo.setIndexNumber(index);
                keyResultDao.updateKrSequence(companyId, seqVo);
            }
            index++;
        }

        // Both objectives lose or gain the key result's weight and progress, so both are rolled
        // up.
        objectiveService().updateProgress(companyId, sourceOpt.get(), true, false, false);
        objectiveService().updateProgress(companyId, targetOpt.get(), true, false, false);
        // One event per side: false marks the objective the key result left, true the one it
        // joined.
        eventPublisher.publishEvent(new MoveKrEvent(sourceOpt.get(), moved, false, loggedInUser.getId(), EventEnum.MOVE_KEY_RESULT.getId(), companyId));
        eventPublisher.publishEvent(new MoveKrEvent(targetOpt.get(), moved, true, loggedInUser.getId(), EventEnum.MOVE_KEY_RESULT.getId(), companyId));
        publishActivity(companyId, loggedInUser, targetId, keyResultId, ActivityTypeEnum.OKR_KR_MOVED);
        publishIssueProperties(companyId, loggedInUser, moved.getIssueId(), keyResultId);
        // The issue's cached objectives change on both sides, so both objective ids are named.
        refreshIssueFields(companyId, Collections.singleton(moved.getIssueId()), sourceOpt.get().getId(), targetId);
        return response.setInstance(moved);
    }

    @Override
    public Map<String, Object> getAlignmentTree(Long companyId, User loggedInUser, Long krId) {
        Map<String, Object> result = new LinkedHashMap<>();
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, krId);
        if (!krOpt.isPresent()) {
            // No key result or no view access yields an empty map, not an error.
            return result;
        }
        KeyResult kr = krOpt.get();
        Optional<Objective> objOpt = attachObjective(companyId, kr);
        if (!objOpt.isPresent() || !OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService)) {
            return result;
        }
        // The objective's alignment tree, with the key result and the key results linked to it
        // for progress: those it feeds (parents) and those that feed it (children).
        result.putAll(objectiveService().getAlignmentTree(companyId, loggedInUser, objOpt.get().getId()));
        // The key result is put after the objective's tree is copied in, so it replaces any
        // element entry the tree already had.
        result.put("element", kr);
        result.put("parentKeyResults", keyResultDao.getParentLinks(companyId, krId, ownerConfig()).stream()
                .map(KeyResultLink::getSourceKeyResult).collect(Collectors.toList()));
        result.put("childKeyResults", keyResultDao.getKrLinks(companyId, krId, ownerConfig()));
        return result;
    }

    @Override
    public OkrProgressTrackResponse getProgressTrackData(Long companyId, User loggedInUser, Long krId) {
        OkrProgressTrackResponse result = OkrProgressTrackResponse.createInstance();
        Optional<KeyResult> krOpt = keyResultDao.findById(companyId, krId);
        if (!krOpt.isPresent()) {
            return result;
        }
        KeyResult kr = krOpt.get();
        Optional<Objective> objOpt = attachObjective(companyId, kr);
        if (!objOpt.isPresent() || !OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService)) {
            return result;
        }
        // Dates the key result lacks fall back to its objective's, as add does when storing.
        Date start = kr.getStartDate() != null ? kr.getStartDate() : objOpt.get().getStartDate();
        Date due = kr.getDueDate() != null ? kr.getDueDate() : objOpt.get().getDueDate();

        // Each recorded progress change of the key result is one point of the chart.
        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        // All history rows are fetched in one page of Integer.MAX_VALUE, filtered to this key
        // result and to what the user may view.
        Page<ObjectiveHistory> history = objectiveDao.getHistory(companyId, PageRequest.of(0, Integer.MAX_VALUE),
                HistoryFilter.init().keyResultId(krId).build(), loggedInUser, vpf, new ObjectiveHistoryConverterConfig());
        Common.setOkrProgressTrackResponse(history, start, due, result, kr);
        // The actual value is the stored progress, or 0 when none is stored.
        result.setActual(Optional.ofNullable(kr.getProgress()).orElse(0d));
        return result;
    }

    // ------------------------------------------------------------------ helpers

    private ObjectiveConverterConfig permissionObjectiveConfig() {
        // Each call builds fresh configs, so a caller may fill or change the result without
        // affecting other calls.
        ObjectiveConverterConfig config = new ObjectiveConverterConfig();
        config.setSharedUsersConverterConfig(new UserConverterConfig());
        config.setSharedTeamsConverterConfig(new TeamConverterConfig());
        config.setOwnerConverterConfig(new UserConverterConfig());
        config.setTeamConverterConfig(new TeamConverterConfig());
        return config;
    }

    private Optional<Objective> findObjective(Long companyId, Long objectiveId) {
        // A null id gives empty without touching the DAO.
        return objectiveId == null ? Optional.empty() : objectiveDao.findById(companyId, objectiveId, permissionObjectiveConfig());
    }

    /**
     * Loads the key result's objective with what the permission checks read (owner, team and
     * sharing) and sets it on the key result.
     */
    private Optional<Objective> attachObjective(Long companyId, KeyResult kr) {
        Optional<Objective> objOpt = kr.getObjective() == null ? Optional.empty() : findObjective(companyId, kr.getObjective().getId());
        // The key result's objective is replaced only when found; when empty it keeps what it had.
        objOpt.ifPresent(kr::setObjective);
        return objOpt;
    }

    private static KeyResultConverterConfig ownerConfig() {
        KeyResultConverterConfig config = new KeyResultConverterConfig();
        config.setOwnerConverterConfig(new UserConverterConfig());
        // the DAO's history rows name the key result's objective
        config.setObjectiveConverterConfig(new ObjectiveConverterConfig());
        return config;
    }

    private static KeyResultActionConverterConfig actionConfig() {
        KeyResultActionConverterConfig config = new KeyResultActionConverterConfig();
        // Carries a key result config; deleteAction reads the action's key result after loading
        // with it.
        config.setKeyResultConverterConfig(new KeyResultConverterConfig());
        return config;
    }

    private String permissionError(ActionsEnum action) {
        // The action's name is itself a message key, translated first and then inserted into the
        // permission message.
        return i18n.getText(KR_PERMISSION_ERROR, new Object[] { i18n.getText(action.getName()) });
    }

    /**
     * Notification to the objective's owner and shared users, and the OKR activity entry.
     */
    private void publishKrEvents(Long companyId, User loggedInUser, Objective objective, KeyResult kr, ActivityTypeEnum activity,
            boolean isEdit, boolean isDeleted, boolean isCreated) {
        ObjectiveVo source = ObjectiveVo.populate(objective);
        // The notification's objective carries only this key result as its child, and the same
        // event id serves create, edit, check-in and delete, told apart by the three flags.
        source.setChildren(new ArrayList<>(Collections.singletonList(kr)));
        eventPublisher.publishEvent(new OkrNotificationEvent(source, loggedInUser.getId(), EventEnum.KR_EDITED.getId(), isEdit, isDeleted,
                isCreated, companyId));
        publishActivity(companyId, loggedInUser, objective.getId(), kr.getId(), activity);
    }

    private void publishActivity(Long companyId, User loggedInUser, Long objectiveId, Long childId, ActivityTypeEnum activity) {
        // Activity is recorded against the objective, with the key result or action id as the
        // child.
        ActivityVo activityVo = new ActivityVo(companyId, loggedInUser.getId(), objectiveId, EntityTypeEnum.OKR.getType(), childId, activity.getType());
        apEventPublisher.publishEvent(new ActivityEvent(activityVo));
    }

    /**
     * Clears the cached objectives of the Jira issues a key result linked or let go, and has Jira
     * reindex the issues linked to the objectives, as the objective writes do.
     */
    private void refreshIssueFields(Long companyId, Collection<Long> issueIds, Long... objectiveIds) {
        // Nulls are dropped first, so calls for key results without an issue do nothing.
        Set<Long> issues = issueIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (!issues.isEmpty()) {
            objectiveDao.invalidateIssueObjCache(issues);
            // The objectives are reindexed only when at least one issue was named.
            eventPublisher.publishEvent(new OkrCustomFieldEvent(companyId, Arrays.asList(objectiveIds)));
        }
    }

    private void publishIssueProperties(Long companyId, User loggedInUser, Long issueId, Long krId) {
        // A null list, not a list holding null, is sent when there is no issue; the key result id
        // is always sent.
        eventPublisher.publishEvent(new IssuePropertiesEvent(companyId, loggedInUser.getAccountId(),
                issueId != null ? Collections.singletonList(issueId) : null, null, Collections.singletonList(krId), null));
    }

    // ------------------------------------------------------------------ no caller

    @Override
    public Long getKeyResultCount(Long companyId, Long objectiveId) {
        throw new UnsupportedOperationException("getKeyResultCount has no caller");
    }

    @Override
    public KeyResultAction findActionById(Long companyId, Long keyResultActionId, KeyResultActionConverterConfig keyResultActionConverterConfig) {
        throw new UnsupportedOperationException("findActionById has no caller");
    }

    @Override
    public List<KeyResult> findKrReminderList(Date reminderDate, List<Long> companyIds, List<Long> userIds, List<Long> krIds,
            List<Long> objIds, KeyResultConverterConfig krConverterConfig) {
        throw new UnsupportedOperationException("findKrReminderList has no caller");
    }

    @Override
    public void updateIssueDueDateOwner(Long companyId, Long issueId, Date dueDate, User assignee) {
        throw new UnsupportedOperationException("updateIssueDueDateOwner has no caller");
    }

    @Override
    public List<ObjectiveGrade> getGrades(Long companyId, Long cycleId, Long teamId, Long userId, Long passcode) {
        throw new UnsupportedOperationException("getGrades has no caller");
    }

    @Override
    public List<KeyResult> findByIds(Long companyId, Set<Long> krIds, KeyResultConverterConfig convertConfig) {
        throw new UnsupportedOperationException("findByIds has no caller");
    }

    @Override
    public double getWeightageFieldValue(Issue issue, Long companyId, double weight, boolean companyDefault) {
        throw new UnsupportedOperationException("getWeightageFieldValue has no caller");
    }

    @Override
    public double getProgressFieldValue(Issue issue, Long companyId, Double objectiveProgress) {
        throw new UnsupportedOperationException("getProgressFieldValue has no caller");
    }

    @Override
    public void setKrReminder(Long companyId, User user, KeyResultVo keyResultVo, boolean isMultipleProjectAvail) {
        throw new UnsupportedOperationException("setKrReminder has no caller");
    }

    @Override
    public KeyResult updateKrIssueDetails(Long companyId, KeyResultVo keyResultVo, boolean isMultipleProjectAvail) {
        throw new UnsupportedOperationException("updateKrIssueDetails has no caller");
    }

    @Override
    public KeyResultAction updateActionIssueDetails(Long companyId, KeyResultActionVo keyResultActionVo, boolean isMultipleProjectAvail) {
        throw new UnsupportedOperationException("updateActionIssueDetails has no caller");
    }

    @Override
    public Page<KeyResultAction> findAllActions(Long companyId, Pageable pageable) {
        throw new UnsupportedOperationException("findAllActions has no caller");
    }

    @Override
    public void updateProgressCalculation(Long companyId, KeyResult entity, KeyResultVo objectiveVo, KeyResultProgConfigVo existingObjectiveVo) {
        throw new UnsupportedOperationException("updateProgressCalculation has no caller");
    }

    @Override
    public List<KeyResultLink> getChildLinks(Long companyId, Long keyResultId, KeyResultConverterConfig config) {
        throw new UnsupportedOperationException("getChildLinks has no caller");
    }

    @Override
    public List<KeyResultLink> getParentLinks(Long companyId, Long keyResultId, KeyResultConverterConfig config) {
        throw new UnsupportedOperationException("getParentLinks has no caller");
    }
}
