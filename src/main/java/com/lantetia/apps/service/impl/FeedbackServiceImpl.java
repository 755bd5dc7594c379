/*
 * Validates feedback writes, stores them through the feedback DAO, and then publishes an activity
 * and a notification event for the people who can see the result. Every feedback read, including
 * each count behind the statistics and each check in the suggestion logic, goes through findAll.
 * findAll rewrites the caller's filter for the tab and the viewer's rights, using
 * buildFindAllFilter, addOthersVisibility and addSharedWithUser. The organisation charts split a
 * period into weeks or months with buildRanges, or into one date span with chartRange, and ask the
 * DAO for the totals. The export loads every visible feedback with findAll, writes an .xls
 * workbook, stores it and publishes an event with its link.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.FeedbackConverterConfig;
import com.lantetia.apps.converter.config.FeedbackRequestConverterConfig;
import com.lantetia.apps.converter.config.FeedbackTagConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.enums.TriggerSourceEnum;
import com.lantetia.apps.event.ActivityEvent;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.event.feedback.FeedbackEvent;
import com.lantetia.apps.event.feedback.FeedbackExportEvent;
import com.lantetia.apps.persistence.dao.directory.LabelDao;
import com.lantetia.apps.persistence.dao.feedback.FeedbackCommentDao;
import com.lantetia.apps.persistence.dao.feedback.FeedbackDao;
import com.lantetia.apps.persistence.dao.feedback.FeedbackRequestDao;
import com.lantetia.apps.persistence.dao.feedback.FeedbackTagDao;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.persistence.entity.feedback.FeedbackSuggetionConditionEnum;
import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.FeedbackExportService;
import com.lantetia.apps.service.FeedbackRequestService;
import com.lantetia.apps.service.FeedbackService;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.DateRange;
import com.lantetia.apps.util.FeedbackPermission;
import com.lantetia.apps.util.FeedbackUtil;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.activity.ActivityVo;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.lantetia.apps.vo.feedback.FbCreateAcrossTeamResponse;
import com.lantetia.apps.vo.feedback.FeedbackActivity;
import com.lantetia.apps.vo.feedback.FeedbackDirectReportsVo;
import com.lantetia.apps.vo.feedback.FeedbackExportRequest;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;
import com.lantetia.apps.vo.feedback.FeedbackSuggetionVo;
import com.lantetia.apps.vo.feedback.FeedbackUserVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;
import com.lantetia.apps.vo.feedback.LabelStatsResponseVo;
import com.lantetia.apps.vo.feedback.StatsResponseVo;
import com.lantetia.apps.vo.feedback.TagStatsResponseVo;
import com.lantetia.apps.vo.settings.DefaultVisibilityVo;
import com.lantetia.apps.vo.settings.SettingVo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of interface/service/FeedbackService. Every list goes through findAll, which turns
 * the tab (mode) and the viewer's feedback permissions into the visibility conditions of the
 * FeedbackDao query; every write checks the FeedbackPermission rules first and, on success,
 * records an activity and notifies the people the feedback is shared with.
 */
@Component
public class FeedbackServiceImpl implements FeedbackService {

    /**
     * Used only by the export, to log a failure to write the workbook.
     */
    private static Logger logger = LoggerFactory.getLogger(FeedbackServiceImpl.class);

    /**
     * Reported for a blank message, a missing tag or receiver, and an empty resource id. It is
     * also used for a bad visibility code and for a default-visibility setting that does not have
     * exactly one enabled choice.
     */
    private static final String FIELD_REQUIRED = "com.lantetia.apps.core.field.is.required";
    /**
     * Reported when update, updateSharing or delete cannot load the feedback id, and when the DAO
     * update returns null.
     */
    private static final String FEEDBACK_INVALID = "com.lantetia.apps.feedback.service.feedback.invalid";
    /**
     * Takes the kind of resource as its argument ("issue key", "objective" or "key result") so one
     * message serves all three lookups.
     */
    private static final String RESOURCE_INVALID = "com.lantetia.apps.feedback.validation.resource.invalid";
    /**
     * Used only for archived objectives, with "objective" as its argument.
     */
    private static final String RESOURCE_ARCHIVED = "com.lantetia.apps.feedback.validation.resource.archived";

    /** Request tag ids understood by FeedbackRequestService: 1 created by me, 2 addressed to me. */
    private static final Long REQUESTS_SENT = 1L;
    /**
     * countRequests puts one of these two values in the request filter's tag ids. They are never
     * feedback tag ids.
     */
    private static final Long REQUESTS_RECEIVED = 2L;

    /** Days without feedback after which someone is suggested again. */
    private static final int SUGGESTION_DAYS = 30;

    /**
     * Besides feedback rows, it answers the usage report, the activity stream, the chart
     * aggregates, the direct-report page and the export link.
     */
    private final FeedbackDao<Feedback> dao;
    private final FeedbackRequestDao<FeedbackRequest> requestDao;
    private final FeedbackCommentDao<FeedbackComment> commentDao;
    private final FeedbackTagDao<FeedbackTag> tagDao;
    private final LabelDao<Label> labelDao;
    /**
     * Gives the request counts in the statistics and decides whether the manager is suggested.
     */
    private final FeedbackRequestService feedbackRequestService;
    /**
     * Only fills the workbook. Writing it to bytes, storing the file and publishing the link stay
     * in exportFeedbackToExcel.
     */
    private final FeedbackExportService exportService;
    /**
     * Stores the export file and builds file URLs, both for the export and for getAttachmentUrl.
     */
    private final FileStoreService fileStore;
    private final RouteHelper routeHelper;
    private final UserService userService;
    private final SettingService settingService;
    /**
     * Looks up an issue by key when feedback links an issue; a null answer means the key is
     * invalid.
     */
    private final JiraService jiraService;
    private final ObjectiveService objectiveService;
    private final KeyResultService krService;
    private final I18n i18n;
    /**
     * Carries the activity events, the feedback notification events and the export event.
     */
    private final EventPublisherService eventPublisher;

    /**
     * Every collaborator is supplied here and kept in a final field.
     */
    @Inject
    public FeedbackServiceImpl(FeedbackDao<Feedback> dao, FeedbackRequestDao<FeedbackRequest> requestDao,
            FeedbackCommentDao<FeedbackComment> commentDao, FeedbackTagDao<FeedbackTag> tagDao, LabelDao<Label> labelDao,
            FeedbackRequestService feedbackRequestService, FeedbackExportService exportService,
            FileStoreService fileStore, RouteHelper routeHelper, UserService userService,
            SettingService settingService, JiraService jiraService, ObjectiveService objectiveService,
            KeyResultService krService, I18n i18n, EventPublisherService eventPublisher) {
        this.dao = dao;
        this.requestDao = requestDao;
        this.commentDao = commentDao;
        this.tagDao = tagDao;
        this.labelDao = labelDao;
        this.feedbackRequestService = feedbackRequestService;
        this.exportService = exportService;
        this.fileStore = fileStore;
        this.routeHelper = routeHelper;
        this.userService = userService;
        this.settingService = settingService;
        this.jiraService = jiraService;
        this.objectiveService = objectiveService;
        this.krService = krService;
        this.i18n = i18n;
        this.eventPublisher = eventPublisher;
    }

    /* ------------------------------------------------------------------ create, update, delete */

    @Override
    @Transactional
    public ServiceResponse<Feedback> create(Long companyId, User loggedInUser, FeedbackVo feedbackVo) {
        // Errors collected in this response are what the caller sees. The feedback instance is set
        // only after the DAO write succeeds.
        ServiceResponse<Feedback> response = ServiceResponse.createInstance();
        // Without the give right, no field is checked and only this one message is returned.
        if (!FeedbackPermission.hasGiveFeedback(loggedInUser)) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.give.permission.error"));
        }
        // Company and creator always come from the session, so any creator the client put in the
        // VO is replaced.
        feedbackVo.setCompanyId(companyId);
        feedbackVo.setCreator(UserVo.populate(loggedInUser));

        // An answer to a request takes its receiver and resource from the request, which must be
        // addressed to the logged-in user and not answered yet.
        if (feedbackVo.getFeedbackRequest() != null && feedbackVo.getFeedbackRequest().getId() != null) {
            // On success this overwrites the receiver, the resource and the trigger source with
            // the request's values, and validateForm then checks those copied values.
            validateRequestAnswer(companyId, feedbackVo, loggedInUser, response);
            if (response.hasAnyErrors()) {
                return response;
            }
        } else if (TriggerSourceEnum.RESPONSE_TO_FEEDBACK_REQUEST.getId().equals(feedbackVo.getTriggerSourceType())) {
            response.addError("trigger_source", i18n.getText("com.lantetia.apps.feedback.validation.for.trigger.source"));
        }
        validateForm(companyId, feedbackVo, loggedInUser, response);
        // The give-to permission depends on the receiver, so it is checked only when every field
        // check passed. By then validateReceiver has replaced the receiver with the loaded user,
        // whose display name fills the message.
        if (!response.hasAnyErrors()
                && !FeedbackPermission.validateGiveFeedbackPermissions(feedbackVo, loggedInUser)) {
            response.addError("receiver", i18n.getText("com.lantetia.apps.feedback.give.request.permission.error",
                    loggedInUser.getDisplayName(), feedbackVo.getReceiver().getDisplayName()));
        }
        if (response.hasAnyErrors()) {
            return response;
        }

        // Persisted with the full config, so the activity and the event below find the sharing,
        // the labels and the receiver on the returned entity.
        Feedback feedback = dao.createFeedback(companyId, feedbackVo, fullConfig());
        response.setInstance(feedback);

        // A visibility of SHARED_WITH_NONE is logged as PRIVATE_NOTE_FEEDBACK, and every other
        // visibility as GIVE_FEEDBACK.
        publishActivity(companyId, loggedInUser, feedback, Feedback.SHARED_WITH_NONE.equals(feedback.getVisibility())
                ? ActivityTypeEnum.PRIVATE_NOTE_FEEDBACK : ActivityTypeEnum.GIVE_FEEDBACK);
        // Also called for private notes, where publishFeedbackEvent finds no recipient and
        // publishes nothing.
        publishFeedbackEvent(companyId, loggedInUser, feedback, EventEnum.FEEDBACK_SHARED.getId());
        return response;
    }

    @Override
    @Transactional
    public ServiceResponse<Feedback> update(Long companyId, FeedbackVo feedbackVo, UserVo user) {
        ServiceResponse<Feedback> response = ServiceResponse.createInstance();
        // The stored row, not the VO, decides the permissions, the author and the request link.
        Optional<Feedback> existingOpt = dao.findById(companyId, feedbackVo.getId(), fullConfig());
        if (!existingOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(FEEDBACK_INVALID));
        }
        Feedback existing = existingOpt.get();
        // The check uses the stored feedback, so creator or receiver values in the VO cannot
        // change its outcome.
        if (!FeedbackPermission.validateEditFeedbackPermissions(existing, user)) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.edit.permission.error"));
        }
        // Changing who sees the feedback also needs the edit-sharing right.
        if (!Objects.equals(existing.getVisibility(), feedbackVo.getVisibility())
                && !FeedbackPermission.validateEditFeedbackSharingPermissions(existing, user)) {
            // Returned before any field check, so a caller without the sharing right sees only
            // this error even if other fields are invalid.
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.edit.sharing.permission.error"));
        }
        feedbackVo.setCompanyId(companyId);
        // The author stays the original creator; an absent receiver keeps the old one.
        User creator = existing.getCreator();
        // validateForm below runs its self-feedback check against this original author and not
        // against the editing user.
        feedbackVo.setCreator(UserVo.populate(creator));
        if (feedbackVo.getReceiver() == null || feedbackVo.getReceiver().getId() == null) {
            feedbackVo.setReceiver(UserVo.populate(existing.getReceiver()));
        }
        if (existing.getFeedbackRequest() != null) {
            // Request answers keep the request's receiver and resource.
            feedbackVo.setReceiver(UserVo.populate(existing.getReceiver()));
            feedbackVo.setResourceId(existing.getResourceId());
            feedbackVo.setResourceType(existing.getResourceType());
        }
        // The same field checks as create. The give-to permission is not checked again on update.
        validateForm(companyId, feedbackVo, creator, response);
        if (response.hasAnyErrors()) {
            return response;
        }

        // A null result is reported as the same invalid-feedback message as a missing id.
        Feedback feedback = dao.update(companyId, feedbackVo, fullConfig());
        if (feedback == null) {
            return response.addErrorMessage(i18n.getText(FEEDBACK_INVALID));
        }
        response.setInstance(feedback);

        // The activity type follows the saved visibility. Example: a note changed to shared with
        // all is logged as UPDATE_FEEDBACK, not as an update of a note.
        publishActivity(companyId, user, feedback, Feedback.SHARED_WITH_NONE.equals(feedback.getVisibility())
                ? ActivityTypeEnum.UPDATE_PRIVATE_NOTE_FEEDBACK : ActivityTypeEnum.UPDATE_FEEDBACK);
        // Recipients come from the saved sharing, so people removed by this edit get no event.
        publishFeedbackEvent(companyId, user, feedback, EventEnum.FEEDBACK_UPDATED.getId());
        return response;
    }

    @Override
    @Transactional
    public ServiceResponse<Feedback> updateSharing(Long companyId, User loggedInUser, FeedbackVo feedbackVo) {
        ServiceResponse<Feedback> response = ServiceResponse.createInstance();
        Optional<Feedback> existingOpt = dao.findById(companyId, feedbackVo.getId(), fullConfig());
        if (!existingOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(FEEDBACK_INVALID));
        }
        // Only the sharing right is needed here; the general edit right is not checked.
        if (!FeedbackPermission.validateEditFeedbackSharingPermissions(existingOpt.get(), loggedInUser)) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.edit.sharing.permission.error"));
        }
        // Only the visibility code and the selected users or teams are validated; no other VO
        // field is checked here.
        validateVisibility(feedbackVo, response);
        if (response.hasAnyErrors()) {
            return response;
        }
        Feedback feedback = dao.updateSharing(companyId, feedbackVo, fullConfig());
        response.setInstance(feedback);
        // Always published as FEEDBACK_SHARED, to the audience of the new sharing. No activity is
        // recorded for a sharing change.
        publishFeedbackEvent(companyId, loggedInUser, feedback, EventEnum.FEEDBACK_SHARED.getId());
        return response;
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(Long companyId, Long feedbackId, UserVo loggedInUser) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // Loaded in full before deleting, because the permission check and the delete event both
        // read creator, receiver and sharing.
        Optional<Feedback> feedbackOpt = dao.findById(companyId, feedbackId, fullConfig());
        if (!feedbackOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(FEEDBACK_INVALID));
        }
        Feedback feedback = feedbackOpt.get();
        if (!FeedbackPermission.validateDeleteFeedbackPermissions(feedback, loggedInUser)) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.delete.permission.error"));
        }
        // Comments hang on the feedback row, so they go first.
        commentDao.deleteAll(companyId, feedbackId);
        dao.delete(companyId, feedbackId);
        // The event is built from the entity loaded before the delete, so it reaches those who
        // could see the feedback.
        publishFeedbackEvent(companyId, loggedInUser, feedback, EventEnum.FEEDBACK_DELETED.getId());
        return response.setInstance(Boolean.TRUE);
    }

    /**
     * Checks the request being answered and copies its receiver onto the feedback.
     */
    private void validateRequestAnswer(Long companyId, FeedbackVo feedbackVo, User loggedInUser,
            ServiceResponse<Feedback> response) {
        // Loads only the person the feedback is for and the reviewer, the two users checked and
        // copied below.
        FeedbackRequestConverterConfig config = new FeedbackRequestConverterConfig();
        config.setFeedbackForConverterConfig(new UserConverterConfig());
        config.setReviewerConverterConfig(new UserConverterConfig());
        Optional<FeedbackRequest> requestOpt = requestDao.findById(companyId, feedbackVo.getFeedbackRequest().getId(), config);
        if (!requestOpt.isPresent()) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.service.request.invalid"));
            return;
        }
        FeedbackRequest request = requestOpt.get();
        // Only the reviewer the request was addressed to may answer it. A request with no reviewer
        // cannot be answered by anyone.
        if (request.getReviewer() == null || !loggedInUser.getId().equals(request.getReviewer().getId())) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.respond.permission.error"));
            return;
        }
        // One answer per request: any feedback already linked to this request id blocks another.
        if (dao.findByRequestId(companyId, request.getId(), new FeedbackConverterConfig()).isPresent()) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.already.responded"));
            return;
        }
        // These replace whatever receiver, resource and trigger source the client sent.
        feedbackVo.setReceiver(UserVo.populate(request.getFeedbackFor()));
        feedbackVo.setResourceId(request.getResourceId());
        feedbackVo.setResourceType(request.getResourceType());
        // Setting the trigger here lets the trigger check in validateForm pass, and it marks the
        // feedback as an answer.
        feedbackVo.setTriggerSourceType(TriggerSourceEnum.RESPONSE_TO_FEEDBACK_REQUEST.getId());
    }

    /**
     * Field checks shared by create and update; every error is collected. The creator is the
     * author of the feedback, who may not be its receiver.
     */
    private void validateForm(Long companyId, FeedbackVo feedbackVo, User creator, ServiceResponse<Feedback> response) {
        // Blankness is judged by CommonUtils on the editor content, not by a plain empty-string
        // check.
        if (CommonUtils.checkIsEditorInputBlank(feedbackVo.getMessage())) {
            response.addError(FeedbackVo.UI_PARAM_MESSAGE, i18n.getText(FIELD_REQUIRED));
        }
        // The tag must exist and must not be disabled. A tag whose isEnabled is null counts as
        // enabled.
        if (feedbackVo.getFeedbackTag() == null || feedbackVo.getFeedbackTag().getId() == null) {
            response.addError("tag", i18n.getText(FIELD_REQUIRED));
        } else {
            Optional<FeedbackTag> tag = tagDao.findById(companyId, feedbackVo.getFeedbackTag().getId());
            if (!tag.isPresent() || Boolean.FALSE.equals(tag.get().getIsEnabled())) {
                response.addError("tag", i18n.getText("com.lantetia.apps.feedback.tag.invalid"));
            }
        }
        // No check here stops the others. One response can therefore carry message, tag,
        // visibility, receiver, trigger and resource errors together.
        validateVisibility(feedbackVo, response);
        validateReceiver(companyId, feedbackVo, creator, response);
        // A null trigger source is allowed. Any other value must be a key of the TriggerSourceEnum
        // map.
        if (feedbackVo.getTriggerSourceType() != null
                && !TriggerSourceEnum.getEnummap().containsKey(feedbackVo.getTriggerSourceType())) {
            response.addError("trigger_source", i18n.getText("com.lantetia.apps.feedback.validation.for.trigger.source"));
        }
        validateResource(companyId, feedbackVo, response);
    }

    private void validateVisibility(FeedbackVo feedbackVo, ServiceResponse<Feedback> response) {
        // Only the three sharing constants are accepted. Null or any other code gets the
        // required-field error.
        Long visibility = feedbackVo.getVisibility();
        if (!Feedback.SHARED_WITH_ALL.equals(visibility) && !Feedback.SHARED_WITH_NONE.equals(visibility)
                && !Feedback.SHARED_WITH_SELECTED.equals(visibility)) {
            response.addError(FeedbackVo.UI_PARAM_VISIBILITY, i18n.getText(FIELD_REQUIRED));
        } else if (Feedback.SHARED_WITH_SELECTED.equals(visibility) && CollectionUtils.isEmpty(feedbackVo.getSharedUsers())
                && CollectionUtils.isEmpty(feedbackVo.getSharedTeams())) {
            // Shared with selected people needs at least one user or team.
            response.addError(FeedbackVo.UI_PARAM_VISIBILITY, i18n.getText(FIELD_REQUIRED));
        }
    }

    private void validateReceiver(Long companyId, FeedbackVo feedbackVo, User creator, ServiceResponse<Feedback> response) {
        // Ids of zero or below are treated as missing.
        if (feedbackVo.getReceiver() == null || feedbackVo.getReceiver().getId() == null
                || feedbackVo.getReceiver().getId() <= 0) {
            response.addError(FeedbackVo.UI_PARAM_RECEIVER, i18n.getText(FIELD_REQUIRED));
            return;
        }
        // The team and the manager are loaded with the receiver for the VO built from it at the
        // end.
        UserConverterConfig config = new UserConverterConfig();
        config.setTeamConverterConfig(new TeamConverterConfig());
        config.setManagerConverterConfig(new UserConverterConfig());
        Optional<User> receiverOpt = userService.findById(companyId, feedbackVo.getReceiver().getId(), config);
        if (!receiverOpt.isPresent()) {
            response.addError(FeedbackVo.UI_PARAM_RECEIVER, i18n.getText("com.lantetia.apps.feedback.validation.invalid.user"));
            return;
        }
        User receiver = receiverOpt.get();
        // Nobody gives feedback about themselves.
        if (receiver.getId().equals(creator.getId())) {
            response.addError(FeedbackVo.UI_PARAM_RECEIVER, i18n.getText("com.lantetia.apps.feedback.self.error"));
            return;
        }
        // A deleted or inactive receiver adds an error but does not return, so the VO is still
        // refreshed below.
        if (User.DELETED.equals(receiver.getStatus())) {
            response.addError(FeedbackVo.UI_PARAM_RECEIVER, i18n.getText("com.lantetia.apps.feedback.validation.deleted.user"));
        }
        if (User.INACTIVE.equals(receiver.getStatus())) {
            response.addError(FeedbackVo.UI_PARAM_RECEIVER, i18n.getText("com.lantetia.apps.feedback.validation.inactive.user"));
        }
        // Replaces the client's receiver with the stored user, so the give-to check in create and
        // the DAO see the loaded data.
        feedbackVo.setReceiver(UserVo.populate(receiver));
    }

    /**
     * A linked issue, objective or key result must exist, be linkable to feedback in the company
     * settings and not be archived. Feedback of no type is independent.
     */
    private void validateResource(Long companyId, FeedbackVo feedbackVo, ServiceResponse<Feedback> response) {
        // Example: OBJECTIVE with a blank id gets the required error, and INDEPENDENT or no type
        // with a blank id passes. A blank type with an id set matches none of the branches below,
        // so no further check runs.
        String type = feedbackVo.getResourceType();
        String id = feedbackVo.getResourceId();
        if (StringUtils.isNotBlank(type) && !ResourceTypes.INDEPENDENT.name().equals(type) && StringUtils.isBlank(id)) {
            response.addError(FeedbackVo.UI_PARAM_RESOURCE, i18n.getText(FIELD_REQUIRED));
            return;
        }
        if (StringUtils.isBlank(id)) {
            return;
        }
        // A disabled link setting is a general message and not a field error; for issues the Jira
        // lookup is then skipped.
        if (ResourceTypes.ISSUE.name().equals(type)) {
            if (!settingService.isFeatureEnable(companyId, SettingsEnum.LINK_ISSUE_TO_FEEDBACK.getSetting())) {
                response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.feedback.error"));
            } else if (jiraService.getIssueByKey(companyId, id) == null) {
                response.addError(FeedbackVo.UI_PARAM_RESOURCE, i18n.getText(RESOURCE_INVALID, "issue key"));
            }
        } else if (ResourceTypes.OBJECTIVE.name().equals(type)) {
            if (!settingService.isFeatureEnable(companyId, SettingsEnum.LINK_OBJECTIVE_TO_FEEDBACK.getSetting())) {
                response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.feedback.error"));
                return;
            }
            // NumberUtils.toLong gives 0 for a non-numeric id instead of throwing, so the lookup
            // runs with 0.
            Optional<com.lantetia.apps.persistence.entity.objective.Objective> obj = objectiveService
                    .findByObjectiveId(companyId, NumberUtils.toLong(id), new ObjectiveConverterConfig());
            if (!obj.isPresent()) {
                response.addError(FeedbackVo.UI_PARAM_RESOURCE, i18n.getText(RESOURCE_INVALID, "objective"));
            } else if (Boolean.TRUE.equals(obj.get().getIsArchived())) {
                response.addError(FeedbackVo.UI_PARAM_RESOURCE, i18n.getText(RESOURCE_ARCHIVED, "objective"));
            }
        } else if (ResourceTypes.KEY_RESULT.name().equals(type)) {
            if (!settingService.isFeatureEnable(companyId, SettingsEnum.LINK_KR_TO_FEEDBACK.getSetting())) {
                response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.feedback.error"));
                return;
            }
            // Key results are only checked for existence; no archived flag is read for them.
            if (!krService.findById(companyId, NumberUtils.toLong(id)).isPresent()) {
                response.addError(FeedbackVo.UI_PARAM_RESOURCE, i18n.getText(RESOURCE_INVALID, "key result"));
            }
        }
    }

    /**
     * Builds an activity of the FEEDBACK entity type with the actor and the feedback id, and hands
     * it to the publisher.
     */
    private void publishActivity(Long companyId, User actor, Feedback feedback, ActivityTypeEnum type) {
        ActivityVo activityVo = new ActivityVo(companyId, actor.getId(), feedback.getId(),
                EntityTypeEnum.FEEDBACK.getType(), null, type.getType());
        eventPublisher.publishEvent(new ActivityEvent(activityVo));
    }

    /**
     * Notifies the people who can see the feedback: its receiver when it is shared with everyone,
     * otherwise the selected users and the members of the selected teams. Private notes notify
     * nobody.
     */
    private void publishFeedbackEvent(Long companyId, User actor, Feedback feedback, Long eventId) {
        // Collected in a HashSet, so duplicate users collapse as far as User's equality allows.
        // The actor is never removed from it.
        Set<User> users = new HashSet<>();
        // With SHARED_WITH_ALL only the receiver is notified, not the whole company.
        if (Feedback.SHARED_WITH_ALL.equals(feedback.getVisibility()) && feedback.getReceiver() != null) {
            users.add(feedback.getReceiver());
        } else if (Feedback.SHARED_WITH_SELECTED.equals(feedback.getVisibility())) {
            if (feedback.getSharedUsers() != null) {
                users.addAll(feedback.getSharedUsers());
            }
            // Null shared teams become an empty list, and then no member lookup runs.
            List<Long> teamIds = Optional.ofNullable(feedback.getSharedTeams()).orElse(Collections.emptySet()).stream()
                    .map(Team::getId).collect(Collectors.toList());
            if (!teamIds.isEmpty()) {
                UserFilter userFilter = UserFilter.init().teamIds(teamIds).build();
                // One page of size Integer.MAX_VALUE loads every member of the selected teams in a
                // single query.
                users.addAll(userService.findAll(companyId, userFilter, PageRequest.of(0, Integer.MAX_VALUE), null).getContent());
            }
        }
        if (users.isEmpty()) {
            return;
        }
        // The notification lists the labels; an unlabelled feedback carries an empty set.
        if (feedback.getLabels() == null) {
            feedback.setLabels(new HashSet<Label>());
        }
        eventPublisher.publishEvent(new FeedbackEvent(feedback, actor.getId(), eventId, companyId, users));
    }

    /** Loads everything a feedback shows and the permission checks read. */
    private FeedbackConverterConfig fullConfig() {
        FeedbackConverterConfig config = new FeedbackConverterConfig();
        config.setCreatorConverterConfig(new UserConverterConfig());
        config.setReceiverConverterConfig(new UserConverterConfig(new UserConverterConfig()));
        config.setSharedUsersConverterConfig(new UserConverterConfig());
        config.setSharedTeamsConverterConfig(new TeamConverterConfig());
        config.setLabelConverterConfig(new LabelConverterConfig());
        config.setFeedbackTagConverterConfig(new FeedbackTagConverterConfig());
        config.setFeedbackRequestConverterConfig(new FeedbackRequestConverterConfig());
        return config;
    }

    /* ------------------------------------------------------------------ reads */

    @Override
    @Transactional
    public Optional<Feedback> findById(Long companyId, Long feedbackId, FeedbackConverterConfig converterConfig) {
        // A pass-through with no permission check; the given config decides what is loaded.
        return dao.findById(companyId, feedbackId, converterConfig);
    }

    @Override
    @Transactional
    public Page<Feedback> findAll(Long companyId, Integer mode, Pageable pageable, FeedbackFilter filter) {
        // The viewer comes from the filter. With no viewer or no view right, the result is an
        // empty page with total 0, so count requests report zero.
        UserVo user = filter.getLoggedInUser();
        FeedbackFilter modified = user != null && FeedbackPermission.hasViewFeedback(user)
                ? buildFindAllFilter(companyId, mode, filter) : null;
        if (modified == null) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0L);
        }
        // The DAO gets the rewritten filter, and the caller's filter is not changed here.
        Page<Feedback> page = dao.findAll(companyId, pageable, modified);
        // Count requests skip the per-row work, because only getTotalElements is read from them.
        if (!filter.isCountRequest()) {
            for (Feedback feedback : page.getContent()) {
                // The relative creation time uses the viewer's time zone.
                feedback.setCreatedPretty(DateFormatter.getPrettyTime(feedback.getCreated(), user.getTimeZone()));
                // The three flags are computed per row for the same viewer, so the UI can show the
                // edit, sharing and delete controls without further calls.
                feedback.setCanEdit(FeedbackPermission.validateEditFeedbackPermissions(feedback, user));
                feedback.setCanEditVisibility(FeedbackPermission.validateEditFeedbackSharingPermissions(feedback, user));
                feedback.setCanDelete(FeedbackPermission.validateDeleteFeedbackPermissions(feedback, user));
            }
        }
        return page;
    }

    /**
     * Turns the tab into DAO conditions. Feedback matches the OR group of visibility alternatives
     * (shared with everyone, with the user or the user's teams, about the user's direct or
     * indirect reports, created by the user) that the user's view permissions grant; null when the
     * user may see nothing of the tab.
     * <ul>
     * <li>received: about the user and shared with the user;</li>
     * <li>given and notes: created by the user, shared or not shared;</li>
     * <li>export: everything (needs view for any);</li>
     * <li>resource details and profiles: the given resource or person, as far as visible;</li>
     * <li>shared (and any other tab): others' feedback about others visible to the user; with
     * admin view and view for any, all shared feedback.</li>
     * </ul>
     */
    private FeedbackFilter buildFindAllFilter(Long companyId, Integer mode, FeedbackFilter filter) {
        UserVo user = filter.getLoggedInUser();
        Long me = user.getId();
        // View-for-any also grants the creator and shared rights below.
        boolean any = FeedbackPermission.hasViewFeedbackForAny(user);
        boolean creator = any || FeedbackPermission.hasViewFeedbackForCreator(user);
        boolean shared = any || FeedbackPermission.hasViewFeedbackForShared(user);
        // A mutable list of the two shared codes, used by several branches to keep private notes
        // out.
        List<Long> sharedVisibilities = new ArrayList<>(List.of(Feedback.SHARED_WITH_ALL, Feedback.SHARED_WITH_SELECTED));

        // The clone is reset first: visibility, sharing, team, manager and indirect conditions
        // from the caller are cleared, so only the branches below grant visibility.
        FeedbackFilter.FeedbackFilterBuilder builder = FeedbackFilter.clone(filter).addFeedbackTabType(mode)
                .visibilityIds((List<Long>) null).sharedWithUsers((List<Long>) null).teamIds((List<Long>) null)
                .hasManager(false).indirectReporters(null).isFromFeedbackSuggetion(false);

        if (Feedback.MY_FEEDBACK_RECEIVED_TAB.equals(mode)) {
            if (!shared) {
                return null;
            }
            // receiversIds pins the user as subject. addSharedWithUser then limits the rows to
            // feedback shared with everyone, with the user, or with one of the user's active
            // teams.
            addSharedWithUser(builder.receiversIds(new ArrayList<>(List.of(me))), user);
        } else if (Feedback.MY_FEEDBACK_GIVEN_TAB.equals(mode) || Feedback.MY_FEEDBACK_NOTES_TAB.equals(mode)) {
            if (!creator) {
                return null;
            }
            // Example: the notes tab with the creator right gives creatorsIds [me] and
            // visibilityIds [SHARED_WITH_NONE]. The given tab gives the same creator with the two
            // shared codes.
            builder.creatorsIds(new ArrayList<>(List.of(me))).visibilityIds(Feedback.MY_FEEDBACK_NOTES_TAB.equals(mode)
                    ? new ArrayList<>(List.of(Feedback.SHARED_WITH_NONE)) : sharedVisibilities);
        } else if (Feedback.FEEDBACK_EXPORT.equals(mode)) {
            // No visibility condition is added, so the export is limited only by the caller's
            // other filter fields.
            if (!any) {
                return null;
            }
        } else if (Feedback.FEEDBACK_RESOURCE_DETAILS.equals(mode) || Feedback.PROFILE_RECEIVED_FEEDBACK.equals(mode)) {
            // On these tabs the DAO treats creators as one more visibility alternative.
            builder.creatorsIds(creator ? new ArrayList<>(List.of(me)) : null);
            // With view-for-any the creator alternative is dropped. Resource details then have no
            // visibility condition, while received profiles keep only shared feedback, so private
            // notes stay out there.
            if (any) {
                builder.creatorsIds((List<Long>) null);
                if (Feedback.PROFILE_RECEIVED_FEEDBACK.equals(mode)) {
                    builder.visibilityIds(sharedVisibilities);
                }
            } else if (!addOthersVisibility(companyId, builder, user, shared) && !creator) {
                return null;
            }
        } else if (Feedback.PROFILE_GIVEN_FEEDBACK.equals(mode)) {
            // own is true only when the caller asked for exactly [me] as creators. Example:
            // creatorsIds [me] with the creator right lists all shared feedback the user gave,
            // without the notes.
            boolean own = filter.getCreatorsIds() != null && filter.getCreatorsIds().equals(List.of(me));
            if (any || (own && creator)) {
                builder.visibilityIds(sharedVisibilities);
            } else if (!addOthersVisibility(companyId, builder, user, shared)) {
                return null;
            }
        } else {
            // Admin view with view-for-any lists all shared feedback. Otherwise the user's own
            // feedback, given or received, is excluded and the others' alternatives decide.
            if (any && Boolean.TRUE.equals(filter.getIsAdminView())) {
                builder.visibilityIds(sharedVisibilities);
            } else {
                builder.excludedCreator(new ArrayList<>(List.of(me))).excludedReceiver(new ArrayList<>(List.of(me)));
                if (!addOthersVisibility(companyId, builder, user, shared)) {
                    return null;
                }
            }
        }
        FeedbackFilter modified = builder.build();
        // clone leaves out the user attributes the caller asked to load.
        modified.setUserAttributes(filter.getUserAttributes());
        return modified;
    }

    /**
     * Adds the alternatives for feedback by others: shared with the user, and about the user's
     * direct or indirect reports as the permissions allow. Returns whether any was added.
     */
    private boolean addOthersVisibility(Long companyId, FeedbackFilter.FeedbackFilterBuilder builder, UserVo user,
            boolean shared) {
        boolean added = false;
        // The shared right adds the everyone, user and team alternatives.
        if (shared) {
            addSharedWithUser(builder, user);
            added = true;
        }
        // Only a flag is set here; the direct reports are not listed by id.
        if (FeedbackPermission.hasViewFeedbackForAboutUserDirectManager(user)) {
            builder.hasManager(true);
            added = true;
        }
        if (FeedbackPermission.hasViewFeedbackForAboutUserInDirectManager(user)) {
            // Indirect reports are passed by id. An empty or null list adds nothing and does not
            // count as added.
            List<Long> indirect = userService.getIndirectReporters(companyId, user.getId());
            if (CollectionUtils.isNotEmpty(indirect)) {
                builder.indirectReporters(indirect);
                added = true;
            }
        }
        // False makes the calling branch return null, which findAll turns into an empty page.
        return added;
    }

    /** Shared with everyone, with the user, or with one of the user's active teams. */
    private void addSharedWithUser(FeedbackFilter.FeedbackFilterBuilder builder, User user) {
        // Overwrites visibilityIds with SHARED_WITH_ALL alone. Matching the user or a team is a
        // separate alternative carried by its own filter field.
        builder.visibilityIds(new ArrayList<>(List.of(Feedback.SHARED_WITH_ALL)))
                .sharedWithUsers(new ArrayList<>(List.of(user.getId())));
        List<Long> teamIds = activeTeamIds(user);
        // With no active team, the team ids stay null rather than becoming an empty list.
        if (!teamIds.isEmpty()) {
            builder.teamIds(teamIds);
        }
    }

    private List<Long> activeTeamIds(User user) {
        // A team whose isActive is null counts as active; only an explicit false drops it.
        return Optional.ofNullable(user.getTeams()).orElse(Collections.emptySet()).stream()
                .filter(t -> !Boolean.FALSE.equals(t.getIsActive()))
                .map(Team::getId).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public ServiceResponse<Page<Feedback>> getFeedbacksForConfluence(Long companyId, Integer mode, Pageable pageable,
            FeedbackFilter filter) {
        ServiceResponse<Page<Feedback>> response = ServiceResponse.createInstance();
        // Unlike findAll, a missing view right is reported as an error instead of an empty page.
        if (!FeedbackPermission.hasViewFeedback(filter.getLoggedInUser())) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.view.permission.error"));
        }
        return response.setInstance(findAll(companyId, mode, pageable, filter));
    }

    @Override
    @Transactional
    public Long countFeedbacks(Long companyId, User user, List<Long> userIds) {
        // The list holds visibility codes (see the gadget); users without access count nothing.
        if (!user.hasAccess() || !FeedbackPermission.hasViewFeedback(user) || CollectionUtils.isEmpty(userIds)) {
            // Returns 0, not an error, when the user has no access, no view right or an empty id
            // list.
            return 0L;
        }
        return dao.countFeedbacks(companyId, userIds);
    }

    /**
     * A pass-through to the DAO with no permission check.
     */
    @Override
    @Transactional
    public boolean isResourceAssociatedWithFeedback(Long companyId, String resourceType, String resourceId) {
        // Callers pass the resource id first and the type second, the order the DAO takes.
        return dao.isResourceAssociatedWithFeedback(companyId, resourceType, resourceId);
    }

    @Override
    @Transactional
    public void removeTeamSharing(Long companyId, Long teamId) {
        // Matches feedback by the team id alone; no viewer or permission is involved.
        FeedbackFilter filter = FeedbackFilter.init().teamIds(new ArrayList<>(List.of(teamId))).build();
        FeedbackConverterConfig config = new FeedbackConverterConfig();
        config.setSharedTeamsConverterConfig(new TeamConverterConfig());
        // All matches come in one page. Each is reloaded with its shared teams, because the list
        // query takes no converter config.
        for (Feedback found : dao.findAll(companyId, PageRequest.of(0, Integer.MAX_VALUE), filter).getContent()) {
            Optional<Feedback> feedbackOpt = dao.findById(companyId, found.getId(), config);
            // A row gone between the two reads is skipped.
            if (!feedbackOpt.isPresent()) {
                continue;
            }
            FeedbackVo vo = new FeedbackVo(companyId, found.getId());
            // Example: shared teams {3, 7} with teamId 7 leaves {3}. The VO carries only the id
            // and the remaining teams.
            vo.setSharedTeams(feedbackOpt.get().getSharedTeams().stream().filter(t -> !teamId.equals(t.getId()))
                    .collect(Collectors.toSet()));
            dao.removeTeamSharing(companyId, vo, config);
        }
    }

    /* ------------------------------------------------------------------ labels, settings, export */

    @Override
    @Transactional
    public List<Label> findLabels(Long companyId) {
        // Only labels of the feedback type are returned.
        return labelDao.findAll(companyId, Label.FEEDBACK_LABEL);
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> deleteLabel(Long companyId, User loggedInUser, Long labelId) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // The manage-settings right is checked before the label is even looked up.
        if (!FeedbackPermission.hasManageSetting(loggedInUser)) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.manage.settings.permission.error"));
        }
        Optional<Label> label = labelDao.findById(companyId, labelId);
        // A label of another type is reported as invalid, the same as a missing one.
        if (!label.isPresent() || !Label.FEEDBACK_LABEL.equals(label.get().getType())) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.label.invalid"));
        }
        // A label still on some feedback stays.
        if (Boolean.TRUE.equals(dao.checkIsAssociated(companyId, labelId))) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.label.associated.error"));
        }
        // Reached only when no feedback still uses the label.
        labelDao.delete(companyId, labelId);
        return response.setInstance(Boolean.TRUE);
    }

    @Override
    @Transactional
    public ServiceResponse<Setting> saveDefaultVisibility(Long companyId, User loggedInUser,
            DefaultVisibilityVo defaultVisibilityVo) {
        ServiceResponse<Setting> response = ServiceResponse.createInstance();
        if (!FeedbackPermission.hasManageSetting(loggedInUser)) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.manage.settings.permission.error"));
        }
        // Exactly one offered choice is the default.
        List<DefaultVisibilityVo.Visibility> choices = new ArrayList<>();
        // The four candidates are all, users, teams and unit. A null entry or one not marked
        // default is skipped.
        for (DefaultVisibilityVo.Visibility v : new DefaultVisibilityVo.Visibility[] { defaultVisibilityVo.getAll(),
                defaultVisibilityVo.getUsers(), defaultVisibilityVo.getTeams(), defaultVisibilityVo.getUnit() }) {
            if (v != null && v.isDefault()) {
                choices.add(v);
            }
        }
        // Example: all and teams both marked default gives a size of 2 and an error. A single
        // default that is not enabled also fails.
        if (choices.size() != 1 || !choices.get(0).isEnabled()) {
            return response.addError(FeedbackVo.UI_PARAM_VISIBILITY, i18n.getText(FIELD_REQUIRED));
        }
        // The user save path refuses this key; the permission was checked above.
        return settingService.save(companyId, new SettingVo(companyId,
                SettingsEnum.FEEDBACK_DEFAULT_VISIBILITY.getSetting(), CustomObjectMapper.getJson(defaultVisibilityVo)));
    }

    /**
     * Writes every feedback to an Excel file, stores it and mails its link to the user. Exporting
     * needs the right to view any feedback.
     */
    @Override
    @Transactional
    public ServiceResponse<Boolean> exportFeedbackToExcel(Long companyId, User loggedInUser,
            FeedbackExportRequest feedbackVo, String format) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // The utility adds an error when the view-for-any right is missing.
        FeedbackUtil.checkFeedbackAnyPermission(response, loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        // Only the viewer is set, so every feedback allowed by findAll's export branch is
        // included.
        FeedbackFilter filter = FeedbackFilter.init().loggedInUser(UserVo.populate(loggedInUser)).build();
        // The users are loaded with the attributes the export adds as columns.
        List<ProfileAttribute> attributes = new ArrayList<>();
        // The attributes chosen for the author columns and for the subject columns are merged into
        // one list; an id chosen for both appears twice.
        for (List<SelectedAttributesVo> list : List.of(
                Optional.ofNullable(feedbackVo.getFbByAttributes()).orElse(Collections.emptyList()),
                Optional.ofNullable(feedbackVo.getFbAboutAttributes()).orElse(Collections.emptyList()))) {
            for (SelectedAttributesVo selected : list) {
                ProfileAttributeVo attribute = new ProfileAttributeVo();
                attribute.setId(selected.getId());
                attributes.add(attribute);
            }
        }
        // findAll copies this list onto the filter it rewrites, so the loaded users carry these
        // attributes.
        filter.setUserAttributes(attributes);
        // One page of size Integer.MAX_VALUE holds every row.
        List<Feedback> feedbacks = findAll(companyId, Feedback.FEEDBACK_EXPORT, PageRequest.of(0, Integer.MAX_VALUE), filter)
                .getContent();

        // The export service fills a fresh HSSFWorkbook, Apache POI's binary .xls format.
        HSSFWorkbook workbook = exportService.exportFeedback(companyId, loggedInUser, new HSSFWorkbook(), feedbacks, feedbackVo);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The whole file is built in memory. On a write failure nothing is stored and no event
            // is published.
            workbook.write(bos);
        } catch (IOException e) {
            logger.error("Error writing feedback workbook", e);
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.export.error"));
        }
        byte[] bytes = bos.toByteArray();
        // The name uses the server's local date and time, following the pattern
        // feedback_yyyy-MM-dd_HH-mm-ss.xls.
        String name = "feedback_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".xls";
        Attachment attachment = new AttachmentVo(companyId, null, Attachment.ENTITY_TYPE_FEEDBACK_EXPORT_DATA,
                loggedInUser.getId(), name, (long) bytes.length, "application/vnd.ms-excel", new ByteArrayInputStream(bytes));
        // The file is stored before any link to it is built.
        fileStore.create(attachment);
        Calendar cal = Calendar.getInstance();
        // The moment passed with the cloud link is 24 hours from now.
        cal.add(Calendar.HOUR_OF_DAY, 24);
        String cloudUrl = fileStore.getFileUrl(attachment, cal.getTime(), format);
        // A second, in-app route to the file, built from the feedback page URL with the user id as
        // attachment id and the file name.
        String serverUrl = routeHelper.getRouteWithoutContext(companyId) + routeHelper.getPageUrls().get(RouteHelper.FEEDBACK_PAGE)
                + "&ac.attachmentid=" + loggedInUser.getId() + "&ac.filename=" + name;
        // The event carries the single URL that dao.getAttachmentFileUrl returns for the cloud and
        // server links.
        eventPublisher.publishEvent(new FeedbackExportEvent(loggedInUser.getId(), EventEnum.FEEDBACK_EXPORT.getId(),
                companyId, dao.getAttachmentFileUrl(cloudUrl, serverUrl)));
        return response.setInstance(Boolean.TRUE);
    }

    /**
     * The resource passes the entity id, the file name, the attachment type and the context path.
     */
    @Override
    public ServiceResponse<String> getAttachmentUrl(Long companyId, String fileName, String folder, String resourceType) {
        // Builds a bare attachment holding only the folder, the company and the file name, and
        // asks the file store for its URL. No permission check is made.
        ServiceResponse<String> response = ServiceResponse.createInstance();
        AttachmentVo attachment = new AttachmentVo(null, null, folder, companyId, fileName, null, null, null);
        return response.setInstance(fileStore.getFileUrl(attachment, resourceType));
    }

    @Override
    @Transactional
    public Map<Long, UsageReportVo> getReport(Long companyId, Date from, Date to, Map<Long, UsageReportVo> orgTracker) {
        // A null or empty tracker is returned as received, with no query.
        if (orgTracker == null || orgTracker.isEmpty()) {
            return orgTracker;
        }
        List<Long> userIds = new ArrayList<>();
        List<String> accountIds = new ArrayList<>();
        // The two id lists follow the tracker's iteration order, one entry per report.
        for (UsageReportVo report : orgTracker.values()) {
            userIds.add(report.getUser().getId());
            accountIds.add(report.getUser().getAccountId());
        }
        return dao.getReport(companyId, from, to, orgTracker, userIds, accountIds);
    }

    /* ------------------------------------------------------------------ activity and suggestions */

    @Override
    @Transactional
    public Page<ActivityResponseVo<FeedbackActivity>> getActivityStream(Long companyId, User loggedInUser,
            PageRequest pageRequest) {
        // Indirect reports are looked up only with the permission. A null answer becomes an empty
        // list, so the DAO always gets a list.
        List<Long> indirectReports = FeedbackPermission.hasViewFeedbackForAboutUserInDirectManager(loggedInUser)
                ? Optional.ofNullable(userService.getIndirectReporters(companyId, loggedInUser.getId())).orElse(new ArrayList<>())
                : new ArrayList<>();
        Page<ActivityResponseVo<FeedbackActivity>> page = dao.getActivityStream(companyId, loggedInUser, pageRequest,
                indirectReports);
        // An empty page is returned without any of the lookups below.
        if (!page.hasContent()) {
            return page;
        }
        // The DAO returns ids only: the actors, feedbacks and requests are loaded in bulk.
        Set<Long> actorIds = new HashSet<>();
        List<Long> feedbackIds = new ArrayList<>();
        List<Long> requestIds = new ArrayList<>();
        for (ActivityResponseVo<FeedbackActivity> activity : page.getContent()) {
            actorIds.add(activity.getActorId());
            FeedbackActivity entity = activity.getEntity();
            if (entity != null && entity.getFeedback() != null) {
                feedbackIds.add(entity.getFeedback().getId());
            }
            if (entity != null && entity.getFeedbackRequest() != null) {
                requestIds.add(entity.getFeedbackRequest().getId());
            }
        }
        // Duplicate ids keep the first user. An activity whose actor was not found is left without
        // one.
        Map<Long, User> actors = userService.findByIds(companyId, new ArrayList<>(actorIds)).stream()
                .collect(Collectors.toMap(User::getId, u -> u, (a, b) -> a));
        FeedbackConverterConfig fbConfig = new FeedbackConverterConfig();
        fbConfig.setCreatorConverterConfig(new UserConverterConfig());
        fbConfig.setReceiverConverterConfig(new UserConverterConfig());
        fbConfig.setFeedbackTagConverterConfig(new FeedbackTagConverterConfig());
        // Unlike the request lookup below, this one runs even for an empty id list.
        Map<Long, Feedback> feedbacks = dao.findByIds(companyId, feedbackIds, fbConfig).stream()
                .collect(Collectors.toMap(Feedback::getId, f -> f, (a, b) -> a));
        FeedbackRequestConverterConfig reqConfig = new FeedbackRequestConverterConfig();
        reqConfig.setFeedbackForConverterConfig(new UserConverterConfig());
        reqConfig.setReviewerConverterConfig(new UserConverterConfig());
        Map<Long, FeedbackRequest> requests = requestIds.isEmpty() ? new HashMap<>()
                : requestDao.findByIds(companyId, requestIds, reqConfig).stream()
                        .collect(Collectors.toMap(FeedbackRequest::getId, r -> r, (a, b) -> a));
        for (ActivityResponseVo<FeedbackActivity> activity : page.getContent()) {
            User actor = actors.get(activity.getActorId());
            if (actor != null) {
                activity.setActor(UserVo.populate(actor));
            }
            activity.setCreatedPretty(DateFormatter.getPrettyTime(activity.getCreated(), loggedInUser.getTimeZone()));
            FeedbackActivity entity = activity.getEntity();
            // An entity whose feedback was not found keeps the object the DAO returned.
            if (entity != null && entity.getFeedback() != null && feedbacks.containsKey(entity.getFeedback().getId())) {
                entity.setFeedback(FeedbackVo.populate(feedbacks.get(entity.getFeedback().getId())));
            }
            if (entity != null && entity.getFeedbackRequest() != null
                    && requests.containsKey(entity.getFeedbackRequest().getId())) {
                entity.setFeedbackRequest(FeedbackRequestVo.populate(requests.get(entity.getFeedbackRequest().getId())));
            }
        }
        return page;
    }

    /**
     * One person to give feedback to or ask for it, in this order: a direct report, the manager, a
     * team mate (each when the user has given or asked them nothing for SUGGESTION_DAYS days), then
     * someone the user gave feedback to before that but not since. The message number is the
     * FeedbackSuggetionConditionEnum condition; an empty suggestion when nobody fits.
     */
    @Override
    @Transactional
    public FeedbackSuggetionVo getFeedbackSuggetion(Long companyId, User loggedInUser) {
        FeedbackSuggetionVo vo = new FeedbackSuggetionVo();
        // Without the menu right the suggestion stays empty.
        if (!FeedbackPermission.hasShowFeedbackMenu(loggedInUser)) {
            return vo;
        }
        UserVo me = UserVo.populate(loggedInUser);
        // Local midnight SUGGESTION_DAYS days before today. Anything created before this moment
        // counts as old enough.
        Date checkDate = Date.from(LocalDate.now().minusDays(SUGGESTION_DAYS).atStartOfDay(ZoneId.systemDefault()).toInstant());
        boolean give = FeedbackPermission.hasGiveFeedback(loggedInUser);

        if (give) {
            // Up to ten active direct reports, picked at random.
            UserFilter reports = UserFilter.init().managerIds(new ArrayList<>(List.of(me.getId())))
                    .statusIds(new ArrayList<>(List.of(User.ACTIVE))).selectRandomUsers(true).build();
            List<User> candidates = userService.findAll(companyId, reports, PageRequest.of(0, 10), null).getContent();
            if (suggestGive(companyId, me, candidates, checkDate, vo, FeedbackSuggetionConditionEnum.GIVE_FEEDBACK_DIRECT_REPORTS)) {
                return vo;
            }
        }
        // The manager step suggests asking (isGiveFeedback false), so it needs the request-view
        // right rather than the give right.
        User manager = loggedInUser.getManager();
        if (manager != null && FeedbackPermission.hasViewRequest(loggedInUser)) {
            // Counts the requests the user created for the manager since checkDate; any request at
            // all skips the manager.
            FeedbackFilter asked = FeedbackFilter.init().loggedInUser(me).creatorsIds(new ArrayList<>(List.of(me.getId())))
                    .receiversIds(new ArrayList<>(List.of(manager.getId()))).startDate(checkDate).isCountRequest(true).build();
            if (feedbackRequestService.getRequestStatsCount(companyId, PageRequest.of(0, 1), asked) == 0L) {
                // Reloaded so that a manager who is no longer active is not suggested.
                Optional<User> managerOpt = userService.findById(companyId, manager.getId());
                if (managerOpt.isPresent() && User.ACTIVE.equals(managerOpt.get().getStatus())) {
                    vo.setUser(UserVo.populate(managerOpt.get()));
                    vo.setIsGiveFeedback(false);
                    vo.setMessageNumber(FeedbackSuggetionConditionEnum.REQUEST_FEEDBACK_MANAGER.getCondition());
                    return vo;
                }
            }
        }
        if (give) {
            // A null list becomes empty. The user and any mate who is not active are removed
            // before shuffling, and at most ten mates are tried.
            List<User> mates = new ArrayList<>(Optional.ofNullable(userService.findUserTeamMates(me)).orElse(Collections.emptyList()));
            mates.removeIf(u -> me.getId().equals(u.getId()) || !User.ACTIVE.equals(u.getStatus()));
            Collections.shuffle(mates);
            if (suggestGive(companyId, me, mates.subList(0, Math.min(10, mates.size())), checkDate, vo,
                    FeedbackSuggetionConditionEnum.GIVE_FEEDBACK_TEAM_MEMBERS)) {
                return vo;
            }
            // Looks for feedback the user created, filtered by checkDate and picked at random, one
            // row; its receiver becomes the suggestion.
            FeedbackFilter before = FeedbackFilter.init().loggedInUser(me).isFromFeedbackSuggetion(true)
                    .creatorsIds(new ArrayList<>(List.of(me.getId()))).suggetionCheckDate(checkDate)
                    .selectRandomUsers(true).build();
            List<Feedback> old = dao.findAll(companyId, PageRequest.of(0, 1), before).getContent();
            if (!old.isEmpty()) {
                // The receiver is reloaded; if it is missing, the suggestion stays empty.
                Optional<User> receiver = userService.findById(companyId, old.get(0).getReceiver().getId());
                if (receiver.isPresent()) {
                    vo.setUser(UserVo.populate(receiver.get()));
                    vo.setLastCreatedPretty(DateFormatter.getPrettyTime(old.get(0).getCreated(), me.getTimeZone()));
                    vo.setIsGiveFeedback(true);
                    vo.setMessageNumber(FeedbackSuggetionConditionEnum.GIVE_FEEDBACK_USER.getCondition());
                }
            }
        }
        // Holds no user when no step found anyone.
        return vo;
    }

    /**
     * Picks the first candidate the user gave no shared feedback since checkDate; the last one
     * given, if any, is shown as lastCreatedPretty.
     */
    private boolean suggestGive(Long companyId, UserVo me, List<User> candidates, Date checkDate, FeedbackSuggetionVo vo,
            FeedbackSuggetionConditionEnum condition) {
        for (User candidate : candidates) {
            // The user is skipped if present among the candidates.
            if (me.getId().equals(candidate.getId())) {
                continue;
            }
            // Only shared feedback counts, so private notes about a candidate do not prevent a
            // suggestion.
            FeedbackFilter given = FeedbackFilter.init().loggedInUser(me).creatorsIds(new ArrayList<>(List.of(me.getId())))
                    .receiversIds(new ArrayList<>(List.of(candidate.getId())))
                    .visibilityIds(new ArrayList<>(List.of(Feedback.SHARED_WITH_ALL, Feedback.SHARED_WITH_SELECTED))).build();
            List<Feedback> last = dao.findAll(companyId, PageRequest.of(0, 1), given).getContent();
            // Example: the last shared feedback is 45 days old, before checkDate, so the candidate
            // is suggested with lastCreatedPretty set. If it is 10 days old, the next candidate is
            // tried.
            if (last.isEmpty() || last.get(0).getCreated().before(checkDate)) {
                vo.setUser(UserVo.populate(candidate));
                vo.setLastCreatedPretty(last.isEmpty() ? null : DateFormatter.getPrettyTime(last.get(0).getCreated(), me.getTimeZone()));
                vo.setIsGiveFeedback(true);
                vo.setMessageNumber(condition.getCondition());
                return true;
            }
        }
        return false;
    }

    /* ------------------------------------------------------------------ statistics */

    /**
     * The user's own figures for the period of the filter type: feedback received, given, shared
     * with the user, notes, requests sent and received, per tag and per label, and a trend with one
     * row per week (or month) holding received, given, shared, requests sent and requests received.
     */
    @Override
    @Transactional
    public StatsResponseVo getFeedbackStats(Long companyId, UserVo loggedInUser, Integer year) {
        StatsResponseVo stats = new StatsResponseVo();
        // Without the view right, an empty stats object is returned.
        if (!FeedbackPermission.hasViewFeedback(loggedInUser)) {
            return stats;
        }
        // The period filter is built once and cloned for each count, because each count sets its
        // own tags, dates and count flag on the builder.
        FeedbackFilter period = FeedbackUtil.buildDateFilter(loggedInUser, year).build();
        // Every count goes through findAll, so each figure obeys the same visibility rules as the
        // tab it names.
        stats.setReceivedCount(count(companyId, Feedback.MY_FEEDBACK_RECEIVED_TAB, FeedbackFilter.clone(period)));
        stats.setGivenCount(count(companyId, Feedback.MY_FEEDBACK_GIVEN_TAB, FeedbackFilter.clone(period)));
        stats.setSharedCount(count(companyId, Feedback.MY_FEEDBACK_SHARED_TAB, FeedbackFilter.clone(period)));
        stats.setNotesCount(count(companyId, Feedback.MY_FEEDBACK_NOTES_TAB, FeedbackFilter.clone(period)));
        // Request counts go to FeedbackRequestService with REQUESTS_SENT or REQUESTS_RECEIVED as
        // the tag.
        stats.setRequestSentCount(countRequests(companyId, FeedbackFilter.clone(period), REQUESTS_SENT));
        stats.setRequestReceivedCount(countRequests(companyId, FeedbackFilter.clone(period), REQUESTS_RECEIVED));

        // Each tag gets given and received counts. Disabled tags are included and zero counts are
        // kept.
        for (FeedbackTag tag : tagDao.findAllTag(companyId)) {
            TagStatsResponseVo tagStats = tagStats(tag);
            tagStats.setGivenCount(count(companyId, Feedback.MY_FEEDBACK_GIVEN_TAB,
                    FeedbackFilter.clone(period).tagsIds(new ArrayList<>(List.of(tag.getId())))));
            tagStats.setReceivedCount(count(companyId, Feedback.MY_FEEDBACK_RECEIVED_TAB,
                    FeedbackFilter.clone(period).tagsIds(new ArrayList<>(List.of(tag.getId())))));
            stats.getTagStats().add(tagStats);
        }
        // Labels are listed only where their count is above zero, separately for given and
        // received.
        for (Label label : findLabels(companyId)) {
            List<Long> labelIds = new ArrayList<>(List.of(label.getId()));
            long given = count(companyId, Feedback.MY_FEEDBACK_GIVEN_TAB, FeedbackFilter.clone(period).labelsIds(labelIds));
            long received = count(companyId, Feedback.MY_FEEDBACK_RECEIVED_TAB, FeedbackFilter.clone(period).labelsIds(labelIds));
            if (given > 0) {
                stats.getGivenLabelStats().add(labelStats(label, given));
            }
            if (received > 0) {
                stats.getReceivedLabelStats().add(labelStats(label, received));
            }
        }

        // The LinkedHashMap keeps the periods in date order, which is the row order
        // initializeTrendStats creates.
        Map<String, DateRange> ranges = buildRanges(loggedInUser, year);
        stats.initializeTrendStats(ranges);
        int row = 0;
        for (DateRange range : ranges.values()) {
            // Each range replaces the period's start and end. Columns 1 to 5 of its row get the
            // five counts.
            FeedbackFilter part = FeedbackFilter.clone(period).startDate(range.getStart()).endDate(range.getEnd()).build();
            List<Object> trend = stats.getTrendStats().get(row++);
            trend.set(1, count(companyId, Feedback.MY_FEEDBACK_RECEIVED_TAB, FeedbackFilter.clone(part)));
            trend.set(2, count(companyId, Feedback.MY_FEEDBACK_GIVEN_TAB, FeedbackFilter.clone(part)));
            trend.set(3, count(companyId, Feedback.MY_FEEDBACK_SHARED_TAB, FeedbackFilter.clone(part)));
            trend.set(4, countRequests(companyId, FeedbackFilter.clone(part), REQUESTS_SENT));
            trend.set(5, countRequests(companyId, FeedbackFilter.clone(part), REQUESTS_RECEIVED));
        }
        return stats;
    }

    /**
     * Per tag, how many feedbacks of the tab (with the same filters, any tag) carry it.
     */
    @Override
    @Transactional
    public List<TagStatsResponseVo> getMyFeedbackTagData(Long companyId, User loggedInUser, Integer index,
            FeedbackFilter filter) {
        List<TagStatsResponseVo> result = new ArrayList<>();
        for (FeedbackTag tag : tagDao.findAllTag(companyId)) {
            TagStatsResponseVo tagStats = tagStats(tag);
            // index is the tab mode. The count is stored as givenCount whatever the tab is.
            tagStats.setGivenCount(count(companyId, index,
                    FeedbackFilter.clone(filter).tagsIds(new ArrayList<>(List.of(tag.getId())))));
            result.add(tagStats);
        }
        return result;
    }

    @Override
    @Transactional
    public Page<FeedbackDirectReportsVo> getFeedbackDirectReportStats(Long companyId, UserVo user, PageRequest pageRequest,
            Integer filterType) {
        // Without the menu right, an empty page of the requested size is returned.
        if (!FeedbackPermission.hasShowFeedbackMenu(user)) {
            return new PageImpl<>(Collections.emptyList(), pageRequest, 0L);
        }
        return dao.getfeedbackDirectReportsUser(companyId, user, pageRequest);
    }

    /**
     * A page of size one with the count flag: findAll skips its per-row work and only the total is
     * read.
     */
    private long count(Long companyId, Integer mode, FeedbackFilter.FeedbackFilterBuilder builder) {
        return findAll(companyId, mode, PageRequest.of(0, 1), builder.isCountRequest(true).build()).getTotalElements();
    }

    /**
     * tag is REQUESTS_SENT or REQUESTS_RECEIVED and becomes the filter's only tag id.
     */
    private long countRequests(Long companyId, FeedbackFilter.FeedbackFilterBuilder builder, Long tag) {
        FeedbackFilter filter = builder.tagsIds(new ArrayList<>(List.of(tag))).isCountRequest(true).build();
        return feedbackRequestService.getRequestStatsCount(companyId, PageRequest.of(0, 1), filter);
    }

    private TagStatsResponseVo tagStats(FeedbackTag tag) {
        TagStatsResponseVo vo = new TagStatsResponseVo();
        vo.setName(tag.getName());
        vo.setColorCode(tag.getColorCode());
        // A null isEnabled shows as enabled.
        vo.setEnabled(!Boolean.FALSE.equals(tag.getIsEnabled()));
        return vo;
    }

    private LabelStatsResponseVo labelStats(Label label, long count) {
        LabelStatsResponseVo vo = new LabelStatsResponseVo();
        vo.setId(label.getId());
        vo.setName(label.getName());
        vo.setCount(count);
        return vo;
    }

    /* ------------------------------------------------------------------ organisation charts */

    /** Rows of period, shared feedback created, private notes created. */
    @Override
    @Transactional
    public ServiceResponse<List<List<Object>>> getCreationAcrossTheOrganizationChartData(Long companyId, UserVo loggedInUser,
            Integer year) {
        ServiceResponse<List<List<Object>>> response = ServiceResponse.createInstance();
        FeedbackUtil.checkFeedbackAnyPermission(response, loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        Map<String, DateRange> ranges = buildRanges(loggedInUser, year);
        // Two DAO calls, one for shared feedback and one for notes. A period missing from either
        // map counts as 0.
        Map<String, Long> shared = dao.getCreationAcrossTheOrganizationChartData(companyId, ranges, false);
        Map<String, Long> notes = dao.getCreationAcrossTheOrganizationChartData(companyId, ranges, true);
        List<List<Object>> rows = new ArrayList<>();
        // Rows follow the date order of the ranges.
        for (String period : ranges.keySet()) {
            rows.add(new ArrayList<>(List.of(period, shared.getOrDefault(period, 0L), notes.getOrDefault(period, 0L))));
        }
        return response.setInstance(rows);
    }

    /** Rows of period, shared feedback created per active user (two decimals). */
    @Override
    @Transactional
    public ServiceResponse<List<List<Object>>> getAveFeedCreatedPerUsrChartData(Long companyId, UserVo loggedInUser,
            Integer year) {
        ServiceResponse<List<List<Object>>> response = ServiceResponse.createInstance();
        FeedbackUtil.checkFeedbackAnyPermission(response, loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        Map<String, DateRange> ranges = buildRanges(loggedInUser, year);
        Map<String, Long> created = dao.getCreationAcrossTheOrganizationChartData(companyId, ranges, false);
        // The DAO counts each active user under the first period ending after the user was
        // created, so the users present in a period are the running total.
        Map<String, Long> users = dao.getActiveUsersCountForAvgFeedbackCreated(companyId, ranges);
        List<List<Object>> rows = new ArrayList<>();
        long activeUsers = 0;
        for (String period : ranges.keySet()) {
            // Active users accumulate across periods. Example: 4 new users in the first period and
            // 2 in the second, with 10 feedbacks in the second, gives 10 × 100 / 6 = 166.67,
            // rounded to 167, which is 1.67.
            activeUsers += users.getOrDefault(period, 0L);
            // With no active users yet, the average is 0.
            double avg = activeUsers > 0 ? Math.round(created.getOrDefault(period, 0L) * 100.0 / activeUsers) / 100.0 : 0;
            rows.add(new ArrayList<>(List.of(period, avg)));
        }
        return response.setInstance(rows);
    }

    @Override
    @Transactional
    public ServiceResponse<List<TagStatsResponseVo>> getTagDistributionChartData(Long companyId, UserVo loggedInUser,
            Integer year) {
        ServiceResponse<List<TagStatsResponseVo>> response = ServiceResponse.createInstance();
        FeedbackUtil.checkFeedbackAnyPermission(response, loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        // range[0] is the start of the first day and range[1] is the end of the last day.
        Date[] range = chartRange(companyId, loggedInUser, year);
        return response.setInstance(dao.getTagDistributionChartData(companyId, range[0], range[1]));
    }

    @Override
    @Transactional
    public ServiceResponse<List<FbCreateAcrossTeamResponse>> getFbCreateAcrossTeamChart(Long companyId, UserVo loggedInUser,
            Integer year) {
        ServiceResponse<List<FbCreateAcrossTeamResponse>> response = ServiceResponse.createInstance();
        FeedbackUtil.checkFeedbackAnyPermission(response, loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        Date[] range = chartRange(companyId, loggedInUser, year);
        return response.setInstance(dao.getFbCreateAcrossTeamChart(companyId, range[0], range[1]));
    }

    /**
     * The resource passes the filter type as top. The ranking keeps the TOP_RANKS highest counts,
     * as for the top requesters.
     */
    @Override
    @Transactional
    public ServiceResponse<List<Map<String, Object>>> getFbCreatedTopUsers(Long companyId, User loggedInUser, Integer top) {
        ServiceResponse<List<Map<String, Object>>> response = ServiceResponse.createInstance();
        FeedbackUtil.checkFeedbackAnyPermission(response, loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        // top is passed to chartRange as the filter type.
        Date[] range = chartRange(companyId, loggedInUser, top);
        Map<Integer, List<FeedbackUserVo>> data = new HashMap<>();
        // Pages of ten are read while populateTopUsers returns true; it alone decides when the
        // loop stops.
        boolean fetchUsers = true;
        Pageable req = PageRequest.of(0, 10);
        while (fetchUsers) {
            Page<FeedbackUserVo> users = dao.getFbCreatedTopUsers(companyId, range[0], range[1], req);
            fetchUsers = FeedbackUtil.populateTopUsers(data, users);
            // nextOrLastPageable stays on the last page when there is no next one.
            req = users.nextOrLastPageable();
        }
        return response.setInstance(FeedbackUtil.formatTopUsersResult(data));
    }

    /** Rows of label name and count, then the feedback without a label. */
    @Override
    @Transactional
    public ServiceResponse<List<List<Object>>> getLabelDistributionChartData(Long companyId, UserVo loggedInUser,
            Integer year) {
        ServiceResponse<List<List<Object>>> response = ServiceResponse.createInstance();
        FeedbackUtil.checkFeedbackAnyPermission(response, loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        Date[] range = chartRange(companyId, loggedInUser, year);
        List<List<Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Long> entry : dao.getLabelDistributionChartData(companyId, range[0], range[1]).entrySet()) {
            rows.add(new ArrayList<>(List.of(entry.getKey(), entry.getValue())));
        }
        // A null count becomes 0. This row is always last, under a translated name.
        Long unlabelled = dao.getUnLabelCountChartData(companyId, range[0], range[1]);
        rows.add(new ArrayList<>(List.of(i18n.getText("com.lantetia.apps.feedback.no.label"),
                unlabelled != null ? unlabelled : 0L)));
        return response.setInstance(rows);
    }

    @Override
    @Transactional
    public ServiceResponse<List<List<Object>>> getFbCreatedPerDesignationChart(Long companyId, UserVo loggedInUser,
            Integer year) {
        ServiceResponse<List<List<Object>>> response = ServiceResponse.createInstance();
        FeedbackUtil.checkFeedbackAnyPermission(response, loggedInUser);
        if (response.hasAnyErrors()) {
            return response;
        }
        Date[] range = chartRange(companyId, loggedInUser, year);
        return response.setInstance(dao.getFbCreatedPerDesignationChart(companyId, range[0], range[1]));
    }

    /** Start of the first and end of the last day of the filter type's period. */
    private Date[] chartRange(Long companyId, User user, Integer filterType) {
        FeedbackFilter filter = FeedbackUtil.buildDateFilter(user, filterType).build();
        // The start and end come from FeedbackUtil, which receives the filter's dates and the
        // filter type.
        Date start = FeedbackUtil.getAllTimeStartDate(companyId, user, filter.getStartDate(), filterType);
        Date end = FeedbackUtil.getAllTimeEndDate(filter.getEndDate(), filterType);
        // Widened to the start of the first day and the end of the last day.
        return new Date[] { DateFormatter.getFromDate(start), DateFormatter.getToDate(end) };
    }

    /**
     * The periods of a trend chart, in order: weeks for spans up to a quarter, otherwise months;
     * all time shows the last twelve months. Days are the user's.
     */
    private Map<String, DateRange> buildRanges(User user, Integer filterType) {
        // A missing user or a blank zone falls back to the server's default zone.
        ZoneId zone = user != null && StringUtils.isNotBlank(user.getTimeZone())
                ? TimeZone.getTimeZone(user.getTimeZone()).toZoneId() : ZoneId.systemDefault();
        FeedbackFilter filter = FeedbackUtil.buildDateFilter(user, filterType).build();
        // A missing end is today. A missing start is day 1 of the month eleven months earlier,
        // which gives twelve monthly periods.
        LocalDate end = filter.getEndDate() != null ? filter.getEndDate().toInstant().atZone(zone).toLocalDate()
                : LocalDate.now(zone);
        LocalDate start = filter.getStartDate() != null ? filter.getStartDate().toInstant().atZone(zone).toLocalDate()
                : end.minusMonths(11).withDayOfMonth(1);
        // More than 92 days between start and end gives months; otherwise weeks. Example: 90 days
        // between covers 91 days, exactly thirteen full weeks.
        boolean monthly = ChronoUnit.DAYS.between(start, end) > 92;
        DateTimeFormatter label = DateTimeFormatter.ofPattern(monthly ? "MMM yyyy" : "dd MMM", Locale.ENGLISH);
        Map<String, DateRange> ranges = new LinkedHashMap<>();
        for (LocalDate from = start; !from.isAfter(end);) {
            // A month ends on its last day, so the first month starts mid-month when start is not
            // day 1. The last period is cut to end.
            LocalDate to = monthly ? from.withDayOfMonth(from.lengthOfMonth()) : from.plusDays(6);
            if (to.isAfter(end)) {
                to = end;
            }
            // Labels read as day and month for weeks and as month and year for months. Each end is
            // one millisecond before the next day's start, so the ranges do not overlap.
            ranges.put(from.format(label), new DateRange(Date.from(from.atStartOfDay(zone).toInstant()),
                    Date.from(to.plusDays(1).atStartOfDay(zone).toInstant().minusMillis(1))));
            from = to.plusDays(1);
        }
        return ranges;
    }
}
