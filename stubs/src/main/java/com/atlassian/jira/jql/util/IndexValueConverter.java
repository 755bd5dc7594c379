// Stand-in for the host's converter of a JQL value to its indexed text.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.jql.operand.QueryLiteral;

public interface IndexValueConverter {
	/** The indexed text of the value, or null when it cannot be indexed. */
	String convertToIndexValue(QueryLiteral rawValue);
}
