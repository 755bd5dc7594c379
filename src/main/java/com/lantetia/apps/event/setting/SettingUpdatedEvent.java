/*
 * Wraps an updated Setting as a Spring application event so listeners can read it back typed
 * through getSource, without casting it themselves.
 */
package com.lantetia.apps.event.setting;

import com.lantetia.apps.persistence.entity.settings.Setting;

import org.springframework.context.ApplicationEvent;

public class SettingUpdatedEvent extends ApplicationEvent {

	private static final long serialVersionUID = -2860230524164369387L;

	public SettingUpdatedEvent(Setting settings) {

		super(settings);
	}

	@Override
	public final Setting getSource() {

		return	(Setting)super.getSource();
	}
}
