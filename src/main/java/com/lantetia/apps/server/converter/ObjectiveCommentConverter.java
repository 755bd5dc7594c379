package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversion class from {@link ObjectiveCommentEntity} to
 * {@link ObjectiveCommentVo}
 *
 */
public class ObjectiveCommentConverter {

    /**
     * Private ObjectiveCommentConverter() constructor so that this
     * utility class cannot be instantiated.
     */
    private ObjectiveCommentConverter() {}

    /**
     * Coverts a ObjectiveCommentEntity to a ObjectiveCommentVo.
     *
     * @param entity ObjectiveCommentEntity.
     * @param objectiveCommentConverterConfig This object contains the config of the ObjectiveCommentConverterConfig whether to do 
     *                                        the conversion of the associated entity or not.                       
     * @return objectiveComment
     */
    public static ObjectiveCommentVo objectiveCommentEntityToVo(
                    ObjectiveCommentEntity entity, ObjectiveCommentConverterConfig objectiveCommentConverterConfig) {

        // setting VO object from entity object
        ObjectiveCommentVo objectiveCommentVo = new ObjectiveCommentVo();

        // A null entity gives an empty VO, never null.
        if (entity != null) {
            if (entity.getCreatedBy() != null) {
                objectiveCommentVo.setCreatedBy(entity.getCreatedBy());
            }
            if (entity.getCreated() != null) {
                objectiveCommentVo.setCreated(entity.getCreated());
            }
            if (entity.getModifiedBy() != null) {
                objectiveCommentVo.setModifiedBy(entity.getModifiedBy());
            }
            if (entity.getModified() != null) {
                objectiveCommentVo.setModified(entity.getModified());
            }
            if (entity.getId() != null) {
                objectiveCommentVo.setId(entity.getId());
            }
            if (entity.getComment() != null) {
                objectiveCommentVo.setComment(entity.getComment());
            }
            if (entity.getSharedWith() != null) {
                objectiveCommentVo.setSharedWith(entity.getSharedWith());
            }
            if (entity.getEvent() != null) {
                objectiveCommentVo.setEvent(entity.getEvent());
            }
            if (entity.getKrType() != null) {
                objectiveCommentVo.setKrType(entity.getKrType());
            }

            // Each association is converted only when its sub-config is non-null and the entity
            // holds it; the config itself must not be null.
            if (objectiveCommentConverterConfig.getObjectiveConverterConfig() != null && entity.getObjective() != null) {
                // Full conversion of the objective follows the nested objective config, so deep
                // configs make this call recurse into owner, team, cycle and unit.
                objectiveCommentVo.setObjective(ObjectiveConverter.objectiveEntityToVo(entity.getObjective(), objectiveCommentConverterConfig.getObjectiveConverterConfig()));
            }
            if (objectiveCommentConverterConfig.getKeyResultConverterConfig() != null && entity.getKeyResult() != null) {
                objectiveCommentVo.setKeyResult(KeyResultConverter.keyResultEntityToVo(entity.getKeyResult(), objectiveCommentConverterConfig.getKeyResultConverterConfig()));
            }
            if (objectiveCommentConverterConfig.getUserConverterConfig() != null && entity.getUser() != null) {
                objectiveCommentVo.setUser(UserConverter.userEntityToVo(entity.getUser(), objectiveCommentConverterConfig.getUserConverterConfig()));
            }
        }
        return objectiveCommentVo;
    }

    /**
     * Coverts a ObjectiveCommentEntity Collection to a ObjectiveComment Collection.
     *
     * @param entity Collection ObjectiveCommentEntity.
     * @param objectiveCommentConverterConfig This object contains the config of the ObjectiveCommentConverterConfig whether to do 
     *                                        the conversion of the associated entity collection or not.                       
     * @return objectiveComments Collection ObjectiveComment.
     */
    public static List<ObjectiveComment> objCommentEntiColleToObjeCommentColle(
                    List<ObjectiveCommentEntity> entity, ObjectiveCommentConverterConfig objectiveCommentConverterConfig) {
        // A null input list yields an empty list, never null.
        if (entity == null) {
            return new ArrayList<>();
        } else {
            // The list is presized to the input; null elements become empty VOs, so the output
            // always has the same size and order as the input.
            List<ObjectiveComment> list = new ArrayList<>(entity.size());
            for (ObjectiveCommentEntity objectiveCommentEntity : entity) {
                list.add(objectiveCommentEntityToVo(objectiveCommentEntity, objectiveCommentConverterConfig));
            }
            return list;
        }
    }

    /**
     * Coverts a ObjectiveCommentEntity to a ObjectiveComment, filling associated
     * objective, key result and user only with their basic identifying fields.
     *
     * @param entity ObjectiveCommentEntity.
     * @param objectiveCommentConverterConfig This object contains the config of the ObjectiveCommentConverterConfig whether to do 
     *                                        the conversion of the associated entity or not.                       
     * @return ObjectiveCommentVo, or null if the entity is null.
     */
    public static ObjectiveComment toObjectiveCommentImpl(
                    ObjectiveCommentEntity entity, ObjectiveCommentConverterConfig objectiveCommentConverterConfig) {
        // Returns null for a null entity, unlike objectiveCommentEntityToVo which returns an empty
        // VO.
        ObjectiveCommentVo objectiveCommentVo = null;
        if (entity != null) {
            objectiveCommentVo = new ObjectiveCommentVo();
            if (entity.getCreatedBy() != null) {
                objectiveCommentVo.setCreatedBy(entity.getCreatedBy());
            }
            if (entity.getCreated() != null) {
                objectiveCommentVo.setCreated(entity.getCreated());
            }
            if (entity.getModifiedBy() != null) {
                objectiveCommentVo.setModifiedBy(entity.getModifiedBy());
            }
            if (entity.getModified() != null) {
                objectiveCommentVo.setModified(entity.getModified());
            }
            if (entity.getId() != null) {
                objectiveCommentVo.setId(entity.getId());
            }
            if (entity.getComment() != null) {
                objectiveCommentVo.setComment(entity.getComment());
            }
            if (entity.getSharedWith() != null) {
                objectiveCommentVo.setSharedWith(entity.getSharedWith());
            }
            if (entity.getEvent() != null) {
                objectiveCommentVo.setEvent(entity.getEvent());
            }
            if (entity.getKrType() != null) {
                objectiveCommentVo.setKrType(entity.getKrType());
            }

            // Here the sub-configs act only as on/off switches: associations are reduced to
            // id-only VOs instead of being fully converted, which avoids loading their nested
            // data.
            if (objectiveCommentConverterConfig.getObjectiveConverterConfig() != null && entity.getObjective() != null) {
                // Only the objective id is carried; the second constructor argument is left null.
                objectiveCommentVo.setObjective(new ObjectiveVo(entity.getObjective().getId(), null));
            }
            if (objectiveCommentConverterConfig.getKeyResultConverterConfig() != null && entity.getKeyResult() != null) {
                objectiveCommentVo.setKeyResult(new KeyResultVo(entity.getKeyResult().getId(), null));
            }
            if (objectiveCommentConverterConfig.getUserConverterConfig() != null && entity.getUser() != null) {
                UserEntity userEntity = entity.getUser();
                // The user key is passed twice, filling two constructor slots with the same value;
                // the id, key and display name are the only user fields set.
                objectiveCommentVo.setUser(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), null, userEntity.getDisplayName()));
            }
        }
        return objectiveCommentVo;
    }
}
