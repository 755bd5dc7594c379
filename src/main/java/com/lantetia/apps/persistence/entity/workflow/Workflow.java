/*
 * A stored workflow exposes table and column name constants plus accessors for id, name, display
 * name and descriptor, and takes its audit accessors from Auditable.
 */
package com.lantetia.apps.persistence.entity.workflow;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.WorkflowVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson cannot instantiate an interface, so JSON read as a Workflow is built as a WorkflowVo.
 */
@JsonDeserialize(as = WorkflowVo.class)
public interface Workflow extends Auditable {
	
	String ENTITY_NAME = "up_frm_workflows";
	
	String ID = "id";
	String COMPANY_ID = "company_id";
	String CREATED = "created";
	String CREATED_BY = "created_by";
	String DESCRIPTOR = "descriptor";
	String MODIFIED = "modified";
	String MODIFIED_BY = "modified_by";
	String NAME = "name";
	String DISPLAY_NAME = "display_name";
	
	Long getId();
	void setId(Long id);
	
	String getName();
	void setName(String name);
	
	String getDisplayName();
	void setDisplayName(String displayName);
	
	String getDescriptor();
	void setDescriptor(String descriptor);

}
