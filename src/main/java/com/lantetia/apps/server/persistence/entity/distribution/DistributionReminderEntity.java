/*
 * Maps up_frm_reminder rows, each a reminder date attached to exactly one distribution, with a
 * flag recording whether the reminder has been sent. The distribution link is required, the date
 * may be empty, and all columns preload.
 */
package com.lantetia.apps.server.persistence.entity.distribution;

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

@Table("up_frm_reminder")
@Preload
public interface DistributionReminderEntity extends RawEntity<Long> {
    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    public Long getId();

    @NotNull
    public DistributionEntity getDistribution();
    public void setDistribution(DistributionEntity value);

    @Accessor("reminder_date")
    public Date getReminderDate();
    @Mutator("reminder_date")
    public void setReminderDate(Date value);

    /**
     * Non-null with default false, so a freshly inserted reminder reads as not sent even though
     * the type is a boxed Boolean.
     */
    @Accessor("reminder_sent")
    @Default("false")
    @NotNull
    public Boolean getReminderSent();
    @Mutator("reminder_sent")
    public void setReminderSent(Boolean value);
}
