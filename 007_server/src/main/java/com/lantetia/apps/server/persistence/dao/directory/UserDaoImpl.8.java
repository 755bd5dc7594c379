package com.lantetia.apps.server.persistence.dao.directory;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.service.directory.UserLeaveDataService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.UserFilterVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class UserDaoImpl implements UserDao<User> {

	private final ActiveObjects ao;

	/**
	 * Returns the sub query selecting users who hold this active attribute of the same type;
	 * isMappedBy correlates the outer user with LONG_VALUE, the user stored in the attribute,
	 * instead of USER_ID. Parameters are appended to userQParams in placeholder order.
	 */
	private String buildNotAssignedAttributeUserQuery(Connection conn, ProfileAttribute profileAttribute,
			List<Object> userQParams, StringBuilder userQueryWhere, boolean isMappedBy) throws SQLException {
		JdbcQuery userQuery = new JdbcQuery(conn, ao, new StringBuilder("upa.").append("user_id".toUpperCase()).toString(), false);
		userQuery.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "upa");
		StringBuilder on = new StringBuilder();
		on.append("upa.").append("profile_attribute_id".toUpperCase());
		on.append(" = ").append("at.").append("id".toUpperCase());
		userQuery.join(ProfileAttributeEntity.class, on.toString());
		userQuery.alias(ProfileAttributeEntity.class, "at");

		userQueryWhere.append("at.").append("id".toUpperCase()).append(" = ? ");
		userQParams.add(profileAttribute.getId());

		userQueryWhere.append(" AND ");
		userQueryWhere.append("at.").append("active".toUpperCase()).append(" = ? ");
		userQParams.add(true);

		userQueryWhere.append(" AND ");
		userQueryWhere.append("at.").append("type".toUpperCase()).append(" = ? ");
		userQParams.add(profileAttribute.getType());

		userQueryWhere.append(" AND ");
		userQueryWhere.append("upa.").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()).append(" = ");
		// This condition is correlated to the outer alias "u" and takes no parameter, so nothing
		// is added to userQParams.
		userQueryWhere.append("u.").append(userQuery.processId("id".toUpperCase()));

		userQuery.where(userQueryWhere.toString(), userQParams.toArray());

		return userQuery.getSql(UserProfileAttributeEntity.class);
	}

	private void buildRoleFilter(StringBuilder whereClause, List<Object> params, UserFilterVo filters, Connection conn) throws SQLException {
		// A null condition is treated like "isAnyOf". An empty or null id list adds no clause at
		// all, for any condition.
		if (("isAnyOf".equals(filters.getRoleCondition())|| "is".equals(filters.getRoleCondition())
				|| filters.getRoleCondition() == null ) && !CollectionUtils.isEmpty(filters.getRoleIds())) {
			JdbcQuery roleSubQuery = new JdbcQuery(conn , ao, "ur." + "user_id".toUpperCase(), false);
			StringBuilder roleWhere = new StringBuilder();
			roleWhere.append("ur.").append("user_id".toUpperCase()).append(" = u.")
			.append(roleSubQuery.processId("ID")).append(" AND ur.").append("role_id".toUpperCase())
					.append(" IN ( ");
			// Builds one "?" per role id, e.g. three ids give "?, ?, ?", so the placeholder count
			// always equals the ids added to params.
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getRoleIds(), Functions.constant("?")));
			roleWhere.append(csvPlaceHolder).append(")");
			List<Object> roleParams = new ArrayList<>();
			roleParams.addAll(filters.getRoleIds());
			// The sub query is inlined into the outer SQL text, so its role ids must also be bound
			// on the outer params, in the same position as the EXISTS clause is appended.
			params.addAll(filters.getRoleIds());
			// The role ids are passed as one list inside a single-element array; JdbcQuery
			// receives them as one argument while the real binding comes from params.
			roleSubQuery.from(UserRoleEntity.class).alias(UserRoleEntity.class, "ur").where(roleWhere.toString(), new Object[]{roleParams});
			String roleSubQuerySql = roleSubQuery.getSql(UserRoleEntity.class);
			// Each filter prefixes " AND " only when something precedes it, so filters can be
			// applied in any order without a leading AND.
			if (whereClause.length()>0) {
				whereClause.append(" AND ");
			}
			whereClause.append(" EXISTS (").append(roleSubQuerySql).append(") ");
		} else if ("isNoneOf".equals(filters.getRoleCondition()) && !CollectionUtils.isEmpty(filters.getRoleIds())){

			JdbcQuery roleSubQuery = new JdbcQuery(conn , ao, "ur." + "user_id".toUpperCase(), false);
			StringBuilder roleWhere = new StringBuilder();
			roleWhere.append("ur.").append("user_id".toUpperCase()).append(" = u.")
					.append(roleSubQuery.processId("ID")).append(" AND ur.").append("role_id".toUpperCase())
					.append(" IN ( ");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getRoleIds(), Functions.constant("?")));
			roleWhere.append(csvPlaceHolder).append(")");
			List<Object> roleParams = new ArrayList<>();
			roleParams.addAll(filters.getRoleIds());
			params.addAll(filters.getRoleIds());
			roleSubQuery.from(UserRoleEntity.class).alias(UserRoleEntity.class, "ur").where(roleWhere.toString(), new Object[]{roleParams});
			String roleSubQuerySql = roleSubQuery.getSql(UserRoleEntity.class);
			if (whereClause.length()>0) {
				whereClause.append(" AND ");
			}
			whereClause.append("NOT EXISTS (").append(roleSubQuerySql).append(") ");
		}
	}

	/**
	 * Filters on user ids; as with roles, a null condition means "isAnyOf", and no ids means no
	 * restriction.
	 */
	private void buildUserFilter(StringBuilder whereClause, List<Object> params, UserFilterVo filters) {
		if (("isAnyOf".equals(filters.getUserCondition())|| "is".equals(filters.getUserCondition())
				|| filters.getUserCondition() == null ) && !CollectionUtils.isEmpty(filters.getUserFilter().getIds())) {
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.ID in (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getUserFilter().getIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filters.getUserFilter().getIds());
		} else if ("isNoneOf".equals(filters.getUserCondition()) && !CollectionUtils.isEmpty(filters.getUserFilter().getIds())){
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.ID not in (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getUserFilter().getIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filters.getUserFilter().getIds());
		}
	}

	private void buildStatusFilter(StringBuilder whereClause, List<Object> params, UserFilterVo filters) {
		if (("isAnyOf".equals(filters.getStatusCondition())|| "is".equals(filters.getStatusCondition())
				|| filters.getStatusCondition() == null ) && !CollectionUtils.isEmpty(filters.getStatusIds())) {
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.STATUS in (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getStatusIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filters.getStatusIds());
		} else if ("isNoneOf".equals(filters.getStatusCondition()) && !CollectionUtils.isEmpty(filters.getStatusIds())){
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.STATUS not in (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getStatusIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filters.getStatusIds());
		}
	}

	/**
	 * Besides the id-list conditions, "isEmpty" and "isNotEmpty" test MANAGER_ID for null and need
	 * no ids or parameters.
	 */
	private void buildManagerFilter(StringBuilder whereClause, List<Object> params, UserFilterVo filters) {
		if (("isAnyOf".equals(filters.getManagerCondition())|| "is".equals(filters.getManagerCondition())
				|| filters.getManagerCondition() == null ) && !CollectionUtils.isEmpty(filters.getManagerIds())) {

			getManagerIds(whereClause, params, filters);
		} else if ("isNoneOf".equals(filters.getManagerCondition()) && !CollectionUtils.isEmpty(filters.getManagerIds())){

			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			// A plain NOT IN would drop users without a manager, because comparing NULL yields
			// unknown; the IS NULL branch keeps them in the "none of" result.
			whereClause.append("( u.").append("manager_id".toUpperCase()).append(" IS NULL ")
					.append(" OR ");
			whereClause.append("u.MANAGER_ID not in (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getManagerIds(), Functions.constant("?")));
			// The second parenthesis closes the group opened before IS NULL, keeping the OR from
			// leaking into the surrounding AND chain.
			whereClause.append(csvPlaceHolder).append("))");
			params.addAll(filters.getManagerIds());
		} else if ("isEmpty".equals(filters.getManagerCondition())){

			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.").append("manager_id".toUpperCase()).append(" IS NULL ");
		} else if ("isNotEmpty".equals(filters.getManagerCondition())){

			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.").append("manager_id".toUpperCase()).append(" IS NOT NULL ");
		}
	}

	private void getManagerIds(StringBuilder whereClause, List<Object> params, UserFilterVo filters) {
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append("u.MANAGER_ID in (");
		String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getManagerIds(), Functions.constant("?")));
		whereClause.append(csvPlaceHolder).append(")");
		params.addAll(filters.getManagerIds());
	}

	/**
	 * Lets every UserLeaveDataService bean add its own leave filtering.
	 */
	private void buildUserLeaveFilter(Long companyId, StringBuilder whereClause, UserFilterVo filter, List<Object> params,
			Connection conn) {

		// Every registered UserLeaveDataService gets to append to the same where clause and
		// params, in map iteration order; with no beans nothing is added.
		Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);

		Collection<UserLeaveDataService> services = beans.values();

		for (UserLeaveDataService userLeaveDataService : services) {
			userLeaveDataService.buildUserLeaveFilter(companyId, whereClause, null, filter, params, conn);
		}
	}


	private String replaceAttributeSubQueries(JdbcQuery query, Connection conn, String sql, String attributeSubQueryPlaceholder,
			List<String> attributeSubQueries) throws SQLException {
		// Nothing is replaced when the placeholder is absent, so the SQL is returned unchanged.
		// attributeSubQueries must then hold at least one entry, or get(0) fails.
		if (sql.indexOf(attributeSubQueryPlaceholder) != -1) {
			StringBuilder subQueriesSql = new StringBuilder();
			subQueriesSql.append("u.").append(query.processId("id".toUpperCase())).append(" IN ( ");
			if ("mysql".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName())) {
				// MySQL has no INTERSECT, so each sub query becomes its own IN condition
				subQueriesSql.append(attributeSubQueries.get(0)).append(")");
				for (int i = 1; i < attributeSubQueries.size(); i ++ ) {
					String subQuery = attributeSubQueries.get(i);
					subQueriesSql.append(" AND ").append("u.")
						.append(query.processId("id".toUpperCase()))
						.append(" IN ( ")
						.append(subQuery).append(")");
				}
			} else {
				// For example two sub queries give "u.ID IN ( q1 INTERSECT q2)", keeping only
				// users matched by every attribute filter.
				subQueriesSql.append(String.join(" INTERSECT ", attributeSubQueries)).append(")");
			}
			sql = sql.replace(attributeSubQueryPlaceholder, subQueriesSql);
		}
		return sql;
	}



	/**
	 * Selects users whose manager is the logged-in user, correlated to alias "ua"; isMappedBy
	 * picks LONG_VALUE instead of USER_ID as the correlated user.
	 */
	private String buildManagerSubQuery(Connection conn, User loggedInUser, boolean isMappedBy) throws SQLException {
		JdbcQuery query = new JdbcQuery(conn, ao, "id".toUpperCase(), false);
		StringBuilder qStr = new StringBuilder();
		qStr.append("id".toUpperCase()).append(" = ");
		qStr.append("ua.").append(query.processId(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()));
		qStr.append(" AND ");
		qStr.append("manager_id".toUpperCase()).append(" = ? ");
		query.where(qStr.toString(), new Object[]{loggedInUser.getId()});
		return query.getSql(UserEntity.class);
	}

	/**
	 * Returns one SQL sub query per active attribute filter, plus the direct-report one; the
	 * parameter list grows in the same order the sub queries are produced. A null filter or no
	 * attribute filters yields an empty list.
	 */
	private List<String> buildAttributeFiltersWhereClause(Connection conn, UserFilterVo filterVo,
			List<Object> params, User loggedInUser) throws SQLException {
		if (filterVo == null) {
			return Collections.emptyList();
		}

		if (MapUtils.isEmpty(filterVo.getAttributeFilters())) {
			return Collections.emptyList();
		}

		List<String> attributeSubQueries = new ArrayList<>();

		for (Map.Entry<Long, ProfileAttribute> entry : Optional.ofNullable(filterVo.getAttributesMap())
				.orElse(Collections.emptyMap())
				.entrySet()) {
			ProfileAttribute attribute = entry.getValue();
			String selectedValue = filterVo.getAttributeFilters().get(entry.getKey());
			ProfileAttribute.ProfileAttributeType type = ProfileAttribute.ProfileAttributeType.getByValue(attribute.getType());
			// Inactive attributes and unknown types are skipped without adding SQL or parameters.
			if (Boolean.TRUE.equals(attribute.getActive()) && type != null) {
				String sql = null;
				String mappedBySql = null;
				switch(type) {
					case SINGLE_LINE_TEXT:
					case MULTI_LINE_TEXT:
						sql = buildTextTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters());
						break;
					case SINGLE_SELECT_LIST:
					case MULTI_SELECT_LIST:
						sql = buildSelectTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters());
						break;
					case DATE_PICKER:
						sql = buildDateTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters());
						break;
					case NUMBER:
						sql = buildNumberTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters());
						break;
					case SINGLE_USER_PICKER:
					case MULTI_USER_PICKER:
						sql = buildUserTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters(), false);
						// the "mapped by" filter value is stored under the negated attribute id
						selectedValue = filterVo.getAttributeFilters().get(-entry.getKey());
						mappedBySql = buildUserTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters(), true);
						break;
					default:
						break;
				}

				// Blank results are skipped so the INTERSECT or AND chain never gets an empty
				// operand.
				if (StringUtils.isNotBlank(sql)) {
					attributeSubQueries.add(sql);
				}
				if (StringUtils.isNotBlank(mappedBySql)) {
					attributeSubQueries.add(mappedBySql);
				}
			}
		}
		buildDirectReportFilterClause(conn, params, filterVo, attributeSubQueries);
		return attributeSubQueries;
	}

	private void buildDirectReportFilterClause(Connection conn, List<Object> params, UserFilterVo filterVo,
			List<String> attributeSubQueries) throws SQLException {
		// Direct reports are read from the attribute filters under the DIRECT_REPORTS default
		// attribute id; an empty split adds nothing.
		String value = filterVo.getAttributeFilters().get(UserDefaultAttributeEnum.DIRECT_REPORTS.getAttribute().longValue());
		List<Long> directReports = StringSplitter.splitToLongList(value);
		if (CollectionUtils.isNotEmpty(directReports)) {
			// Selects the managers of the given users, so it matches users who manage at least one
			// of them; rows without a manager are excluded.
			JdbcQuery query = new JdbcQuery(conn, ao, "dr." + "manager_id".toUpperCase(), false);
			query.alias(UserEntity.class, "dr");
			StringBuilder where = new StringBuilder("dr.");
			where.append("id".toUpperCase())
				.append(" IN ( ")
				.append(String.join(", ", Iterables.transform(directReports, Functions.constant("?"))))
				.append(")");
			where.append(" AND ")
					.append("dr.").append("manager_id".toUpperCase())
					.append(" IS NOT NULL ");
			query.where(where.toString(), new Object[]{directReports});
			attributeSubQueries.add(query.getSql(UserEntity.class));
			params.addAll(directReports);
		}

	}



	private JdbcQuery buildCommonAttributeQuery(Connection conn, ProfileAttribute attribute, StringBuilder whereClause,
			List<Object> subParams, User loggedInUser, List<Long> indirectReporters) throws SQLException {
		// Wraps the loose arguments into the map form for the general overload, fixed to select
		// USER_ID and not mapped-by.
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("loggedInUser", loggedInUser);
		dataMap.put("conn", conn);
		dataMap.put("isMappedBy", false);
		return buildCommonAttributeQuery(attribute, whereClause, subParams, indirectReporters, "user_id".toUpperCase(), dataMap);
	}

	private JdbcQuery buildCommonAttributeQuery(ProfileAttribute attribute, StringBuilder whereClause,
			List<Object> subParams, List<Long> indirectReporters, String selectColumn, Map<String, Object> dataMap) throws SQLException {
		User loggedInUser = (User)dataMap.get("loggedInUser");
		Connection conn = (Connection)dataMap.get("conn");
		// Unboxing fails if "isMappedBy" is missing from dataMap, so callers must always supply
		// it.
		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		JdbcQuery query = new JdbcQuery(conn, ao, new StringBuilder("ua.").append(selectColumn).toString(), false);
		query.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "ua");
		StringBuilder on = new StringBuilder();
		on.append("ua.").append("profile_attribute_id".toUpperCase());
		on.append(" = ").append("a.").append("id".toUpperCase());
		query.join(ProfileAttributeEntity.class, on.toString());
		query.alias(ProfileAttributeEntity.class, "a");

		whereClause.append("a.").append("id".toUpperCase()).append(" = ? ");
		subParams.add(attribute.getId());

		whereClause.append(" AND ");
		whereClause.append("a.").append("active".toUpperCase()).append(" = ? ");
		subParams.add(true);

		whereClause.append(" AND ");
		whereClause.append("a.").append("type".toUpperCase()).append(" = ? ");
		subParams.add(attribute.getType());

		// admins always see the attribute; otherwise the permission clauses decide
		whereClause.append(" AND ").append("?").append(" = ").append("(");
		subParams.add(1);
		whereClause.append(" CASE ");
		// Binding true and isAdmin as two parameters makes "? = ?" true only for admins, which
		// then short-circuits every permission clause appended below.
		whereClause.append(" WHEN ").append("? = ?").append(" THEN ").append("?");
		subParams.add(true);
		subParams.add(loggedInUser.isAdmin());
		subParams.add(1);

		buildAttributePermissionClause(conn, whereClause, subParams, indirectReporters,
				"visible_to", loggedInUser, isMappedBy);
		buildAttributePermissionClause(conn, whereClause, subParams, indirectReporters,
				"editable_to", loggedInUser, isMappedBy);

		// Must be appended after both permission clauses so the CASE closes once; the 0 bound here
		// is the value a row gets when no branch matched.
		whereClause.append(" ELSE ? END )");
		subParams.add(0);
		return query;
	}
}
