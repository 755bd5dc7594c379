// Stand-in for the host's field lookup: the system fields of an issue, and the custom fields.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.CustomFieldManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FieldManager {
	private final CustomFieldManager customFieldManager;
	private final Map<String, Field> systemFields = new LinkedHashMap<>();

	public FieldManager(CustomFieldManager customFieldManager) {
		this.customFieldManager = customFieldManager;
		// Only these fourteen system fields exist here; Jira's manager knows others too, such as
		// labels, components and created.
		String[][] fields = {{"summary", "Summary"}, {"description", "Description"}, {"issuetype", "Issue Type"},
				{"status", "Status"}, {"priority", "Priority"}, {"resolution", "Resolution"}, {"assignee", "Assignee"},
				{"reporter", "Reporter"}, {"duedate", "Due Date"}, {"project", "Project"}, {"timespent", "Time Spent"},
				{"timeoriginalestimate", "Original Estimate"}, {"timeestimate", "Remaining Estimate"},
				{"workratio", "Work Ratio"}};
		for (String[] f : fields) {
			systemFields.put(f[0], new Field(f[0], f[1]));
		}
	}

	public Field getField(String id) {
		Field field = systemFields.get(id);
		return field != null ? field : customFieldManager.getCustomFieldObject(id);
	}
}
