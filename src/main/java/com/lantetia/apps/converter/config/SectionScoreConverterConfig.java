/*
 * Wraps a single group score converter config, which starts null and is replaced only through the
 * setter.
 */
package com.lantetia.apps.converter.config;

public class SectionScoreConverterConfig {

	GroupScoreConverterConfig groupScoreConverterConfig;

	public GroupScoreConverterConfig getGroupScoreConverterConfig() {
		return groupScoreConverterConfig;
	}

	public void setGroupScoreConverterConfig(
			GroupScoreConverterConfig groupScoreConverterConfig) {
		this.groupScoreConverterConfig = groupScoreConverterConfig;
	}
	
}
