// Stand-in for the host's search form renderer of a custom field.
package com.atlassian.jira.issue.customfields.searchers.renderer;

import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.web.FieldVisibilityManager;

public class CustomFieldRenderer implements SearchRenderer {
	private final ClauseNames clauseNames;
	private final CustomField field;

	/**
	 * Ignores the descriptor, value provider and visibility manager, which Jira's renderer uses to
	 * draw the form.
	 */
	public CustomFieldRenderer(ClauseNames clauseNames, Object descriptor, CustomField field, CustomFieldValueProvider valueProvider,
			FieldVisibilityManager fieldVisibilityManager) {
		this.clauseNames = clauseNames;
		this.field = field;
	}

	public ClauseNames getClauseNames() {
		return clauseNames;
	}

	public CustomField getField() {
		return field;
	}
}
