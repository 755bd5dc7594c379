// Stand-in for the host's dashboard store: dashboards in memory; every user views any dashboard, its owner and administrators edit it.
package com.atlassian.jira.portal;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class PortalPageManager {
	private final GlobalPermissionManager globalPermissionManager;
	private final AtomicLong ids = new AtomicLong(10000);
	private final Map<Long, PortalPage> pages = new ConcurrentHashMap<>();

	public PortalPageManager(GlobalPermissionManager globalPermissionManager) {
		this.globalPermissionManager = globalPermissionManager;
	}

	public PortalPage createPortalPage(String name, ApplicationUser owner) {
		PortalPage page = new PortalPage(ids.getAndIncrement(), name, owner);
		pages.put(page.getId(), page);
		return page;
	}

	/** The dashboard, when the user may view it (any signed-in user). */
	public PortalPage getPortalPage(ApplicationUser user, Long id) {
		return user == null || id == null ? null : pages.get(id);
	}

	public boolean hasShareRights(ApplicationUser user, PortalPage page, ShareRights rights) {
		if (user == null || page == null) {
			return false;
		}
		// Anyone may view here; the host grants viewing only through the dashboard's shares.
		return rights == ShareRights.VIEW || user.equals(page.getOwner())
				|| globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
	}
}
