/*
 * Builds a key-result link value object from its entity. It copies the audit fields and the
 * deletion flag, and converts the source and linked key results through KeyResultConverter when
 * the matching config is set.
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
     * Returns an empty VO for a null entity. Each side of the link is converted only when both its
     * config and the entity's key result are non-null. A config with only one side set therefore
     * expands only that side, and each side uses its own nested key-result config.
     */
    public static KeyResultLinkVo keyResultLinkEntityToVo(KeyResultLinkEntity entity, KeyResultLinkConverterConfig keyResultLinkConverterConfig) {

        KeyResultLinkVo keyResultLinkVo = new KeyResultLinkVo();

        if (null == entity)
            return keyResultLinkVo;

        Optional.ofNullable(entity.getId()).ifPresent(keyResultLinkVo::setId);
        Optional.ofNullable(entity.getCreatedBy()).ifPresent(keyResultLinkVo::setCreatedBy);
        Optional.ofNullable(entity.getCreated()).ifPresent(keyResultLinkVo::setCreated);
        Optional.ofNullable(entity.getModifiedBy()).ifPresent(keyResultLinkVo::setModifiedBy);
        Optional.ofNullable(entity.getModified()).ifPresent(keyResultLinkVo::setModified);

        if (keyResultLinkConverterConfig.getSourceKeyResult() != null && entity.getSourceKeyResult() != null) {
            keyResultLinkVo.setSourceKeyResult(
                    KeyResultConverter.keyResultEntityToVo(entity.getSourceKeyResult(), keyResultLinkConverterConfig.getSourceKeyResult()));
        }

        if (keyResultLinkConverterConfig.getLinkKeyResult() != null && entity.getLinkKeyResult() != null) {
            keyResultLinkVo.setLinkKeyResult(KeyResultConverter.keyResultEntityToVo(entity.getLinkKeyResult(), keyResultLinkConverterConfig.getLinkKeyResult()));
        }

        Optional.ofNullable(entity.getIsDeleted()).ifPresent(keyResultLinkVo::setIsDeleted);

        return keyResultLinkVo;
    }
}
