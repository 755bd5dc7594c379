// Stand-in for the host's operator check: the clause's operator must be one of the given sets.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SupportedOperatorsValidator implements ClauseValidator {
	private final Set<Operator> supportedOperators = new HashSet<>();

	@SafeVarargs
	public SupportedOperatorsValidator(Collection<Operator>... supportedOperatorSets) {
		for (Collection<Operator> operators : supportedOperatorSets) {
			supportedOperators.addAll(operators);
		}
	}

	@Override
	public MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause) {
		MessageSet messages = new MessageSetImpl();
		if (!supportedOperators.contains(terminalClause.getOperator())) {
			messages.addErrorMessage("The operator '" + terminalClause.getOperator().getDisplayString()
					+ "' is not supported by the '" + terminalClause.getName() + "' field.");
		}
		return messages;
	}
}
