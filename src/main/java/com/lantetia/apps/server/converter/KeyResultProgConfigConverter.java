package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.KeyResultProgConfigConverterConfig;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultProgConfigEntity;
import com.lantetia.apps.vo.objective.KeyResultProgConfigVo;

/**
 * Conversion class from {@link KeyResultProgConfigEntity} to
 * {@link KeyResultProgConfigVo}
 *
 */
public class KeyResultProgConfigConverter {

    /**
     * Private KeyResultProgConfigConverter() constructor so that this
     * utility class cannot be instantiated.
     */
    private KeyResultProgConfigConverter() {}

    /**
     * Coverts a KeyResultProgConfigEntity to a KeyResultProgConfigVo.
     *
     * @param keyResultProgConfigEntity KeyResultProgConfigEntity.
     * @param keyResultProgConfigConverterConfig This object contains the config of the KeyResultProgConfigConverterConfig whether to do 
     *                                           the conversion of the associated entity or not.                       
     * @return keyResultProgConfigVo.
     */
    public static KeyResultProgConfigVo keyResultProgConfigEntityToVo(KeyResultProgConfigEntity keyResultProgConfigEntity, KeyResultProgConfigConverterConfig keyResultProgConfigConverterConfig) {

        // setting VO object from entity object
        KeyResultProgConfigVo keyResultProgConfigVo = new KeyResultProgConfigVo();

        // A null entity still yields an empty VO rather than null, so callers never get null back
        // from this method.
        if (keyResultProgConfigEntity != null) {
            // Each field is copied only when non-null, leaving the VO's own default in place for
            // missing values.
            if (keyResultProgConfigEntity.getCreatedBy() != null) {
                keyResultProgConfigVo.setCreatedBy(keyResultProgConfigEntity.getCreatedBy());
            }
            if (keyResultProgConfigEntity.getCreated() != null) {
                keyResultProgConfigVo.setCreated(keyResultProgConfigEntity.getCreated());
            }
            if (keyResultProgConfigEntity.getModifiedBy() != null) {
                keyResultProgConfigVo.setModifiedBy(keyResultProgConfigEntity.getModifiedBy());
            }
            if (keyResultProgConfigEntity.getModified() != null) {
                keyResultProgConfigVo.setModified(keyResultProgConfigEntity.getModified());
            }
            if (keyResultProgConfigEntity.getId() != null) {
                keyResultProgConfigVo.setId(keyResultProgConfigEntity.getId());
            }
            if (keyResultProgConfigEntity.getAggrFunction() != null) {
                keyResultProgConfigVo.setAggrFunction(keyResultProgConfigEntity.getAggrFunction());
            }
            if (keyResultProgConfigEntity.getField() != null) {
                keyResultProgConfigVo.setField(keyResultProgConfigEntity.getField());
            }
            if (keyResultProgConfigEntity.getJql() != null) {
                keyResultProgConfigVo.setJql(keyResultProgConfigEntity.getJql());
            }

            // The nested key result is converted only when the config asks for it; a null
            // sub-config stops the recursion here, so leaving it null keeps the result shallow.
            if (keyResultProgConfigConverterConfig.getKeyResultConverterConfig() != null && keyResultProgConfigEntity.getKeyResult() != null) {
                // The config is dereferenced without a null check, so a null config throws here
                // even when the entity has no key result.
                keyResultProgConfigVo.setKeyResult(KeyResultConverter.keyResultEntityToVo(keyResultProgConfigEntity.getKeyResult(),
                                keyResultProgConfigConverterConfig.getKeyResultConverterConfig()));
            }
        }
        return keyResultProgConfigVo;
    }

    /**
     * Coverts a KeyResultProgConfigEntity to a KeyResultProgConfig.
     *
     * @param keyResultProgConfigEntity KeyResultProgConfigEntity.
     * @param keyResultProgConfigConverterConfig This object contains the config of the KeyResultProgConfigConverterConfig whether to do 
     *                                           the conversion of the associated entity or not.                       
     * @return keyResultProgConfigVo, or null if the entity is null.
     */
    public static KeyResultProgConfig toKeyResultProgConfigImpl(KeyResultProgConfigEntity keyResultProgConfigEntity, KeyResultProgConfigConverterConfig keyResultProgConfigConverterConfig) {

        // Unlike the VO method, this returns null for a null entity instead of an empty object.
        KeyResultProgConfigVo keyResultProgConfigVo = null;
        if (keyResultProgConfigEntity != null) {
            // The VO is returned as a KeyResultProgConfig, so the VO type must keep implementing
            // that interface.
            keyResultProgConfigVo = KeyResultProgConfigConverter.keyResultProgConfigEntityToVo(keyResultProgConfigEntity,
                                keyResultProgConfigConverterConfig);
        }
        return keyResultProgConfigVo;
    }
}
