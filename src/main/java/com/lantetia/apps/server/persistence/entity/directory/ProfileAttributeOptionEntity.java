/*
 * Maps up_attr_options, one selectable value of a ProfileAttributeEntity, with a sequence number
 * and a disabled flag. ProfileAttributeEntity.getOptions finds these rows through the
 * profileAttribute foreign key.
 */
package com.lantetia.apps.server.persistence.entity.directory;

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

@Preload
@Table("up_attr_options")
public interface ProfileAttributeOptionEntity extends RawEntity<Long>, AuditableEntity {

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	Long getId();
	

	
	ProfileAttributeEntity getProfileAttribute();
	void setProfileAttribute(ProfileAttributeEntity profileAttribute);
	
	@NotNull
	@StringLength(255)
	@Accessor("value")
	String getValue();
	@Mutator("value")
	void setValue(String value);
	
	
	/**
	 * The column is named sequence_no here, while the attribute and section tables use
	 * sequence_number for the same getter name.
	 */
	@Accessor("sequence_no")
	Integer getSequenceNumber();
	@Mutator("sequence_no")
	void setSequenceNumber(Integer sequenceNumber);
	
	
	@Accessor("disabled")
	Boolean getDisabled();
	@Mutator("disabled")
	void setDisabled(Boolean disabled);

}
