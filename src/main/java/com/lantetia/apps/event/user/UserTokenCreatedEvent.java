/*
 * Wraps a UserToken with actor, company and event ids, and builds a Notification that sends the
 * token to the actor. buildNotification looks the actor up by company and uses it as both
 * recipient and creator. It puts the token value in the data map under the key token. When the
 * actor is missing it returns null, so callers must handle a null notification.
 */
package com.lantetia.apps.event.user;

import com.lantetia.apps.event.AsyncEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserToken;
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
public class UserTokenCreatedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final Long actorId;
	private final Long companyId;
	private final Long eventId;

	public UserTokenCreatedEvent(final UserToken source, final Long actorId, final Long companyId,
			final Long eventId) {

		super(source);

		this.actorId = actorId;
		this.companyId = companyId;
		this.eventId = eventId;
	}

	@Override
	public final UserToken getSource() {

		return	(UserToken)super.getSource();
	}

	public Notification buildNotification() {

		Notification notification = null;
		final Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		final Optional<User> actorOpt = BeanCreator.getUserService().findById(companyId, actorId);

		final ParticipantUsers participantUsers = new ParticipantUsers();
		participantUsers.setBehaviour("to");
		participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
		if (actorOpt.isPresent()) {
			participantUsers.addUser(actorOpt.get());
		}
		participantUsersSet.add(participantUsers);
		final UserVo user = actorOpt.isPresent()
				? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
		// The source is a UserToken, not a User, so the token value comes from it rather than from
		// the actor.
		final UserToken sourceToken = (UserToken) super.getSource();

		// With no actor, the system-user fallback goes unused and the method returns null.
		if (actorOpt.isPresent() && user != null) {

			final Map<String, Object> dataMap = new HashMap<>();
			participantUsers.setBehaviour("to");
			participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
			participantUsers.addUser(actorOpt.get());
			participantUsersSet.add(participantUsers);

			// Only the token string is passed as notification data, under the key token.
			dataMap.put("token", sourceToken.getToken());

			notification = new Notification(participantUsersSet, user, eventId, companyId,
					dataMap);
		}
		return	notification;
	}
}
