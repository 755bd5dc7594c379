/*
 * Declares company-scoped operations on feedback requests: create, delete, lookup by one or many
 * ids, paged and filtered listing, counts, to-do results and a top-creator ranking. Both id
 * lookups take a converter config alongside the ids.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.converter.config.FeedbackRequestConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FeedbackRequestService {

	ServiceResponse<FeedbackRequest> create(Long companyId, FeedbackRequestVo feedbackRequestVo, User loggedInUser);
		
	Page<FeedbackRequest> findAll(Long companyId, Pageable pageable, FeedbackFilter filter);
	
	ServiceResponse<Boolean> delete(Long companyId, User user, Long feedbackRequestId);
	
	FeedbackRequest findById(Long companyId, Long feedbackRequestId, FeedbackRequestConverterConfig converterConfig);
	
	Long countRequests(Long companyId, User loggedInUser);
	
	/**
	 * Returns a count for the same filter and Pageable that findAll takes, instead of a page.
	 */
	Long getRequestStatsCount(Long companyId, Pageable pageable, FeedbackFilter filter);
	
	List<FeedbackRequest> findByIds(Long companyId, List<Long> feedbackRequestIds, FeedbackRequestConverterConfig converterConfig);
	
	TodoSearchResults getFeedbackTodos(Long companyId, Pageable pageable, FeedbackFilter filter, int filterType, TodoSearchResults todoSearchResults);
	
	/**
	 * Returns the ranking as a list of String-keyed maps wrapped in a ServiceResponse, with top
	 * passed as an Integer.
	 */
	ServiceResponse<List<Map<String, Object>>> getRequestCreatedTopUsers(Long companyId, User loggedInUser, Integer top);
}
