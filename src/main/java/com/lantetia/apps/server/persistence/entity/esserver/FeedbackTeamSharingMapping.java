/*
 * Active Objects entity for the FEEDBACK_TEAM_SHARING table, linking one feedback to one team it
 * is shared with; it is the team counterpart of the per-user FEEDBACK_SHARING rows.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A team a feedback is shared with.
 */
@Preload
@Table("FEEDBACK_TEAM_SHARING")
public interface FeedbackTeamSharingMapping extends Entity {

    public FeedbackMapping getFeedback();
    public void setFeedback(FeedbackMapping feedback);

    public TeamMapping getTeam();
    public void setTeam(TeamMapping team);
}
