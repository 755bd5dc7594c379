/*
 * Active Objects entity holding one row of per-area mail preferences for a user; each area is a
 * non-null boolean column.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * A user's mail choices per area; false means the user opted out.
 */
@Preload
@Table("EMAIL_NOTIFICATIONS")
public interface EmailNotificationsMapping extends Entity {

    /**
     * The user is stored as a reference column; nothing declared here limits a user to a single
     * row.
     */
    public UserMapping getUser();
    public void setUser(UserMapping user);

    /**
     * With the column default of true, a new row opts the user in to an area until false is
     * written.
     */
    @NotNull
    @Default("true")
    public boolean getFeedbackNotifications();
    public void setFeedbackNotifications(boolean value);

    @NotNull
    @Default("true")
    public boolean getObjectiveNotifications();
    public void setObjectiveNotifications(boolean value);

    @NotNull
    @Default("true")
    public boolean getReviewFormNotifications();
    public void setReviewFormNotifications(boolean value);

    @NotNull
    @Default("true")
    public boolean getUserNotifications();
    public void setUserNotifications(boolean value);
}
