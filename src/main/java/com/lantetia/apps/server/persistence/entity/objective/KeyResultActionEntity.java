/*
 * Maps an action belonging to a key result onto up_obj_kr_actions. Each row must reference its key
 * result and carry a type code, while the title, dates, issue data, progress and owner are
 * optional. Deletion is recorded in the is_deleted flag rather than by removing the row.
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
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("up_obj_kr_actions")
@Preload
public interface KeyResultActionEntity extends RawEntity<Long>, AuditableEntity {
	@PrimaryKey("id")
	@AutoIncrement
	@NotNull
	Long getId();

	@NotNull
	KeyResultEntity getKeyResult();

	void setKeyResult(KeyResultEntity keyResult);

	@Accessor("title")
	String getTitle();

	@Mutator("title")
	void setTitle(String title);

	@Accessor("is_deleted")
	Boolean getIsDeleted();

	@Mutator("is_deleted")
	void setIsDeleted(Boolean isDeleted);

	@Accessor("due_date")
	Date getDueDate();
	
	@Mutator("due_date")
	void setDueDate(Date dueDate);

	
	/**
	 * Unlimited length makes this a large-text column rather than a bounded string.
	 */
	@Accessor("issue_details")
	@StringLength(StringLength.UNLIMITED)
	String getIssueDetails();
	
	@Mutator("issue_details")
	void setIssueDetails(String issueDetails);

	@Accessor("issue_id")
	Long getIssueId();
	
	@Mutator("issue_id")
	void setIssueId(Long issueId);

	/**
	 * The Java property is Type but the column is action_type, so raw queries must use the column
	 * name.
	 */
	@Accessor("action_type")
	@NotNull
	Long getType();

	@Mutator("action_type")
	void setType(Long type);

	/**
	 * The property is Progress but the column is progress_percentage. It is nullable, so callers
	 * must handle a missing value.
	 */
	@Accessor("progress_percentage")
	Double getProgress();

	@Mutator("progress_percentage")
	void setProgress(Double progress);
	
	UserEntity getOwner();

	void setOwner(UserEntity owner);

}
