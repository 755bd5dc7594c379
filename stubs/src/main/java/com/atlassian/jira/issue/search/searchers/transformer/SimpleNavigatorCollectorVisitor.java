// Stand-in for the host's clause collector: the conditions on the given field names; valid when none of them sits under OR or NOT.
package com.atlassian.jira.issue.search.searchers.transformer;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class SimpleNavigatorCollectorVisitor implements Consumer<Clause> {
	private final Set<String> fieldNames;
	private final List<TerminalClause> clauses = new ArrayList<>();
	private boolean valid = true;

	public SimpleNavigatorCollectorVisitor(Set<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	@Override
	public void accept(Clause clause) {
		collect(clause, false);
	}

	private void collect(Clause clause, boolean underOrOrNot) {
		if (clause instanceof Clause.Junction) {
			boolean under = underOrOrNot || !clause.getName().equals("AND");
			((Clause.Junction) clause).getClauses().forEach(c -> collect(c, under));
		} else if (clause instanceof TerminalClause && fieldNames.stream().anyMatch(n -> n.equalsIgnoreCase(clause.getName()))) {
			clauses.add((TerminalClause) clause);
			valid &= !underOrOrNot;
		}
	}

	public List<TerminalClause> getClauses() {
		return clauses;
	}

	public boolean isValid() {
		return valid;
	}
}
