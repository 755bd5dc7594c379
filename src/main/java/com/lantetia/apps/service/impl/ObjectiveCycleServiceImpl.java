/*
 * Manages a company's OKR cycles. It covers picker and paged searches, creation and editing with
 * checks on dates and grading settings, closing, archiving and restoring, and a cascading delete
 * of the objectives, alignments, key results and actions a cycle holds. Writes go through the
 * cycle DAO only after a chain of checks that report problems into a ServiceResponse instead of
 * throwing, so callers inspect the response for errors and a null instance. Objective and key
 * result work uses their DAOs directly, plus ObjectiveService, KeyResultService and JobService
 * fetched through BeanCreator at the moment they are needed. Changes that other views depend on
 * end by publishing an OkrCustomFieldEvent, an IssuePropertiesEvent or an ActivityEvent.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.GradingTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.event.ActivityEvent;
import com.lantetia.apps.event.okr.IssuePropertiesEvent;
import com.lantetia.apps.event.okr.OkrCustomFieldEvent;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveCycleDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.scheduler.JobService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.vo.activity.ActivityVo;
import com.lantetia.apps.vo.objective.AlignmentFilter;
import com.lantetia.apps.vo.objective.ObjectiveCycleFilter;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ObjectiveCycleServiceImpl implements ObjectiveCycleService {

    private static final Logger logger = LoggerFactory.getLogger(ObjectiveCycleServiceImpl.class);

    /**
     * Cycle persistence; every lookup and write in this class passes the company id along with the
     * cycle data.
     */
    private final ObjectiveCycleDao<ObjectiveCycle> dao;

    private final ObjectiveDao<Objective> objectiveDao;

    private final I18n i18n;

    private final KeyResultDao<KeyResult> keyResultDao;

    /**
     * Publishes the custom field and issue property events; activity events go through
     * apEventPublisher instead.
     */
    private final EventPublisherService eventPublisher;

    private static final String MSG_MANAGE_PERMISSION_ERROR = "com.lantetia.apps.okrs.manage.settings.permission.error";

    private static final String FIELD_REQUIRED_ERROR = "com.lantetia.apps.core.field.is.required";

    private static final String CYCLE_INVALID_ERROR = "com.lantetia.apps.okr.objective.cycle.invalid";

    /**
     * JSON key that holds the array of radio button choices inside a grading setting.
     */
    private static final String CHOICES = "choices";

    /**
     * Spring's own publisher, used only for the ActivityEvent raised on archive and restore.
     */
    private final ApplicationEventPublisher apEventPublisher;

    /**
     * Dependencies come in through the constructor; the objective service, key result service and
     * job service are looked up through BeanCreator inside the methods that use them.
     */
    @Inject
    public ObjectiveCycleServiceImpl(final ObjectiveCycleDao<ObjectiveCycle> dao, final ObjectiveDao<Objective> objectiveDao, I18n i18n, final KeyResultDao<KeyResult> keyResultDao, EventPublisherService eventPublisher, ApplicationEventPublisher apEventPublisher) {
        this.dao = dao;
        this.objectiveDao = objectiveDao;
        this.i18n = i18n;
        this.keyResultDao = keyResultDao;
        this.eventPublisher = eventPublisher;
        this.apEventPublisher = apEventPublisher;
    }

    @Override
    public List<ObjectiveCycle> searchObjectiveCyclesPicker(final Long companyId, final User loggedInUser, final String query, final Boolean includeClosed, final Boolean includeArchived) {

        /*
         * User with no access we should return empty result.
         * */
        if (!loggedInUser.hasAccess()) {
            return Collections.emptyList();
        }

        // The closed and archived flags go to the DAO unchanged; this method only reorders what
        // comes back.
        List<ObjectiveCycle> result = dao.searchObjectiveCyclesPicker(companyId, query, includeClosed, includeArchived);

        // Only scheduled cycles are ordered, by start date, earliest first, within the positions they
        // hold. Every other cycle keeps its DAO position.
        Iterator<ObjectiveCycle> sortedScheduled = result.stream()
                .filter(c -> ObjectiveCycleStatusEnum.SCHEDULE.getStatus().equals(c.getStatus()))
                .sorted(Comparator.comparing(ObjectiveCycle::getStartDate))
                .collect(Collectors.toList()).iterator();
        // Example: DAO order [A active, S1 scheduled in March, B closed, S2 scheduled in January]
        // becomes [A, S2, B, S1]. The iterator holds exactly one entry per scheduled slot, so
        // next() is called once per entry. The loop writes back into the DAO's list, so that list
        // must allow set.
        for (int i = 0; i < result.size(); i++) {
            if (ObjectiveCycleStatusEnum.SCHEDULE.getStatus().equals(result.get(i).getStatus())) {
                result.set(i, sortedScheduled.next());
            }
        }

        return result;
    }

    @Override
    public Page<ObjectiveCycle> findAll(final Long companyId, final User loggedInUser, final PageRequest req, final ObjectiveCycleFilter filter) {
        /*
         * User with no access to view OKRs then we should return empty result.
         * */
        if (!loggedInUser.hasAccess()) {
            // The empty page keeps the caller's page request, so page number and size stay as
            // asked, with a total of zero.
            return new PageImpl<ObjectiveCycle>(Collections.emptyList(), req, 0);
        }
        // Filtering, sorting and paging are done entirely by the DAO.
        return dao.findAll(companyId, req, filter);
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveCycle> add(final Long companyId, final User loggedInUser, final ObjectiveCycleVo objectiveCycleVo) {

        // The response collects errors; the cycle is stored only when validation added none, and
        // otherwise the instance is cleared so the caller sees errors with a null result.
        ServiceResponse<ObjectiveCycle> response = ServiceResponse.createInstance();
        validateForm(objectiveCycleVo, response, loggedInUser, null);
        if (response.hasAnyErrors()) {
            response.setInstance(null);
        } else {
            // Status comes from comparing the start date with the current time. A start strictly
            // later than now, such as tomorrow, gives SCHEDULE, and a start now or earlier gives
            // ACTIVE. Validation has already rejected a null start date, so getStartDate() is
            // non-null here.
            final Date date = Calendar.getInstance().getTime();
            if (objectiveCycleVo.getStartDate().after(date)) {
                objectiveCycleVo.setStatus(ObjectiveCycleStatusEnum.SCHEDULE.getStatus());
            } else {
                objectiveCycleVo.setStatus(ObjectiveCycleStatusEnum.ACTIVE.getStatus());
            }
            // The deletion flag and the duration are fixed here, overwriting whatever the caller
            // sent in the VO.
            objectiveCycleVo.setIsDeleted(false);
            objectiveCycleVo.setDuration("Quarterly");

            ObjectiveCycle objectiveCycle = dao.add(companyId, objectiveCycleVo);
            response.setInstance(objectiveCycle);
        }

        return response;
    }

    /**
     * Stores the VO as given: no permission check, no validation, and no status, deletion or
     * duration defaults.
     */
    @Override
    @Transactional
    public void add(Long companyId, ObjectiveCycleVo objectiveCycleVo) {
        dao.add(companyId, objectiveCycleVo);
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveCycle> update(Long companyId, User loggedInUser, ObjectiveCycleVo objectiveCycleVo) {

        ServiceResponse<ObjectiveCycle> response = ServiceResponse.createInstance();

        // The stored cycle is loaded first because the clone job check, the title comparison and
        // the grading lock rules all compare against it.
        Optional<ObjectiveCycle> objectiveCycleOpt = dao.findById(companyId, objectiveCycleVo.getId());
        if (!objectiveCycleOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(CYCLE_INVALID_ERROR));
        }

        ObjectiveCycle dbCycle = objectiveCycleOpt.get();
        // Captured before the update so it can be compared with the saved title afterwards.
        String oldTitle = dbCycle.getTitle();

        // Edits are refused while the clone job for this cycle runs; this happens before
        // validation, so that message never appears together with field errors.
        boolean isJobRunning = isCloneOKRsJobRunning(companyId, dbCycle.getId());
        if (isJobRunning) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.clone.cycle.edit.error"));
            return response;
        }

        validateForm(objectiveCycleVo, response, loggedInUser, dbCycle);
        if (response.hasAnyErrors()) {
            response.setInstance(null);
        } else {
            ObjectiveCycle objectiveCycle = dao.update(companyId, objectiveCycleVo);
            response.setInstance(objectiveCycle);
            // Events fire only when the title changed; edits to dates or grading alone publish
            // nothing here.
            boolean publishEvent = !oldTitle.equals(objectiveCycle.getTitle());
            if (publishEvent) {
                publishCustomFieldsEvent(companyId, objectiveCycle.getId());
                // Only the cycle id is set in this issue event, whereas delete passes a list of
                // issue ids instead.
                IssuePropertiesEvent issuePropertiesEvent = new IssuePropertiesEvent(companyId, loggedInUser.getAccountId(), null, null, null, objectiveCycle.getId());
                eventPublisher.publishEvent(issuePropertiesEvent);
            }

        }
        return response;
    }

    /**
     * Asks the scheduler whether the one-time clone job for this cycle is running. For cycle 42
     * the key "clone-cycle-okrs-one-time-job-42" is turned into a job name together with the
     * company id and checked in the group "one-time-job".
     */
    private boolean isCloneOKRsJobRunning(Long companyId, Long cycleId) {
        JobService jobService = BeanCreator.getBean(JobService.class);
        return jobService.isJobRunning(jobService.getJobName(companyId, "clone-cycle-okrs-one-time-job-" + cycleId.toString()), "one-time-job");
    }

    /**
     * Announces a cycle change to OkrCustomFieldEvent listeners; called after a title change, a
     * delete, a close, and an archive or restore.
     */
    private void publishCustomFieldsEvent(Long companyId, Long cycleId) {
        OkrCustomFieldEvent event = new OkrCustomFieldEvent(companyId, cycleId);
        eventPublisher.publishEvent(event);
    }

    /**
     * Shared by add, where dbCycle is null, and update, where dbCycle is the stored cycle. A
     * missing manage-settings permission returns at once with only that message. Otherwise each
     * check adds its own error, so one call can report title, date and grading problems together.
     */
    private void validateForm(final ObjectiveCycleVo objectiveCycleVo, final ServiceResponse<ObjectiveCycle> response, final User loggedInUser, ObjectiveCycle dbCycle) {
        if (!OkrPermission.hasManageSettings(loggedInUser)) {
            response.addErrorMessage(i18n.getText(MSG_MANAGE_PERMISSION_ERROR));
            return;
        }
        // The title must be non-blank and at most 255 characters long: 255 characters pass and 256
        // fail.
        if (StringUtils.isBlank(objectiveCycleVo.getTitle()) || StringUtils.length(objectiveCycleVo.getTitle()) > 255) {
            response.addError("title", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
        }
        if (objectiveCycleVo.getStartDate() == null) {
            response.addError("startDate", i18n.getText(FIELD_REQUIRED_ERROR));
        }
        if (objectiveCycleVo.getDueDate() == null) {
            response.addError("dueDate", i18n.getText(FIELD_REQUIRED_ERROR));
        }
        // Order is checked only when both dates exist. Equal start and due dates are accepted,
        // because only a start strictly after the due date fails.
        if (objectiveCycleVo.getStartDate() != null && objectiveCycleVo.getDueDate() != null) {
            if (objectiveCycleVo.getStartDate().after(objectiveCycleVo.getDueDate())) {
                response.addError("startDate", i18n.getText("com.lantetia.apps.okr.objective.cycle.startdate.error"));
            }
        }

        // Grading is checked even when earlier fields have already failed.
        validateGrading(objectiveCycleVo, response, dbCycle);

    }

    private void validateGrading(ObjectiveCycleVo objectiveCycleVo, ServiceResponse<ObjectiveCycle> response, ObjectiveCycle dbCycle) {
        // A missing grading type ends grading validation with that single error.
        if (objectiveCycleVo.getGradingType() == null) {
            response.addError("gradingType", i18n.getText(FIELD_REQUIRED_ERROR));
            return;
        }
        // On update, a change of type is blocked only when the stored edit flag is exactly FALSE,
        // so a null flag lets the type change through.
        if (dbCycle != null && !dbCycle.getGradingType().equals(objectiveCycleVo.getGradingType()) && Boolean.FALSE.equals(dbCycle.getIsGradingTypeEditAllowed())) {
            response.addError("gradingSetting", i18n.getText("com.lantetia.apps.okr.objective.cycle.grading.type.edit.not.allowed.error"));
            return;
        }
        validateGradingSetting(objectiveCycleVo, response, dbCycle);
    }

    /**
     * Every grading type except GRADE_NONE needs a setting that parses to a JSON object, while
     * GRADE_NONE accepts a missing or unparseable one. The VO is passed to getGradingSettingJson,
     * which takes an ObjectiveCycle, so ObjectiveCycleVo is a subtype of the entity.
     */
    private void validateGradingSetting(ObjectiveCycleVo objectiveCycleVo, ServiceResponse<ObjectiveCycle> response, ObjectiveCycle dbCycle) {
        String settingError = "com.lantetia.apps.okr.objective.cycle.grading.settings.error";
        JsonObject json = getGradingSettingJson(objectiveCycleVo);
        if (!GradingTypeEnum.GRADE_NONE.getType().equals(objectiveCycleVo.getGradingType()) && json == null) {
            response.addError("gradingSetting", i18n.getText(settingError));
            return;
        }
        validateGradingSettingChange(response, dbCycle, json);
        // hasAnyErrors covers the whole response, so a title or date error from validateForm also
        // skips the content checks below.
        if (response.hasAnyErrors()) {
            return;
        }
        // An opinion scale setting needs non-blank "start" and "end" labels.
        if (GradingTypeEnum.OPINION_SCALE.getType().equals(objectiveCycleVo.getGradingType())) {
            if (json != null) {
                String startText = json.get("start").getAsString();
                String endText = json.get("end").getAsString();
                if (StringUtils.isBlank(startText) || StringUtils.isBlank(endText)) {
                    response.addError("gradingSetting", i18n.getText(settingError));
                }
            }
        }

        // A radio button setting needs a non-blank "name" in every choice. The loop stops at the
        // first blank one, so at most one error is added.
        if (GradingTypeEnum.RADIO_BUTTONS.getType().equals(objectiveCycleVo.getGradingType())) {
            if (json != null) {
                JsonArray dataArray = json.get(CHOICES).getAsJsonArray();
                for (JsonElement ele : dataArray) {
                    JsonObject obj = ele.getAsJsonObject();
                    String name = obj.get("name").getAsString();
                    if (StringUtils.isBlank(name)) {
                        response.addError("gradingSetting", i18n.getText(settingError));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs only on update, and only when the stored edit flag is not TRUE. Here a null flag
     * therefore counts as locked, unlike in the type check of validateGrading. The rules follow
     * the stored grading type, not the submitted one.
     */
    private void validateGradingSettingChange(ServiceResponse<ObjectiveCycle> response, ObjectiveCycle dbCycle, JsonObject json) {
        if ((dbCycle == null) || Boolean.TRUE.equals(dbCycle.getIsGradingTypeEditAllowed())) {
            return;
        }
        String settingError = i18n.getText("com.lantetia.apps.okr.objective.cycle.grading.setting.edit.not.allowed.error");
        JsonObject dbJson = getGradingSettingJson(dbCycle);
        if (GradingTypeEnum.OPINION_SCALE.getType().equals(dbCycle.getGradingType())) {
            if (dbJson != null) {
                // For an opinion scale, the new setting must equal the stored one member for
                // member, using Gson's content equality. A changed label, or a new setting that
                // failed to parse and is null, adds the error.
                if (!dbJson.equals(json)) {
                    response.addError("gradingSetting", settingError);
                }
            }
        }

        if (GradingTypeEnum.RADIO_BUTTONS.getType().equals(dbCycle.getGradingType())) {
            // For radio buttons, a null on either side skips the check; otherwise the choice lists
            // must match as isRadioJsonEqual decides.
            if (dbJson != null && json != null) {
                if (!isRadioJsonEqual(dbJson, json)) {
                    response.addError("gradingSetting", settingError);
                }
            }
        }
    }

    /**
     * Both objects need a "choices" entry holding arrays of the same length, and every stored
     * choice must equal some new choice, so order is ignored. Stored [{name:A},{name:B}] matches
     * new [{name:B},{name:A}]. Renaming B to C fails, because the stored B finds no equal object.
     */
    private boolean isRadioJsonEqual(JsonObject dbJson, JsonObject json) {
        if (json.has(CHOICES) && dbJson.has(CHOICES)) {
            JsonArray newArr = json.get(CHOICES).getAsJsonArray();
            JsonArray oldArr = dbJson.get(CHOICES).getAsJsonArray();
            if (newArr.isJsonArray() && oldArr.isJsonArray()) {
                if (newArr.size() != oldArr.size()) {
                    return false;
                }
                for (JsonElement oldEle : oldArr) {
                    JsonObject oldObj = oldEle.getAsJsonObject();
                    boolean found = false;
                    for (JsonElement newEle : newArr) {
                        JsonObject newObj = newEle.getAsJsonObject();
                        if (oldObj.equals(newObj)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Parses a cycle's grading setting text into a JsonObject. Any exception, including text that
     * is valid JSON but not an object, is logged and turned into null, which callers read as no
     * usable setting.
     */
    private JsonObject getGradingSettingJson(ObjectiveCycle objectiveCycle) {
        try {
            final String gradingSetting = objectiveCycle.getGradingSetting();
            final JsonParser parser = new JsonParser();
            return parser.parse(gradingSetting).getAsJsonObject();
        } catch (Exception e) {
            logger.error("Error in getGradingSettingJson, Exception = {}", e.getMessage());
            return null;
        }
    }

    @Override
    @Transactional
    public Optional<ObjectiveCycle> findById(final Long companyId, final Long id) {
        // No permission check here, unlike the overload below, which needs manage-settings and
        // turns a missing cycle into an error message.
        return dao.findById(companyId, id);
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveCycle> findById(final Long companyId, User loggedInUser, final Long id) {
        ServiceResponse<ObjectiveCycle> response = ServiceResponse.createInstance();
        if (!OkrPermission.hasManageSettings(loggedInUser)) {
            return response.addErrorMessage(i18n.getText(MSG_MANAGE_PERMISSION_ERROR));
        }

        Optional<ObjectiveCycle> cycleOpt = dao.findById(companyId, id);
        if (!cycleOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.invalid.cycle"));
        }
        return response.setInstance(cycleOpt.get());
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(final Long companyId, final User loggedInUser, final Long id) {
        // Checks run in order: the cycle must exist, no clone job may be running, and the user
        // must hold manage-settings. The first two failures also set the instance to false.
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<ObjectiveCycle> objectiveCycle = dao.findById(companyId, id);
        if (!objectiveCycle.isPresent()) {
            response.setInstance(false);
            response.addErrorMessage(i18n.getText(CYCLE_INVALID_ERROR));
            return response;
        }

        boolean isJobRunning = isCloneOKRsJobRunning(companyId, objectiveCycle.get().getId());
        if (isJobRunning) {
            response.setInstance(false);
            response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.clone.cycle.delete.error"));
            return response;
        }

        if (!OkrPermission.hasManageSettings(loggedInUser)) {
            response.addErrorMessage(i18n.getText(MSG_MANAGE_PERMISSION_ERROR));
            return response;
        }

        // Deletion cascades inside one transaction. For each objective of the cycle, its
        // alignments, key result actions, key result links, key results and finally the objective
        // itself are removed before the cycle.
        ObjectiveService objService = BeanCreator.getBean(ObjectiveService.class);

        List<Objective> objectives = objectiveDao.findAllObjCycleAssociated(companyId, id, new ObjectiveConverterConfig());
        // A set, so an issue reached from several objectives or key results is reported only once.
        Set<Long> issueIds = new HashSet<>();
        // Null lists from the DAOs are treated as empty throughout this loop.
        for (Objective obj : Optional.ofNullable(objectives).orElse(Collections.emptyList())) {

            List<ObjectiveLink> parentLinks = objectiveDao.getParentAlignments(companyId, obj.getId(), new ObjectiveConverterConfig());
            AlignmentFilter filter = AlignmentFilter.init().objectiveId(obj.getId()).build();
            List<ObjectiveLink> childLinks = objectiveDao.getChildAlignments(companyId, filter, new ObjectiveConverterConfig());

            // Each removed parent link calls updateProgress on the link's source objective, so
            // that objective's progress is recomputed once the alignment is gone.
            for (ObjectiveLink parentLink : Optional.ofNullable(parentLinks).orElse(Collections.emptyList())) {
                Objective sourceObjective = parentLink.getSourceObjective();
                objectiveDao.deleteAlignment(companyId, parentLink.getId());
                objService.updateProgress(companyId, sourceObjective, true, false, false);

            }

            // Child links are removed without any progress update.
            for (ObjectiveLink childLink : Optional.ofNullable(childLinks).orElse(Collections.emptyList())) {

                objectiveDao.deleteAlignment(companyId, childLink.getId());

            }

            List<KeyResult> keyResults = keyResultDao.getKeyResults(companyId, obj.getId());

            // Issue ids of this objective's key results of the Jira issues type, with duplicates
            // removed within the objective.
            List<Long> krIssueIds = Optional.ofNullable(keyResults).orElse(Collections.emptyList())
                    .stream()
                    .filter(a -> KeyResultsEnum.JIRA_ISSUES.getSelection().equals(a.getType()))
                    .map(KeyResult::getIssueId)
                    .collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());

            for (KeyResult objectiveKeyResult : Optional.ofNullable(keyResults).orElse(Collections.emptyList())) {

                List<KeyResultAction> actions = keyResultDao.getActions(companyId, objectiveKeyResult.getId());

                // Each key result's actions of the Jira issues type add their own issue ids.
                // Repeats across key results are removed later by the set.
                List<Long> krActionIssueIds = Optional.ofNullable(actions).orElse(Collections.emptyList())
                        .stream()
                        .filter(a -> KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(a.getType()))
                        .map(KeyResultAction::getIssueId)
                        .collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());

                // Appends to the list built from the key results of this objective.
                krIssueIds.addAll(krActionIssueIds);

                // Actions and links are removed before the key result they belong to.
                for (KeyResultAction keyResultAction : Optional.ofNullable(actions).orElse(Collections.emptyList())) {
                    keyResultDao.deleteAction(companyId, keyResultAction);
                }
                deleteKrLink(companyId, objectiveKeyResult);
                keyResultDao.delete(companyId, objectiveKeyResult);
            }

            issueIds.addAll(krIssueIds);

            // The objective goes only after all of its alignments and key results.
            objectiveDao.delete(companyId, obj);
        }

        // The cycle row is deleted last, after every objective it held.
        dao.delete(companyId, id);
        response.setInstance(true);
        // Events fire after all deletes. The issue event carries the collected ids, so issues 7
        // and 9 found under two objectives arrive as one list of two, in no fixed order.
        publishCustomFieldsEvent(companyId, id);
        List<Long> mainList = new ArrayList<>();
        mainList.addAll(issueIds);
        IssuePropertiesEvent issuePropertiesEvent = new IssuePropertiesEvent(companyId, loggedInUser.getAccountId(), mainList, null, null, null);
        eventPublisher.publishEvent(issuePropertiesEvent);

        return response;
    }

    /**
     * Only metric and to-do key results have a link row to remove; other types skip the DAO call.
     */
    private void deleteKrLink(final Long companyId, KeyResult objectiveKeyResult) {
        if (KeyResultsEnum.METRIC.getSelection().equals(objectiveKeyResult.getType()) || KeyResultsEnum.TO_DO.getSelection().equals(objectiveKeyResult.getType())) {
            keyResultDao.deleteKrLink(companyId, objectiveKeyResult.getId());
        }
    }

    @Override
    @Transactional
    public List<ObjectiveCycle> findAllByCompanies(Set<Long> companyIds) {
        return dao.findAllByCompanies(companyIds);
    }

    @Override
    public ServiceResponse<Boolean> checkActionAllowedInCycle(Long id, Long action) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();

        //Redundant Code
        if (response.hasAnyErrors()) {
            response.setInstance(Boolean.FALSE);
        } else {
            response.setInstance(Boolean.TRUE);
        }
        return response;

    }

    @Override
    public List<ObjectiveCycle> findByIds(final Long companyId, final List<Long> ids) {
        return dao.findByIds(companyId, ids);
    }

    @Transactional
    @Override
    public ServiceResponse<ObjectiveCycle> closeObjectiveCycle(final Long companyId, final User loggedInUser, final Long id) {
        // Requires manage-settings first. The cycle must then be in PENDIND_REVIEW, READY_TO_CLOSE
        // or ACTIVE status; any other status, such as SCHEDULE or REVIEW_AND_CLOSED, is refused
        // without changes.
        ServiceResponse<ObjectiveCycle> response = ServiceResponse.createInstance();
        if (!OkrPermission.hasManageSettings(loggedInUser)) {
            response.addErrorMessage(i18n.getText(MSG_MANAGE_PERMISSION_ERROR));
            return response;
        }

        Optional<ObjectiveCycle> objectiveCycle = dao.findById(companyId, id);
        if (objectiveCycle.isPresent()) {
            if (!ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus().equals(objectiveCycle.get().getStatus())
                    && !ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus().equals(objectiveCycle.get().getStatus())
                    && !ObjectiveCycleStatusEnum.ACTIVE.getStatus().equals(objectiveCycle.get().getStatus())) {
                response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.cant.close.cycle.error"));
                return response;
            }

            // Only objectives still in one of these five open statuses are closed; objectives
            // already closed, abandoned or carried forward keep their state.
            List<Long> statusIds = new ArrayList<>();
            statusIds.add(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus());
            statusIds.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
            statusIds.add(ObjectiveStatusEnum.READY.getStatus());
            statusIds.add(ObjectiveStatusEnum.SCHEDULED.getStatus());
            statusIds.add(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus());
            KeyResultService krService = BeanCreator.getBean(KeyResultService.class);

            List<Objective> objectives = objectiveDao.findObjCycleAssociated(companyId, statusIds, id);
            if (objectives != null) {
                for (Objective obj : objectives) {
                    // Each objective's key results get confidence not applicable and a null score
                    // before the objective itself is set to CLOSED with the same confidence
                    // values.
                    krService.updateKrsConfStatusAndScore(companyId, obj.getId(), ConfidenceStatusEnum.NOT_APPLICABLE.getType(), null);
                    ObjectiveVo objVo = ObjectiveVo.init()
                            .id(obj.getId())
                            .status(ObjectiveStatusEnum.CLOSED.getStatus())
                            .confStatus(ConfidenceStatusEnum.NOT_APPLICABLE.getType()).confScore(null)
                            .build();
                    objectiveDao.updateAssociatedObjective(companyId, objVo);
                }
            }
            // The VO is built with only the id and the new status set.
            ObjectiveCycleVo cycleVo = ObjectiveCycleVo.init().id(id)
                    .status(ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus()).build();
            ObjectiveCycle updatedCycle = dao.update(companyId, cycleVo);
            response.setInstance(updatedCycle);
            publishCustomFieldsEvent(companyId, id);

        } else {
            response.addErrorMessage(i18n.getText(CYCLE_INVALID_ERROR));
            response.setInstance(null);
        }
        return response;
    }

    @Override
    public ObjectiveCycle getActiveCycle(final Long companyId) {
        // Loads every cycle of the company as one page of size Integer.MAX_VALUE, sorted by status
        // ascending, with an empty filter.
        ObjectiveCycleFilter filter = ObjectiveCycleFilter.init().build();
        Sort sort = Sort.by(Sort.Direction.ASC, "status");
        final PageRequest req = PageRequest.of(0, Integer.MAX_VALUE, sort);
        Page<ObjectiveCycle> cycles = dao.findAll(companyId, req, filter);
        ObjectiveCycle cycleResult = null;
        if (!cycles.getContent().isEmpty()) {
            // The first ACTIVE cycle wins. With no active cycle, the first cycle in status order
            // is returned, and null only when the company has no cycles at all.
            Optional<ObjectiveCycle> cycle = cycles.getContent().stream().filter(c -> c.getStatus().equals(ObjectiveCycleStatusEnum.ACTIVE.getStatus())).findFirst();
            if (cycle.isPresent()) {
                cycleResult = cycle.get();
            } else {
                cycleResult = cycles.getContent().get(0);
            }
        }
        return cycleResult;

    }

    @Override
    public ServiceResponse<ObjectiveCycle> getActiveCycle(final Long companyId, final User loggedInUser) {
        ServiceResponse<ObjectiveCycle> response = ServiceResponse.createInstance();
        // Needs only view access, not the manage-settings permission the other single-cycle lookup
        // requires.
        if (!loggedInUser.hasAccess()) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.permission.error"));
        }
        return response.setInstance(getActiveCycle(companyId));
    }

    @Override
    @Transactional
    public void updateFromDailyJob(final Long companyId, final ObjectiveCycleVo objCycleVo) {
        // Writes the VO straight through, with no permission check, no validation and no events.
        dao.update(companyId, objCycleVo);
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveCycle> archiveRestoreObjectiveCycle(Long companyId, User loggedInUser, Long id, boolean isArchive) {
        // Archiving needs a cycle in REVIEW_AND_CLOSED status and restoring needs one in ARCHIVED
        // status; a wrong starting status returns an error naming the requested action.
        ServiceResponse<ObjectiveCycle> response = ServiceResponse.createInstance();
        if (!OkrPermission.hasManageSettings(loggedInUser)) {
            response.addErrorMessage(i18n.getText(MSG_MANAGE_PERMISSION_ERROR));
            return response;
        }

        Optional<ObjectiveCycle> objectiveCycle = dao.findById(companyId, id);
        if (objectiveCycle.isPresent()) {
            if ((Boolean.TRUE.equals(isArchive) && !ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus().equals(objectiveCycle.get().getStatus()))
                    || (Boolean.FALSE.equals(isArchive) && !ObjectiveCycleStatusEnum.ARCHIVED.getStatus().equals(objectiveCycle.get().getStatus()))) {
                response.addErrorMessage(i18n.getText(Boolean.TRUE.equals(isArchive) ? "com.lantetia.apps.okr.cant.archive.cycle.error" : "com.lantetia.apps.okr.cant.restore.cycle.error"));
                return response;
            }

            // Objectives are flagged before the cycle status changes, within the same transaction.
            archiveRestoreObjectives(companyId, id, isArchive);

            // Restoring returns the cycle to REVIEW_AND_CLOSED, the status that archiving
            // requires, so archive and restore can alternate.
            ObjectiveCycleVo cycleVo = ObjectiveCycleVo.init().id(id)
                    .status(Boolean.TRUE.equals(isArchive) ? ObjectiveCycleStatusEnum.ARCHIVED.getStatus() : ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus()).build();
            ObjectiveCycle updatedCycle = dao.update(companyId, cycleVo);
            response.setInstance(updatedCycle);
            publishCustomFieldsEvent(companyId, id);

            // The activity records the user's getId() value, not the account id that the issue
            // events carry.
            ActivityVo activityVo = new ActivityVo(companyId, loggedInUser.getId(), updatedCycle.getId(), EntityTypeEnum.OKR.getType(), null,
                    (Boolean.TRUE.equals(isArchive) ? ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType() : ActivityTypeEnum.OKR_CYCLE_RESTORED.getType()));

            ActivityEvent activityEvent = new ActivityEvent(activityVo);
            apEventPublisher.publishEvent(activityEvent);

        } else {
            response.addErrorMessage(i18n.getText(CYCLE_INVALID_ERROR));
            response.setInstance(null);
        }
        return response;
    }

    /**
     * Only objectives in CLOSED, CARRIED_FORWARD or ABANDONED status get isArchived set to the
     * requested value; other objectives in the cycle are left alone.
     */
    private void archiveRestoreObjectives(Long companyId, Long id, boolean isArchive) {
        List<Long> statusIds = new ArrayList<>();
        statusIds.add(ObjectiveStatusEnum.CLOSED.getStatus());
        statusIds.add(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());
        statusIds.add(ObjectiveStatusEnum.ABANDONED.getStatus());
        List<Objective> objectives = objectiveDao.findObjCycleAssociated(companyId, statusIds, id);
        if (objectives != null) {
            for (Objective obj : objectives) {
                ObjectiveVo objVo = ObjectiveVo.init().id(obj.getId()).isArchived(Boolean.TRUE.equals(isArchive)).build();
                objectiveDao.updateAssociatedObjective(companyId, objVo);
            }
        }

    }

}
