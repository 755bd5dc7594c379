/*
 * Maps up_frm_distuse_obj rows, each linking one objective to one distribution-user record with a
 * weightage value, plus audit columns. Neither link is marked required, and all columns preload.
 */
package com.lantetia.apps.server.persistence.entity.distribution;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Table("up_frm_distuse_obj")
@Preload
public interface DistributionUserObjectivesEntity extends RawEntity<Long>, AuditableEntity {
    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    public Long getId();

    public ObjectiveEntity getObjective();
    public void setObjective(ObjectiveEntity value);

    /**
     * The column is named DIST_USER_ explicitly instead of being derived from the method name.
     */
    @Accessor("DIST_USER_")
    public DistributionUserEntity getDistributionUser();
    @Mutator("DIST_USER_")
    public void setDistributionUser(DistributionUserEntity value);

    /**
     * Its column name is derived from the method name, and this interface declares no matching
     * setter, so the value can only be read here.
     */
    public Double getWeightage();
}
