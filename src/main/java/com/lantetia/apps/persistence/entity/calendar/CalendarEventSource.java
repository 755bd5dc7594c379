/*
 * Links one event source to a calendar and controls whose data it shows. It names the source
 * fields that supply event start and end. It holds the selected users, teams and holiday schemes,
 * a recurring flag and flags that mirror the state of the backing profile attribute. Jackson
 * deserializes it as CalendarEventSourceVo.
 */
package com.lantetia.apps.persistence.entity.calendar;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.vo.calendar.CalendarEventSourceVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;
import java.util.Set;

/**
 * Tells Jackson to create CalendarEventSourceVo when binding JSON to this interface.
 */
@JsonDeserialize(as = CalendarEventSourceVo.class)
public interface CalendarEventSource extends Auditable {

	public final static String ENTITY_NAME = "up_cal_event_src";

	/**
	 * Two further table names, one for the selected teams and one for the selected users of an
	 * event source. They back getSelectedTeams and getSelectedUsers.
	 */
	public final static String EVENT_TEAM_ENTITY_NAME = "up_cal_eve_teams";
	public final static String EVENT_USER_ENTITY_NAME = "up_cal_eve_users";

	public final static String ID = "id";
	public final static String CALENDAR_ID = "calendar_id";
	public final static String EVENT_SOURCE_ID = "event_source_id";
	public final static String DISPLAY_DATA_FOR = "display_data_for";
	public final static String EVENT_START_FIELD = "event_start_field";
	public final static String EVENT_END_FIELD = "event_end_field";
	public final static String RECURRING = "recurring";
	/**
	 * Column that points back to this event source from those two tables, while USER_ID and
	 * TEAM_ID hold the linked members.
	 */
	public final static String CALENDAR_EVENT_SOURCE_ID = "cal_eve_src_id";
	public final static String USER_ID = "user_id";
	public final static String TEAM_ID = "team_id";
	public final static String VIEW_USER_TYPE = "view_user_type";
	public final static String COMPANY_ID = "company_id";

	public Long getCompanyId();
	public void setCompanyId(Long companyId);

	/**
	 * Both the view user type and displayDataFor are held as Long codes. Their allowed values are
	 * not defined in this interface.
	 */
	public Long getViewUserType();
	public void setViewUserType(Long viewUserType);

	public Long getId();
	public void setId(Long id);

	public Calendar getCalendar();
	public void setCalendar(Calendar calendar);

	public EventSource getEventSource();
	public void setEventSource(EventSource eventSource);

	public Long getDisplayDataFor();
	public void setDisplayDataFor(Long displayDataFor);

	public Set<? extends User> getSelectedUsers();
	public void setSelectedUsers(Set<? extends User> selectedUsers);

	public Set<? extends Team> getSelectedTeams();
	public void setSelectedTeams(Set<? extends Team> selectedTeams);

	/**
	 * Maps each holiday scheme id to a String, kept apart from the user and team selections.
	 */
	public Map<Long, String> getSelectedHolidaySchemes();
	public void setSelectedHolidaySchemes(Map<Long, String> selectedHolidaySchemes);

	/**
	 * The event start and end are held as String field names, not as dates. The actual dates are
	 * read from the named fields of the event source.
	 */
	public String getEventStartField();
	public void setEventStartField(String eventStartField);

	public String getEventEndField();
	public void setEventEndField(String eventEndField);

	public String getName();
	public void setName(String name);

	/**
	 * State of the profile attribute that supplies the dates, carried with the source so callers
	 * can see whether it is deleted or inactive.
	 */
	public Boolean getIsProfileAttributeDeleted();
	public void setIsProfileAttributeDeleted(Boolean isProfileAttributeDeleted);

	public Boolean getIsProfileAttributeActive();
	public void setIsProfileAttributeActive(Boolean isProfileAttributeActive);
	
	public Boolean getRecurring();
	public void setRecurring(Boolean recurring);
	
	/**
	 * Adds one user or one team to the matching selected set.
	 */
	public void addUser(User d);

	public void addTeam(Team d);
}
