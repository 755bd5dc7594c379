package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.util.CommonServerUtil;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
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
	 * The subquery selects the key result's OBJECTIVE_ID under the given alias, for example
	 * "prOkr.OBJECTIVE_ID". EXISTS only needs some column.
	 */
	private JdbcQuery getKrSubQuery(Connection connection, String krAlias) throws SQLException {
		JdbcQuery subQ = new JdbcQuery(connection, ao, new StringBuilder(krAlias).append(".")
			.append("objective_id".toUpperCase())
			.toString(), false);
		subQ.alias(KeyResultEntity.class, krAlias);
		return subQ;
	}

	private void buildProgressFilter(StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params, boolean isSubFilter, Connection connection) {
		StringBuilder objClause = new StringBuilder();
		CommonServerUtil.buildProgressClause(objClause, params, "o", "progress_percentage".toUpperCase(), filters.getProgressCondition(), filters.getMinProgress(), filters.getMaxProgress());
		if (objClause.length() > 0) {
			whereClause.append(" AND ").append("(");
			whereClause.append("(").append(objClause).append(")");
			// The sub-filter uses its own alias so that a filter and a sub-filter can both add an
			// EXISTS to one statement without clashing.
			String krAliasBase = isSubFilter ? "prOkr1" : "prOkr";
			try {
				String krAlias = krAliasBase;
				JdbcQuery subQ = getKrSubQuery(connection, krAlias);
				List<Object> subParams = new ArrayList<Object>();
				StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
				subWhere.append(" AND ");
				CommonServerUtil.buildProgressClause(subWhere, subParams, krAlias, "progress_percentage".toUpperCase(), filters.getProgressCondition(), filters.getMinProgress(), filters.getMaxProgress());
				subQ.where(subWhere.toString(), subParams.toArray());
				String sql = subQ.getSql(KeyResultEntity.class);

				// the key result subquery SQL replaces this placeholder later
				whereClause.append(" OR ").append(" EXISTS (")
					.append(isSubFilter ? "$PROGRESS_SUBQUERY_SUB_PLACEHOLDER$" : "$PROGRESS_SUBQUERY_PLACEHOLDER$").append(")");

				// The subquery params go after the objective clause params, matching where the
				// EXISTS sits in the text. Positional binding depends on this order.
				params.addAll(subParams);
				filters.setKrProgressSubQuery(sql);
			} catch (SQLException e) {
				logger.error("Exception in buildProgressFilter", e);
			}
			whereClause.append(")");
		}
	}

	private void buildConfScoreFilter(StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params, boolean isSubFilter, Connection connection) {
		StringBuilder objClause = new StringBuilder();
		buildScoreClause(objClause, filters, params, "o", "conf_score".toUpperCase());
		if (objClause.length() > 0) {
			whereClause.append(" AND ").append("(");
			whereClause.append("(").append(objClause).append(")");
			String krAliasBase = isSubFilter ? "csOkr1" : "csOkr";
			try {
				String krAlias = krAliasBase;
				JdbcQuery subQ = getKrSubQuery(connection, krAlias);
				List<Object> subParams = new ArrayList<Object>();
				StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
				// buildScoreClause reads the same filter values that made objClause non-empty, so
				// this AND is always followed by a condition.
				subWhere.append(" AND ");
				buildScoreClause(subWhere, filters, subParams, krAlias, "conf_score".toUpperCase());
				subQ.where(subWhere.toString(), subParams.toArray());
				String sql = subQ.getSql(KeyResultEntity.class);

				whereClause.append(" OR ")
					.append(" EXISTS (")
					.append(isSubFilter ? "$CONF_SCORE_SUBQUERY_SUB_PLACEHOLDER$" : "$CONF_SCORE_SUBQUERY_PLACEHOLDER$")
					.append(")");

				params.addAll(subParams);
				filters.setConfScoreSubQuery(sql);
			} catch (SQLException e) {
				logger.error("Exception in buildConfScoreFilter", e);
			}
			whereClause.append(")");
		}
	}

	/**
	 * When the condition is unknown or its bound is null, nothing is appended. equalTo and
	 * moreThan read minScore, and lessThan reads maxScore. For between 3 and 7 this yields
	 * "o.CONF_SCORE >= ?  AND o.CONF_SCORE <= ?" with params [3, 7], both bounds inclusive.
	 * notAvailable adds no param.
	 */
	private void buildScoreClause(StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params, String alias, String fieldName) {
		if ("equalTo".equals(filters.getConfScoreCondition()) && filters.getMinScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" = ? ");
			params.add(filters.getMinScore());
		} else if ("lessThan".equals(filters.getConfScoreCondition()) && filters.getMaxScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" < ? ");
			params.add(filters.getMaxScore());
		} else if ("moreThan".equals(filters.getConfScoreCondition()) && filters.getMinScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" > ? ");
			params.add(filters.getMinScore());
		} else if ("between".equals(filters.getConfScoreCondition()) && filters.getMinScore() != null && filters.getMaxScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" >= ? ");
			params.add(filters.getMinScore());
			whereClause.append(" AND ").append(alias).append(".").append(fieldName)
				.append(" <= ? ");
			params.add(filters.getMaxScore());
		} else if ("notAvailable".equals(filters.getConfScoreCondition())) {
			whereClause.append(alias).append(".").append(fieldName).append(" IS NULL ");
		}
	}

	@Override
	public SearchResponseVo search(Long companyId, User loggedInUser, PageRequest pageable, ObjectiveViewVo view, ViewPermFilter vpf, ObjectiveConverterConfig objConverterConfig) {
		String mName = "###### ObjectiveDaoImpl search";
		// This runs as a read-only transaction without forcing a new one.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		// Only an explicit FALSE returns the empty page; a null result goes on to the query.
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
			List<Objective> results = new ArrayList<>();
			PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
			Page<Objective> page = new PageImpl<Objective>(results, pageRequest, 0);
			return new SearchResponseVo(page, view.getColumns());
		}
		// The settings are read outside the transaction. The map is also written by
		// buildObjSearchOrderClause.
		Map<String, Boolean> argMap = getSomeSettings(companyId);
		SearchResponseVo response = executor.execute(connection -> {
				String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
				List<Objective> resultList = new ArrayList<Objective>();
				Sort sort = pageable.getSort();
				int total = 0;
				try {
					JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldsStr, false);
					objectiveQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o")
						.alias(UserEntity.class, "u")
						.alias(ObjectiveCycleEntity.class, "oc")
						.alias(TeamEntity.class, "t");
					objectiveQuery.join(UserEntity.class,
						"o." + "owner_id".toUpperCase() + " = u." + "id".toUpperCase(),
						"LEFT");
					objectiveQuery.join(ObjectiveCycleEntity.class,
						"o." + "objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase(),
						"LEFT");
					objectiveQuery.join(TeamEntity.class,
						"o." + "team_id".toUpperCase() + " = t." + "id".toUpperCase(),
						"LEFT");

                    Map<String, Object> map = buildSearchWhereClause(loggedInUser, view, connection, objectiveQuery, argMap, vpf);
                    StringBuilder whereClause = (StringBuilder) map.get("whereClause");
					List<Object> params = (List<Object>) map.get("params");
					// The placeholder goes at the very end of the WHERE text so a status ORDER BY
					// can be put after it. The count SQL drops it again.
					whereClause.append("$ORDER_BY_STATUS_PLACEHOLDER$");
					objectiveQuery.where(whereClause.toString(), params.toArray());
					// A startFrom on the view overrides the pageable offset. For example, page 2
					// of size 20 gives offset 40 unless startFrom is set.
					objectiveQuery.limit(pageable.getPageSize())
						.offset(view.getStartFrom() != null
							? view.getStartFrom().intValue()
							: (int) pageable.getOffset());

					// The count SQL is built before any order is attached, so it never carries an
					// ORDER BY. It needs the same placeholder substitution as the main SQL because
					// it binds the same params.
					String countSql = objectiveQuery.getSql(ObjectiveEntity.class, true);
					countSql = countSql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", "");

					StringBuilder orderClause = new StringBuilder();
					String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
					String oracleTitleOrder = buildObjSearchOrderClause(objectiveQuery, sort, orderClause, databaseProductName, argMap);
					boolean isSortByStatus = argMap.getOrDefault("isSortByStatus", false);
					if (orderClause.length() > 0 && !isSortByStatus) {
						objectiveQuery.order(orderClause.toString());
					}

					String sql = objectiveQuery.getSql(ObjectiveEntity.class);

					sql = setSortQuery(orderClause, databaseProductName, oracleTitleOrder, isSortByStatus, sql);
					sql = getSql(view, vpf, sql);
					countSql = getSql(view, vpf, countSql);

					TimeLogger.debugLog("###### ObjectiveDaoImpl search sql query: " + sql);
					TimeLogger.debugLog("###### ObjectiveDaoImpl search sql query params: " + Arrays.toString(params.toArray()));
					try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
						objectiveQuery.setParameters(stmtCount);
						try (ResultSet rsCount = stmtCount.executeQuery()) {
							// The total comes from the first column of the first row, or 0 when no
							// row comes back. A zero total skips the row fetch and the enrichment.
							total = rsCount.next() ? rsCount.getInt(1) : 0;
						}
						if (total > 0) {
							TimeLogger.logEntry(mName+" getObjectives");
							getObjectives(connection, objectiveQuery, sql, resultList);
							TimeLogger.logExit(mName+" getObjectives");

							TimeLogger.logEntry(mName+" setSearchData");
							setSearchData(connection, resultList, objConverterConfig, argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false), argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), false));
							TimeLogger.logExit(mName+" setSearchData");
						}
					}
				} catch (Exception e) {
					logger.error("Exception in search", e);
				}
				List<Objective> results = new ArrayList<Objective>(resultList);
				// The returned page keeps the requested sort, while the permission-denied page
				// above has none.
				PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort);
				Page<Objective> page = new PageImpl<Objective>(results, pageRequest, total);
				SearchResponseVo res = new SearchResponseVo(page, view.getColumns());
				return res;
		});
		return response;
	}

	private void getObjectives(Connection connection, JdbcQuery objectiveQuery, String sql, List<Objective> resultList) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objectiveQuery.setParameters(stmt);
			objectiveQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				objectiveQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					Objective objectiveVo = ObjectiveBuilder.build(rs);
					resultList.add(objectiveVo);
				}
			}
		}
	}

	/**
	 * Each kind of enrichment runs only when its converter config is present. Team types and units
	 * also need their setting switched on.
	 */
	private void setSearchData(Connection connection, List<Objective> resultList, ObjectiveConverterConfig objConverterConfig, boolean unitsEnabled, boolean teamTypeAsLevelEnabled) {
		String mName = "###### ObjectiveDaoImpl search setSearchData";
		// Collectors.toMap throws on a repeated objective id; that exception reaches the catch in
		// search, so the page keeps the fetched rows but skips all enrichment below.
		Map<Long, Objective> objMap = resultList.stream().collect(Collectors.toMap(Objective::getId, Function.identity()));
		if (objConverterConfig.getLabelConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setLabels");
			setLabels(connection, objMap);
			TimeLogger.logExit(mName+" setLabels");
		}
		if (objConverterConfig.getSharedUsersConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setSharedUsers");
			setSharedUsers(connection, objMap);
			TimeLogger.logExit(mName+" setSharedUsers");
		}
		if (objConverterConfig.getSharedTeamsConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setSharedTeams");
			setSharedTeams(connection, objMap);
			TimeLogger.logExit(mName+" setSharedTeams");
		}
		if (objConverterConfig.getOwnerConverterConfig() != null && objConverterConfig.getOwnerConverterConfig().getTeamConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setOwnerTeams");
			setOwnerTeams(connection, objMap);
			TimeLogger.logExit(mName+" setOwnerTeams");
		}
		if (objConverterConfig.getOwnerConverterConfig() != null && objConverterConfig.getOwnerConverterConfig().getDesignationConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setOwnerDesignation");
			setOwnerDesignation(connection, objMap);
			TimeLogger.logExit(mName+" setOwnerDesignation");
		}
		if (teamTypeAsLevelEnabled && objConverterConfig.getTeamConverterConfig() != null && objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
			Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
			TimeLogger.logEntry(mName+" setTeamTypes");
			setTeamTypes(connection, teamTypeObjectives);
			TimeLogger.logExit(mName+" setTeamTypes");
		}
		if (unitsEnabled && objConverterConfig.getUnitConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setUnits");
			setUnits(connection, resultList);
			TimeLogger.logExit(mName+" setUnits");
		}
	}

	/**
	 * Objectives are grouped by the id of their team's label. Objectives with no team, or a team
	 * without a label, are left out.
	 */
	private Map<Long, List<Objective>> getTeamTypeObjMap(List<Objective> resultList) {
		Map<Long, List<Objective>> teamTypeObjectives = new HashMap<>();
		for (Objective obj : resultList) {
			if (obj.getTeam() != null && obj.getTeam().getLabel() != null) {
				if (!teamTypeObjectives.containsKey(obj.getTeam().getLabel().getId())) {
					teamTypeObjectives.put(obj.getTeam().getLabel().getId(), new ArrayList<>());
				}
				teamTypeObjectives.get(obj.getTeam().getLabel().getId()).add(obj);
			}
		}
		return teamTypeObjectives;
	}

	private String buildObjSearchOrderClause(JdbcQuery objectiveQuery, Sort sort, StringBuilder orderClause, String databaseProductName, Map<String, Boolean> argMap) {
		String oracleTitleOrder = "";
		if (sort.isUnsorted()) {
			sort = Sort.by(Sort.Direction.DESC, "status",
				"due_date");
		}
		for (Sort.Order order : sort) {
			String by = order.getProperty();
			Sort.Direction dir = order.getDirection();

			if ("owner".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("u.")
					.append("DISPLAY_NAME")
					.append(" ")
					.append(dir.name());
			} else if ("lastPunchIn".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("o.").append("punch_in_time".toUpperCase()).append(" ").append(dir.name());
			} else if ("objectiveCycle".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("oc.")
					.append("title".toUpperCase())
					.append(" ")
					.append(dir.name());
			} else if ("team".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("t.")
					.append("name".toUpperCase())
					.append(" ")
					.append(dir.name());
			} else if ("status".equals(by)) {
				// status sorting replaces any earlier order and ends the loop
				orderClause.setLength(0);
				orderClause.append(" ORDER BY CASE WHEN ");
				orderClause.append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus()).append(" THEN 1 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus()).append(" THEN 2 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.IN_PROGRESS.getStatus()).append(" THEN 3 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.READY.getStatus()).append(" THEN 4 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.SCHEDULED.getStatus()).append(" THEN 5 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.CLOSED.getStatus()).append(" THEN 6 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus()).append(" THEN 7 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.ABANDONED.getStatus()).append(" THEN 8 ");
				orderClause.append(" ELSE 0 END ").append(dir.name());
				// This flag must be set before search reads it. It tells the caller to leave this
				// clause out of objectiveQuery.order, because the clause already begins with ORDER
				// BY.
				argMap.put("isSortByStatus", true);
				break;
			} else if (databaseProductName.equalsIgnoreCase("oracle") && "title".equals(by)) {
				// On Oracle the title sort compares only the first 100 characters. It is returned
				// separately and never joins orderClause. On other databases, title falls through
				// to the default branch.
				oracleTitleOrder = " order by cast(substr(" + objectiveQuery.processId("OBJ_TITLE") + ",1,100) as varchar2(100)) " + dir.name();
			} else {
				checkDefaultOrderCloumns(by, dir, orderClause);
			}
		}

		return oracleTitleOrder;
	}

	/**
	 * Properties that map to no column name are dropped without error.
	 */
	private void checkDefaultOrderCloumns(String by, Sort.Direction dir, StringBuilder orderClause) {
		String colName = AOUtils.getFieldName(by, ObjectiveEntity.class);
		if (StringUtils.isNotBlank(colName)) {
			checkAndAppendComma(orderClause);
			orderClause.append("o.").append(colName).append(" ").append(dir.name());
		}
	}

	private void checkAndAppendComma(StringBuilder orderClause) {
		if (orderClause.length() > 0) {
			orderClause.append(", ");
		}
	}

	/**
	 * Permission placeholders are always replaced. Filter and sub-filter placeholders are replaced
	 * only when those filter sets exist.
	 */
	private String getSql(ObjectiveViewVo view, ViewPermFilter vpf, String sql) {
		sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
		if (view.getFilters() != null) {
			sql = replaceFilterSubQueries(view.getFilters(), sql);
		}
		if (view.getSubFilters() != null) {
			sql = replaceSubFilterSubQueries(view.getSubFilters(), sql);
		}
		return sql;
	}

}
