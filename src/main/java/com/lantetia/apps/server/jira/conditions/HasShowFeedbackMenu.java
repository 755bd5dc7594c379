/*
 * Jira web condition that shows or hides the feedback menu for the logged-in user, taking its
 * answer from ConditionsCache.hasFBMenuAccess; the JiraHelper argument is not consulted.
 */
package com.lantetia.apps.server.jira.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.baseconditions.BaseCondition;

import javax.inject.Inject;

public class HasShowFeedbackMenu extends AbstractWebCondition implements BaseCondition {

	private final ConditionsCache conditionsCache;

	@Inject
	public HasShowFeedbackMenu( ConditionsCache conditionsCache ) {
		this.conditionsCache = conditionsCache;
	}

	/**
	 * Returning false hides the fragment this condition guards.
	 */
	@Override
	public boolean shouldDisplay( ApplicationUser loggedInUser, JiraHelper jiraHelper ) {
		return conditionsCache.hasFBMenuAccess( loggedInUser );
	}
}
