/*
 * Declares comment operations on feedback, each scoped by a company id. Writes return a
 * ServiceResponse wrapping the saved comment or a Boolean, and listing returns a Spring Data page.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.feedback.FeedbackCommentVo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FeedbackCommentService {

	ServiceResponse<FeedbackComment> create(Long companyId, User loggedInUser, FeedbackCommentVo feedbackCommentVo);
	
	ServiceResponse<FeedbackComment> update(Long companyId, User loggedInUser, FeedbackCommentVo feedbackCommentVo);
	
	ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long feedbackId, Long commentId);

	/**
	 * Lists the comments of one feedback item in the page window that the Pageable asks for.
	 */
	Page<FeedbackComment> findAll(Long companyId, User loggedInUser, Long feedbackId, Pageable pageable);
}
