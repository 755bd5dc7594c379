package com.lantetia.apps.server.converter;

import com.lantetia.apps.server.persistence.entity.form.FormTemplateEntity;
import com.lantetia.apps.vo.FormTemplateVo;

/**
 * Handles conversions between {@link FormTemplateEntity} and {@link FormTemplateVo}
 * objects.
 *
 */
public class FormTemplateConverter {

	// Private constructor preventing instantiation
	private FormTemplateConverter() {

	}


	/**
	 * Converts a {@link FormTemplateEntity} entity to a {@link FormTemplateVo} value object.
	 *
	 * @param entity The {@link FormTemplateEntity} to be converted to a {@link FormTemplateVo} object.
	 * If null, the resultant {@link FormTemplateVo} will be returned with null fields.
	 * @return The {@link FormTemplateVo} object, never null.
	 */
	public static FormTemplateVo formTemplateEntiToFormTemplateVo(final FormTemplateEntity entity) {

		// Created up front so the method never returns null.
		FormTemplateVo formTemplateVo = new FormTemplateVo();

		if (entity != null) {
			if (entity.getSettings() != null) {
				// The entity's settings go into the value object's setting text property, under a
				// different name.
				formTemplateVo.setSettingText(entity.getSettings());
			}

			if (entity.getCreatedBy() != null) {
				formTemplateVo.setCreatedBy(entity.getCreatedBy());
			}

			if (entity.getCreated() != null) {
				formTemplateVo.setCreated(entity.getCreated());
			}

			if (entity.getModifiedBy() != null) {
				formTemplateVo.setModifiedBy(entity.getModifiedBy());
			}

			if (entity.getModified() != null) {
				formTemplateVo.setModified(entity.getModified());
			}

			// Every property is copied only when non-null; a null entity leaves all defaults in
			// place.
			if (entity.getId() != null) {
				formTemplateVo.setId(entity.getId());
			}

			if (entity.getInternalName() != null) {
				formTemplateVo.setInternalName(entity.getInternalName());
			}

			if (entity.getResponderType() != null) {
				formTemplateVo.setResponderType(entity.getResponderType());
			}

			if (entity.getTemplateType() != null) {
				formTemplateVo.setTemplateType(entity.getTemplateType());
			}
		}

		return formTemplateVo;
	}
}
