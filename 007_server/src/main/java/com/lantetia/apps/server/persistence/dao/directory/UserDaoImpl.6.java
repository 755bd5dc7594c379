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

@Component
@Transactional
public class UserDaoImpl implements UserDao<User> {

  private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);

  private final ActiveObjects ao;

  /**
   * Adds the SQL for one user-type profile attribute filter to whereClause and params. "all" or a
   * null condition adds nothing. "anyOf", "allOf" and "noneOf" apply only when the value list is
   * non-empty. Any exception is logged here and never reaches the caller.
   */
  private void buildUserTypeFilter(
    UserFilterVo filters, StringBuilder whereClause, List<Object> params,
    UserProfileAttributeFilterVo userProfileAttributeFilterVo, ProfileAttribute profileAttribute,
    Map<String, Object> dataMap
  ) {
    // dataMap must hold a Boolean "isMappedBy" and, for the empty and noneOf cases, a "conn"
    // Connection. A missing "isMappedBy" fails when it is unboxed, and that failure lands in the
    // catch below.
    try {
      String condition = userProfileAttributeFilterVo.getCondition();
      if (condition == null || "all".equals(condition)) {
        return;
      }
      if ("anyOf".equals(condition) && CollectionUtils.isNotEmpty(userProfileAttributeFilterVo.getValue())) {
        buildUserAnyOfCondition(
          filters, whereClause, params, userProfileAttributeFilterVo, profileAttribute, dataMap
        );
      } else if ("allOf".equals(condition) && CollectionUtils.isNotEmpty(userProfileAttributeFilterVo.getValue())) {
        buildUserAllOfConditions(
          filters, whereClause, params, userProfileAttributeFilterVo, profileAttribute, dataMap
        );
      } else if ("noneOf".equals(condition) && CollectionUtils.isNotEmpty(userProfileAttributeFilterVo.getValue())) {
        buildUserNoneOfConditions(
          filters, whereClause, params, userProfileAttributeFilterVo, profileAttribute, dataMap
        );
      } else if ("empty".equals(condition)) {
        buildUserEmptyCondition(filters, whereClause, params, profileAttribute, dataMap);
      } else if ("nonEmpty".equals(condition)) {
        buildUserNonEmptyCondition(filters, whereClause, params, profileAttribute, dataMap);
      }
    } catch (Exception e) {
      logger.error("Exception in buildUserTypeFilter", e);
    }
  }

  /**
   * Matches users who have at least one row for this attribute. The subquery is joined to the
   * outer user through the column chosen by isMappedBy.
   */
  private void buildUserNonEmptyCondition(
    UserFilterVo filters, StringBuilder whereClause, List<Object> params, ProfileAttribute profileAttribute,
    Map<String, Object> dataMap
  ) throws SQLException {

    boolean isMappedBy = (boolean) dataMap.get("isMappedBy");

    StringBuilder subWhereClause = new StringBuilder();
    List<Object> subParams = new ArrayList<>();

    JdbcQuery query = buildCommonAttributeQuery(
      profileAttribute, subWhereClause, subParams, filters.getIndirectReporters(),
      (isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()),
      dataMap
    );
    subWhereClause.append(" AND ");
    subWhereClause
      .append("ua" + ".")
      .append(
        isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()
      )
      .append(" = ");
    subWhereClause.append("u" + ".").append(query.processId("id".toUpperCase()));

    query.where(subWhereClause.toString(), subParams.toArray());
    String attrQuery = query.getSql(UserProfileAttributeEntity.class);
    // Parameters must be appended in the same order as their "?" markers appear once the
    // placeholders are substituted into the final SQL.
    params.addAll(subParams);

    // Negating the id keeps the mapped-by and direct forms of the same attribute under different
    // placeholder keys. For example, attribute 7 mapped-by gives "$-7_..._-7$", while the direct
    // form gives "$7_..._7$".
    Long attrId = isMappedBy ? -profileAttribute.getId() : profileAttribute.getId();

    // The subquery is registered under a placeholder key that is substituted into the final SQL
    String queryKey =
      "$" + attrId + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + attrId + "$";
    filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);

    if (whereClause.length() > 0) {
      whereClause.append(" AND ");
    }
    whereClause.append(" EXISTS (").append(queryKey).append(") ");
  }

  /**
   * Matches users who have no row for this attribute at all, through NOT EXISTS over the
   * not-assigned subquery.
   */
  private void buildUserEmptyCondition(
    UserFilterVo filters, StringBuilder whereClause, List<Object> params, ProfileAttribute profileAttribute,
    Map<String, Object> dataMap
  ) throws SQLException {

    Connection conn = (Connection) dataMap.get("conn");
    boolean isMappedBy = (boolean) dataMap.get("isMappedBy");

    List<Object> userQParams = new ArrayList<>();
    StringBuilder userQueryWhere = new StringBuilder();
    String attrQuery = buildNotAssignedAttributeUserQuery(
      conn, profileAttribute, userQParams, userQueryWhere, isMappedBy
    );

    params.addAll(userQParams);

    Long attrId = isMappedBy ? -profileAttribute.getId() : profileAttribute.getId();

    String queryKey =
      "$" + attrId + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + attrId + "$";
    filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);

    if (whereClause.length() > 0) {
      whereClause.append(" AND ");
    }
    whereClause.append("NOT EXISTS (").append(queryKey).append(") ");
  }

  /**
   * A user passes when they have rows for the attribute and none of those rows' values is in
   * usrIds, or when they have no row for the attribute at all. Three placeholders are registered.
   * The plain key holds the outer IN subquery, "#2" holds the nested NOT IN value list, and "#1"
   * holds the not-assigned subquery. The distinct markers keep all three apart for the same
   * attrId.
   */
  private void buildUserNoneOfConditions(
    UserFilterVo filters, StringBuilder whereClause, List<Object> params,
    UserProfileAttributeFilterVo userProfileAttributeFilterVo, ProfileAttribute profileAttribute,
    Map<String, Object> dataMap
  ) throws SQLException {

    Connection conn = (Connection) dataMap.get("conn");
    boolean isMappedBy = (boolean) dataMap.get("isMappedBy");

    List<Long> usrIds = userProfileAttributeFilterVo.getValue();
    StringBuilder attrSubWhereClause = new StringBuilder();
    List<Object> subParams = new ArrayList<>();

    JdbcQuery query = buildCommonAttributeQuery(
      profileAttribute, attrSubWhereClause, subParams, filters.getIndirectReporters(),
      (isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()),
      dataMap
    );
    // The first join ties the attribute row to the outer user. The second starts the NOT IN test,
    // whose right-hand side is the "#2" placeholder.
    attrSubWhereClause.append(" AND ");
    attrSubWhereClause
      .append("ua" + ".")
      .append((isMappedBy ? "long_value".
        toUpperCase() : "user_id".toUpperCase()))
      .append(" = ");
    attrSubWhereClause.append("u" + ".").append(query.processId("id".toUpperCase()));
    attrSubWhereClause.append(" AND ");
    attrSubWhereClause
      .append("ua" + ".")
      .append((isMappedBy ? "long_value".
        toUpperCase() : "user_id".toUpperCase()));

    // Appends its own parameters to subParams after the common ones. This matches the order of the
    // "?" markers, because the NOT IN placeholder comes last in this where text.
    String userExistQ = userFieldExistsQuery(profileAttribute, subParams, usrIds, dataMap);
    Long attrId = isMappedBy ? -profileAttribute.getId() : profileAttribute.getId();
    String userExistQKey =
      "$" + attrId + "#2" + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + "2#" + attrId + "$";
    attrSubWhereClause.append(" NOT IN ( ").append(userExistQKey).append(")");

    query.where(attrSubWhereClause.toString(), subParams.toArray());
    String attrQuery = query.getSql(UserProfileAttributeEntity.class);
    params.addAll(subParams);

    String queryKey =
      "$" + attrId + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + attrId + "$";
    filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
    filters.addProfileAttributeNotExistSubQueries(userExistQKey, userExistQ);

    List<Object> userQParams = new ArrayList<>();
    StringBuilder userQueryWhere = new StringBuilder();
    String usrQuerySql = buildNotAssignedAttributeUserQuery(
      conn, profileAttribute, userQParams, userQueryWhere, isMappedBy
    );
    // The not-assigned parameters go after subParams because the NOT EXISTS branch follows the IN
    // branch in the clause built below.
    params.addAll(userQParams);

    String usrQueryKey =
      "$" + attrId + "#1" + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + "1#" + attrId + "$";
    filters.addProfileAttributeNotExistSubQueries(usrQueryKey, usrQuerySql);
    if (whereClause.length() > 0) {
      whereClause.append(" AND ");
    }
    // The OR is wrapped in parentheses so that it does not bind with other conditions already
    // joined by AND in whereClause.
    whereClause.append("(");
    whereClause
      .append("u" + ".")
      .append(query.processId("id".toUpperCase()));
    whereClause.append(" IN ( ").append(queryKey).append(") ");
    whereClause
      .append(" OR ")
      .append("(")
      .append("NOT EXISTS (").append(usrQueryKey);
    whereClause.append("))");
    whereClause.append(")");
  }

  /**
   * Builds a subquery that selects the column chosen by isMappedBy for active rows of this
   * attribute and type whose opposite column is in ids. The columns are deliberately swapped: the
   * selected column is the one the outer query compares against, and the filtered column holds the
   * chosen values. The parameter order is the attribute id, true, the type, then the ids in list
   * order.
   */
  private String userFieldExistsQuery(
    ProfileAttribute attribute, List<Object> subParams, List<Long> ids, Map<String, Object> dataMap
  )
    throws SQLException {

    Connection conn = (Connection) dataMap.get("conn");
    boolean isMappedBy = (boolean) dataMap.get("isMappedBy");

    List<Object> qParams = new ArrayList<>();
    StringBuilder whereClause = new StringBuilder();

    JdbcQuery query =
      new JdbcQuery(
        conn, ao, new StringBuilder("uat").
        append(".").
        append((isMappedBy ? "long_value".
          toUpperCase() : "user_id".toUpperCase())).toString(), false
      );

    query.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "uat");

    StringBuilder on = new StringBuilder();
    on.append("uat" + ".").append("profile_attribute_id".toUpperCase());
    on.append(" = ").append("at" + ".").append("id".toUpperCase());

    query.join(ProfileAttributeEntity.class, on.toString());
    query.alias(ProfileAttributeEntity.class, "at");

    whereClause.append("at" +
      ".").append("id".toUpperCase()).append(" = ").append("? ");
    qParams.add(attribute.getId());
    whereClause.append(" AND ");
    whereClause.append("at" + ".").
      append("active".toUpperCase()).append(" = ? ");
    qParams.add(true);
    whereClause.append(" AND ");
    whereClause.append("at" + ".").
      append("type".toUpperCase()).
      append(" = ? ");
    qParams.add(attribute.getType());
    whereClause.append(" AND ");

    whereClause.append("uat" + ".").
      append((isMappedBy ? "user_id".toUpperCase() : "long_value".
        toUpperCase())).
      append(" IN ( ");

    // Writes one "?" per id. For example, three ids give "?, ?, ?", and those three values are
    // added to qParams just below. An empty ids list would produce "IN ( )", so callers only pass
    // non-empty lists.
    whereClause
      .append(
        String.join(
          ", ", Iterables.transform(
          ids, Functions.constant("?")
        )
        )
      )
      .append(")");

    qParams.addAll(ids);

    query.where(whereClause.toString(), qParams.toArray());
    subParams.addAll(qParams);
    return query.getSql(UserProfileAttributeEntity.class);
  }

  /**
   * Requires the user to hold every listed value. Each value gets its own EXISTS, and those are
   * joined with AND. For example, ids [3, 5] give "EXISTS (...) AND EXISTS (...)".
   */
  private void buildUserAllOfConditions(
    UserFilterVo filters, StringBuilder whereClause, List<Object> params,
    UserProfileAttributeFilterVo userProfileAttributeFilterVo, ProfileAttribute profileAttribute,
    Map<String, Object> dataMap
  ) throws SQLException {

    boolean isMappedBy = (boolean) dataMap.get("isMappedBy");

    List<Long> userIds = userProfileAttributeFilterVo.getValue();

    StringBuilder subWhereClause = new StringBuilder();
    List<Object> subParams = new ArrayList<>();

    JdbcQuery query = buildCommonAttributeQuery(
      profileAttribute,
      subWhereClause, subParams, filters.getIndirectReporters(),
      (isMappedBy ? "long_value".
        toUpperCase() : "user_id".
        toUpperCase()), dataMap
    );
    subWhereClause.append(" AND ");
    subWhereClause
      .append("ua" + ".")
      .append(
        isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()
      ).
      append(" = ").
      append("u" + ".").append(query.processId("id".toUpperCase()));
    // The trailing "?" is filled with each userId inside the loop. The same where text is reused
    // on every pass.
    subWhereClause.append(" AND ");
    subWhereClause
      .append("ua" + ".")
      .append(
        isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase()
      )
      .append(" = ? ");
    StringBuilder str = new StringBuilder();
    int i = 1;
    for (Long userId : userIds) {
      // A fresh parameter list is built each pass, holding the common parameters and then this id.
      // The full set is therefore added to params once per EXISTS, in the same order the EXISTS
      // clauses are written.
      List<Object> qParams = new ArrayList<>();
      qParams.addAll(subParams);
      qParams.add(userId);

      query.where(subWhereClause.toString(), qParams.toArray());
      params.addAll(qParams);
      str.append(" EXISTS (").append(query.getSql(UserProfileAttributeEntity.class)).append(")");
      // The counter stops an AND from being added after the last EXISTS.
      if (i < userIds.size()) {
        str.append(" AND ");
        i++;
      }
    }
    Long attrId = isMappedBy ? -profileAttribute.getId() : profileAttribute.getId();

    String queryKey =
      "$" + attrId + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + attrId + "$";

    filters.addProfileAttributeNotExistSubQueries(queryKey, str.toString());

    if (whereClause.length() > 0) {
      whereClause.append(" AND ");
    }
    // The placeholder stands for the whole AND-joined chain, so it is appended without its own
    // parentheses or EXISTS wrapper.
    whereClause.
      append(queryKey);
  }

  /**
   * Matches users who hold at least one of the listed values, with a single IN subquery over the
   * value column.
   */
  private void buildUserAnyOfCondition(
    UserFilterVo filters, StringBuilder whereClause, List<Object> params,
    UserProfileAttributeFilterVo userProfileAttributeFilterVo, ProfileAttribute profileAttribute,
    Map<String, Object> dataMap
  ) throws SQLException {

    boolean isMappedBy = (boolean) dataMap.get("isMappedBy");

    List<Long> userIds = userProfileAttributeFilterVo.getValue();

    StringBuilder subWhereClause = new StringBuilder();
    List<Object> subParams = new ArrayList<>();
    JdbcQuery query = buildCommonAttributeQuery(
      profileAttribute, subWhereClause, subParams, filters.getIndirectReporters(),
      (isMappedBy ? "long_value".
        toUpperCase() : "user_id".
        toUpperCase()),
      dataMap
    );
    subWhereClause.append(" AND ");
    subWhereClause
      .append("ua" + ".")
      .append(
        (isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase())
      )
      .append(" IN ( ");
    subWhereClause
      .append(
        String.join(
          ", ", Iterables.transform(
          userIds, Functions.constant("?")
        )
        )
      )
      .append(")");

    subParams.addAll(userIds);

    query.where(subWhereClause.toString(), subParams.toArray());
    String attrQuery = query.getSql(UserProfileAttributeEntity.class);
    params.addAll(subParams);

    Long attrId = isMappedBy ? -profileAttribute.getId() : profileAttribute.getId();
    String queryKey =
      "$" + attrId + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + attrId + "$";

    filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);

    if (whereClause.length() > 0) {
      whereClause.append(" AND ");
    }
    whereClause
      .append("u" + ".")
      .append(query.processId("id".toUpperCase()));
    whereClause.append(" IN ( ").append(queryKey).append(") ");
  }

  /**
   * Adds a date-range filter on the attribute's datetime value. Nothing is added when
   * buildDateClause returns an empty clause. Any exception is logged and not rethrown.
   */
  private void buildCustomFieldDateFilter(
    UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn,
    ProfileAttribute profileAttribute, User loggedInUser
  ) {
    try {
      List<Object> dateParams = new ArrayList<>();
      // The filter entry for this attribute must exist, otherwise the lookups throw and the catch
      // below logs the failure.
      DateConditionVo data = new DateConditionVo(
        filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition(),
        "datetime_value".toUpperCase(),
        filters.getProfileAttributeFilters().get(profileAttribute.getId()).getDateFrom(),
        filters.getProfileAttributeFilters().get(profileAttribute.getId()).getDateTo()
      );
      StringBuilder dateClause = CommonServerUtil.buildDateClause(
        loggedInUser, data, dateParams, "ua"
      );
      if (dateClause.length() > 0) {

        StringBuilder dateSubQueryWhere = new StringBuilder();
        List<Object> dateSubParams = new ArrayList<>();
        JdbcQuery query = buildCommonAttributeQuery(
          conn, profileAttribute, dateSubQueryWhere, dateSubParams, loggedInUser, filters.getIndirectReporters()
        );
        dateSubQueryWhere.append(" AND ").append(dateClause);
        dateSubParams.addAll(dateParams);
        query.where(dateSubQueryWhere.toString(), dateSubParams.toArray());

        String attrQuery = query.getSql(UserProfileAttributeEntity.class);
        // The subquery is registered by plain attribute id under the EXISTS placeholder. This is a
        // separate map and key format from the NOT_EXISTS placeholders used by the user-type
        // filters.
        filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
        params.addAll(dateSubParams);
        if (whereClause.length() > 0) {
          whereClause.append(" AND ");
        }
        whereClause.append("u" + ".").append(query.processId("id".toUpperCase()));
        whereClause
          .append(" IN ( ")
          .append("$" + profileAttribute.getId() + "_" + "PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + profileAttribute.
            getId() + "$")
          .append(") ");
      }
    } catch (Exception e) {
      logger.error("Exception in buildCustomFieldDateFilter", e);
    }
  }

  /**
   * Adds a select-list attribute filter. It returns without changes when no filter is set for the
   * attribute, when the condition is blank or "all", or when a list condition has no options.
   */
  private void buildSelectListTypeFilter(
    UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn,
    ProfileAttribute profileAttribute, User loggedInUser
  ) {

    UserProfileAttributeFilterVo userProfileAttributeFilterVo = filters.getProfileAttributeFilters() != null ?
      filters.getProfileAttributeFilters().get(profileAttribute.getId()) : null;
    if (userProfileAttributeFilterVo == null) {
      return;
    }
    List<Long> optionIds = Optional.
      ofNullable(userProfileAttributeFilterVo).map(
        UserProfileAttributeFilterVo::getValue
      ).orElse(Collections.emptyList());

    String condition = filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition();

    if (StringUtils.isBlank(condition) || "all".equals(condition)) {
      return;
    }

    if (("noneOf".equals(condition)
      || "anyOf".equals(condition)
      || "allOf".equals(condition)) && CollectionUtils.isEmpty(optionIds)
    ) {
      return;
    }

    StringBuilder subFiterQueryWhere = new StringBuilder();
    List<Object> subFilterParams = new ArrayList<>();

    // The shared state is passed on in a map. The option ids, sub-parameter list, condition and
    // connection are read back by key in buildSelectSingleMultipleListType.
    Map<String, Object> dataMap = new HashMap<String, Object>();
    dataMap.put("OPTION_ID", optionIds);
    dataMap.put("SUB_FILTER_PARAM", subFilterParams);
    dataMap.put("CONDITION", condition);
    dataMap.put("conn", conn);

    buildSelectSingleMultipleListType(
      filters, whereClause, params, profileAttribute, loggedInUser, subFiterQueryWhere, dataMap
    );
  }

  /**
   * Builds the common attribute query once and hands it to the branch for the condition. An
   * unknown condition builds the query but adds nothing to whereClause. Exceptions are logged and
   * not rethrown.
   */
  private void buildSelectSingleMultipleListType(
    UserFilterVo filters, StringBuilder whereClause, List<Object> params, ProfileAttribute profileAttribute,
    User loggedInUser, StringBuilder subFiterQueryWhere, Map<String, Object> dataMap
  ) {
    try {
      List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
      Connection conn = (Connection) dataMap.get("conn");
      List<Long> optionIds = (List<Long>) dataMap.get("OPTION_ID");
      String condition = (String) dataMap.get("CONDITION");

      JdbcQuery query = buildCommonAttributeQuery(
        conn, profileAttribute, subFiterQueryWhere, subFilterParams, loggedInUser, filters.getIndirectReporters()
      );

      if ("anyOf".equals(condition)) {
        if (CollectionUtils.isNotEmpty(optionIds)) {
          buildSelectAnyOfCondition(
            filters, whereClause, params, profileAttribute, subFiterQueryWhere, query, dataMap
          );
        }
      } else if ("allOf".equals(condition)) {
        if (CollectionUtils.isNotEmpty(optionIds)) {
          buildSelectAllOfConditions(
            filters, whereClause, params, profileAttribute, subFiterQueryWhere, query, dataMap
          );
        }
      } else if ("noneOf".equals(condition)) {
        if (CollectionUtils.isNotEmpty(optionIds)) {
          buildSelectNoneOfCondition(
            filters, whereClause, params, profileAttribute, subFiterQueryWhere, query, dataMap
          );
        }
      } else if ("empty".equals(condition)) {
        buildSelectEmptyCondition(filters, whereClause, params, profileAttribute, subFiterQueryWhere, dataMap, query);
      } else if ("nonEmpty".equals(condition)) {
        nonEmptyClause(
          filters, whereClause, params, profileAttribute, subFiterQueryWhere, subFilterParams, query
        );
      }
    } catch (Exception e) {
      logger.error("Exception in buildSelectListTypeFilter", e);
    }
  }

}
