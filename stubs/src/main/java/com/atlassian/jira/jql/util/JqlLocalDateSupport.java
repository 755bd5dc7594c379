// Stand-in for the host's JQL local date support: handed to the date searcher input transformer only.
package com.atlassian.jira.jql.util;

import org.springframework.stereotype.Component;

@Component
public class JqlLocalDateSupport {
}
