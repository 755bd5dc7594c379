/*
 * Jira web condition that displays its fragment while initial setup is still pending, reading the
 * initial setup setting through SettingService.
 */
package com.lantetia.apps.server.jira.conditions;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.SettingsEnum;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.baseconditions.BaseCondition;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * The class checks For Setup pending
 */

@Component
public class InitialSetupPending extends AbstractWebCondition implements BaseCondition {

	private final SettingService settingService;

	@Inject
	public InitialSetupPending(final SettingService settingService) {
		super();
		this.settingService = settingService;
	}

	@Override
	public boolean shouldDisplay(final ApplicationUser user, final JiraHelper jiraHelper) {
		boolean result = false;
		try {
			final Optional<Setting> initialSetup = settingService.findByKey(null,
					SettingsEnum.INITIAL_SETUP.getSetting());
			// Pending when the setting is absent or its value does not read as true;
			// Boolean.valueOf ignores case and treats null and any other text as false, so "TRUE"
			// means done while "yes" means pending.
			result = !initialSetup.isPresent() || !Boolean.valueOf(initialSetup.get().getValue());
		} catch (Exception e) {
			// A lookup failure hides the fragment rather than showing it.
			result = false;
		}
		return result;
	}
}
