/*
 * Maps up_reports, a named report with an unlimited-length description, a deleted flag and the
 * audit columns. Its sections are ReportSectionEntity rows. Because OneToMany names no reverse
 * getter, the library has to infer which field on that type links back here.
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
@Table("up_reports")
public interface ReportEntity extends AuditableEntity, RawEntity<Long> {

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
	
	@StringLength(StringLength.UNLIMITED)
	@Accessor("description")
	String getDescription();

	@Mutator("description")
	void setDescription(String description);
	

	/**
	 * No NotNull or default is declared, so this flag may read null.
	 */
	@Accessor("deleted")
	Boolean getDeleted();
	@Mutator("deleted")
	void setDeleted(Boolean deleted);
	
	@OneToMany
	ReportSectionEntity[] getReportSections();
	
}
