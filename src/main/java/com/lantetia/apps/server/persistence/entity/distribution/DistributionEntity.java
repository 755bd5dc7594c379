/*
 * Active Objects maps this interface onto the up_frm_dist table and supplies its implementation at
 * runtime. Each getter or setter reads or writes the column named in its @Accessor or @Mutator, or
 * a column derived from the method name where none is given. A row ties one required form and an
 * optional workflow to start, end, schedule, review-window and open-till dates, a numeric status,
 * archival text and several flags. @Preload makes all columns load together with the entity, and
 * audit columns come from AuditableEntity.
 */
package com.lantetia.apps.server.persistence.entity.distribution;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntity;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Entity for a form distribution
 */
@Table("up_frm_dist")
@Preload
public interface DistributionEntity extends RawEntity<Long>, AuditableEntity {

    /**
     * The database generates the key on insert, so no setter is declared and callers only read it
     * once the row exists.
     */
    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    public Long getId();

    @NotNull
    @Accessor("title")
    public String getTitle();

    @Mutator("title")
    public void setTitle(String title);

    /**
     * A length of -1 makes description an unlimited text column rather than a bounded string
     * column.
     */
    @StringLength(-1)
    @Accessor("description")
    public String getDescription();

    @Mutator("description")
    public void setDescription(String description);

    @Accessor("end_date")
    public Date getEndDate();

    @Mutator("end_date")
    @NotNull
    public void setEndDate(Date value);

    @Accessor("start_date")
    public Date getStartDate();

    @Mutator("start_date")
    void setStartDate(Date startDate);

    /**
     * Stored as a foreign key to the form table whose column name is derived from the method, and
     * required, so a distribution cannot be saved without a form.
     */
    @NotNull
    public FormEntity getForm();
    public void setForm(FormEntity form);

    @Accessor("schedule_date")
    public Date getScheduleDate();

    @Mutator("schedule_date")
    void setScheduleDate(Date scheduleDate);

    @Accessor("review_period_end")
    public Date getReviewPeriodEnd();
    @Mutator("review_period_end")
    public void setReviewPeriodEnd(Date value);

    @Accessor("review_period_start")
    public Date getReviewPeriodStart();
    @Mutator("review_period_start")
    public void setReviewPeriodStart(Date value);


    /**
     * Held as a Long whose schema default is 0, so a row inserted without a status starts at 0; no
     * range of values is enforced here.
     */
    @Accessor("status")
    @NotNull
    @Default("0")
    public Long getStatus();
    @Mutator("status")
    public void setStatus(Long status);

    /**
     * Also unlimited length, so long archival explanations are not truncated by the schema.
     */
    @StringLength(-1)
    @Accessor("reason_for_archival")
    public String getReasonForArchival();
    @Mutator("reason_for_archival")
    public void setReasonForArchival(String value);

    @Accessor("open_till")
    public Date getOpenTill();
    @Mutator("open_till")
    public void setOpenTill(Date value);

    /**
     * Although the getter returns a boxed Boolean, the column is non-null with default false, so
     * stored rows yield true or false.
     */
    @Accessor("auto_close")
    @NotNull
    @Default("false")
    public Boolean getIsAutoClose();

    @Mutator("auto_close")
    public void setIsAutoClose(Boolean value);

    /**
     * Non-null with default false, so a new distribution starts out not deleted until
     * setDeleted(true) is called.
     */
    @Accessor("is_deleted")
    @Default("false")
    @NotNull
    public boolean isDeleted();

    @Mutator("is_deleted")
    public void setDeleted(boolean deleted);

    @Accessor("anonymity")
    public String getAnonymity();

    @Mutator("anonymity")
    void setAnonymity(String value);

    public WorkflowEntity getWorkflow();
    public void setWorkflow(WorkflowEntity value);

    @Accessor("is_view_permission")
    public boolean isViewPermission();
    @Mutator("is_view_permission")
    public void setIsViewPermission(boolean enabled);

    public boolean getIsResponseView();
    public void setIsResponseView(boolean isResponseView);
}
