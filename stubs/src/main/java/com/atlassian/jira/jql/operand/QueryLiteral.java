// Stand-in for the host's resolved query value: a text, a number, or empty; remembers the operand it came from.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.Operand;

import java.util.Objects;

public class QueryLiteral {
	private final Operand sourceOperand;
	private final String stringValue;
	private final Long longValue;

	/** The empty value. */
	public QueryLiteral() {
		this(Operand.EMPTY, null, null);
	}

	public QueryLiteral(Operand sourceOperand, String stringValue) {
		this(sourceOperand, stringValue, null);
	}

	public QueryLiteral(Operand sourceOperand, Long longValue) {
		this(sourceOperand, null, longValue);
	}

	private QueryLiteral(Operand sourceOperand, String stringValue, Long longValue) {
		this.sourceOperand = sourceOperand;
		this.stringValue = stringValue;
		this.longValue = longValue;
	}

	public Operand getSourceOperand() {
		return sourceOperand;
	}

	public String getStringValue() {
		return stringValue;
	}

	public Long getLongValue() {
		return longValue;
	}

	public boolean isEmpty() {
		return stringValue == null && longValue == null;
	}

	/** The value as text; null when empty. */
	public String asString() {
		return longValue != null ? longValue.toString() : stringValue;
	}

	/** Equal when the values are equal, whatever operand they came from. */
	@Override
	public boolean equals(Object o) {
		return o instanceof QueryLiteral && Objects.equals(stringValue, ((QueryLiteral) o).stringValue)
				&& Objects.equals(longValue, ((QueryLiteral) o).longValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(stringValue, longValue);
	}

	@Override
	public String toString() {
		return isEmpty() ? "EMPTY" : asString();
	}
}
