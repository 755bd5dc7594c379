/*
 * Reads and writes feedback requests through Active Objects for single-row work, and builds
 * hand-written JDBC SQL through JdbcQuery for filtered listing, to-do lookups and a per-user
 * request ranking. The three list queries run inside read-only TransactionalExecutor callbacks.
 * Each follows the same order: build the WHERE text and a parallel parameter list, capture a count
 * SQL, add ordering, then run the count first and the row query only when the count is positive.
 * Listed requests come back holding only user ids, and setFeedbackRequestRelatedEntity replaces
 * them with users loaded in one batched query. Failures in the JDBC paths are logged and yield
 * whatever rows were collected so far.
 */
package com.lantetia.apps.server.persistence.dao.feedback;

import com.lantetia.apps.converter.config.FeedbackRequestConverterConfig;
import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.dao.feedback.FeedbackRequestDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.server.converter.FeedbackRequestConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.FeedbackRequestBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.FeedbackUserBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.FeedbackEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackRequestEntity;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.gadgets.TodoExcludedItemEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.TodoItem;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;
import com.lantetia.apps.vo.feedback.FeedbackUserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring component implementing FeedbackRequestDao for the FeedbackRequest value type; it holds no
 * mutable state beyond its injected collaborators, so one instance serves all callers.
 */
@Component
public class FeedbackRequestDaoImpl implements FeedbackRequestDao<FeedbackRequest>{

    /**
     * Used only to log exceptions that the JDBC methods swallow; those methods return partial or
     * empty results instead of throwing.
     */
    private Logger logger = LoggerFactory.getLogger(FeedbackRequestDaoImpl.class); 
    
	/**
	 * Active Objects handle used for the simple CRUD calls and passed into every JdbcQuery to
	 * build table SQL.
	 */
	private final ActiveObjects ao;
	/**
	 * Source of the transactional executors that supply the JDBC connection to the list and
	 * ranking queries.
	 */
	private final TransactionalExecutorFactory executorFactory;

	
	/**
	 * Passed to AOUtils when a request is created so audit fields can be filled.
	 */
	private final AuthenticationContext authContext;
	
	/**
	 * Only the Active Objects handle is null-checked; the other two dependencies are stored as
	 * given.
	 */
	@Inject
	public FeedbackRequestDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext,
			@ComponentImport TransactionalExecutorFactory executorFactory)
	{
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
		this.executorFactory = executorFactory;
	}
	
	/**
	 * Looks up by primary key and converts the first match; no row gives an empty Optional rather
	 * than null. Column names are written uppercase throughout this class.
	 */
	@Override
	public Optional<FeedbackRequest> findById(Long companyId, Long id, FeedbackRequestConverterConfig feedbackRequestConverterConfig) {
		final Query query = Query.select().where("id".toUpperCase() + " = ? ", id);

		FeedbackRequestEntity[] entities = ao.find(FeedbackRequestEntity.class, query);
		FeedbackRequest feedbackRequest = null;

		if (entities.length > 0) {
			FeedbackRequestEntity entity = entities[0];
			feedbackRequest = FeedbackRequestConverter.feedbackRequestEntityToVo(entity, feedbackRequestConverterConfig);
		}

		return Optional.ofNullable(feedbackRequest);
	}

	@Override
	public FeedbackRequest createFeedbackRequest(Long companyId, FeedbackRequestVo feedbackRequestVo, FeedbackRequestConverterConfig feedbackRequestConverterConfig) {
        // RESOURCE_TYPE is stored only when a non-blank resource id is given, so a request without
        // a resource always has a null type. Both getFeedbackFor() and getReviewer() must be
        // non-null, as their ids are read directly.
        final FeedbackRequestEntity entity = ao.create(FeedbackRequestEntity.class, new DBParam("message".toUpperCase(), feedbackRequestVo.getMessage()), 
        		new DBParam("resource_id".toUpperCase(), feedbackRequestVo.getResourceId()),
        		new DBParam("resource_type".toUpperCase(), StringUtils.isNotBlank(feedbackRequestVo.getResourceId())?feedbackRequestVo.getResourceType():null),
        		new DBParam("feedback_for_id".toUpperCase(), feedbackRequestVo.getFeedbackFor().getId() ),
        		new DBParam("reviewer_id".toUpperCase(), feedbackRequestVo.getReviewer().getId() ),
        		new DBParam("trigger_source".toUpperCase(), feedbackRequestVo.getTriggerSourceType() ) 
        		);
        // Audit info is applied after the row exists, and the converted value is built from that
        // same entity.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
		return FeedbackRequestConverter.feedbackRequestEntityToVo(entity, feedbackRequestConverterConfig);
	}

	/**
	 * Loads the entity by primary key and hands it to Active Objects for deletion.
	 */
	@Override
	public void delete(Long companyId, Long id) {
		FeedbackRequestEntity entity = ao.get(FeedbackRequestEntity.class, id);
		ao.delete(entity);
	}

	/**
	 * Pages through requests matching the filter, newest id first, and returns a Page whose total
	 * comes from a separate count query. Any exception is logged and the page is built from
	 * whatever was gathered, possibly empty with total 0.
	 */
	public Page<FeedbackRequest> findAll (Long companyId, final Pageable pageable, final FeedbackFilter filter ) {
		// First flag asks for a read-only executor; the second leaves transaction creation to the
		// executor instead of forcing a new one.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(conn -> {
			List<FeedbackRequest> feedbackRequestList = new ArrayList<>();
			int total = 0;
			try {
				Connection connection = conn;
				// FeedbackRequestBuilder decides the selected columns, and its build method reads
				// rows in that same layout, so the two must change together.
				String fieldsStr = StringUtils.join( FeedbackRequestBuilder.getFields(), ",");
				boolean isCount = false;
				JdbcQuery feedbackRequestQuery = new JdbcQuery(connection, ao, fieldsStr, isCount);
				feedbackRequestQuery.from(FeedbackRequestEntity.class).alias(FeedbackRequestEntity.class, "R");
				/*
				 * Creator Related
				 */
				StringBuilder on = new StringBuilder();
				// Joins the creator by matching R.CREATED_BY to the user KEY, not the user ID; it
				// is a LEFT join so requests whose creator row is missing still appear unless a
				// creator filter is set.
				on.append("R.").append("created_by".toUpperCase());
				on.append(" = ");
				on.append("U.").append("key".toUpperCase());
				feedbackRequestQuery.join(UserEntity.class, on.toString(), "LEFT").alias(UserEntity.class, "U");
				StringBuilder whereClause = new StringBuilder();  
				List<Object> params = new ArrayList<>();

				boolean isFirstClause = true;

				// Each filter appends its SQL fragment and pushes its values onto params in the
				// same order, with isFirstClause deciding whether " AND " is needed. For example,
				// creators [5, 7] plus only a start date give "U.ID IN (?,?) AND R.CREATED >= ?"
				// with params [5, 7, fromDate].
				if (!CollectionUtils.isEmpty(filter.getCreatorsIds())) {
					// One "?" per creator id, so a list of three ids yields "(?,?,?)".
					whereClause.append("U.").append("id".toUpperCase()).append(" IN ").append("(").append(String.join( ",", Iterables.transform( filter.getCreatorsIds(), Functions.constant("?") ) ) ).append(")");
					params.addAll(filter.getCreatorsIds());
					isFirstClause = false;
				}
 
				if (!CollectionUtils.isEmpty(filter.getReceiversIds())) {
					if (!isFirstClause)
						whereClause.append(" AND ");

					whereClause.append("R.").append("reviewer_id".toUpperCase()).append(" IN ").append("(").
						append(String.join( ",", Iterables.transform( filter.getReceiversIds(), Functions.constant("?") ) ) ).append(")");
					params.addAll(filter.getReceiversIds());
					isFirstClause = false;
				}

				// Both dates give an inclusive BETWEEN; a single date gives an open-ended bound.
				// DateFormatter widens the start and end values through getFromDate and getToDate.
				if(filter.getStartDate() != null && filter.getEndDate() != null) {
					if (!isFirstClause)
						whereClause.append(" AND ");

					whereClause.append("R.").append("created".toUpperCase()).append(" BETWEEN ? AND ?");
					params.add(DateFormatter.getFromDate(filter.getStartDate()));
					params.add(DateFormatter.getToDate(filter.getEndDate()));
					isFirstClause = false;
				}else if(filter.getStartDate() != null) {
					if (!isFirstClause)
						whereClause.append(" AND ");

					whereClause.append("R.").append("created".toUpperCase()).append(" >= ?");
					params.add(DateFormatter.getFromDate(filter.getStartDate()));
					isFirstClause = false;
				}else if(filter.getEndDate() != null) {
					if (!isFirstClause)
						whereClause.append(" AND ");

					whereClause.append("R.").append("created".toUpperCase()).append(" <= ?");
					params.add(DateFormatter.getToDate(filter.getEndDate()));
					isFirstClause = false;
				}
				if(StringUtils.isNotBlank(filter.getResourceType())) {
					if (!isFirstClause)
						whereClause.append(" AND ");
					// The INDEPENDENT type matches requests whose resource type is either an empty
					// string or NULL, which covers rows stored by createFeedbackRequest without a
					// resource.
					if(ResourceTypes.INDEPENDENT.name().equals(filter.getResourceType())) {
						whereClause.append("(R.").append("resource_type".toUpperCase()).append(" = ? OR ").append("R.")
						.append("resource_type".toUpperCase()).append(" IS NULL)");
						params.add("");
					}else {
						whereClause.append("R.").append("resource_type".toUpperCase()).append(" = ?");
						params.add(filter.getResourceType());
					}
					isFirstClause = false;
				}
				if (!CollectionUtils.isEmpty(filter.getResourceIds())) {
					if (!isFirstClause)
						whereClause.append(" AND ");
					String resourceCommaList = String.join( ",",
							Iterables.transform( filter.getResourceIds(), Functions.constant("?") ) );
					whereClause.append("R.").append("resource_id".toUpperCase()).append(" IN (").append(resourceCommaList).
					append(")");

					params.addAll(filter.getResourceIds());

					isFirstClause = false;
				}
				/**
				 * IsAdminView
				 */
				if(!Boolean.TRUE.equals(filter.getIsAdminView()))
				{
					if (!isFirstClause)
						whereClause.append(" AND ");
					// Outside admin view, a user sees only requests they created (matched by user
					// key) or are reviewer of (matched by user id), so the two parameters use
					// different user fields.
					whereClause.append("( ");
					whereClause.append("R.").append("created_by".toUpperCase()).append(" = ?");
					params.add(filter.getLoggedInUser().getKey());
					whereClause.append(" OR " );
					
					whereClause.append("R.").append("reviewer_id".toUpperCase()).append(" = ?");
					params.add(filter.getLoggedInUser().getId());
					whereClause.append(")");
				}
				
		        // Ordering is fixed to R.ID descending; the loop only turns the id order into SQL
		        // text.
		        Sort sort = Sort.by(Sort.Direction.DESC, "id");
				StringBuilder orderClause = new StringBuilder();
		        for (Sort.Order order : sort) {
		 
		            String by = order.getProperty();
		            Sort.Direction dir = order.getDirection();
		 
		            if ("id".equals(by)) 
		                orderClause.append("R.ID ").append(dir.name());
		        } 
				// The where text and params must stay aligned one-to-one, as setParameters binds
				// them by position.
				feedbackRequestQuery.where(whereClause.toString(),params.toArray());
				// The Pageable offset is narrowed to int for JdbcQuery.
				int offset = (int) pageable.getOffset();
				feedbackRequestQuery.limit(pageable.getPageSize()).offset(offset);
				// Count SQL is captured before order() is called, so the order clause is added
				// only to the row query.
				String countSql = feedbackRequestQuery.getSql(FeedbackRequestEntity.class, true);
				feedbackRequestQuery.order(orderClause.toString());
				String sql = feedbackRequestQuery.getSql(FeedbackRequestEntity.class);
				
				
				// The count runs first; its result sets the page total and decides whether the row
				// query runs at all.
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)) {
					
					feedbackRequestQuery.setParameters(stmtCount);
					
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					// Count-only requests skip fetching rows, so the returned page then has a
					// total but no content.
					if(total > 0 && !filter.isCountRequest()) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)) {
							feedbackRequestQuery.setParameters(stmt);
							feedbackRequestQuery.setQueryStatementProperties(stmt);
							try (ResultSet rs = stmt.executeQuery()) {
								feedbackRequestQuery.setQueryResultSetProperties(rs);
								while (rs.next()) {
									FeedbackRequest feedbackRequest = FeedbackRequestBuilder.build(rs);
									feedbackRequestList.add(feedbackRequest);
								}
							}
						}
					}
				}
				// User enrichment is skipped for count-only requests; for other requests with no
				// rows it does no database work.
				if (!filter.isCountRequest()) {
					setFeedbackRequestRelatedEntity(connection,feedbackRequestList);
				}

			} catch (Exception e) {
				logger.error("Exception in findAll", e);
			}
			// Built even after an exception, so callers cannot tell a failure from an empty
			// result.
			return new PageImpl<FeedbackRequest>(feedbackRequestList,pageable,total);
		});
	}

	/**
	 * Replaces the id-only feedbackFor and reviewer users on each request with fuller users from
	 * one batched lookup. Each request must have non-null feedbackFor and reviewer objects, or the
	 * id mapping throws.
	 */
	private void setFeedbackRequestRelatedEntity(Connection connection, List<FeedbackRequest> requests) {
		// Null ids are dropped; the same id may appear more than once, which only repeats a
		// placeholder in the IN list.
		List<Long> userIds = requests.stream().map(FeedbackRequest::getFeedbackFor).map(User::getId).filter( id -> id != null).collect(Collectors.toList());

		userIds.addAll(requests.stream().map(FeedbackRequest::getReviewer).map(User::getId).filter(id -> id != null).collect(Collectors.toList()));

		Map<Long,User> users = getUsers(connection, userIds);
		
		requests.forEach(request -> {
			// Users not found in the lookup are left as they were, so a failed or partial lookup
			// degrades to id-only users instead of nulls.
			if(users.containsKey(request.getFeedbackFor().getId())) {
				request.setFeedbackFor(users.get(request.getFeedbackFor().getId()));
			}
			if(users.containsKey(request.getReviewer().getId())) {
				request.setReviewer(users.get(request.getReviewer().getId()));
			}
		});

	}

	/**
	 * Loads id, key, display name and status for the given ids with one IN query, keyed by id. An
	 * empty list returns an immutable empty map without touching the database.
	 */
	private Map<Long, User> getUsers(Connection connection, List<Long> userIds) {

		if (userIds.isEmpty())
			return Collections.emptyMap();

		Map<Long,User> users = new HashMap<>();
		List<String> uFields = new ArrayList<>();
		// Column order here matters: the result loop reads them back by position 1 to 4.
		uFields.add("u." + "id".toUpperCase());
		uFields.add("u." + "key".toUpperCase());
		uFields.add("u." + "display_name".toUpperCase());
		uFields.add("u." + "status".toUpperCase());
		
		String uFieldsStr = StringUtils.join(uFields, ",");

		List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
		try {
			JdbcQuery query = new JdbcQuery(connection, ao, uFieldsStr, false);

			query.alias(UserEntity.class, "u");

			String idCommaList = String.join(", ",
					Iterables.transform(userIds, Functions.constant("?")));

			// Placeholders are joined with ", ", so two ids give "u.ID IN ( ?, ? ) ".
			whereClause.append("u." + "id".toUpperCase() + " IN ( " + idCommaList + " ) ");
			params.addAll(userIds);
			query.where(whereClause.toString(), params.toArray());
			String querySql = query.getSql(UserEntity.class);
			try (PreparedStatement stmtUsers = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmtUsers);
				try (ResultSet rsUsers = stmtUsers.executeQuery()) {

					while (rsUsers.next()) {
						// Reads use JDBC positions matching the uFields order: id, key, display
						// name, status.
						long userId = rsUsers.getLong(1);
						String userKey = rsUsers.getString(2);
						String dispName = rsUsers.getString(3);
						// getInt gives 0 for a SQL NULL status, so the user then gets status 0.
						Integer userStatus = rsUsers.getInt(4);
						User user = new UserVo(userId, null, userKey, userKey, null, dispName);
						user.setStatus(userStatus);
						users.put(userId, user);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in getUsers", e);
		}

		// On error the map holds only the users read before the failure.
		return users;
	}
	
	/**
	 * Counts every feedback request row in the table through Active Objects.
	 */
	@Override
	public Long countRequests(Long companyId) {
		return (long) ao.count(FeedbackRequestEntity.class);
	}

	/**
	 * Returns converted requests for the given ids in database order, not the order of the ids
	 * list. Null or empty input returns a new empty list.
	 */
	@Override
	public List<FeedbackRequest> findByIds(Long companyId, List<Long> ids, FeedbackRequestConverterConfig feedbackRequestConverterConfig) {
		List<FeedbackRequest> lst = new ArrayList<FeedbackRequest>();
		
		if(null == ids || ids.isEmpty())
		{
			return lst;
		}
		// List.remove(Object) removes only the first null and changes the caller's list.
		ids.remove(null);
		String placeholderCommaList =  null;
		if(!ids.isEmpty())
		{
			// One "?" per id joined by ", ", so ids [3, 8] give "ID IN (?, ?)".
			placeholderCommaList =  Joiner.on(", ").join(Iterables.transform( ids, Functions.constant("?") ) );
		}
		List<Object> paramArray = new ArrayList<Object>();
		paramArray.addAll(ids);
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("id".toUpperCase()).append(" IN (").append(placeholderCommaList).append(")");
		Query q = Query.select().where(whereClause.toString(),paramArray.toArray());
		FeedbackRequestEntity[] entities = ao.find(FeedbackRequestEntity.class, q);
		for (FeedbackRequestEntity fbRequestEntity : entities) 
		{
			FeedbackRequest fbr = FeedbackRequestConverter.feedbackRequestEntityToVo(fbRequestEntity, feedbackRequestConverterConfig);
			lst.add(fbr);
			
		}
		
		return lst;
	}

	/**
	 * Fetches feedback requests still waiting on the logged-in user and appends them as to-do
	 * items to the shared results object, capping the combined list at ten. Uses the offset
	 * argument rather than the Pageable offset.
	 */
	@Override
	public TodoSearchResults getFeedbackTodos(Long companyId, final Pageable pageable, final FeedbackFilter filter,int offset, TodoSearchResults results) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(conn -> {
			List<FeedbackRequest> feedbackRequestList = new ArrayList<>();
			List< TodoItem > todoList = new ArrayList<>();
			int total = 0;
			// Room left in the shared to-do list: with 4 existing items, limit is 6.
			int limit = 10 - results.getTodos().size();
			try {
				Connection connection = conn;
				String fieldsStr = StringUtils.join( FeedbackRequestBuilder.getFields(), ",");
				boolean isCount = false;
				JdbcQuery feedbackRequestQuery = new JdbcQuery(connection, ao, fieldsStr, isCount);
				feedbackRequestQuery.from(FeedbackRequestEntity.class).alias(FeedbackRequestEntity.class, "R");
				/*
				 * Creator Related
				 */
				StringBuilder on = new StringBuilder();
				on.append("R.").append("created_by".toUpperCase());
				on.append(" = ");
				on.append("U.").append("key".toUpperCase());
				feedbackRequestQuery.join(UserEntity.class, on.toString(), "LEFT").alias(UserEntity.class, "U");
				/*
				 * Feedback Related
				 */
				on = new StringBuilder();
				on.append("R.").append("id".toUpperCase());
				on.append(" = ");
				on.append("F.").append("feedback_request_id".toUpperCase());
				// LEFT joins feedback rows by request id so that requests already answered can be
				// excluded below through a NULL check.
				feedbackRequestQuery.join(FeedbackEntity.class, on.toString(), "LEFT").alias(FeedbackEntity.class, "F");
				
				StringBuilder whereClause = new StringBuilder();  
				List<Object> params = new ArrayList<>();

				boolean isFirstClause = true;

				if (!CollectionUtils.isEmpty(filter.getCreatorsIds())) {
					whereClause.append("U.").append("id".toUpperCase()).append(" IN ").append("(").append(String.join( ",", Iterables.transform( filter.getCreatorsIds(), Functions.constant("?") ) ) ).append(")");
					params.addAll(filter.getCreatorsIds());
					isFirstClause = false;
				}
 
				if (!CollectionUtils.isEmpty(filter.getReceiversIds())) {
					if (!isFirstClause)
						whereClause.append(" AND ");

					whereClause.append("R.").append("reviewer_id".toUpperCase()).append(" IN ").append("(").
						append(String.join( ",", Iterables.transform( filter.getReceiversIds(), Functions.constant("?") ) ) ).append(")");
					params.addAll(filter.getReceiversIds());
					isFirstClause = false;
				}

				if(filter.getStartDate() != null && filter.getEndDate() != null) {
					if (!isFirstClause)
						whereClause.append(" AND ");

					whereClause.append("R.").append("created".toUpperCase()).append(" BETWEEN ? AND ?");
					params.add(DateFormatter.getFromDate(filter.getStartDate()));
					params.add(DateFormatter.getToDate(filter.getEndDate()));
					isFirstClause = false;
				}else if(filter.getStartDate() != null) {
					if (!isFirstClause)
						whereClause.append(" AND ");

					whereClause.append("R.").append("created".toUpperCase()).append(" >= ?");
					params.add(DateFormatter.getFromDate(filter.getStartDate()));
					isFirstClause = false;
				}else if(filter.getEndDate() != null) {
					if (!isFirstClause)
						whereClause.append(" AND ");

					whereClause.append("R.").append("created".toUpperCase()).append(" <= ?");
					params.add(DateFormatter.getToDate(filter.getEndDate()));
					isFirstClause = false;
				}
				if(StringUtils.isNotBlank(filter.getResourceType())) {
					if (!isFirstClause)
						whereClause.append(" AND ");
					if(ResourceTypes.INDEPENDENT.name().equals(filter.getResourceType())) {
						whereClause.append("(R.").append("resource_type".toUpperCase()).append(" = ? OR ").append("R.")
						.append("resource_type".toUpperCase()).append(" IS NULL)");
						params.add("");
					}else {
						whereClause.append("R.").append("resource_type".toUpperCase()).append(" = ?");
						params.add(filter.getResourceType());
					}
					isFirstClause = false;
				}
				if (!CollectionUtils.isEmpty(filter.getResourceIds())) {
					if (!isFirstClause)
						whereClause.append(" AND ");
					String resourceCommaList = String.join( ",",
							Iterables.transform( filter.getResourceIds(), Functions.constant("?") ) );
					whereClause.append("R.").append("resource_id".toUpperCase()).append(" IN (").append(resourceCommaList).
					append(")");

					params.addAll(filter.getResourceIds());

					isFirstClause = false;
				}
				/**
				 * IsAdminView
				 */
				if(!Boolean.TRUE.equals(filter.getIsAdminView()))
				{
					if (!isFirstClause)
						whereClause.append(" AND ");
					whereClause.append("( ");
					// Unlike findAll, non-admin to-dos include only requests where the user is
					// reviewer, not ones they created.
					whereClause.append("R.").append("reviewer_id".toUpperCase()).append(" = ?");
					params.add(filter.getLoggedInUser().getId());
					whereClause.append(")" );

				}
				
				/*
				 *  Filtering for TODO items
				 */
				String todoSubQueryPlaceHolder = "$TODO_SUBQUERY_PLACEHOLDER$";
				String todoSubQuerySql = "";
				// 1. Exclude deleted or completed items and, also those entries for which
				// feedback already provided
				whereClause.append(whereClause.length() > 0 ? " AND " : "").append("R." + "id".toUpperCase() + " NOT IN ( ");
				// The placeholder stands for an excluded-items subquery inlined after SQL
				// generation. It is followed by the answered-request check, which takes no
				// parameter, so the subquery's two parameters must be the last ones in params.
				whereClause.append(todoSubQueryPlaceHolder).append(" ) ");
				// Keeps only requests with no matching feedback row, that is, still unanswered.
				whereClause.append(" AND F." + "feedback_request_id".toUpperCase() + " IS NULL ");
				/**
				 * Sub Query starts here ...
				 */
				String field = "ENTITY_ID";

				try {
					List<Object> subParams = new ArrayList<>();
					// Subquery selecting ENTITY_ID from excluded to-do items of the FEEDBACK type
					// for the logged-in user; the SQL text is kept, and its own subParams list
					// serves only to build that text.
					JdbcQuery subQuery = new JdbcQuery(connection, ao, "tei." + field, false);
					subQuery.from(TodoExcludedItemEntity.class).alias(TodoExcludedItemEntity.class, "tei");
					StringBuilder qStr = new StringBuilder();
					qStr.append("tei.").append("TYPE").append(" = ?");
					subParams.add(SearchEntityEnum.FEEDBACK.getType());

					qStr.append(" AND tei.").append("USER_ID").append(" = ?");

					subParams.add(filter.getLoggedInUser().getId());

					subQuery.where(qStr.toString(), subParams.toArray());

					todoSubQuerySql = subQuery.getSql(TodoExcludedItemEntity.class);

					// The subquery's values are pushed onto the outer params, in the same order as
					// its two placeholders, because its SQL is inlined into the outer statement
					// and bound with it.
					params.add(SearchEntityEnum.FEEDBACK.getType());
					params.add(filter.getLoggedInUser().getId());
					
				} catch (Exception e) {
					logger.error("Error in buildQuery", e);
				}

				/**
				 * Sub Query ends here ...
				 */
		        Sort sort = Sort.by(Sort.Direction.DESC, "id");
				StringBuilder orderClause = new StringBuilder();
		        for (Sort.Order order : sort) {
		 
		            String by = order.getProperty();
		            Sort.Direction dir = order.getDirection();
		 
		            if ("id".equals(by)) 
		                orderClause.append("R.ID ").append(dir.name());
		        }
		        
				feedbackRequestQuery.where(whereClause.toString(),params.toArray());
				
				// The caller's offset is used, so paging continues from the results' previous
				// start index.
				feedbackRequestQuery.limit(pageable.getPageSize()).offset(offset);
				
				String countSql = feedbackRequestQuery.getSql(FeedbackRequestEntity.class, true);
				
				feedbackRequestQuery.order(orderClause.toString());
				
				String sql =  feedbackRequestQuery.getSql(FeedbackRequestEntity.class);
				
				// Replace the place holder with inline sub query 
				if(sql.indexOf(todoSubQueryPlaceHolder) != -1) {
					// The inlined subquery text goes into both the row and count SQL, so both bind
					// the same parameter list.
					sql = sql.replace(todoSubQueryPlaceHolder, todoSubQuerySql);
					countSql = countSql.replace(todoSubQueryPlaceHolder, todoSubQuerySql);
				}
				
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)) {
					
					feedbackRequestQuery.setParameters(stmtCount);
					
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					if(total > 0 && !filter.isCountRequest()) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)) {
							feedbackRequestQuery.setParameters(stmt);
							feedbackRequestQuery.setQueryStatementProperties(stmt);
							try (ResultSet rs = stmt.executeQuery()) {
								feedbackRequestQuery.setQueryResultSetProperties(rs);
								while (rs.next()) {
									FeedbackRequest feedbackRequest = FeedbackRequestBuilder.build(rs);
									feedbackRequestList.add(feedbackRequest);
								}
							}
						}
					}
				}
				// Runs even for count-only requests; with no rows it finds no ids and does
				// nothing.
				setFeedbackRequestRelatedEntity(connection,feedbackRequestList);
			} catch (Exception e) {
				logger.error("Exception in findAll", e);
			}
			
			for(FeedbackRequest request: feedbackRequestList) 
			{
				
				TodoItem<FeedbackRequest> item = new TodoItem<>(SearchEntityEnum.FEEDBACK.getType(), request);
				todoList.add(item);
			}
			
			// More is shown only when this page filled the remaining room and matches exceed it.
			// With limit 6: 6 items and total 15 gives true; 3 items gives false whatever the
			// total.
			boolean showMore = limit > todoList.size()?false:total > limit;
			
			results.setShowMore(showMore);
			// Next start index for the following call: offset 20 with 6 new items gives 26.
			results.setStartIndex(offset + todoList.size());
			
			results.getTodos().addAll(todoList);
			
			return results;
		});
	}

	/**
	 * Ranks active users by how many feedback requests they created between two dates, one page at
	 * a time, with each user's designation joined in. The total counts distinct qualifying users,
	 * not requests.
	 */
	@Override
	public Page<FeedbackUserVo> getRequestCreatedTopUsers(Long companyId, Date start, Date end, Pageable req) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(conn -> {
			List<FeedbackUserVo> requesters = new ArrayList<>();
			long total = 0;
			
			try {
				Connection connection = conn;
				String fields= String.join(", ", FeedbackUserBuilder.FB_USER_FIELDS);
				boolean isCount = false;
				final JdbcQuery reqQuery = new JdbcQuery(connection, ao, fields, isCount);
				reqQuery.from(UserEntity.class).alias(UserEntity.class, "u");
				
				StringBuilder onStr = new StringBuilder();
				onStr.append("u.").append("key".toUpperCase());
				onStr.append(" = ");
				onStr.append("f.").append("created_by".toUpperCase());
				
				// Join with no type given, unlike the LEFT joins, linking users to requests they
				// created by user KEY.
				reqQuery.join(FeedbackRequestEntity.class, onStr.toString()).alias(FeedbackRequestEntity.class, "f");
				
				onStr = new StringBuilder();
				onStr.append("u.").append("designation_id".toUpperCase());
				onStr.append(" = ");
				onStr.append("d.").append("id".toUpperCase());
				
				// LEFT join so users without a designation still appear.
				reqQuery.join(DesignationEntity.class, onStr.toString(),"LEFT").alias(DesignationEntity.class, "d");
				
				StringBuilder whereClause = new StringBuilder();  
				List<Object> params = new ArrayList<>();
				
				// Only active users count, and only requests created within the widened date
				// range.
				whereClause.append("u.").append("status".toUpperCase()).append(" = ? ");
				params.add(User.ACTIVE);
				
				whereClause.append(" AND ");
				
				whereClause.append("f.").append("created".toUpperCase()).append(" BETWEEN ? AND ? ");
				params.add(DateFormatter.getFromDate(start));
				params.add(DateFormatter.getToDate(end));
				
				List<String> grpByFields = new ArrayList<String>(FeedbackUserBuilder.FB_USER_FIELDS);
				// remove(int) drops the last field by index; the remaining fields form GROUP BY,
				// while the last one is replaced by a COUNT expression below.
				grpByFields.remove(FeedbackUserBuilder.FB_USER_FIELDS.size()-1);
				
				String reqCount = "REQUEST_COUNT";
				
				reqQuery.where(whereClause.toString(), params.toArray())
						.group(String.join(", ", grpByFields))
						.having(reqCount + " > 0");
				
				// Count SQL is taken before order, offset and limit are set, so the inner grouped
				// query returns every qualifying user.
				String countSql= reqQuery.getSql(UserEntity.class);
				 
				// FB_COUNT is expected as a column name in the generated SQL; higher counts come
				// first.
				reqQuery.order("FB_COUNT DESC");
				reqQuery.offset((int) req.getOffset()).limit(req.getPageSize());
				
				String sql = reqQuery.getSql(UserEntity.class);
				
				String countField = new StringBuilder(" COUNT(").append("f.")
						.append(reqQuery.processId("id".toUpperCase())).append(")").toString();
				
				// Text replacement of the generated SQL: the selected request id becomes
				// COUNT(f.ID) and the HAVING alias becomes the same expression. Both use processId
				// so the search text matches what getSql emitted.
				sql = sql.replace("f." + reqQuery.processId("id".toUpperCase()), countField);
				countSql = countSql.replace("f." + reqQuery.processId("id".toUpperCase()), countField);
				
				sql = sql.replace(reqQuery.processId(reqCount), countField);
				countSql = countSql.replace(reqQuery.processId(reqCount), countField);
				
				String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
				// Wraps the grouped query to count its rows. Oracle rejects "as" before a
				// derived-table alias, so the alias is added only for other databases; the check
				// is an exact match on the lowercased product name.
				countSql = new StringBuilder("SELECT COUNT(*) FROM (").append(countSql).append(")")
						.append(("oracle".equalsIgnoreCase(databaseProductName)) ?"":" as t")
						.toString();
				
				// handle the scenario where column "KEY" is a reserved name
				if(databaseProductName.startsWith("microsoft")) 
				{
					// For product names starting with "microsoft", the user KEY column is
					// double-quoted, since KEY is a reserved word there.
					String changedKeyColumn = "u.\"" + "key".toUpperCase() + "\"";
					sql = sql.replace("u."+"key".toUpperCase(), changedKeyColumn);
					countSql = countSql.replace("u."+"key".toUpperCase(), changedKeyColumn);
				}
				try (PreparedStatement stmtCnt = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					reqQuery.setParameters(stmtCnt);
					try(ResultSet rsCount = stmtCnt.executeQuery()){
						total = rsCount.next()?rsCount.getInt(1):0;
					}
					
					// Rows are fetched only when at least one user qualifies.
					if(total > 0) {
						
						try(PreparedStatement statement = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
							reqQuery.setParameters(statement);
							
							reqQuery.setQueryStatementProperties(statement);
							try(ResultSet rs = statement.executeQuery()) {
								
								reqQuery.setQueryResultSetProperties(rs);
								while (rs.next()) {
									FeedbackUserVo user = FeedbackUserBuilder.buildFbUser(rs);
									
									requesters.add(user);
								}
							}
						}
					}
				}
			} catch(Exception e){
				logger.error("Error in getRequestCreatedTopUsers", e);
			}
			// As in findAll, an exception leaves a logged error and a page built from whatever was
			// read.
			return new PageImpl<FeedbackUserVo>(requesters, req, total);
		});
	}

}
