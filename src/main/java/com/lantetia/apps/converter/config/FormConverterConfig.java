/*
 * Collects the converter configs a form needs: its fields, labels, template, workflow, and two
 * user roles for modification and sharing. Instances come either from the no-argument constructor,
 * which leaves every reference null, or from the five-argument constructor, which fills all but
 * the sharing user config. The getters and setters read and replace single references without
 * copying them, so nested configs can be shared with other holders such as
 * DistributionConverterConfig.
 */
package com.lantetia.apps.converter.config;

public class FormConverterConfig {

	/**
	 * FieldConverterConfig holds a form config in return, so a field config set here may point
	 * back to this same object.
	 */
	FieldConverterConfig fieldConverterConfig;
	LabelConverterConfig labelConverterConfig;
	FormTemplateConverterConfig formTemplateConverterConfig;
	WorkflowConverterConfig workflowConverterConfig;
	UserConverterConfig modifiedByUserConverterConfig;
	UserConverterConfig sharingUserConverterConfig;
	
	public FormConverterConfig(){}
	
	/**
	 * This constructor sets five of the six fields; for example, after new FormConverterConfig(f,
	 * l, t, w, m), getSharingUserConverterConfig() returns null until
	 * setSharingUserConverterConfig is called.
	 */
	public FormConverterConfig(FieldConverterConfig fieldConverterConfig,
			LabelConverterConfig labelConverterConfig,
			FormTemplateConverterConfig formTemplateConverterConfig,
			WorkflowConverterConfig workflowConverterConfig,
			UserConverterConfig modifiedByUserConverterConfig) {
		super();
		this.fieldConverterConfig = fieldConverterConfig;
		this.labelConverterConfig = labelConverterConfig;
		this.formTemplateConverterConfig = formTemplateConverterConfig;
		this.workflowConverterConfig = workflowConverterConfig;
		this.modifiedByUserConverterConfig = modifiedByUserConverterConfig;
	}

	public FieldConverterConfig getFieldConverterConfig() {
		return fieldConverterConfig;
	}

	public void setFieldConverterConfig(FieldConverterConfig fieldConverterConfig) {
		this.fieldConverterConfig = fieldConverterConfig;
	}

	public LabelConverterConfig getLabelConverterConfig() {
		return labelConverterConfig;
	}

	public void setLabelConverterConfig(LabelConverterConfig labelConverterConfig) {
		this.labelConverterConfig = labelConverterConfig;
	}

	public FormTemplateConverterConfig getFormTemplateConverterConfig() {
		return formTemplateConverterConfig;
	}

	public void setFormTemplateConverterConfig(
			FormTemplateConverterConfig formTemplateConverterConfig) {
		this.formTemplateConverterConfig = formTemplateConverterConfig;
	}

	public WorkflowConverterConfig getWorkflowConverterConfig() {
		return workflowConverterConfig;
	}

	public void setWorkflowConverterConfig(
			WorkflowConverterConfig workflowConverterConfig) {
		this.workflowConverterConfig = workflowConverterConfig;
	}

	public UserConverterConfig getModifiedByUserConverterConfig() {
		return modifiedByUserConverterConfig;
	}

	public void setModifiedByUserConverterConfig(
			UserConverterConfig modifiedByUserConverterConfig) {
		this.modifiedByUserConverterConfig = modifiedByUserConverterConfig;
	}

	public UserConverterConfig getSharingUserConverterConfig() {
		return sharingUserConverterConfig;
	}

	/**
	 * This setter is the only way to fill the sharing user config, since neither constructor takes
	 * it.
	 */
	public void setSharingUserConverterConfig(
			UserConverterConfig sharingUserConverterConfig) {
		this.sharingUserConverterConfig = sharingUserConverterConfig;
	}
	
}
