/*
 * DISTRIBUTION rows describe a scheduled round built on a required form. Each row holds its title,
 * description, workflow, start, end and review period dates, numeric status and form type, audit
 * fields, and closing and anonymity settings. Per-user rows, linked objective cycles and reminder
 * rows all reference a distribution through their getDistribution getter and are read back through
 * the three arrays. Rows are soft-deleted with a flag, and oldStatus keeps a prior status value
 * beside the current one.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;
import java.util.Date;

import javax.annotation.Nullable;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("DISTRIBUTION")
public interface DistributionMapping extends EntityLong
{
    /**
     * Required foreign key: a distribution cannot be stored without its form.
     */
    @NotNull
    public FormMapping getForm();

    public void setForm(FormMapping result);

    public int getReviewFor(); 

    public void setReviewFor(int reviewFor);

    /**
     * New rows get the title "Distribution 1" when none is given.
     */
    @NotNull
    @Default("Distribution 1")
    public String getTitle(); 

    public void setTitle(String result);

    @StringLength(StringLength.UNLIMITED)
    public String getDescription(); 

    public void setDescription(String result);

    public String getReviewForTopic(); 

    public void setReviewForTopic(String result);

    public WorkflowMapping getWorkflow(); 

    public void setWorkflow(WorkflowMapping workflow);

    public Date getStartDate(); 

    public void setStartDate(Date result);

    public Date getEndDate(); 

    public void setEndDate(Date result);

    public Date getReviewPeriodStart(); 

    public void setReviewPeriodStart(Date result);

    public Date getReviewPeriodEnd(); 

    public void setReviewPeriodEnd(Date result);

    public int getStatus(); 

    public void setStatus(int result);

    public int getFormType(); 

    public void setFormType(int result);

    public String getCreatedBy(); 

    public void setCreatedBy(String result);

    public Timestamp getCreated();

    public void setCreated(Timestamp result);

    public String getModifiedBy(); 

    public void setModifiedBy(String result);

    public Timestamp getModified();

    public void setModified(Timestamp result);

    public String getScheduledBy();

    public void setScheduledBy(String result);

    public Date getScheduled();

    public void setScheduled(Date result);

    @StringLength(StringLength.UNLIMITED)
    public String getArchiveMessage();

    public void setArchiveMessage(String result);

    /**
     * Boxed Boolean, but the column is required and defaults to false, so stored rows never hold
     * null.
     */
    @NotNull
    @Default("false")
    public Boolean getAutoClose();

    public void setAutoClose(Boolean result);

    /**
     * Optional closing date, stored separately from the end date.
     */
    @Nullable
    public Date getOpenTill();

    public void setOpenTill(Date result);

    @Nullable
    public int getAnonymity();

    public void setAnonymity(int result);

    /**
     * Read from DISTRIBUTION_USER rows that reference this distribution; there is no column here.
     */
    @OneToMany(reverse = "getDistribution")
    public DistributionUserMapping[] getDistributionUsers();

    /**
     * Reads the join rows that link this distribution to objective cycles.
     */
    @OneToMany(reverse = "getDistribution")
    public DistributionObjectiveCycleMapping[] getDistributionObjectiveCycles();

    /**
     * Soft delete flag, false by default.
     */
    @NotNull
    @Default("false")
    public boolean getIsDeleted();

    public void setIsDeleted(boolean result);

    /**
     * Reminders are also kept as one string here, beside the separate reminder rows returned by
     * getDistributionReminder.
     */
    public String getReminders();

    public void setReminders(String result);

    public String getAnonymitySetting();

    public void setAnonymitySetting(String result);

    @OneToMany(reverse = "getDistribution")
    public DistributionReminderMapping[] getDistributionReminder();

    public int getOldStatus();

    public void setOldStatus(int result);
}
