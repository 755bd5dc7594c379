/*
 * Workflow condition that passes when every field of the form is of the import-objectives type, so
 * a form with no fields passes as well.
 */
package com.lantetia.apps.service.workflow.condition;

import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;
import java.util.stream.Collectors;

public class SkipObjectivesCondition implements Condition {

	@Override
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Form form = (Form) transientVars.get("form");
		Integer count = 0;
		// Counts the fields that are not import-objectives. For example, three fields with one
		// import-objectives field give 2, and the check fails. A null form throws here, because
		// nothing catches it.
		count = form.getFields().stream().filter(f-> !FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(f.getType())).collect(Collectors.toList()).size();
		return count == 0 ? true : false;
	}

}
