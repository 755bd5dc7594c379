/*
 * Serializable response value that pairs a list of profile-attribute columns with a UserSettings
 * object.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.settings.UserSettings;

import java.io.Serializable;
import java.util.List;

public class CompanyDirColumnsResponseVo implements Serializable {
	
	private static final long serialVersionUID = 6861888567131141046L;

	private List<ProfileAttribute> columns;
	
	private UserSettings userSettings;
	
	/**
	 * Leaves both fields null until the setters are called.
	 */
	public CompanyDirColumnsResponseVo() {
	}
	
	/**
	 * Stores the given list reference as it is, so later changes the caller makes to that list
	 * show up here.
	 */
	public CompanyDirColumnsResponseVo(List<ProfileAttribute> columns, UserSettings userSettings) {
		this.columns = columns;
		this.userSettings = userSettings; 
	}

	public List<ProfileAttribute> getColumns() {
		return columns;
	}

	public void setColumns(List<ProfileAttribute> list) {
		this.columns = list;
	}

	public UserSettings getUserSettings() {
		return userSettings;
	}

	public void setUserSettings(UserSettings userSettings) {
		this.userSettings = userSettings;
	}
	
}
