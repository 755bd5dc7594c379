/*
 * Maps a custom field definition onto the up_obj_cust_fld table through Active Objects, which
 * builds the implementation of this interface at runtime and binds each getter and setter to the
 * column named in its @Accessor or @Mutator. @Preload makes every column load when a row is
 * fetched. The field's options live in a separate table and are reached through getOptions.
 */
package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("up_obj_cust_fld")
@Preload
public interface CustomFieldEntity extends RawEntity<Long>, AuditableEntity {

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

	@Accessor("description")
	@StringLength(StringLength.UNLIMITED)
	String getDescription();

	@Mutator("description")
	void setDescription(String description);

	@Accessor("is_active")
	@NotNull
	Boolean getIsActive();

	@Mutator("is_active")
	void setIsActive(Boolean isActive);

	@Accessor("seq_no")
	@NotNull
	Integer getSeqNo();

	@Mutator("seq_no")
	void setSeqNo(Integer seqNo);

	@Accessor("type")
	@NotNull
	Integer getType();

	@Mutator("type")
	void setType(Integer type);

	@Accessor("applicable_to")
	@NotNull
	Integer getApplicableTo();

	@Mutator("applicable_to")
	void setApplicableTo(Integer applicableTo);

	@Accessor("show_on")
	@NotNull
	Integer getShowOn();

	@Mutator("show_on")
	void setShowOn(Integer showOn);
	
	@Accessor("is_deleted")
	Boolean getIsDeleted();
	
	@Mutator("is_deleted")
	void setIsDeleted(Boolean isDeleted);

	/**
	 * Options are not a column of this table: Active Objects queries up_obj_cust_fld_opt for rows
	 * whose getCustomField relation points at this field, and returns an empty array when there
	 * are none.
	 */
	@OneToMany(reverse="getCustomField")
	public CustomFieldOptionEntity[] getOptions();

}
