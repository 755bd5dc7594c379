package com.lantetia.apps.server.persistence.dao.directory;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.history.HistoryRevisionDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.jira.conditions.ConditionsCache;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.SqlUtils;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserFilterVo;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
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

/**
 * Implementation class of User Dao
 */
@Component
@Transactional
public class UserDaoImpl implements UserDao<User> {
    private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);

    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory executorFactory;
    private final HistoryRevisionDao<HistoryRevision> historyRevDao;
    private final SettingDao<Setting> settingDao;
    private final ConditionsCache conditionsCache;

    public static final String REC_TABLE_ALLIES = " = C.";
    private static final String DUMMY_MULTILINE_TEXT_COLUMN = "DUMMY_MULTILINE_TEXT_COLUMN";
    public static final String USER_ALLIES = " = u.";
    public static final String USER_ROLE_ALLIES = " = ur.";
    private static final String PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER = "PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER";
    public static final String EXISTS = " EXISTS (";
    public static final String NOT_EXISTS = " NOT EXISTS (";
    private static final String PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER = "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER";
    private static final String LOGGED_IN_USER = "loggedInUser";
    private static final String SUB_FILTER_PARAM = "SUB_FILTER_PARAM";
    private static final String CONDITION = "CONDITION";
    private static final String OPTION_ID = "OPTION_ID";

    @Inject
    public UserDaoImpl(ActiveObjects ao, AuthenticationContext authContext,
                       @ComponentImport TransactionalExecutorFactory executorFactory,
                       HistoryRevisionDao<HistoryRevision> historyRevDao,
                       SettingDao<Setting> settingDao, ConditionsCache conditionsCache) {
        this.ao = ao;
        this.authContext = authContext;
        this.executorFactory = executorFactory;
        this.historyRevDao = historyRevDao;
        this.settingDao = settingDao;
        this.conditionsCache = conditionsCache;
    }

    private static final String DISPLAY_NAME = "displayName";

    private static final String IS_MAPPED_BY = "isMappedBy";

    private static final String CONN = "conn";

    private static final String USER_SQL = "USER_SQL";
    private static final String USER_COUNT_SQL = "USER_COUNT_SQL";

    @Override
    public Page<User> findAll(Long companyId, UserFilter filter, Pageable pageable,
                              UserConverterConfig userConverterConfig) {

        // Read-only executor that does not require a new transaction.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Page<User> results = executor.execute(connection -> {

            StringBuilder fieldsStr = new StringBuilder();
            fieldsStr.append(StringUtils.join(UserBuilder.FIELDS, ","));

            List<User> userVos = new ArrayList<>();
            int total = 0;
            try {
                Sort sort = pageable.getSort();
                if (sort.isUnsorted()) {
                    // With no requested sort, users are ordered by display name ascending.
                    sort = Sort.by(Sort.Direction.ASC, DISPLAY_NAME);
                }

                // The select list must carry the columns that buildOrderClause sorts on, e.g.
                // MANAGER_NAME, which the ORDER BY names by alias. Both methods must handle the
                // same property names.
                sortbyColumnName(fieldsStr, sort);

                JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);
                usersQuery.from(UserEntity.class)
                        .alias(UserEntity.class, "u");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                UserFilterVo userFilter = getUserFilter(filter);
                // Filter conditions are written first; username, search and exclusion conditions
                // are appended after them.
                buildFilterWhereClause(userFilter, whereClause, params, connection, new UserVo());

                buildWhereClause(filter, usersQuery, whereClause, params);

                StringBuilder orderClause = new StringBuilder();

                String countSql = "";

                // select users from database in random order
                if (filter.getSelectRandomUsers()) {
                    String databaseProductName = connection.getMetaData().getDatabaseProductName();
                    whereClause.append(" " + SqlUtils.getRandomOrderClause(databaseProductName));
                    usersQuery.where(whereClause.toString(), params.toArray());
                    countSql = usersQuery.getSql(UserEntity.class, true);
                } else {
                    usersQuery.where(whereClause.toString(), params.toArray());
                    buildOrderClause(usersQuery, orderClause, sort);
                    // The count SQL is taken after the WHERE but before order, limit and offset
                    // are set, so the total covers every matching row, not just this page.
                    countSql = usersQuery.getSql(UserEntity.class, true);
                    usersQuery.order(orderClause.toString());
                }
                // The long offset is narrowed to int. For example, page 3 of size 20 gives offset
                // 60.
                usersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

                String sql = usersQuery.getSql(UserEntity.class);
                total = fetchUsers(usersQuery, connection, countSql, sql, userVos);

            } catch (Exception e) {
                logger.error("Exception in findAll", e);
            }

            return new PageImpl<>(userVos, pageable, total);
        });

        // Related data is loaded after the JDBC connection's work has finished.
        UserBuilder.setRelatedData(ao, results, userConverterConfig);
        return results;
    }

    private UserFilterVo getUserFilter(UserFilter filter) {
        UserFilterVo userFilter = new UserFilterVo();
        userFilter.setUserIds(filter.getIds());
        userFilter.setRoleIds(filter.getRoleIds());
        userFilter.setStatusIds(filter.getStatusIds());
        userFilter.setDesignationIds(filter.getDesignationIds());
        userFilter.setManagerIds(filter.getManagerIds());
        userFilter.setTeamIds(filter.getTeamIds());
        return userFilter;
    }

    /**
     * Only role, designation and manager need extra select columns; other properties sort on
     * columns of the user table itself.
     */
    private void sortbyColumnName(StringBuilder fieldsStr, Sort sort) {

        for (Sort.Order order : sort) {
            String by = order.getProperty();

            if ("role".equals(by)) {
                fieldsStr.append(", r.LABEL");
            } else if ("designation".equals(by)) {
                fieldsStr.append(", d.NAME");
            } else if ("manager".equals(by)) {
                fieldsStr.append(", mu.DISPLAY_NAME as MANAGER_NAME");
            }
        }
    }

    /**
     * Builds a comma-separated ORDER BY and ends it with u.DISPLAY_NAME ASC as a tie-breaker
     * unless displayName was already sorted on. For example, role DESC gives "r.LABEL DESC,
     * u.DISPLAY_NAME ASC". If no property maps to a column, the clause stays empty and no
     * tie-breaker is added.
     */
    private void buildOrderClause(JdbcQuery usersQuery, StringBuilder orderClause, Sort sort) {
        boolean defaultOrderAdded = false;
        for (Sort.Order order : sort) {
            String by = order.getProperty();
            Sort.Direction dir = order.getDirection();
            if ("role".equals(by)) {
                getUserRole(usersQuery, orderClause, dir);
            } else if ("designation".equals(by)) {
                // LEFT join keeps users with no designation; their d.NAME is NULL.
                usersQuery.join(DesignationEntity.class, "d.ID = u.DESIGNATION_ID", "LEFT").alias(DesignationEntity.class, "d");
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }
                orderClause.append("d.NAME").append(" ").append(dir.name());
            } else if ("manager".equals(by)) {
                // Self-join on the user table for the manager, aliased mu. LEFT keeps users
                // without a manager.
                usersQuery.join(UserEntity.class, "mu.ID = u.MANAGER_ID", "LEFT");
                usersQuery.joinAlias(UserEntity.class, "mu");
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }
                orderClause.append("MANAGER_NAME").append(" ").append(dir.name());
            } else {
                defaultOrderAdded = getByColName(orderClause, defaultOrderAdded, by, dir);
            }
        }

        if (orderClause.toString().length() > 0 && !defaultOrderAdded) {
            orderClause.append(", u.DISPLAY_NAME ASC");
        }
    }

    /**
     * Maps a sort property to a user column. A blank result means an unknown property, which is
     * skipped silently. Returns true once displayName has been ordered on, and otherwise passes
     * the flag through unchanged.
     */
    private boolean getByColName(StringBuilder orderClause, boolean defaultOrderAdded, String by, Sort.Direction dir) {
        String colName = AOUtils.getFieldName(by, UserEntity.class);
        if (StringUtils.isNotBlank(colName)) {
            if (orderClause.length() > 0) {
                orderClause.append(", ");
            }
            orderClause.append("u.").append(colName).append(" ").append(dir.name());
            if (by.contentEquals(DISPLAY_NAME)) {
                defaultOrderAdded = true;
            }
        }
        return defaultOrderAdded;
    }

    /**
     * The user-role join is added only once per query. The LEFT joins keep users without a role,
     * and a user with several roles yields one row per role.
     */
    private void getUserRole(JdbcQuery usersQuery, StringBuilder orderClause, Sort.Direction dir) {
        if (!usersQuery.getJoins().containsKey(UserRoleEntity.class)) {
            usersQuery.join(UserRoleEntity.class, "u." + "id".toUpperCase()
                    + USER_ROLE_ALLIES
                    + "user_id".toUpperCase(), "LEFT").alias(UserRoleEntity.class, "ur");
        }
        usersQuery.join(RoleEntity.class, "r.ID = ur.ROLE_ID", "LEFT").alias(RoleEntity.class, "r");

        if (orderClause.length() > 0) {
            orderClause.append(", ");
        }
        orderClause.append("r.LABEL").append(" ").append(dir.name());
    }

    /**
     * Each condition is joined with AND to whatever the filter clause already added. Values go
     * into params in the same order as their "?" in the text, and that order must be kept.
     */
    private void buildWhereClause(UserFilter filter, JdbcQuery usersQuery, StringBuilder whereClause, List<Object> params) {
        // where username in 
        if (!CollectionUtils.isEmpty(filter.getUsernames())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("u.").append("USERNAME").append(" in (");
            // One "?" per element: three usernames give "?, ?, ?".
            String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getUsernames(), Functions.constant("?")));
            whereClause.append(csvPlaceHolder)
                    .append(")");
            params.addAll(filter.getUsernames());
        }
        // displayName LIKE?
        if (StringUtils.isNotEmpty(filter.getSearchText())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            // Case-insensitive contains match: the column is lowered in SQL and the text in Java,
            // then wrapped in "%".
            whereClause.append(" LOWER(")
                    .append("u.")
                    .append(usersQuery.processId("display_name".toUpperCase())).append(") LIKE ? ");
            params.add("%" + filter.getSearchText().toLowerCase() + "%");
        }
        excludeIds(filter, whereClause, params);
    }

    /**
     * Excluded ids become a NOT IN list with one "?" per id.
     */
    private void excludeIds(UserFilter filter, StringBuilder whereClause, List<Object> params) {
        // id not in
        if (!CollectionUtils.isEmpty(filter.getExcludeIds())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("u.").append("id".toUpperCase()).append(" not in (");
            String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getExcludeIds(), Functions.constant("?")));
            whereClause.append(csvPlaceHolder)
                    .append(")");
            params.addAll(filter.getExcludeIds());
        }
    }

    /**
     * A null condition counts as isAnyOf. isNoneOf also keeps users whose designation is NULL,
     * because NOT IN never matches a NULL column. isEmpty and isNotEmpty ignore the ids. An
     * unknown condition, or any-of or none-of with no ids, adds nothing.
     */
    private void buildDesignationFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params) {
        if (("isAnyOf".equals(filters.getDesignationCondition()) || "is".equals(filters.getDesignationCondition())
                || filters.getDesignationCondition() == null)
                && !CollectionUtils.isEmpty(filters.getDesignationIds())) {
            getDesignationIds(filters, whereClause, params);
        } else if ("isNoneOf".equals(filters.getDesignationCondition()) && !CollectionUtils.isEmpty(filters.getDesignationIds())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("( u.").append("designation_id".toUpperCase()).append(" IS NULL ").append(" OR ");
            whereClause.append("u.").append("DESIGNATION_ID").append(" not in (");
            String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getDesignationIds(), Functions.constant("?")));
            whereClause.append(csvPlaceHolder)
                    .append("))");
            params.addAll(filters.getDesignationIds());
        } else if ("isEmpty".equals(filters.getDesignationCondition())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("u.").append("designation_id".toUpperCase()).append(" IS NULL ");
        } else if ("isNotEmpty".equals(filters.getDesignationCondition())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("u.").append("designation_id".toUpperCase()).append(" IS NOT NULL ");
        }
    }

    private void getDesignationIds(UserFilterVo filters, StringBuilder whereClause, List<Object> params) {
        if (whereClause.length() > 0) {
            whereClause.append(" AND ");
        }
        whereClause.append("u.DESIGNATION_ID").append(" in (");
        String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getDesignationIds(), Functions.constant("?")));
        whereClause.append(csvPlaceHolder)
                .append(")");
        params.addAll(filters.getDesignationIds());
    }

    @Deprecated
    @Override
    public Optional<User> findById(Long companyId, Long id) {
        // Empty when the converter returns null for this entity.
        UserEntity entity = getUserEntity(id);
        return Optional.ofNullable(TransformUtils.toUserFromEntity(entity));
    }

    @Override
    public Optional<User> findById(Long companyId, Long id,
                                   UserConverterConfig userConverterConfig) {
        UserEntity entity = getUserEntity(id);
        return Optional.ofNullable(UserConverter.userEntityToVo(entity, userConverterConfig));
    }

    @Override
    public Optional<User> findActiveById(Long companyId, Long id,
                                         UserConverterConfig userConverterConfig) {
        // Only a user with this id whose status is ACTIVE matches; the first match is used.
        UserEntity[] entities = ao.find(UserEntity.class, Query.select().where("id".toUpperCase() + " = ? AND " + "status".toUpperCase() + " = ?", id, User.ACTIVE));
        User user = null;
        if (entities.length > 0) {
            UserEntity entity = entities[0];
            user = UserConverter.userEntityToVo(entity, userConverterConfig);
        }
        return Optional.ofNullable(user);
    }

    @Deprecated
    @Override
    public Optional<User> findByKey(Long companyId, String key) {

        // If several rows share the key, the first one returned is used.
        UserEntity[] entities =
                ao.find(UserEntity.class, Query.select().where("key".toUpperCase() + " = ?", key));
        User user = null;
        if (entities.length > 0) {
            user = TransformUtils.toUserFromEntity(entities[0]);
        }

        return Optional.ofNullable(user);
    }

    @Override
    public Optional<User> findByKey(Long companyId, String key,
                                    UserConverterConfig userConverterConfig) {

        UserEntity[] entities =
                ao.find(UserEntity.class, Query.select().where("key".toUpperCase() + " = ?", key));
        User user = null;
        if (entities.length > 0) {
            user = UserConverter.userEntityToVo(entities[0], userConverterConfig);
        }

        return Optional.ofNullable(user);
    }

    @Override
    public List<User> searchUsersForPicker(Long companyId, String query, List<Integer> statusIds,
                                           Pageable pageable, List<String> excludedRoles, List<Long> units,
                                           boolean checkUnit, boolean includeManager, boolean includeRole,
                                           List<Long> mustIncludeUsers) {

        // A missing setting means units are off.
        Optional<Setting> opt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = opt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        List<User> result = executor.execute(connection -> {

            String fieldsStr = StringUtils.join(UserBuilder.FIELDS, ",");

            List<User> userVos = new ArrayList<>();
            try {
                JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // Matches the query against the key or the display name, both case-insensitive.
                // The same pattern is bound twice, once per "?".
                whereClause.append("(LOWER(").append(usersQuery.processId("key".toUpperCase())).append(")")
                        .append(" LIKE LOWER(?)")
                        .append(" OR ")
                        .append("LOWER(").append(usersQuery.processId("display_name".toUpperCase())).append(")")
                        .append(" LIKE LOWER(?))");
                params.add("%" + query + "%");
                params.add("%" + query + "%");

                // role not in
                if (CollectionUtils.isNotEmpty(excludedRoles)) {
                    StringBuilder on = new StringBuilder();
                    on.append("u.").append("id".toUpperCase()).append(USER_ROLE_ALLIES).append("user_id".toUpperCase());
                    usersQuery.join(UserRoleEntity.class, on.toString()).alias(UserRoleEntity.class, "ur");
                    on = new StringBuilder();
                    on.append("ur.").append("role_id".toUpperCase()).append(" = ").append("r.").append("id".toUpperCase());
                    usersQuery.join(RoleEntity.class, on.toString()).alias(RoleEntity.class, "r");

                    whereClause.append(" AND ");
                    String rolePlaceHolder = String
                            .join(", ", Iterables.transform(excludedRoles, Functions.constant("?")));
                    whereClause.append("r.").append("name".toUpperCase()).append(" NOT IN (").append(rolePlaceHolder)
                            .append(")");
                    params.addAll(excludedRoles);
                }
                // where status in
                if (CollectionUtils.isNotEmpty(statusIds)) {
                    whereClause.append(" AND ");
                    String statusPlaceHolder = String.join(", ", Iterables.transform(statusIds, Functions.constant("?")));
                    whereClause.append("u.").append("status".toUpperCase()).append(" IN ( ").append(statusPlaceHolder)
                            .append(")");
                    params.addAll(statusIds);
                }

                //id also in must include users list
                if (CollectionUtils.isNotEmpty(mustIncludeUsers)) {
                    whereClause.append(" AND ");
                    String statusPlaceHolder = String.join(", ", Iterables.transform(mustIncludeUsers, Functions.constant("?")));
                    whereClause.append("u.").append("id".toUpperCase()).append(" IN ( ").append(statusPlaceHolder)
                            .append(")");
                    params.addAll(mustIncludeUsers);
                }

                // The unit condition is appended last in the WHERE text, so its parameters follow
                // all others in params; they are bound to whatever placeholders take the marker's
                // place when it is swapped for the subquery after getSql.
                String unitSubQueryPlaceHolder = "$UNIT_SUB_QUERY_PLACEHOLDER$";
                addUnitClause(unitsEnabled, checkUnit, unitSubQueryPlaceHolder, units, whereClause, params);
                usersQuery.where(whereClause.toString(), params.toArray());

                StringBuilder orderClause = new StringBuilder();
                orderClause.append("u.").append("display_name".toUpperCase()).append(" ASC");
                usersQuery.order(orderClause.toString());
                usersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

                String sql = usersQuery.getSql(UserEntity.class);
                // The marker is present only when addUnitClause added the unit condition, so the
                // subquery is built only in that case.
                if (sql.indexOf(unitSubQueryPlaceHolder) != -1) {
                    String subSql = buildUnitSubQuery(connection, units);
                    sql = sql.replace(unitSubQueryPlaceHolder, subSql);
                }

                // Scroll-insensitive, read-only result set.
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {

                    usersQuery.setParameters(stmt);
                    usersQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        usersQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            userVos.add(buildUserObject(rs, includeManager, includeRole));
                        }
                    }
                }

            } catch (Exception e) {
                logger.error("Exception in user picker", e);
            }
            return userVos;
        });

        return result;
    }

    /**
     * Adds the unit condition only when the multiple-units setting is on and the caller asks for
     * it. With no units, a single FALSE parameter is bound instead of the unit ids.
     */
    private void addUnitClause(boolean unitsEnabled, boolean checkUnit, String unitSubQueryPlaceHolder, List<Long> units, StringBuilder whereClause, List<Object> params) {
        if (unitsEnabled && checkUnit) {
            // where id in (subquery)
            whereClause.append(" AND u.").append("id".toUpperCase()).append(" IN ( ").append(unitSubQueryPlaceHolder)
                    .append(")");
            if (CollectionUtils.isNotEmpty(units)) {
                params.addAll(units);
            } else {
                params.add(Boolean.FALSE);
            }
        }
    }

}
