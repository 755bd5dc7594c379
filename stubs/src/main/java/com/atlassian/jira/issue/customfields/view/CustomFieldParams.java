// Stand-in for the host's submitted custom field values.
package com.atlassian.jira.issue.customfields.view;

import java.util.Collection;

public interface CustomFieldParams {
	Collection<String> getValuesForNullKey();
}
