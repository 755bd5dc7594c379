// Stand-in for the host's converter between a searcher's form values and JQL.
package com.atlassian.jira.issue.search.searchers.transformer;

/**
 * Empty here; the host's declares the conversions.
 */
public interface SearchInputTransformer {
}
