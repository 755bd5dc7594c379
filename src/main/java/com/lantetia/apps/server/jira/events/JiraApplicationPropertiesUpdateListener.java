/*
 * Keeps the app's stored default user time zone in step with Jira's default time zone. The bean
 * registers itself with Jira's event publisher once Spring has set it up, and unregisters when it
 * is destroyed. Between those two calls, each general-configuration update reads Jira's current
 * default zone and compares its ID with the saved DEFAULT_USER_TIMEZONE setting. When no setting
 * is saved yet, or the IDs differ, it saves the new ID and then announces the change on the app's
 * own publisher.
 */
package com.lantetia.apps.server.jira.events;

import com.lantetia.apps.event.setting.SettingUpdatedEvent;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.util.JiraServerUtil;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.web.action.admin.GeneralConfigurationUpdatedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.Optional;
import java.util.TimeZone;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class JiraApplicationPropertiesUpdateListener implements InitializingBean, DisposableBean {
	private static final Logger  log = LoggerFactory.getLogger(JiraApplicationPropertiesUpdateListener.class);

	@JiraImport
	private final EventPublisher eventPublisher;
	/**
	 * The app's own publisher, separate from Jira's eventPublisher; it carries SettingUpdatedEvent
	 * to the app's listeners.
	 */
	private final EventPublisherService aEventPublisher;
	private final JiraServerUtil jiraServerUtil;
	private final SettingService settingService;

	
	@Inject
	public JiraApplicationPropertiesUpdateListener(final EventPublisher eventPublisher, 
			EventPublisherService aEventPublisher, JiraServerUtil jiraServerUtil, 
			SettingService settingService) {
		this.eventPublisher = eventPublisher;
		this.aEventPublisher = aEventPublisher;
		this.jiraServerUtil = jiraServerUtil;
		this.settingService = settingService;
	}

	/**
	 * Called when the plugin is enabled.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
	    // register ourselves with the EventPublisher
		log.info("Enabling plugin");
		// Without this registration Jira never calls onAppPropertiesUpdated.
		eventPublisher.register(this);
	}

	/**
	 * Called when the plugin is disabled.
	 */
	@Override
	public void destroy() throws Exception {
		log.info("Disabling plugin");
        eventPublisher.unregister(this);
	}

	
	@EventListener
	public void onAppPropertiesUpdated(final GeneralConfigurationUpdatedEvent jiraEvent) {
		TimeZone updated = jiraServerUtil.getJiraDefaultTz();
		Optional<Setting> savedTzOpt = settingService.findByKey(null, SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting());
        // The zone IDs are compared as strings. A saved "UTC" against a Jira default of
        // "Europe/Berlin" leads to a save and an event. A matching ID skips both, so saving the
        // general configuration without changing the zone publishes nothing.
        if (!savedTzOpt.isPresent() || !updated.getID().equals(savedTzOpt.get().getValue())) {
        	SettingVo setting = new SettingVo(null, SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting(), updated.getID());
        	settingService.saveJiraDefaultTz(null, setting);
		
    		// The event wraps the same SettingVo that was just saved, so listeners receive the new
    		// zone ID.
    		SettingUpdatedEvent event = new SettingUpdatedEvent(setting);
    		aEventPublisher.publishEvent(event);
        }
	}
}
