// Stand-in for the host's search names of a field: index field, JQL names, form parameter, searcher and field ids, operators, value type.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public class SimpleFieldSearchConstants {
	private final String indexField;
	private final ClauseNames jqlClauseNames;
	private final String urlParameter;
	private final String searcherId;
	private final String fieldId;
	private final Set<Operator> supportedOperators;
	private final String dataType;

	public SimpleFieldSearchConstants(String indexField, ClauseNames jqlClauseNames, String urlParameter, String searcherId,
			String fieldId, Set<Operator> supportedOperators, String dataType) {
		this.indexField = indexField;
		this.jqlClauseNames = jqlClauseNames;
		this.urlParameter = urlParameter;
		this.searcherId = searcherId;
		this.fieldId = fieldId;
		this.supportedOperators = supportedOperators;
		this.dataType = dataType;
	}

	public String getIndexField() {
		return indexField;
	}

	public ClauseNames getJqlClauseNames() {
		return jqlClauseNames;
	}

	public String getUrlParameter() {
		return urlParameter;
	}

	public String getSearcherId() {
		return searcherId;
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
