// Stand-in for the host's index sorter of a field.
package com.atlassian.jira.issue.search;

/**
 * Empty here; the host's declares sorting methods.
 */
public interface LuceneFieldSorter {
}
