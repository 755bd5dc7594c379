/*
 * Deletes every view of type 5 together with all user links to it, for upgrade version 140. For
 * each view the UserViewEntity rows with that view ID are deleted first and the view itself last,
 * one Active Objects call per row.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.server.persistence.entity.directory.UserViewEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrServerUpgrade009 extends UpgradeTask {

	private static final Logger logger = LoggerFactory.getLogger(OkrServerUpgrade009.class);
	private UpgradeVersion uv = UpgradeVersion.valueOf(140);
    private final ActiveObjects ao;

    @Inject 
    public OkrServerUpgrade009(@ComponentImport ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		Query query = Query.select()
				.where("type".toUpperCase() + " = ? ", new Object[] {5});
		ViewEntity[] entities = ao.find(ViewEntity.class, query);
		for (ViewEntity e : entities) {
			Query userQuery = Query.select()
					.where("view_id".toUpperCase() + " = ? ", new Object[]{e.getId()});
			// Links are matched on view ID alone, so every user's link to the view is deleted, not
			// only the owner's.
			UserViewEntity[] userEntities = ao.find(UserViewEntity.class, userQuery);
			for (UserViewEntity entity : userEntities) {
                ao.delete(entity);
            }
			ao.delete(e);
		}
		logger.error("Upgrade task {} executed", uv);
	}

}
