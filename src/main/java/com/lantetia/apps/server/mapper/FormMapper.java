/*
 * Declares the MapStruct conversions from persistence entities to value objects for workflows,
 * form templates, forms, fields, distributions and their reminders, distribution users and
 * objectives, responses, answers, scores and shares. MapStruct generates the implementation.
 * Nested properties are mapped by other methods here or by the mappers listed in uses. Where
 * several methods map the same types, the qualifier annotations choose which one handles a nested
 * property. The short and micro variants trim nested data, so that, for example, a field or a
 * response's distribution user carries a lightweight object instead of a full graph.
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
import com.lantetia.apps.server.mapper.Qualifiers.CompleteDistributionTranslator;
import com.lantetia.apps.server.mapper.Qualifiers.MicroFormTranslator;
import com.lantetia.apps.server.mapper.Qualifiers.ShortDistributionUserTranslator;
import com.lantetia.apps.server.mapper.Qualifiers.ShortFormTranslator;
import com.lantetia.apps.server.mapper.Qualifiers.ShortUserTranslator;
import com.lantetia.apps.server.mapper.Qualifiers.ShortWorkflowTranslator;
import com.lantetia.apps.server.mapper.Qualifiers.TinyUserTranslator;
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
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntity;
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
import java.util.List;
import java.util.Set;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

/**
 * RETURN_DEFAULT makes a null source map to an empty object or empty collection rather than null.
 * ALWAYS makes the generated code null-check every source property before copying it, so a null
 * property leaves the target's own value in place.
 */
@Mapper(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT,nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        uses = {UserMapper.class, DesignationMapper.class, RoleMapper.class, LabelMapper.class,
        TeamMapper.class, ObjectiveMapper.class})
public interface FormMapper
{
    // The generated implementation is loaded through Mappers.getMapper for callers outside
    // dependency injection. It is created once when the interface is initialised and is shared by
    // every caller.
    FormMapper INSTANCE = Mappers.getMapper(FormMapper.class);

    //********************** For Workflow **********************
    @ShortWorkflowTranslator
    @Mappings(value = {@Mapping(target = "descriptor", ignore = true)})
    WorkflowVo workflowEntityToWorkflowVoShort(WorkflowEntity workflowEntity);

    //********************** For FormTemplate **********************
    @Mapping(target = "settingText", source = "settings")
    FormTemplateVo formTemplateEntiToFormTemplateVo(FormTemplateEntity formTemplateEntity);

    // Maps each entity in the list with formTemplateEntiToFormTemplateVo, which copies settings
    // into settingText. resultType names FormTemplateVo as the class built for each element.
    @BeanMapping(resultType = FormTemplateVo.class)
    List<FormTemplate> formTemplateEntiColleToVo(ArrayList<FormTemplateEntity> obj);

    //********************** For Form **********************
    @Mappings(value = {@Mapping(target = "modifiedByUser", qualifiedBy = ShortUserTranslator.class),
                       @Mapping(target = "workflow", qualifiedBy = ShortWorkflowTranslator.class)})
    FormVo formEntityToFormVO(FormEntity formEntity);

    // This form variant is selected wherever a mapping names ShortFormTranslator, as for the form
    // inside a field, a distribution and a full distribution user. It drops the modifier and both
    // field collections, so a nested form never pulls in its fields. Because fieldEntiToFieldVo
    // uses it, a full form's fields point back to a field-less form instead of repeating the whole
    // form.
    @ShortFormTranslator
    @Mappings(value = {@Mapping(target = "modifiedByUser", ignore = true),
                       @Mapping(target = "fields", ignore = true),
                       @Mapping(target = "fieldsList", ignore =true),
                       @Mapping(target = "workflow", qualifiedBy = ShortWorkflowTranslator.class)})
    FormVo formEntityToFormVoShort(FormEntity formEntity);

    // The smallest form variant is like the short one but also leaves workflow unset, so only the
    // form's own simple properties are copied. It is picked only where a mapping names
    // MicroFormTranslator.
    @MicroFormTranslator
    @Mappings(value = {@Mapping(target = "modifiedByUser", ignore = true),
            @Mapping(target = "fields", ignore = true),
            @Mapping(target = "fieldsList", ignore =true),
            @Mapping(target = "workflow", ignore = true)})
    FormVo formEntityToFormVoMicro(FormEntity formEntity);

    // Each element is built as a FormVo by the unqualified formEntityToFormVO, giving full forms
    // with a short modifier and a short workflow. A null array yields an empty list under
    // RETURN_DEFAULT, as an empty array does.
    @BeanMapping(resultType = FormVo.class)
    List<Form> formEntitiesToVos(FormEntity[] formEntityCollection);


    //********************** For Field **********************

    @Mappings(value = {@Mapping(target = "form", qualifiedBy = ShortFormTranslator.class)})
    FieldVo fieldEntiToFieldVo(FieldEntity formEntity);

    // Each FieldVo carries its form through the short form variant, so a list of 5 fields holds 5
    // form objects without fields.
    @BeanMapping(resultType = FieldVo.class)
    List<Field> fieldEntiCollToFieldVo(FieldEntity[] formEntityCollection);

    // The element mapping is the same, but the results go into a Set. Fields that are equal under
    // FieldVo's equals collapse into one, and iteration order is not tied to the array's order.
    Set<FieldVo> fieldEntityArrayToFieldSet(FieldEntity[] formEntityCollection);

    //********************** For Distribution **********************
    @Mappings(value = {@Mapping(target = "form", qualifiedBy = ShortFormTranslator.class),
                       @Mapping(target = "workflow", qualifiedBy = ShortWorkflowTranslator.class)})
    DistributionVo distributionEntityToDistributionVo(DistributionEntity distributionEntity);

    // Unlike distributionEntityToDistributionVo, the form here is not qualified, so MapStruct uses
    // the unqualified full form mapping and the distribution carries the form with its fields.
    // Only the workflow is shortened.
    @CompleteDistributionTranslator
    @Mappings(value = {@Mapping(target = "workflow", qualifiedBy = ShortWorkflowTranslator.class)})
    DistributionVo distributionEntityToDistributionVoComplete(DistributionEntity distributionEntity);

    // Elements go through distributionEntityToDistributionVo, the only unqualified
    // DistributionEntity mapping, so each listed distribution has a short form and a short
    // workflow.
    @BeanMapping(resultType = DistributionVo.class)
    List<Distribution> distEntiCollToDistVo(ArrayList<DistributionEntity> distributionEntities);

    //*********************** For DistributionReminder ***********************
   DistributionReminderVo distReminderEntityToDistReminderVo(DistributionReminderEntity distributionReminderEntity);

    // Each reminder is mapped by distReminderEntityToDistReminderVo with default property
    // matching, without nested qualifiers.
    @BeanMapping(resultType = DistributionReminderVo.class)
    List<DistributionReminder> distReminderEntiCollToDistReminderVo(ArrayList<DistributionReminderEntity> distributionReminderEntiCollToDistReminderVo);

   //*********************** For DistributionUser ***********************
    @Mappings(value = {@Mapping(target = "form", qualifiedBy = ShortFormTranslator.class),
                       @Mapping(target = "assignedToUser", qualifiedBy = TinyUserTranslator.class),
                       @Mapping(target = "reviewer", qualifiedBy = TinyUserTranslator.class),
                       @Mapping(target = "hrUser", qualifiedBy = TinyUserTranslator.class),
                       @Mapping(target = "user", qualifiedBy = TinyUserTranslator.class),
                       @Mapping(target = "workflowEntryId", source = "workflowEntry.id"),
                       @Mapping(target = "isClosed", source = "closed")
                       })
    DistributionUserVo distUserEntityToDistUserVO(DistributionUserEntity DistributionUserEntity);

    // This variant is used for the distribution user inside a response. It leaves form and
    // distribution unset but keeps the four tiny user references. workflowEntryId reads
    // workflowEntry.id, so with the null checks a missing workflow entry leaves the id unset.
    // isClosed takes the entity's closed property because the names differ.
    @ShortDistributionUserTranslator
    @Mappings(value = {@Mapping(target = "form", ignore = true),
            @Mapping(target = "distribution", ignore = true),
            @Mapping(target = "assignedToUser", qualifiedBy = TinyUserTranslator.class),
            @Mapping(target = "reviewer", qualifiedBy = TinyUserTranslator.class),
            @Mapping(target = "hrUser", qualifiedBy = TinyUserTranslator.class),
            @Mapping(target = "user", qualifiedBy = TinyUserTranslator.class),
            @Mapping(target = "workflowEntryId", source = "workflowEntry.id"),
            @Mapping(target = "isClosed", source = "closed")
            })
    DistributionUserVo distUserEntityToDistUserVOShort(DistributionUserEntity DistributionUserEntity);

    // Each element uses the unqualified distUserEntityToDistUserVO, so every listed user carries a
    // short form and tiny user references.
    @BeanMapping(resultType = DistributionUserVo.class)
    List<DistributionUser> distUserEntiCollToDistUserVo(List<DistributionUserEntity> distributionUserEntiCollToDistUserVo);

    //*********************** For DistributionUserObjectives ***********************
    DistributionUserObjectivesVo distributionUserObjectivesEntityToVo(DistributionUserObjectivesEntity DistributionUserObjectivesEntity);

    // Elements use the plain objectives method above, which copies matching properties only.
    @BeanMapping(resultType = DistributionUserObjectivesVo.class)
    List<DistributionUserObjectives> distributionUserObjectivesEntityColltoVo(List<DistributionUserObjectivesEntity> distributionUserObjectivesEntityArr);

    //*********************** For ResponseVo ***********************
    @Mappings(value = {@Mapping(target = "distributionUser", qualifiedBy = ShortDistributionUserTranslator.class)
                        })
    ResponseVo responseEntityToVo(ResponseEntity responseEntity);

    //*********************** For ResponseAnswer ***********************
    @Mappings(value = {
                       @Mapping(target = "response", ignore = true),
                       @Mapping(target = "objectiveId", source = "objective.id")
                      })
    ResponseAnswerVo resAnwEntToVo(ResponseAnswerEntity responseAnswerEntity);

    // Each response maps its distribution user through the short variant, which drops that user's
    // form and distribution.
    List<Response> responseEntityCollToVo(ResponseEntity[] responseEntityArr);

    // Answers leave response unset and take objectiveId from objective.id. Under the null checks,
    // an answer without an objective leaves objectiveId unset.
    @BeanMapping(resultType = ResponseAnswerVo.class)
    List<ResponseAnswer> responseAnwEntityCollToVo(ResponseAnswerEntity[] responseAnwArr);

    //*********************** For GroupScore ***********************
    @Mappings(value = {
                        @Mapping(target = "sectionScore", ignore = true)
                        })
    GroupScoreVo groupScoreEntityToVo(GroupScoreEntity groupScoreEntity);

    // Group scores leave sectionScore unset, so a mapped list carries no section scores.
    @BeanMapping(resultType = GroupScoreVo.class)
    List<GroupScore> groupScoreEntCollToVo(GroupScoreEntity[] groupScoreEntArr);

    //*********************** For SectionScore ***********************
    @Mappings(value = {
            @Mapping(target = "response", ignore = true)
    })
    SectionScoreVo secScoreEntToVo(SectionScoreEntity sectionScoreEntity);

    // Section scores leave response unset, so an array of 3 section scores maps to 3
    // SectionScoreVo objects with no response.
    @BeanMapping(resultType = SectionScoreVo.class)
    List<SectionScore> secScoreEntCollToVo(SectionScoreEntity[] secScoreEntArr);


    //*********************** For ResponseShare ***********************
    ResponseShareVo resShareEntToVo(ResponseShareEntity responseShareEntity);

    // Each share is mapped element by element with default property matching.
    List<ResponseShare> responseShareEntityCollToVo(ResponseShareEntity[] responseShareEntityArr);

}
