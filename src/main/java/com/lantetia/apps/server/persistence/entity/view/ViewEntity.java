/*
 * Active Objects maps this interface to up_views. Each row stores a view's name, an integer type,
 * filter and column definitions as unlimited text, a description, and flags for system, deleted,
 * default order and sharing. ViewUserEntity and ViewTeamEntity rows refer back to a view to link
 * it with users and teams. @Preload loads every column with the row.
 */
package com.lantetia.apps.server.persistence.entity.view;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_views")
public interface ViewEntity extends RawEntity<Long>, AuditableEntity {

	// PROPERTIES

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	public Long getId();

	public UserEntity getOwner();
	public void setOwner(UserEntity owner);

	/**
	 * The name is required and limited to 255 characters. The schema doesn't make names unique.
	 */
	@StringLength(255)
	@NotNull
	@Accessor("name")
	public String getName();
	@Mutator("name")
	public void setName(String name);

	/**
	 * The type is a required integer code.
	 */
	@NotNull
	@Accessor("type")
	public Integer getType();
	@Mutator("type")
	public void setType(Integer type);

	/**
	 * Filters are stored as unbounded text; this entity neither parses nor validates their
	 * content.
	 */
	@StringLength(StringLength.UNLIMITED)
	@Accessor("filters")
	public String getFilters();
	@Mutator("filters")
	public void setFilters(String filters);

	/**
	 * Columns are stored as unbounded text in the same way as filters.
	 */
	@StringLength(StringLength.UNLIMITED)
	@Accessor("columns")
	public String getColumns();
	@Mutator("columns")
	public void setColumns(String columns);

	/**
	 * This is a nullable Boolean, so readers must handle null as well as true and false.
	 */
	@Accessor("system")
	public Boolean getSystem();
	@Mutator("system")
	public void setSystem(Boolean system);

	/**
	 * The schema default of 0 applies when an insert omits the column.
	 */
	@Default("0")
	@Accessor("default_sequence")
	public Integer getDefaultSequence();
	@Mutator("default_sequence")
	public void setDefaultSequence(Integer defaultSequence);

	/**
	 * This required integer is stored independently of the ViewUserEntity and ViewTeamEntity rows.
	 */
	@NotNull
	@Accessor("shared_with")
	public Integer getSharedWith();
	@Mutator("shared_with")
	public void setSharedWith(Integer sharedWith);

	/**
	 * This is a nullable flag; setting it only changes this column and removes no rows.
	 */
	@Accessor("deleted")
	public Boolean getDeleted();
	@Mutator("deleted")
	public void setDeleted(Boolean deleted);

	@StringLength(StringLength.UNLIMITED)
	@Accessor("description")
	public String getDescription();
	@Mutator("description")
	public void setDescription(String description);
}
