// Stand-in for the host's JQL handling of a date custom field.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class DateRangeSearcherClauseHandler extends SimpleCustomFieldSearcherClauseHandler {
	public DateRangeSearcherClauseHandler(ClauseValidator validator, Object clauseQueryFactory, Set<Operator> supportedOperators) {
		super(validator, clauseQueryFactory, supportedOperators, JiraDataTypes.DATE);
	}
}
