package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.TodoItem;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.directory.UnitVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * DAO that reads objectives with plain JDBC inside SAL transactions. Its SQL is built with $...$
 * markers that are filled in later by the replace methods.
 */
@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

	private final ActiveObjects ao;

	private final TransactionalExecutorFactory executorFactory;


	private Map<String, Object> buildSearchWhereClause(User loggedInUser, ObjectiveViewVo view, Connection connection, JdbcQuery objectiveQuery,
			Map<String, Boolean> argMap, ViewPermFilter vpf) throws SQLException {

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();

		// Identifiers in this class are written in upper case, matching the ID and join columns
		// used below.
		final String isDeletedColumnName = "is_deleted".toUpperCase();

		// The cycle is LEFT joined, so an objective with no cycle row has a NULL oc.IS_DELETED,
		// and this comparison filters it out too.
		whereClause.append("o.").append(isDeletedColumnName).append(" = ? ");
		params.add(Boolean.FALSE);

		whereClause.append(" AND ");
		whereClause.append("oc.").append(isDeletedColumnName).append(" = ? ");
		params.add(Boolean.FALSE);

		ObjectiveFilterVo filters = view.getFilters();

		argMap.put("isSubFilter", false);
		argMap.put("isSystemView", (Boolean.TRUE.equals(view.getSystem())));
		// The first pass builds the main view's conditions. A second pass with isSubFilter set
		// adds the sub-filter conditions to the same clause and parameter list. The map is left
		// with isSubFilter true afterwards.
		generateQuery(loggedInUser, params, whereClause, connection, objectiveQuery, argMap, view);

		if (view.getSubFilters() != null) {
			argMap.put("isSubFilter", true);
			argMap.put("isSystemView", false);
			generateQuery(loggedInUser, params, whereClause, connection, objectiveQuery, argMap, view);
		}

		// The permission clause is written with these markers, which replacePermissionSubQueries
		// later swaps for the real subqueries.
		buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
				argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false), "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

		if (filters.getIds() != null) {
			// One "?" per id, and the ids are appended to params in the same order.
			String idCommaList = String.join(", ", Iterables.transform(filters.getIds(), Functions.constant("?")));
			whereClause.append(" AND ").append("o.").append("id".toUpperCase()).append(" IN ( ").append(idCommaList).append(" ) ");
			params.addAll(filters.getIds());
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("whereClause", whereClause);
		map.put("params", params);
		return map;
	}

	@Override
	public TodoSearchResults getObjectiveTodos(Long companyId, User loggedInUser, PageRequest pageable, ObjectiveViewVo view, ViewPermFilter vpf, int offset,
			TodoSearchResults results) {

		// Read-only executor that does not demand a new transaction.
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		// Only an explicit false stops the search; the incoming results are returned untouched.
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
			return results;
		}
		
		Map<String, Boolean> argMap = getSomeSettings(companyId);
		argMap.put("isTodoPage", true);

		final int limit = 10 - results.getTodos().size();

		return executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
			int total = 0;
			List<TodoItem<Objective>> resultList = new ArrayList<TodoItem<Objective>>();
			Sort sort = pageable.getSort();
			try {

				JdbcQuery objQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objQuery.from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o")
						.alias(UserEntity.class, "u")
						.alias(ObjectiveCycleEntity.class, "oc")
						.alias(TeamEntity.class, "t");
				objQuery.join(UserEntity.class, "o." + "owner_id".toUpperCase() + " = u." + "id".toUpperCase(), "LEFT");
				objQuery.join(ObjectiveCycleEntity.class, "o." + "objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase(), "LEFT");
				objQuery.join(TeamEntity.class, "o." + "team_id".toUpperCase() + " = t." + "id".toUpperCase(), "LEFT");
				Map<String, Object> map = buildSearchWhereClause(loggedInUser, view, connection, objQuery, argMap, vpf);
				StringBuilder whereClause = (StringBuilder) map.get("whereClause");
				List<Object> params = (List<Object>) map.get("params");

				// placeholder for the order clause used when sorting by status
				whereClause.append("$ORDER_BY_STATUS_PLACEHOLDER$");
				objQuery.where(whereClause.toString(), params.toArray());
				objQuery.limit(pageable.getPageSize()).offset(offset);
				// The count SQL is taken before order() is called below, so it carries no ORDER
				// BY.
				String countSql = objQuery.getSql(ObjectiveEntity.class, true);
				countSql = countSql.replace(("$ORDER_BY_STATUS_PLACEHOLDER$"), "");
				StringBuilder orderClause = new StringBuilder();
				String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();

				String oracleTitleOrder = buildObjSearchOrderClause(objQuery, sort, orderClause, databaseProductName, argMap);
				boolean isSortByStatus = argMap.getOrDefault("isSortByStatus", false);
				// Non-status sorts go through order(). A status sort is inserted at the
				// placeholder instead, so it must not be added twice.
				if (orderClause.length() > 0 && !isSortByStatus) {
					objQuery.order(orderClause.toString());
				}

				String sql = objQuery.getSql(ObjectiveEntity.class);
				sql = setSortQuery(orderClause, databaseProductName, oracleTitleOrder, isSortByStatus, sql);
				// Main and count SQL get the same placeholder substitutions, because both are
				// bound with the same parameters from objQuery.
				sql = getSql(view, vpf, sql);
				countSql = getSql(view, vpf, countSql);
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					objQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					// The page query runs only when the count found rows.
					if (total > 0) {
						List<Objective> objectives = new ArrayList<>();
						getObjectives(connection, objQuery, sql, objectives);
						objectives.forEach(objective -> {
							resultList.add(new TodoItem<Objective>(SearchEntityEnum.OBJECTIVE.getType(), objective));
						});
					}
				}
			} catch (SQLException e) {
				logger.error("Exception in getObjectiveTodos", e);
			}

			boolean showMore = limit > resultList.size() ? false : total > limit;

			results.setShowMore(showMore);

			// Next start index for the caller's paging: offset plus the rows added here.
			results.setStartIndex(offset + resultList.size());

			results.getTodos().addAll(resultList);

			return results;

		});
	}

	private String setSortQuery(StringBuilder orderClause, String databaseProductName, String oracleTitleOrder, boolean isSortByStatus, String sql) {
		// On Oracle with no order clause, the order returned by buildObjSearchOrderClause is
		// appended to the end of the SQL.
		if (databaseProductName.equalsIgnoreCase("oracle") && orderClause.length() == 0) {
			sql = sql + oracleTitleOrder;
		}
		if (orderClause.length() > 0 && isSortByStatus) {
			sql = sql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", orderClause.toString());
		} else {
			sql = sql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", "");
		}
		return sql;
	}


	/**
	 * Groups objectives by unit id so that a single IN query loads every distinct unit once. Each
	 * matching objective then gets a UnitVo holding only id and name. Objectives whose unit id
	 * finds no row keep their existing unit.
	 */
	private void setUnits(Connection connection, List<Objective> resultList) {
		Map<Long, List<Objective>> unitMap = new HashMap<>();
		resultList.stream().filter(o -> o.getUnit() != null).collect(Collectors.toList()).forEach(o -> {

			if (!unitMap.containsKey(o.getUnit().getId())) {
				unitMap.put(o.getUnit().getId(), new ArrayList<>());
			}
			unitMap.get(o.getUnit().getId()).add(o);
		});

		// No units means no query, which also avoids an empty IN list.
		if (unitMap.isEmpty()) {
			return;
		}

		try {

			StringBuilder where = new StringBuilder("ID IN (");
			where.append(String.join(", ", Iterables.transform(unitMap.keySet(), Functions.constant("?"))));
			where.append(")");

			JdbcQuery q = new JdbcQuery(connection, ao, "ID, NAME", false);
			q.from(UnitEntity.class);

			// The placeholders and the parameters both come from the same unchanged keySet, so
			// their count and order match.
			q.where(where.toString(), unitMap.keySet().toArray());

			String unitSql = q.getSql(UnitEntity.class);

			TimeLogger.debugLog("###### ObjectiveDaoImpl setUnits sql query: " + unitSql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setUnits sql query params: " + Arrays.toString(unitMap.keySet().toArray()));

			try (PreparedStatement stmtOt = connection.prepareStatement(unitSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				q.setParameters(stmtOt);
				try (ResultSet rsOt = stmtOt.executeQuery()) {
					long id;
					String name;

					while (rsOt.next()) {

						id = rsOt.getLong(1);
						name = rsOt.getString(2);

						if (unitMap.containsKey(id)) {
							for (Objective obj : unitMap.get(id)) {
								obj.setUnit(new UnitVo(id, null, name));
							}
						}
					}
				}
			}

		} catch (SQLException e) {
			logger.error("Error while setting units", e);
		}

	}

	private String replacePermissionSubQueries(String teamSubQuerySql, String userSubQuerySql, String sql) {
		sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_SUBQUERY$", teamSubQuerySql);

		sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_SUBQUERY$", userSubQuerySql);

		return sql;
	}

	private String replacePermissionCommentSubQueries(String teamSubQuerySql, String userSubQuerySql, String sql) {
		sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_COMMENT_SUBQUERY$", teamSubQuerySql);

		sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_COMMENT_SUBQUERY$", userSubQuerySql);

		return sql;
	}

	private String replacePermissionLinkSubQueries(String teamSubQuerySql, String userSubQuerySql, String sql) {
		sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_LINK_SUBQUERY$", teamSubQuerySql);

		sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_LINK_SUBQUERY$", userSubQuerySql);

		return sql;
	}

	private String replaceFilterSubQueries(ObjectiveFilterVo filters, String sql) {
		sql = CommonUtils.replaceIfExists(sql, "$KR_SUBQUERY$", filters.getKrSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$OWNER_EXISTS_SUBQUERY$", filters.getOwnerSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$OWNER_TEAM_SUBQUERY$", filters.getOwnerTeamSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$TEAM_LEVEL_EXISTS_SUBQUERY$", filters.getTeamLabelSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$LAVEL_EXISTS_SUBQUERY$", filters.getLabelSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$TODO_SUBQUERY$", filters.getTodoSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CONF_STATUS_SUBQUERY_PLACEHOLDER$", filters.getConfStatusSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CONF_SCORE_SUBQUERY_PLACEHOLDER$", filters.getConfScoreSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$START_DATE_SUBQUERY_PLACEHOLDER$", filters.getStartDateSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$DUE_DATE_SUBQUERY_PLACEHOLDER$", filters.getDueDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$PUNCH_IN_DATE_SUBQUERY_PLACEHOLDER$", filters.getPunchInDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$CREATED_DATE_SUBQUERY_PLACEHOLDER$", filters.getCreatedDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$MODIFIED_DATE_SUBQUERY_PLACEHOLDER$", filters.getModifiedDateSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$KR_CREATOR_SUBQUERY$", filters.getKrCreatorSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CREATOR_SUBQUERY$", filters.getCreatorSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$KR_MODIFIER_SUBQUERY$", filters.getKrModifierSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$MODIFIER_SUBQUERY$", filters.getModifierSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$PROGRESS_SUBQUERY_PLACEHOLDER$", filters.getKrProgressSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$IS_LINK_EXISTS_SUBQUERY$", filters.getIsLinkSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$IS_NOT_LINK_EXISTS_SUBQUERY$", filters.getIsNotLinkSubQuery());
		if (filters.getCustomFieldSubQueries() != null) {
			for (Long customeFieldId : filters.getCustomFieldSubQueries().keySet()) {
				// Each custom field has its own marker built from its id on both sides. Example:
				// id 42 gives "$42_CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER_42$".
				sql = CommonUtils.replaceIfExists(sql, "$" + customeFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customeFieldId + "$",
						filters.getCustomFieldSubQueries().get(customeFieldId));
			}
		}
		return sql;
	}

	/**
	 * Sub-filter markers carry a _FILTER or _SUB_ suffix, so they stay apart from the main filter
	 * markers handled in replaceFilterSubQueries.
	 */
	private String replaceSubFilterSubQueries(ObjectiveFilterVo filters, String sql) {
		sql = CommonUtils.replaceIfExists(sql, "$KR_SUBQUERY_FILTER$", filters.getKrSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$OWNER_EXISTS_SUBQUERY_FILTER$", filters.getOwnerSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$OWNER_TEAM_SUBQUERY_FILTER$", filters.getOwnerTeamSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CREATOR_SUBQUERY_FILTER$", filters.getCreatorSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$MODIFIER_SUBQUERY_FILTER$", filters.getModifierSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$TEAM_LEVEL_EXISTS_SUBQUERY_FILTER$", filters.getTeamLabelSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$LAVEL_EXISTS_SUBQUERY_FILTER$", filters.getLabelSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CONF_STATUS_SUBQUERY_SUB_PLACEHOLDER$", filters.getConfStatusSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CONF_SCORE_SUBQUERY_SUB_PLACEHOLDER$", filters.getConfScoreSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$START_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getStartDateSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$DUE_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getDueDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$PUNCH_IN_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getPunchInDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$CREATED_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getCreatedDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$MODIFIED_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getModifiedDateSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$KR_CREATOR_SUBQUERY_FILTER$", filters.getKrCreatorSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CREATOR_SUBQUERY_FILTER$", filters.getCreatorSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$KR_MODIFIER_SUBQUERY_FILTER$", filters.getKrModifierSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$MODIFIER_SUBQUERY_FILTER$", filters.getModifierSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$PROGRESS_SUBQUERY_SUB_PLACEHOLDER$", filters.getKrProgressSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$IS_LINK_EXISTS_SUBQUERY_FILTER$", filters.getIsLinkSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$IS_NOT_LINK_EXISTS_SUBQUERY_FILTER$", filters.getIsNotLinkSubQuery());
		return sql;
	}

}
