/*
 * COMMENT_SHARING rows link one objective comment to a username with a required numeric type.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("COMMENT_SHARING")
public interface CommentSharingMapping extends Entity
{
    /**
     * Returning an entity makes ActiveObjects keep a foreign key column to the comment's table.
     */
    public ObjectiveCommentMapping getObjectiveComment(); 

    public void setObjectiveComment(ObjectiveCommentMapping distribution);

    public String getUsername();

    public void setUsername(String result);

    @NotNull
    public Long getType();

    public void setType(Long result);
}
