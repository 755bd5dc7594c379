/*
 * Maps up_cal_eve_usr_sts, which stores a status string for an event source within a calendar,
 * with foreign keys to both CalendarEntity and EventSourceEntity.
 * CalendarEntity.getEventUserStatus lists these rows through getCalendar.
 */
package com.lantetia.apps.server.persistence.entity.calendar;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.event.EventSourceEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_cal_eve_usr_sts")
public interface CalendarEventUserStatusEntity extends RawEntity<Long> ,
		AuditableEntity {

	
	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	Long getId();
	
	CalendarEntity getCalendar();
	void setCalendar(CalendarEntity calendar);
	
	EventSourceEntity getEventSource();
	void setEventSource(EventSourceEntity eventSource);
	
	/**
	 * Free text with no length or NotNull constraint, so the values it takes depend entirely on
	 * the callers that write it.
	 */
	@Accessor("user_status")
	String getUserStatus();
	@Mutator("user_status")
	void setUserStatus(String userStatus);
			
}
