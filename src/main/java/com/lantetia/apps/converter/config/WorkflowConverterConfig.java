/*
 * Has no members, so an instance stores no workflow conversion settings.
 */
package com.lantetia.apps.converter.config;

public class WorkflowConverterConfig {

}
