/*
 * Declares company-scoped operations on feedback tags: paged listing of all tags or only active
 * ones, creation, update, deletion, enabling or disabling, and reordering.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.feedback.FeedbackTagVo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FeedbackTagService {
	
	Page<FeedbackTag> findAll(Long companyId, Pageable pageable);
	
	Page<FeedbackTag> findAllActive(Long companyId, Pageable pageable);

	ServiceResponse<FeedbackTag> create(Long companyId, FeedbackTagVo feedbackTagVo);
	
	/**
	 * Overload of create that also takes the logged-in user; the other form takes none.
	 */
	ServiceResponse<FeedbackTag> create(Long companyId, User loggedInUser, FeedbackTagVo feedbackTagVo);
	
	ServiceResponse<FeedbackTag> update(Long companyId, User user, FeedbackTagVo feedbackTagVo);
	
	ServiceResponse<Boolean> delete(Long companyId, User user, Long feedbackTagId);
	
	/**
	 * A single method both enables and disables a tag, chosen by the Boolean enabled.
	 */
	ServiceResponse<Boolean> enabledDisabled(Long companyId, User user, Long feedbackTagId, Boolean enabled);
	
	/**
	 * Moves a tag in the sequence, with the direction chosen by up, matching setSequence for
	 * formats.
	 */
	ServiceResponse<FeedbackTag> setSequence(Long companyId, User user, Long feedbackTagId, Boolean up);
}
