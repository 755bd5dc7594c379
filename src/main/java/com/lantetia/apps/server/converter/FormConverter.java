package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.vo.FormVo;

import java.util.HashSet;
import java.util.Set;

/**
 * A utility class for converting between {@link FormEntity} and {@link FormVo} objects.
 */
public class FormConverter {


	/**
	 * Static-only utility; the private constructor keeps it from being instantiated.
	 */
	private FormConverter() { }


	/**
	 * Converts an entity to a value object with the related form template, workflow,
	 * modifying user and fields converted as selected by the config.
	 * <p>
	 * If the entity is not null and the field config is null (or the field conversion
	 * yields null), an empty field set is set on the value object.
	 * </p>
	 *
	 * @param entity A {@link FormEntity} to convert to a {@link FormVo}.  If null, a FormVo
	 * with null fields is returned.
	 * @param formConverterConfig A {@link FormConverterConfig} indicating which child objects to
	 * include in the conversion (if any).
	 * @return A {@link FormVo}, never null.

	 */
	public static FormVo formEntityToFormVO(final FormEntity entity,
			final FormConverterConfig formConverterConfig) {

		// Created before the null check so callers always get a non-null object, even for a null
		// entity.
		FormVo formVo = new FormVo();

		if (entity != null) {

			// Each value is copied only when non-null, so any default the value object sets for
			// itself survives a null on the entity.
			setAuditableData(entity, formVo);

			setIdName(entity, formVo);

			if (entity.getDescription() != null) {
				formVo.setDescription(entity.getDescription());
			}

			if (entity.getArchiveMessage() != null) {
				formVo.setArchiveMessage(entity.getArchiveMessage());
			}

			if (entity.getSettings() != null) {
				formVo.setSettings(entity.getSettings());
			}

			if (entity.getStatus() != null) {
				formVo.setStatus(entity.getStatus());
			}

			setIsDefaultAndDeleted(entity, formVo);

			// The config is dereferenced here without a null check, so a non-null entity with a
			// null config throws NullPointerException.
			setRelatedEntities(entity, formConverterConfig, formVo);
		}
		return formVo;
	}

	private static void setIdName(final FormEntity entity,
			FormVo formVo) {

		if (entity.getId() != null) {
			formVo.setId(entity.getId());
		}

		if (entity.getName() != null) {
			formVo.setName(entity.getName());
		}
	}

	private static void setAuditableData(final FormEntity entity,
			FormVo formVo) {
		if (entity.getCreatedBy() != null) {
			formVo.setCreatedBy(entity.getCreatedBy());
		}
		if (entity.getCreated() != null) {
			formVo.setCreated(entity.getCreated());
		}
		if (entity.getModifiedBy() != null) {
			formVo.setModifiedBy(entity.getModifiedBy());
		}
		if (entity.getModified() != null) {
			formVo.setModified(entity.getModified());
		}
	}

	/**
	 * Sets associated entities like form template, workflow, modifying user and fields.
	 * The form template, workflow and modifying user are converted only when they are not
	 * null and their config is not null.
	 * <p>
	 *   <b>Note:</b> the fields are always set: converted when the field config is not null,
	 *   otherwise an empty set.
	 *   </p>
	 * @param entity The {@link FormEntity} whose related entities are to be set.
	 * @param formConverterConfig {@link FormConverterConfig} indicates which related values to convert.
	 * @param formVo The {@link FormVo} to be updated.
	 */
	private static void setRelatedEntities(final FormEntity entity,
			final FormConverterConfig formConverterConfig, FormVo formVo) {

		// A related object is converted only when both the entity value and its sub-config are
		// non-null; a null sub-config leaves that property at its default.
		if (entity.getFormTemplate() != null && formConverterConfig.getFormTemplateConverterConfig() != null) {
			formVo.setFormTemplate(FormTemplateConverter.formTemplateEntiToFormTemplateVo
					(entity.getFormTemplate()));

		}

		if (entity.getWorkflow() != null && formConverterConfig.getWorkflowConverterConfig() != null) {
			formVo.setWorkflow(WorkflowConverter.workflowEntityToWorkflowVo(entity.getWorkflow()));
		}

		// The user sub-config is passed on to the user conversion, while the template and workflow
		// conversions take no config.
		if (entity.getModifiedByUser() != null && formConverterConfig.getModifiedByUserConverterConfig() != null) {
			formVo.setModifiedByUser(UserConverter.userEntityToVo(entity.getModifiedByUser(),
					formConverterConfig.getModifiedByUserConverterConfig()));
		}
		// Fields are always set for a non-null entity, so callers can iterate them without a null
		// check.
		if (formConverterConfig.getFieldConverterConfig() != null) {
			Set<? extends Field> set = FieldConverter.fieldEntityArrayToFieldSet(entity.getFields(),
					formConverterConfig.getFieldConverterConfig());

			// A null result from the field conversion is replaced by an empty set rather than
			// passed through.
			if (set != null) {
				formVo.setFields(set);
			} else {
				formVo.setFields(new HashSet<>());
			}

		} else {
			formVo.setFields(new HashSet<>());
		}

	}


	/////////////////////////////// Start of shortened versions of conversion ///////////////////////

	/**
	 * Shortened form of conversion where some related values are omitted.
	 * <p>
	 *   The omitted values are:
	 *   the modifying user and the workflow descriptor.
	 * </p>
	 * <p>
	 * If the entity is not null and the field config is null (or the field conversion
	 * yields null), an empty field set is set on the value object.
	 * </p>
	 *
	 * @param entity A {@link FormEntity} to convert to a {@link FormVo}.  If null, a FormVo
	 * with null fields is returned.
	 * @param formConverterConfig A {@link FormConverterConfig} indicating which child objects to
	 * include in the conversion (if any).
	 * @return A {@link FormVo}, never null.

	 */
	public static FormVo formEntityToFormVoShort(final FormEntity entity,
			final FormConverterConfig formConverterConfig) {
		// Same null handling as the full conversion: a null entity yields an empty value object.
		FormVo form = new FormVo();


		if (entity != null) {

			setAuditableData(entity, form);

			setIdName(entity, form);

			if (entity.getDescription() != null) {
				form.setDescription(entity.getDescription());
			}

			if (entity.getArchiveMessage() != null) {
				form.setArchiveMessage(entity.getArchiveMessage());
			}

			if (entity.getSettings() != null) {
				form.setSettings(entity.getSettings());
			}

			if (entity.getStatus() != null) {
				form.setStatus(entity.getStatus());
			}

			setIsDefaultAndDeleted(entity, form);

			// Unlike the full conversion, the modifying user is never set here.
			setFormTemplateWorkflowAndFields(entity, formConverterConfig, form);
		}

		return form;
	}

	/**
	 * A null config throws NullPointerException here, just as in the full conversion.
	 */
	private static void setFormTemplateWorkflowAndFields(final FormEntity entity,
			final FormConverterConfig formConverterConfig, FormVo form) {

		if (entity.getFormTemplate() != null && formConverterConfig.getFormTemplateConverterConfig() != null) {
			form.setFormTemplate(FormTemplateConverter.formTemplateEntiToFormTemplateVo
					(entity.getFormTemplate()));
		}

		if (entity.getWorkflow() != null && formConverterConfig.getWorkflowConverterConfig() != null) {
			// The short workflow conversion leaves out the descriptor.
			form.setWorkflow(WorkflowConverter.workflowEntityToWorkflowVoShort(entity.getWorkflow()));
		}
		// The field rules match the full conversion: a null config or a null result both give an
		// empty set.
		if (formConverterConfig.getFieldConverterConfig() != null) {
			Set<? extends Field> set = FieldConverter.fieldEntityArrayToFieldSet(entity.getFields(),
					formConverterConfig.getFieldConverterConfig());

			if (set != null) {
				form.setFields(set);
			} else {
				form.setFields(new HashSet<>());
			}

		} else {
			form.setFields(new HashSet<>());
		}
	}

	private static void setIsDefaultAndDeleted(final FormEntity entity, FormVo formVo) {
		if (entity.getIsDefault() != null) {
			formVo.setIsDefault(entity.getIsDefault());
		}

		if (entity.getDeleted() != null) {
			formVo.setDeleted(entity.getDeleted());
		}
	}
}
