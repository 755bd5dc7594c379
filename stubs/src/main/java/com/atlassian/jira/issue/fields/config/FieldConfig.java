// Stand-in for the host's field configuration: the configuration of one custom field.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

public class FieldConfig {
	private final CustomField customField;

	public FieldConfig(CustomField customField) {
		this.customField = customField;
	}

	public CustomField getCustomField() {
		return customField;
	}
}
