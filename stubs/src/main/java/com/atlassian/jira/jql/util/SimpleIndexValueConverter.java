// Stand-in for the host's converter of a JQL value to its indexed text: the text itself, lower-cased if asked.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.jql.operand.QueryLiteral;

public class SimpleIndexValueConverter implements IndexValueConverter {
	private final boolean lowerCase;

	public SimpleIndexValueConverter(boolean lowerCase) {
		this.lowerCase = lowerCase;
	}

	@Override
	public String convertToIndexValue(QueryLiteral rawValue) {
		String value = rawValue.asString();
		return value != null && lowerCase ? value.toLowerCase() : value;
	}
}
