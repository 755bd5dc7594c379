package com.lantetia.apps.persistence.entity.directory;

import java.io.Serializable;

/**
 * An invitation sent by email; the token identifies it when the invitee signs up.
 */
public interface UserInvitation extends Serializable {

	/**
	 * Table name. Only getters are declared for invitations here.
	 */
	public final static String ENTITY_NAME = "up_user_invitation";

	public Long getId();

	public Long getCompanyId();

	public String getEmail();

	public String getToken();
}
