/*
 * Active Objects maps this interface to up_team_shar, where each row links one team to a shared
 * item. The item is named by a plain id and an integer type. The framework implements the
 * accessors, and @Preload loads all columns.
 */
package com.lantetia.apps.server.persistence.entity.sharing;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_team_shar")
public interface TeamSharingEntity extends RawEntity<Long>, AuditableEntity {

	// PROPERTIES

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	public Long getId();

	/**
	 * This is a plain number, not a foreign key, so the schema doesn't check that the shared item
	 * exists. It may be null.
	 */
	@Accessor("shared_id")
	public Long getSharedId();
	@Mutator("shared_id")
	public void setSharedId(Long sharedId);

	/**
	 * The team is a required foreign key to the team entity.
	 */
	@NotNull
	public TeamEntity getTeam();
	public void setTeam(TeamEntity team);

	/**
	 * The type id is required and pairs with sharedId to say what kind of item is shared.
	 */
	@NotNull
	@Accessor("type_id")
	public Integer getTypeId();
	@Mutator("type_id")
	public void setTypeId(Integer typeId);
}
