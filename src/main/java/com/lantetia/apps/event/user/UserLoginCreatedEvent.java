/*
 * Wraps a User whose login was created and builds a Notification to that user carrying the login
 * details. The source user is always the only recipient, while the actor lookup only decides which
 * creator is shown, with the system user as fallback. buildMap reads the user's login email and
 * original password, so the source's UserLogin must be set before the notification is built.
 */
package com.lantetia.apps.event.user;

import com.lantetia.apps.event.AsyncEvent;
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

@AsyncEvent
public class UserLoginCreatedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final Long actorId;
	private final Long companyId;
	private final Long eventId;

	public UserLoginCreatedEvent(final User source, final Long actorId, final Long companyId,
			final Long eventId) {

		super(source);

		this.actorId = actorId;
		this.companyId = companyId;
		this.eventId = eventId;
	}

	@Override
	public final User getSource() {

		return	(User) super.getSource();
	}

	public Notification buildNotification() {

		final Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		final ParticipantUsers participantUsers = new ParticipantUsers();
		participantUsers.setBehaviour("to");
		participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
		// The recipient is the source user, not the actor, so a notification is returned even when
		// the actor is unknown.
		participantUsers.addUser(this.getSource());
		participantUsersSet.add(participantUsers);

		final Optional<User> actorOpt = BeanCreator.getUserService().findById(this.companyId, this.actorId);
		final UserVo user = actorOpt.isPresent()
				? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
		final Map<String, Object> dataMap = buildMap(user);

		return	new Notification(participantUsersSet, user, eventId, companyId, dataMap);
	}

	/**
	 * Fills four keys from the source user and the creator. Both the source's UserLogin and the
	 * creator must be non-null, because they are dereferenced without a check.
	 */
	private Map<String, Object> buildMap(final UserVo creator) {

		final Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("toDisplayName", this.getSource().getDisplayName());
		dataMap.put("username", this.getSource().getUserLogin().getEmail());
		dataMap.put("password", this.getSource().getUserLogin().getOriginalPassword());
		dataMap.put("creator", creator.getDisplayName());

		return	dataMap;
	}
}
