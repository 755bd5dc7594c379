/*
 * Copies FeedbackTagEntity objects into FeedbackTagVo objects, either singly or as a list. The
 * list method calls the single-object method for each element, and no config is involved.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.server.persistence.entity.FeedbackTagEntity;
import com.lantetia.apps.vo.feedback.FeedbackTagVo;

import java.util.ArrayList;
import java.util.List;

public class FeedbackTagConverter {
	
	private FeedbackTagConverter() {

	}
	
	/**
	 * Null input returns null. Each of the ten fields is set only when its getter is non-null;
	 * otherwise the new VO's default stays in place.
	 */
	public static FeedbackTagVo feedbackTagEntityTofeedbackTagVo(FeedbackTagEntity feedbackTag) {

		FeedbackTagVo feedbackTagVo = null;

		if (feedbackTag != null) {

			feedbackTagVo = new FeedbackTagVo();
			if (feedbackTag.getModifiedBy() != null) {
				feedbackTagVo.setModifiedBy(feedbackTag.getModifiedBy());
			}
			if (feedbackTag.getModified() != null) {
				feedbackTagVo.setModified(feedbackTag.getModified());
			}
			if (feedbackTag.getId() != null) {
				feedbackTagVo.setId(feedbackTag.getId());
			}
			if (feedbackTag.getName() != null) {
				feedbackTagVo.setName(feedbackTag.getName());
			}
			if (feedbackTag.getDescription() != null) {
				feedbackTagVo.setDescription(feedbackTag.getDescription());
			}
			if (feedbackTag.getSequence() != null) {
				feedbackTagVo.setSequence(feedbackTag.getSequence());
			}
			if (feedbackTag.getColorCode() != null) {
				feedbackTagVo.setColorCode(feedbackTag.getColorCode());
			}
			if (feedbackTag.getIsEnabled() != null) {
				feedbackTagVo.setIsEnabled(feedbackTag.getIsEnabled());
			}
			if (feedbackTag.getCreatedBy() != null) {
				feedbackTagVo.setCreatedBy(feedbackTag.getCreatedBy());
			}
			if (feedbackTag.getCreated() != null) {
				feedbackTagVo.setCreated(feedbackTag.getCreated());
			}
		}

		return feedbackTagVo;
	}
	
	public static List<FeedbackTag> feedbackTagEntiColleToVo(List<FeedbackTagEntity> feedbackTag) {

		// A null list gives an empty list. Otherwise the size and order are kept, a null element
		// becomes a null entry, and each FeedbackTagVo is stored as a FeedbackTag.
		if(feedbackTag == null)
			return new ArrayList<FeedbackTag>();
		
		List<FeedbackTag> feedbackTagVo = new ArrayList<FeedbackTag>(feedbackTag.size());
		for(FeedbackTagEntity feedbackTagEntity:feedbackTag){
			FeedbackTagVo colab = feedbackTagEntityTofeedbackTagVo(feedbackTagEntity);
			feedbackTagVo.add(colab);
		}

		return feedbackTagVo;
	}

}
