// Stand-in for the host's time zone description: a time zone id.
package com.atlassian.jira.timezone;

import java.util.TimeZone;

public class TimeZoneInfo {
	private final String timeZoneId;

	public TimeZoneInfo(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public TimeZone toTimeZone() {
		return TimeZone.getTimeZone(timeZoneId);
	}
}
