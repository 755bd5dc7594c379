/*
 * Supplies the Jira default time zone, read from the injected TimeZoneService through a service
 * context built with a null user.
 */
package com.lantetia.apps.server.util;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.timezone.TimeZoneService;

import java.util.TimeZone;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JiraServerUtil {
	
	private static final Logger logger = LoggerFactory.getLogger(JiraServerUtil.class);
	
	private final TimeZoneService tzService;
	
	@Inject
	public JiraServerUtil(
			final TimeZoneService tzService) {
		this.tzService = tzService;		
	}

	/**
	 * Each call queries the service again and logs the result. Nothing is cached.
	 */
	public TimeZone getJiraDefaultTz() {
		TimeZone tz =  tzService.getDefaultTimeZoneInfo(
				new JiraServiceContextImpl(null)
				).toTimeZone();
		logger.debug("Jira user default tz = {}", tz);
		
		return tz;
	}
}
