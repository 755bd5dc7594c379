/*
 * Maps a key result onto up_obj_key_results. Each row must reference its parent objective and
 * carry an index number, a type code and a reminder frequency. The remaining columns are nullable,
 * except two that fall back to database defaults. Other tables (actions, links, progress configs,
 * comments, grades) point back to rows here.
 */
package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("up_obj_key_results")
@Preload
public interface KeyResultEntity extends RawEntity<Long>, AuditableEntity {
	@PrimaryKey("id")
	@AutoIncrement
	@NotNull
	Long getId();

	/**
	 * Required foreign key to the owning objective. The column name is derived from the method
	 * name.
	 */
	@NotNull
	ObjectiveEntity getObjective();

	void setObjective(ObjectiveEntity objective);

	@Accessor("title")
	@StringLength(StringLength.UNLIMITED)
	String getTitle();

	@Mutator("title")
	void setTitle(String title);
	
	@Accessor("description")
	@StringLength(StringLength.UNLIMITED)
	String getDescription();

	@Mutator("description")
	void setDescription(String description);

	/**
	 * Required with no default, so it must be given when the row is created.
	 */
	@Accessor("index_number")
	@NotNull
	Integer getIndexNumber();

	@Mutator("index_number")
	void setIndexNumber(Integer indexNumber);
	
	@Accessor("is_deleted")
	Boolean getIsDeleted();
	
	@Mutator("is_deleted")
	void setIsDeleted(Boolean isDeleted);

	@Accessor("start_date")
	Date getStartDate();

	@Mutator("start_date")
	void setStartDate(Date startDate);

	@Accessor("due_date")
	Date getDueDate();

	@Mutator("due_date")
	void setDueDate(Date dueDate);
	
	/**
	 * Property Type maps to column okr_type, a required code with no default.
	 */
	@Accessor("okr_type")
	@NotNull
	Long getType();	
	
	@Mutator("okr_type")
	void setType(Long type);

	/**
	 * current_value, original_value and target_value are all nullable Doubles, so any arithmetic
	 * on them needs a null check first.
	 */
	@Accessor("current_value")
	Double getCurrentValue();
	
	@Mutator("current_value")
	void setCurrentValue(Double currentValue);

	@Accessor("original_value")
	Double getOriginalValue();
	
	@Mutator("original_value")
	void setOriginalValue(Double originalValue);
	
	
	@Accessor("target_value")
	Double getTargetValue();
	
	@Mutator("target_value")
	void setTargetValue(Double targetValue);
	
	@Accessor("issue_details")
	@StringLength(StringLength.UNLIMITED)
	String getIssueDetails();
	
	@Mutator("issue_details")
	void setIssueDetails(String issueDetails);
	
	@Accessor("issue_id")
	Long getIssueId();
	
	@Mutator("issue_id")
	void setIssueId(Long issueId);
		
	UserEntity getOwner();
	void setOwner(UserEntity owner);
	
	@Accessor("weightage")
	Long getWeightage();
	
	@Mutator("weightage")
	void setWeightage(Long weightage);
	
	/**
	 * The column is punched_in_time, which differs from the punch_in_time column used by
	 * ObjectiveEntity, so queries across both tables cannot share the name.
	 */
	@Accessor("punched_in_time")
	Date getPunchInTime();

	@Mutator("punched_in_time")
	void setPunchInTime(Date punchInTime);
	
	@Accessor("reminder_date")
	Date getReminderDate();
	
	@Mutator("reminder_date")
	void setReminderDate(Date reminderDate);
	
	@Accessor("reminder_frequency")
	@NotNull
	Long getReminderFrequency();
	
	@Mutator("reminder_frequency")
	void setReminderFrequency(Long reminderFrequency);
	
	/**
	 * The database default of 5 lets a row be created without this value while the column stays
	 * not null.
	 */
	@Accessor("conf_status")
	@NotNull
	@Default("5")
	Integer getConfStatus();
	 
	@Mutator("conf_status") 
	void setConfStatus(Integer confStatus);
	
	@Accessor("conf_score")
	Double getConfScore();
	
	@Mutator("conf_score")
	void setConfScore(Double confScore);
	

	@Accessor("progress_cal_formula")
	String getProgressCalFormula();
	 
	@Mutator("progress_cal_formula") 
	void setProgressCalFormula(String progressCalFormula);
	
	/**
	 * The database default of 2 fills this required column when creation omits it.
	 */
	@NotNull
	@Default("2")
	@Accessor("progress_cal_mode")
	Integer getProgressCalMode();
	
	@Mutator("progress_cal_mode")
	void setProgressCalMode(Integer progressCalMode);
	
	/**
	 * The column is unlimited-length text, so the value can exceed the 255 limit used elsewhere.
	 */
	@Accessor("okr_concat")
	@StringLength(StringLength.UNLIMITED)
	String getOkrConcat();
	
	@Mutator("okr_concat")
	@StringLength(StringLength.UNLIMITED)
	void setOkrConcat(String okrConcat);

	/**
	 * Property Progress maps to column progress_percentage and is nullable.
	 */
	@Accessor("progress_percentage")
	Double getProgress();

	@Mutator("progress_percentage")
	void setProgress(Double progress);
	
	@Accessor("behavior")
	Integer getBehavior();
	
	@Mutator("behavior")
	void setBehavior(Integer behavior);
	
	/**
	 * Nullable, like the other value columns, so it can be absent even when target_value is set.
	 */
	@Accessor("min_target_value")
	Double getMinTargetValue();
	
	@Mutator("min_target_value")
	void setMinTargetValue(Double minTargetValue);

}
