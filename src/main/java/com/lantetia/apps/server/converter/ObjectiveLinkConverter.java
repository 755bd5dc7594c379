/*
 * Converts objective link entities into value objects, one at a time or as a list. The
 * single-entry method copies each scalar field only when it is non-null. It then hands the two
 * nested objectives to ObjectiveConverter, each under its own sub-config taken from the passed
 * config. The list method applies the single-entry method to every element in order.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ObjectiveLinkConverterConfig;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;

import java.util.ArrayList;
import java.util.List;

public class ObjectiveLinkConverter {

	private ObjectiveLinkConverter() {

	}

	/**
	 * Never returns null: a null entity yields an empty ObjectiveLinkVo with no fields set. The
	 * config is read only for a non-null entity, and in that case it must itself be non-null.
	 */
	public static ObjectiveLinkVo objectiveLinkEntityToVo(ObjectiveLinkEntity entity,
			ObjectiveLinkConverterConfig objectiveLinkConverterConfig) {
		ObjectiveLinkVo objectiveLinkVo = new ObjectiveLinkVo();
		if (entity != null) {
			if (entity.getCreatedBy() != null) {
				objectiveLinkVo.setCreatedBy(entity.getCreatedBy());
			}
			if (entity.getCreated() != null) {
				objectiveLinkVo.setCreated(entity.getCreated());
			}
			if (entity.getModifiedBy() != null) {
				objectiveLinkVo.setModifiedBy(entity.getModifiedBy());
			}
			if (entity.getModified() != null) {
				objectiveLinkVo.setModified(entity.getModified());
			}
			if (entity.getId() != null) {
				objectiveLinkVo.setId(entity.getId());
			}
			if (entity.getWeightage() != null) {
				objectiveLinkVo.setWeightage(entity.getWeightage());
			}

			if (entity.getIsDeleted() != null) {
				objectiveLinkVo.setIsDeleted(entity.getIsDeleted());
			}
			setSourceAndLinkObjective(entity, objectiveLinkConverterConfig, objectiveLinkVo);
		}
		return objectiveLinkVo;
	}

	/**
	 * A nested objective is converted only when both its sub-config and the entity's reference are
	 * non-null. For example, a config with only a source sub-config leaves linkObjective unset
	 * even when the entity has a link objective.
	 */
	private static void setSourceAndLinkObjective(ObjectiveLinkEntity entity,
			ObjectiveLinkConverterConfig objectiveLinkConverterConfig, ObjectiveLinkVo objectiveLinkVo) {
		if (objectiveLinkConverterConfig.getSourceObjectiveConverterConfig() != null
				&& entity.getSourceObjective() != null) {
			objectiveLinkVo.setSourceObjective(ObjectiveConverter.objectiveEntityToVo(entity.getSourceObjective(),
					objectiveLinkConverterConfig.getSourceObjectiveConverterConfig()));
		}
		if (objectiveLinkConverterConfig.getLinkObjectiveConverterConfig() != null
				&& entity.getLinkObjective() != null) {
			objectiveLinkVo.setLinkObjective(ObjectiveConverter.objectiveEntityToVo(entity.getLinkObjective(),
					objectiveLinkConverterConfig.getLinkObjectiveConverterConfig()));
		}
	}

	public static List<ObjectiveLink> objLinkEntiColleToObjeLinkColle(List<ObjectiveLinkEntity> entity,
			ObjectiveLinkConverterConfig objectiveLinkConverterConfig) {

		if (entity == null) {
			return new ArrayList<>();
		}
		// The list is presized to the input size. A null element becomes an empty VO rather than
		// being skipped, so the output matches the input in size and position.
		List<ObjectiveLink> list = new ArrayList<>(entity.size());
		for (ObjectiveLinkEntity objectiveLinkEntity : entity) {
			list.add(objectiveLinkEntityToVo(objectiveLinkEntity, objectiveLinkConverterConfig));
		}
		return list;
	}

}
