// Stand-in for the host's search input transformer of a date field with relative dates.
package com.atlassian.jira.issue.search.searchers.transformer;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.search.searchers.util.DateSearcherConfig;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;

public class RelativeDateSearcherInputTransformer implements SearchInputTransformer {
	private final DateSearcherConfig config;

	/**
	 * Keeps only the config; Jira's transformer uses the rest to parse relative dates.
	 */
	public RelativeDateSearcherInputTransformer(DateSearcherConfig config, JqlOperandResolver operandResolver,
			JqlLocalDateSupport jqlLocalDateSupport, CustomFieldInputHelper customFieldInputHelper,
			DateTimeFormatterFactory dateTimeFormatterFactory) {
		this.config = config;
	}

	public DateSearcherConfig getConfig() {
		return config;
	}
}
