/*
 * Builds the notification, and optional Slack messages, sent when an objective is created, edited
 * or deleted. buildNotification resolves the actor and the actor's Jira user, renders the
 * objective description to HTML and to plain text, and then adds up to two "to" participant
 * entries: one for the owner and one for the shared users. Each entry carries its own Slack
 * message. It then fills a data map for the notification template. The plain-text description is
 * stored in the description field and read later by createAttachment, so a Slack message built
 * before buildNotification runs has a null description field. The isCreated, isEdit and isDeleted
 * flags choose pretexts and link text, checked in that order.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.event.SlackMessageEvent;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;
import com.lantetia.apps.vo.slack.Attachment;
import com.lantetia.apps.vo.slack.SlackMessage;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectiveNotificationEvent extends SlackMessageEvent {

    private static final long serialVersionUID = 8735867448380175202L;
    protected static Logger logger = LoggerFactory.getLogger(ObjectiveNotificationEvent.class);
    private final Long actorId;
    private final Long companyId;
    private final Long eventId;
    private final boolean isEdit;
    private final boolean isDeleted;
    private final boolean isCreated;
    /**
     * Not final because buildNotification assigns it after construction; createAttachment reads it
     * as the value of the Slack description field.
     */
    private  String description;

    public ObjectiveNotificationEvent(Objective source,
                                      Long actorId,
                                      Long eventId,
                                      Boolean isEdit,
                                      Boolean isDeleted,
                                      Boolean isCreated,
                                      Long companyId) {
        super(source);
        this.actorId = actorId;
        this.companyId = companyId;
        this.eventId = eventId;
        // These assignments unbox the Boolean arguments, so passing null for any flag throws
        // NullPointerException here.
        this.isEdit = isEdit;
        this.isCreated = isCreated;
        this.isDeleted = isDeleted;
    }

    @Override
    public final Objective getSource() {
        return (Objective) super.getSource();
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

    public Notification buildNotification() {
        UserService userService = BeanCreator.getUserService();
        AdfRenderService adfRenderService = BeanCreator.getBean(AdfRenderService.class);
        JiraService jiraService = BeanCreator.getBean(JiraService.class);
        I18n i18n = BeanCreator.getBean(I18n.class);

        Objective objective = this.getSource();
        Optional<User> userOpt = userService.findById(companyId, actorId, new UserConverterConfig());
        // If no user with actorId exists in the company, the system user stands in as creator.
        UserVo user = userOpt.map(UserVo::populate).orElse(UserVo.getSystemUser());
        Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        // May return null; the owner branch and the shared-user loop below both check for it.
        User jiraUser = jiraService.getUser(objective.getCompanyId(), user.getAccountId(), false);
        User owner = objective.getOwner();
        String descriptionHtml = adfRenderService.renderToHtml(objective.getDescription());
        // Must be set before buildSlackMessage or buildShareSlackMessage runs below, because their
        // attachments read this field.
        this.description = adfRenderService.jsonToText(objective.getDescription());
        // The owner is notified only if the objective is visible to all users or the owner is
        // among its shared users, and the actor's Jira user was found and has a different account
        // id from the owner. An owner who acts on their own objective gets nothing.
        if((SharedWithOptsEnum.ALL_USERS.getId().equals(objective.getVisibility()) ||
                objective.getSharedUsers()  !=null && objective.getSharedUsers().contains(objective.getOwner())) && jiraUser != null && !jiraUser.getAccountId().equals(owner.getAccountId())){
            // This message's pretext comes from createAttachment, which uses the "assigned",
            // "edited" or "deleted" text.
            SlackMessage slackMessage = buildSlackMessage();

            //to
            ParticipantUsers participantUsers = new ParticipantUsers();
            participantUsers.setBehaviour("to");
            participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
            participantUsers.addUser(owner);
            slackMessage.addUpraiseUser(owner);
            // This is the owner's Slack message; the shared users get a separate one built below.
            participantUsers.setSlackMessage(Optional.ofNullable(slackMessage));

            participantUsersSet.add(participantUsers);
        }

        Map<String, Object> dataMap = new HashMap<>();
        // An unknown status key yields the empty default text.
        String objectiveStatus = i18n.getLocaleText(ObjectiveStatusEnum.getLabelKey(objective.getStatus()), "");

        // Puts dueDateFormatted only when the owner exists and the date parses; otherwise the key
        // is absent from the map.
        addDueDate(owner, objective, dataMap);

        if (CollectionUtils.isNotEmpty(objective.getSharedUsers())) {
            SlackMessage shareSlackMessage = buildShareSlackMessage();

            // One entry collects every shared user who passes the filter. Example: shared users
            // {owner, actor, A}, with the actor's Jira user known, leaves only A.
            ParticipantUsers pUsers = new ParticipantUsers();
            for (User sharedUser : objective.getSharedUsers()) {
                // Skips the owner, who already has the "to" entry above, and skips the actor when
                // the actor's Jira user is known.
                if (!objective.getOwner().equals(sharedUser) && (jiraUser == null || !jiraUser.getAccountId().equals(sharedUser.getAccountId()))) {
                    pUsers.setBehaviour("to");
                    pUsers.setParticipantType(ParticipantTypeEnum.SHARED_USER.getType());
                    pUsers.addUser(sharedUser);
                    shareSlackMessage.addUpraiseUser(sharedUser);
                }
            }
            pUsers.setSlackMessage(Optional.ofNullable(shareSlackMessage));
            // The entry is added only when at least one shared user passed the filter, so no empty
            // shared entry is sent.
            if (CollectionUtils.isNotEmpty(pUsers.getUsers())) {
                participantUsersSet.add(pUsers);
            }
        }
        dataMap.put("objective", objective);
        dataMap.put("objectiveType", getObjLevelDisplayName(objective));
        dataMap.put("creator", user);
        dataMap.put("isEdit", isEdit);
        dataMap.put("isDeleted", isDeleted);
        dataMap.put("isCreated", isCreated);
        dataMap.put("objDescription",descriptionHtml);
        dataMap.put("objectiveStatus", objectiveStatus);
        // If the Jira user has no avatar URLs, the key holds an empty string. If the Jira user is
        // null, the key is not set at all.
        if(jiraUser!=null){
            String avatarUrl = jiraUser.getAvatarUrls() != null ? jiraUser.getAvatarUrls().getSize24() : "";
            dataMap.put("creatorAvatarUrl", avatarUrl);
        }
        addObjectiveLabels(objective, dataMap);

        return new Notification(participantUsersSet, user, eventId, companyId, dataMap);
    }

    /**
     * Joins label names with ", ". For example, labels Q1 and Sales give "Q1, Sales". No labels,
     * or a null list, give "NA".
     */
    private void addObjectiveLabels(Objective objective, Map<String, Object> dataMap) {
        if (CollectionUtils.isEmpty(objective.getLabels())) {
            dataMap.put("objectiveLabels", "NA");
        } else {
            dataMap.put("objectiveLabels", objective.getLabels().stream().map(Label::getName).collect(Collectors.joining(", ")));
        }
    }

    /**
     * Formats the due date in the owner's time zone. A ParseException is logged and leaves
     * dueDateFormatted unset.
     */
    private void addDueDate(User owner, Objective objective, Map<String, Object> dataMap) {
        try {
            if (owner != null) {
                String dueDateFormatted =
                        DateFormatter.formatDate(DateFormatter.getDateInUserTimeZone(objective.getDueDate(), owner.getTimeZone()), Boolean.FALSE, Boolean.FALSE);
                dataMap.put("dueDateFormatted", dueDateFormatted);
            }
        } catch (ParseException e) {
            logger.error(e.getMessage());
        }
    }


    /**
     * A later user with the same id replaces an earlier one; a null list throws on iteration.
     */
    protected Map<Long, User> getUserIdAndUserMap(List<User> users) {
        Map<Long, User> map = new HashMap<>();
        for(User user : users){
            map.put(user.getId(), user);
        }
        return map;
    }
    
    /**
     * Looks up the actor again rather than reusing the result from buildNotification; the system
     * user is the fallback.
     */
    protected SlackMessage buildSlackMessage() {
        Optional<User> userOpt = BeanCreator.getUserService().findById(companyId, actorId, new UserConverterConfig());
        UserVo user = userOpt.isPresent() ? UserVo.populate(userOpt.get()) : UserVo.getSystemUser();
        I18n i18n = BeanCreator.getBean(I18n.class);
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        Objective objective = this.getSource();
        SlackMessage msg = new SlackMessage();
        msg.setAttachments(new LinkedList<>());

        Attachment attachment = createAttachment(user, objective, i18n, routeHelper);
        msg.addAttachment(attachment);
        return msg;
    }

    /**
     * Builds the same attachment as buildSlackMessage, then replaces its pretext with the "shared"
     * variants of the texts.
     */
    private SlackMessage buildShareSlackMessage() {
        Optional<User> userOpt = BeanCreator.getUserService().findById(companyId, actorId, new UserConverterConfig());
        UserVo user = userOpt.isPresent() ? UserVo.populate(userOpt.get()) : UserVo.getSystemUser();
        I18n i18n = BeanCreator.getBean(I18n.class);
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        Objective objective = this.getSource();
        String route = routeHelper.getRouteWithoutContext(objective.getCompanyId());
        SlackMessage msg = new SlackMessage();
        msg.setAttachments(new LinkedList<>());

        Attachment attachment = createAttachment(user, objective, i18n, routeHelper);

        // The profile link has the form route + "company-directory?ac.id=<actor
        // id>&ac.isuserprofile=true". It is followed by the display name and the objective level.
        // If no flag is set, the pretext stays as createAttachment left it.
        if (isCreated) {
            attachment.setPretext(
                    i18n.getText("com.lantetia.apps.okr.slack.shared.pretext",
                            new Object[]{route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)}));
        } else if (isEdit) {
            attachment.setPretext(
                    i18n.getText("com.lantetia.apps.okr.slack.shared.edited.pretext",
                            new Object[]{route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)}));
        } else if (isDeleted) {
            attachment.setPretext(
                    i18n.getText("com.lantetia.apps.okr.slack.shared.deleted.pretext",
                            new Object[]{route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)}));
        }
        msg.addAttachment(attachment);
        return msg;
    }

    /**
     * Example: a level name "Team" plus the localized objective word gives "Team <word>". A
     * missing team passes a null label.
     */
    private String getObjLevelDisplayName(Objective objective){
        I18n i18n = BeanCreator.getBean(I18n.class);
        String objType = Common.getObjLevelDisplayName(companyId, objective.getType(), Optional.ofNullable(objective.getTeam()).map(Team::getLabel).orElse(null));
        objType += " " + i18n.getLocaleText("com.lantetia.apps.okr.objective.small", "");
        return objType;
    }

    /**
     * Dates are formatted in the time zone of the user passed in, which is the actor in both
     * callers. The title is left off for deletions.
     */
    private Attachment createAttachment(User user, Objective objective, I18n i18n, RouteHelper routeHelper) {
        String route = routeHelper.getRouteWithoutContext(objective.getCompanyId());
        Attachment attachment = new Attachment();
        if (!this.isDeleted) {
            attachment.setTitle(i18n.getText("com.lantetia.apps.okr.objective.title.text"));
        }
        attachment.setCreationDate(objective.getCreated());
        if (isCreated) {
            attachment.setPretext(
                    i18n.getText("com.lantetia.apps.okr.slack.assigned.pretext",
                            new Object[]{route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)}));
            // Uses Slack's <url|text> link syntax. For an objective with serial number 7, the URL
            // ends in "okr?ac.objectiveid=OBJ-7" and the link text is the title. Deletions get no
            // link text.
            attachment.setText("<" + route + "okr?ac.objectiveid=" + "OBJ-" + objective.getSrNo() + "|" + objective.getTitle() + ">");
        } else if (isEdit) {
            attachment.setPretext(
                    i18n.getText("com.lantetia.apps.okr.slack.edited.pretext",
                            new Object[]{route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)}));
            attachment.setText("<" + route + "okr?ac.objectiveid=" + "OBJ-" + objective.getSrNo() + "|" + objective.getTitle() + ">");
        } else if (isDeleted) {
            attachment.setPretext(
                    i18n.getText("com.lantetia.apps.okr.slack.deleted.pretext",
                            new Object[]{route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)}));
        }
        // Company objectives show a start-date field. Team and all other types show the objective
        // cycle instead, and each of the three cases sets its own thumbnail and colour.
        if (ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().equals(objective.getType())) {
            try {
                attachment.addField(i18n.getText("com.lantetia.apps.okr.stateDate.text"),
                        DateFormatter.formatDate(DateFormatter.getDateInUserTimeZone(objective.getStartDate(), user.getTimeZone()), false), true);
            } catch (ParseException e) {
                logger.error(e.getMessage());
            }
            attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-company-75.png");
            attachment.setColor("#8C5B30");
        } else {
            if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(objective.getType())) {
                attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-team-75.png");
                attachment.setColor("#FF0061");
            } else {
                // Any type that is neither company nor team falls through to the individual icon.
                attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-indi-75.png");
                attachment.setColor("#781A83");
            }
            attachment.addField(i18n.getText("com.lantetia.apps.okr.objective.cycle.text"), objective.getObjectiveCycle().getTitle(), true);
        }

        try {
            // Both fields are chained in one try block. If the due date fails to parse, the
            // description field is skipped as well.
            attachment.addField(i18n.getText("com.lantetia.apps.okr.dueDate.text"),
                    DateFormatter.formatDate(DateFormatter.getDateInUserTimeZone(objective.getDueDate(), user.getTimeZone()), false), true)
                    .addField(i18n.getText("com.lantetia.apps.okr.description.text"), this.description, false);
        } catch (ParseException e) {
            logger.error(e.getMessage());
        }
        return attachment;
    }
}
