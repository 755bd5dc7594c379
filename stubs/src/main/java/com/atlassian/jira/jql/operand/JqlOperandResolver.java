// Stand-in for the host's operand resolver: an operand's values as literals (numbers as numbers; EMPTY as the empty literal; currentUser() as the searcher).
package com.atlassian.jira.jql.operand;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class JqlOperandResolver {
	public List<QueryLiteral> getValues(ApplicationUser searcher, Operand operand, TerminalClause clause) {
		List<QueryLiteral> literals = new ArrayList<>();
		if (operand == null) {
			return literals;
		}
		if (operand.isFunction()) {
			// Only currentUser() resolves in this stub; other functions give no values, while Jira
			// resolves every registered function.
			if (operand.getName().toLowerCase().startsWith("currentuser(") && searcher != null) {
				literals.add(new QueryLiteral(operand, searcher.getUsername()));
			}
			return literals;
		}
		if (operand.getValues().isEmpty()) {
			literals.add(new QueryLiteral());
		}
		for (String value : operand.getValues()) {
			literals.add(value.matches("-?\\d{1,18}") ? new QueryLiteral(operand, Long.valueOf(value)) : new QueryLiteral(operand, value));
		}
		return literals;
	}

	public boolean isFunctionOperand(Operand operand) {
		return operand != null && operand.isFunction();
	}
}
