// Stand-in for the host's translations: the texts of the bundle i18n/lantetia-upraise for a locale; an unknown key gives the key.
package com.atlassian.jira.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

@Component
public class I18nHelper {
	public static final String BUNDLE = "i18n/lantetia-upraise";

	private final Locale locale;

	public I18nHelper() {
		this(Locale.forLanguageTag(System.getProperty("host.locale", "en_US").replace('_', '-')));
	}

	public I18nHelper(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	/** The text of the key with {0}, {1}… filled from the arguments. */
	public String getText(String key, Object... args) {
		String pattern;
		try {
			pattern = ResourceBundle.getBundle(BUNDLE, locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		return args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
	}

	/** Gives the helper of a locale. */
	public static class BeanFactory {
		public I18nHelper getInstance(Locale locale) {
			return new I18nHelper(locale);
		}
	}
}
