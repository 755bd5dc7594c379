/*
 * Fills the okr_concat text for model version 13, as "OBJ-<id> <title>" on objectives and "KR-<id>
 * <title>" on key results; e.g. objective 42 titled "Grow" becomes "OBJ-42 Grow". Each table is
 * migrated just before it is read so the column exists when set.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

public class OkrServerUpgrade004 implements ActiveObjectsUpgradeTask {

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("13");
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        ao.migrate(ObjectiveEntity.class);
        //Populate okr_concat in objective and key result tables.
        ObjectiveEntity[] obj = ao.find(ObjectiveEntity.class);
        if (obj != null && obj.length > 0) {
        	for (ObjectiveEntity entity : obj) {
        		// Objectives whose type equals the JQL selection keep their okr_concat unset.
        		if (!entity.getType().equals(KeyResultsEnum.JQL.getSelection())) {
        			entity.setOkrConcat("OBJ-" + entity.getId() + " " + entity.getTitle());
        			entity.save();
        		}
        	}
        }
        ao.migrate(KeyResultEntity.class);
        KeyResultEntity[] krs = ao.find(KeyResultEntity.class);
        if (krs != null && krs.length > 0) {
        	// Key results get the text whatever their type.
        	for (KeyResultEntity entity : krs) {
    			entity.setOkrConcat("KR-" + entity.getId() + " " + entity.getTitle());
    			entity.save();
        	}
        }
    }
}
