/*
 * Builds a key-result link value object from its entity, copying the non-null id, creator,
 * modification and deleted fields. It converts the source and linked key results through
 * KeyResultConverter, each with its own config.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.KeyResultLinkConverterConfig;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultLinkEntity;
import com.lantetia.apps.vo.objective.KeyResultLinkVo;

import java.util.Optional;

public class KeyResultLinkConverter {

	private KeyResultLinkConverter() {
	}

	/**
	 * A null entity gives an empty value object; otherwise the config must be non-null.
	 */
	public static KeyResultLinkVo keyResultLinkEntityToVo(KeyResultLinkEntity entity, KeyResultLinkConverterConfig keyResultLinkConverterConfig) {
		KeyResultLinkVo keyResultLinkVo = new KeyResultLinkVo();

		if (entity == null) {
			return keyResultLinkVo;
		}
		Optional.ofNullable(entity.getId()).ifPresent(keyResultLinkVo::setId);
		Optional.ofNullable(entity.getCreatedBy()).ifPresent(keyResultLinkVo::setCreatedBy);
		Optional.ofNullable(entity.getCreated()).ifPresent(keyResultLinkVo::setCreated);
		Optional.ofNullable(entity.getModifiedBy()).ifPresent(keyResultLinkVo::setModifiedBy);
		Optional.ofNullable(entity.getModified()).ifPresent(keyResultLinkVo::setModified);
		
		// Each side is converted only when its config and its key result are both present. A
		// config can therefore expand the source while leaving the linked side unset.
		if (keyResultLinkConverterConfig.getSourceKeyResult() != null && entity.getSourceKeyResult() != null) {
			keyResultLinkVo
					.setSourceKeyResult(KeyResultConverter.keyResultEntityToVo(entity.getSourceKeyResult(), keyResultLinkConverterConfig.getSourceKeyResult()));
		}
		if (keyResultLinkConverterConfig.getLinkKeyResult() != null && entity.getLinkKeyResult() != null) {
			keyResultLinkVo.setLinkKeyResult(KeyResultConverter.keyResultEntityToVo(entity.getLinkKeyResult(), keyResultLinkConverterConfig.getLinkKeyResult()));
		}
		Optional.ofNullable(entity.getIsDeleted()).ifPresent(keyResultLinkVo::setIsDeleted);

		return keyResultLinkVo;
	}
}
