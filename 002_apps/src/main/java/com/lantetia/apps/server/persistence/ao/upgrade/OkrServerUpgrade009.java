/*
 * Removes every view whose TYPE column equals 5. For each such view it first deletes the user-view
 * rows that reference it through VIEW_ID and then deletes the view itself. Each matching view
 * triggers its own lookup of linked user rows.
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

  private final static Logger logger = LoggerFactory.getLogger(OkrServerUpgrade009.class);

  private UpgradeVersion upgradeVersion = UpgradeVersion.valueOf(140);

  private final ActiveObjects ao;

  @Inject
  public OkrServerUpgrade009(@ComponentImport final ActiveObjects ao) {
    this.ao = Preconditions.checkNotNull(ao);
  }

  @Override
  public UpgradeVersion getUpgradeVersion() {
    return upgradeVersion;
  }

  @Override
  public void upgrade(Long companyId, UpgradeVersion targetVersion) {

    // Delete views of type 5 together with their user links
    Query query =
        Query.select().where("type".toUpperCase() + " = ? ", 5);

    ViewEntity[] entities = ao.find(ViewEntity.class, query);

    for (ViewEntity e : entities) {
      Query userQuery =
          Query.select().where("view_id".toUpperCase() + " = ? ", e.getId());

      // Deleting the linked UserViewEntity rows before the view leaves no user row pointing at a
      // view id that no longer exists.
      UserViewEntity[] userEntities = ao.find(UserViewEntity.class, userQuery);

      for (UserViewEntity entity : userEntities) {
        ao.delete(entity);
      }
      // When no view has type 5 the outer loop never runs. A rerun finds no views left, so
      // repeating the task changes nothing.
      ao.delete(e);
    }

    logger.error("Upgrade task {} executed", upgradeVersion);
  }

}
