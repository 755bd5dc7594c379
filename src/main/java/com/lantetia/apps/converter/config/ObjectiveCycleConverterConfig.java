/*
 * Empty type with no state; ObjectiveConverterConfig holds one as its cycle setting.
 */
package com.lantetia.apps.converter.config;

public class ObjectiveCycleConverterConfig {
}
