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

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

  private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

  private final ActiveObjects ao;

  private void buildModifierFilter(
      StringBuilder whereClause,
      ObjectiveFilterVo filters,
      List<Object> params,
      boolean isSubFilter,
      Connection connection,
      User loggedInUser) {
    List<Object> modifierParams = new ArrayList<>();
    String modifierSubQuery =
        buildUserSubQuery(
            connection,
            loggedInUser,
            filters.getUpdatedByCondition(),
            filters.getUpdatedBy(),
            true,
            modifierParams);

    if (StringUtils.isNotBlank(modifierSubQuery)) {
      whereClause.append(" AND ");
      whereClause
          .append("(")
          .append("o")
          .append(".")
          .append("modified_by".toUpperCase())
          .append(" IN ")
          .append("(");
      // The placeholder token stands in for the subquery SQL stored on the filter object below;
      // the sub-filter variant uses a distinct token so both the main and nested filter can be
      // expanded in one statement without colliding.
      String placeHolder = isSubFilter ? "$MODIFIER_SUBQUERY_FILTER$" : "$MODIFIER_SUBQUERY$";
      whereClause.append(placeHolder).append(")");
      filters.setModifierSubQuery(modifierSubQuery);
      // Parameters are appended in the order their "?" markers appear in the final SQL, so the
      // modifier subquery's values must be added before any key result parameters that follow.
      params.addAll(modifierParams);
      // Key results modified by the same users
      String krAlias = isSubFilter ? "mrOkr1" : "mrOkr";
      String fieldName = "modified_by".toUpperCase();
      List<Object> subParams = new ArrayList<>();
      // The full params list is passed but not appended to; only subParams collects the key result
      // subquery's own values, which are added to params after the modifier values below.
      String krSubQ = getKrAuditorSubQuery(connection, krAlias, fieldName, params, placeHolder, subParams);
      if (StringUtils.isNotBlank(krSubQ)) {
      	whereClause.append(" OR ").append(" EXISTS (")
		.append(isSubFilter ? "$KR_MODIFIER_SUBQUERY_FILTER$" : "$KR_MODIFIER_SUBQUERY$")
		.append(")");
      	// The key result subquery embeds the same modifier placeholder, so the modifier values are
      	// bound a second time, after the key result prefix values, to match the expanded SQL.
      	subParams.addAll(modifierParams);
	params.addAll(subParams);
	filters.setKrModifierSubQuery(krSubQ);
      }
      // Closes the parenthesis opened before the IN, grouping the objective check and the key
      // result EXISTS into one OR so the outer AND applies to both.
      whereClause.append(") ");
    }
  }

  /**
   * Builds a key result subquery matching rows whose given auditor column is in the placeholder
   * subquery. Returns null if the SQL cannot be built, and the caller then omits the EXISTS
   * branch.
   */
  private String getKrAuditorSubQuery(
	Connection connection,
	String krAlias,
	String fieldName,
	List<Object> params,
	String placeHolder,
	List<Object> subParams) {
    try {
      JdbcQuery subQ = getKrSubQuery(connection, krAlias);
      StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
      subWhere.append(" AND ");
      subWhere.append(krAlias).append(".").append(fieldName).append(" IN ").append("(");
      subWhere.append(placeHolder).append(")");
      // Only subParams are bound here; the values for the embedded placeholder are added to
      // subParams by the caller afterwards.
      subQ.where(subWhere.toString(), subParams.toArray());
      return subQ.getSql(KeyResultEntity.class);

    } catch (SQLException e) {
      logger.error("Error in getKrAuditorSubQuery", e);
    }
    return null;
  }

  /**
   * Restricts objectives to the selected confidence statuses, or to objectives with at least one
   * key result in those statuses. Does nothing when no statuses are selected.
   */
  private void buildConfStatusFilter(
      ObjectiveFilterVo filters,
      boolean isSubFilter,
      Connection connection,
      StringBuilder whereClause,
      List<Object> params) {
    if (CollectionUtils.isEmpty(filters.getConfStatuses())) {
      return;
    }

    // One "?" per status, for example three statuses give "?, ?, ?".
    String statusCommaList =
        String.join(", ", Iterables.transform(filters.getConfStatuses(), Functions.constant("?")));
    whereClause
        .append(" AND ")
        .append("(")
        .append("o")
        .append(".")
        .append("conf_status".toUpperCase())
        .append(" IN ( ")
        .append(statusCommaList)
        .append(")");
    // The status values are bound twice: once here for the objective column and again below for
    // the key result subquery.
    params.addAll(filters.getConfStatuses());

    // Confidence status of the key results
    try {

      String krAlias = isSubFilter ? "cstOkr1" : "cstOkr";

      JdbcQuery subQ = getKrSubQuery(connection, krAlias);

      List<Object> subParams = new ArrayList<>();
      StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);

      subWhere.append(" AND ");
      subWhere
          .append(krAlias)
          .append(".")
          .append("conf_status".toUpperCase())
          .append(" IN ( ")
          .append(statusCommaList)
          .append(")");
      subParams.addAll(filters.getConfStatuses());

      subQ.where(subWhere.toString(), subParams.toArray());

      String sql = subQ.getSql(KeyResultEntity.class);

      whereClause
          .append(" OR ")
          .append(" EXISTS (")
          .append(
              isSubFilter ? "$CONF_STATUS_SUBQUERY_SUB_PLACEHOLDER$" : "$CONF_STATUS_SUBQUERY_PLACEHOLDER$")
          .append(")");

      params.addAll(subParams);
      filters.setConfStatusSubQuery(sql);

    } catch (SQLException e) {
      // On failure the EXISTS branch is skipped, but the opening parenthesis must still be closed
      // below, so the clause stays balanced and filters on the objective status alone.
      logger.error("Exception in buildConfStatusFilter", e);
    }
    whereClause.append(")");
  }

  /**
   * Adds a predicate restricting the team label to team type labels in the selected team levels
   * that are not deleted. Appends nothing to orPredicates when no team levels are selected or the
   * subquery fails.
   */
  private void buildTeamLevelFilter(
      ObjectiveFilterVo filters,
      boolean isSubFilter,
      Connection connection,
      List<String> orPredicates,
      List<Object> params) {

    StringBuilder whereClause = new StringBuilder();

    if (CollectionUtils.isNotEmpty(filters.getTeamLevels())) {
      try {
        String teamAlies = "tl1";
        // A different alias in the sub-filter keeps the two label subqueries from clashing when
        // both are expanded into one statement.
        if (isSubFilter) teamAlies = "tl2";

        JdbcQuery teamLabelSubQuery =
            new JdbcQuery(connection, ao, teamAlies + "." + "id".toUpperCase(), false);

        StringBuilder teamLabelWhere = new StringBuilder();
        teamLabelWhere
            .append(teamAlies)
            .append(".")
            .append("id".toUpperCase())
            .append(" IN ( ");
        teamLabelWhere.append(
            String.join(
                ", ",
                Iterables.transform(filters.getTeamLevels(), Functions.constant("?"))));

        teamLabelWhere.append(")");

        List<Object> teamLabelParams = new ArrayList<>();
        teamLabelParams.addAll(filters.getTeamLevels());
        teamLabelWhere.append(" AND ");
        teamLabelWhere
            .append(teamAlies)
            .append(".")
            .append("deleted".toUpperCase())
            .append(" = ?");
        teamLabelParams.add(Boolean.FALSE);
        teamLabelWhere.append(" AND ");
        teamLabelWhere
            .append(teamAlies)
            .append(".")
            .append("type".toUpperCase())
            .append(" = ?");
        teamLabelParams.add(Label.TEAM_LABEL);

        // The whole parameter list is passed as a single array element here, unlike the other
        // subqueries; the values are bound through params below instead.
        teamLabelSubQuery
            .from(LabelEntity.class)
            .alias(LabelEntity.class, teamAlies)
            .where(
                teamLabelWhere.toString(),
                new Object[] {
                  teamLabelParams
                });
        String teamLabelSubQuerySql = teamLabelSubQuery.getSql(LabelEntity.class);

        whereClause.append("t").append(".").append("label_id".toUpperCase());
        whereClause.append(" IN ( ").append(
		isSubFilter ? "$TEAM_LEVEL_EXISTS_SUBQUERY_FILTER$" : "$TEAM_LEVEL_EXISTS_SUBQUERY$").append(") ");

        filters.setTeamLabelSubQuery(teamLabelSubQuerySql);

        params.addAll(teamLabelParams);
      } catch (SQLException e) {
        logger.error("Error in buildTeamLevelFilter", e);
      }
    }
    // Only adds the predicate when a clause was built, so a failure leaves the caller's AND list
    // unchanged.
    if (whereClause.length() > 0) {
      orPredicates.add("(" + whereClause.toString() + ")");
    }
  }

  private void buildUnitFilter(
      StringBuilder whereClause, List<Object> params, ObjectiveFilterVo filters) {
    if (CollectionUtils.isNotEmpty(filters.getUnits())) {
      whereClause.append(" AND ");
      whereClause
          .append("o")
          .append(".")
          .append("unit_id".toUpperCase())
          .append(" IN ( ");
      whereClause
          .append(
              String.join(
                  ", ", Iterables.transform(filters.getUnits(), Functions.constant("?"))))
          .append(")");
      params.addAll(filters.getUnits());
    } else if (filters.isCheckUnit()) {
      whereClause.append(" AND ");
      whereClause
          .append("o")
          .append(".")
          .append("unit_id".toUpperCase())
          .append(" IS NULL ");
    }
  }

  /**
   * Combines team type levels, team filters and objective levels into one OR group ANDed onto the
   * where clause. The grouping changes when the team type as level setting is on.
   */
  private void buildObjLevelFilter(
      ObjectiveFilterVo filters,
      StringBuilder whereClause,
      List<Object> params,
      boolean isSystemView,
      Map<String, Boolean> argMap,
      User loggedInUser,
      Connection connection) {

    boolean teamTypeAsLevelEnabled =
        argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), false);

    List<String> orPredicates = new ArrayList<>();

    List<String> predicates = new ArrayList<>();
    boolean isTeamFilter = isTeamFilter(filters);

    // With the setting on, team type levels, team filters and plain levels each form their own OR
    // alternative; otherwise only the level and team filter path applies, always treated as a
    // system view.
    if (teamTypeAsLevelEnabled
        && (isTeamFilter
            || CollectionUtils.isNotEmpty(filters.getLevels())
            || CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels()))) {

      if (CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels())
          || isTeamFilter) {

        List<String> andPredicates = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels())) {

          // Objective owned by a team whose label is one of the team type levels
          String commaList =
              String.join(
                  ", ",
                  Iterables.transform(filters.getTeamTypeObjLevels(), Functions.constant("?")));

          StringBuilder clause = new StringBuilder();
          clause
              .append("t")
              .append(".")
              .append("label_id".toUpperCase())
              .append(" IN ( ")
              .append(commaList)
              .append(") ");

          andPredicates.add(clause.toString());
          params.addAll(filters.getTeamTypeObjLevels());
        }

        buildTeamFilter(filters, loggedInUser, andPredicates, params);

        buildTeamLevelFilter(
            filters,
            argMap.getOrDefault("isSubFilter", false),
            connection,
            andPredicates,
            params);

        // If every helper added nothing this yields "()", so this branch is only entered when team
        // type levels or a team filter are present.
        predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");
      }

      if (CollectionUtils.isNotEmpty(filters.getLevels()) || isTeamFilter) {
        buildTeamTypeAsLevelEnabledFilter(
            filters, params, isSystemView, predicates, loggedInUser, connection, argMap);
      }

    } else {

      if (CollectionUtils.isNotEmpty(filters.getLevels()) || isTeamFilter) {
        buildTeamTypeAsLevelEnabledFilter(
            filters, params, true, predicates, loggedInUser, connection, argMap);
      }
    }

    if (!predicates.isEmpty()) {
      orPredicates.add("(" + StringUtils.join(predicates, " OR ") + ")");
      whereClause.append(" AND ").append("(");
      whereClause.append(StringUtils.join(orPredicates, " OR "));
      whereClause.append(") ");
    }
  }
  
  /**
   * A team filter applies when the condition asks for the logged in user's teams, or when teams or
   * team levels are selected.
   */
  private boolean isTeamFilter(ObjectiveFilterVo filters) {
	  return "loggedInUserTeams".equals(filters.getTeamCondition())
	  	|| CollectionUtils.isNotEmpty(filters.getTeams())
	  	|| CollectionUtils.isNotEmpty(filters.getTeamLevels());
  }

  /**
   * Adds one OR alternative per selected objective level. Team objectives carry the team and team
   * level conditions. In the sub-filter those conditions are added even when the team level is not
   * selected.
   */
  private void buildTeamTypeAsLevelEnabledFilter(
      ObjectiveFilterVo filters,
      List<Object> params,
      boolean isSystemView,
      List<String> predicates,
      User loggedInUser,
      Connection connection,
      Map<String, Boolean> argMap) {

    List<String> andPredicates = new ArrayList<>();

    boolean isSubFilter = argMap.getOrDefault("isSubFilter", false);

    if (CollectionUtils.isNotEmpty(filters.getLevels())
        && filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue())) {

      StringBuilder clause = new StringBuilder();
      // Outside the system view, with team type level checking on, team objectives count only when
      // their team has no label, so they are not also matched by a team type level alternative.
      if (!isSystemView && filters.getCheckTeamTypeLevels()) {
        clause
            .append("(")
            .append("o")
            .append(".")
            .append("objective_type".toUpperCase())
            .append(" = ?")
            .append(" AND ")
            .append("t")
            .append(".")
            .append("label_id".toUpperCase())
            .append(" IS NULL)");
      } else {
        clause
            .append("o")
            .append(".")
            .append("objective_type".toUpperCase())
            .append(" = ?");
      }
      andPredicates.add(clause.toString());

      params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());

      // The team conditions are added here only for the main filter; the sub-filter adds them
      // below so they apply regardless of the selected levels.
      if (!isSubFilter) {
        buildTeamFilter(filters, loggedInUser, andPredicates, params);

        buildTeamLevelFilter(
            filters,
            argMap.getOrDefault("isSubFilter", false),
            connection,
            andPredicates,
            params);
      }
    }

      if (isSubFilter) {
        buildTeamFilter(filters, loggedInUser, andPredicates, params);

        buildTeamLevelFilter(
            filters,
            argMap.getOrDefault("isSubFilter", false),
            connection,
            andPredicates,
            params);
      }

    // The team alternative is added before the company and user alternatives, and params follows
    // that same order.
    if (!andPredicates.isEmpty()) {
      predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");
    }

    if (CollectionUtils.isNotEmpty(filters.getLevels())
        && filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue())) {

      StringBuilder clause = new StringBuilder();
      clause
          .append("o")
          .append(".")
          .append("objective_type".toUpperCase())
          .append(" = ?");
      predicates.add(clause.toString());
      params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
    }

    if (CollectionUtils.isNotEmpty(filters.getLevels())
        && filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue())) {

      StringBuilder clause = new StringBuilder();
      clause
          .append("o")
          .append(".")
          .append("objective_type".toUpperCase())
          .append(" = ?");
      predicates.add(clause.toString());
      params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
    }
  }

  private void buildCycleFilter(
      ObjectiveFilterVo filters, StringBuilder whereClause, List<Object> params) {

    // A non-negative cycle condition filters by cycle status and overrides any listed cycles; a
    // null or negative value falls through to the cycle id list.
    if (filters.getCycleCondition() != null && filters.getCycleCondition() >= 0) {
      Long status = filters.getCycleCondition().longValue();
      whereClause.append(" AND ");
      whereClause
          .append("oc")
          .append(".")
          .append("status".toUpperCase())
          .append(" = ?");
      params.add(status);
    } else if (filters.getCycles() != null && filters.getCycles().size() > 0) {
      whereClause.append(" AND ");
      whereClause
          .append("oc")
          .append(".")
          .append("id".toUpperCase())
          .append(" IN ( ");
      whereClause
          .append(
              String.join(
                  ", ", Iterables.transform(filters.getCycles(), Functions.constant("?"))))
          .append(")");
      params.addAll(filters.getCycles());
    }
  }

  /**
   * Matches objectives owned by the selected users or by members of the selected teams, or having
   * an undeleted key result owned by them. Any error is logged and leaves the where clause
   * unchanged.
   */
  private void buildOwnerFilter(
      ObjectiveFilterVo filters,
      Connection connection,
      User loggedInUser,
      boolean isSubFilter,
      StringBuilder whereClause,
      List<Object> params) {

    try {

      List<Object> userParams = new ArrayList<>();
      String userSubQuerySql =
          buildUserSubQuery(
              connection,
              loggedInUser,
              filters.getOwnerCondition(),
              filters.getOwners(),
              false,
              userParams);

      List<Object> otParams = new ArrayList<>();
      String ownerTeamsSql = buildOwnerTeamSubQuery(connection, filters, otParams);

      // Subquery SQL is referenced by placeholder and stored on the filter object; nested filters
      // use separate tokens and aliases so both can coexist in one statement.
      String ownerPlaceHolder = isSubFilter
	      		? "$OWNER_EXISTS_SUBQUERY_FILTER$"
			: "$OWNER_EXISTS_SUBQUERY$";

      String ownerTeamPlaceHolder = isSubFilter
	      		? "$OWNER_TEAM_SUBQUERY_FILTER$"
			: "$OWNER_TEAM_SUBQUERY$";

      String krPlaceHolder = isSubFilter ? "$KR_SUBQUERY_FILTER$" : "$KR_SUBQUERY$";

      String krAlies = isSubFilter ? "kr1" : "kr";

      if (StringUtils.isNotBlank(userSubQuerySql) || StringUtils.isNotBlank(ownerTeamsSql)) {

        // KEY RESULT OWNER IN FILTER
        JdbcQuery krOwnerSubQuery =
            new JdbcQuery(connection, ao, krAlies + "." + "objective_id".toUpperCase(), false);
        krOwnerSubQuery.alias(KeyResultEntity.class, krAlies);

        StringBuilder keyResultOwnerWhere = new StringBuilder();
        List<Object> krOwnerParams = new ArrayList<>();
        keyResultOwnerWhere.append(krAlies).append(".").append("objective_id".toUpperCase());
        keyResultOwnerWhere.append(" = ");
        // The key result row is correlated to the outer objective through the "o" alias, so this
        // subquery is valid only inside the outer objective query.
        keyResultOwnerWhere
            .append("o")
            .append(".")
            .append(krOwnerSubQuery.processId("ID"));
        keyResultOwnerWhere.append(" AND ");
        keyResultOwnerWhere
            .append(krAlies)
            .append(".")
            .append("is_deleted".toUpperCase())
            .append(" = ")
            .append("?");
        krOwnerParams.add(Boolean.FALSE);

        keyResultOwnerWhere.append(" AND ");

        StringBuilder orClause = new StringBuilder();

        // The parameter order must follow the placeholder order in each clause: user values before
        // team values, in both the key result subquery and the objective clause.
        if (StringUtils.isNotBlank(userSubQuerySql) && StringUtils.isNotBlank(ownerTeamsSql)) {
          keyResultOwnerWhere.append("(");
          keyResultOwnerWhere
              .append(krAlies)
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerPlaceHolder)
              .append(")");
          krOwnerParams.addAll(userParams);

          keyResultOwnerWhere.append(" OR ");

          keyResultOwnerWhere
              .append(krAlies)
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerTeamPlaceHolder)
              .append(")");
          krOwnerParams.addAll(otParams);

          keyResultOwnerWhere.append(")");

          orClause
              .append("o")
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerPlaceHolder)
              .append(")");
          params.addAll(userParams);

          orClause.append(" OR ");

          orClause
              .append("o")
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerTeamPlaceHolder)
              .append(")");
          params.addAll(otParams);

        } else if (StringUtils.isNotBlank(userSubQuerySql)) {

          keyResultOwnerWhere
              .append(krAlies)
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerPlaceHolder)
              .append(")");
          krOwnerParams.addAll(userParams);

          orClause
              .append("o")
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerPlaceHolder)
              .append(")");
          params.addAll(userParams);
        } else {

          keyResultOwnerWhere
              .append(krAlies)
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerTeamPlaceHolder)
              .append(")");
          krOwnerParams.addAll(otParams);

          orClause
              .append("o")
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerTeamPlaceHolder)
              .append(")");
          params.addAll(otParams);
        }

        krOwnerSubQuery.where(keyResultOwnerWhere.toString(), krOwnerParams.toArray());
        String krOwnerSql = krOwnerSubQuery.getSql(KeyResultEntity.class);

        orClause.append(" OR ");
        orClause.append(" EXISTS ").append("(").append(krPlaceHolder).append(")");
        // The key result subquery's values are added last because its EXISTS comes last in the OR
        // clause.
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
   * Builds SQL selecting the ids of users who belong to any of the selected owner teams. Returns
   * null when no teams are selected or the SQL cannot be built.
   */
  private String buildOwnerTeamSubQuery(
      Connection connection, ObjectiveFilterVo filters, List<Object> otParams) {
    String ownerTeamsSql = null;

    if (CollectionUtils.isNotEmpty(filters.getOwnerTeams())) {

      try {
        JdbcQuery subQuery =
            new JdbcQuery(connection, ao, "ue." + "id".toUpperCase(), false);
        StringBuilder on = new StringBuilder();
        on.append("ue.")
            .append("id".toUpperCase())
            .append(" = ")
            .append("ute.")
            .append("user_id".toUpperCase());
        subQuery
            .alias(UserEntity.class, "ue")
            .join(UserTeamEntity.class, on.toString())
            .alias(UserTeamEntity.class, "ute");

        StringBuilder otClause = new StringBuilder();
        otClause
            .append("ute.")
            .append("team_id".toUpperCase())
            .append(" IN ( ")
            .append(
                String.join(
                    ", ",
                    Iterables.transform(filters.getOwnerTeams(), Functions.constant("?"))))
            .append(")");
        // otParams is shared with the caller, which binds these values again wherever the owner
        // team placeholder appears.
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
