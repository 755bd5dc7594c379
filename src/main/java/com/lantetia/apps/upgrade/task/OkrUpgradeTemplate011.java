package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultLinkEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgradeTemplate011 extends UpgradeTask {
	private UpgradeVersion uv = UpgradeVersion.valueOf(109);

	private Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate011.class);

	private final ActiveObjects ao;

	@Inject
	public OkrUpgradeTemplate011(ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {

		// The join matches kr.ID to krl.SOURCE_ID, and the placeholders bind true for the key
		// result and false for the link. A live link from a deleted key result matches, while
		// links from live key results or links already deleted do not.
		Query query = Query.select().alias(KeyResultLinkEntity.class, "krl")
								.alias(KeyResultEntity.class, "kr")
								.join(KeyResultEntity.class, "kr." + "id".toUpperCase() + " = krl." + "source_id".toUpperCase())
								.where("kr." + "is_deleted".toUpperCase() + " = ? " +
										" AND " + "krl." + "is_deleted".toUpperCase() + " = ? ", true, false);

		KeyResultLinkEntity[] entities = ao.find(KeyResultLinkEntity.class, query);

		// Each link is saved individually. A failure partway through leaves the earlier links
		// already flagged, and a rerun picks up only the remainder.
		for(KeyResultLinkEntity e : entities) {
			e.setIsDeleted(true);
			e.save();
		}

		logger.error("Upgrade task {} executed", uv);
	}
}
