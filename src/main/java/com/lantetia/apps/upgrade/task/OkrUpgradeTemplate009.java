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
	public OkrUpgradeTemplate009(ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
	
		StringBuilder qStr = new StringBuilder();

		qStr.append("progress_percentage".toUpperCase()).append(" IS NULL ");
		// The same query, filtered to a null progress percentage and limited to 1000 rows, is
		// reused for both counting and fetching.
		Query query = Query.select().from(KeyResultEntity.class).where(qStr.toString()).limit(1000);

		int count = ao.count(KeyResultEntity.class, query);

		// The loop stops only when the re-count reaches zero. It relies on each saved progress
		// value moving that row out of the null filter, so the next fetch returns fresh rows.
		while(count > 0)
		{
			KeyResultEntity [] entities = ao.find(KeyResultEntity.class, query);

			for(KeyResultEntity entity : entities)
			{
				KeyResult kr = getKRFromEntity(entity);

				entity.setProgress(kr.getProgressPercentageForMigration());
				entity.save();
			}

			count = ao.count(KeyResultEntity.class, query);
		}

		logger.error("Upgrade VERSION_101 is executed");
	}

	private KeyResult getKRFromEntity(KeyResultEntity entity)
	{
		// Only type and the original, current and target values are copied into the temporary
		// object before its progress percentage is computed.
		KeyResult kr = new KeyResultVo();

		kr.setType(entity.getType());
		kr.setOriginalValue(entity.getOriginalValue());
		kr.setCurrentValue(entity.getCurrentValue());
		kr.setTargetValue(entity.getTargetValue());

		return kr;
	}
}
