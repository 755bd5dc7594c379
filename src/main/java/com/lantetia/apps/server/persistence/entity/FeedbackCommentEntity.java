/*
 * ActiveObjects mapping for the up_fb_comments table: one comment row attached to a feedback
 * entry, with an optional numeric parent id, unlimited-length text and a flag for system-generated
 * events.
 */
package com.lantetia.apps.server.persistence.entity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_fb_comments")
public interface FeedbackCommentEntity extends RawEntity<Long>, AuditableEntity {

    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    public Long getId();

    /**
     * Reference to the owning feedback; FeedbackEntity.getFeedbackComments reads this relation in
     * reverse.
     */
    public FeedbackEntity getFeedback();

    public void setFeedback(FeedbackEntity feedback);

    /**
     * Stored as a plain Long column, not as an entity reference, so nothing links it to another
     * comment row.
     */
    @Accessor("parent_id")
    public Long getParentId();

    @Mutator("parent_id")
    public void setParentId(Long parentId);

    @StringLength(StringLength.UNLIMITED)
    @Accessor("comment")
    public String getComment();

    @Mutator("comment")
    public void setComment(String comment);

    @Accessor("is_system_event")
    public Boolean getIsSystemEvent();

    @Mutator("is_system_event")
    public void setIsSystemEvent(Boolean isSystemEvent);


}
