// Stand-in for the host's parsed search query: its where clause (null: every issue) and its text.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public class Query {
	private final Clause whereClause;
	private final String queryString;

	public Query(Clause whereClause, String queryString) {
		this.whereClause = whereClause;
		this.queryString = queryString;
	}

	public Clause getWhereClause() {
		return whereClause;
	}

	public String getQueryString() {
		return queryString;
	}

	@Override
	public String toString() {
		return queryString;
	}
}
