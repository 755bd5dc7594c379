/*
 * Workflow condition that passes when the form in the transient variables contains at least one
 * field of the import-objectives type.
 */
package com.lantetia.apps.service.workflow.condition;

import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class ImportObjectivesCondition implements Condition {

	@Override
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		boolean result = false;
		try {
			// A missing form makes the loop throw, and the empty catch turns that into false.
			Form form = (Form) transientVars.get("form");
			for(Field field: form.getFields()) {
				if(FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(field.getType())) {
					result = true;
					// One match settles the result, so the scan stops here.
					break;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

}
