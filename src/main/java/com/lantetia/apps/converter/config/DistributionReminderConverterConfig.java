/*
 * Holds a single reference from reminder conversion back to the whole distribution config; it
 * starts null and changes only through the setter.
 */
package com.lantetia.apps.converter.config;

public class DistributionReminderConverterConfig {
	DistributionConverterConfig distributionConverterConfig;

	public DistributionConverterConfig getDistributionConverterConfig() {
		return distributionConverterConfig;
	}

	public void setDistributionConverterConfig(
			DistributionConverterConfig distributionConverterConfig) {
		this.distributionConverterConfig = distributionConverterConfig;
	}
	
	
	
}
