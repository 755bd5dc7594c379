/*
 * Copies a key-result entity into a value object and converts lists of them, copying each non-null
 * field. When the config supplies the sub-config, it converts the parent objective through
 * ObjectiveConverter and the owner through UserConverter. The action and link converters call
 * keyResultEntityToVo for their nested key results. The list path goes through toKeyResultImpl, so
 * null elements stay null, while keyResultEntityToVo itself never returns null.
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
	 * A null entity gives an empty value object. For a non-null entity the config must be
	 * non-null, since its sub-configs are read.
	 */
	public static KeyResultVo keyResultEntityToVo(KeyResultEntity entity, KeyResultConverterConfig keyResultConverterConfig) {
		KeyResultVo keyResultVo = new KeyResultVo();

		if (entity == null) {
			return keyResultVo;
		}

		// The entity id is written to both srNo and id.
		Optional.ofNullable(entity.getId()).ifPresent(keyResultVo::setSrNo);
		Optional.ofNullable(entity.getCreatedBy()).ifPresent(keyResultVo::setCreatedBy);
		Optional.ofNullable(entity.getCreated()).ifPresent(keyResultVo::setCreated);
		Optional.ofNullable(entity.getModifiedBy()).ifPresent(keyResultVo::setModifiedBy);
		Optional.ofNullable(entity.getModified()).ifPresent(keyResultVo::setModified);
		Optional.ofNullable(entity.getId()).ifPresent(keyResultVo::setId);

		// The objective is converted only when an objective config and an objective are both
		// present, so a null config stops the nesting at this level.
		if (keyResultConverterConfig.getObjectiveConverterConfig() != null && entity.getObjective() != null) {
			keyResultVo.setObjective(
					ObjectiveConverter.objectiveEntityToVo(entity.getObjective(), keyResultConverterConfig.getObjectiveConverterConfig()));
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
		// The owner likewise needs both an owner config and an owner; otherwise it stays unset.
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
	 * Returns null for a null entity, unlike keyResultEntityToVo. The result is a KeyResultVo,
	 * which this return type shows is a KeyResult.
	 */
	public static KeyResult toKeyResultImpl(KeyResultEntity entity, KeyResultConverterConfig keyResultConverterConfig) {
		KeyResultVo kr = null;
		if (entity != null) {
			kr = keyResultEntityToVo(entity, keyResultConverterConfig);
		}
		return kr;
	}

	public static List<KeyResult> toKeyResultImplCollection(List<KeyResultEntity> entity, KeyResultConverterConfig keyResultConverterConfig) {
		List<KeyResult> transformed = new ArrayList<>();
		// Each element goes through toKeyResultImpl in input order, so [a, null] maps to
		// [converted a, null]. A null input list leaves the result empty.
		CollectionUtils.collect(entity, input -> {
			KeyResultEntity mapping = (KeyResultEntity) input;
			return toKeyResultImpl(mapping, keyResultConverterConfig);
		}, transformed);
		return transformed;
	}
}
