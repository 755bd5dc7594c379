/*
 * Active Objects entity for a feedback request row. It holds the message, an optional resource
 * type and id pair, a read flag and audit columns. The subject and the reviewer are each stored
 * both as a string and as a user reference.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A request for feedback about a user, sent to a reviewer.
 */
@Preload
@Table("FEEDBACK_REQUEST")
public interface FeedbackRequestMapping extends Entity {

    @StringLength(StringLength.UNLIMITED)
    public String getMessage();
    public void setMessage(String message);

    public String getResourceId();
    public void setResourceId(String resourceId);

    public String getResourceType();
    public void setResourceType(String resourceType);

    /**
     * The subject is held both as this string and as the FeedbackForUser reference; the two are
     * written through separate setters.
     */
    public String getFeedbackFor();
    public void setFeedbackFor(String feedbackFor);

    public UserMapping getFeedbackForUser();
    public void setFeedbackForUser(UserMapping user);

    /**
     * The reviewer is likewise held both as a string and as the ReviewerUser reference below.
     */
    public String getReviewer();
    public void setReviewer(String reviewer);

    public UserMapping getReviewerUser();
    public void setReviewerUser(UserMapping user);

    /**
     * A Boolean object, so the flag can be true, false or null when it was never set.
     */
    public Boolean getRead();
    public void setRead(Boolean read);

    public String getCreator();
    public void setCreator(String creator);

    public Timestamp getCreated();
    public void setCreated(Timestamp created);

    public Timestamp getModified();
    public void setModified(Timestamp modified);
}
