/*
 * Maps a link from a source objective to a linked objective onto the ActiveObjects table
 * up_obj_links. Each link carries a weightage and a deletion flag, and AuditableEntity contributes
 * its own columns. @Preload makes ActiveObjects read every column whenever a row is fetched.
 */
package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_obj_links")
public interface ObjectiveLinkEntity extends RawEntity<Long>, AuditableEntity {

    /**
     * Primary key column "id" is filled by the database on insert, so callers create rows without
     * setting it.
     */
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
     * Required weight column; nothing here limits its range.
     */
    @NotNull
    @Accessor("weightage")
    Long getWeightage();

    @Mutator("weightage")
    void setWeightage(Long weightage);

    /**
     * The schema default is false, so a row inserted without this value reads as not deleted.
     */
    @Default("false")
    @NotNull
    @Accessor("is_deleted")
    Boolean getIsDeleted();

    @Mutator("is_deleted")
    void setIsDeleted(Boolean isDeleted);

}
