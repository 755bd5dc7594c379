/*
 * Join table up_fb_teams linking feedback rows to team rows for FeedbackEntity.getSharedTeams.
 */
package com.lantetia.apps.server.persistence.entity;

import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("up_fb_teams")
public interface FeedbackTeamsEntity extends EntityLong {

    /**
     * Indexed because lookups run by feedback; both references are required.
     */
    @NotNull
    @Indexed
    FeedbackEntity getFeedback();

    void setFeedback(FeedbackEntity feedback);

    @NotNull
    TeamEntity getTeam();

    void setTeam(TeamEntity team);
}
