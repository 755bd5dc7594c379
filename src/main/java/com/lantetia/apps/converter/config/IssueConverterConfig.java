/*
 * Empty type with no state; ObjectiveConverterConfig holds one as its issues setting.
 */
package com.lantetia.apps.converter.config;

public class IssueConverterConfig {
}
