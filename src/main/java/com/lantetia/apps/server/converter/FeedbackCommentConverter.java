/*
 * Turns feedback comment entities into FeedbackCommentVo objects, either one at a time, as a hash
 * set from an array, or as an ordered list. Both collection methods pass each element to the
 * single-object method. That method copies the non-null scalar fields and converts the linked
 * feedback through FeedbackConverter only when the config carries a feedback sub-config.
 * FeedbackConverter can in turn convert comments, so the depth of the result depends on which
 * sub-configs the caller fills in.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.FeedbackCommentConverterConfig;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.server.persistence.entity.FeedbackCommentEntity;
import com.lantetia.apps.vo.feedback.FeedbackCommentVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeedbackCommentConverter {
	private FeedbackCommentConverter() {

	}

	/**
	 * Returns null for a null entity; otherwise the config must be non-null. Each setter runs only
	 * when its getter returns non-null, so a null source field leaves the new VO's default in
	 * place.
	 */
	public static FeedbackCommentVo feedbackCommentEntityToVo(FeedbackCommentEntity feedbackComment,
			FeedbackCommentConverterConfig feedbackCommentConverterConfig) {

		FeedbackCommentVo feedbackCommentVo = null;

		if (feedbackComment != null) {

			feedbackCommentVo = new FeedbackCommentVo();
			if (feedbackComment.getModifiedBy() != null) {
				feedbackCommentVo.setModifiedBy(feedbackComment.getModifiedBy());
			}
			if (feedbackComment.getModified() != null) {
				feedbackCommentVo.setModified(feedbackComment.getModified());
			}
			if (feedbackComment.getId() != null) {
				feedbackCommentVo.setId(feedbackComment.getId());
			}
			if (feedbackComment.getParentId() != null) {
				feedbackCommentVo.setParentId(feedbackComment.getParentId());
			}
			if (feedbackComment.getComment() != null) {
				feedbackCommentVo.setComment(feedbackComment.getComment());
			}
			if (feedbackComment.getCreatedBy() != null) {
				feedbackCommentVo.setCreatedBy(feedbackComment.getCreatedBy());
			}
			if (feedbackComment.getCreated() != null) {
				feedbackCommentVo.setCreated(feedbackComment.getCreated());
			}
			if (feedbackComment.getIsSystemEvent() != null) {
				feedbackCommentVo.setIsSystemEvent(feedbackComment.getIsSystemEvent());
			}
			// The sub-config and the entity's feedback must both be present; if either is missing,
			// the VO's feedback is left unset.
			if (feedbackCommentConverterConfig.getFeedbackConverterConfig() != null
					&& feedbackComment.getFeedback() != null) {
				feedbackCommentVo.setFeedback(FeedbackConverter.feedbackEntityToVo(feedbackComment.getFeedback(),
						feedbackCommentConverterConfig.getFeedbackConverterConfig()));
			}
		}

		return feedbackCommentVo;
	}

	public static Set<FeedbackCommentVo> feedbackCommentEntityToVos(FeedbackCommentEntity[] feedbackCommentEntities,
			FeedbackCommentConverterConfig feedbackCommentConverterConfig) {

		if (feedbackCommentEntities == null) {
			return new HashSet<FeedbackCommentVo>();
		}
		// The set is sized so the 0.75 load factor is not exceeded: 30 entities give 30/0.75+1 =
		// 41 as the initial capacity, and small arrays get the floor of 16. A null element yields
		// a null VO, and VOs that compare equal collapse into one entry.
		Set<FeedbackCommentVo> feedbackCommentVos = new HashSet<FeedbackCommentVo>(
				Math.max((int) (feedbackCommentEntities.length / .75f) + 1, 16));
		for (FeedbackCommentEntity feedbackCommentEntity : feedbackCommentEntities) {

			feedbackCommentVos.add(
					FeedbackCommentConverter.feedbackCommentEntityToVo(feedbackCommentEntity, feedbackCommentConverterConfig));
		}

		return feedbackCommentVos;
	}
	
	public static List<FeedbackComment> feedbackCommentEntiColleToColle(List<FeedbackCommentEntity> feedbackComment ,FeedbackCommentConverterConfig feedbackCommentConverterConfig) {
		
		// A null list gives an empty list. Otherwise the order and any null elements are kept, and
		// each VO is stored as a FeedbackComment.
		if(feedbackComment == null)
			return new ArrayList<FeedbackComment>();
		
		List<FeedbackComment> feedbackCommentVo = new ArrayList<FeedbackComment>(feedbackComment.size());
		for(FeedbackCommentEntity feedbackCommentEntity:feedbackComment){
			feedbackCommentVo.add(feedbackCommentEntityToVo(feedbackCommentEntity, feedbackCommentConverterConfig));
			
		}
		
		return feedbackCommentVo;
	}
}
