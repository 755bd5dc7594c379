/*
 * Maps an objective onto up_objectives. Each row must reference its owner and its cycle and carry
 * a title, status, visibility code, type code and start and due dates. Team and unit references
 * are optional. Key results, comments and grades reference rows here, and two columns fall back to
 * database defaults when creation leaves them out.
 */
package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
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

@Table("up_objectives")
@Preload
public interface ObjectiveEntity extends RawEntity<Long>, AuditableEntity {
	@PrimaryKey("id")
	@AutoIncrement
	@NotNull
	Long getId();

	@Accessor("title")
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	String getTitle();

	@Mutator("title")
	void setTitle(String title);

	/**
	 * Property Description maps to column message, so code searching by column must use message.
	 */
	@Accessor("message")
	@StringLength(StringLength.UNLIMITED)
	String getDescription();

	@Mutator("message")
	void setDescription(String description);

	@Accessor("status")
	@NotNull
	Long getStatus();

	@Mutator("status")
	void setStatus(Long status);

	@Accessor("is_deleted")
	Boolean getIsDeleted();

	@Mutator("is_deleted")
	void setIsDeleted(Boolean isDeleted);

	@NotNull
	UserEntity getOwner();

	void setOwner(UserEntity owner);

	/**
	 * Required cycle reference; the setter's parameter name differs but the setter writes the same
	 * relation.
	 */
	@NotNull
	ObjectiveCycleEntity getObjectiveCycle();

	void setObjectiveCycle(ObjectiveCycleEntity objectiveType);

	/**
	 * Property Visibility maps to column shared_with, a required code with no default.
	 */
	@Accessor("shared_with")
	@NotNull
	Long getVisibility();

	@Mutator("shared_with")
	void setVisibility(Long visibility);

	/**
	 * Property Progress maps to column progress_percentage; it is nullable, so it may be absent
	 * before any progress is stored.
	 */
	@Accessor("progress_percentage")
	Double getProgress();

	@Mutator("progress_percentage")
	void setProgress(Double progress);

	@Accessor("objective_type")
	@NotNull
	Long getType();

	@Mutator("objective_type")
	void setType(Long type);

	/**
	 * The column is punch_in_time, while KeyResultEntity uses punched_in_time for its similar
	 * property.
	 */
	@Accessor("punch_in_time")
	Date getPunchInTime();

	@Mutator("punch_in_time")
	void setPunchInTime(Date punchInTime);

	TeamEntity getTeam();
	void setTeam(TeamEntity team);

	@Accessor("start_date")
	@NotNull
	Date getStartDate();

	@Mutator("start_date")
	void setStartDate(Date startDate);

	@Accessor("due_date")
	@NotNull
	Date getDueDate();

	@Mutator("due_date")
	void setDueDate(Date dueDate);
	
	/**
	 * The database default of 5 fills this required column when creation omits it.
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
	
	@Accessor("okr_concat")
	@StringLength(StringLength.UNLIMITED)
	String getOkrConcat();
	
	@Mutator("okr_concat")
	@StringLength(StringLength.UNLIMITED)
	void setOkrConcat(String okrConcat);
	
	/**
	 * Optional unit reference, nullable like the team.
	 */
	UnitEntity getUnit();

	void setUnit(UnitEntity unit);
	
	@Accessor("is_archived")
	@Default("false")
	Boolean getIsArchived();
	
	@Mutator("is_archived")
	void setIsArchived(Boolean isArchived);

}
