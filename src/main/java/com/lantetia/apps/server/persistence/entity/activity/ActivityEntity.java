/*
 * Maps one row of up_activity, an activity record tying an actor to the entity it acted on, plus
 * the audit columns from AuditableEntity. The entity, its type and the activity type are plain
 * numeric ids, not relationships, so no foreign keys are declared. Preload fetches every column
 * when a row loads.
 */
package com.lantetia.apps.server.persistence.entity.activity;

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
@Table("up_activity")
public interface ActivityEntity extends RawEntity<Long>, AuditableEntity {
    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    @Accessor("actor_id")
    Long getActorId();

    @Mutator("actor_id")
    void setActorId(Long actorId);

    @NotNull
    @Accessor("entity_id")
    Long getEntityId();

    @Mutator("entity_id")
    void setEntityId(Long entityId);

    @NotNull
    @Accessor("entity_type")
    Long getActEntityType();

    @Mutator("entity_type")
    void setActEntityType(Long actEntityType);

    /**
     * Unlike entity_id, this column has no NotNull, so rows may leave it empty.
     */
    @Accessor("child_entity_id")
    Long getChildEntityId();

    @Mutator("child_entity_id")
    void setChildEntityId(Long childEntityId);

    @NotNull
    @Accessor("activity_type")
    Long getActivityType();

    @Mutator("activity_type")
    void setActivityType(Long activityType);

    /**
     * Unlimited length, so the column is created as a large text type instead of a bounded
     * varchar.
     */
    @Accessor("info")
    @StringLength(StringLength.UNLIMITED)
    String getInfo();

    @Mutator("info")
    void setInfo(String info);
}
