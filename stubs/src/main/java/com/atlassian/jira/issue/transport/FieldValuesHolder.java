// Stand-in for the host's holder of submitted search form values.
package com.atlassian.jira.issue.transport;

public interface FieldValuesHolder {
}
