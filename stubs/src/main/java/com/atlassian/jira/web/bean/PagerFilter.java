// Stand-in for the host's result page: where a page starts and how many it holds at most.
package com.atlassian.jira.web.bean;

public class PagerFilter<T> {
	private final int start;
	private final int max;

	public PagerFilter(int start, int max) {
		this.start = start;
		this.max = max;
	}

	public int getStart() {
		return start;
	}

	public int getMax() {
		return max;
	}
}
