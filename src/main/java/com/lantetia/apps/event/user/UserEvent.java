/*
 * Base event carrying a User together with actor, company and event ids, which subclasses such as
 * UserProfileEditedEvent read through the final getters. buildNotification resolves the actor as
 * creator, falling back to the system user. It returns a Notification with an empty participant
 * set and an empty data map, and subclasses override it to add recipients and data.
 */
package com.lantetia.apps.event.user;

import com.lantetia.apps.persistence.entity.directory.User;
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

import org.springframework.context.ApplicationEvent;

public class UserEvent extends ApplicationEvent {

	private static final long serialVersionUID = -6925962783871696374L;

	private final Long actorId;
	private final Long companyId;
	private final Long eventId;

	public UserEvent(final User source, final Long actorId, final Long companyId, final Long eventId) {

		super(source);

		this.actorId = actorId;
		this.companyId = companyId;
		this.eventId = eventId;
	}

	@Override
	public final User getSource() {

		return	(User) super.getSource();
	}

	public final Long getActorId() {

		return	actorId;
	}

	public final Long getEventId() {

		return	eventId;
	}

	public final Long getCompanyId() {

		return	companyId;
	}

	public Notification buildNotification() {

		final Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		final Optional<User> actorOpt = BeanCreator.getUserService().findById(this.getCompanyId(),
				this.getActorId());
		final UserVo user = actorOpt.isPresent()
				? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
		final Map<String, Object> dataMap = new HashMap<>();

		return	new Notification(participantUsersSet, user, eventId, companyId,
				dataMap);
	}

	/**
	 * Indexes users by id, and an empty list gives an empty map. When two users share an id, the
	 * later one in the list replaces the earlier.
	 */
	protected Map<Long, User> getUserIdAndUserMap(List<User> users) {
		Map<Long, User> map = new HashMap<>();
		for (User user : users) {
			map.put(user.getId(), user);
		}
		return map;
	}
}
