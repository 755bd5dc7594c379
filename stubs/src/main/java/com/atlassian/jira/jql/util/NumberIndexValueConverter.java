// Stand-in for the host's converter of a JQL number to its indexed text.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.jql.operand.QueryLiteral;

public class NumberIndexValueConverter implements IndexValueConverter {
	private final DoubleConverter doubleConverter;

	public NumberIndexValueConverter(DoubleConverter doubleConverter) {
		this.doubleConverter = doubleConverter;
	}

	/** Null when the value is not a number. */
	@Override
	public String convertToIndexValue(QueryLiteral rawValue) {
		try {
			return rawValue.isEmpty() ? null : doubleConverter.getStringForLucene(Double.parseDouble(rawValue.asString().trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
