// Stand-in for the host's date clause check: equality/relational operators, and values that are dates (yyyy-MM-dd or yyyy/MM/dd).
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;

public class DateValidator implements ClauseValidator {
	private final SupportedOperatorsValidator operators = new SupportedOperatorsValidator(OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY);
	private final JqlOperandResolver operandResolver;

	public DateValidator(JqlOperandResolver operandResolver, TimeZoneManager timeZoneManager) {
		this.operandResolver = operandResolver;
	}

	@Override
	public MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause) {
		MessageSet messages = operators.validate(searcher, terminalClause);
		for (QueryLiteral literal : operandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause)) {
			// Only absolute dates match here; Jira also accepts relative dates such as -1w, and
			// more formats.
			if (!literal.isEmpty() && !literal.asString().matches("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}( \\d{1,2}:\\d{2})?")) {
				messages.addErrorMessage("Date value '" + literal.asString() + "' for field '" + terminalClause.getName() + "' is invalid.");
			}
		}
		return messages;
	}
}
