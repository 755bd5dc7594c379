package com.lantetia.apps.vo.notification;

import com.lantetia.apps.persistence.entity.notification.Event;
import com.lantetia.apps.persistence.entity.notification.EventParticipant;

/**
 * Value-object form of EventParticipant: who takes part in an event (by participant type). The
 * event is held as an EventVo.
 */
public class EventParticipantVo implements EventParticipant {
	/**
	 * Version 1 of the serialized form; changing the fields without raising this can break reading
	 * of older serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;

	private Integer participantType;

	private String description;

	private EventVo event;

	public EventParticipantVo() {
		super();
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Integer getParticipantType() {
		return participantType;
	}

	@Override
	public void setParticipantType(Integer participantType) {
		this.participantType = participantType;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public EventVo getEvent() {
		return event;
	}

	@Override
	public void setEvent(Event event) {
		// An EventVo is kept as the same instance and null stays null. Any other Event is copied
		// into a new EventVo, so later changes to that source do not show here.
		this.event = event == null || event instanceof EventVo ? (EventVo) event : EventVo.populate(event);
	}

	/**
	 * Builds a VO from any EventParticipant; a null participant gives an empty VO.
	 */
	public static EventParticipantVo populate(EventParticipant participant) {
		// Always returns a new VO. With null input every field stays null, rather than the method
		// returning null.
		EventParticipantVo vo = new EventParticipantVo();
		if (participant != null) {
			vo.setId(participant.getId());
			vo.setParticipantType(participant.getParticipantType());
			vo.setDescription(participant.getDescription());
			vo.setEvent(participant.getEvent());
		}
		return vo;
	}
}
