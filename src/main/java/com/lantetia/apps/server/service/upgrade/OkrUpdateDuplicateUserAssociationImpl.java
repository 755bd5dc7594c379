/*
 * Merges duplicate user accounts in the OKR data by moving references from a list of removed user
 * ids onto one kept user entity. The public entry point builds one SQL placeholder list and passes
 * it, with the ids, to a fixed sequence of per-table updaters: key result actions, key results,
 * comments, comment sharing, objectives, grades, objective sharing, and finally saved views. Plain
 * owner, user and creator columns are overwritten directly. The sharing and grade updaters first
 * remove rows the kept user already has, so that no duplicate rows remain. Saved view filters are
 * parsed from JSON, rewritten and stored back, and every database read and write goes through the
 * injected ActiveObjects instance.
 */
package com.lantetia.apps.server.service.upgrade;

import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.service.upgrade.UpdateDuplicateUserAssociationService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit qualifier so it can be selected among other
 * UpdateDuplicateUserAssociationService implementations for UserEntity.
 */
@Component
@Qualifier("okrUpdateDuplicateUserAssociationImpl")
public class OkrUpdateDuplicateUserAssociationImpl implements UpdateDuplicateUserAssociationService<UserEntity> {

    private static Logger logger = LoggerFactory.getLogger(OkrUpdateDuplicateUserAssociationImpl.class);

    private final ActiveObjects ao;

    /**
     * Opening of an IN clause; each caller appends the placeholder list and then either a plain
     * closing parenthesis or PARAMETER_CONSTANT.
     */
    public static final String IN_CONSTANT = " IN ( ";
    /**
     * Appends one extra placeholder for the kept user's id and closes the IN list. With two
     * removed ids this gives "USER_ID IN ( ?, ?, ? ) ", so the query also returns the kept user's
     * own rows.
     */
    public static final String PARAMETER_CONSTANT = ", ? ) ";


    @Inject
    public OkrUpdateDuplicateUserAssociationImpl(ActiveObjects ao){
        this.ao = ao;
    }

    @Override
    public void updateDuplicateUserAssociation(Long companyId, UserEntity keepUserEntity, List<Long> removeUsers) {

        // Turns each removed id into a "?" and joins them, so removed ids [7, 8] give "?, ?". The
        // ids themselves are bound separately as parameters, in the same order. An empty list
        // yields an empty string, leaving no placeholders inside the parentheses.
        String userIdsList = String.join(", ", Iterables.transform(removeUsers, Functions.constant("?")));

        // The updaters run one after another with no shared state except the placeholder string;
        // each one issues its own find and saves.
        updateKeyResultActionOwner(userIdsList, keepUserEntity, removeUsers);

        updateKeyResultOwner(userIdsList, keepUserEntity, removeUsers);

        updateObjectiveCommentUser(userIdsList, keepUserEntity, removeUsers);

        updateObjectiveCommentSharingUser(userIdsList, keepUserEntity, removeUsers);

        updateObjectiveOwner(userIdsList, keepUserEntity, removeUsers);

        updateObjectiveGradeCreator(userIdsList, keepUserEntity, removeUsers);

        updateObjectiveUserSharingUser(userIdsList, keepUserEntity, removeUsers);

        updateView(keepUserEntity, removeUsers);

    }

    /**
     * Finds every key result action whose OWNER_ID is one of the removed ids and saves it with the
     * kept user as owner. The parameter array holds exactly the removed ids, matching the
     * placeholder count.
     */
    private void updateKeyResultActionOwner(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
        StringBuilder whereClause = new StringBuilder();
        whereClause
                .append("owner_id".toUpperCase())
                .append(IN_CONSTANT + userIdsList + " ) ");

        List<Object> paramArray = new ArrayList<>();
        paramArray.addAll(removeUsers);

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class, q);
        if(entities != null){
            for(KeyResultActionEntity entity: entities){
                entity.setOwner(keepUserEntity);
                entity.save();
            }
        }
    }

    /**
     * Same reassignment as for key result actions, applied to the owner of key results.
     */
    private void updateKeyResultOwner(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
        StringBuilder whereClause = new StringBuilder();
        whereClause
                .append("owner_id".toUpperCase())
                .append(IN_CONSTANT + userIdsList + " ) ");

        List<Object> paramArray = new ArrayList<>();
        paramArray.addAll(removeUsers);

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
        if(entities != null){
            for(KeyResultEntity entity: entities){
                entity.setOwner(keepUserEntity);
                entity.save();
            }
        }
    }

    /**
     * Reassigns the author of objective comments from any removed id to the kept user.
     */
    private void updateObjectiveCommentUser(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
        StringBuilder whereClause = new StringBuilder();
        whereClause
                .append("user_id".toUpperCase())
                .append(IN_CONSTANT + userIdsList + " ) ");

        List<Object> paramArray = new ArrayList<>();
        paramArray.addAll(removeUsers);

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        ObjectiveCommentEntity[] entities = ao.find(ObjectiveCommentEntity.class, q);
        if(entities != null){
            for(ObjectiveCommentEntity entity: entities){
                entity.setUser(keepUserEntity);
                entity.save();
            }
        }
    }

    /**
     * Comment sharing rows pair a comment with a user, so plain reassignment could create two rows
     * for the same comment and the kept user. The query therefore also loads the kept user's rows,
     * which is why the kept id is bound as the last parameter.
     */
    private void updateObjectiveCommentSharingUser(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
        StringBuilder whereClause = new StringBuilder();
        whereClause
                .append("user_id".toUpperCase())
                .append(IN_CONSTANT + userIdsList + PARAMETER_CONSTANT);

        List<Object> paramArray = new ArrayList<>();
        paramArray.addAll(removeUsers);
        // This value fills the extra placeholder added by PARAMETER_CONSTANT; leaving it out would
        // leave the statement one parameter short.
        paramArray.add(keepUserEntity.getId());

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        ObjectiveCommentSharingEntity[] entities = ao.find(ObjectiveCommentSharingEntity.class, q);
        if(entities != null){
            // Holds the ids of comments already shared with the kept user; it grows as
            // removed-user rows are moved over.
            List<Long> keepEntries = new ArrayList<>();
            List<ObjectiveCommentSharingEntity> duplicateEntries = new ArrayList<>();
            for(ObjectiveCommentSharingEntity entity : entities){
                if(entity.getUser().getId().equals(keepUserEntity.getId())){
                    keepEntries.add(entity.getObjectiveComment().getId());
                }else {
                    duplicateEntries.add(entity);
                }
            }

            // Example with kept user 5 and removed users 7 and 8. Comment 10 shared with 5 and 7:
            // the row for 7 is deleted. Comment 11 shared with 7 and 8: the first row in result
            // order is moved to 5 and its comment id recorded, so the second row is deleted.
            for(ObjectiveCommentSharingEntity entity : duplicateEntries){
                if(keepEntries.contains(entity.getObjectiveComment().getId())){
                    ao.delete(entity);
                }else{
                    entity.setUser(keepUserEntity);
                    entity.save();
                    keepEntries.add(entity.getObjectiveComment().getId());
                }
            }
        }
    }

    /**
     * Reassigns objective ownership from any removed id to the kept user.
     */
    private void updateObjectiveOwner(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
        StringBuilder whereClause = new StringBuilder();
        whereClause
                .append("owner_id".toUpperCase())
                .append(IN_CONSTANT + userIdsList + " ) ");

        List<Object> paramArray = new ArrayList<>();
        paramArray.addAll(removeUsers);

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
        if(entities != null){
            for(ObjectiveEntity entity: entities){
                entity.setOwner(keepUserEntity);
                entity.save();
            }
        }
    }

    /**
     * Before each grade is moved to the kept user, any grade the kept user already has for the
     * same objective and key result is deleted. The moved grade therefore replaces the kept user's
     * own grade instead of sitting beside it.
     */
    private void updateObjectiveGradeCreator(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
        StringBuilder whereClause = new StringBuilder();
        whereClause
                .append("creator_id".toUpperCase())
                .append(IN_CONSTANT + userIdsList + " ) ");

        List<Object> paramArray = new ArrayList<>();
        paramArray.addAll(removeUsers);

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        ObjectiveGradeEntity[] entities = ao.find(ObjectiveGradeEntity.class, q);
        if(entities != null){
            for(ObjectiveGradeEntity entity: entities){
                checkAndDeleteGradeDataIsExist(entity, keepUserEntity);
                entity.setCreator(keepUserEntity);
                entity.save();
            }
        }
    }

    /**
     * Deletes the kept user's grades that match this grade's objective and key result. A grade
     * with no key result matches only the kept user's grades whose OKR_ID is NULL, because SQL "=
     * ?" never matches NULL.
     */
    private void checkAndDeleteGradeDataIsExist(ObjectiveGradeEntity entity, UserEntity keepUserEntity) {
        List<Object> paramArray = new ArrayList<>();
        paramArray.add(keepUserEntity.getId());
        paramArray.add(entity.getObjective().getId());

        StringBuilder whereClause = new StringBuilder();
        whereClause
                .append("creator_id".toUpperCase())
                .append(" = ? AND ");
        whereClause
                .append("objective_id".toUpperCase())
                .append(" = ? AND ");

        // The parameter list grows only on this branch, so the number of placeholders and the
        // number of bound values stay equal in both cases.
        if (entity.getKeyResult() != null) {
            whereClause
                    .append("okr_id".toUpperCase())
                    .append(" = ? ");
            paramArray.add(entity.getKeyResult().getId());
        } else {
            whereClause
                    .append("okr_id".toUpperCase())
                    .append(" IS NULL ");
        }

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        ObjectiveGradeEntity[] entities = ao.find(ObjectiveGradeEntity.class, q);
        if(entities != null){
            for(ObjectiveGradeEntity e : entities){
                ao.delete(e);
            }
        }
    }

    /**
     * Applies the same keep-or-delete merge used for comment sharing to the user sharing of
     * objectives, keyed by objective id instead of comment id.
     */
    private void updateObjectiveUserSharingUser(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
        StringBuilder whereClause = new StringBuilder();
        whereClause
                .append("user_id".toUpperCase())
                .append(IN_CONSTANT + userIdsList + PARAMETER_CONSTANT);

        List<Object> paramArray = new ArrayList<>();
        paramArray.addAll(removeUsers);
        paramArray.add(keepUserEntity.getId());

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        ObjectiveUserSharingEntity[] entities = ao.find(ObjectiveUserSharingEntity.class, q);
        if(entities != null){
            List<Long> keepEntries = new ArrayList<>();
            List<ObjectiveUserSharingEntity> duplicateEntries = new ArrayList<>();
            for(ObjectiveUserSharingEntity entity : entities){
                if(entity.getUser().getId().equals(keepUserEntity.getId())){
                    // Objective ids the kept user already has access to; a removed user's row for
                    // one of these objectives is deleted rather than moved.
                    keepEntries.add(entity.getObjective().getId());
                }else {
                    duplicateEntries.add(entity);
                }
            }

            for(ObjectiveUserSharingEntity entity : duplicateEntries){
                if(keepEntries.contains(entity.getObjective().getId())){
                    ao.delete(entity);
                }else{
                    entity.setUser(keepUserEntity);
                    entity.save();
                    keepEntries.add(entity.getObjective().getId());
                }
            }
        }
    }

    /**
     * Streams every non-deleted view of the three handled types and sends it to the filter
     * rewriter for its type. Only the ID, TYPE and FILTERS columns are selected, which is enough
     * to decide and rebuild the filter; the write happens in saveView.
     */
    private void updateView(UserEntity keepUserEntity, List<Long> removeUsers) {
        String querySelect = String.join(", ", "id".toUpperCase(), "type".toUpperCase(), "filters".toUpperCase());

        // view types: 3 = hierarchy, 2 = browse OKR, 1 = filtered objective view
        List<Object> params = new ArrayList<>();
        params.add(3);
        params.add(2);
        params.add(1);
        params.add(Boolean.FALSE);
        Query q = Query.select(querySelect).where("TYPE IN (? , ? , ?) AND DELETED = ?", params.toArray());
        // A view is skipped when its filter JSON maps to null, and also when its type matches none
        // of the three branches.
        ao.stream(ViewEntity.class, q, viewEntity -> {
            ObjectiveFilterVo filters = CustomObjectMapper.getObject(viewEntity.getFilters(), ObjectiveFilterVo.class);
            if (filters != null) {
                if (viewEntity.getType().equals(3)) {
                    updateHirarchyViewFilter(keepUserEntity, removeUsers, filters, viewEntity);
                } else if (viewEntity.getType().equals(2)) {
                    updateBrowseOkrFilter(keepUserEntity, removeUsers, filters, viewEntity);
                } else if (viewEntity.getType().equals(1)) {
                    updateViewFilter(keepUserEntity, removeUsers, filters, viewEntity);
                }
            }
        });
    }

    /**
     * Hierarchy views store a single owner id; it is replaced only when it is one of the removed
     * ids.
     */
    private void updateHirarchyViewFilter(UserEntity keepUserEntity, List<Long> removeUsers, ObjectiveFilterVo filters, ViewEntity viewEntity) {
        if (filters.getOwner() != null && removeUsers.contains(filters.getOwner())) {
            filters.setOwner(keepUserEntity.getId());
            saveView(filters, viewEntity);
        }
    }

    /**
     * Rebuilds the owner list in its original order, putting the kept id where the first removed
     * id appeared and dropping later removed ids. With removed [7, 8], kept 5 and owners [7, 9,
     * 8], the result is [5, 9]. The view is saved only if at least one removed id was found.
     */
    private void updateBrowseOkrFilter(UserEntity keepUserEntity, List<Long> removeUsers, ObjectiveFilterVo filters, ViewEntity viewEntity) {
        List<Long> owners = new ArrayList<>();
        if (filters.getOwners() != null) {
            boolean isOwnerChanged = Boolean.FALSE;
            for (Long owner : filters.getOwners()) {
                if (removeUsers.contains(owner)) {
                    if (Boolean.FALSE.equals(owners.contains(keepUserEntity.getId()))) {
                        owners.add(keepUserEntity.getId());
                    }
                    isOwnerChanged = Boolean.TRUE;
                } else {
                    owners.add(owner);
                }
            }

            if (Boolean.TRUE.equals(isOwnerChanged)) {
                filters.setOwners(owners);
                saveView(filters, viewEntity);
            }
        }
    }

    /**
     * Serialises the updated filter back to JSON and loads the view again by id before writing.
     * The streamed row carries only the selected columns, so the write goes through a full entity.
     * If the view no longer exists, nothing is written.
     */
    private void saveView(ObjectiveFilterVo filters, ViewEntity viewEntity) {
        String modifiedFilters = CustomObjectMapper.getJson(filters);
        ViewEntity entity = ao.get(ViewEntity.class, viewEntity.getId());
        if (entity != null) {
            logger.error("########### Updated user association for view id {}", entity.getId());
            logger.error("########### Updated view filter JSON is {}", modifiedFilters);
            entity.setFilters(modifiedFilters);
            entity.save();
        }
    }

    /**
     * Each helper returns an empty list when its field needed no change, so emptiness here means
     * "leave as is". Any changed list is written, and the view is saved once even if several lists
     * changed.
     */
    private void updateViewFilter(UserEntity keepUserEntity, List<Long> removeUsers, ObjectiveFilterVo filters, ViewEntity viewEntity) {
        List<Long> owners = getOwners(keepUserEntity, removeUsers, filters);
        List<Long> createdBys = getCreatedBy(keepUserEntity, removeUsers, filters);
        List<Long> updatedBys = getUpdatedBy(keepUserEntity, removeUsers, filters);

        if (Boolean.FALSE.equals(owners.isEmpty()) || Boolean.FALSE.equals(createdBys.isEmpty()) || Boolean.FALSE.equals(updatedBys.isEmpty())) {
            if (Boolean.FALSE.equals(owners.isEmpty())) {
                filters.setOwners(owners);
            }

            if (Boolean.FALSE.equals(createdBys.isEmpty())) {
                filters.setCreatedBy(createdBys);
            }

            if (Boolean.FALSE.equals(updatedBys.isEmpty())) {
                filters.setUpdatedBy(updatedBys);
            }

            saveView(filters, viewEntity);
        }
    }

    /**
     * Returns the rewritten owner list, or an empty list when the filter has no owners or none of
     * them is a removed id. A changed list always contains at least the kept id, so it is never
     * empty.
     */
    private List<Long> getOwners(UserEntity keepUserEntity, List<Long> removeUsers, ObjectiveFilterVo filters) {
        List<Long> owners = new ArrayList<>();
        boolean isOwnerChanged = Boolean.FALSE;

        if (filters.getOwners() != null) {
            for (Long owner : filters.getOwners()) {
                if (removeUsers.contains(owner)) {
                    if (Boolean.FALSE.equals(owners.contains(keepUserEntity.getId()))) {
                        owners.add(keepUserEntity.getId());
                    }
                    isOwnerChanged = Boolean.TRUE;
                } else {
                    owners.add(owner);
                }
            }
        }

        // Discarding the partly built list signals "unchanged" to updateViewFilter, which tests
        // only for emptiness.
        if(Boolean.FALSE.equals(isOwnerChanged)){
            owners = new ArrayList<>();
        }

        return owners;
    }

    /**
     * Rewrites the created-by user list in the same way as getOwners: the kept id takes the place
     * of the first removed id, and the list is empty when nothing changed.
     */
    private List<Long> getCreatedBy(UserEntity keepUserEntity, List<Long> removeUsers, ObjectiveFilterVo filters) {
        List<Long> createdBys = new ArrayList<>();
        boolean isCreatedByChanged = Boolean.FALSE;

        if (filters.getCreatedBy() != null) {
            for (Long userId : filters.getCreatedBy()) {
                if (removeUsers.contains(userId)) {
                    if (Boolean.FALSE.equals(createdBys.contains(keepUserEntity.getId()))) {
                        createdBys.add(keepUserEntity.getId());
                    }
                    isCreatedByChanged = Boolean.TRUE;
                } else {
                    createdBys.add(userId);
                }
            }
        }

        if(Boolean.FALSE.equals(isCreatedByChanged)){
            createdBys = new ArrayList<>();
        }
        return createdBys;
    }

    /**
     * Same rewrite for the updated-by user list. For example, [8, 3] with removed [8] and kept 5
     * becomes [5, 3], and [3] alone returns an empty list.
     */
    private List<Long> getUpdatedBy(UserEntity keepUserEntity, List<Long> removeUsers, ObjectiveFilterVo filters) {
        List<Long> updatedBys = new ArrayList<>();
        boolean isUpdatedByChanged = Boolean.FALSE;

        if (filters.getUpdatedBy() != null) {
            for (Long userId : filters.getUpdatedBy()) {
                if (removeUsers.contains(userId)) {
                    if (Boolean.FALSE.equals(updatedBys.contains(keepUserEntity.getId()))) {
                        updatedBys.add(keepUserEntity.getId());
                    }
                    isUpdatedByChanged = Boolean.TRUE;
                } else {
                    updatedBys.add(userId);
                }
            }
        }

        if(Boolean.FALSE.equals(isUpdatedByChanged)){
            updatedBys = new ArrayList<>();
        }
        return updatedBys;
    }
}
