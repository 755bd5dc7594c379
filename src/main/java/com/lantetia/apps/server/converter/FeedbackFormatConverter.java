/*
 * Copies FeedbackFormatEntity objects into FeedbackFormatVo objects, either singly or as a list,
 * with no config and no nested objects. The list method feeds each element to the single-object
 * method.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.persistence.entity.feedback.FeedbackFormat;
import com.lantetia.apps.server.persistence.entity.FeedbackFormatEntity;
import com.lantetia.apps.vo.feedback.FeedbackFormatVo;

import java.util.ArrayList;
import java.util.List;

public class FeedbackFormatConverter {
	
	private FeedbackFormatConverter() {

	}
	
	/**
	 * Null input returns null. Ten fields are copied, each only when its getter is non-null, so a
	 * null source value leaves the new VO's default in place.
	 */
	public static FeedbackFormatVo feedbackFormatEntityTofeedbackFormatVo(FeedbackFormatEntity feedbackFormat) {

		FeedbackFormatVo feedbackFormatVo = null;

		if (feedbackFormat != null) {

			feedbackFormatVo = new FeedbackFormatVo();
			if (feedbackFormat.getModifiedBy() != null) {
				feedbackFormatVo.setModifiedBy(feedbackFormat.getModifiedBy());
			}
			if (feedbackFormat.getModified() != null) {
				feedbackFormatVo.setModified(feedbackFormat.getModified());
			}
			if (feedbackFormat.getId() != null) {
				feedbackFormatVo.setId(feedbackFormat.getId());
			}
			if (feedbackFormat.getName() != null) {
				feedbackFormatVo.setName(feedbackFormat.getName());
			}
			if (feedbackFormat.getMessage() != null) {
				feedbackFormatVo.setMessage(feedbackFormat.getMessage());
			}
			if (feedbackFormat.getSequence() != null) {
				feedbackFormatVo.setSequence(feedbackFormat.getSequence());
			}
			if (feedbackFormat.getFeedbackType() != null) {
				feedbackFormatVo.setFeedbackType(feedbackFormat.getFeedbackType());
			}
			if (feedbackFormat.getDefaultFormat() != null) {
				feedbackFormatVo.setDefaultFormat(feedbackFormat.getDefaultFormat());
			}
			if (feedbackFormat.getCreatedBy() != null) {
				feedbackFormatVo.setCreatedBy(feedbackFormat.getCreatedBy());
			}
			if (feedbackFormat.getCreated() != null) {
				feedbackFormatVo.setCreated(feedbackFormat.getCreated());
			}
		}

		return feedbackFormatVo;
	}
	
	public static List<FeedbackFormat> feedbackFormatEntiColleToVo(List<FeedbackFormatEntity> feedbackFormat) {
	
		// A null list yields an empty list. Otherwise the result keeps the same length and order,
		// a null element maps to a null entry, and each FeedbackFormatVo is stored as a
		// FeedbackFormat.
		if(feedbackFormat == null)
			return new ArrayList<FeedbackFormat>();
	
		List<FeedbackFormat> feedbackFormatVo = new ArrayList<FeedbackFormat>(feedbackFormat.size());
		for(FeedbackFormatEntity feedbackFormatEntity:feedbackFormat){
			FeedbackFormatVo colab = feedbackFormatEntityTofeedbackFormatVo(feedbackFormatEntity);
			feedbackFormatVo.add(colab);
		}
	
		return feedbackFormatVo;
	}
}
