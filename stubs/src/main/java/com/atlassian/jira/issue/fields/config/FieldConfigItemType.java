// Stand-in for the host's custom field configuration item: one configurable item shown on the field's configuration page.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

public interface FieldConfigItemType {
	String getDisplayName();

	String getDisplayNameKey();

	String getViewHtml(FieldConfig fieldConfig, FieldLayoutItem fieldLayoutItem);

	String getObjectKey();

	Object getConfigurationObject(Issue issue, FieldConfig fieldConfig);

	String getBaseEditUrl();
}
