/*
 * Defines the up_roles table as an Active Objects entity for roles, with a name, an optional label
 * and description, a deleted flag, and flags for default, system and permission-editing roles.
 * @Preload makes Active Objects fetch every column when a role is loaded. A role's permissions are
 * found in reverse, by querying PermissionsEntity rows whose getRole points back to it.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_roles")
public interface RoleEntity extends RawEntity<Long>, AuditableEntity {
	@AutoIncrement @NotNull @PrimaryKey("id") 
	public Long getId();

	/*
	 * Name of the role
	 */
	@NotNull @StringLength(255) @Accessor("name") 
	public String getName();
	public void setName(String name);

	@StringLength(255) @Accessor("label") 
	public String getLabel();
	@Mutator("label") 
	public void setLabel(String label);
	
	@Accessor("deleted") 
	public Boolean getDeleted();
	@Mutator("deleted") 
	public void setDeleted(Boolean deleted);
	
	@Accessor("is_default") @Default("false") 
	public Boolean getIsDefault();
	@Mutator("is_default") 
	public void setIsDefault(Boolean isDefault);
		
	/*
	 * Permissions belonging to this role
	 */
	@OneToMany(reverse = "getRole")
	public PermissionsEntity[] getPermissions();

	/**
	 * Primitive boolean, unlike the boxed deleted and isDefault flags, so it cannot return null;
	 * the schema default of false covers rows inserted without it.
	 */
	@Accessor("can_edit_permissions")
	@Default("false")
	public boolean getCanEditPermissions();
	@Mutator("can_edit_permissions")
	public void setCanEditPermissions(boolean canEditPermissions);
	
	/**
	 * Is a system role
	 */
	@Accessor("is_system")
	@Default("false")
	public boolean getIsSystem();
	@Mutator("is_system")
	public void setIsSystem(boolean isSystem);
	
	/**
	 *  description of role
	 */
	@Accessor("description")
	@StringLength(-1)
	public String getDescription();
	@Mutator("description") 
	public void setDescription(String desc);	
	
}
