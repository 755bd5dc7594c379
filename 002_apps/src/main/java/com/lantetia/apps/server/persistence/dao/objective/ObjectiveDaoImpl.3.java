package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds WHERE fragments for objective queries. Subquery SQL is not inlined here. The fragment
 * carries a $...$ token and the subquery SQL is stored on the filter. Each builder therefore adds
 * to params in the order its ? marks will appear once every token is replaced by its SQL.
 */
@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

    private final ActiveObjects ao;

    /**
     * Matches objectives modified by the selected users, or objectives that have a key result
     * modified by them. Sub filters use their own tokens and alias so both filters can sit in one
     * statement without clashing. Nothing is added when the user subquery is blank.
     */
    private void buildModifierFilter(
            StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params, boolean isSubFilter,
            Connection connection, User loggedInUser
    ) {
        List<Object> modifierParams = new ArrayList<>();
        String modifierSubQuery = buildUserSubQuery(connection, loggedInUser, filters.getUpdatedByCondition(), filters.getUpdatedBy(), true, modifierParams);

        if(StringUtils.isNotBlank(modifierSubQuery)) {
            whereClause.append(" AND ");
            whereClause.append("(").append("o.").append("modified_by".toUpperCase()).append(" IN ").append("(");
            String placeHolder = isSubFilter ? "$MODIFIER_SUBQUERY_FILTER$" : "$MODIFIER_SUBQUERY$";
            whereClause.append(placeHolder).append(")");

            filters.setModifierSubQuery(modifierSubQuery);
            // The modifier params go here because the modifier token sits inside o.MODIFIED_BY IN
            // (...), before the key result EXISTS clause.
            params.addAll(modifierParams);

            String krAlias = isSubFilter ? "mrOkr1" : "mrOkr";
            List<Object> subParams = new ArrayList<>();
            // This call fills subParams. The modifier params are appended to subParams only
            // afterwards, because the modifier token ends the key result subquery's WHERE.
            String krSubQ = getKrAuditorSubQuery(connection, krAlias, "modified_by".toUpperCase(), params, placeHolder, subParams);

            // If the key result subquery failed, only the direct o.MODIFIED_BY match is kept, and
            // its params stay aligned.
            if(StringUtils.isNotBlank(krSubQ)) {
                whereClause.append(" OR ").append(" EXISTS (")
                        .append(isSubFilter ? "$KR_MODIFIER_SUBQUERY_FILTER$" : "$KR_MODIFIER_SUBQUERY$").append(")");
                subParams.addAll(modifierParams);
                params.addAll(subParams);
                filters.setKrModifierSubQuery(krSubQ);
            }

            whereClause.append(") ");
        }
    }

    /**
     * Builds the key result subquery used by the auditor filters, with the auditor column matched
     * against the given placeholder. Returns null when building the SQL throws. The placeholder's
     * own params are not added here, so the caller must append them after subParams.
     */
    private String getKrAuditorSubQuery(Connection connection, String krAlias, String fieldName, List<Object> params, String placeHolder, List<Object> subParams) {
        try {
            JdbcQuery subQ = getKrSubQuery(connection, krAlias);

            StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
            subWhere.append(" AND ");
            subWhere.append(krAlias).append(".").append(fieldName).append(" IN ").append("(");
            subWhere.append(placeHolder).append(")");

            subQ.where(subWhere.toString(), subParams.toArray());
            return subQ.getSql(KeyResultEntity.class);
        } catch (SQLException e) {
            logger.error("Error in getKrAuditorSubQuery", e);
        }
        return null;
    }

    /**
     * Matches objectives whose confidence status is in the list, or that have a key result with
     * such a status. An empty or null list adds nothing.
     */
    private void buildConfStatusFilter(
            ObjectiveFilterVo filters, boolean isSubFilter, Connection connection, StringBuilder whereClause,
            List<Object> params
    ) {
        if(CollectionUtils.isEmpty(filters.getConfStatuses())) {
            return;
        }
        // One ? per status, for example three statuses give "?, ?, ?". The same list is reused in
        // the key result subquery, so the statuses are bound twice.
        String statusCommaList = String.join(", ", Iterables.transform(filters.getConfStatuses(), Functions.constant("?")));
        whereClause.append(" AND ").append("(").append("o.").append("conf_status".toUpperCase()).append(" IN ( ")
                .append(statusCommaList).append(")");
        params.addAll(filters.getConfStatuses());

        try {
            String krAlias = isSubFilter ? "cstOkr1" : "cstOkr";
            JdbcQuery subQ = getKrSubQuery(connection, krAlias);

            List<Object> subParams = new ArrayList<>();
            StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);

            subWhere.append(" AND ");
            subWhere.append(krAlias).append(".").append("conf_status".toUpperCase()).append(" IN ( ")
                    .append(statusCommaList).append(")");

            subParams.addAll(filters.getConfStatuses());
            subQ.where(subWhere.toString(), subParams.toArray());

            String sql = subQ.getSql(KeyResultEntity.class);
            whereClause.append(" OR ").append(" EXISTS (")
                    .append(isSubFilter ? "$CONF_STATUS_SUBQUERY_SUB_PLACEHOLDER$" : "$CONF_STATUS_SUBQUERY_PLACEHOLDER$")
                    .append(")");

            // subParams holds the prefix params first and the statuses second, which matches their
            // order inside the subquery.
            params.addAll(subParams);
            filters.setConfStatusSubQuery(sql);
        } catch (SQLException e) {
            logger.error("Exception in buildConfStatusFilter", e);
        }
        // Closes the group opened above. It runs even when the subquery failed, leaving only the
        // o.CONF_STATUS test.
        whereClause.append(")");
    }

    /**
     * Adds "(t.LABEL_ID IN (token))" to the given list when team levels are selected. The token
     * stands for the ids among the selected levels that are not deleted and are of the team label
     * type. On failure or an empty selection nothing is added.
     */
    private void buildTeamLevelFilter(
            ObjectiveFilterVo filters, boolean isSubFilter, Connection connection,
            List<String> orPredicates, List<Object> params
    ) {
        StringBuilder whereClause = new StringBuilder();
        if(CollectionUtils.isNotEmpty(filters.getTeamLevels())) {
            try {
                String teamAlies = "tl1";
                if(isSubFilter) {
                    // A separate alias keeps the sub filter's label subquery distinct from the
                    // main one.
                    teamAlies = "tl2";
                }
                JdbcQuery teamLabelSubQuery = new JdbcQuery(connection, ao, teamAlies + "." + "id".toUpperCase(), false);
                StringBuilder teamLabelWhere = new StringBuilder();
                teamLabelWhere.append(teamAlies).append(".").append("id".toUpperCase()).append(" IN ( ");
                teamLabelWhere.append(String.join(", ", Iterables.transform(filters.getTeamLevels(), Functions.constant("?")))).append(")");

                List<Object> teamLabelParams = new ArrayList<>();
                teamLabelParams.addAll(filters.getTeamLevels());

                teamLabelWhere.append(" AND ");
                teamLabelWhere.append(teamAlies).append(".").append("deleted".toUpperCase()).append(" = ?");
                teamLabelParams.add(Boolean.FALSE);

                teamLabelWhere.append(" AND ");
                teamLabelWhere.append(teamAlies).append(".").append("type".toUpperCase()).append(" = ?");
                teamLabelParams.add(Label.TEAM_LABEL);

                teamLabelSubQuery.from(LabelEntity.class).alias(LabelEntity.class, teamAlies)
                        .where(teamLabelWhere.toString(), new Object[]{teamLabelParams});
                String teamLabelSubQuerySql = teamLabelSubQuery.getSql(LabelEntity.class);
                whereClause.append("t.").append("label_id".toUpperCase());
                whereClause.append(" IN ( ")
                        .append(isSubFilter ? "$TEAM_LEVEL_EXISTS_SUBQUERY_FILTER$" : "$TEAM_LEVEL_EXISTS_SUBQUERY$")
                        .append(") ");

                filters.setTeamLabelSubQuery(teamLabelSubQuerySql);
                params.addAll(teamLabelParams);
            } catch (SQLException e) {
                logger.error("Error in buildTeamLevelFilter", e);
            }
        }
        // whereClause is only filled after getSql succeeds, so a failure adds no predicate and no
        // params.
        if(whereClause.length() > 0) {
            orPredicates.add("(" + whereClause.toString() + ")");
        }
    }

    /**
     * Selected units take precedence. With no units, checkUnit limits the result to objectives
     * without a unit. Otherwise nothing is added.
     */
    private void buildUnitFilter(StringBuilder whereClause, List<Object> params, ObjectiveFilterVo filters) {
        if(CollectionUtils.isNotEmpty(filters.getUnits())) {
            whereClause.append(" AND ");
            whereClause.append("o.").append("unit_id".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ", Iterables.transform(filters.getUnits(), Functions.constant("?")))).append(")");
            params.addAll(filters.getUnits());
        } else if(filters.isCheckUnit()) {
            whereClause.append(" AND ");
            whereClause.append("o.").append("unit_id".toUpperCase()).append(" IS NULL ");
        }
    }

    /**
     * Adds one AND group whose alternatives are ORed. With team type as objective level enabled, a
     * team-type group (label, team and team level filters ANDed) is ORed with the per-level
     * predicates. Otherwise only the per-level predicates are built, as in the system view. The
     * setting defaults to false when absent from argMap.
     */
    private void buildObjLevelFilter(
            ObjectiveFilterVo filters, StringBuilder whereClause, List<Object> params,
            boolean isSystemView, Map<String, Boolean> argMap, User loggedInUser, Connection connection
    ) {
        boolean teamTypeAsLevelEnabled = argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), false);

        List<String> orPredicates = new ArrayList<>();
        List<String> predicates = new ArrayList<>();

        boolean isTeamFilter = isTeamFilter(filters);
        if(teamTypeAsLevelEnabled && (isTeamFilter ||
                CollectionUtils.isNotEmpty(filters.getLevels()) || CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels()))
        ) {
            // This group is added to predicates, and its params to params, before the level
            // predicates, so text and params keep the same order.
            if(CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels()) || isTeamFilter) {
                // build team type filter
                List<String> andPredicates = new ArrayList<>();
                if(CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels())) {
                    String commaList = String.join(", ", Iterables.transform(filters.getTeamTypeObjLevels(), Functions.constant("?")));

                    StringBuilder clause = new StringBuilder()
                            .append("t.").append("label_id".toUpperCase())
                            .append(" IN ( ").append(commaList).append(") ");
                    andPredicates.add(clause.toString());
                    params.addAll(filters.getTeamTypeObjLevels());
                }

                buildTeamFilter(filters, loggedInUser, andPredicates, params);
                buildTeamLevelFilter(filters, argMap.getOrDefault("isSubFilter", false), connection, andPredicates, params);

                predicates.add("(" + org.apache.commons.lang3.StringUtils.join(andPredicates, " AND ") + ")");
            }

            if(CollectionUtils.isNotEmpty(filters.getLevels()) || isTeamFilter) {
                buildTeamTypeAsLevelEnabledFilter(filters, params, isSystemView, predicates,
                        loggedInUser, connection, argMap);
            }
        } else if(CollectionUtils.isNotEmpty(filters.getLevels()) || isTeamFilter) {
            // Passing true as the system view drops the "t.LABEL_ID IS NULL" condition for team
            // objectives.
            buildTeamTypeAsLevelEnabledFilter(filters, params, true, predicates,
                    loggedInUser, connection, argMap);
        }

        if(!predicates.isEmpty()) {
            // orPredicates holds only this one entry, so the result is "AND ((p1 OR p2 ...))".
            orPredicates.add("(" + org.apache.commons.lang3.StringUtils.join(predicates, " OR ") + ")");

            whereClause.append(" AND ").append("(");
            whereClause.append(org.apache.commons.lang3.StringUtils.join(orPredicates, " OR "));
            whereClause.append(") ");
        }
    }

    /**
     * True when any team-related selection is present.
     */
    private boolean isTeamFilter(ObjectiveFilterVo filters) {
        return "loggedInUserTeams".equals(filters.getTeamCondition()) ||
                CollectionUtils.isNotEmpty(filters.getTeams()) ||
                CollectionUtils.isNotEmpty(filters.getTeamLevels());
    }

    /**
     * Adds one predicate per selected level (team, company, user), ORed by the caller. Params are
     * added in the same order as the predicates.
     */
    private void buildTeamTypeAsLevelEnabledFilter(
            ObjectiveFilterVo filters, List<Object> params, boolean isSystemView,
            List<String> predicates, User loggedInUser, Connection connection, Map<String, Boolean> argMap
    ) {
        List<String> andPredicates = new ArrayList<>();
        boolean isSubFilter = argMap.getOrDefault("isSubFilter", false);

        if(
                CollectionUtils.isNotEmpty(filters.getLevels()) &&
                        filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue())
        ) {
            StringBuilder clause = new StringBuilder();
            // Outside the system view, when team type levels are checked, team objectives that
            // carry a team type label are left out.
            if(!isSystemView && filters.getCheckTeamTypeLevels()) {
                clause.append("(").append("o.").append("objective_type".toUpperCase())
                        .append(" = ?").append(" AND t.").append("label_id".toUpperCase()).append(" IS NULL)");
            } else {
                clause.append("o.").append("objective_type".toUpperCase()).append(" = ?");
            }
            andPredicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());

            // For the main filter, team and team level conditions narrow only the team objective
            // predicate.
            if(!isSubFilter) {
                buildTeamFilter(filters, loggedInUser, andPredicates, params);
                buildTeamLevelFilter(filters, argMap.getOrDefault("isSubFilter", false), connection, andPredicates, params);
            }
        }

        // For a sub filter, team conditions are added even when the team level is not selected.
        // With the team level selected, they are ANDed with it.
        if(isSubFilter) {
            buildTeamFilter(filters, loggedInUser, andPredicates, params);
            buildTeamLevelFilter(filters, argMap.getOrDefault("isSubFilter", false), connection, andPredicates, params);
        }

        if(!andPredicates.isEmpty()) {
            predicates.add("(" + org.apache.commons.lang3.StringUtils.join(andPredicates, " AND ") + ")");
        }

        if(
                CollectionUtils.isNotEmpty(filters.getLevels()) &&
                        filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue())
        ) {
            StringBuilder clause = new StringBuilder();
            clause.append("o.").append("objective_type".toUpperCase()).append(" = ?");
            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
        }

        if(
                CollectionUtils.isNotEmpty(filters.getLevels()) &&
                        filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue())
        ) {
            StringBuilder clause = new StringBuilder();
            clause.append("o.").append("objective_type".toUpperCase()).append(" = ?");
            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
        }
    }

    /**
     * A cycle condition of zero or more wins over the cycle list and is compared with the cycle
     * status as a Long. A null or negative condition falls through to the id list. With neither,
     * nothing is added.
     */
    private void buildCycleFilter(ObjectiveFilterVo filters, StringBuilder whereClause, List<Object> params) {
        if(filters.getCycleCondition() != null && filters.getCycleCondition().intValue() >= 0) {
            Long status = filters.getCycleCondition().longValue();
            whereClause.append(" AND ");
            whereClause.append("oc.").append("status".toUpperCase()).append(" = ?");
            params.add(status);
        } else if(filters.getCycles() != null && filters.getCycles().size() > 0) {
            whereClause.append(" AND ");
            whereClause.append("oc.").append("id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(filters.getCycles(), Functions.constant("?"))))
                    .append(")");
            params.addAll(filters.getCycles());
        }
    }

    /**
     * Matches objectives owned by the selected users or by members of the selected owner teams, or
     * having a non-deleted key result with such an owner. Nothing is added when both subqueries
     * are blank. The owner tokens occur twice, in the outer test and inside the key result
     * subquery, so their params are added twice.
     */
    private void buildOwnerFilter(
            ObjectiveFilterVo filters, Connection connection, User loggedInUser, boolean isSubFilter,
            StringBuilder whereClause, List<Object> params
    )
    {
        try {
            List<Object> userParams = new ArrayList<>();
            String userSubQuerySql = buildUserSubQuery(connection, loggedInUser, filters.getOwnerCondition(),
                    filters.getOwners(), false, userParams);

            List<Object> otParams = new ArrayList<>();
            String ownerTeamsSql = buildOwnerTeamSubQuery(connection, filters, otParams);

            String ownerPlaceHolder = isSubFilter ? "$OWNER_EXISTS_SUBQUERY_FILTER$" : "$OWNER_EXISTS_SUBQUERY$";
            String ownerTeamPlaceHolder = isSubFilter ? "$OWNER_TEAM_SUBQUERY_FILTER$" : "$OWNER_TEAM_SUBQUERY$";
            String krPlaceHolder = isSubFilter ? "$KR_SUBQUERY_FILTER$" : "$KR_SUBQUERY$";
            String krAlies = isSubFilter ? "kr1" : "kr";
            if(
                    org.apache.commons.lang3.StringUtils.isNotBlank(userSubQuerySql) ||
                    org.apache.commons.lang3.StringUtils.isNotBlank(ownerTeamsSql)
            ) {
                // Correlated on kr.OBJECTIVE_ID = o.ID, so the EXISTS is evaluated per objective.
                JdbcQuery krOwnerSubQuery = new JdbcQuery(connection, ao, krAlies + "." + "objective_id".toUpperCase(), false);
                krOwnerSubQuery.alias(KeyResultEntity.class, krAlies);

                StringBuilder keyResultOwnerWhere = new StringBuilder();
                List<Object> krOwnerParams = new ArrayList<>();

                keyResultOwnerWhere.append(krAlies).append(".").append("objective_id".toUpperCase());
                keyResultOwnerWhere.append(" = ");
                keyResultOwnerWhere.append("o.").append(krOwnerSubQuery.processId("ID"));

                keyResultOwnerWhere.append(" AND ");
                keyResultOwnerWhere.append(krAlies).append(".").append("is_deleted".toUpperCase()).append(" = ").append("?");
                // The FALSE value binds to IS_DELETED, which is the first ? in the key result
                // subquery.
                krOwnerParams.add(Boolean.FALSE);

                keyResultOwnerWhere.append(" AND ");

                StringBuilder orClause = new StringBuilder();

                if (
                        org.apache.commons.lang3.StringUtils.isNotBlank(userSubQuerySql) &&
                        org.apache.commons.lang3.StringUtils.isNotBlank(ownerTeamsSql)
                ) {
                    keyResultOwnerWhere.append("(");
                    keyResultOwnerWhere.append(krAlies).append(".").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerPlaceHolder).append(")");
                    krOwnerParams.addAll(userParams);

                    keyResultOwnerWhere.append(" OR ");
                    keyResultOwnerWhere.append(krAlies).append(".").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerTeamPlaceHolder).append(")");
                    krOwnerParams.addAll(otParams);
                    keyResultOwnerWhere.append(")");

                    orClause.append("o.").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerPlaceHolder).append(")");
                    params.addAll(userParams);

                    orClause.append(" OR ");
                    orClause.append("o.").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerTeamPlaceHolder).append(")");
                    params.addAll(otParams);
                } else if (org.apache.commons.lang3.StringUtils.isNotBlank(userSubQuerySql)) {
                    keyResultOwnerWhere.append(krAlies).append(".").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerPlaceHolder).append(")");
                    krOwnerParams.addAll(userParams);

                    orClause.append("o.").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerPlaceHolder).append(")");
                    params.addAll(userParams);
                } else {
                    keyResultOwnerWhere.append(krAlies).append(".").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerTeamPlaceHolder).append(")");
                    krOwnerParams.addAll(otParams);

                    orClause.append("o.").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerTeamPlaceHolder).append(")");
                    params.addAll(otParams);
                }

                krOwnerSubQuery.where(keyResultOwnerWhere.toString(), krOwnerParams.toArray());
                String krOwnerSql = krOwnerSubQuery.getSql(KeyResultEntity.class);

                orClause.append(" OR ");
                orClause.append(" EXISTS ").append("(").append(krPlaceHolder).append(")");
                // The key result params follow the outer owner params because the EXISTS token
                // comes last in orClause.
                params.addAll(krOwnerParams);

                whereClause.append(" AND ");
                whereClause.append("(");
                whereClause.append(orClause);
                whereClause.append(") ");

                filters.setOwnerSubQuery(userSubQuerySql);
                filters.setOwnerTeamSubQuery(ownerTeamsSql);
                filters.setKrSubQuery(krOwnerSql);
            }
        } catch (Exception e) {
            logger.error("Exception in buildOwnerFilter", e);
        }
    }

    /**
     * Returns SQL selecting the ids of users in the selected owner teams, joined on user id.
     * Returns null when no owner teams are given or when building fails. The caller treats null as
     * no owner team filter.
     */
    private String buildOwnerTeamSubQuery(Connection connection, ObjectiveFilterVo filters, List<Object> otParams) {
        String ownerTeamsSql = null;
        if(CollectionUtils.isNotEmpty(filters.getOwnerTeams())) {
            try {
                JdbcQuery subQuery = new JdbcQuery(connection, ao, "ue" + "." + "id".toUpperCase(), false);
                StringBuilder on = new StringBuilder();
                on.append("ue").append(".").append("id".toUpperCase()).append(" = ").append("ute").append(".").append("user_id".toUpperCase());

                subQuery.alias(UserEntity.class, "ue").join(UserTeamEntity.class, on.toString())
                        .alias(UserTeamEntity.class, "ute");

                StringBuilder otClause = new StringBuilder();
                otClause.append("ute").append(".").append("team_id".toUpperCase()).append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(filters.getOwnerTeams(), Functions.constant("?"))))
                        .append(")");
                otParams.addAll(filters.getOwnerTeams());
                subQuery.where(otClause.toString(), otParams.toArray());
                ownerTeamsSql = subQuery.getSql(UserEntity.class);
            } catch (SQLException e) {
                logger.error("Error in buildOwnerTeamSubQuery", e);
            }
        }
        return ownerTeamsSql;
    }
}
