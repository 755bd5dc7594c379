/*
 * Records a grade for an objective, or for one of its key results, in up_obj_grades. Only the
 * objective reference is required. The key result, type code, grade, message and creator may all
 * be absent.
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

@Table("up_obj_grades")
@Preload
public interface ObjectiveGradeEntity extends RawEntity<Long>, AuditableEntity {
	@PrimaryKey("id")
	@AutoIncrement
	@NotNull
	Long getId();

	@NotNull
	ObjectiveEntity getObjective();

	void setObjective(ObjectiveEntity objective);

	/**
	 * Column okr is nullable, so a grade can belong to the objective itself with no key result.
	 */
	@Accessor("okr")
	KeyResultEntity getKeyResult();

	@Mutator("okr")
	void setKeyResult(KeyResultEntity keyResult);

	@Accessor("okr_type")
	Long getOkrType();

	@Mutator("okr_type")
	void setOkrType(Long okrType);

	/**
	 * Nullable Double, so a row can exist with a message but no grade value.
	 */
	@Accessor("grade")
	Double getGrade();

	@Mutator("grade")
	void setGrade(Double grade);

	@Accessor("message")
	@StringLength(StringLength.UNLIMITED)
	String getMessage();

	@Mutator("message")
	void setMessage(String message);

	/**
	 * Optional creator reference with a column name derived from the method name; it returns null
	 * when unset.
	 */
	UserEntity getCreator();

	void setCreator(UserEntity creator);

}
