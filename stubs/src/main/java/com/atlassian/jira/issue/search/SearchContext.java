// Stand-in for the host's search context (projects and issue types searched).
package com.atlassian.jira.issue.search;

/**
 * Empty here; the host's gives the searched projects and issue types.
 */
public interface SearchContext {
}
