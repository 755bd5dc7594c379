/*
 * Maps a calendar row in up_calendar with its name, public flag and colour code, an optional link
 * to a ProjectEntity, and three one-to-many collections. Each collection is found by querying the
 * child table whose getCalendar field points back here. The children therefore own the link, and
 * this table holds no columns for them.
 */
package com.lantetia.apps.server.persistence.entity.calendar;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.project.ProjectEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_calendar")
public interface CalendarEntity extends RawEntity<Long>, AuditableEntity {

	
	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	Long getId();
		
	@NotNull
	@Accessor("name")
	String getName();	
	@Mutator("name")
	void setName(String name);
	
	@Accessor("is_public")
	Boolean getIsPublic();
	@Mutator("is_public")
	void setIsPublic(Boolean isPublic);
	
	@Accessor("color_code")
	String getColorCode();
	@Mutator("color_code")
	void setColorCode(String colorCode);
	
	
	/**
	 * An unannotated relationship getter, which the library stores as a foreign-key column holding
	 * the project's id.
	 */
	ProjectEntity getProject();
	void setProject(ProjectEntity project);
	
	@OneToMany(reverse="getCalendar")
	CalendarUsersEntity[] getCalendarUsers();
	
	@OneToMany(reverse="getCalendar")
	CalendarEventSourceEntity[] getEvents();
	
	@OneToMany(reverse="getCalendar")
	CalendarEventUserStatusEntity[] getEventUserStatus();
}
