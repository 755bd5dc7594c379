/*
 * Event for shared feedback, with the Feedback itself as the event source; it produces both an
 * in-app notification and a Slack Block Kit message. buildNotification resolves the actor and
 * caches it in actorUser. It looks up the linked Jira issue, objective or key result and stores it
 * on the feedback as ResourceDetails, then builds the template data map from that feedback. Users
 * other than the actor form one to participant group, which carries the block message from
 * buildSlackBlockMessage. That builder and getSlackMessage read actorUser and the stored resource,
 * so they depend on buildNotification having done those steps first.
 */
package com.lantetia.apps.event.feedback;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.event.SlackMessageEvent;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.service.slack.command.SlackBlockKitBuilder;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.feedback.ResourceDetails;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;
import com.lantetia.apps.vo.slack.Block;
import com.lantetia.apps.vo.slack.BlockMessage;
import com.lantetia.apps.vo.slack.SlackMessage;
import com.lantetia.apps.vo.slack.SlackTeam;
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.util.CollectionUtils;

public class FeedbackEvent extends SlackMessageEvent {
	private static final long serialVersionUID = 7445615554039973835L;
	private final Long actorId;
	private final Long eventId;
	private final Long companyId;
	private final Set<User> users;
	/**
	 * actorUser is null until buildNotification assigns it. The participant loop and
	 * buildSlackBlockMessage compare account ids against it.
	 */
	private User actorUser;

	public FeedbackEvent(Feedback source, Long actorId, Long eventId, Long companyId, Set<User> users) {
		super(source);
		this.actorId = actorId;
		this.eventId = eventId;
		this.companyId = companyId;
		this.users = users;
	}

	@Override
	public final Feedback getSource() {
		return (Feedback) super.getSource();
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

	public Notification buildNotification() {
		Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
		UserService userService = BeanCreator.getUserService();
		ObjectiveService objectiveService = BeanCreator.getBean(ObjectiveService.class);
		KeyResultService krService = BeanCreator.getBean(KeyResultService.class);
		Optional<User> actorOpt = userService.findById(getCompanyId(), getActorId());
		JiraService jiraService = BeanCreator.getBean(JiraService.class);
		I18n i18n = BeanCreator.getBean(I18n.class);
		UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
		// This assignment must come before the participant loop and before buildSlackBlockMessage,
		// because both read actorUser.
		actorUser = user;
		Feedback source = getSource();
		User modifiedByUser = userService.findByAccountId(getCompanyId(), source.getModifiedBy());
		// The user in the feedback's modifiedBy account id wins, and the feedback creator is used
		// only when none matches. This user supplies the avatar and the creator and creatorId data
		// map entries.
		User creator = modifiedByUser != null ? modifiedByUser : source.getCreator();
		AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
		String formattedMsg = adfService.renderToHtml(source.getMessage());
		User jiraUser = jiraService.getUser(getCompanyId(), creator.getAccountId(), false);
		String baseUrl = routeHelper.getBaseUrl(companyId);
		if (StringUtils.isNotBlank(source.getResourceId())) {
			String route = routeHelper.getRouteWithoutContext(companyId);
			// Enum valueOf throws IllegalArgumentException for a type name that matches no
			// constant, and NullPointerException for null. A non-blank resource id therefore needs
			// a valid resource type.
			ResourceTypes type = ResourceTypes.valueOf(source.getResourceType());
			
    	    switch (type) {
				case ISSUE: {
					Optional<Issue> issueOpt = Optional
							.ofNullable(jiraService.getIssueByKey(companyId, source.getResourceId()));
					issueOpt.ifPresent(issue -> {
						String resourceUrl = baseUrl + "/browse/" + issue.getKey();
						ResourceDetails resource = new ResourceDetails();
						// For issues, both the id and the key are the issue key, and the URL is
						// baseUrl + "/browse/" + key.
						resource.addType(ResourceTypes.ISSUE.name())
								.addId(issue.getKey())
								.addKey(issue.getKey())
								.addTitle(issue.getSummary())
								.addUrl(resourceUrl)
								.addResourceTypeBody(i18n.getLocaleText("com.lantetia.apps.jira.issue.text", ""));
						
						// Storing the resource on the feedback lets getDataMap and getSlackMessage
						// see it later. When a lookup returns nothing, the feedback keeps whatever
						// resource it already had.
						source.setResource(resource);
					});
					break;
				}
	
				case OBJECTIVE: {
	
					Optional<Objective> objOpt = objectiveService.findByObjectiveId(getCompanyId(),
							Long.valueOf(source.getResourceId()), new ObjectiveConverterConfig());
	
					objOpt.ifPresent(obj -> {
						String okrUrl = routeHelper.getOkrResourceUrl(obj.getSrNo(), "ac.objectiveid=", "OBJ-");
						String resourceUrl = route + routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
						ResourceDetails resource = new ResourceDetails();
						// Objectives store their numeric id as a string and a serial-based key, so
						// id 301 with serial number 12 gives id "301" and key "OBJ-12".
						resource.addType(ResourceTypes.OBJECTIVE.name())
								.addId(String.valueOf(obj.getId()))
								.addKey("OBJ-" + obj.getSrNo())
								.addTitle(obj.getTitle())
								.addUrl(resourceUrl)
								.addResourceTypeBody(i18n.getLocaleText("com.lantetia.apps.okr.objective", ""));
						
						source.setResource(resource);
					});
	
					break;
				}
				case KEY_RESULT: {
					// The resource id must parse as a long here, or Long.valueOf throws
					// NumberFormatException.
					Optional<KeyResult> krOpt = krService.findById(getCompanyId(),
							Long.valueOf(source.getResourceId()));
					krOpt.ifPresent(kr -> {
	
						String okrUrl = routeHelper.getOkrResourceUrl(kr.getSrNo(), "ac.keyresultid=", "KR-");
						String resourceUrl = route+ routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
						ResourceDetails resource = new ResourceDetails();
						resource.addType(ResourceTypes.KEY_RESULT.name())
								.addId(String.valueOf(kr.getId()))
								.addKey("KR-" + kr.getSrNo())
								.addTitle(kr.getTitle())
								.addUrl(resourceUrl)
								.addResourceTypeBody(i18n.getLocaleText("com.lantetia.apps.okr.kr", ""));
						
						source.setResource(resource);
					});
					break;
				}
				default:
					break;
			}
    	    
		}
		// The data map is built after the switch so its resource entries reflect the lookup just
		// made.
		Map<String, Object> dataMap = getDataMap(source, creator, formattedMsg, baseUrl);
		if (jiraUser.getAvatarUrls() != null) {
			dataMap.put("avatarUrl", jiraUser.getAvatarUrls().getSize32());
		}
		ParticipantUsers participantUsers = new ParticipantUsers();
		participantUsers.setBehaviour("to");
		participantUsers.setParticipantType(ParticipantTypeEnum.SHARED_USER.getType());
        for (User u : getUsers()) {
        	// Any user whose account id equals the actor's is left out of the recipients.
        	if (!actorUser.getAccountId().equals(u.getAccountId())) {				
        		participantUsers.addUser(u);
        	}   
        }
        BlockMessage buildSlackBlockMessage = buildSlackBlockMessage();
        participantUsers.setBlockMessage(Optional.ofNullable(buildSlackBlockMessage));
      
		participantUsersSet.add(participantUsers);
		return new Notification(participantUsersSet, user, eventId, companyId, dataMap);
	}

	@Override
	protected SlackMessage buildSlackMessage() {
		// No plain SlackMessage is produced. The Slack content travels as the block message set on
		// the participant group.
		return null;
	}
	
	/**
	 * Builds the Slack block message and collects its targets. Targets are the event's users minus
	 * the actor, possibly plus the feedback receiver, all resolved to Slack user ids. When the
	 * feedback is shared with all, the company's synced channel is added too.
	 */
	private BlockMessage buildSlackBlockMessage() {
		I18n i18n = BeanCreator.getBean(I18n.class);
		RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
		AdfRenderService adfRenderService = BeanCreator.getBean(AdfRenderService.class);
		SlackIntegrationService slackIntegrationService = BeanCreator.getBean(SlackIntegrationService.class);
		Set<User> receivers = new HashSet<>();
    	Feedback feedback = getSource();
        if (users != null) {
        	Iterator<User> iterator = users.iterator();
		    while (iterator.hasNext()) {
		        User user = iterator.next();
		        if (!actorUser.getAccountId().equals(user.getAccountId())) {
		        	receivers.add(user);
		        }
		    }        	
        }
        // The receiver is added only when the feedback is shared with all, at least one other
        // recipient exists, and creator and receiver differ. For example, with two recipients and
        // a distinct receiver, the receiver joins, and the set drops a duplicate if the receiver
        // is already there. With no recipients, nothing is added.
        if (Feedback.SHARED_WITH_ALL.equals(feedback.getVisibility()) && !receivers.isEmpty() && !feedback.getCreator().equals(feedback.getReceiver())) {
        	receivers.add(feedback.getReceiver());
        }
        
		List<SlackUser> slackUsers = slackIntegrationService.getSlackUsers(companyId, new LinkedList<User>(receivers));
		BlockMessage share = getSlackMessage(feedback, routeHelper, adfRenderService, i18n);
		// Each Slack user's team bot token overwrites the previous one, so the message keeps the
		// token of the last user in the list. With no Slack users, this loop sets no token.
		for (SlackUser slackUser : slackUsers) {
			share.addSlackUser(slackUser.getSlackUserID());
			share.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
		}
		// A synced channel name such as "general" is added as "#general", alongside the user ids.
		if (Feedback.SHARED_WITH_ALL.equals(feedback.getVisibility())) {
			SlackTeam slackTeamSync = slackIntegrationService.getSlackTeamSync(companyId);
			if (slackTeamSync != null && slackTeamSync.getChannelName() != null) {
				share.addSlackUser("#" + slackTeamSync.getChannelName());
			}			
		}
		return share;
	}

	/**
	 * The resource entries come from the ResourceDetails stored on the feedback and use the same
	 * keys as FeedbackCommentEvent. Here "creator" is the passed-in user, that is the modifier or
	 * else the feedback creator.
	 */
	private Map<String, Object> getDataMap(Feedback source, User creator, String formattedMsg, String baseUrl) {
		Map<String, Object> dataMap = new HashMap<>();
		ResourceDetails resource = source.getResource();
		if (resource != null) {
			dataMap.put("resourceKey", resource.getKey());
			dataMap.put("resourceTitle", resource.getTitle());
			dataMap.put("fbResourceUrl", resource.getSelfUrl());
			dataMap.put("resourceTypeBody", resource.getResourceTypeBody());
		}
		dataMap.put("baseUrl", baseUrl);
		dataMap.put("isResource", StringUtils.isNotBlank(source.getResourceId()));
		dataMap.put("hasLabel", !source.getLabels().isEmpty());
		dataMap.put("feedback", source);
		dataMap.put("creator", creator.getDisplayName());
		dataMap.put("creatorId", creator.getId());
		dataMap.put("receiver", source.getReceiver().getDisplayName());
		dataMap.put("receiverId", source.getReceiver().getId());
		dataMap.put("tagName", source.getTag().getName());
		dataMap.put("tagColor", source.getTag().getColorCode());
		dataMap.put("message", formattedMsg);
		dataMap.put("labels",
				source.getLabels().stream().map(Label::getName).collect(Collectors.joining(", ")));
		return dataMap;
	}

	/**
	 * Blocks appear in this order: pretext section, divider, receiver field, tag and labels
	 * fields, description, optional resource context, divider, then the actions block with the
	 * Comment button.
	 */
	private BlockMessage getSlackMessage(Feedback feedback, RouteHelper routeHelper,
			AdfRenderService adfRenderService, I18n i18n) {
		
		BlockMessage blockMessage = new BlockMessage();
		List<Block> blocks = new LinkedList<Block>();
		User user = feedback.getCreator();
		User receiver = feedback.getReceiver();
		String route = routeHelper.getRouteWithoutContext(companyId);
		String hostBaseUrl = routeHelper.getHostBaseUrl();
		// The profile link is route + "company-directory?ac.id=<id>&ac.isuserprofile=true". The
		// creator's display name is passed twice to fill the template's arguments.
		String sectionText = i18n.getText("com.lantetia.apps.slack.feedback.shared.pretext",
				route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), user.getDisplayName());
		blocks.add(SlackBlockKitBuilder.INSTANCE.getSection(sectionText));
		blocks.add(SlackBlockKitBuilder.INSTANCE.getDivider());
		Block receiverSection = SlackBlockKitBuilder.INSTANCE.getSectionWithoutText();
		// The field text is a bold heading, a literal backslash-n sequence, then a Slack link in
		// <url|name> form.
		Block field = SlackBlockKitBuilder.INSTANCE.getField("*" + i18n.getText("com.lantetia.apps.slack.feedback.receiver") + "*\\n<"
				+ route + "company-directory?ac.id=" + feedback.getFeedbackFor().getId() + "&ac.isuserprofile=true|" + receiver.getDisplayName() + ">");
		ArrayNode fields = CustomObjectMapper.getMapper().createArrayNode();
		fields.add(field.toJSON());
		receiverSection.setFields(fields);
		blocks.add(receiverSection);
		
		Block tagSection = SlackBlockKitBuilder.INSTANCE.getSectionWithoutText();
		field = SlackBlockKitBuilder.INSTANCE
				.getField("*" + i18n.getText("com.lantetia.apps.slack.feedback.tag") + "*\\n" + feedback.getTag().getName());
		fields = CustomObjectMapper.getMapper().createArrayNode();
		fields.add(field.toJSON());
		// The labels field is appended to the tag section only when the feedback has labels.
		Set<? extends Label> labels = feedback.getLabels();
		if (!CollectionUtils.isEmpty(labels)) {
			String joinList = labels.stream().map(Label::getName).collect(Collectors.joining(", "));
			field = SlackBlockKitBuilder.INSTANCE.getField("*" + i18n.getText("com.lantetia.apps.slack.feedback.labels.text") + "*\\n"
					+ joinList);
			fields.add(field.toJSON());
		}
		tagSection.setFields(fields);
		blocks.add(tagSection);
		String descriptionText = "*Description*"+"\n"+adfRenderService.jsonToText(feedback.getMessage());
		// escapeJson turns the real newline into the same backslash-n form that the field texts
		// write directly, and it escapes quotes in the message text.
		descriptionText = StringEscapeUtils.escapeJson(descriptionText);
		Block descriptionSection = SlackBlockKitBuilder.INSTANCE
				.getSection(descriptionText);
		blocks.add(descriptionSection);
		// The context block appears only when buildNotification, or earlier code, set a resource
		// on the feedback.
		if (feedback.getResource() != null) {
			ResourceDetails resource = feedback.getResource();
			String contextText = i18n.getText("com.lantetia.apps.slack.feedback.shared.context", resource.getSelfUrl(), resource.getTitle());
			Block context= SlackBlockKitBuilder.INSTANCE.getContext(contextText);
			blocks.add(context);
		}
		blocks.add(SlackBlockKitBuilder.INSTANCE.getDivider());
		Block actions = SlackBlockKitBuilder.INSTANCE.getActions();
		ArrayNode elements = CustomObjectMapper.getMapper().createArrayNode();
		// For company 7, creator 42 and feedback 9, the block id is "feedback~7~~42~9~<host>~".
		// The tilde-separated positions, including the empty one, must stay in this order for
		// whatever reads them.
		actions.setBlockId("feedback~"+user.getCompanyId()+"~~"+feedback.getCreator().getId()+"~"+feedback.getId()+"~"+hostBaseUrl+"~");
		// The button's action id is "feedback_comment_action", and the block id above travels with
		// it.
		ObjectNode buttonElement = SlackBlockKitBuilder.INSTANCE.getButtonElement("Comment","feedback_comment_action");
		elements.add(buttonElement);
		actions.setElements(elements);
		blocks.add(actions);
		blockMessage.setBlocks(blocks);
		
		return blockMessage;
	}
	
	
}
