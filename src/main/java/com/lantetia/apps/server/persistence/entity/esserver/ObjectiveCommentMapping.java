/*
 * Active Objects entity for the OBJECTIVE_COMMENT table. A comment points to an objective and may
 * also point to a key result, with okrId and okrType as a loose id and kind beside those
 * relations. Replies refer to another comment by parentId, an Integer. Event and sharedWith are
 * stored as raw numbers whose meaning is set by the callers that write them.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A comment on an objective or one of its key results; event and sharing are numeric codes.
 */
@Preload
@Table("OBJECTIVE_COMMENT")
public interface ObjectiveCommentMapping extends Entity {

    public ObjectiveMapping getObjective();
    public void setObjective(ObjectiveMapping objective);

    public ObjectiveKeyResultMapping getObjectiveKeyResult();
    public void setObjectiveKeyResult(ObjectiveKeyResultMapping objectiveKeyResult);

    public Long getOkrId();
    public void setOkrId(Long okrId);

    public Integer getOkrType();
    public void setOkrType(Integer okrType);

    public Integer getParentId();
    public void setParentId(Integer parentId);

    @StringLength(StringLength.UNLIMITED)
    public String getMessage();
    public void setMessage(String message);

    public Integer getEvent();
    public void setEvent(Integer event);

    public Long getSharedWith();
    public void setSharedWith(Long sharedWith);

    /**
     * Removal sets this flag instead of deleting the row; the column is NOT NULL and defaults to
     * false for new rows.
     */
    @NotNull
    @Default("false")
    public Boolean getIsDeleted();
    public void setIsDeleted(Boolean isDeleted);

    public String getCreator();
    public void setCreator(String creator);

    public Timestamp getCreated();
    public void setCreated(Timestamp created);

    public Timestamp getModified();
    public void setModified(Timestamp modified);
}
