/*
 * Carries an actor, event id, company id and file URL as a Spring application event, and turns
 * them into a notification addressed to that actor. The file URL also serves as the event source.
 * buildNotification looks up the actor through the user service bean on each call.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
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

public class OkrExportEvent extends ApplicationEvent {

	private static final long serialVersionUID = 412308320022816728L;
	private final Long actorId;
    private final Long eventId;
    private final Long companyId;
    private final String fileUrl;

    public OkrExportEvent(
            final Long actorId,
            final Long eventId,
            final Long companyId,
            final String fileUrl) {
        // ApplicationEvent rejects a null source, so fileUrl must be non-null for the event to be
        // constructed.
        super(fileUrl);
        this.actorId = actorId;
        this.eventId = eventId;
        this.companyId = companyId;
        this.fileUrl= fileUrl;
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

    public Notification buildNotification() {
        // The actor lookup is scoped by company; when no user is found, the notification is sent
        // as the system user.
        Optional<User> actorOpt = BeanCreator.getUserService().findById(this.getCompanyId(), this.getActorId(), new UserConverterConfig());
        UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();

        final Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        final ParticipantUsers participantUsers = new ParticipantUsers();
        participantUsers.setBehaviour("to");
        participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
        // An unknown actor leaves this entry with no users, but it is still added, so the
        // notification carries one recipient entry that names nobody.
        if (actorOpt.isPresent()) {
            participantUsers.addUser(actorOpt.get());
        }
        participantUsersSet.add(participantUsers);
        final Map<String, Object> dataMap = new HashMap();
        dataMap.put("fileUrl", this.getFileUrl());

        return new Notification(participantUsersSet, user, eventId, companyId, dataMap);
    }

}
