/*
 * Serves feedback requests for one company: it creates them after a chain of validations, lists
 * and counts them under the caller's view permissions, loads one with its response and creator,
 * and deletes unanswered ones. Reads go through the request DAO. Each listed request is then
 * joined to its response through the feedback DAO and given per-user permission flags and relative
 * creation times. create runs validateFormAndPopulate first, which records errors on a shared
 * ServiceResponse, and it persists and publishes events only when no error was recorded. Listing
 * and counting both narrow the caller's filter through buildFindAllFilter, so they apply the same
 * visibility rules.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.FeedbackCommentConverterConfig;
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
import com.lantetia.apps.event.feedback.FeedbackRequestEvent;
import com.lantetia.apps.persistence.dao.feedback.FeedbackDao;
import com.lantetia.apps.persistence.dao.feedback.FeedbackRequestDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.FeedbackRequestService;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.FeedbackPermission;
import com.lantetia.apps.util.FeedbackUtil;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityVo;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;
import com.lantetia.apps.vo.feedback.FeedbackUserVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;
import com.lantetia.apps.vo.jira.Issue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation class interface/service/FeedbackRequestService
 */
@Component
public class FeedbackRequestServiceImpl implements FeedbackRequestService {

    /** logger **/
    private static Logger logger = LoggerFactory.getLogger(FeedbackRequestServiceImpl.class);

    /**
     * Request DAO; every call made on it here passes the company id as its first argument.
     */
    private final FeedbackRequestDao<FeedbackRequest> dao;

    /**
     * Feedback DAO, used only to find the response attached to a request by the request's id.
     */
    private final FeedbackDao<Feedback> feedbackDao;

    private final UserService userService;

    private final SettingService settingService;

    /**
     * Looks up an issue by key when a request is linked to an issue resource.
     */
    private final JiraService jiraService;

    /**
     * Resolves message keys into the texts stored as errors on the ServiceResponse objects.
     */
    private final I18n i18n;

    /**
     * Receives the activity event and the notification event raised after a request is created.
     */
    private EventPublisherService eventPublisher;

    private final ObjectiveService objectiveService;

    private final KeyResultService krService;

    /**
     * Message key used when an objective is archived, whether it is the resource itself or the
     * parent of a key result; the argument names the kind of resource.
     */
    private static final String RESOURCE_ARCHIVED_ERROR ="com.lantetia.apps.feedback.validation.resource.archived";

    /**
     * Constructor for constructor injection.
     *
     * @param dao
     *            feedback request dao object
     * @param feedbackDao
     *            feedback dao object
     * @param userService
     *            user service object
     * @param settingService
     *            setting service object
     * @param jiraService
     *            jira service object
     * @param i18n
     *            internationalization object
     * @param eventPublisher
     *            event publisher object
     * @param objectiveService
     *            objective service object
     * @param krService
     *            key result service object
     */
    @Inject
    public FeedbackRequestServiceImpl(FeedbackRequestDao<FeedbackRequest> dao, FeedbackDao<Feedback> feedbackDao,
            UserService userService, SettingService settingService, JiraService jiraService, I18n i18n,
            EventPublisherService eventPublisher, ObjectiveService objectiveService, KeyResultService krService) {
        this.dao = dao;
        this.feedbackDao = feedbackDao;
        this.userService = userService;
        this.settingService = settingService;
        this.jiraService = jiraService;
        this.i18n = i18n;
        this.eventPublisher = eventPublisher;
        this.objectiveService = objectiveService;
        this.krService = krService;
    }

    /**
     * @see com.lantetia.apps.service.FeedbackRequestService
     */
    @Override
    @Transactional
    public FeedbackRequest findById(Long companyId, Long id, FeedbackRequestConverterConfig feedbackRequestConverterConfig) {
        // A missing request yields null rather than an exception, and callers such as delete test
        // for that null.
        FeedbackRequest request = this.dao.findById(companyId, id, feedbackRequestConverterConfig).orElse(null);
        if (request != null) {
            // The response and creator lookups run only when the caller's config includes a
            // feedback config; without one, the request comes back with neither attached.
            FeedbackConverterConfig feedbackConverterConfig = feedbackRequestConverterConfig.getFeedbackConverterConfig();
            if (feedbackConverterConfig != null) {
                Feedback feedback = this.feedbackDao.findByRequestId(companyId, request.getId(), feedbackConverterConfig)
                        .orElse(null);
                if (feedback != null) {
                    // isResponded is only ever set to true here; when no response exists, the flag
                    // keeps whatever value the loaded entity already carries.
                    request.setFeedback(FeedbackVo.populate(feedback));
                    request.setIsResponded(true);
                }
                // The creator config is read from the feedback config, yet the user loaded is the
                // request's own creator, found by its createdBy account id.
                UserConverterConfig creatorConverterConfig = feedbackConverterConfig.getCreatorConverterConfig();
                if (creatorConverterConfig != null) {
                    User creator = this.userService.findByAccountId(companyId, request.getCreatedBy(), creatorConverterConfig);
                    if (creator != null) {
                        request.setCreator(creator);
                    }
                }
            }
        }

        return request;
    }

    /**
     * @see com.lantetia.apps.service.FeedbackRequestService
     */
    @Override
    @Transactional
    public Page<FeedbackRequest> findAll(Long companyId, Pageable pageable, FeedbackFilter filter) {
        // Callers without any request view permission get an empty page with a total of zero, and
        // the DAO is never queried.
        if (!FeedbackPermission.hasViewRequest(filter.getLoggedInUser())) {
            return new PageImpl(Collections.emptyList(), pageable, 0L);
        }

        // Narrow the filter to what this user may see before querying, so every row returned is
        // already within the user's visibility.
        FeedbackFilter modifiedFilter = buildFindAllFilter(filter);

        // The DAO applies the pageable and the narrowed filter; the enrichment below mutates the
        // entities inside this same page object.
        Page<FeedbackRequest> pageResult = this.dao.findAll(companyId, pageable, modifiedFilter);
        // Count-only requests skip the per-row enrichment and return the DAO page as it is.
        if (!filter.isCountRequest()) {
            // One converter config is built here and reused for every row; it asks for the
            // creator, the receiver (with a nested user config), shared teams with labels, shared
            // users, labels, tags and comments of each response.
            FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
            feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
            feedbackConverterConfig.setReceiverConverterConfig(new UserConverterConfig(new UserConverterConfig()));
            TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
            teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
            feedbackConverterConfig.setSharedTeamsConverterConfig(teamConverterConfig);
            feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
            feedbackConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
            feedbackConverterConfig.setFeedbackTagConverterConfig(new FeedbackTagConverterConfig());
            feedbackConverterConfig.setFeedbackCommentConverterConfig(new FeedbackCommentConverterConfig());
            for (FeedbackRequest request : pageResult.getContent()) {
                // One lookup per row, so a page of 20 requests costs 20 extra feedback queries.
                Optional<Feedback> feedbackOpt = this.feedbackDao.findByRequestId(companyId, request.getId(), feedbackConverterConfig);
                // A request counts as responded even when the viewer may not see the response;
                // only attaching the feedback depends on view access.
                request.setIsResponded(feedbackOpt.isPresent());
                if (feedbackOpt.isPresent() && FeedbackPermission.hasViewFeedbackAccess(feedbackOpt.get(), filter.getLoggedInUser())) {
                    Feedback feedback = feedbackOpt.get();
                    // Copy creator and receiver into feedbackBy and feedbackFor, then compute the
                    // edit, sharing-edit and delete flags for the logged-in user.
                    feedback.setFeedbackBy(feedback.getCreator());
                    feedback.setFeedbackFor(feedback.getReceiver());
                    feedback.setCreatedPretty(
                            DateFormatter.getPrettyTime(feedback.getCreated(), filter.getLoggedInUser().getTimeZone()));
                    feedback.setCanEdit(FeedbackPermission.validateEditFeedbackPermissions(feedback, filter.getLoggedInUser()));
                    feedback.setCanEditVisibility(FeedbackPermission.validateEditFeedbackSharingPermissions(feedback, filter.getLoggedInUser()));
                    feedback.setCanDelete(FeedbackPermission.validateDeleteFeedbackPermissions(feedback, filter.getLoggedInUser()));
                    // The comment count falls back to 0 when comments were not loaded; a null list
                    // gives 0 and three comments give 3.
                    feedback.setCommentCount(feedback.getFeedbackComments() != null ? feedback.getFeedbackComments().size() : 0L);
                    request.setFeedback(feedback);
                }
                // The delete flag and the pretty creation time are set on every row, responded or
                // not; times use the logged-in user's time zone.
                request.setCanDelete(FeedbackPermission.validateDeleteRequestPermissions(request, filter.getLoggedInUser()));
                request.setCreatedPretty(DateFormatter.getPrettyTime(request.getCreated(), filter.getLoggedInUser().getTimeZone()));
            }
        }
        return pageResult;
    }

    /**
     * Returns a copy of the caller's filter with its start and end dates converted through
     * DateFormatter. It then narrows creators, receivers and admin view, first from the tag ids
     * and then from the user's request view permissions.
     */
    private FeedbackFilter buildFindAllFilter(FeedbackFilter filter) {
        Long loggedInUserId = filter.getLoggedInUser().getId();
        Date fromDate = filter.getStartDate() != null ? DateFormatter.getFromDate(filter.getStartDate()) : null;
        Date toDate = filter.getEndDate() != null ? DateFormatter.getToDate(filter.getEndDate()) : null;
        int startAt = filter.getStartAt();
        FeedbackFilter.FeedbackFilterBuilder builder = FeedbackFilter.clone(filter).startDate(fromDate).endDate(toDate).startAt(startAt);
        // Tag id 1 alone limits rows to requests created by the logged-in user, and tag id 2 alone
        // limits them to requests received by that user; both switch admin view off. Other tag ids
        // change nothing here.
        if (CollectionUtils.isNotEmpty(filter.getTagsIds())) {
            if (filter.getTagsIds().contains(Long.valueOf("1"))
                    && filter.getTagsIds().contains(Long.valueOf("2"))) {
                // With both tag ids present, neither side is restricted and the caller's
                // admin-view flag is kept, with null treated as false.
                builder.isAdminView(Boolean.TRUE.equals(filter.getIsAdminView()));

            } else if (filter.getTagsIds().contains(Long.valueOf("1"))) {
                // For example, user 42 with tags [1] gets creatorsIds "42" and admin view off.
                builder.creatorsIds(String.valueOf(loggedInUserId)).isAdminView(false);

            } else if (filter.getTagsIds().contains(Long.valueOf("2"))) {
                builder.receiversIds(String.valueOf(loggedInUserId)).isAdminView(false);
            }

        }
        // A user without view-any permission never gets admin view. Lacking the creator-side
        // permission forces receiversIds to the user, and lacking the receiver-side permission
        // forces creatorsIds; lacking both sets both. For example, user 42 holding only the
        // receiver-side permission ends with receiversIds "42".
        if (!FeedbackPermission.hasViewRequestForAny(filter.getLoggedInUser())) {
            builder.isAdminView(false);
            if (!FeedbackPermission.hasViewRequestForCreator(filter.getLoggedInUser())) {
                builder.receiversIds(String.valueOf(loggedInUserId));
            }
            if (!FeedbackPermission.hasViewRequestForReceiver(filter.getLoggedInUser())) {
                builder.creatorsIds(String.valueOf(loggedInUserId));
            }
        }
        return builder.build();
    }

    /**
     * @see com.lantetia.apps.service.FeedbackRequestService
     */
    @Override
    @Transactional
    public Long getRequestStatsCount(Long companyId, Pageable pageable, FeedbackFilter filter) {
        // Applies the same permission gate and filter as findAll, so this count matches the total
        // findAll would report.
        if (!FeedbackPermission.hasViewRequest(filter.getLoggedInUser())) {
            return 0L;
        }
        FeedbackFilter modifiedFilter = buildFindAllFilter(filter);
        // Only the page's total is used; the rows fetched for the given pageable are discarded.
        Page<FeedbackRequest> pageResult = this.dao.findAll(companyId, pageable, modifiedFilter);

        return pageResult.getTotalElements();

    }

    /**
     * @see com.lantetia.apps.service.FeedbackRequestService
     */
    @Override
    @Transactional
    public ServiceResponse<FeedbackRequest> create(Long companyId, FeedbackRequestVo feedbackRequestVo, User user) {

        // The validators record errors on this response; invalid input never throws.
        ServiceResponse<FeedbackRequest> response = ServiceResponse.createInstance();
        validateFormAndPopulate(companyId, feedbackRequestVo, user, response);

        if (response.hasAnyErrors()) {
            // Any validation error clears the instance, so callers get only the messages; nothing
            // is persisted and no event is published.
            response.setInstance(null);
        } else {
            // Ask the DAO to load the feedbackFor and reviewer users onto the created entity.
            FeedbackRequestConverterConfig feedbackRequestConverterConfig = new FeedbackRequestConverterConfig();
            feedbackRequestConverterConfig.setFeedbackForConverterConfig(new UserConverterConfig());
            feedbackRequestConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
            FeedbackRequest feedbackRequest = this.dao.createFeedbackRequest(companyId, feedbackRequestVo,
                    feedbackRequestConverterConfig);
            response.setInstance(feedbackRequest);

            // The activity event records the acting user and the new request's id under the
            // feedback entity type, and it is published before the notification event.
            ActivityVo activityVo = new ActivityVo(feedbackRequest.getCompanyId(), user.getId(), feedbackRequest.getId(),
                    EntityTypeEnum.FEEDBACK.getType(), null, ActivityTypeEnum.REQUEST_FEEDBACK.getType());
            ActivityEvent activityEvent = new ActivityEvent(activityVo);
            this.eventPublisher.publishEvent(activityEvent);

            // Notification When new request added
            FeedbackRequestVo vo = new FeedbackRequestVo();

            // The notification gets its own value object, holding the creator loaded fresh by
            // account id in the acting user's company, plus the request's people, message,
            // resource and id.
            User creator = userService.findByAccountId(user.getCompanyId(), feedbackRequest.getCreatedBy(),
                    new UserConverterConfig());
            vo.setCreator(creator);
            vo.setFeedbackBy(feedbackRequest.getFeedbackBy());
            vo.setFeedbackFor(feedbackRequest.getFeedbackFor());
            vo.setFeedback(feedbackRequest.getFeedback());
            vo.setMessage(feedbackRequest.getMessage());
            vo.setResourceId(feedbackRequest.getResourceId());
            vo.setResourceType(feedbackRequest.getResourceType());
            vo.setId(feedbackRequest.getId());
            // The notification event is tagged FEEDBACK_REQUEST_ADDED and carries the acting user
            // and that user's company id.
            FeedbackRequestEvent event = new FeedbackRequestEvent(vo, user, EventEnum.FEEDBACK_REQUEST_ADDED.getId(),
                    user.getCompanyId());
            eventPublisher.publishEvent(event);
        }
        return response;
    }

    /**
     * @see com.lantetia.apps.service.FeedbackRequestService
     */
    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long requestId) {

        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // The feedback config makes findById attach any response; without it getFeedback would
        // stay unset and the answered check below could not reject anything.
        FeedbackRequestConverterConfig feedbackRequestConverterConfig = new FeedbackRequestConverterConfig();
        feedbackRequestConverterConfig.setFeedbackConverterConfig(new FeedbackConverterConfig());
        feedbackRequestConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
        FeedbackRequest request = findById(companyId, requestId, feedbackRequestConverterConfig);
        // Checks run in this order: missing request, already answered, then delete permission. The
        // first failure returns a single message and nothing is deleted.
        if (request == null) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.service.request.invalid"));
            return response;
        }
        if (request.getFeedback() != null) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.responded.request.delete.error"));
            return response;
        }
        if (!FeedbackPermission.validateDeleteRequestPermissions(request, loggedInUser)) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.delete.permission.error"));
            return response;
        }
        this.dao.delete(companyId, requestId);
        // A TRUE instance marks success; error responses leave the instance unset.
        response.setInstance(Boolean.TRUE);
        return response;
    }

    /**
     * Validate the request feedback form.
     *
     * @param feedbackRequestVo
     *            feedback request vo object
     * @param response
     *            service response object
     * @param loggedInUser
     *            user loggedInUser
     */
    private void validateFormAndPopulate(Long companyId, FeedbackRequestVo feedbackRequestVo, User loggedInUser,
            ServiceResponse<FeedbackRequest> response) {
        // Without permission to request feedback, the method stops at once, so no field errors are
        // reported alongside this one.
        if (!FeedbackPermission.validateRequestFeedbackPermissions(feedbackRequestVo, loggedInUser)) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.permission.error"));
            return;
        }
        // A blank message is recorded but validation continues, so one response can list several
        // field errors.
        if (CommonUtils.checkIsEditorInputBlank(feedbackRequestVo.getMessage())) {
            response.addError("message", i18n.getText("com.lantetia.apps.core.field.is.required"));
        }
        // Scratch value object used only for the give-permission check below; validateFeedbackBy
        // stores the reviewer as its creator, and validateFeedbackFor stores the subject as its
        // receiver.
        FeedbackVo feedback = new FeedbackVo(loggedInUser.getCompanyId(), null);

        // Validate Feedbackby
        validateFeedbackBy(feedbackRequestVo, response, loggedInUser, feedback);

        // Validate FeedbackFor
        validateFeedbackFor(feedbackRequestVo, response, feedback);

        // Validate Resource
        validateResource(feedbackRequestVo, response);
        // Stop before the feature checks if any earlier step failed. Passing this point guarantees
        // that both user ids exist and that creator and receiver are set on the scratch object.
        if (response.hasAnyErrors()) {
            return;
        }
        // Linking to an issue, a key result or an objective is refused when the company's matching
        // link setting is off; other types need no setting. The error does not return early, so
        // the later checks still run.
        if (StringUtils.isNotBlank(feedbackRequestVo.getResourceId())) {
            if ((ResourceTypes.ISSUE.name().equals(feedbackRequestVo.getResourceType()) && !settingService
                    .isFeatureEnable(companyId, SettingsEnum.LINK_ISSUE_TO_FEEDBACK.getSetting()))
                    || (ResourceTypes.KEY_RESULT.name().equals(feedbackRequestVo.getResourceType())
                    && !settingService.isFeatureEnable(companyId, SettingsEnum.LINK_KR_TO_FEEDBACK.getSetting()))
                    || (ResourceTypes.OBJECTIVE.name().equals(feedbackRequestVo.getResourceType())
                    && !settingService.isFeatureEnable(companyId, SettingsEnum.LINK_OBJECTIVE_TO_FEEDBACK.getSetting()))) {
                response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.feedback.error"));
            }
        }

        // A user cannot be asked for feedback about themselves; reviewer 7 with feedbackFor 7
        // fails here and skips the remaining checks.
        if (feedbackRequestVo.getReviewer().getId().equals(feedbackRequestVo.getFeedbackFor().getId())) {
            response.addError("feedbackFor",
                    i18n.getText("com.lantetia.apps.feedback.request.validation.cant.same.receiver.feedbackfor"));
            return;
        }
        // Validate giveFeedbackPermission or not
        if (!FeedbackPermission.validateGiveFeedbackPermissions(feedback, feedback.getCreator())) {
            response.addError("feedbackBy", i18n.getText("com.lantetia.apps.feedback.give.request.permission.error",
                    new Object[]{feedback.getCreator().getDisplayName(), feedback.getReceiver().getDisplayName()}));
        }
        // Validate trigger Source Type
        validateTriggerSourceType(feedbackRequestVo, response);

    }

    /**
     * Validate the feedback Request Trigger Source Type Id.
     *
     * @param feedbackRequestVo
     *            feedback request vo object
     * @param response
     *            service response object
     */
    private void validateTriggerSourceType(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response) {
        // Rejects a missing trigger source, an id absent from TriggerSourceEnum's map, and
        // RESPONSE_TO_FEEDBACK_REQUEST, which is not accepted when creating a request.
        if (feedbackRequestVo.getTriggerSourceType() == null || feedbackRequestVo.getTriggerSourceType().equals(TriggerSourceEnum.RESPONSE_TO_FEEDBACK_REQUEST.getId())
                || !TriggerSourceEnum.getEnummap().containsKey(feedbackRequestVo.getTriggerSourceType())) {
            response.addError("trigger_source", i18n.getText("com.lantetia.apps.feedback.validation.for.trigger.source"));
        }

    }

    /**
     * Validate the request FeedbackBy.
     *
     * @param feedbackRequestVo
     *            feedback request vo object
     * @param response
     *            service response object
     * @param loggedInUser
     *            logged in user object
     * @param feedback
     *            feedback object
     */
    private void validateFeedbackBy(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response,
            User loggedInUser, FeedbackVo feedback) {
        // The reviewer is the user asked to give feedback; a missing reviewer, or an id of zero or
        // less, is reported as a required field.
        if (feedbackRequestVo.getReviewer() == null || feedbackRequestVo.getReviewer().getId() == null || feedbackRequestVo.getReviewer().getId() <= 0) {
            response.addError("feedbackBy", i18n.getText("com.lantetia.apps.core.field.is.required"));
        } else {
            // Looked up in the company carried on the value object, not in the logged-in user's
            // company.
            Optional<User> feedbackByOpt = userService.findById(feedbackRequestVo.getCompanyId(),
                    feedbackRequestVo.getReviewer().getId());
            if (!feedbackByOpt.isPresent()) {
                response.addError("feedbackBy", i18n.getText("com.lantetia.apps.feedback.validation.invalid.user"));
                return;
            }

            User feedbackBy = feedbackByOpt.get();
            // The creator is stored before the remaining checks, so the scratch object has it even
            // when a later check fails.
            feedback.setCreator(UserVo.populate(feedbackBy));
            // The reviewer needs either view-any or receiver-side request view permission.
            if (!FeedbackPermission.hasViewRequestForAny(feedbackBy)
                    && !FeedbackPermission.hasViewRequestForReceiver(feedbackBy)) {
                response.addError("feedbackBy",
                        i18n.getText("com.lantetia.apps.feedback.request.not.visible.to.reviewer"));
                return;
            }

            // Self-requests are refused by comparing user ids.
            if (loggedInUser.getId().equals(feedbackBy.getId())) {
                response.addError("feedbackBy", i18n.getText("com.lantetia.apps.feedback.request.self.error"));
                return;
            }

            // Deleted and inactive are tested separately, and each adds its own error on the same
            // field.
            if (User.DELETED.equals(feedbackBy.getStatus())) {
                response.addError("feedbackBy", i18n.getText("com.lantetia.apps.feedback.validation.deleted.user"));
            }
            if (User.INACTIVE.equals(feedbackBy.getStatus())) {
                response.addError("feedbackBy", i18n.getText("com.lantetia.apps.feedback.validation.inactive.user"));
            }
        }
    }

    /**
     * Validate the request Feedback For.
     *
     * @param feedbackRequestVo
     *            feedback request vo object
     * @param response
     *            service response object
     * @param feedback
     *            feedback object
     */
    private void validateFeedbackFor(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response,
            FeedbackVo feedback) {

        // Same required rule as for the reviewer: null, a missing id, or an id of zero or less.
        if (feedbackRequestVo.getFeedbackFor() == null || feedbackRequestVo.getFeedbackFor().getId() == null
                || feedbackRequestVo.getFeedbackFor().getId() <= 0) {
            response.addError("feedbackFor", i18n.getText("com.lantetia.apps.core.field.is.required"));
        } else {
            Optional<User> feedbackForOpt = userService.findById(feedbackRequestVo.getCompanyId(),
                    feedbackRequestVo.getFeedbackFor().getId());
            if (!feedbackForOpt.isPresent()) {
                response.addError("feedbackFor", i18n.getText("com.lantetia.apps.feedback.validation.invalid.user"));
                return;
            }
            User feedbackFor = feedbackForOpt.get();
            // A deleted or inactive subject still becomes the receiver, but the recorded error
            // stops create anyway.
            if (User.DELETED.equals(feedbackFor.getStatus())) {
                response.addError("feedbackFor", i18n.getText("com.lantetia.apps.feedback.validation.deleted.user"));
            }
            if (User.INACTIVE.equals(feedbackFor.getStatus())) {
                response.addError("feedbackFor", i18n.getText("com.lantetia.apps.feedback.validation.inactive.user"));
            }
            // The receiver is set only on this success path; the invalid-user branch returns
            // before reaching it.
            feedback.setReceiver(UserVo.populate(feedbackFor));
        }
    }

    /**
     * Validate the associated request resource.
     *
     * @param feedbackRequestVo
     *            feedback request vo object
     * @param response
     *            service response object
     */
    private void validateResource(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response) {

        // Every type other than INDEPENDENT needs a resource id; without one, a single required
        // error is added and no lookup runs.
        if (!ResourceTypes.INDEPENDENT.name().equals(feedbackRequestVo.getResourceType())
                && StringUtils.isBlank(feedbackRequestVo.getResourceId())) {
                response.addError("resource", i18n.getText("com.lantetia.apps.core.field.is.required"));
            return;
        }
        // Generic invalid-resource key; each branch passes the kind of resource as its argument.
        // Types other than issue, objective and key result get no further check.
        String errorMsg = "com.lantetia.apps.feedback.validation.resource.invalid";

        if (ResourceTypes.ISSUE.name().equals(feedbackRequestVo.getResourceType())) {
            validateJiraIssue(feedbackRequestVo, response, errorMsg);
        } else if (ResourceTypes.OBJECTIVE.name().equals(feedbackRequestVo.getResourceType())) {
            validateObjective(feedbackRequestVo, response, errorMsg);
        } else if (ResourceTypes.KEY_RESULT.name().equals(feedbackRequestVo.getResourceType())) {
            validateKeyResult(feedbackRequestVo, response, errorMsg);
        }
    }

    /**
     * Validates Jira issue key.
     *
     * @param feedbackRequestVo
     *            feedback request object
     * @param response
     *            service response object
     * @param errorMsg
     *            error message
     */
    private void validateJiraIssue(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response,
            String errorMsg) {

        // The resource id is used as the issue key.
        Issue issue = this.jiraService.getIssueByKey(feedbackRequestVo.getCompanyId(), feedbackRequestVo.getResourceId());

        if (issue == null) {
            response.addError("resource", i18n.getText(errorMsg, new Object[]{"issue key"}));
        } else {
            // Issues without a project id skip the access check and are accepted.
            if (issue.getProjectId() != null) {
                Long projectId = issue.getProjectId();
                Optional<Setting> cfEnabled = this.settingService.findByKey(feedbackRequestVo.getCompanyId(), SettingsEnum.DEFAULT_CF_ENABLED.getSetting());
                // The default counts as enabled only when the stored value is exactly "true"; a
                // missing setting counts as false.
                Boolean isCFEnabled = cfEnabled.isPresent() ? cfEnabled.get().getValue().equals("true") : Boolean.FALSE;
                Optional<Setting> cfSetting = this.settingService.findByKey(feedbackRequestVo.getCompanyId(), SettingsEnum.CF_ENABLED_EXCEPTIONS.getSetting());
                // The exceptions JSON is null when that setting does not exist; CommonUtils
                // combines it with the default to decide access for this project.
                String settingJsonStr = cfSetting.isPresent() ? cfSetting.get().getValue() : null;

                boolean hasAccess = CommonUtils.isProjectSettingAccess(projectId, settingJsonStr, isCFEnabled, logger);
                if (!hasAccess) {
                    response.addError("resource", i18n.getText("com.lantetia.apps.feedback.validation.issue"));
                }
            }
        }
    }

    private void validateObjective(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response,
            String errorMsg) {

        // NumberUtils.toLong turns a non-numeric id into 0, so "abc" is looked up as objective 0.
        Optional<Objective> obj = this.objectiveService.findByObjectiveId(feedbackRequestVo.getCompanyId(),
                NumberUtils.toLong(feedbackRequestVo.getResourceId()), new ObjectiveConverterConfig());
        if (!obj.isPresent()) {
            response.addError("resource", i18n.getText(errorMsg, new Object[]{"objective"}));
        } else if (Boolean.TRUE.equals(obj.get().getIsArchived())) {
            response.addError("resource", i18n.getText(RESOURCE_ARCHIVED_ERROR, new Object[]{"objective"}));
        }

    }

    private void validateKeyResult(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response,
            String errorMsg) {
        // Same conversion as for objectives: a non-numeric id is looked up as 0.
        Optional<KeyResult> keyResult = this.krService.findById(feedbackRequestVo.getCompanyId(),
                NumberUtils.toLong(feedbackRequestVo.getResourceId()));
        if (!keyResult.isPresent()) {
            response.addError("resource", i18n.getText(errorMsg, new Object[]{"key result"}));
        } else {
            // Key results are checked through their parent objective; with no parent, or a parent
            // that cannot be found, no archived error is added.
            if (keyResult.get().getObjective() != null) {
                Optional<Objective> obj = this.objectiveService.findByObjectiveId(feedbackRequestVo.getCompanyId(), keyResult.get().getObjective().getId(),
                        new ObjectiveConverterConfig());
                if (obj.isPresent() && Boolean.TRUE.equals(obj.get().getIsArchived())) {
                    response.addError("resource", i18n.getText(RESOURCE_ARCHIVED_ERROR, new Object[]{"key result"}));
                }

            }

        }
    }

    @Override
    public Long countRequests(Long companyId, User loggedInUser) {

        // Users without access get 0 and the DAO is not called; otherwise the DAO counts for the
        // whole company.
        if (!loggedInUser.hasAccess()) {
            return 0L;
        }
        return this.dao.countRequests(companyId);
    }

    @Override
    public List<FeedbackRequest> findByIds(Long companyId, List<Long> ids, FeedbackRequestConverterConfig feedbackRequestConverterConfig) {

        // Direct pass-through to the DAO with the caller's converter config.
        return this.dao.findByIds(companyId, ids, feedbackRequestConverterConfig);
    }

    @Override
    public TodoSearchResults getFeedbackTodos(Long companyId, Pageable pageable, FeedbackFilter filter, int offset,
            TodoSearchResults results) {

        // Pass-through; the DAO receives the given results object along with the offset and
        // returns the results.
        return this.dao.getFeedbackTodos(companyId, pageable, filter, offset, results);
    }

    @Override
    public ServiceResponse<List<Map<String, Object>>> getRequestCreatedTopUsers(Long companyId, User loggedInUser,
            Integer filterType) {

        ServiceResponse<List<Map<String, Object>>> topRequesterResponse = ServiceResponse.createInstance();

        // The permission check records its errors on the response, and any error returns that
        // response without data.
        FeedbackUtil.checkFeedbackAnyPermission(topRequesterResponse, loggedInUser);

        if (topRequesterResponse.hasAnyErrors()) {
            return topRequesterResponse;
        }
        // The filter type selects the date range; the all-time helpers then decide the start and
        // end actually queried.
        FeedbackFilter filter = FeedbackUtil.buildDateFilter(loggedInUser, filterType).build();

        Date start = FeedbackUtil.getAllTimeStartDate(companyId, loggedInUser, filter.getStartDate(), filterType);
        Date end = FeedbackUtil.getAllTimeEndDate(filter.getEndDate(), filterType);

        // populateTopUsers groups users under integer keys, and the groups are formatted into the
        // result list at the end.
        Map<Integer, List<FeedbackUserVo>> requestsData = new HashMap<>();

        boolean fetchUsers = true;
        // Start at the first page, ten users per page.
        Pageable req = PageRequest.of(0, 10);

        // Pages are fetched while populateTopUsers returns true. nextOrLastPageable moves to the
        // next page, or stays on the last page when none follows, so the loop ends only when that
        // call returns false.
        while (fetchUsers) {
            Page<FeedbackUserVo> users = this.dao.getRequestCreatedTopUsers(companyId, start, end, req);
            fetchUsers = FeedbackUtil.populateTopUsers(requestsData, users);
            req = users.nextOrLastPageable();
        }

        List<Map<String, Object>> result = FeedbackUtil.formatTopUsersResult(requestsData);
        // The formatted list becomes the instance of an error-free response.
        topRequesterResponse.setInstance(result);

        return topRequesterResponse;
    }
}
