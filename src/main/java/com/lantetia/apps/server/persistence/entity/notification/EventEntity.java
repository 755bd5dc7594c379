/*
 * Maps a named event in up_events. Its id carries no @AutoIncrement, so the key must be supplied
 * when a row is created, and the name is required.
 */
package com.lantetia.apps.server.persistence.entity.notification;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_events")
public interface EventEntity extends RawEntity<Long>
{
    @NotNull @PrimaryKey("id") Long getId();

    @Accessor("name") @NotNull String getName();
    @Mutator("name") void setName(String name);
}
