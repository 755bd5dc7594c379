/*
 * Reads and writes objective cycle records through Active Objects. Create, update, soft delete and
 * id lookups use plain ActiveObjects calls, while the picker search and the listing build JDBC SQL
 * by hand with a JdbcQuery aliased "oc". In both searches a placeholder token ends the WHERE text,
 * and once JdbcQuery renders the SQL that token is swapped for a CASE-based ORDER BY ranking
 * cycles by status. A paged listing first runs a count query that stores its total in the
 * totalCycleCount field, and findAll reads that field afterwards to build the page.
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
	 * Total rows matching the last paged listing, written by preparedStatementExcution and read by
	 * findAll. It is instance state shared by every call, so findAll holds the object's lock while
	 * it fills and reads it.
	 */
	private int totalCycleCount;

	/**
	 * Appended as the last piece of the WHERE text so an ORDER BY can be spliced in after
	 * JdbcQuery renders the SQL; the count query replaces it with a blank instead.
	 */
	private static final String ORDER_BY_PLACEHOLDER = "$ORDER_BY_PLACEHOLDER$";
	private static final String WHEN = "WHEN ";
	/**
	 * Binds one parameter; used for the leading is_deleted test.
	 */
	private static final String EQUAL_ASSIGN = " = ? ";
	private static final String AND = " AND ";

	@Inject
	public ObjectiveCycleDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authContext,
			@ComponentImport TransactionalExecutorFactory executorFactory) {
		// Only ao is null-checked here; the other two collaborators are stored as given.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authContext;
		this.executorFactory = executorFactory;
	}

	/**
	 * Returns non-deleted cycles whose title contains the query text, case-insensitively, ranked
	 * by status, then newest end date, then title. Closed or archived cycles are dropped only when
	 * the matching flag is exactly FALSE, so null behaves like true.
	 */
	@Override
	public List<ObjectiveCycle> searchObjectiveCyclesPicker(Long companyId, String query, Boolean includeClosed,
			Boolean includeArchived) {

		// Read-only executor that does not require a new transaction; the lambda receives the
		// connection it runs on.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return executor.execute((Connection connection) -> {
			String fieldsStr = StringUtils.join(ObjectiveCycleBuilder.FIELDS, ",");
			List<ObjectiveCycle> resultList = new ArrayList<ObjectiveCycle>();

			StringBuilder orderClause = new StringBuilder();
			// Any exception in here, including a null query or a SQL error, is logged and
			// swallowed, and the rows gathered so far are returned. A failure therefore looks like
			// a short or empty result to the caller.
			try {
				JdbcQuery objCycleQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objCycleQuery.from(ObjectiveCycleEntity.class).alias(ObjectiveCycleEntity.class, "oc");

				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				// The deleted test always comes first, so every later condition can start with
				// AND.
				whereClause.append("oc.").append("is_deleted".toUpperCase()).append(EQUAL_ASSIGN);
				params.add(Boolean.FALSE);
				if (Boolean.FALSE.equals(includeClosed)) {

					whereClause.append(AND).append("oc.").append("status".toUpperCase())
							.append(" NOT IN ( ? ) ");
					// Each NOT IN carries one placeholder and one status value, added to params in
					// the same order as the SQL text so binding lines up.
					params.add(ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus());
				}
				if (Boolean.FALSE.equals(includeArchived)) {

					whereClause.append(AND).append("oc.").append("status".toUpperCase())
							.append(" NOT IN ( ? ) ");

					params.add(ObjectiveCycleStatusEnum.ARCHIVED.getStatus());
				}

				whereClause.append(AND).append("LOWER(").append("oc.")
						.append(objCycleQuery.processId("title".toUpperCase())).append(") LIKE ? ");

				// Example: query "Q3" binds "%q3%", which matches against LOWER(title), so a title
				// "Team Q3 Plan" is found. A % or _ typed by the user is passed through and acts
				// as a LIKE wildcard.
				params.add("%" + query.toLowerCase() + "%");

				// the order clause is substituted into the generated SQL below
				whereClause.append(ORDER_BY_PLACEHOLDER);
				objCycleQuery.where(whereClause.toString(), params.toArray());

				// The status values are concatenated into the SQL text rather than bound. Pending
				// review ranks 1 through archived at 6, and any other status falls to ELSE 0, so
				// it sorts ahead of all ranked ones.
				orderClause.append(" ORDER BY CASE ");
				orderClause.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase())).append(" = ")
						.append(ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus()).append(" THEN 1 ");
				orderClause.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase())).append(" = ")
						.append(ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus()).append("").append(" THEN 2 ");
				orderClause.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase())).append(" = ")
						.append(ObjectiveCycleStatusEnum.ACTIVE.getStatus()).append(" THEN 3 ");
				orderClause.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase())).append(" = ")
						.append(ObjectiveCycleStatusEnum.SCHEDULE.getStatus()).append(" THEN 4 ");
				orderClause.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase())).append(" = ")
						.append(ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus()).append(" THEN 5 ");
				orderClause.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase())).append(" = ")
						.append(ObjectiveCycleStatusEnum.ARCHIVED.getStatus()).append(" THEN 6 ELSE 0 END ASC");
				orderClause.append(", oc.").append(objCycleQuery.processId("end_date".toUpperCase()))
						.append(" DESC");
				orderClause.append(", oc.").append(objCycleQuery.processId("title".toUpperCase()))
						.append(" ASC");
				String sql = objCycleQuery.getSql(ObjectiveCycleEntity.class);
				// If the rendered SQL no longer contains the token, it runs without any ORDER BY.
				if (sql.indexOf(ORDER_BY_PLACEHOLDER) != -1) {
					sql = sql.replace(ORDER_BY_PLACEHOLDER, orderClause.toString());
				}

				// Parameters are bound from the same JdbcQuery that generated the SQL, so their
				// order matches the placeholders in the WHERE text.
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
				logger.error("Exception in searchObjectiveCyclesPicker", e);
			}

			return new ArrayList<ObjectiveCycle>(resultList);
		});
	}

	@Override
	public ObjectiveCycle add(Long companyId, ObjectiveCycleVo objectiveCycleVo) {

		// Every column is taken from the value object as is, nulls included; the end_date column
		// is filled from getDueDate.
		ObjectiveCycleEntity entity = this.ao.create(ObjectiveCycleEntity.class,
				new DBParam("title".toUpperCase(), objectiveCycleVo.getTitle()),
				new DBParam("status".toUpperCase(), objectiveCycleVo.getStatus()),
				new DBParam("is_deleted".toUpperCase(), objectiveCycleVo.getIsDeleted()),
				new DBParam("duration".toUpperCase(), objectiveCycleVo.getDuration()),
				new DBParam("grading_type".toUpperCase(), objectiveCycleVo.getGradingType()),
				new DBParam("grading_settings".toUpperCase(), objectiveCycleVo.getGradingSetting()),
				new DBParam("start_date".toUpperCase(), objectiveCycleVo.getStartDate()),
				new DBParam("end_date".toUpperCase(), objectiveCycleVo.getDueDate()),
				new DBParam("message".toUpperCase(), objectiveCycleVo.getMessage()));

		// Audit fields are set only after the row exists, since they need the created entity.
		AOUtils.setAuditInfoOnCreate(entity, authContext);
		return ObjectiveCycleConverter.objectiveCycleEntityToVo(entity);
	}

	@Override
	public ObjectiveCycle update(Long companyId, ObjectiveCycleVo objectiveCycleVo) {
		// A missing id leaves entity null. The update is then skipped and null is handed to the
		// converter.
		ObjectiveCycleEntity entity = this.ao.get(ObjectiveCycleEntity.class, objectiveCycleVo.getId());
		if (entity != null) {
			// A blank title and null fields are ignored, so this method can change fields but
			// cannot clear them to null.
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
			// Changes made through the setters only reach the database with this save.
			entity.save();
		}

		return ObjectiveCycleConverter.objectiveCycleEntityToVo(entity);
	}

	/**
	 * Synchronized because totalCycleCount is shared: the call below writes it, and it must still
	 * hold this call's value when read for the page total.
	 */
	@Override
	public synchronized Page<ObjectiveCycle> findAll(Long companyId, PageRequest req, ObjectiveCycleFilter filter) {

		// Must run before the PageImpl is built, because it is what sets totalCycleCount.
		List<ObjectiveCycle> cycles = getAllObjectiveCycles(req, filter);
		PageRequest pageRequest = PageRequest.of(req.getPageNumber(), req.getPageSize(), req.getSort());
		return new PageImpl(cycles, pageRequest, totalCycleCount);
	}

	@Override
	public Optional<ObjectiveCycle> findById(Long companyId, Long id) {

		// Deleted cycles are excluded, so a soft-deleted id yields an empty Optional.
		Query query = Query.select()
				.where("id".toUpperCase() + " = ? " + AND + "is_deleted".toUpperCase() + " = ? ",
						id, Boolean.FALSE);

		ObjectiveCycleEntity[] entities = ao.find(ObjectiveCycleEntity.class, query);
		ObjectiveCycle objectiveCycle = null;
		if (entities.length > 0) {
			ObjectiveCycleEntity entity = entities[0];
			objectiveCycle = ObjectiveCycleConverter.objectiveCycleEntityToVo(entity);

			// Counts this cycle's objectives in ready-for-grading, closed or ready-to-close
			// status.
			StringBuilder qStr = new StringBuilder();
			List<Object> params = new ArrayList<Object>();
			qStr.append("objective_cycle_id".toUpperCase()).append(" = ").append("?");
			params.add(id);

			qStr.append(" AND ");
			qStr.append("status".toUpperCase()).append(" IN ").append("(?, ?, ?)");
			params.add(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus());
			params.add(ObjectiveStatusEnum.CLOSED.getStatus());
			params.add(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus());

			Query countQ = Query.select().where(qStr.toString(), params.toArray());
			int count = ao.count(ObjectiveEntity.class, countQ);

			// Example: one closed objective gives count 1, so editing the grading type is
			// disallowed; with count 0 it stays allowed.
			objectiveCycle.setIsGradingTypeEditAllowed(count > 0 ? false : true);

		}

		return Optional.ofNullable(objectiveCycle);

	}

	@Override
	public void delete(Long companyId, Long id) {

		// Soft delete: the row is kept with is_deleted set to TRUE, and an unknown id is silently
		// ignored.
		ObjectiveCycleEntity entity = this.ao.get(ObjectiveCycleEntity.class, id);
		if (entity != null) {
			entity.setIsDeleted(Boolean.TRUE);
			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
		}

		ObjectiveCycleConverter.objectiveCycleEntityToVo(entity);

	}

	@Override
	public List<ObjectiveCycle> findAllByCompanies(Set<Long> companyIds) {
		// Passing null request and filter means no status or id filter, no paging, no count query
		// and an empty sort direction, so every non-deleted cycle is read.
		return getAllObjectiveCycles(null, null);
	}

	/**
	 * Shared by the paged and unpaged listings. It filters by status and id when a filter is given
	 * and pages with limit and offset when a request is given.
	 */
	private List<ObjectiveCycle> getAllObjectiveCycles(PageRequest req, ObjectiveCycleFilter filter) {

		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return executor.execute((Connection connection) -> {
			String fieldsStr = StringUtils.join(ObjectiveCycleBuilder.FIELDS, ",");
			List<ObjectiveCycle> resultList = new ArrayList<ObjectiveCycle>();

			StringBuilder orderClause = new StringBuilder();
			try {
				JdbcQuery objCycleQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objCycleQuery.from(ObjectiveCycleEntity.class).alias(ObjectiveCycleEntity.class, "oc");

				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<Object>();

				whereClause.append("oc.").append("is_deleted".toUpperCase()).append(EQUAL_ASSIGN);
				params.add(Boolean.FALSE);

				// Appends the optional status and id conditions together with their bound values.
				cycleStatusIdWhereClause(filter, whereClause, params);

				whereClause.append(ORDER_BY_PLACEHOLDER);
				objCycleQuery.where(whereClause.toString(), params.toArray());

				// Unlike the picker, the CASE ranking takes its direction from the request; an
				// empty string leaves the database default, ascending.
				orderClause.append(" ORDER BY CASE WHEN ").append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase())).append(" = ")
						.append(ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus()).append(" THEN 1 ").append(WHEN)
						.append("oc.").append(objCycleQuery.processId("status".toUpperCase()))
						.append(" = ").append(ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus()).append(" THEN 2 ")
						.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase())).append(" = ")
						.append(ObjectiveCycleStatusEnum.ACTIVE.getStatus()).append(" THEN 3 ").append(WHEN)
						.append("oc.").append(objCycleQuery.processId("status".toUpperCase()))
						.append(" = ").append(ObjectiveCycleStatusEnum.SCHEDULE.getStatus()).append(" THEN 4 ")
						.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase())).append(" = ")
						.append(ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus()).append(" THEN 5 ")
						.append(WHEN).append("oc.")
						.append(objCycleQuery.processId("status".toUpperCase())).append(" = ")
						.append(ObjectiveCycleStatusEnum.ARCHIVED.getStatus()).append(" THEN 6 ELSE 0 END ")
						.append(getSortOrder(req)).append(", ").append("oc.")
						.append(objCycleQuery.processId("end_date".toUpperCase())).append(" DESC, ")
						.append("oc.").append(objCycleQuery.processId("title".toUpperCase()))
						.append(" ASC");

				// Adds a start-date tie-breaker after title, but only when the filter lists status
				// ids.
				cycleOrderClause(filter, orderClause, objCycleQuery);

				// Sets limit and offset on the query and runs the count, so it must come before
				// getSql below for the row SQL to include paging.
				preparedStatementExcution(req, connection, objCycleQuery);
				String sql = objCycleQuery.getSql(ObjectiveCycleEntity.class);
				if (sql.indexOf(ORDER_BY_PLACEHOLDER) != -1) {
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

			return new ArrayList<ObjectiveCycle>(resultList);
		});

	}

	/**
	 * Returns the direction of the last order in the request's sort, whatever property it names.
	 * Example: Sort.by(DESC, "title") gives "DESC", an unsorted request gives "ASC", and a null
	 * request gives "".
	 */
	private String getSortOrder(PageRequest req) {
		String sortDirection = "";
		if (req != null) {
			Sort sort = req.getSort();
			if (sort.isUnsorted()) {
				sort = Sort.by(Sort.Direction.ASC, "status");
			}
			for (Sort.Order order : sort) {
				Sort.Direction dir = order.getDirection();
				sortDirection = dir.name();

			}
		}
		return sortDirection;
	}

	private void preparedStatementExcution(PageRequest req, Connection connection, JdbcQuery objCycleQuery)
			throws SQLException {
		if (req != null) {
			// Offset is page number times page size, e.g. page 2 of size 10 gives 20. It is
			// narrowed to int here.
			objCycleQuery.limit(req.getPageSize()).offset((int) req.getOffset());

			// The count form of the SQL is rendered with the same WHERE text and params, and its
			// first column is read as the total.
			String countSql = objCycleQuery.getSql(ObjectiveCycleEntity.class, true);
			if (countSql.indexOf(ORDER_BY_PLACEHOLDER) != -1) {
				// The placeholder is blanked so the count query carries no ORDER BY.
				countSql = countSql.replace(ORDER_BY_PLACEHOLDER, " ");
			}
			try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				objCycleQuery.setParameters(stmtCount);
				try (ResultSet rsCount = stmtCount.executeQuery()) {
					// An empty result sets the total to 0.
					totalCycleCount = rsCount.next() ? rsCount.getInt(1) : 0;
				}
			}
		}
	}

	/**
	 * Sorts by start date descending when the filter names any of pending review, ready to close,
	 * active, review and closed, or archived. Otherwise it sorts ascending. Example: status ids
	 * holding only SCHEDULE produce " ,oc.<start date> ASC".
	 */
	private void cycleOrderClause(ObjectiveCycleFilter filter, StringBuilder orderClause, JdbcQuery objCycleQuery) {
		if (filter != null && CollectionUtils.isNotEmpty(filter.getStatusIds())) {
			orderClause.append(" ,oc.").append(objCycleQuery.processId("start_date".toUpperCase()));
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
	 * Produces one "?" per id and adds the ids to params in the same iteration order. Example:
	 * three status ids give "AND oc.STATUS IN (?, ?, ?)". A null filter or an empty list adds
	 * nothing.
	 */
	private void cycleStatusIdWhereClause(ObjectiveCycleFilter filter, StringBuilder whereClause,
			List<Object> params) {
		if (filter != null && CollectionUtils.isNotEmpty(filter.getStatusIds())) {
			whereClause.append(AND).append("oc.").append("status".toUpperCase()).append(" IN (");
			String csvPlaceHolder = String.join(", ",
					Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filter.getStatusIds());
		}
		if (filter != null && CollectionUtils.isNotEmpty(filter.getIds())) {
			whereClause.append(AND).append("oc.").append("id".toUpperCase()).append(" IN (");
			String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filter.getIds());
		}
	}

	@Override
	public List<ObjectiveCycle> findByIds(Long companyId, List<Long> ids) {
		// A null or empty id list returns an empty list without querying. There is no is_deleted
		// test and no ORDER BY, so row order is whatever the database returns.
		if (CollectionUtils.isNotEmpty(ids)) {
			String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(ids, Functions.constant("?")));
			List<Object> paramArray = new ArrayList<Object>();
			paramArray.addAll(ids);
			StringBuilder whereClause = new StringBuilder();

			whereClause.append("id".toUpperCase()).append(" IN ( " + placeholderCommaList + " )");

			Query q = Query.select().where(whereClause.toString(), paramArray.toArray());

			ObjectiveCycleEntity[] entities = ao.find(ObjectiveCycleEntity.class, q);
			ArrayList<ObjectiveCycleEntity> lst = Lists.newArrayList(entities);

			return ObjectiveCycleConverter.objCycleEntiColleToObjeVoColle(lst);
		}

		return Collections.emptyList();
	}

}
