/*
 * OS_CURRENT_STEP rows hold the current step of one workflow entry: the step and action ids,
 * owner, caller, status and start, due and finish times. The old step and action ids keep the
 * values from before a change.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("OS_CURRENT_STEP")
public interface CurrentStepMapping extends EntityLong
{
    /**
     * Entity return type, so the row carries a foreign key to its workflow entry.
     */
    public WorkflowEntryMapping getWorkflowEntry(); 
    public void setWorkflowEntry(WorkflowEntryMapping workflowEntry);

    /**
     * Primitive int, so a caller always gets a number and cannot tell an unset value from zero.
     */
    public int getStepId();
    public void setStepId(int result);

    public int getActionId();
    public void setActionId(int result);

    public String getOwner();
    public void setOwner(String result);

    public Timestamp getStartDate();
    public void setStartDate(Timestamp result);

    public Timestamp getDueDate();
    public void setDueDate(Timestamp result);

    public Timestamp getFinishDate();
    public void setFinishDate(Timestamp result);

    public String getStatus();
    public void setStatus(String result);

    public String getCaller();
    public void setCaller(String result);

    public int getOldStepId();
    public void setOldStepId(int result);

    public int getOldActionId();
    public void setOldActionId(int result);
}
