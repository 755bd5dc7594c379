/*
 * Maps table up_hist_step through Active Objects with the same columns as CurrentStepEntity. These
 * are action and step ids, caller, owner, text status, start, due and finish times and a link to a
 * workflow entry.
 */
package com.lantetia.apps.server.persistence.entity.workflow;

import java.sql.Timestamp;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_hist_step")
public interface HistoryStepEntity extends RawEntity<Long> {

    /**
     * The id has no AutoIncrement, unlike the other entities here, so the caller must supply it
     * when creating a row.
     */
    @NotNull
    @PrimaryKey("id")
    Long getId();

    /**
     * The action id is not null and defaults to 0, so a missing value reads as 0.
     */
    @Default("0")
    @NotNull
    @Accessor("action_id")
    Integer getActionId();

    @Mutator("action_id")
    void setActionId(Integer actionId);

    @Accessor("caller")
    String getCaller();

    @Mutator("caller")
    void setCaller(String caller);

    @Accessor("due_date")
    Timestamp getDueDate();

    @Mutator("due_date")
    void setDueDate(Timestamp dueDate);

    @Accessor("finish_date")
    Timestamp getFinishDate();

    @Mutator("finish_date")
    void setFinishDate(Timestamp finishDate);

    @Accessor("owner")
    String getOwner();

    @Mutator("owner")
    void setOwner(String owner);

    @Accessor("start_date")
    Timestamp getStartDate();

    @Mutator("start_date")
    void setStartDate(Timestamp startDate);

    @Accessor("status")
    String getStatus();

    @Mutator("status")
    void setStatus(String status);

    @Default("0")
    @NotNull
    @Accessor("step_id")
    Long getStepId();

    @Mutator("step_id")
    void setStepId(Long stepId);

    /**
     * This links to the owning workflow entry through column WORKFLOW_ENTRY_, and the link is not
     * marked not null.
     */
    @Accessor("WORKFLOW_ENTRY_")
    WorkflowEntryEntity getOsWfEntry();

    @Mutator("WORKFLOW_ENTRY_")
    void setOsWfEntry(WorkflowEntryEntity osWfEntry);

}
