/*
 * Turns a sent feedback request into a notification for the person asked to give feedback. The
 * event holds the request (as the event source), the acting user, an event id and a company id.
 * buildNotification resolves any linked issue, objective or key result into template data and
 * stores a ResourceDetails on the request. It then builds a Slack Block Kit message that reads
 * that stored resource, so the resolution step has to run first. Services are fetched through
 * BeanCreator on each call rather than kept as fields.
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
 * This class is an event triggered when a feedback request is sent to a user.
 */
public class FeedbackRequestEvent extends SlackMessageEvent {
  private static final long           serialVersionUID   = 7445615554039973835L;
  private final User                  actor;
  private final Long                  eventId;
  private final Long                  companyId;
  /**
   * These four keys are filled only by a resource branch of buildNotification that finds its
   * resource; otherwise they are absent from the data map.
   */
  private static final String         RESOURCE_KEY       = "resourceKey";
  private static final String         RESOURCE_TITLE     = "resourceTitle";
  private static final String         FB_RESOURCE_URL    = "fbResourceUrl";
  private static final String         RESOURCE_TYPE_BODY = "resourceTypeBody";

  /**
   * The parent stores source as the event source, and getSource casts it back, so callers rely on
   * it being a FeedbackRequest.
   */
  public FeedbackRequestEvent(FeedbackRequest source, User actor,
                              Long eventId, Long companyId) {
    super(source);
    this.actor = actor;
    this.eventId = eventId;
    this.companyId = companyId;
  }

  /**
   * @return the source
   */
  @Override
  public final FeedbackRequest getSource() {
    return (FeedbackRequest) super.getSource();
  }

  /**
   * @return the actor
   */
  public final User getActor() {
    return actor;
  }

  /**
   * @return the eventId
   */
  public final Long getEventId() {
    return eventId;
  }

  /**
   * @return the companyId
   */
  public final Long getCompanyId() {
    return companyId;
  }

  /**
   * Builds the notification in a fixed order: actor and message, then resource, then common data,
   * then the participant entry carrying the Slack block message.
   */
  public Notification buildNotification() {
    Set<ParticipantUsers> participantUsersSet = new HashSet<>();
    RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
    // The actor is reloaded by id within the company; when no user is found, getUser falls back to
    // the system user as the notification's sender.
    Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getActor().getId());
    UserVo user = getUser(actorOpt);
    FeedbackRequest source = (FeedbackRequest) super.getSource();
    AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
    JiraService jiraService = BeanCreator.getBean(JiraService.class);
    I18n i18n = BeanCreator.getBean(I18n.class);
    Map<String, Object> dataMap = new HashMap<>();
    String formattedMsg = adfService.renderToHtml(source.getMessage());

    // The avatar key is put only when the Jira user returned for the actor's account id has avatar
    // URLs.
    User jiraUser = jiraService.getUser(getCompanyId(), getActor().getAccountId(), false);
    if (jiraUser.getAvatarUrls() != null) {
      dataMap.put("avatarUrl", jiraUser.getAvatarUrls().getSize32());
    }

    String baseUrl = routeHelper.getBaseUrl(companyId);
    // Resource work runs only for a non-blank resource id, and the resource type string picks the
    // branch by enum name; an unknown type or a lookup miss leaves the resource keys unset and the
    // request's resource unchanged.
    if (StringUtils.isNotBlank(source.getResourceId())) {
      String route = routeHelper.getRouteWithoutContext(companyId);
      if (ResourceTypes.ISSUE.name().equals(source.getResourceType())) {
        Issue issue = jiraService.getIssueByKey(companyId, source.getResourceId());
        if (issue != null) {
          // For base URL B and issue key ABC-7, the link is B/browse/ABC-7; the issue key serves
          // as id, key and display key alike.
          String resourceUrl = baseUrl + "/browse/" + issue.getKey();
          dataMap.put(RESOURCE_KEY, issue.getKey());
          dataMap.put(RESOURCE_TITLE, issue.getSummary());
          dataMap.put(FB_RESOURCE_URL, resourceUrl);
          dataMap.put(RESOURCE_TYPE_BODY,
                      i18n.getLocaleText("com.lantetia.apps.jira.issue.text", ""));

          ResourceDetails resource = new ResourceDetails();
          resource.setType(ResourceTypes.ISSUE.name());
          resource.setId(issue.getKey());
          resource.setKey(issue.getKey());
          resource.setTitle(issue.getSummary());
          resource.setSelfUrl(resourceUrl);
          source.setResource(resource);
        }
      } else if (ResourceTypes.OBJECTIVE.name().equals(source.getResourceType())) {
        ObjectiveService objectiveService = BeanCreator.getBean(ObjectiveService.class);
        // Long.valueOf requires a numeric resource id here, so a non-numeric id throws
        // NumberFormatException instead of falling through.
        Optional<Objective> obj = objectiveService.findByObjectiveId(getCompanyId(),
                                                                     Long.valueOf(source.getResourceId()),
                                                                     new ObjectiveConverterConfig());
        if (obj.isPresent()) {
          String okrUrl = routeHelper.getOkrResourceUrl(obj.get().getSrNo(),
                                                        "ac.objectiveid=",
                                                        "OBJ-");
          // The link joins the context-free route, the okrPageUrl entry from the page URL map and
          // the objective fragment built with the ac.objectiveid= parameter and OBJ- prefix.
          String resourceUrl = route + routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
          // The displayed key uses the serial number while ResourceDetails below uses the database
          // id: with srNo 12 and id 340, the map shows OBJ-12 and the resource key is OBJ-340.
          dataMap.put(RESOURCE_KEY, "OBJ-" + obj.get().getSrNo());
          dataMap.put(RESOURCE_TITLE, obj.get().getTitle());
          dataMap.put(FB_RESOURCE_URL, resourceUrl);
          dataMap.put(RESOURCE_TYPE_BODY,
                      i18n.getLocaleText("com.lantetia.apps.okr.objective", ""));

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
        // As for objectives, the resource id must parse as a Long.
        Optional<KeyResult> obj = krService.findById(getCompanyId(), Long.valueOf(source.getResourceId()));
        if (obj.isPresent()) {
          String okrUrl = routeHelper.getOkrResourceUrl(obj.get().getSrNo(),
                                                           "ac.keyresultid=",
                                                           "KR-");
          String resourceUrl = route + routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
          // Same split as for objectives: the map key uses the serial number (KR-srNo) and the
          // resource key uses the database id (KR-id).
          dataMap.put(RESOURCE_KEY, "KR-" + obj.get().getSrNo());
          dataMap.put(RESOURCE_TITLE, obj.get().getTitle());
          dataMap.put(FB_RESOURCE_URL, resourceUrl);
          dataMap.put(RESOURCE_TYPE_BODY,
                      i18n.getLocaleText("com.lantetia.apps.okr.kr", ""));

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
    // isResource only reflects that a resource id was given, not that its lookup succeeded, so
    // templates can see true with no resource keys present.
    dataMap.put("isResource", StringUtils.isNotBlank(source.getResourceId()));
    dataMap.put("feedbackRequest", source);
    dataMap.put("creator", getActor().getDisplayName());
    dataMap.put("creatorId", getActor().getId());
    dataMap.put("feedbackBy", source.getFeedbackBy().getDisplayName());
    dataMap.put("feedbackById", source.getFeedbackBy().getId());
    // Compares the feedback subject's id with the actor's id via equals, so it is true when the
    // actor requested feedback about themselves.
    dataMap.put("forSelf", source.getFeedbackFor().getId().equals(getActor().getId()));
    dataMap.put("feedbackFor", source.getFeedbackFor().getDisplayName());
    dataMap.put("feedbackForId", source.getFeedbackFor().getId());
    dataMap.put("message", formattedMsg);
    // One participant entry is sent: behaviour "to", type REQUESTED_BY, addressed to the
    // feedbackBy user, who is the person asked to give feedback.
    ParticipantUsers participantUsers = new ParticipantUsers();
    participantUsers.setBehaviour("to");
    participantUsers.setParticipantType(ParticipantTypeEnum.REQUESTED_BY.getType());
    // Built after the resource branches so that the context block can use the resource set on the
    // request above.
    BlockMessage buildSlackMessage = buildSlackBlockMessage();
    participantUsers.setBlockMessage(Optional.ofNullable(buildSlackMessage));
    participantUsers.addUser(source.getFeedbackBy());
    participantUsersSet.add(participantUsers);
    return new Notification(participantUsersSet, user, eventId,
                            companyId, dataMap);
  }

  private UserVo getUser(Optional<User> actorOpt) {
    // Converts the looked-up actor to a UserVo, or returns the system user when the lookup was
    // empty.
    return actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
  }

  @Override
  protected SlackMessage buildSlackMessage() {
    // Returns null because the Slack content for this event travels as a BlockMessage inside the
    // participant entry instead.
    return null;
  }

  /**
   * Builds the block message, then attaches the bot token and Slack recipient of the feedbackBy
   * user.
   */
  private BlockMessage buildSlackBlockMessage() {
    I18n i18n = BeanCreator.getBean(I18n.class);
    AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
    RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
    SlackIntegrationService slackIntegrationService = BeanCreator.getBean(SlackIntegrationService.class);
    FeedbackRequest request = getSource();
    BlockMessage feedbackReceivedSlackMsg = getFeedbackReceivedSlackMsg(request, i18n, adfService, routeHelper);

    SlackUser slackUser = slackIntegrationService
      .getSlackUser(request.getFeedbackBy().getId(), request.getFeedbackBy().getCompanyId());
    // Token and recipient are added only when a Slack user exists and its team has a bot token;
    // otherwise the message is returned with no recipient.
    if (slackUser != null && slackUser.getSlackTeam().getBotAccessToken() != null) {
      feedbackReceivedSlackMsg.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
      feedbackReceivedSlackMsg.addSlackUser(slackUser.getSlackUserID());
    }

    return feedbackReceivedSlackMsg;
  }

  private BlockMessage getFeedbackReceivedSlackMsg(FeedbackRequest request, I18n i18n,
                                                   AdfRenderService adfService, RouteHelper routeHelper) {
    String route = routeHelper.getRouteWithoutContext(companyId);
    String hostBaseUrl = routeHelper.getHostBaseUrl();
    BlockMessage blockMessage = new BlockMessage();
    List<Block> blocks = new LinkedList<>();
    // Uses Slack link syntax <url|label> for creator and subject profiles, each a
    // company-directory URL with ac.id set to the user id and ac.isuserprofile=true.
    String sectionText = "<" + route + "company-directory?ac.id=" + request.getCreator().getId()
                         + "&ac.isuserprofile=true" + "|" + request.getCreator().getDisplayName() + ">"
                         + " requested feedback about <" + route
                         + "company-directory?ac.id=" + request.getFeedbackFor().getId()
                         + "&ac.isuserprofile=true" + "|" + request.getFeedbackFor().getDisplayName() + ">"
                         + " from you.";
    blocks.add(SlackBlockKitBuilder.INSTANCE.getSection(sectionText));
    blocks.add(SlackBlockKitBuilder.INSTANCE.getDivider());
    Block titleSection = SlackBlockKitBuilder.INSTANCE.getSectionWithoutText();
    // In the Java source "*\\n" yields an asterisk, a backslash and an n, not a newline character;
    // the title text is wrapped in asterisks for bold.
    Block field = SlackBlockKitBuilder.INSTANCE.getField("*" + i18n.getText("com.lantetia.apps.slack.feedback.title.text")
                                + "*\\n" + i18n.getText("com.lantetia.apps.slack.feedback.requested"));
    // The section's fields array holds only the single title field, serialised through toJSON.
    ArrayNode fields = CustomObjectMapper.getMapper().createArrayNode();
    fields.add(field.toJSON());
    titleSection.setFields(fields);
    blocks.add(titleSection);

    //Resource Details
    if (request.getResource() != null) {
      ResourceDetails resource = request.getResource();
      String contextText = i18n.getText("com.lantetia.apps.slack.feedback.request.shared.context",
                                        resource.getSelfUrl(), resource.getTitle());
      Block context = SlackBlockKitBuilder.INSTANCE.getContext(contextText);
      blocks.add(context);
    }

    blocks.add(SlackBlockKitBuilder.INSTANCE.getDivider());
    Block actions = SlackBlockKitBuilder.INSTANCE.getActions();
    ArrayNode elements = CustomObjectMapper.getMapper().createArrayNode();
    // Packs ids into the block id separated by "~", with an empty segment after the company id:
    // company 3, user 9, request 41 and host H give feedbackReq~3~~9~41~H~.
    actions.setBlockId("feedbackReq~" + request.getFeedbackBy().getCompanyId() + "~~" +
                       request.getFeedbackBy().getId() + "~" + request.getId() + "~" + hostBaseUrl + "~");
    // A single Respond button whose action id is feedback_request_action is the only element of
    // the actions block.
    ObjectNode buttonElement = SlackBlockKitBuilder.INSTANCE.getButtonElement("Respond",
                                                                              "feedback_request_action");
    elements.add(buttonElement);
    actions.setElements(elements);
    blocks.add(actions);
    blockMessage.setBlocks(blocks);
    return blockMessage;
  }
}
