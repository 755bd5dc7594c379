// Stand-in for the host's custom field searcher: set up for one field, then gives the parts that search it.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;

public interface CustomFieldSearcher {
	void init(CustomField field);

	SearcherInformation<CustomField> getSearchInformation();

	SearchInputTransformer getSearchInputTransformer();

	SearchRenderer getSearchRenderer();

	CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler();
}
