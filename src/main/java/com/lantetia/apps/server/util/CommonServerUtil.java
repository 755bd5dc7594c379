/*
 * Builds SQL WHERE fragments of the form alias.field plus an operator and a ? placeholder. Each
 * bound value is appended to a caller-owned params list in the same order as its placeholder.
 * Fragments carry no leading AND, so the caller joins them with other clauses. Date conditions may
 * resolve to a range through CommonUtils using the logged-in user.
 */
package com.lantetia.apps.server.util;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.DateConditionVo;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class CommonServerUtil {

	private CommonServerUtil() {
		// private
	}

	/**
	 * A trailing "*" is stripped from the condition and sets isIn to false. This writes back into
	 * data, so a second call with the same object no longer sees the "*". For example, "7*"
	 * becomes "7" and goes to the CommonUtils range helpers with isIn false. "any" returns an
	 * empty builder and adds no params.
	 */
	public static StringBuilder buildDateClause(User loggedInUser, DateConditionVo data, List<Object> params, String alias) {
		StringBuilder whereClause = new StringBuilder();
		boolean isIn = true;
		if (StringUtils.endsWith(data.getCondition(), "*")) {
			data.setCondition(StringUtils.removeEnd(data.getCondition(), "*"));
			isIn = false;
		}
		if ("any".equals(data.getCondition())) {
			// Nothing to do
		} else if ("never".equals(data.getCondition())) {
			whereClause.append(alias).append(".").append(data.getFieldName()).append(" IS NULL ");
		} else if ("before".equals(data.getCondition()) && data.getToDate() != null) {
			whereClause.append(alias).append(".").append(data.getFieldName()).append(" < ? ");
			params.add(DateFormatter.getFromDate(data.getToDate()));
		} else if ("after".equals(data.getCondition()) && data.getFromDate() != null) {
			whereClause.append(alias).append(".").append(data.getFieldName()).append(" > ? ");
			params.add(DateFormatter.getToDate(data.getFromDate()));
		} else if (CommonUtils.checkIsInteger(data.getCondition())) {
			Calendar frm = CommonUtils.getSearchFromCalendar(data.getCondition(), loggedInUser, isIn);
			Calendar to = CommonUtils.getSearchToCalendar(data.getCondition(), loggedInUser, isIn);
			buildInBetweenDateClause(whereClause, params, data.getFieldName(),
					Optional.ofNullable(frm).map(Calendar::getTime).orElse(null),
					Optional.ofNullable(to).map(Calendar::getTime).orElse(null), alias);
		} else {
			buildInBetweenDateClause(whereClause, params, data.getFieldName(), data.getFromDate(), data.getToDate(),
					alias);
		}
		return whereClause;
	}

	/**
	 * Either bound is optional, and " AND " is added only when both are present. With from set and
	 * to null you get "a.f >= ? " and one param; with both null nothing is added.
	 */
	private static void buildInBetweenDateClause(StringBuilder whereClause, List<Object> params, String fieldName,
			Date fromDate, Date toDate, String alias) {
		boolean flag = false;
		if (fromDate != null) {
			flag = true;
			whereClause.append(alias).append(".").append(fieldName).append(" >= ? ");
			params.add(DateFormatter.getFromDate(fromDate));
		}
		if (toDate != null) {
			if (flag) {
				whereClause.append(" AND ");
			}
			whereClause.append(alias).append(".").append(fieldName).append(" <= ? ");
			params.add(DateFormatter.getToDate(toDate));
		}
	}

	/**
	 * Appends straight into the caller's builder. equalTo, notEqualTo and moreThan read
	 * minProgress, lessThan reads maxProgress, and between needs both and adds two params, min
	 * then max. An unmatched condition or a missing required value appends nothing.
	 */
	public static void buildProgressClause(StringBuilder whereClause, List<Object> params, String alias,
			String fieldName, String condition, Double minProgress, Double maxProgress) {
		if ("equalTo".equals(condition) && minProgress != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" = ? ");
			params.add(minProgress);
		} else if ("notEqualTo".equals(condition) && minProgress != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" != ? ");
			params.add(minProgress);
		} else if ("lessThan".equals(condition) && maxProgress != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" < ? ");
			params.add(maxProgress);
		} else if ("moreThan".equals(condition) && minProgress != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" > ? ");
			params.add(minProgress);
		} else if ("between".equals(condition) && minProgress != null && maxProgress != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" >= ? ");
			params.add(minProgress);
			whereClause.append(" AND ").append(alias).append(".").append(fieldName).append(" <= ? ");
			params.add(maxProgress);
		}
	}

}
