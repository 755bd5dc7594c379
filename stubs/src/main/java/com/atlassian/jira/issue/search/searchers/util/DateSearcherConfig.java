// Stand-in for the host's date searcher settings: id, JQL names and field name.
package com.atlassian.jira.issue.search.searchers.util;

import com.atlassian.jira.issue.search.ClauseNames;

public class DateSearcherConfig {
	private final String id;
	private final ClauseNames clauseNames;
	private final String fieldName;

	public DateSearcherConfig(String id, ClauseNames clauseNames, String fieldName) {
		this.id = id;
		this.clauseNames = clauseNames;
		this.fieldName = fieldName;
	}

	public String getId() {
		return id;
	}

	public ClauseNames getClauseNames() {
		return clauseNames;
	}

	public String getFieldName() {
		return fieldName;
	}
}
