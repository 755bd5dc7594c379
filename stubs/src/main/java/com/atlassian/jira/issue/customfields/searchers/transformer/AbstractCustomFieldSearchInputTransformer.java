// Stand-in for the host's base of custom field search input transformers: between the search form's values and JQL clauses.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

public abstract class AbstractCustomFieldSearchInputTransformer implements SearchInputTransformer {
	private final CustomField customField;
	private final CustomFieldInputHelper customFieldInputHelper;

	protected AbstractCustomFieldSearchInputTransformer(CustomField customField, String urlParameterName,
			CustomFieldInputHelper customFieldInputHelper) {
		this.customField = customField;
		this.customFieldInputHelper = customFieldInputHelper;
	}

	public CustomField getCustomField() {
		return customField;
	}

	/** The JQL name to write for the field: its primary name. */
	protected String getClauseName(ApplicationUser user, ClauseNames clauseNames) {
		// This stub always writes the primary name, cf[n] for a CustomField; Jira asks the input
		// helper, which can give the field's name when no other field shares it.
		return clauseNames.getPrimaryName();
	}

	public abstract boolean doRelevantClausesFitFilterForm(ApplicationUser user, Query query, SearchContext searchContext);

	public abstract void validateParams(ApplicationUser user, SearchContext searchContext, FieldValuesHolder fieldValuesHolder,
			I18nHelper i18nHelper, ErrorCollection errors);

	protected abstract Clause getClauseFromParams(ApplicationUser user, CustomFieldParams params);

	protected abstract CustomFieldParams getParamsFromSearchRequest(ApplicationUser user, Query query, SearchContext searchContext);
}
