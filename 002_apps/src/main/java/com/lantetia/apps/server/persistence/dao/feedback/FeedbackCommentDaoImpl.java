/*
 * Manages comments on feedback items in ActiveObjects: lookup by ID, create, update, deleting one
 * comment or all comments of a feedback, and paged listing. Each entity is turned into a
 * FeedbackComment by FeedbackCommentConverter using the converter config the caller passes in.
 * Writes stamp audit data through AOUtils with the injected authentication context, and a null
 * system-event flag is stored as false on both create and update.
 */
package com.lantetia.apps.server.persistence.dao.feedback;

import com.lantetia.apps.converter.config.FeedbackCommentConverterConfig;
import com.lantetia.apps.persistence.dao.feedback.FeedbackCommentDao;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.server.converter.FeedbackCommentConverter;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.FeedbackCommentEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.feedback.FeedbackCommentVo;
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
public class FeedbackCommentDaoImpl implements FeedbackCommentDao<FeedbackComment> {
    private final ActiveObjects ao;
    private final AuthenticationContext authContext;

    @Inject
    public FeedbackCommentDaoImpl(@ComponentImport final ActiveObjects ao,
                             AuthenticationContext authenticationContext) {
        // A null ActiveObjects fails here with a NullPointerException; the authentication context
        // is stored unchecked and read only when audit info is written.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
    }

    @Override
    public Optional<FeedbackComment> findById(Long companyId, Long id,
                                              FeedbackCommentConverterConfig feedbackCommentConverterConfig) {
        // select the comment with the given ID
        Query query = Query.select().where( "id".toUpperCase() + " = ? ", id);
        // The first matching row is converted; no match yields an empty Optional.
        FeedbackCommentEntity[] entities = ao.find(FeedbackCommentEntity.class, query);
        FeedbackComment feedbackComment = null;
        if(entities.length > 0) {
            FeedbackCommentEntity entity = entities[0];
            feedbackComment = FeedbackCommentConverter.feedbackCommentEntityToVo(entity,feedbackCommentConverterConfig);
        }
        return Optional.ofNullable(feedbackComment);
    }

    @Override
    public FeedbackComment create(Long companyId,FeedbackCommentVo feedbackCommentsVo,
                                  FeedbackCommentConverterConfig feedbackCommentConverterConfig) {
        // Column names are upper-cased as elsewhere in this class; a missing system-event flag
        // becomes Boolean.FALSE rather than null.
        FeedbackCommentEntity entity = ao.create(FeedbackCommentEntity.class,
                new DBParam("feedback_id".toUpperCase(), feedbackCommentsVo.getFeedbackId()),
                new DBParam("comment".toUpperCase(), feedbackCommentsVo.getComment()),
                new DBParam("parent_id".toUpperCase(), feedbackCommentsVo.getParentId()),
                new DBParam("is_system_event".toUpperCase(), feedbackCommentsVo.getIsSystemEvent()!=null?feedbackCommentsVo.getIsSystemEvent():Boolean.FALSE)
        );

        AOUtils.setAuditInfoOnCreate(entity, authContext);
        return FeedbackCommentConverter.feedbackCommentEntityToVo(entity,feedbackCommentConverterConfig);
    }

    @Override
    public FeedbackComment update(Long companyId,FeedbackCommentVo feedbackCommentsVo,FeedbackCommentConverterConfig feedbackCommentConverterConfig) {
        // get comment by id
        FeedbackCommentEntity entity = ao.get(FeedbackCommentEntity.class, feedbackCommentsVo.getId());
        // Every editable field is overwritten from the vo rather than merged, so a null feedback
        // ID clears the feedback link and a null parent ID is stored as null.
        if(entity != null) {
            entity.setComment(feedbackCommentsVo.getComment());
            if(feedbackCommentsVo.getFeedbackId() != null){
                // The feedback entity is loaded by ID and set as the relation instead of writing
                // the raw ID column.
                FeedbackEntity feedback = ao.get(FeedbackEntity.class, feedbackCommentsVo.getFeedbackId());
                entity.setFeedback(feedback);
            }
            else{
                entity.setFeedback(null);
            }
            entity.setParentId(feedbackCommentsVo.getParentId());
            entity.setIsSystemEvent(feedbackCommentsVo.getIsSystemEvent()!=null?feedbackCommentsVo.getIsSystemEvent():Boolean.FALSE);
            AOUtils.setAuditInfoOnModify(entity, authContext);
            // Audit info is set before saving so the modification stamp is persisted together with
            // the field changes.
            entity.save();
        }

        return FeedbackCommentConverter.feedbackCommentEntityToVo(entity,feedbackCommentConverterConfig);
    }

    @Override
    public void delete(Long companyId,Long id) {
        FeedbackCommentEntity entity = ao.get(FeedbackCommentEntity.class, id);
        ao.delete(entity);
    }

    @Override
    public void deleteAll(Long companyId,Long feedbackId) {
        // get feedback comments where feedback id = feedbackId
        Query query = Query.select().where( "feedback_id".toUpperCase() + " = ?",feedbackId);
        // Each comment of the feedback is deleted one row at a time; when none match, nothing
        // happens. Rows are matched only by feedback ID, so replies with a parent ID under the
        // same feedback are removed too.
        FeedbackCommentEntity[] feedbackComments = ao.find(FeedbackCommentEntity.class, query);
        List<FeedbackCommentEntity> comments = Lists.newArrayList(feedbackComments);
        for (FeedbackCommentEntity feedbackCommentEntity: comments ) {
            ao.delete(feedbackCommentEntity);
        }
    }

    @Override
    public Page<FeedbackComment> findAll(Long companyId, Long feedbackId, Pageable pageable,
                                         FeedbackCommentConverterConfig feedbackCommentConverterConfig) {
        Query query = Query.select().where("feedback_id".toUpperCase() + " = ?",feedbackId);
        // Counted before paging limits are added, so total is the number of all comments of the
        // feedback.
        int total = ao.count(FeedbackCommentEntity.class, query);

        // Paging and sorting are applied only for a non-null pageable; without one all rows are
        // returned.
        if (pageable != null) {
            query.setOffset((int) pageable.getOffset());
            query.setLimit(pageable.getPageSize());

            // An unsorted request defaults to newest first by created date; sort properties are
            // mapped to columns with AOUtils.getFieldName and those with a blank column are
            // skipped.
            Sort sort = pageable.getSort();
            if (sort.isUnsorted()) {
               sort = Sort.by(Sort.Order.desc("created"));
            }
            StringBuffer orderClause = new StringBuffer();
            for (Sort.Order o : sort) {
                String prop = o.getProperty();
                Sort.Direction dir = o.getDirection();
                String colName = AOUtils.getFieldName(prop, FeedbackCommentEntity.class);
                if (StringUtils.isNotBlank(colName)) {
                    if (orderClause.length() > 0) {
                        orderClause.append(",");
                    }
                    orderClause.append(colName).append(" ").append(dir.toString().toUpperCase());
                }
            }
            if (orderClause.length() > 0) {
                query.order(orderClause.toString());
            }
        }

        // limit to the page size, starting from the last records
        int offset = pageable != null ? total - pageable.getPageSize() : 0;
        // Example: 23 comments with page size 10 give offset 13, so rows 14 to 23 of the sorted
        // result are fetched; fewer rows than a page give a negative value that is clamped to 0.
        if (offset < 0) {
            offset = 0;
        }
        if (pageable != null) {
            // Replaces the offset from pageable.getOffset() set above, so every call with a
            // pageable fetches the last page-size rows whatever page was requested.
            query.limit(pageable.getPageSize()).offset(offset);
        }

        FeedbackCommentEntity[] feedbackComments = ao.find(FeedbackCommentEntity.class, query);
        List<FeedbackCommentEntity> comments = Lists.newArrayList(feedbackComments);
        List<FeedbackComment> lstFeedbackComments = FeedbackCommentConverter.feedbackCommentEntiColleToColle(comments,feedbackCommentConverterConfig);
        // A null pageable is replaced by Pageable.unpaged(), so the returned page holds the full
        // list as content and the full count as total.
        return new PageImpl(lstFeedbackComments, pageable != null ? pageable : Pageable.unpaged(), total);
    }
}
