/*
 * Maps up_designations, a named designation with a deleted flag and an optional external id. The
 * name is capped at 255 characters and indexed, which helps queries that filter by name.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_designations")
public interface DesignationEntity extends RawEntity<Long>, AuditableEntity {

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	Long getId();
	
	@NotNull
	@StringLength(255)
	@Accessor("name")
	@Indexed
	String getName();
	@Mutator("name")
	void setName(String name);
	
	@NotNull
	@Accessor("deleted")
	Boolean getDeleted();
	@Mutator("deleted")
	void setDeleted(Boolean deleted);

	/**
	 * Optional, unlike name and deleted, which are both NotNull.
	 */
	@StringLength(255)
	@Accessor("external_id")
	String getExternalId();
	@Mutator("external_id")
	void setExternalId(String externalId);
}
