/*
 * Migrates the key result table to model version 11, then copies each non-JQL key result's start
 * date from its objective and saves the rows one at a time.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkrServerUpgrade003 implements ActiveObjectsUpgradeTask {

	private Logger logger = LoggerFactory.getLogger(OkrServerUpgrade003.class);
	
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("11");
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        // The table is migrated before any find so the start date column exists when it is set
        // below.
        ao.migrate(KeyResultEntity.class);
        //Update all non-JQL krs, set startDate = objective.startDate
        KeyResultEntity[] krs = ao.find(KeyResultEntity.class);
        // With no key results the array is empty and nothing is saved.
        if (krs != null && krs.length > 0) {
        	for (KeyResultEntity entity : krs) {
        		if (!entity.getType().equals(KeyResultsEnum.JQL.getSelection())) {
        			entity.setStartDate(entity.getObjective().getStartDate());
        			entity.save();
        		}
        	}
        }
        logger.error("Upgrade AO_VERSION_11 is executed");
    }
}
