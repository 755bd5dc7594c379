/*
 * Workflow condition that passes only when the form in the transient variables has at least one
 * field in the section given by the "for.section" argument.
 */
package com.lantetia.apps.service.workflow.condition;

import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.Form;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ApplicableSectionCondition implements Condition {

	@Override
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		String sectionIdStr = (String) args.get("for.section");
		Form form = (Form) transientVars.get("form");
		boolean result = false;
		try {
			// A blank or missing argument leaves the result false. A non-numeric value, a null
			// form or a field with a null section throws, and the empty catch turns that into
			// false too. For example, "2" passes if any field is in section 2.
			if(StringUtils.isNotBlank(sectionIdStr)) {
				int sectionId = Integer.parseInt(sectionIdStr);
				Field fieldAny = form.getFields().stream().filter( field -> {
					return field.getSection().equals(sectionId);
				}).findAny().orElse(null);
				if(fieldAny != null) {
					result = true;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

}
