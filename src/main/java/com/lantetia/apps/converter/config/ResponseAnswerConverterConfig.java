/*
 * Holds the objective and field converter configs for converting a response answer; both
 * references start null and are set only through their setters.
 */
package com.lantetia.apps.converter.config;

public class ResponseAnswerConverterConfig {

	ObjectiveConverterConfig objectiveConverterConfig;
	/**
	 * A form config can also be reached through this field config.
	 */
	FieldConverterConfig fieldConverterConfig;

	public ObjectiveConverterConfig getObjectiveConverterConfig() {
		return objectiveConverterConfig;
	}

	public void setObjectiveConverterConfig(ObjectiveConverterConfig objectiveConverterConfig) {
		this.objectiveConverterConfig = objectiveConverterConfig;
	}

	public FieldConverterConfig getFieldConverterConfig() {
		return fieldConverterConfig;
	}

	public void setFieldConverterConfig(FieldConverterConfig fieldConverterConfig) {
		this.fieldConverterConfig = fieldConverterConfig;
	}
	
}
