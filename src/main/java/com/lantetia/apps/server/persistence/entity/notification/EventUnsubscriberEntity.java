/*
 * Each row of up_event_unsub links a required EventEntity to an optional UserEntity and an
 * optional integer notification type, with audit fields and a database-generated id.
 */
package com.lantetia.apps.server.persistence.entity.notification;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_event_unsub")
public interface EventUnsubscriberEntity extends RawEntity<Long>, AuditableEntity
{
    @NotNull @AutoIncrement @PrimaryKey("id") Long getId();

    @NotNull EventEntity getEvent();
    void setEvent(EventEntity event);

    @Accessor("notification_type") Integer getNotificationType();
    @Mutator("notification_type") void setNotificationType(Integer notificationType);

    UserEntity getUser();
    void setUser(UserEntity user);
}
