package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.EntityLong;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Join row granting one team access to one objective.
 */
@Preload
@Table("up_obj_tm_sharing")
public interface ObjectiveTeamSharingEntity extends EntityLong {

    /**
     * Retrieves the Objective concerned.
     *
     * @return A mapped {@link ObjectiveEntity}.
     */
    @NotNull
    @Indexed
    ObjectiveEntity getObjective();

    /**
     * Objective is indexed so every team sharing one objective can be fetched quickly.
     */
    void setObjective(ObjectiveEntity objective);

    /**
     * Retrieves the team concerned.
     *
     * @return A mapped {@link TeamEntity}.
     */
    @NotNull
    TeamEntity getTeam();

    void setTeam(TeamEntity tm);
}
