/*
 * Specialises UserEvent for profile edits, fixing the event id to USER_PROFILE_EDITED and carrying
 * the list of changed profile attributes. Its buildNotification overrides the parent to address
 * the edited user. The data map holds the edited user's name, the actor's name and the history
 * list. The actor, looked up by company, only supplies the creator, with the system user as
 * fallback.
 */
package com.lantetia.apps.event.user;

import com.lantetia.apps.event.AsyncEvent;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttributeHistory;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

@AsyncEvent
public class UserProfileEditedEvent extends UserEvent {

	private static final long serialVersionUID = 2235605710068643243L;

	/**
	 * Kept as passed and put into the data map as is, with no null or empty check.
	 */
	private final List<UserProfileAttributeHistory> userProfileAttributeHistory;

	public UserProfileEditedEvent(final User source, List<UserProfileAttributeHistory> historyList,
			final Long actorId, final Long companyId) {

		super(source, actorId, companyId, EventEnum.USER_PROFILE_EDITED.getId());

		this.userProfileAttributeHistory = historyList;
	}

	@Override
	public Notification buildNotification() {

		final Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		final ParticipantUsers participantUsers = new ParticipantUsers();
		participantUsers.setBehaviour("to");
		participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
		// The edited user, not the actor, receives the notification.
		participantUsers.addUser(super.getSource());
		participantUsersSet.add(participantUsers);

		final Optional<User> actorOpt = BeanCreator.getUserService().findById(super.getCompanyId(),
				super.getActorId());
		final UserVo user = actorOpt.isPresent()
				? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
		final Map<String, Object> dataMap = buildMap(user);

		return	new Notification(participantUsersSet, user, super.getEventId(),
				super.getCompanyId(),dataMap);
	}

	/**
	 * Receives the resolved creator as a User, whose display name goes under actorDisplayName
	 * beside the edited user's displayName.
	 */
	private Map<String, Object> buildMap(final User user) {

		final Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("displayName", super.getSource().getDisplayName());
		dataMap.put("actorDisplayName", user.getDisplayName());
		dataMap.put("historyList", userProfileAttributeHistory);

		return	dataMap;
	}
}
