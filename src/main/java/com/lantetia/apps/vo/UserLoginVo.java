/*
 * Carries the sign-in details of one user as a bean implementing the UserLogin entity interface.
 * The password is kept out of JSON in both directions. It can reach this object only through the
 * five-argument constructor or the setter, and not from JSON that Jackson reads.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.UserLogin;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * A user's own login (name, email and the password as given) for signing in to the app.
 */
public class UserLoginVo implements UserLogin, Serializable {

	private static final long serialVersionUID = 4288696934942456772L;

	/**
	 * With JsonIgnore on the field, the getter and the setter together, Jackson drops the property
	 * entirely.
	 */
	@JsonIgnore
	private String originalPassword;

	private Long companyId;
	private String firstName;
	private String lastName;
	private String email;

	public UserLoginVo() {
		super();
	}

	/**
	 * Leaves email and password null; the five-argument form sets them.
	 */
	public UserLoginVo(Long companyId, String firstName, String lastName) {
		super();
		this.companyId = companyId;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public UserLoginVo(Long companyId, String firstName, String lastName, String email, String originalPassword) {
		this(companyId, firstName, lastName);
		this.email = email;
		this.originalPassword = originalPassword;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@JsonIgnore
	public String getOriginalPassword() {
		return originalPassword;
	}

	@JsonIgnore
	public void setOriginalPassword(String originalPassword) {
		this.originalPassword = originalPassword;
	}

}
