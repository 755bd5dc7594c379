/*
 * Merges user references onto one kept user for a set of duplicate user ids to be removed. The
 * service entry point builds a shared placeholder list with one "?" per removed id. It then
 * reassigns each kind of ownership in a fixed order: key result actions, key results, comments,
 * comment sharing, objectives, grades, objective sharing, and finally saved views. Plain ownership
 * rows are simply pointed at the kept user. Sharing rows and grades are first checked for entries
 * the kept user already has, so the merge does not leave two rows for the same target. Saved views
 * store user ids inside JSON filter text, so those are parsed, rewritten and saved back.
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

@Component
@Qualifier("okrUpdateDuplicateUserAssociationImpl")
public class OkrUpdateDuplicateUserAssociationImpl implements UpdateDuplicateUserAssociationService<UserEntity> {

	/**
	 * Used only by saveView to record each rewritten view and its new filter JSON.
	 */
	private static Logger logger = LoggerFactory.getLogger(OkrUpdateDuplicateUserAssociationImpl.class);

	private final ActiveObjects ao;
	/**
	 * Opens an IN list; callers close it either with " ) " or with PARAMETER_CONSTANT.
	 */
	public static final String IN_CONSTANT = " IN ( ";
	/**
	 * Appends one extra placeholder and closes the IN list, so the query also matches the kept
	 * user's own rows, for example "USER_ID IN ( ?, ?, ? ) " for two removed ids.
	 */
	public static final String PARAMETER_CONSTANT = ", ? ) ";

	@Inject
	public OkrUpdateDuplicateUserAssociationImpl(ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public void updateDuplicateUserAssociation(Long companyId, UserEntity keepUserEntity, List<Long> removeUsers) {
		// One "?" per removed id, for example [20, 30] gives "?, ?"; every helper that takes
		// userIdsList binds removeUsers in this same order.
		final String userIdsList = String.join(", ", Iterables.transform(removeUsers, Functions.constant("?")));

		updateKeyResultActionOwner(userIdsList, keepUserEntity, removeUsers);

		updateKeyResultOwner(userIdsList, keepUserEntity, removeUsers);

		updateObjectiveCommentUser(userIdsList, keepUserEntity, removeUsers);

		updateObjectiveCommentSharingUser(userIdsList, keepUserEntity, removeUsers);

		updateObjectiveOwner(userIdsList, keepUserEntity, removeUsers);

		updateObjectiveGradeCreator(userIdsList, keepUserEntity, removeUsers);

		updateObjectiveUserSharingUser(userIdsList, keepUserEntity, removeUsers);

		// Views take no placeholder string because their user ids sit inside JSON filters rather
		// than in a column.
		updateView(keepUserEntity, removeUsers);
	}

	/**
	 * Finds every key result action owned by any removed user and makes the kept user its owner,
	 * saving each row on its own.
	 */
	private void updateKeyResultActionOwner(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("owner_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<>();
		paramArray.addAll(removeUsers);
		final Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class, q);
		if (entities != null) {
			for (KeyResultActionEntity entity : entities) {
				entity.setOwner(keepUserEntity);
				entity.save();
			}
		}
	}

	/**
	 * Same reassignment as for actions, applied to key result owners.
	 */
	private void updateKeyResultOwner(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("owner_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<>();
		paramArray.addAll(removeUsers);
		final Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		if (entities != null) {
			for (KeyResultEntity entity : entities) {
				entity.setOwner(keepUserEntity);
				entity.save();
			}
		}
	}

	/**
	 * Reassigns the author of every comment written by a removed user.
	 */
	private void updateObjectiveCommentUser(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<>();
		paramArray.addAll(removeUsers);
		final Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		ObjectiveCommentEntity[] entities = ao.find(ObjectiveCommentEntity.class, q);
		if (entities != null) {
			for (ObjectiveCommentEntity entity : entities) {
				entity.setUser(keepUserEntity);
				entity.save();
			}
		}
	}

	/**
	 * Moves comment sharing rows to the kept user without creating two shares of one comment for
	 * the same user.
	 */
	private void updateObjectiveCommentSharingUser(String userIdsList, UserEntity keepUserEntity,
			List<Long> removeUsers) {
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("user_id".toUpperCase())
				.append(IN_CONSTANT + userIdsList + PARAMETER_CONSTANT);
		List<Object> paramArray = new ArrayList<>();
		paramArray.addAll(removeUsers);
		// The kept user's id binds to the extra placeholder from PARAMETER_CONSTANT, so the result
		// also holds the kept user's existing shares.
		paramArray.add(keepUserEntity.getId());
		final Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		ObjectiveCommentSharingEntity[] entities = ao.find(ObjectiveCommentSharingEntity.class, q);
		if (entities != null) {
			// Comments already shared with the kept user; sharing rows of removed users for these become duplicates
			List<Long> keepEntries = new ArrayList<>();
			List<ObjectiveCommentSharingEntity> duplicateEntries = new ArrayList<>();
			for (ObjectiveCommentSharingEntity entity : entities) {
				if (entity.getUser().getId().equals(keepUserEntity.getId())) {
					keepEntries.add(entity.getObjectiveComment().getId());
				} else {
					duplicateEntries.add(entity);
				}
			}

			// For example, with keep 10 and removed [20, 30], rows (10,A), (20,A), (20,B) and
			// (30,B) give keepEntries [A]. Then (20,A) is deleted, (20,B) is moved to 10 with B
			// added, and (30,B) is deleted.
			for (ObjectiveCommentSharingEntity entity : duplicateEntries) {
				if (keepEntries.contains(entity.getObjectiveComment().getId())) {
					ao.delete(entity);
				} else {
					entity.setUser(keepUserEntity);
					entity.save();
					// Recording the comment id makes later rows from other removed users for the
					// same comment count as duplicates.
					keepEntries.add(entity.getObjectiveComment().getId());
				}
			}
		}
	}

	/**
	 * Reassigns the owner of every objective owned by a removed user.
	 */
	private void updateObjectiveOwner(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("owner_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<>();
		paramArray.addAll(removeUsers);
		final Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
		if (entities != null) {
			for (ObjectiveEntity entity : entities) {
				entity.setOwner(keepUserEntity);
				entity.save();
			}
		}
	}

	/**
	 * Moves grades from removed creators to the kept user, first deleting the kept user's grade
	 * for the same objective and key result. The removed user's grade therefore replaces the kept
	 * user's own.
	 */
	private void updateObjectiveGradeCreator(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("creator_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<>();
		paramArray.addAll(removeUsers);
		final Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		ObjectiveGradeEntity[] entities = ao.find(ObjectiveGradeEntity.class, q);
		if (entities != null) {
			for (ObjectiveGradeEntity entity : entities) {
				// The delete must run before the creator changes. If two removed users graded the
				// same target, the first reassigned grade is found and deleted on the second pass,
				// so the grade processed last survives.
				checkAndDeleteGradeDataIsExist(entity, keepUserEntity);
				entity.setCreator(keepUserEntity);
				entity.save();
			}
		}
	}

	/**
	 * Deletes every grade by the kept user that matches this grade's objective and its key result,
	 * or has no key result when this grade has none.
	 */
	private void checkAndDeleteGradeDataIsExist(ObjectiveGradeEntity entity, UserEntity keepUserEntity) {
		List<Object> paramArray = new ArrayList<>();
		paramArray.add(keepUserEntity.getId());
		paramArray.add(entity.getObjective().getId());
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("creator_id".toUpperCase()).append(" = ? AND ");
		whereClause.append("objective_id".toUpperCase()).append(" = ? AND ");
		if (entity.getKeyResult() != null) {
			whereClause.append("okr_id".toUpperCase()).append(" = ? ");
			paramArray.add(entity.getKeyResult().getId());
		} else {
			// A grade with no key result must be matched with IS NULL, because "= ?" bound to null
			// would match no row.
			whereClause.append("okr_id".toUpperCase()).append(" IS NULL ");
		}
		final Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		ObjectiveGradeEntity[] entities = ao.find(ObjectiveGradeEntity.class, q);
		if (entities != null) {
			for (ObjectiveGradeEntity e : entities) {
				ao.delete(e);
			}
		}
	}

	/**
	 * Same dedupe as comment sharing, keyed on the objective instead of the comment: removed
	 * users' shares are deleted when the kept user already shares that objective, and otherwise
	 * moved to the kept user.
	 */
	private void updateObjectiveUserSharingUser(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("user_id".toUpperCase())
				.append(IN_CONSTANT + userIdsList + PARAMETER_CONSTANT);
		List<Object> paramArray = new ArrayList<>();
		paramArray.addAll(removeUsers);
		paramArray.add(keepUserEntity.getId());
		final Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		ObjectiveUserSharingEntity[] entities = ao.find(ObjectiveUserSharingEntity.class, q);
		if (entities != null) {
			List<Long> keepEntries = new ArrayList<>();
			List<ObjectiveUserSharingEntity> duplicateEntries = new ArrayList<>();
			for (ObjectiveUserSharingEntity entity : entities) {
				if (entity.getUser().getId().equals(keepUserEntity.getId())) {
					keepEntries.add(entity.getObjective().getId());
				} else {
					duplicateEntries.add(entity);
				}
			}

			for (ObjectiveUserSharingEntity entity : duplicateEntries) {
				if (keepEntries.contains(entity.getObjective().getId())) {
					ao.delete(entity);
				} else {
					entity.setUser(keepUserEntity);
					entity.save();
					keepEntries.add(entity.getObjective().getId());
				}
			}
		}
	}

	/**
	 * Streams active (non-deleted) views of types 3, 2 and 1, loading only ID, TYPE and FILTERS.
	 * Each view's JSON filters are parsed and passed to the rewrite for its type.
	 */
	private void updateView(UserEntity keepUserEntity, List<Long> removeUsers) {
		final String querySelect = String.join(", ", "id".toUpperCase(), "type".toUpperCase(),
				"filters".toUpperCase());
		final List<Object> params = new ArrayList<>();
		params.add(3);
		params.add(2);
		params.add(1);
		params.add(false);
		// The four parameters bind in order: 3, 2 and 1 fill the TYPE list and false fills
		// DELETED.
		final Query q = Query.select(querySelect).where("TYPE IN (? , ? , ?) AND DELETED = ?", params.toArray());
		ao.stream(ViewEntity.class, q, viewEntity -> {
			ObjectiveFilterVo filters = CustomObjectMapper.getObject(viewEntity.getFilters(),
					ObjectiveFilterVo.class);
			// Views whose filters do not parse to an object are left as they are.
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
	 * Type 3 views hold a single owner id; only when it belongs to a removed user is it replaced
	 * and the view saved.
	 */
	private void updateHirarchyViewFilter(UserEntity keepUserEntity, List<Long> removeUsers,
			ObjectiveFilterVo filters, ViewEntity viewEntity) {
		if (filters.getOwner() != null && removeUsers.contains(filters.getOwner())) {
			filters.setOwner(keepUserEntity.getId());
			saveView(filters, viewEntity);
		}
	}

	/**
	 * Rebuilds the owners list of a type 2 view, replacing removed ids with the kept id. The kept
	 * id is skipped if it is already in the rebuilt list at that point. For example, owners [5,
	 * 20, 30, 7] with removed [20, 30] and keep 10 become [5, 10, 7]. The view is saved only if
	 * some id was replaced.
	 */
	private void updateBrowseOkrFilter(UserEntity keepUserEntity, List<Long> removeUsers,
			ObjectiveFilterVo filters, ViewEntity viewEntity) {
		List<Long> owners = new ArrayList<>();
		if (filters.getOwners() != null) {
			boolean isOwnerChanged = false;
			for (Long owner : filters.getOwners()) {
				if (removeUsers.contains(owner)) {
					if (Boolean.FALSE.equals(owners.contains(keepUserEntity.getId()))) {
						owners.add(keepUserEntity.getId());
					}
					isOwnerChanged = true;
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
	 * Serialises the changed filters and writes them onto the view loaded again by id, not onto
	 * the streamed row. A view that can no longer be loaded is skipped.
	 */
	private void saveView(ObjectiveFilterVo filters, ViewEntity viewEntity) {
		final String modifiedFilters = CustomObjectMapper.getJson(filters);
		final ViewEntity entity = ao.get(ViewEntity.class, viewEntity.getId());
		if (entity != null) {
			logger.error("########### Updated user association for view id {}", entity.getId());
			logger.error("########### Updated view filter JSON is {}", modifiedFilters);
			entity.setFilters(modifiedFilters);
			entity.save();
		}
	}

	/**
	 * Type 1 views carry owners, created-by and updated-by lists. Each helper returns an empty
	 * list when nothing in that list changed, so only the changed lists are replaced, and the view
	 * is saved once if any changed.
	 */
	private void updateViewFilter(UserEntity keepUserEntity, List<Long> removeUsers, ObjectiveFilterVo filters,
			ViewEntity viewEntity) {
		List<Long> owners = getOwners(keepUserEntity, removeUsers, filters);
		List<Long> createdBys = getCreatedBy(keepUserEntity, removeUsers, filters);
		List<Long> updatedBys = getUpdatedBy(keepUserEntity, removeUsers, filters);
		if (Boolean.FALSE.equals(owners.isEmpty()) || Boolean.FALSE.equals(createdBys.isEmpty())
				|| Boolean.FALSE.equals(updatedBys.isEmpty())) {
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
	 * Rebuilds the owners list with removed ids mapped to the kept id, as in
	 * updateBrowseOkrFilter. An empty result means "leave unchanged".
	 */
	private List<Long> getOwners(UserEntity keepUserEntity, List<Long> removeUsers, ObjectiveFilterVo filters) {
		List<Long> owners = new ArrayList<>();
		boolean isOwnerChanged = false;
		if (filters.getOwners() != null) {
			for (Long owner : filters.getOwners()) {
				if (removeUsers.contains(owner)) {
					if (Boolean.FALSE.equals(owners.contains(keepUserEntity.getId()))) {
						owners.add(keepUserEntity.getId());
					}
					isOwnerChanged = true;
				} else {
					owners.add(owner);
				}
			}
		}
		// An unchanged list is discarded, so a filter with no removed ids is never rewritten.
		if (Boolean.FALSE.equals(isOwnerChanged)) {
			owners = new ArrayList<>();
		}
		return owners;
	}

	/**
	 * Same rewrite as getOwners, applied to the created-by list. For example, [20, 9] with removed
	 * [20] and keep 10 gives [10, 9], while [9] alone gives an empty list.
	 */
	private List<Long> getCreatedBy(UserEntity keepUserEntity, List<Long> removeUsers, ObjectiveFilterVo filters) {
		List<Long> createdBys = new ArrayList<>();
		boolean isCreatedByChanged = false;
		if (filters.getCreatedBy() != null) {
			for (Long userId : filters.getCreatedBy()) {
				if (removeUsers.contains(userId)) {
					if (Boolean.FALSE.equals(createdBys.contains(keepUserEntity.getId()))) {
						createdBys.add(keepUserEntity.getId());
					}
					isCreatedByChanged = true;
				} else {
					createdBys.add(userId);
				}
			}
		}
		if (Boolean.FALSE.equals(isCreatedByChanged)) {
			createdBys = new ArrayList<>();
		}
		return createdBys;
	}

	/**
	 * Same rewrite as getOwners, applied to the updated-by list. An empty result tells
	 * updateViewFilter to keep the stored value.
	 */
	private List<Long> getUpdatedBy(UserEntity keepUserEntity, List<Long> removeUsers, ObjectiveFilterVo filters) {
		List<Long> updatedBys = new ArrayList<>();
		boolean isUpdatedByChanged = false;
		if (filters.getUpdatedBy() != null) {
			for (Long userId : filters.getUpdatedBy()) {
				if (removeUsers.contains(userId)) {
					if (Boolean.FALSE.equals(updatedBys.contains(keepUserEntity.getId()))) {
						updatedBys.add(keepUserEntity.getId());
					}
					isUpdatedByChanged = true;
				} else {
					updatedBys.add(userId);
				}
			}
		}
		if (Boolean.FALSE.equals(isUpdatedByChanged)) {
			updatedBys = new ArrayList<>();
		}
		return updatedBys;
	}
}
