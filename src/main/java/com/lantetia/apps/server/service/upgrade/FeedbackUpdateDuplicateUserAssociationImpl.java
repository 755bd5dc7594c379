/*
 * Moves every feedback association from a set of duplicate users onto one kept user.
 * updateDuplicateUserAssociation builds one placeholder list and reuses it for five passes: the
 * creator and receiver columns on feedback, the feedback-for and reviewer columns on feedback
 * requests, and finally the sharing rows. Each pass selects the rows whose column is IN the
 * removed ids, sets the kept user and saves each row one by one. The sharing pass also deletes
 * rows that would leave a feedback shared twice with the kept user.
 */
package com.lantetia.apps.server.service.upgrade;

import com.lantetia.apps.server.persistence.entity.FeedbackEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackRequestEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackUsersEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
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

@Component
@Qualifier("feedbackUpdateDuplicateUserAssociationImpl")
public class FeedbackUpdateDuplicateUserAssociationImpl implements UpdateDuplicateUserAssociationService<UserEntity>
{
    private final ActiveObjects ao;
    public static final String IN_CONSTANT=" IN ( ";

    @Inject
    public FeedbackUpdateDuplicateUserAssociationImpl(ActiveObjects ao)
    {
	this.ao = ao;
    }

    @Override
    public void updateDuplicateUserAssociation(Long companyId, UserEntity keepUserEntity, List<Long> removeUsers)
    {
	// One "?" per removed id, so [7, 9, 12] gives "?, ?, ?". An empty list gives an empty string
	// and a clause like CREATOR_ID IN (  ).
	String userIdsList = String.join(", ", Iterables.transform(removeUsers, Functions.constant("?")));
	// Update user association in entity feedback table (creator and receiver columns)
	updateFeedbackEntity(userIdsList, keepUserEntity, removeUsers, "creator_id".toUpperCase());
	// Column names go in upper case. The helpers compare them case-insensitively to choose the
	// setter, and a name matching neither branch still saves the rows unchanged.
	updateFeedbackEntity(userIdsList, keepUserEntity, removeUsers, "receiver_id".toUpperCase());

	// Update user association in entity feedback request table (feedback_for and reviewer columns)
	updateFeedbackRequestEntity(userIdsList, keepUserEntity, removeUsers, "feedback_for_id".toUpperCase());
	updateFeedbackRequestEntity(userIdsList, keepUserEntity, removeUsers, "reviewer_id".toUpperCase());

	// Update the user association in entity feedback sharing table
	updateFeedbackUsersSharing(userIdsList, keepUserEntity, removeUsers);

    }

    private void updateFeedbackEntity(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers, String columnName)
    {
	StringBuilder whereClause = new StringBuilder();
	// For two removed users this yields "CREATOR_ID IN ( ?, ? ) ".
	whereClause.append(columnName).append(IN_CONSTANT + userIdsList + " ) ");
	List<Object> paramArray = new ArrayList<>();
	// The parameters bind in list order and must match the placeholder count built in
	// updateDuplicateUserAssociation.
	paramArray.addAll(removeUsers);
	Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
	FeedbackEntity[] entities = ao.find(FeedbackEntity.class, q);
	if (entities != null)
	{
	    for (FeedbackEntity entity : entities)
	    {
		// Only one of these two branches matches per call, because each call handles a single
		// column.
		if (columnName.equalsIgnoreCase("creator_id".toUpperCase()))
		{
		    entity.setCreator(keepUserEntity);
		}
		if (columnName.equalsIgnoreCase("receiver_id".toUpperCase()))
		{
		    entity.setReceiver(keepUserEntity);
		}
		// Each row is saved separately, so there is one write per matched entity.
		entity.save();
	    }
	}
    }

    private void updateFeedbackRequestEntity(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers, String columnName)
    {
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(columnName).append(IN_CONSTANT + userIdsList + " ) ");
	List<Object> paramArray = new ArrayList<>();
	paramArray.addAll(removeUsers);
	Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
	FeedbackRequestEntity[] entities = ao.find(FeedbackRequestEntity.class, q);
	if (entities != null)
	{
	    for (FeedbackRequestEntity entity : entities)
	    {
		if (columnName.equalsIgnoreCase("feedback_for_id".toUpperCase()))
		{
		    entity.setFeedbackFor(keepUserEntity);
		}
		if (columnName.equalsIgnoreCase("reviewer_id".toUpperCase()))
		{
		    entity.setReviewer(keepUserEntity);
		}
		entity.save();
	    }
	}
    }

    private void updateFeedbackUsersSharing(String userIdsList, UserEntity keepUserEntity, List<Long> removeUsers)
    {
	StringBuilder whereClause = new StringBuilder();
	// The extra placeholder also loads the kept user's own sharing rows, so the loop below can see
	// which feedback the kept user already shares. The kept id is bound last, after the removed
	// ids.
	whereClause.append("user_id".toUpperCase()).append(IN_CONSTANT + userIdsList + ", ? ) ");
	List<Object> paramArray = new ArrayList<>();
	paramArray.addAll(removeUsers);
	paramArray.add(keepUserEntity.getId());
	Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
	FeedbackUsersEntity[] entities = ao.find(FeedbackUsersEntity.class, q);
	if (entities != null)
	{
	    // Holds the ids of the feedback already shared with the kept user. It grows as duplicates
	    // are repointed.
	    List<Long> keepEntries = new ArrayList<>();
	    List<FeedbackUsersEntity> duplicateEntries = new ArrayList<>();
	    for (FeedbackUsersEntity entity : entities)
	    {
		// Splits the rows into the kept user's rows and rows belonging to removed users. Both
		// kinds are needed before any change is made.
		if (entity.getUser().getId().equals(keepUserEntity.getId()))
		{
		    keepEntries.add(entity.getFeedback().getId());
		}
		else
		{
		    duplicateEntries.add(entity);
		}
	    }
	    for (FeedbackUsersEntity entity : duplicateEntries)
	    {
		// Example: feedback 5 is shared with kept user 3 and removed user 7, so the row for 7 is
		// deleted. Feedback 6 is shared only with removed users 7 and 9, so the first row is
		// repointed to 3 and the second is deleted.
		if (keepEntries.contains(entity.getFeedback().getId()))
		{
		    ao.delete(new RawEntity[]{entity});
		}
		else
		{
		    entity.setUser(keepUserEntity);
		    entity.save();
		    // Recording the id here makes any later duplicate for the same feedback take the
		    // delete branch.
		    keepEntries.add(entity.getFeedback().getId());
		}
	    }
	}
    }

}
