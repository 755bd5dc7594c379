// Stand-in for the host's query operators.
package com.atlassian.query.operator;

/**
 * Lacks the history operators, such as WAS and CHANGED.
 */
public enum Operator {
	EQUALS("="), NOT_EQUALS("!="), LIKE("~"), NOT_LIKE("!~"), LESS_THAN("<"), LESS_THAN_EQUALS("<="),
	GREATER_THAN(">"), GREATER_THAN_EQUALS(">="), IN("in"), NOT_IN("not in"), IS("is"), IS_NOT("is not");

	private final String displayString;

	Operator(String displayString) {
		this.displayString = displayString;
	}

	public String getDisplayString() {
		return displayString;
	}
}
