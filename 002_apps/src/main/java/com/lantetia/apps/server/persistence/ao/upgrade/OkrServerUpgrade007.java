/*
 * Data upgrade that finds every key result not soft-deleted whose type is the metric selection,
 * sets its behavior to the increase/decrease value and saves each row on its own. The
 * ActiveObjects handle injected at construction serves both the query and the saves, and
 * getUpgradeVersion reports the version this task is tied to.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.enums.KeyResultBehaviorEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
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
public class OkrServerUpgrade007 extends UpgradeTask {

  private final static Logger logger = LoggerFactory.getLogger(OkrServerUpgrade007.class);

  private UpgradeVersion upgradeVersion = UpgradeVersion.valueOf(135);

  private final ActiveObjects ao;

  @Inject
  public OkrServerUpgrade007(@ComponentImport final ActiveObjects ao) {
    this.ao = Preconditions.checkNotNull(ao);
  }

  @Override
  public UpgradeVersion getUpgradeVersion() {
    return upgradeVersion;
  }

  @Override
  public void upgrade(Long companyId, UpgradeVersion targetVersion) {
    // Set Behavior to Increase_Decrease field for existing METRIC KRs
    Query query =
        Query.select().alias(KeyResultEntity.class, "kr").where(
            "kr" + "." + "is_deleted".toUpperCase()
                + " = ? " + " AND " + "kr" + "." + "okr_type".toUpperCase() + " = ? ",
            false, KeyResultsEnum.METRIC.getSelection().longValue());

    // Both filters are bound parameters: false for IS_DELETED and the metric selection, converted
    // to a long, for OKR_TYPE. An empty result leaves the loop with nothing to do.
    KeyResultEntity[] entities = ao.find(KeyResultEntity.class, query);

    for (KeyResultEntity e : entities) {
      // Rows that already hold the increase/decrease value are written again with the same value,
      // so a second run leaves the data as it was.
      e.setBehavior(KeyResultBehaviorEnum.INCREASE_DECREASE.behaviorValue());
      e.save();
    }

    logger.error("Upgrade task {} executed", upgradeVersion);
  }

}
