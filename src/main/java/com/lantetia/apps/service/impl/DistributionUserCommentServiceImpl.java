/*
 * Service layer for comments attached to a distribution user, always scoped by company id. Create,
 * update, delete and lookup pass straight to the DAO inside a transaction. The paged listing also
 * marks, on each returned comment, whether the logged-in user may edit and delete it.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.DistributionUserCommentConverterConfig;
import com.lantetia.apps.persistence.dao.distribution.DistributionUserCommentDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserComment;
import com.lantetia.apps.service.DistributionUserCommentService;
import com.lantetia.apps.vo.DistributionUserCommentVo;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DistributionUserCommentServiceImpl implements DistributionUserCommentService {

    private final DistributionUserCommentDao<DistributionUserComment> dao;

    @Inject
    public DistributionUserCommentServiceImpl(DistributionUserCommentDao<DistributionUserComment> dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public DistributionUserComment create(Long companyId, DistributionUserCommentVo distributionUserComment) {
        return dao.create(companyId, distributionUserComment);
    }

    @Override
    @Transactional
    public DistributionUserComment update(Long companyId, DistributionUserCommentVo distributionUserComment) {
        // A fresh DistributionUserCommentConverterConfig is built on every update and handed to
        // the DAO along with the value object.
        return dao.update(companyId, distributionUserComment, new DistributionUserCommentConverterConfig());
    }

    @Override
    @Transactional
    public void delete(Long companyId, Long commentId, Long distUserId) {
        dao.delete(companyId, commentId, distUserId);
    }

    @Override
    @Transactional
    public Page<DistributionUserComment> findAll(Long companyId,User loggedInUser, Long distUserId, Pageable pageable) {
        // The DAO does the filtering by company and distribution user and the paging; this method
        // only adjusts the entities on the returned page, which it returns as is.
        Page<DistributionUserComment> page = dao.findAll(companyId, distUserId, pageable);
        if(page.hasContent()) {
            for(DistributionUserComment comment : page.getContent()) {
                // Comments with no user keep whatever access flags they already carry.
                if(comment.getUser() != null) {
                    // Ids are compared with equals, so two Long objects holding 42 still match.
                    // The one result drives both edit and delete access: a comment by user 7
                    // viewed by user 7 gets true for both, and viewed by user 8 gets false for
                    // both.
                    boolean hasEditDeleteAccess = comment.getUser().getId().equals(loggedInUser.getId());
                    comment.setHasEditAccess(hasEditDeleteAccess);
                    comment.setHasDeleteAccess(hasEditDeleteAccess);
                }
            }
        }
        return page;
    }

    @Override
    @Transactional
    public Optional<DistributionUserComment> findByIdAndDistUserId(Long companyId, Long commentId, Long distUserId) {
        return dao.findByIdAndDistUserId(companyId, commentId, distUserId);
    }

}
