/*
 * Announces a user export by its file URL, which is both the event source and a stored field, and
 * builds a Notification telling the actor where the file is. The actor is looked up by company and
 * id. When it is found it becomes both the only recipient and the creator. Otherwise the system
 * user is the creator and the recipient group has no users.
 */
package com.lantetia.apps.event.user;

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

public class UserExportEvent extends ApplicationEvent {

	private static final long serialVersionUID = 412308320022816728L;

	private final Long actorId;
	private final Long eventId;
	private final Long companyId;
	private final String fileUrl;

	public UserExportEvent(final Long actorId, final Long eventId, final Long companyId,final String fileUrl) {

		// The URL string is the event source, so the inherited getSource yields the URL, not a
		// User.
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

	public Notification buildNotification() {
		/* Getting Actor VO */
		final Optional<User> actorOpt = BeanCreator.getUserService().findById(this.getCompanyId(),this.getActorId());
		final UserVo user = actorOpt.isPresent()? UserVo.populate(actorOpt.get()): UserVo.getSystemUser();

		/* Assigning Participants */
		final Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		final ParticipantUsers participantUsers = new ParticipantUsers();
		participantUsers.setBehaviour("to");
		participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
		if (actorOpt.isPresent()) {
			participantUsers.addUser(actorOpt.get());
		}
		participantUsersSet.add(participantUsers);

		final Map<String, Object> dataMap = new HashMap<>();
		// The only notification data is the file URL, under the key fileUrl.
		dataMap.put("fileUrl",getFileUrl());

		return new Notification(participantUsersSet, user, eventId, companyId, dataMap);
	}
}
