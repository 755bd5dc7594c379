/*
 * Declares comment storage for a distribution user: create, update, delete, paged listing, and a
 * lookup that ties a comment to its distribution user.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserComment;
import com.lantetia.apps.vo.DistributionUserCommentVo;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface DistributionUserCommentService {

    DistributionUserComment create(Long companyId, DistributionUserCommentVo distributionUserCommentVo);

    DistributionUserComment update(Long companyId, DistributionUserCommentVo distributionUserCommentVo);

    /**
     * Takes only the caller's id, not the User, and reports nothing back.
     */
    void delete(Long companyId, Long commentId, Long loggedInUserId);

    Page<DistributionUserComment> findAll(Long companyId, User loggedInUser, Long distUserId, Pageable pageable);

    /**
     * Looks up a comment by its id together with its distribution user's id, within the company.
     */
    Optional<DistributionUserComment> findByIdAndDistUserId(Long companyId, Long commentId, Long distUserId);
}
