/*
 * Looks up localized message text through Jira's I18nHelper. The plain getText variants use the
 * injected helper's locale. The getLocaleText variants parse a locale string with
 * CommonUtils.getLocale and ask the I18nHelperFactory for a helper for that locale on every call.
 */
package com.lantetia.apps.server.service.common;

import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Locale;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class I18nImpl implements I18n {
	@Inject
	public I18nImpl(@ComponentImport I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	private final I18nHelper i18nHelper;

	@Override
	public String getText(String propertyKey) {
		return this.i18nHelper.getText(propertyKey);
	}

	@Override
	public String getLocaleText(String propertyKey, String localeStr) {
		Locale locale = CommonUtils.getLocale(localeStr);
		// The helper is not cached, so each call makes a new factory lookup for the parsed locale.
		I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(locale);
		return i18n.getText(propertyKey);
	}

	@Override
	public String getText(String propertyKey, Object... params) {
		// params fill the message's placeholders as I18nHelper formats them.
		return this.i18nHelper.getText(propertyKey, params);
	}

	@Override
	public String getLocaleText(String propertyKey, String localeStr, Object... params) {
		Locale locale = CommonUtils.getLocale(localeStr);
		I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(locale);
		return i18n.getText(propertyKey, params);
	}
}
