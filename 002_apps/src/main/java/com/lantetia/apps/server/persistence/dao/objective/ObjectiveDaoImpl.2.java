package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.enums.CustomFieldTypeEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.objective.OkrCustomFieldEntity;
import com.lantetia.apps.server.util.CommonServerUtil;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.DateConditionVo;
import com.lantetia.apps.vo.objective.OKRCustomFieldFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

	private final ActiveObjects ao;

	/**
	 * Appends " AND "-prefixed conditions to whereClause and their values to params in the same
	 * order as the ? markers. $...$ markers are swapped later for subquery SQL kept on the
	 * filters, so any reordering here shifts every later bind value.
	 */
	private void generateQuery(User loggedInUser, List<Object> params, StringBuilder whereClause,
			Connection connection, JdbcQuery objectiveQuery, Map<String, Boolean> argMap, ObjectiveViewVo view) {
		// A sub filter reads getSubFilters instead of getFilters, and several builders branch on
		// this flag.
		boolean isSubFilter = argMap.getOrDefault("isSubFilter",false);
		ObjectiveFilterVo filters;
		if (!isSubFilter) {
			filters = view.getFilters();
		} else {
			filters = view.getSubFilters();
		}
		
		// Title text also matches okr_concat, and the outer parentheses keep the OR inside this
		// AND. "Sales" binds "%sales%" twice, once for each LIKE.
		if (StringUtils.isNotEmpty(filters.getTitle())) {
			whereClause.append(" AND ").append("(").append("LOWER(").append("o.")
					.append(objectiveQuery.processId("title".toUpperCase())).append(") LIKE ? ");
			params.add("%" + filters.getTitle().toLowerCase() + 
					"%");
			//include okr code while searching
			whereClause.append(" OR ").append("LOWER(").append("o.")
					.append(objectiveQuery.processId("okr_concat".toUpperCase())).append(") LIKE ?").append(") ");
			params.add("%" + filters.getTitle().toLowerCase() + 
					"%");
		}
		buildCycleFilter(filters, whereClause, params);
		buildObjLevelFilter(filters, whereClause, params, argMap.getOrDefault("isSystemView",false), argMap, loggedInUser, connection);
		buildOwnerFilter(filters, connection, loggedInUser, isSubFilter, whereClause, params);
		// Archived rows are excluded only when no status is chosen. An explicit status list takes
		// precedence over excludeArchived.
		if (CollectionUtils.isNotEmpty(filters.getStatuses())) {
			// One ? per status, so three statuses give "?, ?, ?".
			String statusCommaList = String.join(", ", Iterables.transform(filters.getStatuses(), Functions.constant("?")));
			whereClause.append(" AND ").append("o.").append("status".toUpperCase())
					.append(" IN ").append("( ").append(statusCommaList).append(" ) ");
			params.addAll(filters.getStatuses());
		} else if (view.isExcludeArchived()) {
			whereClause.append(" AND ").append("o.").append("is_archived".toUpperCase())
					.append(" = ? ");
			params.add(Boolean.FALSE);
		}
		buildConfStatusFilter(filters, isSubFilter, connection, whereClause, params);
		buildLabelFilter(filters, isSubFilter, connection, whereClause, params);
		buildDateFilters(loggedInUser, whereClause, filters, params, connection, argMap.getOrDefault("isSubFilter",false) , view.getIsProfileOkr());
		buildFallsBetweenDateClause(whereClause, filters, params, objectiveQuery);
		buildProgressFilter(whereClause, filters, params,isSubFilter, connection);
		buildConfScoreFilter(whereClause, filters, params,isSubFilter, connection);
		buildCreatorFilter(whereClause, filters, params, isSubFilter, connection, loggedInUser);
		buildModifierFilter(whereClause, filters, params,isSubFilter, connection, loggedInUser);
		// custom field filter
		buildCustomeFieldFilter(loggedInUser, filters, isSubFilter, connection, whereClause, params);
		if (Boolean.TRUE.equals(argMap.getOrDefault("isTodoPage", false)))  {
			List<Object> todoParams =  new ArrayList<>();
			String todoSubQuery = buildTodoSubQuery(connection, loggedInUser, todoParams);
			if (StringUtils.isNotBlank(todoSubQuery)) {
				whereClause.append(" AND ");
				whereClause.append("o").append(".").append("id".toUpperCase()).append(" NOT IN ").append("(");
				whereClause.append("$TODO_SUBQUERY$");
				whereClause.append(") ");
				filters.setTodoSubQuery(todoSubQuery);
				params.addAll(todoParams);
			}
		}
		// The unit filter runs only when the multiple-units setting is passed as true.
		if (Boolean.TRUE.equals(argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false)))  {
			buildUnitFilter(whereClause, params, filters);
		}
		buildObjAlignmentFilter(filters, isSubFilter, connection, whereClause, params);
	}

	/*
	 * Prepare falls between date filter clause
     */
	private void buildFallsBetweenDateClause(StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params,
			JdbcQuery objectiveQuery) {
		// Matches objectives whose start-to-due range contains the date. SQL BETWEEN includes both
		// ends.
		if (filters.getFallsBetweenDate() != null) {
			whereClause.append(" AND ");
			whereClause.append("(").append("?");
			params.add(DateFormatter.getFromDate(filters.getFallsBetweenDate()));
			whereClause.append(" BETWEEN ");
			whereClause.append("o.")
					.append(objectiveQuery.processId("start_date".toUpperCase()));
			whereClause.append(" AND ");
			whereClause.append("o.")
					.append(objectiveQuery.processId("due_date".toUpperCase()));
			whereClause.append(")");

		}
	}

	/*
	 * 	Filter query for custom field
	 */
	private void buildCustomeFieldFilter(User loggedInUser, ObjectiveFilterVo filters, boolean isSubFilter, Connection connection,
										 StringBuilder clause, List<Object> params) {
		// Custom field filters apply only to the main filter, never to the sub filter. A field
		// with no entry in getCustomFieldFilters is skipped.
		if (!isSubFilter && filters.getCustomFields() != null && !filters.getCustomFields().isEmpty())  {
			for(CustomField customField : filters.getCustomFields()) {
				OKRCustomFieldFilterVo oKRCustomFieldFilterVo = filters.getCustomFieldFilters().get(customField.getId());
				if (oKRCustomFieldFilterVo != null) {
					buildCustomeFieldQuery(loggedInUser, filters, connection, clause, params, oKRCustomFieldFilterVo, customField);
				}
			}
		}
	}
	
	private void buildCustomeFieldQuery(User loggedInUser, ObjectiveFilterVo filters, Connection connection,
			StringBuilder clause, List<Object> params, OKRCustomFieldFilterVo oKRCustomFieldFilterVo,
			CustomField customField) {
		
		// Select lists are first narrowed to options that still exist. User pickers pass their
		// values through unchecked, and text fields are keyed on getText rather than on a
		// condition.
		if ((CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == customField.getType() || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == customField.getType()) && StringUtils.isNotEmpty(oKRCustomFieldFilterVo.getCondition()))  {
			buildSingleMultiSelectFilter(filters, connection, clause, params, oKRCustomFieldFilterVo.getCondition(), 
					getNonDeletedOptions(customField, oKRCustomFieldFilterVo.getValue()), customField.getId());
		} else if ((CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == customField.getType() || CustomFieldTypeEnum.MULTI_USER_PICKER.value() == customField.getType())
				&& StringUtils.isNotEmpty(oKRCustomFieldFilterVo.getCondition())) {
			buildSingleMultiSelectFilter(filters, connection, clause, params, oKRCustomFieldFilterVo.getCondition(), oKRCustomFieldFilterVo.getValue(), customField.getId());
		} else if ((CustomFieldTypeEnum.SINGLE_LINE_TEXT.value() == customField.getType() || CustomFieldTypeEnum.MULTI_LINE_TEXT.value() == customField.getType())
				&& StringUtils.isNotEmpty(oKRCustomFieldFilterVo.getText())) {
			buildSingleMultiLineTextFilter(filters, connection, clause, params, oKRCustomFieldFilterVo.getText(), customField.getId());
		} else if (CustomFieldTypeEnum.DATE_PICKER.value() == customField.getType() && StringUtils.isNotEmpty(oKRCustomFieldFilterVo.getCondition())) {
			buildCustomFieldDateFilter(loggedInUser, filters, connection, clause, params, oKRCustomFieldFilterVo, customField.getId());
		} else if (CustomFieldTypeEnum.NUMBER.value() == customField.getType() && StringUtils.isNotEmpty(oKRCustomFieldFilterVo.getCondition())) {
			buildCustomFieldNumberFilter(filters, connection, clause, params, oKRCustomFieldFilterVo, customField.getId());
		}
	}

	/**
	 * Keeps only the ids that are still among the field's options, in request order and with
	 * duplicates kept. A null or empty input gives an empty list.
	 */
	private List<Long> getNonDeletedOptions(CustomField customField, List<Long> values) {
		List<Long> optionIds = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(values)) {
			for (Long optionId : values) {
				Optional<? extends CustomFieldOption> option = customField.getOptions().stream().filter(o -> o.getId().equals(optionId)).findFirst();
				if (option.isPresent()) {
					optionIds.add(optionId);
				}
			}
		}
		return optionIds;
	}

	private void buildSingleMultiSelectFilter(ObjectiveFilterVo filters, Connection connection, StringBuilder clause,
			List<Object> params, String condition, List<Long> values, Long customFieldId) {
		try {
			// Blank or "all" adds no condition.
			if (StringUtils.isBlank(condition) || "all".equals(condition)) return;
			// If every chosen option was deleted, getNonDeletedOptions returns an empty list. The
			// filter then adds no condition at all instead of matching nothing.
			if (("noneOf".equals(condition) || "anyOf".equals(condition) || "allOf".equals(condition)) && CollectionUtils.isEmpty(values)) return;
			// The subquery is correlated: ocf.OBJECTIVE_ID must equal the outer o.ID.
			JdbcQuery subQuery = new JdbcQuery(connection, ao ,"ocf.OBJECTIVE_ID", false);
			StringBuilder queryClause = new StringBuilder();
			queryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = ").append("o.").append(subQuery.processId("ID"));
			subQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
			queryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
			// For allOf and noneOf there is one correlated EXISTS per option, joined with AND, and
			// noneOf negates each one. Values [4, 7] give EXISTS(..=4) AND EXISTS(..=7), with
			// params id, 4, id, 7.
			if ("allOf".equals(condition) || "noneOf".equals(condition)) {
				clause.append(" AND ");
				clause.append("(");
				queryClause.append(" AND ").append("ocf.").append("long_value".toUpperCase()).append(" = ?");
				StringBuilder existsClause = new StringBuilder();
				singleMultiSelectAllOfClause(values, queryClause, params, existsClause, subQuery, condition, customFieldId);
				// The marker embeds the field id twice, so id 12 gives
				// "$12_CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER_12$". The SQL stored under that id on
				// the filters replaces it later, and the params added here must match that SQL's ?
				// markers at this spot.
				clause.append("$" + customFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customFieldId + "$").append(") ");
				filters.addCustomFieldSubQueries(customFieldId,existsClause.toString());
			} else {
				// anyOf binds the field id and then one ? per option, so three options give "IN (
				// ?, ?, ?)". Any other condition binds only the field id, so its subquery matches
				// any stored value of the field.
				List<Object> customFieldParams = new ArrayList<>();
				customFieldParams.add(customFieldId);
				if ("anyOf".equals(condition)) {
					queryClause.append(" AND ").append("ocf.").append("long_value".toUpperCase()).append(" IN ( ")
							.append(String.join(", ", Iterables.transform(values, Functions.constant("?")))).append(")");
					customFieldParams.addAll(values);

				}
				subQuery.where(queryClause.toString(), customFieldParams.toArray());
				String labelsQuerySql = subQuery.getSql(OkrCustomFieldEntity.class);
				clause.append(" AND ");
				buildEmptyClause(condition, clause);
				clause.append(" EXISTS (")
						.append("$" + customFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customFieldId + "$").append(") ");
				params.addAll(customFieldParams);
				filters.addCustomFieldSubQueries(customFieldId, labelsQuerySql);
			}
		} catch (Exception e) {
			logger.error("Exception in buildSingleMultiSelectFilter", e);
		}
	}

	private void singleMultiSelectAllOfClause(List<Long> values, StringBuilder queryClause, List<Object> params,
			StringBuilder existsClause, JdbcQuery subQuery, String condition, Long customFieldId) {
		try {
			// index puts " AND " between the EXISTS terms but not after the last one.
			int index = 1;
			for(Long label : values) {
				List<Object> customFieldParams = new ArrayList<>();
				customFieldParams.add(customFieldId);
				customFieldParams.add(label);
				// The same clause text is reused for each option; only the bound option value
				// changes.
				subQuery.where(queryClause.toString(), customFieldParams.toArray());
				params.addAll(customFieldParams);
					if ("noneOf".equals(condition)) {
						existsClause.append(" NOT ");
					}
					existsClause.append(" EXISTS (").append(subQuery.getSql(OkrCustomFieldEntity.class)).append(")");
					if (index < values.size()) {
						existsClause.append(" AND ");
						index++;
					}
			}
		} catch (Exception e) {
			logger.error("Exception in singleMultiSelectAllOfClause", e);
		}
	}
	
	/**
	 * Case-insensitive substring match on string_value, so "Q1" binds "%q1%".
	 */
	private void buildSingleMultiLineTextFilter(ObjectiveFilterVo filters, Connection connection, StringBuilder clause, List<Object> params,
			String text, Long customFieldId) {
		try {
			JdbcQuery textSubQuery = new JdbcQuery(connection, ao ,"ocf.OBJECTIVE_ID", false);
			StringBuilder queryClause = new StringBuilder();
			queryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = ").append("o.").append(textSubQuery.processId("ID"));
			textSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
			queryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
			List<Object> customFieldParams = new ArrayList<>();
			customFieldParams.add(customFieldId);

			queryClause.append(" AND ");
			// string_value is quoted through DaoHelper for the active database.
			String stringValueColumn = DaoHelper.quote("string_value".toUpperCase(), ao);
			queryClause.append(" (").append("LOWER(").append("ocf.").append(stringValueColumn)
					.append(") LIKE ? )");
			customFieldParams.add("%" + text.toLowerCase() + "%");
			textSubQuery.where(queryClause.toString(), customFieldParams.toArray());
			String labelsQuerySql = textSubQuery.getSql(OkrCustomFieldEntity.class);
			clause.append(" AND ");
			clause.append(" EXISTS (")
				.append("$" + customFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customFieldId + "$").append(") ");
			params.addAll(customFieldParams);
			filters.addCustomFieldSubQueries(customFieldId, labelsQuerySql);
		} catch (Exception e) {
			logger.error("Exception in buildSingleMultiLineTextFilter", e);
		}
	}

	private void buildCustomFieldDateFilter(User loggedInUser, ObjectiveFilterVo filters, Connection connection, StringBuilder clause,
			List<Object> params, OKRCustomFieldFilterVo oKRCustomFieldFilterVo, Long customFieldId) {
		try {
			List<Object> customFieldParams = new ArrayList<>();
			DateConditionVo data = new DateConditionVo(oKRCustomFieldFilterVo.getCondition(), 
					"datetime_value".toUpperCase(), oKRCustomFieldFilterVo.getDateFrom(), oKRCustomFieldFilterVo.getDateTo());
			// buildDateClause puts its own values in customFieldParams first, and the field id is
			// added after them. This matches the SQL, where "custom_field_id = ?" follows the date
			// clause.
			StringBuilder dateClause = CommonServerUtil.buildDateClause(loggedInUser, data, customFieldParams, "ocf");
			if (dateClause.length() > 0) {
				JdbcQuery dateSubQuery = new JdbcQuery(connection, ao ,"ocf.OBJECTIVE_ID", false);
				StringBuilder queryClause = new StringBuilder();
				queryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = ").append("o.").append(dateSubQuery.processId("ID"));
				dateSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
				queryClause.append(" AND ").append(dateClause);
				queryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
				customFieldParams.add(customFieldId);
				dateSubQuery.where(queryClause.toString(), customFieldParams.toArray());
				String labelsQuerySql = dateSubQuery.getSql(OkrCustomFieldEntity.class);
				clause.append(" AND ");
				clause.append(" EXISTS (")
					.append("$" + customFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customFieldId + "$").append(") ");
				params.addAll(customFieldParams);
				filters.addCustomFieldSubQueries(customFieldId, labelsQuerySql);
			}
		} catch (Exception e) {
			logger.error("Exception in buildCustomFieldDateFilter", e);
		}
	}
	
	/**
	 * Same shape as the date filter: the min/max values from buildProgressClause come first, then
	 * the field id. An empty number clause adds nothing.
	 */
	private void buildCustomFieldNumberFilter(ObjectiveFilterVo filters, Connection connection, StringBuilder clause,
			List<Object> params, OKRCustomFieldFilterVo oKRCustomFieldFilterVo, Long customFieldId) {
		try {
			List<Object> customFieldParams = new ArrayList<>();
			StringBuilder numberClause = new StringBuilder();
			CommonServerUtil.buildProgressClause(numberClause, customFieldParams, "ocf", "double_value".toUpperCase(), 
					oKRCustomFieldFilterVo.getCondition(), oKRCustomFieldFilterVo.getMinValue(), oKRCustomFieldFilterVo.getMaxValue());
			if (numberClause.length() > 0) {
				JdbcQuery numberSubQuery = new JdbcQuery(connection, ao ,"ocf.OBJECTIVE_ID", false);
				StringBuilder queryClause = new StringBuilder();
				queryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = ").append("o.").append(numberSubQuery.processId("ID"));
				numberSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
				queryClause.append(" AND ").append(numberClause);
				queryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
				customFieldParams.add(customFieldId);
				numberSubQuery.where(queryClause.toString(), customFieldParams.toArray());
				String labelsQuerySql = numberSubQuery.getSql(OkrCustomFieldEntity.class);
				clause.append(" AND ");
				clause.append(" EXISTS (")
					.append("$" + customFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customFieldId + "$").append(") ");
				params.addAll(customFieldParams);
				filters.addCustomFieldSubQueries(customFieldId, labelsQuerySql);
			}
		} catch (Exception e) {
			logger.error("Exception in buildCustomFieldDateFilter", e);
		}
	}
	
	/*
	 * Prepare where clause for creator filter
	 */
	private void buildCreatorFilter(StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params,
			boolean isSubFilter, Connection connection, User loggedInUser) {
		List<Object> creatorParams = new ArrayList<>();
		String creatorSubQuery = buildUserSubQuery(connection, loggedInUser, filters.getCreatedByCondition(), filters.getCreatedBy(), true, creatorParams);
		if (StringUtils.isNotBlank(creatorSubQuery)) {
			whereClause.append(" AND ");
			whereClause.append("(").append("o").append(".").append("created_by".toUpperCase()).append(" IN ").append("(");
			// Main and sub filters use different placeholders so both subqueries can be
			// substituted in one statement.
			String placeHolder = isSubFilter ? "$CREATOR_SUBQUERY_FILTER$" : "$CREATOR_SUBQUERY$";
			whereClause.append(placeHolder).append(")");
			filters.setCreatorSubQuery(creatorSubQuery);
			params.addAll(creatorParams);
			
			//KR filter
			String krAlias = isSubFilter ? "crOkr1" : "crOkr";
			List<Object> subParams = new ArrayList<>();
			// The creator placeholder is passed into the KR subquery, so the creator params are
			// bound a second time after the KR subquery's own params.
			String krSubQ = getKrAuditorSubQuery(connection, krAlias, "created_by".toUpperCase(), params, placeHolder, subParams);
			if (StringUtils.isNotBlank(krSubQ)) {
				whereClause.append(" OR ").append(" EXISTS (")
						.append(isSubFilter ? "$KR_CREATOR_SUBQUERY_FILTER$" : "$KR_CREATOR_SUBQUERY$").append(")");
				subParams.addAll(creatorParams);
				params.addAll(subParams);
				filters.setKrCreatorSubQuery(krSubQ);
			}
			// This closing parenthesis keeps "IN ... OR EXISTS ..." inside one group, so the OR
			// cannot escape the surrounding AND chain.
			whereClause.append(")").append(" ");
		}
	}

	

}
