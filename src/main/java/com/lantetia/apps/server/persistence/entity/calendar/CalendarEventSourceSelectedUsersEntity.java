/*
 * Join row for the many-to-many link between calendar event sources and users, with its id taken
 * from EntityLong. The source link is indexed, which serves the lookups made by getSelectedUsers.
 */
package com.lantetia.apps.server.persistence.entity.calendar;

import com.lantetia.apps.server.persistence.entity.EntityLong;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("up_cal_eve_users")
public interface CalendarEventSourceSelectedUsersEntity extends EntityLong {

	
	@NotNull
	@Indexed
	CalendarEventSourceEntity getCalEveSrc();
	void setCalEveSrc(CalendarEventSourceEntity calendarEventSource);
	
	
	@NotNull
	UserEntity getUser();
	void setUser(UserEntity user);	

}
