/*
 * Active Objects entity for UNIT: a named grouping with creator, modifier and their timestamps,
 * plus a deleted flag that defaults to false. Teams and objectives belong to a unit through their
 * getUnit reference, and the two OneToMany accessors list them by that reverse lookup.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * The UnitMapping class stores the unit name, creator, modified by and created timestamp of the unit.
 *
 */

@Preload
@Table("UNIT")
public interface UnitMapping extends Entity {

    @NotNull
    String getName();

    void setName(String value);

    @NotNull
    String getCreator();

    void setCreator(String creator);

    @NotNull
    String getModifiedBy();

    void setModifiedBy(String value);

    @NotNull
    Timestamp getCreated();

    void setCreated(Timestamp value);

    @NotNull
    Timestamp getModified();

    void setModified(Timestamp value);

    @NotNull
    @Default("false")
    Boolean getIsDeleted();

    void setIsDeleted(Boolean isDeleted);

    @OneToMany(reverse = "getUnit")
    TeamMapping[] getTeams();

    @OneToMany(reverse = "getUnit")
    ObjectiveMapping[] getObjectives();
}
