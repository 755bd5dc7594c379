/*
 * Lists, creates, updates and deletes comments on a feedback item, and each path first checks the
 * caller's view access to that feedback through FeedbackService and FeedbackPermission. The write
 * paths do not throw on problems: validateCommentPermission and then validateFormAndPopulate add
 * errors to a shared ServiceResponse, and each caller stops as soon as hasAnyErrors is true. Only
 * after those checks pass does the DAO write. Create and update then publish an ActivityEvent
 * through Spring's ApplicationEventPublisher, and create, update and delete all call
 * sendCommentNotifications, which may publish a FeedbackCommentEvent through
 * EventPublisherService. Each call builds its own converter configs to choose which related users,
 * teams, tags and labels are loaded with the feedback.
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

    /**
     * Typed to FeedbackComment; this is the only store for comment rows, and it is scoped by
     * companyId on every call.
     */
    private final FeedbackCommentDao<FeedbackComment> dao;

    private final I18n i18n;

    private final UserService userService;
    
    /**
     * Carries FeedbackCommentEvent notifications, while apEventPublisher below carries
     * ActivityEvent records.
     */
    private EventPublisherService eventPublisher;

    private final ApplicationEventPublisher apEventPublisher;
    
    private final FeedbackService feedbackService;
    
    @Inject
    public FeedbackCommentServiceImpl(FeedbackCommentDao<FeedbackComment> dao, UserService userService, I18n i18n, EventPublisherService eventPublisher, ApplicationEventPublisher apEventPublisher,FeedbackService feedbackService) {
        this.dao = dao;
        this.userService = userService;
        this.i18n = i18n;
        this.eventPublisher = eventPublisher;
        this.apEventPublisher = apEventPublisher;
        this.feedbackService =feedbackService;
    }

    @Override
    @Transactional
    public Page<FeedbackComment> findAll(Long companyId, User loggedInUser, Long feedbackId, Pageable pageable) {
        FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
        feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
        feedbackConverterConfig.setReceiverConverterConfig(new UserConverterConfig(new UserConverterConfig()));
        Optional<Feedback> feedbackOpt = feedbackService.findById(companyId, feedbackId, feedbackConverterConfig);
        // An unknown feedback id and a feedback the user may not view both fall through to the
        // empty page at the end, so the caller cannot tell the two cases apart.
        if(feedbackOpt.isPresent() && FeedbackPermission.hasViewFeedbackAccess(feedbackOpt.get(), loggedInUser)) {
            Page<FeedbackComment> comments = dao.findAll(companyId, feedbackId, pageable,new FeedbackCommentConverterConfig());
            if(comments.hasContent()) {
                for(FeedbackComment feedbackComment : comments) {
                    // Each comment's author is resolved from its createdBy account id with a
                    // separate lookup, so a page of 20 comments costs 20 user queries.
                    User user = userService.findByAccountId(companyId, feedbackComment.getCreatedBy(),
                            new UserConverterConfig());
                    if(user!=null) {
                        feedbackComment.setUser(user);
                        // The edit and delete flags are true only for the author's own non-system
                        // comments. If the author lookup returns null, the user and both flags are
                        // left as the DAO produced them.
                        boolean hasEditDeleteAccess =  user.getId().equals(loggedInUser.getId()) && !feedbackComment.getIsSystemEvent();
                        feedbackComment.setHasEditAccess(hasEditDeleteAccess);
                        feedbackComment.setHasDeleteAccess(hasEditDeleteAccess);
                    }
                }
            }
            return comments;
        }
        // Total of 0 gives the caller a page with no rows that still reports the requested page
        // size.
        return new PageImpl<>(Collections.emptyList(),pageable,0);       
    }

    @Override
    @Transactional
    public ServiceResponse<FeedbackComment> create(Long companyId, User loggedInUser, FeedbackCommentVo vo) {
        ServiceResponse<FeedbackComment> response = ServiceResponse.createInstance();
        // A null commentId selects the creation branch of the permission check, which requires
        // only view access to the feedback.
        validateCommentPermission(companyId, loggedInUser,vo.getFeedback().getId(),null,response,false);
        if(response.hasAnyErrors()) {
            return response;
        }
        validateFormAndPopulate(vo,response);
        if(!response.hasAnyErrors()) {
            // The feedback is loaded with its creator, receiver, tag, labels and shared users
            // because sendCommentNotifications reads all of these from comment.getFeedback().
            FeedbackCommentConverterConfig feedbackCommentConverterConfig = new FeedbackCommentConverterConfig();
            FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
            feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
            feedbackConverterConfig.setReceiverConverterConfig(new UserConverterConfig());
            feedbackConverterConfig.setFeedbackTagConverterConfig(new FeedbackTagConverterConfig());
            feedbackConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
            feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
            feedbackCommentConverterConfig.setFeedbackConverterConfig(feedbackConverterConfig);
            FeedbackComment comment = dao.create(companyId, vo,feedbackCommentConverterConfig);
            response.setInstance(comment); 

            // Records an ADD_COMMENT activity against the feedback entity, with the new comment's
            // id as the sub-entity.
            ActivityVo activityVo = new ActivityVo(companyId, loggedInUser.getId(), vo.getFeedbackId(),
                    EntityTypeEnum.FEEDBACK.getType(), comment.getId(), ActivityTypeEnum.ADD_COMMENT.getType());
            ActivityEvent activityEvent = new ActivityEvent(activityVo);
            apEventPublisher.publishEvent(activityEvent);
            sendCommentNotifications(loggedInUser, comment,EventEnum.FEEDBACK_COMMENT_ADDED.getId());
        }    
        return response;
    }

    /**
     * Adds at most one error and returns at the first failure. When commentId is given, the
     * comment must exist, it must belong to feedbackId, and the feedback must exist. With no
     * commentId, only view access is needed. For an existing comment, the caller also needs view
     * access, the comment must not be a system event, and the caller's accountId must equal the
     * comment's createdBy. isDelete only chooses between the delete and edit error messages.
     */
    private void validateCommentPermission(Long companyId, User loggedInUser,Long feedbackId, Long commentId, ServiceResponse<?> response, boolean isDelete) {
        FeedbackComment comment = null;
        if(commentId!=null) {
            FeedbackCommentConverterConfig commentConverterConfig = new FeedbackCommentConverterConfig();
            commentConverterConfig.setFeedbackConverterConfig(new FeedbackConverterConfig());
            Optional<FeedbackComment> dbCommentOpt = dao.findById(companyId, commentId,commentConverterConfig);
            if(!dbCommentOpt.isPresent()){ 
                response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.comment.invalid"));
                return;
            }
            comment = dbCommentOpt.get();
            // The given feedback must be the comment's own feedback.
            if (comment.getFeedback() == null || !comment.getFeedback().getId().equals(feedbackId)) {
                response.addErrorMessage(i18n.getText(isDelete ? "com.lantetia.apps.feedback.comment.delete.permission.error" : "com.lantetia.apps.feedback.comment.edit.permission.error"));
                return;
            }
        }
        FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
        feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
        // The receiver is loaded together with its manager for the FeedbackPermission check.
        UserConverterConfig reciever = new UserConverterConfig();
        reciever.setManagerConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setReceiverConverterConfig(reciever);
        Optional<Feedback> feedbackOpt = feedbackService.findById(companyId,feedbackId,feedbackConverterConfig);
        if(!feedbackOpt.isPresent()) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.service.feedback.invalid"));
            return;
        }
        boolean hasAccess = FeedbackPermission.hasViewFeedbackAccess(feedbackOpt.get(), loggedInUser);
        if (comment == null) {
            //At the time of creation
            if (!hasAccess) {
                response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.comment.create.permission.error"));
            }
        } else {
            //While updating/deleting
            if (!hasAccess || Boolean.TRUE.equals(comment.getIsSystemEvent()) || !loggedInUser.getAccountId().equals(comment.getCreatedBy())) {
                String err = isDelete ? "com.lantetia.apps.feedback.comment.delete.permission.error" : "com.lantetia.apps.feedback.comment.edit.permission.error";
                response.addErrorMessage(i18n.getText(err));
            }
        }
    }

    @Override
    @Transactional
    public ServiceResponse<FeedbackComment> update(Long companyId, User loggedInUser, FeedbackCommentVo vo) {
        ServiceResponse<FeedbackComment> response = ServiceResponse.createInstance();
        validateCommentPermission(companyId, loggedInUser,vo.getFeedback().getId(),vo.getId(),response,false);
        if(response.hasAnyErrors()) {
            return response;
        }
        // The stored created and createdBy values replace whatever the request sent, so an update
        // keeps the original author and creation time.
        Optional<FeedbackComment> dbComment = dao.findById(companyId,vo.getId(), new FeedbackCommentConverterConfig());
        if(dbComment.isPresent()) {
            vo.setCreated(dbComment.get().getCreated());
            vo.setCreatedBy(dbComment.get().getCreatedBy());
        }
        validateFormAndPopulate(vo,response);
        if(!response.hasAnyErrors()) {
            FeedbackCommentConverterConfig feedbackCommentConverterConfig = new FeedbackCommentConverterConfig();
            FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
            feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
            feedbackConverterConfig.setReceiverConverterConfig(new UserConverterConfig());
            feedbackConverterConfig.setFeedbackTagConverterConfig(new FeedbackTagConverterConfig());
            feedbackConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
            feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
            feedbackCommentConverterConfig.setFeedbackConverterConfig(feedbackConverterConfig);
            // The update uses the same converter configuration as create, so the returned comment
            // carries all the feedback data the notification step needs.
            FeedbackComment comment = dao.update(companyId,vo,feedbackCommentConverterConfig);
            response.setInstance(comment);

            ActivityVo activityVo = new ActivityVo(loggedInUser.getCompanyId(), loggedInUser.getId(),
                    vo.getFeedbackId(), EntityTypeEnum.FEEDBACK.getType(), comment.getId(),
                    ActivityTypeEnum.UPDATE_COMMENT.getType());
            ActivityEvent activityEvent = new ActivityEvent(activityVo);
            apEventPublisher.publishEvent(activityEvent);
            sendCommentNotifications(loggedInUser, comment,EventEnum.FEEDBACK_COMMENT_UPDATE.getId());
        }
        return response;
    }

	/**
	 * Collects recipients and publishes one FeedbackCommentEvent; id is the EventEnum id for
	 * added, updated or deleted. For SHARED_WITH_ALL feedback, the receiver is notified unless
	 * they are the actor. For SHARED_WITH_SELECTED, every shared user except the actor is
	 * notified, converted to UserVo. Users mentioned in the comment text are added on top of
	 * these, and the actor is not removed from that group. If the set ends up empty, nothing is
	 * published.
	 */
	private void sendCommentNotifications(User user, FeedbackComment comment, Long id) {
		Set<User> users = new HashSet<>();
		Feedback feedback  = comment.getFeedback();
		List<Long> taggedUsers = CommonUtils.getTaggedUsers(comment.getComment());
		List<User> taggedU = new ArrayList<>();
		if(!taggedUsers.isEmpty()) {
			UserFilter userFilter = UserFilter.init().ids(new ArrayList<>(taggedUsers)).build();
			// A single page of Integer.MAX_VALUE rows fetches every tagged user in one call.
			Pageable page = PageRequest.of(0, Integer.MAX_VALUE);
            taggedU = userService.findAll(user.getCompanyId(), userFilter, page, null).getContent();
		}
		if(feedback.getVisibility().equals(Feedback.SHARED_WITH_ALL) && !feedback.getReceiver().getId().equals(user.getId())) {
			users.add(feedback.getReceiver());
		}else if(feedback.getVisibility().equals(Feedback.SHARED_WITH_SELECTED) && feedback.getSharedUsers()!=null ) {
			for(User u : feedback.getSharedUsers()) {
            	UserVo userVo = UserVo.populate(u);
				if(!u.getId().equals(user.getId())) {
					users.add(userVo);
				}
			}
		}
		users.addAll(taggedU);

		// The event carries detached copies of only the feedback and comment fields needed for the
		// notification, not the loaded entities.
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
		// modifiedBy records the actor's account id, which on update or delete can differ from
		// createdBy.
		c.setModifiedBy(user.getAccountId());

		if(CollectionUtils.isNotEmpty(users)){
			FeedbackCommentEvent event = new FeedbackCommentEvent(f,c,user.getId(),id,user.getCompanyId(),users);
			eventPublisher.publishEvent(event);
		}
    }

    /**
     * The only form rule: a comment that CommonUtils judges blank editor input gets a "required"
     * error under the "comment" field key. A null result from that check counts as not blank.
     */
    private void validateFormAndPopulate(FeedbackCommentVo vo, ServiceResponse<FeedbackComment> response) {
       
    	Boolean isBlank = CommonUtils.checkIsEditorInputBlank(vo.getComment());
    	if (Boolean.TRUE.equals(isBlank)) {
    		response.addError("comment",i18n.getText("com.lantetia.apps.core.field.is.required"));
    	}
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser,Long feedbackId, Long id) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        // The true flag selects the delete error messages and applies the author and system-event
        // rules, exactly as for update.
        validateCommentPermission(companyId, loggedInUser,feedbackId,id,response,true);
        if(response.hasAnyErrors()) {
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
        // The permission check above has already confirmed this comment exists. It is reloaded
        // with full feedback details before the row is removed so the notification can still read
        // them afterwards.
        Optional<FeedbackComment> commentOpt = dao.findById(companyId,id,feedbackCommentConverterConfig);
        FeedbackComment comment = commentOpt.get();
        dao.delete(companyId, id);
        // Delete notifies recipients but, unlike create and update, publishes no ActivityEvent.
        sendCommentNotifications(loggedInUser, comment,EventEnum.FEEDBACK_COMMENT_DELETED.getId());
        response.setInstance(Boolean.TRUE);
        return response;
    }

}
