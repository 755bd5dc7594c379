/*
 * Builds a Notification for a DistributionUser that is sent by, and addressed to, the actor, with
 * template values for the distribution, its due date and a link back to the form.
 * buildNotification returns null when the actor id matches no user in the company.
 * buildSlackMessage always returns null, so this event supplies no Slack content.
 */
package com.lantetia.apps.event.form;

import com.lantetia.apps.event.SlackMessageEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;
import com.lantetia.apps.vo.slack.SlackMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class FormReminderEvent extends SlackMessageEvent {

    private static final long serialVersionUID = -4122966485896540072L;

    private final Long actorId;

    private final Long eventId;

    private final Long companyId;

    private final Distribution distribution;

    /**
     * The DistributionUser goes to SlackMessageEvent as the source, while the Distribution is
     * stored separately.
     */
    public FormReminderEvent(DistributionUser source, Distribution distribution, Long actorId, Long eventId, Long companyId) {
        super(source);
        this.distribution = distribution;
        this.actorId = actorId;
        this.eventId = eventId;
        this.companyId = companyId;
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

        // The actor lookup is scoped by company id.
        Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getActorId());
        DistributionUser source = (DistributionUser) super.getSource();
        // With no matching actor, nothing is built and null is returned.
        if (actorOpt.isPresent()) {
            // The same user serves as the notification's sender and as its only recipient.
            UserVo user = UserVo.populate(actorOpt.get());

            Map<String, Object> dataMap = new HashMap<>();

            participantUsers.setBehaviour("to");
            participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
            participantUsers.addUser(actorOpt.get());
            participantUsersSet.add(participantUsers);

            dataMap.put("distUser", source);
            dataMap.put("distribution", distribution);

            // For distribution user id 42 this gives
            // "ac.distuserid=42&ac.returnurl=forms/myForms".
            dataMap.put("appendUrl", "ac.distuserid=" + source.getId() + "&ac.returnurl=forms/myForms");

            // The end date is formatted as stored, with no user time zone conversion.
            dataMap.put("dueDateText",
                    DateFormatter.formatDate(distribution.getEndDate(), Boolean.FALSE, Boolean.FALSE));

            // The same distribution user id is also put into the map as its own value for the
            // template.
            dataMap.put("distributionUserId", source.getId());

            notification = new Notification(participantUsersSet, user, eventId, companyId, dataMap);
        }

        return notification;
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

    /**
     * Always returns null, so anything that uses this event's Slack message must accept a missing
     * one.
     */
    protected SlackMessage buildSlackMessage() {
        return null;
    }

}
