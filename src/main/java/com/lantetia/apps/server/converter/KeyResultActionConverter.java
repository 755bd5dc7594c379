/*
 * Converts key-result action entities into value objects, copying each non-null field. When the
 * config provides the matching sub-config, it also converts the linked key result through
 * KeyResultConverter and the owner through UserConverter. The two list methods treat null elements
 * differently: one calls keyResultActionEntityToVo directly, and the other goes through
 * toKeyResultActionImpl, which keeps nulls as null. Because these value objects are added to lists
 * of KeyResultAction, KeyResultActionVo is a KeyResultAction.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.vo.objective.KeyResultActionVo;

import java.util.ArrayList;
import java.util.List;

public class KeyResultActionConverter {
	private KeyResultActionConverter() {

	}

	/**
	 * A null entity gives an empty value object, not null. For a non-null entity the config must
	 * be non-null, as its sub-configs are read below.
	 */
	public static KeyResultActionVo keyResultActionEntityToVo(KeyResultActionEntity keyResultActionEntity,
			KeyResultActionConverterConfig keyResultActionConverterConfig) {

		KeyResultActionVo keyResultActionVo = new KeyResultActionVo();

		if (keyResultActionEntity != null) {
			if (keyResultActionEntity.getCreatedBy() != null) {
				keyResultActionVo.setCreatedBy(keyResultActionEntity.getCreatedBy());
			}

			if (keyResultActionEntity.getCreated() != null) {
				keyResultActionVo.setCreated(keyResultActionEntity.getCreated());
			}

			if (keyResultActionEntity.getModifiedBy() != null) {
				keyResultActionVo.setModifiedBy(keyResultActionEntity.getModifiedBy());
			}

			if (keyResultActionEntity.getModified() != null) {
				keyResultActionVo.setModified(keyResultActionEntity.getModified());
			}

			if (keyResultActionEntity.getId() != null) {
				keyResultActionVo.setId(keyResultActionEntity.getId());
			}

			// The nested key result is converted only when both a key-result config and a key
			// result are present; otherwise the field stays unset.
			if (keyResultActionConverterConfig.getKeyResultConverterConfig() != null
					&& keyResultActionEntity.getKeyResult() != null) {
				keyResultActionVo.setKeyResult(KeyResultConverter.keyResultEntityToVo(
						keyResultActionEntity.getKeyResult(), keyResultActionConverterConfig.getKeyResultConverterConfig()));
			}

			if (keyResultActionEntity.getTitle() != null) {
				keyResultActionVo.setTitle(keyResultActionEntity.getTitle());
			}

			if (keyResultActionEntity.getIsDeleted() != null) {
				keyResultActionVo.setIsDeleted(keyResultActionEntity.getIsDeleted());
			}

			if (keyResultActionEntity.getDueDate() != null) {
				keyResultActionVo.setDueDate(keyResultActionEntity.getDueDate());
			}

			if (keyResultActionEntity.getIssueDetails() != null) {
				keyResultActionVo.setIssueDetails(keyResultActionEntity.getIssueDetails());
			}

			if (keyResultActionEntity.getIssueId() != null) {
				keyResultActionVo.setIssueId(keyResultActionEntity.getIssueId());
			}

			if (keyResultActionEntity.getType() != null) {
				keyResultActionVo.setType(keyResultActionEntity.getType());
			}

			if (keyResultActionEntity.getProgress() != null) {
				keyResultActionVo.setProgress(keyResultActionEntity.getProgress());
			}
			// The same rule applies to the owner: it needs both an owner config and an owner.
			if (keyResultActionConverterConfig.getOwnerConverterConfig() != null && keyResultActionEntity.getOwner() != null) {
				keyResultActionVo.setOwner(UserConverter.userEntityToVo(keyResultActionEntity.getOwner(), keyResultActionConverterConfig.getOwnerConverterConfig()));
			}

		}
		return keyResultActionVo;

	}

	/**
	 * A null list gives an empty list. A null element becomes an empty value object, so the result
	 * always matches the input size; for example, [a, null] maps to two objects.
	 */
	public static List<KeyResultAction> krActionEntiColleTokrActionColle(List<KeyResultActionEntity> entities,
			KeyResultActionConverterConfig keyResultActionConverterConfig) {
		if (entities == null) {
			return new ArrayList<>();
		}

		List<KeyResultAction> list = new ArrayList<>(entities.size());
		for (KeyResultActionEntity keyResultActionEntity : entities) {
			list.add(keyResultActionEntityToVo(keyResultActionEntity, keyResultActionConverterConfig));
		}

		return list;
	}

	/**
	 * A null list also gives an empty list, but a null element stays null here; for example, [a,
	 * null] maps to [converted a, null].
	 */
	public static List<KeyResultAction> toKeyResultActionImplCollection(List<KeyResultActionEntity> entities,
			KeyResultActionConverterConfig keyResultActionConverterConfig) {

		List<KeyResultAction> kra = new ArrayList<KeyResultAction>();
		if (entities != null) {
			for (KeyResultActionEntity keyResultActionEntity : entities) {
				KeyResultAction keyResultAction = toKeyResultActionImpl(keyResultActionEntity,
						keyResultActionConverterConfig);
				kra.add(keyResultAction);
			}
		}
		return kra;
	}

	/**
	 * Unlike keyResultActionEntityToVo, this returns null for a null entity.
	 */
	public static KeyResultAction toKeyResultActionImpl(KeyResultActionEntity keyResultActionEntity,
			KeyResultActionConverterConfig keyResultActionConverterConfig) {

		KeyResultActionVo keyResultAction = null;
		if (keyResultActionEntity != null) {
			keyResultAction = keyResultActionEntityToVo(keyResultActionEntity, keyResultActionConverterConfig);
		}

		return keyResultAction;
	}

}
