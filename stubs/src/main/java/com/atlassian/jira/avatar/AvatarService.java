// Stand-in for the host's avatar service: the absolute URL of a user's avatar of a given size under the base URL.
package com.atlassian.jira.avatar;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
public class AvatarService {
	private final ApplicationProperties applicationProperties;

	public AvatarService(ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	public URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
		String owner = avatarUser == null ? "" : URLEncoder.encode(avatarUser.getKey(), StandardCharsets.UTF_8);
		return URI.create(applicationProperties.getString(APKeys.JIRA_BASEURL) + "/secure/useravatar?size="
				+ size.name().toLowerCase() + "&ownerId=" + owner);
	}
}
