/*
 * Turns a saved feedback into a notification for the users it was shared with, along with a Slack
 * Block Kit message. buildNotification looks up the actor and resolves the linked Jira issue,
 * objective or key result, storing its details on the feedback itself. It then builds the template
 * data map and the Slack message from that same feedback. The actor, kept in actorUser, is used to
 * drop the actor from both the notification recipients and the Slack receivers, so
 * buildSlackBlockMessage relies on buildNotification having set it first. buildSlackMessage
 * returns null; Slack content travels as a BlockMessage attached to the participant group.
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
     * Holds the actor as resolved in buildNotification, or the system user when the actor id is
     * not found; it stays null until buildNotification runs.
     */
    private User actorUser;

    /**
     * The feedback becomes the event source, and the shared-user set is kept as the same reference
     * that was passed in.
     */
    public FeedbackEvent(final Feedback source, final Long actorId, final Long eventId, final Long companyId, final Set<User> user) {
        super(source);
        this.actorId = actorId;
        this.eventId = eventId;
        this.companyId = companyId;
        this.users = user;
    }

    @Override
    public final Feedback getSource() {
        // The cast holds because the constructor only accepts a Feedback as source.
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

    /**
     * Collects the beans it needs from BeanCreator, fills the feedback's resource details, then
     * assembles one "to" participant group carrying both the recipients and the Slack block
     * message.
     */
    public Notification buildNotification() {
        Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        ParticipantUsers participantUsers;
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        UserService userService = BeanCreator.getUserService();
        ObjectiveService objectiveService = BeanCreator.getBean(ObjectiveService.class);
        KeyResultService krService = BeanCreator.getBean(KeyResultService.class);
        Optional<User> actorOpt = userService.findById(this.getCompanyId(), this.getActorId());
        UserVo user;
        JiraService jiraService = BeanCreator.getBean(JiraService.class);
        I18n i18n = BeanCreator.getBean(I18n.class);
        // An actor id that does not resolve within the company falls back to the system user as
        // sender.
        user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
        actorUser = user;
        Feedback source = this.getSource();
        User modifiedByUser = userService.findByAccountId(getCompanyId(), source.getModifiedBy());
        // The account that last modified the feedback is shown as author when it resolves in this
        // company; otherwise the original creator is used.
        User creator = modifiedByUser != null ? modifiedByUser : source.getCreator();
        AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
        // The notification body gets HTML, while the Slack message renders the same message
        // through jsonToText instead.
        String formattedMsg = adfService.renderToHtml(source.getMessage());
        // The Jira user is fetched only for its avatar, read further down.
        User jiraUser = jiraService.getUser(getCompanyId(), creator.getAccountId(), false);
        String baseUrl = routeHelper.getBaseUrl(companyId);
        // A resource is resolved only when a resource id is present. resourceType must then
        // exactly match a ResourceTypes constant name, because valueOf throws
        // IllegalArgumentException otherwise.
        if (StringUtils.isNotBlank(source.getResourceId())) {
            String route = routeHelper.getRouteWithoutContext(companyId);
            ResourceTypes type = ResourceTypes.valueOf(source.getResourceType());
            switch (type) {
                case ISSUE:
                    // The resource id is the issue key itself. If no issue comes back, the
                    // feedback's resource is left as it was and the link is built as baseUrl +
                    // "/browse/" + key.
                    Optional<Issue> issueOpt = Optional.ofNullable(jiraService.getIssueByKey(this.companyId, source.getResourceId()));
                    issueOpt.ifPresent(issue -> {
                        String resourceUrl1 = baseUrl + "/browse/" + issue.getKey();
                        ResourceDetails resource = new ResourceDetails();
                        resource.addType(ResourceTypes.ISSUE.name())
                                .addId(issue.getKey())
                                .addKey(issue.getKey())
                                .addTitle(issue.getSummary())
                                .addUrl(resourceUrl1)
                                .addResourceTypeBody(i18n.getLocaleText("com.lantetia.apps.jira.issue.text", ""));
                        source.setResource(resource);
                    });
                    break;
                case OBJECTIVE:
                    // Objective and key result ids are parsed with Long.valueOf, so a non-numeric
                    // id throws NumberFormatException.
                    Optional<Objective> objOpt = objectiveService.findByObjectiveId(getCompanyId(), Long.valueOf(source.getResourceId()), new ObjectiveConverterConfig());
                    objOpt.ifPresent(obj -> {
                        String okrUrl = routeHelper.getOkrResourceUrl(obj.getSrNo(), "ac.objectiveid=", "OBJ-");
                        // The link is the route followed by the "okrPageUrl" page path and the
                        // query built from the serial number.
                        String resourceUrl1 = route + routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
                        ResourceDetails resource = new ResourceDetails();
                        resource.addType(ResourceTypes.OBJECTIVE.name())
                                .addId(String.valueOf(obj.getId()))
                                .addKey("OBJ-" + obj.getSrNo())
                                .addTitle(obj.getTitle())
                                .addUrl(resourceUrl1)
                                .addResourceTypeBody(i18n.getLocaleText("com.lantetia.apps.okr.objective", ""));
                        source.setResource(resource);
                    });
                    break;
                case KEY_RESULT:
                    Optional<KeyResult> krOpt = krService.findById(this.companyId, Long.valueOf(source.getResourceId()));
                    krOpt.ifPresent(kr -> {
                        String okrUrl = routeHelper.getOkrResourceUrl(kr.getSrNo(), "ac.keyresultid=", "KR-");
                        String resourceUrl1 = route + routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
                        ResourceDetails resource = new ResourceDetails();
                        resource.addType(ResourceTypes.KEY_RESULT.name())
                                .addId(String.valueOf(kr.getId()))
                                .addKey("KR-" + kr.getSrNo())
                                .addTitle(kr.getTitle())
                                .addUrl(resourceUrl1)
                                .addResourceTypeBody(i18n.getLocaleText("com.lantetia.apps.okr.kr", ""));
                        source.setResource(resource);
                    });
                    break;
                default:
                    break;
            }
        }
        // This must come after the switch, because getDataMap reads the resource that the switch
        // just set on the feedback.
        Map<String, Object> dataMap = getDataMap(source, creator, formattedMsg, baseUrl);
        if (jiraUser.getAvatarUrls() != null) {
            // The 32-pixel avatar is used; no avatar key is written when the Jira user has no
            // avatar URLs.
            dataMap.put("avatarUrl", jiraUser.getAvatarUrls().getSize32());
        }
        participantUsers = new ParticipantUsers();
        participantUsers.setBehaviour("to");
        participantUsers.setParticipantType(ParticipantTypeEnum.SHARED_USER.getType());
        for (User u : getUsers()) {
            // Users are compared by account id so the actor is not notified of their own feedback.
            if (!actorUser.getAccountId().equals(u.getAccountId())) {
                participantUsers.addUser(u);
            }
        }
        // This depends on actorUser, which was assigned above.
        BlockMessage buildSlackBlockMessage = buildSlackBlockMessage();
        participantUsers.setBlockMessage(Optional.ofNullable(buildSlackBlockMessage));
        participantUsersSet.add(participantUsers);

        return new Notification(participantUsersSet, user, this.eventId, this.companyId, dataMap);
    }

    @Override
    protected SlackMessage buildSlackMessage() {
        return null;
    }

    /**
     * Chooses the Slack recipients, builds the message blocks, and attaches a user id per
     * recipient plus the team channel for feedback shared with everyone.
     */
    private BlockMessage buildSlackBlockMessage() {
        I18n i18n = BeanCreator.getBean(I18n.class);
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
        SlackIntegrationService slackIntegrationService = BeanCreator.getBean(SlackIntegrationService.class);

        Set<User> receivers = new HashSet<>();
        Feedback feedback = getSource();
        if (users != null) {
            for (Iterator<User> iterator = users.iterator(); iterator.hasNext(); ) {
                User user = iterator.next();
                // This applies the same actor exclusion as the notification recipients.
                if (!actorUser.getAccountId().equals(user.getAccountId())) {
                    receivers.add(user);
                }
            }
        }
        // For shared-with-all feedback the receiver is added as well. This happens only when at
        // least one other user is already a receiver and the creator is not the receiver; the set
        // keeps the receiver from appearing twice when already present.
        if (Feedback.SHARED_WITH_ALL.equals(feedback.getVisibility()) && !receivers.isEmpty() && !feedback.getCreator().equals(feedback.getReceiver())) {
            receivers.add(feedback.getReceiver());
        }

        List<SlackUser> slackUsers = slackIntegrationService.getSlackUsers(this.companyId, new LinkedList<>(receivers));

        BlockMessage share = getSlackMessage(feedback, routeHelper, adfService, i18n);
        for (SlackUser slackUser : slackUsers) {
            // Each recipient's Slack id becomes a target.
            share.addSlackUser(slackUser.getSlackUserID());
            // The token is overwritten on every pass, so the last Slack user's bot token is the
            // one kept; with no Slack users it is never set.
            share.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
        }
        if (Feedback.SHARED_WITH_ALL.equals(feedback.getVisibility())) {
            SlackTeam slackTeamSync = slackIntegrationService.getSlackTeamSync(this.companyId);
            // The channel is added with a "#" prefix only when the team sync and its channel name
            // exist.
            if (slackTeamSync != null && slackTeamSync.getChannelName() != null) {
                share.addSlackUser("#" + slackTeamSync.getChannelName());
            }
        }
        return share;
    }

    /**
     * Builds the key-value data for the notification template. Resource keys appear only when a
     * resource was resolved, whereas isResource reflects only whether a resource id is set, so
     * isResource can be true with no resourceKey.
     */
    private Map<String, Object> getDataMap(Feedback source, User creator, String formattedMsg, String baseUrl) {
        Map<String, Object> dataMap = new HashMap<>();
        //now set resource details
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
        // Label names are comma-joined; for example, labels Design and Backend give "Design,
        // Backend".
        dataMap.put("labels", source.getLabels().stream().map(Label::getName).collect(Collectors.joining(", ")));
        return dataMap;
    }

    /**
     * Blocks are laid out in order: an author pretext, a divider, the receiver field, the tag with
     * optional labels, the description, an optional resource context, a divider, and a Comment
     * button.
     */
    private BlockMessage getSlackMessage(Feedback feedback, RouteHelper routeHelper, AdfRenderService adfRenderService, I18n i18n) {
        BlockMessage blockMessage = new BlockMessage();
        List<Block> blocks = new LinkedList<>();

        User user = feedback.getCreator();
        User receiver = feedback.getReceiver();
        String route = routeHelper.getRouteWithoutContext(companyId);
        String hostBaseUrl = routeHelper.getHostBaseUrl();
        String sectionText;

        // The author profile link is route + "company-directory?ac.id=" + id +
        // "&ac.isuserprofile=true", and the display name is passed as two format arguments.
        sectionText = i18n.getText("com.lantetia.apps.slack.feedback.shared.pretext",
                route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), user.getDisplayName());

        blocks.add(SlackBlockKitBuilder.INSTANCE.getSection(sectionText));
        blocks.add(SlackBlockKitBuilder.INSTANCE.getDivider());

        Block receiverSection = SlackBlockKitBuilder.INSTANCE.getSectionWithoutText();

        // The "\\n" literal is the two characters backslash and n, not a newline. The link's id
        // comes from getFeedbackFor while its label is the receiver's display name.
        Block field = SlackBlockKitBuilder.INSTANCE.getField("*" + i18n.getText("com.lantetia.apps.slack.feedback.receiver") + "*\\n" +
                        "<" + route + "company-directory?ac.id=" + feedback.getFeedbackFor().getId() + "&ac.isuserprofile=true" +
                        "|" + receiver.getDisplayName() + ">");

        ArrayNode fields = CustomObjectMapper.getMapper().createArrayNode();
        fields.add(field.toJSON());
        receiverSection.setFields(fields);
        blocks.add(receiverSection);

        Block tagSection = SlackBlockKitBuilder.INSTANCE.getSectionWithoutText();
        field = SlackBlockKitBuilder.INSTANCE.getField("*" + i18n.getText("com.lantetia.apps.slack.feedback.tag") + "*\\n" +
                feedback.getTag().getName());
        fields = CustomObjectMapper.getMapper().createArrayNode();
        fields.add(field.toJSON());
        Set<? extends Label> labels = feedback.getLabels();
        // The labels field is added only when labels exist; CollectionUtils.isEmpty also treats
        // null as empty.
        if (!CollectionUtils.isEmpty(labels)) {
            String joinList = labels.stream().map(Label::getName).collect(Collectors.joining(", "));
            field = SlackBlockKitBuilder.INSTANCE.getField("*" + i18n.getText("com.lantetia.apps.slack.feedback.labels.text") + "*\\n" + joinList);
            fields.add(field.toJSON());
        }
        tagSection.setFields(fields);
        blocks.add(tagSection);

        String descriptionText = "*Description*\n" + adfRenderService.jsonToText(feedback.getMessage());
        // escapeJson turns the real newline after "*Description*" and any quotes into JSON
        // escapes, giving the description the same backslash-n form the field texts are written
        // with.
        descriptionText = StringEscapeUtils.escapeJson(descriptionText);
        Block descriptionSection = SlackBlockKitBuilder.INSTANCE.getSection(descriptionText);
        blocks.add(descriptionSection);

        // The resource is present only when buildNotification found the linked item.
        if (feedback.getResource() != null) {
            ResourceDetails resource = feedback.getResource();
            String contextText = i18n.getText("com.lantetia.apps.slack.feedback.shared.context",
                    resource.getSelfUrl(), resource.getTitle());

            Block context = SlackBlockKitBuilder.INSTANCE.getContext(contextText);
            blocks.add(context);
        }

        blocks.add(SlackBlockKitBuilder.INSTANCE.getDivider());
        Block actions = SlackBlockKitBuilder.INSTANCE.getActions();
        ArrayNode elements = CustomObjectMapper.getMapper().createArrayNode();
        // The block id packs the values separated by "~", with an empty slot after the company id.
        // For example, company 5, creator 7 and feedback 42 on host h give "feedback~5~~7~42~h~".
        actions.setBlockId("feedback~" + user.getCompanyId() + "~~" + feedback.getCreator().getId() + "~" + feedback.getId() + "~" + hostBaseUrl + "~");
        ObjectNode buttonElement = SlackBlockKitBuilder.INSTANCE.getButtonElement("Comment", "feedback_comment_action");
        elements.add(buttonElement);
        actions.setElements(elements);
        blocks.add(actions);

        blockMessage.setBlocks(blocks);

        return blockMessage;
    }
}
