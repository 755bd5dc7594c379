/*
 * Holds an on/off setting for one event participant in up_event_part_conf, with audit fields from
 * AuditableEntity and a database-generated id.
 */
package com.lantetia.apps.server.persistence.entity.notification;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_event_part_conf")
public interface EventParticipantConfigEntity extends RawEntity<Long>, AuditableEntity
{
    @NotNull @AutoIncrement @PrimaryKey("id") Long getId();

    EventParticipantEntity getEventParticipant();
    void setEventParticipant(EventParticipantEntity eventParticipantId);

    @Accessor("enabled") Boolean getEnabled();
    @Mutator("enabled") void setEnabled(Boolean enabled);
}
