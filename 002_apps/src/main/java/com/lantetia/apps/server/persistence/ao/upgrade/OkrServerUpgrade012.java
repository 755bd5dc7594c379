/*
 * Recomputes the archived flag of every objective from its cycle alone. The flag is true when the
 * objective has a cycle whose status equals the archived cycle status, and false otherwise. All
 * objectives are loaded with an unfiltered query, and each one is saved, including those whose
 * flag does not change.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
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
public class OkrServerUpgrade012 extends UpgradeTask {

  private final static Logger logger = LoggerFactory.getLogger(OkrServerUpgrade012.class);

  private UpgradeVersion upgradeVersion = UpgradeVersion.valueOf(148);

  private final ActiveObjects ao;

  @Inject
  public OkrServerUpgrade012(@ComponentImport final ActiveObjects ao) {
    this.ao = Preconditions.checkNotNull(ao);
  }

  @Override
  public UpgradeVersion getUpgradeVersion() {
    return upgradeVersion;
  }

  @Override
  public void upgrade(Long companyId, UpgradeVersion targetVersion) {

    // Recompute isArchived for all objectives: true only when their Cycle is 'ARCHIVED'
    Query query = Query.select();

    ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);

    for (ObjectiveEntity o : entities) {
      // The null check keeps objectives with no cycle from failing on getStatus() and gives them
      // false. An objective archived only through its own status, with a non-archived cycle, is
      // set back to false here.
      o.setIsArchived(o.getObjectiveCycle() != null
          && ObjectiveCycleStatusEnum.ARCHIVED.getStatus().equals(
              o.getObjectiveCycle().getStatus()));
      o.save();
    }

    logger.error("Upgrade task {} executed", upgradeVersion.getVersion());
  }

}
