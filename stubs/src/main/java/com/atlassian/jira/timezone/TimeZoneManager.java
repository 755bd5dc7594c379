// Stand-in for the host's time zone manager: handed to the date clause validator only.
package com.atlassian.jira.timezone;

import org.springframework.stereotype.Component;

@Component
public class TimeZoneManager {
}
