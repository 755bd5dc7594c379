/*
 * Active Objects entity for USER_HISTORY, holding a copy of a user's profile columns with audit
 * fields and a link back to the live UserMapping row. Role history rows point to it through
 * getUserHistory, and team history links go through UserTeamHistoryMapping. Its flags carry
 * NotNull and defaults, including canAccess, which UserMapping leaves unannotated.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 *  The UserHistoryMapping class stores the user information history and user information after edit of user profile.
 *  It consists the date and time of modification along with details of the user.
 *
 */

@Preload
@Table("USER_HISTORY")
public interface UserHistoryMapping extends Entity {

    @NotNull
    String getUsername();

    void setUsername(String value);

    /**
     * Manager and designation refer to live rows, not history rows, so reading them gives those
     * rows as they are now.
     */
    UserMapping getManager();

    void setManager(UserMapping value);

    DesignationMapping getDesignation();

    void setDesignation(DesignationMapping value);

    String getFullName();

    void setFullName(String value);

    @NotNull
    String getCreator();

    void setCreator(String value);

    @NotNull
    Timestamp getCreated();

    void setCreated(Timestamp value);

    @NotNull
    String getModifiedBy();

    void setModifiedBy(String value);

    @NotNull
    Timestamp getModified();

    void setModified(Timestamp value);

    boolean getAdminRoleAcknowledged();

    void setAdminRoleAcknowledged(boolean value);

    boolean getUserManagerAcknowledged();

    void setUserManagerAcknowledged(boolean value);

    @OneToMany(reverse = "getUserHistory")
    UserRoleHistoryMapping[] getRolesHistory();

    /**
     * Unlike UserMapping, canAccess here is non-null with a default of false.
     */
    @NotNull
    @Default("false")
    boolean getCanAccess();

    void setCanAccess(boolean value);

    @NotNull
    @Default("true")
    boolean getIsActive();

    void setIsActive(boolean value);

    @NotNull
    @Default("false")
    boolean getIsDeleted();

    void setIsDeleted(boolean isDeleted);

    String getJiraUsername();

    void setJiraUsername(String value);

    @ManyToMany(UserTeamMapping.class)
    TeamMapping[] getTeams();

    String getExternalId();

    void setExternalId(String value);

    /**
     * The live user this history row describes; the annotations leave it nullable.
     */
    UserMapping getUser();

    void setUser(UserMapping user);

    @OneToMany
    UserRoleHistoryMapping[] getUserRoleHistory();

    @ManyToMany(UserTeamHistoryMapping.class)
    UserTeamHistoryMapping[] getUserTeamHistoryTeams();
}
