/*
 * Lists, creates, edits and deletes comments on feedback entries, with permission tied to whether
 * the caller may view the parent feedback. Create, update and delete first run
 * validateCommentPermission, which adds errors to a ServiceResponse instead of throwing, and
 * return early when any error is present. Create and update then reject blank comment text before
 * writing through the DAO and publish an activity record through Spring's
 * ApplicationEventPublisher. Each successful mutation ends in sendCommentNotifications, which
 * picks recipients and publishes a FeedbackCommentEvent through EventPublisherService. findAll
 * attaches the author and per-viewer edit/delete flags to each comment it returns.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.FeedbackCommentConverterConfig;
import com.lantetia.apps.converter.config.FeedbackConverterConfig;
import com.lantetia.apps.converter.config.FeedbackTagConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.event.ActivityEvent;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.event.feedback.FeedbackCommentEvent;
import com.lantetia.apps.persistence.dao.feedback.FeedbackCommentDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.service.FeedbackCommentService;
import com.lantetia.apps.service.FeedbackService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.FeedbackPermission;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityVo;
import com.lantetia.apps.vo.feedback.FeedbackCommentVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FeedbackCommentServiceImpl implements FeedbackCommentService {

    private final FeedbackCommentDao<FeedbackComment> dao;
    private final I18n i18n;
    private final UserService userService;
    /**
     * Carries comment notification events; activity records go through apEventPublisher instead.
     */
    private EventPublisherService eventPublisher;
    private final ApplicationEventPublisher apEventPublisher;
    private final FeedbackService feedbackService;

    @Inject
    public FeedbackCommentServiceImpl(FeedbackCommentDao<FeedbackComment> dao, UserService userService, I18n i18n,
                                      EventPublisherService eventPublisher, ApplicationEventPublisher apEventPublisher,
                                      FeedbackService feedbackService) {
        this.dao = dao;
        this.userService = userService;
        this.i18n = i18n;
        this.eventPublisher = eventPublisher;
        this.apEventPublisher = apEventPublisher;
        this.feedbackService = feedbackService;
    }

    @Override
    @Transactional
    public Page<FeedbackComment> findAll(final Long companyId, final User loggedInUser, final Long feedbackId,
                                         final Pageable pageable) {
        // The converter configs choose which related data is loaded with the feedback: creator,
        // shared users, shared teams and receiver, the relations
        // FeedbackPermission.hasViewFeedbackAccess is then given.
        FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
        feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());

        feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());

        feedbackConverterConfig.setReceiverConverterConfig(new UserConverterConfig(new UserConverterConfig()));

        Page<FeedbackComment> comments;
        Optional<Feedback> feedbackOpt = feedbackService.findById(companyId, feedbackId, feedbackConverterConfig);
        // A missing feedback and a feedback the user may not view both give an empty page rather
        // than an error, so callers cannot tell the two apart.
        if (feedbackOpt.isPresent() && FeedbackPermission.hasViewFeedbackAccess(feedbackOpt.get(), loggedInUser)) {
            comments = dao.findAll(companyId, feedbackId, pageable, new FeedbackCommentConverterConfig());
            if (comments.hasContent()) {
                for (FeedbackComment feedbackComment : comments) {
                    // The author is looked up by the comment's createdBy account id, one lookup
                    // per comment on the page. If no user is found, the comment gets no user and
                    // its access flags are not set here.
                    User user = userService.findByAccountId(companyId, feedbackComment.getCreatedBy(),
                        new UserConverterConfig());
                    if (user != null) {
                        feedbackComment.setUser(user);
                        // Edit and delete rights are always equal: only the author gets them, and
                        // never on a system-event comment. For example, a viewer with id 7 gets
                        // true for a non-system comment by user 7, and false if that comment is a
                        // system event.
                        boolean hasEditDeleteAccess = user.getId().equals(loggedInUser.getId()) &&
                            !feedbackComment.getIsSystemEvent();
                        feedbackComment.setHasEditAccess(hasEditDeleteAccess);
                        feedbackComment.setHasDeleteAccess(hasEditDeleteAccess);
                    }
                }
            }
        } else {
            // A total of 0 paired with the caller's pageable keeps the paging metadata consistent
            // for an empty result.
            comments = new PageImpl<>(Collections.emptyList(), pageable, 0);
        }
        return comments;
    }

    @Override
    @Transactional
    public ServiceResponse<FeedbackComment> create(final Long companyId, final User loggedInUser,
                                                   final FeedbackCommentVo vo) {
        ServiceResponse<FeedbackComment> response = ServiceResponse.createInstance();
        // A null commentId selects the create check, which only requires view access to the
        // feedback.
        validateCommentPermission(companyId, loggedInUser, vo.getFeedback().getId(), null, response, false);
        if (response.hasAnyErrors()) {
            return response;
        }
        // The blank-text check runs only after permission passes, so an unauthorised caller sees
        // only the permission error.
        validateFormAndPopulate(vo, response);
        FeedbackComment comment;
        if (!response.hasAnyErrors()) {
            // The feedback is loaded with creator, receiver, tag, labels and shared users because
            // sendCommentNotifications reads each of these from comment.getFeedback().
            FeedbackCommentConverterConfig feedbackCommentConverterConfig = new FeedbackCommentConverterConfig();
            FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
            feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
            feedbackConverterConfig.setReceiverConverterConfig(new UserConverterConfig());
            feedbackConverterConfig.setFeedbackTagConverterConfig(new FeedbackTagConverterConfig());
            feedbackConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
            feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
            feedbackCommentConverterConfig.setFeedbackConverterConfig(feedbackConverterConfig);
            comment = dao.create(companyId, vo, feedbackCommentConverterConfig);
            response.setInstance(comment);
            // The activity names the feedback as the entity and the new comment's id as the
            // detail.
            ActivityVo activityVo = new ActivityVo(companyId,
                                                   loggedInUser.getId(),
                                                   vo.getFeedbackId(),
                                                   EntityTypeEnum.FEEDBACK.getType(),
                                                   comment.getId(),
                                                   ActivityTypeEnum.ADD_COMMENT.getType());
            ActivityEvent activityEvent = new ActivityEvent(activityVo);
            apEventPublisher.publishEvent(activityEvent);
            //send notification triggered by FEEDBACK_COMMENT_ADDED event
            sendCommentNotifications(loggedInUser, comment, EventEnum.FEEDBACK_COMMENT_ADDED.getId());
        }
        return response;
    }

    /**
     * validateCommentPermission.
     *
     * @param companyId  companyId
     * @param loggedInUser  loggedInUser
     * @param feedbackId  feedbackId
     * @param commentId  commentId
     * @param response  response
     * @param isDelete isDelete
     */
    private void validateCommentPermission(final Long companyId,
                                           final User loggedInUser,
                                           final Long feedbackId,
                                           final Long commentId,
                                           final ServiceResponse<?> response,
                                           final boolean isDelete) {
        // Works in two modes. With commentId null, it only requires view access to the feedback.
        // With a commentId, the comment must also exist, belong to feedbackId, not be a system
        // event and have been created by the user's account. It stops at the first failed lookup.
        // isDelete only chooses between delete and edit wording for the error.
        FeedbackComment comment = null;
        if (commentId != null) {
            FeedbackCommentConverterConfig commentConverterConfig = new FeedbackCommentConverterConfig();
            commentConverterConfig.setFeedbackConverterConfig(new FeedbackConverterConfig());
            Optional<FeedbackComment> dbCommentOpt = dao.findById(companyId, commentId, commentConverterConfig);
            if (!dbCommentOpt.isPresent()) {
                response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.comment.invalid"));
                return;
            }
            comment = dbCommentOpt.get();
            // The given feedback must be the comment's own feedback.
            if (comment.getFeedback() == null || !comment.getFeedback().getId().equals(feedbackId)) {
                response.addErrorMessage(i18n.getText(isDelete ?
                    "com.lantetia.apps.feedback.comment.delete.permission.error" :
                    "com.lantetia.apps.feedback.comment.edit.permission.error"));
                return;
            }
        }

        FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
        feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
        UserConverterConfig reciever = new UserConverterConfig();

        reciever.setManagerConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setReceiverConverterConfig(reciever);

        // Missing feedback is reported before any access check, so hasViewFeedbackAccess always
        // receives a loaded feedback.
        Optional<Feedback> feedbackOpt = feedbackService.findById(companyId, feedbackId, feedbackConverterConfig);
        if (!feedbackOpt.isPresent()) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.service.feedback.invalid"));
            return;
        }
        final boolean hasAccess = FeedbackPermission.hasViewFeedbackAccess(feedbackOpt.get(), loggedInUser);

        // Ownership is checked by comparing the user's account id with the comment's createdBy.
        // Example: a comment created by account A is editable by the user with account A if they
        // can view the feedback. If the comment is a system event, the same user gets the edit or
        // delete error.
        if (comment == null) {
            if (!hasAccess) {
                response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.comment.create.permission.error"));
            }
        } else if (!hasAccess || Boolean.TRUE.equals(comment.getIsSystemEvent()) ||
            !loggedInUser.getAccountId().equals(comment.getCreatedBy())) {
            String err = isDelete ? "com.lantetia.apps.feedback.comment.delete.permission.error" :
                "com.lantetia.apps.feedback.comment.edit.permission.error";
            response.addErrorMessage(i18n.getText(err));
        }
    }

    @Override
    @Transactional
    public ServiceResponse<FeedbackComment> update(final Long companyId, final User loggedInUser,
                                                   final FeedbackCommentVo vo) {
        ServiceResponse<FeedbackComment> response = ServiceResponse.createInstance();
        // The feedback id comes from the submitted vo and must match the comment's own
        // feedback.
        validateCommentPermission(companyId, loggedInUser, vo.getFeedback().getId(), vo.getId(), response, false);
        if (response.hasAnyErrors()) {
            return response;
        }
        // The stored row is read again so that the vo passed to dao.update carries the stored
        // created time and createdBy, not the submitted ones.
        Optional<FeedbackComment> dbComment = dao.findById(companyId, vo.getId(),
                                                           new FeedbackCommentConverterConfig());
        if (dbComment.isPresent()) {
            vo.setCreated(dbComment.get().getCreated());
            vo.setCreatedBy(dbComment.get().getCreatedBy());
        }
        // Text validation runs after those values are copied, so a blank comment still returns an
        // error without writing.
        validateFormAndPopulate(vo, response);
        FeedbackComment comment;
        if (!response.hasAnyErrors()) {
            FeedbackCommentConverterConfig feedbackCommentConverterConfig = new FeedbackCommentConverterConfig();
            FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
            feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
            feedbackConverterConfig.setReceiverConverterConfig(new UserConverterConfig());
            feedbackConverterConfig.setFeedbackTagConverterConfig(new FeedbackTagConverterConfig());
            feedbackConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
            feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
            feedbackCommentConverterConfig.setFeedbackConverterConfig(feedbackConverterConfig);
            comment = dao.update(companyId, vo, feedbackCommentConverterConfig);
            response.setInstance(comment);
            // Here the company id is taken from the logged-in user, while create passes the
            // companyId argument.
            ActivityVo activityVo = new ActivityVo(loggedInUser.getCompanyId(),
                                                   loggedInUser.getId(),
                                                   vo.getFeedbackId(),
                                                   EntityTypeEnum.FEEDBACK.getType(),
                                                   comment.getId(),
                                                   ActivityTypeEnum.UPDATE_COMMENT.getType());
            ActivityEvent activityEvent = new ActivityEvent(activityVo);
            apEventPublisher.publishEvent(activityEvent);
            //send notification triggered by FEEDBACK_COMMENT_UPDATE event
            sendCommentNotifications(loggedInUser, comment, EventEnum.FEEDBACK_COMMENT_UPDATE.getId());
        }
        return response;
    }

    /**
     * sendCommentNotifications
     *
     * @param user {@link User}
     * @param comment {@link FeedbackComment}
     * @param id {@link Long}
     */
    private void sendCommentNotifications(final User user, final FeedbackComment comment, final Long id) {
        // Recipients depend on visibility. SHARED_WITH_ALL adds the receiver unless the acting
        // user is the receiver. SHARED_WITH_SELECTED adds every shared user except the acting
        // user. Any other visibility adds no one at this step. In every case, users tagged in the
        // comment text are added afterwards.
        Set<User> users = new HashSet<>();
        Feedback feedback = comment.getFeedback();
        // Tagged user ids are extracted from the comment text by CommonUtils and resolved to users
        // in one query.
        List<Long> taggedUsers = CommonUtils.getTaggedUsers(comment.getComment());
        //get comment tagged users
        List<User> taggedU = new ArrayList<>();
        if (!taggedUsers.isEmpty()) {
            final UserFilter userFilter = UserFilter.init().ids(new ArrayList<>(taggedUsers)).build();
            // A single page of size Integer.MAX_VALUE returns all matching tagged users in one
            // call.
            final Pageable page = PageRequest.of(0, Integer.MAX_VALUE);
            taggedU = userService.findAll(user.getCompanyId(), userFilter, page, null).getContent();
        }
        if (feedback.getVisibility().equals(Feedback.SHARED_WITH_ALL) &&
            !feedback.getReceiver().getId().equals(user.getId())) {
            //for public feedback, add receiver as a notification recipient
            users.add(feedback.getReceiver());
        } else if (feedback.getVisibility().equals(Feedback.SHARED_WITH_SELECTED) &&
            feedback.getSharedUsers() != null) {
            //for private feedback, add all shared users as notification recipients
            for (User u : feedback.getSharedUsers()) {
                // Shared users are added as UserVo copies, while the receiver and tagged users are
                // added as returned.
                UserVo userVo = UserVo.populate(u);
                if (!u.getId().equals(user.getId())) {
                    users.add(userVo);
                }
            }
        }
        //for public/private feedback, add all tagged users as notification recipients
        users.addAll(taggedU);
        // The event carries new value objects with only the listed feedback fields copied, not the
        // loaded entity.
        FeedbackVo f = new FeedbackVo();
        f.setMessage(feedback.getMessage());
        f.setResourceId(feedback.getResourceId());
        f.setResourceType(feedback.getResourceType());
        f.setVisibility(feedback.getVisibility());
        f.setCreator(UserVo.populate(feedback.getCreator()));
        f.setReceiver(UserVo.populate(feedback.getReceiver()));
        f.setModifiedBy(feedback.getModifiedBy());
        f.setTag(feedback.getTag());
        f.setLabels(feedback.getLabels());
        FeedbackCommentVo c = new FeedbackCommentVo();
        c.setComment(comment.getComment());
        c.setCreatedBy(comment.getCreatedBy());
        // modifiedBy is the acting user's account id, while createdBy keeps the original author.
        // On update or delete, the event therefore shows both who wrote the comment and who acted.
        c.setModifiedBy(user.getAccountId());
        //send notification to all selected recipients
        if (CollectionUtils.isNotEmpty(users)) {
            // id is the EventEnum id that tells listeners whether the comment was added, updated
            // or deleted.
            FeedbackCommentEvent event = new FeedbackCommentEvent(f, c, user.getId(), id,
                    user.getCompanyId(), users);
            eventPublisher.publishEvent(event);
        }
    }

    /**
     * validateFormAndPopulate checks that the comment text is not blank
     *
     * @param commentVo {@link FeedbackCommentVo}
     * @param response  {@link ServiceResponse}
     */
    private void validateFormAndPopulate(final FeedbackCommentVo commentVo,
                                         final ServiceResponse<FeedbackComment> response) {
        // The error is keyed to the "comment" field. A null result from checkIsEditorInputBlank is
        // treated as not blank because only Boolean.TRUE fails.
        Boolean isBlank = CommonUtils.checkIsEditorInputBlank(commentVo.getComment());
        if (Boolean.TRUE.equals(isBlank)) {
            response.addError("comment", i18n.getText("com.lantetia.apps.core.field.is.required"));
        }
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(final Long companyId, final User loggedInUser, final Long feedbackId,
                                           final Long id) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // isDelete is true, so failures use the delete wording.
        validateCommentPermission(companyId, loggedInUser, feedbackId, id, response, true);
        if (response.hasAnyErrors()) {
            return response;
        }
        FeedbackCommentConverterConfig feedbackCommentConverterConfig = new FeedbackCommentConverterConfig();
        FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
        feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setReceiverConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setFeedbackTagConverterConfig(new FeedbackTagConverterConfig());
        feedbackConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
        feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        feedbackCommentConverterConfig.setFeedbackConverterConfig(feedbackConverterConfig);
        // The comment is read with its full feedback before deletion, because
        // sendCommentNotifications needs that data after the row is removed.
        Optional<FeedbackComment> commentOpt = dao.findById(companyId, id, feedbackCommentConverterConfig);
        FeedbackComment comment = commentOpt.get();
        dao.delete(companyId, id);
        //send notification triggered by FEEDBACK_COMMENT_DELETED event
        sendCommentNotifications(loggedInUser, comment, EventEnum.FEEDBACK_COMMENT_DELETED.getId());
        // Success is reported as TRUE. Failures return earlier with errors and no instance set.
        response.setInstance(Boolean.TRUE);
        return response;
    }
}
