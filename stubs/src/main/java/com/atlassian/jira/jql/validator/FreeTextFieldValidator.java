// Stand-in for the host's free-text clause check: only text operators apply.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;

public class FreeTextFieldValidator implements ClauseValidator {
	private final SupportedOperatorsValidator operators = new SupportedOperatorsValidator(OperatorClasses.TEXT_OPERATORS);

	public FreeTextFieldValidator(String indexField, JqlOperandResolver operandResolver) {
	}

	@Override
	public MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause) {
		// Only the operator is checked; Jira also rejects text it cannot parse.
		return operators.validate(searcher, terminalClause);
	}
}
