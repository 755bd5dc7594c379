/*
 * Maps up_cal_event_src, which places one EventSourceEntity on one CalendarEntity and holds the
 * settings for showing it. These settings cover which fields give the event start and end,
 * recurrence, and which users view it. Selected users and teams are many-to-many links. Each is
 * stored as rows of a separate join entity that references this source and one user or team.
 */
package com.lantetia.apps.server.persistence.entity.calendar;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.event.EventSourceEntity;

import net.java.ao.Accessor;
import net.java.ao.ManyToMany;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_cal_event_src")
public interface CalendarEventSourceEntity extends RawEntity<Long> ,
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
	 * Resolved through up_cal_eve_users rows whose getCalEveSrc is this source. There is no setter
	 * here, so adding a user means creating such a row.
	 */
	@ManyToMany(CalendarEventSourceSelectedUsersEntity.class)
	UserEntity[] getSelectedUsers();
	
	@ManyToMany(CalendarEventSourceSelectedTeamsEntity.class)
	TeamEntity[] getSelectedTeams();
	
	@Accessor("event_start_field")
	String getEventStartField();
	@Mutator("event_start_field")
	void setEventStartField(String eventStartField);
	
	@Accessor("event_end_field")
	String getEventEndField();
	@Mutator("event_end_field")
	void setEventEndField(String eventEndField);
	
	@Accessor("display_data_for")
	Long getDisplayDataFor();
	@Mutator("display_data_for")
	void setDisplayDataFor(Long displayDataFor);		
		
	@Accessor("recurring")
	Boolean getRecurring();
	@Mutator("recurring")
	void setRecurring(Boolean recurring);
	
	/**
	 * Takes 2 when a row is inserted without a value, and NotNull keeps it from being cleared.
	 */
	@Default("2")
	@Accessor("view_user_type")
	@NotNull
	Long getViewUserType();
	@Mutator("view_user_type")
	void setViewUserType(Long viewUserType);
}
