package com.lantetia.apps.server.persistence.dao.directory;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.UserFilterVo;
import com.lantetia.apps.vo.UserViewVo;
import com.lantetia.apps.vo.directory.UserProfileAttributeFilterVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class UserDaoImpl implements UserDao<User> {

    private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);

    private final ActiveObjects ao;

    private final TransactionalExecutorFactory executorFactory;

    private List<Long> getIndirectManagersMysql(Long managerId, Connection connection) throws SQLException {
        List<Long> result = new ArrayList<>();
        JdbcQuery query = new JdbcQuery(connection, ao, "manager_id".toUpperCase(), false);
        query.where(
                new StringBuilder("id".toUpperCase()).append(" = ?").toString(),
                managerId);

        String sql = query.getSql(UserEntity.class);
        List<Long> managerUsers = getReporters(query, sql, connection);
        int level = 0;
        // follows the manager chain upward, at most 20 levels
        while (CollectionUtils.isNotEmpty(managerUsers) && level < 20) {
            List<Object> params = new ArrayList<>();
            StringBuilder indirectManagerWhere = new StringBuilder();
            indirectManagerWhere.append("id".toUpperCase()).append(" IN ( ");
            indirectManagerWhere.append(String.join(", ", Iterables.transform(managerUsers, Functions.constant("?"))));
            indirectManagerWhere.append(")");
            params.addAll(managerUsers);

            query.where(indirectManagerWhere.toString(), params.toArray());
            sql = query.getSql(UserEntity.class);
            List<Long> indirectReporters = getReporters(query, sql, connection);
            result.addAll(indirectReporters);
            managerUsers = indirectReporters;
            level++;
        }
        return result;
    }

    @Override
    public Optional<User> findByUsename(Long companyId, String username) {
        UserEntity[] entities = ao
                .find(UserEntity.class, Query.select().where("username".toUpperCase() + " = ?", username));

        UserEntity entity = null;
        if (entities.length > 0) {
            entity = entities[0];
        }
        return Optional.ofNullable(TransformUtils.toUserFromEntity(entity));
    }

    @Override
    public String hrmsGetUserField() {
        return "jirausername";
    }

    @Override
    public User findByUserField(Long companyId, User user) {
        return findByAccountId(companyId, user.getKey());
    }

    @Override
    public boolean isUserInUnit(Long companyId, Long userId, Long unitId) {
        StringBuilder on = new StringBuilder();
        on.append("t.").append("id".toUpperCase());
        on.append(" = ");
        on.append("ut.").append("team_id".toUpperCase());

        Query q = Query.select().from(TeamEntity.class).alias(TeamEntity.class, "t")
                .join(UserTeamEntity.class, on.toString()).alias(UserTeamEntity.class, "ut");
        StringBuilder qStr = new StringBuilder();
        qStr.append("t.").append("deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("ut.").append("user_id".toUpperCase()).append(" = ?");

        if (unitId != null) {
            qStr.append(" AND ");
            qStr.append("t.").append("unit_id".toUpperCase()).append(" = ?");
            qStr.append(" AND ");
            qStr.append("t.").append("is_active".toUpperCase()).append(" = ?");
            q.where(qStr.toString(), false, userId, unitId, true);
            return ao.count(TeamEntity.class, q) > 0;
        } else {
            int count = ao.count(UserTeamEntity.class, Query.select()
                    .where(new StringBuilder("user_id".toUpperCase()).append(" = ?").toString(), userId));
            if (count == 0) {
                return true;
            }
            qStr.append(" AND (");
            qStr.append("t.").append("unit_id".toUpperCase()).append(" IS NULL");
            qStr.append(" OR (").append("t.").append("is_active".toUpperCase())
                    .append(" = ?");
            qStr.append(" AND ").append("t.").append("unit_id".toUpperCase())
                    .append(" IS NOT NULL))");
            q.where(qStr.toString(), false, userId, false);
            return ao.count(TeamEntity.class, q) > 0;
        }
    }

    @Override
    public Page<User> search(Long companyId, User loggedInUser, UserViewVo view, Pageable pageable,
            UserConverterConfig userConverterConfig) {
        final UserFilterVo filterVo = view.getSubFilters();
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Page<User> users = (Page<User>) executor.execute(conn -> {
            StringBuilder fields = new StringBuilder();
            fields.append(StringUtils.join(UserBuilder.FIELDS, ","));
            List<User> userVos = new ArrayList<>();
            int total = 0;
            try {
                Sort sort = pageable.getSort();
                if (sort.isUnsorted()) {
                    sort = Sort.by(Sort.Direction.ASC, "displayName");
                }
                sortbyColumnName(fields, sort);

                JdbcQuery query = new JdbcQuery(conn, ao, fields.toString(), false);
                query.from(UserEntity.class).alias(UserEntity.class, "u");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                buildFilterWhereClause(view.getFilters(), whereClause, params, conn, loggedInUser);
                buildFilterWhereClause(view.getSubFilters(), whereClause, params, conn, loggedInUser);
                if (view.getSubFilters() != null) {
                    buildWhereClause(view.getSubFilters().getUserFilter(), query, whereClause, params);
                }
                List<String> attributeSubQueries = buildAttributeFiltersWhereClause(conn, filterVo, params,
                        loggedInUser);

                if (filterVo != null) {
                    buildUserLeaveFilter(companyId, whereClause, filterVo, params, conn);
                }
                String attributeSubQueryPlaceholder = "$ATTRIBUTE_SUB_QUERIES_PLACEHOLDER$";
                if (!attributeSubQueries.isEmpty()) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(attributeSubQueryPlaceholder);
                }

                StringBuilder orderClause = new StringBuilder();
                buildOrderClause(query, orderClause, sort);

                query.where(whereClause.toString(), params.toArray());
                String countSql = query.getSql(UserEntity.class, true);

                query.order(orderClause.toString());
                query.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                String sql = query.getSql(UserEntity.class);

                sql = replaceAttributeSubQueries(query, conn, sql, attributeSubQueryPlaceholder,
                        attributeSubQueries);
                countSql = replaceAttributeSubQueries(query, conn, countSql, attributeSubQueryPlaceholder,
                        attributeSubQueries);

                Map<String, String> replaceDataMap = new HashMap<>();
                replaceDataMap.put("USER_SQL", sql);
                replaceDataMap.put("USER_COUNT_SQL", countSql);
                buildReplaceAttributeQuery(view, replaceDataMap);

                sql = replaceDataMap.get("USER_SQL");
                countSql = replaceDataMap.get("USER_COUNT_SQL");

                if (sql.indexOf("DUMMY_MULTILINE_TEXT_COLUMN") != -1) {
                    String castColumn = new StringBuilder("CAST(SUBSTR(ua.")
                            .append(query.processId("string_value".toUpperCase()))
                            .append(", 1, 500) as varchar2(500))").toString();
                    String original = new StringBuilder("ua.")
                            .append(query.processId("DUMMY_MULTILINE_TEXT_COLUMN"))
                            .toString();

                    sql = sql.replace(original, castColumn);
                    countSql = countSql.replace(original, castColumn);
                }
                total = fetchUsers(query, conn, countSql, sql, userVos);
            } catch (Exception e) {
                logger.error("Exception in search", e);
            }
            return new PageImpl<>(userVos, pageable, total);
        });
        UserBuilder.setRelatedData(ao, users, userConverterConfig);
        return users;
    }

    private void buildReplaceAttributeQuery(UserViewVo view, Map<String, String> replaceDataMap) {

        String sql = replaceDataMap.get("USER_SQL");
        String countSql = replaceDataMap.get("USER_COUNT_SQL");
        if (view.getFilters().getProfileAttributeSubQueries() != null) {
            for (Long attributeId : view.getFilters().getProfileAttributeSubQueries().keySet()) {

                sql = CommonUtils.replaceIfExists(sql, new StringBuilder("$").append(attributeId).append("_")
                        .append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(attributeId).append("$")
                        .toString(), view.getFilters().getProfileAttributeSubQueries().get(attributeId));

                countSql = CommonUtils.replaceIfExists(countSql, new StringBuilder("$").append(attributeId).append("_")
                        .append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(attributeId).append("$")
                        .toString(), view.getFilters().getProfileAttributeSubQueries().get(attributeId));
            }
        }

        if (view.getFilters().getProfileAttributeNotExistSubQueries() != null) {
            for (String key : view.getFilters().getProfileAttributeNotExistSubQueries().keySet()) {

                sql = CommonUtils.replaceIfExists(sql, key,
                        view.getFilters().getProfileAttributeNotExistSubQueries().get(key));

                countSql = CommonUtils.replaceIfExists(countSql, key,
                        view.getFilters().getProfileAttributeNotExistSubQueries().get(key));
            }
        }
        replaceDataMap.put("USER_SQL", sql);
        replaceDataMap.put("USER_COUNT_SQL", countSql);
    }

    private void buildTeamFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn)
            throws SQLException {
        if ((!"isAnyOf".equals(filters.getTeamCondition()) && !"is".equals(filters.getTeamCondition())
                && filters.getTeamCondition() != null)
                || CollectionUtils.isEmpty(filters.getTeamIds())) {
            if (("isNoneOf").equals(filters.getTeamCondition()) && !CollectionUtils.isEmpty(filters.getTeamIds())) {
                JdbcQuery teamSubq = new JdbcQuery(conn, ao, "ut." + "user_id".toUpperCase(), false);
                StringBuilder teamWhere = new StringBuilder("ut." + "user_id".toUpperCase() + " = u.");
                teamWhere.append(teamSubq.processId("ID")).append(" AND ut.TEAM_ID IN (");
                String placeHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getTeamIds(), Functions.constant("?")));
                teamWhere.append(placeHolder).append(")");
                List<Object> tParams = new ArrayList<>();
                tParams.addAll(filters.getTeamIds());
                params.addAll(filters.getTeamIds());

                teamSubq.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut")
                        .where(teamWhere.toString(), tParams);

                String teamSubQuerySql = teamSubq.getSql(UserTeamEntity.class);
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append("NOT EXISTS (").append(teamSubQuerySql).append(") ");
            } else if (("isEmpty").equals(filters.getTeamCondition())) {
                JdbcQuery teamSubQuery = new JdbcQuery(conn, ao, "ut." + "user_id".toUpperCase(), false);
                StringBuilder teamWhere = new StringBuilder("ut." + "user_id".toUpperCase() + " = u.");
                teamWhere.append(teamSubQuery.processId("ID"));
                teamSubQuery.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut")
                        .where(teamWhere.toString());
                String teamSubQuerySql = teamSubQuery.getSql(UserTeamEntity.class);

                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append("NOT EXISTS (").append(teamSubQuerySql).append(") ");

            } else if (("isNotEmpty").equals(filters.getTeamCondition())) {
                JdbcQuery teamSubQuery = new JdbcQuery(conn, ao, "ut." + "user_id".toUpperCase(), false);
                StringBuilder teamWhere = new StringBuilder("ut." + "user_id".toUpperCase() + " = u.");
                teamWhere.append(teamSubQuery.processId("ID")).append(" AND ut.")
                        .append("team_id".toUpperCase())
                        .append(" IS NOT NULL ");
                teamSubQuery.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut")
                        .where(teamWhere.toString());
                String teamSubQuerySql = teamSubQuery.getSql(UserTeamEntity.class);

                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(" EXISTS (").append(teamSubQuerySql).append(") ");

            }
        } else {
            buildTeamQuery(filters, conn, whereClause, params);
        }
    }

    private void buildTeamQuery(UserFilterVo filters, Connection conn, StringBuilder whereClause, List<Object> params)
            throws SQLException {
        JdbcQuery tSubQuery = new JdbcQuery(conn, ao, "ut." + "user_id".toUpperCase(), false);
        StringBuilder tWhere = new StringBuilder("ut." + "user_id".toUpperCase() + " = u.");
        tWhere.append(tSubQuery.processId("ID")).append(" AND ut.TEAM_ID IN (");
        String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getTeamIds(), Functions.constant("?")));
        tWhere.append(csvPlaceHolder).append(")");

        List<Object> teamParams = new ArrayList<>();
        teamParams.addAll(filters.getTeamIds());
        params.addAll(filters.getTeamIds());

        tSubQuery.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut")
                .where(tWhere.toString(), teamParams);
        String teamSubQuerySql = tSubQuery.getSql(UserTeamEntity.class);
        if (whereClause.length() > 0) {
            whereClause.append(" AND ");
        }
        whereClause.append(" EXISTS (").append(teamSubQuerySql).append(") ");
    }

    private void buildFilterWhereClause(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
            Connection conn, User loggedInUser) throws SQLException {

        if (filters == null) {
            return;
        }
        buildRoleFilter(whereClause, params, filters, conn);
        buildManagerFilter(whereClause, params, filters);
        buildStatusFilter(whereClause, params, filters);
        buildUserFilter(whereClause, params, filters);
        buildDesignationFilter(filters, whereClause, params);
        buildTeamFilter(filters, whereClause, params, conn);
        buildProfileAttributeFilter(filters, whereClause, params, conn, loggedInUser);
    }

    private void buildProfileAttributeFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
            Connection conn, User loggedInUser) {

        if (filters.getAttributesMap() == null || filters.getAttributesMap().isEmpty()) {
            return;
        }
        for (ProfileAttribute profileAttribute : filters.getAttributesMap().values()) {

            if (!Boolean.TRUE.equals(profileAttribute.getActive())) {
                continue;
            }
            buildProfileAttributeQuery(filters, whereClause, params, conn, profileAttribute, loggedInUser);
        }
    }

    private void buildProfileAttributeQuery(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
            Connection conn, ProfileAttribute profileAttribute, User loggedInUser) {
        if (ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value() == profileAttribute.getType().intValue()
                || ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == profileAttribute.getType().intValue()) {
            buildSingleMultiLineTextFilter(filters, whereClause, params, conn, profileAttribute, loggedInUser);
        } else if (ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value() == profileAttribute.getType().intValue()
                || ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() == profileAttribute.getType().intValue()) {
            buildSelectListTypeFilter(filters, whereClause, params, conn, profileAttribute, loggedInUser);
        } else if (ProfileAttribute.ProfileAttributeType.DATE_PICKER.value() == profileAttribute.getType().intValue()
                && StringUtils.isNotEmpty(
                filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition())) {
            buildCustomFieldDateFilter(filters, whereClause, params, conn, profileAttribute, loggedInUser);
        } else if (ProfileAttribute.ProfileAttributeType.NUMBER.value() == profileAttribute.getType().intValue()
                && StringUtils.isNotEmpty(
                filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition())) {
            buildNumberTypeFilter(filters, whereClause, params, conn, profileAttribute, loggedInUser);
        } else if (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == profileAttribute.getType().intValue()
                || ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == profileAttribute.getType().intValue()) {
            buildUserTypeFilter(filters, whereClause, params, conn, profileAttribute, loggedInUser);
        }
    }

    private void buildUserTypeFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
            Connection conn, ProfileAttribute profileAttribute, User loggedInUser) {
        UserProfileAttributeFilterVo filterVo = (null != filters.getProfileAttributeFilters()
                ? filters.getProfileAttributeFilters().get(profileAttribute.getId()) : null);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("loggedInUser", loggedInUser);
        dataMap.put("conn", conn);
        if (null != filterVo) {
            dataMap.put("isMappedBy", false);
            buildUserTypeFilter(filters, whereClause, params, filterVo, profileAttribute, dataMap);
        }
        // For mapped by custom field filter
        UserProfileAttributeFilterVo filterMappedByVo = (null != filters.getProfileAttributeFilters()
                ? filters.getProfileAttributeFilters().get(Long.valueOf(-profileAttribute.getId().longValue())) : null);
        if (null != filterMappedByVo) {
            dataMap.put("isMappedBy", true);
            buildUserTypeFilter(filters, whereClause, params, filterMappedByVo, profileAttribute, dataMap);
        }
    }

}
