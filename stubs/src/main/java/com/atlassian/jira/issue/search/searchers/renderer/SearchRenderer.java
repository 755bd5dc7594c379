// Stand-in for the host's search form renderer of a searcher.
package com.atlassian.jira.issue.search.searchers.renderer;

public interface SearchRenderer {
}
