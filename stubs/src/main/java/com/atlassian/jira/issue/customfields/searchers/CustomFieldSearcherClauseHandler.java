// Stand-in for the host's JQL handling of a custom field: its clause validator and operators.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public interface CustomFieldSearcherClauseHandler {
	ClauseValidator getClauseValidator();

	Set<Operator> getSupportedOperators();
}
