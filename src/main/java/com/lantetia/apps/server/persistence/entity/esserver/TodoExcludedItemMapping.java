package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * The TodoExcludedItemMapping class stores the entity information,
 * user information and entity type.
 *
 */

@Preload
@Table("TODO_EXCLUDED_ITEMS")
public interface TodoExcludedItemMapping extends Entity {

    /**
     * Required id of the excluded item; it is a plain number, not an entity reference.
     */
    @NotNull
    Long getEntityId();

    void setEntityId(Long entityId);

    /**
     * Required type that tells which kind of entity the id refers to.
     */
    @NotNull
    String getType();

    void setType(String type);

    /**
     * Required user the exclusion applies to, stored as a plain id.
     */
    @NotNull
    Long getUserId();

    void setUserId(Long userId);
}
