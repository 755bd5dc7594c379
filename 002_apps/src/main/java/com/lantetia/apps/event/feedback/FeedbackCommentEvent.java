/*
 * Spring application event for a new comment on a feedback item, with the comment itself as the
 * event source and the parent feedback kept beside it. buildNotification looks up the actor, the
 * comment author and that author's Jira record through beans taken from BeanCreator. It renders
 * the feedback message and the comment to HTML and fills a template data map. When the feedback
 * has a resource id, buildDataMap first adds that resource's key, title, URL and type label. The
 * result is one Notification with a single cc participant group holding the users passed in.
 */
package com.lantetia.apps.event.feedback;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEvent;

public class FeedbackCommentEvent extends ApplicationEvent {
	private static final long serialVersionUID = 7445615554039973835L;
	private final Long actorId;
	private final Long eventId;
	private final Long companyId;
	/**
	 * The same object is handed to super as the event source, so this field and getSource refer to
	 * one comment.
	 */
	private final FeedbackComment comment;
	private final Set<User> users;
	/**
	 * The parent feedback is kept in its own field because the event source slot holds the
	 * comment, not the feedback.
	 */
	private final Feedback feedback;
	/**
	 * These are the data map keys that buildDataMap writes. FeedbackEvent.getDataMap writes the
	 * same four names as literals, so a template can read either event's map the same way.
	 */
	private static final String RESOURCE_KEY = "resourceKey";
	private static final String RESOURCE_TITLE = "resourceTitle";
	private static final String FB_RESOURCE_URL = "fbResourceUrl";
	private static final String RESOURCE_TYPE_BODY = "resourceTypeBody";

	public FeedbackCommentEvent(Feedback source, FeedbackComment comment, Long actorId, Long eventId, Long companyId,
			Set<User> users) {
		super(comment);
		this.actorId = actorId;
		this.eventId = eventId;
		this.companyId = companyId;
		this.comment = comment;
		this.users = users;
		this.feedback = source;
	}

	@Override
	public final FeedbackComment getSource() {
		// The cast holds because the constructor passes the comment to super.
		return (FeedbackComment) super.getSource();
	}

	public final Long getActorId() {
		return actorId;
	}

	public final Long getEventId() {
		return eventId;
	}

	public final Long getCompanyId() {
		return companyId;
	}

	public final Set<User> getUsers() {
		return users;
	}

	public final Feedback getFeedback() {
		return feedback;
	}

	public Notification buildNotification() {
		Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
		Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getActorId());
		JiraService jiraService = BeanCreator.getBean(JiraService.class);
		// When the actor id matches no user in the company, the system user becomes the sender, so
		// the notification always has one.
		UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
		FeedbackComment source = (FeedbackComment) super.getSource();
		User modifiedByUser = BeanCreator.getUserService().findByAccountId(getCompanyId(), source.getModifiedBy());
		// The comment's modifiedBy account id picks the comment author, and the feedback creator
		// stands in only when no user matches it. This user drives the avatar lookup and the
		// commentCreator entries.
		User creator = modifiedByUser != null ? modifiedByUser : feedback.getCreator();
		List<User> usersList = new ArrayList<>();
		AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
		String formattedMsg = adfService.renderToHtml(feedback.getMessage());
		String formattedComment = adfService.renderToHtml(source.getComment());
		Map<String, Object> dataMap = new HashMap<>();
		// The avatar entry is added only when the Jira record carries avatar URLs; the 32-size URL
		// is used.
		User jiraUser = jiraService.getUser(getCompanyId(), creator.getAccountId(), false);
		if (jiraUser.getAvatarUrls() != null) {
			dataMap.put("avatarUrl", jiraUser.getAvatarUrls().getSize32());
		}
		Feedback sourceFeedback = getFeedback();
		String baseUrl = routeHelper.getBaseUrl(companyId);
		// Resource entries are attempted only for a non-blank resource id. isResource below
		// applies the same test, so it is true whenever buildDataMap ran, even if its lookup found
		// nothing and added no keys.
		if (StringUtils.isNotBlank(sourceFeedback.getResourceId())) {
			buildDataMap(companyId, dataMap, routeHelper, sourceFeedback, jiraService, baseUrl);
		}

		dataMap.put("baseUrl", baseUrl);
		dataMap.put("isResource", StringUtils.isNotBlank(sourceFeedback.getResourceId()));
		dataMap.put("hasLabel", !sourceFeedback.getLabels().isEmpty());
		dataMap.put("feedback", sourceFeedback);
		// "creator" here is the feedback creator's name, and "creatorId" is the same user's id; the
		// comment author is under "commentCreator".
		dataMap.put("creator", sourceFeedback.getCreator().getDisplayName());
		dataMap.put("creatorId", sourceFeedback.getCreator().getId());
		dataMap.put("receiverId", sourceFeedback.getReceiver().getId());
		dataMap.put("receiver", sourceFeedback.getReceiver().getDisplayName());
		dataMap.put("tagName", sourceFeedback.getTag().getName());
		dataMap.put("tagColor", sourceFeedback.getTag().getColorCode());
		dataMap.put("message", formattedMsg);
		// Label names are joined with a comma and a space, so labels "a" and "b" give "a, b". No
		// labels give an empty string, and hasLabel is then false.
		dataMap.put("labels",
				sourceFeedback.getLabels().stream().map(Label::getName).collect(Collectors.joining(", ")));
		dataMap.put("commentCreator", creator.getDisplayName());
		dataMap.put("commentCreatorId", creator.getId());
		dataMap.put("comment", formattedComment);
		ParticipantUsers participantUsers = new ParticipantUsers();
		// Comment notifications use the cc behaviour, while FeedbackEvent uses to.
		participantUsers.setBehaviour("cc");
		participantUsers.setParticipantType(ParticipantTypeEnum.SHARED_USER.getType());

		if (usersList != null) {
			// Each user's email is overwritten from its Jira record. A user without an account id,
			// or with no Jira record returned, gets a null email. This mutates the User objects in
			// the set the event was built with.
			for (User u : getUsers()) {
				User actor = StringUtils.isNotBlank(u.getAccountId())
						? jiraService.getUser(u.getCompanyId(), u.getAccountId(), false)
						: null;
				u.setEmail(actor != null ? actor.getEmail() : null);
				participantUsers.addUser(u);
			}
		}

		participantUsersSet.add(participantUsers);
		return new Notification(participantUsersSet, user, eventId, companyId, dataMap);
	}

	/**
	 * Writes the linked resource's key, title, URL and type label into dataMap, chosen by the
	 * feedback's resource type. An unmatched type, or a lookup that finds nothing, leaves the map
	 * unchanged. For objectives and key results the resource id must parse as a long, or
	 * Long.valueOf throws NumberFormatException.
	 */
	private void buildDataMap(Long companyId, Map<String, Object> dataMap, RouteHelper routeHelper, Feedback sourceFeedback, JiraService jiraService, String baseUrl) {
		I18n i18n = BeanCreator.getBean(I18n.class);
		String route = routeHelper.getRouteWithoutContext(companyId);
		if (ResourceTypes.ISSUE.name().equals(sourceFeedback.getResourceType())) {
	
			Issue issue = jiraService.getIssueByKey(companyId, sourceFeedback.getResourceId());
	
			if (issue != null) {
	
				// The issue link is built from the base URL, so issue key PRJ-5 gives baseUrl +
				// "/browse/PRJ-5".
				String resourceUrl = baseUrl + "/browse/" + issue.getKey();
				dataMap.put(RESOURCE_KEY, issue.getKey());
				dataMap.put(RESOURCE_TITLE, issue.getSummary());
				dataMap.put(FB_RESOURCE_URL, resourceUrl);
				dataMap.put(RESOURCE_TYPE_BODY, i18n.getLocaleText("com.lantetia.apps.jira.issue.text", ""));
				}
				
		} else if (ResourceTypes.OBJECTIVE.name().equals(sourceFeedback.getResourceType())) {
			ObjectiveService objectiveService = BeanCreator.getBean(ObjectiveService.class);
			Optional<Objective> obj = objectiveService.findByObjectiveId(getCompanyId(),
					Long.valueOf(sourceFeedback.getResourceId()), new ObjectiveConverterConfig());
			if (obj.isPresent()) {
				// For serial number 12 the key becomes "OBJ-12". The URL joins the context-free
				// route, the okrPageUrl page path and the query part that getOkrResourceUrl builds
				// from the objective id parameter.
				String okrUrl = routeHelper.getOkrResourceUrl(obj.get().getSrNo(), "ac.objectiveid=", "OBJ-");
				String resourceUrl = route + routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
				dataMap.put(RESOURCE_KEY, "OBJ-" + obj.get().getSrNo());
				dataMap.put(RESOURCE_TITLE, obj.get().getTitle());
				dataMap.put(FB_RESOURCE_URL, resourceUrl);
				dataMap.put(RESOURCE_TYPE_BODY, i18n.getLocaleText("com.lantetia.apps.okr.objective",""));
			}
		} else if (ResourceTypes.KEY_RESULT.name().equals(sourceFeedback.getResourceType())) {
			KeyResultService krService = BeanCreator.getBean(KeyResultService.class);
			Optional<KeyResult> obj = krService.findById(getCompanyId(),
					Long.valueOf(sourceFeedback.getResourceId()));
			
			if (obj.isPresent()) {
				// This mirrors the objective branch with the key result parameter and the "KR-"
				// prefix, so serial number 3 gives key "KR-3".
				String okrUrl = routeHelper.getOkrResourceUrl(obj.get().getSrNo(), "ac.keyresultid=", "KR-");
				String resourceUrl = route + routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
				dataMap.put(RESOURCE_KEY, "KR-" + obj.get().getSrNo());
				dataMap.put(RESOURCE_TITLE, obj.get().getTitle());
				dataMap.put(FB_RESOURCE_URL, resourceUrl);
				dataMap.put(RESOURCE_TYPE_BODY, i18n.getLocaleText("com.lantetia.apps.okr.kr", ""));
			}
		}
	}

}
