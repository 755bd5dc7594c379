package com.lantetia.apps.persistence.entity.directory;

import java.io.Serializable;

/**
 * A token issued to a user (such as an email verification token).
 */
public interface UserToken extends Serializable {

	/**
	 * Table name. Only getters are declared for tokens here.
	 */
	public final static String ENTITY_NAME = "up_user_token";

	public Long getId();

	public Long getCompanyId();

	public String getToken();
}
