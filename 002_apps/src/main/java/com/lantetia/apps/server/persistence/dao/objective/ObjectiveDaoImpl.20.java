package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveHistoryBuilder;
import com.lantetia.apps.server.persistence.entity.attachment.AttachmentEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Usage-report counts and move history are read with hand-built JDBC queries. Unit cleanup goes
 * through ActiveObjects.
 */
@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
	
	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
	
	/*** Active Object. */
	private final ActiveObjects ao;
	
	private final TransactionalExecutorFactory executorFactory;
	
	@Override
	public Map<Long, UsageReportVo> getReport(Long companyId, 
			   Date endDate,
			   Date startDate, 
			   Map<Long, UsageReportVo> map,
			   List<Long> userIds,
			   List<String> usernames) {
		// One day is added to the end date because BETWEEN compares timestamps. For example, an
		// end date of 10 Mar 00:00 becomes 11 Mar 00:00, so rows created during 10 Mar are
		// counted. A null end date is passed on as null.
		Calendar c = Calendar.getInstance();
		if (endDate != null) {
			c.setTime(endDate);
			c.add(Calendar.DATE, 1);
		}
		Date newEndDate=endDate!=null?c.getTime():endDate;
		
		// The executor is read-only and does not require a new transaction. All five counts share
		// its one connection.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			// Each count fills a different field on the same map values, so the order of these
			// calls doesn't affect the result. Each helper logs and swallows its own SQLException,
			// so one failed count leaves its field unchanged and the others still run.
			try {				
				getObjectiveCreatedCount(newEndDate, startDate, map, usernames, connection); 				
				getKrCreatedCount(newEndDate, startDate, map, usernames, connection); 				
				getProgressCount(newEndDate, startDate, map, userIds, connection); 
				getObjectiveCommentCount(newEndDate, startDate, map, usernames, connection); 
				getAttachementCount(newEndDate, startDate, map, usernames, connection);
				
			} catch (SQLException e) {
				logger.error(" Error in getReport ", e);
			}
			return map;
		});
	}

	private void getObjectiveCreatedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
		String fieldStr = "o." + "created_by".toUpperCase();
		
		// This query is only used for processId, which quotes the identifier for the current
		// database, before the real select list is known.
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);

		fieldStr += ", COUNT(o." + q.processId("id".toUpperCase()) + ")";
		
		JdbcQuery objectiveCreatedCountQuery = new JdbcQuery(connection, ao, fieldStr, false);
		
		objectiveCreatedCountQuery.from(ObjectiveEntity.class)
			.alias(ObjectiveEntity.class, "o");
		
		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		// There is one "?" per username. For example, 3 usernames give "?, ?, ?". The parameter
		// list must follow the same order: the usernames, then start, then end.
		String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
		
		whereClause.append("created_by".toUpperCase())
				.append(" IN ( ")
				.append(csvPlaceHolder)
				.append(")")
				.append(" AND ")
				.append("created".toUpperCase())
				.append(" BETWEEN ? AND ? ");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);
		
		objectiveCreatedCountQuery.where(whereClause.toString(), params.toArray())
								  .distinct();
		String sql = objectiveCreatedCountQuery.getSql(ObjectiveEntity.class);

		// GROUP BY is appended to the generated SQL, so it follows the WHERE clause. It groups on
		// the same column as the first selected field.
		sql += " GROUP BY o." + objectiveCreatedCountQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objectiveCreatedCountQuery.setParameters(stmt);
			objectiveCreatedCountQuery.setQueryStatementProperties(stmt);

			try (ResultSet rs = stmt.executeQuery()) {
				objectiveCreatedCountQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);

					// Every row scans the whole map, and all entries with a matching account id
					// get the count. Users with no matching rows keep their previous value.
					for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
						UsageReportVo ur = entry.getValue();
						if (ur.getUser().getAccountId().equals(key)) {
							ur.setObjectivesCreatedCount(count);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error(" Error in getReport ", e);
		}
	}

	private void getKrCreatedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
		
		String fieldStr = "k."+ "created_by".toUpperCase();
		
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);

		fieldStr += ", COUNT(k." + q.processId("id".toUpperCase()) + ")";
		
		JdbcQuery krCreatedCountQuery = new JdbcQuery(connection, ao, fieldStr, false);
		
		krCreatedCountQuery.from(KeyResultEntity.class)
			.alias(KeyResultEntity.class, "k");
		
		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(usernames, Functions.constant("?")));
		
		whereClause.append("created_by".toUpperCase())
				.append(" IN ( ")
				.append(csvPlaceHolder)
				.append(")")
				.append(" AND ")
				.append("created".toUpperCase())
				.append(" BETWEEN ? AND ? ");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);
		
		krCreatedCountQuery.where(whereClause.toString(), params.toArray())
								  .distinct();

		String sql = krCreatedCountQuery.getSql(KeyResultEntity.class);

		sql += " GROUP BY k." + krCreatedCountQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			krCreatedCountQuery.setParameters(stmt);
			krCreatedCountQuery.setQueryStatementProperties(stmt);

			try (ResultSet rs = stmt.executeQuery()) {
				krCreatedCountQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);

					for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
						UsageReportVo usageReport = entry.getValue();
						if (usageReport.getUser().getAccountId().equals(key)) {
							usageReport.setKrsCreatedCount(count);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error(" Error in getReport ", e);
		}
	}
	
	private void getProgressCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<Long> userIds, Connection connection) throws SQLException {
		
		// Progress updates are attributed to the revision's author and matched by numeric user id,
		// not by account id.
		String fieldStr = "rev."+ "created_by".toUpperCase();
		
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);

		fieldStr += ", COUNT(h." + q.processId("id".toUpperCase()) + ")";
		
		JdbcQuery progressCountQuery = new JdbcQuery(connection, ao, fieldStr, false);
		progressCountQuery.from(ObjectiveHistoryEntity.class)
				.alias(ObjectiveHistoryEntity.class, "h")
				.join(HistoryRevisionEntity.class, "rev.ID = h.REV_ID")
				.alias(HistoryRevisionEntity.class, "rev");
		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		String csvPlaceHolder = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
		
		whereClause.append("rev.")
				.append("created_by".toUpperCase())
				.append(" IN ( ")
				.append(csvPlaceHolder)
				.append(") AND rev.")
				.append("created".toUpperCase())
				.append(" BETWEEN ? AND ? AND h.VALUE LIKE ?");
		params.addAll(userIds);
		params.add(startDate);
		params.add(endDate);
		// This matches history JSON containing "field":"progress" exactly as written, with no
		// spaces around the colon.
		params.add("%\"field\":\"progress\"%");
		
		progressCountQuery.where(whereClause.toString(), params.toArray())
								  .distinct();
		String sql = progressCountQuery.getSql(ObjectiveHistoryEntity.class);

		sql += " GROUP BY rev." + progressCountQuery.processId("created_by".toUpperCase());
		
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			progressCountQuery.setParameters(stmt);
			progressCountQuery.setQueryStatementProperties(stmt);

			try (ResultSet rs = stmt.executeQuery()) {
				progressCountQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					// getLong returns 0 for a SQL NULL, and 0 is then compared against user ids.
					Long key = rs.getLong(1);
					Integer count = rs.getInt(2);

					for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
						UsageReportVo usageReport = entry.getValue();
						// Matching here uses the user's id, because the query groups by the
						// numeric creator column.
						if (usageReport.getUser().getId().equals(key)) {
							usageReport.setProgressUpdateCount(count);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error(" Error in getReport ", e);
		}
	}

	private void getObjectiveCommentCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
		String fieldStr = "o." + "created_by".toUpperCase();
		
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);

		fieldStr += ", COUNT(o." + q.processId("id".toUpperCase()) + ")";
		
		JdbcQuery objectiveCommentCountQuery = new JdbcQuery(connection, ao, fieldStr, false);

		objectiveCommentCountQuery.from(ObjectiveCommentEntity.class)
				.alias(ObjectiveCommentEntity.class, "o");

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
		
		whereClause.append("created_by".toUpperCase())
				.append(" IN ( ")
				.append(csvPlaceHolder)
				.append(")")
				.append(" AND ")
				.append("created".toUpperCase())
				.append(" BETWEEN ? AND ? ");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);
		
		objectiveCommentCountQuery.where(whereClause.toString(), params.toArray())
								  .distinct();
		String sql = objectiveCommentCountQuery.getSql(ObjectiveCommentEntity.class);

		sql += " GROUP BY o." + objectiveCommentCountQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objectiveCommentCountQuery.setParameters(stmt);
			objectiveCommentCountQuery.setQueryStatementProperties(stmt);

			try (ResultSet rs = stmt.executeQuery()) {
				objectiveCommentCountQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);

					for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
						UsageReportVo usageReport = entry.getValue();
						if (usageReport.getUser().getAccountId().equals(key)) {
							usageReport.setObjCommentsCount(count);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error(" Error in getReport ", e);
		}
	}

	private void getAttachementCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
		String fieldStr = "o." + "created_by".toUpperCase();
		
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);

		fieldStr += ", COUNT(o." + q.processId("id".toUpperCase()) + ")";
		
		JdbcQuery attachmentCountQuery = new JdbcQuery(connection, ao, fieldStr, false);

		attachmentCountQuery.from(AttachmentEntity.class)
				.alias(AttachmentEntity.class, "o");

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
		
		whereClause.append("created_by".toUpperCase())
				.append(" IN ( ")
				.append(csvPlaceHolder)
				.append(")")
				.append(" AND ")
				.append("created".toUpperCase())
				.append(" BETWEEN ? AND ? AND (o.")
				.append("entity_type".toUpperCase())
				.append(" = ? OR ")
				.append("entity_type".toUpperCase())
				.append(" = ?)");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);
		// Only attachments on objectives and key results are counted. These two values fill the
		// last two placeholders, in order.
		params.add("objective");
		params.add("keyresult");
		
		attachmentCountQuery.where(whereClause.toString(), params.toArray())
								  .distinct();
		String sql = attachmentCountQuery.getSql(AttachmentEntity.class);

		sql += " GROUP BY o." + attachmentCountQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			attachmentCountQuery.setParameters(stmt);
			attachmentCountQuery.setQueryStatementProperties(stmt);

			try (ResultSet rs = stmt.executeQuery()) {
				attachmentCountQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);

					for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
						UsageReportVo usageReport = entry.getValue();
						if (usageReport.getUser().getAccountId().equals(key)) {
							usageReport.setObjAttachmentsCount(count);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error(" Error in getReport ", e);
		}
	}

	@Override
	public List<ObjectiveHistory> getMoveHistoryLinks(Long companyId, Long objectiveId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			List<ObjectiveHistory> resultList = new ArrayList<>();
			try {
				String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS, ",");
				
				JdbcQuery moveHistoryQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				
				moveHistoryQuery.from(ObjectiveHistoryEntity.class)
					.alias(ObjectiveHistoryEntity.class, "h")
					.alias(HistoryRevisionEntity.class, "hr");

				StringBuilder on = new StringBuilder();
				on.append("h.").append("rev_id".toUpperCase());
				on.append(" = ");
				on.append("hr.").append("id".toUpperCase());
				
				// The LEFT join keeps history rows that have no revision row.
				moveHistoryQuery.join(HistoryRevisionEntity.class, on.toString(), "LEFT");
				
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<Object>();

				whereClause.append("h.").append("action".toUpperCase()).append(" = ? "); params.add(HistoryAction.UPDATED.value());
				// Only updates that touched the objectiveCycle field count as moves. The pattern
				// assumes compact JSON with no spaces.
				whereClause.append(" AND ").append("h.").append("value".toUpperCase()).append(" LIKE ? "); params.add("%\"field\":\"objectiveCycle\"%");

				StringBuilder revisionSubQuerySql = new StringBuilder();
				// This appends the EXISTS clause and the sub-query's parameters, in that order:
				// false, objectiveId, then the relation type. If building it throws, the exception
				// is logged and nothing is appended, so only the action and value filters apply.
				buildRevisionSubQuery(connection, whereClause, params, revisionSubQuerySql, objectiveId);
				
				StringBuilder orderClause = new StringBuilder();
				// Newest revisions come first.
				orderClause.append("hr.").append("created".toUpperCase()).append("\t\t ").append(Sort.Direction.DESC);
				
				moveHistoryQuery.where(whereClause.toString(), params.toArray());
				moveHistoryQuery.order(orderClause.toString());
				
				String sql = moveHistoryQuery.getSql(ObjectiveHistoryEntity.class);
				
				// The sub-query SQL can only be spliced in after getSql has rendered the outer
				// query. Its parameters were already appended after the outer ones, which matches
				// where the EXISTS sits, at the end of the WHERE clause.
				if(sql.indexOf("$REVISION_SUBQUERY$") != -1) {
				 sql = sql.replace("$REVISION_SUBQUERY$", revisionSubQuerySql);
				}
				
				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					moveHistoryQuery.setParameters(stmt);
					moveHistoryQuery.setQueryStatementProperties(stmt);

					try (ResultSet rs = stmt.executeQuery()) {
						moveHistoryQuery.setQueryResultSetProperties(rs);

						while (rs.next()) {
							ObjectiveHistory history = ObjectiveHistoryBuilder.build(rs);
							resultList.add(history);
						}
					}
				}
			} catch (Exception e) {
				logger.error("Exception in getMoveHistoryLinks", e);
			}
			return resultList;
		});
	}
	
	private void buildRevisionSubQuery(Connection connection, StringBuilder whereClause, List<Object> params, StringBuilder revisionSubQuerySql, Long objectiveId) {
		try {
			JdbcQuery revisionSubQuery = new JdbcQuery(connection, ao, "hrs." + "id".toUpperCase() , false);
			StringBuilder revisionWhere = new StringBuilder();
			List<Object> revisionParams = new ArrayList<Object>();
			
			revisionWhere.append("os.").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ").append("os.").append("id".toUpperCase()).append(" = ? "); 
			// This binds to is_deleted, the first placeholder. objectiveId binds to the second.
			revisionParams.add(false);
			revisionParams.add(objectiveId);
			
			revisionWhere.append(" AND ").append("ohs.").append("type".toUpperCase()).append(" = ? ");
			revisionParams.add(HistoryTypeEnum.RELATION.getType());
			
			revisionSubQuery.from(HistoryRevisionEntity.class)
				.alias(HistoryRevisionEntity.class, "hrs")
				.alias(ObjectiveHistoryEntity.class, "ohs")
				.alias(ObjectiveEntity.class, "os");
			
			StringBuilder on = new StringBuilder();
			on.append("hrs.").append("id".toUpperCase());
			on.append(" = ");
			on.append("ohs.").append("rev_id".toUpperCase());
			revisionSubQuery.join(ObjectiveHistoryEntity.class, on.toString());
			
			on = new StringBuilder();
			on.append("ohs.").append("obj_id".toUpperCase());
			on.append(" = ");
			on.append("os.").append("id".toUpperCase());
			revisionSubQuery.join(ObjectiveEntity.class, on.toString());
			
			revisionSubQuery.where(revisionWhere.toString(), revisionParams.toArray());
			revisionSubQuerySql.append(revisionSubQuery.getSql(HistoryRevisionEntity.class));
			
			// The placeholder is replaced with the sub-query SQL once the outer query is built
			whereClause.append(" AND ");
			// The token must stay identical to the one searched for in getMoveHistoryLinks, or the
			// literal token reaches the database.
			whereClause.append(" EXISTS (").append("$REVISION_SUBQUERY$").append(")");
			
			params.addAll(revisionParams);
		} catch (Exception e) {
			logger.error("Exception in buildRevisionSubQuery",e);
		}
	}
			
	@Override
	public int countUnitObjectives(Long companyId, Long unitId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		qStr.append("unit_id".toUpperCase()).append(" = ?");
		// Arguments bind in order: false for is_deleted, then unitId.
		return ao.count(ObjectiveEntity.class, Query.select().where(qStr.toString(), false, unitId));
	}

	@Override
	public void clearUnitData(Long companyId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		qStr.append("unit_id".toUpperCase()).append(" IS NOT NULL");

		Query q = Query.select()
				.from(ObjectiveEntity.class)
				.where(qStr.toString(), false);

		// Only objectives that are not deleted and still have a unit are cleared.
		int total = ao.count(ObjectiveEntity.class, q);

		ObjectiveEntity[] objectives;

		ObjectiveConverterConfig config = new ObjectiveConverterConfig();

		// Each pass sets unit to null on up to 250 rows, which moves them out of the filter, so
		// the re-count shrinks. A pass that leaves matching rows unchanged would repeat forever.
		while (total > 0) {
			objectives = ao.find(ObjectiveEntity.class, q.limit(250));
			if (objectives != null && objectives.length > 0) {
				for (ObjectiveEntity obj : objectives) {
					// The state is captured before any change so the history entry can carry both
					// the old and the new values.
					Objective oldState = ObjectiveConverter.toObjectiveImpl(obj, config);
					obj.setUnit(null);
					// Visibility limited to the unit is widened to all users, since the objective
					// no longer has a unit.
					if (SharedWithOptsEnum.ALL_USERS_IN_UNIT.getId().equals(obj.getVisibility())) {
						obj.setVisibility(SharedWithOptsEnum.ALL_USERS.getId());
					}
					// The entity is saved before being converted again, so the new state reflects
					// the persisted values.
					obj.save();
					Objective updated = ObjectiveConverter.toObjectiveImpl(obj, config);
					updated.setOldState(oldState);
					createObjectiveHistory(updated, HistoryAction.UPDATED);
				}
			}

			total = ao.count(ObjectiveEntity.class, q);
		}

		clearUnitVisibilityData();
	}

}
