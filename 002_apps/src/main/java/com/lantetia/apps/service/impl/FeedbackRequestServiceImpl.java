/*
 * Validates, stores, deletes and lists feedback requests, and every method here is scoped by a
 * company id. Reads pass through FeedbackPermission gates first. findAll and getRequestStatsCount
 * share buildFindAllFilter, so a listing and its count narrow results the same way. create runs
 * validateFormAndPopulate, which fills a temporary FeedbackVo with the reviewer as creator and the
 * target user as receiver so a later give-feedback permission check can run on it; only a request
 * with no errors is persisted, and then two events are published. The top-requester report pages
 * through DAO results until FeedbackUtil says to stop.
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

@Component
public class FeedbackRequestServiceImpl implements FeedbackRequestService {
    private static Logger logger = LoggerFactory.getLogger(FeedbackRequestServiceImpl.class);

    private final FeedbackRequestDao<FeedbackRequest> dao;
    private final FeedbackDao<Feedback> feedbackDao;
    private final UserService userService;
    private final SettingService settingService;
    private final JiraService jiraService;
    private final I18n i18n;
    private EventPublisherService eventPublisher;
    private final ObjectiveService objectiveService;
    private final KeyResultService krService;

    /**
     * Message key shared by the objective and key result checks; the second argument to i18n names
     * which kind of resource is archived.
     */
    private static final String RESOURCE_ARCHIVED_ERROR = "com.lantetia.apps.feedback.validation.resource.archived";

    /**
     * Every collaborator is injected through this constructor; the DAOs handle persistence and the
     * services handle lookups, settings, Jira issues, messages and events.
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

    @Override
    @Transactional
    public FeedbackRequest findById(Long companyId, Long id, FeedbackRequestConverterConfig feedbackRequestConverterConfig) {
        // A missing request yields null rather than an exception, and callers such as delete treat
        // null as an invalid id.
        FeedbackRequest request = dao.findById(companyId, id, feedbackRequestConverterConfig).orElse(null);
        if (request != null) {
            // The feedback and its creator are loaded only when the caller supplies a nested
            // FeedbackConverterConfig. The creator config sits inside that feedback config, so
            // without a feedback config the creator is never loaded.
            FeedbackConverterConfig feedbackConverterConfig = feedbackRequestConverterConfig.getFeedbackConverterConfig();
            if (feedbackConverterConfig != null) {
                Feedback feedback = feedbackDao.findByRequestId(companyId, request.getId(), feedbackConverterConfig).orElse(null);
                if (feedback != null) {
                    request.setFeedback(FeedbackVo.populate(feedback));
                    // isResponded is only ever set to true here. With no feedback found, it keeps
                    // whatever value the DAO left on the entity.
                    request.setIsResponded(true);
                }
                // The creator looked up here is the request's createdBy account, not the
                // feedback's creator, even though its config comes from the feedback config.
                UserConverterConfig creatorConverterConfig = feedbackConverterConfig.getCreatorConverterConfig();
                if (creatorConverterConfig != null) {
                    User creator = userService.findByAccountId(companyId, request.getCreatedBy(), creatorConverterConfig);
                    if (creator != null) {
                        request.setCreator(creator);
                    }
                }
            }
        }
        return request;
    }

    @Override
    @Transactional
    public Page<FeedbackRequest> findAll(Long companyId, Pageable pageable, FeedbackFilter filter) {
        // A user without view-request permission gets an empty page with total 0 and the original
        // pageable, and no DAO query runs.
        if (!FeedbackPermission.hasViewRequest(filter.getLoggedInUser())) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }
        // This rewrites the caller's filter by date bounds, tag choice and permission level before
        // querying; see buildFindAllFilter.
        FeedbackFilter modifiedFilter = buildFindAllFilter(filter);

        Page<FeedbackRequest> pageResult = dao.findAll(companyId, pageable, modifiedFilter);
        // Count-only requests skip all per-row enrichment and return the DAO page unchanged.
        if (!filter.isCountRequest()) {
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
            // Each row on the page costs one feedback lookup by request id, all using the one
            // shared converter config built above.
            for (FeedbackRequest request : pageResult.getContent()) {
                Optional<Feedback> feedbackOpt = feedbackDao.findByRequestId(companyId, request.getId(), feedbackConverterConfig);
                // isResponded reflects whether feedback exists at all, even when the viewer may
                // not see it. The feedback itself is attached only if hasViewFeedbackAccess
                // passes.
                request.setIsResponded(feedbackOpt.isPresent());
                if (feedbackOpt.isPresent() && FeedbackPermission.hasViewFeedbackAccess(feedbackOpt.get(), filter.getLoggedInUser())) {
                    Feedback feedback = feedbackOpt.get();
                    // feedbackBy and feedbackFor are copied from creator and receiver, and the
                    // edit, sharing and delete flags are worked out for the logged-in user.
                    feedback.setFeedbackBy(feedback.getCreator());
                    feedback.setFeedbackFor(feedback.getReceiver());
                    feedback.setCreatedPretty(DateFormatter.getPrettyTime(feedback.getCreated(), filter.getLoggedInUser().getTimeZone()));
                    feedback.setCanEdit(FeedbackPermission.validateEditFeedbackPermissions(feedback, filter.getLoggedInUser()));
                    feedback.setCanEditVisibility(FeedbackPermission.validateEditFeedbackSharingPermissions(feedback, filter.getLoggedInUser()));
                    feedback.setCanDelete(FeedbackPermission.validateDeleteFeedbackPermissions(feedback, filter.getLoggedInUser()));
                    // A null comment list counts as 0 comments.
                    feedback.setCommentCount(feedback.getFeedbackComments() != null ? feedback.getFeedbackComments().size() : 0L);
                    request.setFeedback(feedback);
                }
                // The delete flag and the time display apply to every row, whether or not it has
                // been answered.
                request.setCanDelete(FeedbackPermission.validateDeleteRequestPermissions(request, filter.getLoggedInUser()));
                request.setCreatedPretty(DateFormatter.getPrettyTime(request.getCreated(), filter.getLoggedInUser().getTimeZone()));
            }
        }
        return pageResult;
    }

    /**
     * Builds a copy of the filter, so the caller's filter object is left unchanged. Tag choices
     * are applied first, and then permission limits, which can override the tags.
     */
    private FeedbackFilter buildFindAllFilter(FeedbackFilter filter) {
        Long loggedInUserId = filter.getLoggedInUser().getId();
        // Start and end dates are widened through DateFormatter.getFromDate and getToDate, and a
        // null date stays null.
        Date fromDate = filter.getStartDate() != null ? DateFormatter.getFromDate(filter.getStartDate()) : null;
        Date toDate = filter.getEndDate() != null ? DateFormatter.getToDate(filter.getEndDate()) : null;
        int startAt = filter.getStartAt();
        // startAt is read and set again on the clone, so the paging offset survives the rebuild.
        FeedbackFilter.FeedbackFilterBuilder builder = FeedbackFilter.clone(filter).startDate(fromDate).endDate(toDate).startAt(startAt);
        // Only tag ids 1 and 2 change the filter. A tag list holding neither leaves the creator,
        // receiver and admin-view fields as they were cloned.
        if (CollectionUtils.isNotEmpty(filter.getTagsIds())) {
            // Example with logged-in user id 42: tags {1,2} keep both sides and allow admin view
            // only if isAdminView is explicitly TRUE; tags {1} set creatorsIds to "42"; tags {2}
            // set receiversIds to "42". The last two also turn admin view off.
            if (filter.getTagsIds().contains(Long.valueOf("1"))
                    && filter.getTagsIds().contains(Long.valueOf("2"))) {
                builder.isAdminView(Boolean.TRUE.equals(filter.getIsAdminView()));
            } else if (filter.getTagsIds().contains(Long.valueOf("1"))) {
                builder.creatorsIds(String.valueOf(loggedInUserId)).isAdminView(false);
            } else if (filter.getTagsIds().contains(Long.valueOf("2"))) {
                builder.receiversIds(String.valueOf(loggedInUserId)).isAdminView(false);
            }
        }
        // Users without the "any" level lose admin view. A user lacking creator-level access is
        // forced to receiversIds = own id, and one lacking receiver-level access is forced to
        // creatorsIds = own id. These overwrite any ids set from the tags above.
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
     * Returns the same total that findAll would report for this filter, taken from the page's
     * total element count.
     */
    @Override
    @Transactional
    public Long getRequestStatsCount(Long companyId, Pageable pageable, FeedbackFilter filter) {
        if (!FeedbackPermission.hasViewRequest(filter.getLoggedInUser())) {
            return 0L;
        }
        FeedbackFilter modifiedFilter = buildFindAllFilter(filter);

        Page<FeedbackRequest> pageResult = dao.findAll(companyId, pageable, modifiedFilter);
        // Only the total is used; the page content fetched alongside it is discarded.
        return pageResult.getTotalElements();
    }


    /**
     * The returned response carries either errors with a null instance, or the saved request with
     * no errors. Events are published only on success.
     */
    @Override
    @Transactional
    public ServiceResponse<FeedbackRequest> create(Long companyId, FeedbackRequestVo feedbackRequestVo, User user) {
        ServiceResponse<FeedbackRequest> response = ServiceResponse.createInstance();
        // Validation collects field and global errors into the response and also looks up users
        // and resources as it goes.
        validateFormAndPopulate(companyId, feedbackRequestVo, user, response);
        // The instance is cleared explicitly so that a failed validation never returns a partly
        // built object.
        if (response.hasAnyErrors()) {
            response.setInstance(null);
        } else {
            // The reviewer and feedbackFor users are converted so that the saved request carries
            // them for the event payload built below.
            FeedbackRequestConverterConfig feedbackRequestConverterConfig = new FeedbackRequestConverterConfig();
            feedbackRequestConverterConfig.setFeedbackForConverterConfig(new UserConverterConfig());
            feedbackRequestConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
            FeedbackRequest feedbackRequest = dao.createFeedbackRequest(companyId, feedbackRequestVo, feedbackRequestConverterConfig);
            response.setInstance(feedbackRequest);
            // save in activity stream
            ActivityVo activityVo = new ActivityVo(feedbackRequest.getCompanyId(), user.getId(), feedbackRequest.getId(),
                    EntityTypeEnum.FEEDBACK.getType(), null, ActivityTypeEnum.REQUEST_FEEDBACK.getType());
            // An activity record for REQUEST_FEEDBACK is published with the acting user and the
            // new request id.
            ActivityEvent activityEvent = new ActivityEvent(activityVo);
            eventPublisher.publishEvent(activityEvent);
            // The event payload is a fresh VO copied from the saved entity rather than the
            // caller's input VO, so it holds the stored id and the resolved users.
            FeedbackRequestVo vo = new FeedbackRequestVo();
            // The creator is looked up with the acting user's company id and the request's
            // createdBy account.
            User creator = userService.findByAccountId(user.getCompanyId(), feedbackRequest.getCreatedBy(), new UserConverterConfig());
            vo.setCreator(creator);
            vo.setFeedbackBy(feedbackRequest.getFeedbackBy());
            vo.setFeedbackFor(feedbackRequest.getFeedbackFor());
            vo.setFeedback(feedbackRequest.getFeedback());
            vo.setMessage(feedbackRequest.getMessage());
            vo.setResourceId(feedbackRequest.getResourceId());
            vo.setResourceType(feedbackRequest.getResourceType());
            vo.setId(feedbackRequest.getId());
            // A FEEDBACK_REQUEST_ADDED event follows the activity event and is tagged with the
            // acting user's company.
            FeedbackRequestEvent event = new FeedbackRequestEvent(vo, user, EventEnum.FEEDBACK_REQUEST_ADDED.getId(), user.getCompanyId());
            eventPublisher.publishEvent(event);
        }
        return response;
    }

    /**
     * Checks run in a fixed order: the request exists, it has no feedback yet, and the user may
     * delete it. The first failure returns a single error and nothing is deleted.
     */
    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long requestId) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        FeedbackRequestConverterConfig feedbackRequestConverterConfig = new FeedbackRequestConverterConfig();
        feedbackRequestConverterConfig.setFeedbackConverterConfig(new FeedbackConverterConfig());
        feedbackRequestConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
        // A feedback config is passed so that findById loads any response. Without it, getFeedback
        // would stay empty and a request that has been answered could be deleted.
        FeedbackRequest request = findById(companyId, requestId, feedbackRequestConverterConfig);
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
        // Deletion happens only after all three checks pass, and success is reported as
        // Boolean.TRUE.
        dao.delete(companyId, requestId);
        response.setInstance(Boolean.TRUE);
        return response;
    }

    /**
     * Error order matters. A permission failure stops at once; the message, reviewer, target and
     * resource checks all run and gather their errors, and any error stops before the cross-field
     * checks that depend on users found earlier.
     */
    private void validateFormAndPopulate(Long companyId, FeedbackRequestVo feedbackRequestVo, User loggedInUser, ServiceResponse<FeedbackRequest> response) {
        if (!FeedbackPermission.validateRequestFeedbackPermissions(feedbackRequestVo, loggedInUser)) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.permission.error"));
            return;
        }
        if (CommonUtils.checkIsEditorInputBlank(feedbackRequestVo.getMessage())) {
            response.addError("message", i18n.getText("com.lantetia.apps.core.field.is.required"));
        }
        // Temporary FeedbackVo that the validators fill with creator = reviewer and receiver =
        // feedbackFor, so the give-feedback permission can be checked as if the reviewer were
        // writing the feedback.
        FeedbackVo feedback = new FeedbackVo(loggedInUser.getCompanyId(), null);
        validateFeedbackBy(feedbackRequestVo, response, loggedInUser, feedback);
        validateFeedbackFor(feedbackRequestVo, response, feedback);
        validateResource(feedbackRequestVo, response);
        // This early return guarantees the reviewer and feedbackFor ids below are non-null and
        // point to existing users, and that the temporary FeedbackVo has both users set.
        if (response.hasAnyErrors()) {
            return;
        }
        // Linking is refused when the resource's type has its link-to-feedback feature turned off
        // for the company. This only applies when a resource id is given, and the resource lookups
        // above have already run.
        if (StringUtils.isNotBlank(feedbackRequestVo.getResourceId()) && ((
                ResourceTypes.ISSUE.name().equals(feedbackRequestVo.getResourceType())
                        && !settingService.isFeatureEnable(companyId, SettingsEnum.LINK_ISSUE_TO_FEEDBACK.getSetting()))
                || (ResourceTypes.KEY_RESULT.name().equals(feedbackRequestVo.getResourceType())
                        && !settingService.isFeatureEnable(companyId, SettingsEnum.LINK_KR_TO_FEEDBACK.getSetting()))
                || (ResourceTypes.OBJECTIVE.name().equals(feedbackRequestVo.getResourceType())
                        && !settingService.isFeatureEnable(companyId, SettingsEnum.LINK_OBJECTIVE_TO_FEEDBACK.getSetting())))) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.feedback.error"));
        }
        // A request where the reviewer is also the person the feedback is about is rejected, and
        // validation ends here.
        if (feedbackRequestVo.getReviewer().getId().equals(feedbackRequestVo.getFeedbackFor().getId())) {
            response.addError("feedbackFor", i18n.getText("com.lantetia.apps.feedback.request.validation.cant.same.receiver.feedbackfor"));
            return;
        }
        // Checks whether the reviewer would be allowed to give feedback to the target. The error
        // message names both users by display name.
        if (!FeedbackPermission.validateGiveFeedbackPermissions(feedback, feedback.getCreator())) {
            response.addError("feedbackBy",
                    i18n.getText("com.lantetia.apps.feedback.give.request.permission.error", feedback.getCreator().getDisplayName(),feedback.getReceiver().getDisplayName()));
        }
        // Trigger source is checked last, even when earlier checks have already added errors.
        validateTriggerSourceType(feedbackRequestVo, response);
    }

    private void validateTriggerSourceType(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response) {
        // Null, unknown ids and RESPONSE_TO_FEEDBACK_REQUEST are all rejected, so a new request
        // must name some other known trigger source.
        if(feedbackRequestVo.getTriggerSourceType()==null || feedbackRequestVo.getTriggerSourceType().equals(TriggerSourceEnum.RESPONSE_TO_FEEDBACK_REQUEST.getId()) || !TriggerSourceEnum.getEnummap().containsKey(feedbackRequestVo.getTriggerSourceType())) {
            response.addError("trigger_source",
                    i18n.getText("com.lantetia.apps.feedback.validation.for.trigger.source"));
        }
    }

    /**
     * A missing reviewer, null id or id of 0 or below counts as a missing required field.
     * Otherwise the user is looked up in the request VO's company.
     */
    private void validateFeedbackBy(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response, User loggedInUser, FeedbackVo feedback) {
        if (feedbackRequestVo.getReviewer() != null && feedbackRequestVo.getReviewer().getId() != null && feedbackRequestVo.getReviewer().getId() > 0) {
            Optional<User> feedbackByOpt = userService.findById(feedbackRequestVo.getCompanyId(), feedbackRequestVo.getReviewer().getId());
            if (!feedbackByOpt.isPresent()) {
                response.addError("feedbackBy", i18n.getText("com.lantetia.apps.feedback.validation.invalid.user"));
                return;
            }
            User feedbackBy = feedbackByOpt.get();
            // The creator is recorded before the visibility and status checks, so it is set even
            // when those checks add errors.
            feedback.setCreator(UserVo.populate(feedbackBy));
            // The reviewer must be able to see requests at the "any" or receiver level, or they
            // could never see the request sent to them.
            if (!FeedbackPermission.hasViewRequestForAny(feedbackBy) && !FeedbackPermission.hasViewRequestForReceiver(feedbackBy)) {
                response.addError("feedbackBy", i18n.getText("com.lantetia.apps.feedback.request.not.visible.to.reviewer"));
                return;
            }
            // Users cannot ask themselves for feedback.
            if (loggedInUser.getId().equals(feedbackBy.getId())) {
                response.addError("feedbackBy", i18n.getText("com.lantetia.apps.feedback.request.self.error"));
                return;
            }
            // The deleted and inactive checks do not return, so each matching status adds its own
            // error.
            if (User.DELETED.equals(feedbackBy.getStatus())) {
                response.addError("feedbackBy", i18n.getText("com.lantetia.apps.feedback.validation.deleted.user"));
            }
            if (User.INACTIVE.equals(feedbackBy.getStatus())) {
                response.addError("feedbackBy", i18n.getText("com.lantetia.apps.feedback.validation.inactive.user"));
            }
        } else {
            response.addError("feedbackBy", i18n.getText("com.lantetia.apps.core.field.is.required"));
        }
    }

    /**
     * Same presence rules as the reviewer: null or a non-positive id is a missing required field.
     * A user who is deleted or inactive still becomes the receiver while the error is recorded.
     */
    private void validateFeedbackFor(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response, FeedbackVo feedback) {
        if (feedbackRequestVo.getFeedbackFor() != null && feedbackRequestVo.getFeedbackFor().getId() != null && feedbackRequestVo.getFeedbackFor().getId() >0) {
            Optional<User> feedbackForOpt = userService.findById(feedbackRequestVo.getCompanyId(), feedbackRequestVo.getFeedbackFor().getId());
            if (!feedbackForOpt.isPresent()) {
                response.addError("feedbackFor", i18n.getText("com.lantetia.apps.feedback.validation.invalid.user"));
                return;
            }
            User feedbackFor = feedbackForOpt.get();
            if (User.DELETED.equals(feedbackFor.getStatus())) {
                response.addError("feedbackFor", i18n.getText("com.lantetia.apps.feedback.validation.deleted.user"));
            }
            if (User.INACTIVE.equals(feedbackFor.getStatus())) {
                response.addError("feedbackFor", i18n.getText("com.lantetia.apps.feedback.validation.inactive.user"));
            }
            feedback.setReceiver(UserVo.populate(feedbackFor));
        } else {
            response.addError("feedbackFor", i18n.getText("com.lantetia.apps.core.field.is.required"));
        }
    }

    /**
     * INDEPENDENT requests need no resource id; every other type, null included, requires a
     * non-blank one. A type with an id that is not ISSUE, OBJECTIVE or KEY_RESULT passes with no
     * lookup.
     */
    private void validateResource(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response) {
        if (!ResourceTypes.INDEPENDENT.name().equals(feedbackRequestVo.getResourceType()) && StringUtils.isBlank(feedbackRequestVo.getResourceId())) {
            response.addError("resource", i18n.getText("com.lantetia.apps.core.field.is.required"));
            return;
        }
        // Shared message key; each validator passes its own resource label as the argument.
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
     * An unknown issue key adds an error. An issue with no project id is accepted without the
     * project access check.
     */
    private void validateJiraIssue(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response, String errorMsg) {
        Issue issue = jiraService.getIssueByKey(feedbackRequestVo.getCompanyId(), feedbackRequestVo.getResourceId());
        if (issue == null) {
            response.addError("resource", i18n.getText(errorMsg, "issue key"));
        } else if (issue.getProjectId() != null) {
            Long projectId = issue.getProjectId();
            //check that the issue's project is allowed by the CF settings
            Optional<Setting> cfEnabled = settingService.findByKey(feedbackRequestVo.getCompanyId(), SettingsEnum.DEFAULT_CF_ENABLED.getSetting());
            // The default is on only when the setting exists and its value is exactly "true"; a
            // missing setting means off.
            Boolean isCFEnabled = cfEnabled.isPresent() ? cfEnabled.get().getValue().equals("true") : Boolean.FALSE;
            Optional<Setting> cfSetting = settingService.findByKey(feedbackRequestVo.getCompanyId(), SettingsEnum.CF_ENABLED_EXCEPTIONS.getSetting());
            String settingJsonStr = cfSetting.isPresent() ? cfSetting.get().getValue() : null;
            // Access is decided by CommonUtils from the project id, the JSON exception list (null
            // if no such setting exists) and the default flag.
            boolean hasAccess = CommonUtils.isProjectSettingAccess(projectId, settingJsonStr, isCFEnabled, logger);
            if (!hasAccess) {
                response.addError("resource", i18n.getText("com.lantetia.apps.feedback.validation.issue"));
            }
        }
    }

    private void validateObjective(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response, String errorMsg) {
        // NumberUtils.toLong turns a non-numeric resource id into 0, and 0 is then looked up like
        // any other id.
        Optional<Objective> obj = objectiveService.findByObjectiveId(feedbackRequestVo.getCompanyId(), NumberUtils.toLong(feedbackRequestVo.getResourceId()), new ObjectiveConverterConfig());
        if (!obj.isPresent()) {
            response.addError("resource", i18n.getText(errorMsg, "objective"));
        } else if (Boolean.TRUE.equals(obj.get().getIsArchived())) {
            response.addError("resource", i18n.getText(RESOURCE_ARCHIVED_ERROR, "objective"));
        }
    }

    /**
     * A missing key result is an error. A key result with no objective, or whose objective is not
     * found, is accepted; only an archived parent objective rejects it.
     */
    private void validateKeyResult(FeedbackRequestVo feedbackRequestVo, ServiceResponse<FeedbackRequest> response, String errorMsg) {
        Optional<KeyResult> keyResult = krService.findById(feedbackRequestVo.getCompanyId(), NumberUtils.toLong(feedbackRequestVo.getResourceId()));
        if (!keyResult.isPresent()) {
            response.addError("resource", i18n.getText(errorMsg, "key result"));
        } else if (keyResult.get().getObjective() != null) {
            Optional<Objective> obj = objectiveService.findByObjectiveId(feedbackRequestVo.getCompanyId(), keyResult.get().getObjective().getId(), new ObjectiveConverterConfig());
            if (obj.isPresent() && Boolean.TRUE.equals(obj.get().getIsArchived())) {
                response.addError("resource", i18n.getText(RESOURCE_ARCHIVED_ERROR, "key result"));
            }
        }
    }

    @Override
    public Long countRequests(Long companyId, User loggedInUser) {
        // Users without general access get 0. Otherwise the count covers the whole company and is
        // not narrowed to the user.
        if (!loggedInUser.hasAccess()) {
            return 0L;
        }
        return dao.countRequests(companyId);
    }

    /**
     * Delegates straight to the DAO, with no permission check here.
     */
    @Override
    public List<FeedbackRequest> findByIds(Long companyId, List<Long> ids, FeedbackRequestConverterConfig feedbackRequestConverterConfig) {
        return dao.findByIds(companyId, ids, feedbackRequestConverterConfig);
    }

    /**
     * Delegates to the DAO, which receives the caller's results object along with the paging and
     * offset values.
     */
    @Override
    public TodoSearchResults getFeedbackTodos(Long companyId, Pageable pageable, FeedbackFilter filter, int offset,
            TodoSearchResults results) {
        return dao.getFeedbackTodos(companyId, pageable, filter, offset, results);
    }

    /**
     * Builds the top-requesters report for a date range chosen by filterType. It requires the
     * "any" level feedback permission, and on failure the response holds only errors.
     */
    @Override
    public ServiceResponse<List<Map<String, Object>>> getRequestCreatedTopUsers(Long companyId, User loggedInUser, Integer filterType) {
        ServiceResponse<List<Map<String, Object>>> topRequesterResponse = ServiceResponse.createInstance();
        //requires the "any" level feedback permission
        FeedbackUtil.checkFeedbackAnyPermission(topRequesterResponse, loggedInUser);
        if (topRequesterResponse.hasAnyErrors()) {
            return topRequesterResponse;
        }
        // The date filter comes from filterType; the start and end are then adjusted by
        // FeedbackUtil for the all-time case.
        FeedbackFilter filter = FeedbackUtil.buildDateFilter(loggedInUser, filterType).build();
        Date start = FeedbackUtil.getAllTimeStartDate(companyId, loggedInUser, filter.getStartDate(), filterType);
        Date end = FeedbackUtil.getAllTimeEndDate(filter.getEndDate(), filterType);
        Map<Integer, List<FeedbackUserVo>> requestsData = new HashMap<>();
        boolean fetchUsers = true;
        // Fetches 10 users per page, starting from page 0.
        Pageable req = PageRequest.of(0, 10);
        // The loop ends only when populateTopUsers returns false. nextOrLastPageable stays on the
        // last page once no further page exists, so the stop condition depends entirely on that
        // return value.
        while (fetchUsers) {
            Page<FeedbackUserVo> users = dao.getRequestCreatedTopUsers(companyId, start, end, req);
            fetchUsers = FeedbackUtil.populateTopUsers(requestsData, users);
            req = users.nextOrLastPageable();
        }
        // The grouped users collected across every page fetched are formatted into the list of
        // maps returned to the caller.
        List<Map<String, Object>> result = FeedbackUtil.formatTopUsersResult(requestsData);
        topRequesterResponse.setInstance(result);
        return topRequesterResponse;
    }

}
