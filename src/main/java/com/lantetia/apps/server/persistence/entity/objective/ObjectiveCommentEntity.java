/*
 * Maps a comment on an objective onto up_obj_comments, optionally tied to one of the objective's
 * key results. Each row needs its objective, author, sharing code and event code. The users a
 * comment is shared with are held in ObjectiveCommentSharingEntity rows that reference it.
 */
package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("up_obj_comments")
@Preload
public interface ObjectiveCommentEntity extends RawEntity<Long>, AuditableEntity {
	@PrimaryKey("id")
	@AutoIncrement
	@NotNull
	Long getId();

	/**
	 * Property Comment maps to column message, which is unlimited text.
	 */
	@Accessor("message")
	@StringLength(StringLength.UNLIMITED)
	String getComment();

	@Mutator("message")
	void setComment(String comment);

	@NotNull
	ObjectiveEntity getObjective();

	void setObjective(ObjectiveEntity objective);

	/**
	 * Column okr is nullable, so a comment may belong to the objective alone with no key result.
	 */
	@Accessor("okr")
	KeyResultEntity getKeyResult();

	@Mutator("okr")
	void setKeyResult(KeyResultEntity keyResult);

	@Accessor("shared_with")
	@NotNull
	Long getSharedWith();

	@Mutator("shared_with")
	void setSharedWith(Long sharedWith);

	/**
	 * Required code with no default; the setter's parameter name does not match the property, but
	 * it writes the event column.
	 */
	@Accessor("event")
	@NotNull
	Long getEvent();

	@Mutator("event")
	void setEvent(Long status);
	
	@Accessor("kr_type")
	Long getKrType();

	@Mutator("kr_type")
	void setKrType(Long krType);

	/**
	 * Required author reference, with the column name derived from the method name.
	 */
	@NotNull
	UserEntity getUser();

	void setUser(UserEntity user);

}
