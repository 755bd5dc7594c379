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
import java.util.Objects;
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
public class UserDaoImpl  implements UserDao<User> {
    private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;


    /**
     * Starts from the row whose ID is managerId and collects the rows reached level by level; an
     * empty first lookup returns an empty list.
     */
    private List<Long> getIndirectManagersMysql(Long managerId, Connection connection) throws SQLException {
        List<Long> result = new ArrayList<>();

        JdbcQuery query = new JdbcQuery(connection, ao, "manager_id".toUpperCase(), false);
        query.where(new StringBuilder("id".toUpperCase()).append(" = ?").toString(), new Object[]{managerId});
        String sql = query.getSql(UserEntity.class);
        List<Long> managerUsers = getReporters(query, sql, connection);
        int level = 0;
        // Walk up the manager chain, at most 20 levels
        while (CollectionUtils.isNotEmpty(managerUsers) && level < 20) {
            List<Object> params = new ArrayList<>();
            StringBuilder indirectManagerWhere = new StringBuilder();
            indirectManagerWhere.append("id".toUpperCase()).append(" IN ( ");
            // One "?" per id, e.g. three ids give "ID IN ( ?, ?, ?)", with the ids bound in the
            // same order.
            indirectManagerWhere.append(String.join(", ", Iterables.transform(managerUsers, Functions.constant("?"))));
            indirectManagerWhere.append(")");
            params.addAll(managerUsers);
            // Calling where again on the same query replaces the previous condition, so each pass
            // filters only on the ids from the pass before.
            query.where(indirectManagerWhere.toString(), params.toArray());
            sql = query.getSql(UserEntity.class);
            List<Long> indirectReporters = getReporters(query, sql, connection);
            managerUsers = indirectReporters;
            result.addAll(managerUsers);
            level++;
        }
        return result;
    }
    @Override
    public Optional<User> findByUsename(Long companyId, String username) {
        // Matches on username only; companyId is not used, and when several rows match the first
        // one returned is used.
        UserEntity[] entities = ao.find(UserEntity.class, Query.select().where((new StringBuilder("username".toUpperCase()).append(" = ?")).toString(), new Object[]{
                username
        }));
        UserEntity entity = null;
        if(entities.length > 0) {
            entity = entities[0];
        }
        // Returns empty when no row matches, as long as TransformUtils maps a null entity to null.
        return Optional.ofNullable(TransformUtils.toUserFromEntity(entity));
    }

    @Override
    public String hrmsGetUserField() {
        return "jirausername";
    }

    @Override
    public User findByUserField(Long companyId, User user) {
        // Looks the user up by its key through findByAccountId.
        return findByAccountId(companyId, user.getKey());
    }

    /**
     * With a unit id, true only when the user belongs to a non-deleted, active team of that unit.
     */
    @Override
    public boolean isUserInUnit(Long companyId, Long userId, Long unitId) {
        StringBuilder on = new StringBuilder();
        on.append("t.").append("id".toUpperCase());
        on.append(" = ");
        on.append("ut.").append("team_id".toUpperCase());

        Query q = Query.select()
                .from(TeamEntity.class)
                .alias(TeamEntity.class, "t")
                .join(UserTeamEntity.class, on.toString()).alias(UserTeamEntity.class, "ut");

        StringBuilder qStr = new StringBuilder();
        qStr.append("t.").append("deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("ut.").append("user_id".toUpperCase()).append(" = ?");
        if(unitId != null) {
            qStr.append(" AND ");
            qStr.append("t.").append("unit_id".toUpperCase()).append(" = ?");
            qStr.append(" AND ");
            qStr.append("t.").append("is_active".toUpperCase()).append(" = ?");
            // Four binds in placeholder order: deleted = false, the user id, the unit id and
            // is_active = true; this branch returns here and never adds the unit-null clause
            // below.
            q.where(qStr.toString(), new Object[] { false, userId, unitId, true });
            return ao.count(TeamEntity.class, q) > 0;
        } else {
            int count = ao.count(UserTeamEntity.class, Query.select().where(
                    (new StringBuilder("user_id".toUpperCase()).append(" = ?")).toString(), userId));

            // With no unit given, a user with no team rows at all counts as being in the unit.
            if(count == 0) {
                // user belongs to no team
                return true;
            }
        }

        // Reached only when unitId is null and the user has at least one team row: counts
        // non-deleted teams of the user that either have no unit or are active with a unit.
        qStr.append(" AND (");
        qStr.append("t.").append("unit_id".toUpperCase()).append(" IS NULL");
        qStr.append(" OR (");
        qStr.append("t.").append("is_active".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("t.").append("unit_id".toUpperCase()).append(" IS NOT NULL)");
        qStr.append(")");

        // Three binds for the three placeholders in this branch: deleted = false, the user id, and
        // is_active = false.
        q.where(qStr.toString(), new Object[] { false, userId, false });

        return ao.count(TeamEntity.class, q) > 0;
    }

    @Override
    public Page<User> search(Long companyId, User loggedInUser, UserViewVo view, Pageable pageable, UserConverterConfig userConverterConfig) {
        UserFilterVo filterVo = view.getSubFilters();
        // The executor is created with readOnly = true and requiresNew = false, so the queries run
        // in a read-only transaction.
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Page<User> users = executor.execute(conn -> {
            StringBuilder fields = new StringBuilder();
            fields.append(StringUtils.join((Object[]) UserBuilder.FIELDS, ","));
            List<User> userVos = new ArrayList<>();
            int total = 0;
            try {
                Sort sort = pageable.getSort();
                // Pages without a sort fall back to ascending displayName so paging stays in a
                // fixed order.
                if(sort.isUnsorted()) {
                    sort = Sort.by(Sort.Direction.ASC, "displayName");
                }
                sortbyColumnName(fields, sort);

                JdbcQuery query = new JdbcQuery(conn, ao, fields.toString(), false);
                query.from(UserEntity.class).alias(UserEntity.class, "u");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // Main filters and sub-filters both add to the same where clause and param list,
                // so their conditions are joined with AND and params stay in placeholder order.
                buildFilterWhereClause(view.getFilters(), whereClause, params, conn, loggedInUser);
                buildFilterWhereClause(view.getSubFilters(), whereClause, params, conn, loggedInUser);

                if (view.getSubFilters() != null) {
                    buildWhereClause(view.getSubFilters().getUserFilter(), query, whereClause, params);
                }

                List<String> attributeSubQueries = buildAttributeFiltersWhereClause(conn, filterVo, params, loggedInUser);

                if(filterVo != null) {
                    buildUserLeaveFilter(companyId, whereClause, filterVo, params, conn);
                }

                // Sub-queries from buildAttributeFiltersWhereClause go in after SQL generation, so
                // this marker holds their spot in the where clause; it is added only when there is
                // at least one sub-query.
                String attributeSubQueryPlaceholder = "$ATTRIBUTE_SUB_QUERIES_PLACEHOLDER$";

                if(!attributeSubQueries.isEmpty()) {
                    if(whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(attributeSubQueryPlaceholder);
                }

                StringBuilder orderClause = new StringBuilder();
                buildOrderClause(query, orderClause, sort);

                query.where(whereClause.toString(), params.toArray());

                // The count SQL is taken before order, limit and offset are set, so it counts all
                // matching rows rather than one page.
                String countSql = query.getSql(UserEntity.class, true);

                query.order(orderClause.toString());
                query.limit(pageable.getPageSize()).offset((int)pageable.getOffset());

                String sql = query.getSql(UserEntity.class);

                // Both statements get the same placeholder replacement so the count and the page
                // stay on the same filter.
                sql = replaceAttributeSubQueries(query, conn, sql, attributeSubQueryPlaceholder, attributeSubQueries);
                countSql = replaceAttributeSubQueries(query, conn, countSql, attributeSubQueryPlaceholder, attributeSubQueries);

                // substitute the profile attribute sub-query placeholders
                Map<String, String> replaceDataMap = new HashMap<>();
                replaceDataMap.put("USER_SQL", sql);
                replaceDataMap.put("USER_COUNT_SQL", countSql);
                // Attribute filter placeholders are replaced in both statements through the map;
                // buildReplaceAttributeQuery reads and writes the "USER_SQL" and "USER_COUNT_SQL"
                // keys.
                buildReplaceAttributeQuery(view, replaceDataMap);
                sql = replaceDataMap.get("USER_SQL");
                countSql = replaceDataMap.get("USER_COUNT_SQL");

                // replace the placeholder column with the string value cut to 500 characters
                if(sql.indexOf("DUMMY_MULTILINE_TEXT_COLUMN") != -1) {
                    String castColumn = new StringBuilder("CAST(SUBSTR(ua.")
                            .append(query.processId("string_value".toUpperCase()))
                            .append(", 1, 500) as varchar2(500))")
                            .toString();
                    // Must be built with the same processId quoting as the generated SQL, or the
                    // replace finds nothing.
                    String original = new StringBuilder("ua.").append(query.processId("DUMMY_MULTILINE_TEXT_COLUMN")).toString();
                    sql = sql.replace(original, castColumn);
                    countSql = countSql.replace(original, castColumn);
                }

                total = fetchUsers(query, conn, countSql, sql, userVos);
            } catch (Exception e) {
                logger.error("Exception in search", e);
            }
            return new PageImpl(userVos, pageable, total);
        });
        // Related data is loaded after the executor returns, outside the read-only connection used
        // for the queries.
        UserBuilder.setRelatedData(ao, users, userConverterConfig);
        return users;
    }

    /**
     * Swaps each profile attribute placeholder in both statements for its sub-query text;
     * placeholders with no entry in the map stay as they are.
     */
    private void buildReplaceAttributeQuery(UserViewVo view, Map<String, String> replaceDataMap){
        String sql = replaceDataMap.get("USER_SQL");
        String countSql = replaceDataMap.get("USER_COUNT_SQL");

        if(view.getFilters().getProfileAttributeSubQueries() != null){
            for(Long attributeId : view.getFilters().getProfileAttributeSubQueries().keySet()){
                sql = CommonUtils.replaceIfExists(sql,
                        new StringBuilder().append("$").append(attributeId).append("_")
                                .append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(attributeId).append("$").toString(),
                        view.getFilters().getProfileAttributeSubQueries().get(attributeId)
                );
                countSql = CommonUtils.replaceIfExists(countSql,
                        new StringBuilder().append("$").append(attributeId).append("_")
                                .append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(attributeId).append("$").toString(),
                        view.getFilters().getProfileAttributeSubQueries().get(attributeId)
                );
            }
        }

        if(view.getFilters().getProfileAttributeNotExistSubQueries() != null){
            // For the not-exists sub-queries, the map key is itself the literal text that gets
            // replaced.
            for(String key : view.getFilters().getProfileAttributeNotExistSubQueries().keySet()){
                sql = CommonUtils.replaceIfExists(sql,
                        key,
                        view.getFilters().getProfileAttributeNotExistSubQueries().get(key)
                );
                countSql = CommonUtils.replaceIfExists(countSql,
                        key,
                        view.getFilters().getProfileAttributeNotExistSubQueries().get(key)
                );
            }
        }
        replaceDataMap.put("USER_SQL", sql);
        replaceDataMap.put("USER_COUNT_SQL", countSql);
    }
    /**
     * A null condition is treated like "is" or "isAnyOf"; these, and "isNoneOf", add nothing when
     * the team id list is empty.
     */
    private void buildTeamFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn) throws SQLException {
        if(Objects.equals("isAnyOf",filters.getTeamCondition()) || Objects.equals("is",filters.getTeamCondition())
                || filters.getTeamCondition() == null){
            if(!CollectionUtils.isEmpty(filters.getTeamIds())){
                buildTeamQuery(filters,conn,whereClause,params);
            }
        }
        else if(Objects.equals("isNoneOf",filters.getTeamCondition()) && !CollectionUtils.isEmpty(filters.getTeamIds())){
                JdbcQuery teamSubq = new JdbcQuery(conn, ao, "ut." + "user_id".toUpperCase(), false);
                StringBuilder teamWhere = new StringBuilder("ut." + "user_id".toUpperCase() + " = u.");
                teamWhere.append(teamSubq.processId("ID")).append(
                        " AND ut.TEAM_ID IN ("
                );
                String placeHolder = Joiner.on(", ").join(Iterables.transform(filters.getTeamIds(), Functions.constant("?")));
                teamWhere.append(placeHolder).append(")");

                List<Object> tParams = new ArrayList<>();
                tParams.addAll(filters.getTeamIds());
                // Team ids go into the outer params because the sub-query SQL is placed inline in
                // the outer where clause, and its "?" marks are bound there.
                params.addAll(filters.getTeamIds());

                teamSubq.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut")
                        .where(teamWhere.toString(), new Object[]{tParams});

                String teamSubQuerySql = teamSubq.getSql(UserTeamEntity.class);
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                // Keeps users who have no membership in any of the listed teams.
                whereClause.append("NOT EXISTS (").append(teamSubQuerySql).append(") ");

        }
        else if(Objects.equals("isEmpty",filters.getTeamCondition())){
            JdbcQuery teamSubQuery = new JdbcQuery(conn, ao, "ut." + "user_id".toUpperCase(), false);
            StringBuilder teamWhere = new StringBuilder("ut." + "user_id".toUpperCase()
                    + " = u.");
            teamWhere.append(teamSubQuery.processId("ID"));
            teamSubQuery.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut").where(teamWhere.toString());

            String teamSubQuerySql = teamSubQuery.getSql(UserTeamEntity.class);
            if(whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            // Keeps users with no team membership rows at all.
            whereClause.append("NOT EXISTS (").append(teamSubQuerySql).append(") ");
        }
        else if(Objects.equals("isNotEmpty",filters.getTeamCondition())){
            JdbcQuery teamSubQuery = new JdbcQuery(conn, ao, "ut." + "user_id".toUpperCase(), false);
            StringBuilder teamWhere = new StringBuilder("ut." + "user_id".toUpperCase()
                    + " = u.");
            teamWhere.append(teamSubQuery.processId("ID"))
                    .append(" AND ut.").append("team_id".toUpperCase()).append(" IS NOT NULL ");
            teamSubQuery.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut").where(teamWhere.toString());

            String teamSubQuerySql = teamSubQuery.getSql(UserTeamEntity.class);
            if(whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append(" EXISTS (").append(teamSubQuerySql).append(") ");
        }
    }

    /**
     * Adds an EXISTS clause that keeps users who belong to at least one of the listed teams; the
     * team ids are bound through the outer params in list order.
     */
    private void buildTeamQuery(UserFilterVo filters, Connection conn, StringBuilder whereClause, List<Object> params) throws SQLException {
        JdbcQuery tSubQuery = new JdbcQuery(conn, ao, "ut." + "user_id".toUpperCase(), false);
        StringBuilder tWhere = new StringBuilder("ut." + "user_id".toUpperCase() + " = u.");
        tWhere.append(tSubQuery.processId("ID")).append(
                " AND ut.TEAM_ID IN ("
        );
        String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getTeamIds(), Functions.constant("?")));
        tWhere.append(csvPlaceHolder).append(")");

        List<Object> teamParams = new ArrayList<>();
        teamParams.addAll(filters.getTeamIds());
        params.addAll(filters.getTeamIds());

        tSubQuery.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut")
                .where(tWhere.toString(), new Object[]{teamParams});

        String teamSubQuerySql = tSubQuery.getSql(UserTeamEntity.class);
        if (whereClause.length() > 0) {
            whereClause.append(" AND ");
        }
        whereClause.append(" EXISTS (").append(teamSubQuerySql).append(") ");
    }

    /**
     * A null filter adds nothing; the order of these calls fixes the order of the params, which
     * must match the order of their placeholders.
     */
    private void buildFilterWhereClause(UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn, User loggedInUser) throws SQLException {
        if(filters == null) return;

        buildRoleFilter(whereClause, params, filters, conn);
        buildManagerFilter(whereClause, params, filters);
        buildStatusFilter(whereClause, params, filters);
        buildUserFilter(whereClause, params, filters);
        buildDesignationFilter(filters, whereClause, params);
        buildTeamFilter(filters, whereClause,params,conn);
        buildProfileAttributeFilter(filters, whereClause,params,conn,loggedInUser);
    }

    private void buildProfileAttributeFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn,User loggedInUser){
        if(filters.getAttributesMap() != null && !filters.getAttributesMap().isEmpty()) {
            for (ProfileAttribute profileAttribute : filters.getAttributesMap().values()) {
                // Only attributes whose active flag is TRUE add a condition; a null flag is
                // skipped.
                if (Boolean.TRUE.equals(profileAttribute.getActive())) {
                    buildProfileAttributeQuery(filters, whereClause, params, conn, profileAttribute,loggedInUser);
                }
            }
        }
    }

    private void buildProfileAttributeQuery(UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn, ProfileAttribute profileAttribute,User loggedInUser) {
        if(ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value() == profileAttribute.getType()
                ||ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == profileAttribute.getType()){
            buildSingleMultiLineTextFilter(filters,whereClause,params,conn,profileAttribute,loggedInUser);
        }else if(ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value() == profileAttribute.getType()
                ||ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() == profileAttribute.getType()){
            buildSelectListTypeFilter(filters,whereClause,params,conn,profileAttribute,loggedInUser);
        }else if(ProfileAttribute.ProfileAttributeType.DATE_PICKER.value() == profileAttribute.getType()
                && StringUtils.isNotEmpty(filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition())){
            buildCustomFieldDateFilter(filters,whereClause,params,conn,profileAttribute,loggedInUser);
        }else if(ProfileAttribute.ProfileAttributeType.NUMBER.value() == profileAttribute.getType()
                && StringUtils.isNotEmpty(filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition())){
            buildNumberTypeFilter(filters,whereClause,params,conn,profileAttribute,loggedInUser);
        }else if(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == profileAttribute.getType()
                || ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == profileAttribute.getType()){
            buildUserTypeFilter(filters,whereClause,params,conn,profileAttribute,loggedInUser);
        }
    }

    private void buildUserTypeFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn, ProfileAttribute profileAttribute,User loggedInUser) {
        // Looks up the filter on the attribute itself by its positive id.
        UserProfileAttributeFilterVo filterVo = filters.getProfileAttributeFilters() != null ? filters.getProfileAttributeFilters().get(profileAttribute.getId()) : null;
        Map<String,Object> dataMap = new HashMap<>();
        dataMap.put("loggedInUser",loggedInUser);
        dataMap.put("conn",conn);
        if(filterVo != null){
            dataMap.put("isMappedBy",false);
            // isMappedBy is false here and true for the second pass below, so the same map can be
            // reused for both.
            buildUserTypeFilter(filters, whereClause, params, filterVo, profileAttribute,dataMap);
        }
        // the mapped-by filter is stored under the negated attribute id
        UserProfileAttributeFilterVo mappedByFilterVo = filters.getProfileAttributeFilters() != null ? filters.getProfileAttributeFilters().get(-profileAttribute.getId()) : null;
        if(mappedByFilterVo != null){
            dataMap.put("isMappedBy",true);
            buildUserTypeFilter(filters, whereClause, params, mappedByFilterVo, profileAttribute,dataMap);
        }
    }


}
