/*
 * Records one status string for a pair of calendar and event source, scoped to a company. Jackson
 * deserializes it as CalendarEventUserStatusVo.
 */
package com.lantetia.apps.persistence.entity.calendar;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.vo.calendar.CalendarEventUserStatusVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Tells Jackson to create CalendarEventUserStatusVo when JSON targets this interface.
 */
@JsonDeserialize(as = CalendarEventUserStatusVo.class)
public interface CalendarEventUserStatus extends Auditable {

	public final static String ENTITY_NAME = "up_cal_eve_usr_sts";

	public final static String ID = "id";
	public final static String CALENDAR_ID = "calendar_id";
	public final static String EVENT_SOURCE_ID = "event_source_id";
	public final static String USER_STATUS = "user_status";
	public final static String COMPANY_ID = "company_id";
	

	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	
	public Long getId();
	public void setId(Long id);

	public Calendar getCalendar();
	public void setCalendar(Calendar calendar);

	public EventSource getEventSource();
	public void setEventSource(EventSource eventSource);

	/**
	 * The status is free text. The constants here define no allowed values.
	 */
	public String getUserStatus();
	public void setUserStatus(String userStatus);
}
