/*
 * Stores and queries the rows that link a distribution to each user it targets, plus their
 * objective weightings, comments and activity history, through ActiveObjects. Simple lookups and
 * writes go through ao.find, ao.get, ao.create and ao.delete. The listing, access and report
 * queries run inside a SAL transactional executor and build SQL with JdbcQuery on that executor's
 * JDBC connection. Those builders append WHERE text to a shared StringBuilder and bind values to a
 * parallel params list in the same order as their "?" marks. Correlated sub-selects are rendered
 * separately, stored under marker tokens and spliced into the finished SQL before the statement is
 * prepared. Paged listings run a count first and fetch the page only when that count is above
 * zero.
 */
package com.lantetia.apps.server.persistence.dao.distribution;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserObjectivesConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.FormTemplateConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.DistributionStatusEnum;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.FormTemplateType;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.enums.WorkFlowEnum;
import com.lantetia.apps.persistence.dao.distribution.DistributionUserDao;
import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserObjectives;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.server.converter.DistributionConverter;
import com.lantetia.apps.server.converter.DistributionUserConverter;
import com.lantetia.apps.server.converter.DistributionUserObjectivesConverter;
import com.lantetia.apps.server.converter.FormConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.AllFormsBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.DistributionUserBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.FormBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.FormTransformUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.activity.ActivityEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserCommentEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserObjectivesEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.server.persistence.entity.form.FormTemplateEntity;
import com.lantetia.apps.server.persistence.entity.gadgets.TodoExcludedItemEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseShareEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntryEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.ReportStatsVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring component behind DistributionUserDao; every method that takes a companyId receives it
 * without reading it, so rows are selected only by the ids and filters passed in.
 */
@Component
public class DistributionUserDaoImpl implements DistributionUserDao<DistributionUser> {
	
	/**
	 * JDBC-based methods catch their exceptions and log them here instead of rethrowing, so
	 * callers get empty or partial results on failure.
	 */
	private Logger logger = LoggerFactory.getLogger(DistributionUserDaoImpl.class);
	
	/**
	 * Handles every ActiveObjects read and write, and is also handed to each JdbcQuery so SQL can
	 * be generated for the entity tables.
	 */
	private final ActiveObjects ao;
	/**
	 * Used only to stamp audit information after a distribution user row is saved.
	 */
	private final AuthenticationContext authContext;
	/**
	 * Source of the executors whose Connection the hand-built SQL queries run on.
	 */
	private final TransactionalExecutorFactory transactionalExecutorFactory;
	
	/**
	 * Marker tokens are written into WHERE text where a sub-select belongs. Each sub-select's SQL
	 * is built separately, stored in a map under its marker, and swapped into the generated
	 * statement before it is prepared. Its bind values go into the outer params list at the moment
	 * the marker is written, so after replacement the "?" marks and the values still line up.
	 */
	private static final String RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER = "$RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER$";
	private static final String REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER = "$REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER$";
	private static final String REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER = "$REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER$";
	private static final String DIST_USERS_SUBQUERY_PLACEHOLDER = "$DIST_USERS_SUBQUERY_PLACEHOLDER$";
	private static final String TODO_SUBQUERY_PLACEHOLDER = "$TODO_SUBQUERY_PLACEHOLDER$";
	/**
	 * Used only by findAll, for the NOT EXISTS sub-select built in buildConfidentialResopnseList.
	 */
	private static final String CONFIDENTIAL_REVIEW_PLACEHOLDER = "$CONFIDENTIAL_REVIEW_PLACEHOLDER$";

	@Inject
	public DistributionUserDaoImpl(@ComponentImport ActiveObjects ao,
			AuthenticationContext authenticationContext,
			@ComponentImport TransactionalExecutorFactory transactionalExecutorFactory) {
		// Only ActiveObjects is null-checked: a null ao fails here with NullPointerException,
		// while the auth context and executor factory are stored as given.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
		this.transactionalExecutorFactory = transactionalExecutorFactory;
	}

	@Override
	public Page<DistributionUser> findAll(Long companyId, Pageable pageable,
			DistributionUserFilter filter, DistributionUserConverterConfig distUserConverterConfig) throws ParseException {

		// createExecutor(true, false) asks for a read-only executor that does not require a new
		// transaction; every statement below uses the Connection the lambda receives.
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
		Page<DistributionUser> results = executor.execute((Connection connection) -> {
									
			// The page query selects exactly the columns DistributionUserBuilder.build reads back
			// from each result row.
			String fieldsStr=StringUtils.join(DistributionUserBuilder.FIELDS,",");			
			List<DistributionUser> distUserVos=new ArrayList<DistributionUser>();

			// Stays 0 when the count statement fails or matches nothing, and the page is then
			// returned empty.
			int total = 0;
			
			try {
				JdbcQuery distUsersQuery=new JdbcQuery(connection, ao, fieldsStr, false);
				distUsersQuery.from(DistributionUserEntity.class);
				
				StringBuilder whereClause=new StringBuilder();
				List<Object> params=new ArrayList<Object>();
				
				// Filter ids arrive as strings and are parsed with Long::parseLong; a null list
				// becomes empty, so appendUserWhereClause adds nothing for it.
				List<Long> reviewerIds=filter.getReviewers() == null ? new ArrayList<Long>() : CommonUtils.transform(filter.getReviewers(),Long::parseLong);
				List<Long> teamMemberIds=filter.getTeamMembers() == null ? new ArrayList<Long>() : CommonUtils.transform(filter.getTeamMembers(),Long::parseLong);
				List<Long> assignToIds=filter.getAssignTo() == null ? new ArrayList<Long>() : CommonUtils.transform(filter.getAssignTo(),Long::parseLong); 
				
				// The helpers add AND only when the clause already has text, so any subset of
				// these filters may be present, including none.
				appendUserWhereClause(reviewerIds, params, whereClause, "reviewer_id");
				appendUserWhereClause(teamMemberIds, params, whereClause, "user_id");
				appendUserWhereClause(assignToIds, params, whereClause, "assigned_to_id");
				appendStatusAndIdClause(whereClause, params, filter);			
				
				// Must run after every other condition is written, because it appends its three
				// bind values to params last, matching the NOT EXISTS marker that closes the
				// clause. Example: reviewers ["3","4"] and status [1] give "REVIEWER_ID IN ( ?, ?
				// ) AND STATUS IN ( ? ) AND NOT EXISTS (marker)" with params [3, 4, 1, logged-in
				// id, confidential template type id, workflow key].
				String confResponseListSubsql = buildConfidentialResopnseList(connection, params, filter);
				// With no filter values at all, the NOT EXISTS condition becomes the whole WHERE
				// clause.
				if(whereClause.length()>0) {
					whereClause.append(" AND ");
				}
				whereClause.append("NOT EXISTS (")
				.append(CONFIDENTIAL_REVIEW_PLACEHOLDER).append(")");

				StringBuilder orderClause=new StringBuilder();
				// Fixed order, newest id first; the pageable's own sort is not consulted.
				orderClause.append("id".toUpperCase()).append(" ").append(Sort.Direction.DESC);
			
				distUsersQuery.where(whereClause.toString(), params.toArray());
				// The count SQL is taken after where() but before order, limit and offset are set,
				// so it counts every matching row, not just this page.
				String countSql=distUsersQuery.getSql(DistributionUserEntity.class,true);
				
				distUsersQuery.order(orderClause.toString());
				// The pageable's long offset is narrowed to int for the query.
				distUsersQuery.limit(pageable.getPageSize()).offset((int)pageable.getOffset());
				
				String sql = distUsersQuery.getSql(DistributionUserEntity.class);
				
				// Both the page SQL and the count SQL carry the marker and need the sub-select
				// text substituted before they are prepared.
				sql = CommonUtils.replaceIfExists(sql, CONFIDENTIAL_REVIEW_PLACEHOLDER, confResponseListSubsql);
				countSql = CommonUtils.replaceIfExists(countSql, CONFIDENTIAL_REVIEW_PLACEHOLDER, confResponseListSubsql);
								
				// The count statement binds the same params as the page statement; the page is
				// read only when the count is positive, which saves a query on empty results.
				try(PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					distUsersQuery.setParameters(stmtCount);
					try(ResultSet rsCount = stmtCount.executeQuery()) {
						total=rsCount.next() ? rsCount.getInt(1) : 0;
					}	
					if(total > 0) {
						readDistributions(connection, distUsersQuery, sql, distUserVos);
					}
					}	
				} catch (Exception e) {
					// After a failure the page is still built, from whatever rows and total had
					// been gathered before it.
					logger.error("Exception in findAll method", e);
				}
			
				return new PageImpl<DistributionUser>(distUserVos,pageable,total);
			});
		// Related data is loaded after the executor returns, on the finished page, outside the
		// connection lambda.
		DistributionUserBuilder.setRelatedData(ao, results, distUserConverterConfig);
		return results;
	}

	/**
	 * Builds the subquery matching confidential review forms of the logged in user.
	 * @param connection
	 * @param params
	 * @param filter
	 * @return
	 * @throws SQLException
	 */
	private String buildConfidentialResopnseList(Connection connection, List<Object> params, DistributionUserFilter filter)
			throws SQLException {
		
		// Selects f.ID from forms joined to their template (ft) and workflow (wf). Because f.ID is
		// tied to the outer row's FORM_ID, the sub-select is correlated: NOT EXISTS drops each
		// outer row whose form matches it.
		JdbcQuery subquery = new JdbcQuery(connection, ao, "f."+"id".toUpperCase(),false);
		subquery.from(FormEntity.class).alias(FormEntity.class, "f");
		subquery.join(FormTemplateEntity.class, "f."+"form_template_id".toUpperCase()+" = ft."+"id".toUpperCase());
		subquery.join(WorkflowEntity.class, "f."+"workflow_id".toUpperCase()+" = wf."+"id".toUpperCase());
		subquery.alias(FormTemplateEntity.class, "ft");
		subquery.alias(WorkflowEntity.class, "wf");
		
		StringBuilder whereClause=new StringBuilder();
		List<Object> subParams=new ArrayList<Object>();
		
		// Matching needs USER_ID equal to the logged-in user, a CONFIDENTIAL_REVIEW template type,
		// and a workflow name other than the ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM key; forms on that
		// workflow are therefore not excluded.
		whereClause.append("user_id".toUpperCase()).append(" = ?");
		// filter.getLoggedIn() must be non-null, otherwise building the sub-select fails and
		// findAll logs the error and returns an empty page.
		subParams.add(filter.getLoggedIn().getId());
		
		whereClause.append(" AND ");
		// processId renders the outer query's FORM_ID column, giving the correlation between the
		// form and the distribution user row.
		whereClause.append("f.").append("id".toUpperCase()).append(" = ").append(subquery.processId("form_id".toUpperCase()));
		
		
		whereClause.append(" AND ");
		whereClause.append("ft.").append("template_type".toUpperCase()).append(" = ?");
		subParams.add(FormTemplateType.CONFIDENTIAL_REVIEW.getId());
		
		whereClause.append(" AND ").append("wf.").append("name".toUpperCase()).append(" != ?");
		subParams.add(WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getKey());
		
		subquery.where(whereClause.toString(), subParams.toArray());
		
		// The sub-select's three values are copied into the caller's params here, so the caller
		// must write the marker after every other "?" in its clause.
		String subSql = subquery.getSql(FormEntity.class, false);
		params.addAll(subParams);
		return subSql;
	}

	/**
	 * @param connection
	 * @param distUsersQuery
	 * @param sql
	 * @param distUserVos
	 * @throws SQLException
	 */
	private void readDistributions(Connection connection, JdbcQuery distUsersQuery, String sql,
			List<DistributionUser> distUserVos) throws SQLException {
		// Binds the query's parameters to the page statement and builds one DistributionUser per
		// result row, appending them to the caller's list in SQL order.
		try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			distUsersQuery.setParameters(stmt);
			distUsersQuery.setQueryStatementProperties(stmt);
			try(ResultSet rs = stmt.executeQuery()) {
				distUsersQuery.setQueryResultSetProperties(rs);
				while(rs.next()) {
					DistributionUser distributionUserVo=DistributionUserBuilder.build(rs);
					distUserVos.add(distributionUserVo);
				}
			}
		}
	}

	/**
	 * @param whereClause
	 * @param params
	 * @param filter
	 */
	private void appendStatusAndIdClause(StringBuilder whereClause, List<Object> params, DistributionUserFilter filter) {
		// Each condition is added only when present. A distribution id of null or 0 means no
		// distribution filter. Example: statuses [2, 5] and dId 9 on an empty clause give "STATUS
		// IN ( ?, ? ) AND DISTRIBUTION_ID = ? " with params [2, 5, 9].
		if(!CollectionUtils.isEmpty(filter.getStatusIds())) {
			if(whereClause.length()>0) {
				whereClause.append(" AND ");
			}
			whereClause.append("status".toUpperCase()).append(" IN ( ");
			// Functions.constant("?") turns each status into one "?" mark, so the marks always
			// match the number of values added next.
			String csvPlaceHolder=String.join(", ",Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(") ");
			params.addAll(filter.getStatusIds());
		}
		if(filter.getdId()!=null && filter.getdId().intValue()!=0) {
			if(whereClause.length()>0) {
				whereClause.append(" AND ");
			}
			whereClause.append("distribution_id".toUpperCase()).append(" = ? ");
			params.add(filter.getdId());
		}
	}

	/**
	 * @param ids
	 * @param params
	 * @param whereClause
	 * @param columnName
	 */
	private void appendUserWhereClause(List<Long> ids, List<Object> params,
			StringBuilder whereClause, String columnName) {
		// Adds "COLUMN IN ( ?, ... )" with one mark per id and the ids as bind values; a null or
		// empty list adds nothing. Example: ids [7, 8] with "user_id" append "USER_ID IN ( ?, ? )
		// " and params [7, 8].
		if(!CollectionUtils.isEmpty(ids)) {
			// AND is prefixed only when text already exists, so the helper works first or later in
			// the chain.
			if(whereClause.length()>0) {
				whereClause.append(" AND ");
			}
			whereClause.append(columnName.toUpperCase()).append(" IN ( ");
			String csvPlaceHolder=String.join(", ",Iterables.transform(ids, Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(") ");
			params.addAll(ids);
		}
	}
	
	/**
	 * @deprecated
	 * instead use findByDistributionId(Long companyId,Long distId,DistributionUserConverterConfig)
	 */
	@Override
	@Deprecated
	public List<DistributionUser> findByDistributionId(Long companyId, Long distId) {
		// Returns the same non-deleted rows as the config variant, converted with
		// FormTransformUtils instead of a converter config.
		Query q = getDistributionQuery(distId);
	    DistributionUserEntity [] entities = ao.find(DistributionUserEntity.class, q);
	    ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
	    return FormTransformUtils.toDistributionUserColl(list);
			
	}

	/**
	 * Shared by both findByDistributionId variants and getUsersCountForDistribution, so the lists
	 * and the count select the same rows: DISTRIBUTION_ID equal to distId and IS_DELETED false.
	 */
	private Query getDistributionQuery(Long distId) {
		return Query.select()
	    .where(new StringBuilder("distribution_id".toUpperCase()).append(" = ? ")
	    		.append(" AND ")
	    		.append("is_deleted".toUpperCase()).append(" = ? ").toString(), distId,Boolean.FALSE);
	}

	@Override
	public List<DistributionUser> findByDistributionId(Long companyId, Long distId, DistributionUserConverterConfig distUserConverterConfig) {
		Query q = getDistributionQuery(distId);
	    DistributionUserEntity [] entities = ao.find(DistributionUserEntity.class, q);
	    ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
	    return DistributionUserConverter.toDistributionUserColl(list,distUserConverterConfig);
			
	}


	@Override
	public Long getUsersCountForDistribution(Long companyId, Long distId) {
		Query q = getDistributionQuery(distId);
		// ao.count returns an Integer, which is widened to Long for the interface.
		Integer count = ao.count(DistributionUserEntity.class, q);
		return count.longValue();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<DistributionUser> createUpdateDistributionUsers(Long companyId, DistributionVo distributionVo, Distribution distribution) {
		// For an existing distribution (id > 0) whose form uses the 360-degree template, every row
		// of that distribution is deleted outright before the incoming users are saved, so the
		// saved set replaces the old one. The check dereferences getFormTemplate() whenever a form
		// is present.
		if (distributionVo.getId() != null && distributionVo.getId() > 0 && distributionVo.getForm() != null && distributionVo.getForm().getFormTemplate().getTemplateType().equals(FormTemplateType.REVIEW_360_DEGREE.getId())) {
			Query q = Query.select().where("distribution_id".toUpperCase()+" = ? " , distributionVo.getId());
			DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
			for (DistributionUserEntity distributionUserEntity : entities) {
				ao.delete(distributionUserEntity);
			}
		}
		// Collects the saved entities in input order; they are used both for the deletion step and
		// for the returned list.
		List<DistributionUserEntity> distUsers = new ArrayList<>();
		for(DistributionUser distributionUser:distributionVo.getDistributionUsers()) {
			saveOrUpdateDistributionUser(distributionUser, distribution,distributionVo,distUsers);
		}
		// Must run after the save loop, because it keeps exactly the ids of rows saved or created
		// there.
		removeDeletedEntriesFromNon360Forms(distributionVo,distUsers);
		// Converted with a default config, so only what that config turns on is filled in.
		return DistributionUserConverter.toDistributionUserColl(distUsers,new DistributionUserConverterConfig());
	}

	/**
	 * @param distributionUser
	 * @param distribution
	 * @param distributionVo
	 * @param distUsers
	 */
	private void saveOrUpdateDistributionUser(DistributionUser distributionUser, Distribution distribution,
			DistributionVo distributionVo, List<DistributionUserEntity> distUsers) {
		DistributionUserEntity distUserEntity=null;
		// A positive id loads the existing row. A missing id, a non-positive id, or an id ao.get
		// cannot find leads to a new row.
		if(distributionUser.getId()!=null && distributionUser.getId() > 0) {
			distUserEntity = ao.get(DistributionUserEntity.class, distributionUser.getId());
		}
		if(distUserEntity == null ) {
			// New rows are created already linked to the distribution and form and carry the OPEN
			// status.
			distUserEntity = ao.create(DistributionUserEntity.class,
					new DBParam("distribution_id".toUpperCase(), distribution.getId()),
					new DBParam("form_id".toUpperCase(), distribution.getForm().getId()),
					new DBParam("status".toUpperCase(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus())
                    );
		}
		// Setting a reviewer also makes that user the assignee; a null reviewer leaves both
		// unchanged.
		if(distributionUser.getReviewer() != null ){
			UserEntity reviewer = ao.get(UserEntity.class, distributionUser.getReviewer().getId());
			distUserEntity.setAssignedToUser(reviewer);
			distUserEntity.setReviewer(reviewer);
		}
		if(distributionUser.getHrUser() != null ) {
			UserEntity hrUser = ao.get(UserEntity.class, distributionUser.getHrUser().getId());
			distUserEntity.setHrUser(hrUser);
		}
		if(distributionUser.getUser() != null ){
			UserEntity user = ao.get(UserEntity.class, distributionUser.getUser().getId());
			distUserEntity.setUser(user);
		}
		
		// Only confidential-review templates turn off sharing with the subject user; any other
		// template turns it on.
		boolean shareWithAboutUser = true;
		// distributionVo.getForm() and its template must be non-null here, unlike the guarded
		// check in createUpdateDistributionUsers.
		if(distributionVo.getForm().getFormTemplate().getTemplateType().equals(FormTemplateType.CONFIDENTIAL_REVIEW.getId())) {
			shareWithAboutUser = false;
		}
		
		FormEntity form = ao.get(FormEntity.class, distributionVo.getForm().getId());
		// When the form id finds no row, the form reference already on the entity is kept.
		if(form!=null) {
			distUserEntity.setForm(form);
		}
		if(distribution.getId()!=null) {
			DistributionEntity distributionEntity = ao.get(DistributionEntity.class, distribution.getId());
	    	distUserEntity.setDistribution(distributionEntity);
		}
		// Without an end date, OPEN_TILL keeps its previous value, which is null for a new row.
		if(distribution.getEndDate()!=null) {
			distUserEntity.setOpenTill(distribution.getEndDate());
		}
		// The sharing flag is written on every save. The OPEN status is set only when a row is
		// created, so an existing row keeps its status.
		distUserEntity.setSharedWithAbout(shareWithAboutUser);
		distUserEntity.setResponderType(distributionUser.getResponderType());
		distUserEntity.save();
		// The create-audit helper runs after save() for new and updated rows alike.
		AOUtils.setAuditInfoOnCreate(distUserEntity,authContext);
		distUsers.add(distUserEntity);
	}

	/**
	 * @param distributionVo
	 * @param distUsers
	 */
	private void removeDeletedEntriesFromNon360Forms(DistributionVo distributionVo,
			List<DistributionUserEntity> distUsers) {
		// Hard-deletes rows of an existing, non-360 distribution that are not among the just-saved
		// entities. With no saved entities the NOT IN part is left out and every row of the
		// distribution is deleted. Example: distribution 12 with saved ids [40, 41] gives
		// "DISTRIBUTION_ID = ? AND ID NOT IN ( ?, ?)" and params [12, 40, 41].
		List<Long> distUserIds = distUsers.stream().map(DistributionUserEntity::getId).collect(Collectors.toList());
		if (distributionVo.getId() != null && distributionVo.getId() > 0 && distributionVo.getForm() != null && !distributionVo.getForm().getFormTemplate().getTemplateType().equals(FormTemplateType.REVIEW_360_DEGREE.getId())) {
			StringBuilder qStr = new StringBuilder();
			List<Object> params = new ArrayList<Object>();
			qStr.append("distribution_id".toUpperCase()).append(" = ? ");
			params .add(distributionVo.getId());
			if(!distUserIds.isEmpty()) {
				qStr.append(" AND ");
				qStr.append("id".toUpperCase()).append(" NOT IN ( ").append(String.join(", ",Iterables.transform(distUserIds,Functions.constant("?")))).append(")");
				params.addAll(distUserIds);
			}
			Query q = Query.select().where(qStr.toString(), params.toArray());
			DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
			for (DistributionUserEntity distributionUserEntity : entities) {
				ao.delete(distributionUserEntity);
			}
		}
	}

	/**
	 * @deprecated
	 * instead use findById(Long companyId, Long id, DistributionUserConverterConfig)
	 */
	@Override
	@Deprecated
	public DistributionUser findById(Long companyId, Long id) {
		// Converts the row, then reloads each related user by id and replaces it with the short
		// user form, so the result carries fuller user data than the plain conversion gives.
		DistributionUserEntity distUserEntity = ao.get(DistributionUserEntity.class, id);
		DistributionUser distUser = FormTransformUtils.toDistributionUserImpl(distUserEntity);
		// The null check guards the case where the conversion gives no value, so the lookups below
		// run only for a converted row with a positive id.
		if (distUser != null && distUser.getId() > 0) {
			if (distUser.getAssignedToUser() != null) {
				UserEntity entity = ao.get(UserEntity.class, distUser.getAssignedToUser().getId());
				distUser.setAssignedToUser(TransformUtils.toUserFromEntityShort(entity));
			}
			
			if (distUser.getReviewer() !=  null) {
				UserEntity entity = ao.get(UserEntity.class, distUser.getReviewer().getId());
				distUser.setReviewer(TransformUtils.toUserFromEntityShort(entity));
			}
			
			if (distUser.getUser() != null) {
				UserEntity entity = ao.get(UserEntity.class, distUser.getUser().getId());
				distUser.setUser(TransformUtils.toUserFromEntityShort(entity));
			}
			
			if (distUser.getHrUser() != null) {
				UserEntity entity = ao.get(UserEntity.class, distUser.getHrUser().getId());
				distUser.setHrUser(TransformUtils.toUserFromEntityShort(entity));
			}
			// The workflow entry id comes from the entity rather than from the converted value.
			if (distUserEntity.getWorkflowEntry() != null) {
				distUser.setWorkflowEntryId(distUserEntity.getWorkflowEntry().getId());
			}
		}
		return distUser;
	}
	
	@Override
	public DistributionUser findById(Long companyId, Long id, DistributionUserConverterConfig distUserConverterConfig) {
		DistributionUserEntity distUserEntity = ao.get(DistributionUserEntity.class, id);
		// What comes back for a missing id depends on DistributionUserConverter, since ao.get's
		// result is passed through unchecked.
		return DistributionUserConverter.distUserEntityToDistUserVO(distUserEntity,distUserConverterConfig);
	}

	@Override
	public void updateDistributionUser(Long companyId, DistributionUser distUser) {
		// When the row is missing the call does nothing and reports nothing.
		DistributionUserEntity distUserEntity = ao.get(DistributionUserEntity.class, distUser.getId());
		if (distUserEntity != null) {
			// The about-user status, reviewer status, closed flag and status are always
			// overwritten, null included. Related users and the workflow entry change only when
			// the incoming value is non-null. OPEN_TILL changes only when a new date is given.
			distUserEntity.setAboutUserStatus(distUser.getAboutUserStatus());
			if (distUser.getAssignedToUser() != null) {
				UserEntity assignToUser = ao.get(UserEntity.class, distUser.getAssignedToUser().getId());
				distUserEntity.setAssignedToUser(assignToUser);
			}
			if (distUser.getUser() != null) {
				UserEntity user = ao.get(UserEntity.class, distUser.getUser().getId());
				distUserEntity.setUser(user);
			}
			// Unlike saveOrUpdateDistributionUser, setting the reviewer here leaves the assignee
			// unchanged.
			if (distUser.getReviewer() != null) {
				UserEntity reviewer = ao.get(UserEntity.class, distUser.getReviewer().getId());
				distUserEntity.setReviewer(reviewer);
			}
			if (distUser.getHrUser() != null) {
				UserEntity hrUser = ao.get(UserEntity.class, distUser.getHrUser().getId());
				distUserEntity.setHrUser(hrUser);
			}
			if (distUser.getWorkflowEntryId() != null) {
				WorkflowEntryEntity workflowEntry = ao.get(WorkflowEntryEntity.class, distUser.getWorkflowEntryId());
				distUserEntity.setWorkflowEntry(workflowEntry);
			}
			distUserEntity.setReviewerStatus(distUser.getReviewerStatus());
			distUserEntity.setClosed(distUser.isClosed());
			distUserEntity.setStatus(distUser.getStatus());
			if(distUser.getOpenTill()!=null) {
				distUserEntity.setOpenTill(distUser.getOpenTill());
			}
			distUserEntity.save();
			// Audit info is stamped after the save, using the current authentication context.
			AOUtils.setAuditInfoOnModify(distUserEntity,authContext);
		}
	}

	@Override
	public List<DistributionUser> findByUser(Long companyId, Long distId, Long userId, DistributionUserConverterConfig distUserConverterConfig) {
		// Returns the non-deleted rows where userId is the subject user within the given
		// distribution.
		Query q = Query.select()
				.where(new StringBuilder("user_id".toUpperCase()).append(" = ? ")
	    		.append(" AND ")
	    		.append("distribution_id".toUpperCase()).append(" = ? ")
	    		.append(" AND ")
	    		.append("is_deleted".toUpperCase()).append(" = ? ").toString(), userId, distId,Boolean.FALSE);
	    DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
	    ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
	    return DistributionUserConverter.toDistributionUserColl(list,distUserConverterConfig);
	}

	@Override
	public Page<Distribution> getFormListingContent(Long companyId, PageRequest pageable, DistributionUserFilter filter, DistributionConverterConfig distConverterConfig, boolean isTodoPage) {
		
		// Pages distributions in two passes: SQL finds the distribution ids for the page, then
		// ActiveObjects reloads those distributions and converts them.
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);

		return executor.execute((Connection connection) -> {
			
			String fieldsStr=StringUtils.join(AllFormsBuilder.FIELDS,",");			
			List<Distribution> distributions=new ArrayList<Distribution>();
			List<Long> distIds=new ArrayList<>();
			// Starts as DESC and is replaced by the direction chosen in setFormListingContentSort.
			String dirString = "DESC";
			int total=0;
			
			try {	

				dirString=setFormListingContentSort(pageable, dirString);
				
				JdbcQuery distQuery=new JdbcQuery(connection, ao, fieldsStr, false);
				// Joins distribution d to its user rows du, their form f, template ft and workflow
				// wf. This gives one row per distribution user, which the DISTINCT below
				// collapses.
				distQuery.from(DistributionEntity.class).alias(DistributionEntity.class, "d");
				StringBuilder joinOn=new StringBuilder();
				joinOn.append("du.").append("distribution_id".toUpperCase());
				joinOn.append(" = ");
				joinOn.append("d.").append("id".toUpperCase());
				distQuery.join(DistributionUserEntity.class, joinOn.toString()).alias(DistributionUserEntity.class, "du");
				joinOn=new StringBuilder();
				joinOn.append("f.").append("id".toUpperCase());
				joinOn.append(" = ");
				joinOn.append("du.").append("form_id".toUpperCase());
				distQuery.join(FormEntity.class, joinOn.toString()).alias(FormEntity.class, "f");
				joinOn=new StringBuilder();
				joinOn.append("ft.").append("id".toUpperCase());
				joinOn.append(" = ");
				joinOn.append("f.").append("form_template_id".toUpperCase());
				distQuery.join(FormTemplateEntity.class, joinOn.toString()).alias(FormTemplateEntity.class, "ft");
				joinOn=new StringBuilder();
				joinOn.append("wf.").append("id".toUpperCase());
				joinOn.append(" = ");
				joinOn.append("f.").append("workflow_id".toUpperCase());
				distQuery.join(WorkflowEntity.class, joinOn.toString()).alias(WorkflowEntity.class, "wf");
				
				StringBuilder whereClause=new StringBuilder();
				List<Object> params=new ArrayList<Object>();
				List<Long> distStatus=new ArrayList<Long>();
				// Draft distributions are always excluded.
				distStatus.add(DistributionStatusEnum.DISTRIBUTION_DRAFT.getStatus());
				whereClause.append("d.").append("status".toUpperCase()).append(" NOT IN ( ");
				String csvPlaceHolder=String.join(", ",Iterables.transform(distStatus, Functions.constant("?")));
				whereClause.append(csvPlaceHolder).append(") ");
				params.addAll(distStatus);
				
				whereClause.append(" AND ");
				// The clause ends with " AND ", so the filter-type builder called next must supply
				// the condition that completes it.
				whereClause.append("du.").append("workflow_entry_id".toUpperCase()).append(" > ? ").append(" AND ");
				params.add(0);// only distribution users that have a workflow entry
				
				Long userId=filter.getLoggedIn().getId();
				
				Map<String,String> subQueries = new HashedMap<String,String>();
				// ALL, OTHERS and PROFILE_TAB return their own marker maps. MY writes no markers
				// and leaves the empty map passed in.
				subQueries = getFormListingContentSubQueries(filter, connection,
						whereClause, params, userId, subQueries);
		
				StringBuilder orderClause=new StringBuilder();
				orderClause.append("d.").append("end_date".toUpperCase()).append(" ").append(dirString);
				orderClause.append(", ").append("d.").append("id".toUpperCase());
				
				distQuery.distinct();
				distQuery.where(whereClause.toString(), params.toArray());			
				// This "count" SQL is the full distinct select without order or limit;
				// getDistributionIds counts its rows one by one instead of reading a count column.
				String countSql=distQuery.getSql(DistributionEntity.class);
				
				distQuery.order(orderClause.toString());
				int offset = (int)pageable.getOffset();
				if(isTodoPage) {
					offset = filter.getStartAt();
				}
				distQuery.limit(pageable.getPageSize()).offset(offset);
				
				String sql = distQuery.getSql(DistributionEntity.class);
				
				// Both statements get the same substitutions, because both were generated from the
				// same WHERE text.
				sql = replaceDistUserSubQueries(sql, subQueries);
				countSql = replaceDistUserSubQueries(countSql, subQueries);
				
				total = getDistributionIds(connection, distIds, total, distQuery, countSql, sql);
					
			} catch (Exception e) {
				logger.error("Exception in findAll getFormListingContent method", e);
			}
			
			// Runs even after a failure; with no ids collected it adds nothing and the page is
			// empty.
			setDistributions(ao, distIds, dirString, distributions,distConverterConfig);

			 return new PageImpl<Distribution>(distributions,pageable,total);
			 
		});
	}
	
	/**
	 * @param pageable
	 * @param dirString
	 * @return
	 */
	private String setFormListingContentSort(PageRequest pageable, String dirString) {
		// Only the direction of the last order in the sort is kept; property names are ignored
		// because the listing always orders by END_DATE and then ID. An unsorted request falls
		// back to END_DATE descending, so the loop runs at least once. Example: a sort of name
		// ASC, created DESC yields "DESC".
		Sort sort = pageable.getSort();
		
		if(sort.isUnsorted()) {
			sort = Sort.by(Sort.Direction.DESC, "end_date");
		}
		Iterator<Sort.Order> orderIt=sort.iterator();		
		
		while(orderIt.hasNext()) {
			Sort.Order order=orderIt.next();	
			Sort.Direction dir=order.getDirection();
			dirString=dir.name();
		}
		return dirString;
	}

	/**
	 * @param filter
	 * @param connection
	 * @param whereClause
	 * @param params
	 * @param userId
	 * @param subQueries
	 * @return
	 * @throws SQLException
	 */
	private Map<String, String> getFormListingContentSubQueries(DistributionUserFilter filter,
			Connection connection, StringBuilder whereClause, List<Object> params, Long userId,
			Map<String, String> subQueries) throws SQLException {
		// The filter type is compared against four constants, each adding its own conditions. An
		// unmatched type appends nothing after the trailing AND left by the caller.
		if(DistributionUserVo.DISTRI_USER_FILTER_ALL.equals(filter.getFilterType())) {
			subQueries = allFormsQuery(whereClause, params, userId, connection);
		}
		if(DistributionUserVo.DISTRI_USER_FILTER_MY.equals(filter.getFilterType())) {
			myFormsMyInputQuery(whereClause, params, userId);
		}
		if(DistributionUserVo.DISTRI_USER_FILTER_OTHERS.equals(filter.getFilterType())) {
			subQueries = otherFormsQuery(whereClause, params, userId, connection);
		}
		if(DistributionUserVo.DISTRI_USER_PROFILE_TAB.equals(filter.getFilterType())) {
			subQueries = userProfileFormsQuery(whereClause, params, userId, connection,filter);
		}
		
		return subQueries;
	}

	/**
	 * @param connection
	 * @param distIds
	 * @param total
	 * @param distQuery
	 * @param countSql
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	private int getDistributionIds(Connection connection, List<Long> distIds, int total, JdbcQuery distQuery,
			String countSql, String sql) throws SQLException {
		// total starts from the caller's value, 0 at the only call, and grows by one per row of
		// countSql. It therefore holds the number of distinct rows across all pages.
		try(PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			distQuery.setParameters(stmtCount);
			try(ResultSet rsCount = stmtCount.executeQuery()) {
				distQuery.setQueryResultSetProperties(rsCount);
				while(rsCount.next()){
					total++;
				}
			}	
			// The page statement binds the same params. Each row goes through
			// AllFormsBuilder.buildDistribution only so its id can be read, and ids keep the SQL
			// order.
			if(total > 0) {
				try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					distQuery.setParameters(stmt);
					distQuery.setQueryStatementProperties(stmt);
					try(ResultSet rs = stmt.executeQuery()) {
						distQuery.setQueryResultSetProperties(rs);
						while(rs.next()) {
							Distribution distributionVo=AllFormsBuilder.buildDistribution(rs);
							distIds.add(distributionVo.getId());
						}
					}
				}
			}
		}
		return total;
	}

	/**
	 * @param ao
	 * @param distIds
	 * @param dirString
	 * @param distributions
	 * @param distConverterConfig 
	 */
	private void setDistributions(ActiveObjects ao, List<Long> distIds, String dirString,
			List<Distribution> distributions, DistributionConverterConfig distConverterConfig) {
		// ActiveObjects does not return rows in the order of the IN list, so the ORDER BY repeats
		// the page query's END_DATE direction and ID tiebreaker to reproduce the same order. An
		// empty id list skips the query.
		if(!CollectionUtils.isEmpty(distIds)) {
			StringBuilder whereClause=new StringBuilder();
			List<Object> params=new ArrayList<Object>();
			String idCommaList=String.join(", ",Iterables.transform(distIds, Functions.constant("?")));
			whereClause.append("id".toUpperCase()).append(" IN ( ").append(idCommaList).append(") ");
			params.addAll(distIds);
					
			StringBuilder orderClause=new StringBuilder();				
			orderClause.append("end_date".toUpperCase()).append(" ").append(dirString);
			orderClause.append(", ").append("id".toUpperCase());
			
			Query disQuery=Query.select().where(whereClause.toString(), params.toArray());
			disQuery.order(orderClause.toString());
					
			DistributionEntity dists[]= ao.find(DistributionEntity.class, disQuery);
			
			for(DistributionEntity distEnity: dists) {
				distributions.add(DistributionConverter.distributionEntityToDistributionVo(distEnity,distConverterConfig));  
			}
		}
	}

	/**
	 * Appends checks that the form and distribution are not deleted, then one OR group of the ways
	 * the user is tied to a row: reviewer, assignee, subject of a self-and-manager or survey form,
	 * subject or reviewer on a 360 form, holder of a share on one of the row's responses, or
	 * manager responder on another row of the same 360 distribution about the same subject.
	 * Returns the sub-select SQL for the two markers it writes.
	 */
	private Map<String, String> allFormsQuery(StringBuilder whereClause, List<Object> params, Long userId,
			Connection connection) throws SQLException {
		whereClause.append("f.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);
		whereClause.append(" AND ").append("d.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);
		// This parenthesis opens the OR group, which is closed by the "))" after the EXISTS marker
		// so the whole group is ANDed with the deletion checks.
		whereClause.append(" AND ").append("(").append("du.").append("reviewer_id".toUpperCase()).append(" = ? ");
		params.add(userId);
		whereClause.append(" OR ").append("du.").append("assigned_to_id".toUpperCase()).append(" = ? ");
		params.add(userId);
		List<String> formTemplateList = new ArrayList<>();
		formTemplateList.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());
		formTemplateList.add(FormTemplateType.SURVEY.getInternalName());
		String csvPlaceHolder1=String.join(", ",Iterables.transform(formTemplateList, Functions.constant("?")));
		whereClause.append(" OR ").append("(")
				.append("du.").append("user_id".toUpperCase()).append(" = ? ")
				.append(" AND ")
				.append("ft.").append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder1).append(") ) ");
		params.add(userId);
		params.addAll(formTemplateList);
		
		List<String> formTemplateList2 = new ArrayList<>();
		formTemplateList2.add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());
		String csvPlaceHolder2=String.join(", ",Iterables.transform(formTemplateList2, Functions.constant("?")));
		whereClause.append(" OR ").append("((")
		.append("du.").append("user_id".toUpperCase()).append(" = ? ")
		.append(" OR ").append("du.").append("reviewer_id".toUpperCase()).append(" = ? ")
		.append(")")			
		.append(" AND ")
		.append("ft.").append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder2).append(") )");
		params.add(userId);
		params.add(userId);
		params.addAll(formTemplateList2);
		
		// Inner select: response ids the user holds a share on. Outer select: the distribution
		// user ids of those responses, which du.ID is matched against.
		JdbcQuery responseShareSubQuery = new JdbcQuery(connection,ao,"rs."+"response_id".toUpperCase(),false);
		responseShareSubQuery.from(ResponseShareEntity.class).alias(ResponseShareEntity.class, "rs").where(
				new StringBuilder("rs.")
				.append("user_id".toUpperCase()).append(" = ? ").toString(), userId);
		JdbcQuery responseSubQuery = new JdbcQuery(connection,ao,"r."+"distribution_user_id".toUpperCase(),false);
		responseSubQuery.from(ResponseEntity.class).alias(ResponseEntity.class, "r").where(
				new StringBuilder("r.")
				.append("id".toUpperCase()).append(" IN ( ")
				.append(responseShareSubQuery.getSql(ResponseShareEntity.class)).append(")").toString());
		
		String responseSharesQuerySql = responseSubQuery.getSql(ResponseEntity.class);
		
		whereClause.append(" OR ").append("du.").append("id".toUpperCase())
		.append(" IN ( ").append(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER).append(")");
		// This userId is the bind value for the rs.USER_ID mark inside the shares sub-select. It
		// is added at this point because that sub-select's text replaces the marker at this
		// position.
		params.add(userId);
		
		Map<String, String> queries = new HashedMap<>();
		queries.put(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER, responseSharesQuerySql);
		
		// Values in the order of their marks in the EXISTS sub-select: reviewer id, 360 template
		// name, manager responder type.
		List<Object> reviewerManagerParams = new ArrayList<Object>();
		reviewerManagerParams.add(userId);
		reviewerManagerParams.addAll(formTemplateList2);
		reviewerManagerParams.add(DistributionUserVo.responderTypeManager);
				
		// du1 is another row in the same distribution as the outer du, with the same subject
		// USER_ID, the user as reviewer and the manager responder type. Its ft refers to the outer
		// query's template alias, so only rows whose outer form is a 360 template match.
		JdbcQuery reviewerManagerSubQuery = new JdbcQuery(connection,ao,"du1."+"id".toUpperCase(),false);
		reviewerManagerSubQuery.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "du1")
		.where(
				new StringBuilder("du1.")
				.append("distribution_id".toUpperCase()).append(" = ").append("du.")
				.append(reviewerManagerSubQuery.processId("distribution_id".toUpperCase())).append(" AND ")
				.append("du1.").append("reviewer_id".toUpperCase())
				.append(" = ? ")
				.append(" AND ").append("ft.").append("internal_name".toUpperCase())
				.append(" IN ( ").append(csvPlaceHolder2).append(")")
				.append(" AND ")
				.append("du1.").append("user_id".toUpperCase())
				.append(" = ").append("du.")
				.append(reviewerManagerSubQuery.processId("user_id".toUpperCase())).append(" AND ")
				.append("du1.").append("responder_type".toUpperCase())
				.append(" = ? ").toString(), reviewerManagerParams.toArray());
		
		String reviewerManagerSubQuerySql = reviewerManagerSubQuery.getSql(DistributionUserEntity.class);
		
		// The first ")" closes EXISTS, the second closes the OR group opened before the reviewer
		// condition.
		whereClause.append(" OR ").append(" EXISTS (").append(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER).append(")) ");
		params.addAll(reviewerManagerParams);
		queries.put(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER, reviewerManagerSubQuerySql);

		return queries;
	}

	private void myFormsMyInputQuery(StringBuilder whereClause, List<Object> params, Long userId) {
		// Adds the deletion checks, then the pending-action conditions from getMyFormsQuery; it
		// writes no markers, so no sub-select values are involved.
		whereClause.append("f.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);
		whereClause.append(" AND ").append("d.").append("is_deleted".toUpperCase()).append(" = ? ")
		.append(" AND ");
		params.add(false);
		getMyFormsQuery(whereClause, params, userId, "du", "ft", "wf");
		
	}

	/**
	 * Appends the conditions selecting the distribution users on which the user has a pending action.
	 * @param whereClause
	 * @param params
	 * @param userId
	 * @param distributionUserAlias
	 * @param formTemplateAlias
	 * @param workflowAlias
	 */
	private void getMyFormsQuery(StringBuilder whereClause, List<Object> params, Long userId, String distributionUserAlias, String formTemplateAlias, String workflowAlias) {
		
		// Each list pairs a template or workflow with the row statuses at which a given role still
		// has something to do. Each list becomes a run of "?" marks, and its values are bound
		// right after the marks are written.
		List<Integer> teamMemberFormTemplate1StatusList = new ArrayList<>();
		teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
		teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
		teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus());
		teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus());
		teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus());
		teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus());
		
		List<Integer> reviewerFormTemplate1StatusList = new ArrayList<>();
		reviewerFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus());
		reviewerFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus());
		reviewerFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus());
		reviewerFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus());
		reviewerFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus());
		
		List<Integer> oneOnOneWorkflowTeamMemberStatusList = new ArrayList<>();
		oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
		oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus());
		oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus());
		oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus());
		oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus());
		oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus());
		oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus());
		oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus());
		
		List<Integer> oneOnOneWorkflowReviwerStatusList = new ArrayList<>();
		oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
		oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus());
		oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus());
		oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus());
		oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus());
		oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus());
		oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus());
		oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus());
		oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus());
		
		List<Integer> parallelWorkflowTeamMemberStatusList = new ArrayList<>();
		parallelWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus());
		parallelWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus());
		parallelWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
		parallelWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus());
		
		List<Integer> parallelWorkflowRevStatusList = new ArrayList<>();
		parallelWorkflowRevStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
		parallelWorkflowRevStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus());
		parallelWorkflowRevStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus());
		parallelWorkflowRevStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
		parallelWorkflowRevStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus());
		
		List<Integer> hrUserTemplate1StatusList = new ArrayList<>();
		hrUserTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus());
		
		List<Integer> reviewerTemplate2StatusList = new ArrayList<>();
		reviewerTemplate2StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
		reviewerTemplate2StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
		reviewerTemplate2StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus());
		
		List<Integer> assignedToTemplate2StatusList = new ArrayList<>();
		assignedToTemplate2StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus());
		
		List<Integer> reviewerTemplate3StatusList = new ArrayList<>();
		reviewerTemplate3StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
		reviewerTemplate3StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
		reviewerTemplate3StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus());
		
		List<Integer> assignedToTemplate3StatusList = new ArrayList<>();
		assignedToTemplate3StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus());
		
		List<Integer> reviewerTemplate4StatusList = new ArrayList<>();
		reviewerTemplate4StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
		reviewerTemplate4StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
		reviewerTemplate4StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus());
		
		List<Integer> assignedToTemplate4StatusList = new ArrayList<>();
		assignedToTemplate4StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus());
		
		// Each placeholder string has one mark per status in its list, so the string and the later
		// addAll always agree in count.
		String teamMember1StatusPlaceHolder = String.join(", ",Iterables.transform(teamMemberFormTemplate1StatusList, Functions.constant("?")));
		String reviewer1StatusPlaceHolder = String.join(", ",Iterables.transform(reviewerFormTemplate1StatusList, Functions.constant("?")));
		String hrUser1StatusPlaceHolder = String.join(", ",Iterables.transform(hrUserTemplate1StatusList, Functions.constant("?")));

		// The whole block is wrapped in one parenthesis, closed at the very end, so callers can
		// AND it with other conditions.
		whereClause.append("(");
		
		// The first self-and-manager branch has no workflow condition and applies to any workflow:
		// team member by USER_ID, reviewer by REVIEWER_ID, HR user by HR_RESPONSE_BY_ID.
		whereClause.append("(")
		.append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
		params.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());
		
		whereClause.append(" ( (").append(distributionUserAlias).append(".").append("status".toUpperCase())
		.append(" IN ( ").append(teamMember1StatusPlaceHolder).append(")").append(" AND ");
		params.addAll(teamMemberFormTemplate1StatusList);
		whereClause.append(distributionUserAlias).append(".").append("user_id".toUpperCase())
		.append(" = ? ").append(")").append(" OR ");
		params.add(userId);
		
		whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase())
		.append(" IN ( ").append(reviewer1StatusPlaceHolder).append(")").append(" AND ");
		params.addAll(reviewerFormTemplate1StatusList);
		whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase())
		.append(" = ? ").append(")").append(" OR ");
		params.add(userId);
		
		whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ").append(hrUser1StatusPlaceHolder).append(")").append(" AND ");
		params.addAll(hrUserTemplate1StatusList);
		// The HR branch closes three levels: its own condition, the status alternatives and the
		// self-and-manager branch.
		whereClause.append(distributionUserAlias).append(".").append("hr_response_by_id".toUpperCase())
		.append(" = ? ").append(")").append(")")
		.append(")");
		whereClause.append(" OR ");
		params.add(userId);
		
		String teamMember1OneOnOneStatusPlaceHolder = String.join(", ",Iterables.transform(oneOnOneWorkflowTeamMemberStatusList, Functions.constant("?")));
		String reviewer1OneOnOneStatusPlaceHolder = String.join(", ",Iterables.transform(oneOnOneWorkflowReviwerStatusList, Functions.constant("?")));
		
		// Self-and-manager forms on the one-on-one workflow add their own status sets for the
		// subject and the reviewer, on top of the general branch above.
		whereClause.append(" (")
		.append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
		params.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());

		whereClause.append(workflowAlias).append(".").append("name".toUpperCase()).append(" = ? ").append(" AND ");
		params.add(WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
		
		whereClause.append(" ((").append(distributionUserAlias).append(".").append("status".toUpperCase())
		.append(" IN ( ").append(teamMember1OneOnOneStatusPlaceHolder).append(")").append(" AND ");
		params.addAll(oneOnOneWorkflowTeamMemberStatusList);
		whereClause.append(distributionUserAlias).append(".").append("user_id".toUpperCase())
		.append(" = ? ").append(")").append(" OR ");
		params.add(userId);
		
		whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase())
		.append(" IN ( ").append(reviewer1OneOnOneStatusPlaceHolder).append(")").append(" AND ");
		params.addAll(oneOnOneWorkflowReviwerStatusList);
		whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase())
		.append(" = ? ");
		whereClause.append(") ) )");
		params.add(userId);
		
		whereClause.append(" OR ");
		
		String teamMemberParallelStatusPlaceHolder = String.join(", ",Iterables.transform(parallelWorkflowTeamMemberStatusList, Functions.constant("?")));
	
		String reviewerParallelStatusPlaceHolder = String.join(", ",Iterables.transform(parallelWorkflowRevStatusList, Functions.constant("?")));
		
		// The same shape for the parallel self-and-manager workflow, with its own status sets.
		whereClause.append(" (")
		.append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
		params.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());

		whereClause.append(workflowAlias).append(".").append("name".toUpperCase()).append(" = ? ").append(" AND ");
		params.add(WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey());
		
		whereClause.append(" ((").append(distributionUserAlias).append(".").append("status".toUpperCase())
		.append(" IN ( ").append(teamMemberParallelStatusPlaceHolder).append(")").append(" AND ");
		params.addAll(parallelWorkflowTeamMemberStatusList);
		whereClause.append(distributionUserAlias).append(".").append("user_id".toUpperCase())
		.append(" = ? ").append(")").append(" OR ");
		params.add(userId);
		
		whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase())
		.append(" IN ( ").append(reviewerParallelStatusPlaceHolder).append(")").append(" AND ");
		params.addAll(parallelWorkflowRevStatusList);
		whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase())
		.append(" = ? ");
		whereClause.append(") ) )");
		params.add(userId);
		
		whereClause.append(" OR ");
		
		String reviewer2StatusPlaceHolder = String.join(", ",Iterables.transform(reviewerTemplate2StatusList, Functions.constant("?")));
		String assignedTo2StatusPlaceHolder = String.join(", ",Iterables.transform(assignedToTemplate2StatusList, Functions.constant("?")));
		
		// Confidential review: the reviewer acts on OPEN, REOPEN or DRAFT rows; the assignee acts
		// once the row is SUBMIT.
		whereClause.append(" (").append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
		params.add(FormTemplateType.CONFIDENTIAL_REVIEW.getInternalName());
		
		whereClause.append(" ((").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ").append(reviewer2StatusPlaceHolder).append(")").append(" AND ");
		params.addAll(reviewerTemplate2StatusList);
		whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase())
		.append(" = ? ").append(")").append(" OR ");
		params.add(userId);
		
		whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ").append(assignedTo2StatusPlaceHolder).append(")").append(" AND ");
		params.addAll(assignedToTemplate2StatusList);
		whereClause.append(distributionUserAlias).append(".").append("assigned_to_id".toUpperCase())
		.append(" = ? ").append(")").append(")").append(")")
		.append(" OR ");
		params.add(userId);
		
		String reviewer3StatusPlaceHolder = String.join(", ",Iterables.transform(reviewerTemplate3StatusList, Functions.constant("?")));
		String assignedTo3StatusPlaceHolder = String.join(", ",Iterables.transform(assignedToTemplate3StatusList, Functions.constant("?")));
				
		// Surveys use the same reviewer and assignee status split as confidential reviews.
		whereClause.append(" (").append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
		params.add(FormTemplateType.SURVEY.getInternalName());
		whereClause.append(" ((").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ").append(reviewer3StatusPlaceHolder).append(")").append(" AND ");
		params.addAll(reviewerTemplate3StatusList);
		whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase()).append(" = ? ").append(")").append(" OR ");
		params.add(userId);
		whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ").append(assignedTo3StatusPlaceHolder).append(")").append(" AND ");
		params.addAll(assignedToTemplate3StatusList);
		whereClause.append(distributionUserAlias).append(".").append("assigned_to_id".toUpperCase()).append(" = ? ").append(")").append(")").append(")")
		.append(" OR ");
		params.add(userId);
		
		String reviewer4StatusPlaceHolder = String.join(", ",Iterables.transform(reviewerTemplate4StatusList, Functions.constant("?")));
		String assignedTo4StatusPlaceHolder = String.join(", ",Iterables.transform(assignedToTemplate4StatusList, Functions.constant("?")));
				
		// In this 360 branch the SQL is written first and the five values are added after it, in
		// the order of their marks: template name, reviewer statuses, user id, assignee statuses,
		// user id.
		whereClause.append(" (").append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
		whereClause.append(" ((").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ").append(reviewer4StatusPlaceHolder).append(")").append(" AND ");
		whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase()).append(" = ? ").append(")").append(" OR ");
		whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ").append(assignedTo4StatusPlaceHolder).append(")").append(" AND ");
		whereClause.append(distributionUserAlias).append(".").append("assigned_to_id".toUpperCase()).append(" = ? ").append(")").append(")").append(")")
		;
		params.add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());
		params.addAll(reviewerTemplate4StatusList);
		params.add(userId);
		params.addAll(assignedToTemplate4StatusList);
		params.add(userId);
		
		whereClause.append(")");
	}

	private Map<String,String> otherFormsQuery(StringBuilder whereClause,
			List<Object> params, Long userId,
			Connection connection) throws SQLException {
		// Adds the same visibility group as allFormsQuery, then removes the rows on which the user
		// has a pending action by excluding the ids returned by a getMyFormsQuery sub-select.
		whereClause.append("f.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);
		whereClause.append(" AND ").append("d.").append("is_deleted".toUpperCase()).append(" = ? ")
		.append(" AND ");
		params.add(false);
		
		// Opens the OR group, which the "))" after the EXISTS marker closes, so the NOT IN below
		// applies to the whole group.
		whereClause.append("(").append("du.").append("reviewer_id".toUpperCase()).append(" = ? ");
		params.add(userId);
		whereClause.append(" OR ").append("du.").append("assigned_to_id".toUpperCase()).append(" = ? ");
		params.add(userId);
		List<String> templateList = new ArrayList<>();
		templateList.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());
		templateList.add(FormTemplateType.SURVEY.getInternalName());
		String csvPlaceHolder1=String.join(", ",Iterables.transform(templateList, Functions.constant("?")));
		whereClause.append(" OR ").append("(")
				.append("du.").append("user_id".toUpperCase()).append(" = ? ")
				.append(" AND ")
				.append("ft.").append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder1).append(") ) ");
		params.add(userId);
		params.addAll(templateList);
		
		List<String> templateList2 = new ArrayList<>();
		templateList2.add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());
		String csvPlaceHolder2=String.join(", ",Iterables.transform(templateList2, Functions.constant("?")));
		whereClause.append(" OR ").append("((")
		.append("du.").append("user_id".toUpperCase()).append(" = ? ")
		.append(" OR ").append("du.").append("reviewer_id".toUpperCase()).append(" = ? ")
		.append(")")			
		.append(" AND ")
		.append("ft.").append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder2).append(") ) ");
		params.add(userId);
		params.add(userId);
		params.addAll(templateList2);
		
		JdbcQuery responseShareSubQuery = new JdbcQuery(connection,ao,"rs."+"response_id".toUpperCase(),false);
		responseShareSubQuery.from(ResponseShareEntity.class).alias(ResponseShareEntity.class, "rs").where(
				new StringBuilder("rs.")
				.append("user_id".toUpperCase()).append(" = ? ").toString(), userId);
		JdbcQuery responseSubQuery = new JdbcQuery(connection,ao,"r."+"distribution_user_id".toUpperCase(),false);
		responseSubQuery.from(ResponseEntity.class).alias(ResponseEntity.class, "r").where(
				new StringBuilder("r.")
				.append("id".toUpperCase()).append(" IN ( ")
				.append(responseShareSubQuery.getSql(ResponseShareEntity.class)).append(")").toString());
		
		String responseSharesQuerySql = responseSubQuery.getSql(ResponseEntity.class);
		
		whereClause.append(" OR ").append("du.").append("id".toUpperCase())
		.append(" IN ( ").append(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER).append(")");
		// Bind value for the rs.USER_ID mark of the shares sub-select that replaces the marker
		// written just above.
		params.add(userId);
		
		// The pending-action sub-select uses its own aliases dui, fi and fti, and gives its
		// workflow table the alias wf, so its conditions refer to its own joined rows.
		JdbcQuery distUserSubQuery=new JdbcQuery(connection, ao, "dui."+"id".toUpperCase(), false);
		distUserSubQuery.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "dui");
		distUserSubQuery.join(FormEntity.class, "fi."+"id".toUpperCase()+" = dui."+"form_id".toUpperCase()).alias(FormEntity.class, "fi");
		distUserSubQuery.join(FormTemplateEntity.class, "fti."+"id".toUpperCase()+" = fi."+"form_template_id".toUpperCase()).alias(FormTemplateEntity.class, "fti");
		distUserSubQuery.join(WorkflowEntity.class, "wf."+"id".toUpperCase()+" = fi."+"workflow_id".toUpperCase()).alias(WorkflowEntity.class, "wf");
		StringBuilder whereClauseInner = new StringBuilder();
		List<Object> paramsInner = new ArrayList<>();
		// The inner values are kept apart in paramsInner and appended to params only after the NOT
		// IN marker is written.
		getMyFormsQuery(whereClauseInner, paramsInner, userId, "dui", "fti", "wf");
		distUserSubQuery.where(whereClauseInner.toString(), paramsInner.toArray());
		String distUserSubQuerySql = distUserSubQuery.getSql(DistributionUserEntity.class);
		
		Map<String, String> queries = new HashedMap<>();
		queries.put(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER, responseSharesQuerySql);
		queries.put(DIST_USERS_SUBQUERY_PLACEHOLDER, distUserSubQuerySql);
		
		List<Object> reviewerManagerParams = new ArrayList<Object>();
		reviewerManagerParams.add(userId);
		reviewerManagerParams.addAll(templateList2);
		reviewerManagerParams.add(DistributionUserVo.responderTypeManager);
				
		JdbcQuery reviewerManagerSubQuery = new JdbcQuery(connection,ao,"du1."+"id".toUpperCase(),false);
		reviewerManagerSubQuery.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "du1")
		.where(
				new StringBuilder("du1.")
				.append("distribution_id".toUpperCase()).append(" = ").append("du.")
				.append(reviewerManagerSubQuery.processId("distribution_id".toUpperCase())).append(" AND ")
				.append("du1.").append("reviewer_id".toUpperCase())
				.append(" = ? ")
				.append(" AND ").append("ft.").append("internal_name".toUpperCase())
				.append(" IN ( ").append(csvPlaceHolder2).append(")")
				.append(" AND ")
				.append("du1.").append("user_id".toUpperCase())
				.append(" = ").append("du.")
				.append(reviewerManagerSubQuery.processId("user_id".toUpperCase())).append(" AND ")
				.append("du1.").append("responder_type".toUpperCase())
				.append(" = ? ").toString(), reviewerManagerParams.toArray());
		
		String reviewerManagerSubQuerySql = reviewerManagerSubQuery.getSql(DistributionUserEntity.class);
		
		whereClause.append(" OR ").append(" EXISTS (").append(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER).append(")) ");
		params.addAll(reviewerManagerParams);
		queries.put(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER, reviewerManagerSubQuerySql);

		// The NOT IN applies to the whole OR group closed above. The inner params follow the
		// EXISTS params, matching the marker order.
		whereClause.append(" AND ").append("du.").append("id".toUpperCase())
		.append(" NOT IN ( ").append(DIST_USERS_SUBQUERY_PLACEHOLDER).append(")");
		params.addAll(paramsInner);

		return queries;
	}

	@Override
	public Boolean hasAccess(Long companyId, Long distUserId, Long userId) {
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
		// True when the row with distUserId belongs to a non-draft distribution and passes
		// allFormsQuery's visibility rules for userId. Any exception is logged and yields false.
		return executor.execute((Connection connection) -> {			
			int total = 0;
					
			try {	
				JdbcQuery distQuery=new JdbcQuery(connection, ao, "du."+"id".toUpperCase(), true);
				distQuery.from(DistributionEntity.class).alias(DistributionEntity.class, "d");
				StringBuilder on=new StringBuilder();
				on.append("du.").append("distribution_id".toUpperCase());
				on.append(" = ");
				on.append("d.").append("id".toUpperCase());
				distQuery.join(DistributionUserEntity.class, on.toString()).alias(DistributionUserEntity.class, "du");
				on=new StringBuilder();
				on.append("f.").append("id".toUpperCase());
				on.append(" = ");
				on.append("du.").append("form_id".toUpperCase());
				distQuery.join(FormEntity.class, on.toString()).alias(FormEntity.class, "f");
				on=new StringBuilder();
				on.append("ft.").append("id".toUpperCase());
				on.append(" = ");
				on.append("f.").append("form_template_id".toUpperCase());
				distQuery.join(FormTemplateEntity.class, on.toString()).alias(FormTemplateEntity.class, "ft");
				
				StringBuilder whereClause=new StringBuilder();
				List<Object> params=new ArrayList<Object>();

				List<Long> distStatus=new ArrayList<Long>();
				distStatus.add(DistributionStatusEnum.DISTRIBUTION_DRAFT.getStatus());
				whereClause.append("d.").append("status".toUpperCase()).append(" NOT IN ( ");
				String csvPlaceHolder=String.join(", ",Iterables.transform(distStatus, Functions.constant("?")));
				whereClause.append(csvPlaceHolder).append(") ");
				params.addAll(distStatus);
				
				whereClause.append(" AND ");
				// The trailing AND lets allFormsQuery's conditions follow directly.
				whereClause.append("du.").append("id".toUpperCase()).append(" = ? ").append(" AND ");
				params.add(distUserId);

				Map<String,String> subQueries = new HashedMap<String,String>();
				
				subQueries = allFormsQuery(whereClause, params, userId, connection);				
				distQuery.where(whereClause.toString(), params.toArray());			
				String countSql=distQuery.getSql(DistributionEntity.class, true);

				// Only the two markers allFormsQuery writes are substituted, each only when the
				// SQL contains it.
				if(countSql.indexOf(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER) != -1) {
					String subQuery = subQueries.get(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER);
					countSql = countSql.replace(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER, subQuery);
				}
				
				if(countSql.indexOf(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER) != -1) {
					String subQuery = subQueries.get(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER);
					countSql = countSql.replace(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER, subQuery);
				}
				
				try(PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					distQuery.setParameters(stmtCount);
					try(ResultSet rsCount = stmtCount.executeQuery()) {
						total=rsCount.next() ? rsCount.getInt(1) : 0;
					}	
				}	
				} catch (Exception e) {
					logger.error("Exception in hasAccess method", e);
				}
			return (total > 0) ? true : false;
			});
	}

	@Override
	public List<DistributionUser> getPastDatedDUsers(Long companyId, Boolean isClosed, Date currentDate) {
		// Rows whose OPEN_TILL is on or before currentDate and whose closed flag equals isClosed.
		// Deleted rows are not filtered out.
		Query q = Query.select()
				.where(new StringBuilder("open_till".toUpperCase()).append(" <= ? ")
			    		.append(" AND ")
			    		.append("is_closed".toUpperCase()).append(" = ? ").toString(), currentDate, isClosed);
		DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
		ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
		return FormTransformUtils.toDistributionUserColl(list);
	}

	@Override
	public List<DistributionUser> findAllDistUsersByTz(Set<String> timeZones) {
		// Selects rows with OPEN_TILL set and not closed, whose subject user is active and in one
		// of the given time zones. Values follow the order of the marks: closed flag, statuses,
		// zones; for example zones {tz1, tz2} give params [false, ACTIVE, tz1, tz2].
		Set<Integer> statuses = new HashSet<>();
		statuses.add(User.ACTIVE);
		String placeholderCommaListTz = String.join(", ",Iterables.transform(timeZones, Functions.constant("?")));
		String placeholderCommaListStatus = String.join(", ",Iterables.transform(statuses, Functions.constant("?")));
		List<Object> params = new ArrayList<>();
		params.add(false);
		params.addAll(statuses);
		params.addAll(timeZones);
		Query q = Query.select().alias(DistributionUserEntity.class,"du").alias(UserEntity.class,"u")
		.join(UserEntity.class,"u."+"id".toUpperCase()+" = du."+"user_id".toUpperCase())
		.where(new StringBuilder("du.").append("open_till".toUpperCase()).append(" IS NOT NULL ")
		.append(" AND ")
		.append("du.").append("is_closed".toUpperCase()).append(" = ? ").append(" AND ")
		.append("u.").append("status".toUpperCase()).append(" IN ( ").append(placeholderCommaListStatus).append(")").append(" AND ")
		.append("u.").append("time_zone".toUpperCase()).append(" IN ( ").append(placeholderCommaListTz).append(") ").toString(), params.toArray())
		.distinct();
		DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
		ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
		return FormTransformUtils.toDistributionUserColl(list);
	}

	@Override
	public void saveDistributionUserObjectives(Long companyId, List<DistributionUserObjectives> distUserObjectives) {
		// Creates one row per entry without checking for existing links, so saving the same list
		// twice stores duplicates. The weightage is stored as a double.
		for(DistributionUserObjectives objDistUser : distUserObjectives ) {
			ao.create(DistributionUserObjectivesEntity.class,
					new DBParam("objective_id".toUpperCase(), objDistUser.getObjectiveId()),
					new DBParam("dist_user_id".toUpperCase(), objDistUser.getDistributionUserId()),
					new DBParam("weightage".toUpperCase(), objDistUser.getWeightage().doubleValue()));
		}
		
	}

	/**
	 * @deprecated
	 * instead use getObjectiveDistUser(Long companyId, Long distUserId, DistributionUserObjectivesConverterConfig)
	 */
	@Override
	@Deprecated
	public Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId, Long distUserId) {
		// The map is keyed by objective id; if two rows share an objective, the later one replaces
		// the earlier. An unknown distUserId gives an empty map.
		Query q = Query.select().where("dist_user_id".toUpperCase()+" = ? ", distUserId);
		DistributionUserObjectivesEntity [] entities = ao.find(DistributionUserObjectivesEntity.class, q);
		Map<Long, DistributionUserObjectives> map = new HashMap<>();
		for(DistributionUserObjectivesEntity objDistributionUser : entities) {
			map.put(objDistributionUser.getObjective().getId(), FormTransformUtils.toDistributionUserObjectivesVo(objDistributionUser));
		}
		return map;
	}
	
	@Override
	public Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId, Long distUserId,
			DistributionUserObjectivesConverterConfig config) {
		// Keyed the same way as the deprecated variant, so duplicate objectives collapse to the
		// last row found.
		Query q = Query.select().where("dist_user_id".toUpperCase()+" = ? ", distUserId);
		DistributionUserObjectivesEntity [] entities = ao.find(DistributionUserObjectivesEntity.class, q);
		Map<Long, DistributionUserObjectives> map = new HashMap<>();
		for(DistributionUserObjectivesEntity objDistributionUser : entities) {
			map.put(objDistributionUser.getObjective().getId(), DistributionUserObjectivesConverter.distributionUserObjectivesEntityToVo(objDistributionUser,config));
		}
		return map;
	}

	@Override
	public List<DistributionUser> getPendingDistUsers(Long companyId, Long distributionId) {
		// Rows of the distribution that are not COMPLETE and not closed. Deleted rows are not
		// filtered out.
		Query q = Query.select().where(new StringBuilder("status".toUpperCase()).append(" != ? ")
	    		.append(" AND ")
	    		.append("is_closed".toUpperCase()).append(" = ? ")
	    		.append(" AND ")
	    		.append("distribution_id".toUpperCase()).append(" = ? ").toString(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(), false, distributionId);
	    DistributionUserEntity [] entities = ao.find(DistributionUserEntity.class, q);
	    ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
	    return FormTransformUtils.toDistributionUserColl(list);
	}
	
	@Override
	public Boolean deleteAllByDistributionId(Long companyId, Long distId) {
		// Each row is soft-deleted through its IS_DELETED flag, and its comments are removed
		// outright. Any exception makes the result false, and rows already handled stay changed as
		// far as this method goes.
		Boolean isDeleted = false;
		try {
			Query q = Query.select().where("distribution_id".toUpperCase()+" = ? ", distId);
			DistributionUserEntity [] entities = ao.find(DistributionUserEntity.class, q);
			for(DistributionUserEntity distributionUserEntity : entities) {
				distributionUserEntity.setDeleted(true);
				distributionUserEntity.save();
				deleteComments(distributionUserEntity);
			}
			isDeleted = true;
		} catch (Exception e) {
			isDeleted = false;
		}

		return isDeleted;
	}
	
	/**
	 * @param distributionUserEntity
	 */
	private void deleteComments(DistributionUserEntity distributionUserEntity) {
		// Deletes all comment rows of the given distribution user, and skips the delete call when
		// there are none.
		Query q = Query.select().where("distribution_user_id".toUpperCase()+" = ? ", distributionUserEntity.getId());
		DistributionUserCommentEntity [] comments = ao.find(DistributionUserCommentEntity.class, q);
		if(comments != null && comments.length > 0) {
			ao.delete(comments);
		}
		
	}

	@Override
	public Page<Long> findAll360DistUserIds(Long companyId, Long id,
			Pageable pageable, DistributionUserFilter filter) {
		// Pages the distinct subject user ids of non-deleted rows that match the filter. The id
		// argument is not read.
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);

		return executor.execute((Connection connection) -> {			
			Set<Long> userIds=new LinkedHashSet<>();

			int total = 0;
			int count = 0;
					
			try {	
				JdbcQuery distUsersQuery = new JdbcQuery(connection, ao, "user_id".toUpperCase(), false);
				distUsersQuery.from(DistributionUserEntity.class);
				
				StringBuilder whereClause=new StringBuilder();
				List<Object> params=new ArrayList<Object>();
				
				List<Long> reviewerIds=Optional.ofNullable(filter.getReviewers()).map(list -> CommonUtils.transform(list,Long::parseLong)).orElse(Collections.emptyList());
				List<Long> teamMemberIds=Optional.ofNullable(filter.getTeamMembers()).map(list -> CommonUtils.transform(list,Long::parseLong)).orElse(Collections.emptyList());
				List<Long> assignToIds=Optional.ofNullable(filter.getAssignTo()).map(list -> CommonUtils.transform(list,Long::parseLong)).orElse(Collections.emptyList()); 
				
				// The clause always starts with IS_DELETED, so the helpers and the two blocks
				// below can always prefix AND.
				whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(false);
				
				appendUserWhereClause(reviewerIds, params, whereClause, "reviewer_id");
				appendUserWhereClause(teamMemberIds, params, whereClause, "user_id");
				appendUserWhereClause(assignToIds, params, whereClause, "assigned_to_id");
				
				if(!CollectionUtils.isEmpty(filter.getStatusIds())) {
					whereClause.append(" AND ");
					whereClause.append("status".toUpperCase()).append(" IN ( ");
					String csvPlaceHolder=String.join(", ",Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
					whereClause.append(csvPlaceHolder).append(") ");
					params.addAll(filter.getStatusIds());
				}
				// A dId of null or 0 adds no distribution condition.
				if(Optional.ofNullable(filter.getdId()).map(did -> did.intValue() != 0).orElse(false)) {
					whereClause.append(" AND ");
					whereClause.append("distribution_id".toUpperCase()).append(" = ? ");
					params.add(filter.getdId());
				}

				StringBuilder orderClause=new StringBuilder();
				orderClause.append("user_id".toUpperCase()).append(" ").append(Sort.Direction.DESC);
			
				distUsersQuery.where(whereClause.toString(), params.toArray()).distinct();
				// Taken before order and limit are set, so it covers all matching rows.
				String countSql=distUsersQuery.getSql(DistributionUserEntity.class, true);
				
				String sql = distUsersQuery.getSql(DistributionUserEntity.class);
								
								
				// The first pass runs the full distinct select and counts its rows one by one;
				// that number becomes the page total.
				try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					distUsersQuery.setParameters(stmt);
					distUsersQuery.setQueryStatementProperties(stmt);
					try(ResultSet rs = stmt.executeQuery()) {
						distUsersQuery.setQueryResultSetProperties(rs);
						while(rs.next()) {
							count = count + 1;
						}
					}
				}
				
				// Order, limit and offset are set only after the first pass, so that pass covers
				// every row.
				distUsersQuery.order(orderClause.toString());
				distUsersQuery.limit(pageable.getPageSize()).offset((int)pageable.getOffset());	
				sql = distUsersQuery.getSql(DistributionUserEntity.class);
				
				try(PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					distUsersQuery.setParameters(stmtCount);					
					try(ResultSet rsCount = stmtCount.executeQuery()) {
						total=rsCount.next() ? rsCount.getInt(1) : 0;
					}	
					// The count statement only decides whether the page query runs; its value is
					// not reported.
					if(total > 0) {
						try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
							distUsersQuery.setParameters(stmt);
							distUsersQuery.setQueryStatementProperties(stmt);
							try(ResultSet rs = stmt.executeQuery()) {
								distUsersQuery.setQueryResultSetProperties(rs);
								while(rs.next()) {
									// The LinkedHashSet keeps the USER_ID DESC order and drops
									// repeated ids.
									userIds.add(rs.getLong(1));
								}
							}
						}
					}
				}
				} catch (Exception e) {
					logger.error("Exception in findAll360", e);
				}
			
			List<Long> userIdsList = new ArrayList<>();
			userIdsList.addAll(userIds);
			
				// The reported total is the distinct-row count from the first pass, not the count
				// statement's value.
				return new PageImpl<Long>(userIdsList,pageable,count);
			});
	}

	@Override
	public List<DistributionUser> findByUserAndIdDistUsers(Long companyId, Long distId, Long userId, DistributionUserConverterConfig distUserConverterConfig) {
		// Unlike findByUser, no IS_DELETED condition is applied, so soft-deleted rows match too.
		Query q = Query.select()
				.where(new StringBuilder("distribution_id".toUpperCase()).append(" = ? ")
	    		.append(" AND ")
	    		.append("user_id".toUpperCase()).append(" = ? ").toString(), distId, userId);
	    DistributionUserEntity [] entities = ao.find(DistributionUserEntity.class, q);
	    ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
	    return DistributionUserConverter.toDistributionUserColl(list,distUserConverterConfig);
	}

	@Override
	@Deprecated
	public Form findFormByDistUserId(Long companyId, Long distUserId) {
		// Joins forms to distribution user rows and returns the first form linked to distUserId,
		// or null when none is linked.
		Query q = Query.select().alias(FormEntity.class,"f").alias(DistributionUserEntity.class,"du")
				.join(DistributionUserEntity.class,"du."+"form_id".toUpperCase()+" = f."+"id".toUpperCase())
				.where("du."+"id".toUpperCase()+" = ? ", distUserId);
		FormEntity [] entities = ao.find(FormEntity.class, q);
		Form form = null;
		if (entities != null && entities.length > 0) {
			FormEntity entity = entities[0];
			form = FormTransformUtils.formEntityToFormVo(entity);
		}
		return form;
	}
	
	@Override
	public Form findFormByDistUserId(Long companyId, Long distUserId, FormConverterConfig formConverterConfig) {
		Query q = Query.select().alias(FormEntity.class,"f").alias(DistributionUserEntity.class,"du")
				.join(DistributionUserEntity.class,"du."+"form_id".toUpperCase()+" = f."+"id".toUpperCase())
				.where("du."+"id".toUpperCase()+" = ? ", distUserId);
		FormEntity [] entities = ao.find(FormEntity.class, q);
		Form form = null;
		if (entities != null && entities.length > 0) {
			FormEntity entity = entities[0];
			form = FormConverter.formEntityToFormVO(entity,formConverterConfig);
			// Shared users are loaded only when the config asks for them, which saves queries
			// otherwise.
			if(formConverterConfig.getSharingUserConverterConfig()!=null) {
				FormBuilder.setSharedUsers(ao,form);
			}
		}
		return form;
	}

	@Override
	public boolean checkObjectiveUsedInForm(Long companyId, Long objectiveId) {
		// Counts objective links whose distribution user is not deleted; any count above zero
		// means the objective is in use.
		Query query = Query.select().alias(DistributionUserObjectivesEntity.class,"duo")
				.alias(DistributionUserEntity.class,"du")
				.join(DistributionUserEntity.class,"du."+"id".toUpperCase()+" = duo."+"dist_user_id".toUpperCase())
				.where(new StringBuilder().append("duo.").append("objective_id".toUpperCase()).append(" = ? ")
						.append(" AND ")
						.append("du.").append("is_deleted".toUpperCase()).append(" = ? ").toString(), objectiveId, false);

		Integer count = ao.count(DistributionUserObjectivesEntity.class, query);
		return count > 0 ? true : false;
	}

	/**
	 * Returns one entry per status with its count for the given distributions. filterBy picks
	 * which user column usersIds filters on; null counts as 1. Any other value, or empty
	 * usersIds, adds no user filter.
	 */
	@Override
	public List<ReportStatsVo> getReportStates(Long companyId, List<Long> distIds, List<Long> usersIds, Integer filterBy) {		
			TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
			 return executor.execute((Connection connection) -> {
				 List<ReportStatsVo> result=new ArrayList<ReportStatsVo>();

				 try {	
					// The query is grouped by STATUS, and getSql with true gives the grouped count
					// statement for the distribution user table.
					JdbcQuery q=new JdbcQuery(connection, ao,"user_id",false);				
									
					q.group("status".toUpperCase());
									
					StringBuilder whereClause=new StringBuilder();
					List<Object> params=new ArrayList<Object>();
					
					whereClause.append("distribution_id".toUpperCase()).append(" IN ( ");
					// One mark per distribution id, with the ids bound in the same order.
					String	csvPlaceHolder=String.join(", ",Iterables.transform(distIds, Functions.constant("?")));
					whereClause.append(csvPlaceHolder).append(") ");
					params.addAll(distIds);
							
					// filterBy: 1 = team member, 2 = reviewer, 3 = HR user
					if(!CollectionUtils.isEmpty(usersIds)) {
						if(filterBy == null || 1 == filterBy.intValue()) {
							whereClause.append(" AND ").append("user_id".toUpperCase()).append(" IN ( ");
							csvPlaceHolder=String.join(", ", Iterables.transform(usersIds, Functions.constant("?")));
							whereClause.append(csvPlaceHolder).append(") ");
							params.addAll(usersIds);
						}
						else if(2 == filterBy.intValue()) {
							whereClause.append(" AND ").append("reviewer_id".toUpperCase()).append(" IN ( ");
							csvPlaceHolder=String.join(", ", Iterables.transform(usersIds, Functions.constant("?")));
							whereClause.append(csvPlaceHolder).append(") ");
							params.addAll(usersIds);
						}
						else if(3 == filterBy.intValue()) {
							whereClause.append(" AND ").append("hr_response_by_id".toUpperCase()).append(" IN ( ");
							csvPlaceHolder=String.join(", ", Iterables.transform(usersIds, Functions.constant("?")));
							whereClause.append(csvPlaceHolder).append(") ");
							params.addAll(usersIds);
						}
					}
					q.where(whereClause.toString(), params.toArray());			
					String countSql=q.getSql(DistributionUserEntity.class,true);

					 try(PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
						q.setParameters(stmtCount);
						try(ResultSet rsCount = stmtCount.executeQuery()) {
							 while(rsCount.next()) {
								 // Column 2 and then column 1 of each grouped row go into the
								 // ReportStatsVo constructor, one entry per group.
								 ReportStatsVo rsVO = new ReportStatsVo(rsCount.getLong(2),rsCount.getLong(1));
								 result.add(rsVO);
							 }
						}	
					 }
				}catch(Exception e) {
					// After a failure, the entries gathered so far, possibly none, are returned.
					logger.error("Exception in getReportStates",e);
				}
				return result;		 
				 }); 
	}

	@Override
	public Page<DistributionUser> getMyFormsDistUsers(Long distributionId, DistributionUserFilter filter,
			PageRequest pageable, boolean isTodoPage, DistributionUserConverterConfig distUserConverterConfig) {
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
				
		return executor.execute((Connection connection) -> {
			
			// Columns carry the du alias because the query joins several tables with clashing
			// column names.
			String fieldsStr=StringUtils.join(DistributionUserBuilder.getFields("du"),",");			
			List<DistributionUser> distUserVos=new ArrayList<DistributionUser>();

			int total=0;
					
			try {	
				JdbcQuery distUsersQuery=new JdbcQuery(connection, ao, fieldsStr, false);
				distUsersQuery.from(DistributionEntity.class).alias(DistributionEntity.class, "d");
				
				distUsersQuery.join(DistributionUserEntity.class,"du."+"distribution_id".toUpperCase()+" = d."+"id".toUpperCase())
						.alias(DistributionUserEntity.class,"du");
				distUsersQuery.join(FormEntity.class,"f."+"id".toUpperCase()+" = du."+"form_id".toUpperCase())
				.alias(FormEntity.class,"f");
				distUsersQuery.join(FormTemplateEntity.class,"ft."+"id".toUpperCase()+" = f."+"form_template_id".toUpperCase())
				.alias(FormTemplateEntity.class,"ft");
				distUsersQuery.join(WorkflowEntity.class,"wf."+"id".toUpperCase()+" = f."+"workflow_id".toUpperCase())
				.alias(WorkflowEntity.class,"wf");
				
				distUsersQuery.from(DistributionUserEntity.class);
				
				StringBuilder whereClause=new StringBuilder();
				List<Object> params= new ArrayList<Object>();			
		
				// Each condition ends with AND, so the filter-type conditions below complete the
				// clause.
				whereClause.append("du.").append("distribution_id".toUpperCase()).append(" = ? ").append(" AND ");
				params.add(distributionId);
				
				whereClause.append("du.").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
				params.add(false);
			
				Long userId=filter.getLoggedIn().getId();
				
				Map<String,String> subQueries = new HashedMap<String,String>();
				
				if(DistributionUserVo.DISTRI_USER_FILTER_ALL.equals(filter.getFilterType())) {
					subQueries = allFormsQuery(whereClause, params, userId, connection);
				}
				if(DistributionUserVo.DISTRI_USER_FILTER_MY.equals(filter.getFilterType())) {
					myFormsMyInputQuery(whereClause, params, userId);
				}
				if(DistributionUserVo.DISTRI_USER_FILTER_OTHERS.equals(filter.getFilterType())) {
					subQueries = otherFormsQuery(whereClause, params, userId, connection);
				}
				if(DistributionUserVo.DISTRI_USER_PROFILE_TAB.equals(filter.getFilterType())) {	
					subQueries = userProfileFormsQuery(whereClause, params, userId, connection, filter);
				}
				String todoSubQuerySql ="";
				if(isTodoPage) {
					// Its two values are added to params only when its SQL was built, and the NOT
					// IN is written only for non-blank SQL, so marks and values stay paired.
					todoSubQuerySql = buildTodoWhereClause(connection, filter, params);
					if(StringUtils.isNotBlank(todoSubQuerySql)) {
						whereClause.append(" AND ").append("du.").append("id".toUpperCase()).append(" NOT IN ( ");
						whereClause.append(TODO_SUBQUERY_PLACEHOLDER).append(" ) ") ;
						subQueries.put(TODO_SUBQUERY_PLACEHOLDER, todoSubQuerySql);
					}
				}
				
				StringBuilder orderClause=new StringBuilder();
				orderClause.append("du.").append("user_id".toUpperCase()).append(" ").append(Sort.Direction.ASC);
			
				distUsersQuery.where(whereClause.toString(), params.toArray());			
				// The count is taken before order and limit, so it counts all matching rows of the
				// distribution.
				String countSql=distUsersQuery.getSql(DistributionEntity.class,true);
				
				distUsersQuery.order(orderClause.toString());
				distUsersQuery.limit(pageable.getPageSize()).offset((int)pageable.getOffset());				
				String sql = distUsersQuery.getSql(DistributionEntity.class);
				
				sql = replaceDistUserSubQueries(sql, subQueries);
				countSql = replaceDistUserSubQueries(countSql, subQueries);
				
				// Returns the count and fills the list; a count of zero skips the page query.
				total = getDistributionUsers(connection, sql, countSql, distUsersQuery, distUserVos,distUserConverterConfig);					
			} catch (Exception e) {
				logger.error("Exception in getMyFormsDistUsers", e);
			}
			
			return new PageImpl<DistributionUser>(distUserVos,pageable,total);
			});
	}

	/**
	 * @param whereClause
	 * @param params
	 * @param userId
	 * @param connection
	 * @param filter
	 * @return
	 * @throws SQLException
	 */
	private Map<String,String> userProfileFormsQuery(StringBuilder whereClause, List<Object> params, Long userId, Connection connection, DistributionUserFilter filter) throws SQLException {
		
		// The profile user (userProfileId) must be reviewer, assignee, subject of a
		// self-and-manager or survey form, or subject or reviewer on a 360 form.
		Long userProfileId=filter.getUserProfileId();
		whereClause.append("f.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);
		whereClause.append(" AND ").append("d.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);		
		
		whereClause.append(" AND ");	
		// Three levels open here. The restricted branch below closes one, opens the access group
		// and later closes three; the other branch closes two. Either way one level stays open for
		// the EXISTS alternative.
		whereClause.append("(").append("(").append("(");
		whereClause.append("du.").append("reviewer_id".toUpperCase()).append(" = ? ");
		params.add(userProfileId);
		whereClause.append(" OR ");
		whereClause.append("du.").append("assigned_to_id".toUpperCase()).append(" = ? ");
		params.add(userProfileId);		
		whereClause.append(" OR ");
		whereClause.append("(");
			whereClause.append("du.").append("user_id".toUpperCase()).append(" = ? ");
			params.add(userProfileId);		
			whereClause.append(" AND ");
			List<String> templateList = new ArrayList<>();
			templateList.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());
			templateList.add(FormTemplateType.SURVEY.getInternalName());
			// A viewer looking at someone else's profile also sees confidential reviews about that
			// person; on their own profile those forms are left out of the subject match.
			if(!userId.equals(userProfileId)) {
				templateList.add(FormTemplateType.CONFIDENTIAL_REVIEW.getInternalName());
			}
			String csvPlaceHolder1=String.join(", ",Iterables.transform(templateList, Functions.constant("?")));
			whereClause.append("ft.").append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder1).append(")");
			params.addAll(templateList);
		whereClause.append(")");
		whereClause.append(" OR ");
		whereClause.append("(")
			.append("(");
			whereClause.append("du.").append("user_id".toUpperCase()).append(" = ? ");
			params.add(userProfileId);
			whereClause.append(" OR ").append("du.").append("reviewer_id".toUpperCase()).append(" = ? ");
			params.add(userProfileId);
			whereClause.append(")").append(" AND ");
			List<String> templateList2 = new ArrayList<>();
			templateList2.add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());
			String csvPlaceHolder2=String.join(", ",Iterables.transform(templateList2, Functions.constant("?")));
			whereClause.append("ft.").append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder2).append(")");
			params.addAll(templateList2);
		whereClause.append(")")
		;
		
		Map<String, String> queries = new HashedMap<>();
		// A viewer without view-distribution permission for any user, looking at another user's
		// profile, must also be tied to the row: a share on its response, reviewer, assignee, or
		// subject of a non-confidential form. Viewers with that permission, or on their own
		// profile, skip this group.
		if(!FormPermission.hasViewDistributionPermForAny(filter.getLoggedIn())&& !userId.equals(userProfileId)) {
			whereClause.append(")").append(" AND ")
				.append("(");
		whereClause.append("du.").append("id".toUpperCase())
		.append(" IN ( ").append(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER).append(")");
		// Bind value for the rs.USER_ID mark of the shares sub-select stored under the marker just
		// written.
		params.add(userId);
		
		queries.put(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER, getResponseSharingSubQuery(connection, userId));
		
		whereClause.append(" OR ").append("du.").append("reviewer_id".toUpperCase()).append(" = ? ");
		params.add(userId);
		
		whereClause.append(" OR ").append("du.").append("assigned_to_id".toUpperCase()).append(" = ? ");
		params.add(userId);
		
		whereClause.append(" OR ").append("(")
				.append("du.").append("user_id".toUpperCase()).append(" = ? ");
		params.add(userId);
		whereClause.append(" AND ");
		List<String> templateList3 = new ArrayList<>();
		templateList3.add(FormTemplateType.CONFIDENTIAL_REVIEW.getInternalName());
		String csvPlaceHolder3=String.join(", ",Iterables.transform(templateList3, Functions.constant("?")));
		whereClause.append("ft.").append("internal_name".toUpperCase()).append(" NOT IN ( ").append(csvPlaceHolder3).append(")");
		params.addAll(templateList3);
		whereClause.append(")")
		.append(")")
		.append(")");
		}else {
			whereClause.append(")")
						.append(")");
		}
	
		// The manager alternative is ORed outside the profile and access groups, so a 360 row the
		// viewer reviews as manager matches even when the restricted access group does not. The
		// values for its sub-select, including the nested profile sub-select, are appended last,
		// matching the marker's position.
		whereClause.append(" OR ").append(" EXISTS (");
		List<Object> reviewerManagerParams = new ArrayList<Object>();
		whereClause.append(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER).append(")").append(")");
		buildResponderTypeQueryForUserProfile(connection, filter, reviewerManagerParams, queries);
		params.addAll(reviewerManagerParams);
		
		return queries;
		
	}

	/**
	 * @param connection
	 * @param userId
	 * @return
	 * @throws SQLException
	 */
	private String getResponseSharingSubQuery(Connection connection, Long userId) throws SQLException {
		// The same shares sub-select as in allFormsQuery: distribution user ids of responses
		// shared with the user. Its single mark is bound by the caller.
		JdbcQuery responseShareSubQuery = new JdbcQuery(connection,ao,"rs."+"response_id".toUpperCase(),false);
		responseShareSubQuery.from(ResponseShareEntity.class).alias(ResponseShareEntity.class, "rs").where(
				new StringBuilder("rs.")
				.append("user_id".toUpperCase()).append(" = ? ").toString(), userId);
		JdbcQuery responseSubQuery = new JdbcQuery(connection,ao,"r."+"distribution_user_id".toUpperCase(),false);
		responseSubQuery.from(ResponseEntity.class).alias(ResponseEntity.class, "r").where(
				new StringBuilder("r.")
				.append("id".toUpperCase()).append(" IN ( ")
				.append(responseShareSubQuery.getSql(ResponseShareEntity.class)).append(")").toString());
		return responseSubQuery.getSql(ResponseEntity.class);
	}

	/**
	 * @param connection
	 * @param filter
	 * @param reviewerManagerParams
	 * @param queries
	 * @throws SQLException 
	 */
	private void buildResponderTypeQueryForUserProfile(Connection connection, DistributionUserFilter filter, List<Object> reviewerManagerParams, Map<String, String> queries) throws SQLException {
		
		// Unlike the profile conditions, the manager check uses the logged-in user as du1's
		// reviewer, not the profile user.
		Long userId = filter.getLoggedIn().getId();
		
		// du1 must be in the same distribution as the outer du, with the same subject, the viewer
		// as reviewer, the manager responder type and a 360 outer template. A matching du2 row
		// tied to the profile user must also exist.
		JdbcQuery reviewerManagerSubQuery = new JdbcQuery(connection,ao,"du1."+"id".toUpperCase(),false);
		StringBuilder qStr = new StringBuilder();
		qStr.append("du1.")
		.append("distribution_id".toUpperCase())
		.append(" = ")
		.append("du.")
		.append(reviewerManagerSubQuery.processId("distribution_id".toUpperCase()))
		.append(" AND ")
		.append("du1.").append("reviewer_id".toUpperCase())
		.append(" = ? ");
		reviewerManagerParams.add(userId);
		qStr.append(" AND ")
		.append("ft.")
		.append("internal_name".toUpperCase())
		.append(" = ? ");
		reviewerManagerParams .add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());
		qStr.append(" AND ")
		.append("du1.").append("user_id".toUpperCase())
		.append(" = ").append("du.")
		.append(reviewerManagerSubQuery.processId("user_id".toUpperCase()))
		.append(" AND ")
		.append("du1.").append("responder_type".toUpperCase())
		.append(" = ? ");
		reviewerManagerParams.add(DistributionUserVo.responderTypeManager);
		qStr .append(" AND ").append(" EXISTS (");
		List<Object> profManagerSubParams = new ArrayList<Object>();
		// The nested marker is written at the end of qStr, so its values must follow this query's
		// own three values.
		qStr.append(REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER).append(")");
		
		// Fills profManagerSubParams and stores the nested SQL; it must run before where()
		// receives reviewerManagerParams.
		buildResponderTypeSubQueryForUserProfile(connection, filter, profManagerSubParams, queries);
		reviewerManagerParams.addAll(profManagerSubParams);	
		
		reviewerManagerSubQuery.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "du1")
		.where(
				qStr.toString(), reviewerManagerParams.toArray());
		
		String reviewerManagerSubQuerySql = reviewerManagerSubQuery.getSql(DistributionUserEntity.class);
		
		// The stored SQL still holds the nested profile marker, which is replaced in a later step.
		queries.put(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER, reviewerManagerSubQuerySql);
	}

	/**
	 * @param connection
	 * @param filter
	 * @param profManagerSubParams
	 * @param queries
	 * @throws SQLException 
	 */
	private void buildResponderTypeSubQueryForUserProfile(Connection connection, DistributionUserFilter filter, List<Object> profManagerSubParams, Map<String, String> queries) throws SQLException {
		Long userProfileId=filter.getUserProfileId();
		
		// du2 must share du1's distribution and subject, the outer template must be 360, and the
		// profile user must be du2's subject, reviewer or assignee. Values: template name, then
		// the profile id three times.
		JdbcQuery reviewerManagerProfileSubQuery = new JdbcQuery(connection,ao,"du2."+"id".toUpperCase(),false);
		StringBuilder qStr=new StringBuilder();
		qStr.append("du1.").append("distribution_id".toUpperCase())
		.append(" = ")
		.append("du2.")
		.append(reviewerManagerProfileSubQuery.processId("distribution_id".toUpperCase()))
		.append(" AND ")
		.append("du1.").append("user_id".toUpperCase())
		.append(" = ")
		.append("du2.")
		.append(reviewerManagerProfileSubQuery.processId("user_id".toUpperCase()))
		.append(" AND ")
		.append("ft.").append("internal_name".toUpperCase())
		.append(" = ? ");
		profManagerSubParams.add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());
		qStr .append(" AND ")
				.append("(");
		qStr.append("du2.").append("user_id".toUpperCase())
		.append(" = ? ");
		profManagerSubParams.add(userProfileId);
		qStr.append(" OR ")
		.append("du2.").append("reviewer_id".toUpperCase())
		.append(" = ? ");
		profManagerSubParams.add(userProfileId);
		qStr.append(" OR ")
		.append("du2.").append("assigned_to_id".toUpperCase())
		.append(" = ? ");
		profManagerSubParams.add(userProfileId);
		qStr.append(")");
		reviewerManagerProfileSubQuery.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "du2")
		.where(
				qStr.toString(), profManagerSubParams.toArray());
		
		String reviewerManagerProfileSubQuerySql = reviewerManagerProfileSubQuery.getSql(DistributionUserEntity.class);
		queries.put(REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER, reviewerManagerProfileSubQuerySql);
	
	}

	/**
	 * Builds the subquery of form items the logged in user excluded from the todo list.
	 * @param connection
	 * @param filter
	 * @param params
	 * @return
	 */
	private String buildTodoWhereClause(Connection connection, DistributionUserFilter filter, List<Object> params) {
		String todoSubQuerySql ="";
		try {
			String field = "ENTITY_ID";
			List<Object> subParams=new ArrayList<Object>();

			JdbcQuery subQuery=new JdbcQuery(connection, ao,"tei."+field,false);
			subQuery.from(TodoExcludedItemEntity.class).alias(TodoExcludedItemEntity.class, "tei");
			StringBuilder qStr=new StringBuilder();
			qStr.append("tei.").append("TYPE").append(" = ? ");
			subParams.add(SearchEntityEnum.FORM.getType());
		
			qStr.append(" AND ").append("tei.").append("USER_ID").append(" = ? ");
			subParams.add(filter.getLoggedIn().getId());
			subQuery.where(qStr.toString(), subParams.toArray());
			todoSubQuerySql = subQuery.getSql(TodoExcludedItemEntity.class);
			params.add(SearchEntityEnum.FORM.getType());
			params.add(filter.getLoggedIn().getId());
		} catch (Exception e) {
			logger.error("Error in buildTodoSubQuery", e);
		}
		return todoSubQuerySql;
	}

	/**
	 * @param sql
	 * @param subQueries
	 * @return
	 */
	private String replaceDistUserSubQueries(String sql, Map<String, String> subQueries) {
		// Applies every known marker in turn. A marker missing from the map gives null, and
		// markers a filter type never wrote are absent from the SQL.
		sql = CommonUtils.replaceIfExists(sql, RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER, subQueries.get(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER));
		
		sql = CommonUtils.replaceIfExists(sql, DIST_USERS_SUBQUERY_PLACEHOLDER, subQueries.get(DIST_USERS_SUBQUERY_PLACEHOLDER));
		
		sql = CommonUtils.replaceIfExists(sql, REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER, subQueries.get(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER));
		
		// Must come after REVIEWER_MANAGER, because that marker's sub-select text is what contains
		// this one.
		sql = CommonUtils.replaceIfExists(sql, REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER, subQueries.get(REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER));
		
		sql = CommonUtils.replaceIfExists(sql, TODO_SUBQUERY_PLACEHOLDER, subQueries.get(TODO_SUBQUERY_PLACEHOLDER));
		return sql;
	}

	/**
	 * @param connection
	 * @param sql
	 * @param countSql
	 * @param distUsersQuery
	 * @param distUserVos
	 * @param distUserConverterConfig
	 * @return
	 * @throws SQLException
	 */
	private int getDistributionUsers(Connection connection, String sql, String countSql, JdbcQuery distUsersQuery, List<DistributionUser> distUserVos, DistributionUserConverterConfig distUserConverterConfig)
			throws SQLException {
		// Reads the count from the first column, fetches the page only when it is positive, and
		// loads related data row by row while the connection is still open.
		int total = 0;
		try(PreparedStatement distUserStmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			distUsersQuery.setParameters(distUserStmtCount);				
			try(ResultSet rsCount = distUserStmtCount.executeQuery()) {
				total=rsCount.next() ? rsCount.getInt(1) : 0;
			}
			if(total > 0) {
				try(PreparedStatement distUserStmt = connection.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					distUsersQuery.setParameters(distUserStmt);
					distUsersQuery.setQueryStatementProperties(distUserStmt);
					try(ResultSet rs = distUserStmt.executeQuery()) {
						distUsersQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							DistributionUser distributionUserVo = DistributionUserBuilder.build(rs);
							DistributionUserBuilder.setRelatedData(ao, distributionUserVo, distUserConverterConfig);
							distUserVos.add(distributionUserVo);
						}
					}
				}	
			}
		}
		return total;
	}

	@Override
	public List<Activity> getHistoryLogs(Long companyId, Long distributionUserId, Long distributionId) {
		// Activities either on the distribution, limited to five activity types, or of any type on
		// the distribution user, oldest first by CREATED. The five hard-coded marks match the five
		// activity types bound right after, for example create and extend-due-date.
		StringBuilder qStr = new StringBuilder();
		List<Object> params = new ArrayList<>();
		qStr.append("(")
		.append("entity_type".toUpperCase()).append(" = ? ")
		;
		params.add(EntityTypeEnum.DISTRIBUTION.getType());
		qStr.append(" AND ")
		.append("entity_id".toUpperCase()).append(" = ? ")
		;
		params.add(distributionId);
		qStr.append(" AND ")
		.append("activity_type".toUpperCase()).append(" IN ( ").append("?, ?, ?, ?, ?" +
				"))")
		;
		params.add(ActivityTypeEnum.DISTRIBUTION_CREATE.getType());
		params.add(ActivityTypeEnum.DISTRIBUTION_UPDATE.getType());
		params.add(ActivityTypeEnum.DISTRIBUTION_SCHEDULE.getType());
		params.add(ActivityTypeEnum.DISTRIBUTION_DISTRIBUTE.getType());
		params.add(ActivityTypeEnum.DISTRIBUTION_EXTEND_DUE_DATE.getType());
		qStr.append(" OR ")
		.append("(").append("entity_type".toUpperCase()).append(" = ? ")
		;
		params.add(EntityTypeEnum.DISTRIBUTION_USER.getType());
		qStr.append(" AND ")
		.append("entity_id".toUpperCase()).append(" = ? ").append(")")
		;
		params.add(distributionUserId);
		Query query = Query.select().from(ActivityEntity.class).where(qStr.toString(), params.toArray())
                .order(new StringBuilder("created".toUpperCase()).append(" ASC").toString());
		
		ActivityEntity[] entities = ao.find(ActivityEntity.class, query);
		
		List<Activity> result = new ArrayList<>();
		for(ActivityEntity entity : entities) {
			result.add(TransformUtils.toActivityImpl(entity));
		}
		return result;
	}

	@Override
	public DistributionUser addNewDistributionUser(Long companyId, DistributionUser distributionUser, Distribution distribution, DistributionVo distributionVo) {
		// saveOrUpdateDistributionUser adds exactly one entity to this list, so get(0) is the row
		// just saved or created.
		List<DistributionUserEntity> distUsersList = new ArrayList<>();
		saveOrUpdateDistributionUser(distributionUser, distribution,distributionVo,distUsersList);
		// The config asks for users, the form with template and workflow, reviewer, HR user,
		// workflow entry, assignee and distribution to be filled in the returned value.
		DistributionUserConverterConfig dUserConfig = new DistributionUserConverterConfig();
		dUserConfig.setUserConverterConfig(new UserConverterConfig());
		FormConverterConfig formConfig = new FormConverterConfig();
		formConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		formConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
		dUserConfig.setFormConverterConfig(formConfig);
		dUserConfig.setReviewerConverterConfig( new UserConverterConfig());
		dUserConfig.setHrUserConverterConfig( new UserConverterConfig());
		dUserConfig.setWorkflowEntryIdConverterConfig( new WorkflowConverterConfig());
		dUserConfig.setAssignedToUserConverterConfig( new UserConverterConfig());
		dUserConfig.setDistributionConverterConfig( new DistributionConverterConfig());
		
		return DistributionUserConverter.distUserEntityToDistUserVO(distUsersList.get(0),dUserConfig);
	}

	
}
