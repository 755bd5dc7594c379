/*
 * Maps up_labels, a named label with a numeric type, a deleted flag and an initials string. Its id
 * comes from EntityLong, so the key is a primitive long auto-increment in column ID. ReportEntity,
 * for comparison, declares a Long getId.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_labels")
public interface LabelEntity extends AuditableEntity,EntityLong {

	
	@NotNull
	@StringLength(255)
	@Accessor("name")
	String getName();
	@Mutator("name")
	void setName(String name);
	
	
	@Accessor("type")
	Integer getType();
	@Mutator("type")
	void setType(Integer type);
	
	
	@Accessor("deleted")
	Boolean getDeleted();
	@Mutator("deleted")
	void setDeleted(Boolean deleted);
	
	@Accessor("level_initials")
	String getLevelInitials();
	@Mutator("level_initials")
	void setLevelInitials(String levelInitials);

}
