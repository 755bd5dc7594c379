/*
 * Serves as the value-object form of a calendar event source. It ties a calendar to an event
 * source, records which start and end field strings to use, and holds the selected users, teams
 * and holiday schemes. The setters taken from the CalendarEventSource interface convert the
 * calendar and event source into their Vo types through those types' populate methods. User and
 * team sets, by contrast, are stored as given. populate builds an instance from any
 * CalendarEventSource, and addUser and addTeam create their sets on first use. equals and hashCode
 * combine the inherited AuditableVo result with six core fields.
 */
package com.lantetia.apps.vo.calendar;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventSource;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.EventSourceVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CalendarEventSourceVo extends AuditableVo implements CalendarEventSource {
	private static final long serialVersionUID = -1368718926979996843L;
	
	public static final Long VIEW_USER_TYPE_ALL = 1L;
	public static final Long VIEW_USER_TYPE_SELECTED = 2L;
	
	private Long id;
	
	private CalendarVo calendar;
	
	private EventSourceVo eventSource;
	
	private Long displayDataFor;   
	 
	private String eventStartField;
	
	private String eventEndField;

	private Set<UserVo> selectedUsers;

	private Set<TeamVo> selectedTeams;

	private Map<Long, String> selectedHolidaySchemes;

    private String name;
	
    private Boolean recurring;
    
    private Boolean isProfileAttributeDeleted;
    
    private Boolean isProfileAttributeActive;
    
    private Long viewUserType;
    
    private Long companyId;

	public CalendarEventSourceVo() {
		super();
	}

	/**
	 * Sets all six core fields directly; calendar and eventSource must already be Vo instances.
	 */
	public CalendarEventSourceVo(Long id, CalendarVo calendar, EventSourceVo eventSource, Long displayDataFor, String eventStartField, String eventEndField) {
		super();
		this.id = id;
		this.calendar = calendar;
		this.eventSource = eventSource;
		this.displayDataFor = displayDataFor;
		this.eventStartField = eventStartField;
		this.eventEndField = eventEndField;
	}
	/**
	 * Same as the six-argument form except that displayDataFor stays null.
	 */
	public CalendarEventSourceVo(Long id, CalendarVo calendar, EventSourceVo eventSource, String eventStartField, String eventEndField) {
		super();
		this.id = id;
		this.calendar = calendar;
		this.eventSource = eventSource;
		this.eventStartField = eventStartField;
		this.eventEndField = eventEndField;
	}
	/**
	 * Delegates with a null id, for an instance that has no id yet.
	 */
	public CalendarEventSourceVo(CalendarVo calendar, EventSourceVo eventSource, Long displayDataFor, String eventStartField, String eventEndField) {
		this(null, calendar, eventSource, displayDataFor, eventStartField, eventEndField);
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
	public Calendar getCalendar() {
		return calendar;
	}

	@Override
	public EventSource getEventSource() {
		return eventSource;
	}

	@Override
	public Long getDisplayDataFor() {
		return displayDataFor;
	}

	@Override
	public void setDisplayDataFor(Long displayDataFor) {
		this.displayDataFor = displayDataFor;
	}

	@Override
	public String getEventStartField() {
		return eventStartField;
	}

	@Override
	public void setEventStartField(String eventStartField) {
		this.eventStartField = eventStartField;
	}

	@Override
	public String getEventEndField() {
		return eventEndField;
	}

	@Override
	public void setEventEndField(String eventEndField) {
		this.eventEndField = eventEndField;
	}

	/**
	 * Any Calendar implementation is converted through CalendarVo.populate, so getCalendar returns
	 * the converted Vo and not the object passed in.
	 */
	@Override
	public void setCalendar(Calendar calendar) {
		this.calendar = CalendarVo.populate(calendar);
	}

	@Override
	public void setEventSource(EventSource eventSource) {
		this.eventSource = EventSourceVo.populate(eventSource);
	}

	@Override
	public Set<UserVo> getSelectedUsers() {
		return selectedUsers;
	}

	/**
	 * Keeps the caller's set reference itself, cast to Set<UserVo> without converting the
	 * elements. A later addUser call therefore adds to the caller's set, and an element that is
	 * not a UserVo only fails when it is read as one.
	 */
	@Override
	public void setSelectedUsers(Set<? extends User> selectedUsers) {
		this.selectedUsers = (Set<UserVo>) selectedUsers;
	}

	@Override
	public Set<TeamVo> getSelectedTeams() {
		return selectedTeams;
	}

	@Override
	public void setSelectedTeams(Set<? extends Team> selectedTeams) {
		this.selectedTeams = (Set<TeamVo>) selectedTeams;
	}

	@Override
	public Map<Long, String> getSelectedHolidaySchemes() {
		return selectedHolidaySchemes;
	}

	@Override
	public void setSelectedHolidaySchemes(Map<Long, String> selectedHolidaySchemes) {
		this.selectedHolidaySchemes = selectedHolidaySchemes;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Boolean getIsProfileAttributeDeleted() {
		return isProfileAttributeDeleted;
	}

	@Override
	public void setIsProfileAttributeDeleted(Boolean isProfileAttributeDeleted) {
		this.isProfileAttributeDeleted = isProfileAttributeDeleted;
	}

	@Override
	public Boolean getIsProfileAttributeActive() {
		return isProfileAttributeActive;
	}

	@Override
	public void setIsProfileAttributeActive(Boolean isProfileAttributeActive) {
		this.isProfileAttributeActive = isProfileAttributeActive;
	}

	@Override
	public Boolean getRecurring() {
		return recurring;
	}

	@Override
	public void setRecurring(Boolean recurring) {
		this.recurring = recurring;
	}

	/**
	 * A null source yields an empty instance with every field null. Values are copied through the
	 * setters, so the event source is converted to an EventSourceVo. The selected user, team and
	 * holiday-scheme collections are the same objects the source holds, not copies.
	 */
	public static CalendarEventSourceVo populate(CalendarEventSource source) {
		CalendarEventSourceVo vo = new CalendarEventSourceVo();
		if(source!=null) {
			vo.setId(source.getId());
			vo.setDisplayDataFor(source.getDisplayDataFor());
			vo.setEventEndField(source.getEventEndField());
			vo.setEventSource(source.getEventSource());
			vo.setEventStartField(source.getEventStartField());
			vo.setIsProfileAttributeActive(source.getIsProfileAttributeActive());
			vo.setIsProfileAttributeDeleted(source.getIsProfileAttributeDeleted());
			vo.setName(source.getName());
			vo.setRecurring(source.getRecurring());
			vo.setSelectedHolidaySchemes(source.getSelectedHolidaySchemes());
			vo.setSelectedTeams(source.getSelectedTeams());
			vo.setSelectedUsers(source.getSelectedUsers());
			vo.setViewUserType(source.getViewUserType());
		}
		return vo;
	}

	/**
	 * Folds eventEndField, eventStartField, calendar, displayDataFor, eventSource and id into the
	 * inherited hash with the multiply-by-31 step; a null field contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((eventEndField == null) ? 0 : eventEndField.hashCode());
		result = prime * result + ((eventStartField == null) ? 0 : eventStartField.hashCode());
		result = prime * result + ((calendar == null) ? 0 : calendar.hashCode());
		result = prime * result + ((displayDataFor == null) ? 0 : displayDataFor.hashCode());
		result = prime * result + ((eventSource == null) ? 0 : eventSource.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Compares only the six core fields after the inherited check and an exact class match. Two
	 * instances that differ only in their selected users, teams, name or flags are equal, provided
	 * AuditableVo's equals also agrees.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CalendarEventSourceVo other = (CalendarEventSourceVo) obj;
		if (eventEndField == null) {
			if (other.eventEndField != null)
				return false;
		} else if (!eventEndField.equals(other.eventEndField))
			return false;
		if (eventStartField == null) {
			if (other.eventStartField != null)
				return false;
		} else if (!eventStartField.equals(other.eventStartField))
			return false;
		if (calendar == null) {
			if (other.calendar != null)
				return false;
		} else if (!calendar.equals(other.calendar))
			return false;
		if (displayDataFor == null) {
			if (other.displayDataFor != null)
				return false;
		} else if (!displayDataFor.equals(other.displayDataFor))
			return false;
		if (eventSource == null) {
			if (other.eventSource != null)
				return false;
		} else if (!eventSource.equals(other.eventSource))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public Long getViewUserType() {
		return viewUserType;
	}

	@Override
	public void setViewUserType(Long viewUserType) {
		this.viewUserType = viewUserType;
	}
	
	/**
	 * Prints only the six core fields, with calendar and eventSource shown through their own
	 * toString.
	 */
	@Override
	public String toString() {
		return "CalendarEventSourceVo [id=" + id + ", calendar=" + calendar + ", eventSource=" + eventSource
				+ ", displayDataFor=" + displayDataFor + ", EventStartField=" + eventStartField + ", EventEndField="
				+ eventEndField + "]";
	}

	/**
	 * Creates a HashSet on first use. The cast requires a UserVo, and any other User
	 * implementation throws ClassCastException. Duplicates are dropped according to UserVo's
	 * equals and hashCode.
	 */
	@Override
	public void addUser(User user) {
	    if (selectedUsers == null) {
	        selectedUsers = new HashSet<>();
        }
		selectedUsers.add((UserVo)user);
	}

	/**
	 * Follows the same rules as addUser, but for teams and TeamVo.
	 */
	@Override
	public void addTeam(Team team) {
		if (selectedTeams == null) {
			selectedTeams = new HashSet<>();
		}
		selectedTeams.add((TeamVo)team);
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;	
	}
	
}
