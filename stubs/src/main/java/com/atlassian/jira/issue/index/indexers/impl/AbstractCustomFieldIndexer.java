// Stand-in for the host's base of custom field indexers: adds a field's values of an issue to an index document.
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.lucene.document.Document;

public abstract class AbstractCustomFieldIndexer {
	protected final FieldVisibilityManager fieldVisibilityManager;
	protected final CustomField customField;

	protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
		this.fieldVisibilityManager = fieldVisibilityManager;
		this.customField = customField;
	}

	/** The index field name: the custom field's id. */
	public String getDocumentFieldId() {
		return customField.getId();
	}

	public abstract void addDocumentFieldsSearchable(Document doc, Issue issue);

	public abstract void addDocumentFieldsNotSearchable(Document doc, Issue issue);
}
