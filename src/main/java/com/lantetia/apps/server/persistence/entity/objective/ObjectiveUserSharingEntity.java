package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.EntityLong;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Join row granting one user access to one objective.
 */
@Preload
@Table("up_obj_usr_sharing")
public interface ObjectiveUserSharingEntity extends EntityLong {

    /**
     * Retrieves the Objective concerned.
     *
     * @return A mapped {@link ObjectiveEntity}.
     */
    @NotNull
    @Indexed
    ObjectiveEntity getObjective();

    /**
     * Objective is indexed so every user sharing one objective can be fetched quickly.
     */
    void setObjective(ObjectiveEntity objective);


    /**
     * Retrieves the user concerned.
     *
     * @return A mapped {@link UserEntity}.
     */
    @NotNull
    UserEntity getUser();

    void setUser(UserEntity user);

}
