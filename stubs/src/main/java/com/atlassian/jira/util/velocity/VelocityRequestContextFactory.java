// Stand-in for the host's template request context: gives the base URL.
package com.atlassian.jira.util.velocity;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;

import org.springframework.stereotype.Component;

@Component
public class VelocityRequestContextFactory {
	private final ApplicationProperties applicationProperties;

	public VelocityRequestContextFactory(ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	public RequestContext getJiraVelocityRequestContext() {
		return new RequestContext(applicationProperties.getString(APKeys.JIRA_BASEURL));
	}

	public static class RequestContext {
		private final String baseUrl;

		RequestContext(String baseUrl) {
			this.baseUrl = baseUrl;
		}

		public String getBaseUrl() {
			return baseUrl;
		}
	}
}
