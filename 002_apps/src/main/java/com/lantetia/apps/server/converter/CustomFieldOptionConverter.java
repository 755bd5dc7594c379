/*
 * Converts custom-field option entities into value objects, singly or as lists, copying the
 * non-null scalars. When the config carries a custom-field config and the option has a parent
 * field, the parent is converted through CustomFieldConverter. That converter can in turn convert
 * the field's options again, and the chain ends where a nested config is null.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.CustomFieldOptionConverterConfig;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.server.persistence.entity.objective.CustomFieldOptionEntity;
import com.lantetia.apps.vo.objective.CustomFieldOptionVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;

public class CustomFieldOptionConverter {

    private CustomFieldOptionConverter() {

    }

    /**
     * Returns null for a null entity, and config must be non-null. The parent field's own options
     * are converted only if the nested field config itself holds an option config.
     */
    public static CustomFieldOptionVo customFieldOptionEntityToImpl(CustomFieldOptionEntity entity, CustomFieldOptionConverterConfig config) {
        CustomFieldOptionVo customFieldOptionVo = null;
        if (null == entity)
            return customFieldOptionVo;

        customFieldOptionVo = new CustomFieldOptionVo();
        Optional.ofNullable(entity.getId()).ifPresent(customFieldOptionVo::setId);
        Optional.ofNullable(entity.getName()).ifPresent(customFieldOptionVo::setName);
        if (config.getCustomFieldConverterConfig() != null && entity.getCustomField() != null) {
            customFieldOptionVo
                    .setCustomField(CustomFieldConverter.customFieldEntityToImpl(entity.getCustomField(), config.getCustomFieldConverterConfig()));
        }
        Optional.ofNullable(entity.getSeqNo()).ifPresent(customFieldOptionVo::setSeqNo);
        Optional.ofNullable(entity.getIsDeleted()).ifPresent(customFieldOptionVo::setIsDeleted);
        Optional.ofNullable(entity.getCreated()).ifPresent(customFieldOptionVo::setCreated);
        Optional.ofNullable(entity.getModifiedBy()).ifPresent(customFieldOptionVo::setModifiedBy);
        Optional.ofNullable(entity.getModified()).ifPresent(customFieldOptionVo::setModified);

        return customFieldOptionVo;
    }

    /**
     * Both list methods produce the same VO elements in input order and differ only in the
     * declared element type of the returned list. A null element yields a null entry, and a null
     * input list yields an empty list.
     */
    public static List<CustomFieldOption> toCustomFieldOptionImplCollection(List<CustomFieldOptionEntity> entity,
            CustomFieldOptionConverterConfig config) {

        List<CustomFieldOption> options = new ArrayList<CustomFieldOption>();
        CollectionUtils.collect(entity, input -> {
            CustomFieldOptionEntity mapping = (CustomFieldOptionEntity) input;
            return customFieldOptionEntityToImpl(mapping, config);
        }, options);
        return options;
    }

    /**
     * CustomFieldConverter uses this variant and sorts the returned list afterwards.
     */
    public static List<CustomFieldOptionVo> toCustomFieldOptionVoCollection(List<CustomFieldOptionEntity> entity, CustomFieldOptionConverterConfig config) {
        List<CustomFieldOptionVo> options = new ArrayList<CustomFieldOptionVo>();
        CollectionUtils.collect(entity, input -> {
            CustomFieldOptionEntity mapping = (CustomFieldOptionEntity) input;
            return customFieldOptionEntityToImpl(mapping, config);
        }, options);
        return options;
    }
}
