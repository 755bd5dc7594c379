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

@Component
@Transactional
public class UserDaoImpl  implements UserDao<User> {

    private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);
    
            private final ActiveObjects ao;
        private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory executorFactory;
    private final HistoryRevisionDao<HistoryRevision> historyRevDao;
    private final SettingDao<Setting> settingDao;
    private final ConditionsCache conditionsCache;
    public static final String REC_TABLE_ALLIES = " = C.";

    private static final String DUMMY_MULTILINE_TEXT_COLUMN = "DUMMY_MULTILINE_TEXT_COLUMN";
    private static final String DISPLAY_NAME = "displayName";
    public static final String USER_ALLIES = " = u.";
    public static final String USER_ROLE_ALLIES = " = ur.";

    private static final String PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER = "PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER";
    public static final String EXISTS = " EXISTS (";

    public static final String NOT_EXISTS = " NOT EXISTS (";

    private static final String PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER = "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER";
    private static final String LOGGED_IN_USER = "loggedInUser";
    private static final String IS_MAPPED_BY = "isMappedBy";
    private static final String CONN = "conn";
    private static final String USER_SQL = "USER_SQL";
    private static final String USER_COUNT_SQL = "USER_COUNT_SQL";
    private static final String SUB_FILTER_PARAM = "SUB_FILTER_PARAM";
    private static final String CONDITION = "CONDITION";
    private static final String OPTION_ID = "OPTION_ID";

    @Inject
    public UserDaoImpl(ActiveObjects ao, AuthenticationContext authContext,
            @ComponentImport TransactionalExecutorFactory executorFactory,
            HistoryRevisionDao<HistoryRevision> historyRevDao, SettingDao<Setting> settingDao,
            ConditionsCache conditionsCache) {
        this.ao = ao;
        this.authContext = authContext;
        this.executorFactory = executorFactory;
        this.historyRevDao = historyRevDao;
        this.settingDao = settingDao;
        this.conditionsCache = conditionsCache;
    }

    public Page<User> findAll(Long companyId, UserFilter filter, Pageable pageable,
            UserConverterConfig userConverterConfig) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Page<User> results = executor.execute(connection -> {
            StringBuilder fieldsStr = new StringBuilder();
            fieldsStr.append(StringUtils.join(UserBuilder.FIELDS, ","));
            List<User> userVos = new ArrayList<>();
            int total = 0;
            try {
                Sort sort = pageable.getSort();
                // With no sort requested the page is ordered by display name ascending, which
                // keeps paging stable between calls.
                if (sort.isUnsorted()) {
                    sort = Sort.by(Sort.Direction.ASC, DISPLAY_NAME);
                }
                // Sort-only columns such as r.LABEL, d.NAME and MANAGER_NAME must be in the select
                // list before the query is built, because buildOrderClause orders by them and
                // joins their tables.
                sortbyColumnName(fieldsStr, sort);
                JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);
                usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                UserFilterVo userFilter = getUserFilter(filter);
                // The filter clause is built first and buildWhereClause appends with " AND ", so
                // params must stay in the same order as the "?" markers across both calls.
                buildFilterWhereClause(userFilter, whereClause, params, connection, new UserVo());
                buildWhereClause(filter, usersQuery, whereClause, params);

                StringBuilder orderClause = new StringBuilder();
                String countSql = "";
                if (filter.getSelectRandomUsers()) {
                    String databaseProductName = connection.getMetaData().getDatabaseProductName();
                    // The random-order clause is appended to the WHERE text itself, so it reaches
                    // the count SQL as well as the page SQL.
                    whereClause.append(" " + SqlUtils.getRandomOrderClause(databaseProductName));
                    usersQuery.where(whereClause.toString(), params.toArray());
                    // The count SQL is taken before limit and offset are set, so the total covers
                    // every matching row rather than just one page.
                    countSql = usersQuery.getSql(UserEntity.class, true);
                } else {
                    usersQuery.where(whereClause.toString(), params.toArray());
                    buildOrderClause(usersQuery, orderClause, sort);
                    // Taken after the WHERE clause but before order() so the count query carries
                    // no ORDER BY.
                    countSql = usersQuery.getSql(UserEntity.class, true);
                    usersQuery.order(orderClause.toString());
                }

                usersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                String sql = usersQuery.getSql(UserEntity.class);
                total = fetchUsers(usersQuery, connection, countSql, sql, userVos);
            } catch (Exception e) {
                logger.error("Exception in findAll", e);
            }
            return new PageImpl<User>(userVos, pageable, total);
        });
        // Related data is loaded after the transaction callback returns, outside the read-only
        // executor.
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
     * Must visit the same properties as buildOrderClause; a property added to one and not the
     * other leaves an ORDER BY column that is not selected or a selected column whose table is not
     * joined.
     */
    private void sortbyColumnName(StringBuilder fieldsStr, Sort sort) {
        for (Sort.Order order : sort) {
            String by = order.getProperty();
            if ("role".equals(by)) {
                fieldsStr.append(", r.LABEL");
                continue;
            }
            if ("designation".equals(by)) {
                fieldsStr.append(", d.NAME");
                continue;
            }
            if ("manager".equals(by)) {
                fieldsStr.append(", mu.DISPLAY_NAME as MANAGER_NAME");
            }
        }
    }

    /**
     * Each known property adds a LEFT join, so users without a role, designation or manager are
     * kept and sort as NULL.
     */
    private void buildOrderClause(JdbcQuery usersQuery, StringBuilder orderClause, Sort sort) {
        boolean defaultOrderAdded = false;
        for (Sort.Order order : sort) {
            String by = order.getProperty();
            Sort.Direction dir = order.getDirection();
            if ("role".equals(by)) {
                getUserRole(usersQuery, orderClause, dir);
                continue;
            }
            if ("designation".equals(by)) {

                usersQuery.join(DesignationEntity.class, "d.ID = u.DESIGNATION_ID", "LEFT")
                        .alias(DesignationEntity.class, "d");
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }
                orderClause.append("d.NAME ").append(dir.name());
                continue;
            }
            if ("manager".equals(by)) {
                usersQuery.join(UserEntity.class, "mu.ID = u.MANAGER_ID", "LEFT");
                usersQuery.joinAlias(UserEntity.class, "mu");
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }
                orderClause.append("MANAGER_NAME ").append(dir.name());
                continue;
            }
            defaultOrderAdded = getByColName(orderClause, defaultOrderAdded, by, dir);
        }
        // Display name is appended as a tie-breaker whenever an ORDER BY exists and it was not
        // already requested; for example sorting by designation DESC gives "d.NAME DESC,
        // u.DISPLAY_NAME ASC".
        if (orderClause.toString().length() > 0 && !defaultOrderAdded) {
            orderClause.append(", u.DISPLAY_NAME ASC");
        }
    }

    /**
     * Properties that do not map to a UserEntity column are skipped without error, and only
     * "displayName" marks the default order as present.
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

    private void getUserRole(JdbcQuery usersQuery, StringBuilder orderClause, Sort.Direction dir) {
        // The user-role join is added only once, since the filter clause may already have joined
        // UserRoleEntity.
        if (!usersQuery.getJoins().containsKey(UserRoleEntity.class)) {
            usersQuery
                    .join(UserRoleEntity.class,
                            "u." + "id".toUpperCase() + USER_ROLE_ALLIES + "user_id".toUpperCase(),
                            "LEFT")
                    .alias(UserRoleEntity.class, "ur");
        }
        usersQuery.join(RoleEntity.class, "r.ID = ur.ROLE_ID", "LEFT").alias(RoleEntity.class, "r");
        if (orderClause.length() > 0) {
            orderClause.append(", ");
        }
        orderClause.append("r.LABEL ").append(dir.name());
    }

    private void buildWhereClause(UserFilter filter, JdbcQuery usersQuery, StringBuilder whereClause,
            List<Object> params) {
        if (!CollectionUtils.isEmpty(filter.getUsernames())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("u.USERNAME in (");
            // One "?" per username; an empty list is skipped so no "IN ()" is produced.
            String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getUsernames(), Functions.constant("?")));
            whereClause.append(csvPlaceHolder).append(")");
            params.addAll(filter.getUsernames());
        }

        if (StringUtils.isNotEmpty(filter.getSearchText())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append(" LOWER(").append("u.").append(usersQuery.processId("display_name".toUpperCase()))
                    .append(") LIKE ? ");
            // The search text is lowered here and the column is lowered in SQL, making the match
            // case-insensitive; LIKE wildcards typed by the user are passed through.
            params.add("%" + filter.getSearchText().toLowerCase() + "%");
        }

        excludeIds(filter, whereClause, params);
    }

    private void excludeIds(UserFilter filter, StringBuilder whereClause,
            List<Object> params) {
        if (!CollectionUtils.isEmpty(filter.getExcludeIds())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("u.ID not in (");
            String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getExcludeIds(), Functions.constant("?")));
            whereClause.append(csvPlaceHolder).append(")");
            params.addAll(filter.getExcludeIds());
        }
    }

    private void buildDesignationFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params) {
        // Falls into the else branch, an IN list, only when ids are present and the condition is
        // "isAnyOf", "is" or null; every other condition or an empty id list goes to the special
        // cases below.
        if (!"isAnyOf".equals(filters.getDesignationCondition())
                && !"is".equals(filters.getDesignationCondition()) && filters.getDesignationCondition() != null
                || CollectionUtils.isEmpty(filters.getDesignationIds())) {
            // "isNoneOf" also keeps users with no designation, because NOT IN alone drops rows
            // where the column is NULL.
            if ("isNoneOf".equals(filters.getDesignationCondition())
                    && !CollectionUtils.isEmpty(filters.getDesignationIds())) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append("( u.").append("designation_id".toUpperCase()).append(" IS NULL ").append(" OR ");
                whereClause.append("u.DESIGNATION_ID not in (");
                String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getDesignationIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append("))");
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
        } else {
            getDesignationIds(filters, whereClause, params);
        }
    }

    /**
     * Expects a non-empty id list; callers reach it only after checking that.
     */
    private void getDesignationIds(UserFilterVo filters, StringBuilder whereClause,
            List<Object> params) {
        if (whereClause.length() > 0) {
            whereClause.append(" AND ");
        }
        whereClause.append("u.DESIGNATION_ID in (");
        String csvPlaceHolder = Joiner.on(", ")
                .join(Iterables.transform(filters.getDesignationIds(), Functions.constant("?")));
        whereClause.append(csvPlaceHolder).append(")");
        params.addAll(filters.getDesignationIds());
    }
    
    /**
     * Older variant that converts through TransformUtils rather than UserConverter.
     */
    @Deprecated
    public Optional<User> findById(Long companyId, Long id) {
        UserEntity entity =   getUserEntity(id);
        return Optional.ofNullable(TransformUtils.toUserFromEntity(entity));
    }

    @Override
    public Optional<User> findById(Long companyId, Long id, UserConverterConfig userConverterConfig) {
        final UserEntity entity = getUserEntity(id);
        return Optional.ofNullable(UserConverter.userEntityToVo(entity, userConverterConfig));
    }

    public Optional<User> findActiveById(Long companyId, Long id, UserConverterConfig userConverterConfig){
        UserEntity[] entities = ao.find(UserEntity.class, 
                Query.select().where("id".toUpperCase() +" = ? AND " + "status".toUpperCase() + " = ?" , id, User.ACTIVE));

        User user = null;
        if(entities.length > 0){
            UserEntity entity = entities[0];
            user = UserConverter.userEntityToVo(entity, userConverterConfig);
        }
        return Optional.ofNullable(user);
    }

    @Deprecated
    public Optional<User> findByKey(Long companyId, String key) {
        UserEntity[] entities = ao.find(UserEntity.class, Query.select().where("key".toUpperCase() + " = ?", key));
        User user = null;
        // When several rows share the key, only the first one returned is used.
        if (entities.length > 0) {
            user = TransformUtils.toUserFromEntity(entities[0]);
        }
        return Optional.ofNullable(user);
    }

    public Optional<User> findByKey(Long companyId, String key, UserConverterConfig userConverterConfig){
        UserEntity[] entities = ao.find(UserEntity.class, Query.select().where("key".toUpperCase() + " = ?", key));
        User user = null;
        if (entities.length > 0) {
            user = UserConverter.userEntityToVo(entities[0], userConverterConfig);
        }
        return Optional.ofNullable(user);
    }

    public List<User> searchUsersForPicker(Long companyId, String query, List<Integer> statusIds,
            Pageable pageable, List<String> excludedRoles, List<Long> units, boolean checkUnit, boolean includeManager,
            boolean includeRole, List<Long> mustIncludeUsers) {

        Optional<Setting> opt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        // A missing setting or one that does not parse as "true" turns the unit check off.
        boolean unitsEnabled = opt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join(UserBuilder.FIELDS, ",");
            List<User> userVos = new ArrayList<>();
            try {
                JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // Both the key and the display name are matched with the same pattern, so the
                // value is bound twice.
                whereClause.append("(LOWER(").append(usersQuery.processId("key".toUpperCase()))
                        .append(") LIKE LOWER(?)").append(" OR LOWER(")
                        .append(usersQuery.processId("display_name".toUpperCase())).append(") LIKE LOWER(?))");
                params.add("%" + query + "%");
                params.add("%" + query + "%");

                if (CollectionUtils.isNotEmpty(excludedRoles)) {
                    StringBuilder on = new StringBuilder();
                    on.append("u.").append("id".toUpperCase());
                    on.append(" = ");
                    on.append("ur.").append("user_id".toUpperCase());
                    // These are inner joins, so users with no role do not appear when
                    // excludedRoles is given, and a user with several roles can appear once per
                    // role row.
                    usersQuery.join(UserRoleEntity.class, on.toString()).alias(UserRoleEntity.class, "ur");

                    on = new StringBuilder();
                    on.append("ur.").append("role_id".toUpperCase());
                    on.append(" = ");
                    on.append("r.").append("id".toUpperCase());
                    usersQuery.join(RoleEntity.class, on.toString()).alias(RoleEntity.class, "r");
                    whereClause.append(" AND ");
                    String rolePlaceHolder = String.join(", ",
                            Iterables.transform(excludedRoles, Functions.constant("?")));
                    whereClause.append("r.").append("name".toUpperCase()).append(" NOT IN (");
                    whereClause.append(rolePlaceHolder).append(")");
                    params.addAll(excludedRoles);
                }
                
                if (CollectionUtils.isNotEmpty(statusIds)) {
                    whereClause.append(" AND ");
                    String statusPlaceHolder = String.join(", ",
                            Iterables.transform(statusIds, Functions.constant("?")));
                    whereClause.append("u.").append("status".toUpperCase()).append(" IN ( ");
                    whereClause.append(statusPlaceHolder).append(")");
                    params.addAll(statusIds);
                }
                
                // When mustIncludeUsers is given the result is limited to those ids, on top of the
                // text and status conditions.
                if (CollectionUtils.isNotEmpty(mustIncludeUsers)) {
                    whereClause.append(" AND ");
                    String statusPlaceHolder = String.join(", ",
                            Iterables.transform(mustIncludeUsers, Functions.constant("?")));
                    whereClause.append("u.").append("id".toUpperCase()).append(" IN ( ");
                    whereClause.append(statusPlaceHolder).append(")");
                    params.addAll(mustIncludeUsers);
                }
                
                String unitSubQueryPlaceHolder = "$UNIT_SUB_QUERY_PLACEHOLDER$";
                addUnitClause(unitsEnabled, checkUnit, unitSubQueryPlaceHolder, units, whereClause, params);
                
                usersQuery.where(whereClause.toString(), params.toArray());

                StringBuilder orderClause = new StringBuilder();
                orderClause.append("u.").append("display_name".toUpperCase()).append(" ASC");
                usersQuery.order(orderClause.toString());
                usersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

                String sql = usersQuery.getSql(UserEntity.class);
                // Swap the unit placeholder for the real unit sub-query once the SQL has been generated
                if (sql.indexOf(unitSubQueryPlaceHolder) != -1) {
                    String subSql = buildUnitSubQuery(connection, units);
                    sql = sql.replace(unitSubQueryPlaceHolder, subSql);
                }

                // Uses a scroll-insensitive, read-only result set because the query's result-set
                // settings are applied after execution.
                try (PreparedStatement stmt  = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    usersQuery.setParameters(stmt);
                    usersQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery();) {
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
    }

    /**
     * Adds "u.ID IN (placeholder)" only when the multiple-units setting is on and the caller asked
     * for a unit check; otherwise neither clause nor parameters change.
     */
    private void addUnitClause(boolean unitsEnabled, boolean checkUnit, String unitSubQueryPlaceHolder,
            List<Long> units, StringBuilder whereClause, List<Object> params) {
        if (unitsEnabled && checkUnit) {
            whereClause.append(" AND u.").append("id".toUpperCase()).append(" IN ( ")
                    .append(unitSubQueryPlaceHolder).append(")");
            // The parameters added here must line up with the "?" markers that buildUnitSubQuery
            // writes in place of the placeholder; with no units a single false value is bound
            // instead of a list.
            if (CollectionUtils.isNotEmpty(units)) {
                params.addAll(units);
            } else {
                params.add(false);
            }
        }

    }

}
