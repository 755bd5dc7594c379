/*
 * Spring application event raised for a comment on a feedback: the comment is the event source,
 * and the parent feedback, acting user, event id, company id and recipient users ride along.
 * buildNotification turns it into a Notification by fetching services through BeanCreator,
 * choosing the sender and the comment author, rendering the feedback message and comment from ADF
 * to HTML, and filling a template data map. When the feedback names a resource, buildDataMap adds
 * its key, title, link and type text for a Jira issue, objective or key result. All recipients go
 * into one cc group of shared users, each given an email fetched from Jira.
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
    private final FeedbackComment comment;
    /**
     * Recipients of the notification; buildNotification writes an email onto each of these User
     * objects, so the change is visible to anything else holding them.
     */
    private final Set<User> users;
    private final Feedback feedback;
    /**
     * Data map keys for the linked resource; they are present only when buildDataMap finds the
     * issue, objective or key result.
     */
    private static final String RESOURCE_KEY = "resourceKey";
    private static final String RESOURCE_TITLE = "resourceTitle";
    private static final String FB_RESOURCE_URL= "fbResourceUrl";
    private static final String RESOURCE_TYPE_BODY= "resourceTypeBody";

    /**
     * The comment, not the feedback passed as source, becomes the ApplicationEvent source, so it
     * must be non-null because EventObject rejects a null source; the feedback is kept in its own
     * field.
     */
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

    /**
     * Narrows the inherited source; the cast holds because the constructor only ever passes a
     * FeedbackComment.
     */
    @Override
    public final FeedbackComment getSource() {
        return (FeedbackComment) super.getSource();
    }

    public final Long getActorId() {
        return this.actorId;
    }

    public final Long getEventId() {
        return this.eventId;
    }

    public final Long getCompanyId() {
        return this.companyId;
    }

    public final Set<User> getUsers() {
        return this.users;
    }

    public final Feedback getFeedback() {
        return this.feedback;
    }

    /**
     * Reads this event's fields and several services and returns a new Notification; the only
     * state it changes is the email on each recipient User.
     */
    public Notification buildNotification() {
        final Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        final RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        final Optional<User> actorOpt = BeanCreator.getUserService().findById(this.getCompanyId(), this.getActorId());
        final JiraService jiraService = BeanCreator.getBean(JiraService.class);
        // An actor id with no matching user in the company makes the system user the notification
        // sender.
        final UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
        final FeedbackComment source = (FeedbackComment) super.getSource();
        // The comment author is the user whose account id is the comment's modifiedBy; if none is
        // found, the feedback creator stands in, so commentCreator can equal creator.
        final User modifiedByUser = BeanCreator.getUserService().findByAccountId(this.getCompanyId(), source.getModifiedBy());
        final User creator =  modifiedByUser!=null ? modifiedByUser : this.feedback.getCreator();
        final List<User> usersList = new ArrayList<>();    
        final AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
        final String formattedMsg = adfService.renderToHtml(feedback.getMessage());
        final String formattedComment = adfService.renderToHtml(source.getComment());
        final Map<String, Object> dataMap = new HashMap<>();
        // The author's Jira profile supplies the avatar; the 32-pixel URL is added only when Jira
        // returns avatar URLs.
        final User jiraUser = jiraService.getUser(this.getCompanyId(), creator.getAccountId(), false);
        if(jiraUser.getAvatarUrls()!=null) {
          dataMap.put("avatarUrl", jiraUser.getAvatarUrls().getSize32());
        }
        final Feedback sourceFeedback = this.getFeedback();        
        final String baseUrl = routeHelper.getBaseUrl(this.companyId);
        // Resource fields are added only for a non-blank resourceId; isResource below uses the
        // same test, so it can be true while the resource keys are absent after a failed lookup or
        // an unmatched type.
        if(StringUtils.isNotBlank(sourceFeedback.getResourceId())) {
          this.buildDataMap(this.companyId, dataMap, routeHelper, sourceFeedback, jiraService, baseUrl);
        }
        dataMap.put("baseUrl", baseUrl);
        dataMap.put("isResource", StringUtils.isNotBlank(sourceFeedback.getResourceId()));
        dataMap.put("hasLabel", !sourceFeedback.getLabels().isEmpty());
        dataMap.put("feedback", sourceFeedback);
        // Holds the feedback creator, and creatorId holds the same person's id; the comment author
        // is under commentCreator.
        dataMap.put("creator", sourceFeedback.getCreator().getDisplayName());
        dataMap.put("creatorId", sourceFeedback.getCreator().getId());
        dataMap.put("receiverId", sourceFeedback.getReceiver().getId());
        dataMap.put("receiver", sourceFeedback.getReceiver().getDisplayName());
        dataMap.put("tagName", sourceFeedback.getTag().getName());
        dataMap.put("tagColor", sourceFeedback.getTag().getColorCode());
        dataMap.put("message", formattedMsg);
        // Label names joined with comma and space, e.g. labels Growth and Quality give "Growth,
        // Quality"; no labels give an empty string.
        dataMap.put("labels", sourceFeedback.getLabels().stream().map(
            Label::getName).collect(Collectors.joining(", ")));
        dataMap.put("commentCreator", creator.getDisplayName());
        dataMap.put("commentCreatorId", creator.getId());
        dataMap.put("comment", formattedComment);

        // All recipients share one participant group, marked cc and typed as shared users.
        final ParticipantUsers participantUsers = new ParticipantUsers();
        participantUsers.setBehaviour("cc");
        participantUsers.setParticipantType(ParticipantTypeEnum.SHARED_USER.getType());

        if (usersList != null) {
          // Each user's email is reloaded from Jira by account id; a blank account id sets the
          // email to null before the user is added.
          for (final User u : this.getUsers()) {
            final User actor =
                StringUtils.isNotBlank(u.getAccountId()) ? jiraService.getUser(u.getCompanyId(), u.getAccountId(), false)
                    : null;
            u.setEmail(actor != null ? actor.getEmail() : null);  
            participantUsers.addUser(u);
          }

        }

        participantUsersSet.add(participantUsers);
        // The sender is the resolved actor or the system user, not the comment author.
        return new Notification(participantUsersSet, user, this.eventId, this.companyId, dataMap);
    }

    /**
     * Picks the resource branch by comparing the feedback's resource-type string to ResourceTypes
     * names; INDEPENDENT, any other value, or a lookup that finds nothing leaves the map
     * untouched.
     */
    private void buildDataMap(final Long companyId, final Map<String, Object> dataMap, final RouteHelper routeHelper,
        final Feedback sourceFeedback, final JiraService jiraService, final String baseUrl) {
        final I18n i18n = BeanCreator.getBean(I18n.class);
        final String route = routeHelper.getRouteWithoutContext(companyId);
        
        if(ResourceTypes.ISSUE.name().equals(sourceFeedback.getResourceType())) {
          final Issue issue = jiraService.getIssueByKey(companyId, sourceFeedback.getResourceId());
          if(issue!=null) {
            // Issue links go under the Jira base URL, e.g. key ABC-12 gives baseUrl +
            // "/browse/ABC-12".
            final String resourceUrl = baseUrl + "/browse/" + issue.getKey();
            dataMap.put(FeedbackCommentEvent.RESOURCE_KEY, issue.getKey());
            dataMap.put(FeedbackCommentEvent.RESOURCE_TITLE, issue.getSummary());
            dataMap.put(FeedbackCommentEvent.FB_RESOURCE_URL, resourceUrl);
            dataMap.put(FeedbackCommentEvent.RESOURCE_TYPE_BODY, i18n.getLocaleText("com.lantetia.apps.jira.issue.text", ""));
          }
          
        } else if(ResourceTypes.OBJECTIVE.name().equals(sourceFeedback.getResourceType())) {
          final ObjectiveService objectiveService = BeanCreator.getBean(ObjectiveService.class);
          // Objective and key result ids are parsed with Long.valueOf, so a non-numeric resourceId
          // throws NumberFormatException.
          final Optional<Objective> obj = objectiveService.findByObjectiveId(this.getCompanyId(), Long.valueOf(sourceFeedback.getResourceId()), new ObjectiveConverterConfig());
          if(obj.isPresent()) {
            // Objective links join the context-free route, the okrPageUrl page entry and a
            // fragment built from the serial number; the shown key is "OBJ-" plus that number,
            // e.g. srNo 7 gives OBJ-7.
            final String okrUrl = routeHelper.getOkrResourceUrl(obj.get().getSrNo(), "ac.objectiveid=", "OBJ-");
            final String resourceUrl = route + routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
            dataMap.put(FeedbackCommentEvent.RESOURCE_KEY, "OBJ-" + obj.get().getSrNo());
            dataMap.put(FeedbackCommentEvent.RESOURCE_TITLE, obj.get().getTitle());
            dataMap.put(FeedbackCommentEvent.FB_RESOURCE_URL, resourceUrl);
            dataMap.put(FeedbackCommentEvent.RESOURCE_TYPE_BODY, i18n.getLocaleText("com.lantetia.apps.okr.objective", ""));
          }
          
        }else if(ResourceTypes.KEY_RESULT.name().equals(sourceFeedback.getResourceType())) {
          final KeyResultService krService = BeanCreator.getBean(KeyResultService.class);
          final Optional<KeyResult> obj = krService.findById(this.getCompanyId(), Long.valueOf(sourceFeedback.getResourceId()));
          if(obj.isPresent()) {
            // Same shape as the objective branch, with the key result query name and a "KR-"
            // prefix, e.g. srNo 3 gives KR-3.
            final String okrUrl = routeHelper.getOkrResourceUrl(obj.get().getSrNo(), "ac.keyresultid=", "KR-");
            final String resourceUrl = route + routeHelper.getPageUrls().get("okrPageUrl") + okrUrl;
            dataMap.put(FeedbackCommentEvent.RESOURCE_KEY, "KR-" + obj.get().getSrNo());
            dataMap.put(FeedbackCommentEvent.RESOURCE_TITLE, obj.get().getTitle());
            dataMap.put(FeedbackCommentEvent.FB_RESOURCE_URL, resourceUrl);
            dataMap.put(FeedbackCommentEvent.RESOURCE_TYPE_BODY, i18n.getLocaleText("com.lantetia.apps.okr.kr", ""));
          }
          
        
        }
        
    }

}
