/*
 * Event that carries a feedback request with its actor, event id and company id, and turns it into
 * a notification for the person asked to give feedback. buildNotification reloads the actor and
 * renders the request message to HTML. It then resolves the linked resource (Jira issue, objective
 * or key result) into template entries and a ResourceDetails attached to the request, and fills a
 * data map. It also builds a Slack Block Kit message through buildSlackBlockMessage, which reads
 * the attached resource, so resource resolution has to run before it. Services are fetched from
 * BeanCreator on each call instead of being held in fields.
 */
package com.lantetia.apps.event.feedback;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.event.SlackMessageEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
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
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Event class which will be triggered on Feedback request.
 */
public class FeedbackRequestEvent extends SlackMessageEvent {
	
	private static final long serialVersionUID = 7445615554039973835L;
	
	/**
	 * User who made the request; used for the creator entries, the forSelf check and the Jira
	 * avatar lookup.
	 */
	private final User actor;

    private final Long eventId;
    
    private final Long companyId;
	
	/**
	 * Data map keys filled the same way by each of the three resource branches in
	 * buildNotification.
	 */
	private static final String RESOURCE_KEY = "resourceKey";
	private static final String RESOURCE_TITLE = "resourceTitle";
	private static final String FB_RESOURCE_URL = "fbResourceUrl";
	private static final String RESOURCE_TYPE_BODY = "resourceTypeBody";
	

	public FeedbackRequestEvent(FeedbackRequest source, User actor, Long eventId, Long companyId) {
		super(source);
		this.actor = actor;
		this.eventId = eventId;
		this.companyId = companyId;
	}

	@Override
	public final FeedbackRequest getSource() {
		// The constructor hands a FeedbackRequest to the superclass as source, so this cast
		// matches what was stored.
		return (FeedbackRequest) super.getSource();
	}
	
	public final User getActor() {
		return this.actor;
	}

	/**
	 * Returns the eventId.
	 *
	 * @return the eventId
	 */
	public final Long getEventId() {
		return eventId;
	}


	/**
	 * Returns the companyId.
	 *
	 * @return the companyId
	 */
	public final Long getCompanyId() {
		return companyId;
	}

    public Notification buildNotification() {
    
        Set<ParticipantUsers> participantUsersSet = new HashSet<ParticipantUsers>();

        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        
        // The actor is reloaded through the user service; if no user is found, getUser falls back
        // to the system user as the notification's sender.
        Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getActor().getId());
        
        UserVo user = getUser(actorOpt);
               
        FeedbackRequest source = (FeedbackRequest) super.getSource();
        AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
        JiraService jiraService = BeanCreator.getBean(JiraService.class);
        I18n i18n = BeanCreator.getBean(I18n.class);

        Map<String, Object> dataMap = new HashMap<String, Object>();
             
        // The stored message is rendered to HTML and ends up under the "message" key.
        String formattedMsg = adfService.renderToHtml(source.getMessage());
        
    	User jiraUser = jiraService.getUser(getCompanyId(), getActor().getAccountId(), false);
    	
    	// The avatar entry is added only when the Jira user has avatar URLs, so templates must
    	// handle a missing avatarUrl.
    	if(jiraUser.getAvatarUrls() != null)
    		dataMap.put("avatarUrl", jiraUser.getAvatarUrls().getSize32());
    	
    	// Used both for Jira issue links and as the "baseUrl" template entry.
    	String baseUrl = routeHelper.getBaseUrl(companyId);
    	
    	// With a blank resource id no lookup happens and no resource is attached here.
    	if (StringUtils.isNotBlank(source.getResourceId())) {
    	
    		// Route prefix for the objective and key result links; issue links use baseUrl
    		// instead.
    		String route = routeHelper.getRouteWithoutContext(companyId);
    		
	    	// resourceType is compared with the enum constant names. An unmatched type adds no
	    	// resource entries, yet isResource below is still true.
	    	if (ResourceTypes.ISSUE.name().equals(source.getResourceType())) {
	    		
	    		Issue issue = jiraService.getIssueByKey(companyId, source.getResourceId());
	    		
	    		if (issue != null) {
	    			
	    			// For an issue key such as "ABC-12" this gives baseUrl + "/browse/ABC-12".
	    			String resourceUrl = baseUrl + "/browse/" + issue.getKey();

	    			dataMap.put(RESOURCE_KEY, issue.getKey());
	    			dataMap.put(RESOURCE_TITLE, issue.getSummary());
	    			dataMap.put(FB_RESOURCE_URL, resourceUrl);
	    			dataMap.put(RESOURCE_TYPE_BODY, i18n.getLocaleText("com.lantetia.apps.jira.issue.text", ""));
	    			
	    			ResourceDetails resource = new ResourceDetails();
	    			
	    			resource.setType(ResourceTypes.ISSUE.name());
	    			resource.setId(issue.getKey());
	    			resource.setKey(issue.getKey());
	    			resource.setTitle(issue.getSummary());
	    			resource.setSelfUrl(resourceUrl);
	    			
	    			// Attaching the resource lets getFeedbackReceivedSlackMsg add its context
	    			// block, which is why this runs before buildSlackBlockMessage is called.
	    			source.setResource(resource);
	    		}
	    		
	    	} else if (ResourceTypes.OBJECTIVE.name().equals(source.getResourceType())) {
	    		
	    		ObjectiveService objectiveService = BeanCreator.getBean(ObjectiveService.class);
	    		
	    		// The resource id is parsed with Long.valueOf, so a non-numeric id throws
	    		// NumberFormatException here.
	    		Optional<Objective> obj = objectiveService.findByObjectiveId(getCompanyId(), Long.valueOf(source.getResourceId()), new ObjectiveConverterConfig());
	    		
	    		if (obj.isPresent()) {
		    		
	    			// The link's query part is built from the objective's serial number, its query
	    			// parameter and the "OBJ-" prefix.
	    			String okrUrl = routeHelper.getOkrResourceUrl(obj.get().getSrNo(), "ac.objectiveid=", "OBJ-");
		    				    			
	    			String resourceUrl = route + routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
	    			
	    			// Display key built from the serial number, for example srNo 7 gives "OBJ-7".
	    			dataMap.put(RESOURCE_KEY, "OBJ-" + obj.get().getSrNo());
	    			dataMap.put(RESOURCE_TITLE, obj.get().getTitle());
	    			dataMap.put(FB_RESOURCE_URL, resourceUrl);
	    			dataMap.put(RESOURCE_TYPE_BODY, i18n.getLocaleText("com.lantetia.apps.okr.objective", ""));
	    			
	    			ResourceDetails resource = new ResourceDetails();
	    			
	    			resource.setType(ResourceTypes.OBJECTIVE.name());
	    			resource.setId(String.valueOf(obj.get().getId()));
	    			resource.setKey("OBJ-" + obj.get().getId());
	    			resource.setTitle(obj.get().getTitle());
	    			resource.setSelfUrl(resourceUrl);
	    			
	    			source.setResource(resource);
	    		}
	    		
	    	} else if (ResourceTypes.KEY_RESULT.name().equals(source.getResourceType())) {
	    		
	    		KeyResultService krService = BeanCreator.getBean(KeyResultService.class);
	    		
	    		// Same numeric parsing as for objectives; a non-numeric id throws here as well.
	    		Optional<KeyResult> obj = krService.findById(getCompanyId(), Long.valueOf(source.getResourceId()));
	    		
	    		if (obj.isPresent()) {
		    		
	    			// Same link scheme as objectives, with the key result parameter and the "KR-"
	    			// prefix.
	    			String okrUrl = routeHelper.getOkrResourceUrl(obj.get().getSrNo(), "ac.keyresultid=", "KR-");
		    				    		
	    			String resourceUrl = route + routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
	    			
	    			dataMap.put(RESOURCE_KEY, "KR-" + obj.get().getSrNo());
	    			dataMap.put(RESOURCE_TITLE, obj.get().getTitle());
	    			dataMap.put(FB_RESOURCE_URL, resourceUrl);
	    			dataMap.put(RESOURCE_TYPE_BODY, i18n.getLocaleText("com.lantetia.apps.okr.kr", ""));
	    			
	    			ResourceDetails resource = new ResourceDetails();
	    			
	    			resource.setType(ResourceTypes.KEY_RESULT.name());
	    			resource.setId(String.valueOf(obj.get().getId()));
	    			resource.setKey("KR-" + obj.get().getId());
	    			resource.setTitle(obj.get().getTitle());
	    			resource.setSelfUrl(resourceUrl);
	    			
	    			source.setResource(resource);
	    		}
	    		
	    	}
    	
    	}
    	
    	dataMap.put("baseUrl", baseUrl);
    	// True whenever a resource id is present, even if the lookup above found nothing.
    	dataMap.put("isResource", StringUtils.isNotBlank(source.getResourceId()));
        dataMap.put("feedbackRequest", source);
        dataMap.put("creator", getActor().getDisplayName());
        dataMap.put("creatorId", getActor().getId());
        dataMap.put("feedbackBy", source.getFeedbackBy().getDisplayName());
        dataMap.put("feedbackById", source.getFeedbackBy().getId());
        // True when the requester asks for feedback about themselves.
        dataMap.put("forSelf", source.getFeedbackFor().getId().equals(getActor().getId()));
        dataMap.put("feedbackFor", source.getFeedbackFor().getDisplayName());
        dataMap.put("feedbackForId", source.getFeedbackFor().getId());
        dataMap.put("message", formattedMsg);
        
        
        // One participant group: the person asked to give feedback, addressed as "to" and typed
        // REQUESTED_BY.
        ParticipantUsers participantUsers = new ParticipantUsers();
        participantUsers.setBehaviour("to");
        participantUsers.setParticipantType(ParticipantTypeEnum.REQUESTED_BY.getType());
                
        BlockMessage buildSlackMessage = buildSlackBlockMessage();
        // ofNullable lets the participant carry an empty Optional if no block message is built.
        participantUsers.setBlockMessage(Optional.ofNullable(buildSlackMessage));
                
        participantUsers.addUser(source.getFeedbackBy());   

        participantUsersSet.add(participantUsers);

        // The notification is sent as the reloaded actor, or as the system user if the lookup
        // found none.
        return new Notification(participantUsersSet, user, eventId, companyId, dataMap);

    }

	private UserVo getUser(Optional<User> actorOpt) {
		
		return actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
	}
	
	/**
	 * The Slack content for this event is carried as the block message attached in
	 * buildNotification, not as a plain SlackMessage.
	 */
	protected SlackMessage buildSlackMessage() {
		
		return null;
	}
	
	/**
	 * Builds the Slack blocks and, when possible, addresses them to the Slack account of the
	 * person asked to give feedback.
	 */
	private BlockMessage buildSlackBlockMessage() {

		I18n i18n = BeanCreator.getBean(I18n.class);
		AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
		RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
		SlackIntegrationService slackIntegrationService = BeanCreator.getBean(SlackIntegrationService.class);

		FeedbackRequest request = getSource();
	
		BlockMessage feedbackReceivedSlackMsg = getFeedbackReceivedSlackMsg(request, i18n, adfService, routeHelper);
		SlackUser slackUser = slackIntegrationService.getSlackUser(request.getFeedbackBy().getId(), request.getFeedbackBy().getCompanyId());
		
		// Token and recipient are set only when that user has a linked Slack account whose team
		// has a bot token; otherwise the message is returned without them.
		if (slackUser != null && slackUser.getSlackTeam().getBotAccessToken() != null) {

			feedbackReceivedSlackMsg.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
			feedbackReceivedSlackMsg.addSlackUser(slackUser.getSlackUserID());

		}
		
		return feedbackReceivedSlackMsg;
	}

	/**
	 * Block order: linked title section, divider, fields section, optional resource context,
	 * divider, then an actions block with the Respond button.
	 */
	private BlockMessage getFeedbackReceivedSlackMsg(FeedbackRequest request, I18n i18n, AdfRenderService adfService,
			RouteHelper routeHelper) {
		
		String route = routeHelper.getRouteWithoutContext(companyId);
		
		String hostBaseUrl = routeHelper.getHostBaseUrl();

		BlockMessage blockMessage = new BlockMessage();				
		List<Block> blocks = new LinkedList<>();
		/*-------------------------- Title Section block ------------------------------*/
		String sectionText = "<" + route + "company-directory?ac.id=" + request.getCreator().getId() + "&ac.isuserprofile=true|" + request.getCreator().getDisplayName() 
				+ "> requested feedback about <" + route  + "company-directory?ac.id=" + request.getFeedbackFor().getId() + "&ac.isuserprofile=true|" + request.getFeedbackFor().getDisplayName() + ">"
				+ " from you."; 
		
		// The section text uses Slack's <url|label> link form, so both names link to their
		// company-directory profile pages.
		blocks.add(SlackBlockKitBuilder.INSTANCE.getSection(sectionText));
		blocks.add(SlackBlockKitBuilder.INSTANCE.getDivider());
		/*---------------------------- Fields block -----------------------------------*/
		Block titleSection = SlackBlockKitBuilder.INSTANCE.getSectionWithoutText();
		// The field pairs a bold title with the requested-feedback text, both from localized
		// strings.
		Block field = SlackBlockKitBuilder.INSTANCE.getField("*"+ i18n.getText("com.lantetia.apps.slack.feedback.title.text") 
		+ "*\\n"+ i18n.getText("com.lantetia.apps.slack.feedback.requested"));
		ArrayNode fields = CustomObjectMapper.getMapper().createArrayNode();

		fields.add(field.toJSON());
		titleSection.setFields(fields);

		blocks.add(titleSection);
		
		/*-----------------------Context block for feedback message-----------------------*/
		
		if (request.getResource() != null) {

			ResourceDetails resource = request.getResource();
			
			// The localized template receives the resource URL and title as its two arguments.
			String contextText = i18n.getText("com.lantetia.apps.slack.feedback.request.shared.context", new Object[] {resource.getSelfUrl(), resource.getTitle()});
	
			Block context = SlackBlockKitBuilder.INSTANCE.getContext(contextText);
	
			blocks.add(context);

		}
		
		blocks.add(SlackBlockKitBuilder.INSTANCE.getDivider());
		
		// -------------------------- Action block -----------------------------------//
		Block actions = SlackBlockKitBuilder.INSTANCE.getActions();		
		ArrayNode elements = CustomObjectMapper.getMapper().createArrayNode();			
		// The block id joins the fields with "~", leaving one field empty between company and
		// user: company 5, user 9, request 42 and host h give "feedbackReq~5~~9~42~h~".
		actions.setBlockId( "feedbackReq~" + request.getFeedbackBy().getCompanyId() + "~~" + request.getFeedbackBy().getId() +"~" + request.getId() + "~" + hostBaseUrl + "~");
		// The button label is "Respond" and "feedback_request_action" is the action id it reports
		// when pressed.
		ObjectNode buttonElement = SlackBlockKitBuilder.INSTANCE.getButtonElement("Respond", "feedback_request_action");
		elements.add(buttonElement);			
		actions.setElements(elements);		
		blocks.add(actions);
		
		blockMessage.setBlocks(blocks);
		
		return blockMessage;
	}

}
