// Stand-in for the host's search names of a field: index field, field id, operators, value type.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleFieldSearchConstants {
	private final String indexField;
	private final String fieldId;
	private final Set<Operator> supportedOperators;
	private final String dataType;

	/**
	 * Clause names, URL parameter and searcher id are dropped here; Jira's constants return each
	 * of them.
	 */
	public SimpleFieldSearchConstants(String indexField, ClauseNames jqlClauseNames, String urlParameter, String searcherId,
			String fieldId, Set<Operator> supportedOperators, String dataType) {
		this.indexField = indexField;
		this.fieldId = fieldId;
		this.supportedOperators = supportedOperators;
		this.dataType = dataType;
	}

	public String getIndexField() {
		return indexField;
	}

	public String getFieldId() {
		return fieldId;
	}

	public Set<Operator> getSupportedOperators() {
		return supportedOperators;
	}

	public String getDataType() {
		return dataType;
	}
}
