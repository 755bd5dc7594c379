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
     * Appends AND-joined conditions for objective alias "o" to the builder. Each "?" written to
     * the SQL gets its value added to params in the same order, so the filter builders must run in
     * this order. Larger subqueries go into the SQL as "$...$" tokens, and their text is stored on
     * the filter object under the same name, to be substituted later.
     */
    private void generateQuery(User user, List<Object> params, StringBuilder stringBuilder, Connection connection,
            JdbcQuery jdbcQuery, Map<String, Boolean> map, ObjectiveViewVo objectiveViewVo) {
        ObjectiveFilterVo filters;
        // When the flag is set, the sub-filters are read instead of the main filters. Builders
        // that get subFilter then use different token names and aliases, so the main and sub
        // clauses can coexist in one statement.
        boolean subFilter = map.getOrDefault("isSubFilter", false);
        if (!subFilter) {
            filters = objectiveViewVo.getFilters();
        } else {
            filters = objectiveViewVo.getSubFilters();
        }
        // A match in either the title or the concatenated text column is enough. Each LIKE marker
        // needs its own parameter, so the same lowercased pattern is added twice, in marker order.
        if (StringUtils.isNotEmpty(filters.getTitle())) {
            stringBuilder.append(" AND (LOWER(");
            stringBuilder.append("o.").append(jdbcQuery.processId("title".toUpperCase()));
            stringBuilder.append(") LIKE ? ");
            params.add("%" + filters.getTitle().toLowerCase() + "%");
            stringBuilder.append(" OR LOWER(");
            stringBuilder.append("o.").append(jdbcQuery.processId("okr_concat".toUpperCase()));
            stringBuilder.append(") LIKE ?) ");
            params.add("%" + filters.getTitle().toLowerCase() + "%");

        }
        buildCycleFilter(filters, stringBuilder, params);
        buildObjLevelFilter(filters, stringBuilder, params, map.getOrDefault("isSystemView", false), map, user,
                connection);
        buildOwnerFilter(filters, connection, user, subFilter, stringBuilder, params);
        // Archived objectives are excluded only when no status is selected. An explicit status
        // list takes precedence, even if the view asks to exclude archived ones.
        if (CollectionUtils.isNotEmpty(filters.getStatuses())) {
            String commaList = String.join(", ", Iterables.transform(filters.getStatuses(), Functions.constant("?")));
            stringBuilder.append(" AND ").append("o.").append("status".toUpperCase()).append(" IN ( ")
                    .append(commaList).append(" ) ");
            params.addAll(filters.getStatuses());
        } else if (objectiveViewVo.isExcludeArchived()) {
            stringBuilder.append(" AND ").append("o.").append("is_archived".toUpperCase()).append(" = ? ");
            params.add(Boolean.FALSE);
        }
        buildConfStatusFilter(filters, subFilter, connection, stringBuilder, params);
        buildLabelFilter(filters, subFilter, connection, stringBuilder, params);
        buildDateFilters(user, stringBuilder, filters, params, connection,
                map.getOrDefault("isSubFilter", false), objectiveViewVo.getIsProfileOkr());
        buildFallsBetweenDateClause(stringBuilder, filters, params, jdbcQuery);
        buildProgressFilter(stringBuilder, filters, params, subFilter, connection);
        buildConfScoreFilter(stringBuilder, filters, params, subFilter, connection);
        buildCreatorFilter(stringBuilder, filters, params, subFilter, connection, user);
        buildModifierFilter(stringBuilder, filters, params, subFilter, connection, user);
        buildCustomeFieldFilter(user, filters, subFilter, connection, stringBuilder, params);

        // The to-do page leaves out objectives already returned by the to-do subquery. Nothing is
        // added when that subquery comes back blank.
        if (Boolean.TRUE.equals(map.getOrDefault("isTodoPage", false))) {
            List<Object> objectList = new ArrayList();
            String todoSubQuery = buildTodoSubQuery(connection, user, objectList);
            if (StringUtils.isNotBlank(todoSubQuery)) {
                stringBuilder.append(" AND ");
                stringBuilder.append("o.").append("id".toUpperCase()).append(" NOT IN ");

                stringBuilder.append("(");
                String placeHolder = "$TODO_SUBQUERY$";
                stringBuilder.append(placeHolder);
                stringBuilder.append(") ");
                filters.setTodoSubQuery(todoSubQuery);
                params.addAll(objectList);
            }
        }
        // The unit condition is added only when the setting is present and true. A missing key
        // counts as off.
        boolean supportMultipleUnits = Boolean.TRUE.equals(map.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false));

        if (supportMultipleUnits) {
            buildUnitFilter(stringBuilder, params, filters);
        }
        buildObjAlignmentFilter(filters, subFilter, connection, stringBuilder, params);
    }

    /**
     * Keeps objectives whose start-to-due range contains the given date. BETWEEN includes both
     * ends, so an objective due on that date still matches. The date is bound before the two
     * columns because its marker comes first.
     */
    private void buildFallsBetweenDateClause(StringBuilder stringBuilder, ObjectiveFilterVo filters, List<Object> params, JdbcQuery jdbcQuery) {
        if (filters.getFallsBetweenDate() != null) {
            stringBuilder.append(" AND ");
            stringBuilder.append("(");
            stringBuilder.append("?");
            params.add(DateFormatter.getFromDate(filters.getFallsBetweenDate()));
            stringBuilder.append(" BETWEEN ");
            stringBuilder.append("o.").append(jdbcQuery.processId("start_date".toUpperCase()));
            stringBuilder.append(" AND ");
            stringBuilder.append("o.").append(jdbcQuery.processId("due_date".toUpperCase()));
            stringBuilder.append(")");
        }
    }

    private void buildCustomeFieldFilter(User user, ObjectiveFilterVo filters, boolean subFilter, Connection connection,
            StringBuilder stringBuilder, List<Object> params) {
        // Custom field filters apply only to the main filter and are never added for sub-filters.
        if (!subFilter) {
            //main filter
            if (filters.getCustomFields() != null && !filters.getCustomFields().isEmpty()) {
                for (CustomField field : filters.getCustomFields()) {
                    // Fields with no entry in the filter map, keyed by field id, add no condition.
                    OKRCustomFieldFilterVo customFieldsFilterVo = filters.getCustomFieldFilters().get(field.getId());
                    if (customFieldsFilterVo != null) {
                        //call different custom field filter according to customfield type.
                        buildCustomeFieldQuery(user, filters, connection, stringBuilder, params, customFieldsFilterVo,
                                field);
                    }
                }
            }

        }
    }

    /**
     * Text fields are filtered only when search text is given. All other types are filtered only
     * when a condition is given. Any other field type is ignored.
     */
    private void buildCustomeFieldQuery(User user, ObjectiveFilterVo filters, Connection connection, StringBuilder stringBuilder, List<Object> params, OKRCustomFieldFilterVo customFieldsFilterVo, CustomField field) {
        if ((CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == field.getType() || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == field.getType()) && StringUtils.isNotEmpty(customFieldsFilterVo.getCondition())) {
            List<Long> optionList = getNonDeletedOptions(field, customFieldsFilterVo.getValue());
            buildSingleMultiSelectFilter(filters, connection, stringBuilder, params, customFieldsFilterVo.getCondition(), optionList, field.getId());
        } else if ((CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == field.getType() || CustomFieldTypeEnum.MULTI_USER_PICKER.value() == field.getType()) && StringUtils.isNotEmpty(customFieldsFilterVo.getCondition())) {
            buildSingleMultiSelectFilter(filters, connection, stringBuilder, params, customFieldsFilterVo.getCondition(), customFieldsFilterVo.getValue(), field.getId());
        } else if ((CustomFieldTypeEnum.SINGLE_LINE_TEXT.value() == field.getType() || CustomFieldTypeEnum.MULTI_LINE_TEXT.value() == field.getType()) && StringUtils.isNotEmpty(customFieldsFilterVo.getText())) {
            buildSingleMultiLineTextFilter(filters, connection, stringBuilder, params, customFieldsFilterVo.getText(), field.getId());
        } else if (CustomFieldTypeEnum.DATE_PICKER.value() == field.getType() && StringUtils.isNotEmpty(customFieldsFilterVo.getCondition())) {
            buildCustomFieldDateFilter(user, filters, connection, stringBuilder, params, customFieldsFilterVo, field.getId());
        } else if (CustomFieldTypeEnum.NUMBER.value() == field.getType() && StringUtils.isNotEmpty(customFieldsFilterVo.getCondition())) {
            buildCustomFieldNumberFilter(filters, connection, stringBuilder, params, customFieldsFilterVo, field.getId());
        }
    }

    /**
     * Keeps only the selected ids that still exist among the field's options, in the order they
     * were selected. If none remain, the list is empty, and anyOf, allOf and noneOf then add no
     * condition.
     */
    private List<Long> getNonDeletedOptions(CustomField field, List<Long> value) {
        List<Long> selectedOptions = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(value)) {
            for (Long selectedOptionId : value) {
                Optional<? extends CustomFieldOption> option = field.getOptions().stream()
                        .filter(optionItem -> optionItem.getId().equals(selectedOptionId)).findFirst();
                if (option.isPresent()) {
                    selectedOptions.add(selectedOptionId);
                }
            }
        }
        return selectedOptions;
    }

    private void buildSingleMultiSelectFilter(ObjectiveFilterVo filters, Connection connection,
            StringBuilder stringBuilder, List<Object> params, String condition, List<Long> value, Long fieldId) {
        try {
            // A blank condition or "all" places no restriction on the field.
            if (StringUtils.isBlank(condition) ||
                    "all".equals(condition)) {
                return;
            }
            if (("noneOf".equals(condition) ||
                    "anyOf".equals(condition) ||
                    "allOf".equals(condition)) && CollectionUtils.isEmpty(value)) {
                return;
            }
            JdbcQuery customFieldDetailSubQuery = new JdbcQuery(connection, ao, "ocf.OBJECTIVE_ID", false);
            StringBuilder okrCustomFieldSubQueryClause = new StringBuilder();
            okrCustomFieldSubQueryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = o.").append(customFieldDetailSubQuery.processId("ID"));
            customFieldDetailSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
            okrCustomFieldSubQueryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");

            // allOf and noneOf need one correlated EXISTS per option. For options [5, 7], allOf
            // gives "EXISTS(..) AND EXISTS(..)" with params [fieldId, 5, fieldId, 7], and noneOf
            // puts NOT before each EXISTS. These params go straight into params, while the SQL
            // itself goes to the field's token.
            if ("allOf".equals(condition) || "noneOf".equals(condition)) {
                stringBuilder.append(" AND ");
                stringBuilder.append("(");

                okrCustomFieldSubQueryClause.append(" AND ").append("ocf.").append("long_value".toUpperCase()).append(" = ?");
                StringBuilder existsSubQuery = new StringBuilder();
                singleMultiSelectAllOfClause(value, okrCustomFieldSubQueryClause, params, existsSubQuery, customFieldDetailSubQuery, condition, fieldId);
                // The field id makes the token unique per field, so several custom field filters
                // can be stored on the same filter object without clashing.
                String placeHolder = "$" + fieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + fieldId + "$";
                stringBuilder.append(placeHolder).append(") ");
                filters.addCustomFieldSubQueries(fieldId, existsSubQuery.toString());
            } else {
                // Here the subquery is a single EXISTS. anyOf limits it to the listed option
                // values. Other conditions only test whether the objective has a row for the
                // field, with buildEmptyClause writing what comes before EXISTS.
                List<Object> okrCustomFieldParams = new ArrayList<>();
                okrCustomFieldParams.add(fieldId);
                if ("anyOf".equals(condition)) {
                    okrCustomFieldSubQueryClause.append(" AND ");
                    okrCustomFieldSubQueryClause.append("ocf.").append("long_value".toUpperCase()).append(" IN ( ");
                    String commaValueList = String.join(", ",
                            Iterables.transform(value, Functions.constant("?")));
                    okrCustomFieldSubQueryClause.append(commaValueList).append(")");
                    okrCustomFieldParams.addAll(value);
                }
                customFieldDetailSubQuery.where(okrCustomFieldSubQueryClause.toString(), okrCustomFieldParams.toArray());
                String existsSubQuery = customFieldDetailSubQuery.getSql(OkrCustomFieldEntity.class);
                stringBuilder.append(" AND ");
                buildEmptyClause(condition, stringBuilder);

                stringBuilder.append(" EXISTS (");
                String placeHolder = "$" + fieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + fieldId + "$";
                stringBuilder.append(placeHolder).append(") ");
                // The field id comes first, then any option values, matching the marker order
                // inside the subquery.
                params.addAll(okrCustomFieldParams);
                filters.addCustomFieldSubQueries(fieldId, existsSubQuery);
            }
        } catch (Exception e) {
            logger.error("Exception in buildSingleMultiSelectFilter", e);
        }
    }

    private void singleMultiSelectAllOfClause(List<Long> value, StringBuilder okrCustomFieldSubQueryClause,
            List<Object> params, StringBuilder existsSubQuery, JdbcQuery customFielDetailSubQuery, String condition, Long fieldId) {
        try {
            // The counter places AND between the per-option EXISTS clauses and never after the
            // last one.
            int i = 1;
            for (Long selectedOption : value) {
                List<Object> okrCustomFieldParams = new ArrayList<>();
                okrCustomFieldParams.add(fieldId);
                okrCustomFieldParams.add(selectedOption);

                customFielDetailSubQuery.where(okrCustomFieldSubQueryClause.toString(), okrCustomFieldParams.toArray());
                params.addAll(okrCustomFieldParams);
                if ("noneOf".equals(condition)) {
                    existsSubQuery.append(" NOT ");
                }
                existsSubQuery.append(" EXISTS (").append(customFielDetailSubQuery.getSql(OkrCustomFieldEntity.class)).append(")");
                if (i < value.size()) {
                    existsSubQuery.append(" AND ");
                    i++;
                }
            }
        } catch (Exception e) {
            logger.error("Exception in singleMultiSelectAllOfClause", e);
        }
    }

    private void buildSingleMultiLineTextFilter(ObjectiveFilterVo filters, Connection connection,
            StringBuilder stringBuilder, List<Object> params, String text, Long fieldId) {
        try {
            JdbcQuery customFielDetailSubQuery = new JdbcQuery(connection, ao, "ocf.OBJECTIVE_ID", false);
            StringBuilder okrCustomFieldSubQueryClause = new StringBuilder();
            okrCustomFieldSubQueryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = o.").append(customFielDetailSubQuery.processId("ID"));
            customFielDetailSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
            okrCustomFieldSubQueryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");

            List<Object> okrCustomFieldParams = new ArrayList<>();
            okrCustomFieldParams.add(fieldId);

            okrCustomFieldSubQueryClause.append(" AND ");
            String column = DaoHelper.quote("string_value".toUpperCase(), ao);

            okrCustomFieldSubQueryClause.append(" (LOWER(")
                    .append("ocf.").append(column).append(") LIKE ? )");
            // Case-insensitive substring match on the field's string value.
            okrCustomFieldParams.add("%" + text.toLowerCase() + "%");

            customFielDetailSubQuery.where(okrCustomFieldSubQueryClause.toString(), okrCustomFieldParams.toArray());
            String existsSubQuery = customFielDetailSubQuery.getSql(OkrCustomFieldEntity.class);

            stringBuilder.append(" AND ");
            stringBuilder.append(" EXISTS (");
            String placeHolder = "$" + fieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + fieldId + "$";
            stringBuilder.append(placeHolder).append(") ");
            params.addAll(okrCustomFieldParams);
            filters.addCustomFieldSubQueries(fieldId, existsSubQuery);
        } catch (Exception e) {
            logger.error("Exception in buildSingleMultiLineTextFilter", e);
        }
    }

    private void buildCustomFieldDateFilter(User user, ObjectiveFilterVo filters, Connection connection,
            StringBuilder stringBuilder, List<Object> params, OKRCustomFieldFilterVo customFieldFilterVo,
            Long fieldId) {
        try {
            List<Object> okrCustomFieldParams = new ArrayList<>();
            DateConditionVo dateConditionVo = new DateConditionVo(customFieldFilterVo.getCondition(),
                    "datetime_value".toUpperCase(), customFieldFilterVo.getDateFrom(),
                    customFieldFilterVo.getDateTo());
            // The date clause may add its own parameters. It is written before the custom field id
            // marker, so its params must come before the field id that is added below.
            StringBuilder dateClause = CommonServerUtil.buildDateClause(user, dateConditionVo, okrCustomFieldParams, "ocf");

            // An empty date clause means the condition produced no restriction, so neither a
            // subquery nor a token is added.
            if (dateClause.length() > 0) {
                JdbcQuery customFielDetailSubQuery = new JdbcQuery(connection, ao, "ocf.OBJECTIVE_ID", false);
                StringBuilder okrCustomFieldSubQueryClause = new StringBuilder();
                okrCustomFieldSubQueryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = o.").append(customFielDetailSubQuery.processId("ID"));
                customFielDetailSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
                okrCustomFieldSubQueryClause.append(" AND ").append(dateClause);
                okrCustomFieldSubQueryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
                okrCustomFieldParams.add(fieldId);

                customFielDetailSubQuery.where(okrCustomFieldSubQueryClause.toString(), okrCustomFieldParams.toArray());
                String existsSubQuery = customFielDetailSubQuery.getSql(OkrCustomFieldEntity.class);
                stringBuilder.append(" AND ");
                stringBuilder.append(" EXISTS (");
                String placeHolder = "$" + fieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + fieldId + "$";
                stringBuilder.append(placeHolder).append(") ");
                params.addAll(okrCustomFieldParams);
                filters.addCustomFieldSubQueries(fieldId, existsSubQuery);
            }
        } catch (Exception e) {
            logger.error("Exception in buildCustomFieldDateFilter", e);
        }
    }
    private void buildCustomFieldNumberFilter(ObjectiveFilterVo filters, Connection connection,
            StringBuilder stringBuilder, List<Object> params, OKRCustomFieldFilterVo customFieldFilterVo,
            Long fieldId) {
        try {
            List<Object> okrCustomFieldParams = new ArrayList<>();

            StringBuilder numberClause = new StringBuilder();
            // Numeric custom fields reuse the progress range logic on the double value column. As
            // with dates, the range params come before the field id.
            CommonServerUtil.buildProgressClause(numberClause, okrCustomFieldParams, "ocf", "double_value".toUpperCase(),
                    customFieldFilterVo.getCondition(), customFieldFilterVo.getMinValue(), customFieldFilterVo.getMaxValue());

            if (numberClause.length() > 0) {
                JdbcQuery customFieldDetailSubQuery = new JdbcQuery(connection, ao, "ocf.OBJECTIVE_ID", false);
                StringBuilder okrCustomFieldSubQueryClause = new StringBuilder();
                okrCustomFieldSubQueryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = o.").append(customFieldDetailSubQuery.processId("ID"));
                customFieldDetailSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
                okrCustomFieldSubQueryClause.append(" AND ").append(numberClause);
                okrCustomFieldSubQueryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
                okrCustomFieldParams.add(fieldId);

                customFieldDetailSubQuery.where(okrCustomFieldSubQueryClause.toString(), okrCustomFieldParams.toArray());
                String existsSubQuery = customFieldDetailSubQuery.getSql(OkrCustomFieldEntity.class);
                stringBuilder.append(" AND ");
                stringBuilder.append(" EXISTS (");
                String placeHolder = "$" + fieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + fieldId + "$";
                stringBuilder.append(placeHolder).append(") ");
                params.addAll(okrCustomFieldParams);
                filters.addCustomFieldSubQueries(fieldId, existsSubQuery);
            }
        } catch (Exception e) {
            logger.error("Exception in buildCustomFieldDateFilter", e);
        }
    }
    /**
     * Matches objectives whose creator is in the user subquery, or, via an OR in the same
     * parentheses, that have a key result created by such a user.
     */
    private void buildCreatorFilter(StringBuilder stringBuilder, ObjectiveFilterVo filters, List<Object> params,
            boolean subFilter, Connection connection, User user) {
        List<Object> objectList1 = new ArrayList();
        String creatorSubQuery = buildUserSubQuery(connection, user, filters.getCreatedByCondition(),
                filters.getCreatedBy(), true, objectList1);
        if (StringUtils.isNotBlank(creatorSubQuery)) {
            stringBuilder.append(" AND ");
            stringBuilder.append("(");
            stringBuilder.append("o.").append("created_by".toUpperCase()).append(" IN ").append("(");
            // Sub-filters use their own token and alias, so the main and sub creator subqueries
            // stay distinct in the combined SQL.
            String placeHolder = subFilter ? "$CREATOR_SUBQUERY_FILTER$" : "$CREATOR_SUBQUERY$";
            stringBuilder.append(placeHolder).append(")");
            filters.setCreatorSubQuery(creatorSubQuery);
            params.addAll(objectList1);
            String krCrAlias = subFilter ? "crOkr1" : "crOkr";
            List<Object> objectList = new ArrayList();
            // The creator token is passed in so the key result subquery can embed the creator
            // subquery.
            String krSubQuery = getKrAuditorSubQuery(connection, krCrAlias,
                    "created_by".toUpperCase(), params, placeHolder, objectList);
            if (StringUtils.isNotBlank(krSubQuery)) {
                stringBuilder.append(" OR ");
                stringBuilder.append(" EXISTS (");
                String krPlaceholder = subFilter ? "$KR_CREATOR_SUBQUERY_FILTER$" : "$KR_CREATOR_SUBQUERY$";
                stringBuilder.append(krPlaceholder).append(")");
                // The key result subquery's own params come first, followed by the creator params
                // again for the creator subquery embedded inside it. Changing this order misaligns
                // the markers.
                objectList.addAll(objectList1);
                params.addAll(objectList);
                filters.setKrCreatorSubQuery(krSubQuery);

            }
            stringBuilder.append(") ");
        }
    }

}
