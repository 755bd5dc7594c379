/*
 * Soft-deletes custom field rows whose owner is already soft-deleted, in two passes. The first
 * pass joins custom fields with no key result to their objective and marks them deleted when that
 * objective is deleted. The second pass joins custom fields that have a key result to that key
 * result and does the same. Both passes share one parameter list, so the two where clauses must
 * keep the same placeholder order. Rows already flagged as deleted are excluded, so a second run
 * finds nothing.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.OkrCustomFieldEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrServerUpgrade008 extends UpgradeTask {

  private final static Logger logger = LoggerFactory.getLogger(OkrServerUpgrade008.class);

  private UpgradeVersion upgradeVersion = UpgradeVersion.valueOf(139);

  private final ActiveObjects ao;

  @Inject
  public OkrServerUpgrade008(@ComponentImport final ActiveObjects ao) {
    this.ao = Preconditions.checkNotNull(ao);
  }

  @Override
  public UpgradeVersion getUpgradeVersion() {
    return upgradeVersion;
  }

  @Override
  public void upgrade(Long companyId, UpgradeVersion targetVersion) {

    // These aliases appear both in the alias() calls and inside the raw join and where strings, so
    // each pair must match exactly.
    String objectiveAlias = "O";
    String keyResultAlias = "KR";
    String okrCustomFieldAlias = "OCF";
    // Holds false for the custom field's IS_DELETED and true for the owner's IS_DELETED, in that
    // order. It is filled once and reused unchanged by the second query.
    List<Object> params = new ArrayList<Object>();

    // Mark objective-level custom fields (no key_result_id) of deleted objectives as deleted
    StringBuilder whereClauseOcfForObj = new StringBuilder();
    whereClauseOcfForObj.append(okrCustomFieldAlias).append(".").append("is_deleted".toUpperCase())
        .append(" = ? ").append(" AND ");
    // KEY_RESULT_ID IS NULL here and IS NOT NULL in the second clause split the custom fields into
    // two disjoint sets, so no row is handled by both passes.
    whereClauseOcfForObj.append(okrCustomFieldAlias).append(".").append("key_result_id".toUpperCase())
        .append(" IS NULL ").append(" AND ");
    whereClauseOcfForObj.append(objectiveAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");
    params.add(false);
    params.add(true);

    Query queryOcfObj =
        Query.select().alias(OkrCustomFieldEntity.class, okrCustomFieldAlias)
            .alias(ObjectiveEntity.class, objectiveAlias)
            .join(ObjectiveEntity.class,
                objectiveAlias + "." + "id".toUpperCase() + " = " + okrCustomFieldAlias + "."
                    + "objective_id".toUpperCase())
            .where(whereClauseOcfForObj.toString(), params.toArray());

    OkrCustomFieldEntity[] entitiesOcfObj = ao.find(OkrCustomFieldEntity.class, queryOcfObj);

    for (OkrCustomFieldEntity e : entitiesOcfObj) {
      e.setIsDeleted(true);
      e.save();
    }

    // Mark key-result-level custom fields of deleted key results as deleted
    StringBuilder whereClauseOcfForKr = new StringBuilder();
    // Placeholders keep the same order as in the first clause, which is what lets params be passed
    // again unchanged. A new condition added here needs its value placed in the right position of
    // a list of its own.
    whereClauseOcfForKr.append(okrCustomFieldAlias).append(".").append("is_deleted".toUpperCase())
        .append(" = ? ").append(" AND ");
    whereClauseOcfForKr.append(okrCustomFieldAlias).append(".").append("key_result_id".toUpperCase())
        .append(" IS NOT NULL ").append(" AND ");
    whereClauseOcfForKr.append(keyResultAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");

    Query queryOcfKr =
        Query.select().alias(OkrCustomFieldEntity.class, okrCustomFieldAlias)
            .alias(KeyResultEntity.class, keyResultAlias)
            .join(KeyResultEntity.class,
                keyResultAlias + "." + "id".toUpperCase() + " = " + okrCustomFieldAlias + "."
                    + "key_result_id".toUpperCase())
            .where(whereClauseOcfForKr.toString(), params.toArray());
    OkrCustomFieldEntity[] entitiesOcfKr = ao.find(OkrCustomFieldEntity.class, queryOcfKr);

    for (OkrCustomFieldEntity e : entitiesOcfKr) {
      e.setIsDeleted(true);
      e.save();
    }

    logger.error("Upgrade task {} executed", upgradeVersion.getVersion());
  }

}
