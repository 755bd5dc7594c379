/*
 * Stores, edits, pages through and deletes comments attached to a distribution user, using
 * ActiveObjects entities and turning them into DistributionUserComment values through
 * DistributionUserCommentConverter. Writes stamp audit data through AOUtils with the injected
 * authentication context. Lookups that scope one comment to its distribution user go through
 * findCommentEntity, which matches on both the comment ID and the distribution user ID, and
 * findByIdAndDistUserId and delete both rely on it.
 */
package com.lantetia.apps.server.persistence.dao.distribution;

import com.lantetia.apps.converter.config.DistributionUserCommentConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.distribution.DistributionUserCommentDao;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserComment;
import com.lantetia.apps.server.converter.DistributionUserCommentConverter;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserCommentEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.DistributionUserCommentVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class DistributionUserCommentDaoImpl implements DistributionUserCommentDao<DistributionUserComment> {

    private final ActiveObjects ao;
    private final AuthenticationContext authContext;

    @Inject
    public DistributionUserCommentDaoImpl(@ComponentImport final ActiveObjects ao,
                                                AuthenticationContext authenticationContext) {
        // A null ActiveObjects fails here with a NullPointerException; the authentication context
        // is stored without a check and is only read when audit info is written.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
    }

    @Override
    public DistributionUserComment create(final Long companyId,
                                          final DistributionUserCommentVo distributionUserCommentVo) {
        // Column names are upper-cased before use (COMMENT, DISTRIBUTION_USER_ID, USER_ID), the
        // same form the queries in this class use; the vo's user must be non-null because its ID
        // is read here.
        DistributionUserCommentEntity entity = ao.create(
                DistributionUserCommentEntity.class,
                new DBParam("comment".toUpperCase(), distributionUserCommentVo.getComment()),
                new DBParam("distribution_user_id".toUpperCase(), distributionUserCommentVo.getDistributionUserId()),
                new DBParam("user_id".toUpperCase(), distributionUserCommentVo.getUser().getId()));
        // Audit fields are filled after the row exists, using the current user from the
        // authentication context.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        // Converted with a default config, while findAll and findByIdAndDistUserId pass a config
        // carrying a UserConverterConfig.
        return  DistributionUserCommentConverter.distributionUserCommentEntityToVo(entity, new DistributionUserCommentConverterConfig());
    }

    @Override
    public DistributionUserComment update(final Long companyId, final DistributionUserCommentVo distributionUserCommentVo,
                                          DistributionUserCommentConverterConfig config) {
        // Only the comment text is copied from the vo; the distribution user and user links stay
        // as stored. When the lookup by the vo's ID yields null, nothing is written and null is
        // returned.
        DistributionUserCommentEntity entity = ao.get(
                DistributionUserCommentEntity.class, distributionUserCommentVo.getId());
        DistributionUserComment distributionUserComment = null;

        if (entity != null) {
            entity.setComment(distributionUserCommentVo.getComment());
            AOUtils.setAuditInfoOnModify(entity, authContext);
            // Saving after the audit update persists both the new text and the modification stamp
            // in one save.
            entity.save();
            distributionUserComment = DistributionUserCommentConverter.distributionUserCommentEntityToVo(entity, config);
        }

        return distributionUserComment;
    }

    @Override
    public Page<DistributionUserComment> findAll(final Long companyId,final Long applicationId, final Pageable pageable) {
        // The applicationId argument is matched against the distribution user column, and the same
        // filtered query is used first for the count and then for the fetch, so total covers all
        // comments of that distribution user rather than one page.
        Query commentQuery = Query.select().where("distribution_user_id".toUpperCase() + " = ?",
                applicationId);
        // get total records in DB for the filter
        int total = ao.count(DistributionUserCommentEntity.class, commentQuery);

        if (pageable != null) {
            commentQuery.setOffset((int) pageable.getOffset());
            commentQuery.setLimit(pageable.getPageSize());
            Sort sort = pageable.getSort();
            // With no sort requested, rows are ordered by created date, newest first.
            if (sort.isUnsorted()) {
                sort = Sort.by(Sort.Order.desc("created"));
            }
            StringBuilder orderClause = new StringBuilder();

            for(Sort.Order o : sort) {
                String prop = o.getProperty();
                Sort.Direction dir = o.getDirection();
                // Each sort property is mapped to its column through AOUtils.getFieldName;
                // properties that give a blank name are dropped, and if none remain no ORDER BY is
                // set. For example created DESC plus an unmappable property yields only the
                // created column with DESC.
                String colName = AOUtils.getFieldName(prop, DistributionUserCommentEntity.class);
                if (StringUtils.isNotBlank(colName)) {
                    if (orderClause.length() > 0) {
                        orderClause.append(",");
                    }
                    orderClause.append(colName).append(" ").append(dir.toString().toUpperCase());
                }
            }
            if(orderClause.length() > 0) {
                commentQuery.order(orderClause.toString());
            }
        }

        // limit to the page size, starting from the last records
        int offset = total - pageable.getPageSize();
        // Example: with 25 comments and page size 10 the offset is 15, fetching rows 16 to 25 in
        // the chosen order; with 4 comments the value -6 is clamped to 0, fetching all four.
        if(offset < 0) {
            offset = 0;
        }
        // This limit and offset replace the ones taken from the pageable above, so the requested
        // page number does not change which rows are fetched.
        commentQuery.limit(pageable.getPageSize()).offset(offset);

        DistributionUserCommentEntity [] distributionUserComments = ao.find(DistributionUserCommentEntity.class, commentQuery);
        List<DistributionUserCommentEntity> comments = Lists.newArrayList(distributionUserComments);
        DistributionUserCommentConverterConfig config = new DistributionUserCommentConverterConfig(new UserConverterConfig());
        List<DistributionUserComment> lstDistributionUserComments = DistributionUserCommentConverter.distUserCommEntiColleToColle(comments,config);
        // The page reports the full count as its total, while its content holds at most one
        // page-size of rows.
        return new PageImpl(lstDistributionUserComments, pageable, total);
    }

    @Override
    public Optional<DistributionUserComment> findByIdAndDistUserId(Long companyId,final Long commentId, final Long distUserId) {
        // Matching on both IDs means a comment ID belonging to a different distribution user gives
        // no entity; the Optional is empty only if the converter returns null for that entity.
        DistributionUserCommentEntity entity = findCommentEntity(commentId, distUserId);
        DistributionUserCommentConverterConfig config = new DistributionUserCommentConverterConfig();
        config.setUserConverterConfig(new UserConverterConfig());
        return Optional.ofNullable(DistributionUserCommentConverter.distributionUserCommentEntityToVo(entity, config));
    }

    @Override
    public void delete(final Long companyId,final Long commentId, final Long applicationId) {
        // The third argument is matched against the distribution user column, so a comment is
        // deleted only if it belongs to that distribution user; a miss is silently ignored.
        DistributionUserCommentEntity entity = findCommentEntity(commentId, applicationId);
        if (entity != null) {
            ao.delete(entity);
        }
    }

    private DistributionUserCommentEntity findCommentEntity(final Long commentId, final Long distUserId) {
        Query query = Query.select().where("id".toUpperCase() + " = ? AND "
                + "distribution_user_id".toUpperCase() + " = ?", commentId, distUserId);
        DistributionUserCommentEntity[] entities = ao.find(DistributionUserCommentEntity.class, query);
        // Returns the first matching entity, or null when the query finds none.
        return entities.length > 0 ? entities[0] : null;
    }
}
