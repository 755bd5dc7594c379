/*
 * Describes one participant of an event in up_event_part: a required integer participant type, an
 * optional description and a link to its EventEntity. EventParticipantConfigEntity and
 * EventTemplateEntity point to rows here.
 */
package com.lantetia.apps.server.persistence.entity.notification;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_event_part")
public interface EventParticipantEntity extends RawEntity<Long>
{
    @NotNull @AutoIncrement @PrimaryKey("id") Long getId();

    @Accessor("participant_type") @NotNull Integer getParticipantType();
    @Mutator("participant_type") void setParticipantType(Integer participantType);

    @Accessor("description") String getDescription();
    @Mutator("description") void setDescription(String description);

    EventEntity getEvent();
    void setEvent(EventEntity event);
}
