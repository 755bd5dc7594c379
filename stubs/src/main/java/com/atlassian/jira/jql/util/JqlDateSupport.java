// Stand-in for the host's JQL date support: handed to the date clause query factory only.
package com.atlassian.jira.jql.util;

import org.springframework.stereotype.Component;

@Component
public class JqlDateSupport {
}
