/*
 * Carries the location of a finished feedback export and turns it into a notification addressed
 * only to the user who triggered it, with the file URL as its sole data item.
 */
package com.lantetia.apps.event.feedback;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.ApplicationEvent;

public class FeedbackExportEvent extends ApplicationEvent {
    private static final long serialVersionUID = 412308320022816728L;

    private final Long actorId;
    private final Long eventId;
    private final Long companyId;
    private final String fileUrl;

    public FeedbackExportEvent(final Long actorId, final Long eventId, final Long companyId, final String fileUrl) {
        // The file URL doubles as the event source.
        super(fileUrl);
        this.actorId = actorId;
        this.eventId = eventId;
        this.companyId = companyId;
        this.fileUrl = fileUrl;
    }

    public Long getActorId() {
        return actorId;
    }

    public Long getEventId() {
        return eventId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * When the actor id does not resolve, the sender becomes the system user and the single "to"
     * group is left with no users.
     */
    public Notification buildNotification() {
        Optional<User> actorOpt = BeanCreator.getUserService().findById(this.getCompanyId(), this.getActorId());
        UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
        Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        ParticipantUsers participantUsers;

        participantUsers = new ParticipantUsers();
        participantUsers.setBehaviour("to");
        participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
        if (actorOpt.isPresent()) {
            participantUsers.addUser(actorOpt.get());
        }
        participantUsersSet.add(participantUsers);

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("fileUrl", this.getFileUrl());
        return new Notification(participantUsersSet, user, this.eventId, this.companyId, dataMap);
    }
}
