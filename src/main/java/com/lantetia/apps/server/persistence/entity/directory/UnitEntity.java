/*
 * Maps units to the up_unit table with only a required name and a deleted flag; its identity comes
 * from EntityLong rather than a declared id.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_unit")
public interface UnitEntity extends AuditableEntity, EntityLong {
	@Accessor("name")
	@NotNull
	@StringLength(255)
	public String getName();
	@Mutator("name")
	public void setName(String name);
	
	/**
	 * Required, with a default of false, so rows created without setting it start out as not
	 * deleted.
	 */
	@Accessor("is_deleted")
	@NotNull
	@Default("false")
	public Boolean getIsDeleted();
	@Mutator("is_deleted")
	public void setIsDeleted(Boolean deleted);
	
	
}
