// Stand-in for the host's provider of a custom field's searched value to a search renderer.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldValueProvider {
}
