// Stand-in for the host's custom field: id customfield_<n>, a name, and a field type computing its values (without one: values kept per issue).
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.search.ClauseNames;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomField extends Field {
	private final Long idAsLong;
	private final CustomFieldType customFieldType;
	private final Map<Long, Object> values = new ConcurrentHashMap<>();

	public CustomField(Long id, String name, CustomFieldType customFieldType) {
		super("customfield_" + id, name);
		this.idAsLong = id;
		this.customFieldType = customFieldType != null ? customFieldType : new CustomFieldType() {
			@Override
			public String getName() {
				return "Stored value";
			}

			@Override
			public Object getValueFromIssue(CustomField field, Issue issue) {
				return values.get(issue.getId());
			}
		};
	}

	public Long getIdAsLong() {
		return idAsLong;
	}

	public String getNameKey() {
		return getName();
	}

	public CustomFieldType getCustomFieldType() {
		return customFieldType;
	}

	/** JQL names: cf[n] and the field name. */
	public ClauseNames getClauseNames() {
		return new ClauseNames("cf[" + idAsLong + "]", getName());
	}

	/** The field type's value for the issue. */
	public Object getValue(Issue issue) {
		return issue == null ? null : customFieldType.getValueFromIssue(this, issue);
	}

	/** Stores the value for the issue (null removes it); read back when the field has no type of its own. */
	public void setValue(Issue issue, Object value) {
		if (value == null) {
			values.remove(issue.getId());
		} else {
			values.put(issue.getId(), value);
		}
	}

	@Override
	public String toString() {
		return getId();
	}
}
