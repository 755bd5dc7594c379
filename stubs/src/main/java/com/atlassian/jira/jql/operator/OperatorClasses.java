// Stand-in for the host's operator groups.
package com.atlassian.jira.jql.operator;

import com.atlassian.query.operator.Operator;

import java.util.Set;

public final class OperatorClasses {
	public static final Set<Operator> EQUALITY_OPERATORS_WITH_EMPTY = Set.of(Operator.EQUALS, Operator.NOT_EQUALS,
			Operator.IN, Operator.NOT_IN, Operator.IS, Operator.IS_NOT);
	public static final Set<Operator> EQUALITY_AND_RELATIONAL_WITH_EMPTY = Set.of(Operator.EQUALS, Operator.NOT_EQUALS,
			Operator.IN, Operator.NOT_IN, Operator.IS, Operator.IS_NOT, Operator.LESS_THAN, Operator.LESS_THAN_EQUALS,
			Operator.GREATER_THAN, Operator.GREATER_THAN_EQUALS);
	public static final Set<Operator> TEXT_OPERATORS = Set.of(Operator.LIKE, Operator.NOT_LIKE, Operator.IS, Operator.IS_NOT);

	private OperatorClasses() {
	}
}
