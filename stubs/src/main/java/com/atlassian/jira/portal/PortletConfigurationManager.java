// Stand-in for the host's gadget store: gadgets in memory.
package com.atlassian.jira.portal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class PortletConfigurationManager {
	private final AtomicLong ids = new AtomicLong(10000);
	private final Map<Long, PortletConfiguration> gadgets = new ConcurrentHashMap<>();

	public PortletConfiguration addGadget(PortalPage page) {
		PortletConfiguration gadget = new PortletConfiguration(ids.getAndIncrement(), page.getId());
		gadgets.put(gadget.getId(), gadget);
		return gadget;
	}

	public PortletConfiguration getByPortletId(Long id) {
		return id == null ? null : gadgets.get(id);
	}
}
