/*
 * Table and column names for the record that links a history step to a previous step id.
 */
package com.lantetia.apps.persistence.entity.workflow;

public interface HistoryStepPrev {

	String ENTITY_NAME = "up_hist_step_prev";
	String ID = "id";
	String PREV_STEP_ID = "prev_step_id";
	String STEP_ID = "step_id";
}
