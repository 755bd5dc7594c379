/*
 * Converts persistence entities for form templates, forms, fields, distributions, reminders,
 * distribution users and objectives, responses, answers, scores and shares into value objects,
 * handing each conversion to the shared FormMapper instance. Every method returns null for null
 * input and otherwise returns what the mapper produces, typed as the matching interface. The
 * single form, distribution and distribution-user conversions then pass the resulting form through
 * removeDeletedFields, so fields flagged as deleted are dropped before callers see them. The
 * collection conversions hand their input straight to the mapper without that filter. No state is
 * kept between calls.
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
import com.lantetia.apps.vo.DistributionUserObjectivesVo;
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
 * Holds no fields; every method is a static, null-guarded wrapper around one FormMapper call.
 */
public class FormTransformUtils {
	
	/**
	 * A null entity short-circuits to null without touching the mapper.
	 */
	public static FormTemplate toFormTemplateImpl(FormTemplateEntity entity) {
		FormTemplateVo ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.formTemplateEntiToFormTemplateVo(entity);
		}
		return ft;
	}
	
	/**
	 * A null list gives null, not an empty list; an empty list still goes to the mapper.
	 */
	public static List<FormTemplate> toFormTemplateImplCollection(ArrayList<FormTemplateEntity> entities) {
		List<FormTemplate> ft = null;
		if(entities != null) {
			ft = FormMapper.INSTANCE.formTemplateEntiColleToVo(entities);
		}
		return ft;
	}
	
	/**
	 * After mapping, fields whose deleted flag is true are removed from the value object before it
	 * is returned.
	 */
	public static Form formEntityToFormVo(FormEntity entity) {
		FormVo f = null;
		if(entity != null) {
			f = FormMapper.INSTANCE.formEntityToFormVO(entity);
			removeDeletedFields(f);
		}
		return f;
	}
	
	/**
	 * Replaces the form's field collection with a new set holding only the fields not flagged as
	 * deleted. A null form, or a null or empty field collection, leaves everything unchanged,
	 * which is why the distribution conversions can pass a form that may be null.
	 */
	private static void removeDeletedFields(FormVo form) {
		if (form!=null && CollectionUtils.isNotEmpty(form.getFields())) {
			// Because this is a HashSet, the replacement has no defined iteration order and fields
			// equal by equals collapse into one entry. Example: fields A (kept), B (deleted), C
			// (kept) become a set of A and C.
			Set<Field> fields = new HashSet<>();
			Iterator<Field> itr = form.getFields().iterator();
			while(itr.hasNext()) {
				Field field = itr.next();
				if(!field.getIsDeleted()) {
					fields.add(field);
				}
			}
			// The original collection is swapped out rather than edited through the iterator.
			form.setFields(fields);
		}
	}
	
	/**
	 * Uses the mapper's short variant; deleted fields are still filtered.
	 */
	public static Form formEntityToFormVoShort(FormEntity entity) {
		FormVo f = null;
		if(entity != null) {
			f = FormMapper.INSTANCE.formEntityToFormVoShort(entity);
			removeDeletedFields(f);
		}
		return f;
	}
	
	/**
	 * Uses the mapper's micro variant, followed by the same deleted-field filter.
	 */
	public static Form formEntityToFormVoMicro(FormEntity entity) {
		FormVo f = null;
		if(entity != null) {
			f = FormMapper.INSTANCE.formEntityToFormVoMicro(entity);
			removeDeletedFields(f);
		}
		return f;
	}
	
	public static Field toFieldImpl(FieldEntity entity) {
		FieldVo ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.fieldEntiToFieldVo(entity);
		}
		return ft;
	}
	
	/**
	 * Takes an array; a null array yields null.
	 */
	public static List<Field> toFieldImplCollection(FieldEntity[] list) {
		List<Field> ft = null;
		if(list != null) {
			ft = FormMapper.INSTANCE.fieldEntiCollToFieldVo(list);
		}
		return ft;
	}
	
	public static Distribution toDistributionImpl(DistributionEntity entity) {
		DistributionVo ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.distributionEntityToDistributionVo(entity);
			// The mapper result is checked again so that a null result is returned as null instead
			// of failing on getForm.
			if (ft!=null) {
				// Cast because removeDeletedFields takes the concrete FormVo; a distribution with
				// no form passes null, which the filter ignores.
				removeDeletedFields((FormVo) ft.getForm());
			}
		}
		return ft;
	}
	
	/**
	 * Complete variant of the distribution mapping, with the same null check and deleted-field
	 * filtering of its form.
	 */
	public static Distribution toDistributionImplComplete(DistributionEntity entity) {
		DistributionVo ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.distributionEntityToDistributionVoComplete(entity);
			if (ft!=null) {
				removeDeletedFields((FormVo) ft.getForm());
			}
		}
		return ft;
	}
	
	/**
	 * Each distribution in the list is mapped as is; its form does not go through the
	 * deleted-field filter.
	 */
	public static List<Distribution> toDistributionImplColl(ArrayList<DistributionEntity> entity){
		List<Distribution> ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.distEntiCollToDistVo(entity);
		}
		return ft;
	}
	
	public static DistributionReminder toDistributionReminderImpl(DistributionReminderEntity entity) {
		DistributionReminderVo ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.distReminderEntityToDistReminderVo(entity);
		}
		return ft;
	}
	
	public static List<DistributionReminder> toDistributionReminderImplColl(ArrayList<DistributionReminderEntity> entity){
		List<DistributionReminder> ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.distReminderEntiCollToDistReminderVo(entity);
		}
		return ft;
	}
	
	/**
	 * Maps the whole array in one mapper call, without the filter the single-form methods apply.
	 */
	public static List<Form> toFormImplCollection(FormEntity[] entities){
		List<Form> ft = null;
		if(entities != null) {
			ft = FormMapper.INSTANCE.formEntitiesToVos(entities);
		}
		return ft;
	}
	
	/**
	 * Filters the attached form's deleted fields in the same way as the distribution conversions.
	 */
	public static DistributionUser toDistributionUserImpl(DistributionUserEntity entity) {
		DistributionUserVo ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.distUserEntityToDistUserVO(entity);
			if (ft!=null) {
				removeDeletedFields((FormVo) ft.getForm());
			}
		}
		return ft;
	}
	
	public static List<DistributionUser> toDistributionUserColl(List<DistributionUserEntity> entity){
		List<DistributionUser> ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.distUserEntiCollToDistUserVo(entity);
		}
		return ft;
	}
	
	public static DistributionUserObjectives toDistributionUserObjectivesVo(DistributionUserObjectivesEntity entity){
		DistributionUserObjectivesVo vo = null;
		if (entity != null) {
			vo =  FormMapper.INSTANCE.distributionUserObjectivesEntityToVo(entity);
		}
		// A null entity leaves vo null, and the cast passes null through.
		return (DistributionUserObjectives) vo;
	}
	
	/**
	 * This and the response, answer, score and share methods below follow one pattern: null in
	 * gives null out, otherwise one mapper call.
	 */
	public static Response toResponseImpl(ResponseEntity entity) {
		ResponseVo ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.responseEntityToVo(entity);
		}
		return ft;
	}
	
	public static List<Response> toResponseImplCollection(ResponseEntity[] list) {
		List<Response> ft = null;
		if(list != null) {
			ft = FormMapper.INSTANCE.responseEntityCollToVo(list);
		}
		return ft;
	}
	
	public static ResponseAnswer toResponseAnswerImpl(ResponseAnswerEntity entity) {
		ResponseAnswerVo ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.resAnwEntToVo(entity);
		}
		return ft;
	}
	
	public static List<ResponseAnswer> toResponseAnsImplCollection(ResponseAnswerEntity[] list) {
		List<ResponseAnswer> ft = null;
		if(list != null) {
			ft = FormMapper.INSTANCE.responseAnwEntityCollToVo(list);
		}
		return ft;
	}
	
	public static GroupScore toGroupScoreImpl(GroupScoreEntity entity) {
		GroupScoreVo ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.groupScoreEntityToVo(entity);
		}
		return ft;
	}
	
	public static List<GroupScore> toGroupScoreImplCollection(GroupScoreEntity[] list) {
		List<GroupScore> ft = null;
		if(list != null) {
			ft = FormMapper.INSTANCE.groupScoreEntCollToVo(list);
		}
		return ft;
	}
	
	public static SectionScore toSectionScoreImpl(SectionScoreEntity entity) {
		SectionScoreVo ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.secScoreEntToVo(entity);
		}
		return ft;
	}
	
	public static List<SectionScore> toSectionScoreImplCollection(SectionScoreEntity[] list) {
		List<SectionScore> ft = null;
		if(list != null) {
			ft = FormMapper.INSTANCE.secScoreEntCollToVo(list);
		}
		return ft;
	}
	
	public static ResponseShare toResponseShareImpl(ResponseShareEntity entity) {
		ResponseShareVo ft = null;
		if(entity != null) {
			ft = FormMapper.INSTANCE.resShareEntToVo(entity);
		}
		return ft;
	}
	
	public static List<ResponseShare> toResponseShareImplCollection(ResponseShareEntity[] list) {
		List<ResponseShare> ft = null;
		if(list != null) {
			ft = FormMapper.INSTANCE.responseShareEntityCollToVo(list);
		}
		return ft;
	}
}
