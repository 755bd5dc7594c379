/*
 * Builds the notification and the Slack message sent to a user when an action, given by a
 * FormMailActionEnum, happens on a distribution user's form. buildNotification resolves the actor
 * by numeric id and the sender by account id. Only when both exist and differ does it return a
 * Notification addressed to the actor, with a data map from setDataMap and a Slack message from
 * buildSlackMessage attached. Otherwise it returns null. setDataMap gathers the template values:
 * the sender's avatar from Jira, the distribution, the localized action and status texts, the due
 * date and the review period. buildSlackMessage repeats the user lookups and formats one
 * attachment. Its due date uses the company's default user timezone setting when that setting
 * exists.
 */
package com.lantetia.apps.event.form;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.DistributionStatusEnum;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.event.SlackMessageEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.service.workflow.function.form.FormMailActionEnum;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;
import com.lantetia.apps.vo.slack.Attachment;
import com.lantetia.apps.vo.slack.SlackMessage;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FormNotificationEvent.
 */
public class FormNotificationEvent extends SlackMessageEvent {

    /**
     * Used only to log the ParseException raised while formatting the due date in the company
     * timezone.
     */
    private Logger logger = LoggerFactory.getLogger(FormNotificationEvent.class);

    private static final long serialVersionUID = -8116686512812776416L;
    private final Long actorId;
    private final Long companyId;
    private final Long eventId;
    /**
     * Account id of the user who performed the action; it is resolved with findByAccountId, not by
     * numeric id.
     */
    private final String sender;
    /**
     * Supplies the message key for the action label shown in both the data map and the Slack
     * pretext.
     */
    private final FormMailActionEnum actionEnum;
    private final Distribution distribution;

    /**
     * Instantiates a new form notification event.
     *
     * @param source the distribution user
     * @param actorId the actor id
     * @param eventId the event id
     */
    public FormNotificationEvent(DistributionUser source,
                                 Distribution distribution,
                                 FormMailActionEnum actionEnum,
                                 Long actorId,
                                 Long eventId,
                                 String sender,
                                 Long companyId) {
        super(source);
        this.actorId = actorId;
        this.distribution = distribution;
        this.eventId = eventId;
        this.companyId = companyId;
        this.actionEnum = actionEnum;
        this.sender = sender;
    }

    @Override
    public final DistributionUser getSource() {
        // Narrows the source back to the DistributionUser that the constructor passed to the
        // superclass.
        return (DistributionUser) super.getSource();
    }

    /**
     * Gets the actor id.
     *
     * @return the actor id
     */
    public final Long getActorId() {
        return this.actorId;
    }

    /**
     * Gets the event id.
     *
     * @return the event id
     */
    public final Long getEventId() {
        return this.eventId;
    }

    /**
     * Gets the company id.
     *
     * @return the company id
     */
    public final Long getCompanyId() {
        return this.companyId;
    }

    public Notification buildNotification() {

        // Stays null when the actor or the sender is not found, or when the two are equal, so
        // callers must handle a null result.
        Notification notification = null;
        Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        ParticipantUsers participantUsers = new ParticipantUsers();

        Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getActorId(), new UserConverterConfig());
        // findByAccountId returns a User or null rather than an Optional, hence the ofNullable
        // wrap.
        Optional<User> senderOpt = Optional.ofNullable(BeanCreator.getUserService().findByAccountId(getCompanyId(), sender, new UserConverterConfig()));
        if (actorOpt.isPresent() && senderOpt.isPresent()) {
            UserVo user = UserVo.populate(actorOpt.get());
            UserVo senderVo = UserVo.populate(senderOpt.get());
            // Skips the notification when the sender and the actor, who is the recipient, compare
            // equal as UserVo, as when the recipient performed the action themselves.
            if(!senderVo.equals(user)) {
                Map<String, Object> dataMap = new HashMap<>();

                setDataMap(senderVo, dataMap);

                participantUsers.setBehaviour("to");
                participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
                // The actor is the recipient and also the user passed to Notification; the
                // sender's details reach the template only through the data map.
                participantUsers.addUser(actorOpt.get());
                // Runs only inside the branch where both users were found; buildSlackMessage
                // repeats those lookups and unwraps them directly.
                SlackMessage slackMessage = buildSlackMessage();
                participantUsers.setSlackMessage(Optional.ofNullable(slackMessage));
                participantUsersSet.add(participantUsers);
                notification = new Notification(participantUsersSet, user, eventId, companyId, dataMap);
            }
        }
        return notification;
    }

    private void setDataMap(UserVo senderVo, Map<String, Object> dataMap) {
        DistributionUser source = (DistributionUser) super.getSource();
        I18n i18n = BeanCreator.getBean(I18n.class);
        JiraService jiraService = BeanCreator.getBean(JiraService.class);
        // The avatar comes from the sender's Jira user in the distribution's company.
        User jiraUser = jiraService.getUser(distribution.getCompanyId(), senderVo.getAccountId(), false);
        // Falls back to an empty string when Jira returns no user or no avatar set; otherwise the
        // 32-pixel avatar URL is used.
        String avtarUrl = "";
        if(null!=jiraUser && null!=jiraUser.getAvatarUrls()){
            avtarUrl = jiraUser.getAvatarUrls().getSize32();
        }
        dataMap.put("avatarUrl", avtarUrl);
        dataMap.put("distUser", source);
        // Mutates the shared distribution entity: a null description is replaced with "" before
        // the distribution is put in the map.
        if(distribution.getDescription() == null){
            distribution.setDescription("");
        }
        dataMap.put("distribution", distribution);
        dataMap.put("displayName", senderVo.getDisplayName());
        dataMap.put("userId", senderVo.getId());
        dataMap.put("actionText", i18n.getLocaleText(actionEnum.getActionLabel(), ""));
        dataMap.put("appendUrl", "ac.distuserid=" + source.getId() + "&ac.returnurl=forms/myForms");
        // Due date formatted as stored, without any timezone conversion, unlike the Slack
        // attachment.
        dataMap.put("dueDateText", DateFormatter.formatDate(distribution.getEndDate(), Boolean.FALSE, Boolean.FALSE));

        // Needs both ends of the review period. The start and end dates are joined by the
        // localized text of the "...to.text" key, and the localized "...na.text" is used when
        // either end is missing.
        if(null != distribution.getReviewPeriodStart() && null != distribution.getReviewPeriodEnd()) {
            dataMap.put("reviewPeriodText", DateFormatter.formatDate(distribution.getReviewPeriodStart(),
                                                                        Boolean.FALSE,
                                                                        Boolean.FALSE)
                                                                            + " " + i18n.getLocaleText("com.lantetia.apps.core.service.to.text", "") + " "
                                                                            + DateFormatter.formatDate(distribution.getReviewPeriodEnd(),
                                                                                                        Boolean.FALSE,
                                                                                                        Boolean.FALSE));
        } else {
            dataMap.put("reviewPeriodText", i18n.getLocaleText("com.lantetia.apps.core.service.na.text", ""));
        }

        // The distribution user's status must match a DistributionUserStatusEnum entry, because
        // the result of getByStatus is used without a check.
        dataMap.put("statusMessage", i18n.getLocaleText(DistributionUserStatusEnum.getByStatus(source.getStatus()).getStatusLabel(), ""));
        dataMap.put("distributionUserId", source.getId());
    }

    /**
     * Builds an id-to-user map; when two users share an id, the one later in the list wins.
     */
    protected Map<Long, User> getUserIdAndUserMap(List<User> users) {
        Map<Long, User> map = new HashMap<>();
        for (User user : users) {
            map.put(user.getId(), user);
        }
        return map;
    }

    @Override
    protected SlackMessage buildSlackMessage() {
        SlackMessage msg = new SlackMessage();

        Optional<User> receiverOpt = BeanCreator.getUserService().findById(getCompanyId(), getActorId());
        Optional<User> senderOpt = Optional.ofNullable(BeanCreator.getUserService().findByAccountId(getCompanyId(), sender));
        I18n i18n = BeanCreator.getBean(I18n.class);
        SettingService settingsService = BeanCreator.getBean(SettingService.class);
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        String route = routeHelper.getRouteWithoutContext(companyId);
        // Relies on both users existing, because get() throws NoSuchElementException on an empty
        // Optional.
        User receiver = receiverOpt.get();
        User senderUser = senderOpt.get();
        msg.addUpraiseUser(receiver);

        DistributionUser source = (DistributionUser) super.getSource();
        Optional<Setting> settingsOpt = settingsService.findByKey(companyId, SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting());

        // Uses Slack's <url|label> link form; for a sender with id 7 named Ana this gives
        // "<{route}company-directory?ac.id=7&ac.isuserprofile=true|Ana> " followed by the action
        // label.
        String pretext = "<" + route + "company-directory?ac.id=" + senderUser.getId() + "&ac.isuserprofile=true|"
                            + senderUser.getDisplayName() + "> " + i18n.getText(actionEnum.getActionLabel());
        String templateDesc = distribution.getForm().getName();

        Attachment attachment = new Attachment();
        attachment.setPretext(pretext);
        attachment.addField(i18n.getText("com.lantetia.apps.forms.template.text"), templateDesc, true);
        // Links the distribution title to the form page for this distribution user.
        attachment.addField(i18n.getText("com.lantetia.apps.forms.distribution.text"), "<" + route + "forms" +"?ac.distuserid="+source.getId()+"&ac.returnurl=forms/myforms |"+ distribution.getTitle()+">", true);
        attachment.addField(i18n.getText("com.lantetia.apps.forms.status.text"), DistributionStatusEnum.getStatusLabel(distribution.getStatus()), true);
        // With a default timezone setting, the end date is converted to that zone before
        // formatting. If parsing fails, the error is logged and the attachment gets no due-date
        // field at all.
        if(settingsOpt.isPresent()){
            try {
                attachment.addField(i18n.getText("com.lantetia.apps.forms.dueDate.text"), DateFormatter.formatDate(DateFormatter.getDateInUserTimeZone(distribution.getEndDate(), settingsOpt.get().getValue()), Boolean.FALSE, Boolean.FALSE), true);
            } catch (ParseException e) {
                logger.error(e.getMessage());
            }
        }else{
            // Without the setting, the end date is formatted as stored.
            attachment.addField(i18n.getText("com.lantetia.apps.forms.dueDate.text"), DateFormatter.formatDate(distribution.getEndDate(), Boolean.FALSE, Boolean.FALSE), true);
        }
        msg.addAttachment(attachment);
        return msg;
    }
}
