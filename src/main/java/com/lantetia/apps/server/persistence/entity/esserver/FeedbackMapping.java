/*
 * Active Objects entity for a feedback row. It holds an unlimited-length message, sharing flags
 * and an optional resource held as a type and id pair. It also has user references for the
 * receiver and creator, and optional links to a tag and a feedback request.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A feedback given to a user, optionally about an objective or key result.
 */
@Preload
@Table("FEEDBACK")
public interface FeedbackMapping extends Entity {

    @StringLength(StringLength.UNLIMITED)
    public String getMessage();
    public void setMessage(String message);

    public Integer getSharedWith();
    public void setSharedWith(Integer sharedWith);

    public Boolean getSharedWithManager();
    public void setSharedWithManager(Boolean sharedWithManager);

    public Boolean getGeneralGuideline();
    public void setGeneralGuideline(Boolean generalGuideline);

    /**
     * Resource id and type are plain strings, so the database enforces no link to the row they
     * name.
     */
    public String getResourceId();
    public void setResourceId(String resourceId);

    public String getResourceType();
    public void setResourceType(String resourceType);

    /**
     * The receiver is held both as this string and as the FeedbackReceiver user reference below;
     * the two are set through separate setters.
     */
    public String getReceiver();
    public void setReceiver(String receiver);

    public UserMapping getFeedbackReceiver();
    public void setFeedbackReceiver(UserMapping user);

    public UserMapping getFeedbackCreator();
    public void setFeedbackCreator(UserMapping user);

    public FeedbackTagMapping getFeedbackTag();
    public void setFeedbackTag(FeedbackTagMapping tag);

    public FeedbackRequestMapping getFeedbackRequest();
    public void setFeedbackRequest(FeedbackRequestMapping request);

    /**
     * The creator is held both as this string and as the FeedbackCreator reference above; each is
     * written through its own setter.
     */
    public String getCreator();
    public void setCreator(String creator);

    public Timestamp getCreated();
    public void setCreated(Timestamp created);

    public Timestamp getModified();
    public void setModified(Timestamp modified);
}
