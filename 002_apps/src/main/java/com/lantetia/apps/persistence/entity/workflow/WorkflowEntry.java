/*
 * Declares the accessors for a workflow entry record: its id, workflow name, integer state,
 * creator and creation date, alongside the Auditable contract. It also holds string constants that
 * spell out the entity name and several property names as text.
 */
package com.lantetia.apps.persistence.entity.workflow;

import com.lantetia.apps.persistence.entity.Auditable;

import java.util.Date;

public interface WorkflowEntry extends Auditable {

	public static final String ENTITY_NAME = "up_wf_entry";
	public static final String ID = "ID";
	public static final String NAME = "name";
	public static final String WORKFLOW_NAME = "workflow_name";
	public static final String INITIALIZED = "initialized";
	public static final String STATE = "state";

	public Long getId();

	public void setId(Long id);

	public String getWorkflowName();

	public void setWorkflowName(String workflowName);

	public void setState(Integer state);

	public Integer getState();
	
	public String getCreatedBy();
	public void setCreatedBy(String createdBy);
	
	public Date getCreated();
	public void setCreated(Date created);

}
