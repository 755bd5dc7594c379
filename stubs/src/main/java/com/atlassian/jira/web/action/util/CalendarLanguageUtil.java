// Stand-in for the host's calendar language helper: handed to the date search renderer only.
package com.atlassian.jira.web.action.util;

import org.springframework.stereotype.Component;

@Component
public class CalendarLanguageUtil {
}
