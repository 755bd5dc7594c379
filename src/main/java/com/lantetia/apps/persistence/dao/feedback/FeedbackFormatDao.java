/*
 * Declares company-scoped storage for feedback formats, including paging by an Integer type,
 * sequence ordering and a name uniqueness check per type.
 */
package com.lantetia.apps.persistence.dao.feedback;

import com.lantetia.apps.persistence.entity.feedback.FeedbackFormat;
import com.lantetia.apps.vo.feedback.FeedbackFormatVo;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FeedbackFormatDao<T extends FeedbackFormat>{
    Page<FeedbackFormat> findAll(Long companyId, Pageable pageable);

    Page<FeedbackFormat> findAllByType(Long companyId, Pageable pageable, Integer type);

    /**
     * Returns an Optional, so callers must handle the case where no value is present before using
     * it.
     */
    Optional<Integer> findMaxSequence(Long companyId);

    FeedbackFormat create(Long companyId, FeedbackFormatVo vo);

    FeedbackFormat update(Long companyId, FeedbackFormatVo vo);

    Optional<FeedbackFormat> findById(Long companyId, Long id);

    /**
     * The sequence is a primitive int, so null cannot be passed here.
     */
    FeedbackFormat updateFormatSequence(Long companyId, Long id, int sequence);

    void delete(Long companyId, Long id);

    boolean checkDuplicateByName(Long companyId, Long id, String name, Integer type);
}
