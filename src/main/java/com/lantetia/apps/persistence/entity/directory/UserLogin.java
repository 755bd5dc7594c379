package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.vo.UserLoginVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

/**
 * Sign-in record of a user created in the app itself: names, email and the password. The
 * original password is the generated one, kept only to mail it to the new user.
 */
@JsonDeserialize(as = UserLoginVo.class)
public interface UserLogin extends Serializable {

	/**
	 * Table name. JSON read into this type becomes a UserLoginVo, so a field added here needs a
	 * property there to be read.
	 */
	public final static String ENTITY_NAME = "up_user_login";

	public Long getCompanyId();
	public void setCompanyId(Long companyId);

	public String getFirstName();
	public void setFirstName(String firstName);

	public String getLastName();
	public void setLastName(String lastName);

	public String getEmail();
	public void setEmail(String email);

	public String getOriginalPassword();
	public void setOriginalPassword(String originalPassword);
}
