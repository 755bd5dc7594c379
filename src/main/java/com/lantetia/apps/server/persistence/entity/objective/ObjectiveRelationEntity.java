/*
 * Maps a typed relation from a source objective to a linked objective onto table up_obj_relations.
 * Its id, source and link columns match those of the link entity, and in place of a weightage and
 * deletion flag it has a required numeric relation type.
 */
package com.lantetia.apps.server.persistence.entity.objective;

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
@Table("up_obj_relations")
public interface ObjectiveRelationEntity extends RawEntity<Long>, AuditableEntity {

    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    /**
     * Retrieves the objective source.
     *
     * @return A mapped {@link ObjectiveEntity}.
     */
    @NotNull
    @Accessor("source")
    ObjectiveEntity getSourceObjective();

    @Mutator("source")
    void setSourceObjective(ObjectiveEntity sourceObjective);

    /**
     * Retrieves the objective link.
     *
     * @return A mapped {@link ObjectiveEntity}.
     */
    @NotNull
    @Accessor("link")
    ObjectiveEntity getLinkObjective();

    @Mutator("link")
    void setLinkObjective(ObjectiveEntity linkObjective);

    /**
     * Relation type is stored as a plain number, and no enum or check in this entity limits which
     * values are allowed.
     */
    @NotNull
    @Accessor("relation_type")
    Long getRelationType();

    @Mutator("relation_type")
    void setRelationType(Long relationType);

}
