// Stand-in for the host's description of a searcher.
package com.atlassian.jira.issue.search.searchers.information;

public interface SearcherInformation<T> {
	String getId();

	String getNameKey();

	T getField();
}
