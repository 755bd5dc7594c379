/*
 * Holds a progress-calculation setting for a key result in up_obj_kr_prg_cnf. It stores an
 * aggregation code, a field name of up to 255 characters and a query text, together with a
 * required reference to the key result.
 */
package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("up_obj_kr_prg_cnf")
@Preload
public interface KeyResultProgConfigEntity extends RawEntity<Long>, AuditableEntity {
	@PrimaryKey("id")
	@AutoIncrement
	@NotNull
	Long getId();

	/**
	 * Required integer code with no default; the setter's parameter name differs from the property
	 * but maps to the same column.
	 */
	@Accessor("aggr_function")
	@NotNull
	Integer getAggrFunction();
	 
	@Mutator("aggr_function")
	void setAggrFunction(Integer aggregationFunction);

	@Accessor("field")
	@StringLength(255)
	String getField();
	
	@Mutator("field")
	void setField(String field);
	
	/**
	 * Unlimited length keeps long query texts from being truncated.
	 */
	@Accessor("jql")
	@StringLength(StringLength.UNLIMITED)
	String getJql();
	
	@Mutator("jql")
	void setJql(String jql);
	
	/**
	 * Required foreign key with no uniqueness constraint declared, so the schema does not stop
	 * several configs from pointing at one key result.
	 */
	@NotNull
	KeyResultEntity getKeyResult();
	void setKeyResult(KeyResultEntity keyResult);
}
