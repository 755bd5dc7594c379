// Stand-in for the host's search input transformer of a number range custom field.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.jql.operand.JqlOperandResolver;

public class NumberRangeCustomFieldSearchInputTransformer implements SearchInputTransformer {
	private final CustomField customField;

	/**
	 * Keeps only the field, ignoring what Jira's transformer uses to map range inputs to JQL.
	 */
	public NumberRangeCustomFieldSearchInputTransformer(ClauseNames clauseNames, CustomField customField, String urlParameterName,
			DoubleConverter doubleConverter, JqlOperandResolver operandResolver, CustomFieldInputHelper customFieldInputHelper) {
		this.customField = customField;
	}

	public CustomField getCustomField() {
		return customField;
	}
}
