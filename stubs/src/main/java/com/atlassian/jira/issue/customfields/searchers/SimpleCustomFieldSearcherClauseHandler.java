// Stand-in for the host's JQL handling of a custom field: validator, operators and value type.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleCustomFieldSearcherClauseHandler implements CustomFieldSearcherClauseHandler {
	private final ClauseValidator validator;
	private final Set<Operator> supportedOperators;
	private final String dataType;

	/**
	 * This stub drops the query factory; Jira's handler keeps it and returns it from getFactory.
	 */
	public SimpleCustomFieldSearcherClauseHandler(ClauseValidator validator, Object clauseQueryFactory,
			Set<Operator> supportedOperators, String dataType) {
		this.validator = validator;
		this.supportedOperators = supportedOperators;
		this.dataType = dataType;
	}

	@Override
	public ClauseValidator getClauseValidator() {
		return validator;
	}

	@Override
	public Set<Operator> getSupportedOperators() {
		return supportedOperators;
	}

	public String getDataType() {
		return dataType;
	}
}
