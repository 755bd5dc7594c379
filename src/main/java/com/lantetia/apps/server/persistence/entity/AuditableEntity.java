/*
 * Shared audit columns mixed into the entity interfaces below: who created a row and when, and who
 * last modified it and when. Each getter and setter pair is bound to one column name through
 * Accessor and Mutator.
 */
package com.lantetia.apps.server.persistence.entity;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.schema.StringLength;

public interface AuditableEntity {

	@StringLength(255)
	@Accessor("created_by")
	String getCreatedBy();

	@Mutator("created_by")
	void setCreatedBy(String createdBy);

	@Accessor("created")
	Date getCreated();

	@Mutator("created")
	void setCreated(Date created);

	@StringLength(255)
	@Accessor("modified_by")
	String getModifiedBy();

	@Mutator("modified_by")
	void setModifiedBy(String modifiedBy);

	@Accessor("modified")
	Date getModified();

	@Mutator("modified")
	void setModified(Date modified);
}
