/*
 * Jira web condition that shows its fragment when a named feature setting is enabled. init reads
 * the setting key from the module's feature parameter and rejects a blank one, and shouldDisplay
 * then looks that key up in SettingService. The String overload runs the same check for any key on
 * a fresh instance.
 */
package com.lantetia.apps.server.jira.conditions;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.baseconditions.BaseCondition;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * The class to check if a feature is enabled or disabled
 */

@Component
public class IsFeatureEnabled extends AbstractWebCondition implements BaseCondition {

	private final SettingService settingService;
	/**
	 * Set from the "feature" parameter in init.
	 */
	private String featureSettingKey;

	@Inject
	public IsFeatureEnabled(final SettingService settingService) {
		super();
		this.settingService = settingService;
	}

	@Override
	public void init(final Map<String, String> params) {

		featureSettingKey = params.get("feature");
		if (StringUtils.isBlank(featureSettingKey)) {
			// A blank or missing parameter fails parsing of the plugin module, so the condition
			// never runs without a key.
			throw new PluginParseException("Could not determine feature for: " + featureSettingKey);
		}

		super.init(params);
	}

	@Override
	public boolean shouldDisplay(final ApplicationUser user, final JiraHelper jiraHelper) {
		boolean result = false;
		try {
			final Optional<Setting> settingVal = settingService.findByKey(null, featureSettingKey);
			// A missing setting counts as enabled; a present one is enabled only if
			// Boolean.valueOf reads its value as true, ignoring case.
			result = !settingVal.isPresent() || Boolean.valueOf(settingVal.get().getValue());
		} catch (Exception e) {
			// Lookup errors count as disabled, the opposite of a missing setting.
			result = false;
		}
		return result;
	}

	/**
	 * Programmatic check of one feature; it runs on its own condition, so the stored key stays.
	 */
	public boolean shouldDisplay(final String feature) {
		// Shares this SettingService; passing a null user and helper works because the instance
		// check reads neither.
		final IsFeatureEnabled check = new IsFeatureEnabled(settingService);
		check.featureSettingKey = feature;
		return check.shouldDisplay(null, null);
	}
}
