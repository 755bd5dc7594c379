// Stand-in for the host's index query factory of a field (searches here read the issues in memory, see SearchService).
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.IndexValueConverter;

public class ActualValueCustomFieldClauseQueryFactory {
	private final String documentConstant;

	/**
	 * Other arguments are ignored; the host builds index queries.
	 */
	public ActualValueCustomFieldClauseQueryFactory(String documentConstant, JqlOperandResolver operandResolver, IndexValueConverter indexValueConverter, boolean autoComplete) {
		this.documentConstant = documentConstant;
	}

	/** The index field the queries are on. */
	public String getDocumentConstant() {
		return documentConstant;
	}
}
