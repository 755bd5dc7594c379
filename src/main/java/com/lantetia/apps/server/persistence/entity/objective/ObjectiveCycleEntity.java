/*
 * Maps an objective cycle onto up_obj_cycles, with a title, status, grading type and settings, and
 * start and end dates, all required. Duration and message are optional. ObjectiveEntity rows must
 * each reference one cycle.
 */
package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("up_obj_cycles")
@Preload
public interface ObjectiveCycleEntity extends RawEntity<Long>, AuditableEntity {
	@PrimaryKey("id")
	@AutoIncrement
	@NotNull
	Long getId();

	@Accessor("title")
	@StringLength(255)
	@NotNull
	String getTitle();

	@Mutator("title")
	void setTitle(String title);

	@Accessor("status")
	@NotNull
	Long getStatus();

	@Mutator("status")
	void setStatus(Long status);
	
	@Accessor("is_deleted")
	@NotNull
	Boolean getIsDeleted();
	
	@Mutator("is_deleted")
	void setIsDeleted(Boolean isDeleted);

	@Accessor("duration")
	@StringLength(255)
	String getDuration();

	@Mutator("duration")
	void setDuration(String duration);

	/**
	 * Required code with no default, which must be supplied at creation.
	 */
	@Accessor("grading_type")
	@NotNull
	Long getGradingType();

	@Mutator("grading_type")
	void setGradingType(Long gradingType);

	/**
	 * Required unlimited text; the getter is singular while the column is grading_settings.
	 */
	@Accessor("grading_settings")
	@StringLength(StringLength.UNLIMITED)
	@NotNull
	String getGradingSetting();

	@Mutator("grading_settings")
	void setGradingSetting(String gradingSettings);
	
	@Accessor("start_date")
	@NotNull
	Date getStartDate();

	@Mutator("start_date")
	void setStartDate(Date startDate);

	/**
	 * Property DueDate maps to column end_date, so raw queries must use end_date.
	 */
	@Accessor("end_date")
	@NotNull
	Date getDueDate();

	@Mutator("end_date")
	void setDueDate(Date endDate);
	
	/**
	 * Optional unlimited-length text column.
	 */
	@Accessor("message")
	@StringLength(StringLength.UNLIMITED)
	String getMessage();
	
	@Mutator("message")
	void setMessage(String message);

}
