// Stand-in for the host's base of custom field searchers, with the value provider of multi-value fields.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;

public abstract class AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher {
	private Object descriptor;

	/** The searcher's module description, once the host has set it (the stand-in host sets none). */
	public Object getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(Object descriptor) {
		this.descriptor = descriptor;
	}

	/** Provides the several values of a multi-value field to a search renderer. */
	public static class MultiValueCustomFieldValueProvider implements CustomFieldValueProvider {
	}
}
