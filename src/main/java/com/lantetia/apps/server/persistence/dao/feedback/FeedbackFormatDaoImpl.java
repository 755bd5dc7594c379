/*
 * Manages feedback formats through ActiveObjects: paged listing overall or per feedback type,
 * lookup by ID, create, partial update, sequence changes, deletion and a case-insensitive
 * duplicate-name check. Both listing methods share getAllFeedback, which counts the matches,
 * applies the pageable's window ordered by sequence, and converts the entities with
 * FeedbackFormatConverter. When a created or updated format is flagged default, setUniqueDefault
 * clears the flag on the other formats of its type, leaving it the only default there. Writes
 * stamp audit data through AOUtils using the injected authentication context.
 */
package com.lantetia.apps.server.persistence.dao.feedback;

import com.lantetia.apps.persistence.dao.feedback.FeedbackFormatDao;
import com.lantetia.apps.persistence.entity.feedback.FeedbackFormat;
import com.lantetia.apps.server.converter.FeedbackFormatConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.FeedbackFormatEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.feedback.FeedbackFormatVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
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
public class FeedbackFormatDaoImpl implements FeedbackFormatDao<FeedbackFormat> {

	/**
	 * Entity manager used by every read and write here; construction fails if it is null.
	 */
	private final ActiveObjects ao;
	/**
	 * Supplies the current user to AOUtils for audit fields on create and modify.
	 */
	private final AuthenticationContext authContext;

	@Inject
	public FeedbackFormatDaoImpl(@ComponentImport final ActiveObjects ao, final AuthenticationContext authenticationContext) {
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
	}
	
	public Page<FeedbackFormat> findAll(Long companyId, Pageable pageable) {
		// A select with no condition, so the count and the page cover formats of every type.
		Query query = Query.select();
		return getAllFeedback(query, pageable);
	}
	
	/**
	 * The count is taken before paging, so it is the total over all matching formats. Results are ordered
	 * by sequence ascending only when a pageable is given.
	 */
	private Page<FeedbackFormat> getAllFeedback(Query query, Pageable pageable) {
		int total = ao.count(FeedbackFormatEntity.class, query);
		if (pageable != null) {
			query.setOffset((int) pageable.getOffset());
			query.setLimit(pageable.getPageSize());

			StringBuilder orderClause = new StringBuilder();
	        // Builds the clause "SEQUENCE ASC", since the enum constant prints as its name.
	        orderClause.append("sequence".toUpperCase()).append(" ").append(Sort.Direction.ASC);
	        query.order(orderClause.toString());
			
		}
		
		FeedbackFormatEntity[] formatEntitys = ao.find(FeedbackFormatEntity.class, query);
		List<FeedbackFormatEntity> formats = Lists.newArrayList(formatEntitys);
		// Converted in the order the query returned them.
		List<FeedbackFormat> formatList= FeedbackFormatConverter.feedbackFormatEntiColleToVo(formats);
		return new PageImpl<FeedbackFormat>(formatList, pageable != null ? pageable : Pageable.unpaged(), total);
	}

	@Override
	public Optional<Integer> findMaxSequence(Long companyId) {
		// Loads every format and picks the largest sequence in memory; for sequences 2, 7 and 4
		// the result is 7, and with no formats it is 0, so the Optional is never empty.
		FeedbackFormatEntity [] entities = ao.find(FeedbackFormatEntity.class);
		int maxSeqNumber = 0;
		if (entities.length > 0) {
			FeedbackFormatEntity entity 
					= Collections.max(Lists.newArrayList(entities), Comparator.comparing(FeedbackFormatEntity::getSequence));
			maxSeqNumber = entity.getSequence();
		}
		return Optional.ofNullable(maxSeqNumber);
	}

	@Override
	public FeedbackFormat create(Long companyId, FeedbackFormatVo feedbackFormatVo)
	{
		// All five columns come straight from the value object, null values included, unlike
		// update, which skips null fields.
		FeedbackFormatEntity entity = ao.create(FeedbackFormatEntity.class, 
				new DBParam("name".toUpperCase(), feedbackFormatVo.getName()),
				new DBParam("feedback_type".toUpperCase(), feedbackFormatVo.getFeedbackType()),
				new DBParam("sequence".toUpperCase(), feedbackFormatVo.getSequence()),
				new DBParam("message".toUpperCase(), feedbackFormatVo.getMessage()),
				new DBParam("default_format".toUpperCase(), feedbackFormatVo.getDefaultFormat()));
		// Audit fields are filled after the insert; the clean-up below runs only when the flag is
		// exactly TRUE, so a null or FALSE flag leaves other formats alone.
		AOUtils.setAuditInfoOnCreate(entity, authContext);

		// If created feedback format is marked as default - then mark all other feedback format for that feedback type as default as false. 
		if(Boolean.TRUE.equals(feedbackFormatVo.getDefaultFormat())) {
			setUniqueDefault(entity.getId(), entity.getFeedbackType());
		}

		return FeedbackFormatConverter.feedbackFormatEntityTofeedbackFormatVo(entity);
	}

	public FeedbackFormat update(Long companyId, FeedbackFormatVo feedbackFormatVo) {
		FeedbackFormatEntity entity = ao.get(FeedbackFormatEntity.class, feedbackFormatVo.getId());
		// With no format for the given ID, nothing is written.
		if (entity != null) {
			// Only fields supplied in the value object are changed; the name must also be
			// non-blank, so an empty or whitespace name keeps the stored one.
			if (StringUtils.isNotBlank(feedbackFormatVo.getName()) && feedbackFormatVo.getName() != null) {
				entity.setName(feedbackFormatVo.getName());
			}
			if (feedbackFormatVo.getMessage() != null) {
				entity.setMessage(feedbackFormatVo.getMessage());
			}
			if(feedbackFormatVo.getFeedbackType() != null) {
				entity.setFeedbackType(feedbackFormatVo.getFeedbackType());
			}
			if(feedbackFormatVo.getDefaultFormat() != null) {
				entity.setDefaultFormat(feedbackFormatVo.getDefaultFormat());
			}
			
			if(feedbackFormatVo.getSequence()!= null) {
				entity.setSequence(feedbackFormatVo.getSequence());
			}
			
			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();

			// Runs after the save and uses the entity's type, which already reflects any type sent
			// in this update; moving a default format to type 3 clears the flag on the other
			// type-3 formats.
			if(Boolean.TRUE.equals(feedbackFormatVo.getDefaultFormat())) {
				setUniqueDefault(feedbackFormatVo.getId(), entity.getFeedbackType());
			}
		}
		return FeedbackFormatConverter.feedbackFormatEntityTofeedbackFormatVo(entity);
	}

	/**
	 * Finds formats of the given type flagged default, excluding the given ID, and saves each with
	 * the flag set to FALSE. If formats 4 and 9 of type 2 are default and format 12 of type 2
	 * becomes default, 4 and 9 are cleared. When none match, nothing is saved.
	 */
	private void setUniqueDefault(Long id, int type) {
		Query query = Query.select().where("default_format".toUpperCase() + " = ? AND " + 
				"feedback_type".toUpperCase() + " = ? AND " + 
				"id".toUpperCase() + " != ?", Boolean.TRUE, type, id);
		FeedbackFormatEntity[] entities = ao.find(FeedbackFormatEntity.class, query);

		if(entities.length > 0) {
			for(FeedbackFormatEntity entity : entities) {
				entity.setDefaultFormat(Boolean.FALSE);
				entity.save();
			}
		}
	}


	public Optional<FeedbackFormat> findById(Long companyId, Long id) {
		// Primary-key match; only the first result is converted, and no match gives an empty
		// Optional.
		Query query = Query.select().where("id".toUpperCase() + " = ? ", id);
		FeedbackFormatEntity[] entities = ao.find(FeedbackFormatEntity.class, query);
		FeedbackFormat format = null;
		if (entities.length > 0) {
			FeedbackFormatEntity entity = entities[0];
			format = FeedbackFormatConverter.feedbackFormatEntityTofeedbackFormatVo(entity);
		}
		return Optional.ofNullable(format);
	}
	
	@Override
	public Page<FeedbackFormat> findAllByType(Long companyId,Pageable pageable,Integer type) {
		// The total counts only formats of the requested type, and pageable sets offset, limit and order.
		Query query = Query.select().where("feedback_type".toUpperCase() + " = ? ", type);
		return getAllFeedback(query, pageable);
	}


	public void delete(Long companyId, Long id) {
		FeedbackFormatEntity entity = ao.get(FeedbackFormatEntity.class, id);
		ao.delete(entity);
	}
	
	public boolean checkDuplicateByName(Long companyId, Long id, String name, Integer type) {
		// Trims and lowercases the name and turns null into an empty string, so "  Weekly "
		// matches a stored "weekly".
		name = name != null ? name.trim().toLowerCase() : "";

		String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
		// Compares against the lowercased stored name, excludes the format being edited and limits
		// the check to one feedback type; a null ID is sent as 0, as for a format not yet created.
		Query q = Query.select()
				.where("LOWER(" + nameColumn + ") = ? AND " + 
				"id".toUpperCase() + " != ? AND " +
				"feedback_type".toUpperCase() + " = ?", 
				name.toLowerCase(),
				id != null ?id.longValue() : 0L, 
				type );
		// Any row matching the same condition means the name is already taken.
		int total = ao.count(FeedbackFormatEntity.class, q);
		return total > 0;
	}
	
	@Override
	public FeedbackFormat updateFormatSequence(Long companyId, Long id, int seqNumber) {
		// Changes only the sequence, then stamps audit data and saves; an unknown ID writes
		// nothing.
		FeedbackFormatEntity entity = ao.get(FeedbackFormatEntity.class, id);
		if (entity != null) {
			entity.setSequence(seqNumber);
			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
		}
		return FeedbackFormatConverter.feedbackFormatEntityTofeedbackFormatVo(entity);
	}
	
}
