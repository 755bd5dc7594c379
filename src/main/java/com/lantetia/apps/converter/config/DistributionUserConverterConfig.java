/*
 * Gathers the nested converter configs for a distribution user: its form, its owning distribution,
 * its workflow entry and four separate user roles. Each reference starts as null and changes only
 * through its setter, which stores the given object without copying it. The four user role fields
 * share one type, so a single UserConverterConfig instance may be passed to several setters. A
 * change to that instance then shows through every getter that returns it.
 */
package com.lantetia.apps.converter.config;

public class DistributionUserConverterConfig {
	FormConverterConfig formConverterConfig;
	/**
	 * This is a back reference to the distribution config, which in turn holds a
	 * DistributionUserConverterConfig, so the two objects can point at each other.
	 */
	DistributionConverterConfig distributionConverterConfig;
	WorkflowConverterConfig workflowEntryIdConverterConfig;
	UserConverterConfig reviewerConverterConfig;
	/**
	 * The reviewer, user, hr user and assigned-to fields are independent, so setting one leaves
	 * the others null unless they are set too.
	 */
	UserConverterConfig userConverterConfig;
	UserConverterConfig hrUserConverterConfig;
	UserConverterConfig assignedToUserConverterConfig;

	public WorkflowConverterConfig getWorkflowEntryIdConverterConfig() {
		return workflowEntryIdConverterConfig;
	}

	public void setWorkflowEntryIdConverterConfig(
			WorkflowConverterConfig workflowEntryIdConverterConfig) {
		this.workflowEntryIdConverterConfig = workflowEntryIdConverterConfig;
	}

	public DistributionConverterConfig getDistributionConverterConfig() {
		return distributionConverterConfig;
	}

	public void setDistributionConverterConfig(
			DistributionConverterConfig distributionConverterConfig) {
		this.distributionConverterConfig = distributionConverterConfig;
	}

	public UserConverterConfig getReviewerConverterConfig() {
		return reviewerConverterConfig;
	}

	public void setReviewerConverterConfig(
			UserConverterConfig reviewerConverterConfig) {
		this.reviewerConverterConfig = reviewerConverterConfig;
	}

	public UserConverterConfig getUserConverterConfig() {
		return userConverterConfig;
	}

	public void setUserConverterConfig(UserConverterConfig userConverterConfig) {
		this.userConverterConfig = userConverterConfig;
	}

	public UserConverterConfig getHrUserConverterConfig() {
		return hrUserConverterConfig;
	}

	public void setHrUserConverterConfig(UserConverterConfig hrUserConverterConfig) {
		this.hrUserConverterConfig = hrUserConverterConfig;
	}
	
	public UserConverterConfig getAssignedToUserConverterConfig() {
		return assignedToUserConverterConfig;
	}

	public void setAssignedToUserConverterConfig(
			UserConverterConfig assignedToUserConverterConfig) {
		this.assignedToUserConverterConfig = assignedToUserConverterConfig;
	}

	public FormConverterConfig getFormConverterConfig() {
		return formConverterConfig;
	}

	public void setFormConverterConfig(FormConverterConfig formConverterConfig) {
		this.formConverterConfig = formConverterConfig;
	}
	
}
