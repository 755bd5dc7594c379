/*
 * Maps an ObjectiveCycleEntity onto a new ObjectiveCycleVo by copying each scalar field that is
 * non-null, and maps lists element by element through the same method. It takes no config and
 * converts no related objects, so there are no nested conversions to switch on or off.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversion class from ObjectiveCycleEntity to ObjectiveCycleVo
 */
public class ObjectiveCycleConverter {

    /**
     * Private ObjectiveCycleConverter() constructor so that this utility class
     * cannot be instantiated.
     */
    private ObjectiveCycleConverter() {}

    /**
     * Coverts a ObjectiveCycleEntity to a ObjectiveCycleVo.
     *
     * @param entity ObjectiveCycleEntity.
     * @return ObjectiveCycle
     */
    public static ObjectiveCycleVo objectiveCycleEntityToVo(ObjectiveCycleEntity entity) {

        // setting VO object from entity object
        ObjectiveCycleVo objectiveCycleVo = new ObjectiveCycleVo();
        // A null entity gives an empty ObjectiveCycleVo, never null, so the list method and other
        // callers always get an object back.
        if (entity != null) {
            // Each field is checked on its own, so a partly filled entity gives a partly filled
            // VO. For example, an entity with only id and title set yields a VO with just those
            // two copied, and every other field keeps the VO's initial value.
            if (entity.getCreatedBy() != null) {
                objectiveCycleVo.setCreatedBy(entity.getCreatedBy());
            }
            if (entity.getCreated() != null) {
                objectiveCycleVo.setCreated(entity.getCreated());
            }
            if (entity.getModifiedBy() != null) {
                objectiveCycleVo.setModifiedBy(entity.getModifiedBy());
            }
            if (entity.getModified() != null) {
                objectiveCycleVo.setModified(entity.getModified());
            }
            if (entity.getId() != null) {
                objectiveCycleVo.setId(entity.getId());
            }
            if (entity.getTitle() != null) {
                objectiveCycleVo.setTitle(entity.getTitle());
            }

            if (entity.getStatus() != null) {
                objectiveCycleVo.setStatus(entity.getStatus());
            }

            if (entity.getIsDeleted() != null) {
                objectiveCycleVo.setIsDeleted(entity.getIsDeleted());
            }

            if (entity.getDuration() != null) {
                objectiveCycleVo.setDuration(entity.getDuration());
            }

            if (entity.getGradingType() != null) {
                objectiveCycleVo.setGradingType(entity.getGradingType());
            }

            if (entity.getGradingSetting() != null) {
                objectiveCycleVo.setGradingSetting(entity.getGradingSetting());
            }

            if (entity.getStartDate() != null) {
                objectiveCycleVo.setStartDate(entity.getStartDate());
            }

            if (entity.getDueDate() != null) {
                objectiveCycleVo.setDueDate(entity.getDueDate());
            }

            if (entity.getMessage() != null) {
                objectiveCycleVo.setMessage(entity.getMessage());
            }
        }
        return objectiveCycleVo;
    }

    /**
     * Coverts a ObjectiveCycleEntity Collection to a ObjectiveCycleVo Collection.
     *
     * @param entity Collection ObjectiveCycleEntity.
     * @return ObjectiveCycle Collection ObjectiveCycleVo.
     */
    public static List<ObjectiveCycle> objCycleEntiColleToObjeVoColle(List<ObjectiveCycleEntity> entity) {
        // A null list gives a new empty list. Otherwise the result has the same size and order as
        // the input, and null elements turn into empty VOs; a three-element list holding one null
        // still maps to three VOs.
        if (entity == null) {
            return new ArrayList<>();
        } else {
            List<ObjectiveCycle> list = new ArrayList<>(entity.size());
            for (ObjectiveCycleEntity objectiveCycleEntity : entity) {
                list.add(objectiveCycleEntityToVo(objectiveCycleEntity));
            }
            return list;
        }
    }
}
