/*
 * Active Objects entity for the FEEDBACK_SHARING table, linking a feedback to a user it is shared
 * with; the user is held both as a plain username string and as a user relation, and @Preload
 * loads every column on fetch.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A user a feedback is shared with.
 */
@Preload
@Table("FEEDBACK_SHARING")
public interface FeedbackSharingMapping extends Entity {

    public FeedbackMapping getFeedback();
    public void setFeedback(FeedbackMapping feedback);

    public String getUsername();
    public void setUsername(String username);

    public UserMapping getUser();
    public void setUser(UserMapping user);
}
