/*
 * Jira web condition that shows its web fragment only to users whose cached permission map marks
 * them as admins, delegating the lookup to the injected ConditionsCache; a null user gets false.
 */
package com.lantetia.apps.server.jira.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.baseconditions.BaseCondition;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/*
 * The class checks For admin role
 */
@Component
public class HasAdminRole extends AbstractWebCondition implements BaseCondition {

	private final ConditionsCache conditionsCache;

	@Inject
	public HasAdminRole(final ConditionsCache conditionsCache) {
		this.conditionsCache = conditionsCache;
	}

	@Override
	public boolean shouldDisplay(final ApplicationUser user, final JiraHelper jiraHelper) {
		return conditionsCache.hasAdminRole(user);
	}
}
