/*
 * Active Objects entity for the OBJECTIVE_GRADE table, keyed by a long id, holding a Double grade
 * for an objective. The nullable okrId and okrType narrow the grade to one key result of that
 * objective. The grader and last modifier are name strings with creation and modification
 * timestamps.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A grade given to an objective, or to one of its key results when the okr id is set.
 */
@Preload
@Table("OBJECTIVE_GRADE")
public interface ObjectiveGradeMapping extends EntityLong {

    public ObjectiveMapping getObjective();
    public void setObjective(ObjectiveMapping objective);

    public Long getOkrId();
    public void setOkrId(Long okrId);

    public Integer getOkrType();
    public void setOkrType(Integer okrType);

    public Double getGrade();
    public void setGrade(Double grade);

    public String getCreator();
    public void setCreator(String creator);

    public Timestamp getCreated();
    public void setCreated(Timestamp created);

    public String getModifiedBy();
    public void setModifiedBy(String modifiedBy);

    public Timestamp getModified();
    public void setModified(Timestamp modified);
}
