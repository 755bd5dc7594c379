/*
 * Maps one row of the up_rep_section table through Active Objects, which implements this interface
 * at runtime so that each getter and setter reads or writes a column rather than a Java field.
 * Besides its own columns, a section links to a report and to a profile attribute through
 * entity-typed accessors, which Active Objects stores as foreign keys.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("up_rep_section")
public interface ReportSectionEntity extends RawEntity<Long>, AuditableEntity {

	@AutoIncrement @NotNull @PrimaryKey("id") 
	public Long getId();
		
	@NotNull @StringLength(255) @Accessor("name") 
	public String getName();
	@Mutator("name") 
	public void setName(String name);

	/**
	 * A string length of -1 asks Active Objects for an unlimited text column instead of a bounded
	 * varchar.
	 */
	@StringLength(-1) @Accessor("description") 
	public String getDescription();
	@Mutator("description") 
	public void setDescription(String desc);
	
	@Accessor("user_statuses") 
	public String getUserStatuses();
	@Mutator("user_statuses") 
	public void setUserStatuses(String userStatuses);
	
	@Accessor("chart_type") 
	public Integer getChartType();
	@Mutator("chart_type") 
	public void setChartType(Integer type);
	
	@Accessor("deleted") 
	public Boolean getDeleted();
	@Mutator("deleted") 
	public void setDeleted(Boolean deleted);
	
	@Accessor("default_attribute_id") 
	public Integer getDefaultAttributeId();
	@Mutator("default_attribute_id") 
	public void setDefaultAttributeId(Integer id);
	
	
	public ReportEntity getReport();
	public void setReport(ReportEntity o);

	public ProfileAttributeEntity getProfileAttribute();
	public void setProfileAttribute(ProfileAttributeEntity profileAttribute);
	
	

}
