/*
 * Carries a workflow record as a value object implementing Workflow: its id, name, display name
 * and descriptor text, plus audit fields. populate copies any Workflow into a new instance.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.workflow.Workflow;

/**
 * A form workflow: its name, display name and the workflow descriptor (XML).
 */
public class WorkflowVo extends AuditableVo implements Workflow {

	private static final long serialVersionUID = 8987409569022950206L;

	private Long id;
	private String name;
	private String displayName;
	private String descriptor;

	public WorkflowVo() {
		super();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * A copy of the given workflow; null gives null.
	 */
	public static WorkflowVo populate(Workflow workflow) {
		if (workflow == null) {
			return null;
		}
		// The audit fields are copied through the inherited setters before the workflow's own four
		// fields. The descriptor string is assigned as is, with no parsing or checking.
		WorkflowVo vo = new WorkflowVo();
		vo.setCreatedBy(workflow.getCreatedBy());
		vo.setCreated(workflow.getCreated());
		vo.setModifiedBy(workflow.getModifiedBy());
		vo.setModified(workflow.getModified());
		vo.setId(workflow.getId());
		vo.setName(workflow.getName());
		vo.setDisplayName(workflow.getDisplayName());
		vo.setDescriptor(workflow.getDescriptor());
		return vo;
	}

}
