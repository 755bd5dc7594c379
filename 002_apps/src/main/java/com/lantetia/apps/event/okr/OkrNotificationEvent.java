/*
 * Turns a created, edited or deleted objective into a Notification whose recipient groups each
 * carry a prepared Slack message. buildNotification resolves the acting user and their Jira
 * account, stores the objective's first key result in the okr field, and adds up to two recipient
 * groups: the owner, and the shared users other than the owner and the actor. The okr and
 * description fields are shared state that createAttachment reads, so both must be assigned before
 * buildSlackMessage or buildShareSlackMessage runs. The template data map is filled from the
 * objective and its key results, whose descriptions are rewritten to HTML only after the Slack
 * messages are built.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.event.SlackMessageEvent;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;
import com.lantetia.apps.vo.slack.Attachment;
import com.lantetia.apps.vo.slack.SlackMessage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * This class is used to publish OKR related notifications. Notification can be of type:
 * <ul>
 * <li>CREATED: when a new OKR is created.</li>
 * <li>EDITED: when a new OKR is edited.</li>
 * <li>DELETED: when a new OKR is deleted.</li>
 * </ul>
 */
public class OkrNotificationEvent extends SlackMessageEvent {

    private static final long serialVersionUID = 8735867448380175202L;
    protected Logger          logger           = LoggerFactory.getLogger(OkrNotificationEvent.class);

    /**
     * Id of the user who triggered the event; each message builder looks this user up again and
     * falls back to the system user when no match is found.
     */
    private final Long        actorId;
    private final Long        companyId;
    private final Long        eventId;
    /**
     * When more than one flag is true, the pretext chosen follows the order created, then edited,
     * then deleted.
     */
    private final boolean     isEdit;
    private final boolean     isDeleted;
    private final boolean     isCreated;
    /**
     * Plain-text key result description, assigned just before a Slack builder reaches
     * createAttachment, which copies it into the description field.
     */
    private String            description;
    /**
     * First key result of the source objective, set by buildNotification; createAttachment
     * dereferences it for the link and type field, so no Slack message can be built before it is
     * assigned.
     */
    private KeyResult         okr;

    /**
     * Constructor which takes an Objective as source for this event.
     * 
     * @param objective - source
     * @param actorId - user id who is responsible for this event
     * @param eventId - event id
     * @param isEdit - is it edit event?
     * @param isDeleted - is it delete event?
     * @param isCreated - is it create event?
     * @param companyId - company id
     */
    public OkrNotificationEvent(Objective objective, Long actorId,
            Long eventId,
            Boolean isEdit,
            Boolean isDeleted,
            Boolean isCreated,
            Long companyId) {
        super(objective);
        this.actorId = actorId;
        this.companyId = companyId;
        this.eventId = eventId;
        // The Boolean arguments are unboxed into primitive fields, so passing null for any flag
        // throws NullPointerException here.
        this.isEdit = isEdit;
        this.isCreated = isCreated;
        this.isDeleted = isDeleted;
    }

    @Override
    public final Objective getSource() {
        // The cast holds because the only constructor takes an Objective as source.
        return (Objective) super.getSource();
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
    
    /**
     * Returns null when the objective has no key results, so no notification is produced in that
     * case. Otherwise it returns a notification even if both recipient groups end up empty.
     */
    public Notification buildNotification() {
        UserService userService = BeanCreator.getUserService();
        AdfRenderService adfRenderService = BeanCreator.getBean(AdfRenderService.class);
        JiraService jiraService = BeanCreator.getBean(JiraService.class);
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);


        Objective objective = getSource();

        // An unknown actor id falls back to the system user rather than failing.
        Optional<User> userOpt = userService.findById(companyId, actorId, new UserConverterConfig());
        UserVo user = userOpt.isPresent()
                ? UserVo.populate(userOpt.get())
                : UserVo.getSystemUser();
        Set<ParticipantUsers> participantUsersSet = new HashSet<>();

        // The actor's Jira account keeps the actor out of the recipients; when it is null the
        // owner is not notified, but shared users still can be.
        User jiraUser = jiraService.getUser(objective.getCompanyId(), user.getAccountId(), false);

        Notification notification = null;

        Map<String, Object> dataMap = new HashMap<String, Object>();

        if (objective.getChildren() != null && ! objective.getChildren().isEmpty()) {
            // Children are copied into a list only to take one element, so which key result the
            // Slack messages describe follows the collection's iteration order, while the template
            // receives all of them.
            KeyResult keyResult = new ArrayList<>(objective.getChildren()).get(0);
            okr = keyResult;
            User owner = objective.getOwner();
            // If shared with all users or a SharedUsers then messages are sent
            if (((SharedWithOptsEnum.ALL_USERS.getId().equals(objective.getVisibility()))
                    || (objective.getSharedUsers() != null && objective.getSharedUsers().contains(objective.getOwner())))
                    && (jiraUser != null && owner != null && ! jiraUser.getAccountId().equals(owner.getAccountId()))) {

                ParticipantUsers participantUsers = new ParticipantUsers();

                
                participantUsers.setBehaviour("to");
                participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
                participantUsers.addUser(owner);

                // Sets the description field that createAttachment writes into the description
                // field of the owner's message.
                buildSlackMessageForJiraIssue(keyResult, adfRenderService, dataMap, objective, owner,
                        participantUsers);
                
                // The owner group is added even for a Jira-issues key result, in which case no
                // Slack message is set on it.
                participantUsersSet.add(participantUsers);
            }

            I18n i18n = BeanCreator.getBean(I18n.class);
            String objectiveStatus = i18n.getLocaleText(ObjectiveStatusEnum.getLabelKey(objective.getStatus()),
                    "");
            // Failures while adding shared users are logged and swallowed, so the owner's
            // notification is still built.
            try {
                buildSlackUsers(objective, jiraUser, keyResult, participantUsersSet);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }

            dataMap.put("baseUrl", routeHelper.getBaseUrl(this.companyId));
            dataMap.put("objective", objective);
            dataMap.put("objectiveType", getObjLevelDisplayName(objective));
            dataMap.put("creator", user);
            dataMap.put("isEdit", this.isEdit);
            dataMap.put("isDeleted", this.isDeleted);
            dataMap.put("isCreated", this.isCreated);

            // isMetric and the due date describe only the first key result, while okrs and
            // isMultiple cover the whole list; two children give isMultiple true.
            dataMap.put("isMetric", keyResult.getType().equals(KeyResultsEnum.METRIC.getSelection()));
            dataMap.put("okrs", objective.getChildren());
            // Must come after the Slack builders: it replaces each description in place with
            // rendered HTML, while the builders convert the stored value to plain text. Because
            // okrs holds the same collection, the template sees the HTML versions.
            setKrDescription(objective, adfRenderService);
            dataMap.put("isMultiple", objective.getChildren().size() > 1);
            dataMap.put("objectiveStatus", objectiveStatus);
            // The key is always put into the map, holding an empty string when the actor has no
            // Jira account or no avatars.
            String avtarUrl = "";

            if (jiraUser != null && jiraUser.getAvatarUrls() != null) {
                avtarUrl = jiraUser.getAvatarUrls().getSize24();
            }

            dataMap.put("creatorAvatarUrl", avtarUrl);
            notification = new Notification(participantUsersSet, user, eventId, companyId, dataMap);
        }
        return notification;
    }

    /**
     * Does nothing for Jira-issues key results, leaving the owner group without a message and the
     * map without dueDateFormatted. Otherwise description must be assigned before
     * buildSlackMessage, since createAttachment reads it. The due date is rendered in the owner's
     * time zone; a parse failure is logged and the key is left out.
     */
    private void buildSlackMessageForJiraIssue(KeyResult keyResult, AdfRenderService adfRenderService,
            Map<String, Object> dataMap, Objective objective, User owner, ParticipantUsers participantUsers) {
        if (! keyResult.getType().equals(KeyResultsEnum.JIRA_ISSUES.getSelection())) {
            description = adfRenderService.jsonToText(keyResult.getDescription());
            SlackMessage slackMessage = buildSlackMessage();
            slackMessage.addUpraiseUser(owner);
            participantUsers.setSlackMessage(Optional.ofNullable(slackMessage));

            try {
                String dueDateFormatted = DateFormatter
                        .formatDate(DateFormatter.getDateInUserTimeZone(objective.getDueDate(),
                                owner.getTimeZone()),
                                Boolean.FALSE);
                dataMap.put("dueDateFormatted", dueDateFormatted);
            } catch (ParseException e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Gathers the shared users other than the owner and the actor into one SHARED_USER group.
     * Example: shared users O, A and B with owner O and actor B give a group holding only A; when
     * the actor has no Jira account only the owner is skipped. The share message is built before
     * the emptiness check, but the group is added only if it has users, each of whom is then
     * registered on that message.
     */
    private void buildSlackUsers(Objective objective, User jiraUser, KeyResult keyResult,
            Set<ParticipantUsers> participantUsersSet) {
        if (! CollectionUtils.isEmpty(objective.getSharedUsers())) {
            ParticipantUsers pUsers = new ParticipantUsers();
            for (User sharedUser : objective.getSharedUsers()) {
                if ((! objective.getOwner().equals(sharedUser)) && (jiraUser == null || ! jiraUser.getAccountId().equals(sharedUser.getAccountId()))) {
                    pUsers.setBehaviour("to");
                    pUsers.setParticipantType(ParticipantTypeEnum.SHARED_USER.getType());
                    pUsers.addUser(sharedUser);
                }
            }

            // Behaviour and type are set only inside the loop, so an empty group has neither, and
            // it is discarded below.
            setJiraIssueDescription(keyResult, pUsers);
            
            if (pUsers.getUsers() != null && ! pUsers.getUsers().isEmpty()) {
                participantUsersSet.add(pUsers);
                pUsers.getSlackMessage()
                        .ifPresent(slackMessage -> {
                            for (User userS : pUsers.getUsers()) {
                                slackMessage.addUpraiseUser(userS);
                            }
                        });
            }
        }
    }

    /**
     * For Jira-issues key results the group gets no message; otherwise description is refreshed
     * first because buildShareSlackMessage goes through createAttachment.
     */
    private void setJiraIssueDescription(KeyResult keyResult, ParticipantUsers pUsers) {
        if (! keyResult.getType().equals(KeyResultsEnum.JIRA_ISSUES.getSelection())) {
            description = BeanCreator.getBean(AdfRenderService.class).jsonToText(keyResult.getDescription());
            SlackMessage shareSlackMessage = buildShareSlackMessage();
            pUsers.setSlackMessage(Optional.ofNullable(shareSlackMessage));
        }
    }

    /**
     * Rewrites every key result in place: a description with text becomes HTML, and an empty or
     * null one becomes a single space. For Jira-issues key results it also pulls issueSummary from
     * the stored issue details; a failure is logged and that key result keeps its previous
     * summary.
     */
    private void setKrDescription(Objective objective, AdfRenderService adfRenderService) {
        for (KeyResult kR : objective.getChildren()) {
            if (StringUtils.hasText(kR.getDescription())) {
                kR.setDescription(adfRenderService.renderToHtml(kR.getDescription()));
            } else {
                kR.setDescription(" ");
            }
            if (kR.getType().equals(KeyResultsEnum.JIRA_ISSUES.getSelection())) {
                try {
                    kR.setIssueSummary(populateIssueSummary(kR.getIssueDetails()));
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Indexes users by id; when two users share an id, the later one in the list wins.
     */
    protected Map<Long, User> getUserIdAndUserMap(List<User> users) {
        Map<Long, User> map = new HashMap<Long, User>();
        for (User user : users) {
            map.put(user.getId(), user);
        }
        return map;
    }

    /**
     * Builds the owner's message as a single attachment from createAttachment; okr and description
     * must already be set.
     */
    @Override
    protected SlackMessage buildSlackMessage() {
        Optional<User> userOpt = BeanCreator.getUserService()
                .findById(this.companyId, this.actorId, new UserConverterConfig());
        UserVo user = userOpt.isPresent()
                ? UserVo.populate(userOpt.get())
                : UserVo.getSystemUser();
        I18n i18n = BeanCreator.getBean(I18n.class);
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);

        Objective objective = getSource();
        SlackMessage msg = new SlackMessage();
        msg.setAttachments(new LinkedList<Attachment>());

        Attachment attachment = createAttachment(user, objective, i18n, routeHelper);
        msg.addAttachment(attachment);

        return msg;
    }

    /**
     * Builds the attachment used by both message kinds; buildShareSlackMessage later overwrites
     * the pretext chosen here. Deletions get no title and no key result link text.
     */
    private Attachment createAttachment(User user, Objective objective, I18n i18n, RouteHelper routeHelper) {
        SlackMessage msg = new SlackMessage();
        msg.addUpraiseUser(user);
        Attachment attachment = new Attachment();
        if (! this.isDeleted) {
            attachment.setTitle(i18n.getText("com.lantetia.apps.okr.objective.title.text"));
        }
        String route = routeHelper.getRouteWithoutContext(objective.getCompanyId());
        attachment.setCreationDate(objective.getCreated());

        if (this.isCreated) {
            attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.created.pretext",
                    route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true",
                    user.getDisplayName(), getObjLevelDisplayName(objective)));
            // Slack link markup of the form <url|label>: for a key result with srNo 5 the URL ends
            // in okr?ac.keyresultid=KR-5 and the label is the key result title.
            attachment.setText("<" + route + "okr?ac.keyresultid=" + "KR-" + okr.getSrNo() + "|" + okr.getTitle()
                    + ">");
        } else if (this.isEdit) {
            attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.edited.pretext",
                    route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true",
                    user.getDisplayName(), getObjLevelDisplayName(objective)));
            attachment.setText("<" + route + "okr?ac.keyresultid=" + "KR-" + okr.getSrNo() + "|" + okr.getTitle()
                    + ">");
        } else if (this.isDeleted) {
            attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.deleted.pretext",
                    route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true",
                    user.getDisplayName(), getObjLevelDisplayName(objective)));
        }

        Calendar instance = Calendar.getInstance();
        instance.setTime(objective.getStartDate());
        // The type label comes from the key result, not the objective.
        attachment.addField(i18n.getText("com.lantetia.apps.okr.type.text"),
                i18n.getText(KeyResultsEnum.getTypeLabel(okr.getType())), true);
        try {
            // Due date and description are added in one chained call, so a ParseException from the
            // date drops the description field as well.
            attachment.addField(i18n.getText("com.lantetia.apps.okr.dueDate.text"),
                    DateFormatter.formatDate(
                            DateFormatter.getDateInUserTimeZone(objective.getDueDate(),
                                    user.getTimeZone()),
                            false),
                    true)
                    .addField(i18n.getText("com.lantetia.apps.okr.description.text"),
                            description, false);
        } catch (ParseException e) {
            logger.error(e.getMessage());
        }
        attachment.addField(i18n.getText("com.lantetia.apps.okr.slack.parent.objective.text"),
                "<" + route + "okr?ac.objectiveid=" + "OBJ-" + objective.getSrNo() + "|" + objective.getTitle() + ">",
                false);
        // Team and company objectives get their own icon and colour; any other type, including
        // null, gets the individual icon.
        if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(objective.getType())) {
            attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-team-75.png");
            attachment.setColor("#8C5B30");
        } else if (ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().equals(objective.getType())) {
            attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-company-75.png");
            attachment.setColor("#FF0061");
        } else {
            attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-indi-75.png");
            attachment.setColor("#781A83");
        }

        return attachment;

    }

    /**
     * Reuses the owner's attachment unchanged except for the pretext, which is replaced with the
     * shared variant, so title, link, fields and colour match the owner's message. With none of
     * the three flags set, no pretext is set at all.
     */
    private SlackMessage buildShareSlackMessage() {
        Optional<User> userOpt = BeanCreator.getUserService()
                .findById(this.companyId, this.actorId, new UserConverterConfig());
        UserVo user = userOpt.isPresent()
                ? UserVo.populate(userOpt.get())
                : UserVo.getSystemUser();
        I18n i18n = BeanCreator.getBean(I18n.class);
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);

        Objective objective = getSource();
        String route = routeHelper.getRouteWithoutContext(objective.getCompanyId());
        SlackMessage msg = new SlackMessage();
        msg.setAttachments(new LinkedList<Attachment>());

        Attachment attachment = createAttachment(user, objective, i18n, routeHelper);

        if (this.isCreated) {
            attachment
                    .setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.created.shared.pretext",
                            route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true",
                            user.getDisplayName(),
                            getObjLevelDisplayName(objective)));
        } else if (this.isEdit) {
            attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.edited.shared.pretext",
                    route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true",
                    user.getDisplayName(),
                    getObjLevelDisplayName(objective)));
        } else if (this.isDeleted) {
            attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.deleted.shared.pretext",
                    route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true",
                    user.getDisplayName(),
                    getObjLevelDisplayName(objective)));
        }

        msg.addAttachment(attachment);
        return msg;
    }

    /**
     * Reads the issueSummary field from the issue details JSON; a missing field yields null, while
     * invalid JSON throws and is caught in setKrDescription.
     */
    private String populateIssueSummary(String issueDetails) throws Exception {
        return Optional.ofNullable(CustomObjectMapper.getMapper()
                .readTree(issueDetails))
                .map(json -> json.get("issueSummary"))
                .map(summary -> summary.asText())
                .orElse(null);
    }

    /**
     * Gets the level name from Common, passing the team label only when the objective has a team,
     * then appends a space and the localized objective text, so a level name X becomes "X "
     * followed by that text.
     */
    private String getObjLevelDisplayName(Objective objective) {
        I18n i18n = BeanCreator.getBean(I18n.class);
        String objType = Common.getObjLevelDisplayName(
                this.companyId,
                objective.getType(),
                Optional.ofNullable(objective.getTeam())
                .map(Team::getLabel)
                .orElse(null));
        objType += " " + i18n.getLocaleText("com.lantetia.apps.okr.objective.small", "");
        return objType;
    }
}
