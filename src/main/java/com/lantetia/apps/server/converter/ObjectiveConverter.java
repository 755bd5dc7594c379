/*
 * Builds an ObjectiveVo from an objective entity by copying each field only when the entity's
 * value is non-null, so any unset field keeps whatever the new ObjectiveVo already holds. Both
 * single-entity methods run setObjectiveDate, which calls the field-group helpers. Related objects
 * are filled in only when the matching sub-config on ObjectiveConverterConfig is non-null and the
 * entity has that relation. Owner, team and label are built as small value objects from a few
 * fields, while cycle and unit go through their own converters. The list method maps each element
 * through objectiveEntityToVo.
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

/**
 * Conversion class from ObjectiveEntity to objectiveVo
 */
@SuppressWarnings("java:S1874")
public class ObjectiveConverter {

    /**
     * Private ObjectiveConverter() constructor so that this utility class can't be instantiated.
     */
    private ObjectiveConverter() {}

    /**
     * Coverts a objective Entity To a objectiveVo conversion
     * @param entity ObjectiveEntity
     * @return objectiveVo
     */
    public static ObjectiveVo objectiveEntityToVo(ObjectiveEntity entity, ObjectiveConverterConfig objectiveConverterConfig) {

        // setting VO object from entity object
        ObjectiveVo objectiveVo = new ObjectiveVo();

        // A null entity gives an empty ObjectiveVo, never null. When the entity is non-null,
        // objectiveConverterConfig must not be null, because the helpers call its getters without
        // checking it.
        if (entity != null) {
            setObjectiveDate(objectiveConverterConfig, entity, objectiveVo);
        }
        return objectiveVo;
    }

    /**
     * Coverts a Collection of objective Entity to a Collection of objectiveVo conversion.
     * @param entity Collection of ObjectiveEntity.
     * @return Collection of Objective
     */
    public static List<Objective> objEntiColleToObjeColle(List<ObjectiveEntity> entity, ObjectiveConverterConfig objectiveConverterConfig) {
        // A null list gives a new empty list. Null elements inside the list become empty
        // ObjectiveVo entries, because objectiveEntityToVo never returns null; for example [e1,
        // null] maps to [vo1, empty vo].
        if (entity == null) {
            return new ArrayList<>();
        } else {
            List<Objective> list = new ArrayList<>(entity.size());
            for (ObjectiveEntity objectiveEntity : entity) {
                list.add(objectiveEntityToVo(objectiveEntity, objectiveConverterConfig));
            }
            return list;
        }
    }

    /**
     * Copies the same fields as objectiveEntityToVo but returns null for a null entity, so a
     * caller can tell a missing objective from an empty one.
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
     * The entity id is written to srNo here and also to id in setObjectiveBasicFields, so both VO
     * fields carry the same value whenever the id is non-null.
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

    /**
     * The flags isDeleted and isArchived are copied only when non-null, so a null flag on the
     * entity leaves the VO's own value untouched instead of overwriting it.
     */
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
     * The sub-configs act only as on/off switches here. Their contents are not passed on, because
     * the cycle and unit converters take just the entity.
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
     * The owner is cut down to id, key and display name: the key goes into both the third and
     * fourth constructor arguments, and the second and fifth are null. The team gets only its id
     * and name.
     */
    private static void setObjectiveOwnerAndTeam(ObjectiveConverterConfig objectiveConverterConfig, ObjectiveEntity entity, ObjectiveVo objectiveVo) {
        if (objectiveConverterConfig.getOwnerConverterConfig() != null && entity.getOwner() != null) {
            UserEntity userEntity = entity.getOwner();
            objectiveVo.setOwner(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), null, userEntity.getDisplayName()));
        }

        if (objectiveConverterConfig.getTeamConverterConfig() != null && entity.getTeam() != null) {
            TeamVo teamVo = new TeamVo(entity.getTeam().getId(), entity.getTeam().getName());
            // The team config read again here is non-null, as guaranteed by the outer condition.
            // The label is added only when that config also has a label config and the team has a
            // label.
            if (objectiveConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null
                            && entity.getTeam().getLabel() != null) {
                LabelVo labelVo = new LabelVo(entity.getTeam().getLabel().getID(), entity.getTeam().getLabel().getName());
                teamVo.setLabel(labelVo);
            }
            objectiveVo.setTeam(teamVo);
        }
    }
}
