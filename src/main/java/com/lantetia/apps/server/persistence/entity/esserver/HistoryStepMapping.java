/*
 * Active Objects entity for the OS_HISTORY_STEP table, keyed by a long id, holding a finished step
 * of a workflow entry. Step and action ids are primitive ints; owner, status and caller are
 * strings; start, due and finish are SQL timestamps. Links between steps are not held here but in
 * the OS_HISTORY_STEP_PREV rows, which map a step id to its previous step id as plain longs.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A finished workflow step row tied to a workflow entry; same columns as the current step.
 */
@Preload
@Table("OS_HISTORY_STEP")
public interface HistoryStepMapping extends EntityLong {

    public WorkflowEntryMapping getWorkflowEntry();
    public void setWorkflowEntry(WorkflowEntryMapping workflowEntry);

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
}
