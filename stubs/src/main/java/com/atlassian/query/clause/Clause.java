// Stand-in for the host's query clause: a node of a where clause; AND, OR and NOT nodes are Junctions.
package com.atlassian.query.clause;

import java.util.List;
import java.util.function.Consumer;

public interface Clause {
	String getName();

	/** Hands this clause to the visitor (which walks into a Junction's clauses itself). */
	default void accept(Consumer<Clause> visitor) {
		visitor.accept(this);
	}

	/** AND, OR or NOT over other clauses. */
	class Junction implements Clause {
		private final String name;
		private final List<Clause> clauses;

		public Junction(String name, List<Clause> clauses) {
			this.name = name;
			this.clauses = clauses;
		}

		@Override
		public String getName() {
			return name;
		}

		public List<Clause> getClauses() {
			return clauses;
		}

		@Override
		public String toString() {
			return name.equals("NOT") ? "NOT " + clauses.get(0)
					: "(" + String.join(" " + name + " ", clauses.stream().map(Object::toString).toList()) + ")";
		}
	}
}
