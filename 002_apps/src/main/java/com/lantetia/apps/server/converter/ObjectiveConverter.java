/*
 * Maps objective entities to value objects. A single entry point fills the VO through helpers that
 * copy audit fields, basic fields, dates, confidence score and status, and then owner, team, cycle
 * and unit. Each helper skips null entity values, so unset VO properties keep their defaults.
 * Associated objects are built only when the matching sub-config is non-null. Owner and team are
 * built inline from a few entity values rather than through their own converters.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;

import java.util.ArrayList;
import java.util.List;

public class ObjectiveConverter {



	private ObjectiveConverter() {

	}

	/**
	 * Returns an empty VO, not null, when entity is null. For a non-null entity the config must be
	 * non-null because the association helpers read it.
	 */
	public static ObjectiveVo objectiveEntityToVo(ObjectiveEntity entity, ObjectiveConverterConfig objectiveConverterConfig) {
		ObjectiveVo objectiveVo = new ObjectiveVo();
		if (entity != null) {
			setObjectiveDate(objectiveConverterConfig, entity, objectiveVo);
		}
		return objectiveVo;
	}

	/**
	 * A null list gives an empty list. Each null element becomes an empty ObjectiveVo because
	 * objectiveEntityToVo never returns null, so the output keeps the input's order and size.
	 */
	public static List<Objective> objEntiColleToObjeColle(List<ObjectiveEntity> entity, ObjectiveConverterConfig objectiveConverterConfig) {
		if (entity == null) {
			return new ArrayList<>();
		}
		List<Objective> list = new ArrayList<Objective>(entity.size());
		for (ObjectiveEntity objectiveEntity : entity) {
			list.add(objectiveEntityToVo(objectiveEntity, objectiveConverterConfig));
		}
		return list;
	}

	/**
	 * Same mapping as objectiveEntityToVo, but returns null for a null entity.
	 */
	public static Objective toObjectiveImpl(ObjectiveEntity entity, ObjectiveConverterConfig objectiveConverterConfig) {
		ObjectiveVo objectiveVo = null;
		if (entity != null) {
			objectiveVo = new ObjectiveVo();
			setObjectiveDate(objectiveConverterConfig, entity, objectiveVo);
		}
		return objectiveVo;
	}

	/**
	 * Sets srNo from the entity id; setObjectiveBasicFields later sets id from the same value.
	 */
	private static void setObjectiveDate(ObjectiveConverterConfig objectiveConverterConfig, ObjectiveEntity entity, ObjectiveVo objectiveVo) {
		if (entity.getId() != null) {
			objectiveVo.setSrNo(entity.getId());
		}

		setObjectiveAuditableFields(entity, objectiveVo);

		setObjectiveBasicFields(entity, objectiveVo);

		if (entity.getPunchInTime() != null) {
			objectiveVo.setPunchInTime(entity.getPunchInTime());
		}

		if (entity.getStartDate() != null) {
			objectiveVo.setStartDate(entity.getStartDate());
		}

		if (entity.getDueDate() != null) {
			objectiveVo.setDueDate(entity.getDueDate());
		}

		setObjectiveConfScoreAndStatus(entity, objectiveVo);

		setObjectiveOwnerAndTeam(objectiveConverterConfig, entity, objectiveVo);

		setObjectiveCycleAndUnit(objectiveConverterConfig, entity, objectiveVo);

	}

	private static void setObjectiveBasicFields(ObjectiveEntity entity, ObjectiveVo objectiveVo) {
		if (entity.getId() != null) {
			objectiveVo.setId(entity.getId());
		}

		if (entity.getTitle() != null) {
			objectiveVo.setTitle(entity.getTitle());
		}

		if (entity.getOkrConcat() != null) {
			objectiveVo.setOkrConcat(entity.getOkrConcat());
		}

		if (entity.getDescription() != null) {
			objectiveVo.setDescription(entity.getDescription());
		}

		if (entity.getStatus() != null) {
			objectiveVo.setStatus(entity.getStatus());
		}
		if (entity.getIsDeleted() != null) {
			objectiveVo.setIsDeleted(entity.getIsDeleted());
		}
		if (entity.getVisibility() != null) {
			objectiveVo.setVisibility(entity.getVisibility());
		}

		if (entity.getProgress() != null) {
			objectiveVo.setProgress(entity.getProgress());
		}
		if (entity.getType() != null) {
			objectiveVo.setType(entity.getType());
		}
		if (entity.getIsArchived() != null) {
			objectiveVo.setIsArchived(entity.getIsArchived());
		}
	}

	private static void setObjectiveConfScoreAndStatus(ObjectiveEntity entity, ObjectiveVo objectiveVo) {
		if (entity.getConfStatus() != null) {
			objectiveVo.setConfStatus(entity.getConfStatus());
		}

		if (entity.getConfScore() != null) {
			objectiveVo.setConfScore(entity.getConfScore());
		}
	}

	private static void setObjectiveAuditableFields(ObjectiveEntity entity, ObjectiveVo objectiveVo) {
		if (entity.getCreatedBy() != null) {
			objectiveVo.setCreatedBy(entity.getCreatedBy());
		}

		if (entity.getCreated() != null) {
			objectiveVo.setCreated(entity.getCreated());
		}

		if (entity.getModifiedBy() != null) {
			objectiveVo.setModifiedBy(entity.getModifiedBy());
		}

		if (entity.getModified() != null) {
			objectiveVo.setModified(entity.getModified());
		}
	}

	/**
	 * Only the presence of each sub-config is checked. The cycle and unit converters are called
	 * without it, so its contents do not affect the result.
	 */
	private static void setObjectiveCycleAndUnit(ObjectiveConverterConfig objectiveConverterConfig, ObjectiveEntity entity, ObjectiveVo objectiveVo) {
		if (objectiveConverterConfig.getObjectiveCycleConverterConfig() != null && entity.getObjectiveCycle() != null) {
			objectiveVo.setObjectiveCycle(ObjectiveCycleConverter.objectiveCycleEntityToVo(entity.getObjectiveCycle()));
		}

		if (objectiveConverterConfig.getUnitConverterConfig() != null && entity.getUnit() != null) {
			objectiveVo.setUnit(UnitConverter.unitEntityToVo(entity.getUnit()));
		}
	}

	/**
	 * The owner VO receives only the user's id, key (passed in two argument positions) and display
	 * name, with two constructor arguments left null. The owner config gates this step, but its
	 * contents are not read.
	 */
	private static void setObjectiveOwnerAndTeam(ObjectiveConverterConfig objectiveConverterConfig, ObjectiveEntity entity, ObjectiveVo objectiveVo) {
		if (objectiveConverterConfig.getOwnerConverterConfig() != null && entity.getOwner() != null) {
			UserEntity userEntity = entity.getOwner();
			objectiveVo.setOwner(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), null, userEntity.getDisplayName()));
		}
		if (objectiveConverterConfig.getTeamConverterConfig() != null && entity.getTeam() != null) {
			// The team VO holds only id and name. A label is added when the team config has a
			// label config and the team has a label.
			TeamVo teamVo = new TeamVo(entity.getTeam().getId(), entity.getTeam().getName());
			if (objectiveConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null && entity.getTeam().getLabel() != null) {
				// The label id returned by getID() is converted with Long.valueOf for the LabelVo
				// constructor.
				LabelVo labelVo = new LabelVo(Long.valueOf(entity.getTeam().getLabel().getID()), entity.getTeam().getLabel().getName());
				teamVo.setLabel(labelVo);
			}
			objectiveVo.setTeam(teamVo);
		}
	}

}
