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

	private JdbcQuery getKrSubQuery(Connection connection, String krAlias) throws SQLException {
		JdbcQuery subQ = new JdbcQuery(connection, ao, new StringBuilder(krAlias)
				.append(".").append("objective_id".toUpperCase()).toString(), false);
		subQ.alias(KeyResultEntity.class, krAlias);
		return subQ;
	}

	/**
	 * Adds "AND ((objective progress clause) OR EXISTS (key-result progress subquery))", so an
	 * objective matches when it, or any of its key results, meets the progress condition. Nothing
	 * is added when the condition yields no clause.
	 */
	private void buildProgressFilter(StringBuilder whereClause, ObjectiveFilterVo filters,
			List<Object> params, boolean isSubFilter, Connection connection) {
		StringBuilder objClause = new StringBuilder();
		CommonServerUtil.buildProgressClause(objClause, params,
				"o", "progress_percentage".toUpperCase(),
				filters.getProgressCondition(), filters.getMinProgress(), filters.getMaxProgress());
		if (objClause.length() > 0) {
			whereClause.append(" AND ").append("(").append("(")
					.append(objClause).append(")");
			// Sub-filters get a separate alias and placeholder so a filter and a sub-filter can
			// both sit in one statement without their key-result aliases or placeholders clashing.
			String s = isSubFilter ? "prOkr1" : "prOkr";
			try {
				String krAlias = s;
				JdbcQuery subQ = getKrSubQuery(connection, krAlias);
				List<Object> subParams = new ArrayList<>();
				StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
				subWhere.append(" AND ");
				CommonServerUtil.buildProgressClause(subWhere, subParams,
						krAlias, "progress_percentage".toUpperCase(),
						filters.getProgressCondition(), filters.getMinProgress(), filters.getMaxProgress());
				subQ.where(subWhere.toString(), subParams.toArray());
				String sql = subQ.getSql(KeyResultEntity.class);
				// Only a placeholder token goes into the WHERE text here; getSql later swaps in
				// the rendered key-result subquery stored on the filters, so sql and countSql both
				// get it. Renaming a token means changing the replacer to match.
				whereClause.append(" OR ").append(" EXISTS (")
						.append(isSubFilter ? "$PROGRESS_SUBQUERY_SUB_PLACEHOLDER$"
								: "$PROGRESS_SUBQUERY_PLACEHOLDER$")
						.append(")");
				// The subquery's parameters follow the objective-level ones in params, matching
				// the order of their '?' markers: objective clause first, then the EXISTS
				// subquery.
				params.addAll(subParams);
				filters.setKrProgressSubQuery(sql);
			} catch (SQLException e) {
				logger.error("Exception in buildProgressFilter", e);
			}
			// The closing bracket is added even when building the subquery failed, so the opening
			// brackets above are always balanced.
			whereClause.append(")");
		}
	}

	/**
	 * Same shape as buildProgressFilter, matching objectives whose own confidence score or any key
	 * result's score meets the condition.
	 */
	private void buildConfScoreFilter(StringBuilder whereClause, ObjectiveFilterVo filters,
			List<Object> params, boolean isSubFilter, Connection connection) {
		StringBuilder objClause = new StringBuilder();
		buildScoreClause(objClause, filters, params,
				"o", "conf_score".toUpperCase());
		if (objClause.length() > 0) {
			whereClause.append(" AND ").append("(").append("(")
					.append(objClause).append(")");
			String s = isSubFilter ? "csOkr1" : "csOkr";
			try {
				String krAlias = s;
				JdbcQuery subQ = getKrSubQuery(connection, krAlias);
				List<Object> subParams = new ArrayList<>();
				StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
				subWhere.append(" AND ");
				buildScoreClause(subWhere, filters, subParams,
						krAlias, "conf_score".toUpperCase());
				subQ.where(subWhere.toString(), subParams.toArray());
				String sql = subQ.getSql(KeyResultEntity.class);
				whereClause.append(" OR ").append(" EXISTS (")
						.append(isSubFilter ? "$CONF_SCORE_SUBQUERY_SUB_PLACEHOLDER$"
								: "$CONF_SCORE_SUBQUERY_PLACEHOLDER$")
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
	 * Appends at most one condition. A condition whose bound is null adds nothing, and "between"
	 * needs both bounds; it is inclusive at both ends while lessThan and moreThan are strict. Each
	 * '?' gets its value added to params in the same order.
	 */
	private void buildScoreClause(StringBuilder whereClause, ObjectiveFilterVo filters,
			List<Object> params, String alias, String fieldName) {
		if ("equalTo".equals(filters.getConfScoreCondition())
				&& filters.getMinScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" = ? ");
			params.add(filters.getMinScore());
		} else if ("lessThan".equals(filters.getConfScoreCondition())
				&& filters.getMaxScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" < ? ");
			params.add(filters.getMaxScore());
		} else if ("moreThan".equals(filters.getConfScoreCondition())
				&& filters.getMinScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" > ? ");
			params.add(filters.getMinScore());
		} else if ("between".equals(filters.getConfScoreCondition())
				&& filters.getMinScore() != null && filters.getMaxScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" >= ? ");
			params.add(filters.getMinScore());
			whereClause.append(" AND ").append(alias).append(".").append(fieldName).append(" <= ? ");
			params.add(filters.getMaxScore());
		} else if ("notAvailable".equals(filters.getConfScoreCondition())) {
			whereClause.append(alias).append(".").append(fieldName).append(" IS NULL ");
		}
	}

	@Override
	public SearchResponseVo search(Long companyId, User loggedInUser, PageRequest pageable, ObjectiveViewVo view,
			ViewPermFilter vpf, ObjectiveConverterConfig objConverterConfig) {
		// The executor is created read-only before the permission check, so a user without view
		// rights gets an empty page with total 0 and no query runs.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
			List<Objective> results = new ArrayList<>();
			PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
			Page<Objective> page = new PageImpl<>(results, pageRequest, 0);
			return new SearchResponseVo(page, view.getColumns());
		}
		Map<String, Boolean> argMap = getSomeSettings(companyId);
		return executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
			List<Objective> resultList = new ArrayList<>();
			Sort sort = pageable.getSort();
			int total = 0;
			try {
				JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objectiveQuery.from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o").alias(UserEntity.class, "u")
						.alias(ObjectiveCycleEntity.class, "oc").alias(TeamEntity.class, "t");
				objectiveQuery.join(UserEntity.class,
						"o." + "owner_id".toUpperCase() + " = u." + "id".toUpperCase(), "LEFT");
				objectiveQuery.join(ObjectiveCycleEntity.class,
						"o." + "objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase(), "LEFT");
				objectiveQuery.join(TeamEntity.class,
						"o." + "team_id".toUpperCase() + " = t." + "id".toUpperCase(), "LEFT");
				Map<String, Object> map = buildSearchWhereClause(loggedInUser, view, connection, objectiveQuery,
						argMap, vpf);
				StringBuilder whereClause = (StringBuilder) map.get("whereClause");
				List<Object> params = (List<Object>) map.get("params");
				// The status placeholder stays in the WHERE text so setSortQuery can put the
				// status ORDER BY there; the count query strips it because a count needs no
				// ordering.
				whereClause.append("$ORDER_BY_STATUS_PLACEHOLDER$");
				objectiveQuery.where(whereClause.toString(), params.toArray());
				objectiveQuery.limit(pageable.getPageSize())
						.offset(view.getStartFrom() != null ? view.getStartFrom().intValue() : (int)pageable.getOffset());
				// The count SQL is taken before any ORDER BY is set, so the count never carries
				// the sort clause.
				String countSql = objectiveQuery.getSql(ObjectiveEntity.class, true);
				countSql = countSql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", "");
				StringBuilder orderClause = new StringBuilder();
				String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
				String oracleTitleOrder = buildObjSearchOrderClause(objectiveQuery, sort, orderClause,
						databaseProductName, argMap);
				// When status sorting is on, the ORDER BY is not set on the query; setSortQuery
				// places the CASE ordering into the SQL instead.
				boolean isSortByStatus = argMap.getOrDefault("isSortByStatus", false);
				if (orderClause.length() > 0 && !isSortByStatus) {
					objectiveQuery.order(orderClause.toString());
				}
				String sql = objectiveQuery.getSql(ObjectiveEntity.class);
				sql = setSortQuery(orderClause, databaseProductName, oracleTitleOrder,
						isSortByStatus, sql);
				// Placeholders are replaced in both statements the same way, so the count and the
				// page see the same filters and permission subqueries.
				sql = getSql(view, vpf, sql);
				countSql = getSql(view, vpf, countSql);
				TimeLogger.debugLog("###### ObjectiveDaoImpl search sql query: "+sql);
				TimeLogger.debugLog("###### ObjectiveDaoImpl search sql query params: "+ Arrays.toString(params.toArray()));
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					objectiveQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						// An empty count result is treated as 0 rows, and the row query and
						// enrichment are skipped when nothing matches.
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					if (total > 0) {
						TimeLogger.logEntry("###### ObjectiveDaoImpl search getObjectives");
						getObjectives(connection, objectiveQuery, sql, resultList);
						TimeLogger.logExit("###### ObjectiveDaoImpl search getObjectives");
						TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData");
						setSearchData(connection, resultList, objConverterConfig,
								argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false),
								argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), false));
						TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData");
					}
				}

			} catch (Exception e) {
				logger.error("Exception in search", e);
			}
			List<Objective> results = new ArrayList<>(resultList);
			PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort);
			Page<Objective> page = new PageImpl<>(results, pageRequest, total);
			return new SearchResponseVo(page, view.getColumns());
		});
	}

	private void getObjectives(Connection connection, JdbcQuery objectiveQuery, String sql,
			List<Objective> resultList) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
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

	private void setSearchData(Connection connection, List<Objective> resultList,
			ObjectiveConverterConfig objConverterConfig, boolean unitsEnabled, boolean teamTypeAsLevelEnabled) {
		// Collectors.toMap throws on duplicate ids, so the row query must return each objective
		// once.
		Map<Long, Objective> objMap = resultList.stream()
				.collect(Collectors.toMap(Objective::getId, Function.identity()));
		if (objConverterConfig.getLabelConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setLabels");
			setLabels(connection, objMap);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setLabels");
		}
		if (objConverterConfig.getSharedUsersConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setSharedUsers");
			setSharedUsers(connection, objMap);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setSharedUsers");
		}
		if (objConverterConfig.getSharedTeamsConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setSharedTeams");
			setSharedTeams(connection, objMap);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setSharedTeams");
		}
		if (objConverterConfig.getOwnerConverterConfig() != null &&
				objConverterConfig.getOwnerConverterConfig().getTeamConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setOwnerTeams");
			setOwnerTeams(connection, objMap);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setOwnerTeams");
		}
		if (objConverterConfig.getOwnerConverterConfig() != null &&
				objConverterConfig.getOwnerConverterConfig().getDesignationConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setOwnerDesignation");
			setOwnerDesignation(connection, objMap);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setOwnerDesignation");
		}
		// Team types are loaded per team label id, grouping objectives so each label is fetched
		// once for all its objectives.
		if (teamTypeAsLevelEnabled && objConverterConfig.getTeamConverterConfig() != null &&
				objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
			Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setTeamTypes");
			setTeamTypes(connection, teamTypeObjectives);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setTeamTypes");
		}
		if (unitsEnabled && objConverterConfig.getUnitConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setUnits");
			setUnits(connection, resultList);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setUnits");
		}
	}

	/**
	 * Objectives with no team or no team label are left out of the map.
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

	private String buildObjSearchOrderClause(JdbcQuery objectiveQuery, Sort sort,
			StringBuilder orderClause, String databaseProductName,
			Map<String, Boolean> argMap) {
		String oracleTitleOrder = "";
		// With no sort given, status then due_date descending is the default; since status breaks
		// the loop, in practice only the status order applies.
		if (sort.isUnsorted()) {
			sort = Sort.by(Sort.Direction.DESC, "status", "due_date");
		}
		for (Sort.Order order : sort) {
			String by = order.getProperty();
			Sort.Direction dir = order.getDirection();
			if ("owner".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("u.DISPLAY_NAME ").append(dir.name());
				continue;
			} else if ("lastPunchIn".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("o." + "punch_in_time".toUpperCase() + " ").append(dir.name());
				continue;
			} else if ("objectiveCycle".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("oc." + "title".toUpperCase() + " ").append(dir.name());
				continue;
			} else if ("team".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("t." + "name".toUpperCase() + " ").append(dir.name());
				continue;
			} else if ("status".equals(by)) {
				// Status sort replaces any earlier order and ranks the statuses explicitly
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
				// Setting this flag in the shared argMap tells search to leave ORDER BY off the
				// query and let setSortQuery insert the CASE clause.
				argMap.put("isSortByStatus", true);
                // Properties after status are ignored, because the CASE ranking is the whole
                // order.
                break;
			}
			// On Oracle, title sorting uses a cast of the first 100 characters instead of the
			// plain column, and it is returned separately rather than added to orderClause.
			if (databaseProductName.equalsIgnoreCase("oracle") && "title".equals(by)) {
				oracleTitleOrder = " order by cast(substr(" + objectiveQuery.processId("OBJ_TITLE")
						+ ",1,100) as varchar2(100)) " + dir.name();
				continue;
			}
			checkDefaultOrderCloumns(by, dir, orderClause);
		}
		return oracleTitleOrder;
	}

	/**
	 * Properties that map to no ObjectiveEntity column are skipped silently, so unknown sort keys
	 * never reach the SQL.
	 */
	private void checkDefaultOrderCloumns(String by, Sort.Direction dir, StringBuilder orderClause) {
		String colName = AOUtils.getFieldName(by, ObjectiveEntity.class);
		if(StringUtils.isNotBlank(colName)) {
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
	 * Permission subqueries are always replaced; filter and sub-filter placeholders only when the
	 * view has those filters.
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
