package com.lantetia.apps.server.converter;

import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntryEntity;
import com.lantetia.apps.vo.WorkFlowEntryVo;

/**
 * Converts a <code>WorkflowEntryEntity</code> to a <code>WorkFlowEntryVo</code>.
 */
public class WorkflowEntryConverter {

	// private constructor prevents class instantiation
	private WorkflowEntryConverter() {

	}


	/**
	 * Converts the workflow entry entity to a value object.
	 *
	 * @param workflowEntry The workflow entry entity to be converted.
	 * @return A <code>WorkFlowEntryVo</code> workflow entry value object.
	 */
	public static WorkFlowEntryVo workflowEntryEntityToWorkflowEntryVo(final WorkflowEntryEntity workflowEntry) {
		// Always returned; a null entry gives an empty value object.
		WorkFlowEntryVo workFlowEntryVo = new WorkFlowEntryVo();

		if (workflowEntry != null) {

			if (workflowEntry.getCreated() != null) {
				workFlowEntryVo.setCreated(workflowEntry.getCreated());
			}

			if (workflowEntry.getModifiedBy() != null) {
				workFlowEntryVo.setModifiedBy(workflowEntry.getModifiedBy());
			}

			if (workflowEntry.getModified() != null) {
				workFlowEntryVo.setModified(workflowEntry.getModified());
			}

			if (workflowEntry.getCreatedBy() != null) {
				workFlowEntryVo.setCreatedBy(workflowEntry.getCreatedBy());
			}

			if (workflowEntry.getId() != null) {
				workFlowEntryVo.setId(workflowEntry.getId());
			}

			// Only the workflow name and state are copied, not a converted workflow object; each
			// only when non-null.
			if (workflowEntry.getWorkflowName() != null) {
				workFlowEntryVo.setWorkflowName(workflowEntry.getWorkflowName());
			}

			if (workflowEntry.getState() != null) {
				workFlowEntryVo.setState(workflowEntry.getState());
			}
		}
		return workFlowEntryVo;
	}

}
