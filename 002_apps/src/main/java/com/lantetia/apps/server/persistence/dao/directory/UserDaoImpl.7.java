package com.lantetia.apps.server.persistence.dao.directory;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.server.util.CommonServerUtil;
import com.lantetia.apps.vo.UserFilterVo;
import com.lantetia.apps.vo.directory.UserProfileAttributeFilterVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds WHERE fragments for filtering users by profile attributes. Subqueries are not written
 * inline: each goes in as a "$<id>_..._<id>$" placeholder and its SQL is registered on the
 * UserFilterVo under that same key. Parameters are appended to params in the order their
 * placeholders appear, so any reordering of steps must keep the two in step.
 */
@Component
@Transactional
@SuppressWarnings({ "unchecked", "deprecation" })
public class UserDaoImpl implements UserDao<User> {

	private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);

	private final ActiveObjects ao;

	// "None of" matches two kinds of user. The first has an attribute row, and their id is not
	// among users holding any of the options. The second has no row for the attribute at all.
	// Expects "SUB_FILTER_PARAM", "conn" and "OPTION_ID" in dataMap.
	private void buildSelectNoneOfCondition(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute, StringBuilder subFiterQueryWhere, JdbcQuery query,
			Map<String, Object> dataMap) throws SQLException {
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		Connection conn = (Connection) dataMap.get("conn");
		List<Long> optionIds = (List<Long>) dataMap.get("OPTION_ID");

		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("user_id".toUpperCase()).append(" = ");
		subFiterQueryWhere.append("u.").append(query.processId("id".toUpperCase()));

		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("user_id".toUpperCase());

		// This must run before query.where below, because it appends its own parameters to
		// subFilterParams. The nested subquery's values then follow the outer sub-filter values,
		// matching their order in the SQL.
		String userAttrExistQ = userFieldExistsQueryForSelectListType(profileAttribute, subFilterParams, optionIds,
				conn);
		// The "#2_" marker keeps this key apart from the plain key and the "#1_" key of the same
		// attribute. For id 5 it is "$5#2_PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER_2#5$".
		String userAttrExistQKey = new StringBuilder().append("$").append(profileAttribute.getId())
				.append("#2_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_2#")
				.append(profileAttribute.getId()).append("$").toString();

		// The exists subquery is nested inside this sub-filter through its own placeholder, not
		// inlined.
		subFiterQueryWhere.append(" NOT IN ( ").append(userAttrExistQKey).append(")"); // with user attribute exists clause.

		query.where(subFiterQueryWhere.toString(), subFilterParams.toArray());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);

		params.addAll(subFilterParams);

		// adding item for selecting ids using of Not Exists + UserAttribute
		// query
		String queryKey = new StringBuilder().append("$").append(profileAttribute.getId()).append("_")
				.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
				.append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);

		// add sub queries for exists on user attribute table for Not Exists
		filters.addProfileAttributeNotExistSubQueries(userAttrExistQKey, userAttrExistQ);
		// Plain user query
		List<Object> userQParams = new ArrayList<>();
		StringBuilder userQueryWhere = new StringBuilder();
		String usrQuerySql = buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere,
				false);
		// Added after the sub-filter parameters because usrQueryKey comes after queryKey in the
		// clause below.
		params.addAll(userQParams);
		String usrQueryKey = new StringBuilder().append("$").append(profileAttribute.getId())
				.append("#1_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_1#")
				.append(profileAttribute.getId()).append("$").toString();
		// for attribute not assigned users.
		filters.addProfileAttributeNotExistSubQueries(usrQueryKey, usrQuerySql);

		// add to filter where clause
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}

		// The parentheses keep the OR from binding with conditions joined earlier by AND.
		whereClause.append("(");
		// users whose attribute holds none of the options
		whereClause.append("u.").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ").append(queryKey).append(") ");

		// OR plain user query
		whereClause.append(" OR ").append("(").append("NOT EXISTS (").append(usrQueryKey);
		whereClause.append("))");
		whereClause.append(")");
	}

	// Returns SQL selecting ids of users whose value for this active attribute of the same type is
	// one of optionIds. Its parameters go onto subFilterParams as well as into the query.
	private String userFieldExistsQueryForSelectListType(ProfileAttribute profileAttribute,
			List<Object> subFilterParams, List<Long> optionIds, Connection conn) throws SQLException {
		List<Object> queryParams = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		JdbcQuery query = new JdbcQuery(conn, ao,
				new StringBuilder("uat.").append("user_id".toUpperCase()).toString(), false);

		query.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "uat");

		StringBuilder on = new StringBuilder();
		on.append("uat.").append("profile_attribute_id".toUpperCase());
		on.append(" = ");
		on.append("at.").append("id".toUpperCase());

		query.join(ProfileAttributeEntity.class, on.toString());
		query.alias(ProfileAttributeEntity.class, "at");

		whereClause.append("at.").append("id".toUpperCase()).append(" = ? ");
		queryParams.add(profileAttribute.getId());
		whereClause.append(" AND ");
		whereClause.append("at.").append("active".toUpperCase()).append(" = ? ");
		queryParams.add(true);
		whereClause.append(" AND ");
		whereClause.append("at.").append("type".toUpperCase()).append(" = ? ");
		queryParams.add(profileAttribute.getType());

		whereClause.append(" AND ");
		whereClause.append("uat.").append("integer_value".toUpperCase()).append(" IN ( ");
		// One "?" per option, so three ids give "?, ?, ?". optionIds must not be empty, or the IN
		// list is empty.
		whereClause.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");
		queryParams.addAll(optionIds);
		query.where(whereClause.toString(), queryParams.toArray());

		subFilterParams.addAll(queryParams);
		return query.getSql(UserProfileAttributeEntity.class);
	}

	// "Empty" matches users whose row has a null value, or who have no row for the attribute at
	// all.
	private void buildSelectEmptyCondition(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute, StringBuilder subFiterQueryWhere, Map<String, Object> dataMap,
			JdbcQuery query) throws SQLException {
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		Connection conn = (Connection) dataMap.get("conn");

		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("integer_value".toUpperCase());
		subFiterQueryWhere.append(" IS NULL ");

		query.where(subFiterQueryWhere.toString());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);

		params.addAll(subFilterParams);

		// select users whose attribute value is empty
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		// Grouped so the OR below covers only this attribute's two alternatives.
		whereClause.append("(");
		whereClause.append("u.").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ")
				.append(new StringBuilder().append("$").append(profileAttribute.getId()).append("_")
						.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
						.append("$").toString())
				.append(") ");
		// add plain user query.
		List<Object> userQParams = new ArrayList<>();
		StringBuilder userQueryWhere = new StringBuilder();
		String userQuerySql = buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere,
				false);
		filters.addProfileAttributeNotExistSubQueries(new StringBuilder().append("$").append(profileAttribute.getId())
				.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
				.append(profileAttribute.getId()).append("$").toString(), userQuerySql);
		params.addAll(userQParams);
		// add to where clause check for attribute not assigned for user.
		whereClause.append(" OR ").append("(");
		whereClause.append(" ").append("NOT EXISTS (").append(new StringBuilder().append("$")
				.append(profileAttribute.getId()).append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
				.append("_").append(profileAttribute.getId()).append("$").toString());
		whereClause.append("))");
		whereClause.append(")");
	}

	// "All of" requires a separate EXISTS for each option. A single IN would match users holding
	// any one of them.
	private void buildSelectAllOfConditions(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute, StringBuilder subFiterQueryWhere, JdbcQuery query,
			Map<String, Object> dataMap) throws SQLException {
		List<Long> optionIds = (List<Long>) dataMap.get("OPTION_ID");
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("user_id".toUpperCase()).append(" = ").append("u.")
				.append(query.processId("id".toUpperCase()));

		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("integer_value".toUpperCase()).append(" = ? ");

		// case:"All of"
		StringBuilder clause = buildAllOfAndNoneOfClause(params, optionIds, subFiterQueryWhere, subFilterParams, query); // with
																														// user
																														// attribute
																														// query.

		// add: sub query for 'all of' condition
		String queryKey = new StringBuilder().append("$").append(profileAttribute.getId()).append("_")
				.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
				.append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, clause.toString());

		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		// Appended bare, not inside IN, because the registered SQL is already a chain of EXISTS
		// conditions.
		whereClause.append(queryKey);
	}

	// "Any of" matches users holding at least one of the options in a single IN subquery.
	private void buildSelectAnyOfCondition(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute, StringBuilder subFiterQueryWhere, JdbcQuery query,
			Map<String, Object> dataMap) throws SQLException {
		List<Long> optionIds = (List<Long>) dataMap.get("OPTION_ID");
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");

		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("integer_value".toUpperCase());
		subFiterQueryWhere.append(" IN ( ");
		subFiterQueryWhere.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");
		// Option ids follow the sub-filter values, matching the order of "?" in the clause above.
		subFilterParams.addAll(optionIds);

		query.where(subFiterQueryWhere.toString(), subFilterParams.toArray());

		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);

		params.addAll(subFilterParams);
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append("u.").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ")
				.append(new StringBuilder().append("$").append(profileAttribute.getId()).append("_")
						.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
						.append("$").toString())
				.append(") ");
	}

	// Matches only users whose row for the attribute has a non-null value. Users without a row are
	// excluded.
	private void nonEmptyClause(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			ProfileAttribute pa, StringBuilder subQueryWhere, List<Object> subParams, JdbcQuery query)
			throws SQLException {
		subQueryWhere.append(" AND ");
		subQueryWhere.append("ua.").append("integer_value".toUpperCase());
		subQueryWhere.append(" IS NOT NULL ");

		query.where(subQueryWhere.toString());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		filters.addProfileAttributeSubQueries(pa.getId(), attrQuery);

		params.addAll(subParams);
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append("u.").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ");
		whereClause.append(new StringBuilder().append("$").append(pa.getId()).append("_")
				.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId()).append("$").toString());
		whereClause.append(") ");
	}

	// Emits one EXISTS per option, joined by AND. Each takes subParams plus that option id for the
	// trailing "= ?". With subParams [a] and options [7, 9], params gains a, 7, a, 9. An empty
	// option list gives an empty string.
	private StringBuilder buildAllOfAndNoneOfClause(List<Object> params, List<Long> optionIds,
			StringBuilder subQueryWhere, List<Object> subParams, JdbcQuery query) throws SQLException {
		StringBuilder str = new StringBuilder();
		int i = 1;
		for (Long optId : optionIds) {
			List<Object> qParams = new ArrayList<>();
			qParams.addAll(subParams);
			qParams.add(optId);
			query.where(subQueryWhere.toString(), qParams.toArray());
			params.addAll(qParams);
			str.append(" EXISTS (").append(query.getSql(UserProfileAttributeEntity.class)).append(")");
			// The counter puts AND between items but not after the last one.
			if (i < optionIds.size()) {
				str.append(" AND ");
				i++;
			}
		}
		return str;
	}

	// Nothing is added when there is no filter for the attribute or its text is blank. Any
	// exception is logged and not rethrown.
	private void buildSingleMultiLineTextFilter(UserFilterVo userFilterVo, StringBuilder whereClause,
			List<Object> params, Connection conn, ProfileAttribute pa, User loggedInUser) {
		try {
			UserProfileAttributeFilterVo filter = userFilterVo.getProfileAttributeFilters() != null
					? userFilterVo.getProfileAttributeFilters().get(pa.getId())
					: null;

			if (filter == null || StringUtils.isBlank(filter.getText())) {
				return;
			}

			String text = filter.getText();

			StringBuilder subQueryWhere = new StringBuilder();
			List<Object> subParams = new ArrayList<>();
			JdbcQuery query = buildCommonAttributeQuery(conn, pa, subQueryWhere, subParams, loggedInUser,
					userFilterVo.getIndirectReporters()); // user query
															// included.

			subQueryWhere.append(" AND ").append(" LOWER( ").append("ua.");

			// Oracle multi line text values use a different column.
			if ("oracle".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName())
					&& (ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == pa.getType())) {
				// On Oracle, multi-line text values are matched against a different column from
				// string_value.
				subQueryWhere.append(query.processId("DUMMY_MULTILINE_TEXT_COLUMN"));
			} else {
				subQueryWhere.append(query.processId("string_value".toUpperCase()));
			}

			if ("contains".equals(userFilterVo.getProfileAttributeFilters().get(pa.getId()).getCondition())
					&& StringUtils.isNotBlank(text)) {

				// Both sides are lowercased, so the match ignores case. The text "Foo" becomes the
				// parameter "%foo%".
				subQueryWhere.append(")").append(" LIKE ").append("?");
				subParams.add("%" + text.toLowerCase() + "%");

				query.where(subQueryWhere.toString(), subParams.toArray());
				String attrQuery = query.getSql(UserProfileAttributeEntity.class);

				userFilterVo.addProfileAttributeSubQueries(pa.getId(), attrQuery);

				params.addAll(subParams);
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				whereClause.append("u.").append(query.processId("id".toUpperCase()));
				whereClause.append(" IN ( ")
						.append(new StringBuilder().append("$").append(pa.getId()).append("_")
								.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId())
								.append("$").toString())
						.append(") ");

			} else if ("doesNotContain".equals(userFilterVo.getProfileAttributeFilters().get(pa.getId()).getCondition())
					&& StringUtils.isNotBlank(text)) {

				subQueryWhere.append(")").append(" LIKE ").append("?");
				subParams.add("%" + text.toLowerCase() + "%");

				query.where(subQueryWhere.toString(), subParams.toArray());
				String attrQuery = query.getSql(UserProfileAttributeEntity.class);

				userFilterVo.addProfileAttributeSubQueries(pa.getId(), attrQuery);

				params.addAll(subParams);
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				// "Does not contain" covers two kinds of user. The first has an attribute row and
				// is not among the matching ids. The second has no row at all and so cannot
				// contain the text.
				whereClause.append("(");
				whereClause.append("u.").append(query.processId("id".toUpperCase()));
				whereClause.append(" NOT IN ( ")
						.append(new StringBuilder().append("$").append(pa.getId()).append("_")
								.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId())
								.append("$").toString())
						.append(") ");

				// not exists clause support to have user without any assigned
				// attribute
				// plain user query
				List<Object> userQParams = new ArrayList<>();
				StringBuilder userQueryWhere = new StringBuilder();
				String userQuerySql = buildNotAssignedAttributeUserQuery(conn, pa, userQParams, userQueryWhere,
						false);
				userFilterVo.addProfileAttributeNotExistSubQueries(
						new StringBuilder().append("$").append(pa.getId()).append("_")
								.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId())
								.append("$").toString(),
						userQuerySql);
				params.addAll(userQParams);
				whereClause.append(" OR ").append("(");
				whereClause.append(" ").append("NOT EXISTS (").append(new StringBuilder().append("$").append(pa.getId())
						.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
						.append(pa.getId()).append("$").toString());
				whereClause.append("))");
				whereClause.append(") ");
			}
		} catch (Exception e) {
			logger.error("Exception in buildSingleMultiLineTextFilter", e);
		}
	}

	// CommonServerUtil.buildProgressClause builds the comparison on ua.DOUBLE_VALUE. An empty
	// result means the condition added nothing, and no filter is applied. Any exception is logged
	// and not rethrown.
	private void buildNumberTypeFilter(UserFilterVo userFilterVo, StringBuilder whereClause, List<Object> params,
			Connection conn, ProfileAttribute pa, User loggedInUser) {

		try {
			List<Object> numbParams = new ArrayList<>();
			StringBuilder numbClause = new StringBuilder();
			CommonServerUtil.buildProgressClause(numbClause, numbParams, "ua",
					"double_value".toUpperCase(),
					userFilterVo.getProfileAttributeFilters().get(pa.getId()).getCondition(),
					userFilterVo.getProfileAttributeFilters().get(pa.getId()).getMinValue(),
					userFilterVo.getProfileAttributeFilters().get(pa.getId()).getMaxValue());

			if (numbClause.length() > 0) {
				StringBuilder numbSubQueryWhere = new StringBuilder();
				List<Object> numbSubParams = new ArrayList<>();
				JdbcQuery query = buildCommonAttributeQuery(conn, pa, numbSubQueryWhere, numbSubParams, loggedInUser,
						userFilterVo.getIndirectReporters());

				// The comparison's parameters are added after the common sub-query parameters,
				// matching their order in the clause.
				numbSubQueryWhere.append(" AND ").append(numbClause);
				numbSubParams.addAll(numbParams);

				query.where(numbSubQueryWhere.toString(), numbSubParams.toArray());
				String attributeQuery = query.getSql(UserProfileAttributeEntity.class);
				userFilterVo.addProfileAttributeSubQueries(pa.getId(), attributeQuery);

				params.addAll(numbSubParams);
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				// Opened on every path and closed at the end, so the optional OR stays inside this
				// attribute's group.
				whereClause.append("(");
				whereClause.append("u.").append(query.processId("id".toUpperCase()));
				whereClause.append(" IN ( ")
						.append(new StringBuilder().append("$").append(pa.getId()).append("_")
								.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId())
								.append("$").toString())
						.append(") ");
				// For "not equal to", users without the attribute also match. A NOT EXISTS branch
				// adds them, since the IN subquery only sees rows that exist.
				if ("notEqualTo"
						.equals(userFilterVo.getProfileAttributeFilters().get(pa.getId()).getCondition())
						&& userFilterVo.getProfileAttributeFilters().get(pa.getId()).getMinValue() != null) {
					// Additional not exists clause for users not assigned with
					// the profile attribute.
					List<Object> userNumQParams = new ArrayList<>();
					StringBuilder userQueryWhere = new StringBuilder();
					String userNumQuerySql = buildNotAssignedAttributeUserQuery(conn, pa, userNumQParams,
							userQueryWhere, false);
					userFilterVo.addProfileAttributeNotExistSubQueries(
							new StringBuilder().append("$").append(pa.getId()).append("_")
									.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId())
									.append("$").toString(),
							userNumQuerySql);
					params.addAll(userNumQParams);
					whereClause.append(" OR ").append("(");
					whereClause
							.append(" ").append("NOT EXISTS (").append(new StringBuilder().append("$").append(pa.getId())
									.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
									.append(pa.getId()).append("$").toString());
					whereClause.append("))");
				}
				whereClause.append(") ");
			}

		} catch (Exception e) {
			logger.error("Exception in buildNumberTypeFilter", e);
		}
	}

}
