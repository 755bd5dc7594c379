/*
 * Holds the form and distribution user converter configs for converting a response, each exposed
 * through a getter and setter that pass the reference through unchanged.
 */
package com.lantetia.apps.converter.config;

public class ResponseConverterConfig {

	FormConverterConfig formConverterConfig;
	/**
	 * The fields lack access modifiers, so classes in this package can set them without the
	 * setters.
	 */
	DistributionUserConverterConfig distributionUserConverterConfig;
	
	public FormConverterConfig getFormConverterConfig() {
		return formConverterConfig;
	}
	public void setFormConverterConfig(FormConverterConfig formConverterConfig) {
		this.formConverterConfig = formConverterConfig;
	}
	public DistributionUserConverterConfig getDistributionUserConverterConfig() {
		return distributionUserConverterConfig;
	}
	public void setDistributionUserConverterConfig(
			DistributionUserConverterConfig distributionUserConverterConfig) {
		this.distributionUserConverterConfig = distributionUserConverterConfig;
	}
	
	
}
