/*
 * ActiveObjects mapping for the up_fb table, the central feedback record. Scalar columns hold the
 * message, visibility, resource id and type and trigger source, while creator, receiver, tag and
 * request are single references whose columns ActiveObjects derives from the method names. Labels,
 * shared users and shared teams are many-to-many through the join entities FeedbackLabelEntity,
 * FeedbackUsersEntity and FeedbackTeamsEntity, and comments are a one-to-many back through
 * FeedbackCommentEntity.getFeedback.
 */
package com.lantetia.apps.server.persistence.entity;

import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Accessor;
import net.java.ao.ManyToMany;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_fb")
public interface FeedbackEntity extends RawEntity<Long>, AuditableEntity {

    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    public Long getId();

    @StringLength(StringLength.UNLIMITED)
    @Accessor("message")
    public String getMessage();

    @Mutator("message")
    public void setMessage(String message);

    UserEntity getCreator();

    void setCreator(UserEntity creator);

    UserEntity getReceiver();

    void setReceiver(UserEntity receiver);

    /**
     * Links a feedback entry to one row of up_fb_tag, the table that FeedbackTagDaoImpl manages.
     */
    public FeedbackTagEntity getFeedbackTag();

    public void setFeedbackTag(FeedbackTagEntity feedbackTag);

    public FeedbackRequestEntity getFeedbackRequest();

    public void setFeedbackRequest(FeedbackRequestEntity feedbackRequest);

    /**
     * The Java name differs from the column: getVisibility reads the shared_with column.
     */
    @Accessor("shared_with")
    public Long getVisibility();

    @Mutator("shared_with")
    public void setVisibility(Long visibility);

    @Accessor("resource_id")
    public String getResourceId();

    @Mutator("resource_id")
    public void setResourceId(String resourceId);

    @Accessor("resource_type")
    public String getResourceType();

    @Mutator("resource_type")
    public void setResourceType(String resourceType);

    /**
     * Resolved through up_fb_labels rows; each row pairs this feedback with one label.
     */
    @ManyToMany(value = FeedbackLabelEntity.class)
    public LabelEntity[] getLabels();

    @ManyToMany(value = FeedbackUsersEntity.class)
    public UserEntity[] getSharedUsers();

    @ManyToMany(value = FeedbackTeamsEntity.class)
    public TeamEntity[] getSharedTeams();

    /**
     * reverse names the getter on the comment side, so this returns every comment whose feedback
     * reference points at this row.
     */
    @OneToMany(reverse = "getFeedback")
    public FeedbackCommentEntity[] getFeedbackComments();

    @Accessor("trigger_source")
    public Long getTriggerSourceType();

    @Mutator("trigger_source")
    public void setTriggerSourceType(Long triggerSourceType);


}
