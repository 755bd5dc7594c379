/*
 * Converts persistence entities for objective cycles, objectives, links, key results, grades,
 * relations, comments, key-result actions, confidence statuses and progress configurations into
 * new value objects, copying each property only when it is non-null. The single-entity methods
 * call one another to build nested values, with objectiveEntityToVo at the centre. Users, teams
 * and units go to the two helper mappers held in fields. Each list method loops over its input and
 * hands every element to the matching single-entity method. The only state is those two helpers,
 * set when the mapper is built, so the methods can be called in any order.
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

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.factory.Mappers;

/**
 * Implements ObjectiveMapper with explicit null-checked copies. Every converter returns a new
 * object on each call, so callers own the result, and two calls on the same entity give two
 * distinct value objects.
 */
public class ObjectiveMapperImpl implements ObjectiveMapper {

    /**
     * Obtained once per mapper instance through MapStruct's Mappers.getMapper, which looks up an
     * implementation of TeamMapper. It converts owners, creators, comment users and teams.
     */
    private final TeamMapper teamMapper = Mappers.getMapper( TeamMapper.class );
    /**
     * Obtained by the same lookup for UnitMapper. Only objectiveEntityToVo uses it, for the
     * objective's unit.
     */
    private final UnitMapper unitMapper = Mappers.getMapper( UnitMapper.class );

    /**
     * Builds an ObjectiveCycleVo from the audit fields, title, status, deletion flag, duration,
     * grading type and setting, start and due dates, and message. The value object is created
     * before the null check, so a null entity returns an empty ObjectiveCycleVo and never null.
     */
    @Override
    public ObjectiveCycleVo objectiveCycleEntityToVo(ObjectiveCycleEntity entity) {
        ObjectiveCycleVo objectiveCycleVo = new ObjectiveCycleVo( );
        if(entity == null){

        }
        else{
            // A property is copied only when its getter returns non-null. A null property leaves
            // the new value object's default in place instead of writing null over it.
            if(entity.getCreatedBy() !=null) objectiveCycleVo.setCreatedBy(entity.getCreatedBy());
            if(entity.getCreated() !=null) objectiveCycleVo.setCreated(entity.getCreated());
            if(entity.getModifiedBy() !=null) objectiveCycleVo.setModifiedBy(entity.getModifiedBy());
            if(entity.getModified() !=null) objectiveCycleVo.setModified(entity.getModified());
            if(entity.getId() !=null) objectiveCycleVo.setId(entity.getId());
            if(entity.getTitle() !=null) objectiveCycleVo.setTitle(entity.getTitle());
            if(entity.getStatus() !=null) objectiveCycleVo.setStatus(entity.getStatus());
            if(entity.getIsDeleted() !=null) objectiveCycleVo.setIsDeleted(entity.getIsDeleted());
            if(entity.getDuration() !=null) objectiveCycleVo.setDuration(entity.getDuration());
            if(entity.getGradingType() !=null) objectiveCycleVo.setGradingType(entity.getGradingType());
            if(entity.getGradingSetting() !=null) objectiveCycleVo.setGradingSetting(entity.getGradingSetting());
            if(entity.getStartDate() !=null) objectiveCycleVo.setStartDate(entity.getStartDate());
            if(entity.getDueDate() !=null) objectiveCycleVo.setDueDate(entity.getDueDate());
            if(entity.getMessage() !=null) objectiveCycleVo.setMessage(entity.getMessage());
        }

        return objectiveCycleVo;
    }

    /**
     * Maps a list of cycle entities by calling objectiveCycleEntityToVo once per element, keeping
     * the input order and size.
     */
    @Override
    public List<ObjectiveCycle> objCycleEntiColleToObjeVoColle(List<ObjectiveCycleEntity> entity) {
        // A null list gives a new, empty, modifiable ArrayList, never null, so callers can iterate
        // over it or add to it without checking.
        if ( entity == null ) {
            return new ArrayList<>( );
        }

        // The list is sized to the input, so the loop fills it without growing it. A null element
        // still yields an entry, an empty value object, because the single mapper never returns
        // null. For example, three entities with the middle one null give a three-element list
        // whose second item has every field at its default.
        List<ObjectiveCycle> list = new ArrayList<ObjectiveCycle>( entity.size( ) );
        for ( ObjectiveCycleEntity objectiveCycleEntity : entity ) {
            list.add( objectiveCycleEntityToVo( objectiveCycleEntity ) );
        }

        return list;
    }

    /**
     * Builds an ObjectiveVo, the method every other objective-bearing converter here relies on. It
     * nests the owner and team through teamMapper, the unit through unitMapper and the cycle
     * through objectiveCycleEntityToVo. It maps nothing back to key results, links or other
     * objectives, so nesting cannot loop through the methods in this class.
     */
    @Override
    public ObjectiveVo objectiveEntityToVo(ObjectiveEntity entity) {
        // Created first, so the null path still returns an object, with srNo, id and every nested
        // value left at their defaults.
        ObjectiveVo objectiveVo = new ObjectiveVo( );
        if(entity == null){

        }
        else{
            // The id is written twice, into srNo here and into id below. An entity with id 42
            // gives a value object whose srNo and id are both 42, and a null id leaves both at
            // their defaults.
            if(entity.getId() !=null) objectiveVo.setSrNo(entity.getId());
            if(entity.getCreatedBy() !=null) objectiveVo.setCreatedBy(entity.getCreatedBy());
            if(entity.getCreated() !=null) objectiveVo.setCreated(entity.getCreated());
            if(entity.getModifiedBy() !=null) objectiveVo.setModifiedBy(entity.getModifiedBy());
            if(entity.getModified() !=null) objectiveVo.setModified(entity.getModified());
            if(entity.getId() !=null) objectiveVo.setId(entity.getId());
            if(entity.getTitle() !=null) objectiveVo.setTitle(entity.getTitle());
            if(entity.getDescription() !=null) objectiveVo.setDescription(entity.getDescription());
            if(entity.getStatus() !=null) objectiveVo.setStatus(entity.getStatus());
            if(entity.getIsDeleted() !=null) objectiveVo.setIsDeleted(entity.getIsDeleted());
            if(entity.getVisibility() !=null) objectiveVo.setVisibility(entity.getVisibility());
            if(entity.getProgress() !=null) objectiveVo.setProgress(entity.getProgress());
            if(entity.getType() !=null) objectiveVo.setType(entity.getType());
            if(entity.getPunchInTime() !=null) objectiveVo.setPunchInTime(entity.getPunchInTime());
            if(entity.getStartDate() !=null) objectiveVo.setStartDate(entity.getStartDate());
            if(entity.getDueDate() !=null) objectiveVo.setDueDate(entity.getDueDate());
            if(entity.getConfStatus() !=null) objectiveVo.setConfStatus(entity.getConfStatus());
            if(entity.getConfScore() !=null) objectiveVo.setConfScore(entity.getConfScore());
            // The owner goes through teamMapper.userEntityToVo and the team through teamEnityToVo,
            // so TeamMapper decides what those nested values hold.
            if(entity.getOwner() !=null) objectiveVo.setOwner(teamMapper.userEntityToVo(entity.getOwner()));
            if(entity.getTeam() !=null) objectiveVo.setTeam(teamMapper.teamEnityToVo(entity.getTeam()));
            // The cycle is converted inline under the same null-skipping rules. Each objective
            // therefore carries its own fresh cycle value object, even when many objectives share
            // one cycle entity.
            if(entity.getObjectiveCycle() !=null) objectiveVo.setObjectiveCycle(objectiveCycleEntityToVo(entity.getObjectiveCycle()));
            if(entity.getOkrConcat() !=null) objectiveVo.setOkrConcat(entity.getOkrConcat());
            if(entity.getUnit() !=null) objectiveVo.setUnit(unitMapper.unitEntityToVo(entity.getUnit()));
            if(entity.getIsArchived() !=null) objectiveVo.setIsArchived(entity.getIsArchived());
        }

        return objectiveVo;
    }

    /**
     * List form of objectiveEntityToVo. A null list becomes an empty list, and each element, null
     * or not, becomes one entry in the same position.
     */
    @Override
    public List<Objective> objEntiColleToObjeColle(List<ObjectiveEntity> entity) {
        if ( entity == null ) {
            return new ArrayList<>( );
        }

        // Each objective is mapped on its own with all its nested values. A list of 100 entities
        // that reference one cycle therefore produces 100 separate cycle value objects.
        List<Objective> list = new ArrayList<Objective>( entity.size( ) );
        for ( ObjectiveEntity objectiveEntity : entity ) {
            list.add( objectiveEntityToVo( objectiveEntity ) );
        }

        return list;
    }

    /**
     * Builds an ObjectiveLinkVo from the audit fields, id, weightage and deletion flag, plus both
     * linked objectives fully converted. A null input returns an empty ObjectiveLinkVo.
     */
    @Override
    public ObjectiveLinkVo objectiveLinkEntityToVo(ObjectiveLinkEntity objectiveLinkEntity) {
        ObjectiveLinkVo objectiveLinkVo = new ObjectiveLinkVo( );
        if(objectiveLinkEntity == null){

        }
        else{
            if(objectiveLinkEntity.getCreatedBy() !=null) objectiveLinkVo.setCreatedBy(objectiveLinkEntity.getCreatedBy());
            if(objectiveLinkEntity.getCreated() !=null) objectiveLinkVo.setCreated(objectiveLinkEntity.getCreated());
            if(objectiveLinkEntity.getModifiedBy() !=null) objectiveLinkVo.setModifiedBy(objectiveLinkEntity.getModifiedBy());
            if(objectiveLinkEntity.getModified() !=null) objectiveLinkVo.setModified(objectiveLinkEntity.getModified());
            if(objectiveLinkEntity.getId() !=null) objectiveLinkVo.setId(objectiveLinkEntity.getId());
            if(objectiveLinkEntity.getWeightage() !=null) objectiveLinkVo.setWeightage(objectiveLinkEntity.getWeightage());
            // The source and link objectives are each converted by objectiveEntityToVo with their
            // own owner, team, unit and cycle, so one link builds two complete objective graphs.
            // If both ends are the same entity, the result still holds two distinct ObjectiveVo
            // instances.
            if(objectiveLinkEntity.getSourceObjective() !=null) objectiveLinkVo.setSourceObjective(objectiveEntityToVo(objectiveLinkEntity.getSourceObjective()));
            if(objectiveLinkEntity.getLinkObjective() !=null) objectiveLinkVo.setLinkObjective(objectiveEntityToVo(objectiveLinkEntity.getLinkObjective()));
            if(objectiveLinkEntity.getIsDeleted() !=null) objectiveLinkVo.setIsDeleted(objectiveLinkEntity.getIsDeleted());
        }

        return objectiveLinkVo;
    }

    /**
     * Converts a list of link entities one element at a time in order. A null list gives an empty
     * ArrayList.
     */
    @Override
    public List<ObjectiveLink> objLinkEntiColleToObjeLinkColle(List<ObjectiveLinkEntity> entity) {
        if ( entity == null ) {
            return new ArrayList<>( );
        }

        List<ObjectiveLink> list = new ArrayList<ObjectiveLink>( entity.size( ) );
        for ( ObjectiveLinkEntity objectiveLinkEntity : entity ) {
            list.add( objectiveLinkEntityToVo( objectiveLinkEntity ) );
        }

        return list;
    }

    /**
     * Builds the full KeyResultVo that grades, key-result actions and progress configurations
     * nest. Besides plain properties such as values, dates, reminder settings and progress fields,
     * it nests the parent objective through objectiveEntityToVo and the owner through teamMapper.
     */
    @Override
    public KeyResultVo keyResultEntityToVo(KeyResultEntity entity) {
        KeyResultVo keyResultVo = new KeyResultVo( );
        if(entity == null){

        }
        else{
            // srNo is filled from the entity id, as in objectiveEntityToVo. This assignment is the
            // only difference between this method and shortKeyResultEntityToVo.
            if(entity.getId() !=null) keyResultVo.setSrNo(entity.getId());
            if(entity.getCreatedBy() !=null) keyResultVo.setCreatedBy(entity.getCreatedBy());
            if(entity.getCreated() !=null) keyResultVo.setCreated(entity.getCreated());
            if(entity.getModifiedBy() !=null) keyResultVo.setModifiedBy(entity.getModifiedBy());
            if(entity.getModified() !=null) keyResultVo.setModified(entity.getModified());
            if(entity.getId() !=null) keyResultVo.setId(entity.getId());
            // Nesting the parent objective also pulls in that objective's owner, team, unit and
            // cycle, so each key result carries a complete objective graph.
            if(entity.getObjective() !=null) keyResultVo.setObjective(objectiveEntityToVo(entity.getObjective()));
            if(entity.getTitle() !=null) keyResultVo.setTitle(entity.getTitle());
            if(entity.getDescription() !=null) keyResultVo.setDescription(entity.getDescription());
            if(entity.getIndexNumber() !=null) keyResultVo.setIndexNumber(entity.getIndexNumber());
            if(entity.getIsDeleted() !=null) keyResultVo.setIsDeleted(entity.getIsDeleted());
            if(entity.getStartDate() !=null) keyResultVo.setStartDate(entity.getStartDate());
            if(entity.getDueDate() !=null) keyResultVo.setDueDate(entity.getDueDate());
            if(entity.getType() !=null) keyResultVo.setType(entity.getType());
            // currentValue, originalValue, targetValue and minTargetValue are copied as given,
            // with no check of order or range between them. A key result whose current value is
            // above its target keeps both numbers unchanged.
            if(entity.getCurrentValue() !=null) keyResultVo.setCurrentValue(entity.getCurrentValue());
            if(entity.getOriginalValue() !=null) keyResultVo.setOriginalValue(entity.getOriginalValue());
            if(entity.getTargetValue() !=null) keyResultVo.setTargetValue(entity.getTargetValue());
            if(entity.getIssueDetails() !=null) keyResultVo.setIssueDetails(entity.getIssueDetails());
            if(entity.getIssueId() !=null) keyResultVo.setIssueId(entity.getIssueId());
            if(entity.getWeightage() !=null) keyResultVo.setWeightage(entity.getWeightage());
            if(entity.getPunchInTime() !=null) keyResultVo.setPunchInTime(entity.getPunchInTime());
            if(entity.getReminderDate() !=null) keyResultVo.setReminderDate(entity.getReminderDate());
            if(entity.getReminderFrequency()!=null) keyResultVo.setReminderFrequency(entity.getReminderFrequency());
            if(entity.getProgress() !=null) keyResultVo.setProgress(entity.getProgress());
            if(entity.getOwner() !=null) keyResultVo.setOwner(teamMapper.userEntityToVo(entity.getOwner()));
            if(entity.getConfStatus() !=null) keyResultVo.setConfStatus(entity.getConfStatus());
            if(entity.getConfScore() !=null) keyResultVo.setConfScore(entity.getConfScore());
            if(entity.getProgressCalFormula() !=null) keyResultVo.setProgressCalFormula(entity.getProgressCalFormula());
            if(entity.getProgressCalMode() !=null) keyResultVo.setProgressCalMode(entity.getProgressCalMode());
            if(entity.getOkrConcat() !=null) keyResultVo.setOkrConcat(entity.getOkrConcat());
            if(entity.getBehavior() !=null) keyResultVo.setBehavior(entity.getBehavior());
            if(entity.getMinTargetValue()!=null) keyResultVo.setMinTargetValue(entity.getMinTargetValue());
        }

        return keyResultVo;
    }

    /**
     * Does the same mapping as keyResultEntityToVo except that srNo is never set, so it keeps the
     * KeyResultVo default. Every other property, including the nested objective and owner, is
     * copied the same way. objectiveCommentEntityToVo uses this variant.
     */
    @Override
    public KeyResultVo shortKeyResultEntityToVo(KeyResultEntity entity) {
        // Also created before the null check, so a null input yields an empty KeyResultVo.
        KeyResultVo keyResultVo = new KeyResultVo( );
        if(entity == null){

        }
        else{
            if(entity.getCreatedBy() !=null) keyResultVo.setCreatedBy(entity.getCreatedBy());
            if(entity.getCreated() !=null) keyResultVo.setCreated(entity.getCreated());
            if(entity.getModifiedBy() !=null) keyResultVo.setModifiedBy(entity.getModifiedBy());
            if(entity.getModified() !=null) keyResultVo.setModified(entity.getModified());
            if(entity.getId() !=null) keyResultVo.setId(entity.getId());
            // The parent objective is still converted in full here, so this variant builds just as
            // many nested objects as the full one.
            if(entity.getObjective() !=null) keyResultVo.setObjective(objectiveEntityToVo(entity.getObjective()));
            if(entity.getTitle() !=null) keyResultVo.setTitle(entity.getTitle());
            if(entity.getDescription() !=null) keyResultVo.setDescription(entity.getDescription());
            if(entity.getIndexNumber() !=null) keyResultVo.setIndexNumber(entity.getIndexNumber());
            if(entity.getIsDeleted() !=null) keyResultVo.setIsDeleted(entity.getIsDeleted());
            if(entity.getStartDate() !=null) keyResultVo.setStartDate(entity.getStartDate());
            if(entity.getDueDate() !=null) keyResultVo.setDueDate(entity.getDueDate());
            if(entity.getType() !=null) keyResultVo.setType(entity.getType());
            if(entity.getCurrentValue() !=null) keyResultVo.setCurrentValue(entity.getCurrentValue());
            if(entity.getOriginalValue() !=null) keyResultVo.setOriginalValue(entity.getOriginalValue());
            if(entity.getTargetValue() !=null) keyResultVo.setTargetValue(entity.getTargetValue());
            if(entity.getIssueDetails() !=null) keyResultVo.setIssueDetails(entity.getIssueDetails());
            if(entity.getIssueId() !=null) keyResultVo.setIssueId(entity.getIssueId());
            if(entity.getWeightage() !=null) keyResultVo.setWeightage(entity.getWeightage());
            if(entity.getPunchInTime() !=null) keyResultVo.setPunchInTime(entity.getPunchInTime());
            if(entity.getReminderDate() !=null) keyResultVo.setReminderDate(entity.getReminderDate());
            if(entity.getReminderFrequency()!=null) keyResultVo.setReminderFrequency(entity.getReminderFrequency());
            if(entity.getProgress() !=null) keyResultVo.setProgress(entity.getProgress());
            if(entity.getOwner() !=null) keyResultVo.setOwner(teamMapper.userEntityToVo(entity.getOwner()));
            if(entity.getConfStatus() !=null) keyResultVo.setConfStatus(entity.getConfStatus());
            if(entity.getConfScore() !=null) keyResultVo.setConfScore(entity.getConfScore());
            if(entity.getProgressCalFormula() !=null) keyResultVo.setProgressCalFormula(entity.getProgressCalFormula());
            if(entity.getProgressCalMode() !=null) keyResultVo.setProgressCalMode(entity.getProgressCalMode());
            if(entity.getOkrConcat() !=null) keyResultVo.setOkrConcat(entity.getOkrConcat());
            if(entity.getBehavior() !=null) keyResultVo.setBehavior(entity.getBehavior());
            if(entity.getMinTargetValue()!=null) keyResultVo.setMinTargetValue(entity.getMinTargetValue());
        }

        return keyResultVo;
    }

    /**
     * Builds an ObjectiveGradeVo by copying okrType, grade and message, converting the graded
     * objective and key result in full, and passing the creator through teamMapper.
     */
    @Override
    public ObjectiveGradeVo objectiveGradeEntityToVo(ObjectiveGradeEntity entity) {
        ObjectiveGradeVo objectiveGradeVo = new ObjectiveGradeVo( );
        if(entity == null){

        }
        else{
            if(entity.getCreatedBy()!=null) objectiveGradeVo.setCreatedBy(entity.getCreatedBy());
            if(entity.getCreated()!=null) objectiveGradeVo.setCreated(entity.getCreated());
            if(entity.getModifiedBy()!=null) objectiveGradeVo.setModifiedBy(entity.getModifiedBy());
            if(entity.getModified()!=null) objectiveGradeVo.setModified(entity.getModified());
            if(entity.getId()!=null) objectiveGradeVo.setId(entity.getId());
            if(entity.getOkrType()!=null) objectiveGradeVo.setOkrType(entity.getOkrType());
            if(entity.getGrade()!=null) objectiveGradeVo.setGrade(entity.getGrade());
            if(entity.getMessage()!=null) objectiveGradeVo.setMessage(entity.getMessage());
            // The objective and the key result are converted separately. When the key result
            // belongs to the same objective, that objective is mapped twice: once here and once
            // inside keyResultEntityToVo.
            if(entity.getObjective()!=null) objectiveGradeVo.setObjective(objectiveEntityToVo(entity.getObjective()));
            // Uses the full key-result mapping, so the nested key result carries srNo, unlike the
            // one nested in comments.
            if(entity.getKeyResult()!=null) objectiveGradeVo.setKeyResult(keyResultEntityToVo(entity.getKeyResult()));
            if(entity.getCreator()!=null) objectiveGradeVo.setCreator(teamMapper.userEntityToVo(entity.getCreator()));
        }
        return objectiveGradeVo;
    }

    /**
     * Converts a list of grade entities one per element, keeping the order. A null list gives an
     * empty ArrayList.
     */
    @Override
    public List<ObjectiveGrade> objGradeEntiColleToObjeGradeColle(List<ObjectiveGradeEntity> entity) {
        if ( entity == null ) {
            return new ArrayList<>( );
        }

        List<ObjectiveGrade> list = new ArrayList<ObjectiveGrade>( entity.size( ) );
        for ( ObjectiveGradeEntity objectiveGradeEntity : entity ) {
            list.add( objectiveGradeEntityToVo( objectiveGradeEntity ) );
        }

        return list;
    }

    /**
     * Builds an ObjectiveRelationVo from the audit fields, id and relationType, with both related
     * objectives converted through objectiveEntityToVo.
     */
    @Override
    public ObjectiveRelationVo objectiveRelationEntityToVo(ObjectiveRelationEntity entity) {
        ObjectiveRelationVo objectiveRelationVo = new ObjectiveRelationVo( );
        if(entity == null){

        }
        else{
            if(entity.getCreatedBy()!=null) objectiveRelationVo.setCreatedBy(entity.getCreatedBy());
            if(entity.getCreated()!=null) objectiveRelationVo.setCreated(entity.getCreated());
            if(entity.getModifiedBy()!=null) objectiveRelationVo.setModifiedBy(entity.getModifiedBy());
            if(entity.getModified()!=null) objectiveRelationVo.setModified(entity.getModified());
            if(entity.getId()!=null) objectiveRelationVo.setId(entity.getId());
            if(entity.getRelationType()!=null) objectiveRelationVo.setRelationType(entity.getRelationType());
            // Maps the source and linked objectives separately with their full nested values, as
            // objectiveLinkEntityToVo does, so identical ends still give two ObjectiveVo
            // instances.
            if(entity.getSourceObjective()!=null) objectiveRelationVo.setSourceObjective(objectiveEntityToVo(entity.getSourceObjective()));
            if(entity.getLinkObjective()!=null) objectiveRelationVo.setLinkObjective(objectiveEntityToVo(entity.getLinkObjective()));
        }
        return objectiveRelationVo;
    }

    /**
     * List form of objectiveRelationEntityToVo, following the same null and ordering rules as the
     * other list methods.
     */
    @Override
    public List<ObjectiveRelation> objRelationEntiColleToObjeRelationColle(List<ObjectiveRelationEntity> entity) {
        if ( entity == null ) {
            return new ArrayList<>( );
        }

        List<ObjectiveRelation> list = new ArrayList<ObjectiveRelation>( entity.size( ) );
        for ( ObjectiveRelationEntity objectiveRelationEntity : entity ) {
            list.add( objectiveRelationEntityToVo( objectiveRelationEntity ) );
        }

        return list;
    }

    /**
     * Builds an ObjectiveCommentVo by copying the comment text, sharedWith, event and krType. The
     * objective is mapped in full, the key result through the short variant and the user through
     * teamMapper.
     */
    @Override
    public ObjectiveCommentVo objectiveCommentEntityToVo(ObjectiveCommentEntity entity) {
        ObjectiveCommentVo objectiveCommentVo = new ObjectiveCommentVo( );
        if(entity == null){

        }
        else{
            if(entity.getCreatedBy() !=null) objectiveCommentVo.setCreatedBy(entity.getCreatedBy());
            if(entity.getCreated() !=null) objectiveCommentVo.setCreated(entity.getCreated());
            if(entity.getModifiedBy() !=null) objectiveCommentVo.setModifiedBy(entity.getModifiedBy());
            if(entity.getModified() !=null) objectiveCommentVo.setModified(entity.getModified());
            if(entity.getId() !=null) objectiveCommentVo.setId(entity.getId());
            if(entity.getComment() !=null) objectiveCommentVo.setComment(entity.getComment());
            if(entity.getSharedWith() !=null) objectiveCommentVo.setSharedWith(entity.getSharedWith());
            if(entity.getEvent() !=null) objectiveCommentVo.setEvent(entity.getEvent());
            if(entity.getKrType() !=null) objectiveCommentVo.setKrType(entity.getKrType());
            if(entity.getObjective() !=null) objectiveCommentVo.setObjective(objectiveEntityToVo(entity.getObjective()));
            // Uses shortKeyResultEntityToVo, so a comment's key result has srNo at its default
            // even when the entity has an id; only id is filled.
            if(entity.getKeyResult() !=null) objectiveCommentVo.setKeyResult(shortKeyResultEntityToVo(entity.getKeyResult()));
            // The commenting user is converted by teamMapper.userEntityToVo, the same path used
            // for owners and grade creators.
            if(entity.getUser() !=null) objectiveCommentVo.setUser(teamMapper.userEntityToVo(entity.getUser()));
        }
        return objectiveCommentVo;
    }

    /**
     * Converts comment entities one per element in input order. A null list gives an empty
     * ArrayList.
     */
    @Override
    public List<ObjectiveComment> objCommentEntiColleToObjeCommentColle(List<ObjectiveCommentEntity> entity) {
        if ( entity == null ) {
            return new ArrayList<>( );
        }

        List<ObjectiveComment> list = new ArrayList<ObjectiveComment>( entity.size( ) );
        for ( ObjectiveCommentEntity objectiveCommentEntity : entity ) {
            list.add( objectiveCommentEntityToVo( objectiveCommentEntity ) );
        }

        return list;
    }

    /**
     * Maps key-result action entities in order through keyResultActionEntityToVo. A null list
     * becomes an empty ArrayList, and a null element becomes an empty KeyResultActionVo.
     */
    @Override
    public List<KeyResultAction> krActionEntiColleTokrActionColle(List<KeyResultActionEntity> entities) {
        if ( entities == null ) {
            return new ArrayList<>( );
        }

        List<KeyResultAction> list = new ArrayList<KeyResultAction>( entities.size( ) );
        // Each action nests a full key result, which nests a full objective. A list of 5 actions
        // on one key result therefore produces 5 key-result and 5 objective value objects.
        for ( KeyResultActionEntity keyResultActionEntity : entities ) {
            list.add( keyResultActionEntityToVo( keyResultActionEntity ) );
        }

        return list;
    }

    /**
     * Builds a KeyResultActionVo by copying the title, deletion flag, due date, issue fields, type
     * and progress. The owning key result is converted in full and the owner goes through
     * teamMapper.
     */
    @Override
    public KeyResultActionVo keyResultActionEntityToVo(KeyResultActionEntity keyResultActionEntity) {
        KeyResultActionVo keyResultActionVo = new KeyResultActionVo( );
        if(keyResultActionEntity == null){

        }
        else{
            if(keyResultActionEntity.getCreatedBy()!=null) keyResultActionVo.setCreatedBy(keyResultActionEntity.getCreatedBy());
            if(keyResultActionEntity.getCreated()!=null) keyResultActionVo.setCreated(keyResultActionEntity.getCreated());
            if(keyResultActionEntity.getModifiedBy()!=null) keyResultActionVo.setModifiedBy(keyResultActionEntity.getModifiedBy());
            if(keyResultActionEntity.getModified()!=null) keyResultActionVo.setModified(keyResultActionEntity.getModified());
            if(keyResultActionEntity.getId()!=null) keyResultActionVo.setId(keyResultActionEntity.getId());
            // This is the deepest nesting chain in the class: action, then key result, then
            // objective, then the objective's cycle, owner, team and unit.
            if(keyResultActionEntity.getKeyResult()!=null) keyResultActionVo.setKeyResult(keyResultEntityToVo(keyResultActionEntity.getKeyResult()));
            if(keyResultActionEntity.getTitle()!=null) keyResultActionVo.setTitle(keyResultActionEntity.getTitle());
            if(keyResultActionEntity.getIsDeleted()!=null) keyResultActionVo.setIsDeleted(keyResultActionEntity.getIsDeleted());
            if(keyResultActionEntity.getDueDate()!=null) keyResultActionVo.setDueDate(keyResultActionEntity.getDueDate());
            if(keyResultActionEntity.getIssueDetails()!=null) keyResultActionVo.setIssueDetails(keyResultActionEntity.getIssueDetails());
            if(keyResultActionEntity.getIssueId()!=null) keyResultActionVo.setIssueId(keyResultActionEntity.getIssueId());
            if(keyResultActionEntity.getType()!=null) keyResultActionVo.setType(keyResultActionEntity.getType());
            if(keyResultActionEntity.getProgress()!=null) keyResultActionVo.setProgress(keyResultActionEntity.getProgress());
            if(keyResultActionEntity.getOwner()!=null) keyResultActionVo.setOwner(teamMapper.userEntityToVo(keyResultActionEntity.getOwner()));
        }
        return keyResultActionVo;
    }

    /**
     * Builds a ConfidenceStatusVo from plain properties only. It does no nested conversion and
     * uses neither helper mapper.
     */
    @Override
    public ConfidenceStatusVo confidenceStatusEntityToVo(ConfidenceStatusEntity confidenceStatusEntity) {
        ConfidenceStatusVo confidenceStatusVo = new ConfidenceStatusVo( );
        if(confidenceStatusEntity == null){

        }
        else{
            if(confidenceStatusEntity.getCreatedBy()!=null) confidenceStatusVo.setCreatedBy(confidenceStatusEntity.getCreatedBy());
            if(confidenceStatusEntity.getCreated()!=null) confidenceStatusVo.setCreated(confidenceStatusEntity.getCreated());
            if(confidenceStatusEntity.getModifiedBy()!=null) confidenceStatusVo.setModifiedBy(confidenceStatusEntity.getModifiedBy());
            if(confidenceStatusEntity.getModified()!=null) confidenceStatusVo.setModified(confidenceStatusEntity.getModified());
            if(confidenceStatusEntity.getId()!=null) confidenceStatusVo.setId(confidenceStatusEntity.getId());
            if(confidenceStatusEntity.getName()!=null) confidenceStatusVo.setName(confidenceStatusEntity.getName());
            if(confidenceStatusEntity.getColorCode()!=null) confidenceStatusVo.setColorCode(confidenceStatusEntity.getColorCode());
            if(confidenceStatusEntity.getConfStatusType()!=null) confidenceStatusVo.setConfStatusType(confidenceStatusEntity.getConfStatusType());
            // scoreRangeFrom and scoreRangeTo are copied independently. If only one is set on the
            // entity, only that bound is set on the value object and the other keeps its default.
            if(confidenceStatusEntity.getScoreRangeFrom()!=null) confidenceStatusVo.setScoreRangeFrom(confidenceStatusEntity.getScoreRangeFrom());
            if(confidenceStatusEntity.getScoreRangeTo()!=null) confidenceStatusVo.setScoreRangeTo(confidenceStatusEntity.getScoreRangeTo());
        }
        return confidenceStatusVo;
    }

    /**
     * Builds a KeyResultProgConfigVo by copying aggrFunction, field and jql as they are and
     * converting the associated key result in full.
     */
    @Override
    public KeyResultProgConfigVo keyResultProgConfigEntityToVo(KeyResultProgConfigEntity keyResultProgConfigEntity) {
        KeyResultProgConfigVo keyResultProgConfigVo = new KeyResultProgConfigVo( );
        if(keyResultProgConfigEntity == null){

        }
        else{
            if(keyResultProgConfigEntity.getCreatedBy()!=null) keyResultProgConfigVo.setCreatedBy(keyResultProgConfigEntity.getCreatedBy());
            if(keyResultProgConfigEntity.getCreated()!=null) keyResultProgConfigVo.setCreated(keyResultProgConfigEntity.getCreated());
            if(keyResultProgConfigEntity.getModifiedBy()!=null) keyResultProgConfigVo.setModifiedBy(keyResultProgConfigEntity.getModifiedBy());
            if(keyResultProgConfigEntity.getModified()!=null) keyResultProgConfigVo.setModified(keyResultProgConfigEntity.getModified());
            if(keyResultProgConfigEntity.getId()!=null) keyResultProgConfigVo.setId(keyResultProgConfigEntity.getId());
            if(keyResultProgConfigEntity.getAggrFunction()!=null) keyResultProgConfigVo.setAggrFunction(keyResultProgConfigEntity.getAggrFunction());
            if(keyResultProgConfigEntity.getField()!=null) keyResultProgConfigVo.setField(keyResultProgConfigEntity.getField());
            if(keyResultProgConfigEntity.getJql()!=null) keyResultProgConfigVo.setJql(keyResultProgConfigEntity.getJql());
            // keyResultEntityToVo brings along the key result's objective and owner, so a progress
            // configuration carries the whole key-result and objective graph.
            if(keyResultProgConfigEntity.getKeyResult()!=null) keyResultProgConfigVo.setKeyResult(keyResultEntityToVo(keyResultProgConfigEntity.getKeyResult()));
        }
        // Returned even when the entity was null, so callers always receive a
        // KeyResultProgConfigVo and must look at its fields to tell an empty one apart.
        return keyResultProgConfigVo;
    }
}
