/*
 * Converts a FeedbackRequestEntity into a FeedbackRequestVo in two steps. The public method copies
 * the audit fields, id and message. Then setFeedbackRequestValues copies the resource and trigger
 * fields and converts the two linked users through UserConverter. A FeedbackRequestConverterConfig
 * decides, for each user, whether that user is converted.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.FeedbackRequestConverterConfig;
import com.lantetia.apps.server.persistence.entity.FeedbackRequestEntity;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;

public class FeedbackRequestConverter {
	private FeedbackRequestConverter() {

	}

	/**
	 * Returns null for a null entity. A non-null entity needs a non-null config, because the
	 * helper dereferences it.
	 */
	public static FeedbackRequestVo feedbackRequestEntityToVo(FeedbackRequestEntity feedbackRequest,
			FeedbackRequestConverterConfig feedbackRequestConverterConfig) {

		FeedbackRequestVo feedbackRequestVo = null;

		if (feedbackRequest != null) {

			feedbackRequestVo = new FeedbackRequestVo();

			if (feedbackRequest.getCreatedBy() != null) {
				feedbackRequestVo.setCreatedBy(feedbackRequest.getCreatedBy());
			}
			if (feedbackRequest.getCreated() != null) {
				feedbackRequestVo.setCreated(feedbackRequest.getCreated());
			}
			if (feedbackRequest.getModifiedBy() != null) {
				feedbackRequestVo.setModifiedBy(feedbackRequest.getModifiedBy());
			}
			if (feedbackRequest.getModified() != null) {
				feedbackRequestVo.setModified(feedbackRequest.getModified());
			}
			if (feedbackRequest.getId() != null) {
				feedbackRequestVo.setId(feedbackRequest.getId());
			}
			if (feedbackRequest.getMessage() != null) {
				feedbackRequestVo.setMessage(feedbackRequest.getMessage());
			}

			setFeedbackRequestValues(feedbackRequest, feedbackRequestVo, feedbackRequestConverterConfig);
		}

		return feedbackRequestVo;
	}

	/**
	 * Called only with a non-null entity and VO. Each field is copied only when non-null, so
	 * absent values leave the VO's defaults.
	 */
	private static void setFeedbackRequestValues(FeedbackRequestEntity feedbackRequest,
			FeedbackRequestVo feedbackRequestVo, FeedbackRequestConverterConfig feedbackRequestConverterConfig) {
		if (feedbackRequest.getResourceId() != null) {
			feedbackRequestVo.setResourceId(feedbackRequest.getResourceId());
		}

		if (feedbackRequest.getResourceType() != null) {
			feedbackRequestVo.setResourceType(feedbackRequest.getResourceType());
		}

		// The feedbackFor user and the reviewer have separate sub-configs. A null sub-config or a
		// null user leaves that VO field unset, so a request without a reviewer still converts.
		if (feedbackRequestConverterConfig.getFeedbackForConverterConfig() != null
				&& feedbackRequest.getFeedbackFor() != null) {
			feedbackRequestVo.setFeedbackFor(UserConverter.userEntityToVo(feedbackRequest.getFeedbackFor(),
					feedbackRequestConverterConfig.getFeedbackForConverterConfig()));
		}

		if (feedbackRequestConverterConfig.getReviewerConverterConfig() != null
				&& feedbackRequest.getReviewer() != null) {
			feedbackRequestVo.setReviewer(UserConverter.userEntityToVo(feedbackRequest.getReviewer(),
					feedbackRequestConverterConfig.getReviewerConverterConfig()));
		}	
		if (feedbackRequest.getTriggerSourceType() != null) {
			feedbackRequestVo.setTriggerSourceType(feedbackRequest.getTriggerSourceType());
		}

	}

}
