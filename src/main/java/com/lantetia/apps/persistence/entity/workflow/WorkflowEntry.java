/*
 * A workflow entry record exposes table and column name constants plus accessors for id, workflow
 * name, state, creator and creation date.
 */
package com.lantetia.apps.persistence.entity.workflow;

import com.lantetia.apps.persistence.entity.Auditable;

import java.util.Date;

public interface WorkflowEntry extends Auditable {
	
	String ENTITY_NAME = "up_wf_entry";
	
	String ID = "ID";	
	String NAME = "name";
	String WORKFLOW_NAME = "workflow_name";
	String INITIALIZED = "initialized";	
	String STATE = "state";
	
	Long getId();
	void setId(Long id);

	String getWorkflowName();
	void setWorkflowName(String workflowName);

	void setState(Integer state);
	Integer getState();

	/**
	 * The override compiles only because Auditable declares getCreatedBy, so this restates that
	 * method.
	 */
	@Override
	public String getCreatedBy();
	public void setCreatedBy(String createdBy);

	public Date getCreated();
	public void setCreated(Date created);
	
}
