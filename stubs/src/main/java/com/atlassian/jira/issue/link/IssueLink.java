// Stand-in for the host's issue link: a source issue linked to a destination issue by a named link type.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

public class IssueLink {
	private final Issue source;
	private final Issue destination;
	private final Type issueLinkType;

	public IssueLink(Issue source, Issue destination, String linkTypeName) {
		this.source = source;
		this.destination = destination;
		this.issueLinkType = new Type(linkTypeName);
	}

	public Issue getSourceObject() {
		return source;
	}

	public Issue getDestinationObject() {
		return destination;
	}

	public Type getIssueLinkType() {
		return issueLinkType;
	}

	/** The link type. */
	public static class Type {
		private final String name;

		Type(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
