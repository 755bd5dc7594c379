// Stand-in for the host's submitted custom field values: the values of one field.
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;

public class CustomFieldParamsImpl implements CustomFieldParams {
	private final CustomField customField;
	private final Collection<String> values;

	public CustomFieldParamsImpl(CustomField customField, Collection<String> values) {
		this.customField = customField;
		this.values = new ArrayList<>(values);
	}

	public CustomField getCustomField() {
		return customField;
	}

	@Override
	public Collection<String> getValuesForNullKey() {
		return values;
	}
}
