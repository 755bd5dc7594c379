/*
 * Holds the user converter config and the response converter config for converting a response
 * share. The response config in turn carries the form and distribution user configs, so all of
 * those are reachable from here.
 */
package com.lantetia.apps.converter.config;

public class ResponseShareConverterConfig {

	UserConverterConfig userConverterConfig;
	ResponseConverterConfig responseConverterConfig;
	
	public UserConverterConfig getUserConverterConfig() {
		return userConverterConfig;
	}
	public void setUserConverterConfig(UserConverterConfig userConverterConfig) {
		this.userConverterConfig = userConverterConfig;
	}
	public ResponseConverterConfig getResponseConverterConfig() {
		return responseConverterConfig;
	}
	public void setResponseConverterConfig(
			ResponseConverterConfig responseConverterConfig) {
		this.responseConverterConfig = responseConverterConfig;
	}
	
	
}
