// Stand-in for the host's query condition: field, operator and operand.
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.List;

public class TerminalClauseImpl implements TerminalClause {
	private final String name;
	private final Operator operator;
	private final Operand operand;

	public TerminalClauseImpl(String name, Operator operator, Operand operand) {
		this.name = name;
		this.operator = operator;
		this.operand = operand;
	}

	public TerminalClauseImpl(String name, Operator operator, String value) {
		this(name, operator, Operand.of(List.of(value)));
	}

	/** One value: EQUALS; more: IN. */
	public TerminalClauseImpl(String name, String... values) {
		this(name, values.length == 1 ? Operator.EQUALS : Operator.IN, Operand.of(List.of(values)));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Operator getOperator() {
		return operator;
	}

	@Override
	public Operand getOperand() {
		return operand;
	}

	@Override
	public String toString() {
		return name + " " + operator.getDisplayString() + " " + operand.getName();
	}
}
