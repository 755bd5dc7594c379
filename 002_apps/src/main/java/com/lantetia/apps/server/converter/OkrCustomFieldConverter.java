/*
 * Converts an OKR custom-field value entity into its VO, copying its typed value slots (datetime,
 * long, string, double) and audit fields. When the matching config is set, it expands the
 * referenced custom field, objective and key result through their converters. A list method
 * applies the same mapping element by element.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.OkrCustomFieldConverterConfig;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.server.persistence.entity.objective.OkrCustomFieldEntity;
import com.lantetia.apps.vo.objective.OkrCustomFieldVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;

public class OkrCustomFieldConverter {

    private OkrCustomFieldConverter() {

    }

    /**
     * Returns null for a null entity, and config must be non-null. Each of the four value slots is
     * copied independently when non-null, and a null slot leaves the VO default in place.
     */
    public static OkrCustomFieldVo okrCustFieldToImpl(OkrCustomFieldEntity entity, OkrCustomFieldConverterConfig config) {
        OkrCustomFieldVo okrCustFieldVo = null;
        if (null == entity)
            return okrCustFieldVo;

        okrCustFieldVo = new OkrCustomFieldVo();
        Optional.ofNullable(entity.getId()).ifPresent(okrCustFieldVo::setId);
        if (config.getCustFieldConverterConfig() != null && entity.getCustomField() != null) {
            okrCustFieldVo.setCustomField(CustomFieldConverter.customFieldEntityToImpl(entity.getCustomField(), config.getCustFieldConverterConfig()));
        }
        if (config.getObjConverterConfig() != null && entity.getObjective() != null) {
            // The objective config passed on also decides whether the objective's owner, team,
            // cycle and unit are expanded.
            okrCustFieldVo.setObjective(ObjectiveConverter.toObjectiveImpl(entity.getObjective(), config.getObjConverterConfig()));
        }
        if (config.getKrConverterConfig() != null && entity.getKeyResult() != null) {
            // keyResultEntityToVo applies the nested key-result config, which may expand that key
            // result's own objective and owner.
            okrCustFieldVo.setKeyResult(KeyResultConverter.keyResultEntityToVo(entity.getKeyResult(), config.getKrConverterConfig()));
        }
        Optional.ofNullable(entity.getDatetimeValue()).ifPresent(okrCustFieldVo::setDatetimeValue);
        Optional.ofNullable(entity.getLongValue()).ifPresent(okrCustFieldVo::setLongValue);
        Optional.ofNullable(entity.getStringValue()).ifPresent(okrCustFieldVo::setStringValue);
        Optional.ofNullable(entity.getDoubleValue()).ifPresent(okrCustFieldVo::setDoubleValue);
        Optional.ofNullable(entity.getIsDeleted()).ifPresent(okrCustFieldVo::setIsDeleted);
        Optional.ofNullable(entity.getCreatedBy()).ifPresent(okrCustFieldVo::setCreatedBy);
        Optional.ofNullable(entity.getCreated()).ifPresent(okrCustFieldVo::setCreated);
        Optional.ofNullable(entity.getModifiedBy()).ifPresent(okrCustFieldVo::setModifiedBy);
        Optional.ofNullable(entity.getModified()).ifPresent(okrCustFieldVo::setModified);

        return okrCustFieldVo;
    }

    /**
     * Maps in input order. Null elements become null entries, and a null input list yields an
     * empty list.
     */
    public static List<OkrCustomField> toOkrCustFieldImplCollection(List<OkrCustomFieldEntity> entity, OkrCustomFieldConverterConfig config) {
        List<OkrCustomField> okrCustFields = new ArrayList<OkrCustomField>();
        CollectionUtils.collect(entity, input -> {
            OkrCustomFieldEntity mapping = (OkrCustomFieldEntity) input;
            return okrCustFieldToImpl(mapping, config);
        }, okrCustFields);
        return okrCustFields;
    }

}
