/*
 * Stores and reads objective cycles through Active Objects, soft-deleting rows by setting their
 * is_deleted flag instead of removing them. Single-row work uses ao.create, ao.get, ao.find and
 * ao.count directly. The list queries build SQL with JdbcQuery inside a read-only transactional
 * executor, append a placeholder token to the WHERE text, and swap it for a hand-built CASE-based
 * ORDER BY once the SQL string exists. Paged listing also runs a count query first, and its total
 * reaches findAll through the shared totalCycleCount field.
 */
package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveCycleDao;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.server.converter.ObjectiveCycleConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveCycleBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.objective.ObjectiveCycleFilter;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveCycleDaoImpl implements ObjectiveCycleDao<ObjectiveCycle> {

	private Logger logger = LoggerFactory.getLogger(ObjectiveCycleDaoImpl.class);
	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
	private final TransactionalExecutorFactory executorFactory;
	/**
	 * Written only by preparedStatementExcution, and only when a PageRequest is given, which
	 * happens only through findAll; findAll then reads it to size the page, so the value is shared
	 * across calls on this component.
	 */
	private int totalCycleCount;
	/**
	 * Appended at the end of the WHERE text so it sits where an ORDER BY belongs in the generated
	 * SQL; the page query replaces it with the CASE ordering and the count query replaces it with
	 * a single space.
	 */
	private static final String ORDER_BY_PLACEHOLDER = "$ORDER_BY_PLACEHOLDER$";
	private static final String WHEN = "WHEN ";
	/**
	 * Every use is followed by a parameter added to the bound list in the same order, since JDBC
	 * binds positionally.
	 */
	private static final String EQUAL_ASSIGN = " = ? ";
	private static final String AND = " AND ";

	@Inject
	public ObjectiveCycleDaoImpl(@ComponentImport final ActiveObjects ao, final AuthenticationContext authContext,
			@ComponentImport final TransactionalExecutorFactory executorFactory) {
		// Only the Active Objects handle is null-checked; the other two collaborators are stored
		// as given.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authContext;
		this.executorFactory = executorFactory;
	}

	/**
	 * Search objective cycles by title for the picker
	 */
	@Override
	public List<ObjectiveCycle> searchObjectiveCyclesPicker(Long companyId, String query, Boolean includeClosed,
			Boolean includeArchived) {
		// Read-only executor without forcing a new transaction; the lambda's return value becomes
		// the method's result.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveCycleBuilder.FIELDS, ",");
			List<ObjectiveCycle> resultList = new ArrayList<>();
			StringBuilder orderClause = new StringBuilder();
			try {
				JdbcQuery objCycleQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objCycleQuery.from(ObjectiveCycleEntity.class).alias(ObjectiveCycleEntity.class, "oc");

				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();

				// Soft-deleted cycles are always excluded, so Boolean.FALSE is the first bound
				// parameter.
				whereClause.append("oc.").append("is_deleted".toUpperCase())
						.append(EQUAL_ASSIGN);
				params.add(Boolean.FALSE);
				// Comparing against Boolean.FALSE means a null flag behaves like true: closed
				// cycles are kept unless the caller explicitly passes false. The archived flag
				// below follows the same rule.
				if (Boolean.FALSE.equals(includeClosed)) {
					whereClause.append(AND).append("oc.").append("status"
							.toUpperCase()).append(" NOT IN ( ? ) ");
					params.add(ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus());
				}
				if (Boolean.FALSE.equals(includeArchived)) {
					whereClause.append(AND).append("oc.").append("status"
							.toUpperCase()).append(" NOT IN ( ? ) ");
					params.add(ObjectiveCycleStatusEnum.ARCHIVED.getStatus());
				}
				// Case-insensitive substring match on the title, e.g. query "Q3" binds "%q3%". A
				// null query throws at toLowerCase, inside the try, so it is logged and an empty
				// list is returned.
				whereClause.append(AND).append("LOWER(").append("oc.").append(objCycleQuery
						.processId("title".toUpperCase())).append(") LIKE ? ");
				params.add("%" + query.toLowerCase() + "%");

				// Must come after the last condition so the replaced ORDER BY lands after the
				// complete WHERE clause.
				whereClause.append(ORDER_BY_PLACEHOLDER);
				objCycleQuery.where(whereClause.toString(), params.toArray());

				// Status rank: pending review 1, ready to close 2, active 3, scheduled 4, closed
				// 5, archived 6, any other status 0, so unknown statuses sort first under ASC.
				// Ties go to the latest end date first, then title alphabetically; e.g. two active
				// cycles ending on the same day are ordered by title.
				orderClause.append(" ORDER BY CASE ");
				orderClause.append(WHEN).append("oc.").append(objCycleQuery.processId(
						"status".toUpperCase())).append(" = ").append(ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus()).append(" THEN 1 ");//pending for review has first priority
				orderClause.append(WHEN).append("oc.").append(objCycleQuery.processId(
						"status".toUpperCase())).append(" = ").append(ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus()).append("").append(" THEN 2 ");//then comes Ready to close
				orderClause.append(WHEN).append("oc.").append(objCycleQuery.processId(
						"status".toUpperCase())).append(" = ").append(ObjectiveCycleStatusEnum.ACTIVE.getStatus()).append(" THEN 3 ");//then active
				orderClause.append(WHEN).append("oc.").append(objCycleQuery.processId(
						"status".toUpperCase())).append(" = ").append(ObjectiveCycleStatusEnum.SCHEDULE.getStatus()).append(" THEN 4 ");//then scheduled
				orderClause.append(WHEN).append("oc.").append(objCycleQuery.processId(
						"status".toUpperCase())).append(" = ").append(ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus()).append(" THEN 5 ");//then closed
				orderClause.append(WHEN).append("oc.").append(objCycleQuery.processId(
						"status".toUpperCase())).append(" = ").append(ObjectiveCycleStatusEnum.ARCHIVED.getStatus()).append(" THEN 6 ELSE 0 END ASC");//then archived
				orderClause.append(", oc.").append(objCycleQuery.processId(
						"end_date".toUpperCase())).append(" DESC");
				orderClause.append(", oc.").append(objCycleQuery.processId("title"
						.toUpperCase())).append(" ASC");

				// The SQL still holds the placeholder token at this point; the custom ordering is
				// spliced in next.
				String sql = objCycleQuery.getSql(ObjectiveCycleEntity.class );


				//Here we are changing the order by clause because the order of the jdbc query is not automatically based on the
				// CASE condition mentioned in the above,
				if(sql.indexOf(ORDER_BY_PLACEHOLDER) != -1) {
					sql = sql.replace(ORDER_BY_PLACEHOLDER, orderClause.toString());
				}

				// The try-with-resources closes the statement, and the result set below it, even
				// when mapping a row fails.
				try (PreparedStatement stmt = connection
						.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					// Binds params in the order they were added to the where text, so the where
					// and params construction above must stay in step.
					objCycleQuery.setParameters(stmt);
					objCycleQuery.setQueryStatementProperties(stmt);

					try (ResultSet rs = stmt.executeQuery()) {
						objCycleQuery.setQueryResultSetProperties(rs);

						// Each row is mapped by ObjectiveCycleBuilder, which reads the columns
						// selected through ObjectiveCycleBuilder.FIELDS.
						while (rs.next()) {
							ObjectiveCycle objCycle = ObjectiveCycleBuilder.build(rs);
							resultList.add(objCycle);
						}
					}
				}
			} catch (Exception e) {
				// Any failure is logged and swallowed; the caller gets whatever rows were mapped
				// before it, which may be none.
				logger.error("Exception in searchObjectiveCyclesPicker", e);
			}

			return new ArrayList<>(resultList);
		});
	}

	/**
	 * Add ObjectiveCycle entity to database
	 */
	@Override
	public ObjectiveCycle add(Long companyId, ObjectiveCycleVo objectiveCycleVo) {
		// Column keys are upper-cased column names; the Vo's due date is stored in the end_date
		// column.
		ObjectiveCycleEntity entity = ao.create(ObjectiveCycleEntity.class, new DBParam("title".toUpperCase(), objectiveCycleVo.getTitle()),
				new DBParam("status".toUpperCase(), objectiveCycleVo.getStatus()), 
				new DBParam("is_deleted".toUpperCase(), objectiveCycleVo.getIsDeleted()),
				new DBParam("duration".toUpperCase(), objectiveCycleVo.getDuration()), 
				new DBParam("grading_type".toUpperCase(), objectiveCycleVo.getGradingType()),
				new DBParam("grading_settings".toUpperCase(), objectiveCycleVo.getGradingSetting()),
				new DBParam("start_date".toUpperCase(), objectiveCycleVo.getStartDate()),
				new DBParam("end_date".toUpperCase(), objectiveCycleVo.getDueDate()),
				new DBParam("message".toUpperCase(), objectiveCycleVo.getMessage()));
		// Audit fields are filled in after the row is created.
		AOUtils.setAuditInfoOnCreate(entity, authContext);
		return ObjectiveCycleConverter.objectiveCycleEntityToVo(entity);
	}

	/**
	 * update objective cycle details
	 */
	@Override
	public ObjectiveCycle update(Long companyId, ObjectiveCycleVo objectiveCycleVo) {
		// Partial update: fields left null in the Vo keep their stored values, and a missing id
		// leaves nothing to change.
		ObjectiveCycleEntity entity = ao.get(ObjectiveCycleEntity.class, objectiveCycleVo.getId());
		if (entity != null) {
			// A blank title, not just a null one, leaves the existing title untouched.
			if (StringUtils.isNotBlank(objectiveCycleVo.getTitle())) {
				entity.setTitle(objectiveCycleVo.getTitle());
			}
			if (objectiveCycleVo.getStatus() != null) {
				entity.setStatus(objectiveCycleVo.getStatus());
			}
			if (objectiveCycleVo.getIsDeleted() != null) {
				entity.setIsDeleted(objectiveCycleVo.getIsDeleted());
			}
			if (objectiveCycleVo.getDuration() != null) {
				entity.setDuration(objectiveCycleVo.getDuration());
			}
			if (objectiveCycleVo.getGradingType() != null) {
				entity.setGradingType(objectiveCycleVo.getGradingType());
			}
			if (objectiveCycleVo.getGradingSetting() != null) {
				entity.setGradingSetting(objectiveCycleVo.getGradingSetting());
			}
			if (objectiveCycleVo.getStartDate() != null) {
				entity.setStartDate(objectiveCycleVo.getStartDate());
			}
			if (objectiveCycleVo.getDueDate() != null) {
				entity.setDueDate(objectiveCycleVo.getDueDate());
			}
			if (objectiveCycleVo.getMessage() != null) {
				entity.setMessage(objectiveCycleVo.getMessage());
			}
			AOUtils.setAuditInfoOnModify(entity, authContext);
			// Persists all setter changes, including the audit fields, in one save.
			entity.save();
		}
		return ObjectiveCycleConverter.objectiveCycleEntityToVo(entity);

	}

	/**
	 * Retrieve all objective cycles where isDeleted is false
	 */
	@Override
	public synchronized Page<ObjectiveCycle> findAll(Long companyId, PageRequest req, ObjectiveCycleFilter filter) {
		// Runs the count and page queries, setting totalCycleCount before the next lines read it;
		// synchronized so another findAll cannot overwrite the total between the query and the
		// PageImpl construction.
		List<ObjectiveCycle> cycles = getAllObjectiveCycles(req, filter);
		PageRequest pageRequest = PageRequest.of(req.getPageNumber(), req.getPageSize(), req.getSort());
		return new PageImpl<>(cycles, pageRequest, totalCycleCount);
	}

	/**
	 * Get objective cycle details by ID
	 */
	@Override
	public Optional<ObjectiveCycle> findById(Long companyId, Long id) {
		// Deleted cycles count as absent, so looking up a soft-deleted id yields an empty
		// Optional.
		Query query = Query.select().where(
				"id".toUpperCase() + EQUAL_ASSIGN + AND + "is_deleted".toUpperCase() + EQUAL_ASSIGN, id,
				Boolean.FALSE);
		ObjectiveCycleEntity entities[] = ao.find(ObjectiveCycleEntity.class, query);
		ObjectiveCycle objectiveCycle = null;
		if (entities.length > 0) {
			ObjectiveCycleEntity entity = entities[0];
			objectiveCycle = ObjectiveCycleConverter.objectiveCycleEntityToVo(entity);
			/* Add the logic to calculate grading type edit */
			StringBuilder qStr = new StringBuilder();
			List<Object> params = new ArrayList<>();
			// Counts this cycle's objectives that have reached grading-related statuses (ready for
			// grading, closed, ready to close).
			qStr.append("objective_cycle_id".toUpperCase()).append(" = ");
			qStr.append("?");
			params.add(id);
			qStr.append(AND).append("status".toUpperCase()).append(" IN ").append("(?, ?, ?)");
			params.add(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus());
			params.add(ObjectiveStatusEnum.CLOSED.getStatus());
			params.add(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus());
			Query countQ = Query.select().where(qStr.toString(), params.toArray());
			int count = ao.count(ObjectiveEntity.class, countQ);
			// Grading type stays editable only while no objective is in those statuses; e.g. one
			// objective ready for grading gives count 1 and disallows editing.
			objectiveCycle.setIsGradingTypeEditAllowed(count <= 0);
		}
		return Optional.ofNullable(objectiveCycle);
	}

	/**
	 * update objective cycle field isDeleted to true
	 */
	@Override
	public void delete(Long companyId, Long id) {
		// Soft delete: the row stays and only is_deleted and the audit fields change; an unknown
		// id does nothing.
		ObjectiveCycleEntity entity = ao.get(ObjectiveCycleEntity.class, id);
		if (entity != null) {
			entity.setIsDeleted(Boolean.TRUE);
			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
		}
		// The converted value is not returned or stored.
		ObjectiveCycleConverter.objectiveCycleEntityToVo(entity);
	}

	@Override
	public List<ObjectiveCycle> findAllByCompanies(Set<Long> companyIds) {
		// With no PageRequest or filter, every non-deleted cycle is returned unpaged, no count
		// runs, and the status CASE gets no explicit direction, so SQL's default ascending order
		// applies.
		return getAllObjectiveCycles(null, null);
	}
	
	/**
	 * Get all Objective cycles based on a filter ids
	 */
	private List<ObjectiveCycle> getAllObjectiveCycles(PageRequest req, ObjectiveCycleFilter filter) {
		// Same flow as the picker search, but the filter supplies the conditions and the
		// PageRequest supplies paging and the status-rank direction.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveCycleBuilder.FIELDS, ",");
			List<ObjectiveCycle> resultList = new ArrayList<>();
			StringBuilder orderClause = new StringBuilder();
			try {
				JdbcQuery objCycleQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objCycleQuery.from(ObjectiveCycleEntity.class).alias(ObjectiveCycleEntity.class, "oc");

				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();

				whereClause.append("oc.").append("is_deleted".toUpperCase())
						.append(EQUAL_ASSIGN);
				params.add(Boolean.FALSE);

				// cycle filter where clause
				cycleStatusIdWhereClause(filter, whereClause, params);
				// Placed after the filter conditions so the ORDER BY follows the complete WHERE
				// clause.
				whereClause.append(ORDER_BY_PLACEHOLDER);
				objCycleQuery.where(whereClause.toString(), params.toArray());

				// The direction from getSortOrder applies only to the status rank; end date stays
				// descending and title ascending whatever the request asks.
				orderClause.append(" ORDER BY CASE ").append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase()))
						.append(" = ").append(ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus())
						.append(" THEN 1 ")// pending for review has first priority
						.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase()))
						.append(" = ").append(ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus())
						.append(" THEN 2 ")// then comes Ready to close
						.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase()))
						.append(" = ").append(ObjectiveCycleStatusEnum.ACTIVE.getStatus()).append(" THEN 3 ")// then
																													// active
						.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase()))
						.append(" = ").append(ObjectiveCycleStatusEnum.SCHEDULE.getStatus()).append(" THEN 4 ")// then
																														// scheduled
						.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase()))
						.append(" = ").append(ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus())
						.append(" THEN 5 ")// then closed
						.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase()))
						.append(" = ").append(ObjectiveCycleStatusEnum.ARCHIVED.getStatus())
						.append(" THEN 6 ELSE 0 END ").append(getSortOrder(req)).append(", ").append("oc.")
						.append(objCycleQuery
								.processId("end_date".toUpperCase()))
						.append(" DESC, ").append("oc.").append(objCycleQuery
								.processId("title".toUpperCase())).append(" ASC");

				// Adds start date as the final tie-breaker, but only when a status filter is
				// present.
				cycleOrderClause(filter, orderClause, objCycleQuery);

				// prepared statement execution
				preparedStatementExcution(req, connection, objCycleQuery);

				// Built after preparedStatementExcution has set limit and offset on the query, and
				// after the count SQL was taken from it.
				String sql = objCycleQuery.getSql(ObjectiveCycleEntity.class );

				//Here we are changing the order by clause because the order of the jdbc query is not automatically based on the
				// CASE condition mentioned in the above,
				if(sql.indexOf(ORDER_BY_PLACEHOLDER) != -1) {
					sql = sql.replace(ORDER_BY_PLACEHOLDER, orderClause.toString());
				}

				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					objCycleQuery.setParameters(stmt);
					objCycleQuery.setQueryStatementProperties(stmt);

					try (ResultSet rs = stmt.executeQuery()) {
						objCycleQuery.setQueryResultSetProperties(rs);

						while (rs.next()) {
							ObjectiveCycle objCycle = ObjectiveCycleBuilder.build(rs);
							resultList.add(objCycle);
						}
					}
				}
			} catch (Exception e) {
				logger.error("Exception in getAllObjectiveCycles", e);
			}
			return new ArrayList<>(resultList);
		});
	}

	/**
	 * 
	 * This method is used to get the sort order dynamically from
	 * UI request. If no direction is specified, it will apply the default order by based on Objective cycle status.
	 */
	private String getSortOrder(PageRequest req) {
		// Stays empty when there is no request, leaving the CASE ordering without a direction
		// keyword.
		String sortDirection = "";
		if (req != null) {
			Sort sort = req.getSort();
			// An unsorted request falls back to ascending.
			if (sort.isUnsorted()) {
				sort = Sort.by(Sort.Direction.ASC, "status");
			}
			// Only the direction of the last order survives and property names are ignored; e.g.
			// sorting by title ASC then end date DESC yields "DESC".
			for (Sort.Order order : sort) {
				Sort.Direction dir = order.getDirection();
				sortDirection = dir.name();
			}
		}
		return sortDirection;
	}

	/**
	 * prepared Statement Execution
	 */
	private void preparedStatementExcution(PageRequest req, Connection connection, JdbcQuery objCycleQuery)
			throws SQLException {
		// Without a request no paging is applied and the total is left unchanged.
		if (req != null) {
			// The long offset is narrowed to int; e.g. page 2 with size 20 gives limit 20, offset
			// 40.
			objCycleQuery.limit(req.getPageSize()).offset((int) req.getOffset());
			// The second argument produces the counting form of the same query, whose first column
			// is read below as the total.
			String countSql = objCycleQuery.getSql(ObjectiveCycleEntity.class, true);
			if (countSql.indexOf(ORDER_BY_PLACEHOLDER) != -1) {
				// The count needs no ordering, so the placeholder becomes a space.
				countSql = countSql.replace(ORDER_BY_PLACEHOLDER, " ");
			}
			try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				// Same parameters as the page query, since the count SQL keeps the same WHERE
				// text.
				objCycleQuery.setParameters(stmtCount);
				try (ResultSet rsCount = stmtCount.executeQuery()) {
					// A count query returning no row yields a total of 0.
					totalCycleCount = rsCount.next() ? rsCount.getInt(1) : 0;
				}
			}
		}
	}

	/**
	 * Cycle order clause
	 */
	private void cycleOrderClause(ObjectiveCycleFilter filter, StringBuilder orderClause, JdbcQuery objCycleQuery) {
		// Start date runs descending if the filter includes pending review, ready to close,
		// active, closed or archived; e.g. a filter of only scheduled gives ascending.
		if (filter != null && CollectionUtils.isNotEmpty(filter.getStatusIds())) {
			// The leading comma continues the ORDER BY list built before this call.
			orderClause.append(" ,oc.").append(objCycleQuery
					.processId("start_date".toUpperCase()));
			if (filter.getStatusIds().contains(ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus())
					|| filter.getStatusIds().contains(ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus())
					|| filter.getStatusIds().contains(ObjectiveCycleStatusEnum.ACTIVE.getStatus())
					|| filter.getStatusIds().contains(ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus())
					|| filter.getStatusIds().contains(ObjectiveCycleStatusEnum.ARCHIVED.getStatus())) {
				orderClause.append(" DESC");
			} else {
				orderClause.append(" ASC");
			}
		}
	}

	/**
	 * cycle status id where clause
	 */
	private void cycleStatusIdWhereClause(ObjectiveCycleFilter filter, StringBuilder whereClause,
			List<Object> params) {
		// One placeholder per status id, e.g. three ids give "IN (?, ?, ?)"; the ids are added to
		// params in the same iteration order, keeping binding aligned.
		if (filter != null && CollectionUtils.isNotEmpty(filter.getStatusIds())) {
			whereClause.append(AND).append("oc.").append("status".toUpperCase())
					.append(" IN (");
			String csvPlaceHolder = String
					.join(", ", Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filter.getStatusIds());
		}
		// The id filter is ANDed with any status filter, so a cycle must satisfy both; an empty or
		// null set adds no condition.
		if (filter != null && CollectionUtils.isNotEmpty(filter.getIds())) {
			whereClause.append(AND).append("oc.").append("id".toUpperCase())
					.append(" IN (");
			String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filter.getIds());
		}
	}
	@Override
	public List<ObjectiveCycle> findByIds(Long companyId, List<Long> ids) {
		// Null or empty ids return an empty list without querying; otherwise the match is on id
		// alone, with no is_deleted condition, e.g. two ids give "ID IN ( ?, ? )".
		if (CollectionUtils.isNotEmpty(ids)) {
			String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(ids, Functions.constant("?")));
			List<Object> paramArray = new ArrayList<>();
			paramArray.addAll(ids);
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("id".toUpperCase())
					.append(" IN ( " + placeholderCommaList + " )");
			Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
			ObjectiveCycleEntity[] entities = ao.find(ObjectiveCycleEntity.class, q);
			ArrayList<ObjectiveCycleEntity> lst = Lists.newArrayList(entities);
			return ObjectiveCycleConverter.objCycleEntiColleToObjeVoColle(lst);
		} else {
			return Collections.emptyList();
		}
	}

}
