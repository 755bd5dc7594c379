/*
 * Table and column names for the record that links a current step to a previous step id.
 */
package com.lantetia.apps.persistence.entity.workflow;

public interface CurrentStepPrev {

	String ENTITY_NAME = "up_curr_step_prev";
	String ID = "id";
	String PREV_STEP_ID = "prev_step_id";
	String STEP_ID = "step_id";
}
