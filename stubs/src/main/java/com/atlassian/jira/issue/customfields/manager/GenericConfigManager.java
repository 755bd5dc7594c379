// Stand-in for the host's generic configuration store: handed to custom field types, nothing is read from it.
package com.atlassian.jira.issue.customfields.manager;

import org.springframework.stereotype.Component;

@Component
public class GenericConfigManager {
}
