/*
 * Stores, reads, edits and removes comments attached to a feedback record through ActiveObjects,
 * and converts each entity to a FeedbackComment value with the caller's converter config before
 * returning it. Every lookup and write goes through the shared ao handle. Create and update stamp
 * audit data through AOUtils using the injected authentication context. findAll counts the
 * comments of one feedback first, then applies ordering and a window, so the page's total covers
 * every comment of that feedback while its content holds at most one page.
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
public class FeedbackCommentDaoImpl implements FeedbackCommentDao<FeedbackComment>
{
	/**
	 * Entity manager used for every query, create, save and delete in this class.
	 */
	private final ActiveObjects ao;
	/**
	 * Passed to AOUtils so create and update can record who made the change; unlike ao, it is not
	 * null-checked.
	 */
	private final AuthenticationContext authContext;

	@Inject
	public FeedbackCommentDaoImpl(@ComponentImport final ActiveObjects ao, final AuthenticationContext authenticationContext)
	{
		// Construction fails with a NullPointerException when no ActiveObjects instance is
		// supplied.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext; 
	}

	public Optional<FeedbackComment> findById(Long companyId, Long id, FeedbackCommentConverterConfig feedbackCommentConverterConfig)
	{
		// Matches on the primary key, so at most one row is expected; only the first element is
		// converted, and no match yields an empty Optional.
		Query query = Query.select().where("id".toUpperCase() + " = ? ", id);
		FeedbackCommentEntity[] entities = ao.find(FeedbackCommentEntity.class, query);
		FeedbackComment feedbackComment = null;
		if (entities.length > 0) {
			FeedbackCommentEntity entity = entities[0];
			feedbackComment = FeedbackCommentConverter.feedbackCommentEntityToVo(entity, feedbackCommentConverterConfig);
		}
		return Optional.ofNullable(feedbackComment);
	}

	public FeedbackComment create(Long companyId, FeedbackCommentVo feedbackCommentsVo, FeedbackCommentConverterConfig feedbackCommentConverterConfig)
	{
		// The feedback link, text, parent and system-event flag are all set in the insert itself;
		// a null system-event flag is stored as FALSE.
		FeedbackCommentEntity entity = ao.create(FeedbackCommentEntity.class, new DBParam("feedback_id".toUpperCase(), feedbackCommentsVo.getFeedbackId()),
				new DBParam("comment".toUpperCase(), feedbackCommentsVo.getComment()),
				new DBParam("parent_id".toUpperCase(), feedbackCommentsVo.getParentId()),
				new DBParam("is_system_event".toUpperCase(), feedbackCommentsVo.getIsSystemEvent() != null ? feedbackCommentsVo.getIsSystemEvent() : Boolean.FALSE));
		// Audit fields are filled after the row exists, using the current user from the
		// authentication context.
		AOUtils.setAuditInfoOnCreate(entity, authContext);
		return FeedbackCommentConverter.feedbackCommentEntityToVo(entity, feedbackCommentConverterConfig);
	}

	public FeedbackComment update(Long companyId, FeedbackCommentVo feedbackCommentsVo, FeedbackCommentConverterConfig feedbackCommentConverterConfig)
	{
		// When no comment has the given ID, the block is skipped and nothing is written.
		FeedbackCommentEntity entity = ao.get(FeedbackCommentEntity.class, feedbackCommentsVo.getId());
		if (entity != null) {
			entity.setComment(feedbackCommentsVo.getComment());
			// A null feedback ID clears the link rather than keeping the old one, so callers must
			// resend the feedback ID on every update.
			if(feedbackCommentsVo.getFeedbackId()!=null) {
				FeedbackEntity feedback = ao.get(FeedbackEntity.class,feedbackCommentsVo.getFeedbackId());
				entity.setFeedback(feedback);
			}else {
				entity.setFeedback(null);
			}
			entity.setParentId(feedbackCommentsVo.getParentId());
			// Same null-to-FALSE rule as create, so an update sent without the flag resets it to
			// FALSE.
			entity.setIsSystemEvent(feedbackCommentsVo.getIsSystemEvent() != null ? feedbackCommentsVo.getIsSystemEvent() : Boolean.FALSE);
			AOUtils.setAuditInfoOnModify(entity, authContext);
			// One save after all setters and the audit stamp writes the changes together.
			entity.save();
		}
		return FeedbackCommentConverter.feedbackCommentEntityToVo(entity, feedbackCommentConverterConfig);
	}

	public void delete(Long companyId, Long id)
	{
		FeedbackCommentEntity entity = ao.get(FeedbackCommentEntity.class, id);
		ao.delete(entity);
	}

	public void deleteAll(Long companyId, Long feedbackId)
	{
		// Collects every comment whose feedback column matches and deletes them one at a time;
		// with no matches nothing is deleted.
		Query query = Query.select().where("feedback_id".toUpperCase() + " = ?", feedbackId);
		FeedbackCommentEntity[] feedbackComments = ao.find(FeedbackCommentEntity.class, query);
		List<FeedbackCommentEntity> comments = Lists.newArrayList(feedbackComments);
		for (FeedbackCommentEntity feedbackCommentEntity : comments) {
			ao.delete(feedbackCommentEntity);
		}
	}

	public Page<FeedbackComment> findAll(Long companyId, Long feedbackId, Pageable pageable, FeedbackCommentConverterConfig feedbackCommentConverterConfig)
	{
		Query query = Query.select().where("feedback_id".toUpperCase() + " = ?", feedbackId);
		// Counted before any offset or limit is applied, so the page total is the number of all
		// comments of this feedback.
		int total = ao.count(FeedbackCommentEntity.class, query);

		if (pageable != null) 
		{
			query.setOffset((int) pageable.getOffset());
			query.setLimit(pageable.getPageSize());

			Sort sort = pageable.getSort();
			// With no sort requested, comments are ordered newest first by the created property.
			if (sort.isUnsorted()) {
				sort = Sort.by(Sort.Direction.DESC, "created");
			}

			// NOTE: With DB - we can sort with multiple sort orders given in the sort object.
			StringBuffer orderClause = new StringBuffer();
			// Each sort property is mapped to its column through AOUtils; unmapped properties are
			// skipped, mapped ones become "column DIRECTION" joined by commas, and when none map
			// the query gets no explicit order.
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

		// Only the last page-size rows in the current order are fetched: the caller asks page 0
		// oldest first for the newest comments. For example, total 25 and page size 10 give
		// offset 15, and total 4 gives offset 0. Without a pageable all rows are returned.
		int offset = pageable != null ? total - pageable.getPageSize() : 0;
		if(offset < 0)
			offset = 0;
		
		if (pageable != null)
			query.limit(pageable.getPageSize()).offset(offset);
		
		FeedbackCommentEntity[] feedbackComments = ao.find(FeedbackCommentEntity.class, query);
		List<FeedbackCommentEntity> comments = Lists.newArrayList(feedbackComments);
		
		List<FeedbackComment> lstFeedbackComments = FeedbackCommentConverter.feedbackCommentEntiColleToColle(comments, feedbackCommentConverterConfig);
		// An absent pageable is reported as unpaged, with the total still taken from the count.
		return new PageImpl<FeedbackComment>(lstFeedbackComments, pageable != null ? pageable : Pageable.unpaged(), total);
	}
}
