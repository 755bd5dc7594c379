// Stand-in for the host's provider of a number range to a search renderer.
package com.atlassian.jira.issue.customfields;

public class NumberRangeCustomFieldValueProvider implements CustomFieldValueProvider {
}
