/*
 * Active Objects maps this interface to up_watcher. Each row ties an optional user to an entity
 * id, which is qualified by an integer type. The framework implements the accessors, and @Preload
 * loads every column.
 */
package com.lantetia.apps.server.persistence.entity.watcher;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_watcher")
public interface WatcherEntity extends RawEntity<Long>, AuditableEntity {

	// PROPERTIES

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	public Long getId();

	public UserEntity getUser();
	public void setUser(UserEntity user);

	@NotNull
	@Accessor("type")
	public Integer getType();
	@Mutator("type")
	public void setType(Integer type);

	/**
	 * Active Objects pairs a mutator with its accessor by the shared column name, so their order
	 * in the interface doesn't matter. The entity id is a plain number, not a foreign key.
	 */
	@Mutator("entity_id")
	public void setEntityId(Long entityId);

	@NotNull
	@Accessor("entity_id")
	public Long getEntityId();
}
