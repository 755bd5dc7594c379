// Stand-in for the host's managed-configuration service: handed to configuration actions, nothing is managed.
package com.atlassian.jira.config.managedconfiguration;

import org.springframework.stereotype.Component;

@Component
public class ManagedConfigurationItemService {
}
