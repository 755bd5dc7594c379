/*
 * Active Objects entity for the TEAM table: a team with name, description, lead, optional parent
 * team, label, unit, and deleted and active flags. Users attach through the UserTeamMapping join
 * entity. Objectives are found by the reverse lookup on their getTeam reference, and UnitMapping
 * lists teams by their getUnit reference.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The TeamMapping class stores team, user and label information of the team
 * as well as the modification timestamp of the team created.
 *
 */

@Preload
@Table("TEAM")
public interface TeamMapping extends EntityLong {

    String getName();

    void setName(String value);

    /**
     * Unlimited length lets descriptions exceed the standard string size, unlike
     * TeamHistoryMapping, whose description keeps the default size.
     */
    @StringLength(StringLength.UNLIMITED)
    String getDescription();

    void setDescription(String value);

    UserMapping getTeamLead();

    void setTeamLead(UserMapping teamLead);

    /**
     * Self-reference that lets teams nest; a team with a null parent has none above it.
     */
    TeamMapping getParentTeam();

    void setParentTeam(TeamMapping parentTeam);

    @ManyToMany(UserTeamMapping.class)
    UserMapping[] getUsers();

    @OneToMany(reverse = "getTeam")
    ObjectiveMapping[] getObjectives();

    String getExternalId();

    void setExternalId(String value);

    LabelMapping getLabel();

    void setLabel(LabelMapping value);

    /**
     * With these defaults, a row inserted without the flags starts not deleted and active.
     */
    @NotNull
    @Default("false")
    Boolean getIsDeleted();

    void setIsDeleted(Boolean isDeleted);

    @StringLength(450)
    String getJiraGroups();

    void setJiraGroups(String jiraGroups);

    @NotNull
    @Default("true")
    Boolean getIsActive();

    void setIsActive(Boolean isActive);

    UnitMapping getUnit();

    void setUnit(UnitMapping unit);
}
