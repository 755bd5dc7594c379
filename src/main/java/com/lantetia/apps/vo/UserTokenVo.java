/*
 * Holds one token as a bean implementing the UserToken entity interface, along with its id and the
 * owning company. Every value is set through setters.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.UserToken;

/**
 * A token issued to a user.
 */
public class UserTokenVo implements UserToken {

	private static final long serialVersionUID = 8811447180315204799L;

	private Long id;
	private Long companyId;
	private String token;

	public UserTokenVo() {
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

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
