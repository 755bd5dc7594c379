// Stand-in for the host's issue link store: links in memory.
package com.atlassian.jira.issue.link;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class IssueLinkManager {
	private final List<IssueLink> links = new CopyOnWriteArrayList<>();

	/** The links from the issue. */
	public List<IssueLink> getOutwardLinks(Long sourceIssueId) {
		// Always empty, since nothing here adds links; the host returns the stored outward links.
		return links.stream().filter(l -> l.getSourceObject().getId().equals(sourceIssueId)).collect(Collectors.toList());
	}
}
