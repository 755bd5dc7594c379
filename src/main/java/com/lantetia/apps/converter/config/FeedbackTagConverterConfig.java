/*
 * Has no fields or methods, so instances hold no settings.
 */
package com.lantetia.apps.converter.config;

public class FeedbackTagConverterConfig {
}
