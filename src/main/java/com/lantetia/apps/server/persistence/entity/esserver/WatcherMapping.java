package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * The WatcherMapping class stores the information about a user and the entity the user watches.
 *
 */

@Preload
@Table("WATCHER")
public interface WatcherMapping extends EntityLong {
    /**
     * Required id of the watched entity; a plain number, not an entity reference.
     */
    @NotNull
    Long getEntityId();

    void setEntityId(Long entityId);

    /**
     * Required watching user.
     */
    @NotNull
    UserMapping getUser();

    void setUser(UserMapping user);

    /**
     * Required type that tells which kind of entity the id refers to.
     */
    @NotNull
    Integer getType();

    void setType(Integer type);

    @NotNull
    String getCreator();

    void setCreator(String creator);

    /**
     * Required time the watch was created.
     */
    @NotNull
    Timestamp getCreated();

    void setCreated(Timestamp created);

}
