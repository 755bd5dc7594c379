/*
 * Active Objects entity for TEAM_HISTORY, whose columns repeat those of TeamMapping plus a link to
 * the team being recorded and who changed it and when. Its members join through
 * UserTeamHistoryMapping rather than the live user-team join entity, so history links stay apart
 * from current membership.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;

import net.java.ao.ManyToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The TeamHistoryMapping class stores team, user and label information of the team
 * as well as the modification timestamp of the team created.
 *
 */

@Preload
@Table("TEAM_HISTORY")
public interface TeamHistoryMapping extends EntityLong {

    String getName();

    void setName(String value);

    String getDescription();

    void setDescription(String value);

    UserMapping getTeamLead();

    void setTeamLead(UserMapping teamLead);

    TeamMapping getParentTeam();

    void setParentTeam(TeamMapping parentTeam);

    String getExternalId();

    void setExternalId(String value);

    LabelMapping getLabel();

    void setLabel(LabelMapping value);

    /**
     * The join entity named here decides which rows link users to this record; each
     * UserTeamHistoryMapping row points to a team history through getTeamHistory.
     */
    @ManyToMany(UserTeamHistoryMapping.class)
    UserMapping[] getUsers();

    @NotNull
    String getModifiedBy();

    void setModifiedBy(String value);

    @NotNull
    Timestamp getModified();

    void setModified(Timestamp value);

    /**
     * Reference to the live team this record belongs to; no annotation makes it required.
     */
    TeamMapping getTeam();

    void setTeam(TeamMapping team);

    @NotNull
    @Default("false")
    Boolean getIsDeleted();

    void setIsDeleted(Boolean isDeleted);

    @NotNull
    @Default("true")
    Boolean getIsActive();

    void setIsActive(Boolean isActive);

    /**
     * Capped at 450 characters, the same limit TeamMapping puts on its groups column.
     */
    @StringLength(450)
    String getJiraGroups();

    void setJiraGroups(String jiraGroups);

    UnitMapping getUnit();

    void setUnit(UnitMapping unit);
}
