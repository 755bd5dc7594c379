/*
 * Carries the data for one run of copying OKRs from one objective cycle into another: the user who
 * raised it, the acting user's id, the event type id, the company and both cycles.
 * buildNotification turns this into a notification addressed to the actor, with the two cycle
 * titles as template data. A support link is added to that data only for the clone-failure event
 * type.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.service.directory.UserService;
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

public class CloneOKRsEvent extends ApplicationEvent {

	private static final long serialVersionUID = -3264150129865945982L;

	private final Long actorId;

	private final Long eventId;

	private final Long companyId;

	private final ObjectiveCycle fromCycle;

	private final ObjectiveCycle intoCycle;

	/**
	 * The triggering User becomes the event source, so getSource can cast it back.
	 */
	public CloneOKRsEvent(Long companyId, final User source, final Long actorId, final Long eventId,
			ObjectiveCycle fromCycle, ObjectiveCycle intoCycle) {

		super(source);
		this.actorId = actorId;
		this.eventId = eventId;
		this.companyId = companyId;
		this.fromCycle = fromCycle;
		this.intoCycle = intoCycle;
	}

	@Override
	public final User getSource() {

		// The constructor only accepts a User as source, so this cast holds for every instance.
		return (User) super.getSource();

	}

	public Long getActorId() {

		return this.actorId;
	}

	public Long getEventId() {

		return this.eventId;
	}

	public Long getCompanyId() {

		return this.companyId;
	}

	public ObjectiveCycle getFromCycle() {
		return fromCycle;
	}

	public ObjectiveCycle getIntoCycle() {
		return intoCycle;
	}

	public Notification buildNotification() {

		final UserService userService = BeanCreator.getUserService();
		final Optional<User> actorOpt = userService.findById(getCompanyId(), getActorId(), new UserConverterConfig());
		// When the actor id matches no user in the company, the notification is sent as the system
		// user.
		final UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
		final Set<ParticipantUsers> participantUsersSet = new HashSet<ParticipantUsers>();
		final ParticipantUsers participantUsers = new ParticipantUsers();
		participantUsers.setBehaviour("to");
		participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
		// If the actor is not found, the "to" group is still added below but holds no users.
		if (actorOpt.isPresent()) {
			participantUsers.addUser(actorOpt.get());
		}
		participantUsersSet.add(participantUsers);

		final Map<String, Object> dataMap = new HashMap<String, Object>();

		// A null eventId makes this comparison false, so no support link is added.
		if (EventEnum.CLONE_OKRS_FAIL.getId().equals(eventId)) {
			dataMap.put("supportUrl", "https://helpdesk.example/servicedesk/customer/portal/15");
		}

		// Both cycles are dereferenced here, so neither may be null when a notification is built.
		dataMap.put("fromCycleName", getFromCycle().getTitle());
		dataMap.put("intoCycleName", getIntoCycle().getTitle());

		return new Notification(participantUsersSet, user, eventId, companyId, dataMap);

	}
}
