/*
 * Wraps a UserInvitation with actor, company, host name and event ids, and turns it into a
 * Notification to the invited address. buildNotification builds a recipient from the invitation
 * email and resolves the actor. It fills the data map with the invite token, the creator's display
 * name and the host name under the key company. No notification is produced when the actor cannot
 * be found.
 */
package com.lantetia.apps.event.user;

import com.lantetia.apps.event.AsyncEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserInvitation;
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
public class UserInvitationCreatedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final Long actorId;
	private final Long companyId;
	/**
	 * hostName reaches the notification data as the value of the company key.
	 */
	private final String hostName;
	private final Long eventId;

	public UserInvitationCreatedEvent(UserInvitation uInvite, final Long actorId,
			final Long companyId, final String hostName, final Long eventId) {

		super(uInvite);

		this.actorId = actorId;
		this.companyId = companyId;
		this.hostName = hostName;
		this.eventId = eventId;
	}

	@Override
	public final UserInvitation getSource() {

		return	(UserInvitation)super.getSource();
	}

	public Notification buildNotification() {

		Notification notification = null;
		final Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		final Optional<User> actorOpt = BeanCreator.getUserService().findById(companyId, actorId);

		final ParticipantUsers participantUsers = new ParticipantUsers();
		final UserInvitation sourceInvite = (UserInvitation) super.getSource();
		final ParticipantUsers participantUsersEmails = new ParticipantUsers();

		// A null or empty email adds no recipient. Otherwise a UserVo scoped to this company
		// carries the email as both its account id and its email.
		if (sourceInvite.getEmail() != null && !sourceInvite.getEmail().isEmpty()) {

			participantUsersEmails.setBehaviour("to");
			participantUsersEmails.setParticipantType(ParticipantTypeEnum.USER.getType());
			final UserVo usrEmail = new UserVo();
			usrEmail.setCompanyId(companyId);
			usrEmail.setAccountId(sourceInvite.getEmail());
			usrEmail.setEmail(sourceInvite.getEmail());
			participantUsers.addUser(usrEmail);
		}
		final UserVo user = actorOpt.isPresent()
				? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();

		// A missing actor yields null, so the system-user fallback above never reaches a
		// notification.
		if (actorOpt.isPresent() && user != null) {

			final Map<String, Object> dataMap = new HashMap<>();
			participantUsers.setBehaviour("to");
			participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
			// The recipient group is added to the set only on this path, so the set has recipients
			// only when a notification is returned.
			participantUsersSet.add(participantUsers);

			dataMap.put("token", sourceInvite.getToken());
			dataMap.put("creator", user.getDisplayName());
			dataMap.put("company", hostName);

			notification = new Notification(participantUsersSet, user, eventId, companyId,
					dataMap);
		}
		return	notification;
	}
}
