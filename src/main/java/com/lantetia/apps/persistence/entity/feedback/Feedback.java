/*
 * Contract for a feedback entry: who gave it and to whom, its message, tag, labels, comments, an
 * optional link to a feedback request and a resource, and who it is shared with. It also carries
 * per-viewer display and permission values, and the storage names of its entity, join entities and
 * columns. Its one behaviour, hasUserAccess, decides from the visibility code and the shared users
 * and teams whether a given user may see the entry.
 */
package com.lantetia.apps.persistence.entity.feedback;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.feedback.ResourceDetails;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public interface Feedback extends Auditable {

	/**
	 * Visibility codes returned by getVisibility and compared in hasUserAccess.
	 */
	Long SHARED_WITH_ALL =1L;
	Long SHARED_WITH_NONE = 2L;
	Long SHARED_WITH_SELECTED =3L;

	/**
	 * Distinct integer codes, 1 through 10, named for feedback listings, profile views, resource
	 * details and export.
	 */
	Integer MY_FEEDBACK_RECEIVED_TAB = 1;
	Integer MY_FEEDBACK_GIVEN_TAB = 2;
	Integer MY_FEEDBACK_SHARED_TAB = 3;
	Integer MY_FEEDBACK_REQUESTS_TAB = 4;
	Integer MY_FEEDBACK_NOTES_TAB = 5;
	Integer FEEDBACK_RECEIVED = 6;
	Integer FEEDBACK_RESOURCE_DETAILS =7;
	Integer FEEDBACK_EXPORT=8;
	Integer PROFILE_RECEIVED_FEEDBACK =9;
	Integer PROFILE_GIVEN_FEEDBACK = 10;
	/**
	 * Storage names: entity names for the feedback and its label, user and team sharing links, and
	 * the column names.
	 */
	String ID = "id";
	String FEEDBACK_ID = "feedback_id";
	String LABEL_ID = "label_id";
	String USER_ID = "user_id";
	String TEAM_ID = "team_id";
	String ENTITY_NAME = "up_fb";
	String COMPANY_ID = "company_id";
	String MESSAGE = "message";
	String CREATOR = "creator_id";
	String RECEIVER = "receiver_id";
	String SHARED_WITH = "shared_with";
	String RESOURCE_ID = "resource_id";
	String RESOURCE_TYPE = "resource_type";
	String TRIGGER_SOURCE = "trigger_source";
	String FEEDBACK_TAG = "feedback_tag_id";
	String FEEDBACK_REQUEST = "feedback_request_id";
    String FEEDBACK_LABELS_ENTITY_NAME = "up_fb_labels";
	String FEEDBACK_USERS_SHARING_ENTITY_NAME = "up_fb_users";
	String FEEDBACK_TEAMS_SHARING_ENTITY_NAME = "up_fb_teams";
	String FEEDBACK_COMMENT_ENTITY_MAPPED_NAME = "feedback";
	String FEEDBACK_CREATION_CHANNEL = "creation_channel";

	Long getId();
    void setId(Long id);

    Long getCompanyId();

	User getFeedbackFor();
	void setFeedbackFor(User feedbcakFor);
	User getFeedbackBy();
	void setFeedbackBy(User feedbcakBy);
	User getCreator();
	User getReceiver();
	String getCreatedPretty();
	void setCreatedPretty(String createdPretty);
	Set<? extends Label> getLabels();
	void setLabels(Set<? extends Label> labels);
	Set<? extends User> getSharedUsers();
	void setSharedUsers(Set<? extends User> sharedUsers);
	Set<? extends Team> getSharedTeams();
	void setSharedTeams(Set<? extends Team> teams);
	FeedbackTag getTag();
	void setTag(FeedbackTag tag);
	Set<? extends FeedbackComment> getFeedbackComments();
	void setFeedbackComments(Set<? extends FeedbackComment> comments);
	String getResourceId();
	void setResourceId(String resourceId);
	String getResourceType();
	void setResourceType(String resourceType);
    Long getTriggerSourceType();
	void setTriggerSourceType(Long triggerSourceType);
	String getMessage();
	void setMessage(String message);
	Long getVisibility();
	void setVisibility(Long visibility);
	String getDisplayDate();
	void setDisplayDate(String displayDate);

	FeedbackRequest getFeedbackRequest();
	ResourceDetails getResource();
	void setResource(ResourceDetails resource);
	long getCommentCount();
	void setCommentCount(long commentCount);

	void setCanEdit(boolean canEdit);
	boolean getCanEdit();

	void setCanEditVisibility(boolean canEdit);
	boolean getCanEditVisibility();

	void setCanDelete(boolean canDelete);
	boolean getCanDelete();

	/**
	 * Returns true when the user may see this feedback. Checks run in order and the first match
	 * wins; a null user never has access.
	 */
	default boolean hasUserAccess(User loggedInUser){
		if(loggedInUser == null){
			return false;
		}
        //feedback is shared with everyone
		if(SHARED_WITH_ALL.equals(getVisibility())){
			return true;
		}

        //creator has right
		if(SHARED_WITH_NONE.equals(getVisibility())
			&& getCreator()!=null
			&& loggedInUser.getId().equals(getCreator().getId())
			){
			// Creator access is granted here only for SHARED_WITH_NONE. For other codes, and for
			// non-creators, the shared user and team checks below still run.
			return true;
		}

		//check if user is present in Users
			if(Optional.ofNullable(getSharedUsers()).orElse(Collections.emptySet())
				.stream()
				.anyMatch(u->loggedInUser.getId().equals(u.getId()))){
				// A match on shared user id grants access whatever the visibility code is, and a
				// null shared-user set counts as empty.
				return true;
			}

		//access if any of the user's teams is among the shared teams
		List<Long> teamIds = Optional.ofNullable(getSharedTeams()).orElse(new HashSet<>()).stream().map(Team::getId).collect(Collectors.toList());
		// A null team set on either side counts as empty, so such a user falls through to false.
		List<Long> userTeamIds = Optional.ofNullable(loggedInUser.getTeams()).orElse(Collections.emptySet()).stream().map(Team::getId).collect(Collectors.toList());
		// removeAll reports whether it removed anything, so this is true exactly when at least one
		// shared team id is also one of the user's team ids. For example, shared teams 4 and 7
		// with user teams 7 and 9 removes 7 and returns true, while user team 9 alone returns
		// false. The list is local, so the removal changes no entity state.
		return teamIds.removeAll(userTeamIds);
	}
}
