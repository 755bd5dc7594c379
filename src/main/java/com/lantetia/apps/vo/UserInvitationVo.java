/*
 * Holds one user invitation as a plain bean implementing the UserInvitation entity interface. It
 * keeps the email address, the token and the owning company.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.UserInvitation;

/**
 * An invitation sent to an email address, with its token.
 */
public class UserInvitationVo implements UserInvitation {

	private static final long serialVersionUID = 3538717844811123037L;

	private Long id;
	private Long companyId;
	private String email;
	private String token;

	/**
	 * Every value starts null and is filled only through setters; there is no copying constructor.
	 */
	public UserInvitationVo() {
		super();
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
