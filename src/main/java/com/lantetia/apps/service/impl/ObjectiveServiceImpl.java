/*
 * Implements the objective side of an OKR module. A typical write loads the objective through
 * ObjectiveDao, checks the user's right through OkrPermission, writes the change, and then
 * publishes notification, custom-field and activity events. Progress and confidence are derived
 * values. updateProgress averages key results and contributing objectives by weight and then walks
 * up the alignment graph. computeConfStatusAndScore sets confidence from the company settings and
 * is rerun by punch-in, by progress recomputation and by the lifecycle operations. Views,
 * settings, reports and export work through ViewDao and SettingService, plus beans fetched from
 * BeanCreator at call time.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCycleConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveHistoryConverterConfig;
import com.lantetia.apps.converter.config.OkrCustomFieldConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.CustomFieldApplicableToEnum;
import com.lantetia.apps.enums.CustomFieldShowOnEnum;
import com.lantetia.apps.enums.CustomFieldTypeEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.GradingTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.KrProgCalModeEnum;
import com.lantetia.apps.enums.ObjectiveCommentEventEnum;
import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveRelationTypeEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.event.ActivityEvent;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.event.okr.CloneOKRsEvent;
import com.lantetia.apps.event.okr.IssuePropertiesEvent;
import com.lantetia.apps.event.okr.ObjectiveNotificationEvent;
import com.lantetia.apps.event.okr.OkrCommentEvent;
import com.lantetia.apps.event.okr.OkrCustomFieldEvent;
import com.lantetia.apps.event.okr.OkrExportEvent;
import com.lantetia.apps.event.okr.OkrTaggingEvent;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveCycleDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.CustomFieldService;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.export.OkrExportService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.scheduler.IssuePropertiesJobService;
import com.lantetia.apps.service.scheduler.JobService;
import com.lantetia.apps.service.scheduler.OkrCloneCycleOKRsService;
import com.lantetia.apps.service.scheduler.OkrSchedulerService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.AsynchUtils;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DateRange;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.UIAction;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityVo;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.objective.AddObjectiveResponse;
import com.lantetia.apps.vo.objective.AlignmentFilter;
import com.lantetia.apps.vo.objective.CloneCycleOKRsRequest;
import com.lantetia.apps.vo.objective.CommentFilter;
import com.lantetia.apps.vo.objective.ConfidenceStatusVo;
import com.lantetia.apps.vo.objective.CustomFieldVo;
import com.lantetia.apps.vo.objective.DefaultProgressReportFilter;
import com.lantetia.apps.vo.objective.HistoryFilter;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.LevelPickerInputVo;
import com.lantetia.apps.vo.objective.LevelSettingVo;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveGradeVo;
import com.lantetia.apps.vo.objective.ObjectiveLevelVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveRelationVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.OkrProgressReportVo;
import com.lantetia.apps.vo.objective.OkrProgressTrackResponse;
import com.lantetia.apps.vo.objective.RemainderSettingVo;
import com.lantetia.apps.vo.objective.SearchRequestVo;
import com.lantetia.apps.vo.objective.TeamOkrGadgetResponse;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.lantetia.apps.vo.objective.WeightSettingVo;
import com.lantetia.apps.vo.settings.DefaultVisibilityVo;
import com.lantetia.apps.vo.settings.SettingVo;
import com.lantetia.apps.vo.sharing.PermissionVo;
import com.lantetia.apps.vo.view.ViewFilter;
import com.lantetia.apps.vo.view.ViewVo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Objective service. Parameters are named after what the callers (ObjectiveResource, the OKR jobs)
 * pass, which in a few places differs from the names in the interface.
 */
@Component
public class ObjectiveServiceImpl implements ObjectiveService {

    private static final Logger logger = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

    /**
     * The error constants are message keys, not texts. Each use passes one through i18n.getText
     * before it goes into a ServiceResponse, so the user sees the translated message.
     */
    private static final String OBJ_INVALID_ERROR = "com.lantetia.apps.okr.objective.invalid";
    private static final String VIEW_PERMISSION_ERROR = "com.lantetia.apps.okrs.view.obj.permission.error";
    private static final String PERMISSION_ERROR = "com.lantetia.apps.core.permission.error";
    private static final String MANAGE_SETTINGS_ERROR = "com.lantetia.apps.okrs.manage.settings.permission.error";
    private static final String FIELD_REQUIRED_ERROR = "com.lantetia.apps.core.field.is.required";
    private static final String CYCLE_INVALID_ERROR = "com.lantetia.apps.okr.objective.cycle.invalid";
    private static final String STATUS_ERROR = "com.lantetia.apps.okr.objective.status.error";
    private static final String VIEW_ERROR = "com.lantetia.apps.okr.summary.selected.view.error";
    private static final String ALIGNMENT_ERROR = "com.lantetia.apps.okr.objective.alignment.error";
    private static final String COMMENT_INVALID_ERROR = "com.lantetia.apps.okr.comment.invalid";

    /** View types of the OKR module: saved list views, the user's sub filter, the hierarchy filter. */
    private static final int VIEW_TYPE_LIST = 1;
    /**
     * The sub filter and hierarchy types each hold one filter view per user, made on first use by
     * findOrCreateFilterView. Only VIEW_TYPE_LIST views are listed, picked, sequenced and
     * remembered as the last view.
     */
    private static final int VIEW_TYPE_SUB_FILTER = 2;
    private static final int VIEW_TYPE_HIERARCHY = 3;

    /**
     * These are the statuses isOpen accepts. punchIn, updateConfidenceStatus, abandon, close and
     * carry forward require one of them. CLOSED, ABANDONED and CARRIED_FORWARD are missing from
     * the list, so finished objectives are refused. The status getters return Long, which is why
     * the list holds Longs.
     */
    private static final List<Long> OPEN_STATUSES = Arrays.asList(ObjectiveStatusEnum.SCHEDULED.getStatus(),
            ObjectiveStatusEnum.READY.getStatus(), ObjectiveStatusEnum.IN_PROGRESS.getStatus(),
            ObjectiveStatusEnum.READY_FOR_GRADING.getStatus(), ObjectiveStatusEnum.READY_TO_CLOSE.getStatus());

    /**
     * This is the single store for objectives, alignments, comments, grades, history, confidence
     * settings and report queries. Almost every method here goes through it.
     */
    private final ObjectiveDao<Objective> dao;
    private final KeyResultDao<KeyResult> keyResultDao;
    private final ObjectiveCycleDao<ObjectiveCycle> cycleDao;
    private final ViewDao<View> viewDao;
    private final CustomFieldService<CustomField> customFieldService;
    private final I18n i18n;
    private final UserService userService;
    private final TeamService teamService;
    private final SettingService settingService;
    private final LabelService labelService;
    /**
     * eventPublisher carries the notification, custom-field, tagging, comment, export and clone
     * events. apEventPublisher, the Spring publisher, is used only by publishActivity for
     * activity-stream entries.
     */
    private final EventPublisherService eventPublisher;
    private final ApplicationEventPublisher apEventPublisher;
    /**
     * The forkJoinExecutor is used only by exportOkrToExcel, to build and store the workbook off
     * the request thread.
     */
    private final Executor executor;

    @Inject
    public ObjectiveServiceImpl(final ObjectiveDao<Objective> dao, final KeyResultDao<KeyResult> keyResultDao,
            final ObjectiveCycleDao<ObjectiveCycle> cycleDao, final ViewDao<View> viewDao,
            final CustomFieldService<CustomField> customFieldService, I18n i18n, UserService userService,
            TeamService teamService, SettingService settingService, LabelService labelService,
            EventPublisherService eventPublisher, ApplicationEventPublisher apEventPublisher,
            @Qualifier("forkJoinExecutor") Executor executor) {
        this.dao = dao;
        this.keyResultDao = keyResultDao;
        this.cycleDao = cycleDao;
        this.viewDao = viewDao;
        this.customFieldService = customFieldService;
        this.i18n = i18n;
        this.userService = userService;
        this.teamService = teamService;
        this.settingService = settingService;
        this.labelService = labelService;
        this.eventPublisher = eventPublisher;
        this.apEventPublisher = apEventPublisher;
        this.executor = executor;
    }

    /* ------------------------------------------------------------------ helpers */

    /** KeyResultService is looked up lazily: its implementation depends on this service. */
    private KeyResultService krService() {
        // The bean is fetched on every call rather than kept in a field. Each use therefore
        // resolves it from the context at that moment, after both services exist.
        return BeanCreator.getBean(KeyResultService.class);
    }

    /** Config that loads everything an update must write back (labels and sharing included). */
    private static ObjectiveConverterConfig fullConfig() {
        // A fresh config is built per call, so a caller may change the config it gets without
        // affecting other calls.
        ObjectiveConverterConfig config = new ObjectiveConverterConfig();
        config.setOwnerConverterConfig(new UserConverterConfig());
        config.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
        // The team gets its own label config, so an objective's team arrives with the team's
        // labels as well as the objective's own labels.
        TeamConverterConfig teamConfig = new TeamConverterConfig();
        teamConfig.setLabelConverterConfig(new LabelConverterConfig());
        config.setTeamConverterConfig(teamConfig);
        config.setLabelConverterConfig(new LabelConverterConfig());
        config.setSharedUsersConverterConfig(new UserConverterConfig());
        config.setSharedTeamsConverterConfig(new TeamConverterConfig());
        return config;
    }

    /** Comment config with the objective (and its sharing) the comment permissions look at. */
    private static ObjectiveCommentConverterConfig commentConfig() {
        // The comment config loads the comment's shared users, its author, its key result and the
        // objective with fullConfig. The edit and delete permission checks read these.
        ObjectiveCommentConverterConfig config = new ObjectiveCommentConverterConfig();
        config.setSharedUsersConverterConfig(new UserConverterConfig());
        config.setUserConverterConfig(new UserConverterConfig());
        config.setObjectiveConverterConfig(fullConfig());
        config.setKeyResultConverterConfig(new KeyResultConverterConfig());
        return config;
    }

    /**
     * Builds the visibility filter handed to the DAO list queries for grades, comments, history,
     * reports, gadgets and to-dos. Those queries receive both the user and this filter.
     */
    private ViewPermFilter vpf(User u) {
        return OkrPermission.getViewPermissionFilter(u, userService, teamService);
    }

    /**
     * A missing setting reads as false. A present one is read with Boolean.parseBoolean, so only
     * "true" in any letter case gives true, and "1", "yes" or a blank value give false.
     */
    private boolean isSettingTrue(Long companyId, SettingsEnum key) {
        return settingService.findByKey(companyId, key.getSetting()).map(s -> Boolean.parseBoolean(s.getValue()))
                .orElse(false);
    }

    /**
     * Falls back to def both when the setting row is absent and when its value is null, because
     * Optional.map drops a null result.
     */
    private String settingValue(Long companyId, SettingsEnum key, String def) {
        return settingService.findByKey(companyId, key.getSetting()).map(Setting::getValue).orElse(def);
    }

    /**
     * Returns one of two distinct errors, invalid objective or no view permission, so the UI can
     * tell a missing objective from a hidden one. The objective is returned only on success.
     */
    private ServiceResponse<Objective> findAccessible(Long companyId, User u, Long objectiveId,
            ObjectiveConverterConfig config) {
        ServiceResponse<Objective> response = ServiceResponse.createInstance();
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, config);
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        if (!OkrPermission.hasViewObjectiveAccess(objOpt.get(), u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(VIEW_PERMISSION_ERROR));
        }
        return response.setInstance(objOpt.get());
    }

    /**
     * Archived objectives are never open, whatever their status. A null archive flag counts as not
     * archived.
     */
    private static boolean isOpen(Objective obj) {
        return OPEN_STATUSES.contains(obj.getStatus()) && !Boolean.TRUE.equals(obj.getIsArchived());
    }

    /** Writes the whole objective back, so the DAO keeps its labels and sharing. */
    private Objective save(Long companyId, Objective obj) {
        // ObjectiveVo.populate copies every field of the objective into the value object passed to
        // the DAO. Callers continue with the returned objective, not the one they passed in.
        return dao.update(companyId, ObjectiveVo.populate(obj));
    }

    private Optional<ObjectiveCycle> findCycle(Long companyId, ObjectiveCycle cycle) {
        // A null cycle or a cycle without an id gives empty without touching the DAO.
        // validateForm, reopenObjective and moveObjective treat empty in their own ways.
        return cycle == null || cycle.getId() == null ? Optional.empty() : cycleDao.findById(companyId, cycle.getId());
    }

    /** SCHEDULED before the start date, IN_PROGRESS once progress was recorded, READY otherwise. */
    private static Long initialStatus(Date startDate, Double progress) {
        // Example: a start date tomorrow gives SCHEDULED even with progress 40. A start date now
        // or in the past, or none at all, gives IN_PROGRESS for progress 12.5 and READY for
        // progress 0 or null. The status never moves back from IN_PROGRESS here, because the
        // caller supplies the progress.
        if (startDate != null && startDate.after(new Date())) {
            return ObjectiveStatusEnum.SCHEDULED.getStatus();
        }
        return progress != null && progress > 0 ? ObjectiveStatusEnum.IN_PROGRESS.getStatus()
                : ObjectiveStatusEnum.READY.getStatus();
    }

    private void publishActivity(Long companyId, Long userId, Long objectiveId, Long childId, ActivityTypeEnum type) {
        // childId names the alignment or comment the activity is about. It is null for activities
        // about the objective itself (create, edit, delete, punch-in, move, convert, clone, carry
        // forward).
        ActivityVo activityVo = new ActivityVo(companyId, userId, objectiveId, EntityTypeEnum.OKR.getType(), childId,
                type.getType());
        apEventPublisher.publishEvent(new ActivityEvent(activityVo));
    }

    private void publishObjectiveEvents(Long companyId, User u, Objective obj, boolean edit, boolean deleted,
            boolean created) {
        // The event id is OBJECTIVE_EDITED for creates as well. The edit, deleted and created
        // flags passed along tell the listeners which case it was. The other two events refresh
        // the custom fields and issue properties of this one objective. The issue-id list is null
        // because the change is keyed by objective.
        eventPublisher.publishEvent(new ObjectiveNotificationEvent(obj, u.getId(), EventEnum.OBJECTIVE_EDITED.getId(),
                edit, deleted, created, companyId));
        eventPublisher.publishEvent(new OkrCustomFieldEvent(companyId, Collections.singletonList(obj.getId())));
        eventPublisher.publishEvent(new IssuePropertiesEvent(companyId, u.getAccountId(), null,
                Collections.singletonList(obj.getId()), null, null));
    }

    /**
     * Collects every field error instead of stopping at the first, so the form can show them all
     * at once. It also changes vo: a missing start or due date is filled from the cycle. Callers
     * that validate and then save therefore store the cycle's dates.
     */
    private void validateForm(Long companyId, ObjectiveVo vo, ServiceResponse<?> response) {
        // A blank title, or one over 255 characters, gets one error under the title field.
        if (StringUtils.isBlank(vo.getTitle()) || StringUtils.length(vo.getTitle()) > 255) {
            response.addError(ObjectiveVo.UI_PARAM_TITLE,
                    i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
        }
        if (vo.getOwner() == null || vo.getOwner().getId() == null) {
            response.addError(ObjectiveVo.UI_PARAM_OWNER, i18n.getText(FIELD_REQUIRED_ERROR));
        }
        // An unknown or null type yields the level error. Only the team level also needs a team
        // with an id. Company and individual objectives pass with no team.
        if (ObjectiveTypeEnum.getEnumObject(vo.getType()) == null) {
            response.addError(ObjectiveVo.UI_PARAM_OBJ_LEVEL, i18n.getText(FIELD_REQUIRED_ERROR));
        } else if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(vo.getType())
                && (vo.getTeam() == null || vo.getTeam().getId() == null)) {
            response.addError(ObjectiveVo.UI_PARAM_TEAM, i18n.getText(FIELD_REQUIRED_ERROR));
        }
        Optional<ObjectiveCycle> cycle = findCycle(companyId, vo.getObjectiveCycle());
        // A cycle that is missing, deleted, REVIEW_AND_CLOSED or ARCHIVED is rejected. In that
        // case the date checks below are skipped, since there are no cycle dates to fall back on.
        if (!cycle.isPresent() || Boolean.TRUE.equals(cycle.get().getIsDeleted())
                || ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus().equals(cycle.get().getStatus())
                || ObjectiveCycleStatusEnum.ARCHIVED.getStatus().equals(cycle.get().getStatus())) {
            response.addError(ObjectiveVo.UI_PARAM_CYCLE, i18n.getText(CYCLE_INVALID_ERROR));
        } else {
            if (vo.getStartDate() == null) {
                vo.setStartDate(cycle.get().getStartDate());
            }
            if (vo.getDueDate() == null) {
                vo.setDueDate(cycle.get().getDueDate());
            }
            // A start date equal to the due date passes. Only a start strictly after the due date
            // is an error. With a date still null after the fallback, nothing is compared.
            if (vo.getStartDate() != null && vo.getDueDate() != null && vo.getStartDate().after(vo.getDueDate())) {
                response.addError(ObjectiveVo.UI_PARAM_START_DATE,
                        i18n.getText("com.lantetia.apps.okr.objective.cycle.startdate.error"));
            }
        }
    }

    /* ------------------------------------------------------------------ objective CRUD */

    @Override
    @Transactional
    public ServiceResponse<AddObjectiveResponse> add(Long companyId, User u, ObjectiveVo objectiveVo) {
        // Order of work: validate the form, check create permission, check the optional parent,
        // fill defaults, insert, then custom fields, the alignment and the events. Each early
        // return leaves nothing written.
        ServiceResponse<AddObjectiveResponse> response = ServiceResponse.createInstance();
        // The company is stamped before validation because validateForm and the permission check
        // read the value object as it will be stored.
        objectiveVo.setCompanyId(companyId);
        validateForm(companyId, objectiveVo, response);
        if (response.hasAnyErrors()) {
            return response;
        }
        // The create permission is judged on the validated value object, so the type, team and
        // owner it sees are the ones that will be saved.
        if (!OkrPermission.validateCreateObjectivePermissions(objectiveVo, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        Objective contributesTo = objectiveVo.getContributesTo();
        // A weight is demanded only when a parent is named. Both parent checks add errors without
        // returning, so a missing weight and an invalid parent are reported together.
        if (contributesTo != null && contributesTo.getId() != null && objectiveVo.getWeightage() == null) {
            response.addError(ObjectiveVo.UI_PARAM_WEIGHTAGE, i18n.getText("com.lantetia.apps.okr.weightage.required"));
        }
        // The parent must exist and be visible to the user. An objective the user cannot see is
        // reported the same way as a missing one.
        if (contributesTo != null && contributesTo.getId() != null && !dao.findById(companyId, contributesTo.getId(),
                fullConfig()).filter(p -> OkrPermission.hasViewObjectiveAccess(p, u, userService, teamService)).isPresent()) {
            response.addError(ObjectiveVo.UI_PARAM_CONTRIBUTES_TO, i18n.getText(OBJ_INVALID_ERROR));
        }
        if (response.hasAnyErrors()) {
            return response;
        }
        // With no visibility given, the company default from the settings applies.
        // defaultVisibility falls back to all users.
        if (objectiveVo.getVisibility() == null) {
            objectiveVo.setVisibility(defaultVisibility(companyId));
        }
        // The id is cleared so the DAO inserts a new row even if the client sent one. Progress
        // starts at 0, so the status depends only on the start date: SCHEDULED if it lies ahead,
        // otherwise READY.
        objectiveVo.setId(null);
        objectiveVo.setIsDeleted(false);
        objectiveVo.setIsArchived(false);
        objectiveVo.setProgress(0.0);
        objectiveVo.setStatus(initialStatus(objectiveVo.getStartDate(), 0.0));
        // Confidence is computed before the insert, so the new row is stored with it. A READY
        // objective gets a status from the configured mode. A SCHEDULED one gets NOT_APPLICABLE.
        computeConfStatusAndScore(companyId, objectiveVo);

        Objective objective = dao.add(companyId, objectiveVo, fullConfig());
        // Custom field rows need the new objective's id, so they are written after the insert.
        saveCustomFields(companyId, u.getId(), objective.getId(), objectiveVo.getCustomFields());
        // The link is stored with the parent as source and the new objective as link side. The
        // parent is then recomputed so that it counts this child at once, and the alignment
        // activity refers to the new link.
        if (contributesTo != null && contributesTo.getId() != null) {
            ObjectiveLinkVo link = new ObjectiveLinkVo(null, companyId, new ObjectiveVo(contributesTo.getId(), companyId),
                    new ObjectiveVo(objective.getId(), companyId), objectiveVo.getWeightage(), false);
            ObjectiveLink added = dao.addAlignment(companyId, link);
            updateProgress(companyId, contributesTo.getId(), new HashSet<>());
            publishActivity(companyId, u.getId(), objective.getId(), added.getId(),
                    ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED);
        }
        publishObjectiveEvents(companyId, u, objective, false, false, true);
        publishActivity(companyId, u.getId(), objective.getId(), null, ActivityTypeEnum.OKR_OBJECTIVE_CREATED);
        return response.setInstance(new AddObjectiveResponse(objective));
    }

    @Override
    @Transactional
    public ServiceResponse<Objective> update(Long companyId, ObjectiveVo objectiveVo, User u,
            boolean recalculateProgress) {
        // Loads the stored objective with everything the edit permission and the write-back need.
        // Only an existing objective the user may edit gets past the next checks.
        ServiceResponse<Objective> response = ServiceResponse.createInstance();
        Optional<Objective> existingOpt = dao.findById(companyId, objectiveVo.getId(), fullConfig());
        if (!existingOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        Objective existing = existingOpt.get();
        if (!OkrPermission.validateEditObjectivePermissions(existing, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        // Fields absent from the payload are taken from the stored objective, so validateForm sees
        // a complete form. Type and team move together: a payload without a type keeps both the
        // old type and the old team.
        if (objectiveVo.getObjectiveCycle() == null) {
            objectiveVo.setObjectiveCycle(existing.getObjectiveCycle());
        }
        if (objectiveVo.getType() == null) {
            objectiveVo.setType(existing.getType());
            objectiveVo.setTeam(existing.getTeam());
        }
        if (objectiveVo.getOwner() == null) {
            objectiveVo.setOwner(existing.getOwner());
        }
        validateForm(companyId, objectiveVo, response);
        if (response.hasAnyErrors()) {
            return response;
        }
        // status, progress and confidence are driven by punch-ins and jobs, not by the edit form
        objectiveVo.setStatus(null);
        objectiveVo.setProgress(null);
        // Only the statuses before grading are recomputed, from the possibly new start date and
        // the stored progress. Example: a SCHEDULED objective whose start date moves into the past
        // becomes READY, or IN_PROGRESS if it already has progress. For any other status the value
        // object carries a null status.
        if (ObjectiveStatusEnum.SCHEDULED.getStatus().equals(existing.getStatus())
                || ObjectiveStatusEnum.READY.getStatus().equals(existing.getStatus())
                || ObjectiveStatusEnum.IN_PROGRESS.getStatus().equals(existing.getStatus())) {
            objectiveVo.setStatus(initialStatus(objectiveVo.getStartDate(), existing.getProgress()));
        }
        // Confidence is carried over unchanged, so an edit to the dates does not move it. It
        // changes only through punch-in, the jobs or an explicit confidence update.
        objectiveVo.setConfStatus(existing.getConfStatus());
        objectiveVo.setConfScore(existing.getConfScore());
        Objective updated = dao.update(companyId, objectiveVo);
        saveCustomFields(companyId, u.getId(), updated.getId(), objectiveVo.getCustomFields());
        // When asked, the objective is recomputed from its key results and children, and the
        // change is passed up to its parents.
        if (recalculateProgress) {
            updateProgress(companyId, updated, true, false, false);
        }
        publishObjectiveEvents(companyId, u, updated, true, false, false);
        publishActivity(companyId, u.getId(), updated.getId(), null, ActivityTypeEnum.OKR_OBJECTIVE_EDITED);
        // The objective is read again with the full config so the response has owner, team, labels
        // and sharing. If that read finds nothing, the DAO's update result is returned instead.
        return response.setInstance(dao.findById(companyId, updated.getId(), fullConfig()).orElse(updated));
    }

    /** Stores the custom field values given with an objective: new rows are created, existing ones updated. */
    private void saveCustomFields(Long companyId, Long userId, Long objectiveId, List<CustomField> customFields) {
        // A null list writes nothing. Each field given replaces that field's stored values through
        // addOkrCustomField. Fields not in the list are left as they are.
        for (CustomField cf : Optional.ofNullable(customFields).orElse(Collections.emptyList())) {
            addOkrCustomField(companyId, userId, objectiveId, cf);
        }
    }

    /**
     * Replaces the objective's value of one custom field: its old rows go, and one row is written
     * per selected option for multi-value fields, else one row. Note CustomFieldService's
     * createOkrCustomField takes (companyId, field, objectiveId, keyResultId) whatever its
     * interface names say.
     */
    @Override
    @Transactional
    public void addOkrCustomField(Long companyId, Long userId, Long objectiveId, CustomField customField) {
        // A plain CustomField is copied into a CustomFieldVo first, because the multi-value branch
        // below needs populate and setSelectedOptions.
        CustomFieldVo cfVo = customField instanceof CustomFieldVo ? (CustomFieldVo) customField
                : CustomFieldVo.populate(customField);
        // Every stored row of this field for this objective is hard-deleted first, so saving the
        // same value again does not add rows. A null result from the lookup means nothing to
        // delete.
        for (OkrCustomField old : Optional.ofNullable(customFieldService.findOkrCfListById(companyId, objectiveId, null,
                cfVo.getId(), new OkrCustomFieldConverterConfig())).orElse(Collections.emptyList())) {
            customFieldService.hardDeleteOkrCustomField(companyId, old.getId());
        }
        // Example: a multi-select field with options 4, 7 and 9 selected is stored as three rows,
        // one option each. A null or empty selection removes the old rows and writes none.
        boolean multi = cfVo.getType() != null && (CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == cfVo.getType()
                || CustomFieldTypeEnum.MULTI_USER_PICKER.value() == cfVo.getType());
        if (multi) {
            for (Long option : Optional.ofNullable(cfVo.getSelectedOptions()).orElse(Collections.emptyList())) {
                CustomFieldVo one = CustomFieldVo.populate(cfVo);
                one.setSelectedOptions(Collections.singletonList(option));
                customFieldService.createOkrCustomField(companyId, one, objectiveId, null);
            }
        } else if (cfVo.getType() != null) {
            customFieldService.createOkrCustomField(companyId, cfVo, objectiveId, null);
        }
    }

    /**
     * No permission check here. This lookup is for jobs and other services that have already
     * decided access.
     */
    @Override
    public Optional<Objective> findById(Long companyId, Long objectiveId, ObjectiveConverterConfig config) {
        return dao.findById(companyId, objectiveId, config);
    }

    @Override
    public ServiceResponse<Objective> findById(Long companyId, User u, Long objectiveId,
            ObjectiveConverterConfig config) {
        return findAccessible(companyId, u, objectiveId, config);
    }

    @Override
    public Optional<Objective> findByObjectiveId(Long companyId, Long objectiveId, ObjectiveConverterConfig config) {
        return dao.findByObjectiveId(companyId, objectiveId, config);
    }

    /**
     * Same checks and errors as findAccessible, but through the DAO's findByObjectiveId query
     * instead of findById.
     */
    @Override
    public ServiceResponse<Objective> findByObjectiveId(Long companyId, User u, Long objectiveId,
            ObjectiveConverterConfig config) {
        ServiceResponse<Objective> response = ServiceResponse.createInstance();
        Optional<Objective> objOpt = dao.findByObjectiveId(companyId, objectiveId, config);
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        if (!OkrPermission.hasViewObjectiveAccess(objOpt.get(), u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(VIEW_PERMISSION_ERROR));
        }
        return response.setInstance(objOpt.get());
    }

    /** The resource passes the serial number (the "OBJ-n" of the page URL) as objectiveId. */
    @Override
    public ServiceResponse<Objective> findObjectiveDetails(Long companyId, Long srNo, User u,
            ObjectiveConverterConfig config) {
        // A deleted objective is reported as invalid, the same as a missing one. The UI action
        // flags are computed only when the config asks for actions, since they cost several
        // permission checks.
        ServiceResponse<Objective> response = ServiceResponse.createInstance();
        Optional<Objective> objOpt = dao.findBySrNo(companyId, srNo, config);
        if (!objOpt.isPresent() || Boolean.TRUE.equals(objOpt.get().getIsDeleted())) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        Objective objective = objOpt.get();
        if (!OkrPermission.hasViewObjectiveAccess(objective, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(VIEW_PERMISSION_ERROR));
        }
        if (config.getActionConverterConfig() != null) {
            objective.setAction(buildUIAction(objective, u));
        }
        return response.setInstance(objective);
    }

    @Override
    public Map<Long, Objective> findByIds(List<Long> allDependencies, ObjectiveConverterConfig objectiveConfig) {
        return dao.findByIds(allDependencies, objectiveConfig);
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(Long companyId, Long objectiveId, User u) {
        // Deletes the objective after its alignments, key result actions, key result links and key
        // results. The notification, custom-field, issue-properties and activity events follow the
        // delete.
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        Objective obj = objOpt.get();
        if (!OkrPermission.validateDeleteObjectivePermissions(obj, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        // Same cascade as a cycle delete: alignments, key result actions, links and key results,
        // then the objective itself.
        for (ObjectiveLink parentLink : dao.getParentAlignments(companyId, objectiveId, new ObjectiveConverterConfig())) {
            dao.deleteAlignment(companyId, parentLink.getId());
            updateProgress(companyId, parentLink.getSourceObjective(), true, false, false);
        }
        AlignmentFilter filter = AlignmentFilter.init().objectiveId(objectiveId).build();
        // The child links are removed without recomputing the children, because an objective's
        // progress comes from its key results and children, not from its parents.
        for (ObjectiveLink childLink : dao.getChildAlignments(companyId, filter, new ObjectiveConverterConfig())) {
            dao.deleteAlignment(companyId, childLink.getId());
        }
        // Issue ids referenced by issue-type key results and actions are gathered for the issue
        // cache invalidation and the issue-properties event after the delete.
        Set<Long> issueIds = new HashSet<>();
        for (KeyResult kr : Optional.ofNullable(keyResultDao.getKeyResults(companyId, objectiveId))
                .orElse(Collections.emptyList())) {
            if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType()) && kr.getIssueId() != null) {
                issueIds.add(kr.getIssueId());
            }
            for (KeyResultAction action : Optional.ofNullable(keyResultDao.getActions(companyId, kr.getId()))
                    .orElse(Collections.emptyList())) {
                if (KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(action.getType()) && action.getIssueId() != null) {
                    issueIds.add(action.getIssueId());
                }
                keyResultDao.deleteAction(companyId, action);
            }
            // Only metric and to-do key results have their links removed. Other types go straight
            // to the key result delete.
            if (KeyResultsEnum.METRIC.getSelection().equals(kr.getType())
                    || KeyResultsEnum.TO_DO.getSelection().equals(kr.getType())) {
                keyResultDao.deleteKrLink(companyId, kr.getId());
            }
            keyResultDao.delete(companyId, kr);
        }
        // The objective is deleted only after all of its dependents are gone.
        dao.delete(companyId, obj);
        dao.invalidateIssueObjCache(issueIds);

        // deleted is true here, so the notification listeners treat this as a removal. The
        // issue-properties event carries the gathered issue ids instead of the objective id.
        eventPublisher.publishEvent(new ObjectiveNotificationEvent(obj, u.getId(), EventEnum.OBJECTIVE_EDITED.getId(),
                false, true, false, companyId));
        eventPublisher.publishEvent(new OkrCustomFieldEvent(companyId, Collections.singletonList(objectiveId)));
        eventPublisher.publishEvent(new IssuePropertiesEvent(companyId, u.getAccountId(), new ArrayList<>(issueIds),
                null, null, null));
        publishActivity(companyId, u.getId(), objectiveId, null, ActivityTypeEnum.OKR_OBJECTIVE_DELETED);
        return response.setInstance(true);
    }

    @Override
    public List<User> getSharedUsers(Long companyId, User u, Long objectiveId) {
        // A missing or hidden objective gives an empty list, not an error. A null shared-user set
        // also gives an empty list.
        ServiceResponse<Objective> objResponse = findAccessible(companyId, u, objectiveId, fullConfig());
        if (objResponse.hasAnyErrors()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(Optional.ofNullable(objResponse.getInstance().getSharedUsers())
                .orElse(Collections.emptySet()));
    }

    @Override
    public UIAction getUIAction(Long companyId, User u, Long objectiveId) {
        // For a missing objective the builder's defaults are returned with no flag set.
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        return objOpt.map(o -> buildUIAction(o, u)).orElse(UIAction.init().build());
    }

    private UIAction buildUIAction(Objective o, User u) {
        // canConvert follows the edit permission. Each other flag has its own permission check on
        // the same objective and user.
        boolean canEdit = OkrPermission.validateEditObjectivePermissions(o, u, userService, teamService);
        return UIAction.init()
                .canEdit(canEdit)
                .canDelete(OkrPermission.validateDeleteObjectivePermissions(o, u, userService, teamService))
                .canPunchIn(OkrPermission.validatePunchInObjectivePermissions(o, u, userService, teamService))
                .canReopen(OkrPermission.validateReopenObjectivePermissions(o, u, userService, teamService))
                .canCreateKr(OkrPermission.validateCreateKRPermissions(o, u, userService, teamService))
                .canAbandonCloseCF(OkrPermission.validateAbandonCloseCFObjectivePermissions(o, u, userService, teamService))
                .canAddGrade(OkrPermission.validateAddGradeObjectivePermissions(o, u, userService, teamService))
                .canConvert(canEdit)
                .build();
    }

    @Override
    public Objective updateFromDailyJob(Long companyId, ObjectiveVo updatedObjVo) {
        return dao.updateFromDailyJob(companyId, updatedObjVo);
    }

    /* ------------------------------------------------------------------ progress and punch-in */

    /**
     * The resource passes viewableAll as "archived", the CSV of user ids the comment is shared with
     * as "html" and the confidence score as "currentValue".
     */
    @Override
    @Transactional
    public ServiceResponse<Boolean> punchIn(Long companyId, User u, Long objectiveId, Double progress,
            Boolean viewableAll, String comment, String sharedUserIds, Double score) {
        // Order of work: checks, new progress and score, status and confidence, one save, the
        // optional comment, then the parents and the activity.
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        Objective obj = objOpt.get();
        if (!OkrPermission.validatePunchInObjectivePermissions(obj, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        // An objective that is CLOSED, ABANDONED, CARRIED_FORWARD or archived cannot be punched
        // in.
        if (!isOpen(obj)) {
            return response.addErrorMessage(i18n.getText(STATUS_ERROR));
        }
        // The range 0 to 100 is inclusive. A null progress skips the check and leaves the progress
        // unchanged.
        if (progress != null && (progress < 0 || progress > 100)) {
            return response.addError(ObjectiveCommentVo.UI_PARAM_PROGRESS,
                    i18n.getText("com.lantetia.apps.okr.progress.invalid"));
        }
        // Manual progress is only kept for an objective that nothing else drives.
        boolean manual = keyResultDao.getKeyResultCount(companyId, objectiveId) == 0
                && dao.getChildAlignments(companyId, AlignmentFilter.init().objectiveId(objectiveId).build(),
                        new ObjectiveConverterConfig()).isEmpty();
        if (progress != null && manual) {
            obj.setProgress(progress);
        }
        if (score != null) {
            obj.setConfScore(score);
        }
        obj.setPunchInTime(new Date());
        // The first punch-in moves READY to IN_PROGRESS even when no progress is given.
        if (ObjectiveStatusEnum.READY.getStatus().equals(obj.getStatus())) {
            obj.setStatus(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
        }
        // Confidence is recomputed after progress and status change. In score mode, key result
        // scores, where any exist, replace the score just punched. In elapsed-time mode the
        // punched score is replaced by the time-based one. In manual mode it stays.
        computeConfStatusAndScore(companyId, obj);
        Objective saved = save(companyId, obj);

        // A blank comment creates no comment. The punch-in itself is still saved.
        if (!CommonUtils.checkIsEditorInputBlank(comment)) {
            ObjectiveCommentVo commentVo = new ObjectiveCommentVo();
            commentVo.setComment(comment);
            commentVo.setObjective(new ObjectiveVo(objectiveId, companyId));
            commentVo.setEvent(ObjectiveCommentEventEnum.PUNCH_IN.getId());
            commentVo.setUser(UserVo.populate(u));
            // When the comment is not for all users, the CSV is split on commas, trimmed, and
            // non-numeric parts are skipped. Example: "12, x,40" shares the comment with users 12
            // and 40. A null viewableAll counts as all users.
            if (Boolean.FALSE.equals(viewableAll)) {
                commentVo.setSharedWith(SharedWithOptsEnum.SELECT_USERS.getId());
                Set<UserVo> users = new HashSet<>();
                for (String id : StringUtils.split(StringUtils.defaultString(sharedUserIds), ",")) {
                    if (StringUtils.isNumeric(id.trim())) {
                        users.add(new UserVo(Long.valueOf(id.trim())));
                    }
                }
                commentVo.setSharedUsers(users);
            } else {
                commentVo.setSharedWith(SharedWithOptsEnum.ALL_USERS.getId());
            }
            // forceAllow is true and the event is PUNCH_IN, so the comment permission is not asked
            // of someone allowed to punch in. No e-mail and no comment activity are sent, since
            // the punch-in activity below covers it.
            addObjectiveComment(companyId, u, commentVo, Boolean.FALSE, false, false, true);
        }
        // The saved objective is marked as visited, so only its parents are recomputed. Its own
        // manual progress is not overwritten by an average.
        updateParentsProgress(companyId, saved, new HashSet<>());
        publishActivity(companyId, u.getId(), objectiveId, null, ActivityTypeEnum.OKR_OBJECTIVE_PUNCH_IN);
        return response.setInstance(true);
    }

    @Override
    @Transactional
    public void updateProgress(Long companyId, Objective objective, Boolean notifyMe, Boolean notifyWatchers,
            boolean sendEmail) {
        // The notify and mail flags take no part here. The work is the recursive recomputation
        // with a fresh visited set. A null objective or id does nothing.
        if (objective == null || objective.getId() == null) {
            return;
        }
        updateProgress(companyId, objective.getId(), new HashSet<>());
    }

    /**
     * Progress of an objective is the weighted average of the progress of its key results (by key
     * result weight) and of the objectives aligned to it (by alignment weight); abandoned children
     * do not count. With nothing to average the stored (manual) progress stays. The change then
     * moves up to the objectives it contributes to. visited guards against alignment loops.
     */
    private void updateProgress(Long companyId, Long objectiveId, Set<Long> visited) {
        // Returning when the id is already in visited stops both alignment loops and repeat work
        // when two paths reach the same parent.
        if (!visited.add(objectiveId)) {
            return;
        }
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        if (!objOpt.isPresent()) {
            return;
        }
        Objective obj = objOpt.get();
        // Worked example: key results of weight 2 and 1 at 50 and 80, and one child alignment of
        // weight 1 at 20. That gives weighted = 100 + 80 + 20 = 200 and weights = 4, so the
        // progress is 50.0.
        double weighted = 0;
        double weights = 0;
        for (KeyResult kr : Optional.ofNullable(keyResultDao.getKeyResults(companyId, objectiveId))
                .orElse(Collections.emptyList())) {
            if (Boolean.TRUE.equals(kr.getIsDeleted())) {
                continue;
            }
            // A null weight counts as 1. A weight of 0 makes the item count for nothing. If every
            // weight is 0, the sum stays 0 and the stored progress is kept.
            double w = kr.getWeightage() != null ? kr.getWeightage() : 1;
            weighted += w * Optional.ofNullable(kr.getProgress()).orElse(0.0);
            weights += w;
        }
        AlignmentFilter filter = AlignmentFilter.init().objectiveId(objectiveId).build();
        for (ObjectiveLink link : dao.getChildAlignments(companyId, filter, new ObjectiveConverterConfig())) {
            Objective child = link.getLinkObjective();
            // Abandoned and deleted children, and links whose child did not load, are skipped, so
            // abandoning a child raises or lowers the parent to the average of the rest.
            if (child == null || ObjectiveStatusEnum.ABANDONED.getStatus().equals(child.getStatus())
                    || Boolean.TRUE.equals(child.getIsDeleted())) {
                continue;
            }
            double w = link.getWeightage() != null ? link.getWeightage() : 1;
            weighted += w * Optional.ofNullable(child.getProgress()).orElse(0.0);
            weights += w;
        }
        if (weights > 0) {
            // The result is rounded to two decimals: 33.3333 becomes 33.33.
            double progress = Math.round(weighted / weights * 100) / 100.0;
            // An unchanged value is not written. The parents are still visited below, since they
            // may depend on siblings that did change.
            if (!Double.valueOf(progress).equals(obj.getProgress())) {
                obj.setProgress(progress);
                // READY moves to IN_PROGRESS once progress is above 0. Nothing here moves a status
                // back to READY.
                if (ObjectiveStatusEnum.READY.getStatus().equals(obj.getStatus()) && progress > 0) {
                    obj.setStatus(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
                }
                computeConfStatusAndScore(companyId, obj);
                // obj is replaced by the saved copy, so the parent walk starts from the stored
                // state.
                obj = save(companyId, obj);
            }
        }
        updateParentsProgress(companyId, obj, visited);
    }

    private void updateParentsProgress(Long companyId, Objective obj, Set<Long> visited) {
        // The objective is marked as visited before the walk, so a loop that leads back to it
        // stops instead of recomputing it.
        visited.add(obj.getId());
        for (ObjectiveLink parent : dao.getParentAlignments(companyId, obj.getId(), new ObjectiveConverterConfig())) {
            if (parent.getSourceObjective() != null) {
                updateProgress(companyId, parent.getSourceObjective().getId(), visited);
            }
        }
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> refreshProgress(Long companyId, User u, Long objectiveId) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // Only view access is needed. Errors from the lookup are copied into this response's
        // message list.
        ServiceResponse<Objective> objResponse = findAccessible(companyId, u, objectiveId, new ObjectiveConverterConfig());
        if (objResponse.hasAnyErrors()) {
            response.addErrorMessages(objResponse.getErrorMessages());
            return response;
        }
        for (KeyResult kr : Optional.ofNullable(keyResultDao.getKeyResults(companyId, objectiveId))
                .orElse(Collections.emptyList())) {
            // Each key result is refreshed first, so the average below uses the fresh key result
            // progress.
            krService().refreshProgress(companyId, u, kr.getId());
        }
        updateProgress(companyId, objResponse.getInstance(), false, false, false);
        return response.setInstance(true);
    }

    @Override
    public OkrProgressTrackResponse getProgressTrackData(Long companyId, User u, Long objectiveId) {
        OkrProgressTrackResponse response = OkrProgressTrackResponse.createInstance();
        ServiceResponse<Objective> objResponse = findAccessible(companyId, u, objectiveId, new ObjectiveConverterConfig());
        if (objResponse.hasAnyErrors()) {
            return response;
        }
        Objective obj = objResponse.getInstance();
        // Loads the whole history of the given type in one page of Integer.MAX_VALUE rows, so the
        // track covers the full period between start and due date.
        HistoryFilter filter = HistoryFilter.init().objectiveId(objectiveId).type(1L).build();
        Page<ObjectiveHistory> history = dao.getHistory(companyId, PageRequest.of(0, Integer.MAX_VALUE), filter, u,
                vpf(u), new ObjectiveHistoryConverterConfig());
        // The chart points come from the history, bounded by the objective's start and due dates.
        // The actual value is the stored progress.
        Common.setOkrProgressTrackResponse(history, obj.getStartDate(), obj.getDueDate(), response, null);
        response.setActual(obj.getProgress());
        return response;
    }

    /* ------------------------------------------------------------------ confidence status */

    /**
     * Sets confidence status and score on the given objective. Objectives not in progress get
     * NOT_APPLICABLE. With manual statuses the status is left to the users. With confidence scores
     * the score is the average score of the key results (or the objective's own punched score when
     * none has one); otherwise it is the progress made against the progress expected for the
     * elapsed share of the period. The status is then the configured status whose score range
     * holds the score. The jobs save the objective themselves (notifyWatchers false); a user-driven
     * call (notifyWatchers true) recomputes from the stored objective and saves it.
     */
    @Override
    public void updateConfStatusAndScore(Long companyId, Objective objective, Boolean notifyWatchers) {
        // The stored objective is reloaded only when saving. If it has gone, the given object is
        // used. The two confidence values are copied back so the caller's object shows what was
        // saved.
        boolean persist = Boolean.TRUE.equals(notifyWatchers) && objective.getId() != null;
        Objective target = persist ? dao.findById(companyId, objective.getId(), fullConfig()).orElse(objective) : objective;
        computeConfStatusAndScore(companyId, target);
        if (persist) {
            dao.updateFromDailyJob(companyId, ObjectiveVo.populate(target));
            objective.setConfStatus(target.getConfStatus());
            objective.setConfScore(target.getConfScore());
        }
    }

    /**
     * Worked example, elapsed-time mode: with 40% of the period gone and progress 30, the score is
     * 30 / (0.4 × 100) × 100 = 75. Score mode example: key result scores 60 and 90 give 75. The
     * status is then the first configured range that holds 75.
     */
    private void computeConfStatusAndScore(Long companyId, Objective objective) {
        // Only READY and IN_PROGRESS get a confidence. SCHEDULED and every finished status get
        // NOT_APPLICABLE, and the score is cleared.
        if (!ObjectiveStatusEnum.READY.getStatus().equals(objective.getStatus())
                && !ObjectiveStatusEnum.IN_PROGRESS.getStatus().equals(objective.getStatus())) {
            objective.setConfStatus(ConfidenceStatusEnum.NOT_APPLICABLE.getType());
            objective.setConfScore(null);
            return;
        }
        // In manual mode only a null or NOT_APPLICABLE status is turned into NOT_AVAILABLE, so an
        // objective entering READY or IN_PROGRESS shows "not available" until someone picks a
        // status. The score is not touched.
        if (isSettingTrue(companyId, SettingsEnum.OKR_CONF_STATUS_MANUAL_ENABLED)) {
            if (objective.getConfStatus() == null
                    || ConfidenceStatusEnum.NOT_APPLICABLE.getType().equals(objective.getConfStatus())) {
                objective.setConfStatus(ConfidenceStatusEnum.NOT_AVAILABLE.getType());
            }
            return;
        }
        Double score;
        if (isSettingTrue(companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED)) {
            // A new objective without an id cannot have key results yet, so no query is made and
            // its own score is used.
            List<Double> krScores = objective.getId() == null ? Collections.emptyList()
                    : Optional.ofNullable(keyResultDao.getKeyResults(companyId, objective.getId()))
                            .orElse(Collections.emptyList()).stream()
                            .filter(kr -> !Boolean.TRUE.equals(kr.getIsDeleted()) && kr.getConfScore() != null)
                            .map(KeyResult::getConfScore).collect(Collectors.toList());
            // The cast boxes the average to Double. The conditional stays of type Double, so a
            // null own score is returned as null and is not unboxed, which would throw. No key
            // result scores and no own score give NOT_AVAILABLE below.
            score = krScores.isEmpty() ? objective.getConfScore()
                    : (Double) krScores.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        } else {
            Date start = objective.getStartDate();
            Date due = objective.getDueDate();
            // Missing dates, or a due date not after the start, leave no period to measure
            // against. The score is null and the status NOT_AVAILABLE.
            if (start == null || due == null || !due.after(start)) {
                score = null;
            } else {
                // The elapsed share is clamped to 0..1. Before the start it is 0. After the due
                // date it is 1, so the score becomes the plain progress.
                double elapsed = Math.min(1.0, Math.max(0.0,
                        (double) (System.currentTimeMillis() - start.getTime()) / (due.getTime() - start.getTime())));
                double progress = Optional.ofNullable(objective.getProgress()).orElse(0.0);
                // Before the start nothing is expected yet, so the score is 100. Progress ahead of
                // schedule is capped at 100. Example: 60% done with 30% elapsed would be 200, so
                // the score is 100.
                score = elapsed <= 0 ? 100.0 : Math.min(100.0, progress / (elapsed * 100) * 100);
            }
        }
        Integer status = ConfidenceStatusEnum.NOT_AVAILABLE.getType();
        if (score != null) {
            // The score is kept with two decimals, but ranges are matched on the nearest whole
            // number. Example: 74.6 is stored as 74.6 and matched as 75.
            score = Math.round(score * 100) / 100.0;
            long rounded = Math.round(score);
            // The ranges are inclusive at both ends. The first setting in DAO order that holds the
            // value wins, and settings missing either bound are skipped. With no match the status
            // stays NOT_AVAILABLE.
            for (ConfidenceStatus cs : dao.getConfStatusSettings(companyId)) {
                if (cs.getScoreRangeFrom() != null && cs.getScoreRangeTo() != null && rounded >= cs.getScoreRangeFrom()
                        && rounded <= cs.getScoreRangeTo()) {
                    status = cs.getConfStatusType();
                    break;
                }
            }
        }
        objective.setConfScore(score);
        objective.setConfStatus(status);
    }

    /**
     * Called by the daily job after an objective's status changed; the third argument is the status
     * it had before. A change moves the progress of the objectives it contributes to.
     */
    @Override
    public void updateLinkConfStatus(Long companyId, Objective objective, Long oldStatus) {
        // Objects.equals treats a null old status and a set new one as a change. Only a real
        // change triggers the parent walk.
        if (objective != null && !java.util.Objects.equals(oldStatus, objective.getStatus())) {
            updateParentsProgress(companyId, objective, new HashSet<>());
        }
    }

    @Override
    @Transactional
    public void okrsConfStatusAndScoreUpdate(Long companyId, Boolean updateOkrJob) {
        // Runs over every SCHEDULED, READY and IN_PROGRESS objective of the company, 100 per page.
        // The compute step changes only confidence fields, never the status, so the rows written
        // do not drop out of the filter while paging.
        ObjectiveFilterVo filter = new ObjectiveFilterVo();
        // The filter takes Integer statuses while the enum gives Longs, hence intValue.
        filter.setStatuses(Arrays.asList(ObjectiveStatusEnum.SCHEDULED.getStatus().intValue(),
                ObjectiveStatusEnum.READY.getStatus().intValue(), ObjectiveStatusEnum.IN_PROGRESS.getStatus().intValue()));
        Pageable req = PageRequest.of(0, 100);
        Page<Objective> page;
        List<Long> updated = new ArrayList<>();
        do {
            page = findAll(companyId, filter, req, new ObjectiveConverterConfig());
            for (Objective obj : page.getContent()) {
                computeConfStatusAndScore(companyId, obj);
                dao.updateFromDailyJob(companyId, ObjectiveVo.populate(obj));
                updated.add(obj.getId());
            }
            // The next page is taken before the loop test. The last page's hasNext is false, and
            // that ends the loop.
            req = page.nextPageable();
        } while (page.hasNext());
        // One custom-field event is sent for all updated ids together, not one per objective. With
        // no objectives, none is sent.
        if (!updated.isEmpty()) {
            eventPublisher.publishEvent(new OkrCustomFieldEvent(companyId, updated));
        }
    }

    @Override
    @Transactional
    public ServiceResponse<Objective> updateConfidenceStatus(Long companyId, User u,
            ObjectiveCommentVo objectiveCommentVo) {
        ServiceResponse<Objective> response = ServiceResponse.createInstance();
        // The objective and its new confidence status both come from the comment payload's
        // objective.
        Long objectiveId = objectiveCommentVo.getObjective() != null ? objectiveCommentVo.getObjective().getId() : null;
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        Objective obj = objOpt.get();
        if (!OkrPermission.validatePunchInObjectivePermissions(obj, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        Integer confStatus = objectiveCommentVo.getObjective().getConfStatus();
        // Both a finished or archived objective and an unknown status code give the same error
        // under the confidence status field.
        if (!isOpen(obj) || ConfidenceStatusEnum.getEnumObject(confStatus) == null) {
            return response.addError(ObjectiveVo.UI_PARAM_CONF_STATUS, i18n.getText(STATUS_ERROR));
        }
        obj.setConfStatus(confStatus);
        // The score is optional. Without one, the stored score stays next to the new status.
        if (objectiveCommentVo.getObjective().getConfScore() != null) {
            obj.setConfScore(objectiveCommentVo.getObjective().getConfScore());
        }
        // The write goes through the daily-job update, and the status set by hand is stored
        // without recomputation. A comment is added only when text was given, tagged with the
        // UPDATE_CONF_STATUS event.
        Objective saved = dao.updateFromDailyJob(companyId, ObjectiveVo.populate(obj));
        if (!CommonUtils.checkIsEditorInputBlank(objectiveCommentVo.getComment())) {
            objectiveCommentVo.setEvent(ObjectiveCommentEventEnum.UPDATE_CONF_STATUS.getId());
            addObjectiveComment(companyId, u, objectiveCommentVo, Boolean.FALSE, false, false, true);
        }
        eventPublisher.publishEvent(new OkrCustomFieldEvent(companyId, Collections.singletonList(objectiveId)));
        return response.setInstance(saved);
    }

    @Override
    public Optional<ConfidenceStatus> findConfidenceStatusByType(Long companyId, Integer id) {
        return dao.findConfidenceStatusByType(companyId, id);
    }

    @Override
    @Transactional
    public ServiceResponse<ConfidenceStatus> addConfStatusSetting(Long companyId, ConfidenceStatusVo statusVo) {
        ServiceResponse<ConfidenceStatus> response = ServiceResponse.createInstance();
        return response.setInstance(dao.addConfStatusSetting(companyId, statusVo));
    }

    @Override
    public List<ConfidenceStatus> getConfStatusSettings(Long companyId) {
        return dao.getConfStatusSettings(companyId);
    }

    /** The resource passes the "confidence score enabled" and "manual status" switches. */
    @Override
    @Transactional
    public ServiceResponse<Boolean> updateConfStatusSettings(Long companyId, User u, Boolean isConfScore,
            Boolean isManual, List<ConfidenceStatusVo> settings) {
        // All settings are checked before anything is written, so one bad row blocks the whole
        // save.
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        if (!OkrPermission.hasManageSettings(u)) {
            return response.addErrorMessage(i18n.getText(MANAGE_SETTINGS_ERROR));
        }
        for (ConfidenceStatusVo s : settings) {
            if (StringUtils.isBlank(s.getName()) || StringUtils.length(s.getName()) > 255) {
                // Error keys carry the confidence type so the UI can place them on the right row.
                // Example: type 2 with a blank name gives the key "name2".
                response.addError("name" + s.getConfStatusType(),
                        i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
            }
            // A range with from equal to to is allowed. Only from greater than to is an error. A
            // missing bound is not checked here.
            if (s.getScoreRangeFrom() != null && s.getScoreRangeTo() != null
                    && s.getScoreRangeFrom() > s.getScoreRangeTo()) {
                response.addError("range" + s.getConfStatusType(),
                        i18n.getText("com.lantetia.apps.okr.conf.status.range.error"));
            }
        }
        if (response.hasAnyErrors()) {
            return response;
        }
        boolean rangeChanged = false;
        // Existing settings are keyed by confidence type. If two share a type, the first one is
        // kept.
        Map<Integer, ConfidenceStatus> current = dao.getConfStatusSettings(companyId).stream()
                .collect(Collectors.toMap(ConfidenceStatus::getConfStatusType, c -> c, (a, b) -> a));
        for (ConfidenceStatusVo s : settings) {
            ConfidenceStatus old = current.get(s.getConfStatusType());
            s.setCompanyId(companyId);
            // A type with no stored setting is added and counts as a range change, since the
            // scores now have a new place to fall.
            if (old == null) {
                dao.addConfStatusSetting(companyId, s);
                rangeChanged = true;
            } else {
                s.setId(old.getId());
                // An existing row keeps its id so it is updated, not duplicated. |= keeps the flag
                // true once any row's bounds have changed.
                rangeChanged |= !java.util.Objects.equals(old.getScoreRangeFrom(), s.getScoreRangeFrom())
                        || !java.util.Objects.equals(old.getScoreRangeTo(), s.getScoreRangeTo());
                dao.updateConfStatusSetting(companyId, s);
            }
        }
        // The manual switch is read before the new settings are stored. Reading it afterwards
        // would compare the new value with itself and never see a change.
        boolean oldManual = isSettingTrue(companyId, SettingsEnum.OKR_CONF_STATUS_MANUAL_ENABLED);
        List<Setting> toSave = new ArrayList<>();
        if (isConfScore != null) {
            toSave.add(new SettingVo(companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting(), isConfScore.toString()));
        }
        if (isManual != null) {
            toSave.add(new SettingVo(companyId, SettingsEnum.OKR_CONF_STATUS_MANUAL_ENABLED.getSetting(), isManual.toString()));
        }
        if (!toSave.isEmpty()) {
            settingService.updateSettings(companyId, toSave);
        }
        // The one-time job that rescores every objective runs when a range moved or the manual
        // switch flipped. A change of isConfScore alone does not schedule it. isManual is known to
        // be non-null here, so comparing it to oldManual unboxes without error.
        if (rangeChanged || (isManual != null && isManual != oldManual)) {
            BeanCreator.getBean(OkrSchedulerService.class).okrConfStatusUpdateOneTimeJob(companyId, rangeChanged);
        }
        return response.setInstance(true);
    }

    /* ------------------------------------------------------------------ grades */

    /** The resource passes isClose, isCarryForward and the creator id in the last three places. */
    @Override
    @Transactional
    public ServiceResponse<Boolean> grade(Long companyId, User u, Long objectiveId, List<ObjectiveGradeVo> grades,
            Boolean isClose, Boolean isCarryForward, Long creatorId) {
        // Grades are written one by one. If asked, the objective is then closed the same way
        // finish() does, and the custom-field event follows.
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        Objective obj = objOpt.get();
        if (!OkrPermission.validateAddGradeObjectivePermissions(obj, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        // The objective's grades, grouped in the DAO's map, are flattened into one map by grade
        // id. The checks below use it to confirm that an edited grade belongs to this objective.
        Map<Long, ObjectiveGrade> existing = Optional.ofNullable(dao.getGradesByObjId(companyId, objectiveId))
                .map(m -> m.values().stream().flatMap(List::stream)
                        .collect(Collectors.toMap(ObjectiveGrade::getId, g -> g, (a, b) -> a)))
                .orElse(Collections.emptyMap());
        for (ObjectiveGradeVo g : grades) {
            if (g == null) {
                continue;
            }
            g.setCompanyId(companyId);
            // A positive id updates a grade, which must be one of this objective's grades and
            // editable by the user. The loop stops at the first grade that fails this. Any other
            // id adds a new grade.
            if (g.getId() != null && g.getId() > 0) {
                ObjectiveGrade old = existing.get(g.getId());
                if (old == null || !OkrPermission.validateEditGradePermissions(old, u, userService, teamService)) {
                    return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
                }
                dao.updateGrade(companyId, g);
            } else {
                dao.addGrade(companyId, g);
            }
        }
        // Closing clears the confidence of the objective and of its key results, and saves the
        // status through the daily-job update.
        if (Boolean.TRUE.equals(isClose)) {
            obj.setStatus(ObjectiveStatusEnum.CLOSED.getStatus());
            obj.setConfStatus(ConfidenceStatusEnum.NOT_APPLICABLE.getType());
            obj.setConfScore(null);
            krService().updateKrsConfStatusAndScore(companyId, objectiveId, ConfidenceStatusEnum.NOT_APPLICABLE.getType(), null);
            dao.updateFromDailyJob(companyId, ObjectiveVo.populate(obj));
        }
        eventPublisher.publishEvent(new OkrCustomFieldEvent(companyId, Collections.singletonList(objectiveId)));
        return response.setInstance(true);
    }

    @Override
    public Map<Long, List<ObjectiveGrade>> getGrades(Long companyId, List<Long> objectiveIds, User u) {
        // A null map from the DAO becomes an empty map. Each grade gets a canEdit flag for this
        // user.
        Map<Long, List<ObjectiveGrade>> grades = Optional.ofNullable(dao.getGrades(companyId, objectiveIds, u, vpf(u)))
                .orElse(new HashMap<>());
        grades.values().forEach(l -> l.forEach(g -> g.setCanEdit(
                OkrPermission.validateEditGradePermissions(g, u, userService, teamService))));
        return grades;
    }

    /* ------------------------------------------------------------------ alignments */

    /**
     * The resource passes the objective of the path first and the company id third. The path
     * objective is the contributing (link) side; the payload names the objective it contributes to.
     */
    @Override
    @Transactional
    public ServiceResponse<ObjectiveLink> addAlignment(Long objectiveId, ObjectiveLinkVo linkVo, Long companyId,
            User u) {
        // The parent is taken from the payload's source objective, or from its link objective when
        // the source is missing or is the path objective itself.
        ServiceResponse<ObjectiveLink> response = ServiceResponse.createInstance();
        Objective parentRef = linkVo.getSourceObjective();
        // Example: path objective 7, payload source null, link 9, so the parent is 9. With source
        // 7 and link 9 the parent is also 9. With both sides 7 nothing qualifies and the
        // field-required error follows.
        if ((parentRef == null || parentRef.getId() == null || parentRef.getId().equals(objectiveId))
                && linkVo.getLinkObjective() != null && !objectiveId.equals(linkVo.getLinkObjective().getId())) {
            parentRef = linkVo.getLinkObjective();
        }
        if (parentRef == null || parentRef.getId() == null) {
            return response.addError(ObjectiveLinkVo.UI_PARAM_LINK_OBJECTIVE, i18n.getText(FIELD_REQUIRED_ERROR));
        }
        if (linkVo.getWeightage() == null) {
            return response.addError(ObjectiveLinkVo.UI_PARAM_WEIGHTAGE, i18n.getText("com.lantetia.apps.okr.weightage.required"));
        }
        Optional<Objective> childOpt = dao.findById(companyId, objectiveId, fullConfig());
        Optional<Objective> parentOpt = dao.findById(companyId, parentRef.getId(), fullConfig());
        if (!childOpt.isPresent() || !parentOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        // The user must be able to edit the contributing objective but only needs to see the
        // parent.
        if (!OkrPermission.validateEditObjectivePermissions(childOpt.get(), u, userService, teamService)
                || !OkrPermission.hasViewObjectiveAccess(parentOpt.get(), u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        // canContributeTo refuses self links, duplicates, loops and, unless multiple alignment is
        // on, a second parent.
        ServiceResponse<Boolean> can = canContributeTo(objectiveId, parentRef.getId(), null, companyId);
        if (!Boolean.TRUE.equals(can.getInstance())) {
            return response.addError(ObjectiveLinkVo.UI_PARAM_ALIGNMENT_ERROR, i18n.getText(ALIGNMENT_ERROR));
        }
        // The stored link is built afresh with the parent as source and the path objective as link
        // side, whatever order the payload used. Only the weight is taken from the payload.
        ObjectiveLinkVo toAdd = new ObjectiveLinkVo(null, companyId, new ObjectiveVo(parentRef.getId(), companyId),
                new ObjectiveVo(objectiveId, companyId), linkVo.getWeightage(), false);
        ObjectiveLink link = dao.addAlignment(companyId, toAdd);
        // The parent is recomputed so its progress counts the new child at once.
        updateProgress(companyId, parentRef.getId(), new HashSet<>());
        publishActivity(companyId, u.getId(), objectiveId, link.getId(), ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED);
        return response.setInstance(link);
    }

    /**
     * The resource passes child id, parent id, alignment type and company id in that order. An
     * objective cannot contribute to itself, twice to the same parent, to one of its own
     * descendants, or (with multiple alignment off) to a second parent.
     */
    @Override
    public ServiceResponse<Boolean> canContributeTo(Long childObjectiveId, Long parentObjectiveId, Long alignmentType,
            Long companyId) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // An objective cannot contribute to itself. Missing ids also give false rather than an
        // error.
        if (childObjectiveId == null || parentObjectiveId == null || childObjectiveId.equals(parentObjectiveId)) {
            return response.setInstance(false);
        }
        if (Optional.ofNullable(dao.getIfAlignmentExists(companyId, childObjectiveId, parentObjectiveId)).orElse(0L) > 0) {
            return response.setInstance(false);
        }
        // When multiple alignment is off, a child that already contributes anywhere is refused, so
        // each objective has at most one parent.
        if (!isSettingTrue(companyId, SettingsEnum.OKR_MULTIPLE_ALIGNMENT_ENAMBED)
                && Optional.ofNullable(dao.getIsObjectiveContributing(companyId, childObjectiveId)).orElse(0L) > 0) {
            return response.setInstance(false);
        }
        // walk up from the parent: reaching the child means the link would close a loop
        Set<Long> seen = new HashSet<>();
        // A breadth-first walk over the parent's ancestors, using a list as the queue and seen to
        // skip ids already expanded.
        List<Long> queue = new ArrayList<>(Collections.singletonList(parentObjectiveId));
        while (!queue.isEmpty()) {
            Long id = queue.remove(0);
            if (!seen.add(id)) {
                continue;
            }
            // Example: A already contributes to B. Asking whether B may contribute to A walks up
            // from A, finds B as A's parent, and returns false, since the link would close the
            // loop A to B to A.
            for (ObjectiveLink l : dao.getParentAlignments(companyId, id, new ObjectiveConverterConfig())) {
                if (l.getSourceObjective() != null) {
                    if (childObjectiveId.equals(l.getSourceObjective().getId())) {
                        return response.setInstance(false);
                    }
                    queue.add(l.getSourceObjective().getId());
                }
            }
        }
        return response.setInstance(true);
    }

    @Override
    public Long getIsObjectiveContributing(Long companyId, Long objectiveId) {
        return dao.getIsObjectiveContributing(companyId, objectiveId);
    }

    @Override
    public Long getIfAlignmentExists(Long companyId, Long objectiveId, Long targetObjectiveId) {
        return dao.getIfAlignmentExists(companyId, objectiveId, targetObjectiveId);
    }

    @Override
    public List<ObjectiveLink> getParentAlignments(Long companyId, Long objectiveId, ObjectiveConverterConfig config) {
        return dao.getParentAlignments(companyId, objectiveId, config);
    }

    @Override
    public List<ObjectiveLink> getChildAlignments(Long companyId, AlignmentFilter filter,
            ObjectiveConverterConfig config) {
        return dao.getChildAlignments(companyId, filter, config);
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> deleteAlignment(Long companyId, User u, Long objectiveId, Long alignmentId) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // The objective of the path must be one of the link's two sides. A link to other
        // objectives is refused even if the user could edit them.
        ObjectiveLink link = dao.findAlignmentById(companyId, alignmentId);
        if (link == null || link.getSourceObjective() == null || link.getLinkObjective() == null
                || (!objectiveId.equals(link.getSourceObjective().getId())
                        && !objectiveId.equals(link.getLinkObjective().getId()))) {
            return response.addErrorMessage(i18n.getText(ALIGNMENT_ERROR));
        }
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        // Edit rights on either side suffice, because the path objective may be the parent or the
        // child.
        if (!OkrPermission.validateEditObjectivePermissions(objOpt.get(), u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        dao.deleteAlignment(companyId, alignmentId);
        // Only the parent (source) is recomputed, since the child's progress does not depend on
        // its parents.
        updateProgress(companyId, link.getSourceObjective().getId(), new HashSet<>());
        publishActivity(companyId, u.getId(), objectiveId, alignmentId, ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED);
        return response.setInstance(true);
    }

    /** The resource passes the objective id of the path; the link is the one named in the payload. */
    @Override
    @Transactional
    public ServiceResponse<ObjectiveLink> updateAlignmentWeight(Long companyId, User u, Long objectiveId,
            ObjectiveLinkVo linkVo) {
        ServiceResponse<ObjectiveLink> response = ServiceResponse.createInstance();
        // A missing weight is refused before any lookup.
        if (linkVo.getWeightage() == null) {
            return response.addError(ObjectiveLinkVo.UI_PARAM_WEIGHTAGE, i18n.getText("com.lantetia.apps.okr.weightage.required"));
        }
        ObjectiveLink link = linkVo.getId() != null ? dao.findAlignmentById(companyId, linkVo.getId()) : null;
        if (link == null || link.getSourceObjective() == null) {
            return response.addErrorMessage(i18n.getText(ALIGNMENT_ERROR));
        }
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        // A missing objective and a missing edit right both give the permission error.
        if (!objOpt.isPresent()
                || !OkrPermission.validateEditObjectivePermissions(objOpt.get(), u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        linkVo.setCompanyId(companyId);
        ObjectiveLink updated = dao.updateAlignmentWeight(companyId, linkVo);
        // The parent of the stored link is recomputed with the new weight.
        updateProgress(companyId, link.getSourceObjective().getId(), new HashSet<>());
        return response.setInstance(updated);
    }

    /**
     * The objective with the objectives it contributes to ("parents") and those contributing to it
     * ("children"), each limited to what the user may see.
     */
    @Override
    public Map<String, Object> getAlignmentTree(Long companyId, User u, Long objectiveId) {
        Map<String, Object> result = new LinkedHashMap<>();
        // No access gives an empty map. A caller can test for the "rootObjective" key.
        ServiceResponse<Objective> objResponse = findAccessible(companyId, u, objectiveId, fullConfig());
        if (objResponse.hasAnyErrors()) {
            return result;
        }
        // One full config is shared by both alignment queries, so parents and children arrive with
        // owner, team, labels and sharing, which the view check needs.
        ObjectiveConverterConfig config = fullConfig();
        result.put("rootObjective", objResponse.getInstance());
        // Links whose other side did not load, or is hidden from the user, are dropped. The lists
        // hold only what the user may open.
        result.put("parents", dao.getParentAlignments(companyId, objectiveId, config).stream()
                .filter(l -> l.getSourceObjective() != null
                        && OkrPermission.hasViewObjectiveAccess(l.getSourceObjective(), u, userService, teamService))
                .collect(Collectors.toList()));
        AlignmentFilter filter = AlignmentFilter.init().objectiveId(objectiveId).build();
        result.put("children", dao.getChildAlignments(companyId, filter, config).stream()
                .filter(l -> l.getLinkObjective() != null
                        && OkrPermission.hasViewObjectiveAccess(l.getLinkObjective(), u, userService, teamService))
                .collect(Collectors.toList()));
        return result;
    }

    /** The resource passes the alignment type and the page number in the last two places. */
    @Override
    public Page<Objective> getAlignmentSuggestions(Long companyId, User u, Long objectiveId, Long alignmentType,
            Integer page) {
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        // The page size is fixed at 10. A null or negative page number means the first page.
        PageRequest pr = PageRequest.of(page != null && page > 0 ? page : 0, 10);
        if (!objOpt.isPresent()) {
            // A missing objective gives an empty page with a total of 0, not an error.
            return new PageImpl<>(Collections.emptyList(), pr, 0);
        }
        // The suggestions load only the owner and the team with its labels. That is all the picker
        // shows.
        ObjectiveConverterConfig config = new ObjectiveConverterConfig();
        config.setOwnerConverterConfig(new UserConverterConfig());
        TeamConverterConfig teamConfig = new TeamConverterConfig();
        teamConfig.setLabelConverterConfig(new LabelConverterConfig());
        config.setTeamConverterConfig(teamConfig);
        return dao.getAlignmentSuggestions(companyId, u, pr, objOpt.get(), alignmentType, vpf(u), config);
    }

    /* ------------------------------------------------------------------ comments */

    /**
     * The REST callers pass isDefault as sendEmail. forceAllow skips the create-comment permission
     * (the view access is always checked); updateActivity records an activity stream entry.
     */
    @Override
    @Transactional
    public ServiceResponse<ObjectiveComment> addObjectiveComment(Long companyId, User u,
            ObjectiveCommentVo objectiveCommentVo, Boolean sendEmail, boolean updateActivity, boolean isReply,
            boolean forceAllow) {
        ServiceResponse<ObjectiveComment> response = ServiceResponse.createInstance();
        // A key result named in the payload is loaded first. It decides the event type of tagging
        // and comment mails, and it can supply the objective.
        KeyResult kr = commentKeyResult(companyId, objectiveCommentVo);
        Long objectiveId = objectiveCommentVo.getObjective() != null ? objectiveCommentVo.getObjective().getId() : null;
        if (objectiveId == null && kr != null && kr.getObjective() != null) {
            // key result comments come with the key result only
            objectiveId = kr.getObjective().getId();
            objectiveCommentVo.setObjective(new ObjectiveVo(objectiveId, companyId));
        }
        ServiceResponse<Objective> objResponse = findAccessible(companyId, u, objectiveId, fullConfig());
        if (objResponse.hasAnyErrors()) {
            response.addErrorMessages(objResponse.getErrorMessages());
            return response;
        }
        Objective obj = objResponse.getInstance();
        // The REST callers always pass forceAllow; it only lets the comments this service writes
        // itself (punch-in, abandon, close, confidence) through without the comment permission.
        boolean userComment = objectiveCommentVo.getEvent() == null
                || ObjectiveCommentEventEnum.DEFAULT.getId().equals(objectiveCommentVo.getEvent());
        // forceAllow false always requires the comment permission. forceAllow true skips it only
        // for event comments such as punch-in, abandon, close or confidence updates. Plain user
        // comments are always checked.
        if ((!forceAllow || userComment)
                && !OkrPermission.validateCreateCommentPermissions(obj, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        // Emptiness is tested with the editor-aware check, so markup without text counts as blank.
        // It runs after the permission checks, so an unauthorised user never sees a field error.
        if (CommonUtils.checkIsEditorInputBlank(objectiveCommentVo.getComment())) {
            return response.addError(ObjectiveCommentVo.UI_PARAM_COMMENT, i18n.getText(FIELD_REQUIRED_ERROR));
        }
        objectiveCommentVo.setCompanyId(companyId);
        // The author, sharing and event are filled only when absent. Service-written comments keep
        // what their callers set: all users by default, event DEFAULT.
        if (objectiveCommentVo.getUser() == null) {
            objectiveCommentVo.setUser(UserVo.populate(u));
        }
        if (objectiveCommentVo.getSharedWith() == null) {
            objectiveCommentVo.setSharedWith(SharedWithOptsEnum.ALL_USERS.getId());
        }
        if (objectiveCommentVo.getEvent() == null) {
            objectiveCommentVo.setEvent(ObjectiveCommentEventEnum.DEFAULT.getId());
        }
        ObjectiveCommentConverterConfig config = new ObjectiveCommentConverterConfig();
        config.setSharedUsersConverterConfig(new UserConverterConfig());
        // The comment is stored with its shared users loaded. The two access flags below are
        // computed from that loaded comment.
        ObjectiveComment comment = dao.addObjectiveComment(companyId, objectiveCommentVo, config);
        comment.setHasEditAccess(OkrPermission.validateEditCommentPermissions(comment, u));
        comment.setHasDeleteAccess(OkrPermission.validateDeleteCommentPermissions(comment, u));

        // Every user tagged in a new comment is notified. Tagged ids that do not resolve to a user
        // are dropped silently.
        List<User> tagged = taggedUsers(companyId, comment.getComment(), Collections.emptyList());
        if (!tagged.isEmpty()) {
            Long eventId = kr != null ? EventEnum.KR_TAGGING.getId() : EventEnum.OBJECTIVE_TAGGING.getId();
            eventPublisher.publishEvent(new OkrTaggingEvent(obj, kr, comment, u.getId(), eventId, companyId, tagged));
        }
        // The mail event goes to the owner unless the owner wrote the comment. In that case the
        // event is still published, with an empty recipient list.
        if (Boolean.TRUE.equals(sendEmail)) {
            List<User> recipients = new ArrayList<>();
            if (obj.getOwner() != null && !obj.getOwner().getId().equals(u.getId())) {
                recipients.add(obj.getOwner());
            }
            Long eventId = kr != null ? EventEnum.KR_COMMENT.getId() : EventEnum.OBJECTIVE_COMMENT.getId();
            eventPublisher.publishEvent(new OkrCommentEvent(obj, kr, comment, u.getId(), eventId, companyId,
                    recipients, true, false, false));
        }
        // Service-written comments pass updateActivity false when the caller records its own
        // activity, as punch-in does.
        if (updateActivity) {
            publishActivity(companyId, u.getId(), objectiveId, comment.getId(), ActivityTypeEnum.ADD_COMMENT);
        }
        return response.setInstance(comment);
    }

    private KeyResult commentKeyResult(Long companyId, ObjectiveComment comment) {
        // Null means the comment concerns the objective itself, either because no key result is
        // named or because the named one was not found.
        if (comment.getKeyResult() == null || comment.getKeyResult().getId() == null) {
            return null;
        }
        return keyResultDao.findById(companyId, comment.getKeyResult().getId()).orElse(null);
    }

    /** Users tagged in the comment, leaving out those already tagged before. */
    private List<User> taggedUsers(Long companyId, String comment, List<Long> alreadyTagged) {
        // Example: the old text tagged users 5 and 8, and the new text tags 5, 8 and 11. Only 11
        // is returned, so an edit notifies only newly tagged users.
        List<User> users = new ArrayList<>();
        for (Long id : CommonUtils.getTaggedUsers(comment)) {
            if (!alreadyTagged.contains(id)) {
                userService.findById(companyId, id, new UserConverterConfig()).ifPresent(users::add);
            }
        }
        return users;
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveComment> updateObjectiveComment(Long companyId, User u,
            ObjectiveCommentVo objectiveCommentVo) {
        ServiceResponse<ObjectiveComment> response = ServiceResponse.createInstance();
        ObjectiveCommentConverterConfig config = commentConfig();
        // The existing comment is loaded with its full objective, which the edit permission check
        // needs. A payload without an id is treated as an invalid comment.
        ObjectiveComment existing = objectiveCommentVo.getId() != null
                ? findComment(companyId, objectiveCommentVo.getId()) : null;
        if (existing == null) {
            return response.addErrorMessage(i18n.getText(COMMENT_INVALID_ERROR));
        }
        if (!OkrPermission.validateEditCommentPermissions(existing, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        if (CommonUtils.checkIsEditorInputBlank(objectiveCommentVo.getComment())) {
            return response.addError(ObjectiveCommentVo.UI_PARAM_COMMENT, i18n.getText(FIELD_REQUIRED_ERROR));
        }
        objectiveCommentVo.setCompanyId(companyId);
        // Sharing is kept from the stored comment when the payload leaves it out.
        if (objectiveCommentVo.getSharedWith() == null) {
            objectiveCommentVo.setSharedWith(existing.getSharedWith());
        }
        ObjectiveComment comment = dao.updateObjectiveComment(companyId, objectiveCommentVo, config);
        comment.setHasEditAccess(OkrPermission.validateEditCommentPermissions(comment, u));
        comment.setHasDeleteAccess(OkrPermission.validateDeleteCommentPermissions(comment, u));
        List<User> tagged = taggedUsers(companyId, comment.getComment(), CommonUtils.getTaggedUsers(existing.getComment()));
        Long objectiveId = existing.getObjective() != null ? existing.getObjective().getId() : null;
        // The objective is read again for the tagging event. If it cannot be found, no tagging
        // event is sent, but the activity is still recorded.
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        if (!tagged.isEmpty() && objOpt.isPresent()) {
            KeyResult kr = commentKeyResult(companyId, existing);
            Long eventId = kr != null ? EventEnum.KR_TAGGING.getId() : EventEnum.OBJECTIVE_TAGGING.getId();
            eventPublisher.publishEvent(new OkrTaggingEvent(objOpt.get(), kr, comment, u.getId(), eventId, companyId, tagged));
        }
        publishActivity(companyId, u.getId(), objectiveId, comment.getId(), ActivityTypeEnum.UPDATE_COMMENT);
        return response.setInstance(comment);
    }

    /** The DAO gives the comment's objective by id only; the permission checks need the whole objective. */
    private ObjectiveComment findComment(Long companyId, Long commentId) {
        ObjectiveComment comment = dao.findObjectiveCommentById(companyId, commentId, commentConfig());
        if (comment != null && comment.getObjective() != null) {
            // If the objective no longer exists, the comment's objective becomes null, which the
            // permission checks then see.
            comment.setObjective(dao.findById(companyId, comment.getObjective().getId(), fullConfig()).orElse(null));
        }
        return comment;
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> deleteObjectiveComment(Long companyId, Long commentId, User u) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // Only the comment row is removed. No event or activity follows.
        ObjectiveComment existing = findComment(companyId, commentId);
        if (existing == null) {
            return response.addErrorMessage(i18n.getText(COMMENT_INVALID_ERROR));
        }
        if (!OkrPermission.validateDeleteCommentPermissions(existing, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        dao.deleteObjectiveComment(companyId, commentId);
        return response.setInstance(true);
    }

    @Override
    public Page<ObjectiveComment> getComments(Long companyId, User u, Pageable pageRequest, CommentFilter commentFilter,
            ObjectiveCommentConverterConfig objectiveCommentConfig) {
        // Each comment on the page gets its edit and delete flags for this user, through the
        // two-argument permission checks.
        Page<ObjectiveComment> page = dao.getComments(companyId, pageRequest, commentFilter, u, vpf(u),
                objectiveCommentConfig);
        page.getContent().forEach(c -> {
            c.setHasEditAccess(OkrPermission.validateEditCommentPermissions(c, u));
            c.setHasDeleteAccess(OkrPermission.validateDeleteCommentPermissions(c, u));
        });
        return page;
    }

    @Override
    public Long getObjectiveCommentsCount(Long companyId, Long userId) {
        throw new UnsupportedOperationException("getObjectiveCommentsCount has no caller");
    }

    /* ------------------------------------------------------------------ lifecycle */

    private ServiceResponse<Objective> findForLifecycle(Long companyId, User u, Long objectiveId) {
        // Shared by abandon, close and carry forward. The objective must exist, the user must hold
        // the abandon/close/carry-forward right, and the objective must still be open.
        ServiceResponse<Objective> response = ServiceResponse.createInstance();
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        if (!OkrPermission.validateAbandonCloseCFObjectivePermissions(objOpt.get(), u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        if (!isOpen(objOpt.get())) {
            return response.addErrorMessage(i18n.getText(STATUS_ERROR));
        }
        return response.setInstance(objOpt.get());
    }

    /** Ends the objective in the given status; confidence of it and its key results becomes NOT_APPLICABLE. */
    private void finish(Long companyId, Objective obj, Long status) {
        // The key results' confidence is cleared through KeyResultService before the objective is
        // saved through the daily-job update, not through dao.update.
        obj.setStatus(status);
        obj.setConfStatus(ConfidenceStatusEnum.NOT_APPLICABLE.getType());
        obj.setConfScore(null);
        krService().updateKrsConfStatusAndScore(companyId, obj.getId(), ConfidenceStatusEnum.NOT_APPLICABLE.getType(), null);
        dao.updateFromDailyJob(companyId, ObjectiveVo.populate(obj));
    }

    private ObjectiveComment lifecycleComment(Long companyId, User u, ObjectiveCommentVo commentVo, Long objectiveId,
            Long event) {
        // A blank comment gives null, so abandon and close can succeed with a null instance in the
        // response.
        if (CommonUtils.checkIsEditorInputBlank(commentVo.getComment())) {
            return null;
        }
        commentVo.setObjective(new ObjectiveVo(objectiveId, companyId));
        commentVo.setEvent(event);
        // forceAllow is true and the event is set, so the comment permission is not needed.
        // updateActivity is true, so the comment appears in the activity stream.
        return addObjectiveComment(companyId, u, commentVo, Boolean.FALSE, true, false, true).getInstance();
    }

    /**
     * The resource passes affectProgress last: when true the objectives it contributes to are
     * recomputed without it, when false their progress is left as it is.
     */
    @Override
    @Transactional
    public ServiceResponse<ObjectiveComment> abandonObjective(Long companyId, User u,
            ObjectiveCommentVo objectiveCommentVo, boolean affectProgress) {
        ServiceResponse<ObjectiveComment> response = ServiceResponse.createInstance();
        Long objectiveId = objectiveCommentVo.getObjective() != null ? objectiveCommentVo.getObjective().getId() : null;
        ServiceResponse<Objective> objResponse = findForLifecycle(companyId, u, objectiveId);
        if (objResponse.hasAnyErrors()) {
            response.addErrorMessages(objResponse.getErrorMessages());
            return response;
        }
        Objective obj = objResponse.getInstance();
        // The status is set and saved before the parents are recomputed. The recomputation then
        // sees ABANDONED and skips this objective when averaging.
        finish(companyId, obj, ObjectiveStatusEnum.ABANDONED.getStatus());
        if (affectProgress) {
            updateParentsProgress(companyId, obj, new HashSet<>());
        }
        eventPublisher.publishEvent(new OkrCustomFieldEvent(companyId, Collections.singletonList(objectiveId)));
        return response.setInstance(lifecycleComment(companyId, u, objectiveCommentVo, objectiveId,
                ObjectiveCommentEventEnum.ABANDONED.getId()));
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveComment> closeObjective(Long companyId, User u,
            ObjectiveCommentVo objectiveCommentVo) {
        ServiceResponse<ObjectiveComment> response = ServiceResponse.createInstance();
        Long objectiveId = objectiveCommentVo.getObjective() != null ? objectiveCommentVo.getObjective().getId() : null;
        ServiceResponse<Objective> objResponse = findForLifecycle(companyId, u, objectiveId);
        if (objResponse.hasAnyErrors()) {
            response.addErrorMessages(objResponse.getErrorMessages());
            return response;
        }
        // Closing leaves the parents as they are. A closed child is still averaged in by its last
        // progress.
        finish(companyId, objResponse.getInstance(), ObjectiveStatusEnum.CLOSED.getStatus());
        eventPublisher.publishEvent(new OkrCustomFieldEvent(companyId, Collections.singletonList(objectiveId)));
        return response.setInstance(lifecycleComment(companyId, u, objectiveCommentVo, objectiveId,
                ObjectiveCommentEventEnum.CLOSED.getId()));
    }

    @Override
    @Transactional
    public ServiceResponse<Objective> reopenObjective(Long companyId, User u, Long objectiveId) {
        ServiceResponse<Objective> response = ServiceResponse.createInstance();
        Optional<Objective> objOpt = dao.findById(companyId, objectiveId, fullConfig());
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        Objective obj = objOpt.get();
        if (!OkrPermission.validateReopenObjectivePermissions(obj, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        Optional<ObjectiveCycle> cycle = findCycle(companyId, obj.getObjectiveCycle());
        // An archived objective, or one whose cycle is REVIEW_AND_CLOSED or ARCHIVED, cannot be
        // reopened. A cycle that cannot be found does not block it.
        if (Boolean.TRUE.equals(obj.getIsArchived()) || (cycle.isPresent()
                && (ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus().equals(cycle.get().getStatus())
                        || ObjectiveCycleStatusEnum.ARCHIVED.getStatus().equals(cycle.get().getStatus())))) {
            return response.addErrorMessage(i18n.getText(CYCLE_INVALID_ERROR));
        }
        // Only CLOSED and ABANDONED objectives can be reopened. CARRIED_FORWARD and open
        // objectives give the status error.
        if (!ObjectiveStatusEnum.CLOSED.getStatus().equals(obj.getStatus())
                && !ObjectiveStatusEnum.ABANDONED.getStatus().equals(obj.getStatus())) {
            return response.addErrorMessage(i18n.getText(STATUS_ERROR));
        }
        Date due = obj.getDueDate();
        // Past its due date, the objective goes to READY_TO_CLOSE when the cycle has no grading,
        // and to READY_FOR_GRADING otherwise, including when the cycle is missing. Before its due
        // date it restarts by start date and stored progress.
        if (due != null && due.before(new Date())) {
            boolean noGrading = cycle.isPresent()
                    && GradingTypeEnum.GRADE_NONE.getType().equals(cycle.get().getGradingType());
            obj.setStatus(noGrading ? ObjectiveStatusEnum.READY_TO_CLOSE.getStatus()
                    : ObjectiveStatusEnum.READY_FOR_GRADING.getStatus());
        } else {
            obj.setStatus(initialStatus(obj.getStartDate(), obj.getProgress()));
        }
        // The confidence follows the new status. READY_FOR_GRADING and READY_TO_CLOSE get
        // NOT_APPLICABLE.
        computeConfStatusAndScore(companyId, obj);
        Objective saved = dao.updateFromDailyJob(companyId, ObjectiveVo.populate(obj));
        // A reopened objective counts again in its parents, which matters most after an abandon.
        updateParentsProgress(companyId, saved, new HashSet<>());
        eventPublisher.publishEvent(new OkrCustomFieldEvent(companyId, Collections.singletonList(objectiveId)));
        return response.setInstance(saved);
    }

    /** The resource passes the company id as the second argument; the payload names the target cycle. */
    @Override
    @Transactional
    public ServiceResponse<Objective> moveObjective(ObjectiveVo objectiveVoInput, Long companyId, User u) {
        ServiceResponse<Objective> response = ServiceResponse.createInstance();
        Optional<Objective> objOpt = dao.findById(companyId, objectiveVoInput.getId(), fullConfig());
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        Objective obj = objOpt.get();
        if (!OkrPermission.validateEditObjectivePermissions(obj, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        Optional<ObjectiveCycle> cycle = findCycle(companyId, objectiveVoInput.getObjectiveCycle());
        // The target cycle must exist and be neither REVIEW_AND_CLOSED nor ARCHIVED. The error
        // goes under the cycle field.
        if (!cycle.isPresent() || ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus().equals(cycle.get().getStatus())
                || ObjectiveCycleStatusEnum.ARCHIVED.getStatus().equals(cycle.get().getStatus())) {
            return response.addError(ObjectiveVo.UI_PARAM_CYCLE, i18n.getText(CYCLE_INVALID_ERROR));
        }
        ObjectiveVo vo = ObjectiveVo.populate(obj);
        vo.setObjectiveCycle(cycle.get());
        // Payload dates win. Missing ones come from the target cycle.
        vo.setStartDate(Optional.ofNullable(objectiveVoInput.getStartDate()).orElse(cycle.get().getStartDate()));
        vo.setDueDate(Optional.ofNullable(objectiveVoInput.getDueDate()).orElse(cycle.get().getDueDate()));
        // Only open objectives restart their status from the new start date. Finished ones keep
        // their status in the new cycle.
        if (isOpen(obj)) {
            vo.setStatus(initialStatus(vo.getStartDate(), obj.getProgress()));
        }
        computeConfStatusAndScore(companyId, vo);
        Objective moved = dao.update(companyId, vo);
        // The move is recorded as a relation with the objective on both sides, since no new
        // objective is created.
        dao.addObjectiveRelation(companyId, new ObjectiveRelationVo(null, obj.getId(), obj.getId(),
                ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_MOVED.getType()));
        eventPublisher.publishEvent(new OkrCustomFieldEvent(companyId, Collections.singletonList(obj.getId())));
        publishActivity(companyId, u.getId(), obj.getId(), null, ActivityTypeEnum.OKR_OBJECTIVE_MOVED);
        return response.setInstance(moved);
    }

    /** Changes the level (company, team, individual) of an objective, with its team and owner. */
    @Override
    @Transactional
    public ServiceResponse<Objective> convertObjective(Long companyId, User u, ObjectiveVo objectiveVoInput) {
        ServiceResponse<Objective> response = ServiceResponse.createInstance();
        Optional<Objective> objOpt = dao.findById(companyId, objectiveVoInput.getId(), fullConfig());
        if (!objOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        Objective obj = objOpt.get();
        if (!OkrPermission.validateEditObjectivePermissions(obj, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        ObjectiveVo vo = ObjectiveVo.populate(obj);
        // Type and team are both taken from the payload, so a change to company or individual
        // level clears the team. The owner changes only when one is given.
        vo.setType(objectiveVoInput.getType());
        vo.setTeam(objectiveVoInput.getTeam());
        if (objectiveVoInput.getOwner() != null) {
            vo.setOwner(objectiveVoInput.getOwner());
        }
        // The form is validated before the create permission is checked against the new level. A
        // user must be allowed to create at the target level to convert to it.
        validateForm(companyId, vo, response);
        if (response.hasAnyErrors()) {
            return response;
        }
        if (!OkrPermission.validateCreateObjectivePermissions(vo, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        Objective converted = dao.update(companyId, vo);
        publishObjectiveEvents(companyId, u, converted, true, false, false);
        publishActivity(companyId, u.getId(), converted.getId(), null, ActivityTypeEnum.OKR_OBJECTIVE_CONVERTED);
        return response.setInstance(converted);
    }

    /* ------------------------------------------------------------------ clone / carry forward */

    private static boolean flag(Map<String, Object> dataMap, String key) {
        // Only a Boolean true counts. A missing key, null, or the string "true" all read as false.
        return dataMap != null && Boolean.TRUE.equals(dataMap.get(key));
    }

    /**
     * Copies an objective (title and other fields from input, falling back to the source) into
     * the cycle of input, with key results, actions and comments as dataMap asks, and records the
     * relation of the given type.
     */
    private ServiceResponse<Objective> copyObjective(Long companyId, User u, ObjectiveVo input,
            Map<String, Object> dataMap, ObjectiveRelationTypeEnum relation) {
        // Shared by cloneOkrs, carryForwardObjective and the cycle clone job. It returns the new
        // objective, or errors with nothing written.
        ServiceResponse<Objective> response = ServiceResponse.createInstance();
        Optional<Objective> srcOpt = dao.findById(companyId, input.getId(), fullConfig());
        if (!srcOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(OBJ_INVALID_ERROR));
        }
        Objective src = srcOpt.get();
        if (!OkrPermission.hasViewObjectiveAccess(src, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(VIEW_PERMISSION_ERROR));
        }
        // The copy starts from every field of the source. The id is cleared so the DAO inserts.
        ObjectiveVo vo = ObjectiveVo.populate(src);
        vo.setId(null);
        vo.setCompanyId(companyId);
        if (StringUtils.isNotBlank(input.getTitle())) {
            vo.setTitle(input.getTitle());
        }
        // With a cycle given, the payload's dates are taken even when null. validateForm then
        // fills null dates from that cycle.
        if (input.getObjectiveCycle() != null) {
            vo.setObjectiveCycle(input.getObjectiveCycle());
            vo.setStartDate(input.getStartDate());
            vo.setDueDate(input.getDueDate());
        }
        if (input.getOwner() != null) {
            vo.setOwner(input.getOwner());
        }
        if (input.getType() != null) {
            vo.setType(input.getType());
            vo.setTeam(input.getTeam());
        }
        // Here the create permission is checked on the assembled copy before the form. A user may
        // only copy into a level they could create at.
        if (!OkrPermission.validateCreateObjectivePermissions(vo, u, userService, teamService)) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        validateForm(companyId, vo, response);
        if (response.hasAnyErrors()) {
            return response;
        }
        // The copy starts fresh: progress 0, no punch-in, status from its start date.
        vo.setIsDeleted(false);
        vo.setIsArchived(false);
        vo.setProgress(0.0);
        vo.setPunchInTime(null);
        vo.setStatus(initialStatus(vo.getStartDate(), 0.0));
        // Confidence is cleared before computing. Otherwise manual mode would keep the source's
        // status; cleared, it starts at NOT_AVAILABLE.
        vo.setConfStatus(null);
        vo.setConfScore(null);
        computeConfStatusAndScore(companyId, vo);
        Objective copy = dao.add(companyId, vo, fullConfig());
        // The relation links source to copy with the given type (cloned or carried forward).
        dao.addObjectiveRelation(companyId, new ObjectiveRelationVo(null, src.getId(), copy.getId(), relation.getType()));
        copyChildren(companyId, src.getId(), copy.getId(), dataMap);
        response.setInstance(copy);
        return response;
    }

    /**
     * Key results are copied only under "keyResults", and their actions only when
     * "keyResultActions" is also set. Comments are copied under "comments", independently of the
     * key results.
     */
    private void copyChildren(Long companyId, Long srcId, Long copyId, Map<String, Object> dataMap) {
        if (flag(dataMap, "keyResults")) {
            for (KeyResult kr : Optional.ofNullable(keyResultDao.getKeyResults(companyId, srcId))
                    .orElse(Collections.emptyList())) {
                KeyResultVo krVo = KeyResultVo.populate(kr);
                krVo.setId(null);
                krVo.setObjective(new ObjectiveVo(copyId, companyId));
                krVo.setPunchInTime(null);
                // Each copied key result restarts at its original value with progress 0. Its
                // calculation formula is dropped, and its mode set to manual, unless
                // "keyResultCalculations" is set.
                krVo.setCurrentValue(krVo.getOriginalValue());
                krVo.setProgress(0.0);
                if (!flag(dataMap, "keyResultCalculations")) {
                    krVo.setProgressCalFormula(null);
                    krVo.setProgressCalMode(KrProgCalModeEnum.MANUAL.getType());
                }
                KeyResultConverterConfig krConfig = new KeyResultConverterConfig();
                krConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
                KeyResult krCopy = keyResultDao.add(companyId, krVo, krConfig);
                if (flag(dataMap, "keyResultActions")) {
                    KeyResultActionConverterConfig actionConfig = new KeyResultActionConverterConfig();
                    actionConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
                    for (KeyResultAction action : Optional.ofNullable(keyResultDao.getActions(companyId, kr.getId()))
                            .orElse(Collections.emptyList())) {
                        KeyResultActionVo actionVo = KeyResultActionVo.populate(action);
                        actionVo.setId(null);
                        // The action is attached to the new key result, converted back to a value
                        // object, not to the source key result.
                        actionVo.setKeyResult(KeyResultVo.populate(krCopy));
                        keyResultDao.addAction(companyId, actionVo, actionConfig);
                    }
                }
            }
        }
        if (flag(dataMap, "comments")) {
            for (ObjectiveComment c : Optional.ofNullable(dao.findAllObjectiveComments(companyId, srcId))
                    .orElse(Collections.emptyList())) {
                ObjectiveCommentVo cVo = ObjectiveCommentVo.populate(c);
                cVo.setId(null);
                cVo.setCompanyId(companyId);
                cVo.setObjective(new ObjectiveVo(copyId, companyId));
                // Copied comments are attached to the new objective only. Their key result link is
                // cleared, because the source key result does not belong to the copy.
                cVo.setKeyResult(null);
                dao.addObjectiveComment(companyId, cVo, new ObjectiveCommentConverterConfig());
            }
        }
    }

    /** The resource passes the company id as the second argument and the copy options in dataMap. */
    @Override
    @Transactional
    public ServiceResponse<Objective> cloneOkrs(ObjectiveVo clonedObjVo, Long companyId, User u,
            Map<String, Object> dataMap) {
        ServiceResponse<Objective> response = copyObjective(companyId, u, clonedObjVo, dataMap,
                ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED);
        if (!response.hasAnyErrors()) {
            Objective copy = response.getInstance();
            // The copy is recomputed from the key results just copied, which all start at 0. It is
            // then announced as created.
            updateProgress(companyId, copy, false, false, false);
            publishObjectiveEvents(companyId, u, copy, false, false, true);
            publishActivity(companyId, u.getId(), copy.getId(), null, ActivityTypeEnum.OKR_OBJECTIVE_CLONE);
        }
        return response;
    }

    @Override
    public ServiceResponse<Objective> cloneObjective(ObjectiveVo objectiveVoInput, Long cycleId, User u,
            Map<String, Object> dataMap, boolean clonse) {
        throw new UnsupportedOperationException("cloneObjective has no caller");
    }

    /**
     * Carries an open objective into the cycle of the payload, with its key results and actions;
     * the original becomes CARRIED_FORWARD. The resource passes the company id second.
     */
    @Override
    @Transactional
    public ServiceResponse<Objective> carryForwardObjective(ObjectiveVo objectiveVoInput, Long companyId, User u) {
        ServiceResponse<Objective> response = ServiceResponse.createInstance();
        // The source must be open and the user must hold the abandon/close/carry-forward right,
        // before any copy is made.
        ServiceResponse<Objective> srcResponse = findForLifecycle(companyId, u, objectiveVoInput.getId());
        if (srcResponse.hasAnyErrors()) {
            response.addErrorMessages(srcResponse.getErrorMessages());
            return response;
        }
        // A carry forward always copies key results, their actions and their calculations, but
        // never comments.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("keyResults", true);
        dataMap.put("keyResultActions", true);
        dataMap.put("keyResultCalculations", true);
        response = copyObjective(companyId, u, objectiveVoInput, dataMap,
                ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD);
        if (response.hasAnyErrors()) {
            return response;
        }
        Objective src = srcResponse.getInstance();
        // The source is marked CARRIED_FORWARD only after the copy succeeded. A failed copy leaves
        // the source open.
        finish(companyId, src, ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());
        Objective copy = response.getInstance();
        updateProgress(companyId, copy, false, false, false);
        publishObjectiveEvents(companyId, u, copy, false, false, true);
        // The carry-forward activity is recorded on the source objective. The copy gets the create
        // events above.
        publishActivity(companyId, u.getId(), src.getId(), null, ActivityTypeEnum.OKR_OBJECTIVE_CARRY_FORWARD);
        return response;
    }

    /** Checks the request and hands it to the one-time clone job. */
    @Override
    public ServiceResponse<Boolean> cloneCycleOkrs(Long companyId, User u, CloneCycleOKRsRequest input) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        if (!OkrPermission.hasManageSettings(u)) {
            return response.addErrorMessage(i18n.getText(MANAGE_SETTINGS_ERROR));
        }
        // A null cycle id skips the lookup and counts as not found.
        Optional<ObjectiveCycle> from = input.getCloneFromCycle() == null ? Optional.empty()
                : cycleDao.findById(companyId, input.getCloneFromCycle());
        Optional<ObjectiveCycle> into = input.getCloneIntoCycle() == null ? Optional.empty()
                : cycleDao.findById(companyId, input.getCloneIntoCycle());
        if (!from.isPresent()) {
            response.addError("cloneFromCycle", i18n.getText(CYCLE_INVALID_ERROR));
        }
        // If the target cycle is missing, the test ends before into.get() and before equals is
        // called on a null id. The target must also differ from the source and be neither closed
        // nor archived.
        if (!into.isPresent() || input.getCloneIntoCycle().equals(input.getCloneFromCycle())
                || ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus().equals(into.get().getStatus())
                || ObjectiveCycleStatusEnum.ARCHIVED.getStatus().equals(into.get().getStatus())) {
            response.addError("cloneIntoCycle", i18n.getText(CYCLE_INVALID_ERROR));
        }
        if (response.hasAnyErrors()) {
            return response;
        }
        JobService jobService = BeanCreator.getBean(JobService.class);
        // Only one clone job per company and target cycle may run at a time. A second request
        // while one runs is refused.
        if (jobService.isJobRunning(jobService.getJobName(companyId,
                "clone-cycle-okrs-one-time-job-" + input.getCloneIntoCycle()), "one-time-job")) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.clone.cycle.edit.error"));
        }
        // These keys are read back by the job through cloneCycleOkrs(companyId, userId, dataMap)
        // and flag().
        Map<String, Object> map = new HashMap<>();
        map.put("cloneIntoCycle", input.getCloneIntoCycle());
        map.put("cloneFromCycle", input.getCloneFromCycle());
        map.put("alignments", input.isAlignments());
        map.put("comments", input.isComments());
        map.put("keyResults", input.isKeyResults());
        map.put("keyResultActions", input.isKeyResultActions());
        map.put("keyResultCalculations", input.isKeyResultCalculations());
        BeanCreator.getBean(OkrCloneCycleOKRsService.class).okrCloneCycleOKRsOneTimeJob(companyId, u.getId(), map);
        return response.setInstance(true);
    }

    /**
     * Run by the one-time clone job, which passes the acting user's id second. Copies every
     * objective of the "from" cycle into the "into" cycle, then (if asked) the alignments between
     * the copies, and mails the user the result.
     */
    @Override
    @Transactional
    public void cloneCycleOkrs(Long companyId, Long loggedInUserId, Map<String, Object> dataMap) {
        Optional<User> userOpt = userService.findById(companyId, loggedInUserId);
        // The job hands back the ids as Long values, which these casts rely on.
        Long fromId = (Long) dataMap.get("cloneFromCycle");
        Long intoId = (Long) dataMap.get("cloneIntoCycle");
        Optional<ObjectiveCycle> from = cycleDao.findById(companyId, fromId);
        Optional<ObjectiveCycle> into = cycleDao.findById(companyId, intoId);
        if (!userOpt.isPresent() || !from.isPresent() || !into.isPresent()) {
            logger.error("Clone cycle OKRs: user {} or cycles {} / {} not found", loggedInUserId, fromId, intoId);
            return;
        }
        User u = userOpt.get();
        boolean success = true;
        try {
            // Maps each source objective id to its copy's id. An objective whose copy fails
            // validation or permission is left out without stopping the job.
            Map<Long, Long> copies = new HashMap<>();
            for (Objective src : Optional.ofNullable(dao.findAllObjCycleAssociated(companyId, fromId,
                    new ObjectiveConverterConfig())).orElse(Collections.emptyList())) {
                ObjectiveVo input = new ObjectiveVo(src.getId(), companyId);
                input.setObjectiveCycle(into.get());
                input.setStartDate(into.get().getStartDate());
                input.setDueDate(into.get().getDueDate());
                ServiceResponse<Objective> res = copyObjective(companyId, u, input, dataMap,
                        ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED);
                if (!res.hasAnyErrors()) {
                    copies.put(src.getId(), res.getInstance().getId());
                }
            }
            // Example: A contributes to B and both were copied, so A′ now contributes to B′ with
            // the same weight. A link whose parent lies outside the source cycle has no copy and
            // is not recreated.
            if (flag(dataMap, "alignments")) {
                for (Map.Entry<Long, Long> e : copies.entrySet()) {
                    for (ObjectiveLink l : dao.getParentAlignments(companyId, e.getKey(), new ObjectiveConverterConfig())) {
                        Long parentCopy = l.getSourceObjective() != null ? copies.get(l.getSourceObjective().getId()) : null;
                        if (parentCopy != null) {
                            dao.addAlignment(companyId, new ObjectiveLinkVo(null, companyId,
                                    new ObjectiveVo(parentCopy, companyId), new ObjectiveVo(e.getValue(), companyId),
                                    l.getWeightage(), false));
                        }
                    }
                }
            }
            // Progress is recomputed after the alignments exist, so parent copies average their
            // child copies.
            for (Long copyId : copies.values()) {
                updateProgress(companyId, copyId, new HashSet<>());
            }
            eventPublisher.publishEvent(new OkrCustomFieldEvent(companyId, intoId));
        } catch (RuntimeException e) {
            logger.error("Clone cycle OKRs failed for company {}", companyId, e);
            success = false;
        }
        eventPublisher.publishEvent(new CloneOKRsEvent(companyId, u, u.getId(),
                success ? EventEnum.CLONE_OKRS_SUCCESS.getId() : EventEnum.CLONE_OKRS_FAIL.getId(), from.get(), into.get()));
    }

    @Override
    public void cloneCycleOkrsData(Long companyId, Long cycleId, Map<String, Object> dataMap) {
        throw new UnsupportedOperationException("cloneCycleOkrsData has no caller");
    }

    @Override
    public void copyKrCalculations(Long companyId, User u, Map<String, Object> dataMap) {
        throw new UnsupportedOperationException("copyKrCalculations has no caller");
    }

    @Override
    public void upateClonedOjectiveProgress(Long companyId, Map<String, Object> dataMap) {
        throw new UnsupportedOperationException("upateClonedOjectiveProgress has no caller");
    }

    @Override
    public void recalculateObjGrades(Long companyId, Objective objective) {
        throw new UnsupportedOperationException("recalculateObjGrades has no caller");
    }

    @Override
    public void publishActivityEvent(Long companyId, Long userId, Long issueId, Long objectiveId, Long teamLevelId,
            String event) {
        throw new UnsupportedOperationException("publishActivityEvent has no caller");
    }

    @Override
    public void updateObjectiveSharing(Long companyId, ObjectiveVo objectiveVo) {
        throw new UnsupportedOperationException("updateObjectiveSharing has no caller");
    }

    /* ------------------------------------------------------------------ lookups used by jobs and other services */

    /** OkrJobHandler passes the cycle id first (the DAO reads it as such). */
    @Override
    public List<Objective> getObjectivesInCycle(Long cycleId, ObjectiveConverterConfig config) {
        return dao.getObjectivesInCycle(cycleId, config);
    }

    @Override
    public List<Objective> getDueDatePassedObjectives(Long companyId, Date targetDate, List<Long> statuses,
            Long cycleId) {
        return dao.getDueDatePassedObjectives(companyId, targetDate, statuses, cycleId);
    }

    @Override
    public List<Objective> getStartDatePassedObjectives(Long companyId, Date targetDate, List<Long> statuses,
            Long cycleId) {
        return dao.getStartDatePassedObjectives(companyId, targetDate, statuses, cycleId);
    }

    @Override
    public Page<Objective> findAll(Long companyId, ObjectiveFilterVo filter, Pageable pageable,
            ObjectiveConverterConfig objectiveConverterConfig) {
        // the DAO's last argument is the deleted flag of the objectives to list
        return dao.findAll(companyId, filter, pageable, objectiveConverterConfig, Boolean.FALSE);
    }

    @Override
    public Long findTeamAssociatedCount(Long companyId, Long teamId, List<Long> userIds) {
        return dao.findTeamAssociatedCount(companyId, teamId, userIds);
    }

    /** Called when a team is deleted: the team is taken out of every objective shared with it. */
    @Override
    @Transactional
    public void removeTeamSharing(Long companyId, Long teamId) {
        // Each objective shared with the team is rewritten with the same visibility and with its
        // team set minus this team.
        for (Objective obj : Optional.ofNullable(dao.findObjSharedWithTeam(companyId, teamId))
                .orElse(Collections.emptyList())) {
            ObjectiveVo vo = new ObjectiveVo(obj.getId(), companyId);
            vo.setVisibility(obj.getVisibility());
            vo.setSharedTeams(Optional.ofNullable(obj.getSharedTeams()).orElse(Collections.emptySet()).stream()
                    .filter(t -> !teamId.equals(t.getId())).collect(Collectors.toSet()));
            dao.removeTeamSharing(companyId, vo);
        }
    }

    @Override
    public long findCountByStatus(Long companyId, User u, Set<Long> childObjectiveIds) {
        // A user without access gets 0 without a query.
        return u.hasAccess() ? dao.findCountByStatus(companyId, childObjectiveIds) : 0L;
    }

    @Override
    public Map<Long, UsageReportVo> getReport(Long companyId, Date endDate, Date startDate,
            Map<Long, UsageReportVo> map) {
        // same shape as the forms usage report: nothing when the OKR feature is off, else the
        // counts of the users already in the map
        if (!isSettingTrue(companyId, SettingsEnum.OKR_ENABLED)) {
            return map;
        }
        // Ids and account ids are listed in the map's order, and the DAO fills the counts for
        // exactly these users.
        List<Long> userIds = new ArrayList<>();
        List<String> userNames = new ArrayList<>();
        for (UsageReportVo vo : map.values()) {
            userIds.add(vo.getUser().getId());
            userNames.add(vo.getUser().getAccountId());
        }
        return dao.getReport(companyId, endDate, startDate, map, userIds, userNames);
    }

    @Override
    public List<Objective> findForIssueCustomFields(Long companyId, Long issueId) {
        return dao.findForIssueCustomFields(companyId, issueId);
    }

    @Override
    public void invalidateIssueObjCache(Set<Long> objectiveIds) {
        dao.invalidateIssueObjCache(objectiveIds);
    }

    @Override
    public List<ObjectiveHistory> getMoveHistoryLinks(Long companyId, Long historyId) {
        return dao.getMoveHistoryLinks(companyId, historyId);
    }

    @Override
    public Page<ObjectiveHistory> findAllHistory(Long companyId, User u, PageRequest pageRequest, HistoryFilter filter,
            ObjectiveHistoryConverterConfig config) {
        throw new UnsupportedOperationException("findAllHistory has no caller");
    }

    @Override
    public List<Objective> getParentObjectives(Long companyId, User u, Long objectiveId) {
        throw new UnsupportedOperationException("getParentObjectives has no caller");
    }

    @Override
    public ObjectiveVo getKrAlignmentTree(Long companyId, User u, Long userId, List<KeyResult> keyResultVos) {
        throw new UnsupportedOperationException("getKrAlignmentTree has no caller");
    }

    /**
     * Callers pass the account id of the user in place of issueKey. Key results and actions that
     * point at a Jira issue the user cannot see are marked invisible.
     */
    @Override
    public void setKrAndActionIssueVisibility(Long companyId, String accountId, List<Objective> objectives) {
        // Gathers issue-linked key results and actions across all the objectives, then asks the
        // issue service once for those the account can see.
        List<KeyResult> krs = new ArrayList<>();
        List<KeyResultAction> actions = new ArrayList<>();
        Set<Long> issueIds = new HashSet<>();
        for (Objective obj : Optional.ofNullable(objectives).orElse(Collections.emptyList())) {
            for (KeyResult kr : Optional.ofNullable(obj.getChildren()).orElse(Collections.emptyList())) {
                if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType()) && kr.getIssueId() != null) {
                    krs.add(kr);
                    issueIds.add(kr.getIssueId());
                }
                for (KeyResultAction action : Optional.ofNullable(kr.getChildren()).orElse(Collections.emptyList())) {
                    if (KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(action.getType()) && action.getIssueId() != null) {
                        actions.add(action);
                        issueIds.add(action.getIssueId());
                    }
                }
            }
        }
        // With no linked issues there is no lookup, and the visibility flags are left untouched.
        if (issueIds.isEmpty()) {
            return;
        }
        Set<Long> visible = Optional.ofNullable(BeanCreator.getBean(JiraService.class)
                .getIssuesByIdsForUser(companyId, accountId, new ArrayList<>(issueIds)))
                .orElse(Collections.emptyList()).stream().map(Issue::getId).collect(Collectors.toSet());
        // Items whose issue is not in the returned set, including when the lookup returns null,
        // are marked invisible.
        krs.forEach(kr -> kr.setIsVisible(visible.contains(kr.getIssueId())));
        actions.forEach(a -> a.setIsVisible(visible.contains(a.getIssueId())));
    }

    /* ------------------------------------------------------------------ labels */

    @Override
    public List<Label> getLabels(Long companyId, Integer type) {
        return labelService.findAll(companyId, type);
    }

    @Override
    public Label getLabel(Long companyId, Long labelId) {
        // A missing label gives null, not an error.
        return labelService.findById(companyId, labelId).orElse(null);
    }

    /** Takes an objective label off every objective that carries it, then deletes it. */
    @Override
    @Transactional
    public ServiceResponse<Boolean> deleteLabel(Long companyId, User u, Long labelId) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // Needs the manage-settings right. Only labels of the objective type may be deleted here.
        if (!OkrPermission.hasManageSettings(u)) {
            return response.addErrorMessage(i18n.getText(MANAGE_SETTINGS_ERROR));
        }
        Optional<Label> label = labelService.findById(companyId, labelId);
        if (!label.isPresent() || !Label.OBJECTIVE_LABEL.equals(label.get().getType())) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.label.invalid"));
        }
        for (Objective obj : Optional.ofNullable(dao.findAllLabelAssociated(companyId, labelId))
                .orElse(Collections.emptyList())) {
            ObjectiveVo vo = new ObjectiveVo(obj.getId(), companyId);
            // Each carrying objective is rewritten with its label set minus this label before the
            // label itself goes.
            vo.setLabels(Optional.ofNullable(obj.getLabels()).orElse(Collections.emptySet()).stream()
                    .filter(l -> !labelId.equals(l.getId())).collect(Collectors.toSet()));
            dao.removeAssociatedLabel(companyId, vo);
        }
        // the user-checked LabelService.delete refuses objective labels; the permission is checked above
        return labelService.delete(companyId, labelId);
    }

    /* ------------------------------------------------------------------ views */

    /**
     * The callers pass isSubView as the fourth argument. With a view id the user's view is read; a
     * sub view is the user's filter view (made on first use); otherwise the last list view used.
     */
    @Override
    public ObjectiveViewVo getView(Long companyId, Long userId, Long viewId, boolean isSubView, boolean includeDates) {
        View v;
        // A positive id is looked up among views the user may use. An id the user cannot use gives
        // null, just as a missing view does.
        if (viewId != null && viewId > 0) {
            v = viewDao.findByIdForUser(companyId, viewId, userId).orElse(null);
        } else if (isSubView) {
            return createFilterView(companyId, userId).getInstance();
        } else {
            v = viewDao.getLastView(companyId, userId, VIEW_TYPE_LIST);
        }
        return v == null ? null : Common.toObjectiveViewVo(v, userId);
    }

    /** The resource passes isSubView fourth and checkPermission last. */
    @Override
    @Transactional
    public ServiceResponse<ObjectiveViewVo> getBrowseView(Long companyId, User u, Long viewId, boolean isSubView,
            boolean includeDates, boolean checkPermission) {
        ServiceResponse<ObjectiveViewVo> response = ServiceResponse.createInstance();
        // The access check runs only when asked and for a real id. Without it, an inaccessible id
        // still ends as the view error, because getView returns null.
        if (checkPermission && viewId != null && viewId > 0 && !hasViewAccess(companyId, u.getId(), viewId)) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.objective.view.noaccess.error"));
        }
        ObjectiveViewVo view = getView(companyId, u.getId(), viewId, isSubView, includeDates);
        if (view == null) {
            return response.addErrorMessage(i18n.getText(VIEW_ERROR));
        }
        // Sub views are never recorded as the last view, so a later browse without an id returns
        // to the last list view.
        if (!isSubView) {
            viewDao.saveLastView(companyId, u.getId(), view.getId());
        }
        return response.setInstance(view);
    }

    @Override
    public Page<ObjectiveViewVo> getAllOkrViews(Long companyId, User u, Pageable pageable, ViewFilter filter) {
        // Only list views are paged, each loaded with its owner for the view object.
        ViewConverterConfig config = new ViewConverterConfig();
        config.setOwnerConverterConfig(new UserConverterConfig());
        Page<View> views = viewDao.getAllViewsByType(companyId, pageable, VIEW_TYPE_LIST, filter, config);
        return views.map(v -> Common.toObjectiveViewVo(v, u.getId()));
    }

    @Override
    public List<ObjectiveViewVo> viewPicker(Long companyId, Long userId, String query) {
        return viewDao.findUserViews(companyId, userId, VIEW_TYPE_LIST, query).stream()
                .map(v -> Common.toObjectiveViewVo(v, userId)).collect(Collectors.toList());
    }

    @Override
    public Boolean hasViewAccess(Long companyId, Long userId, Long viewId) {
        // A null id has no access. Otherwise access means the view is found for this user.
        return viewId != null && viewDao.findByIdForUser(companyId, viewId, userId).isPresent();
    }

    private ServiceResponse<ObjectiveViewVo> validateView(Long companyId, User u, ObjectiveViewVo viewVo) {
        ServiceResponse<ObjectiveViewVo> response = ServiceResponse.createInstance();
        // Name errors go under "name". The duplicate check runs only for a valid name, compares
        // owner and list type, and passes the view's own id.
        if (StringUtils.isBlank(viewVo.getName()) || StringUtils.length(viewVo.getName()) > 255) {
            response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
        } else if (viewDao.checkDuplicateByNameAndOwnerAndType(companyId, viewVo.getId(), u.getId(), viewVo.getName(),
                VIEW_TYPE_LIST, Boolean.FALSE)) {
            response.addError("name", i18n.getText("com.lantetia.apps.core.view.name.exists.error"));
        }
        // Permissions default to owner-only on the view object itself, so the save below sees
        // them.
        if (viewVo.getPermissions() == null) {
            viewVo.setPermissions(new PermissionVo(SharedWithOptsEnum.OWNER.getId().intValue()));
        }
        return response;
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveViewVo> createView(Long companyId, User u, ObjectiveViewVo input) {
        ServiceResponse<ObjectiveViewVo> response = validateView(companyId, u, input);
        if (response.hasAnyErrors()) {
            return response;
        }
        // The id is cleared so saveView creates, even if the client sent an id.
        input.setId(null);
        return saveView(companyId, input);
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveViewVo> updateView(Long companyId, User u, ObjectiveViewVo viewVo) {
        Optional<View> existing = viewVo.getId() == null ? Optional.empty()
                : viewDao.findById(companyId, viewVo.getId(), ownerViewConfig());
        // Only the owner of a non-system view may update it. A missing view gets the same
        // permission error.
        if (!existing.isPresent() || Boolean.TRUE.equals(existing.get().getSystem()) || existing.get().getOwner() == null
                || !u.getId().equals(existing.get().getOwner().getId())) {
            ServiceResponse<ObjectiveViewVo> response = ServiceResponse.createInstance();
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        ServiceResponse<ObjectiveViewVo> response = validateView(companyId, u, viewVo);
        return response.hasAnyErrors() ? response : saveView(companyId, viewVo);
    }

    /** Loads the view's owner, whom the edit and delete checks compare with the user. */
    private static ViewConverterConfig ownerViewConfig() {
        ViewConverterConfig config = new ViewConverterConfig();
        config.setOwnerConverterConfig(new UserConverterConfig());
        return config;
    }

    /** Used by upgrade tasks: saves the view as given. */
    @Override
    @Transactional
    public ServiceResponse<ObjectiveViewVo> updateView(Long companyId, ObjectiveViewVo objVo) {
        // No permission or name checks. The view is saved as given.
        return saveView(companyId, objVo);
    }

    /** A null or non-positive id creates the view, any other id updates it. */
    private ServiceResponse<ObjectiveViewVo> saveView(Long companyId, ObjectiveViewVo viewVo) {
        ServiceResponse<ObjectiveViewVo> response = ServiceResponse.createInstance();
        // The owner is resolved from ownerId. An id that finds no user gives a view without an
        // owner.
        User owner = viewVo.getOwnerId() == null ? null
                : userService.findById(companyId, viewVo.getOwnerId(), new UserConverterConfig()).orElse(null);
        // Filters are stored as JSON, an empty filter when none is given. Columns are joined by
        // commas, so ["title","owner"] is stored as "title,owner", and an empty list as null.
        String filters = CustomObjectMapper.getJson(viewVo.getFilters() != null ? viewVo.getFilters() : new ObjectiveFilterVo());
        String columns = CollectionUtils.isNotEmpty(viewVo.getColumns()) ? String.join(",", viewVo.getColumns()) : null;
        PermissionVo permissions = viewVo.getPermissions() != null ? viewVo.getPermissions()
                : new PermissionVo(SharedWithOptsEnum.OWNER.getId().intValue());
        View v = new ViewVo(viewVo.getId(), companyId, owner, viewVo.getName(), viewVo.getType(), filters, columns,
                Boolean.TRUE.equals(viewVo.getSystem()), permissions.getSharedWith());
        v.setSharedTeams(permissions.getSharedTeams());
        v.setSharedUsers(permissions.getSharedUsers());
        // The default sequence is set to 0 on every save. setSequence writes its numbers through
        // its own DAO call.
        v.setDefaultSequence(0);
        // A null or non-positive id creates a view. Anything else updates the view with that id.
        View saved = viewVo.getId() == null || viewVo.getId() <= 0 ? viewDao.create(companyId, v)
                : viewDao.update(companyId, v);
        return response.setInstance(Common.toObjectiveViewVo(saved, viewVo.getOwnerId()));
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> deleteView(Long companyId, Long id, User u) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<View> existing = viewDao.findById(companyId, id, ownerViewConfig());
        if (!existing.isPresent()) {
            return response.addErrorMessage(i18n.getText(VIEW_ERROR));
        }
        // System views can never be deleted. Other views may be deleted by their owner or by a
        // settings manager.
        boolean owner = existing.get().getOwner() != null && u.getId().equals(existing.get().getOwner().getId());
        if (Boolean.TRUE.equals(existing.get().getSystem()) || !(owner || OkrPermission.hasManageSettings(u))) {
            return response.addErrorMessage(i18n.getText(PERMISSION_ERROR));
        }
        return response.setInstance(viewDao.delete(companyId, id, u.getId()));
    }

    private ServiceResponse<ObjectiveViewVo> findOrCreateFilterView(Long companyId, Long userId, int type, String name) {
        // There is one filter view per user and type. An existing one is returned without writing.
        Optional<View> vOpt = viewDao.findFilterView(companyId, userId, type, new ViewConverterConfig());
        if (vOpt.isPresent()) {
            ServiceResponse<ObjectiveViewVo> response = ServiceResponse.createInstance();
            return response.setInstance(Common.toObjectiveViewVo(vOpt.get(), userId));
        }
        ObjectiveViewVo viewVo = new ObjectiveViewVo();
        // A new filter view is named from the prefix and the user id, for example
        // "Okr_Sub_Filter_42". It is owner-only, with an empty filter.
        viewVo.setName(name + userId);
        viewVo.setOwnerId(userId);
        viewVo.setType(type);
        viewVo.setPermissions(new PermissionVo(SharedWithOptsEnum.OWNER.getId().intValue()));
        viewVo.setFilters(new ObjectiveFilterVo());
        return saveView(companyId, viewVo);
    }

    private ServiceResponse<ObjectiveViewVo> updateFilterView(Long companyId, Long userId, ObjectiveFilterVo filter,
            int type, String name) {
        // Ensures the view exists first, so the first update saves twice: once to create the view,
        // once to store the filter.
        ObjectiveViewVo view = findOrCreateFilterView(companyId, userId, type, name).getInstance();
        view.setFilters(filter);
        view.setOwnerId(userId);
        view.setType(type);
        return saveView(companyId, view);
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveViewVo> createFilterView(Long companyId, Long userId) {
        return findOrCreateFilterView(companyId, userId, VIEW_TYPE_SUB_FILTER, "Okr_Sub_Filter_");
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveViewVo> updateFilterView(Long companyId, Long userId, ObjectiveFilterVo viewVo) {
        return updateFilterView(companyId, userId, viewVo, VIEW_TYPE_SUB_FILTER, "Okr_Sub_Filter_");
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveViewVo> createHierarchyFilterView(Long companyId, Long userId,
            boolean includeStats) {
        // Does the same lookup-or-create as getHierarchyFilterView.
        return findOrCreateFilterView(companyId, userId, VIEW_TYPE_HIERARCHY, "Okr_Hierarchy_Filter_");
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveViewVo> getHierarchyFilterView(Long companyId, Long userId) {
        return findOrCreateFilterView(companyId, userId, VIEW_TYPE_HIERARCHY, "Okr_Hierarchy_Filter_");
    }

    @Override
    @Transactional
    public ServiceResponse<ObjectiveViewVo> updateHierarchyFilterView(Long companyId, Long userId,
            ObjectiveFilterVo viewVo) {
        return updateFilterView(companyId, userId, viewVo, VIEW_TYPE_HIERARCHY, "Okr_Hierarchy_Filter_");
    }

    /** Moves a system view one place up (isUp true) or down among the system list views. */
    @Override
    @Transactional
    public ServiceResponse<ObjectiveViewVo> setSequence(Long companyId, User u, Long viewId, Boolean isUp) {
        ServiceResponse<ObjectiveViewVo> response = ServiceResponse.createInstance();
        if (!OkrPermission.hasManageSettings(u)) {
            return response.addErrorMessage(i18n.getText(MANAGE_SETTINGS_ERROR));
        }
        // The system list views are sorted by sequence, with null read as 0. List.sort is stable,
        // so views with equal numbers keep the DAO's order.
        List<View> views = new ArrayList<>(viewDao.findSystemViewsByType(companyId, VIEW_TYPE_LIST));
        views.sort((a, b) -> Integer.compare(Optional.ofNullable(a.getDefaultSequence()).orElse(0),
                Optional.ofNullable(b.getDefaultSequence()).orElse(0)));
        int idx = -1;
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i).getId().equals(viewId)) {
                idx = i;
            }
        }
        // Up means one place earlier. A view that is not found, or a move past either end, gives
        // the view error.
        int other = Boolean.TRUE.equals(isUp) ? idx - 1 : idx + 1;
        if (idx < 0 || other < 0 || other >= views.size()) {
            return response.addErrorMessage(i18n.getText(VIEW_ERROR));
        }
        Collections.swap(views, idx, other);
        View moved = null;
        for (int i = 0; i < views.size(); i++) {
            // After the swap every view is renumbered from 1. Example: with three views, moving
            // the third up writes 1, 2, 3 in the new order, which also repairs ties or gaps.
            View updated = viewDao.updateDefaultViewSequence(companyId, views.get(i).getId(), i + 1);
            if (views.get(i).getId().equals(viewId)) {
                moved = updated;
            }
        }
        return response.setInstance(moved == null ? null : Common.toObjectiveViewVo(moved, u.getId()));
    }

    /* ------------------------------------------------------------------ confluence, gadgets, todos */

    @Override
    public Map<String, Float> getConfluenceStats(Long companyId, User u, ObjectiveViewVo objectiveViewVo,
            String orderBy) {
        // The stats and data queries get the user's visibility filter, so they reflect only what
        // the user may see.
        return dao.getConfluenceStats(companyId, u, objectiveViewVo, orderBy, vpf(u));
    }

    @Override
    public Page<Objective> getConfluenceData(Long companyId, User u, ObjectiveViewVo filter, PageRequest valueOf) {
        return dao.getConfluenceData(companyId, u, filter, valueOf, vpf(u));
    }

    @Override
    public Map<String, Object> getTopCompanyOkrGadgetData(Long companyId, User u) {
        Map<String, Object> data = new LinkedHashMap<>();
        // Users without access get an empty map. The other keys hold company-level counts, average
        // progress, confidence counts and the confidence settings for the legend.
        if (!u.hasAccess()) {
            return data;
        }
        data.put("objectiveCount", dao.findCountByType(companyId, ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType()));
        data.put("keyResultCount", keyResultDao.getTopCompanyOkrCount(companyId));
        data.put("alignmentCount", dao.getAlignmentCountForTopCompanyOkr(companyId));
        data.put("avgProgress", dao.getAvgPercentageForTopCompanyOkr(companyId));
        data.put("confStatusCounts", dao.getConfCountsForTopCompanyOkr(companyId));
        data.put("confStatusSettings", dao.getConfStatusSettings(companyId));
        return data;
    }

    /** The resource passes the gadget type and the selected teams. */
    @Override
    public TeamOkrGadgetResponse getTeamOkrGadgetData(Long companyId, User u, int type, List<Long> teams) {
        return dao.getTeamOkrGadgetData(companyId, type, teams);
    }

    @Override
    public TodoSearchResults getObjectiveTodos(Long companyId, User u, PageRequest pageable, ObjectiveViewVo viewVo,
            int startAt, TodoSearchResults results) {
        // A null user gets the incoming results back unchanged, with no query.
        if (u == null) {
            return results;
        }
        return dao.getObjectiveTodos(companyId, u, pageable, viewVo, vpf(u), startAt, results);
    }

    /* ------------------------------------------------------------------ export and attachments */

    /** The resource passes the context path last; the file is built in the background and mailed. */
    @Override
    public ServiceResponse<Boolean> exportOkrToExcel(Long companyId, User u, ObjectiveViewVo view, Sort sort,
            String contextPath) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // The call returns true at once. The workbook is built, stored and announced later on the
        // executor, and the user learns the result from the export event.
        if (!u.hasAccess()) {
            return response.addErrorMessage(i18n.getText(VIEW_PERMISSION_ERROR));
        }
        AsynchUtils.runAsync(() -> {
            HSSFWorkbook workbook = BeanCreator.getBean(OkrExportService.class).exportOkrs(companyId, u,
                    new HSSFWorkbook(), view, sort);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // If writing fails, the error is logged and the task ends without storing a file
                // or sending the event.
                workbook.write(bos);
            } catch (IOException e) {
                logger.error("Error writing workbook data to output stream", e);
                return;
            }
            byte[] bytes = bos.toByteArray();
            // The timestamp keeps each export's file name distinct for the user.
            String name = "exported_data_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".xls";
            Attachment attachment = new AttachmentVo(companyId, null, "export_data", u.getId(), name,
                    Long.valueOf(bytes.length), "application/vnd.ms-excel", new ByteArrayInputStream(bytes));
            FileStoreService fileStore = BeanCreator.getBean(FileStoreService.class);
            fileStore.create(attachment);
            // The cloud link is requested with a time 24 hours from now. The server link carries
            // the user id and file name as query parameters.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, 24);
            String cloudUrl = fileStore.getFileUrl(attachment, cal.getTime(), contextPath);
            String serverUrl = BeanCreator.getBean(RouteHelper.class).getRouteWithoutContext(companyId)
                    + "?page=okr&ac.attachmentid=" + u.getId() + "&ac.filename=" + name;
            eventPublisher.publishEvent(new OkrExportEvent(u.getId(), EventEnum.OBJECTIVE_EXPORT.getId(), companyId,
                    dao.getObjAttachmentFileUrl(cloudUrl, serverUrl)));
        }, executor).exceptionally(ex -> {
            logger.error("OKR export failed", ex);
            return null;
        });
        return response.setInstance(Boolean.TRUE);
    }

    /**
     * The resource passes the entity id, the file name, the stored (encrypted) file name, the
     * attachment type and the context path.
     */
    @Override
    public ServiceResponse<String> getAttachmentUrl(Long id, String fileName, String encryptedFileName,
            String attachmentType, String contextPath) {
        ServiceResponse<String> response = ServiceResponse.createInstance();
        // The stored (encrypted) name is preferred. The plain file name is used only when the
        // stored name is blank.
        String name = StringUtils.isNotBlank(encryptedFileName) ? encryptedFileName : fileName;
        AttachmentVo attachment = new AttachmentVo(null, null, attachmentType, id, name, null, null, null);
        return response.setInstance(BeanCreator.getBean(FileStoreService.class).getFileUrl(attachment, contextPath));
    }

    /* ------------------------------------------------------------------ settings */

    private ServiceResponse<Boolean> saveSettings(Long companyId, User u, List<Setting> settings) {
        // One permission check covers the whole batch. Field errors and messages from
        // SettingService are both copied over, so the UI sees either kind.
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        if (!OkrPermission.hasManageSettings(u)) {
            return response.addErrorMessage(i18n.getText(MANAGE_SETTINGS_ERROR));
        }
        ServiceResponse<Map<String, String>> saved = settingService.updateSettings(companyId, settings);
        if (saved.hasAnyErrors()) {
            response.addErrors(saved.getErrors());
            response.addErrorMessages(saved.getErrorMessages());
            return response;
        }
        return response.setInstance(true);
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> saveLevelSettings(Long companyId, User u, LevelSettingVo vo) {
        // At least one of the three levels must stay on. The team-type-as-level flag is not
        // counted.
        if (!vo.isCompanyLevelEnabled() && !vo.isTeamLevelEnabled() && !vo.isIndividualLevelEnabled()) {
            ServiceResponse<Boolean> response = ServiceResponse.createInstance();
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.level.setting.error"));
        }
        List<Setting> settings = new ArrayList<>();
        settings.add(new SettingVo(companyId, SettingsEnum.OKR_TYPE_COMPANY_ENABLED.getSetting(), String.valueOf(vo.isCompanyLevelEnabled())));
        settings.add(new SettingVo(companyId, SettingsEnum.OKR_TYPE_TEAM_ENABLED.getSetting(), String.valueOf(vo.isTeamLevelEnabled())));
        settings.add(new SettingVo(companyId, SettingsEnum.OKR_TYPE_INDIVIDUAL_ENABLED.getSetting(), String.valueOf(vo.isIndividualLevelEnabled())));
        settings.add(new SettingVo(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), String.valueOf(vo.isTeamTypeAsLevelEnabled())));
        // Names are saved only when given. A blank name keeps the stored name and initials.
        addName(companyId, settings, SettingsEnum.OKR_TYPE_COMPANY_NAME, SettingsEnum.OKR_TYPE_COMPANY_NAME_INITIALS, vo.getCompanyLevelName());
        addName(companyId, settings, SettingsEnum.OKR_TYPE_TEAM_NAME, SettingsEnum.OKR_TYPE_TEAM_NAME_INITIALS, vo.getTeamLevelName());
        addName(companyId, settings, SettingsEnum.OKR_TYPE_INDIVIDUAL_NAME, SettingsEnum.OKR_TYPE_INDIVIDUAL_NAME_INITIALS, vo.getIndividualLevelName());
        ServiceResponse<Boolean> response = saveSettings(companyId, u, settings);
        // After a successful save, the custom fields of all three levels are refreshed, since
        // level names may appear in them.
        if (!response.hasAnyErrors()) {
            eventPublisher.publishEvent(new OkrCustomFieldEvent(Arrays.asList(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType(),
                    ObjectiveTypeEnum.OBJECTIVE_TEAM.getType(), ObjectiveTypeEnum.OBJECTIVE_USER.getType()), companyId));
        }
        return response;
    }

    private static void addName(Long companyId, List<Setting> settings, SettingsEnum name, SettingsEnum initials, String value) {
        // The name is trimmed before saving, and its initials are derived from the trimmed name,
        // so both stay in step.
        if (StringUtils.isNotBlank(value)) {
            settings.add(new SettingVo(companyId, name.getSetting(), value.trim()));
            settings.add(new SettingVo(companyId, initials.getSetting(), CommonUtils.getLevelInitials(value.trim())));
        }
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> saveRemainderSettings(Long companyId, User u, RemainderSettingVo settingVo) {
        List<Setting> settings = new ArrayList<>();
        settings.add(new SettingVo(companyId, SettingsEnum.OKR_REMINDERS_ENABLED.getSetting(),
                String.valueOf(settingVo.isOkrRemindersEnabled())));
        // The frequency is written only when given. The on/off switch is always written.
        if (settingVo.getOkrRemindersFrequency() != null) {
            settings.add(new SettingVo(companyId, SettingsEnum.OKR_REMINDERS_FREQUENCY.getSetting(),
                    settingVo.getOkrRemindersFrequency()));
        }
        return saveSettings(companyId, u, settings);
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> saveWeightSettings(Long companyId, User u, WeightSettingVo weightSettingVo) {
        // Both default weights are required, checked before the permission check inside
        // saveSettings.
        if (weightSettingVo.getKrWeight() == null || weightSettingVo.getAlignmentWeight() == null) {
            ServiceResponse<Boolean> response = ServiceResponse.createInstance();
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.weightage.required"));
        }
        List<Setting> settings = new ArrayList<>();
        settings.add(new SettingVo(companyId, SettingsEnum.SHOW_OKR_WEIGHT.getSetting(), String.valueOf(weightSettingVo.isShowWeight())));
        settings.add(new SettingVo(companyId, SettingsEnum.DEFAULT_KR_WEIGHT.getSetting(), weightSettingVo.getKrWeight().toString()));
        settings.add(new SettingVo(companyId, SettingsEnum.DEFAULT_ALIGNMENT_WEIGHT.getSetting(), weightSettingVo.getAlignmentWeight().toString()));
        return saveSettings(companyId, u, settings);
    }

    /**
     * Stores the choices as JSON under the OKR default-visibility setting (as OkrUnitDataServiceImpl
     * reads it). The option marked default must be enabled. The user-checked SettingService.save
     * refuses this key, so the permission is checked here and the plain save is used.
     */
    @Override
    @Transactional
    public ServiceResponse<Setting> saveDefaultVisibility(Long companyId, User u, DefaultVisibilityVo vo) {
        ServiceResponse<Setting> response = ServiceResponse.createInstance();
        if (!OkrPermission.hasManageSettings(u)) {
            return response.addErrorMessage(i18n.getText(MANAGE_SETTINGS_ERROR));
        }
        boolean hasDefault = false;
        // Several options may be marked default, but each one so marked must also be enabled.
        // Example: users marked default but disabled gives the error. With no default at all, the
        // error is the same.
        for (DefaultVisibilityVo.Visibility v : Arrays.asList(vo.getAll(), vo.getUsers(), vo.getTeams(), vo.getUnit())) {
            if (v != null && v.isDefault()) {
                if (!v.isEnabled()) {
                    return response.addError("visibility", i18n.getText(FIELD_REQUIRED_ERROR));
                }
                hasDefault = true;
            }
        }
        if (!hasDefault) {
            return response.addError("visibility", i18n.getText(FIELD_REQUIRED_ERROR));
        }
        return settingService.save(companyId, new SettingVo(companyId, SettingsEnum.OKR_DEFAULT_VISIBILITY.getSetting(),
                CustomObjectMapper.getJson(vo)));
    }

    /**
     * Visibility of a new objective from the default-visibility setting: a plain id as the initial
     * setup stores it, or the JSON saved by saveDefaultVisibility. All users when unset.
     */
    private Long defaultVisibility(Long companyId) {
        String value = settingValue(companyId, SettingsEnum.OKR_DEFAULT_VISIBILITY, null);
        // A value of digits alone is taken as a visibility id as it stands. Any other non-blank
        // value is read as the JSON of DefaultVisibilityVo.
        if (StringUtils.isNumeric(StringUtils.trimToEmpty(value))) {
            return Long.valueOf(value.trim());
        }
        DefaultVisibilityVo vo = StringUtils.isBlank(value) ? null
                : CustomObjectMapper.getObject(value, DefaultVisibilityVo.class);
        if (vo != null) {
            // The unit wins over users or teams. Both users and teams map to selected users. With
            // only "all" as default, or nothing readable, the visibility is all users.
            if (vo.getUnit() != null && vo.getUnit().isDefault()) {
                return SharedWithOptsEnum.ALL_USERS_IN_UNIT.getId();
            }
            if ((vo.getUsers() != null && vo.getUsers().isDefault()) || (vo.getTeams() != null && vo.getTeams().isDefault())) {
                return SharedWithOptsEnum.SELECT_USERS.getId();
            }
        }
        return SharedWithOptsEnum.ALL_USERS.getId();
    }

    /** Saves the issue-properties switch; turning it on fills the Jira issue properties in a one-time job. */
    @Override
    @Transactional
    public ServiceResponse<Setting> updateIssuePropSetting(Long companyId, User u, SettingVo settingVo) {
        ServiceResponse<Setting> response = ServiceResponse.createInstance();
        if (!OkrPermission.hasManageSettings(u)) {
            return response.addErrorMessage(i18n.getText(MANAGE_SETTINGS_ERROR));
        }
        // Only the issue-properties key is accepted. Any other key is refused as an invalid
        // setting.
        if (!SettingsEnum.OKR_ISSUE_PROPERTIES_ENABLED.getSetting().equals(settingVo.getKey())) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.setting.invalid"));
        }
        response = settingService.save(companyId, u, settingVo);
        // The job runs only when the save worked and the value parses as true. Turning the setting
        // off starts nothing.
        if (!response.hasAnyErrors() && Boolean.parseBoolean(settingVo.getValue())) {
            // the implementation reads its second argument as the acting user's account id
            BeanCreator.getBean(IssuePropertiesJobService.class).issuePropertiesUpdateOneTimeJob(companyId,
                    u.getAccountId());
        }
        return response;
    }

    /* ------------------------------------------------------------------ levels and reports */

    @Override
    public List<ObjectiveLevelVo> getLevelPicker(Long companyId, User u, LevelPickerInputVo input) {
        List<ObjectiveLevelVo> levels = new ArrayList<>();
        // The query is lowercased once and matched as a substring of each level label, so an empty
        // query offers every allowed level.
        String query = StringUtils.defaultString(input.getQuery()).toLowerCase();
        // When the levels are offered for adding an objective, each level also needs the matching
        // create right. Otherwise the enabled setting alone decides.
        addLevel(companyId, levels, SettingsEnum.OKR_TYPE_COMPANY_ENABLED, SettingsEnum.OKR_TYPE_COMPANY_NAME,
                ObjectiveTypeEnum.OBJECTIVE_COMPANY, query, !input.isAddObj() || OkrPermission.hasCreateCompanyObjective(u));
        // With team types as levels, one entry per matching team type replaces the single team
        // level. Its id joins the team type and the label id, like "2_15" for team type 2 and
        // label 15.
        if (isSettingTrue(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED)) {
            if (isSettingTrue(companyId, SettingsEnum.OKR_TYPE_TEAM_ENABLED)
                    && (!input.isAddObj() || OkrPermission.hasCreateTeamObjective(u))) {
                for (Label teamType : Optional.ofNullable(dao.getTeamTypeLevels(companyId, input.getQuery()))
                        .orElse(Collections.emptyList())) {
                    levels.add(new ObjectiveLevelVo(teamType.getName(),
                            ObjectiveTypeEnum.OBJECTIVE_TEAM.getType() + "_" + teamType.getId(),
                            ObjectiveTypeEnum.OBJECTIVE_TEAM.getType(), teamType.getId()));
                }
            }
        } else {
            addLevel(companyId, levels, SettingsEnum.OKR_TYPE_TEAM_ENABLED, SettingsEnum.OKR_TYPE_TEAM_NAME,
                    ObjectiveTypeEnum.OBJECTIVE_TEAM, query, !input.isAddObj() || OkrPermission.hasCreateTeamObjective(u));
        }
        addLevel(companyId, levels, SettingsEnum.OKR_TYPE_INDIVIDUAL_ENABLED, SettingsEnum.OKR_TYPE_INDIVIDUAL_NAME,
                ObjectiveTypeEnum.OBJECTIVE_USER, query, !input.isAddObj() || OkrPermission.hasCreateIndividualObjective(u));
        return levels;
    }

    private void addLevel(Long companyId, List<ObjectiveLevelVo> levels, SettingsEnum enabled, SettingsEnum name,
            ObjectiveTypeEnum type, String query, boolean allowed) {
        if (allowed && isSettingTrue(companyId, enabled)) {
            // The configured level name is used, or else the enum's label. Levels that are off, or
            // not allowed, are left out.
            String label = settingValue(companyId, name, type.getTypeLabel());
            if (label.toLowerCase().contains(query)) {
                levels.add(new ObjectiveLevelVo(label, type.getType().toString(), type.getType()));
            }
        }
    }

    /**
     * The resource passes the objective type, whether it is for a new objective, the current type
     * and the alignment type. The level of the given type is returned when it is offered, else the
     * first level offered.
     */
    @Override
    public ObjectiveLevelVo getDefaultLevel(Long companyId, Long userId, Long objType, boolean isAddObj,
            Long currentType, Long alignmentType) {
        // The user is loaded with permissions because getLevelPicker checks create rights.
        User u = userService.findById(companyId, userId, UserConverterConfig.getLoggedInUserPermConverterConfig()).orElse(null);
        if (u == null) {
            return null;
        }
        LevelPickerInputVo input = new LevelPickerInputVo(isAddObj, false, objType, alignmentType, null, null);
        List<ObjectiveLevelVo> levels = getLevelPicker(companyId, u, input);
        // The requested type wins, else the current type. Example: with no type and current type
        // 3, level 3 is returned if offered, else the first level offered, else null.
        Long wanted = objType != null ? objType : currentType;
        return levels.stream().filter(l -> l.getObjType().equals(wanted)).findFirst()
                .orElse(levels.isEmpty() ? null : levels.get(0));
    }

    @Override
    public DefaultProgressReportFilter getDefaultProgReportFilter(Long companyId) {
        // The filter starts at the active cycle, or none, and at the company level under its
        // configured name.
        ObjectiveCycle active = BeanCreator.getBean(com.lantetia.apps.service.ObjectiveCycleService.class)
                .getActiveCycle(companyId);
        ObjectiveLevelVo level = new ObjectiveLevelVo(settingValue(companyId, SettingsEnum.OKR_TYPE_COMPANY_NAME,
                ObjectiveTypeEnum.OBJECTIVE_COMPANY.getTypeLabel()), ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().toString(),
                ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
        return new DefaultProgressReportFilter(active != null ? ObjectiveCycleVo.populate(active) : null, level);
    }

    @Override
    public OkrProgressReportVo getOkrProgressReportData(Long companyId, User u, SearchRequestVo searchRequest,
            PageRequest pr) {
        return progressReport(companyId, u, searchRequest, pr, false);
    }

    @Override
    public OkrProgressReportVo getOkrConfScoreReportData(Long companyId, User u, SearchRequestVo searchRequest,
            PageRequest pr) {
        return progressReport(companyId, u, searchRequest, pr, true);
    }

    /**
     * One row per objective of the page: its id, then the value (progress or confidence score)
     * last recorded by the end of each week of the report period. rangeMap names the weeks "W1"...
     */
    private OkrProgressReportVo progressReport(Long companyId, User u, SearchRequestVo searchRequest, PageRequest pr,
            boolean confScore) {
        OkrProgressReportVo report = new OkrProgressReportVo();
        ObjectiveFilterVo filters = Optional.ofNullable(searchRequest.getFilters()).orElse(new ObjectiveFilterVo());
        // The report covers one page of objectives, with the period from the earliest start to the
        // latest due date on that page.
        Page<Objective> page = dao.getProgressReportObjectives(companyId, filters, pr, vpf(u), u);
        report.setPage(page);
        List<Long> ids = page.getContent().stream().map(Objective::getId).collect(Collectors.toList());
        Date start = page.getContent().stream().map(Objective::getStartDate).filter(java.util.Objects::nonNull)
                .min(Date::compareTo).orElse(null);
        Date end = page.getContent().stream().map(Objective::getDueDate).filter(java.util.Objects::nonNull)
                .max(Date::compareTo).orElse(null);
        Map<String, DateRange> ranges = new LinkedHashMap<>();
        List<List<String>> data = new ArrayList<>();
        if (!ids.isEmpty() && start != null && end != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(start);
            // Each week is a seven-day range starting at the period start. Example: a span of 20
            // days gives W1, W2 and W3, since the third week starts on day 14, which is not after
            // the end.
            for (int w = 1; !cal.getTime().after(end); w++) {
                Date from = cal.getTime();
                cal.add(Calendar.DATE, 7);
                ranges.put("W" + w, new DateRange(from, cal.getTime()));
            }
            List<ObjectiveHistory> history = confScore ? dao.getOkrConfScoreHistory(companyId, start, end, ids)
                    : dao.getOkrProgressHistory(companyId, start, end, ids);
            for (Objective obj : page.getContent()) {
                List<String> row = new ArrayList<>();
                row.add(obj.getId().toString());
                // last carries from week to week, so a week with no new record repeats the
                // previous value. Before the first record it is null.
                String last = null;
                for (DateRange range : ranges.values()) {
                    // The whole history is scanned for each week. Rows created before the week's
                    // end overwrite last in the DAO's order, so the value kept is the last such
                    // row in that order.
                    for (ObjectiveHistory h : Optional.ofNullable(history).orElse(Collections.emptyList())) {
                        if (h.getObjective() != null && obj.getId().equals(h.getObjective().getId())
                                && h.getHistoryRevision() != null && h.getHistoryRevision().getCreated() != null
                                && h.getHistoryRevision().getCreated().before(range.getEnd())) {
                            last = historyNewValue(h, confScore ? "confScore" : "progress", last);
                        }
                    }
                    row.add(last);
                }
                data.add(row);
            }
        }
        report.setRangeMap(ranges);
        report.setData(data);
        return report;
    }

    /** Reads the "new" value of the named field from a history row, or returns the fallback. */
    private static String historyNewValue(ObjectiveHistory h, String field, String fallback) {
        // Expects a JSON object whose "value" array holds items with "field" and "new". Example:
        // {"value":[{"field":"progress","new":"40"}]} gives "40" for the field "progress". The
        // first matching item wins.
        try {
            com.google.gson.JsonElement value = com.google.gson.JsonParser.parseString(h.getValue()).getAsJsonObject().get("value");
            // A "value" that is not an array gives the fallback.
            com.google.gson.JsonArray items = value.isJsonArray() ? value.getAsJsonArray() : new com.google.gson.JsonArray();
            for (com.google.gson.JsonElement item : items) {
                com.google.gson.JsonObject o = item.getAsJsonObject();
                if (o.has("field") && field.equals(o.get("field").getAsString()) && o.has("new") && !o.get("new").isJsonNull()) {
                    return o.get("new").getAsString();
                }
            }
        } catch (RuntimeException e) {
            logger.debug("Unreadable history value {}", h.getId(), e);
        }
        return fallback;
    }

    @Override
    public Page<Team> getOkrProgressReportTeams(Long companyId, User u, ObjectiveFilterVo filter, PageRequest pr) {
        return dao.getOkrProgressReportTeams(companyId, filter, pr, u, vpf(u));
    }

    @Override
    public Page<User> getOkrProgressReportOwners(Long companyId, User u, ObjectiveFilterVo filter, PageRequest pr) {
        return dao.getOkrProgressReportOwners(companyId, filter, pr, u, vpf(u));
    }

    /* ------------------------------------------------------------------ custom fields */

    /**
     * The resource passes isAdd (fields for the create form rather than the edit form) and
     * onlyVisible. The fields are the active ones applicable to objectives; with onlyVisible only
     * those shown on that form (applicableTo and showOn are bit flags).
     */
    @Override
    public List<CustomField> getObjCustomFields(Long companyId, Boolean isAdd, Boolean onlyVisible, Long objectiveId,
            CustomFieldConverterConfig customFieldConfig) {
        // applicableTo and showOn are bit sets. A field counts when its OBJECTIVE bit is set, and,
        // with onlyVisible, when it has the bit of the add or edit form. Example: showOn holding
        // both form bits shows the field on both forms.
        int showOn = Boolean.TRUE.equals(isAdd) ? CustomFieldShowOnEnum.ADD_OBJ.value() : CustomFieldShowOnEnum.EDIT_OBJ.value();
        // All fields are fetched in one page of Integer.MAX_VALUE rows, then filtered in memory.
        return customFieldService.findAll(companyId, PageRequest.of(0, Integer.MAX_VALUE), Boolean.TRUE, objectiveId, null,
                customFieldConfig).getContent().stream()
                .filter(cf -> cf.getApplicableTo() != null
                        && (cf.getApplicableTo() & CustomFieldApplicableToEnum.OBJECTIVE.value()) != 0)
                .filter(cf -> !Boolean.TRUE.equals(onlyVisible) || (cf.getShowOn() != null && (cf.getShowOn() & showOn) != 0))
                .collect(Collectors.toList());
    }

    @Override
    public List<CustomField> getOkrCustomFields(Long companyId, Long userId, Long objectiveId, List<CustomField> cfList) {
        throw new UnsupportedOperationException("getOkrCustomFields has no caller");
    }
}
