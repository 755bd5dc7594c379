/*
 * Declares storage and query operations for feedback requests: create, delete, company-scoped
 * lookup and paging with a FeedbackFilter, counting, to-do search, and a top-creators report over
 * a date window.
 */
package com.lantetia.apps.persistence.dao.feedback;

import com.lantetia.apps.converter.config.FeedbackRequestConverterConfig;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;
import com.lantetia.apps.vo.feedback.FeedbackUserVo;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FeedbackRequestDao<T extends FeedbackRequest> {

    FeedbackRequest createFeedbackRequest(Long companyId, FeedbackRequestVo vo, FeedbackRequestConverterConfig converterConfig);

    void delete(Long companyId, Long id);

    Page<FeedbackRequest> findAll(Long companyId, Pageable pageable, FeedbackFilter filter);

    Optional<FeedbackRequest> findById(Long companyId, Long id, FeedbackRequestConverterConfig converterConfig);

    Long countRequests(Long companyId);

    List<FeedbackRequest> findByIds(Long companyId, List<Long> object, FeedbackRequestConverterConfig converterConfig);

    TodoSearchResults getFeedbackTodos(Long companyId, Pageable page, FeedbackFilter feedExchToDosFilter, int remainingSize, TodoSearchResults searchResults);

    /**
     * Is keyed by an org id rather than a company id and takes UTC date bounds, like the chart
     * queries in FeedbackDao.
     */
    Page<FeedbackUserVo> getRequestCreatedTopUsers(Long orgId, Date startUtcDate, Date endUtcDate, Pageable pageable);
}
