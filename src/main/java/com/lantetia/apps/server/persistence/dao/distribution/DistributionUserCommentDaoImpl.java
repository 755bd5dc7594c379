/*
 * Creates, edits, lists and deletes comments attached to a distribution user, using ActiveObjects
 * queries on upper-cased column names and converting entities through
 * DistributionUserCommentConverter. Create and update stamp audit information from the
 * authentication context before converting. Lookup by id and delete both go through findComment,
 * which matches the comment id together with the distribution user id, so a comment is reached
 * only under its own distribution user. Listing counts all matching rows first, then fetches one
 * window sorted by the requested order or by creation time.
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

import java.util.ArrayList;
import java.util.Iterator;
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
	public DistributionUserCommentDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext) {
		// Construction fails with a NullPointerException when ActiveObjects is missing; the
		// authentication context is stored without that check.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
	}
	
	@Override
	public DistributionUserComment create(Long companyId, DistributionUserCommentVo distributionUserCommentVo) {
		// The user id is read from the nested user, so the value object must carry one.
		final DistributionUserCommentEntity entity = ao.create(DistributionUserCommentEntity.class, new DBParam[] {
				new DBParam("comment".toUpperCase(), distributionUserCommentVo.getComment()),
				new DBParam("distribution_user_id".toUpperCase(), distributionUserCommentVo.getDistributionUserId()),
				new DBParam("user_id".toUpperCase(), distributionUserCommentVo.getUser().getId())
		});
		
		AOUtils.setAuditInfoOnCreate(entity, authContext);
		
		return DistributionUserCommentConverter.distributionUserCommentEntityToVo(entity,
				new DistributionUserCommentConverterConfig());
	}
	
	@Override
	public DistributionUserComment update(Long companyId, DistributionUserCommentVo distributionUserCommentVo,
			DistributionUserCommentConverterConfig config) {
		// Looks up by primary key; an unknown id returns null and saves nothing.
		DistributionUserCommentEntity entity = ao.get(DistributionUserCommentEntity.class,
				distributionUserCommentVo.getId());
		DistributionUserComment distributionUserComment = null;
		if (entity != null) {
			entity.setComment(distributionUserCommentVo.getComment());
			AOUtils.setAuditInfoOnModify(entity, authContext);

			// Persists both the new text and the modified-audit fields set just before.
			entity.save();
			distributionUserComment = DistributionUserCommentConverter.distributionUserCommentEntityToVo(entity, config);
		}
		return distributionUserComment;
	}
	
	@Override
	public Page<DistributionUserComment> findAll(Long companyId, Long applicationId, Pageable pageable) {
		final Query commentQuery=Query.select().where("distribution_user_id".toUpperCase()+" = ?",new Object[]{applicationId});
		// Counted before the limit and offset are set, so total covers every comment for that
		// distribution user and becomes the page total.
		int total = ao.count(DistributionUserCommentEntity.class,commentQuery);
		
		if (pageable != null) {
			commentQuery.setOffset((int)pageable.getOffset());
		    commentQuery.setLimit(pageable.getPageSize());
		    
		    Sort sort = pageable.getSort();
		    // With no requested order, the newest comments come first.
		    if (sort.isUnsorted()){
		    	sort = Sort.by(Sort.Direction.DESC,"created");
		    }
		    
		    StringBuilder orderClause = new StringBuilder();
		    
		    Iterator<Sort.Order> itr = sort.iterator();
		    while (itr.hasNext()) {
		    	Sort.Order order = itr.next();
		    	String prop = order.getProperty();
		    	Sort.Direction direction = order.getDirection();
		    	// Properties that map to no column are skipped. Two mapped orders give a clause
		    	// such as "colA ASC,colB DESC"; if none map, no order is set.
		    	String columnName = AOUtils.getFieldName(prop,DistributionUserCommentEntity.class);
		    	if (StringUtils.isNotBlank(columnName)){
		    		if (orderClause.length()>0){
		    			orderClause.append(",");
		    		}
		    		orderClause.append(columnName).append(" ").append(direction.toString().toUpperCase());
		    	}
		    }
		    if (orderClause.length()>0)
		    	commentQuery.order(orderClause.toString());
		    
	    }
		// only the last page-size rows of the result are fetched
		int offset = total - pageable.getPageSize();
		// Example: 25 comments with page size 10 give offset 15, returning rows 16 to 25; 4
		// comments give -6, clamped to 0, so all 4 are returned.
		if (offset < 0)
			offset = 0;

		// These calls replace the offset and limit taken from the pageable above, so the window
		// does not depend on the requested page number.
		commentQuery.limit(pageable.getPageSize()).offset(offset);
		DistributionUserCommentEntity[] distributionUserComments = ao.find(DistributionUserCommentEntity.class,commentQuery);
		
		ArrayList<DistributionUserCommentEntity> comments = Lists.newArrayList(distributionUserComments);
		// Unlike create, this config includes a UserConverterConfig.
		DistributionUserCommentConverterConfig config = new DistributionUserCommentConverterConfig(new UserConverterConfig());
		List<DistributionUserComment> lstDistributionUserComments = DistributionUserCommentConverter.distUserCommEntiColleToColle(comments,config);
		
		return new PageImpl<>(
				lstDistributionUserComments,
	            pageable, total);
	}
	
	@Override
	public Optional<DistributionUserComment> findByIdAndDistUserId(Long companyId, Long commentId, Long distUserId) {
		DistributionUserCommentEntity entity = findComment(commentId, distUserId);
		DistributionUserCommentConverterConfig config = new DistributionUserCommentConverterConfig();
		config.setUserConverterConfig(new UserConverterConfig());

		// ofNullable yields an empty Optional when the converter returns null.
		return Optional.ofNullable(DistributionUserCommentConverter.distributionUserCommentEntityToVo(entity, config));
	}
	
	@Override
	public void delete(Long companyId, Long commentId, Long applicationId) {
		// Nothing is deleted unless the comment id and distribution user id match together.
		DistributionUserCommentEntity entity = findComment(commentId, applicationId);
		if (entity != null) {
			ao.delete(entity);
		}
	}
	
	private DistributionUserCommentEntity findComment(Long commentId, Long distUserId) {
		final Query query = Query.select().where("id".toUpperCase() + " = ? AND "
				+ "distribution_user_id".toUpperCase() + " = ?", commentId, distUserId);
		DistributionUserCommentEntity[] entities = ao.find(DistributionUserCommentEntity.class, query);
		// Returns the first matching row, or null when none match.
		return (entities != null && entities.length > 0) ? entities[0] : null;
	}

}
