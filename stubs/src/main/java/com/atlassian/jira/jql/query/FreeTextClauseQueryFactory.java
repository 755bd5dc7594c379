// Stand-in for the host's index query factory of a field (searches here read the issues in memory, see SearchService).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;

public class FreeTextClauseQueryFactory {
	private final String documentConstant;

	/**
	 * Builds no queries, unlike the host.
	 */
	public FreeTextClauseQueryFactory(JqlOperandResolver operandResolver, String documentConstant) {
		this.documentConstant = documentConstant;
	}

	/** The index field the queries are on. */
	public String getDocumentConstant() {
		return documentConstant;
	}
}
