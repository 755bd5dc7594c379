/*
 * Detaches history entries from their objective for upgrade version 136 when they have a key
 * result ID and type CUSTOM_FIELD. Each matching row has its objective set to null and is saved
 * one at a time; entries without a key result are left linked.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrServerUpgrade006 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(136);
    private Logger logger = LoggerFactory.getLogger(OkrServerUpgrade006.class);
    private final ActiveObjects ao;

    @Inject 
    public OkrServerUpgrade006(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		StringBuilder hisQStr = new StringBuilder();
		hisQStr.append("his.").append("kr_id".toUpperCase()).append(" IS NOT NULL ")
			.append(" AND ").append("his.").append("type".toUpperCase()).append(" = ? ");
		
		// The "his" alias must match the prefix used in the where text built above, or the column
		// references would not resolve.
		Query query = Query.select()
				.alias(ObjectiveHistoryEntity.class, "his")
				.where(hisQStr.toString(), new Object[] { HistoryTypeEnum.CUSTOM_FIELD.getType() });

		ObjectiveHistoryEntity[] entities = ao.find(ObjectiveHistoryEntity.class, query);
		for (ObjectiveHistoryEntity e : entities) {
			e.setObjective(null);
			e.save();
		}
		logger.debug("Upgrade VERSION_136 executed");
	}

}
