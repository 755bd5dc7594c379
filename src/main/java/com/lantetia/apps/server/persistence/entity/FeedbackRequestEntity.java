/*
 * ActiveObjects mapping for the up_fb_requests table: a request carrying an unlimited-length
 * message, the user the feedback is for, the reviewer asked to give it, and resource id, resource
 * type and trigger source columns matching those on FeedbackEntity.
 */
package com.lantetia.apps.server.persistence.entity;

import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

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
@Table("up_fb_requests")
public interface FeedbackRequestEntity extends RawEntity<Long>, AuditableEntity {

    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    Long getId();

    @StringLength(StringLength.UNLIMITED)
    @Accessor("message")
    String getMessage();

    @Mutator("message")
    void setMessage(String message);

    /**
     * Two separate user references, so one request names both the subject and the reviewer.
     */
    UserEntity getFeedbackFor();

    void setFeedbackFor(UserEntity feedbackFor);

    UserEntity getReviewer();

    void setReviewer(UserEntity reviewer);

    @Accessor("resource_id")
    String getResourceId();

    @Mutator("resource_id")
    void setResourceId(String resourceId);

    @Accessor("resource_type")
    String getResourceType();

    @Mutator("resource_type")
    void setResourceType(String resourceType);

    /**
     * Stored in the trigger_source column; the Java name differs from the column name.
     */
    @Accessor("trigger_source")
    Long getTriggerSourceType();

    @Mutator("trigger_source")
    void setTriggerSourceType(Long triggerSourceType);
}
