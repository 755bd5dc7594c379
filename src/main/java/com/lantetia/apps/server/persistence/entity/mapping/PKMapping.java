package com.lantetia.apps.server.persistence.entity.mapping;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/*
 * Mapping table entity that links an entity type's old primary key to its new one.
 */
@Preload
@Table("PK_MAPPING")
public interface PKMapping extends Entity {

    /**
     * Every column is NOT NULL, so a row always names the entity type together with both its old
     * and new primary key.
     */
    @NotNull
    public Integer getEntity();
    @NotNull
    public Long getOldId();
    @NotNull
    public Long getNewId();

}
