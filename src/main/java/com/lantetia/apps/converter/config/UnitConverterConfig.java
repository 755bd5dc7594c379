/*
 * Declares no fields or methods; getLoggedInUserConverterConfig attaches a fresh instance to the
 * team config.
 */
package com.lantetia.apps.converter.config;

public class UnitConverterConfig {
}
