/*
 * Upgrade task at version 6 that registers an event source for the component
 * profileAttribute_event_data_bean. The source's display name comes from the i18n text for its
 * message key.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.event.EventSourceService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.vo.EventSourceVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CoreUpgrade002 extends UpgradeTask {
	private static final Logger logger = LoggerFactory.getLogger(CoreUpgrade002.class);

	/**
	 * Version 6 places this task after CoreUpgrade001 (version 1) and before CoreUpgrade003
	 * (version 26) when the tasks are sorted.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(6);
	private final I18n i18n;
	private final EventSourceService eventSourceService;

	@Inject
	public CoreUpgrade002(I18n i18n, EventSourceService eventSourceService) {
		this.i18n = i18n;
		this.eventSourceService = eventSourceService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// only added if not exists
		Optional<EventSource> dbEventSource = eventSourceService.findByComponentId(companyId,
				"profileAttribute_event_data_bean");
		// The source is looked up by component id first, so running the task again creates no
		// second entry.
		if (!dbEventSource.isPresent()) {
			String attributesEvent = i18n.getText("com.lantetia.apps.core.calendar.event.attribute");
			// The source stores both the translated label and the raw message key, so the key is
			// kept alongside the text.
			EventSourceVo eventSource = new EventSourceVo(companyId, attributesEvent,
					"com.lantetia.apps.core.calendar.event.attribute", "profileAttribute_event_data_bean");
			eventSourceService.create(companyId, eventSource);
		}
		logger.error("Upgrade VERSION_6 is executed");
	}
}
