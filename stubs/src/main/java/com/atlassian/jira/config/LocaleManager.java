// Stand-in for the host's locale lookup: the user's locale preference, else the host's (system property host.locale, default en_US).
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;

import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class LocaleManager {
	private final UserPreferencesManager preferencesManager;

	public LocaleManager(UserPreferencesManager preferencesManager) {
		this.preferencesManager = preferencesManager;
	}

	public Locale getLocaleFor(ApplicationUser user) {
		String tag = preferencesManager.getExtendedPreferences(user).getString(UserPreferencesManager.LOCALE);
		if (tag == null || tag.isBlank()) {
			tag = System.getProperty("host.locale", "en_US");
		}
		return Locale.forLanguageTag(tag.replace('_', '-'));
	}
}
