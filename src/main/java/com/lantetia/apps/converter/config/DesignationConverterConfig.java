/*
 * Declares no fields or methods; UserConverterConfig accepts it as a constructor argument.
 */
package com.lantetia.apps.converter.config;

public class DesignationConverterConfig {
}
