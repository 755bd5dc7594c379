// Stand-in for the host's base of web conditions: decides for a user and page context whether a web item shows.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public abstract class AbstractWebCondition {
	/** Takes the condition's parameters from the module description; the base needs none. */
	public void init(Map<String, String> params) {
	}

	public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
