/*
 * DISTRI_REMINDERS rows hold one reminder date for a required distribution. A required sent flag
 * that starts false marks whether that reminder has gone out.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("DISTRI_REMINDERS")
public interface DistributionReminderMapping extends Entity
{
    @NotNull
    public DistributionMapping getDistribution(); 

    public void setDistribution(DistributionMapping distribution);

    public Date getReminderDate(); 

    public void setReminderDate(Date result);

    /**
     * Required and false by default, so a new reminder counts as unsent until set.
     */
    @Default("false")
    @NotNull
    public Boolean getReminderSent();

    public void setReminderSent(Boolean result);
}
