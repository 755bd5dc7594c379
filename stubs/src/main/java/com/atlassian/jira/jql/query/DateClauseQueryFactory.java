// Stand-in for the host's index query factory of a field (searches here read the issues in memory, see SearchService).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.JqlDateSupport;

public class DateClauseQueryFactory {
	private final String documentConstant;

	/**
	 * Keeps only the index field; the host builds index queries.
	 */
	public DateClauseQueryFactory(SimpleFieldSearchConstants constants, JqlDateSupport jqlDateSupport, JqlOperandResolver operandResolver) {
		this.documentConstant = constants.getIndexField();
	}

	/** The index field the queries are on. */
	public String getDocumentConstant() {
		return documentConstant;
	}
}
