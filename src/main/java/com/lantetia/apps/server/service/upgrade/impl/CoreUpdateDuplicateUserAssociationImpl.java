package com.lantetia.apps.server.service.upgrade.impl;

import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEventSourceSelectedUsersEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarUsersEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserViewEntity;
import com.lantetia.apps.server.persistence.entity.gadgets.TodoExcludedItemEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventUnsubscriberEntity;
import com.lantetia.apps.server.persistence.entity.sharing.UserSharingEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewUserEntity;
import com.lantetia.apps.server.persistence.entity.watcher.WatcherEntity;
import com.lantetia.apps.service.upgrade.UpdateDuplicateUserAssociationService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 
 * The CoreUpdateDuplicateUserAssociationImpl service is using to delete duplicate user.
 * 
 * 
 */
@Component
@Qualifier("coreUpdateDuplicateUserAssociationImpl")
public class CoreUpdateDuplicateUserAssociationImpl implements UpdateDuplicateUserAssociationService<UserEntity> {

	/**
	 * ActiveObjects handle that every lookup, update and delete in this class goes through.
	 */
	private final ActiveObjects ao;
	
	/**
	 * Fragments for the WHERE clauses. IN_CONSTANT opens the id list. PARAMETER_CONSTANT adds one
	 * extra placeholder after the remove ids for the kept user's id. AND_CLAUSE joins equality
	 * tests on several columns.
	 */
	public static final String IN_CONSTANT    = " IN ( ";
	public static final String PARAMETER_CONSTANT    = ", ? ) ";
	public static final String AND_CLAUSE = " = ? AND ";
	
	@Inject
	public CoreUpdateDuplicateUserAssociationImpl(ActiveObjects ao) {
		this.ao = ao;
	}
	
	/**
	 * This methos is using for updating duplicate user association
	 * @param companyId company id
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	@Override
	public void updateDuplicateUserAssociation(Long companyId, UserEntity keepUserEntity, List<Long> removeUsers) {
		// Builds one "?" per id in removeUsers, so the placeholder count always matches the bound
		// parameters. For example, removeUsers [7, 9] gives "?, ?", and a clause built from it
		// reads "USER_ID IN ( ?, ?, ? ) " with parameters 7, 9 and the kept id. The same string is
		// reused by every step below.
		String userIdsList= String.join(", ", Iterables.transform(removeUsers, Functions.constant("?")));
		// Every reference to a removed user is repointed to the kept user or deleted before the
		// user rows are removed. Moving a step after deleteUser would leave rows pointing at
		// deleted users.
		updateCalendarEventSourceSelectedUsers(userIdsList, keepUserEntity, removeUsers); 						 // calendarEventSourceSelectedUsers	
		updateCalendarUsers(userIdsList, keepUserEntity, removeUsers);								 		     // calendarUsers
		updateTeamLead(userIdsList, keepUserEntity, removeUsers);									 		     // team [lead_id]
		updateUserManager(userIdsList, keepUserEntity, removeUsers);									 	 // user [manager_id]
		updateUserHistoryManager(userIdsList, keepUserEntity, removeUsers);							 		     // user_history [manager_id]
		// Runs after updateUserHistoryManager, so history rows whose manager was a removed user
		// are repointed before some of the same rows may be deleted here.
		deleteUserHistory(userIdsList, keepUserEntity, removeUsers);									     // user_history [user_id]
		updateUserProfileAttributeUser(userIdsList, keepUserEntity, removeUsers);					 		     // user_profile_attribute [user_id]
		// Called twice because this table refers to users through two columns. The column name
		// picks which setter runs.
		updateUserProfileAttributeHistoryEntity(userIdsList, keepUserEntity, removeUsers, "user_id".toUpperCase());  // user_profile_attribute_history [user_id]
		updateUserProfileAttributeHistoryEntity(userIdsList, keepUserEntity, removeUsers, "CREATED_BY_ID");	 		 // user_profile_attribute_history [created_by_id]
		updateUserTeam(userIdsList, keepUserEntity, removeUsers);									         // userteam
		updateUserView(userIdsList, keepUserEntity, removeUsers);							                 // userview
		updateUserSharingUser(userIdsList, keepUserEntity, removeUsers);							         // usersharing
		updateViewOwner(userIdsList, keepUserEntity, removeUsers);							                 // view[owner_id]
		updateViewUser(userIdsList, keepUserEntity, removeUsers);							                 // viewuser
		updateWatcherUser(userIdsList, keepUserEntity, removeUsers);							             // watcher
		updateHistoryRevisionCreatedBy(userIdsList, keepUserEntity, removeUsers);							 // history_revision [created_by]
		updateTodoExcludedItemUserId(userIdsList, keepUserEntity, removeUsers);								 // todo_excluded_item[user_id]	
			
		// delete user & need to delete in last
		deleteUserRole(userIdsList, removeUsers);							  // userrole
		deleteEventUnsubscriber(userIdsList, removeUsers);					  // event_unsubscriber
		// Deletes the removed user rows themselves, so it must stay the final step.
		deleteUser(userIdsList, removeUsers);								  // user		
	}	
		
	/**
	 *  This method is going to update calendar event source selected users
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateCalendarEventSourceSelectedUsers(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
	
		// Matches rows for the removed users and for the kept user, so the kept user's existing
		// links can be compared against the rows being moved.
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + PARAMETER_CONSTANT);
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		paramArray.add(keepUserEntity.getId());	
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		CalendarEventSourceSelectedUsersEntity[] entities = ao.find(CalendarEventSourceSelectedUsersEntity.class, q);
		
		// Rows are split in two passes. First the event source ids already linked to the kept user
		// are collected. Then each removed user's row is deleted if the kept user already has that
		// source, or repointed otherwise. This leaves at most one row per source for the kept
		// user, and only if the rows that already belong to the kept user hold one per source.
		if(entities!=null)
		{	List<Long> keepEntries = new ArrayList<Long>();
			List<CalendarEventSourceSelectedUsersEntity> duplicateEntries = new ArrayList<CalendarEventSourceSelectedUsersEntity>();
			
			//check keep entry & delete/update duplicate entries
			for(CalendarEventSourceSelectedUsersEntity entity : entities)
			{
				if(entity.getUser().getId().equals(keepUserEntity.getId()))	{ 
					keepEntries.add(entity.getCalEveSrc().getId()); 		// if keep entry, do nothing	
				} 
				else {
					duplicateEntries.add(entity);							//  if duplicate entries, add to list
				}				
			}
			
			// A repointed source is added to keepEntries, so a second removed user's row for the
			// same source is deleted.
			for(CalendarEventSourceSelectedUsersEntity entity : duplicateEntries) 
			{
				if(keepEntries.contains(entity.getCalEveSrc().getId())){		
					ao.delete(entity);								// if duplicate entry, delete entry			
				}
				else {
					entity.setUser(keepUserEntity);					// if not duplicate entry, update it with Keep entry
					entity.save();
					keepEntries.add(entity.getCalEveSrc().getId());
				}
			}
			
		}
	}
	
	/**
	 *  This method is going to update calendar users
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateCalendarUsers(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		// Same merge as the calendar event source step, keyed by calendar id: matches removed
		// users plus the kept user.
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + PARAMETER_CONSTANT);
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		paramArray.add(keepUserEntity.getId());	
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		CalendarUsersEntity[] entities = ao.find(CalendarUsersEntity.class, q);
		
		// Rows already held by the kept user fill keepEntries. A removed user's row for a calendar
		// in that list is deleted, and any other row is moved to the kept user.
		if(entities!=null)
		{	
			List<Long> keepEntries = new ArrayList<Long>();
			List<CalendarUsersEntity> duplicateEntries = new ArrayList<CalendarUsersEntity>();
		
			//check keep entry & delete/update duplicate entries
			for(CalendarUsersEntity entity : entities)
			{
				if(entity.getUser().getId().equals(keepUserEntity.getId())) {
					keepEntries.add(entity.getCalendar().getId()); 	 		// if keep entry, do nothing	
				} 
				else {
					duplicateEntries.add(entity);					//  if duplicate entries, add to list
				}				
			}
			
			for(CalendarUsersEntity entity : duplicateEntries) 
			{
				if(keepEntries.contains(entity.getCalendar().getId())){		
					ao.delete(entity);								// if duplicate entry, delete entry			
				}
				else {
					entity.setUser(keepUserEntity);					// if not duplicate entry, update it with Keep entry
					entity.save();
					keepEntries.add(entity.getCalendar().getId());
				}
			}						
		}
	}

	/**
	 *  This method is going to update team lead
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateTeamLead(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Only removed ids are bound here, with no extra kept-id placeholder, since team leads are
		// simply reassigned with no duplicate check.
		whereClause.append("lead_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);

		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		TeamEntity[] entities = ao.find(TeamEntity.class, q);
		
		if(entities!=null)
		{
			for( TeamEntity entity : entities)
			{
				entity.setLead(keepUserEntity);
				entity.save();
			}
		}
	}
	
	/**
	 *  This method is going to update user manager
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateUserManager(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Every user managed by a removed user gets the kept user as manager. If the kept user was
		// managed by a removed user, the kept user ends up as its own manager.
		whereClause.append("manager_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		UserEntity[] entities = ao.find(UserEntity.class, q);
		
		if(entities!=null)
		{	
			for( UserEntity entity : entities)
			{
				entity.setManager(keepUserEntity);
				entity.save();
			}
		}	
	}

	/**
	 *  This method is going to update user history manager
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateUserHistoryManager(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("manager_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);

		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		UserHistoryEntity[] entities = ao.find(UserHistoryEntity.class, q);
		
		if(entities != null) 
		{	
			for( UserHistoryEntity entity : entities)
			{
				entity.setManager(keepUserEntity);
				entity.save();
			}
		}
	}
	
	/**
	 *  This method is going to delete user history
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void deleteUserHistory(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// History rows owned by removed users are split by action. UPDATED entries are moved to
		// the kept user, and every other action is deleted.
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);

		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		UserHistoryEntity[] entities = ao.find(UserHistoryEntity.class, q);
		
		if(entities != null) 
		{	
			for( UserHistoryEntity entity : entities)
			{
				// Compares against HistoryAction.UPDATED as a string. A row with a null action
				// would throw here, since equals is called on getAction().
				if(entity.getAction().equals(HistoryAction.UPDATED.toString()))
				{ 
					entity.setUser(keepUserEntity);
					entity.save();
					
				}
				else
				{
					ao.delete(entity);
				}
			}
		}
	}
	
	/**
	 *  This method is going to update user profile attribute
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateUserProfileAttributeUser(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Attributes are repointed without checking whether the kept user already has the same
		// attribute, so both may remain.
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
	
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		UserProfileAttributeEntity[] entities = ao.find(UserProfileAttributeEntity.class, q);
		
		if(entities!=null)
		{	
			for( UserProfileAttributeEntity entity : entities)
			{
				entity.setUser(keepUserEntity);
				entity.save();
			}
		}
	}

	/**
	 *  This method is going to update user profile attribute history
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 * @param columnName table column name
	 */
	private void updateUserProfileAttributeHistoryEntity(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers, String columnName) {
		
		StringBuilder whereClause = new StringBuilder();
		// columnName is appended to the SQL as given, so callers must pass a real column name,
		// never user input.
		whereClause.append(columnName).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
	
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		UserProfileAttributeHistoryEntity[] entities = ao.find(UserProfileAttributeHistoryEntity.class, q);
		
		if(entities!=null)
		{	
			for( UserProfileAttributeHistoryEntity entity : entities)
			{
				// If columnName matches neither known column, the row is saved unchanged.
				if(columnName.equalsIgnoreCase("user_id".toUpperCase()))
				{
					entity.setUser(keepUserEntity);
				}					
				if(columnName.equalsIgnoreCase("CREATED_BY_ID"))
				{
					entity.setCreatedBy(keepUserEntity);
				}
				
				entity.save();
			}
		}
	}
	
	/**
	 *  This method is going to update user team
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateUserTeam(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Same merge as the calendar steps, keyed by team id. Memberships duplicated by the kept
		// user are deleted, and the rest are moved.
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + PARAMETER_CONSTANT);
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		paramArray.add(keepUserEntity.getId());	
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		UserTeamEntity[] entities = ao.find(UserTeamEntity.class, q);
		
		if(entities!=null)
		{	
			List<Long> keepEntries = new ArrayList<Long>();
			List<UserTeamEntity> duplicateEntries = new ArrayList<UserTeamEntity>();
			
			//check keep entry & delete/update duplicate entries
			for(UserTeamEntity entity : entities)
			{
				if(entity.getUser().getId().equals(keepUserEntity.getId())) {
					keepEntries.add(entity.getTeam().getId()); 		// if keep entry, do nothing	
				} 
				else {
					duplicateEntries.add(entity);					//  if duplicate entries, add to list
				}				
			}	
			
			for(UserTeamEntity entity : duplicateEntries) 
			{
				if(keepEntries.contains(entity.getTeam().getId())){		
					ao.delete(entity);								// if duplicate entry, delete entry			
				}
				else {
					entity.setUser(keepUserEntity);					// if not duplicate entry, update it with Keep entry
					entity.save();
					keepEntries.add(entity.getTeam().getId());
				}
			}
		}
	}
	
	/**
	 *  This method is going to update user view
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateUserView(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Same merge keyed by view id for the userview table.
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + PARAMETER_CONSTANT);
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		paramArray.add(keepUserEntity.getId());	
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		UserViewEntity[] entities = ao.find(UserViewEntity.class, q);
		
		if(entities!=null)
		{	
			List<Long> keepEntries = new ArrayList<Long>();
			List<UserViewEntity> duplicateEntries = new ArrayList<UserViewEntity>();
			
			//check keep entry & delete/update duplicate entries
			for(UserViewEntity entity : entities)
			{
				if(entity.getUser().getId().equals(keepUserEntity.getId())) {
					keepEntries.add(entity.getView().getId()); 		// if keep entry, do nothing
				} 
				else {
					duplicateEntries.add(entity);					//  if duplicate entries, add to list
				}
			}
			
			for(UserViewEntity entity : duplicateEntries) 
			{
				if(keepEntries.contains(entity.getView().getId())){		
					ao.delete(entity);								// if duplicate entry, delete entry			
				}
				else {
					entity.setUser(keepUserEntity);					// if not duplicate entry, update it with Keep entry
					entity.save();
					keepEntries.add(entity.getView().getId());
				}
			}
		}
	}
	
	/**
	 *  This method is going to update user sharing user
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateUserSharingUser(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Sharing rows are not merged in bulk. Each one first clears any kept-user row with the
		// same type and shared id, then is repointed.
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);

		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		UserSharingEntity[] entities = ao.find(UserSharingEntity.class, q);
			
		if(entities!=null)
		{	
			for( UserSharingEntity entity : entities)
			{
				// Must run before setUser, or the kept user would briefly hold two rows for the
				// same share. If two removed users share the same item, the second pass deletes
				// the row the first pass moved, so only the last one processed survives.
				checkAndDeleteUserSharingIsExist(entity, keepUserEntity);
				entity.setUser(keepUserEntity);
				entity.save();
			}
		}
	}
	
	/**
	 *  This method is going to check and delete user sharing is exist
	 * @param entity user sharing entity
	 * @param keepUserEntity user that is going to keep
	 */
	private void checkAndDeleteUserSharingIsExist(UserSharingEntity entity, UserEntity keepUserEntity)
	{
		// Parameter order must match the clause below: user id, type id, shared id.
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.add(keepUserEntity.getId());
		paramArray.add(entity.getTypeId());
		paramArray.add(entity.getSharedId());

		StringBuilder whereClause = new StringBuilder();
		// Builds "USER_ID = ? AND TYPE_ID = ? AND SHARED_ID = ? ".
		whereClause.append("user_id".toUpperCase()).append(AND_CLAUSE);
		whereClause.append("type_id".toUpperCase()).append(AND_CLAUSE);
		whereClause.append("shared_id".toUpperCase()).append(" = ? ");
		
		Query query = Query.select().where(whereClause.toString(), paramArray.toArray());
		UserSharingEntity[] userSharingEntities = ao.find(UserSharingEntity.class, query);
		
		if(userSharingEntities!=null)
		{	
			for(UserSharingEntity e : userSharingEntities)
			{	
				ao.delete(e);
			}
		}
	}
	
	/**
	 *  This method is going to update view owner
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateViewOwner(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Views owned by removed users all move to the kept user, with no duplicate check.
		whereClause.append("owner_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		ViewEntity[] entities = ao.find(ViewEntity.class, q);
		
		if(entities!=null)
		{	
			for( ViewEntity entity : entities)
			{
				entity.setOwner(keepUserEntity);
				entity.save();
			}
		}
	}

	/**
	 *  This method is going to update view user
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateViewUser(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Same merge keyed by view id for the viewuser table, matching removed users plus the kept
		// user.
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + PARAMETER_CONSTANT);
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		paramArray.add(keepUserEntity.getId());	
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		ViewUserEntity[] entities = ao.find(ViewUserEntity.class, q);
		
		if(entities!=null)
		{	
			List<Long> keepEntries = new ArrayList<Long>();
			List<ViewUserEntity> duplicateEntries = new ArrayList<ViewUserEntity>();
			
			//check keep entry & delete/update duplicate entries
			for(ViewUserEntity entity : entities)
			{
				if(entity.getUser().getId().equals(keepUserEntity.getId())) {
					keepEntries.add(entity.getView().getId()); 		// if keep entry, do nothing
				} 
				else {
					duplicateEntries.add(entity);					//  if duplicate entries, add to list
				}
			}
			
			for(ViewUserEntity entity : duplicateEntries) 
			{
				if(keepEntries.contains(entity.getView().getId())){		
					ao.delete(entity);								// if duplicate entry, delete entry			
				}
				else {
					entity.setUser(keepUserEntity);					// if not duplicate entry, update it with Keep entry
					entity.save();
					keepEntries.add(entity.getView().getId());
				}
			}
		
		}
		
	}
	
	/**
	 *  This method is going to update watcher user
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateWatcherUser(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Watchers follow the same per-row pattern as sharing: clear the kept user's matching
		// watch, then repoint.
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		WatcherEntity[] entities = ao.find(WatcherEntity.class, q);
		
		if(entities!=null)
		{	
			for( WatcherEntity entity : entities)
			{
				// Must precede setUser. When several removed users watch the same entity, only the
				// last one processed remains, now owned by the kept user.
				checkAndDeleteWatcherDataIsExist(entity, keepUserEntity);
				entity.setUser(keepUserEntity);
				entity.save();
			}
		}
	}
	
	/**
	 *  This method is going to check && delete entry is exist in watcher table
	 * @param entity watcher entity
	 * @param keepUserEntity user that is going to keep
	 */
	private void checkAndDeleteWatcherDataIsExist(WatcherEntity entity, UserEntity keepUserEntity)
	{
		// Parameter order must match the clause below: user id, type, entity id.
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.add(keepUserEntity.getId());
		paramArray.add(entity.getType());
		paramArray.add(entity.getEntityId());

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("user_id".toUpperCase()).append(AND_CLAUSE);
		whereClause.append("type".toUpperCase()).append(AND_CLAUSE);
		whereClause.append("entity_id".toUpperCase()).append(" = ? ");
		
		Query query = Query.select().where(whereClause.toString(), paramArray.toArray());
		WatcherEntity[] watcherEntities = ao.find(WatcherEntity.class, query);
		
		if(watcherEntities!=null)
		{
			for(WatcherEntity e : watcherEntities)
			{	
				ao.delete(e);
			}
		}
	}
	
	/**
	 *  This method is going to update history revision created by 
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateHistoryRevisionCreatedBy(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Here the creator is stored as a plain id, not an entity reference, so the raw id of the
		// kept user is written.
		whereClause.append("created_by".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		HistoryRevisionEntity[] entities = ao.find(HistoryRevisionEntity.class, q);
		
		if(entities!=null)
		{	
			for( HistoryRevisionEntity entity : entities)
			{
				entity.setCreatedBy(keepUserEntity.getId());
				entity.save();
			}
		}
	}
	
	/**
	 *  This method is going to update user id in to do excluded item table
	 * @param userIdsList user list that is going to remove
	 * @param keepUserEntity user that is going to keep
	 * @param removeUsers user list that is going to remove
	 */
	private void updateTodoExcludedItemUserId(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// This table also holds a plain user id, written below with the kept user's raw id.
		whereClause.append("USER_ID").append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		TodoExcludedItemEntity[] entities = ao.find(TodoExcludedItemEntity.class, q);
		
		if(entities!=null)
		{	
			for( TodoExcludedItemEntity entity : entities)
			{
				entity.setUserId(keepUserEntity.getId());
				entity.save();
			}
		}
	}
	
	/**
	 *  This method is going to delete roles which is belongs to removed users
	 * @param userIdsList user list that is going to remove
	 * @param removeUsers user list that is going to remove
	 */
	private void deleteUserRole(String userIdsList, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Deleted before the users so no role row is left pointing at a deleted user.
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		UserRoleEntity[] entities = ao.find(UserRoleEntity.class, q);
		
		if(entities!=null)
		{	
			for( UserRoleEntity entity : entities)
			{
				ao.delete(entity);
			}
		}
	}
	
	/**
	 * This method is going to delete user
	 * @param userIdsList user list that is going to remove
	 * @param removeUsers user list that is going to remove
	 */
	private void deleteUser(String userIdsList, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Matches on the primary key, so only the users listed in removeUsers are deleted. The
		// kept user is never included because its id is not bound here.
		whereClause.append("id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		UserEntity[] entities = ao.find(UserEntity.class, q);
		
		if(entities!=null)
		{	
			for( UserEntity entity : entities)
			{
				ao.delete(entity);
			}
		}
	}
	
	/**
	 * This method is going to delete event unsubscriber
	 * @param userIdsList user list that is going to remove
	 * @param removeUsers user list that is going to remove
	 */
	private void deleteEventUnsubscriber(String userIdsList, List<Long> removeUsers) {
		
		StringBuilder whereClause = new StringBuilder();
		// Unsubscriptions of removed users are deleted rather than moved, so the kept user's
		// notification settings stay as they were.
		whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + " ) ");
		List<Object> paramArray = new ArrayList<Object>();
		
		paramArray.addAll(removeUsers);
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());	
		EventUnsubscriberEntity[] entities = ao.find(EventUnsubscriberEntity.class, q);
		
		if(entities!=null)
		{	
			for( EventUnsubscriberEntity entity : entities)
			{
				ao.delete(entity);
			}
		}
	}

}
