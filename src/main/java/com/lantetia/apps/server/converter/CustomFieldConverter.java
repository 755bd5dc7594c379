/*
 * Builds a custom-field value object from its entity, copying each non-null scalar field. When the
 * config asks for options, it also converts the option entities and sorts them by sequence number.
 * Option conversion goes through CustomFieldOptionConverter, which can call back into this class
 * for each option's parent field when its own config carries a custom-field config. How deep the
 * conversion nests is therefore decided by how the config objects nest.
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
	 * Returns null for a null entity. Otherwise config must be non-null, since it is read to
	 * decide whether options are converted.
	 */
	public static CustomFieldVo customFieldEntityToImpl(CustomFieldEntity entity, CustomFieldConverterConfig config) {

		CustomFieldVo customFieldVo = null;

		if (entity == null) {
			return customFieldVo;
		}
		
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
		
		if (config.getCustomFieldOptionConverterConfig() != null) {
			// Guava copies the entity's options into a new list, and the entity's options must be
			// non-null here because Guava rejects a null source.
			ArrayList<CustomFieldOptionEntity> optionsEntities = Lists.newArrayList(entity.getOptions());
			List<CustomFieldOptionVo> list = CustomFieldOptionConverter.toCustomFieldOptionVoCollection(optionsEntities, config.getCustomFieldOptionConverterConfig());
			// Sorts ascending by seqNo, since the difference is negative when o1 should come
			// first; for example, seqNos 3, 1, 2 end up as 1, 2, 3.
			Collections.sort(list, (o1, o2) -> o1.getSeqNo() - o2.getSeqNo());
			customFieldVo.setOptions(list);
		}

		return customFieldVo;
	}
	
	public static List<CustomField> toCustomFieldImplCollection(List<CustomFieldEntity> entity, CustomFieldConverterConfig config) {
		List<CustomField> customFields = new ArrayList<>();
		// A null element maps to a null entry, since the single-entity method returns null for it.
		CollectionUtils.collect(entity, input -> {
			CustomFieldEntity mapping = (CustomFieldEntity) input;
			return customFieldEntityToImpl(mapping, config);
		}, customFields);
		return customFields;
	}

}
