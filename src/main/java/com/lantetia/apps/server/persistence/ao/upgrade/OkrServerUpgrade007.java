/*
 * Sets the behavior of every non-deleted key result of metric type to INCREASE_DECREASE for
 * upgrade version 135, loading the matching rows through Active Objects and saving each one.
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

	private static final Logger logger = LoggerFactory.getLogger(OkrServerUpgrade007.class);
	private UpgradeVersion uv = UpgradeVersion.valueOf(135);
    private final ActiveObjects ao;

    @Inject 
    public OkrServerUpgrade007(@ComponentImport ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		Query query = Query.select()
				.alias(KeyResultEntity.class, "kr")
				.where("kr." + "is_deleted".toUpperCase() + " = ? "
						+ " AND " + "kr." + "okr_type".toUpperCase() + " = ? ", new Object[] {false, KeyResultsEnum.METRIC.getSelection().longValue()});

		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, query);
		for (KeyResultEntity e : entities) {
			e.setBehavior(KeyResultBehaviorEnum.INCREASE_DECREASE.behaviorValue());
			e.save();
		}
		logger.error("Upgrade task {} executed", uv);
	}

}
