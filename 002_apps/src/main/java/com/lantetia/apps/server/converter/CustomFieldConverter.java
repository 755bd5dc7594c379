/*
 * Turns persisted custom-field entities into value objects, one at a time or as a list. It copies
 * each non-null scalar, and when the config carries an option config it converts the field's
 * options through CustomFieldOptionConverter and sorts them by sequence number. The option
 * converter can call back into this class for each option's parent field, so only the nesting of
 * non-null configs decides how deep the conversion goes. All methods are static and the class
 * cannot be instantiated.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.server.persistence.entity.objective.CustomFieldEntity;
import com.lantetia.apps.server.persistence.entity.objective.CustomFieldOptionEntity;
import com.lantetia.apps.vo.objective.CustomFieldOptionVo;
import com.lantetia.apps.vo.objective.CustomFieldVo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;

public class CustomFieldConverter {

    private CustomFieldConverter() {

    }

    /**
     * Returns null for a null entity. Config must be non-null because it is read unconditionally.
     * A null entity value leaves the matching VO property at its default instead of overwriting
     * it.
     */
    public static CustomFieldVo customFieldEntityToImpl(CustomFieldEntity entity, CustomFieldConverterConfig config) {
        CustomFieldVo customFieldVo = null;
        if (null == entity)
            return customFieldVo;
        customFieldVo = new CustomFieldVo();
        Optional.ofNullable(entity.getId()).ifPresent(customFieldVo::setId);
        Optional.ofNullable(entity.getName()).ifPresent(customFieldVo::setName);
        Optional.ofNullable(entity.getDescription()).ifPresent(customFieldVo::setDescription);
        Optional.ofNullable(entity.getIsActive()).ifPresent(customFieldVo::setIsActive);
        Optional.ofNullable(entity.getSeqNo()).ifPresent(customFieldVo::setSeqNo);
        Optional.ofNullable(entity.getType()).ifPresent(customFieldVo::setType);
        Optional.ofNullable(entity.getApplicableTo()).ifPresent(customFieldVo::setApplicableTo);
        Optional.ofNullable(entity.getShowOn()).ifPresent(customFieldVo::setShowOn);
        Optional.ofNullable(entity.getIsDeleted()).ifPresent(customFieldVo::setIsDeleted);
        Optional.ofNullable(entity.getCreatedBy()).ifPresent(customFieldVo::setCreatedBy);
        Optional.ofNullable(entity.getCreated()).ifPresent(customFieldVo::setCreated);
        Optional.ofNullable(entity.getModifiedBy()).ifPresent(customFieldVo::setModifiedBy);
        Optional.ofNullable(entity.getModified()).ifPresent(customFieldVo::setModified);
        // Options are converted only when an option config is supplied; otherwise setOptions is
        // never called here.
        if (config.getCustomFieldOptionConverterConfig() != null) {
            ArrayList<CustomFieldOptionEntity> optionsEntities = Lists.newArrayList(entity.getOptions());
            List<CustomFieldOptionVo> list = CustomFieldOptionConverter
                    .toCustomFieldOptionVoCollection(optionsEntities, config.getCustomFieldOptionConverterConfig());
            // Orders options ascending by seqNo, so seqNo values 3, 1, 2 come out as 1, 2, 3,
            // using the difference of the two seqNo values as the comparison result.
            Collections.sort(list, (o1, o2) -> o1.getSeqNo() - o2.getSeqNo());
            customFieldVo.setOptions(list);
        }

        return customFieldVo;
    }

    /**
     * Maps each entity in order with customFieldEntityToImpl, so a null element produces a null
     * entry. CollectionUtils.collect adds nothing for a null input list, which gives an empty
     * result.
     */
    public static List<CustomField> toCustomFieldImplCollection(List<CustomFieldEntity> entity, CustomFieldConverterConfig config) {
        List<CustomField> customFields = new ArrayList<CustomField>();
        CollectionUtils.collect(entity, input -> {
            CustomFieldEntity mapping = (CustomFieldEntity) input;
            return customFieldEntityToImpl(mapping, config);
        }, customFields);
        return customFields;
    }

}
