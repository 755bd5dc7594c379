/*
 * Models a calendar that belongs to a company and may be linked to a project and an owner. It
 * collects three child sets: member users, event sources and per-user event statuses. Jackson
 * builds CalendarVo whenever it deserializes into this interface. Each set has a whole-set setter
 * and an add method for one item.
 */
package com.lantetia.apps.persistence.entity.calendar;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.project.Project;
import com.lantetia.apps.vo.calendar.CalendarVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Set;

/**
 * Lets Jackson bind JSON to this interface by creating CalendarVo instances. Without it, Jackson
 * cannot instantiate the abstract type.
 */
@JsonDeserialize(as = CalendarVo.class)
public interface Calendar extends Auditable {

	public final static String ENTITY_NAME = "up_calendar";

	public final static String ID = "id";
	public final static String COMPANY_ID = "company_id";
	public final static String NAME = "name";
	public final static String IS_PUBLIC = "is_public";
	public final static String COLOR_CODE = "color_code";
	public final static String PROJECT_ID = "project_id";
	/**
	 * Unlike the other constants, this one does not match any getter pair in this interface.
	 */
	public final static String CALENDAR = "calendar";

	public Long getId();
	public void setId(Long id);

	public Long getCompanyId();
	public void setCompanyId(Long companyId);

	public String getName();
	public void setName(String name);

	public Boolean getIsPublic();
	public void setIsPublic(Boolean isPublic);

	public String getColorCode();
	public void setColorCode(String colorCode);

	public Project getProject();
	public void setProject(Project project);

	/**
	 * The wildcard element types let an implementation store sets of its own concrete subclasses.
	 * Callers can read elements as the base types but cannot add through the returned set.
	 */
	public Set<? extends CalendarUsers> getCalendarUsers();
	public void setCalendarUsers(Set<? extends CalendarUsers> calendarUsers);

	public Set<? extends CalendarEventSource> getEvents();
	public void setEvents(Set<? extends CalendarEventSource> events);

	public Set<? extends CalendarEventUserStatus> getEventUserStatus();
	public void setEventUserStatus(Set<? extends CalendarEventUserStatus> eventUserStatus);

	public Boolean getEnabled();
	public void setEnabled(Boolean enabled);
	
	public User getOwner();
	public void setOwner(User owner);
	
	/**
	 * Single-item adders for the three child sets, used instead of rebuilding a whole set through
	 * its setter.
	 */
	public void addCalendarUser(CalendarUsers d);
	public void addCalendarEventSource(CalendarEventSource d);
	public void addCalendarEventUserStatus(CalendarEventUserStatus d);
}
