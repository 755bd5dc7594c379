// Stand-in for the host's custom field store: custom fields in memory (ids from 10000), every field applying to every issue.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class CustomFieldManager {
	private static final String PREFIX = "customfield_";

	private final AtomicLong ids = new AtomicLong(10000);
	private final Map<Long, CustomField> fields = new ConcurrentSkipListMap<>();

	public CustomField getCustomFieldObject(Long id) {
		return id == null ? null : fields.get(id);
	}

	/** By id "customfield_n" (or "n"). */
	public CustomField getCustomFieldObject(String id) {
		if (id == null) {
			return null;
		}
		try {
			return getCustomFieldObject(Long.valueOf(id.startsWith(PREFIX) ? id.substring(PREFIX.length()) : id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public List<CustomField> getCustomFieldObjects() {
		return new ArrayList<>(fields.values());
	}

	public List<CustomField> getCustomFieldObjects(Issue issue) {
		// Every field, whatever the issue; Jira gives only the fields whose context covers the
		// issue's project and type.
		return getCustomFieldObjects();
	}

	public Collection<CustomField> getCustomFieldObjectsByName(String name) {
		return fields.values().stream().filter(f -> f.getName().equalsIgnoreCase(name)).collect(Collectors.toList());
	}

	public boolean isCustomField(String fieldId) {
		return fieldId != null && fieldId.startsWith(PREFIX);
	}

	/** Adds a custom field; with a type, the type computes its values. */
	public CustomField createCustomField(String name, CustomFieldType type) {
		CustomField field = new CustomField(ids.getAndIncrement(), name, type);
		fields.put(field.getIdAsLong(), field);
		return field;
	}
}
