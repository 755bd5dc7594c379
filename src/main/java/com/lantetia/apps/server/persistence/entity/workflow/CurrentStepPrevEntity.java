/*
 * Maps table up_curr_step_prev, where each row pairs a step id with a previous step id. Both are
 * not null and default to 0, so a row created without them stores 0 for each.
 */
package com.lantetia.apps.server.persistence.entity.workflow;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_curr_step_prev")
public interface CurrentStepPrevEntity extends RawEntity<Long> {

    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    @Default("0")
    @NotNull
    @Accessor("prev_step_id")
    Long getPriviousStepId();

    @Mutator("prev_step_id")
    void setPriviousStepId(Long prevStepId);

    @Default("0")
    @NotNull
    @Accessor("step_id")
    Long getStepId();

    @Mutator("step_id")
    void setStepId(Long stepId);
}
