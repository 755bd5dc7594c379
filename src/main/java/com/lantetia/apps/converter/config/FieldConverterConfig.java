/*
 * Holds the form config used for field conversion; FormConverterConfig holds this type as well, so
 * the two may reference each other.
 */
package com.lantetia.apps.converter.config;

public class FieldConverterConfig {

	FormConverterConfig formConverterConfig;

	public FormConverterConfig getFormConverterConfig() {
		return formConverterConfig;
	}

	public void setFormConverterConfig(FormConverterConfig formConverterConfig) {
		this.formConverterConfig = formConverterConfig;
	}
	
	
}
