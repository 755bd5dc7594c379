/*
 * Declares no fields or methods, so an instance carries no options of its own.
 */
package com.lantetia.apps.converter.config;

public class HistoryRevisionConverterConfig {
}
