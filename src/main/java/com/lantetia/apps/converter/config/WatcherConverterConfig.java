/*
 * Wraps a single UserConverterConfig, which is null until the setter is called.
 */
package com.lantetia.apps.converter.config;

public class WatcherConverterConfig {

	private UserConverterConfig userConverterConfig;

	public UserConverterConfig getUserConverterConfig() {
		return userConverterConfig;
	}

	public void setUserConverterConfig(UserConverterConfig userConverterConfig) {
		this.userConverterConfig = userConverterConfig;
	}
}
