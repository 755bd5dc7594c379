/*
 * Holds the four converter configurations for one history record: two UserConverterConfig slots
 * (creator and user), one profile-attribute config and one history-revision config. Build it empty
 * and fill it with setters, or pass all four to the full constructor. Nothing is validated, so any
 * field left unset stays null.
 */
package com.lantetia.apps.converter.config;

public class UserProfileAttributeHistoryConverterConfig {

	/**
	 * Both user slots have the same type but are separate, so the creator and the user can be
	 * converted with different settings.
	 */
	UserConverterConfig createdByConverterConfig;
	UserConverterConfig userConverterConfig;
	ProfileAttributeConverterConfig profileAttributeConverterConfig;
	HistoryRevisionConverterConfig historyRevisionConverterConfig;

	/**
	 * Leaves every field null; set each one before the object is read.
	 */
	public UserProfileAttributeHistoryConverterConfig() {
	}

	/**
	 * The two UserConverterConfig parameters come first, creator then user. Swapping them still
	 * compiles but swaps their roles.
	 */
	public UserProfileAttributeHistoryConverterConfig(UserConverterConfig createdByConverterConfig, UserConverterConfig userConverterConfig,
	                                                  ProfileAttributeConverterConfig profileAttributeConverterConfig,
	                                                  HistoryRevisionConverterConfig historyRevisionConverterConfig) {
		this.createdByConverterConfig = createdByConverterConfig;
		this.userConverterConfig = userConverterConfig;
		this.profileAttributeConverterConfig = profileAttributeConverterConfig;
		this.historyRevisionConverterConfig = historyRevisionConverterConfig;
	}

	public UserConverterConfig getCreatedByConverterConfig() {
		return createdByConverterConfig;
	}

	public void setCreatedByConverterConfig(UserConverterConfig createdByConverterConfig) {
		this.createdByConverterConfig = createdByConverterConfig;
	}

	public UserConverterConfig getUserConverterConfig() {
		return userConverterConfig;
	}

	public void setUserConverterConfig(UserConverterConfig userConverterConfig) {
		this.userConverterConfig = userConverterConfig;
	}

	public ProfileAttributeConverterConfig getProfileAttributeConverterConfig() {
		return profileAttributeConverterConfig;
	}

	public void setProfileAttributeConverterConfig(ProfileAttributeConverterConfig profileAttributeConverterConfig) {
		this.profileAttributeConverterConfig = profileAttributeConverterConfig;
	}

	public HistoryRevisionConverterConfig getHistoryRevisionConverterConfig() {
		return historyRevisionConverterConfig;
	}

	public void setHistoryRevisionConverterConfig(HistoryRevisionConverterConfig historyRevisionConverterConfig) {
		this.historyRevisionConverterConfig = historyRevisionConverterConfig;
	}
}
