package com.lantetia.apps.service.common;

/**
 * Overloads differ only in whether a locale string and format arguments are passed; the arguments
 * fill the message's placeholders.
 */
public interface I18n {
    /**
     * returns i18n message from messageSource
     * @param key
     */
    public String getText(String key);

    /**
     * @param key - Message key
     * @param locale - Locale
     * @return I18n message from messageSource based on locale
     */
    public String getLocaleText(String key, String locale);


    /**
     * Returns  I18n message from messageSource  with locale and arguments
     * @param key
     * @param locale
     * @param arguments
     */
     public String getLocaleText(String key, String locale, Object... arguments);

    /**
     * returns I18n message from messageSource with arguments
     * @param key
     * @param arguments
     */
    public String getText(String key, Object... arguments);

}
