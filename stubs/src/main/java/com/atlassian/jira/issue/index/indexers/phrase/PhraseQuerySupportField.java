// Stand-in for the host's phrase-search index field names.
package com.atlassian.jira.issue.index.indexers.phrase;

public final class PhraseQuerySupportField {
	private PhraseQuerySupportField() {
	}

	/** The name of the phrase-search field beside an index field. */
	public static String forIndexField(String indexField) {
		return indexField + "_phrase";
	}
}
