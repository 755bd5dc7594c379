// Stand-in for the host's event: the general configuration (application properties) was saved.
package com.atlassian.jira.event.web.action.admin;

public class GeneralConfigurationUpdatedEvent {
}
