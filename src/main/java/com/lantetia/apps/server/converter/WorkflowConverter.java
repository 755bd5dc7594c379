package com.lantetia.apps.server.converter;

import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntity;
import com.lantetia.apps.vo.WorkflowVo;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for converting between <code>WorkflowEntity</code> and <code>WorkflowVo</code> objects.
 */
public class WorkflowConverter {

	// Private constructor disallowing object creation
	private WorkflowConverter() {

	}


	/**
	 * Convert a <code>WorkflowEntity</code> object to a <code>WorkflowVo</code> object.
	 *
	 * @param workflow The workflow entity to convert.
	 * @return A <code>WorkflowVo</code> workflow value object.
	 */
	public static WorkflowVo workflowEntityToWorkflowVo(final WorkflowEntity workflow) {
		// Always returned; a null workflow gives an empty value object.
		WorkflowVo workflowVo = new WorkflowVo();
		if (workflow != null) {
			if (workflow.getCreatedBy() != null) {
				workflowVo.setCreatedBy(workflow.getCreatedBy());
			}

			if (workflow.getCreated() != null) {
				workflowVo.setCreated(workflow.getCreated());
			}

			if (workflow.getModifiedBy() != null) {
				workflowVo.setModifiedBy(workflow.getModifiedBy());
			}

			if (workflow.getModified() != null) {
				workflowVo.setModified(workflow.getModified());
			}

			if (workflow.getId() != null) {
				workflowVo.setId(workflow.getId());
			}

			if (workflow.getName() != null) {
				workflowVo.setName(workflow.getName());
			}

			// The descriptor is copied only by this full conversion; the short one leaves it out.
			if (workflow.getDescriptor() != null) {
				workflowVo.setDescriptor(workflow.getDescriptor());
			}

			if (workflow.getDisplayName() != null) {
				workflowVo.setDisplayName(workflow.getDisplayName());
			}
		}
		return workflowVo;

	}

	/**
	 * Convert a <code>WorkflowEntity</code> object to a <code>WorkflowVo</code> object omitting
	 * some fields not needed for some uses.
	 * <ul>
	 * 	<li>
	 * 		descriptor;
	 * 	</li>
	 * </ul>
	 *
	 * @param workflow The workflow entity to convert.
	 * @return A <code>WorkflowVo</code> workflow value object.
	 */

	public static WorkflowVo workflowEntityToWorkflowVoShort(final WorkflowEntity workflow) {
		// Same as the full conversion but without the descriptor, so the descriptor stays at its
		// default.
		WorkflowVo workflowVo = new WorkflowVo();
		if (workflow != null) {
			if (workflow.getCreatedBy() != null) {
				workflowVo.setCreatedBy(workflow.getCreatedBy());
			}

			if (workflow.getCreated() != null) {
				workflowVo.setCreated(workflow.getCreated());
			}

			if (workflow.getModifiedBy() != null) {
				workflowVo.setModifiedBy(workflow.getModifiedBy());
			}

			if (workflow.getModified() != null) {
				workflowVo.setModified(workflow.getModified());
			}

			if (workflow.getId() != null) {
				workflowVo.setId(workflow.getId());
			}

			if (workflow.getName() != null) {
				workflowVo.setName(workflow.getName());
			}

			if (workflow.getDisplayName() != null) {
				workflowVo.setDisplayName(workflow.getDisplayName());
			}
		}
		return workflowVo;
	}


	/**
	 * Converts an array of <code>WorkflowEntity</code> instances into a List of <code>WorkflowVo</code>
	 * instances.
	 *
	 * @param entity The <code>WorkflowEntity</code> array to convert.
	 * @return A <code>List</code> of <code>Workflow</code> value objects.
	 */
	public static List<Workflow> workflowEntitiesToVo(final WorkflowEntity[] entity) {
		// A null array gives an empty list. Each element, including null ones, is converted with
		// the full conversion, so descriptors are included.
		if (entity == null) {
			return new ArrayList<>();
		}

		List<Workflow> list = new ArrayList<>(entity.length);

		for (WorkflowEntity workflowEntity : entity) {
			// Null elements still add an empty value object, so the list length matches the array
			// length.
			list.add(workflowEntityToWorkflowVo(workflowEntity));
		}

		return list;
	}

}
