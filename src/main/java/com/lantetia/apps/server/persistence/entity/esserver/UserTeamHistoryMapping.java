package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * The UserTeamHistoryMapping class links a user history to a team history,
 * along with who modified it and the modified timestamp of the user team.
 *
 */

@Preload
@Table("USER_TEAM_HISTORY")
public interface UserTeamHistoryMapping extends Entity {

    /**
     * Every link must belong to a user history row.
     */
    @NotNull
    UserHistoryMapping getUserHistory();

    void setUserHistory(UserHistoryMapping value);

    @NotNull
    String getModifiedBy();

    void setModifiedBy(String value);

    /**
     * Required time of the change that produced this row.
     */
    @NotNull
    Timestamp getModified();

    void setModified(Timestamp value);

    /**
     * Team history side of the link; it may be null.
     */
    TeamHistoryMapping getTeamHistory();

    void setTeamHistory(TeamHistoryMapping teamHistoryMapping);
}
