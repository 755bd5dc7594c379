package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.EntityLong;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Join row linking one objective to one label; both sides are required.
 */
@Preload
@Table("up_obj_labels")
public interface ObjectiveLabelEntity extends EntityLong {

    /**
     * Retrieves the objective concerned.
     *
     * @return A mapped {@link ObjectiveEntity}.
     */
    @NotNull
    @Indexed
    ObjectiveEntity getObjective();

    /**
     * Objective is indexed so labels for a given objective can be found without a full scan.
     */
    void setObjective(ObjectiveEntity objective);

    /**
     * Retrieves the label.
     *
     * @return A mapped {@link LabelEntity}.
     */
    @NotNull
    LabelEntity getLabel();

    void setLabel(LabelEntity label);

}
