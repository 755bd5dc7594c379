/*
 * Declares company-scoped operations on feedback formats: paged listing, creation, update,
 * deletion and reordering, with writes wrapped in a ServiceResponse.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackFormat;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.feedback.FeedbackFormatVo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FeedbackFormatService {
	
	Page<FeedbackFormat> findAll(Long companyId, User loggedInUser, Pageable pageable);
	
	/**
	 * Unlike findAll, takes no user and narrows the listing by an Integer type.
	 */
	Page<FeedbackFormat> findAllByType(Long companyId, Pageable pageable, Integer type);
	
	ServiceResponse<FeedbackFormat> create(Long companyId, User loggedInUser, FeedbackFormatVo feedbackFormatVo);
	
	/**
	 * Overload of create that takes no logged-in user.
	 */
	ServiceResponse<FeedbackFormat> create(Long companyId, FeedbackFormatVo feedbackFormatVo);
	
	ServiceResponse<FeedbackFormat> update(Long companyId, User loggedInUser,  FeedbackFormatVo feedbackFormatVo);
	
	ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long feedbackFormatId);
	
	/**
	 * Moves one format in the sequence, with the Boolean up choosing the direction.
	 */
	ServiceResponse<FeedbackFormat> setSequence(Long companyId, User loggedInUser, Long feedbackFormatId, Boolean up);
}
