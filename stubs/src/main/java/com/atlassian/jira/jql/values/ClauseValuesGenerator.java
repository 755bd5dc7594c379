// Stand-in for the host's JQL value suggester, with its result types.
package com.atlassian.jira.jql.values;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface ClauseValuesGenerator {
	Results getPossibleValues(ApplicationUser searcher, String jqlClauseName, String valuePrefix, int maxNumResults);

	/** One suggested value. */
	class Result {
		private final String value;

		public Result(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/** The suggested values. */
	class Results {
		private final List<Result> results;

		public Results(List<Result> results) {
			this.results = results;
		}

		public List<Result> getResults() {
			return results;
		}
	}
}
