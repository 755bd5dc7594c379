/*
 * Converts persistence entities for forms, templates, workflows, distributions, reminders,
 * distribution users, objectives, responses, answers, scores and shares into value objects,
 * copying each property only when the entity's value is non-null. Single-entity mappers always
 * return a new value object, even for a null entity, so callers get an empty object rather than
 * null. Collection mappers return an empty list or set for null input and map each element in
 * order through the matching single mapper. Nested entities go through full, Short or Micro
 * variants that drop references such as fields, workflow, modified-by user or distribution, which
 * stops the mappings from calling back into each other: a full form maps its fields, each field
 * maps its form with the short variant, and that variant maps no fields. User, team and objective
 * parts are handed to the three delegate mappers held in fields.
 */
package com.lantetia.apps.server.mapper;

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
import com.lantetia.apps.server.persistence.entity.distribution.DistributionEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionReminderEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserObjectivesEntity;
import com.lantetia.apps.server.persistence.entity.form.FieldEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.server.persistence.entity.form.FormTemplateEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.response.GroupScoreEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseAnswerEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseShareEntity;
import com.lantetia.apps.server.persistence.entity.response.SectionScoreEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntryEntity;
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
import com.lantetia.apps.vo.WorkflowVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mapstruct.factory.Mappers;

/**
 * Holds no state beyond the three final delegate mappers, so each method's result depends only on
 * its argument and those delegates.
 */
public class FormMapperImpl implements FormMapper {
 /**
  * Obtained through MapStruct's Mappers.getMapper, which returns the generated implementation of
  * the interface; used for the modified-by user of full forms and, at its tiny level, for the
  * reviewer, user, HR user and assigned-to user of distribution users.
  */
 private final UserMapper userMapper = Mappers.getMapper( UserMapper.class );
 /**
  * Used only for the user of a response share, through userEntityToVo.
  */
 private final TeamMapper teamMapper = Mappers.getMapper( TeamMapper.class );
 /**
  * Used only for the objective attached to a distribution user objective.
  */
 private final ObjectiveMapper objectiveMapper = Mappers.getMapper( ObjectiveMapper.class );
 

	/**
	 * Copies only the audit fields, id, name and display name and follows no references, which is
	 * why every form and distribution mapping uses it for its workflow. A null workflow skips
	 * every copy and still yields the empty WorkflowVo created below.
	 */
	public WorkflowVo workflowEntityToWorkflowVoShort(WorkflowEntity workflow) {
		WorkflowVo WorkflowVo=new WorkflowVo();
	    if(workflow!=null){

	    	if(workflow.getCreatedBy()!=null){
		    	WorkflowVo.setCreatedBy(workflow.getCreatedBy());
	        }
	    	if(workflow.getCreated()!=null){
		    	WorkflowVo.setCreated(workflow.getCreated());
	        }
	    	if(workflow.getModifiedBy()!=null){
		    	WorkflowVo.setModifiedBy(workflow.getModifiedBy());
	        }
	    	if(workflow.getModified()!=null){
		    	WorkflowVo.setModified(workflow.getModified());
	        }
	    	if(workflow.getId()!=null){
		    	WorkflowVo.setId(workflow.getId());
	        }
	    	if(workflow.getName()!=null){
		    	WorkflowVo.setName(workflow.getName());
	        }
	    	if(workflow.getDisplayName()!=null){
		    	WorkflowVo.setDisplayName(workflow.getDisplayName());
	        }

		
	}

	    return WorkflowVo;
	}
	/**
	 * The entity's settings go into the settingText property, while forms and fields keep theirs
	 * under settings. No references are followed, so all three form variants can call this without
	 * adding recursion.
	 */
	public FormTemplateVo formTemplateEntiToFormTemplateVo(FormTemplateEntity entity) {
		FormTemplateVo FormTemplateVo=new FormTemplateVo();
	    // A null template skips every copy but the method still returns the new empty
	    // FormTemplateVo, never null.
	    if(entity!=null){

	    	if(entity.getSettings()!=null){
		    	FormTemplateVo.setSettingText(entity.getSettings());
	        }
	    	if(entity.getCreatedBy()!=null){
		    	FormTemplateVo.setCreatedBy(entity.getCreatedBy());
	        }
	    	if(entity.getCreated()!=null){
		    	FormTemplateVo.setCreated(entity.getCreated());
	        }
	    	if(entity.getModifiedBy()!=null){
		    	FormTemplateVo.setModifiedBy(entity.getModifiedBy());
	        }
	    	if(entity.getModified()!=null){
		    	FormTemplateVo.setModified(entity.getModified());
	        }
	    	if(entity.getId()!=null){
		    	FormTemplateVo.setId(entity.getId());
	        }
	    	if(entity.getInternalName()!=null){
		    	FormTemplateVo.setInternalName(entity.getInternalName());
	        }
	    	if(entity.getResponderType()!=null){
		    	FormTemplateVo.setResponderType(entity.getResponderType());
	        }
	    	if(entity.getTemplateType()!=null){
		    	FormTemplateVo.setTemplateType(entity.getTemplateType());
	        }

		
	}

	    return FormTemplateVo;
	}
	/**
	 * A null list gives a new empty list; otherwise the result is presized to the input and keeps
	 * its order. A null element becomes an empty FormTemplateVo, not a null entry. Each
	 * FormTemplateVo is stored as a FormTemplate, so the value type must be assignable to that
	 * type.
	 */
	public List<FormTemplate> formTemplateEntiColleToVo(ArrayList<FormTemplateEntity> entity) {
	    if (entity == null) {
	        return new ArrayList<FormTemplate>();
	    }
	    List<FormTemplate> list = new ArrayList<FormTemplate>(entity.size());
	    for (FormTemplateEntity entity_ : entity) {
	        list.add(formTemplateEntiToFormTemplateVo(entity_));
	    }
	    return list;
	}
	/**
	 * Full form mapping: everything the short variant copies plus the modified-by user and the
	 * field set. Used for the form of a response, for each element of formEntitiesToVos and for
	 * the form in distributionEntityToDistributionVoComplete.
	 */
	public FormVo formEntityToFormVO(FormEntity entity) {
		FormVo FormVo=new FormVo();
	    if(entity!=null){

	    	if(entity.getCreatedBy()!=null){
		    	FormVo.setCreatedBy(entity.getCreatedBy());
	        }
	    	if(entity.getCreated()!=null){
		    	FormVo.setCreated(entity.getCreated());
	        }
	    	if(entity.getModifiedBy()!=null){
		    	FormVo.setModifiedBy(entity.getModifiedBy());
	        }
	    	if(entity.getModified()!=null){
		    	FormVo.setModified(entity.getModified());
	        }
	    	if(entity.getId()!=null){
		    	FormVo.setId(entity.getId());
	        }
	    	if(entity.getName()!=null){
		    	FormVo.setName(entity.getName());
	        }
	    	if(entity.getDescription()!=null){
		    	FormVo.setDescription(entity.getDescription());
	        }
	    	if(entity.getArchiveMessage()!=null){
		    	FormVo.setArchiveMessage(entity.getArchiveMessage());
	        }
	    	if(entity.getSettings()!=null){
		    	FormVo.setSettings(entity.getSettings());
	        }
	    	if(entity.getStatus()!=null){
		    	FormVo.setStatus(entity.getStatus());
	        }
	    	if(entity.getDeleted()!=null){
		    	FormVo.setDeleted(entity.getDeleted());
	        }
	    	// The template goes through formTemplateEntiToFormTemplateVo, which follows no
	    	// references, so it adds no depth to the mapping.
	    	if(entity.getFormTemplate()!=null){
		    	FormVo.setFormTemplate(formTemplateEntiToFormTemplateVo(entity.getFormTemplate()));
	        }
	    	if(entity.getWorkflow()!=null){
		    	FormVo.setWorkflow(workflowEntityToWorkflowVoShort(entity.getWorkflow()));
	        }
	    	if(entity.getModifiedByUser()!=null){
		    	// Only this variant maps the modified-by user, through UserMapper's short user
		    	// mapping.
		    	FormVo.setModifiedByUser(userMapper.shortUserEntityToVo(entity.getModifiedByUser()));
	        }
	    	// The helper returns an empty set for a null field array, so fields is always set to a
	    	// non-null set; an entity without a fields array yields an empty HashSet here.
	    	Set<? extends Field> set1=fieldEntityArrayToFieldSet(entity.getFields());
	    	if(set1!=null){
		    	FormVo.setFields(set1);
	        }else{
			FormVo.setFields(new HashSet<Field>());
		}
	    	if(entity.getIsDefault()!=null){
		    	FormVo.setIsDefault(entity.getIsDefault());
	        }

		
	}

	    return FormVo;
	}
	/**
	 * Same properties as the full form except the modified-by user and the fields, so fields,
	 * distributions and distribution users can carry their form without pulling in whole field
	 * sets. The workflow is still mapped through workflowEntityToWorkflowVoShort.
	 */
	public FormVo formEntityToFormVoShort(FormEntity entity) {
		FormVo FormVo=new FormVo();
	    if(entity!=null){

	    	if(entity.getCreatedBy()!=null){
		    	FormVo.setCreatedBy(entity.getCreatedBy());
	        }
	    	if(entity.getCreated()!=null){
		    	FormVo.setCreated(entity.getCreated());
	        }
	    	if(entity.getModifiedBy()!=null){
		    	FormVo.setModifiedBy(entity.getModifiedBy());
	        }
	    	if(entity.getModified()!=null){
		    	FormVo.setModified(entity.getModified());
	        }
	    	if(entity.getId()!=null){
		    	FormVo.setId(entity.getId());
	        }
	    	if(entity.getName()!=null){
		    	FormVo.setName(entity.getName());
	        }
	    	if(entity.getDescription()!=null){
		    	FormVo.setDescription(entity.getDescription());
	        }
	    	if(entity.getArchiveMessage()!=null){
		    	FormVo.setArchiveMessage(entity.getArchiveMessage());
	        }
	    	if(entity.getSettings()!=null){
		    	FormVo.setSettings(entity.getSettings());
	        }
	    	if(entity.getStatus()!=null){
		    	FormVo.setStatus(entity.getStatus());
	        }
	    	if(entity.getDeleted()!=null){
		    	FormVo.setDeleted(entity.getDeleted());
	        }
	    	if(entity.getFormTemplate()!=null){
		    	FormVo.setFormTemplate(formTemplateEntiToFormTemplateVo(entity.getFormTemplate()));
	        }
	    	if(entity.getWorkflow()!=null){
		    	FormVo.setWorkflow(workflowEntityToWorkflowVoShort(entity.getWorkflow()));
	        }
	    	if(entity.getIsDefault()!=null){
		    	FormVo.setIsDefault(entity.getIsDefault());
	        }

		
	}

	    return FormVo;
	}
	/**
	 * Drops the workflow as well as the fields and modified-by user, leaving the scalar properties
	 * and the template.
	 */
	public FormVo formEntityToFormVoMicro(FormEntity entity) {
		FormVo FormVo=new FormVo();
	    if(entity!=null){

	    	if(entity.getCreatedBy()!=null){
		    	FormVo.setCreatedBy(entity.getCreatedBy());
	        }
	    	if(entity.getCreated()!=null){
		    	FormVo.setCreated(entity.getCreated());
	        }
	    	if(entity.getModifiedBy()!=null){
		    	FormVo.setModifiedBy(entity.getModifiedBy());
	        }
	    	if(entity.getModified()!=null){
		    	FormVo.setModified(entity.getModified());
	        }
	    	if(entity.getId()!=null){
		    	FormVo.setId(entity.getId());
	        }
	    	if(entity.getName()!=null){
		    	FormVo.setName(entity.getName());
	        }
	    	if(entity.getDescription()!=null){
		    	FormVo.setDescription(entity.getDescription());
	        }
	    	if(entity.getArchiveMessage()!=null){
		    	FormVo.setArchiveMessage(entity.getArchiveMessage());
	        }
	    	if(entity.getSettings()!=null){
		    	FormVo.setSettings(entity.getSettings());
	        }
	    	if(entity.getStatus()!=null){
		    	FormVo.setStatus(entity.getStatus());
	        }
	    	if(entity.getDeleted()!=null){
		    	FormVo.setDeleted(entity.getDeleted());
	        }
	    	if(entity.getFormTemplate()!=null){
		    	FormVo.setFormTemplate(formTemplateEntiToFormTemplateVo(entity.getFormTemplate()));
	        }
	    	if(entity.getIsDefault()!=null){
		    	FormVo.setIsDefault(entity.getIsDefault());
	        }

		
	}

	    return FormVo;
	}
	/**
	 * Array-based list mapping with the full form variant, so each element brings its field set
	 * and modified-by user; a null array gives an empty list and list order follows the array.
	 */
	public List<Form> formEntitiesToVos(FormEntity[] enity) {
	    if (enity == null) {
	        return new ArrayList<Form>();
	    }
	    List<Form> list = new ArrayList<Form>(enity.length);
	    for (FormEntity entity_ : enity) {
	        list.add(formEntityToFormVO(entity_));
	    }
	    return list;
	}
	/**
	 * Copies sequence, section, settings, type and the deleted flag only when non-null, so absent
	 * values keep whatever the new FieldVo starts with.
	 */
	public FieldVo fieldEntiToFieldVo(FieldEntity entity) {
		FieldVo FieldVo=new FieldVo();
	    if(entity!=null){

	    	if(entity.getCreatedBy()!=null){
		    	FieldVo.setCreatedBy(entity.getCreatedBy());
	        }
	    	if(entity.getCreated()!=null){
		    	FieldVo.setCreated(entity.getCreated());
	        }
	    	if(entity.getModifiedBy()!=null){
		    	FieldVo.setModifiedBy(entity.getModifiedBy());
	        }
	    	if(entity.getModified()!=null){
		    	FieldVo.setModified(entity.getModified());
	        }
	    	if(entity.getId()!=null){
		    	FieldVo.setId(entity.getId());
	        }
	    	if(entity.getName()!=null){
		    	FieldVo.setName(entity.getName());
	        }
	    	if(entity.getSettings()!=null){
		    	FieldVo.setSettings(entity.getSettings());
	        }
	    	if(entity.getType()!=null){
		    	FieldVo.setType(entity.getType());
	        }
	    	if(entity.getSequence()!=null){
		    	FieldVo.setSequence(entity.getSequence());
	        }
	    	if(entity.getSection()!=null){
		    	FieldVo.setSection(entity.getSection());
	        }
	    	if(entity.getForm()!=null){
		    	// The short form mapper is what ends recursion here: it maps no fields, whereas
		    	// the full one would map this field's form, whose fields would map their forms
		    	// again, and so on.
		    	FieldVo.setForm(formEntityToFormVoShort(entity.getForm()));
	        }
	    	if(entity.getIsDeleted()!=null){
		    	FieldVo.setIsDeleted(entity.getIsDeleted());
	        }

		
	}

	    return FieldVo;
	}
	/**
	 * List counterpart of fieldEntityArrayToFieldSet that keeps array order and keeps every
	 * element; a null array yields an empty list.
	 */
	public List<Field> fieldEntiCollToFieldVo(FieldEntity[] enity) {
	    if (enity == null) {
	        return new ArrayList<Field>();
	    }
	    List<Field> list = new ArrayList<Field>(enity.length);
	    for (FieldEntity entity_ : enity) {
	        list.add(fieldEntiToFieldVo(entity_));
	    }
	    return list;
	}
	/**
	 * Used by the full form mapping; a null array gives an empty set rather than null.
	 */
	public Set<FieldVo> fieldEntityArrayToFieldSet(FieldEntity[] entity) {
	    if (entity == null) {
	        return new HashSet<FieldVo>();
	    }
	    // Capacity is picked so the set holds every element at the default 0.75 load factor
	    // without resizing, with 16 as a floor: 30 fields give 30 / 0.75 + 1 = 41, while 5 fields
	    // give 6 + 1 = 7, raised to 16.
	    Set<FieldVo> set = new HashSet<FieldVo>(Math.max((int) (entity.length/.75f) + 1, 16));
	    for (FieldEntity entity_ : entity) {
	        // Elements equal under FieldVo's equals and hashCode collapse into one entry, so the
	        // set can end up smaller than the array.
	        set.add(fieldEntiToFieldVo(entity_));
	    }
	    return set;
	}
	/**
	 * Standard distribution mapping: scalar properties, the workflow in short form and the form
	 * through formEntityToFormVoShort, so no field set is built. This is the variant nested in
	 * reminders, distribution users and list results.
	 */
	public DistributionVo distributionEntityToDistributionVo(DistributionEntity entity) {
		DistributionVo DistributionVo=new DistributionVo();
	    if(entity!=null){

	    	if(entity.getCreatedBy()!=null){
		    	DistributionVo.setCreatedBy(entity.getCreatedBy());
	        }
	    	if(entity.getCreated()!=null){
		    	DistributionVo.setCreated(entity.getCreated());
	        }
	    	if(entity.getModifiedBy()!=null){
		    	DistributionVo.setModifiedBy(entity.getModifiedBy());
	        }
	    	if(entity.getModified()!=null){
		    	DistributionVo.setModified(entity.getModified());
	        }
	    	if(entity.getId()!=null){
		    	DistributionVo.setId(entity.getId());
	        }
	    	if(entity.getTitle()!=null){
		    	DistributionVo.setTitle(entity.getTitle());
	        }
	    	if(entity.getDescription()!=null){
		    	DistributionVo.setDescription(entity.getDescription());
	        }
	    	if(entity.getEndDate()!=null){
		    	DistributionVo.setEndDate(entity.getEndDate());
	        }
	    	if(entity.getStartDate()!=null){
		    	DistributionVo.setStartDate(entity.getStartDate());
	        }
	    	if(entity.getScheduleDate()!=null){
		    	DistributionVo.setScheduleDate(entity.getScheduleDate());
	        }
	    	if(entity.getReviewPeriodEnd()!=null){
		    	DistributionVo.setReviewPeriodEnd(entity.getReviewPeriodEnd());
	        }
	    	if(entity.getReviewPeriodStart()!=null){
		    	DistributionVo.setReviewPeriodStart(entity.getReviewPeriodStart());
	        }
	    	if(entity.getStatus()!=null){
		    	DistributionVo.setStatus(entity.getStatus());
	        }
	    	if(entity.getReasonForArchival()!=null){
		    	DistributionVo.setReasonForArchival(entity.getReasonForArchival());
	        }
	    	if(entity.getOpenTill()!=null){
		    	DistributionVo.setOpenTill(entity.getOpenTill());
	        }
	    	if(entity.getIsAutoClose()!=null){
		    	DistributionVo.setIsAutoClose(entity.getIsAutoClose());
	        }
	    	// The deleted flag is copied from isDeleted() with no null check, unlike most other
	    	// properties.
	    	DistributionVo.setDeleted(entity.isDeleted());
	    	
	    	
	    	if(entity.getAnonymity()!=null){
		    	DistributionVo.setAnonymity(entity.getAnonymity());
	        }
	    	if(entity.getWorkflow()!=null){
		    	DistributionVo.setWorkflow(workflowEntityToWorkflowVoShort(entity.getWorkflow()));
	        }
	    	if(entity.getForm()!=null){
		    	DistributionVo.setForm(formEntityToFormVoShort(entity.getForm()));
	        }
	    	// isResponseView is copied even when null, so a null flag replaces whatever the new
	    	// value object held.
	    	DistributionVo.setIsResponseView(entity.getIsResponseView());
	    	
	    	
		
	}

	    return DistributionVo;
	}
	
	
	/**
	 * Same as distributionEntityToDistributionVo except for the form, which is mapped in full with
	 * its field set and modified-by user.
	 */
	public DistributionVo distributionEntityToDistributionVoComplete(DistributionEntity entity) {
		DistributionVo DistributionVo=new DistributionVo();
	    if(entity!=null){

	    	if(entity.getCreatedBy()!=null){
		    	DistributionVo.setCreatedBy(entity.getCreatedBy());
	        }
	    	if(entity.getCreated()!=null){
		    	DistributionVo.setCreated(entity.getCreated());
	        }
	    	if(entity.getModifiedBy()!=null){
		    	DistributionVo.setModifiedBy(entity.getModifiedBy());
	        }
	    	if(entity.getModified()!=null){
		    	DistributionVo.setModified(entity.getModified());
	        }
	    	if(entity.getId()!=null){
		    	DistributionVo.setId(entity.getId());
	        }
	    	if(entity.getTitle()!=null){
		    	DistributionVo.setTitle(entity.getTitle());
	        }
	    	if(entity.getDescription()!=null){
		    	DistributionVo.setDescription(entity.getDescription());
	        }
	    	if(entity.getEndDate()!=null){
		    	DistributionVo.setEndDate(entity.getEndDate());
	        }
	    	if(entity.getStartDate()!=null){
		    	DistributionVo.setStartDate(entity.getStartDate());
	        }
	    	if(entity.getScheduleDate()!=null){
		    	DistributionVo.setScheduleDate(entity.getScheduleDate());
	        }
	    	if(entity.getReviewPeriodEnd()!=null){
		    	DistributionVo.setReviewPeriodEnd(entity.getReviewPeriodEnd());
	        }
	    	if(entity.getReviewPeriodStart()!=null){
		    	DistributionVo.setReviewPeriodStart(entity.getReviewPeriodStart());
	        }
	    	if(entity.getStatus()!=null){
		    	DistributionVo.setStatus(entity.getStatus());
	        }
	    	if(entity.getReasonForArchival()!=null){
		    	DistributionVo.setReasonForArchival(entity.getReasonForArchival());
	        }
	    	if(entity.getOpenTill()!=null){
		    	DistributionVo.setOpenTill(entity.getOpenTill());
	        }
	    	if(entity.getIsAutoClose()!=null){
		    	DistributionVo.setIsAutoClose(entity.getIsAutoClose());
	        }
	    	DistributionVo.setDeleted(entity.isDeleted());
	    	
	    	
	    	if(entity.getAnonymity()!=null){
		    	DistributionVo.setAnonymity(entity.getAnonymity());
	        }
	    	if(entity.getWorkflow()!=null){
		    	DistributionVo.setWorkflow(workflowEntityToWorkflowVoShort(entity.getWorkflow()));
	        }
	    	if(entity.getForm()!=null){
		    	// The one difference from the standard variant; each field in this form also
		    	// carries its own short form.
		    	DistributionVo.setForm(formEntityToFormVO(entity.getForm()));
	        }
	    	DistributionVo.setIsResponseView(entity.getIsResponseView());
	    	
	    	
		
	}

	    return DistributionVo;
	}
	
	
	/**
	 * Maps each element with the standard variant, so no form in the result carries fields; a null
	 * list gives an empty list.
	 */
	public List<Distribution> distEntiCollToDistVo(ArrayList<DistributionEntity> entity) {
	    if (entity == null) {
	        return new ArrayList<Distribution>();
	    }
	    List<Distribution> list = new ArrayList<Distribution>(entity.size());
	    for (DistributionEntity entity_ : entity) {
	        list.add(distributionEntityToDistributionVo(entity_));
	    }
	    return list;
	}
	/**
	 * The reminder's distribution uses the standard variant, so its form has no fields; the sent
	 * flag and reminder date are copied only when non-null.
	 */
	public DistributionReminderVo distReminderEntityToDistReminderVo(DistributionReminderEntity entity) {
		DistributionReminderVo DistributionReminderVo=new DistributionReminderVo();
	    if(entity!=null){

	    	if(entity.getId()!=null){
		    	DistributionReminderVo.setId(entity.getId());
	        }
	    	if(entity.getReminderDate()!=null){
		    	DistributionReminderVo.setReminderDate(entity.getReminderDate());
	        }
	    	if(entity.getReminderSent()!=null){
		    	DistributionReminderVo.setReminderSent(entity.getReminderSent());
	        }
	    	if(entity.getDistribution()!=null){
		    	DistributionReminderVo.setDistribution(distributionEntityToDistributionVo(entity.getDistribution()));
	        }

		
	}

	    return DistributionReminderVo;
	}
	/**
	 * A null list gives an empty list; a null element becomes an empty DistributionReminderVo in
	 * its place.
	 */
	public List<DistributionReminder> distReminderEntiCollToDistReminderVo(ArrayList<DistributionReminderEntity> entity) {
	    if (entity == null) {
	        return new ArrayList<DistributionReminder>();
	    }
	    List<DistributionReminder> list = new ArrayList<DistributionReminder>(entity.size());
	    for (DistributionReminderEntity entity_ : entity) {
	        list.add(distReminderEntityToDistReminderVo(entity_));
	    }
	    return list;
	}
	/**
	 * Full distribution-user mapping: people are mapped with UserMapper's tiny variant, the
	 * distribution with the standard variant and the form with the short variant. The workflow
	 * entry is reduced to its id through entityWorkflowEntryId instead of being mapped as an
	 * object.
	 */
	public DistributionUserVo distUserEntityToDistUserVO(DistributionUserEntity entity) {
		DistributionUserVo DistributionUserVo=new DistributionUserVo();
	    if(entity!=null){

	    	// isClosed() is compared with null, so it returns an object; a null value leaves
	    	// isClosed unset.
	    	if(entity.isClosed()!=null){
		    	DistributionUserVo.setIsClosed(entity.isClosed());
	        }
	    	// The helper returns null when the workflow entry or its id is missing, so only a
	    	// present id is set.
	    	Long workflowEntryId=entityWorkflowEntryId(entity);
	    	if(workflowEntryId!=null){
			DistributionUserVo.setWorkflowEntryId(workflowEntryId);
		}
	    	if(entity.getId()!=null){
		    	DistributionUserVo.setId(entity.getId());
	        }
	    	if(entity.getReviewerEmail()!=null){
		    	DistributionUserVo.setReviewerEmail(entity.getReviewerEmail());
	        }
	    	if(entity.getReviewer()!=null){
		    	DistributionUserVo.setReviewer(userMapper.tinyUserEntityToVo(entity.getReviewer()));
	        }
	    	if(entity.getStatus()!=null){
		    	DistributionUserVo.setStatus(entity.getStatus());
	        }
	    	if(entity.getUser()!=null){
		    	DistributionUserVo.setUser(userMapper.tinyUserEntityToVo(entity.getUser()));
	        }
	    	if(entity.getDistribution()!=null){
		    	DistributionUserVo.setDistribution(distributionEntityToDistributionVo(entity.getDistribution()));
	        }
	    	if(entity.getOpenTill()!=null){
		    	DistributionUserVo.setOpenTill(entity.getOpenTill());
	        }
	    	if(entity.getAboutUserStatus()!=null){
		    	DistributionUserVo.setAboutUserStatus(entity.getAboutUserStatus());
	        }
	    	if(entity.getReviewerStatus()!=null){
		    	DistributionUserVo.setReviewerStatus(entity.getReviewerStatus());
	        }
	    	// shareWithAbout is copied without a null check, so a null value passes through.
	    	DistributionUserVo.setShareWithAbout(entity.getShareWithAbout());
	    	
	    	
	    	if(entity.getResponderType()!=null){
		    	DistributionUserVo.setResponderType(entity.getResponderType());
	        }
	    	if(entity.getCreatedBy()!=null){
		    	DistributionUserVo.setCreatedBy(entity.getCreatedBy());
	        }
	    	if(entity.getCreated()!=null){
		    	DistributionUserVo.setCreated(entity.getCreated());
	        }
	    	if(entity.getModifiedBy()!=null){
		    	DistributionUserVo.setModifiedBy(entity.getModifiedBy());
	        }
	    	if(entity.getModified()!=null){
		    	DistributionUserVo.setModified(entity.getModified());
	        }
	    	if(entity.getForm()!=null){
		    	DistributionUserVo.setForm(formEntityToFormVoShort(entity.getForm()));
	        }
	    	if(entity.getHrUser()!=null){
		    	DistributionUserVo.setHrUser(userMapper.tinyUserEntityToVo(entity.getHrUser()));
	        }
	    	if(entity.getAssignedToUser()!=null){
		    	DistributionUserVo.setAssignedToUser(userMapper.tinyUserEntityToVo(entity.getAssignedToUser()));
	        }
	    	// Deleted is copied unconditionally from isDeleted().
	    	DistributionUserVo.setDeleted(entity.isDeleted());

		
	}

	    return DistributionUserVo;
	}
	/**
	 * Omits the distribution and the form. This is the variant nested inside a response,
	 * which maps its form separately.
	 */
	public DistributionUserVo distUserEntityToDistUserVOShort(DistributionUserEntity entity) {
		// Apart from the distribution and the form, each copy and null check mirrors
		// distUserEntityToDistUserVO, so the two results differ only in those two properties.
		DistributionUserVo DistributionUserVo=new DistributionUserVo();
	    if(entity!=null){
	    	if(entity.isClosed()!=null){
		    	DistributionUserVo.setIsClosed(entity.isClosed());
	        }

	    	Long workflowEntryId=entityWorkflowEntryId(entity);
	    	if(workflowEntryId!=null){
			DistributionUserVo.setWorkflowEntryId(workflowEntryId);
		}
	    	if(entity.getId()!=null){
		    	DistributionUserVo.setId(entity.getId());
	        }
	    	if(entity.getReviewerEmail()!=null){
		    	DistributionUserVo.setReviewerEmail(entity.getReviewerEmail());
	        }
	    	if(entity.getReviewer()!=null){
		    	DistributionUserVo.setReviewer(userMapper.tinyUserEntityToVo(entity.getReviewer()));
	        }
	    	if(entity.getStatus()!=null){
		    	DistributionUserVo.setStatus(entity.getStatus());
	        }
	    	if(entity.getUser()!=null){
		    	DistributionUserVo.setUser(userMapper.tinyUserEntityToVo(entity.getUser()));
	        }
	    	if(entity.getOpenTill()!=null){
		    	DistributionUserVo.setOpenTill(entity.getOpenTill());
	        }
	    	if(entity.getAboutUserStatus()!=null){
		    	DistributionUserVo.setAboutUserStatus(entity.getAboutUserStatus());
	        }
	    	if(entity.getReviewerStatus()!=null){
		    	DistributionUserVo.setReviewerStatus(entity.getReviewerStatus());
	        }
	    	DistributionUserVo.setShareWithAbout(entity.getShareWithAbout());
	    	
	    	
	    	if(entity.getResponderType()!=null){
		    	DistributionUserVo.setResponderType(entity.getResponderType());
	        }
	    	if(entity.getCreatedBy()!=null){
		    	DistributionUserVo.setCreatedBy(entity.getCreatedBy());
	        }
	    	if(entity.getCreated()!=null){
		    	DistributionUserVo.setCreated(entity.getCreated());
	        }
	    	if(entity.getModifiedBy()!=null){
		    	DistributionUserVo.setModifiedBy(entity.getModifiedBy());
	        }
	    	if(entity.getModified()!=null){
		    	DistributionUserVo.setModified(entity.getModified());
	        }
	    	if(entity.getHrUser()!=null){
		    	DistributionUserVo.setHrUser(userMapper.tinyUserEntityToVo(entity.getHrUser()));
	        }
	    	if(entity.getAssignedToUser()!=null){
		    	DistributionUserVo.setAssignedToUser(userMapper.tinyUserEntityToVo(entity.getAssignedToUser()));
	        }
	    	DistributionUserVo.setDeleted(entity.isDeleted());

		
	}

	    return DistributionUserVo;
	}
	/**
	 * Uses the full distribution-user variant, so each element carries its distribution and short
	 * form; a null list gives an empty list.
	 */
	public List<DistributionUser> distUserEntiCollToDistUserVo(List<DistributionUserEntity> entity) {
	    if (entity == null) {
	        return new ArrayList<DistributionUser>();
	    }
	    List<DistributionUser> list = new ArrayList<DistributionUser>(entity.size());
	    for (DistributionUserEntity entity_ : entity) {
	        list.add(distUserEntityToDistUserVO(entity_));
	    }
	    return list;
	}
	/**
	 * The objective goes through ObjectiveMapper and the distribution user through the full
	 * variant, which in turn maps its distribution and short form; weightage is copied only when
	 * non-null.
	 */
	public DistributionUserObjectivesVo distributionUserObjectivesEntityToVo(DistributionUserObjectivesEntity entity) {
		DistributionUserObjectivesVo DistributionUserObjectivesVo=new DistributionUserObjectivesVo();
	    if(entity!=null){

	    	if(entity.getObjective()!=null){
		    	DistributionUserObjectivesVo.setObjective(objectiveMapper.objectiveEntityToVo(entity.getObjective()));
	        }
	    	if(entity.getDistributionUser()!=null){
		    	DistributionUserObjectivesVo.setDistributionUser(distUserEntityToDistUserVO(entity.getDistributionUser()));
	        }
	    	if(entity.getId()!=null){
		    	DistributionUserObjectivesVo.setId(entity.getId());
	        }
	    	if(entity.getWeightage()!=null){
		    	DistributionUserObjectivesVo.setWeightage(entity.getWeightage());
	        }

		
	}

	    return DistributionUserObjectivesVo;
	}
	/**
	 * A null list gives an empty list; otherwise each element is mapped in order through
	 * distributionUserObjectivesEntityToVo.
	 */
	public List<DistributionUserObjectives> distributionUserObjectivesEntityColltoVo(List<DistributionUserObjectivesEntity> entity) {
	    if (entity == null) {
	        return new ArrayList<DistributionUserObjectives>();
	    }
	    List<DistributionUserObjectives> list = new ArrayList<DistributionUserObjectives>(entity.size());
	    for (DistributionUserObjectivesEntity entity_ : entity) {
	        list.add(distributionUserObjectivesEntityToVo(entity_));
	    }
	    return list;
	}
	/**
	 * The form is mapped in full, with its field set, while the distribution user uses the short
	 * variant, which skips its own form and distribution, so the result holds one form rather than
	 * two.
	 */
	public ResponseVo responseEntityToVo(ResponseEntity entity) {
		ResponseVo ResponseVo=new ResponseVo();
	    if(entity!=null){

	    	if(entity.getCreatedBy()!=null){
		    	ResponseVo.setCreatedBy(entity.getCreatedBy());
	        }
	    	if(entity.getCreated()!=null){
		    	ResponseVo.setCreated(entity.getCreated());
	        }
	    	if(entity.getModifiedBy()!=null){
		    	ResponseVo.setModifiedBy(entity.getModifiedBy());
	        }
	    	if(entity.getModified()!=null){
		    	ResponseVo.setModified(entity.getModified());
	        }
	    	if(entity.getId()!=null){
		    	ResponseVo.setId(entity.getId());
	        }
	    	if(entity.getForm()!=null){
		    	ResponseVo.setForm(formEntityToFormVO(entity.getForm()));
	        }
	    	if(entity.getDistributionUser()!=null){
		    	ResponseVo.setDistributionUser(distUserEntityToDistUserVOShort(entity.getDistributionUser()));
	        }
	    	if(entity.getStatus()!=null){
		    	ResponseVo.setStatus(entity.getStatus());
	        }

		
	}

	    return ResponseVo;
	}
	/**
	 * The objective is reduced to its id through entityObjectiveId, and the field is mapped with
	 * fieldEntiToFieldVo, which brings the field's short form. Value, comment, responder and draft
	 * flag are copied only when non-null.
	 */
	public ResponseAnswerVo resAnwEntToVo(ResponseAnswerEntity entity) {
		ResponseAnswerVo ResponseAnswerVo=new ResponseAnswerVo();
	    if(entity!=null){

	    	Long objectiveId=entityObjectiveId(entity);
	    	if(objectiveId!=null){
			ResponseAnswerVo.setObjectiveId(objectiveId);
		}
	    	if(entity.getId()!=null){
		    	ResponseAnswerVo.setId(entity.getId());
	        }
	    	if(entity.getField()!=null){
		    	ResponseAnswerVo.setField(fieldEntiToFieldVo(entity.getField()));
	        }
	    	if(entity.getResponseBy()!=null){
		    	ResponseAnswerVo.setResponseBy(entity.getResponseBy());
	        }
	    	if(entity.getComment()!=null){
		    	ResponseAnswerVo.setComment(entity.getComment());
	        }
	    	if(entity.getValue()!=null){
		    	ResponseAnswerVo.setValue(entity.getValue());
	        }
	    	if(entity.getIsDraft()!=null){
		    	ResponseAnswerVo.setIsDraft(entity.getIsDraft());
	        }

		
	}

	    return ResponseAnswerVo;
	}
	/**
	 * Each response brings its own full form, so N responses map N field sets, one per response,
	 * even when several point at the same form entity.
	 */
	public List<Response> responseEntityCollToVo(ResponseEntity[] enity) {
	    if (enity == null) {
	        return new ArrayList<Response>();
	    }
	    List<Response> list = new ArrayList<Response>(enity.length);
	    for (ResponseEntity entity_ : enity) {
	        list.add(responseEntityToVo(entity_));
	    }
	    return list;
	}
	/**
	 * A null array gives an empty list; otherwise answers are mapped in array order.
	 */
	public List<ResponseAnswer> responseAnwEntityCollToVo(ResponseAnswerEntity[] enity) {
	    if (enity == null) {
	        return new ArrayList<ResponseAnswer>();
	    }
	    List<ResponseAnswer> list = new ArrayList<ResponseAnswer>(enity.length);
	    for (ResponseAnswerEntity entity_ : enity) {
	        list.add(resAnwEntToVo(entity_));
	    }
	    return list;
	}
	/**
	 * Copies id, group id and score only; no nested entities.
	 */
	public GroupScoreVo groupScoreEntityToVo(GroupScoreEntity entity) {
		GroupScoreVo GroupScoreVo=new GroupScoreVo();
	    if(entity!=null){

	    	if(entity.getId()!=null){
		    	GroupScoreVo.setId(entity.getId());
	        }
	    	if(entity.getGroupId()!=null){
		    	GroupScoreVo.setGroupId(entity.getGroupId());
	        }
	    	if(entity.getScore()!=null){
		    	GroupScoreVo.setScore(entity.getScore());
	        }

		
	}

	    return GroupScoreVo;
	}
	/**
	 * A null array gives an empty list, which secScoreEntToVo relies on to keep group scores
	 * non-null.
	 */
	public List<GroupScore> groupScoreEntCollToVo(GroupScoreEntity[] enity) {
	    if (enity == null) {
	        return new ArrayList<GroupScore>();
	    }
	    List<GroupScore> list = new ArrayList<GroupScore>(enity.length);
	    for (GroupScoreEntity entity_ : enity) {
	        list.add(groupScoreEntityToVo(entity_));
	    }
	    return list;
	}
	public SectionScoreVo secScoreEntToVo(SectionScoreEntity entity) {
		SectionScoreVo SectionScoreVo=new SectionScoreVo();
	    if(entity!=null){

	    	if(entity.getSectionId()!=null){
		    	SectionScoreVo.setSectionId(entity.getSectionId());
	        }
	    	if(entity.getScore()!=null){
		    	SectionScoreVo.setScore(entity.getScore());
	        }
	    	if(entity.getId()!=null){
		    	SectionScoreVo.setId(entity.getId());
	        }
	    	// Because groupScoreEntCollToVo never returns null, a section whose group score array
	    	// is null ends up with an empty list, not null.
	    	List<GroupScore> list3=groupScoreEntCollToVo(entity.getGroupScores());
	    	if(list3!=null){
		    	SectionScoreVo.setGroupScores(list3);
	        }else{
			SectionScoreVo.setGroupScores(new ArrayList<GroupScore>());
		}

		
	}

	    return SectionScoreVo;
	}
	/**
	 * A null array gives an empty list; otherwise section scores are mapped in array order, each
	 * with its group scores.
	 */
	public List<SectionScore> secScoreEntCollToVo(SectionScoreEntity[] enity) {
	    if (enity == null) {
	        return new ArrayList<SectionScore>();
	    }
	    List<SectionScore> list = new ArrayList<SectionScore>(enity.length);
	    for (SectionScoreEntity entity_ : enity) {
	        list.add(secScoreEntToVo(entity_));
	    }
	    return list;
	}
	/**
	 * The user goes through TeamMapper rather than UserMapper, and the response through
	 * responseEntityToVo, so each share carries the response's full form and short distribution
	 * user.
	 */
	public ResponseShareVo resShareEntToVo(ResponseShareEntity entity) {
		ResponseShareVo ResponseShareVo=new ResponseShareVo();
	    if(entity!=null){

	    	if(entity.getId()!=null){
		    	ResponseShareVo.setId(entity.getId());
	        }
	    	if(entity.getUser()!=null){
		    	ResponseShareVo.setUser(teamMapper.userEntityToVo(entity.getUser()));
	        }
	    	if(entity.getResponse()!=null){
		    	ResponseShareVo.setResponse(responseEntityToVo(entity.getResponse()));
	        }

		
	}

	    return ResponseShareVo;
	}
	/**
	 * A null array gives an empty list; otherwise each share is mapped in array order.
	 */
	public List<ResponseShare> responseShareEntityCollToVo(ResponseShareEntity[] enity) {
	    if (enity == null) {
	        return new ArrayList<ResponseShare>();
	    }
	    List<ResponseShare> list = new ArrayList<ResponseShare>(enity.length);
	    for (ResponseShareEntity entity_ : enity) {
	        list.add(resShareEntToVo(entity_));
	    }
	    return list;
	}
	
	/**
	 * Null-safe walk from distribution user to workflow entry id: it returns null as soon as the
	 * user, the entry or the id is missing; a user whose workflow entry is null yields null, and
	 * the caller then leaves workflowEntryId unset.
	 */
	private Long entityWorkflowEntryId(DistributionUserEntity distributionUser) {
		if(distributionUser==null){
			return null;
		}
		WorkflowEntryEntity workflowEntry =distributionUser.getWorkflowEntry();
		if(workflowEntry==null){
			return null;
		}
		Long idObj =workflowEntry.getId();
		if(idObj==null){
			return null;
		}
		return idObj;
	}
	 
	/**
	 * Same null-safe walk for the answer's objective id; callers set objectiveId only when this
	 * returns a non-null value.
	 */
	private Long entityObjectiveId(ResponseAnswerEntity responseAnswer) {
		if(responseAnswer==null){
			return null;
		}
		ObjectiveEntity objective =responseAnswer.getObjective();
		if(objective==null){
			return null;
		}
		Long idObj =objective.getId();
		if(idObj==null){
			return null;
		}
		return idObj;
	}
	 
}
