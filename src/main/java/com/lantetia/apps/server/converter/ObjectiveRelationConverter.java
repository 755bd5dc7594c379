/*
 * Converts objective relation entities into value objects in two shapes. The full shape copies
 * audit fields, id and relation type when they are non-null, and expands the source and link
 * objectives through ObjectiveConverter. The light shape keeps only id and relation type and
 * records the related objectives by id alone. Each shape has a list variant, and the two differ on
 * null input: the full one returns an empty list, the light one returns null.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveRelationEntity;
import com.lantetia.apps.vo.objective.ObjectiveRelationVo;

import java.util.ArrayList;
import java.util.List;

public class ObjectiveRelationConverter {

	private ObjectiveRelationConverter() {

	}

	/**
	 * Returns an empty VO, never null, for a null entity. For a non-null entity the config must be
	 * non-null because its sub-configs are read.
	 */
	public static ObjectiveRelationVo objectiveRelationEntityToVo(ObjectiveRelationEntity entity,
			ObjectiveRelationConverterConfig objectiveRelationConverterConfig) {
		ObjectiveRelationVo objectiveRelationVo = new ObjectiveRelationVo();
		if (entity != null) {
			if (entity.getCreatedBy() != null) {
				objectiveRelationVo.setCreatedBy(entity.getCreatedBy());
			}
			if (entity.getCreated() != null) {
				objectiveRelationVo.setCreated(entity.getCreated());
			}
			if (entity.getModifiedBy() != null) {
				objectiveRelationVo.setModifiedBy(entity.getModifiedBy());
			}
			if (entity.getModified() != null) {
				objectiveRelationVo.setModified(entity.getModified());
			}
			if (entity.getId() != null) {
				objectiveRelationVo.setId(entity.getId());
			}
			if (entity.getRelationType() != null) {
				objectiveRelationVo.setRelationType(entity.getRelationType());
			}
			// Each nested objective is expanded only when its sub-config and the entity reference
			// are both present, so the config decides how deep the conversion goes.
			if (objectiveRelationConverterConfig.getSourceObjectiveConverterConfig() != null
					&& entity.getSourceObjective() != null) {
				objectiveRelationVo
						.setSourceObjective(ObjectiveConverter.objectiveEntityToVo(entity.getSourceObjective(),
								objectiveRelationConverterConfig.getSourceObjectiveConverterConfig()));
			}
			if (objectiveRelationConverterConfig.getLinkObjectiveConverterConfig() != null
					&& entity.getLinkObjective() != null) {
				objectiveRelationVo.setLinkObjective(ObjectiveConverter.objectiveEntityToVo(entity.getLinkObjective(),
						objectiveRelationConverterConfig.getLinkObjectiveConverterConfig()));
			}
		}
		return objectiveRelationVo;
	}

	public static List<ObjectiveRelation> objRelationEntiColleToObjeRelationColle(List<ObjectiveRelationEntity> entity,
			ObjectiveRelationConverterConfig objectiveRelationConverterConfig) {

		if (entity == null) {
			return new ArrayList<>();
		}
		List<ObjectiveRelation> list = new ArrayList<>(entity.size());
		for (ObjectiveRelationEntity objectiveRelationEntity : entity) {
			list.add(objectiveRelationEntityToVo(objectiveRelationEntity, objectiveRelationConverterConfig));
		}
		return list;
	}

	/**
	 * Returns null for a null entity. The constructor leaves its two middle arguments null. The
	 * source and link ids are then filled only when the matching sub-config, the referenced
	 * objective and that objective's id are all non-null, so a config without a link sub-config
	 * leaves linkId unset.
	 */
	public static ObjectiveRelation toObjectiveRelationImpl(ObjectiveRelationEntity entity,
			ObjectiveRelationConverterConfig config) {
		ObjectiveRelationVo or = null;
		if (entity != null) {
			or = new ObjectiveRelationVo(entity.getId(), null, null, entity.getRelationType());
			if (config.getSourceObjectiveConverterConfig() != null && entity.getSourceObjective() != null
					&& entity.getSourceObjective().getId() != null) {
				or.setSourceId(entity.getSourceObjective().getId());
			}
			if (config.getLinkObjectiveConverterConfig() != null && entity.getLinkObjective() != null
					&& entity.getLinkObjective().getId() != null) {
				or.setLinkId(entity.getLinkObjective().getId());
			}
		}
		return or;
	}

	public static List<ObjectiveRelation> toObjectiveRelationImplCollection(List<ObjectiveRelationEntity> entity,
			ObjectiveRelationConverterConfig config) {
		// Stays null for a null input list. Every element, null ones included, goes through
		// toObjectiveRelationImpl, so a null element gives a null entry.
		List<ObjectiveRelation> or = null;
		if (entity != null) {
			or = new ArrayList<>();
			for (ObjectiveRelationEntity ore : entity) {
				or.add(toObjectiveRelationImpl(ore, config));
			}
		}
		return or;
	}

}
