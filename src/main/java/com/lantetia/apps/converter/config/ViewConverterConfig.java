/*
 * Holds separate converter configurations for a view's owner, its shared users and its shared
 * teams. It is filled only through setters, and every field is null until set.
 */
package com.lantetia.apps.converter.config;

public class ViewConverterConfig {

	/**
	 * The owner and the shared users are separate UserConverterConfig slots, so each can be
	 * configured on its own.
	 */
	UserConverterConfig ownerConverterConfig;
	UserConverterConfig sharedUsersConverterConfig;
	TeamConverterConfig sharedTeamsConverterConfig;

	public UserConverterConfig getOwnerConverterConfig() {
		return ownerConverterConfig;
	}

	public void setOwnerConverterConfig(UserConverterConfig ownerConverterConfig) {
		this.ownerConverterConfig = ownerConverterConfig;
	}

	public UserConverterConfig getSharedUsersConverterConfig() {
		return sharedUsersConverterConfig;
	}

	public void setSharedUsersConverterConfig(UserConverterConfig sharedUsersConverterConfig) {
		this.sharedUsersConverterConfig = sharedUsersConverterConfig;
	}

	public TeamConverterConfig getSharedTeamsConverterConfig() {
		return sharedTeamsConverterConfig;
	}

	public void setSharedTeamsConverterConfig(TeamConverterConfig sharedTeamsConverterConfig) {
		this.sharedTeamsConverterConfig = sharedTeamsConverterConfig;
	}
}
