/*
 * Turns stored objective comments into a CommentBaseBean. getObjectiveComments keeps comments
 * without a key result, and getKrComments keeps those on a to-do or metric key result. Both drop
 * any comment the logged-in user fails canView on, convert the rest with build and copy Jira's
 * date formats into the result. build renders the message with the ADF service, resolves the
 * creator into a short UserBean and maps the event id to a translated label.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveCommentEventEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBeanBuilder;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.util.BeanCreator;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CommentBeanBuilder {
	
	private final I18n i18n;
	
	private final UserBeanBuilder userBeanBuilder;

	private final UserManager userManager;
	
	public CommentBeanBuilder(I18n i18n, UserBeanBuilder userBeanBuilder, UserManager userManager) {
		this.i18n = i18n;
		this.userBeanBuilder = userBeanBuilder;
		this.userManager = userManager;
	}
	
	public CommentBaseBean getObjectiveComments(List<ObjectiveComment> objComments, User loggedIn) {

		List<CommentBean> comments = new ArrayList<CommentBean>();

		for (ObjectiveComment comment : objComments) {
			// Input order is kept, and an empty input list gives an empty but non-null comment
			// list.
			if (comment.getKeyResult() == null && canView(loggedIn, comment)) {
				CommentBean c = build(comment);
				comments.add(c);
			}
		}
		CommentBaseBean baseBean = new CommentBaseBean();
		
		// Both formats are read again on every call, so a changed Jira setting shows up in the
		// next response.
		String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_COMPLETE);
		String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_DMY);

		baseBean.setDateTimeFormat(dateTimeFormat);
		baseBean.setDateFormat(dateFormat);
		baseBean.setComments(comments);

		return baseBean;
	}

	public CommentBaseBean getKrComments(List<ObjectiveComment> objComments, User loggedIn) {

		List<CommentBean> comments = new ArrayList<CommentBean>();
		for (ObjectiveComment comment : objComments) {
			// Short-circuit evaluation means getKrType is only read when a key result exists, but
			// it must then be non-null or equals throws. Key result types other than to-do and
			// metric are left out.
			if (comment.getKeyResult() != null && (comment.getKrType().equals(KeyResultsEnum.TO_DO.getSelection()) || comment.getKrType().equals(KeyResultsEnum.METRIC.getSelection()))
					&& canView(loggedIn, comment)) {
				
				CommentBean c = build(comment);
				
				comments.add(c);
			}
		}

		CommentBaseBean baseBean = new CommentBaseBean();
			
		String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_COMPLETE);
		String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString(APKeys.JIRA_LF_DATE_DMY);

		baseBean.setDateTimeFormat(dateTimeFormat);
		baseBean.setDateFormat(dateFormat);
		baseBean.setComments(comments);
		
		return baseBean;
	}

	private CommentBean build(ObjectiveComment comment) {
		CommentBean c = new CommentBean();
		c.setId(comment.getId());

		String message = comment.getComment();
		// The render service is looked up through BeanCreator on each build rather than injected.
		// jsonToText replaces the stored message before it is set on the bean.
		AdfRenderService adfRenderService = BeanCreator.getBean(AdfRenderService.class);
		message = adfRenderService.jsonToText(message);
		c.setMessage(message);

		// If no Jira user has this key, user is null and the raw createdBy value is passed on, so
		// findJiraUser still gets a key.
		ApplicationUser user = userManager.getUserByKey(comment.getCreatedBy());
		User creatorDetails = userBeanBuilder.findJiraUser(user, user != null ? user.getKey() : comment.getCreatedBy());
		UserBean createdByUser = userBeanBuilder.buildShort(comment.getCreatedBy(), creatorDetails);
		c.setCreator(createdByUser);

		c.setCreated(comment.getCreated());

		c.setModified(comment.getModified());

		// getEvent must not be null here. An event id other than DEFAULT, PUNCH_IN or
		// UPDATE_CONF_STATUS leaves eventType unset.
		if (comment.getEvent().equals(ObjectiveCommentEventEnum.DEFAULT.getId()))
		{
			c.setEventType(i18n.getText("com.lantetia.apps.okr.api.objective.comment.from.details.page"));
		}
		else if (comment.getEvent().equals(ObjectiveCommentEventEnum.PUNCH_IN.getId()))
		{
			c.setEventType(i18n.getText("com.lantetia.apps.okr.api.objective.comment.from.punch.in"));
		}
		else if (comment.getEvent().equals(ObjectiveCommentEventEnum.UPDATE_CONF_STATUS.getId()))
		{
			c.setEventType(i18n.getText("com.lantetia.apps.okr.api.objective.comment.from.confidance.status.update"));
		}
		return c;
	}

	/**
	 * Super admins, the creator and everyone (for comments shared with all users) can view;
	 * otherwise only the users the comment is shared with.
	 */
	public boolean canView(User loggedIn, ObjectiveComment comment) {
		// Boolean.TRUE.equals treats a null isSuperAdmin as false. The creator check compares
		// createdBy with the user's key, but the shared list below is matched by id. For example,
		// a comment shared with users 5 and 9 is visible to user 9 and not to user 7.
		if (!Boolean.TRUE.equals(loggedIn.isSuperAdmin()) && !comment.getCreatedBy().equals(loggedIn.getKey()) && !comment.getSharedWith().equals(SharedWithOptsEnum.ALL_USERS.getId())) {
			boolean canView = false;
						
			// The loop does not stop at a match. The flag only moves from false to true, so
			// duplicate entries in the shared list change nothing.
			for (User sharing : comment.getSharedUsers()) {
				if (sharing.getId().equals(loggedIn.getId()))
						canView = true;
			}
			return canView;
		} else return true;
	}
}
