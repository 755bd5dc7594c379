/*
 * Empty type with no fields or methods, so an instance carries no settings.
 */
package com.lantetia.apps.converter.config;

public class ConfidenceStatusConverterConfig {
}
