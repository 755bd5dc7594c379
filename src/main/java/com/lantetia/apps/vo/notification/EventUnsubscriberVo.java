package com.lantetia.apps.vo.notification;

import com.lantetia.apps.persistence.entity.notification.EventUnsubscriber;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.UserVo;

/**
 * Value-object form of EventUnsubscriber: a user (or, with no user, the whole instance) opting out
 * of one event over one notification service.
 */
public class EventUnsubscriberVo extends AuditableVo implements EventUnsubscriber {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	/**
	 * Holds only the event's id, not an event object, unlike EventParticipantVo, which keeps an
	 * EventVo.
	 */
	private Long event;

	private Integer service;

	private UserVo user;

	public EventUnsubscriberVo() {
		super();
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	/**
	 * The event's id.
	 */
	public Long getEvent() {
		return event;
	}

	/**
	 * Takes an id. No check is made that an event with this id exists.
	 */
	public void setEvent(Long event) {
		this.event = event;
	}

	@Override
	public Integer getService() {
		return service;
	}

	public void setService(Integer service) {
		this.service = service;
	}

	@Override
	public UserVo getUser() {
		return user;
	}

	public void setUser(UserVo user) {
		this.user = user;
	}
}
