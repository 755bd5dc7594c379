/*
 * Holds, for a distribution, the nested converter configs for its workflow, its form, the
 * modifying user, the distribution users and the reminders. Each one is read and replaced through
 * a plain getter and setter pair. No constructor sets a field, so every reference is null until
 * its setter runs. The setters store the given object without copying it, so one nested config can
 * be shared with other holders.
 */
package com.lantetia.apps.converter.config;

public class DistributionConverterConfig {
	
	/**
	 * These fields have no access modifier, so other classes in this package can read or write
	 * them without going through the accessors.
	 */
	WorkflowConverterConfig workflowConverterConfig;
	FormConverterConfig formConverterConfig;
	UserConverterConfig modifiedByUserConverterConfig;
	DistributionUserConverterConfig distributionUsersConverterConfig;
	DistributionReminderConverterConfig remindersConverterConfig;
	public WorkflowConverterConfig getWorkflowConverterConfig() {
		return workflowConverterConfig;
	}
	public void setWorkflowConverterConfig(
			WorkflowConverterConfig workflowConverterConfig) {
		this.workflowConverterConfig = workflowConverterConfig;
	}
	public FormConverterConfig getFormConverterConfig() {
		return formConverterConfig;
	}
	public void setFormConverterConfig(FormConverterConfig formConverterConfig) {
		this.formConverterConfig = formConverterConfig;
	}
	public UserConverterConfig getModifiedByUserConverterConfig() {
		return modifiedByUserConverterConfig;
	}
	public void setModifiedByUserConverterConfig(
			UserConverterConfig modifiedByUserConverterConfig) {
		this.modifiedByUserConverterConfig = modifiedByUserConverterConfig;
	}
	public DistributionUserConverterConfig getDistributionUsersConverterConfig() {
		return distributionUsersConverterConfig;
	}
	/**
	 * The distribution user config has its own field pointing back to a
	 * DistributionConverterConfig, and nothing here stops the two objects from referring to each
	 * other.
	 */
	public void setDistributionUsersConverterConfig(
			DistributionUserConverterConfig distributionUsersConverterConfig) {
		this.distributionUsersConverterConfig = distributionUsersConverterConfig;
	}
	public DistributionReminderConverterConfig getRemindersConverterConfig() {
		return remindersConverterConfig;
	}
	public void setRemindersConverterConfig(
			DistributionReminderConverterConfig remindersConverterConfig) {
		this.remindersConverterConfig = remindersConverterConfig;
	}
	
	
}
