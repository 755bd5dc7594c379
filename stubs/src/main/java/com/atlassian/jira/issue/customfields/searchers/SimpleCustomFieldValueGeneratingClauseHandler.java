// Stand-in for the host's JQL handling of a custom field whose values JQL suggests.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleCustomFieldValueGeneratingClauseHandler extends SimpleCustomFieldSearcherClauseHandler {
	private final ClauseValuesGenerator clauseValuesGenerator;

	public SimpleCustomFieldValueGeneratingClauseHandler(ClauseValidator validator, Object clauseQueryFactory,
			ClauseValuesGenerator clauseValuesGenerator, Set<Operator> supportedOperators, String dataType) {
		super(validator, clauseQueryFactory, supportedOperators, dataType);
		this.clauseValuesGenerator = clauseValuesGenerator;
	}

	public ClauseValuesGenerator getClauseValuesGenerator() {
		return clauseValuesGenerator;
	}
}
