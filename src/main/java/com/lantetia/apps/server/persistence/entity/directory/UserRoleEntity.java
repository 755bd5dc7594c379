/*
 * Join rows in up_user_roles, each linking one required user to one required role;
 * UserEntity.getRoles reads them in reverse through getUser.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("up_user_roles")
public interface UserRoleEntity extends EntityLong {
	@NotNull 
	public RoleEntity getRole();
	public void setRole(RoleEntity role);
	
	@NotNull 
	public UserEntity getUser();
	public void setUser(UserEntity user);
		
}
