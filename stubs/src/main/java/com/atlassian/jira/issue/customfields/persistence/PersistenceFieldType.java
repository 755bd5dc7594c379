// Stand-in for the host's custom field value column kinds.
package com.atlassian.jira.issue.customfields.persistence;

public enum PersistenceFieldType {
	TYPE_LIMITED_TEXT
}
