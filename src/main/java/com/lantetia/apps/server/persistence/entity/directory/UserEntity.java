/*
 * Maps users to up_users, keyed by an auto-increment id and also by a unique, required string key,
 * with username, display name, time zone, status and external id columns. A user may point to a
 * manager, which is another UserEntity, and to a designation. Roles come from UserRoleEntity rows
 * whose getUser points back here, and teams from UserTeamEntity join rows. Both arrive as
 * read-only arrays that change only when those link rows are edited.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.ManyToMany;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table("up_users")
public interface UserEntity extends RawEntity<Long>, AuditableEntity {
	@AutoIncrement @NotNull @PrimaryKey("id") 
	public Long getId();
	
	/**
	 * Unique and not null, so inserting a second user with an existing key fails at the database.
	 */
	@NotNull @Unique 
	@StringLength(255) @Accessor("key") 
	public String getKey();	
	@Mutator("key")
	public void setKey(String key);
	
	@NotNull @StringLength(255) @Accessor("username") 
	public String getUsername();
	@Mutator("username") 
	public void setUsername(String name);
	
	@NotNull @StringLength(255) @Accessor("display_name") 
	public String getDisplayName();
	@Mutator("display_name") 
	public void setDisplayName(String name);
	
	/*
	 * Manager of this user
	 */
	public UserEntity getManager();
	public void setManager(UserEntity manager);

	
	public DesignationEntity getDesignation();
	public void setDesignation(DesignationEntity designation);
	
	/*
	 * Roles assigned to this user
	 */
	@OneToMany(reverse = "getUser")
	public UserRoleEntity[] getRoles();

	/**
	 * Time zone of the user
	 */
	@Accessor("time_zone")
	public String getTimeZone();
	@Mutator("time_zone")
	public void setTimeZone(String timezone);
	
	/*
	 * status of the user
	 */
	@Accessor("status") 
	public Integer getStatus();
	@Mutator("status") 
	public void setStatus(Integer status);
	
	/*
	 * Teams this user belongs to
	 */
	@ManyToMany(UserTeamEntity.class)
	TeamEntity[] getTeams();

	@StringLength(255) @Accessor("external_id") 
	public String getExternalId();
	@Mutator("external_id") 
	public void setExternalId(String id);

}
