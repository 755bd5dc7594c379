/*
 * Decides whether a logged-in user may create, view, edit, delete or re-share feedback, and
 * create, view or delete feedback requests. Each small has* method asks PermissionUtils about one
 * permission key, and the validate* and has*Access methods combine those answers with how the user
 * relates to the feedback's creator, receiver, reviewer or target. Where manager or team data is
 * needed, they load the target user through the UserService obtained from BeanCreator. Every
 * aggregate, access and validate method requires the prm_feed_show_menu permission, either
 * directly or through hasViewFeedbackAccess or hasViewRequestAccess. All members are static and
 * share no state.
 */
package com.lantetia.apps.util;

import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.service.directory.UserService;

import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

public class FeedbackPermission {

		//create give feedback

		@SuppressWarnings("squid:S1126")
		public static boolean hasGiveFeedback(User loggedInUser) {

			// True if at least one of the six give-feedback scopes is granted. A scope only says
			// whom the user may target; the concrete receiver is checked by
			// validateGiveFeedbackPermissions.
			if (hasGiveFeedbackForAny(loggedInUser) || hasGiveFeedbackForTeamMember(loggedInUser) || hasGiveFeedbackForManager(loggedInUser) || hasGiveFeedbackForDirectReports(loggedInUser) || hasGiveFeedbackForIndirectManager(loggedInUser) || hasGiveFeedbackForIndirectReports(loggedInUser)) {

				// Holding a scope is not enough: without the show-menu permission the result is
				// false.
				if (hasShowFeedbackMenu(loggedInUser)) {

					return true;
				}
			}
			return false;
		}

		public static boolean hasGiveFeedbackForAny(User loggedInUser) {

				// Passes the shared create key plus one scope key to
				// PermissionUtils.hasPermission. The other scope methods below differ only in the
				// second key.
				return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_create", "prm_feed_give_create_for_any");

		}

		public static boolean hasGiveFeedbackForTeamMember(User loggedInUser) {
				return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_create", "prm_feed_give_create_for_team_member");
		}

		public static boolean hasGiveFeedbackForManager(User loggedInUser) {
				return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_create", "prm_feed_give_create_for_dir_mngr");
		}

		public static boolean hasGiveFeedbackForDirectReports(User loggedInUser) {

				return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_create", "prm_feed_give_create_for_direct_reports");
		}

		public static boolean hasGiveFeedbackForIndirectManager(User loggedInUser) {
				return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_create", "prm_feed_give_create_for_indirect_managers");
		}

		public static boolean hasGiveFeedbackForIndirectReports(User loggedInUser) {
				return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_create", "prm_feed_give_create_for_indirect_reports");
		}


		/**
		 * The order is fixed: the menu gate, then the creator must be the logged-in user, then the
		 * receiver rules. The method returns true at once for the for-any scope or a null
		 * receiver. Otherwise it tries manager, team member, direct reports, indirect manager and
		 * indirect reports in turn, and the first match returns true.
		 */
		public static boolean validateGiveFeedbackPermissions(Feedback feedback, User loggedInUser) {
			
			if(!hasShowFeedbackMenu(loggedInUser)) {
				return false;	
			}

			// When a creator is set, only that creator passes. A null creator skips this check.
			// Ids are compared with equals, so by value.
			if (feedback.getCreator() != null && !loggedInUser.getId().equals(feedback.getCreator().getId())) {
				return false;
			}
		
			// The relation checks run only when a receiver is set and the user lacks the for-any
			// scope; otherwise control reaches the final return true.
			if (feedback.getReceiver() != null && !hasGiveFeedbackForAny(loggedInUser)) {

				//Check mgr

				if (hasGiveFeedbackForManager(loggedInUser) && loggedInUser.getManager() != null &&
					loggedInUser.getManager().getId().equals(feedback.getReceiver().getId())) {
					// The manager check needs only ids already on the logged-in user, so it runs
					// before the receiver is loaded from the service.
					return true;
				}

				// The receiver is reloaded by id within the logged-in user's company. The config
				// carries a team converter config and a manager converter config, and the checks
				// below read receiver.getTeams() and receiver.getManager().
				UserService userService = BeanCreator.getUserService();
				UserConverterConfig userConverterConfig=new UserConverterConfig();
				userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
				userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
				Optional<User> receiverOpt=userService.findById(loggedInUser.getCompanyId(), feedback.getReceiver().getId(), userConverterConfig);
				// receiver is null when no user is found. Each later use of receiver is preceded
				// by receiverOpt.isPresent() in the same condition, so it is never dereferenced
				// when empty.
				User receiver=receiverOpt.orElse(null);

				//Check team co-worker
				if (checkGiveFeedbackTeamMemberCondition(loggedInUser, receiverOpt, receiver)) {
					return true;
				}
			
				//Check direct reports
				if (hasGiveFeedbackForDirectReports(loggedInUser) && receiverOpt.isPresent() && receiver.getManager() != null && receiver.getManager().getId().equals(loggedInUser.getId())) {
					return true;
				}

				//Check indirect manager (upper levels, not the direct manager)
				if (hasGiveFeedbackForIndirectManager(loggedInUser) && loggedInUser.getManager() != null && !loggedInUser.getManager().getId().equals(feedback.getReceiver().getId())) {

					// Reached only when the receiver is not the user's direct manager, which the
					// earlier check covers, and when the user has a manager at all. The ids go to
					// isIndirectManager as logged-in user, then receiver: the reverse of the
					// indirect-reports call below. A false result falls through to the next check.
					if(userService.isIndirectManager(loggedInUser.getCompanyId(), loggedInUser.getId(),feedback.getReceiver().getId() ))
						return true;
			
				}

				//Check Indirect Reports
				if (hasGiveFeedbackForIndirectReports(loggedInUser) && receiverOpt.isPresent() && receiver.getManager() != null && !receiver.getManager().getId().equals(loggedInUser.getId())) {
					// As the last check, its result is returned directly. It requires the receiver
					// to have a manager other than the logged-in user, which leaves direct reports
					// to the earlier check.
					return userService.isIndirectManager(loggedInUser.getCompanyId(), feedback.getReceiver().getId(), loggedInUser.getId());
				}
				// No scope matched this receiver.
				return false;
			}
			// Reached when the receiver is null or the user holds the for-any scope, after the
			// menu and creator checks have passed.
			return true;
		}

		/**
		 * True when the user holds the team-member scope and shares at least one team id with the
		 * receiver. receiver is expected to be receiverOpt's content, or null when it is empty.
		 */
		public static boolean checkGiveFeedbackTeamMemberCondition(User loggedInUser, Optional<User> receiverOpt,
				User receiver) {
			// CollectionUtils.isNotEmpty is false for null as well as empty lists, so a missing
			// team list on either side gives false.
			if (hasGiveFeedbackForTeamMember(loggedInUser) && receiverOpt.isPresent() && CollectionUtils.isNotEmpty(receiver.getTeams())&& CollectionUtils.isNotEmpty(loggedInUser.getTeams()))
			{
				for(Team team:loggedInUser.getTeams()) {

					// Example: user teams with ids 3 and 7, receiver teams 7 and 9. The pass on 3
					// finds no match; the pass on 7 matches and returns true.
					if(receiver.getTeams().stream().anyMatch(t->t.getId().equals(team.getId()))){
						return true;
					}
				}
				return false;
			}
			return false;
		}

		/**
		 * The private constructor prevents instances, since every member is static.
		 */
		private FeedbackPermission() {
		};

		//View Only permission on Feedback

		public static boolean hasViewFeedback(User loggedInUser) {

			// Scope-only check, as for giving: any of five view scopes, plus the show-menu
			// permission.
			if (hasViewFeedbackForAny(loggedInUser) || hasViewFeedbackForCreator(loggedInUser) || hasViewFeedbackForShared(loggedInUser) || hasViewFeedbackForAboutUserDirectManager(loggedInUser) || hasViewFeedbackForAboutUserInDirectManager(loggedInUser)) {

				if (hasShowFeedbackMenu(loggedInUser)) {

					return true;
				}
			}
			return false;
		}

		public static boolean hasViewFeedbackForAny(User loggedInUser) {
			return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_view", "prm_feed_give_view_for_any");
		}

		public static boolean hasViewFeedbackForCreator(User loggedInUser) {
			return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_view", "prm_feed_give_view_for_creator");
		}

		public static boolean hasViewFeedbackForShared(User loggedInUser) {
			return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_view", "prm_feed_give_view_for_shared");
		}

		public static boolean hasViewFeedbackForAboutUserDirectManager(User loggedInUser) {
			return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_view", "prm_feed_give_view_for_about_user_direct_manager");
		}

		public static boolean hasViewFeedbackForAboutUserInDirectManager(User loggedInUser) {
			return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_view", "prm_feed_give_view_for_about_user_indirect_manager");
		}
	
		/**
		 * Tests one feedback: each clause pairs a view scope with a relation to that feedback. The
		 * creator clause compares ids and the shared clause asks Feedback.hasUserAccess. The
		 * direct-manager clause reads the receiver's manager from the feedback as passed in,
		 * without reloading it. The indirect clause asks UserService with the receiver id first
		 * and the logged-in user id second. Short-circuiting means the service is called only when
		 * earlier clauses are false and the user holds the indirect scope.
		 */
		public static boolean hasViewFeedbackAccess(Feedback feedback, User loggedInUser) {
			// Fetched before the expression, though only the indirect-manager clause uses it.
			UserService userService = BeanCreator.getUserService();

			// Because && binds tighter than ||, the visibility condition below belongs only to
			// the indirect-manager clause. The show-menu permission is required for every clause.
			return hasShowFeedbackMenu(loggedInUser) && (
					hasViewFeedbackForAny(loggedInUser) ||
					(hasViewFeedbackForCreator(loggedInUser) && feedback.getCreator().getId().equals(loggedInUser.getId())) ||
					(hasViewFeedbackForShared(loggedInUser) && feedback.hasUserAccess(loggedInUser)) ||
					(hasViewFeedbackForAboutUserDirectManager(loggedInUser) && feedback.getReceiver().getManager()!=null &&
					feedback.getReceiver().getManager().getId().equals(loggedInUser.getId())) ||
					(hasViewFeedbackForAboutUserInDirectManager(loggedInUser) && userService.isIndirectManager(loggedInUser.getCompanyId(), feedback.getReceiver().getId(), loggedInUser.getId())	&&

										( !Feedback.SHARED_WITH_NONE.equals(feedback.getVisibility()) || feedback.getCreator().getId().equals(loggedInUser.getId()))
										&& hasShowFeedbackMenu(loggedInUser)

					));

		}
//edit give feedback

public static boolean hasEditFeedbackForAny(User loggedInUser) {
	// Edit scopes follow the same group-plus-scope pattern under prm_feed_give_edit.
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_edit", "prm_feed_give_edit_for_any");
}

public static boolean hasEditFeedbackForCreator(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_edit", "prm_feed_give_edit_for_creator");
}

public static boolean hasEditFeedbackForShared(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_edit", "prm_feed_give_edit_for_shared");
}

public static boolean hasEditFeedbackForAboutUserDirectManager(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_edit",
			"prm_feed_give_edit_for_about_user_direct_manager");
}

public static boolean hasEditFeedbackForAboutUserInDirectManager(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_edit",
			"prm_feed_give_edit_for_about_user_indirect_manager");
}


/**
 * Editing requires viewing: the view check runs first and carries the show-menu gate. After that,
 * one edit scope must match the same relation its view counterpart uses. The indirect-manager edit
 * clause adds no visibility condition of its own and relies on the view check having passed.
 */
public static boolean validateEditFeedbackPermissions(Feedback feedback, User loggedInUser) {
	UserService userService = BeanCreator.getUserService();

	if (!hasViewFeedbackAccess(feedback, loggedInUser)) {
		return false;
	}

	// Example: a user with edit-for-creator but not edit-for-any, on feedback they created, passes
	// on the second clause without the service being called.
	return
			hasEditFeedbackForAny(loggedInUser) ||
			(hasEditFeedbackForCreator(loggedInUser) && feedback.getCreator().getId().equals(loggedInUser.getId())) ||
			(hasEditFeedbackForShared(loggedInUser) && feedback.hasUserAccess(loggedInUser)) ||
			(hasEditFeedbackForAboutUserDirectManager(loggedInUser) && feedback.getReceiver().getManager()!=null
					&& feedback.getReceiver().getManager().getId().equals(loggedInUser.getId())) ||
			(hasEditFeedbackForAboutUserInDirectManager(loggedInUser) && userService.isIndirectManager(loggedInUser.getCompanyId(),
					feedback.getReceiver().getId(), loggedInUser.getId())

			);
}


//Delete give feedback
public static boolean hasDeleteFeedbackForAny(User loggedInUser) {
	// Delete scopes use the prm_feed_give_delete group key.
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_delete", "prm_feed_give_delete_for_any");
}

public static boolean hasDeleteFeedbackForCreator(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_delete", "prm_feed_give_delete_for_creator");
}

public static boolean hasDeleteFeedbackForShared(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_delete", "prm_feed_give_delete_for_shared");
}

public static boolean hasDeleteFeedbackForAboutUserDirectManager(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_delete", "prm_feed_give_delete_for_about_user_direct_manager");
}

public static boolean hasDeleteFeedbackForAboutUserInDirectManager(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_delete", "prm_feed_give_delete_for_about_user_indirect_manager");
}

/**
 * Same shape as validateEditFeedbackPermissions, with the delete keys: view access first, then one
 * matching delete scope.
 */
public static boolean validateDeleteFeedbackPermissions(Feedback feedback, User loggedInUser) {
	UserService userService = BeanCreator.getUserService();

	if (!hasViewFeedbackAccess(feedback, loggedInUser)) {
		return false;
	}

	// The indirect clause calls UserService with the receiver id first, matching the view check.
	return hasDeleteFeedbackForAny(loggedInUser) ||
			(hasDeleteFeedbackForCreator(loggedInUser) && feedback.getCreator().getId().equals(loggedInUser.getId())) ||
			(hasDeleteFeedbackForShared(loggedInUser) && feedback.hasUserAccess(loggedInUser)) ||
			(hasDeleteFeedbackForAboutUserDirectManager(loggedInUser) && feedback.getReceiver().getManager()!=null
					&& feedback.getReceiver().getManager().getId().equals(loggedInUser.getId())) ||
			(hasDeleteFeedbackForAboutUserInDirectManager(loggedInUser) && userService.isIndirectManager(loggedInUser.getCompanyId(),
					feedback.getReceiver().getId(), loggedInUser.getId())

			);

}
//Edit sharing of feedback

public static boolean hasEditFeedbackSharingForAny(User loggedInUser) {
	// Sharing scopes use the prm_feed_give_edit_sharing group key.
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_edit_sharing", "prm_feed_give_edit_sharing_for_any");
}

public static boolean hasEditFeedbackSharingForCreator(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_edit_sharing", "prm_feed_give_edit_sharing_for_creator");
}

public static boolean hasEditFeedbackSharingForReceiver(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_edit_sharing", "prm_feed_give_edit_sharing_for_receiver");
}

public static boolean hasEditFeedbackSharingForShared(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_edit_sharing", "prm_feed_give_edit_shar_for_shared");
}

public static boolean hasEditFeedbackSharingForAboutUserDirectManager(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_edit_sharing",
			"prm_feed_give_edit_sharing_for_about_user_direct_manager");
}

public static boolean hasEditFeedbackSharingForAboutUserInDirectManager(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_give_edit_sharing",
			"prm_feed_give_edit_sharing_for_about_user_indirect_manager");
}

/**
 * Re-sharing adds a receiver clause not found in edit or delete: the feedback's receiver may
 * change sharing when holding the receiver scope. The view check still runs first.
 */
public static boolean validateEditFeedbackSharingPermissions(Feedback feedback, User loggedInUser) {
	UserService userService = BeanCreator.getUserService();

	if (!hasViewFeedbackAccess(feedback, loggedInUser)) {
		return false;
	}

	// The receiver clause compares the feedback's receiver id directly with the logged-in user id,
	// with no service lookup.
	return hasEditFeedbackSharingForAny(loggedInUser) ||
			(hasEditFeedbackSharingForCreator(loggedInUser) && feedback.getCreator().getId().equals(loggedInUser.getId())) ||
			(hasEditFeedbackSharingForReceiver(loggedInUser) && feedback.getReceiver().getId().equals(loggedInUser.getId()))||
			(hasEditFeedbackSharingForShared(loggedInUser) && feedback.hasUserAccess(loggedInUser)) ||
			(hasEditFeedbackSharingForAboutUserDirectManager(loggedInUser) && feedback.getReceiver().getManager()!=null
					&& feedback.getReceiver().getManager().getId().equals(loggedInUser.getId())) ||
			(hasEditFeedbackSharingForAboutUserInDirectManager(loggedInUser) && userService.isIndirectManager(loggedInUser.getCompanyId()
					, feedback.getReceiver().getId(), loggedInUser.getId())
			);
}

//Request feedback


		public static boolean hasRequestFeedbackForAny(User loggedInUser) {
				// Request-creation scopes use the prm_feed_req_create group key.
				return PermissionUtils.hasPermission(loggedInUser, "prm_feed_req_create", "prm_feed_req_create_for_any");
		}

		public static boolean hasRequestFeedbackForTeamMember(User loggedInUser) {
				return PermissionUtils.hasPermission(loggedInUser, "prm_feed_req_create", "prm_feed_req_create_for_team_member");
		}

		public static boolean hasRequestFeedbackForSelf(User loggedInUser) {
				// Checks the _for_creator key. validateRequestFeedbackPermissions uses it when the
				// request is about the logged-in user.
				return PermissionUtils.hasPermission(loggedInUser, "prm_feed_req_create", "prm_feed_req_create_for_creator");
		}

		public static boolean hasRequestFeedbackForDirectReports(User loggedInUser) {

				return PermissionUtils.hasPermission(loggedInUser, "prm_feed_req_create", "prm_feed_req_create_for_direct_reports");
		}


		public static boolean hasRequestFeedbackForIndirectReports(User loggedInUser) {
				return PermissionUtils.hasPermission(loggedInUser, "prm_feed_req_create", "prm_feed_req_create_for_indirect_reports");
		}

		/**
		 * Follows validateGiveFeedbackPermissions for requests, with the feedbackFor user as the
		 * target. It has no creator check and no manager or indirect-manager scope. It returns
		 * true when the reviewer or feedbackFor is null, or when the user has the for-any scope.
		 * Otherwise it tries self, team member, direct reports and indirect reports in order.
		 */
		public static boolean validateRequestFeedbackPermissions(FeedbackRequest request, User loggedInUser) {
			
			if(!hasShowFeedbackMenu(loggedInUser)) {
				return false;	
			}

			// Both reviewer and feedbackFor must be set for the relation checks to run. The
			// reviewer itself is not examined further.
			if (request.getReviewer() != null && request.getFeedbackFor() !=null &&  !hasRequestFeedbackForAny(loggedInUser)) {

				//Check self

				if (hasRequestFeedbackForSelf(loggedInUser) && loggedInUser.getId().equals(request.getFeedbackFor().getId())) {

					// The self case compares ids only, so it needs no lookup.
					return true;
				}

				UserService userService = BeanCreator.getUserService();
				UserConverterConfig userConverterConfig=new UserConverterConfig();
				userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
				userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
				// Reloaded with the same converter configs as the give-feedback receiver, because
				// the team and manager checks below read them.
				Optional<User> feedbackForOpt=userService.findById(loggedInUser.getCompanyId(), request.getFeedbackFor().getId(), userConverterConfig);
				User feedbackFor=feedbackForOpt.orElse(null);

				//Check team co-worker
				if (checkRequestFeedbackForTeamMember(loggedInUser, feedbackForOpt, feedbackFor)) {
					return true;
				}
			
				//Check direct reports
				if (hasRequestFeedbackForDirectReports(loggedInUser) && feedbackForOpt.isPresent() && feedbackFor.getManager() != null && feedbackFor.getManager().getId().equals(loggedInUser.getId())) {
					return true;
				}

				//Check Indirect Reports
				if (hasRequestFeedbackForIndirectReports(loggedInUser) && feedbackForOpt.isPresent() && feedbackFor.getManager() != null &&
					!feedbackFor.getManager().getId().equals(loggedInUser.getId())) {
					// The target id goes first and the logged-in user second, the same order as
					// the give-feedback indirect-reports call. Being the last check, its result is
					// returned directly.
					return userService.isIndirectManager(loggedInUser.getCompanyId(), feedbackFor.getId(), loggedInUser.getId());
				}

				return false;
			}
			return true;
		}

		/**
		 * Same logic as checkGiveFeedbackTeamMemberCondition, but gated by the request team-member
		 * scope.
		 */
		public static boolean checkRequestFeedbackForTeamMember(User loggedInUser, Optional<User> feedbackForOpt,
				User feedbackFor) {
			if (hasRequestFeedbackForTeamMember(loggedInUser) && feedbackForOpt.isPresent() 	&& CollectionUtils.isNotEmpty(feedbackFor.getTeams()) && CollectionUtils.isNotEmpty(loggedInUser.getTeams()))
			{

				for(Team team:loggedInUser.getTeams()) {

					if(feedbackFor.getTeams().stream().anyMatch(t->t.getId().equals(team.getId()))){
						return true;
					}
				}

				return false;
			}
			return false;
		}


		//View permission on feedback requests

		public static boolean hasViewRequest(User loggedInUser) {

			// True for any of three request-view scopes plus the show-menu permission.
			if (hasViewRequestForAny(loggedInUser) || hasViewRequestForCreator(loggedInUser) || hasViewRequestForReceiver(loggedInUser)) {

				if (hasShowFeedbackMenu(loggedInUser)) {

					return true;
				}

			}


			return false;

		}

		public static boolean hasViewRequestForAny(User loggedInUser) {
			return PermissionUtils.hasPermission(loggedInUser, "prm_feed_req_view", "prm_feed_req_view_for_any");
		}

		public static boolean hasViewRequestForCreator(User loggedInUser) {
			return PermissionUtils.hasPermission(loggedInUser, "prm_feed_req_view", "prm_feed_req_view_for_creator");
		}

		public static boolean hasViewRequestForReceiver(User loggedInUser) {
			return PermissionUtils.hasPermission(loggedInUser, "prm_feed_req_view", "prm_feed_req_view_for_req_receiver");
		}

		//View access on a single request; also required for deleting it

		public static boolean hasViewRequestAccess(FeedbackRequest request, User loggedInUser) {


			// The creator is matched by comparing the user's account id with
			// request.getCreatedBy(), while the reviewer is matched by user id. The show-menu gate
			// is checked after the scope clauses.
			return ( hasViewRequestForAny(loggedInUser) ||
					(hasViewRequestForCreator(loggedInUser) && loggedInUser.getAccountId().equals(request.getCreatedBy())) ||
					(hasViewRequestForReceiver(loggedInUser) && request.getReviewer().getId().equals(loggedInUser.getId())) )
					&& hasShowFeedbackMenu(loggedInUser);

		}


public static boolean hasDeleteRequestForAny(User loggedInUser) {
	// Request-delete scopes use the prm_feed_req_delete group key.
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_req_delete", "prm_feed_req_delete_for_any");
}

public static boolean hasDeleteRequestForCreator(User loggedInUser) {
	return PermissionUtils.hasPermission(loggedInUser, "prm_feed_req_delete", "prm_feed_req_delete_for_creator");
}

/**
 * Deleting a request needs view access first. The creator clause then uses the same account-id
 * comparison as hasViewRequestAccess.
 */
public static boolean validateDeleteRequestPermissions(FeedbackRequest request, User loggedInUser) {

	if (!hasViewRequestAccess(request, loggedInUser)) {
		return false;
	}

	return hasDeleteRequestForAny(loggedInUser) ||
			(hasDeleteRequestForCreator(loggedInUser) && loggedInUser.getAccountId().equals(request.getCreatedBy()));
}


	public static boolean hasManageSetting(User loggedInUser) {
		// Passes the single key prm_feed_manage rather than a group-and-scope pair, and still
		// requires the show-menu permission.
		return PermissionUtils.hasPermission(loggedInUser, "prm_feed_manage") &&
				hasShowFeedbackMenu(loggedInUser);
	}

	public static boolean hasShowFeedbackMenu(User loggedInUser) {

		// This is the gate that every aggregate, access and validate method above requires.
		return PermissionUtils.hasPermission(loggedInUser, "prm_feed_show_menu");

	}
	public static boolean hasShowFeedbackMenu(Role role) {

		// The role overload asks PermissionUtils.hasRolePermission for the same key, for checks
		// made on a role rather than a user.
		return PermissionUtils.hasRolePermission(role, "prm_feed_show_menu");

	}

}
