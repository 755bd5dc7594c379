/*
 * Declares persistence operations for comments on a distribution user, each scoped by company id.
 * create and update return the generic type T. findAll pages the comments of one distribution
 * user, and findByIdAndDistUserId looks a comment up by both its own id and the distribution user
 * id.
 */
package com.lantetia.apps.persistence.dao.distribution;

import com.lantetia.apps.converter.config.DistributionUserCommentConverterConfig;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserComment;
import com.lantetia.apps.vo.DistributionUserCommentVo;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface DistributionUserCommentDao<T extends DistributionUserComment> {

    T create(Long companyId, DistributionUserCommentVo distributionUserCommentVo);

    T update(Long companyId, DistributionUserCommentVo distributionUserCommentVo,
             DistributionUserCommentConverterConfig distributionUserCommentConverterConfig);
    Page<DistributionUserComment> findAll(Long companyId, Long distributionUserId, Pageable pageRequest);

    Optional<DistributionUserComment> findByIdAndDistUserId(Long companyId, Long id, Long distUserId);

    void delete(Long companyId, Long dUserId, Long commentId);

}
