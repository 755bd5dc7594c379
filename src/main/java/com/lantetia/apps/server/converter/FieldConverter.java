/*
 * Converts form field entities into FieldVo objects, singly, into a set, or into a list. The
 * single conversion copies audit, id, name, settings, type, sequence and section values when
 * present. It nests the owning form in short form when the config has a form sub-config. Both
 * array methods run each element through it but keep only fields whose isDeleted is exactly
 * Boolean.FALSE.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.server.persistence.entity.form.FieldEntity;
import com.lantetia.apps.vo.FieldVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FieldConverter {
	private FieldConverter() {
	}

	public static FieldVo fieldEntiToFieldVo(FieldEntity entity, FieldConverterConfig fieldConverterConfig) {
		FieldVo fieldVo = new FieldVo();

		if (entity != null) {
			if (entity.getCreatedBy() != null) {
				fieldVo.setCreatedBy(entity.getCreatedBy());
			}

			if (entity.getCreated() != null) {
				fieldVo.setCreated(entity.getCreated());
			}

			if (entity.getModifiedBy() != null) {
				fieldVo.setModifiedBy(entity.getModifiedBy());
			}

			if (entity.getModified() != null) {
				fieldVo.setModified(entity.getModified());
			}

			if (entity.getId() != null) {
				fieldVo.setId(entity.getId());
			}

			if (entity.getName() != null) {
				fieldVo.setName(entity.getName());
			}

			if (entity.getSettings() != null) {
				fieldVo.setSettings(entity.getSettings());
			}

			if (entity.getType() != null) {
				fieldVo.setType(entity.getType());
			}

			if (entity.getSequence() != null) {
				fieldVo.setSequence(entity.getSequence());
			}

			if (entity.getSection() != null) {
				fieldVo.setSection(entity.getSection());
			}

			if (entity.getForm() != null && fieldConverterConfig.getFormConverterConfig() != null) {
				fieldVo.setForm(FormConverter.formEntityToFormVoShort(entity.getForm(), fieldConverterConfig.getFormConverterConfig()));
			}

			// Copied without a null check; an entity with a null flag is later dropped by both
			// array methods.
			fieldVo.setIsDeleted(entity.getIsDeleted());
		}

		return fieldVo;

	}
	
	public static Set<FieldVo> fieldEntityArrayToFieldSet(FieldEntity[] entities, FieldConverterConfig fieldConverterConfig) {
		if (entities == null) {
			return new HashSet<FieldVo>();
		}

		// Presizes the set so every entity fits under the default 0.75 load factor without
		// rehashing, with 16 as a floor. For example, 30 entities give 30 / 0.75 + 1 = 41, while 5
		// give 6 + 1 = 7, which is raised to 16.
		Set<FieldVo> set = new HashSet<FieldVo>(Math.max((int) (entities.length / .75f) + 1, 16));
		for (FieldEntity fieldEntity : entities) {
			// A null isDeleted counts as not kept, and a null array element fails here on
			// getIsDeleted. Whether two converted fields merge into one depends on FieldVo's
			// equals and hashCode.
			if(Boolean.FALSE.equals(fieldEntity.getIsDeleted())) {
				set.add(FieldConverter.fieldEntiToFieldVo(fieldEntity, fieldConverterConfig));
			}
		}
		
		return set;
	}

	/**
	 * Uses the same filter as the set variant but keeps order and duplicates. The list is sized to
	 * the whole array, so deleted entries only leave spare capacity.
	 */
	public static List<Field> fieldEntiCollToFieldVo(FieldEntity[] enity, FieldConverterConfig fieldConverterConfig) {
		if (enity == null) {
			return new ArrayList<Field>();
		}

		List<Field> list = new ArrayList<Field>(enity.length);
		for (FieldEntity fieldEntity : enity) {
			if(Boolean.FALSE.equals(fieldEntity.getIsDeleted())) {
				list.add(FieldConverter.fieldEntiToFieldVo(fieldEntity, fieldConverterConfig));
			}
		}

		return list;
	}

}
