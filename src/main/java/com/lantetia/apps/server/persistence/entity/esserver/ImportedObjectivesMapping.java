/*
 * Active Objects entity for the IMPORTED_OBJECTIVES table, tying an objective to a distribution
 * user's review with a weightage. The objective is held as a plain int id, not as a relation, so
 * no foreign key ties it to an objective row. Creator and modifier are name strings with
 * timestamps.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * An objective imported into a distribution user's review, with its weightage.
 */
@Preload
@Table("IMPORTED_OBJECTIVES")
public interface ImportedObjectivesMapping extends Entity {

    public DistributionUserMapping getDistributionUser();
    public void setDistributionUser(DistributionUserMapping distributionUser);

    public int getObjectiveId();
    public void setObjectiveId(int objectiveId);

    public Double getWeightage();
    public void setWeightage(Double weightage);

    public String getCreatedBy();
    public void setCreatedBy(String createdBy);

    public Timestamp getCreated();
    public void setCreated(Timestamp created);

    public String getModifiedBy();
    public void setModifiedBy(String modifiedBy);

    public Timestamp getModified();
    public void setModified(Timestamp modified);
}
