/*
 * Declares company-scoped storage for feedback tags: paged and unpaged listing, active-only
 * paging, sequence ordering, enable and disable switching, and a name uniqueness check.
 */
package com.lantetia.apps.persistence.dao.feedback;

import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.vo.feedback.FeedbackTagVo;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FeedbackTagDao<T extends FeedbackTag> {
    Page<FeedbackTag> findAll(Long companyId, Pageable pageable);

    Optional<FeedbackTag> findById(Long companyId, Long id);

    Optional<Integer> findMaxSequence(Long companyId);

    FeedbackTag create(Long companyId, FeedbackTagVo vo);

    FeedbackTag update(Long companyId, FeedbackTagVo vo);

    boolean checkDuplicateByName(Long companyId, Long id, String name);

    void delete(Long companyId, Long id);

    /**
     * Takes a boxed Boolean for enabled, so callers can pass null.
     */
    void enabledDisabled(Long companyId, Long id, Boolean enabled);

    /**
     * Returns every tag for the company as a List without paging, unlike findAll.
     */
    List<FeedbackTag> findAllTag(Long companyId);

    FeedbackTag updateTagSequence(Long companyId, Long id, int sequence);

    Page<FeedbackTag> findAllActive(Long companyId, Pageable pageable);
}
