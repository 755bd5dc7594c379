/*
 * Active Objects entity for the OBJECTIVE_CYCLE table. A cycle has a required title, start and end
 * dates, a duration string, a status code, a grading type with unlimited-length grading settings,
 * and four integer codes for who may add or edit personal and team objectives. Creator and
 * modifier are name strings with timestamps, and removal sets isDeleted rather than deleting the
 * row.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;
import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * An objective cycle of the old tables; removal is a flag, not a delete.
 */
@Preload
@Table("OBJECTIVE_CYCLE")
public interface ObjectiveCycleMapping extends Entity {

    /**
     * NotNull makes the title column reject null, so a cycle must be given a title before it is
     * saved.
     */
    @NotNull
    public String getTitle();
    public void setTitle(String title);

    @StringLength(StringLength.UNLIMITED)
    public String getMessage();
    public void setMessage(String message);

    /**
     * Start and end are java.util.Date, unlike the java.sql.Timestamp audit fields, and nothing
     * here checks that the end follows the start.
     */
    public Date getStartDate();
    public void setStartDate(Date startDate);

    public Date getEndDate();
    public void setEndDate(Date endDate);

    public String getDuration();
    public void setDuration(String duration);

    public Integer getStatus();
    public void setStatus(Integer status);

    public Integer getGradingType(); // 1 radio buttons, 2 opinion scale, 3 none
    public void setGradingType(Integer gradingType);

    @StringLength(StringLength.UNLIMITED)
    public String getGradingSettings();
    public void setGradingSettings(String gradingSettings);

    public Integer getObjCanBeAddedBy();
    public void setObjCanBeAddedBy(Integer value);

    public Integer getObjCanBeEditedBy();
    public void setObjCanBeEditedBy(Integer value);

    public Integer getTeamObjCanBeAddedBy();
    public void setTeamObjCanBeAddedBy(Integer value);

    public Integer getTeamObjCanBeEditedBy();
    public void setTeamObjCanBeEditedBy(Integer value);

    @NotNull
    @Default("false")
    public Boolean getIsDeleted();
    public void setIsDeleted(Boolean isDeleted);

    public String getCreatedBy();
    public void setCreatedBy(String createdBy);

    public Timestamp getCreated();
    public void setCreated(Timestamp created);

    public String getModifiedBy();
    public void setModifiedBy(String modifiedBy);

    public Timestamp getModified();
    public void setModified(Timestamp modified);
}
