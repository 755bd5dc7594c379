// Stand-in for the host's query operand: values, EMPTY, or a function such as currentUser().
package com.atlassian.query.operand;

import java.util.List;

public class Operand {
	public static final Operand EMPTY = new Operand("EMPTY", List.of(), false);

	private final String name;
	private final List<String> values;
	private final boolean function;

	public Operand(String name, List<String> values, boolean function) {
		this.name = name;
		this.values = values;
		this.function = function;
	}

	/** One value, or a list of values. */
	public static Operand of(List<String> values) {
		String name = values.size() == 1 ? quote(values.get(0))
				: "(" + String.join(", ", values.stream().map(Operand::quote).toList()) + ")";
		return new Operand(name, values, false);
	}

	private static String quote(String value) {
		return value.matches("[\\w.\\-]+") ? value : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The operand as written, e.g. a value, "(a, b)", EMPTY or currentUser(). */
	public String getName() {
		return name;
	}

	public List<String> getValues() {
		return values;
	}

	public boolean isFunction() {
		return function;
	}
}
