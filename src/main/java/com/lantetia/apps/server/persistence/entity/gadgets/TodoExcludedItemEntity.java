/*
 * Maps UP_TODO_EXCL_ITEMS, one record per user id, entity id and entity type, all three required;
 * it takes its key from EntityLong rather than declaring its own.
 */
package com.lantetia.apps.server.persistence.entity.gadgets;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("UP_TODO_EXCL_ITEMS")
public interface TodoExcludedItemEntity extends EntityLong {
    /**
     * The column names are constants so the annotations below share one spelling; the type column
     * is named TYPE, not ENTITY_TYPE.
     */
    String ENTITY_ID = "ENTITY_ID";
    String ENTITY_TYPE = "TYPE";
    String USER_ID = "USER_ID";

    @NotNull
    @Accessor(ENTITY_ID)
    Long getEntityId();

    @Mutator(ENTITY_ID)
    void setEntityId(Long entityId);

    @NotNull
    @Accessor(ENTITY_TYPE)
    Long getType();

    @Mutator(ENTITY_TYPE)
    void setType(Long EntityType);

    @NotNull
    @Accessor(USER_ID)
    Long getUserId();

    @Mutator(USER_ID)
    void setUserId(Long UserId);
}
