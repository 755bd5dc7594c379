/*
 * Declares storage operations for feedback comments, each scoped by a company id. Lookup, create,
 * update and paged listing take a FeedbackCommentConverterConfig, while the two delete methods do
 * not.
 */
package com.lantetia.apps.persistence.dao.feedback;

import com.lantetia.apps.converter.config.FeedbackCommentConverterConfig;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.vo.feedback.FeedbackCommentVo;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FeedbackCommentDao<T extends FeedbackComment> {

    Optional<FeedbackComment> findById(Long companyId, Long id,FeedbackCommentConverterConfig converterConfig);

    FeedbackComment create(Long companyId, FeedbackCommentVo vo, FeedbackCommentConverterConfig converterConfig);

    FeedbackComment update(Long companyId, FeedbackCommentVo vo, FeedbackCommentConverterConfig converterConfig);

    void delete(Long companyId, Long id);

    /**
     * Removes comments by feedbackId rather than by comment id. It is the counterpart of findAll,
     * which pages through the comments of one feedback.
     */
    void deleteAll(Long companyId, Long feedbackId);

    Page<FeedbackComment> findAll(Long companyId, Long feedbackId, Pageable pageable, FeedbackCommentConverterConfig converterConfig);
}
