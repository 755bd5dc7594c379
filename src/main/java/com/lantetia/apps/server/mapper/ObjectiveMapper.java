/*
 * Declares MapStruct conversions from objective persistence entities to their VO types, and
 * MapStruct generates the implementation at build time. Covered types include objectives, key
 * results, cycles, links, grades, relations, comments, actions, confidence statuses and progress
 * config. RETURN_DEFAULT makes a null source give a default object instead of null, and ALWAYS
 * adds a null check before each property is set. Nested values such as teams, roles, labels and
 * units are converted by the mappers listed in uses. Short forms of users and key results are
 * picked through qualifier annotations, so a single entity type can map to either its full or its
 * short VO.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.server.persistence.entity.objective.ConfidenceStatusEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultProgConfigEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveRelationEntity;
import com.lantetia.apps.vo.objective.ConfidenceStatusVo;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultProgConfigVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveGradeVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveRelationVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;

import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, uses = {TeamMapper.class, DesignationMapper.class, RoleMapper.class, LabelMapper.class, UnitMapper.class})
public interface ObjectiveMapper {

    // MapStruct's Mappers.getMapper loads the generated implementation, so callers can use the
    // mapper without dependency injection.
    ObjectiveMapper INSTANCE = Mappers.getMapper(ObjectiveMapper.class);

    ObjectiveCycleVo objectiveCycleEntityToVo(ObjectiveCycleEntity objectiveCycleEntity);

    @BeanMapping(resultType = ObjectiveCycleVo.class)
    List<ObjectiveCycle> objCycleEntiColleToObjeVoColle(List<ObjectiveCycleEntity> objectiveCycleEntities);

    // The owner is converted by the method marked ShortUserTranslator in this mapper or a used
    // one, and srNo copies the entity's id.
    @Mappings({
            @Mapping(target = "owner", qualifiedBy = Qualifiers.ShortUserTranslator.class),
            @Mapping(target = "srNo", source = "id")
    })
    ObjectiveVo objectiveEntityToVo(ObjectiveEntity objectiveEntity);

    @BeanMapping(resultType = ObjectiveVo.class)
    List<Objective> objEntiColleToObjeColle(List<ObjectiveEntity> objectiveEntities);

    ObjectiveLinkVo objectiveLinkEntityToVo(ObjectiveLinkEntity objectiveLinktEntity);

    @BeanMapping(resultType = ObjectiveLinkVo.class)
    List<ObjectiveLink> objLinkEntiColleToObjeLinkColle(List<ObjectiveLinkEntity> objectiveLinkEntities);

    // The same rules as for objectives apply: short owner, and srNo taken from id.
    @Mappings({
            @Mapping(target = "owner", qualifiedBy = Qualifiers.ShortUserTranslator.class),
            @Mapping(target = "srNo", source = "id"),
    })
    KeyResultVo keyResultEntityToVo(KeyResultEntity keyResultEntity);

    // Carries the qualifier that comment mapping asks for at keyResult. It declares no owner or
    // srNo rules, so those properties follow only name matching.
    @Qualifiers.ShortObjectiveKeyResultTranslator
    KeyResultVo shortKeyResultEntityToVo(KeyResultEntity keyResultEntity);

    ObjectiveGradeVo objectiveGradeEntityToVo(ObjectiveGradeEntity objectiveGradeEntity);

    @BeanMapping(resultType = ObjectiveGradeVo.class)
    List<ObjectiveGrade> objGradeEntiColleToObjeGradeColle(List<ObjectiveGradeEntity> objectiveGradeEntities);

    ObjectiveRelationVo objectiveRelationEntityToVo(ObjectiveRelationEntity objectiveRelationEntity);

    @BeanMapping(resultType = ObjectiveRelationVo.class)
    List<ObjectiveRelation> objRelationEntiColleToObjeRelationColle(List<ObjectiveRelationEntity> objectiveRelationEntities);

    // The comment's user and key result both take their short forms, so they do not get the full
    // owner and srNo handling.
    @Mappings({
            @Mapping(target = "user", qualifiedBy = Qualifiers.ShortUserTranslator.class),
            @Mapping(target = "keyResult", qualifiedBy = Qualifiers.ShortObjectiveKeyResultTranslator.class)
    })
    ObjectiveCommentVo objectiveCommentEntityToVo(ObjectiveCommentEntity objectiveCommentEntity);

    @BeanMapping(resultType = ObjectiveCommentVo.class)
    List<ObjectiveComment> objCommentEntiColleToObjeCommentColle(List<ObjectiveCommentEntity> objectiveCommentEntities);

    @BeanMapping(resultType = KeyResultActionVo.class)
    List<KeyResultAction> krActionEntiColleTokrActionColle(List<KeyResultActionEntity> keyResultActionEntities);

    // An action's owner is reduced to the short user form, like the owners of objectives and key
    // results.
    @Mappings({
            @Mapping(target = "owner", qualifiedBy = Qualifiers.ShortUserTranslator.class)
    })
    KeyResultActionVo keyResultActionEntityToVo(KeyResultActionEntity keyResultActionEntity);

    // Has no explicit rules, so properties are copied by matching names with the null checks set
    // on the mapper.
    ConfidenceStatusVo confidenceStatusEntityToVo(ConfidenceStatusEntity confidenceStatusEntity);

    KeyResultProgConfigVo keyResultProgConfigEntityToVo(KeyResultProgConfigEntity keyResultProgConfigEntity);

}
