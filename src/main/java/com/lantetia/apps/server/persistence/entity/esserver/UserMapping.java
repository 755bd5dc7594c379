/*
 * Active Objects entity for the USER table: username, full name, manager, designation, access and
 * acknowledgement flags, active and deleted flags, and audit columns. Roles are UserRoleMapping
 * rows found through their getUser reference. Teams come through the UserTeamMapping join entity,
 * which TeamMapping uses from the other side.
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
 * The UserMapping class stores the user information and user information after edit of user profile.
 * It consists the date and time of modification along with details of the user.
 *
 */

@Preload
@Table("USER")
public interface UserMapping extends Entity {

    @NotNull
    String getUsername();

    void setUsername(String value);

    /**
     * Self-reference: a user's manager is another row of this same table and may be null.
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

    @OneToMany(reverse = "getUser")
    UserRoleMapping[] getRoles();

    /**
     * Primitive boolean with no NotNull or Default, unlike the active and deleted flags below.
     */
    boolean getCanAccess();

    void setCanAccess(boolean value);

    /**
     * These defaults make a newly inserted user active and not deleted unless set otherwise.
     */
    @NotNull
    @Default("true")
    boolean getIsActive();

    void setIsActive(boolean isActive);

    @NotNull
    @Default("false")
    boolean getIsDeleted();

    void setIsDeleted(boolean isDeleted);

    String getJiraUsername();

    void setJiraUsername(String jiraUsername);

    @ManyToMany(UserTeamMapping.class)
    TeamMapping[] getTeams();

    String getExternalId();

    void setExternalId(String value);

    Integer getStatus();

    void setStatus(Integer value);
}
