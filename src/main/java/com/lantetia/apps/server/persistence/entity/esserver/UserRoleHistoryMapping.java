package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * The UserRoleHistoryMapping class stores the role name, the user history it belongs to,
 * who modified it and the modified timestamp of the user role.
 *
 */

@Preload
@Table("USER_ROLE_HISTORY")
public interface UserRoleHistoryMapping extends Entity {

    /**
     * Required role name recorded in history.
     */
    @NotNull
    String getName();

    void setName(String value);

    /**
     * Every role history row must belong to a user history row.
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
}
