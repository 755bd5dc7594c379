/*
 * Converts persistence entities for workflows, form templates, forms, fields, distributions,
 * reminders, distribution users and their objectives, responses, answers, section and group
 * scores, and response shares into value objects. It works on one entity at a time or over an
 * array or list. Each single-entity method starts from a fresh value object and copies only
 * non-null properties, so a null source value leaves the value object's own default in place. A
 * null entity yields an empty value object, and a null collection yields an empty list or set,
 * never null. Nested entities go through other methods here or through the user, team and
 * objective mappers, and "Short" and "Micro" variants drop nested parts so that a form's fields do
 * not map the form again without end.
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
 * Each public method overrides FormMapper. No method here calls a setter on the entity it reads.
 * Besides the three mapper fields below, the class keeps no state, so one instance can serve any
 * number of conversions.
 */
public class FormMapperImpl implements FormMapper {

    /**
     * Mappers.getMapper finds and instantiates each mapper interface's implementation once, when
     * this object is built, and construction fails if none can be found. UserMapper supplies the
     * short and tiny user views, TeamMapper the user on a response share, and ObjectiveMapper the
     * objective on a distribution user objective.
     */
    private final UserMapper userMapper = Mappers.getMapper( UserMapper.class );
    private final TeamMapper teamMapper = Mappers.getMapper( TeamMapper.class );
    private final ObjectiveMapper objectiveMapper = Mappers.getMapper( ObjectiveMapper.class );

    /**
     * Copies only the audit fields, id, name and display name, and follows nothing nested. Forms
     * and distributions use this for their workflow, so a workflow is never expanded further than
     * this.
     */
    @Override
    public WorkflowVo workflowEntityToWorkflowVoShort(WorkflowEntity workflow) {
        WorkflowVo workflowVo = new WorkflowVo();
        // An empty object instead of null on null input is the rule for every single-entity method
        // in this class, so callers can always assign the result.
        if ( workflow == null ) {
            return workflowVo;
        }
        if ( workflow.getCreatedBy() != null ) {
            workflowVo.setCreatedBy( workflow.getCreatedBy() );
        }
        if ( workflow.getCreated() != null ) {
            workflowVo.setCreated( workflow.getCreated() );
        }
        if ( workflow.getModifiedBy() != null ) {
            workflowVo.setModifiedBy( workflow.getModifiedBy() );
        }
        if ( workflow.getModified() != null ) {
            workflowVo.setModified( workflow.getModified() );
        }
        if ( workflow.getId() != null ) {
            workflowVo.setId( workflow.getId() );
        }
        if ( workflow.getName() != null ) {
            workflowVo.setName( workflow.getName() );
        }
        if ( workflow.getDisplayName() != null ) {
            workflowVo.setDisplayName( workflow.getDisplayName() );
        }
        return workflowVo;
    }

    /**
     * The entity's settings value is stored through setSettingText, so on the value object it
     * appears under a different property name than on the entity; keep that pairing when adding or
     * renaming properties.
     */
    @Override
    public FormTemplateVo formTemplateEntiToFormTemplateVo(FormTemplateEntity entity) {
        FormTemplateVo formTemplateVo = new FormTemplateVo();
        if ( entity == null ) {
            return formTemplateVo;
        }
        if ( entity.getSettings() != null ) {
            formTemplateVo.setSettingText( entity.getSettings() );
        }
        if ( entity.getCreatedBy() != null ) {
            formTemplateVo.setCreatedBy( entity.getCreatedBy() );
        }
        if ( entity.getCreated() != null ) {
            formTemplateVo.setCreated( entity.getCreated() );
        }
        if ( entity.getModifiedBy() != null ) {
            formTemplateVo.setModifiedBy( entity.getModifiedBy() );
        }
        if ( entity.getModified() != null ) {
            formTemplateVo.setModified( entity.getModified() );
        }
        if ( entity.getId() != null ) {
            formTemplateVo.setId( entity.getId() );
        }
        if ( entity.getInternalName() != null ) {
            formTemplateVo.setInternalName( entity.getInternalName() );
        }
        if ( entity.getResponderType() != null ) {
            formTemplateVo.setResponderType( entity.getResponderType() );
        }
        if ( entity.getTemplateType() != null ) {
            formTemplateVo.setTemplateType( entity.getTemplateType() );
        }
        return formTemplateVo;
    }

    /**
     * Elements map in input order. A null element becomes an empty FormTemplateVo rather than a
     * null entry, so the result has exactly as many entries as the input. Adding a FormTemplateVo
     * to a List<FormTemplate> compiles only because FormTemplateVo is a FormTemplate.
     */
    @Override
    public List<FormTemplate> formTemplateEntiColleToVo(ArrayList<FormTemplateEntity> entities) {
        if ( entities == null ) {
            return new ArrayList<>();
        }

        // Presized to the input so the list never grows while it fills; for 12 templates the
        // backing array starts at 12 slots.
        List<FormTemplate> list = new ArrayList<FormTemplate>( entities.size() );
        for ( FormTemplateEntity formTemplateEntity : entities ) {
            list.add( formTemplateEntiToFormTemplateVo( formTemplateEntity ) );
        }

        return list;
    }

    /**
     * Builds the fullest form view: audit and descriptive fields, template, workflow in short
     * form, the last modifying user and every field. Each field goes through fieldEntiToFieldVo,
     * which maps the field's own form with formEntityToFormVoShort. That variant leaves fields
     * out, so the form → field → form chain stops after one step instead of recursing.
     */
    @Override
    public FormVo formEntityToFormVO(FormEntity entity) {
        FormVo formVo = new FormVo();
        if ( entity == null ) {
            return formVo;
        }
        if ( entity.getCreatedBy() != null ) {
            formVo.setCreatedBy( entity.getCreatedBy() );
        }
        if ( entity.getCreated() != null ) {
            formVo.setCreated( entity.getCreated() );
        }
        if ( entity.getModifiedBy() != null ) {
            formVo.setModifiedBy( entity.getModifiedBy() );
        }
        if ( entity.getModified() != null ) {
            formVo.setModified( entity.getModified() );
        }
        if ( entity.getId() != null ) {
            formVo.setId( entity.getId() );
        }
        if ( entity.getName() != null ) {
            formVo.setName( entity.getName() );
        }
        if ( entity.getDescription() != null ) {
            formVo.setDescription( entity.getDescription() );
        }
        if ( entity.getArchiveMessage() != null ) {
            formVo.setArchiveMessage( entity.getArchiveMessage() );
        }
        if ( entity.getSettings() != null ) {
            formVo.setSettings( entity.getSettings() );
        }
        if ( entity.getStatus() != null ) {
            formVo.setStatus( entity.getStatus() );
        }
        if ( entity.getDeleted() != null ) {
            formVo.setDeleted( entity.getDeleted() );
        }
        // Template and workflow go through this class's own methods, so their property rules, such
        // as settings landing in settingText, apply to the nested objects too.
        if ( entity.getFormTemplate() != null ) {
            formVo.setFormTemplate( formTemplateEntiToFormTemplateVo( entity.getFormTemplate() ) );
        }
        if ( entity.getWorkflow() != null ) {
            formVo.setWorkflow( workflowEntityToWorkflowVoShort( entity.getWorkflow() ) );
        }
        if ( entity.getModifiedByUser() != null ) {
            // The modifying user comes from UserMapper's short user view; the short and micro form
            // views leave this user out entirely.
            formVo.setModifiedByUser( userMapper.shortUserEntityToVo( entity.getModifiedByUser() ) );
        }
        // A null field array already becomes an empty set inside fieldEntityArrayToFieldSet, and
        // the else branch also falls back to an empty set, so fields is set on every form this
        // method maps from a non-null entity.
        Set<? extends Field> set = fieldEntityArrayToFieldSet( entity.getFields() );
        if ( set != null ) {
            formVo.setFields( set );
        }
        else {
            formVo.setFields( new HashSet<>() );
        }
        if ( entity.getIsDefault() != null ) {
            formVo.setIsDefault( entity.getIsDefault() );
        }
        return formVo;
    }

    /**
     * Same as formEntityToFormVO minus the modifying user and the fields. A field's own form, a
     * distribution's form and a distribution user's form all use this view, so those nested forms
     * never pull in a field list.
     */
    @Override
    public FormVo formEntityToFormVoShort(FormEntity entity) {
        FormVo formVo = new FormVo();
        if ( entity == null ) {
            return formVo;
        }
        if ( entity.getCreatedBy() != null ) {
            formVo.setCreatedBy( entity.getCreatedBy() );
        }
        if ( entity.getCreated() != null ) {
            formVo.setCreated( entity.getCreated() );
        }
        if ( entity.getModifiedBy() != null ) {
            formVo.setModifiedBy( entity.getModifiedBy() );
        }
        if ( entity.getModified() != null ) {
            formVo.setModified( entity.getModified() );
        }
        if ( entity.getId() != null ) {
            formVo.setId( entity.getId() );
        }
        if ( entity.getName() != null ) {
            formVo.setName( entity.getName() );
        }
        if ( entity.getDescription() != null ) {
            formVo.setDescription( entity.getDescription() );
        }
        if ( entity.getArchiveMessage() != null ) {
            formVo.setArchiveMessage( entity.getArchiveMessage() );
        }
        if ( entity.getSettings() != null ) {
            formVo.setSettings( entity.getSettings() );
        }
        if ( entity.getStatus() != null ) {
            formVo.setStatus( entity.getStatus() );
        }
        if ( entity.getDeleted() != null ) {
            formVo.setDeleted( entity.getDeleted() );
        }
        if ( entity.getFormTemplate() != null ) {
            formVo.setFormTemplate( formTemplateEntiToFormTemplateVo( entity.getFormTemplate() ) );
        }
        if ( entity.getWorkflow() != null ) {
            formVo.setWorkflow( workflowEntityToWorkflowVoShort( entity.getWorkflow() ) );
        }
        if ( entity.getIsDefault() != null ) {
            formVo.setIsDefault( entity.getIsDefault() );
        }
        return formVo;
    }

    /**
     * Narrower still than the short view: it also leaves out the workflow, but keeps the form
     * template.
     */
    @Override
    public FormVo formEntityToFormVoMicro(FormEntity entity) {
        FormVo formVo = new FormVo();
        if ( entity == null ) {
            return formVo;
        }
        if ( entity.getCreatedBy() != null ) {
            formVo.setCreatedBy( entity.getCreatedBy() );
        }
        if ( entity.getCreated() != null ) {
            formVo.setCreated( entity.getCreated() );
        }
        if ( entity.getModifiedBy() != null ) {
            formVo.setModifiedBy( entity.getModifiedBy() );
        }
        if ( entity.getModified() != null ) {
            formVo.setModified( entity.getModified() );
        }
        if ( entity.getId() != null ) {
            formVo.setId( entity.getId() );
        }
        if ( entity.getName() != null ) {
            formVo.setName( entity.getName() );
        }
        if ( entity.getDescription() != null ) {
            formVo.setDescription( entity.getDescription() );
        }
        if ( entity.getArchiveMessage() != null ) {
            formVo.setArchiveMessage( entity.getArchiveMessage() );
        }
        if ( entity.getSettings() != null ) {
            formVo.setSettings( entity.getSettings() );
        }
        if ( entity.getStatus() != null ) {
            formVo.setStatus( entity.getStatus() );
        }
        if ( entity.getDeleted() != null ) {
            formVo.setDeleted( entity.getDeleted() );
        }
        if ( entity.getFormTemplate() != null ) {
            formVo.setFormTemplate( formTemplateEntiToFormTemplateVo( entity.getFormTemplate() ) );
        }
        if ( entity.getIsDefault() != null ) {
            formVo.setIsDefault( entity.getIsDefault() );
        }
        return formVo;
    }

    /**
     * Uses the full form view, so each element carries its whole field set, and mapping many forms
     * this way maps every field of each. A null element fills its slot with an empty FormVo.
     */
    @Override
    public List<Form> formEntitiesToVos(FormEntity[] enity) {
        if ( enity == null ) {
            return new ArrayList<>();
        }

        List<Form> list = new ArrayList<Form>( enity.length );
        for ( FormEntity formEntity : enity ) {
            list.add( formEntityToFormVO( formEntity ) );
        }

        return list;
    }

    /**
     * Maps one field, including the deletion flag and its owning form. Section and sequence are
     * copied as they are; no ordering is applied here.
     */
    @Override
    public FieldVo fieldEntiToFieldVo(FieldEntity entity) {
        FieldVo fieldVo = new FieldVo();
        if ( entity == null ) {
            return fieldVo;
        }
        if ( entity.getCreatedBy() != null ) {
            fieldVo.setCreatedBy( entity.getCreatedBy() );
        }
        if ( entity.getCreated() != null ) {
            fieldVo.setCreated( entity.getCreated() );
        }
        if ( entity.getModifiedBy() != null ) {
            fieldVo.setModifiedBy( entity.getModifiedBy() );
        }
        if ( entity.getModified() != null ) {
            fieldVo.setModified( entity.getModified() );
        }
        if ( entity.getId() != null ) {
            fieldVo.setId( entity.getId() );
        }
        if ( entity.getName() != null ) {
            fieldVo.setName( entity.getName() );
        }
        if ( entity.getSettings() != null ) {
            fieldVo.setSettings( entity.getSettings() );
        }
        if ( entity.getType() != null ) {
            fieldVo.setType( entity.getType() );
        }
        if ( entity.getSequence() != null ) {
            fieldVo.setSequence( entity.getSequence() );
        }
        if ( entity.getSection() != null ) {
            fieldVo.setSection( entity.getSection() );
        }
        // The short form view is needed here. The full view maps fields, and each of those fields
        // would map this form again without end.
        if ( entity.getForm() != null ) {
            fieldVo.setForm( formEntityToFormVoShort( entity.getForm() ) );
        }
        if ( entity.getIsDeleted() != null ) {
            fieldVo.setIsDeleted( entity.getIsDeleted() );
        }
        return fieldVo;
    }

    /**
     * List counterpart of fieldEntityArrayToFieldSet: it keeps input order and keeps fields that
     * compare equal, where the set version keeps neither.
     */
    @Override
    public List<Field> fieldEntiCollToFieldVo(FieldEntity[] enity) {
        if ( enity == null ) {
            return new ArrayList<>();
        }

        List<Field> list = new ArrayList<Field>( enity.length );
        for ( FieldEntity fieldEntity : enity ) {
            list.add( fieldEntiToFieldVo( fieldEntity ) );
        }

        return list;
    }

    /**
     * A HashSet keeps no order, so callers that need fields in sequence must sort the result
     * themselves. FieldVo values equal under FieldVo's equals collapse into one entry, so the set
     * can be smaller than the array.
     */
    @Override
    public Set<FieldVo> fieldEntityArrayToFieldSet(FieldEntity[] entities) {
        if ( entities == null ) {
            return new HashSet<>();
        }

        // Sizes the set so the input fits under HashSet's default 0.75 load factor without
        // resizing, with a floor of 16. For 30 fields, 30 / 0.75 = 40, plus 1 is 41, which beats
        // 16. For 6 fields, 8 + 1 = 9, so 16 is used.
        Set<FieldVo> set = new HashSet<>( Math.max( (int) ( entities.length / .75f ) + 1, 16 ) );
        for ( FieldEntity fieldEntity : entities ) {
            set.add( fieldEntiToFieldVo( fieldEntity ) );
        }

        return set;
    }

    /**
     * Copies the distribution's own values plus its workflow and its form, both in short form, so
     * the form arrives without fields. distributionEntityToDistributionVoComplete is the variant
     * that includes them.
     */
    @Override
    public DistributionVo distributionEntityToDistributionVo(DistributionEntity entity) {
        DistributionVo distributionVo = new DistributionVo();
        if ( entity == null ) {
            return distributionVo;
        }
        if ( entity.getCreatedBy() != null ) {
            distributionVo.setCreatedBy( entity.getCreatedBy() );
        }
        if ( entity.getCreated() != null ) {
            distributionVo.setCreated( entity.getCreated() );
        }
        if ( entity.getModifiedBy() != null ) {
            distributionVo.setModifiedBy( entity.getModifiedBy() );
        }
        if ( entity.getModified() != null ) {
            distributionVo.setModified( entity.getModified() );
        }
        if ( entity.getId() != null ) {
            distributionVo.setId( entity.getId() );
        }
        if ( entity.getTitle() != null ) {
            distributionVo.setTitle( entity.getTitle() );
        }
        if ( entity.getDescription() != null ) {
            distributionVo.setDescription( entity.getDescription() );
        }
        if ( entity.getEndDate() != null ) {
            distributionVo.setEndDate( entity.getEndDate() );
        }
        if ( entity.getStartDate() != null ) {
            distributionVo.setStartDate( entity.getStartDate() );
        }
        if ( entity.getScheduleDate() != null ) {
            distributionVo.setScheduleDate( entity.getScheduleDate() );
        }
        if ( entity.getReviewPeriodEnd() != null ) {
            distributionVo.setReviewPeriodEnd( entity.getReviewPeriodEnd() );
        }
        if ( entity.getReviewPeriodStart() != null ) {
            distributionVo.setReviewPeriodStart( entity.getReviewPeriodStart() );
        }
        if ( entity.getStatus() != null ) {
            distributionVo.setStatus( entity.getStatus() );
        }
        if ( entity.getReasonForArchival() != null ) {
            distributionVo.setReasonForArchival( entity.getReasonForArchival() );
        }
        if ( entity.getOpenTill() != null ) {
            distributionVo.setOpenTill( entity.getOpenTill() );
        }
        if ( entity.getIsAutoClose() != null ) {
            distributionVo.setIsAutoClose( entity.getIsAutoClose() );
        }
        // deleted is copied without a null check, unlike the properties around it, so the value
        // object always receives whatever isDeleted returns.
        distributionVo.setDeleted( entity.isDeleted() );
        if ( entity.getAnonymity() != null ) {
            distributionVo.setAnonymity( entity.getAnonymity() );
        }
        if ( entity.getWorkflow() != null ) {
            distributionVo.setWorkflow( workflowEntityToWorkflowVoShort( entity.getWorkflow() ) );
        }
        if ( entity.getForm() != null ) {
            distributionVo.setForm( formEntityToFormVoShort( entity.getForm() ) );
        }
        // isResponseView is likewise copied with no null check, as the last step before returning.
        distributionVo.setIsResponseView( entity.getIsResponseView() );
        return distributionVo;
    }

    /**
     * Same as distributionEntityToDistributionVo except that the form goes through
     * formEntityToFormVO. The result therefore carries the form's full field set and its modifying
     * user.
     */
    @Override
    public DistributionVo distributionEntityToDistributionVoComplete(DistributionEntity entity) {
        DistributionVo distributionVo = new DistributionVo();
        if ( entity == null ) {
            return distributionVo;
        }
        if ( entity.getCreatedBy() != null ) {
            distributionVo.setCreatedBy( entity.getCreatedBy() );
        }
        if ( entity.getCreated() != null ) {
            distributionVo.setCreated( entity.getCreated() );
        }
        if ( entity.getModifiedBy() != null ) {
            distributionVo.setModifiedBy( entity.getModifiedBy() );
        }
        if ( entity.getModified() != null ) {
            distributionVo.setModified( entity.getModified() );
        }
        if ( entity.getId() != null ) {
            distributionVo.setId( entity.getId() );
        }
        if ( entity.getTitle() != null ) {
            distributionVo.setTitle( entity.getTitle() );
        }
        if ( entity.getDescription() != null ) {
            distributionVo.setDescription( entity.getDescription() );
        }
        if ( entity.getEndDate() != null ) {
            distributionVo.setEndDate( entity.getEndDate() );
        }
        if ( entity.getStartDate() != null ) {
            distributionVo.setStartDate( entity.getStartDate() );
        }
        if ( entity.getScheduleDate() != null ) {
            distributionVo.setScheduleDate( entity.getScheduleDate() );
        }
        if ( entity.getReviewPeriodEnd() != null ) {
            distributionVo.setReviewPeriodEnd( entity.getReviewPeriodEnd() );
        }
        if ( entity.getReviewPeriodStart() != null ) {
            distributionVo.setReviewPeriodStart( entity.getReviewPeriodStart() );
        }
        if ( entity.getStatus() != null ) {
            distributionVo.setStatus( entity.getStatus() );
        }
        if ( entity.getReasonForArchival() != null ) {
            distributionVo.setReasonForArchival( entity.getReasonForArchival() );
        }
        if ( entity.getOpenTill() != null ) {
            distributionVo.setOpenTill( entity.getOpenTill() );
        }
        if ( entity.getIsAutoClose() != null ) {
            distributionVo.setIsAutoClose( entity.getIsAutoClose() );
        }
        distributionVo.setDeleted( entity.isDeleted() );
        if ( entity.getAnonymity() != null ) {
            distributionVo.setAnonymity( entity.getAnonymity() );
        }
        if ( entity.getWorkflow() != null ) {
            distributionVo.setWorkflow( workflowEntityToWorkflowVoShort( entity.getWorkflow() ) );
        }
        if ( entity.getForm() != null ) {
            distributionVo.setForm( formEntityToFormVO( entity.getForm() ) );
        }
        distributionVo.setIsResponseView( entity.getIsResponseView() );
        return distributionVo;
    }

    /**
     * Uses the non-complete distribution mapping, so the forms in this list come without fields.
     */
    @Override
    public List<Distribution> distEntiCollToDistVo(ArrayList<DistributionEntity> enity) {
        if ( enity == null ) {
            return new ArrayList<>();
        }

        List<Distribution> list = new ArrayList<Distribution>( enity.size() );
        for ( DistributionEntity distributionEntity : enity ) {
            list.add( distributionEntityToDistributionVo( distributionEntity ) );
        }

        return list;
    }

    /**
     * Maps the reminder's id, date and sent flag. Its distribution goes through
     * distributionEntityToDistributionVo, so it arrives with only the short form.
     */
    @Override
    public DistributionReminderVo distReminderEntityToDistReminderVo(DistributionReminderEntity entity) {
        DistributionReminderVo distributionReminderVo = new DistributionReminderVo();
        if ( entity == null ) {
            return distributionReminderVo;
        }
        if ( entity.getId() != null ) {
            distributionReminderVo.setId( entity.getId() );
        }
        if ( entity.getReminderDate() != null ) {
            distributionReminderVo.setReminderDate( entity.getReminderDate() );
        }
        if ( entity.getReminderSent() != null ) {
            distributionReminderVo.setReminderSent( entity.getReminderSent() );
        }
        if ( entity.getDistribution() != null ) {
            distributionReminderVo.setDistribution( distributionEntityToDistributionVo( entity.getDistribution() ) );
        }
        return distributionReminderVo;
    }

    /**
     * Each reminder expands its distribution again, so several reminders for one distribution
     * repeat that distribution's data in every entry.
     */
    @Override
    public List<DistributionReminder> distReminderEntiCollToDistReminderVo(ArrayList<DistributionReminderEntity> enity) {
        if ( enity == null ) {
            return new ArrayList<>();
        }

        List<DistributionReminder> list = new ArrayList<DistributionReminder>( enity.size() );
        for ( DistributionReminderEntity distributionReminderEntity : enity ) {
            list.add( distReminderEntityToDistReminderVo( distributionReminderEntity ) );
        }

        return list;
    }

    /**
     * Builds the fullest distribution-user view: closed flag, the workflow entry reduced to its
     * id, and statuses. Every linked user (user, reviewer, HR user, assigned-to user) goes through
     * UserMapper's tiny view. The distribution carries its short form, and the user's own form is
     * also in short form.
     */
    @Override
    public DistributionUserVo distUserEntityToDistUserVO(DistributionUserEntity entity) {
        DistributionUserVo distributionUserVo = new DistributionUserVo();
        if ( entity == null ) {
            return distributionUserVo;
        }
        if ( entity.isClosed() != null ) {
            distributionUserVo.setIsClosed( entity.isClosed() );
        }
        // Only the workflow entry's id is kept. entityWorkflowEntryId returns null when the entry
        // or its id is missing, and then workflowEntryId stays at the value object's default.
        Long id = entityWorkflowEntryId( entity );
        if ( id != null ) {
            distributionUserVo.setWorkflowEntryId( id );
        }
        if ( entity.getId() != null ) {
            distributionUserVo.setId( entity.getId() );
        }
        if ( entity.getReviewerEmail() != null ) {
            distributionUserVo.setReviewerEmail( entity.getReviewerEmail() );
        }
        if ( entity.getReviewer() != null ) {
            distributionUserVo.setReviewer( userMapper.tinyUserEntityToVo( entity.getReviewer() ) );
        }
        if ( entity.getStatus() != null ) {
            distributionUserVo.setStatus( entity.getStatus() );
        }
        if ( entity.getUser() != null ) {
            distributionUserVo.setUser( userMapper.tinyUserEntityToVo( entity.getUser() ) );
        }
        if ( entity.getDistribution() != null ) {
            distributionUserVo.setDistribution( distributionEntityToDistributionVo( entity.getDistribution() ) );
        }
        if ( entity.getOpenTill() != null ) {
            distributionUserVo.setOpenTill( entity.getOpenTill() );
        }
        if ( entity.getAboutUserStatus() != null ) {
            distributionUserVo.setAboutUserStatus( entity.getAboutUserStatus() );
        }
        if ( entity.getReviewerStatus() != null ) {
            distributionUserVo.setReviewerStatus( entity.getReviewerStatus() );
        }
        // shareWithAbout is copied with no null check, unlike its neighbours.
        distributionUserVo.setShareWithAbout( entity.getShareWithAbout() );
        if ( entity.getResponderType() != null ) {
            distributionUserVo.setResponderType( entity.getResponderType() );
        }
        if ( entity.getCreatedBy() != null ) {
            distributionUserVo.setCreatedBy( entity.getCreatedBy() );
        }
        if ( entity.getCreated() != null ) {
            distributionUserVo.setCreated( entity.getCreated() );
        }
        if ( entity.getModifiedBy() != null ) {
            distributionUserVo.setModifiedBy( entity.getModifiedBy() );
        }
        if ( entity.getModified() != null ) {
            distributionUserVo.setModified( entity.getModified() );
        }
        if ( entity.getForm() != null ) {
            distributionUserVo.setForm( formEntityToFormVoShort( entity.getForm() ) );
        }
        if ( entity.getHrUser() != null ) {
            distributionUserVo.setHrUser( userMapper.tinyUserEntityToVo( entity.getHrUser() ) );
        }
        if ( entity.getAssignedToUser() != null ) {
            distributionUserVo.setAssignedToUser( userMapper.tinyUserEntityToVo( entity.getAssignedToUser() ) );
        }
        // deleted is also set unconditionally, after all the null-checked properties.
        distributionUserVo.setDeleted( entity.isDeleted() );
        return distributionUserVo;
    }

    /**
     * Leaves out distribution and form. responseEntityToVo uses this because the
     * response already carries its own full form.
     */
    @Override
    public DistributionUserVo distUserEntityToDistUserVOShort(DistributionUserEntity entity) {
        // Copying rules match the full view, including the unconditional shareWithAbout and
        // deleted.
        DistributionUserVo distributionUserVo = new DistributionUserVo();
        if ( entity == null ) {
            return distributionUserVo;
        }
        if ( entity.isClosed() != null ) {
            distributionUserVo.setIsClosed( entity.isClosed() );
        }
        Long id = entityWorkflowEntryId( entity );
        if ( id != null ) {
            distributionUserVo.setWorkflowEntryId( id );
        }
        if ( entity.getId() != null ) {
            distributionUserVo.setId( entity.getId() );
        }
        if ( entity.getReviewerEmail() != null ) {
            distributionUserVo.setReviewerEmail( entity.getReviewerEmail() );
        }
        if ( entity.getReviewer() != null ) {
            distributionUserVo.setReviewer( userMapper.tinyUserEntityToVo( entity.getReviewer() ) );
        }
        if ( entity.getStatus() != null ) {
            distributionUserVo.setStatus( entity.getStatus() );
        }
        if ( entity.getUser() != null ) {
            distributionUserVo.setUser( userMapper.tinyUserEntityToVo( entity.getUser() ) );
        }
        if ( entity.getOpenTill() != null ) {
            distributionUserVo.setOpenTill( entity.getOpenTill() );
        }
        if ( entity.getAboutUserStatus() != null ) {
            distributionUserVo.setAboutUserStatus( entity.getAboutUserStatus() );
        }
        if ( entity.getReviewerStatus() != null ) {
            distributionUserVo.setReviewerStatus( entity.getReviewerStatus() );
        }
        distributionUserVo.setShareWithAbout( entity.getShareWithAbout() );
        if ( entity.getResponderType() != null ) {
            distributionUserVo.setResponderType( entity.getResponderType() );
        }
        if ( entity.getCreatedBy() != null ) {
            distributionUserVo.setCreatedBy( entity.getCreatedBy() );
        }
        if ( entity.getCreated() != null ) {
            distributionUserVo.setCreated( entity.getCreated() );
        }
        if ( entity.getModifiedBy() != null ) {
            distributionUserVo.setModifiedBy( entity.getModifiedBy() );
        }
        if ( entity.getModified() != null ) {
            distributionUserVo.setModified( entity.getModified() );
        }
        if ( entity.getHrUser() != null ) {
            distributionUserVo.setHrUser( userMapper.tinyUserEntityToVo( entity.getHrUser() ) );
        }
        if ( entity.getAssignedToUser() != null ) {
            distributionUserVo.setAssignedToUser( userMapper.tinyUserEntityToVo( entity.getAssignedToUser() ) );
        }
        distributionUserVo.setDeleted( entity.isDeleted() );
        return distributionUserVo;
    }

    /**
     * Uses the full distribution-user view, so every element also carries its distribution and
     * form. The input is a List rather than an array, but null handling matches the array methods.
     */
    @Override
    public List<DistributionUser> distUserEntiCollToDistUserVo(List<DistributionUserEntity> enity) {
        if ( enity == null ) {
            return new ArrayList<>();
        }

        List<DistributionUser> list = new ArrayList<DistributionUser>( enity.size() );
        for ( DistributionUserEntity distributionUserEntity : enity ) {
            list.add( distUserEntityToDistUserVO( distributionUserEntity ) );
        }

        return list;
    }

    /**
     * Pairs an objective, mapped by ObjectiveMapper, with its weightage and the full
     * distribution-user view, which in turn pulls in that user's distribution and form.
     */
    @Override
    public DistributionUserObjectivesVo distributionUserObjectivesEntityToVo(DistributionUserObjectivesEntity entity) {
        DistributionUserObjectivesVo distributionUserObjectivesVo = new DistributionUserObjectivesVo();
        if ( entity == null ) {
            return distributionUserObjectivesVo;
        }
        if ( entity.getObjective() != null ) {
            distributionUserObjectivesVo.setObjective( objectiveMapper.objectiveEntityToVo( entity.getObjective() ) );
        }
        if ( entity.getDistributionUser() != null ) {
            distributionUserObjectivesVo.setDistributionUser( distUserEntityToDistUserVO( entity.getDistributionUser() ) );
        }
        if ( entity.getId() != null ) {
            distributionUserObjectivesVo.setId( entity.getId() );
        }
        if ( entity.getWeightage() != null ) {
            distributionUserObjectivesVo.setWeightage( entity.getWeightage() );
        }
        return distributionUserObjectivesVo;
    }

    /**
     * Each element goes through the full distribution-user view. Null elements become empty value
     * objects rather than null entries, so the output size matches the input.
     */
    @Override
    public List<DistributionUserObjectives> distributionUserObjectivesEntityColltoVo(List<DistributionUserObjectivesEntity> entity) {
        if ( entity == null ) {
            return new ArrayList<>();
        }

        List<DistributionUserObjectives> list = new ArrayList<DistributionUserObjectives>( entity.size() );
        for ( DistributionUserObjectivesEntity distributionUserObjectivesEntity : entity ) {
            list.add( distributionUserObjectivesEntityToVo( distributionUserObjectivesEntity ) );
        }

        return list;
    }

    /**
     * Maps a response with its full form, fields included, and its distribution user in the short
     * view. Only the id, audit fields and status come from the response itself. Answers and scores
     * are not attached here; resAnwEntToVo and secScoreEntToVo map them separately.
     */
    @Override
    public ResponseVo responseEntityToVo(ResponseEntity entity) {
        ResponseVo responseVo = new ResponseVo();
        if ( entity == null ) {
            return responseVo;
        }
        if ( entity.getCreatedBy() != null ) {
            responseVo.setCreatedBy( entity.getCreatedBy() );
        }
        if ( entity.getCreated() != null ) {
            responseVo.setCreated( entity.getCreated() );
        }
        if ( entity.getModifiedBy() != null ) {
            responseVo.setModifiedBy( entity.getModifiedBy() );
        }
        if ( entity.getModified() != null ) {
            responseVo.setModified( entity.getModified() );
        }
        if ( entity.getId() != null ) {
            responseVo.setId( entity.getId() );
        }
        if ( entity.getForm() != null ) {
            responseVo.setForm( formEntityToFormVO( entity.getForm() ) );
        }
        if ( entity.getDistributionUser() != null ) {
            responseVo.setDistributionUser( distUserEntityToDistUserVOShort( entity.getDistributionUser() ) );
        }
        if ( entity.getStatus() != null ) {
            responseVo.setStatus( entity.getStatus() );
        }
        return responseVo;
    }

    /**
     * The answer's objective is reduced to its id. Its field is mapped in full through
     * fieldEntiToFieldVo, which also brings along the field's form in short form.
     */
    @Override
    public ResponseAnswerVo resAnwEntToVo(ResponseAnswerEntity entity) {
        ResponseAnswerVo responseAnswerVo = new ResponseAnswerVo();
        if ( entity == null ) {
            return responseAnswerVo;
        }
        // entityObjectiveId returns null for a missing objective or objective id, and then
        // objectiveId is left at its default instead of being set.
        Long id = entityObjectiveId( entity );
        if ( id != null ) {
            responseAnswerVo.setObjectiveId( id );
        }
        if ( entity.getId() != null ) {
            responseAnswerVo.setId( entity.getId() );
        }
        if ( entity.getField() != null ) {
            responseAnswerVo.setField( fieldEntiToFieldVo( entity.getField() ) );
        }
        if ( entity.getResponseBy() != null ) {
            responseAnswerVo.setResponseBy( entity.getResponseBy() );
        }
        if ( entity.getComment() != null ) {
            responseAnswerVo.setComment( entity.getComment() );
        }
        if ( entity.getValue() != null ) {
            responseAnswerVo.setValue( entity.getValue() );
        }
        if ( entity.getIsDraft() != null ) {
            responseAnswerVo.setIsDraft( entity.getIsDraft() );
        }
        return responseAnswerVo;
    }

    /**
     * Each response is mapped with its full form, so responses sharing one form each carry their
     * own copy of that form's fields.
     */
    @Override
    public List<Response> responseEntityCollToVo(ResponseEntity[] enity) {
        if ( enity == null ) {
            return new ArrayList<>();
        }

        List<Response> list = new ArrayList<Response>( enity.length );
        for ( ResponseEntity responseEntity : enity ) {
            list.add( responseEntityToVo( responseEntity ) );
        }

        return list;
    }

    /**
     * Answers keep input order; a null element becomes an empty ResponseAnswerVo in its slot.
     */
    @Override
    public List<ResponseAnswer> responseAnwEntityCollToVo(ResponseAnswerEntity[] enity) {
        if ( enity == null ) {
            return new ArrayList<>();
        }

        List<ResponseAnswer> list = new ArrayList<ResponseAnswer>( enity.length );
        for ( ResponseAnswerEntity responseAnswerEntity : enity ) {
            list.add( resAnwEntToVo( responseAnswerEntity ) );
        }

        return list;
    }

    /**
     * Copies id, group id and score; any that are null leave the value object's default.
     */
    @Override
    public GroupScoreVo groupScoreEntityToVo(GroupScoreEntity entity) {
        GroupScoreVo groupScoreVo = new GroupScoreVo();
        if ( entity == null ) {
            return groupScoreVo;
        }
        if ( entity.getId() != null ) {
            groupScoreVo.setId( entity.getId() );
        }
        if ( entity.getGroupId() != null ) {
            groupScoreVo.setGroupId( entity.getGroupId() );
        }
        if ( entity.getScore() != null ) {
            groupScoreVo.setScore( entity.getScore() );
        }
        return groupScoreVo;
    }

    @Override
    public List<GroupScore> groupScoreEntCollToVo(GroupScoreEntity[] enity) {
        if ( enity == null ) {
            return new ArrayList<>();
        }

        List<GroupScore> list = new ArrayList<GroupScore>( enity.length );
        for ( GroupScoreEntity groupScoreEntity : enity ) {
            list.add( groupScoreEntityToVo( groupScoreEntity ) );
        }

        return list;
    }

    /**
     * Copies the section id, score and id, then maps the nested group-score array.
     */
    @Override
    public SectionScoreVo secScoreEntToVo(SectionScoreEntity entity) {
        SectionScoreVo sectionScoreVo = new SectionScoreVo();
        if ( entity == null ) {
            return sectionScoreVo;
        }
        if ( entity.getSectionId() != null ) {
            sectionScoreVo.setSectionId( entity.getSectionId() );
        }
        if ( entity.getScore() != null ) {
            sectionScoreVo.setScore( entity.getScore() );
        }
        if ( entity.getId() != null ) {
            sectionScoreVo.setId( entity.getId() );
        }
        // groupScoreEntCollToVo turns a null array into an empty list, and the else branch also
        // sets an empty list, so groupScores is set on every section score mapped from a non-null
        // entity.
        List<GroupScore> list = groupScoreEntCollToVo( entity.getGroupScores() );
        if ( list != null ) {
            sectionScoreVo.setGroupScores( list );
        }
        else {
            sectionScoreVo.setGroupScores( new ArrayList<>() );
        }
        return sectionScoreVo;
    }

    @Override
    public List<SectionScore> secScoreEntCollToVo(SectionScoreEntity[] enity) {
        if ( enity == null ) {
            return new ArrayList<>();
        }

        List<SectionScore> list = new ArrayList<SectionScore>( enity.length );
        for ( SectionScoreEntity sectionScoreEntity : enity ) {
            list.add( secScoreEntToVo( sectionScoreEntity ) );
        }

        return list;
    }

    /**
     * Maps the shared-with user through TeamMapper rather than UserMapper. The response goes
     * through responseEntityToVo, so each share carries its response's full form and fields.
     */
    @Override
    public ResponseShareVo resShareEntToVo(ResponseShareEntity entity) {
        ResponseShareVo responseShareVo = new ResponseShareVo();
        if ( entity == null ) {
            return responseShareVo;
        }
        if ( entity.getId() != null ) {
            responseShareVo.setId( entity.getId() );
        }
        if ( entity.getUser() != null ) {
            responseShareVo.setUser( teamMapper.userEntityToVo( entity.getUser() ) );
        }
        if ( entity.getResponse() != null ) {
            responseShareVo.setResponse( responseEntityToVo( entity.getResponse() ) );
        }
        return responseShareVo;
    }

    /**
     * A null array gives an empty list; each share in turn expands its whole response.
     */
    @Override
    public List<ResponseShare> responseShareEntityCollToVo(ResponseShareEntity[] enity) {
        if ( enity == null ) {
            return new ArrayList<>();
        }

        List<ResponseShare> list = new ArrayList<ResponseShare>( enity.length );
        for ( ResponseShareEntity responseShareEntity : enity ) {
            list.add( resShareEntToVo( responseShareEntity ) );
        }

        return list;
    }

    /**
     * Walks distribution user → workflow entry → id and returns null at the first missing link, so
     * callers can skip the setter instead of throwing.
     */
    private Long entityWorkflowEntryId(DistributionUserEntity distributionUserEntity) {
        if ( distributionUserEntity == null ) {
            return null;
        }
        WorkflowEntryEntity workflowEntry = distributionUserEntity.getWorkflowEntry();
        if ( workflowEntry == null ) {
            return null;
        }
        Long id = workflowEntry.getId();
        if ( id == null ) {
            return null;
        }
        return id;
    }

    /**
     * Walks answer → objective → id the same way, returning null as soon as any step is missing.
     */
    private Long entityObjectiveId(ResponseAnswerEntity responseAnswerEntity) {
        if ( responseAnswerEntity == null ) {
            return null;
        }
        ObjectiveEntity objective = responseAnswerEntity.getObjective();
        if ( objective == null ) {
            return null;
        }
        Long id = objective.getId();
        if ( id == null ) {
            return null;
        }
        return id;
    }
}
