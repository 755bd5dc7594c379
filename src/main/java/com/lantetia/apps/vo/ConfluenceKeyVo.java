/*
 * Holds one key record for the Confluence side: id, company, key text, active flag, creator and
 * user secret. It is a serializable ConfluenceKey with only getters and setters.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.confluence.ConfluenceKey;

import java.io.Serializable;

/**
 * A key that links a user to the Confluence side of the app.
 */
public class ConfluenceKeyVo implements ConfluenceKey, Serializable {

	/**
	 * Changing this value breaks deserialization of instances serialized before.
	 */
	private static final long serialVersionUID = 3373338882236614688L;

	private Long id;
	private Long companyId;
	private String key;
	/**
	 * Boxed flag: null is distinct from false, so test it with Boolean.TRUE.equals or check for
	 * null before unboxing.
	 */
	private Boolean keyActive;
	private String creator;
	/**
	 * No equals or hashCode is defined here, so two instances with the same fields compare only by
	 * identity.
	 */
	private String userSecret;

	public ConfluenceKeyVo() {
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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Boolean getKeyActive() {
		return keyActive;
	}

	public void setKeyActive(Boolean keyActive) {
		this.keyActive = keyActive;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getUserSecret() {
		return userSecret;
	}

	public void setUserSecret(String userSecret) {
		this.userSecret = userSecret;
	}

}
