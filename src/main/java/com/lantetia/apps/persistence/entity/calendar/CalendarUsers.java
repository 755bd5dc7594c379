/*
 * Joins a user to a calendar, within a company, with an enabled flag. It backs the membership set
 * that a Calendar exposes through getCalendarUsers.
 */
package com.lantetia.apps.persistence.entity.calendar;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;

public interface CalendarUsers extends Auditable {

	public final static String ENTITY_NAME = "up_cal_users";

	public final static String ID = "id";
	public final static String USER_ID = "user_id";
	public final static String CALENDAR_ID = "calendar_id";
	public final static String ENABLED = "enabled";
	public final static String COMPANY_ID = "company_id";

	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	
	public Long getId();
	public void setId(Long id);

	public User getUser();
	public void setUser(User user);

	public Calendar getCalendar();
	public void setCalendar(Calendar calendar);

	/**
	 * Nullable Boolean, so callers must treat null apart from false.
	 */
	public Boolean getEnabled();
	public void setEnabled(Boolean enabled);
}
