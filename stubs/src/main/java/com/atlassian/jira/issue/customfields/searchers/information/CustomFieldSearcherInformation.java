// Stand-in for the host's description of a custom field searcher: id, name key, indexers and field.
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CustomFieldSearcherInformation implements SearcherInformation<CustomField> {
	private final String id;
	private final String nameKey;
	private final List<?> indexers;
	private final AtomicReference<CustomField> field;

	public CustomFieldSearcherInformation(String id, String nameKey, List<?> indexers, AtomicReference<CustomField> field) {
		this.id = id;
		this.nameKey = nameKey;
		this.indexers = indexers;
		this.field = field;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getNameKey() {
		return nameKey;
	}

	public List<?> getRelatedIndexers() {
		return indexers;
	}

	@Override
	public CustomField getField() {
		return field.get();
	}
}
