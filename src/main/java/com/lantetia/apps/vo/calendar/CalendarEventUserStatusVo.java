/*
 * Value object linking one calendar to one event source with a status string, implementing
 * CalendarEventUserStatus. Its setters accept any Calendar or EventSource and convert non-VO
 * values into VOs, so the getters can return the VO types. Equality compares the calendar by id
 * only, which keeps the calendar's contents out of the comparison.
 */
package com.lantetia.apps.vo.calendar;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventUserStatus;
import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.EventSourceVo;

/**
 * Value-object form of CalendarEventUserStatus: the status a calendar gives to one event source.
 */
public class CalendarEventUserStatusVo extends AuditableVo implements CalendarEventUserStatus {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private CalendarVo calendar;

	private EventSourceVo eventSource;

	private String userStatus;

	public CalendarEventUserStatusVo() {
		super();
	}

	/**
	 * companyId is not among the arguments and stays null until setCompanyId is called.
	 */
	public CalendarEventUserStatusVo(Long id, CalendarVo calendar, EventSourceVo eventSource, String userStatus) {
		super();
		this.id = id;
		this.calendar = calendar;
		this.eventSource = eventSource;
		this.userStatus = userStatus;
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
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public CalendarVo getCalendar() {
		return calendar;
	}

	@Override
	public void setCalendar(Calendar calendar) {
		// A null or a CalendarVo is kept as is. Any other Calendar is copied through
		// CalendarVo.populate, so the copy lacks the source's user, event and status sets.
		this.calendar = calendar == null || calendar instanceof CalendarVo ? (CalendarVo) calendar
				: CalendarVo.populate(calendar);
	}

	@Override
	public EventSourceVo getEventSource() {
		return eventSource;
	}

	@Override
	public void setEventSource(EventSource eventSource) {
		// The same rule applies to the event source: VOs and null pass through, and other types
		// are copied by EventSourceVo.populate.
		this.eventSource = eventSource == null || eventSource instanceof EventSourceVo ? (EventSourceVo) eventSource
				: EventSourceVo.populate(eventSource);
	}

	@Override
	public String getUserStatus() {
		return userStatus;
	}

	@Override
	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	@Override
	public int hashCode() {
		// Uses the calendar's id rather than the whole calendar, matching equals. For example, two
		// statuses with the same id, event source and status whose calendars share id 3 but differ
		// in name hash alike and compare equal.
		return java.util.Objects.hash(id, calendar == null ? null : calendar.getId(), eventSource, userStatus);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Because it compares getClass, an instance of a subclass never equals a
		// CalendarEventUserStatusVo.
		if (obj == null || getClass() != obj.getClass())
			return false;
		CalendarEventUserStatusVo other = (CalendarEventUserStatusVo) obj;
		return java.util.Objects.equals(id, other.id)
				&& java.util.Objects.equals(calendar == null ? null : calendar.getId(), other.calendar == null ? null : other.calendar.getId())
				&& java.util.Objects.equals(eventSource, other.eventSource)
				&& java.util.Objects.equals(userStatus, other.userStatus);
	}
}
