/*
 * Stores a message template in up_event_templates for one event participant and one integer
 * notification type: a subject and a body of unlimited length, plus audit fields. Every column is
 * required. The participant link is a foreign key resolved by Active Objects, so the linked
 * EventParticipantEntity row must exist before a template can refer to it.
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
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_event_templates")
public interface EventTemplateEntity extends RawEntity<Long>, AuditableEntity
{
    @NotNull @AutoIncrement @PrimaryKey("id") Long getId();

    @Accessor("notification_type") @NotNull Integer getNotificationType();
    @Mutator("notification_type") void setNotificationType(Integer notificationType);

    @NotNull EventParticipantEntity getEventParticipant();
    void setEventParticipant(EventParticipantEntity eventParticipant);

    /**
     * UNLIMITED removes the default string length cap, so subject and body can be longer than it.
     */
    @Accessor("subject") @NotNull @StringLength(StringLength.UNLIMITED) String getSubject();
    @Mutator("subject") void setSubject(String subject);

    @Accessor("body") @NotNull @StringLength(StringLength.UNLIMITED) String getBody();
    @Mutator("body") void setBody(String body);
}
