/*
 * Workflow validator whose validate method has an empty body, so it never throws and any
 * transition it guards always passes.
 */
package com.lantetia.apps.service.workflow.validator;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class EditableSectionValidator implements Validator {
	@Override
	public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {

	}

}
