/*
 * Maps up_cal_users, which links a UserEntity to a CalendarEntity with an enabled flag.
 * CalendarEntity.getCalendarUsers reads these rows back through getCalendar.
 */
package com.lantetia.apps.server.persistence.entity.calendar;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_cal_users")
public interface CalendarUsersEntity extends RawEntity<Long>, AuditableEntity {

	
	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	Long getId();
		
	UserEntity getUser();
	void setUser(UserEntity user);
	
	CalendarEntity getCalendar();
	void setCalendar(CalendarEntity calendar);	
	
	/**
	 * A nullable Boolean with no default, so a row may hold null here as well as true or false.
	 */
	@Accessor("enabled")
	Boolean getEnabled();
	@Mutator("enabled")
	void setEnabled(Boolean enabled);
	
}
