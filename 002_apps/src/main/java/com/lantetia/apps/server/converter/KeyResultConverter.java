/*
 * Builds key-result value objects from persisted key-result entities, copying each non-null
 * scalar. When the matching sub-config is present, it converts the linked objective through
 * ObjectiveConverter and the owner through UserConverter. Config objects act as switches: a null
 * sub-config skips that association, which is how callers such as the link converter limit how
 * much of the graph is expanded. The single-entity and list paths treat null input differently:
 * keyResultEntityToVo yields an empty VO, while toKeyResultImpl yields null, and the list method
 * inherits that behaviour.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.vo.objective.KeyResultVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;

public class KeyResultConverter {

    private KeyResultConverter() {

    }

    /**
     * Always returns a VO, empty when the entity is null, so callers cannot use null to detect a
     * missing key result here. keyResultConverterConfig must be non-null whenever entity is
     * non-null.
     */
    public static KeyResultVo keyResultEntityToVo(KeyResultEntity entity, KeyResultConverterConfig keyResultConverterConfig) {
        KeyResultVo keyResultVo = new KeyResultVo();

        if (null == entity)
            return keyResultVo;

        // The entity id fills both srNo here and id a few lines below.
        Optional.ofNullable(entity.getId()).ifPresent(keyResultVo::setSrNo);
        Optional.ofNullable(entity.getCreatedBy()).ifPresent(keyResultVo::setCreatedBy);
        Optional.ofNullable(entity.getCreated()).ifPresent(keyResultVo::setCreated);
        Optional.ofNullable(entity.getModifiedBy()).ifPresent(keyResultVo::setModifiedBy);
        Optional.ofNullable(entity.getModified()).ifPresent(keyResultVo::setModified);
        Optional.ofNullable(entity.getId()).ifPresent(keyResultVo::setId);

        // The objective is converted only when both an objective config and a linked objective
        // exist. The objective converter's own config then decides whether the objective's owner,
        // team, cycle and unit are expanded.
        if (keyResultConverterConfig.getObjectiveConverterConfig() != null && entity.getObjective() != null) {
            keyResultVo.setObjective(ObjectiveConverter.objectiveEntityToVo(entity.getObjective(), keyResultConverterConfig.getObjectiveConverterConfig()));
        }

        Optional.ofNullable(entity.getTitle()).ifPresent(keyResultVo::setTitle);
        Optional.ofNullable(entity.getDescription()).ifPresent(keyResultVo::setDescription);
        Optional.ofNullable(entity.getIndexNumber()).ifPresent(keyResultVo::setIndexNumber);
        Optional.ofNullable(entity.getIsDeleted()).ifPresent(keyResultVo::setIsDeleted);
        Optional.ofNullable(entity.getStartDate()).ifPresent(keyResultVo::setStartDate);
        Optional.ofNullable(entity.getDueDate()).ifPresent(keyResultVo::setDueDate);
        Optional.ofNullable(entity.getType()).ifPresent(keyResultVo::setType);
        Optional.ofNullable(entity.getCurrentValue()).ifPresent(keyResultVo::setCurrentValue);
        Optional.ofNullable(entity.getOriginalValue()).ifPresent(keyResultVo::setOriginalValue);
        Optional.ofNullable(entity.getTargetValue()).ifPresent(keyResultVo::setTargetValue);
        Optional.ofNullable(entity.getIssueDetails()).ifPresent(keyResultVo::setIssueDetails);
        Optional.ofNullable(entity.getIssueId()).ifPresent(keyResultVo::setIssueId);
        Optional.ofNullable(entity.getWeightage()).ifPresent(keyResultVo::setWeightage);
        Optional.ofNullable(entity.getPunchInTime()).ifPresent(keyResultVo::setPunchInTime);
        Optional.ofNullable(entity.getReminderDate()).ifPresent(keyResultVo::setReminderDate);
        Optional.ofNullable(entity.getReminderFrequency()).ifPresent(keyResultVo::setReminderFrequency);

        // The owner is gated the same way and delegates to UserConverter with the owner config.
        if (keyResultConverterConfig.getOwnerConverterConfig() != null && entity.getOwner() != null) {
            keyResultVo.setOwner(UserConverter.userEntityToVo(entity.getOwner(), keyResultConverterConfig.getOwnerConverterConfig()));
        }

        Optional.ofNullable(entity.getConfStatus()).ifPresent(keyResultVo::setConfStatus);
        Optional.ofNullable(entity.getConfScore()).ifPresent(keyResultVo::setConfScore);
        Optional.ofNullable(entity.getProgressCalFormula()).ifPresent(keyResultVo::setProgressCalFormula);
        Optional.ofNullable(entity.getProgressCalMode()).ifPresent(keyResultVo::setProgressCalMode);
        Optional.ofNullable(entity.getOkrConcat()).ifPresent(keyResultVo::setOkrConcat);
        Optional.ofNullable(entity.getProgress()).ifPresent(keyResultVo::setProgress);
        Optional.ofNullable(entity.getBehavior()).ifPresent(keyResultVo::setBehavior);
        Optional.ofNullable(entity.getMinTargetValue()).ifPresent(keyResultVo::setMinTargetValue);
        Optional.ofNullable(keyResultVo.getTargetRange()).ifPresent(keyResultVo::setTargetRange);

        return keyResultVo;
    }

    /**
     * Unlike keyResultEntityToVo, returns null for a null entity instead of an empty VO.
     */
    public static KeyResult toKeyResultImpl(KeyResultEntity entity, KeyResultConverterConfig keyResultConverterConfig) {

        KeyResultVo kr = null;
        if (entity != null) {
            kr = keyResultEntityToVo(entity, keyResultConverterConfig);
        }

        return kr;

    }

    /**
     * Converts each element through toKeyResultImpl in input order, so null elements become null
     * entries. A null input list leaves the result empty.
     */
    public static List<KeyResult> toKeyResultImplCollection(List<KeyResultEntity> entity, KeyResultConverterConfig keyResultConverterConfig) {
        List<KeyResult> transformed = new ArrayList<>();
        CollectionUtils.collect(entity, input -> {
            KeyResultEntity mapping = (KeyResultEntity) input;
            return toKeyResultImpl(mapping, keyResultConverterConfig);
        }, transformed);

        return transformed;
    }
}
