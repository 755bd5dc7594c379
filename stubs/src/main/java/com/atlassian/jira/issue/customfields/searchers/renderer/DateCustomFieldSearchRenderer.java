// Stand-in for the host's search form renderer of a date custom field.
package com.atlassian.jira.issue.customfields.searchers.renderer;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.util.DateSearcherConfig;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.util.CalendarLanguageUtil;

public class DateCustomFieldSearchRenderer implements SearchRenderer {
	private final CustomField field;
	private final DateSearcherConfig config;

	/**
	 * Keeps only field and config, ignoring showTime and the rest, which Jira's renderer uses to
	 * draw its date search form.
	 */
	public DateCustomFieldSearchRenderer(boolean showTime, CustomField field, SimpleFieldSearchConstants constants,
			DateSearcherConfig config, VelocityRequestContextFactory velocityRequestContextFactory,
			ApplicationProperties applicationProperties, VelocityTemplatingEngine templatingEngine,
			CalendarLanguageUtil calendarLanguageUtil, FieldVisibilityManager fieldVisibilityManager) {
		this.field = field;
		this.config = config;
	}

	public CustomField getField() {
		return field;
	}

	public DateSearcherConfig getConfig() {
		return config;
	}
}
