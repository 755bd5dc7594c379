/*
 * Maps up_frm_dist_usr rows, the per-person record of a distribution. Each row requires one
 * distribution and one form, and can point at several users: the subject, a reviewer, an HR
 * responder and an assignee, any of which may be empty. It stores integer statuses, a responder
 * type, closing and open-till data, a soft-delete flag and a sharing flag. Columns preload, and
 * audit fields come from AuditableEntity.
 */
package com.lantetia.apps.server.persistence.entity.distribution;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntryEntity;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Table("up_frm_dist_usr")
@Preload
public interface DistributionUserEntity extends RawEntity<Long>, AuditableEntity {

    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    public  Long getId();

    public UserEntity getUser();
    public void setUser(UserEntity value);

    public UserEntity getReviewer();
    public void setReviewer(UserEntity value);

    /**
     * The explicit column names override the names derived from the method, so getHrUser reads
     * hr_response_by and getAssignedToUser reads ASSIGNED_TO_.
     */
    @Accessor("hr_response_by")
    public UserEntity getHrUser();
    @Mutator("hr_response_by")
    public void setHrUser(UserEntity value);

    @Accessor("ASSIGNED_TO_")
    public UserEntity getAssignedToUser();
    @Mutator("ASSIGNED_TO_")
    public void setAssignedToUser(UserEntity value);

    /**
     * This status is an Integer with schema default 0, while the distribution's own status is a
     * Long, so the two are not directly interchangeable.
     */
    @Accessor("status")
    @NotNull
    @Default("0")
    public Integer getStatus();
    @Mutator("status")
    public void setStatus(Integer status);

    /**
     * Both the distribution and form links are required; the workflow entry below is optional and
     * may be null.
     */
    @NotNull
    public DistributionEntity getDistribution();
    public void setDistribution(DistributionEntity value);

    @NotNull
    public FormEntity getForm();
    public void setForm(FormEntity form);

    public WorkflowEntryEntity getWorkflowEntry();
    public void setWorkflowEntry(WorkflowEntryEntity workflowEntry);

    @Accessor("about_user_status")
    public Integer getAboutUserStatus();
    @Mutator("about_user_status")
    public void setAboutUserStatus(Integer status);

    @Accessor("reviewer_status")
    public Integer getReviewerStatus();
    @Mutator("reviewer_status")
    public void setReviewerStatus(Integer status);


    @Accessor("responder_type")
    public Long getResponderType();

    @Mutator("responder_type")
    public void setResponderType(Long value);

    /**
     * A nullable Boolean with no default, so isClosed can return null and callers that unbox it
     * must handle that case.
     */
    @Accessor("is_closed")
    public Boolean isClosed();
    @Mutator("is_closed")
    public void setClosed(Boolean value);

    @Accessor("open_till")
    public Date getOpenTill();
    @Mutator("open_till")
    public void setOpenTill(Date value);

    @Default("false")
    @Accessor("is_deleted")
    public boolean isDeleted();

    @Mutator("is_deleted")
    public void setDeleted(boolean deleted);

    @Accessor("reviewer_email")
    public String getReviewerEmail();
    @Mutator("reviewer_email")
    public void setReviewerEmail(String value);

    /**
     * The getter and setter names differ (Share vs Shared), but both annotations map to the same
     * share_with_about column.
     */
    @Accessor("share_with_about")
    public boolean getShareWithAbout();

    @Mutator("share_with_about")
    public void setSharedWithAbout(boolean value);

}
