/*
 * Converts persistence entities for forms, templates, fields, distributions, reminders,
 * distribution users, responses, answers, scores and shares into their value-object counterparts,
 * returned under the domain interface types. Every public method returns null for null input and
 * otherwise delegates to the singleton FormMapper.INSTANCE. Single-object conversions of forms,
 * distributions and distribution users then strip deleted fields from the resulting form through
 * removeDeletedFields. Collection conversions return the mapper's list without that filtering.
 */
package com.lantetia.apps.server.persistence.dao;

import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionReminder;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserObjectives;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.persistence.entity.response.GroupScore;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.persistence.entity.response.SectionScore;
import com.lantetia.apps.server.mapper.FormMapper;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionReminderEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserObjectivesEntity;
import com.lantetia.apps.server.persistence.entity.form.FieldEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.server.persistence.entity.form.FormTemplateEntity;
import com.lantetia.apps.server.persistence.entity.response.GroupScoreEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseAnswerEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseShareEntity;
import com.lantetia.apps.server.persistence.entity.response.SectionScoreEntity;
import com.lantetia.apps.vo.DistributionReminderVo;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.FieldVo;
import com.lantetia.apps.vo.FormTemplateVo;
import com.lantetia.apps.vo.FormVo;
import com.lantetia.apps.vo.GroupScoreVo;
import com.lantetia.apps.vo.ResponseAnswerVo;
import com.lantetia.apps.vo.ResponseShareVo;
import com.lantetia.apps.vo.ResponseVo;
import com.lantetia.apps.vo.SectionScoreVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless holder of static conversions; it keeps no fields, so calls share no state and need no
 * particular order.
 */
public class FormTransformUtils {

	/**
	 * Returns the mapper's FormTemplateVo typed as the FormTemplate interface; a null entity skips
	 * the mapper and yields null.
	 */
	public static FormTemplate toFormTemplateImpl(FormTemplateEntity entity) {
		FormTemplateVo ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.formTemplateEntiToFormTemplateVo(entity);
		}
		return ft;

	}

	/**
	 * A null list yields null, not an empty list, so callers must null-check the result; an empty
	 * list is passed to the mapper as is.
	 */
	public static List<FormTemplate> toFormTemplateImplCollection(
			ArrayList<FormTemplateEntity> entities) {

		List<FormTemplate> ft = null;
		if (entities != null) {
			ft = FormMapper.INSTANCE.formTemplateEntiColleToVo(entities);
		}
		return ft;

	}

	/**
	 * Maps the full form and then drops deleted fields, so callers see only fields whose deleted
	 * flag is false; a null entity yields null.
	 */
	public static Form formEntityToFormVo(FormEntity entity) {
		FormVo f = null;
		if (entity != null) {
			f = FormMapper.INSTANCE.formEntityToFormVO(entity);
			// Filtering must follow mapping because it reads and replaces the value object's field
			// set; a form with no fields comes back unchanged.
			removeDeletedFields(f);
		}
		return f;
	}

	// Keeps only the fields that are not marked as deleted
	private static void removeDeletedFields(FormVo form) {
		// A null form or a null or empty field collection leaves the form as is. Example: fields
		// A, B (deleted) and C become a set holding A and C.
		if (form != null
				&& CollectionUtils.isNotEmpty(form.getFields())) {

			// A HashSet is used, so the resulting order follows hashing rather than the original
			// order, and fields equal under Field.equals collapse into one.
			Set<Field> fields = new HashSet<Field>();

			Iterator<Field> itr = form.getFields().iterator();

			while (itr.hasNext()) {
				Field field = itr.next();
				if (!field.getIsDeleted()) {
					fields.add(field);
				}
			}

			// The form receives a new set instead of having entries removed through the iterator,
			// so the collection it held before is not modified here.
			form.setFields(fields);
		}

	}

	/**
	 * Same flow as formEntityToFormVo but through the mapper's short mapping; deleted fields are
	 * still removed from whatever fields it fills in.
	 */
	public static Form formEntityToFormVoShort(FormEntity entity) {
		FormVo f = null;
		if (entity != null) {
			f = FormMapper.INSTANCE.formEntityToFormVoShort(entity);
			removeDeletedFields(f);

		}
		return f;
	}

	/**
	 * Micro mapping variant with the same null handling and deleted-field filtering.
	 */
	public static Form formEntityToFormVoMicro(FormEntity entity) {
		FormVo f = null;
		if (entity != null) {
			f = FormMapper.INSTANCE.formEntityToFormVoMicro(entity);
			removeDeletedFields(f);

		}
		return f;
	}

	/**
	 * Maps one field; unlike the form conversions, a deleted field is returned as is, not
	 * filtered.
	 */
	public static Field toFieldImpl(FieldEntity entity) {
		FieldVo ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.fieldEntiToFieldVo(entity);
		}
		return ft;
	}

	/**
	 * Takes an array; a null array gives null, and the mapper's list is returned without
	 * deleted-field filtering.
	 */
	public static List<Field> toFieldImplCollection(FieldEntity[] list) {
		List<Field> ft = null;
		if (list != null) {
			ft = FormMapper.INSTANCE.fieldEntiCollToFieldVo(list);
		}
		return ft;
	}

	/**
	 * Maps a distribution and removes deleted fields from its embedded form.
	 */
	public static Distribution toDistributionImpl(DistributionEntity entity) {
		DistributionVo ft = null;

		if (entity != null) {
			ft = FormMapper.INSTANCE.distributionEntityToDistributionVo(entity);
			// Guards against the mapper returning null; a null form inside is handled by
			// removeDeletedFields' own null check.
			if (ft != null) {
				// The cast assumes getForm holds a FormVo; any other Form implementation would
				// throw ClassCastException here.
				FormTransformUtils.removeDeletedFields((FormVo) ft.getForm());
			}
		}
		return ft;
	}

	/**
	 * Uses the complete mapping and applies the same deleted-field filtering to the embedded form.
	 */
	public static Distribution toDistributionImplComplete(
			DistributionEntity entity) {
		DistributionVo ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE
					.distributionEntityToDistributionVoComplete(entity);
			if (ft != null) {
				FormTransformUtils.removeDeletedFields((FormVo) ft.getForm());
			}
		}
		return ft;
	}

	/**
	 * Converts a list of distributions; the embedded forms here are not filtered for deleted
	 * fields, unlike in toDistributionImpl.
	 */
	public static List<Distribution> toDistributionImplColl(
			ArrayList<DistributionEntity> entity) {
		List<Distribution> ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.distEntiCollToDistVo(entity);
		}
		return ft;
	}

	/**
	 * Maps one reminder; null in, null out.
	 */
	public static DistributionReminder toDistributionReminderImpl(
			DistributionReminderEntity entity) {
		DistributionReminderVo ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.distReminderEntityToDistReminderVo(entity);
		}
		return ft;
	}

	/**
	 * List form of the reminder conversion; a null list gives null.
	 */
	public static List<DistributionReminder> toDistributionReminderImplColl(
			ArrayList<DistributionReminderEntity> entity) {
		List<DistributionReminder> ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.distReminderEntiCollToDistReminderVo(entity);
		}
		return ft;
	}

	/**
	 * Maps an array of forms without removing deleted fields from each.
	 */
	public static List<Form> toFormImplCollection(FormEntity[] entities) {
		List<Form> ft = null;
		if (entities != null) {
			ft = FormMapper.INSTANCE.formEntitiesToVos(entities);
		}
		return ft;
	}

	/**
	 * Maps a distribution user and strips deleted fields from its form, with the same null guard
	 * and FormVo cast as toDistributionImpl.
	 */
	public static DistributionUser toDistributionUserImpl(
			DistributionUserEntity entity) {
		DistributionUserVo ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.distUserEntityToDistUserVO(entity);
			if (ft != null) {
				FormTransformUtils.removeDeletedFields((FormVo) ft.getForm());
			}
		}
		return ft;
	}

	/**
	 * Accepts any List, unlike the ArrayList parameters of the other list conversions; no field
	 * filtering is applied.
	 */
	public static List<DistributionUser> toDistributionUserColl(
			List<DistributionUserEntity> entity) {
		List<DistributionUser> ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.distUserEntiCollToDistUserVo(entity);
		}
		return ft;
	}

	/**
	 * Returns the mapper's result typed directly as the interface; a null entity gives null.
	 */
	public static DistributionUserObjectives toDistributionUserObjectivesVo(
			DistributionUserObjectivesEntity entity) {
		DistributionUserObjectives duo = null;
		if (entity != null) {
			duo = FormMapper.INSTANCE.distributionUserObjectivesEntityToVo(entity);
		}
		return duo;
	}

	/**
	 * The response conversions below share one pattern: a single entity or an array goes to its
	 * FormMapper method, and null input returns null.
	 */
	public static Response toResponseImpl(ResponseEntity entity) {
		ResponseVo ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.responseEntityToVo(entity);
		}
		return ft;
	}

	/**
	 * Array input; a null array returns null instead of an empty list.
	 */
	public static List<Response> toResponseImplCollection(
			ResponseEntity[] list) {
		List<Response> ft = null;
		if (list != null) {
			ft = FormMapper.INSTANCE.responseEntityCollToVo(list);
		}
		return ft;
	}

	public static ResponseAnswer toResponseAnswerImpl(
			ResponseAnswerEntity entity) {
		ResponseAnswerVo ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.resAnwEntToVo(entity);
		}
		return ft;
	}

	public static List<ResponseAnswer> toResponseAnsImplCollection(
			ResponseAnswerEntity[] list) {
		List<ResponseAnswer> ft = null;
		if (list != null) {
			ft = FormMapper.INSTANCE.responseAnwEntityCollToVo(list);
		}
		return ft;
	}

	/**
	 * Group and section score conversions map one entity or an array, with null passed through as
	 * null.
	 */
	public static GroupScore toGroupScoreImpl(GroupScoreEntity entity) {
		GroupScoreVo ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.groupScoreEntityToVo(entity);
		}
		return ft;
	}

	public static List<GroupScore> toGroupScoreImplCollection(GroupScoreEntity[] list) {
		List<GroupScore> ft = null;
		if (list != null) {
			ft = FormMapper.INSTANCE.groupScoreEntCollToVo(list);
		}
		return ft;
	}

	public static SectionScore toSectionScoreImpl(SectionScoreEntity entity) {
		SectionScoreVo ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.secScoreEntToVo(entity);
		}
		return ft;
	}

	public static List<SectionScore> toSectionScoreImplCollection(SectionScoreEntity[] list) {
		List<SectionScore> ft = null;
		if (list != null) {
			ft = FormMapper.INSTANCE.secScoreEntCollToVo(list);
		}
		return ft;
	}

	/**
	 * Converts one share entity; the array variant below likewise returns null for a null array.
	 */
	public static ResponseShare toResponseShareImpl(ResponseShareEntity entity) {
		ResponseShareVo ft = null;
		if (entity != null) {
			ft = FormMapper.INSTANCE.resShareEntToVo(entity);
		}
		return ft;
	}

	public static List<ResponseShare> toResponseShareImplCollection(
			ResponseShareEntity[] list) {
		List<ResponseShare> ft = null;
		if (list != null) {
			ft = FormMapper.INSTANCE.responseShareEntityCollToVo(list);
		}
		return ft;
	}

}
