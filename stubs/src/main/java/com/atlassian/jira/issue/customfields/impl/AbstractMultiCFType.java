// Stand-in for the host's base of multi-value custom field types: the hooks a type fills in, and its defaults.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractMultiCFType<T> implements CustomFieldType {
	protected final CustomFieldValuePersister customFieldValuePersister;
	protected final GenericConfigManager genericConfigManager;

	protected AbstractMultiCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
		this.customFieldValuePersister = customFieldValuePersister;
		this.genericConfigManager = genericConfigManager;
	}

	/** The type's name: its class name. */
	@Override
	public String getName() {
		// Jira takes the name from the module descriptor; this stub uses the class name.
		return getClass().getSimpleName();
	}

	/** The values a field's view template gets; the base gives none. */
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
		return new HashMap<>();
	}

	/** The configuration items of the type; the base gives an empty list to add to. */
	public List<FieldConfigItemType> getConfigurationItemTypes() {
		// Jira's base list already holds the default value item; this one starts empty.
		return new ArrayList<>();
	}

	@Override
	public abstract Collection<T> getValueFromIssue(CustomField field, Issue issue);

	public abstract T getSingularObjectFromString(String value);

	public abstract String getStringFromSingularObject(T value);

	public abstract Object getStringValueFromCustomFieldParams(CustomFieldParams parameters);

	public abstract Collection<T> getValueFromCustomFieldParams(CustomFieldParams parameters);

	public abstract void validateFromParams(CustomFieldParams parameters, ErrorCollection errors, FieldConfig fieldConfig);

	protected abstract T convertDbValueToType(Object dbValue);

	protected abstract Object convertTypeToDbValue(T value);

	protected abstract PersistenceFieldType getDatabaseType();

	protected abstract Comparator<T> getTypeComparator();
}
