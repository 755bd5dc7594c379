/*
 * Active Objects entity for one comment row linked to its feedback, with unlimited-length text, a
 * creator and timestamp columns.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A comment on a feedback; system events are flagged.
 */
@Preload
@Table("FEEDBACK_COMMENT")
public interface FeedbackCommentMapping extends Entity {

    public FeedbackMapping getFeedback();
    public void setFeedback(FeedbackMapping feedback);

    /**
     * A plain int rather than an entity reference, so the parent is held as a bare id with no
     * foreign key.
     */
    public int getParentId();
    public void setParentId(int parentId);

    @StringLength(StringLength.UNLIMITED)
    public String getMessage();
    public void setMessage(String message);

    /**
     * A Boolean object, so the flag can be null as well as true or false.
     */
    public Boolean getIsSystemEvent();
    public void setIsSystemEvent(Boolean isSystemEvent);

    public String getCreator();
    public void setCreator(String creator);

    public Timestamp getCreated();
    public void setCreated(Timestamp created);

    public Timestamp getModified();
    public void setModified(Timestamp modified);
}
