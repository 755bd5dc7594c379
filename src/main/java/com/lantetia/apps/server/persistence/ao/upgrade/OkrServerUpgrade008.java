/*
 * Soft-deletes custom field values whose owner is already deleted, for upgrade version 139. Two
 * joined queries run in turn: one over values with no key result ID whose objective is marked
 * deleted, and one over values with a key result ID whose key result is marked deleted. Each match
 * gets is_deleted set to true and is saved; no row is removed.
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

	private static final Logger logger = LoggerFactory.getLogger(OkrServerUpgrade008.class);
	private UpgradeVersion uv = UpgradeVersion.valueOf(139);
    private final ActiveObjects ao;

    @Inject 
    public OkrServerUpgrade008(@ComponentImport ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Short aliases used both in the alias calls and in the hand-written where and join texts,
		// so they must stay in step.
		String objectiveAlias = "O";
		String keyResultAlias = "KR";
		String okrCustomFieldAlias = "OCF";
		List<Object> params = new ArrayList<>();
		StringBuilder whereClauseOcfForObj = new StringBuilder();
		whereClauseOcfForObj.append(okrCustomFieldAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
			.append(" AND ").append(okrCustomFieldAlias).append(".").append("key_result_id".toUpperCase()).append(" IS NULL ")
			.append(" AND ").append(objectiveAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");
		// The first placeholder (value not yet deleted) gets FALSE and the second (parent deleted)
		// gets TRUE; both where clauses use this order, so the list is reused for the second
		// query.
		params.add(Boolean.FALSE);
		params.add(Boolean.TRUE);
		Query queryOcfObj = Query.select()
				.alias(OkrCustomFieldEntity.class, okrCustomFieldAlias)
				.alias(ObjectiveEntity.class, objectiveAlias)
    			.join(ObjectiveEntity.class, objectiveAlias + "." + "id".toUpperCase() + " = " + okrCustomFieldAlias + "." + "objective_id".toUpperCase())
				.where(whereClauseOcfForObj.toString(), params.toArray());

		OkrCustomFieldEntity[] entitiesOcfObj = ao.find(OkrCustomFieldEntity.class, queryOcfObj);
		for (OkrCustomFieldEntity e : entitiesOcfObj) {
			e.setIsDeleted(Boolean.TRUE);
			e.save();
		}

		// The key result test is reversed here (IS NOT NULL), so a value that has both an
		// objective and a key result is judged only by its key result.
		StringBuilder whereClauseOcfForKr = new StringBuilder();
		whereClauseOcfForKr.append(okrCustomFieldAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
			.append(" AND ").append(okrCustomFieldAlias).append(".").append("key_result_id".toUpperCase()).append(" IS NOT NULL ")
			.append(" AND ").append(keyResultAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");
		
		Query queryOcfKr = Query.select()
				.alias(OkrCustomFieldEntity.class, okrCustomFieldAlias)
				.alias(KeyResultEntity.class, keyResultAlias)
				.join(KeyResultEntity.class, keyResultAlias + "." + "id".toUpperCase() + " = " + okrCustomFieldAlias + "." + "key_result_id".toUpperCase())
				.where(whereClauseOcfForKr.toString(), params.toArray());

		OkrCustomFieldEntity[] entitiesOcfKr = ao.find(OkrCustomFieldEntity.class, queryOcfKr);
		for (OkrCustomFieldEntity e : entitiesOcfKr) {
			e.setIsDeleted(Boolean.TRUE);
			e.save();
		}

		logger.error("Upgrade task {} executed", uv.getVersion());
	
	}

}
