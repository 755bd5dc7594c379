// Stand-in for the host's date-time formatter factory: handed to the date searcher input transformer only.
package com.atlassian.jira.datetime;

import org.springframework.stereotype.Component;

@Component
public class DateTimeFormatterFactory {
}
