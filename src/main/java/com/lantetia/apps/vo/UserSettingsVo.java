/*
 * Holds one user setting as a bean that extends AuditableVo and implements the UserSettings entity
 * interface, with its value as a string and a numeric type. The owning user is kept as a UserVo,
 * either as passed to the constructor or as converted by setUser.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.UserSettings;

/**
 * A setting of one user (JSON value) of a given type.
 */
public class UserSettingsVo extends AuditableVo implements UserSettings {

	private static final long serialVersionUID = 2451387280203326159L;

	private UserVo user;

	private Long id;
	private Long companyId;
	private String value;
	private Long type;

	public UserSettingsVo() {
		super();
	}

	/**
	 * id stays null until setId is called; the audit part comes from the no-argument super
	 * constructor.
	 */
	public UserSettingsVo(Long companyId, String value, UserVo user, Long type) {
		super();
		this.companyId = companyId;
		this.value = value;
		this.user = user;
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	@Override
	public UserVo getUser() {
		return user;
	}

	@Override
	public void setUser(User user) {
		// A UserVo instance is stored as the same object; any other User is converted with
		// UserVo.populate.
		this.user = user instanceof UserVo ? (UserVo) user : UserVo.populate(user);
	}

}
