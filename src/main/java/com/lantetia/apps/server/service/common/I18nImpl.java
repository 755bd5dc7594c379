/*
 * Looks up translated message texts: getText uses the injected I18nHelper, while getLocaleText
 * builds a helper for the locale parsed from a string by CommonUtils.getLocale on every call, then
 * resolves the key and substitutes any params into the message.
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

    private final I18nHelper i18nHelper;

    @Inject
    public I18nImpl(
            @ComponentImport I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    @Override
    public String getText(String propertyKey) {
        return this.i18nHelper.getText(propertyKey);
    }

    @Override
    public String getLocaleText(String propertyKey, String localeStr) {
        Locale locale = CommonUtils.getLocale(localeStr);

        // A fresh helper per call lets texts be resolved in any requested locale, independent of
        // the injected helper.
        I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(locale);
        return i18n.getText(propertyKey);
    }

    @Override
    public String getText(String propertyKey, Object... params) {
        return this.i18nHelper.getText(propertyKey, params);
    }

    @Override
    public String getLocaleText(String propertyKey, String localeStr, Object... params) {
        Locale locale = CommonUtils.getLocale(localeStr);
        I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(locale);
        return i18n.getText(propertyKey, params);
    }

}
