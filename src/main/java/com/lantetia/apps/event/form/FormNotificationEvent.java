/*
 * Tells one recipient, the actor, that a sender performed a form action on their DistributionUser.
 * It does so both as a templated Notification and as a Slack message attached to the participant
 * entry. buildNotification resolves the actor by numeric id and the sender by account id. It
 * builds nothing unless both users exist and differ; it then calls setDataMap for the template
 * values and buildSlackMessage for the Slack attachment. buildSlackMessage repeats both lookups
 * and calls get() on them without checking. Within this class it runs only after both users have
 * been found; otherwise it throws NoSuchElementException. setDataMap writes an empty description
 * back into the shared Distribution when the description is null.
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

public class FormNotificationEvent extends SlackMessageEvent {

    private Logger logger = LoggerFactory.getLogger(FormNotificationEvent.class);
    private static final long serialVersionUID = -8116686512812776416L;
    private final Long actorId;
    private final Long companyId;
    private final Long eventId;
    private final String sender;
    private final FormMailActionEnum actionEnum;
    private final Distribution distribution;

    /**
     * The DistributionUser goes to SlackMessageEvent as the source. The Distribution is passed
     * separately and is not derived from the source here.
     */
    public FormNotificationEvent(DistributionUser source, Distribution distribution, FormMailActionEnum actionEnum, Long actorId,
            Long eventId, String sender, Long companyId) {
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
        return (DistributionUser) super.getSource();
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
        Notification notification = null;
        Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        ParticipantUsers participantUsers = new ParticipantUsers();

        Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getActorId(), new UserConverterConfig());
        // The sender is resolved from an account id string. findByAccountId can return null, so
        // the result is wrapped with ofNullable.
        Optional<User> senderOpt = Optional.ofNullable(BeanCreator.getUserService().findByAccountId(getCompanyId(), sender, new UserConverterConfig()));
        // If either user is missing, the method returns null.
        if (actorOpt.isPresent() && senderOpt.isPresent()) {
            UserVo user = UserVo.populate(actorOpt.get());
            UserVo senderVo = UserVo.populate(senderOpt.get());

            // No notification when the sender is the recipient
            if (!senderVo.equals(user)) {
                Map<String, Object> dataMap = new HashMap<>();
                setDataMap(senderVo, dataMap);

                participantUsers.setBehaviour("to");
                participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
                participantUsers.addUser(actorOpt.get());
                // The Slack message is built after the data map. ofNullable lets a null message
                // through as an empty Optional.
                SlackMessage slackMessage = buildSlackMessage();
                participantUsers.setSlackMessage(Optional.ofNullable(slackMessage));
                participantUsersSet.add(participantUsers);
                // The actor is both the notification's user and its only recipient.
                notification = new Notification(participantUsersSet, user, eventId, companyId, dataMap);
            }
        }

        return notification;

    }

    private void setDataMap(UserVo senderVo, Map<String, Object> dataMap) {
        DistributionUser source = (DistributionUser) super.getSource();

        I18n i18n = BeanCreator.getBean(I18n.class);
        JiraService jiraService = BeanCreator.getBean(JiraService.class);

        // The avatar is fetched with the distribution's own company id rather than this event's
        // companyId, keyed by the sender's account id.
        User jiraUser = jiraService.getUser(distribution.getCompanyId(), senderVo.getAccountId(), false);

        // Defaults to an empty string when the user or its avatar URLs are missing, so the
        // template always receives a string.
        String avtarUrl = "";
        if (jiraUser != null && jiraUser.getAvatarUrls() != null) {
            avtarUrl = jiraUser.getAvatarUrls().getSize32();
        }

        dataMap.put("avatarUrl", avtarUrl);
        dataMap.put("distUser", source);

        // Mutates the caller's Distribution so that the template sees "" rather than null; anyone
        // else holding that object sees the change too.
        if (distribution.getDescription() == null) {
            distribution.setDescription("");
        }
        dataMap.put("distribution", distribution);

        dataMap.put("displayName", senderVo.getDisplayName());
        dataMap.put("userId", senderVo.getId());
        // The action label is a message key, translated through I18n.
        dataMap.put("actionText", i18n.getLocaleText(actionEnum.getActionLabel(), ""));

        dataMap.put("appendUrl", "ac.distuserid=" + source.getId() + "&ac.returnurl=forms/myForms");

        dataMap.put("dueDateText",
                DateFormatter.formatDate(distribution.getEndDate(), Boolean.FALSE, Boolean.FALSE));
        // A review period is shown only when both ends are set, as "<start> <localized to> <end>";
        // otherwise the localized not-available text is used.
        if (distribution.getReviewPeriodStart() != null && distribution.getReviewPeriodEnd() != null) {
            dataMap.put("reviewPeriodText",
                    DateFormatter.formatDate(distribution.getReviewPeriodStart(), Boolean.FALSE,
                            Boolean.FALSE) + " " + i18n.getLocaleText("com.lantetia.apps.core.service.to.text", "") + " "
                            + DateFormatter.formatDate(distribution.getReviewPeriodEnd(), Boolean.FALSE,
                                    Boolean.FALSE));
        } else {
            dataMap.put("reviewPeriodText", i18n.getLocaleText("com.lantetia.apps.core.service.na.text", ""));
        }

        // The DistributionUser's numeric status is mapped to its label key, and that key is then
        // translated.
        dataMap.put("statusMessage", i18n.getLocaleText(
                DistributionUserStatusEnum.getByStatus(source.getStatus()).getStatusLabel(), ""));

        dataMap.put("distributionUserId", source.getId());

    }

    /**
     * Builds an id-to-user map; when two users share an id, the later one overwrites the earlier
     * one.
     */
    protected Map<Long, User> getUserIdAndUserMap(List<User> users) {
        Map<Long, User> map = new HashMap<>();
        for (User user : users) {
            map.put(user.getId(), user);
        }
        return map;
    }

    protected SlackMessage buildSlackMessage() {
        SlackMessage msg = new SlackMessage();
        Optional<User> receiverOpt = BeanCreator.getUserService().findById(getCompanyId(), getActorId());
        Optional<User> senderOpt = Optional.ofNullable(BeanCreator.getUserService().findByAccountId(getCompanyId(), sender));
        I18n i18n = BeanCreator.getBean(I18n.class);
        SettingService settingsService = BeanCreator.getBean(SettingService.class);
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        // The route is used as the prefix for both Slack links below.
        String route = routeHelper.getRouteWithoutContext(companyId);
        User receiver = receiverOpt.get();
        User senderUser = senderOpt.get();
        // The receiver, who is the actor, is the user the Slack message is addressed to.
        msg.addUpraiseUser(receiver);

        DistributionUser source = (DistributionUser) super.getSource();

        // The default user time zone setting decides how the due date is shown further down.
        Optional<Setting> settingsOpt = settingsService.findByKey(companyId, SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting());

        // Uses Slack's <url|text> link form. The sender's name links to their directory profile,
        // for example "<...company-directory?ac.id=7&ac.isuserprofile=true|Name> " followed by the
        // translated action text.
        String pretext = "<" + route + "company-directory?ac.id=" + senderUser.getId() + "&ac.isuserprofile=true|" + senderUser.getDisplayName()
                + ">" + " " + i18n.getText(actionEnum.getActionLabel());

        String templateDesc = distribution.getForm().getName();

        Attachment attachment = new Attachment();
        attachment.setPretext(pretext);

        // The form name is shown as the template field. The boolean true passed to addField is the
        // same for every field.
        attachment.addField(i18n.getText("com.lantetia.apps.forms.template.text"), templateDesc, true);

        // Links to the distribution user's form page and uses the distribution title as the link
        // text.
        attachment.addField(i18n.getText("com.lantetia.apps.forms.distribution.text"),
                "<" + route + "forms?ac.distuserid=" + source.getId() + "&ac.returnurl=forms/myforms |"
                        + distribution.getTitle() + ">",
                true);

        // This status comes from the Distribution, while setDataMap uses the DistributionUser's
        // status.
        attachment.addField(i18n.getText("com.lantetia.apps.forms.status.text"), DistributionStatusEnum.getStatusLabel(distribution.getStatus()),
                true);

        // Show the due date in the default user time zone when one is configured
        if (settingsOpt.isPresent()) {
            // If the time zone conversion fails to parse, the error is logged and the due date
            // field is left out of the attachment entirely.
            try {
                attachment.addField(i18n.getText("com.lantetia.apps.forms.dueDate.text"),
                        DateFormatter.formatDate(
                                DateFormatter.getDateInUserTimeZone(distribution.getEndDate(), settingsOpt.get().getValue()), Boolean.FALSE,
                                Boolean.FALSE),
                        true);
            } catch (ParseException e) {
                logger.error(e.getMessage());
            }
        } else {
            // Without the setting, the stored end date is formatted with no time zone conversion.
            attachment.addField(i18n.getText("com.lantetia.apps.forms.dueDate.text"),
                    DateFormatter.formatDate(distribution.getEndDate(), Boolean.FALSE, Boolean.FALSE),
                    true);
        }

        // The message carries exactly this one attachment.
        msg.addAttachment(attachment);

        return msg;
    }

}
