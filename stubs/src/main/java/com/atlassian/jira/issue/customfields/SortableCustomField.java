// Stand-in for the host's sortable custom field type: compares two values of a field.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface SortableCustomField<T> {
	int compare(T first, T second, FieldConfig fieldConfig);
}
