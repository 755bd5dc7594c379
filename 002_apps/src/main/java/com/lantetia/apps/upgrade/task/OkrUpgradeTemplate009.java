/*
 * Backfills the progress of key results whose PROGRESS_PERCENTAGE is null, working through them in
 * pages of at most 1000 rows. Each row is copied into a KeyResultVo holding only the type and the
 * original, current and target values. The progress returned by getProgressPercentageForMigration
 * is then saved back on the entity.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgradeTemplate009 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(101);

    private Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate009.class);
    
    private final ActiveObjects ao;

    @Inject
    public OkrUpgradeTemplate009(ActiveObjects activeObjects) {
        this.ao = activeObjects;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    /**
     * Update the progress percentage of key results where it is null,
     * in batches of 1000
     */
    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        StringBuilder qStr = new StringBuilder();
        qStr.append("progress_percentage".toUpperCase()).append(" IS NULL ");
        // The same query is reused for every page; once a row is saved with a non-null progress it
        // stops matching IS NULL, so each find returns the next rows.
        Query query = Query.select().from(KeyResultEntity.class)
                .where(qStr.toString())
                .limit(1000);

        int count = ao.count(KeyResultEntity.class, query);
        // The loop ends only when no null rows remain, so every row must receive a non-null
        // progress. Example: 2500 matching rows are handled as pages of 1000, 1000 and 500, after
        // which the count is zero.
        while (count > 0) {
            KeyResultEntity[] entities = ao.find(KeyResultEntity.class, query);
            for(KeyResultEntity entity: entities) {
                KeyResult kr = getKRFromEntity(entity);
                entity.setProgress(kr.getProgressPercentageForMigration());
                entity.save();
            }
            count = ao.count(KeyResultEntity.class, query);
        }

        logger.error("Upgrade VERSION_101 is executed");
    }

    /**
     * Get KR data obj populated with the values needed to calculate the progress percentage.
     *
     */
    private KeyResult getKRFromEntity(KeyResultEntity entity) {
        // Only the four inputs of the progress calculation are copied; every other field of the
        // value object stays unset.
        KeyResult kr = new KeyResultVo();
        kr.setType(entity.getType());
        kr.setOriginalValue(entity.getOriginalValue());
        kr.setCurrentValue(entity.getCurrentValue());
        kr.setTargetValue(entity.getTargetValue());
        return kr;
    }
}
