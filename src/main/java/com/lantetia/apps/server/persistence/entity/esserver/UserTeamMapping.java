/*
 * Join entity for USER_TEAM that links one user to one team; TeamMapping and UserMapping name it
 * in their ManyToMany accessors.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * The UserTeamMapping class stores the mapping with team.
 *
 */

@Preload
@Table("USER_TEAM")
public interface UserTeamMapping extends EntityLong {

    /**
     * An index on the user column speeds lookups of a user's team links.
     */
    @Indexed
    UserMapping getUser();

    void setUser(UserMapping user);

    TeamMapping getTeam();

    void setTeam(TeamMapping team);
}
