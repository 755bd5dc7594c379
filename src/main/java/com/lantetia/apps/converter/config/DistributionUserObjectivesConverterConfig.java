/*
 * Pairs the objective converter config with the distribution user converter config for converting
 * a distribution user's objectives. Both start null and are replaced only through their setters,
 * which keep the references they are given.
 */
package com.lantetia.apps.converter.config;

public class DistributionUserObjectivesConverterConfig {
	ObjectiveConverterConfig objectiveConverterConfig;
	/**
	 * This reuses the full distribution user config, so everything it reaches, including its
	 * distribution back reference, is reachable from here as well.
	 */
	DistributionUserConverterConfig distributionUserConverterConfig;

	public ObjectiveConverterConfig getObjectiveConverterConfig() {
		return objectiveConverterConfig;
	}

	public void setObjectiveConverterConfig(ObjectiveConverterConfig objectiveConverterConfig) {
		this.objectiveConverterConfig = objectiveConverterConfig;
	}

	public DistributionUserConverterConfig getDistributionUserConverterConfig() {
		return distributionUserConverterConfig;
	}

	public void setDistributionUserConverterConfig(
			DistributionUserConverterConfig distributionUserConverterConfig) {
		this.distributionUserConverterConfig = distributionUserConverterConfig;
	}
	
}
