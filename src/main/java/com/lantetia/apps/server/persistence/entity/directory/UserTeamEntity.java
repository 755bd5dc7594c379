/*
 * Join rows in up_user_teams that back the many-to-many link between users and teams, read by
 * UserEntity.getTeams and TeamEntity.getUsers.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("up_user_teams")
public interface UserTeamEntity extends EntityLong {
	
	/**
	 * Only the user column is indexed; the team column has none.
	 */
	@NotNull 
	@Indexed
	UserEntity getUser();
	void setUser(UserEntity appUser);
	
	
	@NotNull 
	TeamEntity getTeam();
	void setTeam(TeamEntity team);
	

}
