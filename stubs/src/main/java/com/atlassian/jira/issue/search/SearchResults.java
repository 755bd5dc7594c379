// Stand-in for the host's search result page: the results of the page, where it starts and the total.
package com.atlassian.jira.issue.search;

import java.util.List;

public class SearchResults<T> {
	private final List<T> results;
	private final int start;
	private final int total;

	public SearchResults(List<T> results, int start, int total) {
		this.results = results;
		this.start = start;
		this.total = total;
	}

	public List<T> getResults() {
		return results;
	}

	public int getStart() {
		return start;
	}

	public int getTotal() {
		return total;
	}

	/** Where the next page starts. */
	public int getNextStart() {
		return start + results.size();
	}
}
