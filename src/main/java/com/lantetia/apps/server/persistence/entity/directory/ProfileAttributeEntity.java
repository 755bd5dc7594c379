/*
 * Maps up_attr, one configurable profile attribute: its name, sequence number, type, visibility
 * and editability codes, an optional formula and a mapped-by string. Each attribute points to at
 * most one ProfileAttributeSectionEntity through the section foreign key. Its choices are
 * ProfileAttributeOptionEntity rows, found by their getProfileAttribute link back to it.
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
@Table("up_attr")
public interface ProfileAttributeEntity extends RawEntity<Long>, AuditableEntity {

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
	
	
	@StringLength(255)
	@Accessor("description")
	String getDescription();
	@Mutator("description")
	void setDescription(String description);
	
	
	/**
	 * Type, visibility and editability are stored as bare integer codes, and their meaning is set
	 * by the code that reads them.
	 */
	@Accessor("type")
	Integer getType();
	@Mutator("type")
	void setType(Integer type);
	
	
	@Accessor("active")
	Boolean getActive();
	@Mutator("active")
	void setActive(Boolean active);
	
	
	@Accessor("visible_to")
	Integer getVisibleTo();
	@Mutator("visible_to")
	void setVisibleTo(Integer visibleTo);
	
	
	@Accessor("editable_to")
	Integer getEditableTo();
	@Mutator("editable_to")
	void setEditableTo(Integer editableTo);
	
	
	@Accessor("formula")
	String getFormula();
	@Mutator("formula")
	void setFormula(String formula);
	
	@Accessor("mapped_by")
	String getMappedBy();
	@Mutator("mapped_by")
	void setMappedBy(String mapped_by);
	
	/**
	 * An unannotated relationship, stored as a foreign key to up_attr_sections, which
	 * ProfileAttributeSectionEntity.getProfileAttributes reads in reverse.
	 */
	ProfileAttributeSectionEntity getSection();
	void setSection(ProfileAttributeSectionEntity profileAttributeSection);

	@OneToMany(reverse="getProfileAttribute")
	ProfileAttributeOptionEntity[] getOptions();

	
}
