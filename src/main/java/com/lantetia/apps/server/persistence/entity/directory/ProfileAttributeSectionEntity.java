/*
 * Maps up_attr_sections, a named group of profile attributes with a sequence number, a deleted
 * flag and a description. The section table holds no attribute columns. Instead,
 * getProfileAttributes queries up_attr for rows whose section link points here, so moving an
 * attribute means calling setSection on that attribute.
 */
package com.lantetia.apps.server.persistence.entity.directory;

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

@Preload
@Table("up_attr_sections")
public interface ProfileAttributeSectionEntity extends RawEntity<Long>, AuditableEntity {

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	Long getId();
	
	@NotNull
	@StringLength(255)
	@Accessor("name")
	String getName();
	@Mutator("name")
	void setName(String name);
	
	@NotNull
	@Accessor("sequence_number")
	Integer getSequenceNumber();
	@Mutator("sequence_number")
	void setSequenceNumber(Integer sequenceNumber);
	
	@NotNull
	@Accessor("deleted")
	Boolean getDeleted();
	@Mutator("deleted")
	void setDeleted(Boolean deleted);
	
	/**
	 * Without StringLength, the library's default varchar length applies here, unlike the explicit
	 * 255 on name.
	 */
	@Accessor("description")
	String getDescription();
	@Mutator("description")
	void setDescription(String description);
	
	@OneToMany(reverse="getSection")
	ProfileAttributeEntity[] getProfileAttributes();
	

}
