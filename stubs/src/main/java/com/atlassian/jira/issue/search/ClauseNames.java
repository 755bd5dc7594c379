// Stand-in for the host's JQL names of a field: a primary name and others.
package com.atlassian.jira.issue.search;

import java.util.LinkedHashSet;
import java.util.Set;

public class ClauseNames {
	private final Set<String> names = new LinkedHashSet<>();

	public ClauseNames(String primaryName, String... otherNames) {
		names.add(primaryName);
		names.addAll(Set.of(otherNames));
	}

	public String getPrimaryName() {
		return names.iterator().next();
	}

	public Set<String> getJqlFieldNames() {
		return names;
	}
}
