/*
 * Empty class with no fields or methods, so its instances carry no configuration state.
 */
package com.lantetia.apps.converter.config;

public class UIActionConverterConfig {
}
