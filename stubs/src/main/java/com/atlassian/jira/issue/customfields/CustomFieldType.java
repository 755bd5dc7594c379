// Stand-in for the host's custom field type: names the type and computes a field's value on an issue.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldType {
	String getName();

	Object getValueFromIssue(CustomField field, Issue issue);
}
