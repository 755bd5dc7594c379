/*
 * String constants give the history-step table name and its column names, which match
 * CurrentStep's columns one for one.
 */
package com.lantetia.apps.persistence.entity.workflow;

public interface HistoryStep {

	String ENTITY_NAME = "up_hist_step";

	String ID = "id";
	String ACTION_ID = "action_id";
	String DUE_DATE = "due_date";
	String FINISH_DATE = "finish_date";
	String START_DATE = "start_date";
	String STEP_ID = "step_id";
	String WORKFLOW_ENTRY_ID = "workflow_entry_id";
	String OWNER = "owner";
	String CALLER = "caller";
	String STATUS = "status";
}
