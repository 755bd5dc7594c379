/*
 * Jira web condition that shows its fragment when ConditionsCache reports that the user's role
 * allows the report page; the JiraHelper is ignored, and a null or unknown user gets false.
 */
package com.lantetia.apps.server.jira.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.baseconditions.BaseCondition;

import javax.inject.Inject;

/**
 * The class checks For access to report page
 */
public class HasReportPageAccess extends AbstractWebCondition implements BaseCondition {

	private final ConditionsCache conditionsCache;

	@Inject
	public HasReportPageAccess(final ConditionsCache conditionsCache) {
		this.conditionsCache = conditionsCache;
	}

	@Override
	public boolean shouldDisplay(final ApplicationUser user, final JiraHelper jiraHelper) {
		return conditionsCache.hasReportPageAccess(user);
	}

}
