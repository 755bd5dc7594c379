/*
 * DISTRI_OBJ_CYCLE join rows link one distribution to one objective cycle, forming a many-to-many
 * relation read through DistributionMapping.getDistributionObjectiveCycles.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("DISTRI_OBJ_CYCLE")
public interface DistributionObjectiveCycleMapping extends Entity
{
    public ObjectiveCycleMapping getObjectiveCycle();

    public void setObjectiveCycle(ObjectiveCycleMapping cycle);

    public DistributionMapping getDistribution(); 

    public void setDistribution(DistributionMapping distribution);
}
