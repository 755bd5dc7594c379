/*
 * Turns custom-field option entities into value objects, one at a time or as a list, copying each
 * non-null field. The option's parent custom field is converted only when the config asks for it.
 * That parent conversion calls CustomFieldConverter, which may convert options again if its own
 * config carries an option config, so depth is set by the nested configs.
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
	 * Returns null for a null entity. For a non-null entity, config must be non-null because it is
	 * read to decide whether the parent field is converted.
	 */
	public static CustomFieldOptionVo customFieldOptionEntityToImpl(CustomFieldOptionEntity entity, CustomFieldOptionConverterConfig config) {

		CustomFieldOptionVo customFieldOptionVo = null;

		if (entity == null) {
			return customFieldOptionVo;
		}

		customFieldOptionVo = new CustomFieldOptionVo();
		Optional.ofNullable(entity.getId()).ifPresent(customFieldOptionVo::setId);
		Optional.ofNullable(entity.getName()).ifPresent(customFieldOptionVo::setName);
		// Both checks matter: with no parent config the parent stays unset, and a missing parent
		// is skipped rather than passed on.
		if (config.getCustomFieldConverterConfig() != null && entity.getCustomField() != null) {
			customFieldOptionVo.setCustomField(CustomFieldConverter.customFieldEntityToImpl(entity.getCustomField(), config.getCustomFieldConverterConfig()));
		}
		Optional.ofNullable(entity.getSeqNo()).ifPresent(customFieldOptionVo::setSeqNo);
		Optional.ofNullable(entity.getIsDeleted()).ifPresent(customFieldOptionVo::setIsDeleted);
		Optional.ofNullable(entity.getCreated()).ifPresent(customFieldOptionVo::setCreated);
		Optional.ofNullable(entity.getModifiedBy()).ifPresent(customFieldOptionVo::setModifiedBy);
		Optional.ofNullable(entity.getModified()).ifPresent(customFieldOptionVo::setModified);

		return customFieldOptionVo;
	}

	/**
	 * Same mapping as toCustomFieldOptionVoCollection below; the two differ only in the declared
	 * element type. Null elements become null entries.
	 */
	public static List<CustomFieldOption> toCustomFieldOptionImplCollection(List<CustomFieldOptionEntity> entity, CustomFieldOptionConverterConfig config) {
		List<CustomFieldOption> options = new ArrayList<>();
		CollectionUtils.collect(entity, input -> {
			CustomFieldOptionEntity mapping = (CustomFieldOptionEntity) input;
			return customFieldOptionEntityToImpl(mapping, config);
		}, options);
		return options;
	}

	public static List<CustomFieldOptionVo> toCustomFieldOptionVoCollection(List<CustomFieldOptionEntity> entity, CustomFieldOptionConverterConfig config) {
		List<CustomFieldOptionVo> options = new ArrayList<>();
		CollectionUtils.collect(entity, input -> {
			CustomFieldOptionEntity mapping = (CustomFieldOptionEntity) input;
			return customFieldOptionEntityToImpl(mapping, config);
		}, options);
		return options;
	}

}
