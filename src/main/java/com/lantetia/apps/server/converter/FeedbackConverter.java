/*
 * Builds a FeedbackVo from a FeedbackEntity, with a FeedbackConverterConfig deciding which related
 * objects are converted along with it. The public method first copies the audit fields. Helpers
 * that share one pattern then fill the label, shared-user, shared-team and comment sets, and the
 * linked feedback request is converted. Finally setFeedbackValues handles the remaining scalar
 * fields and the creator, receiver and tag. Each related object is converted only when its
 * sub-config is non-null, and each is handed to that object's own converter class.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.FeedbackConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.entity.FeedbackEntity;
import com.lantetia.apps.vo.feedback.FeedbackCommentVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;

import java.util.HashSet;
import java.util.Set;

public class FeedbackConverter {
	/**
	 * Returns null for a null entity. For a non-null entity the config must be non-null, because
	 * every helper reads sub-configs from it.
	 */
	public static FeedbackVo feedbackEntityToVo(FeedbackEntity feedback,
			FeedbackConverterConfig feedbackConverterConfig) {
		FeedbackVo feedbackVo = null;
		if (feedback != null) {

			feedbackVo = new FeedbackVo();

			if (feedback.getCreatedBy() != null) {
				feedbackVo.setCreatedBy(feedback.getCreatedBy());
			}

			if (feedback.getCreated() != null) {
				feedbackVo.setCreated(feedback.getCreated());
			}

			if (feedback.getModifiedBy() != null) {
				feedbackVo.setModifiedBy(feedback.getModifiedBy());
			}

			if (feedback.getModified() != null) {
				feedbackVo.setModified(feedback.getModified());
			}

			// feedback labels
			setFeedbackLabels(feedbackVo, feedbackConverterConfig, feedback);

			// feedback sharedUsers
			setFeedbackSharedUsers(feedbackVo, feedbackConverterConfig, feedback);

			// feedback sharedTeams
			setFeedbackSharedTeams(feedbackVo, feedbackConverterConfig, feedback);

			// feedback comments
			setFeedbackComments(feedbackVo, feedback, feedbackConverterConfig);

			// The request is converted with its own sub-config, so its nested users follow that
			// config rather than this one.
			if (feedbackConverterConfig.getFeedbackRequestConverterConfig() != null
					&& feedback.getFeedbackRequest() != null) {
				feedbackVo.setFeedbackRequest(FeedbackRequestConverter.feedbackRequestEntityToVo(
						feedback.getFeedbackRequest(), feedbackConverterConfig.getFeedbackRequestConverterConfig()));
			}

			// setting feedback values
			setFeedbackValues(feedback, feedbackVo, feedbackConverterConfig);
		}
		return feedbackVo;
	}

	private static void setFeedbackValues(FeedbackEntity feedback, FeedbackVo feedbackVo,
			FeedbackConverterConfig feedbackConverterConfig) {

		if (feedback.getResourceId() != null) {
			feedbackVo.setResourceId(feedback.getResourceId());
		}
		if (feedback.getResourceType() != null) {
			feedbackVo.setResourceType(feedback.getResourceType());
		}

		// Creator and receiver go through UserConverter with separate sub-configs, so one can be
		// converted while the other is left unset.
		if (feedbackConverterConfig.getCreatorConverterConfig() != null && feedback.getCreator() != null) {
			feedbackVo.setCreator(
					UserConverter.userEntityToVo(feedback.getCreator(), feedbackConverterConfig.getCreatorConverterConfig()));
		}

		if (feedbackConverterConfig.getReceiverConverterConfig() != null && feedback.getReceiver() != null) {
			feedbackVo.setReceiver(UserConverter.userEntityToVo(feedback.getReceiver(),
					feedbackConverterConfig.getReceiverConverterConfig()));
		}

		// The tag sub-config only acts as a switch here; the tag converter takes no config and
		// copies the same flat fields every time.
		if (feedbackConverterConfig.getFeedbackTagConverterConfig() != null && feedback.getFeedbackTag() != null) {
			feedbackVo.setFeedbackTag(FeedbackTagConverter.feedbackTagEntityTofeedbackTagVo(feedback.getFeedbackTag()));
		}

		if (feedback.getVisibility() != null) {
			feedbackVo.setVisibility(feedback.getVisibility());
		}

		if (feedback.getId() != null) {
			feedbackVo.setId(feedback.getId());
		}

		if (feedback.getMessage() != null) {
			feedbackVo.setMessage(feedback.getMessage());
		}

		if (feedback.getTriggerSourceType() != null) {
			feedbackVo.setTriggerSourceType(feedback.getTriggerSourceType());
		}

	}

	/**
	 * Starts the labels at an empty set and replaces it only when the label sub-config is present
	 * and LabelConverter returns non-null, so this method never leaves the VO's labels null.
	 */
	private static void setFeedbackLabels(FeedbackVo feedbackVo, FeedbackConverterConfig feedbackConverterConfig,
			FeedbackEntity feedback) {
		feedbackVo.setLabels(new HashSet<Label>());
		if (feedbackConverterConfig.getLabelConverterConfig() != null) {
			Set<? extends Label> labels = LabelConverter.labelEntityToVos(feedback.getLabels(),
					feedbackConverterConfig.getLabelConverterConfig());
			if (labels != null) {
				feedbackVo.setLabels(labels);
			}
		}
	}

	/**
	 * Uses the same empty-set-then-replace pattern as the labels, here for the entity's shared
	 * users via UserConverter.
	 */
	private static void setFeedbackSharedUsers(FeedbackVo feedbackVo, FeedbackConverterConfig feedbackConverterConfig,
			FeedbackEntity feedback) {
		feedbackVo.setSharedUsers(new HashSet<User>());
		if (feedbackConverterConfig.getSharedUsersConverterConfig() != null) {
			Set<? extends User> labels = UserConverter.userEntityArrayToUserSet(feedback.getSharedUsers(),
					feedbackConverterConfig.getSharedUsersConverterConfig());
			if (labels != null) {
				feedbackVo.setSharedUsers(labels);
			}
		}
	}

	/**
	 * Uses the same pattern again for shared teams, converted by TeamConverter with the
	 * shared-teams sub-config.
	 */
	private static void setFeedbackSharedTeams(FeedbackVo feedbackVo, FeedbackConverterConfig feedbackConverterConfig,
			FeedbackEntity feedback) {
		feedbackVo.setSharedTeams(new HashSet<Team>());
		if (feedbackConverterConfig.getSharedTeamsConverterConfig() != null) {
			Set<? extends Team> teams = TeamConverter.teamEntitiesToVos(feedback.getSharedTeams(),
					feedbackConverterConfig.getSharedTeamsConverterConfig());
			if (teams != null) {
				feedbackVo.setSharedTeams(teams);
			}
		}
	}

	/**
	 * Converts the entity's comment array through FeedbackCommentConverter. If the comment
	 * sub-config carries its own feedback sub-config, each comment converts its feedback again, so
	 * the depth depends on the configs given.
	 */
	private static void setFeedbackComments(FeedbackVo feedbackVo, FeedbackEntity feedback,
			FeedbackConverterConfig feedbackConverterConfig) {
		feedbackVo.setFeedbackComments(new HashSet<FeedbackCommentVo>());
		if (feedbackConverterConfig.getFeedbackCommentConverterConfig() != null) {
			Set<FeedbackCommentVo> comments = FeedbackCommentConverter.feedbackCommentEntityToVos(
					feedback.getFeedbackComments(), feedbackConverterConfig.getFeedbackCommentConverterConfig());
			if (comments != null) {
				feedbackVo.setFeedbackComments(comments);
			}
		}
	}
}
