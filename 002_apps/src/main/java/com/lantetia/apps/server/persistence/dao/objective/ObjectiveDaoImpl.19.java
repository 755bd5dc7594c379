package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveHistoryBuilder;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
	private final ActiveObjects ao;
	private final TransactionalExecutorFactory executorFactory;


	/**
	 * Returns objective history rows whose revision falls in [startDate, dueDate], in ascending
	 * creation order. They are progress changes, or confidence score and status changes when
	 * isConfScore is set.
	 */
	private List<ObjectiveHistory> getOkrProgressOrConfScoreHistory(final Date startDate, final Date dueDate, final List<Long> objIds, boolean isConfScore) {
		// 只读数据库事务
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS, ",");
			List<ObjectiveHistory> resultList = new ArrayList<>();
			int total = 0;

			try {
				JdbcQuery progressOrConfScoreHistoryQuery = new JdbcQuery(connection, ao, fieldsStr, false);

				progressOrConfScoreHistoryQuery
						.from(ObjectiveHistoryEntity.class)
						.alias(ObjectiveHistoryEntity.class, "h")
						.alias(HistoryRevisionEntity.class, "hr");
				progressOrConfScoreHistoryQuery
						.join(HistoryRevisionEntity.class, "h.REV_ID = hr.ID", "LEFT");
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				whereClause.append("h.").append("type".toUpperCase()).append(" = ? ");
				params.add(HistoryTypeEnum.OBJECTIVE.getType());
				// Parameter order must follow placeholder order: type, then actions, then LIKE
				// patterns, then object ids, then the two dates.
				buildHistoryActionsClause(connection, whereClause, params, isConfScore);
				// The two LIKE tests are wrapped in parentheses so the OR does not escape the
				// surrounding AND chain. Both the confScore and the confStatus change entries are
				// matched.
				if (isConfScore) {
					whereClause
							.append(" AND ")
							.append("(h.").append("value".toUpperCase()).append(" LIKE ").append(" ?");
					params.add("%\"field\":\"confScore\"%");
					whereClause.append(" OR ").append("h.").append("value".toUpperCase()).append(" LIKE ").append(" ?)");
					params.add("%\"field\":\"confStatus\"%");
				} else {
					whereClause.append(" AND ").append("h.").append("value".toUpperCase()).append(" LIKE ").append(" ?");
					params.add("%\"field\":\"progress\"%");
				}
				// An empty id list adds no filter, so history for every objective in the window is
				// returned.
				if (!objIds.isEmpty()) {
					whereClause
							.append(" AND ")
							.append("h.")
							.append("obj_id".toUpperCase())
							.append(" IN ( ");
					whereClause.append(String.join(", ", Iterables.transform(objIds, Functions.constant("?"))));
					whereClause.append(") ");
					params.addAll(objIds);
				}
				// BETWEEN includes both ends, so revisions created exactly at startDate or dueDate
				// count.
				whereClause
						.append(" AND ")
						.append("hr.")
						.append("created".toUpperCase())
						.append(" BETWEEN ? AND ? ");
				params.add(startDate);
				params.add(dueDate);

				StringBuilder orderClause = new StringBuilder();
				orderClause.append("hr.").append("created".toUpperCase()).append(" ").append(Sort.Direction.ASC);

				progressOrConfScoreHistoryQuery.where(whereClause.toString(), params.toArray());

				String countSql = progressOrConfScoreHistoryQuery.getSql(ObjectiveHistoryEntity.class, true);

				progressOrConfScoreHistoryQuery.order(orderClause.toString());

				String sql = progressOrConfScoreHistoryQuery.getSql(ObjectiveHistoryEntity.class);
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
															   ResultSet.CONCUR_READ_ONLY)) {
					progressOrConfScoreHistoryQuery
							.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = (rsCount.next()) ? rsCount.getInt(1) : 0;
					}

					// The row query is skipped when the count is zero, and the empty list is
					// returned.
					if (total > 0) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
																  ResultSet.CONCUR_READ_ONLY)) {
							progressOrConfScoreHistoryQuery.setParameters(stmt);
							progressOrConfScoreHistoryQuery.setQueryStatementProperties(stmt);
							try (ResultSet rs = stmt.executeQuery()) {
								progressOrConfScoreHistoryQuery.setQueryResultSetProperties(rs);
								while (rs.next()) {
									ObjectiveHistory h = ObjectiveHistoryBuilder.build(rs);
									resultList.add(h);
								}
							}
						}
					}
				}

			} catch (Exception e) {
				// Any failure is logged and the rows collected so far are returned. An error
				// therefore yields a partial or empty list rather than an exception.
				logger.error("Exception in getOkrProgressHistory", e);
			}

			return resultList;
		});
	}

	private void buildHistoryActionsClause(Connection connection, StringBuilder whereClause, List<Object> params, boolean isConfScore) throws SQLException {
		List<String> historyActions = new ArrayList<>();
		historyActions.add(HistoryAction.UPDATED.value());
		if (isConfScore) {
			historyActions.add(HistoryAction.INSERTED.value());
		}
		String historyActionsCsv = String.join(", ", Iterables.transform(historyActions, Functions.constant("?")));

		String dbProdName = connection.getMetaData().getDatabaseProductName().toLowerCase();
		// On Oracle the ACTION column is cast to VARCHAR2(100) before the IN comparison. Other
		// databases compare the column as is.
		if (dbProdName.equalsIgnoreCase("oracle")) {
			whereClause
					.append(" AND ")
					.append(" CAST(").append("h.").append("action".toUpperCase()).append(" AS VARCHAR2(100))")
					.append(" IN ( ")
					.append(historyActionsCsv)
					.append(")");
		} else {
			whereClause
					.append(" AND ")
					.append("h.")
					.append("action".toUpperCase())
					.append(" IN ( ")
					.append(historyActionsCsv)
					.append(")");
		}
		// The action values go into params right after the type value. The caller must invoke this
		// before adding any later parameters, so that the order matches the SQL.
		params.addAll(historyActions);
	}

	@Override
	public Page<Objective> getAlignmentSuggestions(final Long companyId, final User loggedInUser, final PageRequest req,
												   final Objective objective, final Long alignmentType, final ViewPermFilter vpf, ObjectiveConverterConfig objConverterConfig) {
		// Only an explicit FALSE denies access. A null result falls through to the query.
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
			return new PageImpl<>(Collections.emptyList(), req, 0);
		}

		Map<String, Boolean> argMap = getSomeSettings(companyId);

		// 只读数据库事务
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return executor.execute(connection -> {
			List<Objective> content = new ArrayList<>();
			long total = 0;

			try {
				String fields = StringUtils.join(ObjectiveBuilder.FIELDS, ", ");
				JdbcQuery query = new JdbcQuery(connection, ao, fields, true);

				query.
						from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o")
						.alias(UserEntity.class, "u")
						.alias(ObjectiveCycleEntity.class, "oc")
						.alias(TeamEntity.class, "t");
				query.join(UserEntity.class,
						new StringBuilder("o.")
							.append("owner_id".toUpperCase()).append(" = u.").append("id".toUpperCase())
							.toString(),
						"LEFT");
				query.join(ObjectiveCycleEntity.class,
						new StringBuilder("o.")
							.append("objective_cycle_id".toUpperCase()).append(" = oc.").append("id".toUpperCase())
							.toString(),
						"LEFT"
				);
				query.join(TeamEntity.class,
						new StringBuilder("o.").append("team_id".toUpperCase()).append(" = t.").append("id".toUpperCase())
							.toString(),
						"LEFT");

				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();

				buildAlignmentSuggestionWhereClause(whereClause, params, objective, alignmentType, loggedInUser,
						argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false));
				buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
						argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false),
						"o",
						"$USER_EXISTS_SUBQUERY$",
						"$TEAM_EXISTS_SUBQUERY$");

                query.where(whereClause.toString(), params.toArray());

				// The count SQL is taken before limit, offset and order are set, so it counts
				// every match. It shares the where clause and the parameters with the page query.
				String countSql = query.getSql(ObjectiveEntity.class, true);

				// This token stands in for ORDER BY text that is only built after the subqueries
				// are spliced in. It is replaced in sql only, so the count query never carries an
				// ORDER BY.
				String orderClausePlaceholder = "ORDER_CLAUSE_PLACEHOLDER";
				query
						.limit(req.getPageSize())
						.offset((int) req.getOffset())
						.order(orderClausePlaceholder);

				String sql = query.getSql(ObjectiveEntity.class);

                // The placeholders are replaced in both the page query and the count query so that
                // both still line up with the same parameter list that setParameters binds.
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);

				if (sql.indexOf("$OWNER_EXISTS_SUBQUERY$") != -1) {
					String subSql = buildAlignmentUserSubQuery(connection, loggedInUser);
					sql = sql.replace("$OWNER_EXISTS_SUBQUERY$", subSql);
					countSql = countSql.replace("$OWNER_EXISTS_SUBQUERY$", subSql);
				}

				if (sql.indexOf("$OBJECTIVE_SUBQUERY$") != -1) {
					String subSql = buildAlignmentExistsSubQuery(connection);
					sql = sql.replace("$OBJECTIVE_SUBQUERY$", subSql);
					countSql = countSql.replace("$OBJECTIVE_SUBQUERY$", subSql);
				}

				StringBuilder order = new StringBuilder();
				order.append("o.").append(query.processId("objective_type".toUpperCase()))
						.append(" DESC, ");
				// The user id is written into the SQL as a literal rather than a "?". This keeps
				// the parameter list unchanged. Rows owned by the caller sort first within each
				// objective type.
				order.append("CASE o.").append(query.processId("owner_id".toUpperCase()))
						.append(" WHEN ").append(loggedInUser.getId())
						.append(" THEN 0 ELSE 1 END ASC");
				// processId applies the same identifier quoting to the token that the query
				// applied when it rendered the ORDER clause, so the lookup finds it.
				sql = sql.replace(query.processId(orderClausePlaceholder), order);

				try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					query
							.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					if (total > 0) {
						getObjectives(connection, query, sql, content);
						setSearchData(connection, content, objConverterConfig, argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false),
								argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), false));
					}

				}

			} catch (Exception e) {
				logger.error("Exception in getAlignmentSuggestions", e);
			}

			return new PageImpl<>(content, req, total);
		});
	}

	/**
	 * Common filters: not deleted, cycle not deleted, not this objective, status not closed,
	 * abandoned or carried forward, and the same unit when units are enabled.
	 */
	private void buildAlignmentSuggestionWhereClause(StringBuilder whereClause, List<Object> params,
													 final Objective objective, final Long alignmentType, final User loggedInUser, boolean unitsEnabled) {
		whereClause
				.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
		params.add(Boolean.FALSE);
		whereClause.append(" AND ");
		whereClause
				.append("oc.").append("is_deleted".toUpperCase()).append(" = ?");
		params.add(Boolean.FALSE);
		whereClause.append(" AND ");
		// Excludes the objective itself from its own suggestions.
		whereClause
				.append("o.").append("id".toUpperCase()).append(" != ? ");
		params.add(objective.getId());

		whereClause.append(" AND ");
		whereClause
				.append("o.").append("status".toUpperCase()).append(" NOT IN (?, ?, ?)");
		params.add(ObjectiveStatusEnum.CLOSED.getStatus());
		params.add(ObjectiveStatusEnum.ABANDONED.getStatus());
		params.add(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());

		if (unitsEnabled) {
			whereClause.append(" AND ");
			// "= NULL" never matches in SQL, so an objective without a unit is paired with IS
			// NULL.
			if (objective.getUnit() == null) {
				whereClause.append("o.").append("unit_id".toUpperCase()).append(" IS NULL ");
			} else {
				whereClause.append("o.").append("unit_id".toUpperCase()).append(" = ?");
				params.add(objective.getUnit().getId());
			}
		}

		if (ObjectiveLink.CONTRIBUTES_TO.equals(alignmentType)) {
			// suggest those to contribute to
			buildContributesToWhere(whereClause, params, objective, loggedInUser);
		} else {
			// suggest those to receive contribution
			buildReceiveContriWhere(whereClause, params, objective, loggedInUser);
		}
	}

	/**
	 * A candidate to contribute to must start no later and end no earlier than this objective, so
	 * its span covers this one.
	 */
	private void buildContributesToWhere(StringBuilder where, List<Object> params,
										 final Objective objective, final User loggedInUser) {
		where
				.append(" AND ");
		where
				.append("o.").append("start_date".toUpperCase()).append(" <= ? ");
		params.add(DateFormatter.getToDate(objective.getStartDate()));
		where
				.append(" AND ");
		where
				.append("o.").append("due_date".toUpperCase()).append(" >= ?");
		params.add(DateFormatter.getFromDate(objective.getDueDate()));
		where
				.append(" AND ");

		Long type = objective.getType();
		List<Long> ownerTeams = Optional.ofNullable(loggedInUser.getTeams())
				.orElse(Collections.emptySet())
				.stream()
				.map(Team::getId)
				.collect(Collectors.toList());
		// A user objective may contribute to team objectives of the caller's teams, or to user
		// objectives owned by the caller's manager.
		if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(type)) {
			where
					.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			where
					.append(" AND ");
			where
					.append("o.").append("team_id".toUpperCase()).
					append(" IN ( ");
			// "IN ()" is not valid SQL, so an empty team list binds the single value -1 to keep
			// the placeholder count and syntax intact.
			if (ownerTeams.isEmpty()) {
				where.append("?");
				params.add(-1L);
			} else {
				where.append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?"))));
				params.addAll(ownerTeams);
			}
			where.append(")) OR ");

			where
					.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			where
					.append(" AND ");
			where
					.append("o.").append("owner_id".toUpperCase()).append(" = ?))");
			// A user without a manager still needs a value for the "?" already written above, so
			// -1 is bound in its place.
			params.add((loggedInUser.getManager() != null) ?
					loggedInUser.getManager().getId() : -1L);
		} else if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(type)) {
			where
					.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			// Without teams, only the company branch remains. The closing parenthesis below
			// balances either form.
			if (!ownerTeams.isEmpty()) {
				where
						.append(" OR ");
				where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
				params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());

				where
						.append(" AND ");

				where
						.append("o.").append("team_id".toUpperCase()).append(" IN ( ")
						.append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?")))).append("))");
				params.addAll(ownerTeams);
			}
			where.append(")");
		} else {
			where
					.append("o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
		}
	}

	/**
	 * A candidate that receives contribution must lie within this objective's start and due dates.
	 * Candidates that already have a live link are dropped.
	 */
	private void buildReceiveContriWhere(StringBuilder where, List<Object> params,
										 final Objective objective, final User loggedInUser) {
		where.append(" AND ");
		where
				.append("o.").append("start_date".toUpperCase()).append(" >= ?");
		params.add(DateFormatter.getFromDate(objective.getStartDate()));
		where
				.append(" AND ");
		where
				.append("o.").append("due_date".toUpperCase()).append(" <= ? ");
		params.add(DateFormatter.getToDate(objective.getDueDate()));
		where
				.append(" AND ");

		Long type = objective.getType();
		// A user objective receives from user objectives owned by the caller or by the caller's
		// direct reports.
		if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(type)) {
			where
					.append("o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());

			where
					.append(" AND ");

			where
					.append("(o.").append("owner_id".toUpperCase()).append(" = ?");
			params.add(loggedInUser.getId());
			where
					.append(" OR ");
			where
					.append(" EXISTS (").append("$OWNER_EXISTS_SUBQUERY$").append(")");
			// The subquery that replaces $OWNER_EXISTS_SUBQUERY$ has one "?" (the manager id), so
			// its value is added to the outer list here, at the placeholder's text position. Bound
			// parameters are matched by position, so each placeholder must contribute exactly as
			// many values, at this spot, as its subquery has "?" marks.
			params.add(loggedInUser.getId());
			where
					.append(")");
		} else if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(type)) {
			where
					.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());

			where
					.append(" AND ");

			where
					.append("o.").append("owner_id".toUpperCase()).append(" = ?)");
			params.add(loggedInUser.getId());

			where
					.append(" OR ");
			where
					.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			where
					.append(" AND ");
			where
					.append("(o.").append("owner_id".toUpperCase()).append(" = ?");
			params.add(loggedInUser.getId());
			where
					.append(" OR ");
			where
					.append(" EXISTS (").append("$OWNER_EXISTS_SUBQUERY$").append(")");
			params.add(loggedInUser.getId());
			where
					.append(")))");

		} else { // Company OKR
			where
					.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());

			where
					.append(" AND ");

			where
					.append("o.").append("owner_id".toUpperCase()).append(" = ?)");
			params.add(loggedInUser.getId());

			List<Long> ownerTeams = Optional.ofNullable(loggedInUser.getTeams())
					.orElse(Collections.emptySet())
					.stream()
					.map(Team::getId)
					.collect(Collectors.toList());
			if (!ownerTeams.isEmpty()) {
				where
						.append(" OR ");
				where
						.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
				params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());

				where
						.append(" AND ");

				where
						.append("o.").append("team_id".toUpperCase()).append(" IN ( ")
						.append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?")))).append("))");
				params.addAll(ownerTeams);
			}
			where.append(")");
		}
		// skip objectives that already have a live link
		where
				.append(" AND NOT EXISTS (").append("$OBJECTIVE_SUBQUERY$").append(")");
		// Value for the single "?" (link IS_DELETED) inside the $OBJECTIVE_SUBQUERY$ text. It is
		// added last because the placeholder is the last thing appended to the where clause.
		params.add(Boolean.FALSE);
	}

	private String buildAlignmentUserSubQuery(final Connection connection, final User loggedInUser) throws SQLException {
		JdbcQuery subQuery = new JdbcQuery(connection, ao, "ue.".concat("id".toUpperCase()), false);
		subQuery.from(UserEntity.class).alias(UserEntity.class, "ue");
		StringBuilder qStr = new StringBuilder();
		qStr.append("ue.").append("manager_id".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		// The subquery is correlated to the outer alias "o". It matches users whose manager is the
		// bound id, so EXISTS holds when o's owner reports directly to that user.
		qStr.append("ue.").append("id".toUpperCase())
				.append(" = o.").append(subQuery.processId("owner_id".toUpperCase()));
		subQuery.where(qStr.toString(), new Object[]{loggedInUser.getId()});
		return subQuery.getSql(UserEntity.class);
	}

	private String buildAlignmentExistsSubQuery(final Connection connection) throws SQLException {
		JdbcQuery subQuery = new JdbcQuery(connection, ao, "link.".concat("id".toUpperCase()), false);
		subQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "link");
		StringBuilder qStr = new StringBuilder();
		// The subquery is correlated to the outer "o". A candidate is excluded when a non-deleted
		// link row points at it through LINK_ID.
		qStr.append("link.").append("link_id".toUpperCase())
				.append(" = o.").append(subQuery.processId("id".toUpperCase()));
		qStr.append(" AND ");
		qStr.append("link.").append("is_deleted".toUpperCase()).append(" = ?");
		subQuery.where(qStr.toString(), new Object[]{Boolean.FALSE});
		return subQuery.getSql(ObjectiveLinkEntity.class);
	}

}
