/*
 * Maps table up_wf_entry, the workflow entry that CurrentStepEntity and HistoryStepEntity link to.
 * It holds a workflow name, integer state and initialized columns, and audit columns from
 * AuditableEntity.
 */
package com.lantetia.apps.server.persistence.entity.workflow;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_wf_entry")
public interface WorkflowEntryEntity extends RawEntity<Long>, AuditableEntity {

    /**
     * The primary key column is written as ID in upper case, while the other entities here use
     * lower-case id.
     */
    @AutoIncrement
    @NotNull
    @PrimaryKey("ID")
    Long getId();

    @Accessor("workflow_name")
    String getWorkflowName();

    @Mutator("workflow_name")
    void setWorkflowName(String name);

    @Accessor("state")
    Integer getState();

    @Mutator("state")
    void setState(Integer state);

    /**
     * The initialized column is kept as a nullable Integer, not a Boolean, and has no default.
     */
    @Accessor("initialized")
    Integer getInitiaized();

    @Mutator("initialized")
    void setInitiaized(Integer initiaized);
}
