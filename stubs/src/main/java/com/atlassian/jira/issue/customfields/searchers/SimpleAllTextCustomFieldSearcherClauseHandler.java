// Stand-in for the host's JQL handling of a free-text custom field.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleAllTextCustomFieldSearcherClauseHandler extends SimpleCustomFieldSearcherClauseHandler {
	public SimpleAllTextCustomFieldSearcherClauseHandler(ClauseValidator validator, Object clauseQueryFactory,
			Set<Operator> supportedOperators, String dataType) {
		super(validator, clauseQueryFactory, supportedOperators, dataType);
	}
}
