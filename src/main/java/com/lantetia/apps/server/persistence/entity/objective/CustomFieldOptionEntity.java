/*
 * Stores one option of a custom field in up_obj_cust_fld_opt, each row holding a reference to its
 * owning field. CustomFieldEntity.getOptions follows that reference in reverse to collect a
 * field's options.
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

@Table("up_obj_cust_fld_opt")
@Preload
public interface CustomFieldOptionEntity extends RawEntity<Long>, AuditableEntity {
	@PrimaryKey("id")
	@AutoIncrement
	@NotNull
	Long getId();

	@Accessor("name")
	@StringLength(255)
	@NotNull
	String getName();

	@Mutator("name")
	void setName(String name);

	@Accessor("seq_no")
	@NotNull
	Integer getSeqNo();

	@Mutator("seq_no")
	void setSeqNo(Integer seqNo);

	@NotNull
	CustomFieldEntity getCustomField();
	
	void setCustomField(CustomFieldEntity customField);
	
	@Accessor("is_deleted")
	Boolean getIsDeleted();
	
	@Mutator("is_deleted")
	void setIsDeleted(Boolean isDeleted);

}
