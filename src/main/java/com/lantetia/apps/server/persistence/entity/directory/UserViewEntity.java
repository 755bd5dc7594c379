/*
 * Links a user to a ViewEntity in up_user_views, each row pairing one user with one view, with
 * both references required and only the user column indexed.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.EntityLong;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("up_user_views")
public interface UserViewEntity extends EntityLong {
	
	@NotNull 
	@Indexed
	UserEntity getUser();
	void setUser(UserEntity appUser);
	
	
	@NotNull 
	ViewEntity getView();
	void setView(ViewEntity view);
	

}
