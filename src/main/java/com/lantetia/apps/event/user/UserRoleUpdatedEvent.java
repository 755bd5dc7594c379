/*
 * Carries a User as a Spring application event, and getSource hands it back typed as User so
 * listeners skip the cast.
 */
package com.lantetia.apps.event.user;

import com.lantetia.apps.persistence.entity.directory.User;

import org.springframework.context.ApplicationEvent;

public class UserRoleUpdatedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 5890554200892342500L;

	public UserRoleUpdatedEvent(User user) {

		super(user);
	}

	@Override
	public final User getSource() {

		return	(User) super.getSource();
	}
}
