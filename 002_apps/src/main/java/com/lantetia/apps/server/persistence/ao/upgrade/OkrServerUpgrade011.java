/*
 * Marks objectives as archived when either their own status equals objArchivedStatusValue or the
 * cycle they join to has the archived cycle status. Objectives caught by the status value also get
 * the closed status, while those matched only through their cycle keep their status. Matching is
 * done in one joined query, and each result is updated and saved in turn.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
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
public class OkrServerUpgrade011 extends UpgradeTask {

  private final static Logger logger = LoggerFactory.getLogger(OkrServerUpgrade011.class);

  private UpgradeVersion upgradeVersion = UpgradeVersion.valueOf(146);

  private final ActiveObjects ao;

  @Inject
  public OkrServerUpgrade011(@ComponentImport final ActiveObjects ao) {
    this.ao = Preconditions.checkNotNull(ao);
  }

  @Override
  public UpgradeVersion getUpgradeVersion() {
    return upgradeVersion;
  }

  @Override
  public void upgrade(Long companyId, UpgradeVersion targetVersion) {

    String objAlias = "OBJ";
    String objCycleAlias = "OBC";
    // Declared as a Long because it is both bound as a query parameter and compared with equals()
    // against each objective's status below.
    final Long objArchivedStatusValue = 90l;

    // Set isArchived to true for objectives whose status is the archived value (90) or whose
    // Objective Cycle Status is 'ARCHIVED'; objectives with the archived status become CLOSED
    StringBuilder whereClause = new StringBuilder();

    whereClause.append(objAlias).append(".")
        .append("status".toUpperCase()).append(" = ? ");

    // With OR, an objective matches when either test holds: status 90 in a non-archived cycle, or
    // any status in an archived cycle.
    whereClause.append(" OR ");

    whereClause.append(objCycleAlias).append(".")
        .append("status".toUpperCase()).append(" = ? ");

    // The join links each objective's OBJECTIVE_CYCLE_ID to the cycle's ID, so objectives without
    // a matching cycle row are not returned even when their own status matches.
    Query query = Query
        .select()
        .alias(ObjectiveEntity.class, objAlias)
        .alias(ObjectiveCycleEntity.class, objCycleAlias)
        .join(
            ObjectiveCycleEntity.class,
            objAlias + "." + "objective_cycle_id".toUpperCase() + " = " + objCycleAlias + "."
                + "id".toUpperCase())
        .where(whereClause.toString(), objArchivedStatusValue,
            ObjectiveCycleStatusEnum.ARCHIVED.getStatus());

    ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);

    for (ObjectiveEntity e : entities) {
      e.setIsArchived(true);
      if (objArchivedStatusValue.equals(e.getStatus())) {
        e.setStatus(ObjectiveStatusEnum.CLOSED.getStatus());
      }
      e.save();
    }

    logger.error("Upgrade task {} executed", upgradeVersion.getVersion());
  }

}
