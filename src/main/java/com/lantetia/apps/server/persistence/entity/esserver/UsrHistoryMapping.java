/*
 * Active Objects entity for USR_HISTORY: each row ties a user to a history revision and carries a
 * required value of unlimited length, an optional action, and optional manager and designation
 * references.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The UsrHistoryMapping class stores the event type value, manager name, designation and user action.
 *
 */
@Preload
@Table("USR_HISTORY")
public interface UsrHistoryMapping extends EntityLong {

    @NotNull
    HistoryRevisionMapping getHistoryRevision();

    void setHistoryRevision(HistoryRevisionMapping value);

    @NotNull
    UserMapping getUser();

    void setUser(UserMapping user);

    UserMapping getManager();

    void setManager(UserMapping value);

    DesignationMapping getDesignation();

    void setDesignation(DesignationMapping value);

    /**
     * Unlimited length and non-null: every row must carry a value, which may be long text.
     */
    @StringLength(StringLength.UNLIMITED)
    @NotNull
    String getValue();

    void setValue(String value);

    String getAction();

    void setAction(String value);


}
