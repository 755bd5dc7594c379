package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ObjectiveGradeConverterConfig;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.vo.objective.ObjectiveGradeVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversion class from ObjectiveGradeEntity to ObjectiveGradeVo
 */
public class ObjectiveGradeConverter {

    /**
     * Private ObjectiveGradeConverter() constructor so that this utility class cannot be instantiated.
     */
    private ObjectiveGradeConverter() {}

    /**
     * Coverts a ObjectiveGradeEntity to a ObjectiveGradeVo.
     *
     * @param entity ObjectiveGradeEntity.
     * @param objectiveGradeConverterConfig This object contains the config of the ObjectiveGradeConverterConfig whether to do 
     *                                       the conversion of the associated entity or not.                       
     * @return objectiveGrade
     */
    public static ObjectiveGradeVo objectiveGradeEntityToVo(ObjectiveGradeEntity entity, ObjectiveGradeConverterConfig objectiveGradeConverterConfig) {

        // setting VO object from entity object
        ObjectiveGradeVo objectiveGradeVo = new ObjectiveGradeVo();

        // A null entity gives an empty VO, never null; scalar fields are copied only when
        // non-null.
        if (entity != null) {
            if (entity.getCreatedBy() != null) {
                objectiveGradeVo.setCreatedBy(entity.getCreatedBy());
            }
            if (entity.getCreated() != null) {
                objectiveGradeVo.setCreated(entity.getCreated());
            }
            if (entity.getModifiedBy() != null) {
                objectiveGradeVo.setModifiedBy(entity.getModifiedBy());
            }
            if (entity.getModified() != null) {
                objectiveGradeVo.setModified(entity.getModified());
            }
            if (entity.getId() != null) {
                objectiveGradeVo.setId(entity.getId());
            }
            if (entity.getOkrType() != null) {
                objectiveGradeVo.setOkrType(entity.getOkrType());
            }

            if (entity.getGrade() != null) {
                objectiveGradeVo.setGrade(entity.getGrade());
            }
            if (entity.getMessage() != null) {
                objectiveGradeVo.setMessage(entity.getMessage());
            }

            // Objective, key result and creator are converted only when their sub-config is
            // non-null; a null top-level config throws here.
            if (objectiveGradeConverterConfig.getObjectiveConverterConfig() != null && entity.getObjective() != null) {
                objectiveGradeVo.setObjective(ObjectiveConverter.objectiveEntityToVo(entity.getObjective(), objectiveGradeConverterConfig.getObjectiveConverterConfig()));
            }
            if (objectiveGradeConverterConfig.getKeyResultConverterConfig() != null && entity.getKeyResult() != null) {
                objectiveGradeVo.setKeyResult(KeyResultConverter.keyResultEntityToVo(entity.getKeyResult(), objectiveGradeConverterConfig.getKeyResultConverterConfig()));
            }
            // The creator is converted through UserConverter with its own config, unlike the slim
            // id-and-name user VOs built elsewhere.
            if (objectiveGradeConverterConfig.getCreatorConverterConfig() != null && entity.getCreator() != null) {
                objectiveGradeVo.setCreator(UserConverter.userEntityToVo(entity.getCreator(), objectiveGradeConverterConfig.getCreatorConverterConfig()));
            }

        }
        return objectiveGradeVo;
    }

    /**
     * Coverts a ObjectiveGradeEntity Collection to a ObjectiveGrade Collection.
     *
     * @param entity Collection ObjectiveGradeEntity.
     * @param objectiveGradeConverterConfig This object contains the config of the ObjectiveGradeConverterConfig whether to do 
     *                                       the conversion of the associated entity collection or not.                       
     * @return ObjectiveGrades Collection ObjectiveGradeVo.
     */
    public static List<ObjectiveGrade> objGradeEntiColleToObjeGradeColle(List<ObjectiveGradeEntity> entity, ObjectiveGradeConverterConfig objectiveGradeConverterConfig) {
        // A null list gives an empty list; the output keeps input size and order, with null
        // elements turned into empty VOs.
        if (entity == null) {
            return new ArrayList<>();
        } else {
            List<ObjectiveGrade> list = new ArrayList<>(entity.size());
            for (ObjectiveGradeEntity objectiveGradeEntity : entity) {
                list.add(objectiveGradeEntityToVo(objectiveGradeEntity, objectiveGradeConverterConfig));
            }
            return list;
        }
    }
}
