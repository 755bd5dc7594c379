// Stand-in for the host's per-thread index searcher: searches read the issues in memory, so there is nothing to open or close.
package com.atlassian.jira.issue.index;

public final class ThreadLocalSearcherCache {
	private ThreadLocalSearcherCache() {
	}

	public static void startSearcherContext() {
	}

	public static void stopAndCloseSearcherContext() {
	}
}
