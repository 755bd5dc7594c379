/*
 * Converts OKR custom field entities into value objects. The single-entry method copies the id,
 * the typed value fields, the deletion flag and the audit fields only when they are non-null. It
 * converts the linked custom field, objective and key result through their own converters, each
 * only when the matching sub-config and related entity are both present. The list method runs it
 * over every element.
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
	 * Returns null for a null entity; otherwise the config must be non-null.
	 */
	public static OkrCustomFieldVo okrCustFieldToImpl(OkrCustomFieldEntity entity, OkrCustomFieldConverterConfig config) {
		OkrCustomFieldVo okrCustFieldVo = null;
		if (entity == null) {
			return okrCustFieldVo;
		}
		okrCustFieldVo = new OkrCustomFieldVo();
		Optional.ofNullable(entity.getId()).ifPresent(okrCustFieldVo::setId);
		if (config.getCustFieldConverterConfig() != null && entity.getCustomField() != null) {
			okrCustFieldVo.setCustomField(
					CustomFieldConverter.customFieldEntityToImpl(entity.getCustomField(), config.getCustFieldConverterConfig()));
		}
		if (config.getObjConverterConfig() != null && entity.getObjective() != null) {
			okrCustFieldVo.setObjective(ObjectiveConverter.toObjectiveImpl(entity.getObjective(), config.getObjConverterConfig()));
		}
		if (config.getKrConverterConfig() != null && entity.getKeyResult() != null) {
			okrCustFieldVo.setKeyResult(KeyResultConverter.keyResultEntityToVo(entity.getKeyResult(), config.getKrConverterConfig()));
		}
		// Each setter runs only for a non-null value, so absent values leave the VO's own defaults
		// untouched.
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

	public static List<OkrCustomField> toOkrCustFieldImplCollection(List<OkrCustomFieldEntity> entity,
			OkrCustomFieldConverterConfig config) {
		List<OkrCustomField> okrCustFields = new ArrayList<>();
		// The commons-collections collect call passes each element as Object, hence the cast.
		// Results are appended to okrCustFields, a null input list leaves it empty, and a null
		// element yields a null entry.
		CollectionUtils.collect(entity, input -> {
			OkrCustomFieldEntity mapping = (OkrCustomFieldEntity) input;
			return OkrCustomFieldConverter.okrCustFieldToImpl(mapping, config);
		}, okrCustFields);

		return okrCustFields;
	}
}
