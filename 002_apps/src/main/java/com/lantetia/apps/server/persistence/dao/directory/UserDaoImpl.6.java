package com.lantetia.apps.server.persistence.dao.directory;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.server.util.CommonServerUtil;
import com.lantetia.apps.vo.DateConditionVo;
import com.lantetia.apps.vo.UserFilterVo;
import com.lantetia.apps.vo.directory.UserProfileAttributeFilterVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds SQL filter fragments for users by profile attribute. Subquery text is stored on the
 * UserFilterVo under a "$...$" key, and only that key is written into the where clause. Parameters
 * must be appended to params in the same order their "?" marks appear once the keys are replaced
 * by the stored text.
 */
@Component
@Transactional
public class UserDaoImpl implements UserDao<User> {

	private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);

	private final ActiveObjects ao;

    private void buildUserTypeFilter(
		UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		UserProfileAttributeFilterVo userProfileAttributeFilterVo,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) {

		// Any failure below is logged and not rethrown, so the caller goes on with whatever was
		// appended before it.
		try {
			String condition = userProfileAttributeFilterVo.getCondition();
			// A null or "all" condition adds nothing. An unknown condition also falls through
			// every branch and adds nothing.
			if (condition == null
				|| ("all").equals(condition)) {
				return;
			}
			// The list conditions need at least one value, since an empty list would produce "IN (
			// )". With no values they add nothing.
			if ("anyOf".equals(condition) &&
				CollectionUtils.isNotEmpty(userProfileAttributeFilterVo.getValue())) {

				buildUserAnyOfCondition(filters, whereClause, params, userProfileAttributeFilterVo, profileAttribute, dataMap);
			} else if ("allOf".equals(condition) &&
				CollectionUtils.isNotEmpty(userProfileAttributeFilterVo.getValue())) {

				buildUserAllOfConditions(filters, whereClause, params, userProfileAttributeFilterVo, profileAttribute, dataMap);
			} else if ("noneOf".equals(condition) &&
				CollectionUtils.isNotEmpty(userProfileAttributeFilterVo.getValue())) {

				buildUserNoneOfConditions(filters, whereClause, params, userProfileAttributeFilterVo, profileAttribute, dataMap);
			} else if ("empty".equals(condition)) {
				buildUserEmptyCondition(filters, whereClause, params, profileAttribute, dataMap);
			} else if ("nonEmpty".equals(condition)) {
				buildUserNonEmptyCondition(filters, whereClause, params, profileAttribute, dataMap);
			}

		} catch (Exception e) {
			logger.error("Exception in buildUserTypeFilter", e);
		}

	}

	private void buildUserNonEmptyCondition(
		UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) throws SQLException {

		// dataMap must hold a Boolean under "isMappedBy". A missing entry fails on unboxing, and
		// that failure is caught in buildUserTypeFilter.
		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		StringBuilder subWhereClause = new StringBuilder();
		List<Object> subParams = new ArrayList<>();
		// When isMappedBy, the user sits in LONG_VALUE and the linked value in USER_ID. Otherwise
		// the two columns swap roles. Every builder below follows the same swap.
		JdbcQuery query = buildCommonAttributeQuery(profileAttribute, subWhereClause, subParams, filters.getIndirectReporters(), isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase(), dataMap);
		subWhereClause.append(" AND ");
		subWhereClause.append("ua").append(".").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase());
		subWhereClause.append(" = ");
		// Ties the subquery to the outer user row "u".
		subWhereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
		query.where(subWhereClause.toString(), subParams.toArray());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		params.addAll(subParams);

		// The id is negated for the mapped-by direction, so both directions of one attribute get
		// distinct keys. For id 7 the keys are "$7_PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER_7$"
		// and "$-7_PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER_-7$".
		Long attrId = isMappedBy ? (-profileAttribute.getId()) : profileAttribute.getId();
		String queryKey = new StringBuilder().append("$").append(attrId).append("_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
		// " AND " goes in only between fragments, never at the start of the clause.
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append(" EXISTS (").append(queryKey).append(") ");
	}

	private void buildUserEmptyCondition(
		UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) throws SQLException {

		// dataMap must also hold the open Connection under "conn".
		Connection conn = (Connection) dataMap.get("conn");
		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		List<Object> userQParams = new ArrayList<>();
		StringBuilder userQueryWhere = new StringBuilder();
		String attrQuery = buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere, isMappedBy);
		params.addAll(userQParams);
		Long attrId = isMappedBy ? (-profileAttribute.getId()) : profileAttribute.getId();
		String queryKey = new StringBuilder().append("$").append(attrId).append("_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append("NOT EXISTS (").append(queryKey).append(") ");
	}

	private void buildUserNoneOfConditions(
		UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		UserProfileAttributeFilterVo userProfileAttributeFilterVo,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) throws SQLException {

		Connection conn = (Connection) dataMap.get("conn");
		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		List<Long> usrIds = userProfileAttributeFilterVo.getValue();
		StringBuilder attrSubWhereClause = new StringBuilder();
		List<Object> subParams = new ArrayList<>();
		JdbcQuery query = buildCommonAttributeQuery(profileAttribute, attrSubWhereClause, subParams, filters.getIndirectReporters(), isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase(), dataMap);
		attrSubWhereClause.append(" AND ");
		attrSubWhereClause.append("ua").append(".").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase());
		attrSubWhereClause.append(" = ");
		attrSubWhereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
		attrSubWhereClause.append(" AND ");
		attrSubWhereClause.append("ua").append(".").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase());

		// This appends its own parameters to subParams before query.where takes them. That order
		// matches its key sitting at the very end of attrSubWhereClause.
		String userExistQ = userFieldExistsQuery(profileAttribute, subParams, usrIds, dataMap);
		Long attrId = isMappedBy ? (-profileAttribute.getId()) : profileAttribute.getId();
		// The "#2_" and "_2#" markers keep this key apart from the main key and from the "#1_" key
		// below, though all share one attribute id.
		String userExistQKey = new StringBuilder().append("$").append(attrId).append("#2_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
			.append("_2#").append(attrId).append("$").toString();

		attrSubWhereClause.append(" NOT IN ( ").append(userExistQKey).append(")");
		query.where(attrSubWhereClause.toString(), subParams.toArray());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		// The attribute subquery's parameters go first, because its key comes first in the clause
		// written below.
		params.addAll(subParams);

		String queryKey = new StringBuilder().append("$").append(attrId).append("_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
		filters.addProfileAttributeNotExistSubQueries(userExistQKey, userExistQ);

		List<Object> userQParams = new ArrayList<>();
		StringBuilder userQueryWhere = new StringBuilder();
		String usrQuerySql = buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere, isMappedBy);
		// These follow, matching the NOT EXISTS key that comes second in the clause.
		params.addAll(userQParams);
		String usrQueryKey = new StringBuilder().append("$").append(attrId).append("#1_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_1#")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(usrQueryKey, usrQuerySql);

		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}

		// A user passes if the attribute subquery selects them, or if the not-assigned subquery
		// finds no row for them. The outer parentheses keep the OR from binding to earlier AND
		// terms.
		whereClause.append("(");
		whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ").append(queryKey).append(") ");
		whereClause.append(" OR ").append("(").append("NOT EXISTS (").append(usrQueryKey);
		whereClause.append("))");
		whereClause.append(")");
	}

	private String userFieldExistsQuery(ProfileAttribute attribute, List<Object> subParams, List<Long> ids, Map<String, Object> dataMap) throws SQLException {

		Connection conn = (Connection) dataMap.get("conn");
		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		List<Object> qParams = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		// The selected column is the opposite of the column filtered by the ids at the end of this
		// method.
		JdbcQuery query = new JdbcQuery(conn, ao, new StringBuilder("uat").append(".").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()).toString(), false);
		query.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "uat");
		StringBuilder on = new StringBuilder();
		on.append("uat").append(".").append("profile_attribute_id".toUpperCase());
		on.append(" = ");
		on.append("at").append(".").append("id".toUpperCase());
		query.join(ProfileAttributeEntity.class, on.toString());
		query.alias(ProfileAttributeEntity.class, "at");
		whereClause.append("at").append(".").append("id".toUpperCase());
		whereClause.append(" = ? ");
		qParams.add(attribute.getId());

		whereClause.append(" AND ");
		whereClause.append("at").append(".").append("active".toUpperCase());
		whereClause.append(" = ? ");
		qParams.add(true);

		whereClause.append(" AND ");
		whereClause.append("at").append(".").append("type".toUpperCase());
		whereClause.append(" = ? ");
		qParams.add(attribute.getType());

		whereClause.append(" AND ");
		whereClause.append("uat").append(".").append(isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase());
		whereClause.append(" IN ( ");
		// One "?" per id, so three ids give "?, ?, ?". Callers reach this only with a non-empty
		// list.
		whereClause.append(String.join(", ", Iterables.transform(ids, Functions.constant("?")))).append(")");
		qParams.addAll(ids);

		query.where(whereClause.toString(), qParams.toArray());
		// Handed back to the caller so the outer query can bind these values.
		subParams.addAll(qParams);
		return query.getSql(UserProfileAttributeEntity.class);
	}

	private void buildUserAllOfConditions(
		UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		UserProfileAttributeFilterVo userProfileAttributeFilterVo,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) throws SQLException {

		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		List<Long> userIds = userProfileAttributeFilterVo.getValue();
		StringBuilder subWhereClause = new StringBuilder();
		List<Object> subParams = new ArrayList<>();
		JdbcQuery query = buildCommonAttributeQuery(profileAttribute, subWhereClause, subParams, filters.getIndirectReporters(), isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase(), dataMap);
		subWhereClause.append(" AND ");
		subWhereClause.append("ua").append(".").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase());
		subWhereClause.append(" = ").append("u").append(".").append(query.processId("id".toUpperCase()));
		subWhereClause.append(" AND ");
		subWhereClause.append("ua").append(".").append(isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase());
		subWhereClause.append(" = ? ");
		StringBuilder str = new StringBuilder();
		int i = 1;

		// Each id gets its own EXISTS, which differs only in the final "?". Each pass therefore
		// appends a full copy of subParams plus the id. With 3 shared parameters and 2 ids, 8
		// parameters are appended.
		for (Long userId : userIds) {
			List<Object> qParams = new ArrayList<>();
			qParams.addAll(subParams);
			qParams.add(userId);
			query.where(subWhereClause.toString(), qParams.toArray());
			params.addAll(qParams);
			str.append(" EXISTS (").append(query.getSql(UserProfileAttributeEntity.class)).append(")");
			// i counts the joins, so " AND " goes only between EXISTS terms and never after the
			// last.
			if (i < userIds.size()) {
				str.append(" AND ");
				i++;
			}
		}

		Long attrId = isMappedBy ? (-profileAttribute.getId()) : profileAttribute.getId();
		String queryKey = new StringBuilder().append("$").append(attrId).append("_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, str.toString());
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		// No EXISTS or parentheses are added here, because the stored text already consists of
		// complete EXISTS terms.
		whereClause.append(queryKey);
	}

	private void buildUserAnyOfCondition(UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		UserProfileAttributeFilterVo userProfileAttributeFilterVo,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) throws SQLException {

		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		List<Long> userIds = userProfileAttributeFilterVo.getValue();
		StringBuilder subWhereClause = new StringBuilder();
		List<Object> subParams = new ArrayList<>();
		JdbcQuery query = buildCommonAttributeQuery(profileAttribute, subWhereClause, subParams, filters.getIndirectReporters(), isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase(), dataMap);
		subWhereClause.append(" AND ");
		subWhereClause.append("ua").append(".").append(isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase());
		subWhereClause.append(" IN ( ");
		subWhereClause.append(String.join(", ", Iterables.transform(userIds, Functions.constant("?")))).append(")");
		subParams.addAll(userIds);

		query.where(subWhereClause.toString(), subParams.toArray());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		params.addAll(subParams);
		Long attrId = isMappedBy ? (-profileAttribute.getId()) : profileAttribute.getId();
		String queryKey = new StringBuilder().append("$").append(attrId).append("_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		// Matches users whose id is in the set selected by the stored subquery.
		whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ").append(queryKey).append(") ");
	}

	private void buildCustomFieldDateFilter(UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		Connection conn,
		ProfileAttribute profileAttribute,
		User loggedInUser) {

		try {
			List<Object> dateParams = new ArrayList<>();
			// The filter entry for this attribute must be present. A missing entry fails and is
			// caught below.
			DateConditionVo data = new DateConditionVo(
				((UserProfileAttributeFilterVo) filters.getProfileAttributeFilters().get(profileAttribute.getId())).getCondition(),
				"datetime_value".toUpperCase(),
				((UserProfileAttributeFilterVo) filters.getProfileAttributeFilters().get(profileAttribute.getId())).getDateFrom(),
				((UserProfileAttributeFilterVo) filters.getProfileAttributeFilters().get(profileAttribute.getId())).getDateTo());

			StringBuilder dateClause = CommonServerUtil.buildDateClause(loggedInUser, data, dateParams, "ua");

			// An empty date clause means nothing was built for the condition, so no filter is
			// added.
			if (dateClause.length() > 0) {
				StringBuilder dateSubQueryWhere = new StringBuilder();
				List<Object> dateSubParams = new ArrayList<>();
				JdbcQuery query = buildCommonAttributeQuery(conn, profileAttribute, dateSubQueryWhere, dateSubParams, loggedInUser, filters.getIndirectReporters());
				dateSubQueryWhere.append(" AND ").append(dateClause);
				dateSubParams.addAll(dateParams);
				query.where(dateSubQueryWhere.toString(), dateSubParams.toArray());
				String attrQuery = query.getSql(UserProfileAttributeEntity.class);
				// Date filters register under the attribute id, not under a key. Their placeholder
				// at the end of the clause uses PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER, with no
				// negated form.
				filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
				params.addAll(dateSubParams);
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
				whereClause.append(" IN ( ").append(new StringBuilder().append("$").append(profileAttribute.getId()).append("_").append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId()).append("$").toString()).append(") ");
			}
		} catch (Exception e) {
			logger.error("Exception in buildCustomFieldDateFilter", e);
		}
	}

	private void buildSelectListTypeFilter(UserFilterVo filters,
					       			 StringBuilder whereClause,
					       			 List<Object> params,
					       			 Connection conn,
					       			 ProfileAttribute profileAttribute,
					       			 User loggedInUser) {
		// A missing filter map, or no entry for this attribute, adds nothing.
		UserProfileAttributeFilterVo userProfileAttributeFilterVo = filters.getProfileAttributeFilters() != null ? (UserProfileAttributeFilterVo) filters.getProfileAttributeFilters().get(profileAttribute.getId()) : null;
		if (userProfileAttributeFilterVo == null) {
			return;
		}
		List<Long> optionIds = Optional.ofNullable(userProfileAttributeFilterVo).map(UserProfileAttributeFilterVo::getValue).orElse(Collections.emptyList());
		String condition = ((UserProfileAttributeFilterVo) filters.getProfileAttributeFilters().get(profileAttribute.getId())).getCondition();
		if (StringUtils.isBlank(condition) || condition.equals("all")) {
			return;
		}

		// The list conditions need options. "empty" and "nonEmpty" go on without them.
		if (("noneOf".equals(condition) || "anyOf".equals(condition) || "allOf".equals(condition)) && CollectionUtils.isEmpty(optionIds)) {
			return;
		}

		StringBuilder subFiterQueryWhere = new StringBuilder();
		List<Object> subFilterParams = new ArrayList<>();
		// These keys are read back by name in buildSelectSingleMultipleListType and must match.
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("OPTION_ID", optionIds);
		dataMap.put("SUB_FILTER_PARAM", subFilterParams);
		dataMap.put("CONDITION", condition);
		dataMap.put("conn", conn);
		buildSelectSingleMultipleListType(filters, whereClause, params, profileAttribute, loggedInUser, subFiterQueryWhere, dataMap);
	}

	private void buildSelectSingleMultipleListType(UserFilterVo filters, StringBuilder whereClause, List<Object> params, ProfileAttribute profileAttribute, User loggedInUser, StringBuilder subFiterQueryWhere, Map<String, Object> dataMap) {
		try {
			List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
			Connection conn = (Connection) dataMap.get("conn");
			List<Long> optionIds = (List<Long>) dataMap.get("OPTION_ID");
			String condition = (String) dataMap.get("CONDITION");

			// The common part of the subquery is written into subFiterQueryWhere first. Each
			// condition builder then appends to it.
			JdbcQuery query = buildCommonAttributeQuery(conn, profileAttribute, subFiterQueryWhere, subFilterParams, loggedInUser, filters.getIndirectReporters());
			if ("anyOf".equals(condition) && CollectionUtils.isNotEmpty(optionIds)) {

				buildSelectAnyOfCondition(filters, whereClause, params, profileAttribute, subFiterQueryWhere, query, dataMap);
			} else if ("allOf".equals(condition) && CollectionUtils.isNotEmpty(optionIds)) {

				buildSelectAllOfConditions(filters, whereClause, params, profileAttribute, subFiterQueryWhere, query, dataMap);
			} else if ("noneOf".equals(condition) && CollectionUtils.isNotEmpty(optionIds)) {

				buildSelectNoneOfCondition(filters, whereClause, params, profileAttribute, subFiterQueryWhere, query, dataMap);
			} else if ("empty".equals(condition)) {
				buildSelectEmptyCondition(filters, whereClause, params, profileAttribute, subFiterQueryWhere, dataMap, query);
			} else if ("nonEmpty".equals(condition)) {
				nonEmptyClause(filters, whereClause, params, profileAttribute, subFiterQueryWhere, subFilterParams, query);
			}
		} catch (Exception e) {
			logger.error("Exception in buildSelectListTypeFilter", e);
		}
	}

}
