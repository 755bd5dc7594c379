// Stand-in for the host's issue indexing: searches read the issues in memory directly, so there is no index to rebuild.
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class IssueIndexingService {
	/** Gives the milliseconds taken. */
	public long reIndexIssueObjects(Collection<? extends Issue> issues) throws IndexException {
		return 0;
	}
}
