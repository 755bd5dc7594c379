/*
 * Reads and writes user records through ActiveObjects, and for filtered lists, pickers and
 * manager-chain questions it builds SQL by hand and runs it on a JDBC connection obtained from a
 * SAL transactional executor. The filtered searches share one pattern. Builder methods append
 * condition text and its values to one shared where-clause buffer and one shared parameter list.
 * Profile-attribute sub-queries are first written as $…$ placeholder keys and stored on the filter
 * object, and the keys are swapped for sub-query text only after JdbcQuery has rendered the SQL,
 * so every sub-query value must sit in the parameter list in the same order as its "?" in the
 * final statement. Sorted reads add joined columns to the select list and matching joins and ORDER
 * BY terms, and paged reads run a count statement first. Writes set audit info, keep the user-role
 * and user-team link rows in step, clear the conditions cache when a role changes and store a
 * history row built from the user's history JSON.
 */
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
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.google.gson.JsonObject;
import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;
import com.lantetia.apps.server.converter.RoleConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.server.util.CommonServerUtil;
import com.lantetia.apps.service.directory.UserLeaveDataService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.DateConditionVo;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserViewVo;
import com.lantetia.apps.vo.directory.UserProfileAttributeFilterVo;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@Component
@Transactional
public class UserDaoImpl  implements UserDao<User> {

    /**
     * The SQL-building paths log their exceptions here and then return empty or partly filled
     * results, so callers see fewer rows rather than an exception.
     */
    private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);
    
	/** The active objects */
	private final ActiveObjects ao;
        /**
         * Supplies the acting user that AOUtils writes into the audit fields on create and on
         * modify.
         */
        private final AuthenticationContext authContext;
    /**
     * Source of the executors whose callbacks hand out the java.sql.Connection that every
     * JdbcQuery-based read in this class uses.
     */
    private final TransactionalExecutorFactory executorFactory;
    /**
     * Creates the revision row that each user history entry points to through HISTORY_REVISION_ID.
     */
    private final HistoryRevisionDao<HistoryRevision> historyRevDao;
    /**
     * Read on each picker search to learn whether support for multiple units is switched on.
     */
    private final SettingDao<Setting> settingDao;
    /**
     * Invalidated by user key whenever a user's role link rows are replaced, in updateUserRole and
     * setRole, and nowhere else in this class.
     */
    private final ConditionsCache conditionsCache;
    public static final String REC_TABLE_ALLIES = " = C.";

    private static final String DUMMY_MULTILINE_TEXT_COLUMN = "DUMMY_MULTILINE_TEXT_COLUMN";
    /**
     * Sort property used as the fallback sort and as the marker that the display-name tiebreaker
     * is already in the ORDER BY.
     */
    private static final String DISPLAY_NAME = "displayName";
    public static final String USER_ALLIES = " = u.";
    /**
     * Text that sits between the user id column and the user-role alias in the role-sort join, so
     * the ON text reads "u.ID = ur.USER_ID".
     */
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

    /**
     * Returns one page of users for a UserFilter as raw SQL inside an executor callback. The id
     * lists go through the same builders as saved views, and the username, search-text and
     * exclusion filters are added after them. Related data is filled in afterwards by
     * UserBuilder.setRelatedData according to userConverterConfig.
     */
    public Page<User> findAll(Long companyId, UserFilter filter, Pageable pageable,
            UserConverterConfig userConverterConfig) {
        // SAL's createExecutor(readOnly, requiresNew): a read-only executor that does not force a
        // new transaction. The Connection handed to the lambda is the one all queries below run
        // on.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Page<User> results = executor.execute(connection -> {
            StringBuilder fieldsStr = new StringBuilder();
            // The select list starts as UserBuilder.FIELDS joined with commas. sortbyColumnName
            // may then append joined sort columns after it.
            fieldsStr.append(StringUtils.join(UserBuilder.FIELDS, ","));
            List<User> userVos = new ArrayList<>();
            int total = 0;
            try {
                Sort sort = pageable.getSort();
                // An unsorted request falls back to display name ascending, so the non-random
                // branch always has at least one ORDER BY term to page by.
                if (sort.isUnsorted()) {
                    sort = Sort.by(Sort.Direction.ASC, DISPLAY_NAME);
                }
                // Must use the same Sort that buildOrderClause receives. The ORDER BY terms there
                // refer to r.LABEL, d.NAME and the alias MANAGER_NAME, which exist only because
                // this call added them to the select list.
                sortbyColumnName(fieldsStr, sort);
                // The JdbcQuery collects the select list, joins, where text and parameter values
                // and renders them into SQL for this connection's database. The same object is
                // later asked for both the count SQL and the page SQL.
                JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);
                usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");

                // Both where builders append to this one buffer and to params, so each value is
                // added at the moment its "?" is written. That keeps the two in the same order.
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // The UserFilter's id lists are copied into a UserFilterVo so that the view-filter
                // builders used by search() can handle them too.
                UserFilterVo userFilter = getUserFilter(filter);
                // The user argument receives a new, empty UserVo. Only the profile-attribute
                // builders read that argument, and getUserFilter copies no attribute filters.
                buildFilterWhereClause(userFilter, whereClause, params, connection, new UserVo());
                buildWhereClause(filter, usersQuery, whereClause, params);

                StringBuilder orderClause = new StringBuilder();
                String countSql = "";
                // With random selection, the database-specific random ordering text from SqlUtils
                // is appended to the where text itself, so it ends up in both the count SQL and
                // the page SQL. buildOrderClause is not called in this branch, so no sort joins
                // are added.
                if (filter.getSelectRandomUsers()) {
                    // The product name reported by JDBC metadata picks the random-order syntax for
                    // the current database.
                    String databaseProductName = connection.getMetaData().getDatabaseProductName();
                    whereClause.append(" " + SqlUtils.getRandomOrderClause(databaseProductName));
                    usersQuery.where(whereClause.toString(), params.toArray());
                    countSql = usersQuery.getSql(UserEntity.class, true);
                } else {
                    usersQuery.where(whereClause.toString(), params.toArray());
                    buildOrderClause(usersQuery, orderClause, sort);
                    // The count form of the SQL is rendered before order() is set. It therefore
                    // shares the where text and parameters of the page query but carries no ORDER
                    // BY.
                    countSql = usersQuery.getSql(UserEntity.class, true);
                    usersQuery.order(orderClause.toString());
                }

                // Spring's offset is page number times page size; for example, zero-based page 3
                // of size 25 gives LIMIT 25 OFFSET 75. The cast to int takes the long offset as it
                // is.
                usersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                String sql = usersQuery.getSql(UserEntity.class);
                // fetchUsers runs the count, runs the page query only when the count is above
                // zero, adds rows to userVos and returns the count.
                total = fetchUsers(usersQuery, connection, countSql, sql, userVos);
            } catch (Exception e) {
                // Failures are logged and not rethrown. The page is then built from whatever users
                // were collected, with total left at 0 if fetchUsers did not return.
                logger.error("Exception in findAll", e);
            }
            return new PageImpl<User>(userVos, pageable, total);
        });
        // Runs after the executor callback has returned, so loading related data goes through
        // ActiveObjects outside the raw JDBC work.
        UserBuilder.setRelatedData(ao, results, userConverterConfig);
        return results;
    }

    /**
     * Copies the six id lists only; no condition fields are set here. If UserFilterVo leaves its
     * conditions null, the role, status, designation, manager and team builders treat each
     * non-empty list as an inclusive IN filter.
     */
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
     * Adds the extra select columns that the matching ORDER BY terms rely on: the role label, the
     * designation name, and the manager's display name under the alias MANAGER_NAME. Other sort
     * properties need no extra column here.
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
     * Turns each Sort.Order into joins plus an ORDER BY term. Role joins the user-role and role
     * tables, designation joins the designation table, and manager self-joins the user table as
     * mu. Any other property is mapped to a column of u. For example, role DESC alone yields
     * "r.LABEL DESC, u.DISPLAY_NAME ASC", with the display-name tiebreaker appended at the end.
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

                // LEFT join, so users without a designation stay in the result and sort with a
                // null name.
                usersQuery.join(DesignationEntity.class, "d.ID = u.DESIGNATION_ID", "LEFT")
                        .alias(DesignationEntity.class, "d");
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }
                orderClause.append("d.NAME ").append(dir.name());
                continue;
            }
            if ("manager".equals(by)) {
                // LEFT self-join of the user table under the alias mu, giving each row its
                // manager's row. Users with no manager keep a null MANAGER_NAME and are not
                // dropped.
                usersQuery.join(UserEntity.class, "mu.ID = u.MANAGER_ID", "LEFT");
                usersQuery.joinAlias(UserEntity.class, "mu");
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }
                // Orders by the select-list alias created in sortbyColumnName, not by the mu
                // column, so that alias must be present in the fields.
                orderClause.append("MANAGER_NAME ").append(dir.name());
                continue;
            }
            // Any property other than role, designation or manager goes through the column-name
            // lookup. Its return value carries whether displayName has already been ordered on.
            defaultOrderAdded = getByColName(orderClause, defaultOrderAdded, by, dir);
        }
        // The tiebreaker is added only when at least one term was written and none of them was
        // displayName. Rows with equal sort keys then come back in display-name order from page to
        // page.
        if (orderClause.toString().length() > 0 && !defaultOrderAdded) {
            orderClause.append(", u.DISPLAY_NAME ASC");
        }
    }

    /**
     * Maps a Sort property to a column of UserEntity through AOUtils.getFieldName. A blank result,
     * meaning no matching field, adds nothing. Returns true once displayName has been written and
     * otherwise passes the incoming flag back, so an earlier true is never reset.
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
     * Joins the user-role table only if the query does not already hold a join for it, so an
     * existing ur join is reused instead of being added twice. It then LEFT joins the role table
     * as r, keeping users that have no role in the page.
     */
    private void getUserRole(JdbcQuery usersQuery, StringBuilder orderClause, Sort.Direction dir) {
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

    /**
     * Adds the plain UserFilter conditions: a username list, a case-insensitive display-name
     * search and an exclusion list, each ANDed after any text already present. For example,
     * usernames [a, b] with search text "Ann" add "u.USERNAME in (?, ?) AND LOWER(u.<display
     * name>) LIKE ?" with parameters a, b, %ann%.
     */
    private void buildWhereClause(UserFilter filter, JdbcQuery usersQuery, StringBuilder whereClause,
            List<Object> params) {
        if (!CollectionUtils.isEmpty(filter.getUsernames())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("u.USERNAME in (");
            // One "?" per username, joined with ", "; three names give "?, ?, ?". The names are
            // then added to params in the same iteration order, so each value lines up with its
            // marker.
            String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getUsernames(), Functions.constant("?")));
            whereClause.append(csvPlaceHolder).append(")");
            params.addAll(filter.getUsernames());
        }

        if (StringUtils.isNotEmpty(filter.getSearchText())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            // processId renders the column name in the form the current database expects. The
            // search text is lower-cased in Java and the column in SQL, so the match ignores case.
            whereClause.append(" LOWER(").append("u.").append(usersQuery.processId("display_name".toUpperCase()))
                    .append(") LIKE ? ");
            params.add("%" + filter.getSearchText().toLowerCase() + "%");
        }

        excludeIds(filter, whereClause, params);
    }

    /**
     * Excludes the listed user ids with NOT IN. A null or empty list adds nothing, which leaves
     * the filter unrestricted rather than excluding everyone.
     */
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

    /**
     * Applies the designation condition. Null, "is" and "isAnyOf" with ids give an IN list;
     * "isNoneOf" with ids keeps users outside the list or without a designation; "isEmpty" and
     * "isNotEmpty" test the column for null. Example: "isNoneOf" with ids [3, 5] gives "(
     * u.DESIGNATION_ID IS NULL OR u.DESIGNATION_ID not in (?, ?))" with parameters 3, 5.
     */
    private void buildDesignationFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params) {
        // Because && binds tighter than ||, this branch is taken when the condition is non-null
        // and is neither "isAnyOf" nor "is", or when the id list is empty. The else branch
        // therefore runs only for an inclusive condition that has ids.
        if (!"isAnyOf".equals(filters.getDesignationCondition())
                && !"is".equals(filters.getDesignationCondition()) && filters.getDesignationCondition() != null
                || CollectionUtils.isEmpty(filters.getDesignationIds())) {
            if ("isNoneOf".equals(filters.getDesignationCondition())
                    && !CollectionUtils.isEmpty(filters.getDesignationIds())) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                // Users with no designation are kept by this explicit IS NULL arm, because NOT IN
                // against a NULL column yields unknown in SQL and would drop them.
                whereClause.append("( u.").append("designation_id".toUpperCase()).append(" IS NULL ").append(" OR ");
                whereClause.append("u.DESIGNATION_ID not in (");
                String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getDesignationIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append("))");
                params.addAll(filters.getDesignationIds());
            } else if ("isEmpty".equals(filters.getDesignationCondition())) {
                // "isEmpty" and "isNotEmpty" ignore the id list and test only whether the
                // designation column is set.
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
            // Reached only for a null, "is" or "isAnyOf" condition with at least one designation
            // id.
            getDesignationIds(filters, whereClause, params);
        }
    }

    /**
     * Writes "u.DESIGNATION_ID in (?, …)" with one marker per id and adds the ids in the same
     * order. The caller ensures the list is non-empty.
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
     * Older lookup that converts through TransformUtils instead of UserConverter with a config.
     * Kept beside the config-based overload below.
     */
    @Deprecated
    public Optional<User> findById(Long companyId, Long id) {
        UserEntity entity =   getUserEntity(id);
        return Optional.ofNullable(TransformUtils.toUserFromEntity(entity));
    }

    /**
     * Looks the row up by primary key and converts it with the caller's config, which decides
     * which relations the converter is given.
     */
    @Override
    public Optional<User> findById(Long companyId, Long id, UserConverterConfig userConverterConfig) {
        final UserEntity entity = getUserEntity(id);
        return Optional.ofNullable(UserConverter.userEntityToVo(entity, userConverterConfig));
    }

    /**
     * Returns a user only when its STATUS equals User.ACTIVE. An inactive or deleted user yields
     * an empty Optional, just like a missing id.
     */
    public Optional<User> findActiveById(Long companyId, Long id, UserConverterConfig userConverterConfig){
        UserEntity[] entities = ao.find(UserEntity.class, 
                Query.select().where("id".toUpperCase() +" = ? AND " + "status".toUpperCase() + " = ?" , id, User.ACTIVE));

        User user = null;
        // Only the first array element is used; the id is a primary key, so at most one row can
        // match.
        if(entities.length > 0){
            UserEntity entity = entities[0];
            user = UserConverter.userEntityToVo(entity, userConverterConfig);
        }
        return Optional.ofNullable(user);
    }

    @Deprecated
    public Optional<User> findByKey(Long companyId, String key) {
        // Matches on the KEY column, which create fills from the account id. When several rows
        // share a key, only the first array element is converted.
        UserEntity[] entities = ao.find(UserEntity.class, Query.select().where("key".toUpperCase() + " = ?", key));
        User user = null;
        if (entities.length > 0) {
            user = TransformUtils.toUserFromEntity(entities[0]);
        }
        return Optional.ofNullable(user);
    }

    public Optional<User> findByKey(Long companyId, String key, UserConverterConfig userConverterConfig){
        // Same key lookup as the deprecated overload, but converted through UserConverter with the
        // caller's config.
        UserEntity[] entities = ao.find(UserEntity.class, Query.select().where("key".toUpperCase() + " = ?", key));
        User user = null;
        if (entities.length > 0) {
            user = UserConverter.userEntityToVo(entities[0], userConverterConfig);
        }
        return Optional.ofNullable(user);
    }

    /**
     * User picker search. It matches key or display name, optionally removes users holding named
     * roles, restricts by status and id lists, and optionally restricts to users reachable through
     * unit-bound teams. Results are ordered by display name and paged, and can be enriched per row
     * with role and manager.
     */
    public List<User> searchUsersForPicker(Long companyId, String query, List<Integer> statusIds,
            Pageable pageable, List<String> excludedRoles, List<Long> units, boolean checkUnit, boolean includeManager,
            boolean includeRole, List<Long> mustIncludeUsers) {

        Optional<Setting> opt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        // A missing setting, or any value other than "true" (ignoring case, per
        // Boolean.parseBoolean), counts as false and switches the unit restriction off.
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

                // Both LIKE parameters are the raw query wrapped in %, lowered on the SQL side.
                // For example, "jo" matches a key or display name containing jo in any case.
                whereClause.append("(LOWER(").append(usersQuery.processId("key".toUpperCase()))
                        .append(") LIKE LOWER(?)").append(" OR LOWER(")
                        .append(usersQuery.processId("display_name".toUpperCase())).append(") LIKE LOWER(?))");
                params.add("%" + query + "%");
                params.add("%" + query + "%");

                // Inner joins through user-role and role, so when role names are excluded, only
                // users with a role row can appear. The NOT IN then drops rows whose role name is
                // in the list.
                if (CollectionUtils.isNotEmpty(excludedRoles)) {
                    StringBuilder on = new StringBuilder();
                    on.append("u.").append("id".toUpperCase());
                    on.append(" = ");
                    on.append("ur.").append("user_id".toUpperCase());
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
                
                // Status restriction by IN list; a null or empty list means any status.
                if (CollectionUtils.isNotEmpty(statusIds)) {
                    whereClause.append(" AND ");
                    String statusPlaceHolder = String.join(", ",
                            Iterables.transform(statusIds, Functions.constant("?")));
                    whereClause.append("u.").append("status".toUpperCase()).append(" IN ( ");
                    whereClause.append(statusPlaceHolder).append(")");
                    params.addAll(statusIds);
                }
                
                // ANDed as an id IN list, so a non-empty list narrows the result to those ids
                // rather than adding them to it.
                if (CollectionUtils.isNotEmpty(mustIncludeUsers)) {
                    whereClause.append(" AND ");
                    String statusPlaceHolder = String.join(", ",
                            Iterables.transform(mustIncludeUsers, Functions.constant("?")));
                    whereClause.append("u.").append("id".toUpperCase()).append(" IN ( ");
                    whereClause.append(statusPlaceHolder).append(")");
                    params.addAll(mustIncludeUsers);
                }
                
                // The unit condition is written as a marker string because its sub-query is built
                // by a separate JdbcQuery. The sub-query's values go into params now, at the
                // marker's position, so they bind in order once the text is swapped in.
                String unitSubQueryPlaceHolder = "$UNIT_SUB_QUERY_PLACEHOLDER$";
                addUnitClause(unitsEnabled, checkUnit, unitSubQueryPlaceHolder, units, whereClause, params);
                
                // All collected values are handed to the query together; setParameters later binds
                // them to every "?" in the final SQL, including the ones inside the unit
                // sub-query.
                usersQuery.where(whereClause.toString(), params.toArray());

                StringBuilder orderClause = new StringBuilder();
                // The pageable's sort is not consulted here; picker results are ordered by display
                // name ascending.
                orderClause.append("u.").append("display_name".toUpperCase()).append(" ASC");
                usersQuery.order(orderClause.toString());
                usersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

                String sql = usersQuery.getSql(UserEntity.class);
                // Swap the unit placeholder for the real unit sub-query once the SQL has been generated
                if (sql.indexOf(unitSubQueryPlaceHolder) != -1) {
                    // The sub-query is built only when the marker made it into the rendered SQL,
                    // which happens only when addUnitClause wrote it.
                    String subSql = buildUnitSubQuery(connection, units);
                    sql = sql.replace(unitSubQueryPlaceHolder, subSql);
                }

                // A scroll-insensitive, read-only result set. setParameters binds the values given
                // to where(), and the two property calls apply whatever statement and result-set
                // settings the JdbcQuery holds.
                try (PreparedStatement stmt  = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    usersQuery.setParameters(stmt);
                    usersQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery();) {
                        usersQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            // buildUserObject may run extra ActiveObjects queries per row for role
                            // and manager, so includeRole and includeManager add up to two lookups
                            // for every row in the page.
                            userVos.add(buildUserObject(rs, includeManager, includeRole));
                        }
                    } 
                }  
            } catch (Exception e) {
                // Failures are logged and the list is returned as collected so far, so a broken
                // query shows up to the caller as a short or empty list.
                logger.error("Exception in user picker", e);
            }
            return userVos;
        });
    }

    /**
     * Acts only when the setting is on and the caller asks for it. With units [3, 4], the values 3
     * and 4 go to params for the sub-query's IN list. With no units, a single false goes to params
     * for the sub-query's inactive-team test. The values added here must match, in count and
     * order, the "?" markers buildUnitSubQuery writes for the same units.
     */
    private void addUnitClause(boolean unitsEnabled, boolean checkUnit, String unitSubQueryPlaceHolder,
            List<Long> units, StringBuilder whereClause, List<Object> params) {
        if (unitsEnabled && checkUnit) {
            whereClause.append(" AND u.").append("id".toUpperCase()).append(" IN ( ")
                    .append(unitSubQueryPlaceHolder).append(")");
            if (CollectionUtils.isNotEmpty(units)) {
                params.addAll(units);
            } else {
                params.add(false);
            }
        }

    }

	/**
	 * Builds the SQL text for "users reachable through teams in these units", selecting user ids
	 * under the alias d. It is meant to be pasted into the outer query, so its own parameter list
	 * is used only to render it. The outer params already hold the same values in the same order.
	 */
	private String buildUnitSubQuery(Connection connection, List<Long> units) throws SQLException {
		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<>();
		String fields = new StringBuilder("d.").append("id".toUpperCase()).toString();
		JdbcQuery usersQuery = new JdbcQuery(connection, ao, fields, false);
		usersQuery.from(UserEntity.class).alias(UserEntity.class, "d");
		StringBuilder on = new StringBuilder();
		on.append("d.").append("id".toUpperCase());
		on.append(" = ");
		on.append("ut.").append("user_id".toUpperCase());
		// The LEFT join keeps users without any team row so the IS NULL branch below can match
		// them; the LEFT join to the team table follows on the team id.
		usersQuery.join(UserTeamEntity.class, on.toString(), "LEFT").alias(UserTeamEntity.class, "ut");
		on = new StringBuilder();
		on.append("ut.").append("team_id".toUpperCase());
		on.append(" = ");
		on.append("t.").append("id".toUpperCase());
		usersQuery.join(TeamEntity.class, on.toString(), "LEFT").alias(TeamEntity.class, "t");

		// With units, a user qualifies when any of its team rows belongs to one of those units.
		// For example, units [3] keep a user in teams of units 3 and 8.
		if (CollectionUtils.isNotEmpty(units)) {
			whereClause.append("t.").append("unit_id".toUpperCase()).append(" IN ( ");
			whereClause.append(String.join(", ", Iterables.transform(units, Functions.constant("?"))))
					.append(")");
			params.addAll(units);
		} else {
			// With no units, qualifying users have no team, a team with no unit, or a team bound
			// to a unit but flagged IS_ACTIVE false. Only the one false value is bound here.
			whereClause.append("ut.").append("team_id".toUpperCase()).append(" IS NULL");
			whereClause.append(" OR ");
			whereClause.append("t.").append("unit_id".toUpperCase()).append(" IS NULL");
			whereClause.append(" OR (");
			whereClause.append("t.").append("unit_id".toUpperCase()).append(" IS NOT NULL");
			whereClause.append(" AND ");
			whereClause.append("t.").append("is_active".toUpperCase()).append(" = ?)");
			params.add(false);
		}
		// Renders the sub-query with the d alias so that its column names do not clash with the
		// outer u alias.
		usersQuery.where(whereClause.toString(), params.toArray());
		return usersQuery.getSql(UserEntity.class);
	}

	/**
	 * Builds a User from the current result-set row. On request, it also attaches one role
	 * converted with permission details and replaces the manager with a fully converted manager
	 * user. Package-private, so other classes in this package can reuse the row mapping.
	 */
	User buildUserObject(ResultSet rs, boolean includeManager, boolean includeRole) throws SQLException {
		User userVo = UserBuilder.build(rs);
		if (includeRole) {
			// Queries the user-role table for this user's links; the outer result set is left
			// untouched.
			Query q = Query.select().alias(UserRoleEntity.class, "urm")
					.where("urm.USER_ID = ? ", new Object[] { userVo.getId() });
			UserRoleEntity[] userRoleEntities = ao.find(UserRoleEntity.class, q);
			UserRoleEntity userRole = null;
			// Only the first user-role row is used, so a user with several roles gets a set
			// holding a single RoleVo.
			if (userRoleEntities != null && userRoleEntities.length > 0 && userRoleEntities[0] != null) {
				userRole = userRoleEntities[0];
				Set<RoleVo> roles = new HashSet<>();
				RoleEntity roleEntity = userRole.getRole();
				// Builds a role config that carries a permission config with module and option
				// configs set, and hands it to RoleConverter together with the role entity.
				RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
				PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
				permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
				permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
				roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
				RoleVo roleVo = RoleConverter.roleEnityToVo(roleEntity, roleConverterConfig);
				roles.add(roleVo);
				userVo.setRoles(roles);
			}
		}

		if (includeManager) {
			// The manager is replaced only when the built user has a manager object with an id
			// above 0. That manager entity is loaded by id and converted with a default
			// UserConverterConfig.
			if (userVo.getManager() != null && userVo.getManager().getId() > 0) {
				UserEntity manager = ao.get(UserEntity.class, userVo.getManager().getId());
				UserConverterConfig userConverterConfig = new UserConverterConfig();
				User managerVo = UserConverter.userEntityToVo(manager, userConverterConfig);
				userVo.setManager(managerVo);
			}
		}
		return userVo;
	}

	/**
	 * synchronized makes concurrent create calls on this component instance run one at a time, so
	 * two threads here cannot both pass the key lookup and insert the same account. A user whose
	 * key already exists is returned unchanged, with no history row written.
	 */
	@Override
	public synchronized User create(Long companyId, UserVo userVo) {
		// The company id is passed as null; the lookup uses only the account id as KEY.
		Optional<User> existingUser = findByKey(null, userVo.getAccountId(), new UserConverterConfig());
		if (existingUser.isPresent()) {
			return existingUser.get();
		}
		// The account id is stored as KEY. Status defaults to User.ACTIVE when none is given, and
		// a missing manager or designation leaves its column null.
		UserEntity user = ao.create(UserEntity.class,
				new DBParam[] { new DBParam("key".toUpperCase(), userVo.getAccountId()),
						new DBParam("username".toUpperCase(), userVo.getUsername()),
						new DBParam("display_name".toUpperCase(), userVo.getDisplayName()),
						new DBParam("manager_id".toUpperCase(),
								userVo.getManager() != null ? userVo.getManager().getId() : null),
						new DBParam("designation_id".toUpperCase(),
								userVo.getDesignation() != null ? userVo.getDesignation().getId() : null),
						new DBParam("time_zone".toUpperCase(), userVo.getTimeZone()),
						new DBParam("status".toUpperCase(), userVo.getStatus() != null ? userVo.getStatus() : User.ACTIVE),
						new DBParam("external_id".toUpperCase(),
								userVo.getExternalId() != null ? userVo.getExternalId() : null) });
		// Audit fields are set on the entity here and written by the save() after the link rows
		// are created.
		AOUtils.setAuditInfoOnCreate(user, authContext);
		// Either the role the caller named or, for a new user with no role given, the first
		// non-deleted default role.
		RoleEntity role = getOrDefaultRole(userVo);
		// Exactly one user-role row is created, so a new user starts with a single role.
		ao.create(UserRoleEntity.class, new DBParam[] { new DBParam("role_id".toUpperCase(), role.getId()),
				new DBParam("user_id".toUpperCase(), user.getId()) });
		// One user-team link row per team in the request. A null or empty team list creates no
		// links.
		if (userVo.getTeams() != null && !userVo.getTeams().isEmpty()) {
			for (Team t : userVo.getTeams()) {
				ao.create(UserTeamEntity.class, new DBParam[] { new DBParam("team_id".toUpperCase(), t.getId()),
						new DBParam("user_id".toUpperCase(), user.getId()) });
			}
		}
		// ActiveObjects setters change the entity in memory, so this save() is what writes the
		// audit fields set above.
		user.save();
		// Passes designation, team, role and a nested user config to the converter for the
		// returned user, which is also the object createHistory takes its JSON from.
		UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig(),
				new TeamConverterConfig(), new RoleConverterConfig(), new UserConverterConfig());
		User created = UserConverter.userEntityToVo(user, userConverterConfig);
		// Records the insert in history; createHistory skips writing when the user's history JSON
		// is blank.
		createHistory(created, HistoryAction.INSERTED);
		return created;
	}

	@Override
	public User updateUserRole(Long companyId, Long userId, Role role) {
		// A role-only converter config is enough here because the old and new states need to
		// differ only in role.
		UserEntity userEntity = getUserEntity(userId);
		User oldState = null;
		User updated = null;
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
		if (userEntity != null) {
			oldState = UserConverter.userEntityToVo(userEntity, userConverterConfig);
			if (role != null) {
				// Scans the existing links. A match on role id means the user already has the
				// requested role, and nothing is written.
				UserRoleEntity[] oldRoles = userEntity.getRoles();
				boolean found = false;
				for (UserRoleEntity ur : oldRoles) {
					if (role.getId().equals(ur.getRole().getId())) {
						found = true;
						break;
					}
				}
				if (!found) {
					// All old role rows are deleted and exactly one new row is created, so after a
					// change the user holds a single role.
					ao.delete(oldRoles);
					ao.create(UserRoleEntity.class, new DBParam[] { new DBParam("role_id".toUpperCase(), role.getId()),
							new DBParam("user_id".toUpperCase(), userId) });
					// The conditions cache is keyed by user KEY, not by id, so the key is passed.
					conditionsCache.invalidateCache(userEntity.getKey());
					AOUtils.setAuditInfoOnModify(userEntity, authContext);
					userEntity.save();
					// The entity is loaded again so that the converted state reflects the new role
					// row. The old state is attached before createHistory builds the history JSON
					// from this object.
					updated = UserConverter.userEntityToVo(getUserEntity(userId), userConverterConfig);
					updated.setOldState(oldState);
					createHistory(updated, HistoryAction.UPDATED);
				}
				return updated;
			}
		}
		return updated;
	}

	@Override
	public User update(Long companyId, UserVo user) {
		UserEntity userEntity = getUserEntity(user.getId());
		if (userEntity == null)
			return null;
		// The same full config is used for the old and new states so that both history snapshots
		// carry the same relations.
		UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig(),
				new TeamConverterConfig(), new RoleConverterConfig(), new UserConverterConfig());
		User oldState = UserConverter.userEntityToVo(userEntity, userConverterConfig);
		if (StringUtils.isNotBlank(user.getDisplayName())) {
			userEntity.setDisplayName(user.getDisplayName());
		}
		if (StringUtils.isNotBlank(user.getUsername())) {
			userEntity.setUsername(user.getUsername());
		}
		if (StringUtils.isNotBlank(user.getTimeZone())) {
			userEntity.setTimeZone(user.getTimeZone());
		}
		if (user.getStatus() != null) {
			userEntity.setStatus(user.getStatus());
		}

		if (user.getExternalId() != null) {
			userEntity.setExternalId(user.getExternalId());
		}
		// Unlike the text fields, a null manager is not "unchanged": it removes the user's
		// manager.
		if (user.getManager() != null) {
			UserEntity manager = getUserEntity(user.getManager().getId());
			userEntity.setManager(manager);
		} else
			userEntity.setManager(null);

		// A null designation likewise clears the column rather than leaving it as it was.
		if (user.getDesignation() != null) {
			DesignationEntity des = ao.get(DesignationEntity.class, user.getDesignation().getId());
			userEntity.setDesignation(des);
		} else
			userEntity.setDesignation(null);

		// setRole only deletes and inserts link rows. The save, audit and history below cover the
		// role change together with the other fields.
		if (user.getRole() != null) {
			setRole(userEntity, user);
		}

		// Runs on every update. A null or empty team list removes all of the user's memberships,
		// and any team lead flags held by the user on teams not in the new list are cleared.
		setTeams(userEntity, user);
		AOUtils.setAuditInfoOnModify(userEntity, authContext);
		userEntity.save();
		// Reloads the entity before converting so that the returned user reflects the new link
		// rows as well as the changed columns.
		User updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), userConverterConfig);
		updated.setOldState(oldState);
		createHistory(updated, HistoryAction.UPDATED);
		return updated;
	}

	/**
	 * Replaces the user's team memberships while keeping the user's leadership of teams it stays
	 * in. Example: the user leads team 4 and belongs to teams 4 and 6, and the request lists teams
	 * [6, 9]. Team 4 loses its lead, all links are removed, and links to 6 and 9 are created; no
	 * lead is restored because the user led neither team 6 nor team 9.
	 */
	private void setTeams(UserEntity userEntity, UserVo user) {
		Set<Long> leadingTeams = new HashSet<>();
		// Reads every current membership of the user, by id, before anything is deleted.
		UserTeamEntity[] ut = ao.find(UserTeamEntity.class, "USER_ID = ?", new Object[] { user.getId() });
		for (UserTeamEntity ute : ut) {
			// Each team the user leads is remembered and its lead is cleared and saved before the
			// link rows go.
			if (ute.getTeam().getLead() != null && ute.getTeam().getLead().getId().equals(user.getId())) {
				leadingTeams.add(ute.getTeam().getId());
				ute.getTeam().setLead(null);
				ute.getTeam().save();
			}
		}

		// Removes every existing membership of the user in one call; the new ones are then created
		// from the request.
		ao.delete(ut);
		if (CollectionUtils.isNotEmpty(user.getTeams())) {
			for (Team team : user.getTeams()) {
				ao.create(UserTeamEntity.class, new DBParam[] { new DBParam("team_id".toUpperCase(), team.getId()),
						new DBParam("user_id".toUpperCase(), user.getId()) });
				// The lead is set back only for teams that were led before and are still in the
				// new list.
				if (leadingTeams.contains(team.getId())) {
					TeamEntity t = ao.get(TeamEntity.class, team.getId());
					t.setLead(userEntity);
					t.save();
				}
			}
		}
	}

	/**
	 * Same role replacement as updateUserRole but without saving, auditing or history, which the
	 * calling update does. Leaves the rows untouched when the user already holds the requested
	 * role.
	 */
	private void setRole(UserEntity userEntity, UserVo user) {
		UserRoleEntity[] oldRoles = userEntity.getRoles();
		boolean found = false;
		for (UserRoleEntity ur : oldRoles) {
			if (user.getRole().getId().equals(ur.getRole().getId())) {
				found = true;
				break;
			}
		}
		// A role change deletes every old link and creates one new link, then invalidates the
		// conditions cache for the user's key.
		if (!found) {
			ao.delete(oldRoles);
			ao.create(UserRoleEntity.class, new DBParam[] { new DBParam("role_id".toUpperCase(), user.getRole().getId()),
					new DBParam("user_id".toUpperCase(), user.getId()) });
			conditionsCache.invalidateCache(userEntity.getKey());
		}
	}

	@Override
	public User updateJiraUserDetails(Long companyId, UserVo user) {
		UserEntity userEntity = getUserEntity(user.getId());
		User oldState = null;
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
		if (userEntity != null) {
			oldState = UserConverter.userEntityToVo(userEntity, userConverterConfig);
			if (StringUtils.isNotBlank(user.getDisplayName())) {
				userEntity.setDisplayName(user.getDisplayName());
			}
			if (StringUtils.isNotBlank(user.getUsername())) {
				userEntity.setUsername(user.getUsername());
			}
			if (StringUtils.isNotBlank(user.getTimeZone())) {
				userEntity.setTimeZone(user.getTimeZone());
			}
			if (user.getStatus() != null) {
				userEntity.setStatus(user.getStatus());
			}
			AOUtils.setAuditInfoOnModify(userEntity, authContext);
			userEntity.save();
		}
		User updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), userConverterConfig);
		updated.setOldState(oldState);
		createHistory(updated, HistoryAction.UPDATED);
		return updated;
	}

	private void createHistory(User user, HistoryAction action) {
		// The User object builds its own history JSON for the action; with an old state attached,
		// that JSON comes from the user together with its old state.
		String jsonHistVal = user.getHistoryJson(action);
		// A blank JSON means there is nothing to record, and no revision or history row is
		// created.
		if (StringUtils.isNotBlank(jsonHistVal)) {
			// At debug level, the stack trace of this call is logged before the JSON, so the log
			// shows which path triggered the history write.
			if (logger.isDebugEnabled()) {
				String stackTrace = ExceptionUtils.getStackTrace(
						new Throwable("createHistory: Logging stack trace to debug user update history"));
				logger.debug(stackTrace);
				logger.debug("Logging history json {}", jsonHistVal);
			}
			// A revision row is created first because the history row stores its id as
			// HISTORY_REVISION_ID.
			HistoryRevision hr = historyRevDao.create(null);
			// Designation and manager ids are stored as their own columns alongside the JSON; they
			// are null when the user has none.
			ao.create(UserHistoryEntity.class,
					new DBParam[] { new DBParam("HISTORY_REVISION_ID", hr.getId()),
							new DBParam("USER_ID", user.getId()),
							new DBParam("DESIGNATION_ID",
									user.getDesignation() != null ? user.getDesignation().getId() : null),
							new DBParam("MANAGER_ID",
									user.getManager() != null ? user.getManager().getId() : null),
							new DBParam("action".toUpperCase(), action.value()),
							new DBParam("value".toUpperCase(), jsonHistVal) });
		}
	}

	@Override
	public Long findCountByRoleName(Long companyId, String roleName) {
		Query q = Query.select().alias(UserRoleEntity.class, "urm").alias(RoleEntity.class, "r")
				.alias(UserEntity.class, "u").join(RoleEntity.class, "r.ID = urm.ROLE_ID")
				.join(UserEntity.class, "u.ID = urm.USER_ID")
				.where("r.NAME = ? AND u.STATUS = ?", new Object[] { roleName, User.ACTIVE });
		// ActiveObjects returns an int count, which is boxed into the Long the interface expects.
		return new Long(ao.count(UserRoleEntity.class, q));
	}

	@Override
	public List<User> getUsersForApproverPicker(Long companyId, String query, List<Integer> statusIds, Pageable pageable,
			Long managerId , Long requestForUserId , List<Long> indirectManagers) {

		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		Page<User> results = executor.execute(new ConnectionCallback<Page<User>>() {
			@Override
			public Page<User> execute(Connection connection) {

				StringBuilder fieldsStr = new StringBuilder();
				fieldsStr.append(StringUtils.join(UserBuilder.FIELDS, ","));
				List<User> userVos = new ArrayList<>();
				int total = 0;

				try {

					// The same fallback as findAll: an unsorted request is ordered by display name
					// ascending.
					Sort sort = pageable.getSort();
					if (sort.isUnsorted()) {
						sort = Sort.by(Sort.Direction.ASC, "displayName");
					}

					// Adds the select columns for role, designation or manager sorts. It must see
					// the same Sort that getOrderWhereClause receives.
					fieldsStr = getOrderClause(sort, fieldsStr);

					JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);
					usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");
					StringBuilder whereClause = new StringBuilder();
					List<Object> params = new ArrayList<>();

					// Inner joins through user-role, role and permissions, so only users whose
					// role has at least one permission row are candidates.
					usersQuery.join(UserRoleEntity.class, "u." + "id".toUpperCase() + " = ur." + "user_id".toUpperCase())
							.alias(UserRoleEntity.class, "ur");

					usersQuery.join(RoleEntity.class, "ur.ROLE_ID = r.ID").alias(RoleEntity.class, "r");

					usersQuery.join(PermissionsEntity.class, "r.ID = p.ROLE_ID").alias(PermissionsEntity.class, "p");

					// The status list is written as an IN list. Unlike the other builders, there
					// is no empty check here, so statusIds is expected to hold at least one value.
					whereClause.append(" u.STATUS in (");
					String statusPlaceHolder = String.join(", ", Iterables.transform(statusIds, Functions.constant("?")));
					whereClause.append(statusPlaceHolder).append(") ");
					params.addAll(statusIds);

					// DaoHelper.quote renders the column names in the quoting the database needs;
					// they are left unqualified in the text.
					String keyColumn = DaoHelper.quote("key".toUpperCase(), ao);
					String displayNameColumn = DaoHelper.quote("display_name".toUpperCase(), ao);
					String usernameColumn = DaoHelper.quote("username".toUpperCase(), ao);

					whereClause.append(" AND (LOWER(").append(usernameColumn).append(") LIKE LOWER(?) ");
					whereClause.append(" OR LOWER(").append(keyColumn).append(") LIKE LOWER(?) ");
					whereClause.append(" OR LOWER(").append(displayNameColumn).append(") LIKE LOWER(?) ) ");

					// The three LIKE markers above each take the same %query% value, in the order
					// username, key, display name.
					params.add("%"+query+"%");
					params.add("%"+query+"%");
					params.add("%"+query+"%");

					// Opens one OR group of permission alternatives. Each alternative requires
					// PERMISSION true plus a module and an option id, and each pushes its four or
					// more values in the same order as its markers. Example: requester 10, manager
					// 7 and indirect managers [3] give five alternatives: the self option for user
					// 10, the direct-reports option for user 7, the indirect-reports option for
					// users in [3], the current-approver option for anyone but 10, and the
					// any-user option for anyone.
					whereClause.append("AND (");

					//Approve or Reject Leave Condition
					whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");
					whereClause.append("u.").append("id".toUpperCase()).append(" = ? )");

					// Values for the first alternative: permission flag, module id, self option
					// id, and the requester's own id.
					params.add(Boolean.TRUE);
					params.add("prm_leave_approve_reject_req");
					params.add("prm_leave_approve_reject_req_for_self");
					params.add(requestForUserId);


					// Unboxing requires a non-null managerId. Zero or a negative value is taken as
					// "no direct manager", and this alternative is left out.
					if(managerId > 0L) {
						// Direct manager of the requester
						whereClause.append(" OR ");
						whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
						whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
						whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");
						whereClause.append("u.").append("id".toUpperCase()).append(" = ? )");

						params.add(Boolean.TRUE);
						params.add("prm_leave_approve_reject_req");
						params.add("prm_leave_approve_reject_req_for_direct_reports");
						params.add(managerId);
					}

					// An empty list leaves out the indirect-manager alternative; a null list would
					// fail on isEmpty().
					if(! indirectManagers.isEmpty()) {

						// Indirect managers of the requester
						whereClause.append(" OR ");
						whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
						whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
						whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");

						// The indirect managers become an IN list, and the ids are added after the
						// three permission values in the same order as their markers.
						whereClause.append(" u.ID in (");
						String indirectManagersPlaceHolder = String.join(", ", Iterables.transform(indirectManagers, Functions.constant("?")));
						whereClause.append(indirectManagersPlaceHolder).append(")) ");

						params.add(Boolean.TRUE);
						params.add("prm_leave_approve_reject_req");
						params.add("prm_leave_approve_reject_req_for_indirect_reports");
						params.addAll(indirectManagers);

					}

					// The current-approver alternative admits any holder of that option except the
					// requester.
					whereClause.append(" OR ");

					whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");
					// The != compares against requestForUserId, so a requester holding this option
					// still does not appear through this branch.
					whereClause.append("u.").append("id".toUpperCase()).append(" != ? )");

					params.add(Boolean.TRUE);
					params.add("prm_leave_approve_reject_req");
					params.add("prm_leave_approve_reject_req_for_current_approver");
					params.add(requestForUserId);

					// Also allow any user with approve leave for any user permission even if not a manager
					// for an employee
					List<String> approverejectForAny = new ArrayList<>();
					// The any-user alternative is written as an IN list, so more option ids can be
					// added to this list without changing the SQL shape.
					approverejectForAny.add("prm_leave_approve_reject_req_for_any_user");

					whereClause.append(" OR ");
					whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" IN ( ");

					String approverejectForAnyCurrentApproverPlaceHolder = String
							.join(", ", Iterables.transform(approverejectForAny, Functions.constant("?")));
					whereClause.append(approverejectForAnyCurrentApproverPlaceHolder).append(")) ");

					params.add(Boolean.TRUE);
					params.add("prm_leave_approve_reject_req");
					params.addAll(approverejectForAny);

					// Closes the OR group, so the whole group is ANDed with the status and text
					// conditions.
					whereClause.append(")");
					// End Approve or Reject Leave Condition

					usersQuery.where(whereClause.toString(), params.toArray()).distinct();

					// The where clause above is applied with distinct() because the permissions
					// join can return a user once per matching permission row. The order terms and
					// their joins are then added.
					StringBuilder orderClause = getOrderWhereClause(sort, usersQuery);

					usersQuery.order(orderClause.toString());
					usersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

					// Paging is applied before rendering. No count statement is run here, so only
					// the page content is of use to the caller.
					String sql = usersQuery.getSql(UserEntity.class);

					try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)) {
						usersQuery.setParameters(stmt);
						usersQuery.setQueryStatementProperties(stmt);
						try (ResultSet rs = stmt.executeQuery()) {
							usersQuery.setQueryResultSetProperties(rs);
							while (rs.next()) {
								// Rows are mapped by UserBuilder alone; no role or manager
								// enrichment is done here.
								User userVo = UserBuilder.build(rs);
								userVos.add(userVo);
							}
						}
					}
				} catch (Exception e) {
					logger.error("Exception in getUsersForApproverPicker", e);
				}

				return new PageImpl<>(userVos, pageable, total);
			}
		});

		// Callers get only the list of users for the requested page.
		return results.getContent();

	}

	/**
	 * Variant of buildOrderClause used by the approver picker. It adds the same joins and terms
	 * for role, designation and manager, maps other properties to columns of u, and appends the
	 * display-name tiebreaker unless displayName was ordered. Because role, user-role and
	 * permission tables are already inner joined here, the containsKey check skips the second
	 * user-role join.
	 */
	private StringBuilder getOrderWhereClause(Sort sort, JdbcQuery usersQuery) {
		boolean defaultOrderAdded = false;
		StringBuilder orderClause = new StringBuilder();
		for (Sort.Order order : sort) {
			String by = order.getProperty();
			Sort.Direction dir = order.getDirection();
			if (("role").equals(by)) {
				if (!usersQuery.getJoins().containsKey(UserRoleEntity.class)) {
					usersQuery.join(UserRoleEntity.class,
							"u." + "id".toUpperCase() + " = ur." + "user_id".toUpperCase(), "LEFT").alias(UserRoleEntity.class, "ur");
				}
				usersQuery.join(RoleEntity.class, "r.ID = ur.ROLE_ID", "LEFT").alias(RoleEntity.class, "r");
				appendComma(orderClause);
				orderClause.append("r.LABEL ")
				.append(dir.name());
			} else if (("designation").equals(by)) {
				usersQuery.join(DesignationEntity.class, "d.ID = u.DESIGNATION_ID", "LEFT")
				.alias(DesignationEntity.class, "d");
				appendComma(orderClause);
				orderClause.append("d.NAME ")
				.append(dir.name());
			} else if (("manager").equals(by)) {
				usersQuery.join(UserEntity.class, "mu.ID = u.MANAGER_ID", "LEFT");
				usersQuery.joinAlias(UserEntity.class, "mu");
				appendComma(orderClause);
				orderClause.append("MANAGER_NAME ")
				.append(dir.name());
			} else {
				defaultOrderAdded = getDefaultOrderClause(defaultOrderAdded, orderClause, dir, by);
			}
		}

		if (orderClause.toString().length() > 0 && !defaultOrderAdded) {
			orderClause.append(", u.DISPLAY_NAME ASC");
		}
		return orderClause;
	}

	/**
	 * Same column mapping as getByColName: a blank column name adds nothing, and the return value
	 * becomes true once displayName is written.
	 */
	private boolean getDefaultOrderClause(boolean defaultOrderAdded, StringBuilder orderClause, Sort.Direction dir,
			String by) {
		String colName = AOUtils.getFieldName(by, UserEntity.class);
		if (StringUtils.isNotBlank(colName)) {
			appendComma(orderClause);
			orderClause.append("u.")
			.append(colName)
			.append(" ")
			.append(dir.name());
			if(by.contentEquals("displayName")){
				defaultOrderAdded = true;
			}
		}
		return defaultOrderAdded;
	}

	/**
	 * Writes the ", " separator only after the first term, so the clause never starts with a
	 * comma.
	 */
	private void appendComma(StringBuilder orderClause) {
		if (orderClause.length() > 0) {
			orderClause.append(", ");
		}
	}

	/**
	 * Adds r.LABEL, d.NAME or the manager display name as MANAGER_NAME to the select list and
	 * returns the same builder it received.
	 */
	private StringBuilder getOrderClause(Sort sort, StringBuilder fieldsStr) {
		for (Sort.Order order : sort) {
			String by = order.getProperty();
			if (("role").equals(by)) {
				fieldsStr.append(", r.LABEL");
			} else if (("designation").equals(by)) {
				fieldsStr.append(", d.NAME");
			} else if (("manager").equals(by)) {
				fieldsStr.append(", mu.DISPLAY_NAME as MANAGER_NAME");
			}
		}
		return fieldsStr;
	}

	/**
	 * Finds the users assigned to the role with the given name.
	 */
	@Override
	public List<User> findByRoleName(Long companyId, String roleName) {
		// Users linked to a role with the given NAME through user-role rows. No status filter is
		// applied, so inactive and deleted users are included.
		Query q = Query.select()
				.alias(UserEntity.class, "u")
				.alias(UserRoleEntity.class, "urm")
				.alias(RoleEntity.class, "r")
				.join(UserRoleEntity.class,"urm.USER_ID = u.ID")
				.join(RoleEntity.class,"r.ID = urm.ROLE_ID")
				.where("r.NAME = ? "  , roleName);
		// Results are converted through TransformUtils rather than UserConverter, so no converter
		// config applies.
		List<UserEntity> users = Arrays.asList(ao.find(UserEntity.class, q));
		return users.stream().map(uEntity -> TransformUtils.toUserFromEntity(uEntity)).collect(Collectors.toList());
	}

	@Override
	public Set <String> getUserTimeZones() {
		// Returns the distinct time zones of active users, read through a raw SQL callback on a
		// read-only executor.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		Set <String> results = executor.execute(new ConnectionCallback<Set<String>>() {
			@Override
			public Set<String> execute(Connection connection) {

				Set <String> timezones = new HashSet<>();

				try {

					JdbcQuery q = new JdbcQuery(connection, ao, "time_zone".toUpperCase(), false);
					// DISTINCT over TIME_ZONE for rows with STATUS equal to User.ACTIVE. A NULL
					// time zone comes back from getString as null and is added to the set as a
					// null entry.
					q.where("status".toUpperCase() + " = ?" , User.ACTIVE).distinct();
					String sql = q.getSql(UserEntity.class);
					try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
						q.setParameters(stmt);
						q.setQueryStatementProperties(stmt);
						try (ResultSet rs = stmt.executeQuery()) {
							q.setQueryResultSetProperties(rs);
							while (rs.next()) {
								String tz = rs.getString(1);
								timezones.add(tz);
							}
						}
					}
				} catch (SQLException e) {
					// Only SQLException is caught; the set collected up to that point is returned.
					logger.error("Exception in getUserTimeZones", e);
				}
				return timezones;
			}});
		return results;
	}

	@Override
	public Optional<User> getSystemUser() {
		// Builds a transient user that is never stored. It has a null id and "System" in three of
		// its text fields.
		return Optional.ofNullable(new UserVo(null, "System", "", "System", "System" ));
	}

	@Override
	public Long findCountByStatus(Long companyId, Set<Integer> statuses) {
		// A null or empty status set yields a count of 0 without querying. Otherwise there is one
		// marker per status, for example {1, 2} gives "STATUS IN(?, ?)".
		String placeholderCommaList = (statuses != null && !statuses.isEmpty())	? Joiner.on(", ").join(Iterables.transform(statuses, Functions.constant("?"))) : null;
		Long count = 0L;
		if (StringUtils.isNotBlank(placeholderCommaList)) {
			Query q = Query.select().where("status".toUpperCase() + " IN(" + placeholderCommaList + ") ", statuses.toArray());
			count = new Long(ao.count(UserEntity.class, q));
		}
		return count;
	}

	@Override
	public Map<Long, Long> getUserManagerMap(Long companyId){
		// Streams only ID and MANAGER_ID, so each entity carries just those two columns.
		String[] fields = new String[]{"id".toUpperCase(), "manager_id".toUpperCase()};
		String querySelect = String.join(", ", fields);
		Map<Long, Long> userManagerMap = new HashMap<>();
		ao.stream(UserEntity.class, Query.select(querySelect), new EntityStreamCallback<UserEntity, Long>() {
			@Override
			public void onRowRead(UserEntity entity) {
				// Users without a manager are stored with a null value; the HashMap allows null
				// values, so they are kept.
				userManagerMap.put(entity.getId(), entity.getManager() != null ? entity.getManager().getId() : null);
			}
		});
		return userManagerMap;
	}

	/**
	 * Picks the role for a newly created user. An explicit role id is loaded directly. A user
	 * without a role and with a null or non-positive id gets the first non-deleted role flagged
	 * IS_DEFAULT. Any other case returns null.
	 */
	private RoleEntity getOrDefaultRole(UserVo userVo) {
		RoleEntity r = null;
		if (userVo.getRole() != null && userVo.getRole().getId() != null) {
			r = ao.get(RoleEntity.class, userVo.getRole().getId());
		} else if (userVo.getId() == null || userVo.getId() <= 0) {
			// The boolean parameters true and false fill IS_DEFAULT and DELETED in that order.
			// Only the first matching role is used.
			RoleEntity[] defaultRoles = ao.find(RoleEntity.class, "is_default".toUpperCase() + " = ? AND " + "deleted".toUpperCase() + " = ?", true, false);
			if (defaultRoles != null && defaultRoles.length > 0) {
				r = defaultRoles[0];
			}
		}
		return r;
	}

	private UserEntity getUserEntity(Long id) {
		return ao.get(UserEntity.class, id);
	}

	private RoleEntity getRoleEntity(Long roleId){
		return ao.get(RoleEntity.class, roleId);
	}

	@Override
	public List<User> searchUsersForPickerByManager(Long companyId, String query, List<Integer> statusIds , List<Long> managerIds ,Pageable pageable) {
		return null;
	}

	@Deprecated
	@Override
	public List<User> getByIds(Long companyId, List<Long> userIds) {
		String placeholderCommaList = (userIds != null && !userIds.isEmpty())
				? Joiner.on(", ").join(Iterables.transform(userIds, Functions.constant("?"))) : null;
		List<User> users = null;
		if (StringUtils.isNotBlank(placeholderCommaList)) {
			Query q = Query.select().where("id".toUpperCase() + " IN(" + placeholderCommaList + ") ",
					userIds.toArray());
			UserEntity[] entities = ao.find(UserEntity.class, q);
			List<UserEntity> lst = Arrays.asList(entities);
			users = lst.stream().map(uEntity -> TransformUtils.toUserFromEntity(uEntity))
					.collect(Collectors.toList());
		}
		return users;
	}

	@Override
	public List<User> getByIds(Long companyId, List<Long> userIds, UserConverterConfig userConverterConfig) {
		// Same id lookup as the deprecated overload, but converted with the caller's config. An
		// empty list is returned for null or empty input.
		String placeholderCommaList = (userIds != null && !userIds.isEmpty())
				? String.join(", ", Iterables.transform(userIds, Functions.constant("?"))) : null;
		List<User> users = new ArrayList<>();
		if (StringUtils.isNotBlank(placeholderCommaList)) {
			Query q = Query.select().where("id".toUpperCase() + " IN ( " + placeholderCommaList + ") ",
					userIds.toArray());
			UserEntity[] entities = ao.find(UserEntity.class, q);
			List<UserEntity> lst = Arrays.asList(entities);
			users = lst.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity , userConverterConfig))
					.collect(Collectors.toList());
		}
		return users;
	}

	@Override
	public boolean deleteByUsername(Long companyId, String username) {
		UserEntity[] entities = ao.find(UserEntity.class, Query.select().where("username".toUpperCase() + " = ?" , username));
		UserEntity user = null;
		if(entities.length > 0){
			user = entities[0];
		}
		return markUserDeleted(user);
	}

	/**
	 * Soft delete: sets STATUS to User.DELETED and saves, leaving the row and its role and team
	 * links in place. The change is recorded as an UPDATED history entry, and the method returns
	 * true only when a user was given.
	 */
	private boolean markUserDeleted(UserEntity user) {
		if (user != null) {
			User oldState = UserConverter.userEntityToVo(user, new UserConverterConfig());
			User updated = null;
			user.setStatus(User.DELETED);
			user.save();
			// Reloads the entity so that the converted state reflects the saved DELETED status.
			updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), new UserConverterConfig());
			updated.setOldState(oldState);
			createHistory(updated, HistoryAction.UPDATED);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public List<User> getManagers( Long companyId) {
		// Streams only users that have a manager and returns each user's manager, converted. A
		// manager with three direct reports therefore appears three times in the list.
		String[] fields = new String[]{"id".toUpperCase(), "manager_id".toUpperCase()};
		String querySelect = String.join(", ", fields);
		List<User> userManagers = new LinkedList<>();
		ao.stream(UserEntity.class, Query.select(querySelect).where("manager_id".toUpperCase() + " IS NOT NULL " ),
				new EntityStreamCallback<UserEntity, Long>() {
					@Override
					public void onRowRead(UserEntity entity) {
						userManagers.add(TransformUtils.toUserFromEntity(entity.getManager()));
					}
				});
		return userManagers;
	}

	@Override
	public List<User> findByKeys(Long companyId, Set<String> keys) {
		// Returns null, not an empty list, when the key set is null or empty or when no user has
		// any of the keys.
		String placeholderCommaList = (keys != null && !keys.isEmpty())
		? Joiner.on(", ").join(Iterables.transform(keys, Functions.constant("?"))) : null;
		List<User> users = null;
		if (placeholderCommaList != null) {
			UserEntity[] entities = ao.find(UserEntity.class, Query.select().where(
					"key".toUpperCase() + " in (" + placeholderCommaList + ")", keys.toArray()));
			if (entities.length > 0) {
				users = TransformUtils.toUserImplCollection(entities);
			}
		}
		return users;
	}

	@Override
	public List<User> findByTimeZones(Set <String> timeZones, Set <Integer> statusIds ) {
		// The placeholder lists are built from the set sizes, for example two time zones give "?,
		// ?". The values are added statuses first, then time zones, matching the order of the two
		// IN lists in the where text.
		String placeholderCtzommaList = (timeZones != null && !timeZones.isEmpty())
				? Joiner.on(", ").join(Iterables.transform(timeZones, Functions.constant("?"))) : null;
		String placeholderCStatusommaList = (statusIds != null && !statusIds.isEmpty())
						? Joiner.on(", ").join(Iterables.transform(statusIds, Functions.constant("?"))) : null;
		List<Object> params = new ArrayList<>();
		params.addAll(statusIds);
		params.addAll(timeZones);
		Query q = Query.select()
				.alias(UserEntity.class, "u")
				.where("u. " + "status".toUpperCase() + " in (" + placeholderCStatusommaList + ") AND u. " + "time_zone".toUpperCase() + " in (" + placeholderCtzommaList + ")", params.toArray());
		List<UserEntity> users = Arrays.asList(ao.find(UserEntity.class, q));
		return users.stream().map(uEntity -> TransformUtils.toUserFromEntity(uEntity)).collect(Collectors.toList());
	}

    @Deprecated
    public User findByAccountId(Long companyId, String accountId) {
        Optional<User> userOpt = findByKey(companyId, accountId);
        if (userOpt.isPresent()) {
            return userOpt.get();
        }
        return null;
    }

    /**
     * Config-based variant: converts with the given config and returns null when the key is
     * unknown.
     */
    public User findByAccountId(Long companyId, String accountId, UserConverterConfig userConverterConfig) {
        Optional<User> userOpt = findByKey(companyId, accountId, userConverterConfig);
        if (userOpt.isPresent()) {
            return userOpt.get();
        }
        return null;
    }

    public User findByExternalId(Long companyId, String externalId) {
        // Matches EXTERNAL_ID exactly; when several rows share the value, only the first array
        // element is converted.
        UserEntity[] entities = ao.find(UserEntity.class,
            Query.select().where("external_id".toUpperCase() + " = ?", new Object[]{externalId}));
        User user = null;
        if (entities.length > 0) {
            user = TransformUtils.toUserFromEntity(entities[0]);
        }
        return user;
    }

    public List<User> searchUsers(Long companyId, String queryString, List<Integer> statusIds, Pageable pageable) {
        // Null or empty status ids produce no placeholder list, and the method then returns an
        // empty list without querying.
        final String placeholderCommaList = statusIds != null && !statusIds.isEmpty() ?
            Joiner.on(", ").join(Iterables.transform(
                statusIds, Functions.constant("?"))) : null;
        List<User> results = new ArrayList<>();
        if (StringUtils.isNotBlank(placeholderCommaList)) {
            List<Object> paramArray = new ArrayList<>();
            // The two LIKE values come first, because the key and display-name conditions precede
            // the status IN list in the where text.
            paramArray.add("%" + queryString + "%");
            paramArray.add("%" + queryString + "%");

            if (statusIds != null) {
                paramArray.addAll(statusIds);
            }
            // Quoted column names from DaoHelper keep KEY and DISPLAY_NAME usable as identifiers
            // on every database.
            final String keyColumn = DaoHelper.quote("key".toUpperCase(), ao);
            final String displayNameColumn = DaoHelper.quote("display_name".toUpperCase(), ao);
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("(").append("LOWER(").append(keyColumn).append(") LIKE LOWER(?)").append(" OR ")
                    .append("LOWER(").append(displayNameColumn).append(") LIKE LOWER(?)").append(")");
            whereClause.append(" AND ").append("status".toUpperCase()).append(" IN ( ").append(placeholderCommaList).append(")");
            Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
            // A null pageable returns every match; otherwise the offset and limit come from it.
            if (pageable != null) {
                q.offset((int)pageable.getOffset()).limit(pageable.getPageSize());
            }
            UserEntity[] entities = ao.find(UserEntity.class, q);
            List<UserEntity> lst = Arrays.asList(entities);
            results = lst.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity, new UserConverterConfig())).collect(Collectors.toList());
        }
        return results;
    }

    /**
     * Looks users up by a set of account ids, which are stored as KEY, and converts each with a
     * default config.
     */
    public List<User> findByAccountIds(Long companyId, Set<String> accountIds) {
        List<User> results = new ArrayList<>();
        if (accountIds != null && !accountIds.isEmpty()) {
            // Removes null from the caller's own set, so the set passed in is changed by this
            // call.
            accountIds.remove(null);
            final String placeholderCommaList = !accountIds.isEmpty() ?
                    Joiner.on(", ").join(Iterables.transform(
                        accountIds, Functions.constant("?"))) : null;
            List<Object> paramArray = new ArrayList<>();
            paramArray.addAll(accountIds);
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("key".toUpperCase()).append(" IN ( ").append(placeholderCommaList).append(")");
            Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
            UserEntity[] entities = ao.find(UserEntity.class, q);
            List<UserEntity> lst = Arrays.asList(entities);
            return lst.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity, new UserConverterConfig())).collect(Collectors.toList());
        }
        return results;
    }

    public boolean deleteByAccountId(Long companyId, String accountId) {
        // Soft-deletes by account id through markUserDeleted. Returns false when no user has that
        // key.
        Optional<User> userOpt = findByKey(companyId, accountId, new UserConverterConfig());
        if (userOpt.isPresent()) {
            UserEntity userEntity = getUserEntity(userOpt.get().getId());
            return markUserDeleted(userEntity);
        }
        return false;
    }

    public boolean isJiraGroupSyncedTeamsMember(Long companyId, Long userId) {
        // Counts non-deleted teams with a non-null JIRA_GROUPS value that the user belongs to; any
        // such team makes the result true.
        StringBuilder qStr = new StringBuilder();
        qStr.append("ut.").append("user_id".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("t.").append("deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("t.").append("jira_groups".toUpperCase()).append(" IS NOT NULL");
        // Inner join from team to user-team, so only teams that have the user as a member are
        // counted.
        Query query = Query.select()
            .alias(TeamEntity.class, "t")
            .join(UserTeamEntity.class, "t." + "id".toUpperCase() + " = ut.TEAM_ID"
            ).alias(UserTeamEntity.class, "ut")
            .where(qStr.toString(), new Object[]{userId, false});
        return ao.count(TeamEntity.class, query) > 0;
    }

    public long countAccessibleUsers(Long companyId) {
        // Counts active users whose role NAME differs from "NO_ACCESS". Users without a role row
        // drop out through the inner joins.
        Query query = Query.select().from(UserEntity.class);
        query.alias(UserEntity.class, "ue");
        query.join(UserRoleEntity.class,
            "ue." + "id".toUpperCase() + " = ure.USER_ID").alias(UserRoleEntity.class, "ure");
        query.join(RoleEntity.class,
            "ure.ROLE_ID = re." + "id".toUpperCase()).alias(RoleEntity.class, "re");
        StringBuilder qStr = new StringBuilder("re." + "name".toUpperCase() + " != ? ");
        List params = new ArrayList<>();
        params.add("NO_ACCESS");
        qStr.append(" AND ue." + "status".toUpperCase() + " = ?");
        params.add(User.ACTIVE);
        query.where(qStr.toString(), params.toArray());
        // The count is of joined user rows; a user with two qualifying role links contributes two.
        return ao.count(UserEntity.class, query);
    }

    @Override
    public boolean isIndirectManager(Long companyId, Long usrId, Long managerId) {
        // A null user id becomes 0, which then takes part in the SQL as the number 0.
        Long userId = Optional.ofNullable(usrId).orElse(0L);
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        boolean result = executor.execute((Connection connection) -> {
            long count = 0L;
            try {
                // An empty select list; the query object is used here only for its table name, its
                // processId quoting and the statement helpers.
                JdbcQuery query = new JdbcQuery(connection, ao, "", false);
                query.from(UserEntity.class);
                // The physical table name of UserEntity as JdbcQuery renders it, for use in the
                // hand-written SQL.
                String userTableName = query.getQueryTableName();
                // check for the current database
                String databaseProductName = connection.getMetaData().getDatabaseProductName();
                // Oracle uses hierarchical CONNECT BY instead of a common table expression.
                if ("oracle".equalsIgnoreCase(databaseProductName)) {
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("SELECT COUNT(").append(query.processId("id".toUpperCase())).append(") ");
                    qStr.append("FROM").append(" ").append(userTableName).append(" WHERE ");
                    // The ids are written into the SQL as literal Long values, so the statement
                    // has no "?" markers and setParameters has nothing to bind.
                    qStr.append(query.processId("id".toUpperCase())).append(" = ").append(userId).append(" AND ");
                    qStr.append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId).append(" ");
                    // The walk starts at the direct reports of managerId and follows each row's ID
                    // down to the rows whose MANAGER_ID it is. Keeping only the row for userId
                    // whose manager is not managerId leaves out a direct report.
                    qStr.append("START WITH ").append(query.processId("manager_id".toUpperCase())).append(" = ").append(managerId).append(" ");
                    qStr.append("CONNECT BY PRIOR ").append(query.processId("id".toUpperCase())).append(" = ").append(query.processId("manager_id".toUpperCase()));
                    String sql = qStr.toString();
                    count = isIndirectManager(query, sql, connection);
                } else if ("mysql".equalsIgnoreCase(databaseProductName) || "HSQL Database Engine".equalsIgnoreCase(databaseProductName)) {
                    // MySQL and HSQL use the iterative walk below instead of a recursive query.
                    count = isIndirectManagerMysql(connection, userId, managerId);
                } else {
                    // Other databases use WITH ANCESTRY AS (anchor UNION ALL recursion): the
                    // anchor holds the direct reports of managerId at LVL 1, and each recursion
                    // step adds the reports of the previous rows at LVL + 1.
                    String recursiveTable = "ANCESTRY";
                    StringBuilder initialSelect = new StringBuilder();
                    initialSelect.append("SELECT").append(" ").append(query.processId("id".toUpperCase())).append(", ");
                    initialSelect.append(query.processId("manager_id".toUpperCase())).append(", 1 AS LVL ");
                    initialSelect.append("FROM").append(" ").append(userTableName).append(" WHERE ");
                    initialSelect.append(query.processId("manager_id".toUpperCase())).append(" = ").append(managerId);
                    StringBuilder recursiveSelect = new StringBuilder();
                    // The recursive part joins user rows C to the rows P already in ANCESTRY on
                    // P.ID = C.MANAGER_ID, which walks downward one level per step.
                    recursiveSelect.append("SELECT").append(" C.").append(query.processId("id".toUpperCase())).append(", ");
                    recursiveSelect.append("C.").append(query.processId("manager_id".toUpperCase())).append(", P.LVL + 1 ");
                    recursiveSelect.append("FROM").append(" ").append(userTableName).append(" AS C ");
                    recursiveSelect.append("JOIN").append(" ").append(recursiveTable).append(" AS P ");
                    recursiveSelect.append("ON").append(" P.").append(query.processId("id".toUpperCase())).append(" = C.");
                    recursiveSelect.append(query.processId("manager_id".toUpperCase()));
                    StringBuilder finalSelect = new StringBuilder();
                    // The final count keeps only userId's row and drops it when its manager is
                    // managerId itself, so a direct report counts as 0.
                    finalSelect.append("SELECT COUNT(").append(query.processId("id".toUpperCase())).append(") ");
                    finalSelect.append("FROM").append(" ").append(recursiveTable).append(" WHERE ");
                    finalSelect.append(query.processId("id".toUpperCase())).append(" = ").append(userId).append(" AND ");
                    finalSelect.append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId);
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("WITH").append(" ");
                    // PostgreSQL requires the RECURSIVE keyword on this kind of WITH; the other
                    // databases reaching this branch receive WITH without it.
                    if ("postgresql".equalsIgnoreCase(databaseProductName)) {
                        qStr.append("RECURSIVE").append(" ");
                    }
                    qStr.append(recursiveTable).append(" ").append("AS").append(" (");
                    qStr.append(initialSelect);
                    qStr.append(" UNION ALL ");
                    qStr.append(recursiveSelect);
                    qStr.append(") ");
                    qStr.append(finalSelect);
                    String sql = qStr.toString();
                    count = isIndirectManager(query, sql, connection);
                }
            } catch (Exception e) {
                logger.error("Error in isIndirectManager ", e);
            }
            // Any row found, at any depth, makes the answer true.
            return count > 0;
        });
        return result;
    }

    /**
     * Runs a statement and returns the first column of its first row as a long. It returns 0 when
     * there is no row, and JDBC's getLong also gives 0 for SQL NULL, which the MySQL walk uses as
     * its stop value.
     */
    private long isIndirectManager(JdbcQuery query, String sql, Connection connection) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY)) {
            query.setParameters(stmt);
            query.setQueryStatementProperties(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                query.setQueryResultSetProperties(rs);
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        return 0;
    }

    private long isIndirectManagerMysql(Connection connection, Long userId, Long managerId) throws SQLException {
        // Iterative form for MySQL and HSQL: it reads userId's manager, then repeatedly reads that
        // manager's manager, for at most 20 steps. Example with C→B→A: the first read gives B, and
        // the first loop step reads B's manager A, which equals managerId, so 1 is returned.
        JdbcQuery query = new JdbcQuery(connection, ao, "manager_id".toUpperCase(), false);
        StringBuilder where = new StringBuilder("id".toUpperCase()).append(" = ?");
        query.where(where.toString(), new Object[] {userId});
        String sql = query.getSql(UserEntity.class);
        // The first read is the direct manager, which is never compared with managerId. That is
        // what keeps a direct manager from counting as an indirect one.
        Long manager = isIndirectManager(query, sql, connection);
        int level = 0;
        // walk up the manager chain, at most 20 levels
        while (level < 20 && manager > 0) {
            // The same JdbcQuery is reused; where() replaces the id value each step before the SQL
            // is rendered again.
            query.where(where.toString(), new Object[] {manager});
            sql = query.getSql(UserEntity.class);
            Long managersManager = isIndirectManager(query, sql, connection);
            // equals compares the boxed Long values; a match at any level returns 1 at once.
            if (managerId.equals(managersManager)) {
                return 1;
            }
            manager = managersManager;
            level++;
        }
        return  0;
    }

    public String getUsetAttachmentFileUrl(String cloudUrl, String serverUrl) {
        return serverUrl;
    }

    public List<Long> getIndirectReporters(Long companyId, Long managerId) {
        // Returns the ids of users at least two levels below managerId, without the direct
        // reports, using the same database switch as isIndirectManager. Example with A→B→C→D:
        // getIndirectReporters(A) gives C and D. Errors are logged and give an empty list.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        List<Long> result = executor.execute((Connection connection) -> {
            List<Long> users = null;
            try {
                JdbcQuery query = new JdbcQuery(connection, ao, "", false);
                query.from(UserEntity.class);
                String userTableName = query.getQueryTableName();
                // check for the current database
                String databaseProductName = connection.getMetaData().getDatabaseProductName();
                if ("oracle".equalsIgnoreCase(databaseProductName)) {
                    StringBuilder qStr = new StringBuilder();
                    // Oracle: START WITH the direct reports of managerId, CONNECT BY downward, and
                    // the final filter on MANAGER_ID drops those direct reports.
                    qStr.append("SELECT").append(" ").append(query.processId("id".toUpperCase())).append(" ");
                    qStr.append("FROM").append(" ").append(userTableName).append(" WHERE ");
                    qStr.append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId).append(" ");
                    qStr.append("START WITH ").append(query.processId("manager_id".toUpperCase())).append(" = ").append(managerId).append(" ");
                    qStr.append("CONNECT BY PRIOR ").append(query.processId("id".toUpperCase())).append(" = ").append(query.processId("manager_id".toUpperCase()));
                    String sql = qStr.toString();
                    users = getReporters(query, sql, connection);
                } else if ("mysql".equalsIgnoreCase(databaseProductName)) {
                    // MySQL only; HSQL is not listed here and takes the recursive-query branch
                    // below.
                    users = getIndirectReportersMysql(managerId, connection);
                } else {
                    String recursiveTable = "ANCESTRY";
                    StringBuilder initialSelect = new StringBuilder();
                    initialSelect.append("SELECT").append(" ").append(query.processId("id".toUpperCase())).append(", ");
                    // Anchor rows are managerId's direct reports at LVL 1; the recursion adds
                    // their reports level by level.
                    initialSelect.append(query.processId("manager_id".toUpperCase())).append(", 1 AS LVL ");
                    initialSelect.append("FROM").append(" ").append(userTableName).append(" WHERE ");
                    initialSelect.append(query.processId("manager_id".toUpperCase())).append(" = ").append(managerId);
                    StringBuilder recursiveSelect = new StringBuilder();
                    recursiveSelect.append("SELECT").append(" C.").append(query.processId("id".toUpperCase())).append(", ");
                    recursiveSelect.append("C.").append(query.processId("manager_id".toUpperCase())).append(", P.LVL + 1 ");
                    recursiveSelect.append("FROM").append(" ").append(userTableName).append(" AS C ");
                    recursiveSelect.append("JOIN").append(" ").append(recursiveTable).append(" AS P ");
                    recursiveSelect.append("ON").append(" P.").append(query.processId("id".toUpperCase())).append(" = C.");
                    recursiveSelect.append(query.processId("manager_id".toUpperCase()));
                    StringBuilder finalSelect = new StringBuilder();
                    finalSelect.append("SELECT").append(" ").append(query.processId("id".toUpperCase())).append(" ");
                    finalSelect.append("FROM").append(" ").append(recursiveTable).append(" WHERE ");
                    // Drops rows whose manager is managerId, which are exactly the direct reports
                    // from the anchor step.
                    finalSelect.append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId);
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("WITH").append(" ");
                    if ("postgresql".equalsIgnoreCase(databaseProductName)) {
                        qStr.append("RECURSIVE").append(" ");
                    }
                    qStr.append(recursiveTable).append(" ").append("AS").append(" (");
                    qStr.append(initialSelect);
                    qStr.append(" UNION ALL ");
                    qStr.append(recursiveSelect);
                    qStr.append(") ");
                    qStr.append(finalSelect);
                    String sql = qStr.toString();
                    users = getReporters(query, sql, connection);
                }
            } catch (Exception e) {
                logger.error("Error in getIndirectReporters ", e);
            }
            // A null list, left when an exception was logged, becomes an empty list.
            return Optional.ofNullable(users).orElse(Collections.emptyList());
        });
        return result;
    }

    private List<Long> getReporters(JdbcQuery query, String sql, Connection connection) throws SQLException {
        // Runs a statement and collects the first column of every row as a long, in result order.
        // SQL NULL values come back as 0.
        List<Long> result = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY)) {
            query.setParameters(stmt);
            query.setQueryStatementProperties(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                query.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    result.add(rs.getLong(1));
                }
            }
        }
        return result;
    }

    private List<Long> getIndirectReportersMysql(Long managerId, Connection connection) throws SQLException {
        List<Long> result = new ArrayList<>();
        // Breadth-first walk for MySQL: the first query finds managerId's direct reports, which
        // are not added to the result. Each loop step then finds the reports of the previous level
        // and adds them, for at most 20 levels. Example with A→B→C: the first query gives [B],
        // step one gives [C] and adds it, and step two finds nothing, ending the loop.
        JdbcQuery query = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
        StringBuilder where = new StringBuilder("manager_id".toUpperCase()).append(" = ?");
        query.where(where.toString(), new Object[] {managerId});
        String sql = query.getSql(UserEntity.class);
        // These direct reports only seed the loop; they stay out of the result, matching the
        // recursive-query branches.
        List<Long> managerUsers = getReporters(query, sql, connection);
        int level = 0;
        // walk down the reporting tree, at most 20 levels
        while (CollectionUtils.isNotEmpty(managerUsers) && level < 20) {
            // Each level becomes a fresh "MANAGER_ID IN (?, …)" with one marker per id from the
            // previous level.
            List<Object> params = new ArrayList<>();
            where = new StringBuilder();
            where.append("manager_id".toUpperCase()).append(" IN ( ");
            where.append(String.join(", ", Iterables.transform(managerUsers, Functions.constant("?"))));
            where.append(")");
            params.addAll(managerUsers);
            query.where(where.toString(), params.toArray());
            sql = query.getSql(UserEntity.class);
            List<Long> indirectReporters = getReporters(query, sql, connection);
            // The ids found at this level are added to the result and become the managers searched
            // in the next step.
            result.addAll(indirectReporters);
            managerUsers = indirectReporters;
            level++;
        }
        return result;
    }

    public List<Long> getIndirectManagers(Long companyId, Long managerId) {
        // Walks upward from the given user through its chain of managers, using the same three
        // database paths as the methods above. Errors are logged and give an empty list.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        List<Long> result = executor.execute((Connection connection) -> {
            List<Long> users = null;
            try {
                JdbcQuery query = new JdbcQuery(connection, ao, "", false);
                query.from(UserEntity.class);
                String userTableName = query.getQueryTableName();
                // check for the current database
                String databaseProductName = connection.getMetaData().getDatabaseProductName();
                if ("oracle".equalsIgnoreCase(databaseProductName)) {
                    StringBuilder qStr = new StringBuilder();
                    // Oracle: START WITH the given user's own row and CONNECT BY PRIOR MANAGER_ID
                    // = ID, which climbs one manager per level; MANAGER_ID values are selected.
                    qStr.append("SELECT").append(" ").append(query.processId("manager_id".toUpperCase())).append(" ");
                    qStr.append("FROM").append(" ").append(userTableName).append(" WHERE ");
                    qStr.append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId).append(" ");
                    qStr.append("START WITH ").append(query.processId("id".toUpperCase())).append(" = ").append(managerId).append(" ");
                    qStr.append("CONNECT BY PRIOR ").append(query.processId("manager_id".toUpperCase())).append(" = ").append(query.processId("id".toUpperCase()));
                    String sql = qStr.toString();
                    users = getReporters(query, sql, connection);
                } else if ("mysql".equalsIgnoreCase(databaseProductName)) {
                    // MySQL only; HSQL takes the recursive-query branch below.
                    users = getIndirectManagersMysql(managerId, connection);
                } else {
                    String recursiveTable = "ANCESTRY";
                    StringBuilder initialSelect = new StringBuilder();
                    initialSelect.append("SELECT").append(" ").append(query.processId("id".toUpperCase())).append(", ");
                    initialSelect.append(query.processId("manager_id".toUpperCase())).append(", 1 AS LVL ");
                    initialSelect.append("FROM").append(" ").append(userTableName).append(" WHERE ");
                    // The anchor is the given user's own row. Example with D→C→B→A: the rows
                    // reached are D, C, B and A, whose MANAGER_ID values are C, B, A and null.
                    initialSelect.append(query.processId("id".toUpperCase())).append(" = ").append(managerId);
                    StringBuilder recursiveSelect = new StringBuilder();
                    recursiveSelect.append("SELECT").append(" C.").append(query.processId("id".toUpperCase())).append(", ");
                    recursiveSelect.append("C.").append(query.processId("manager_id".toUpperCase())).append(", P.LVL + 1 ");
                    recursiveSelect.append("FROM").append(" ").append(userTableName).append(" AS C ");
                    recursiveSelect.append("JOIN").append(" ").append(recursiveTable).append(" AS P ");
                    // Joins on P.MANAGER_ID = C.ID, the reverse of the downward walk, so each step
                    // adds the manager of the previous row.
                    recursiveSelect.append("ON").append(" P.").append(query.processId("manager_id".toUpperCase())).append(" = C.");
                    recursiveSelect.append(query.processId("id".toUpperCase()));
                    StringBuilder finalSelect = new StringBuilder();
                    // A NULL manager at the top of the chain fails the != test and is not
                    // returned, so the example yields C, B and A.
                    finalSelect.append("SELECT").append(" ").append(query.processId("manager_id".toUpperCase())).append(" ");
                    finalSelect.append("FROM").append(" ").append(recursiveTable).append(" WHERE ");
                    finalSelect.append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId);
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("WITH").append(" ");
                    if ("postgresql".equalsIgnoreCase(databaseProductName)) {
                        qStr.append("RECURSIVE").append(" ");
                    }
                    qStr.append(recursiveTable).append(" ").append("AS").append(" (");
                    qStr.append(initialSelect);
                    qStr.append(" UNION ALL ");
                    qStr.append(recursiveSelect);
                    qStr.append(") ");
                    qStr.append(finalSelect);
                    String sql = qStr.toString();
                    users = getReporters(query, sql, connection);
                }
            } catch (Exception e) {
                logger.error("Error in getIndirectManagers ", e);
            }
            return Optional.ofNullable(users).orElse(Collections.emptyList());
        });
        return result;
    }

    private List<Long> getIndirectManagersMysql(Long managerId, Connection connection) throws SQLException {
        List<Long> result = new ArrayList<>();

        // Reads the given user's manager first and then loops through "ID IN (…)" lookups that
        // read each level's manager, for at most 20 levels, adding each level's managers to the
        // result.
        JdbcQuery query = new JdbcQuery(connection, ao, "manager_id".toUpperCase(), false);
        query.where(new StringBuilder("id".toUpperCase()).append(" = ?").toString(), new Object[]{managerId});
        String sql = query.getSql(UserEntity.class);
        // The first result seeds the loop as the set of users whose managers are looked up next.
        List<Long> managerUsers = getReporters(query, sql, connection);
        int level = 0;
        // Walk up the manager chain, at most 20 levels
        while (CollectionUtils.isNotEmpty(managerUsers) && level < 20) {
            // Each step builds a new IN list over the ids from the previous step and binds them in
            // the same order.
            List<Object> params = new ArrayList<>();
            StringBuilder indirectManagerWhere = new StringBuilder();
            indirectManagerWhere.append("id".toUpperCase()).append(" IN ( ");
            indirectManagerWhere.append(String.join(", ", Iterables.transform(managerUsers, Functions.constant("?"))));
            indirectManagerWhere.append(")");
            params.addAll(managerUsers);
            query.where(indirectManagerWhere.toString(), params.toArray());
            sql = query.getSql(UserEntity.class);
            List<Long> indirectReporters = getReporters(query, sql, connection);
            // The next level replaces the current one, and its ids are appended to the result.
            managerUsers = indirectReporters;
            result.addAll(managerUsers);
            level++;
        }
        return result;
    }

    @Override
    public Optional<User> findByUsename(Long companyId, String username) {
        // Matches USERNAME exactly and converts the first match through TransformUtils; the same
        // converter also receives null when nothing matches.
        UserEntity[] entities = ao.find(UserEntity.class, Query.select().where((new StringBuilder("username".toUpperCase()).append(" = ?")).toString(), new Object[]{
                username
        }));
        UserEntity entity = null;
        if(entities.length > 0) {
            entity = entities[0];
        }
        return Optional.ofNullable(TransformUtils.toUserFromEntity(entity));
    }

    @Override
    public String hrmsGetUserField() {
        // Returns the constant field name "jirausername".
        return "jirausername";
    }

    @Override
    public User findByUserField(Long companyId, User user) {
        // Resolves the given user again by its key, treated as the account id, through the
        // deprecated lookup.
        return findByAccountId(companyId, user.getKey());
    }

    @Override
    public boolean isUserInUnit(Long companyId, Long userId, Long unitId) {
        StringBuilder on = new StringBuilder();
        on.append("t.").append("id".toUpperCase());
        on.append(" = ");
        on.append("ut.").append("team_id".toUpperCase());

        // Inner join from team to user-team on team id, so only teams the user belongs to are
        // counted.
        Query q = Query.select()
                .from(TeamEntity.class)
                .alias(TeamEntity.class, "t")
                .join(UserTeamEntity.class, on.toString()).alias(UserTeamEntity.class, "ut");

        StringBuilder qStr = new StringBuilder();
        qStr.append("t.").append("deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("ut.").append("user_id".toUpperCase()).append(" = ?");
        // The four values fill DELETED, USER_ID, UNIT_ID and IS_ACTIVE in that order: false, the
        // user, the unit, true.
        if(unitId != null) {
            qStr.append(" AND ");
            qStr.append("t.").append("unit_id".toUpperCase()).append(" = ?");
            qStr.append(" AND ");
            qStr.append("t.").append("is_active".toUpperCase()).append(" = ?");
            q.where(qStr.toString(), new Object[] { false, userId, unitId, true });
            return ao.count(TeamEntity.class, q) > 0;
        } else {
            // Counts the user's team rows directly, regardless of team state; 0 means the user has
            // no team at all.
            int count = ao.count(UserTeamEntity.class, Query.select().where(
                    (new StringBuilder("user_id".toUpperCase()).append(" = ?")).toString(), userId));

            if(count == 0) {
                // user belongs to no team
                return true;
            }
        }

        // Added only when the user has at least one team and no unit id was given. The team must
        // have no unit, or must have a unit and IS_ACTIVE false.
        qStr.append(" AND (");
        qStr.append("t.").append("unit_id".toUpperCase()).append(" IS NULL");
        qStr.append(" OR (");
        qStr.append("t.").append("is_active".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("t.").append("unit_id".toUpperCase()).append(" IS NOT NULL)");
        qStr.append(")");

        // Three values for DELETED, USER_ID and IS_ACTIVE: false, userId, false.
        q.where(qStr.toString(), new Object[] { false, userId, false });

        return ao.count(TeamEntity.class, q) > 0;
    }

    /**
     * Runs a saved user view: its filters and sub-filters, the plain user filter held in the
     * sub-filters, attribute-value filters and any leave filters contributed by services. It then
     * sorts, pages and counts. Sub-query SQL is spliced in as text after JdbcQuery has rendered
     * the statements, and related data is loaded afterwards according to userConverterConfig.
     */
    @Override
    public Page<User> search(Long companyId, User loggedInUser, UserViewVo view, Pageable pageable, UserConverterConfig userConverterConfig) {
        // The attribute-value filters and the leave filters are read only from the sub-filters,
        // not from the main filters.
        UserFilterVo filterVo = view.getSubFilters();
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Page<User> users = executor.execute(conn -> {
            StringBuilder fields = new StringBuilder();
            fields.append(StringUtils.join(UserBuilder.FIELDS, ","));
            List<User> userVos = new ArrayList<>();
            int total = 0;
            try {
                Sort sort = pageable.getSort();
                if(sort.isUnsorted()) {
                    sort = Sort.by(Sort.Direction.ASC, "displayName");
                }
                // Select columns for joined sort keys must be in place before the JdbcQuery is
                // created from the fields text.
                sortbyColumnName(fields, sort);

                JdbcQuery query = new JdbcQuery(conn, ao, fields.toString(), false);
                query.from(UserEntity.class).alias(UserEntity.class, "u");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // Main filters first, then sub-filters, into the same buffer and list. Each
                // builder appends its values as it writes its markers, and also records any
                // attribute sub-queries on the filter object it was given.
                buildFilterWhereClause(view.getFilters(), whereClause, params, conn, loggedInUser);
                buildFilterWhereClause(view.getSubFilters(), whereClause, params, conn, loggedInUser);

                // The sub-filters also carry a plain UserFilter with usernames, search text and
                // exclusions.
                if (view.getSubFilters() != null) {
                    buildWhereClause(view.getSubFilters().getUserFilter(), query, whereClause, params);
                }

                // Each active attribute with a selected value becomes one sub-query over attribute
                // rows. The sub-queries' values are appended to params now, in the order the list
                // holds them.
                List<String> attributeSubQueries = buildAttributeFiltersWhereClause(conn, filterVo, params, loggedInUser);

                if(filterVo != null) {
                    // Every UserLeaveDataService bean gets the chance to add its own conditions
                    // and values.
                    buildUserLeaveFilter(companyId, whereClause, filterVo, params, conn);
                }

                String attributeSubQueryPlaceholder = "$ATTRIBUTE_SUB_QUERIES_PLACEHOLDER$";

                // All attribute sub-queries share this single marker, which is later replaced by
                // one combined IN condition on u.ID.
                if(!attributeSubQueries.isEmpty()) {
                    if(whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(attributeSubQueryPlaceholder);
                }

                StringBuilder orderClause = new StringBuilder();
                // Order joins are added before where() and before the count SQL is rendered, so
                // the count statement sees the same joins as the page statement.
                buildOrderClause(query, orderClause, sort);

                query.where(whereClause.toString(), params.toArray());

                // The count is rendered before order and paging are set, so it carries neither.
                String countSql = query.getSql(UserEntity.class, true);

                query.order(orderClause.toString());
                query.limit(pageable.getPageSize()).offset((int)pageable.getOffset());

                String sql = query.getSql(UserEntity.class);

                // Swaps the shared marker for the combined attribute sub-queries in both
                // statements.
                sql = replaceAttributeSubQueries(query, conn, sql, attributeSubQueryPlaceholder, attributeSubQueries);
                countSql = replaceAttributeSubQueries(query, conn, countSql, attributeSubQueryPlaceholder, attributeSubQueries);

                // substitute the profile attribute sub-query placeholders
                Map<String, String> replaceDataMap = new HashMap<>();
                // The map carries both SQL strings into buildReplaceAttributeQuery and back, since
                // that method updates both.
                replaceDataMap.put("USER_SQL", sql);
                replaceDataMap.put("USER_COUNT_SQL", countSql);
                // Replaces each $…$ placeholder key registered on the filters with its stored
                // sub-query text.
                buildReplaceAttributeQuery(view, replaceDataMap);
                sql = replaceDataMap.get("USER_SQL");
                countSql = replaceDataMap.get("USER_COUNT_SQL");

                // replace the placeholder column with the string value cut to 500 characters
                if(sql.indexOf("DUMMY_MULTILINE_TEXT_COLUMN") != -1) {
                    // On Oracle, multi-line text conditions name a column called
                    // DUMMY_MULTILINE_TEXT_COLUMN on alias ua. That name is rewritten to
                    // CAST(SUBSTR(ua.STRING_VALUE, 1, 500) as varchar2(500)) in both statements,
                    // so the LIKE runs on a varchar2 value.
                    String castColumn = new StringBuilder("CAST(SUBSTR(ua.")
                            .append(query.processId("string_value".toUpperCase()))
                            .append(", 1, 500) as varchar2(500))")
                            .toString();
                    // Only the exact "ua." plus processed-name form is replaced, which is the form
                    // the text builders write.
                    String original = new StringBuilder("ua.").append(query.processId("DUMMY_MULTILINE_TEXT_COLUMN")).toString();
                    sql = sql.replace(original, castColumn);
                    countSql = countSql.replace(original, castColumn);
                }

                // All values collected in params are bound to both statements by setParameters,
                // including those inside spliced sub-queries.
                total = fetchUsers(query, conn, countSql, sql, userVos);
            } catch (Exception e) {
                // Errors are logged; the page is built from what was collected, with total 0 if
                // fetchUsers did not return.
                logger.error("Exception in search", e);
            }
            // A raw PageImpl; the list holds only User elements built by UserBuilder.
            return new PageImpl(userVos, pageable, total);
        });
        UserBuilder.setRelatedData(ao, users, userConverterConfig);
        return users;
    }

    /**
     * Substitutes the placeholder keys registered on the main filters and then on the sub-filters,
     * in both SQL strings. Keys from the exists map are rebuilt from the attribute id, for example
     * id 7 gives "$7_PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER_7$". Keys from the not-exists map are
     * used as stored.
     */
    private void buildReplaceAttributeQuery(UserViewVo view, Map<String, String> replaceDataMap){
        String sql = replaceDataMap.get("USER_SQL");
        String countSql = replaceDataMap.get("USER_COUNT_SQL");

        for (UserFilterVo filters : Arrays.asList(view.getFilters(), view.getSubFilters())) {
        if (filters == null) {
            continue;
        }
        if(filters.getProfileAttributeSubQueries() != null){
            for(Long attributeId : filters.getProfileAttributeSubQueries().keySet()){
                sql = CommonUtils.replaceIfExists(sql,
                        new StringBuilder().append("$").append(attributeId).append("_")
                                .append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(attributeId).append("$").toString(),
                        filters.getProfileAttributeSubQueries().get(attributeId)
                );
                countSql = CommonUtils.replaceIfExists(countSql,
                        new StringBuilder().append("$").append(attributeId).append("_")
                                .append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(attributeId).append("$").toString(),
                        filters.getProfileAttributeSubQueries().get(attributeId)
                );
            }
        }

        if(filters.getProfileAttributeNotExistSubQueries() != null){
            for(String key : filters.getProfileAttributeNotExistSubQueries().keySet()){
                sql = CommonUtils.replaceIfExists(sql,
                        key,
                        filters.getProfileAttributeNotExistSubQueries().get(key)
                );
                countSql = CommonUtils.replaceIfExists(countSql,
                        key,
                        filters.getProfileAttributeNotExistSubQueries().get(key)
                );
            }
        }
        }
        replaceDataMap.put("USER_SQL", sql);
        replaceDataMap.put("USER_COUNT_SQL", countSql);
    }

    /**
     * Applies the team condition with correlated sub-queries on the user-team table. Null, "is"
     * and "isAnyOf" with ids use EXISTS; "isNoneOf" with ids uses NOT EXISTS; "isEmpty" means no
     * membership row; "isNotEmpty" means a row with a team id. The sub-query SQL is pasted in as
     * text, so its "?" markers are bound from the outer params, which receive the team ids here.
     */
    private void buildTeamFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn) throws SQLException {
        if(Objects.equals("isAnyOf",filters.getTeamCondition()) || Objects.equals("is",filters.getTeamCondition())
                || filters.getTeamCondition() == null){
            if(!CollectionUtils.isEmpty(filters.getTeamIds())){
                buildTeamQuery(filters,conn,whereClause,params);
            }
        }
        else if(Objects.equals("isNoneOf",filters.getTeamCondition()) && !CollectionUtils.isEmpty(filters.getTeamIds())){
                // Selects from user-team correlated to the outer u.ID, with the team ids in an IN
                // list.
                JdbcQuery teamSubq = new JdbcQuery(conn, ao, "ut." + "user_id".toUpperCase(), false);
                StringBuilder teamWhere = new StringBuilder("ut." + "user_id".toUpperCase() + " = u.");
                teamWhere.append(teamSubq.processId("ID")).append(
                        " AND ut.TEAM_ID IN ("
                );
                String placeHolder = Joiner.on(", ").join(Iterables.transform(filters.getTeamIds(), Functions.constant("?")));
                teamWhere.append(placeHolder).append(")");

                List<Object> tParams = new ArrayList<>();
                tParams.addAll(filters.getTeamIds());
                // The team ids go into the outer params in list order, matching the markers pasted
                // in below.
                params.addAll(filters.getTeamIds());

                teamSubq.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut")
                        .where(teamWhere.toString(), new Object[]{tParams});

                String teamSubQuerySql = teamSubq.getSql(UserTeamEntity.class);
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append("NOT EXISTS (").append(teamSubQuerySql).append(") ");

        }
        else if(Objects.equals("isEmpty",filters.getTeamCondition())){
            // "isEmpty": users with no user-team row at all. This adds no values to params.
            JdbcQuery teamSubQuery = new JdbcQuery(conn, ao, "ut." + "user_id".toUpperCase(), false);
            StringBuilder teamWhere = new StringBuilder("ut." + "user_id".toUpperCase()
                    + " = u.");
            teamWhere.append(teamSubQuery.processId("ID"));
            teamSubQuery.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut").where(teamWhere.toString());

            String teamSubQuerySql = teamSubQuery.getSql(UserTeamEntity.class);
            if(whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("NOT EXISTS (").append(teamSubQuerySql).append(") ");
        }
        else if(Objects.equals("isNotEmpty",filters.getTeamCondition())){
            // "isNotEmpty": at least one user-team row with a non-null TEAM_ID. This adds no
            // values to params.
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
     * EXISTS form for inclusive team filters. For example, teams [2, 8] keep users linked to team
     * 2 or team 8, and 2 and 8 are added to the outer params in that order.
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
     * Runs each view-filter builder in a fixed order. Each one appends its condition text and its
     * values together, so params stays aligned with the markers. A null filter adds nothing.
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

    /**
     * Only attributes flagged active are turned into filters; an inactive attribute in the map is
     * skipped even if it has a filter value.
     */
    private void buildProfileAttributeFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn,User loggedInUser){
        if(filters.getAttributesMap() != null && !filters.getAttributesMap().isEmpty()) {
            for (ProfileAttribute profileAttribute : filters.getAttributesMap().values()) {
                if (Boolean.TRUE.equals(profileAttribute.getActive())) {
                    buildProfileAttributeQuery(filters, whereClause, params, conn, profileAttribute,loggedInUser);
                }
            }
        }
    }

    /**
     * Dispatches on attribute type. Text, select-list and user-picker builders check their own
     * filter values, while date and number filters are built only when a filter with a non-empty
     * condition exists for the attribute.
     */
    private void buildProfileAttributeQuery(UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn, ProfileAttribute profileAttribute,User loggedInUser) {
        UserProfileAttributeFilterVo attributeFilter = filters.getProfileAttributeFilters() != null ? filters.getProfileAttributeFilters().get(profileAttribute.getId()) : null;
        if(ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value() == profileAttribute.getType()
                ||ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == profileAttribute.getType()){
            buildSingleMultiLineTextFilter(filters,whereClause,params,conn,profileAttribute,loggedInUser);
        }else if(ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value() == profileAttribute.getType()
                ||ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() == profileAttribute.getType()){
            buildSelectListTypeFilter(filters,whereClause,params,conn,profileAttribute,loggedInUser);
        }else if(ProfileAttribute.ProfileAttributeType.DATE_PICKER.value() == profileAttribute.getType()
                && attributeFilter != null && StringUtils.isNotEmpty(attributeFilter.getCondition())){
            buildCustomFieldDateFilter(filters,whereClause,params,conn,profileAttribute,loggedInUser);
        }else if(ProfileAttribute.ProfileAttributeType.NUMBER.value() == profileAttribute.getType()
                && attributeFilter != null && StringUtils.isNotEmpty(attributeFilter.getCondition())){
            buildNumberTypeFilter(filters,whereClause,params,conn,profileAttribute,loggedInUser);
        }else if(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == profileAttribute.getType()
                || ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == profileAttribute.getType()){
            buildUserTypeFilter(filters,whereClause,params,conn,profileAttribute,loggedInUser);
        }
    }

    /**
     * Builds up to two filters for a user-picker attribute. The filter stored under the attribute
     * id tests the user holding the value. The filter stored under the negated id (the mapped-by
     * filter) tests the user named in the value. Example: for attribute 7 with a row USER_ID 10,
     * LONG_VALUE 20, "anyOf [20]" under 7 finds user 10, and "anyOf [10]" under -7 finds user 20.
     */
    private void buildUserTypeFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn, ProfileAttribute profileAttribute,User loggedInUser) {
        UserProfileAttributeFilterVo filterVo = filters.getProfileAttributeFilters() != null ? filters.getProfileAttributeFilters().get(profileAttribute.getId()) : null;
        Map<String,Object> dataMap = new HashMap<>();
        // The map carries the logged-in user, the connection and the mapped-by flag to the nested
        // builders without widening their signatures.
        dataMap.put("loggedInUser",loggedInUser);
        dataMap.put("conn",conn);
        if(filterVo != null){
            dataMap.put("isMappedBy",false);
            buildUserTypeFilter(filters, whereClause, params, filterVo, profileAttribute,dataMap);
        }
        // the mapped-by filter is stored under the negated attribute id
        UserProfileAttributeFilterVo mappedByFilterVo = filters.getProfileAttributeFilters() != null ? filters.getProfileAttributeFilters().get(-profileAttribute.getId()) : null;
        // The same map is reused with the flag switched to true, so the mapped-by builders use
        // swapped columns.
        if(mappedByFilterVo != null){
            dataMap.put("isMappedBy",true);
            buildUserTypeFilter(filters, whereClause, params, mappedByFilterVo, profileAttribute,dataMap);
        }
    }

  /**
   * Picks the condition builder. A null condition or "all" adds nothing. "anyOf", "allOf" and
   * "noneOf" need at least one value, while "empty" and "nonEmpty" ignore the values. Exceptions
   * are logged and not rethrown.
   */
  private void buildUserTypeFilter(
    UserFilterVo filters, StringBuilder whereClause, List<Object> params,
    UserProfileAttributeFilterVo userProfileAttributeFilterVo, ProfileAttribute profileAttribute,
    Map<String, Object> dataMap
  ) {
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
   * "nonEmpty": the user has at least one readable row for the attribute. The mapped-by flag
   * decides whether the row's USER_ID or its LONG_VALUE must equal u.ID.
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
    // Correlates the sub-query to the outer user through the column the flag selects.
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
    // The sub-query's values, the common permission values first, go to the outer params because
    // the sub-query is pasted in as text.
    params.addAll(subParams);

    // The mapped-by variant uses the negated id, so its key cannot clash with the direct filter of
    // the same attribute. Example: id 7 gives key
    // "$-7_PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER_-7$".
    Long attrId = isMappedBy ? -profileAttribute.getId() : profileAttribute.getId();

    // The subquery is registered under a placeholder key that is substituted into the final SQL
    String queryKey =
      "$" + attrId + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + attrId + "$";
    // Stored in the not-exists map, which buildReplaceAttributeQuery substitutes by exact key
    // text, whatever the key says.
    filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);

    if (whereClause.length() > 0) {
      whereClause.append(" AND ");
    }
    whereClause.append(" EXISTS (").append(queryKey).append(") ");
  }

  /**
   * "empty": no row of this attribute exists for the user, in the column the flag selects. This
   * sub-query applies no visibility rules, only existence.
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

    // The not-assigned query's four values (attribute id, true, type) go to params before the key
    // is written into the where text.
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
   * "noneOf" keeps users whose rows for the attribute name none of the given users, plus users
   * with no row at all. Its shape is "(u.ID IN (rows for u whose holder is NOT IN (holders naming
   * any given user)) OR NOT EXISTS (any row for u))". Example: values [20]; user 10 names 20 and
   * is dropped, user 11 names 30 and is kept, and user 12 has no row and is kept by the OR arm.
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
    // The sub-query is correlated to u.ID and then tests the same column against a nested list of
    // holders.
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

    // The nested query appends its own values to subParams after the common permission values,
    // matching its position at the end of this sub-query's text.
    String userExistQ = userFieldExistsQuery(profileAttribute, subParams, usrIds, dataMap);
    Long attrId = isMappedBy ? -profileAttribute.getId() : profileAttribute.getId();
    // Keys tagged #2 and #1 keep the nested list and the "no row" query apart from the main key of
    // the same attribute.
    String userExistQKey =
      "$" + attrId + "#2" + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + "2#" + attrId + "$";
    attrSubWhereClause.append(" NOT IN ( ").append(userExistQKey).append(")");

    query.where(attrSubWhereClause.toString(), subParams.toArray());
    String attrQuery = query.getSql(UserProfileAttributeEntity.class);
    // By this point subParams holds the permission values followed by the nested list's values, in
    // text order.
    params.addAll(subParams);

    String queryKey =
      "$" + attrId + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + attrId + "$";
    filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
    filters.addProfileAttributeNotExistSubQueries(userExistQKey, userExistQ);

    List<Object> userQParams = new ArrayList<>();
    StringBuilder userQueryWhere = new StringBuilder();
    // The "no row" query's values are added after the main sub-query's, matching the order of the
    // two keys in the where text below.
    String usrQuerySql = buildNotAssignedAttributeUserQuery(
      conn, profileAttribute, userQParams, userQueryWhere, isMappedBy
    );
    params.addAll(userQParams);

    String usrQueryKey =
      "$" + attrId + "#1" + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + "1#" + attrId + "$";
    filters.addProfileAttributeNotExistSubQueries(usrQueryKey, usrQuerySql);
    if (whereClause.length() > 0) {
      whereClause.append(" AND ");
    }
    // The OR is wrapped in parentheses so it stays one term when ANDed with the other conditions.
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
   * Returns the holders of rows for this attribute whose value column is in the given ids. The
   * flag swaps which column is selected and which is matched. The query checks that the attribute
   * is active and of the right type, but applies no visibility rules. Its values are appended to
   * subParams, in order, for the caller.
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

    // The matched column is the opposite of the selected one: LONG_VALUE for direct filters,
    // USER_ID for mapped-by filters.
    whereClause.append("uat" + ".").
      append((isMappedBy ? "user_id".toUpperCase() : "long_value".
        toUpperCase())).
      append(" IN ( ");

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
   * "allOf": one correlated EXISTS per given user, ANDed together, so the user must hold a row
   * naming every one of them. Example: values [20, 21] give "EXISTS (…= ?) AND EXISTS (…= ?)" with
   * the values common…, 20, common…, 21.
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
    subWhereClause.append(" AND ");
    subWhereClause
      .append("ua" + ".")
      .append(
        isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase()
      )
      .append(" = ? ");
    // Each value renders the same sub-query again; the separator is written after each EXISTS
    // except the last.
    StringBuilder str = new StringBuilder();
    int i = 1;
    for (Long userId : userIds) {
      // Each EXISTS gets its own copy of the common values plus its one user id, and that copy is
      // appended to the outer params in turn.
      List<Object> qParams = new ArrayList<>();
      qParams.addAll(subParams);
      qParams.add(userId);

      query.where(subWhereClause.toString(), qParams.toArray());
      params.addAll(qParams);
      str.append(" EXISTS (").append(query.getSql(UserProfileAttributeEntity.class)).append(")");
      if (i < userIds.size()) {
        str.append(" AND ");
        i++;
      }
    }
    Long attrId = isMappedBy ? -profileAttribute.getId() : profileAttribute.getId();

    String queryKey =
      "$" + attrId + "_" + "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + attrId + "$";

    // The stored text is already a boolean expression, so the key is placed bare in the where text
    // without an IN wrapper.
    filters.addProfileAttributeNotExistSubQueries(queryKey, str.toString());

    if (whereClause.length() > 0) {
      whereClause.append(" AND ");
    }
    whereClause.
      append(queryKey);
  }

  /**
   * "anyOf": users holding at least one row that names any of the given users, written as u.ID IN
   * (sub-query). Example: values [20, 21] give "… IN ( ?, ? )" with 20 and 21 after the common
   * values.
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

    // The ids follow the common permission values, matching their place at the end of the
    // sub-query text.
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
   * Date filter on DATETIME_VALUE. The condition and range come from the attribute's filter, and
   * CommonServerUtil.buildDateClause turns them into text on alias ua. An empty clause adds no
   * filter. Otherwise the user must hold a readable row that satisfies it.
   */
  private void buildCustomFieldDateFilter(
    UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn,
    ProfileAttribute profileAttribute, User loggedInUser
  ) {
    try {
      List<Object> dateParams = new ArrayList<>();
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
        // The date clause follows the common permission conditions, and its values are appended
        // after theirs, keeping the marker order.
        dateSubQueryWhere.append(" AND ").append(dateClause);
        dateSubParams.addAll(dateParams);
        query.where(dateSubQueryWhere.toString(), dateSubParams.toArray());

        String attrQuery = query.getSql(UserProfileAttributeEntity.class);
        // Stored in the exists map under the attribute id; the key written below is rebuilt from
        // that id when substituted.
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
   * Select-list filter on INTEGER_VALUE option ids. It returns without change when there is no
   * filter, when the condition is blank or "all", or when a list condition has no options.
   * Otherwise it packs the options, the value list, the condition and the connection into a map
   * for the condition builders.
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

    // "noneOf", "anyOf" and "allOf" with no options would produce empty IN lists, so they are
    // dropped here.
    if (("noneOf".equals(condition)
      || "anyOf".equals(condition)
      || "allOf".equals(condition)) && CollectionUtils.isEmpty(optionIds)
    ) {
      return;
    }

    StringBuilder subFiterQueryWhere = new StringBuilder();
    List<Object> subFilterParams = new ArrayList<>();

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
   * Builds the common permission query first, so its values lead subFilterParams, and then
   * dispatches on the condition. Exceptions are logged and not rethrown.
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

	/**
	 * "noneOf" for select lists, the same shape as the user-picker version. It keeps users whose
	 * rows for the attribute hold none of the options, plus users with no row. Example: options
	 * [4]; a user with option 4 is dropped, a user with option 6 is kept, and a user with no row
	 * is kept. This builder has no mapped-by variant.
	 */
	private void buildSelectNoneOfCondition(UserFilterVo filters,
			StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute,
			StringBuilder subFiterQueryWhere, JdbcQuery query, Map<String, Object> dataMap) throws SQLException {
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		Connection conn = (Connection) dataMap.get("conn");			
		List<Long> optionIds = (List<Long>)dataMap.get("OPTION_ID");
		
		// build user sub query matching the user of the main query
		subFiterQueryWhere.append(" AND ");
	    // Correlates the attribute rows to the outer user before adding the NOT IN test on the
	    // same column.
	    subFiterQueryWhere.append("ua").append(".").append("user_id".toUpperCase()).append(" = ");
	    subFiterQueryWhere.append("u").append(".").append(query.processId("id".toUpperCase()));
	    // exclude users that have one of the selected options
	    subFiterQueryWhere.append(" AND ");
	    subFiterQueryWhere.append("ua").append(".").append("user_id".toUpperCase());
	    
	    // create the user attribute exists sub query
	    String userAttrExistQ = this.userFieldExistsQueryForSelectListType(profileAttribute, subFilterParams, optionIds, conn);
	    // The #2 key marks the nested "holders of the selected options" query inside this
	    // sub-query.
	    String userAttrExistQKey = new StringBuilder().append("$").append(profileAttribute.getId())
	    		.append("#2_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
	    		.append("_2#").append(profileAttribute.getId()).append("$").toString();
	    subFiterQueryWhere.append(" NOT IN ( ").append(userAttrExistQKey).append(")");
	    query.where(subFiterQueryWhere.toString(), subFilterParams.toArray());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		params.addAll(subFilterParams);
		// build the query key for main query search
		String queryKey = new StringBuilder().append("$").append(profileAttribute.getId()).append("_")
				.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
				.append("_").append(profileAttribute.getId()).append("$").toString();
		// Two keys are registered; the main sub-query's text contains the #2 key, which is
		// replaced by the nested query text.
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
		filters.addProfileAttributeNotExistSubQueries(userAttrExistQKey, userAttrExistQ);
		
		// start by building not exist user query
		List<Object> userQParams = new ArrayList<Object>();
		// The "no row" query's values are added after the main sub-query's, matching the order of
		// the two keys written below.
		StringBuilder userQueryWhere = new StringBuilder();		
		String usrQuerySql = this.buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere, false);
		params.addAll(userQParams);		
		// build query key for the user query not exist sub part
		String usrQueryKey = new StringBuilder().append("$").append(profileAttribute.getId()).append("#1_")
				.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_1#")
				.append(profileAttribute.getId()).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(usrQueryKey, usrQuerySql);
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");						
		}
					
		// we then create the main query matching users excluding the ones that have the attribute/selected-list option
		whereClause.append("(");
		// The where text is "(u.ID IN (main) OR (NOT EXISTS (no row)))", so users without any
		// value for the attribute pass this filter.
		whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ").append(queryKey).append(") ");
		
		// or users that have no value assigned for the attribute
		whereClause.append(" OR ").append("(").append("NOT EXISTS ("); 
		whereClause.append(usrQueryKey);
		whereClause.append("))");
		whereClause.append(")");					
	}

	/**
	 * Create the query selecting users having one of the given options of the profile attribute.
	 * 
	 * @param profileAttribute
	 * @param subFilterParams
	 * @param optionIds
	 * @param conn
	 * @return
	 * @throws SQLException 
	 */
	private String userFieldExistsQueryForSelectListType(ProfileAttribute profileAttribute, 
			List<Object> subFilterParams,
			List<Long> optionIds,
			Connection conn) throws SQLException {
		// Checks only that the attribute is active and of the right type; no visibility rules
		// apply. Its values are copied to the caller's list after the query is built, keeping the
		// marker order for the text the caller embeds.
		List<Object> queryParams = new ArrayList<Object>();
		StringBuilder whereClause = new StringBuilder();
		JdbcQuery query = new JdbcQuery(conn, ao, 
				new StringBuilder("uat").append(".").append("user_id".toUpperCase()).toString(), false);
		query.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "uat");
		
		// join user_profile_attribute table with profile_attribute table
		StringBuilder on = new StringBuilder();
		on.append("uat").append(".").append("profile_attribute_id".toUpperCase());
		on.append(" = ");
		on.append("at").append(".").append("id".toUpperCase());
		query.join(ProfileAttributeEntity.class, on.toString());
		query.alias(ProfileAttributeEntity.class, "at");
		
		whereClause.append("at").append(".").append("id".toUpperCase()).append(" = ? ");
			queryParams.add(profileAttribute.getId());
		whereClause.append(" AND ");
		whereClause.append("at").append(".").append("active".toUpperCase()).append(" = ? ");
			queryParams.add(Boolean.valueOf(true));
		whereClause.append(" AND ");
		whereClause.append("at").append(".").append("type".toUpperCase())
			.append(" = ? ");
			queryParams.add(profileAttribute.getType());
		whereClause.append(" AND ");
		// Option ids are compared with INTEGER_VALUE, one marker per id.
		whereClause.append("uat").append(".").append("integer_value".toUpperCase()).append(" IN ( ");
		whereClause.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");		
		queryParams.addAll(optionIds);
		
		query.where(whereClause.toString(), queryParams.toArray());
		
		subFilterParams.addAll(queryParams);
		
		return query.getSql(UserProfileAttributeEntity.class);				
	}

	/**
	 * "empty" for select lists: a user passes when it holds a row whose INTEGER_VALUE is null, or
	 * when it has no row for the attribute at all.
	 */
	private void buildSelectEmptyCondition(UserFilterVo filters,
			StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute,
			StringBuilder subFiterQueryWhere, Map<String, Object> dataMap, JdbcQuery query) throws SQLException {
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		Connection conn = (Connection) dataMap.get("conn");
		
		// build clause for user attribute integer value is null (empty option selected from select-list)
		subFiterQueryWhere.append(" AND ");
	    subFiterQueryWhere.append("ua").append(".").append("integer_value".toUpperCase());
	    subFiterQueryWhere.append(" IS NULL ");
	    // The sub-query is given no values of its own, because its markers are bound through the
	    // outer params that receive subFilterParams below.
	    query.where(subFiterQueryWhere.toString(), new Object[0]);
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		// The first half goes to the exists map under the attribute id, and the "no row" query
		// goes to the not-exists map under its own key.
		filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
		params.addAll(subFilterParams);
		// build the where clause to use in final query
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");						
		}
		
		// we add the query key to the main where clause
		whereClause.append("(");
		// The where text is "(u.ID IN (null-value rows) OR (NOT EXISTS (no row)))", with values in
		// that same order.
		whereClause.append("u").append(".").append(query.processId(
				"id".toUpperCase()));
		whereClause.append(" IN ( ").append("$"+profileAttribute.getId()+"_")
			.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER")
			.append("_").append(profileAttribute.getId()).append("$").append(") ");
		
		// we add the empty select-list condition
		// that is metadata attribute value no set for user
		List<Object> userQParams = new ArrayList<Object>();
		StringBuilder userQueryWhere = new StringBuilder();
		String userQuerySql = this.buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere, false);
		filters.addProfileAttributeNotExistSubQueries(
				new StringBuilder().append("$").append(profileAttribute.getId())
				.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
				.append(profileAttribute.getId()).append("$").toString(), userQuerySql);
		params.addAll(userQParams);
		whereClause.append(" OR ").append("(");
		whereClause.append(" ").append("NOT EXISTS (");
		whereClause.append(new StringBuilder().append("$").append(profileAttribute.getId())
				.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
				.append("_").append(profileAttribute.getId()).append("$").toString());
		whereClause.append("))");					
		whereClause.append(")");
	}

	/**
	 * "allOf" for select lists: one correlated EXISTS per option, ANDed, so the user must hold a
	 * row for every option. Example: options [4, 6] render two EXISTS with the values common…, 4
	 * and common…, 6.
	 */
	private void buildSelectAllOfConditions(UserFilterVo filters,
			StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute,
			StringBuilder subFiterQueryWhere, JdbcQuery query,
			Map<String, Object> dataMap) throws SQLException {
		List<Long> optionIds = (List<Long>) dataMap.get("OPTION_ID");
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		
		// create clause to see if the user has attribute of same type as left operand and matching each value in left operand
		subFiterQueryWhere.append(" AND ");
	    // Correlates each EXISTS to the outer user; the trailing "?" takes the option id for that
	    // EXISTS.
	    subFiterQueryWhere.append("ua").append(".").append("user_id".toUpperCase()).append(" = ")
	    	.append("u").append(".").append(query.processId("id".toUpperCase()));
	    // append the condition on profile attribute integer id
	    subFiterQueryWhere.append(" AND ");
	    subFiterQueryWhere.append("ua").append(".").append("integer_value".toUpperCase()).append(" = ? ");
	    
	    StringBuilder clause = this.buildAllOfAndNoneOfClause(params, optionIds, subFiterQueryWhere, subFilterParams, query);
		String queryKey = "$" + profileAttribute.getId()+ "_" + "PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER" +"_" + profileAttribute.getId() + "$"; 
		// The key contains the EXISTS name but is registered in the not-exists map, which is
		// substituted by exact key text, so the name does not affect substitution.
		filters.addProfileAttributeNotExistSubQueries(queryKey, clause.toString());
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");						
		}
		// Written bare because the stored text is already an ANDed chain of EXISTS tests.
		whereClause.append(queryKey);				
	}

	/**
	 * "anyOf" for select lists: users holding a readable row whose INTEGER_VALUE is one of the
	 * options. Example: options [4, 6] add "IN ( ?, ? )" with 4 and 6 after the common values.
	 */
	private void buildSelectAnyOfCondition(UserFilterVo filters,
			StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute,
			StringBuilder subFiterQueryWhere, JdbcQuery query, Map<String, Object> dataMap) throws SQLException {
		List<Long> optionIds = (List<Long>)dataMap.get("OPTION_ID");
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		// build the any of user query
		// append the condition on profile attribute integer id
		    subFiterQueryWhere.append(" AND ");
		    subFiterQueryWhere.append("ua").append(".").append("integer_value".toUpperCase());
		    subFiterQueryWhere.append(" IN ( ");
		    subFiterQueryWhere.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");
		    subFilterParams.addAll(optionIds);
		    query.where(subFiterQueryWhere.toString(), subFilterParams.toArray());
		    
		    // setting the sub-query
		    String attrQuery = query.getSql(UserProfileAttributeEntity.class);
			// Stored in the exists map under the attribute id, matching the key written into the
			// where text below.
			filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
			params.addAll(subFilterParams);
		    
		    if (whereClause.length() > 0) {
				whereClause.append(" AND ");						
			}					
			whereClause.append("u").append(".").append(query.processId(
					"id".toUpperCase()));
			whereClause.append(" IN ( ").append("$"+profileAttribute.getId()+"_").append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER")
				.append("_").append(profileAttribute.getId()).append("$").append(") ");
	}

	/**
	 * "nonEmpty" for select lists: the user holds a readable row with a non-null INTEGER_VALUE for
	 * the attribute.
	 */
	private void nonEmptyClause(UserFilterVo filters, StringBuilder whereClause,			
			List<Object> params,
			ProfileAttribute profileAttribute,
			StringBuilder subFiterQueryWhere, List<Object> subFilterParams,
			JdbcQuery query) throws SQLException {
		
		// build where clause for checking non-empty integer value in profile attribute value
		subFiterQueryWhere.append(" AND ");					
		subFiterQueryWhere.append("ua").append(".").append("integer_value".toUpperCase());
		subFiterQueryWhere.append(" IS NOT NULL ");
		// No values are given to the sub-query itself; the common values in subFilterParams go to
		// the outer params instead.
		query.where(subFiterQueryWhere.toString(), new Object[0]);
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
		params.addAll(subFilterParams);
		// build the where clause to use in final query
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");						
		}
		
		// we add the query key to the main where clause
		whereClause.append("u").append(".").append(query.processId(
				"id".toUpperCase()));					
		whereClause.append(" IN ( ").append("$"+profileAttribute.getId()+"_")
			.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER")
			.append("_").append(profileAttribute.getId()).append("$").append(") ");
	}

	/**
	 * Renders the same sub-query once per option, each with a fresh copy of the common values plus
	 * that option, and ANDs the EXISTS tests. Each copy is appended to the outer params in the
	 * same order as the rendered text.
	 */
	private StringBuilder buildAllOfAndNoneOfClause(List<Object> params,
			List<Long> optionIds, StringBuilder subFiterQueryWhere,
			List<Object> subFilterParams, JdbcQuery query) throws SQLException {
		StringBuilder clause = new StringBuilder();
		int i = 1;
		for (Long optId : optionIds) {
			List<Object> qParams = new ArrayList<Object>();
			qParams.addAll(subFilterParams);
			qParams.add(optId);
			query.where(subFiterQueryWhere.toString(), qParams.toArray());
			params.addAll(qParams);					
			clause.append(" EXISTS (").append(query.getSql(UserProfileAttributeEntity.class)).append(")");
			if (i < optionIds.size()) {
				clause.append(" AND ");
				i++;
			}						
		}
		return clause;
	}

	/**
	 * Build query and related parameters for single multi-line text type
	 * 
	 * @param filters
	 * @param whereClause
	 * @param params
	 * @param conn
	 * @param profileAttribute
	 * @param loggedInUser
	 */
	private void buildSingleMultiLineTextFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			Connection conn, ProfileAttribute profileAttribute, User loggedInUser) {
		try {
			// get profile attribute filter from filter method parameter map
			UserProfileAttributeFilterVo userProfileAttributeFilterVo = (filters.getProfileAttributeFilters() != null) ?
					filters.getProfileAttributeFilters().get(profileAttribute.getId()) : null;
			// No filter or blank text means no text condition; the condition values are compared
			// below only when text exists.
			if (userProfileAttributeFilterVo == null || StringUtils.isBlank(userProfileAttributeFilterVo.getText())) return;	
			
			String text = userProfileAttributeFilterVo.getText();
			StringBuilder subQueryWhere = new StringBuilder();
			List<Object> subParams = new ArrayList<Object>();
			JdbcQuery query = this.buildCommonAttributeQuery(conn, profileAttribute, subQueryWhere, subParams, loggedInUser, filters.getIndirectReporters());
			subQueryWhere.append(" AND ").append(" LOWER( ").append("ua").append(".");
			// on Oracle, multi-line text values are compared through a separate column
			if ("oracle".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName()) && 
					ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == profileAttribute.getType()) {
				// The name is rewritten in search() into a CAST of STRING_VALUE cut to 500
				// characters, so the LIKE runs on a comparable value.
				subQueryWhere.append(query.processId("DUMMY_MULTILINE_TEXT_COLUMN"));	
			} else {
				subQueryWhere.append(query.processId("string_value".toUpperCase()));	
			}
			
			// handles the text filter depending on condition for contains
			if ("contains".equals(filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition())
					&& StringUtils.isNotBlank(text)) {
				// Example: text "Ab" becomes the value %ab%, compared with the lowered column, so
				// the match ignores case.
				subQueryWhere.append(")").append(" LIKE ").append("?");
				subParams.add("%"+text.toLowerCase()+"%");
				query.where(subQueryWhere.toString(), subParams.toArray());
				String attrQuery = query.getSql(UserProfileAttributeEntity.class);
				filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
				params.addAll(subParams);
				// build the where clause to use in final query
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");						
				}
				// we add the query key to the main where clause
				whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
				// "contains": u.ID IN the holders of matching rows.
				whereClause.append(" IN ( ").append("$"+profileAttribute.getId()+"_")
					.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
					.append("$").append(") ");							
			} else if ("doesNotContain".equals(filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition()) &&
					StringUtils.isNotBlank(text)) {
				// "doesNotContain" reuses the same LIKE sub-query and negates it in the outer
				// clause, rather than writing NOT LIKE inside it.
				subQueryWhere.append(")").append(" LIKE ").append("?");					
				subParams.add("%"+text.toLowerCase()+"%");
				query.where(subQueryWhere.toString(), subParams.toArray());
				String attrQuery = query.getSql(UserProfileAttributeEntity.class);
				filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
				params.addAll(subParams);
				
				// build the where clause to use in final query
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");						
				}
				// we add the query key to the main where clause
				whereClause.append("(");
				// u.ID NOT IN the matching holders keeps users whose values do not contain the
				// text.
				whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
				whereClause.append(" NOT IN ( ").append("$"+profileAttribute.getId()+"_")
					.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
					.append("$").append(") ");
				// we add the query to handle the case of no attribute value for negative filters comparison
				List<Object> userQParams = new ArrayList<Object>();
				// The OR NOT EXISTS arm keeps users who have no value for the attribute, which the
				// NOT IN arm alone would not return.
				StringBuilder userQueryWhere = new StringBuilder();
				String userQuerySql = this.buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere, false);
				filters.addProfileAttributeNotExistSubQueries(
						new StringBuilder().append("$").append(profileAttribute.getId())
						.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
						.append(profileAttribute.getId()).append("$").toString(), userQuerySql);
				params.addAll(userQParams);
				whereClause.append(" OR ").append("(");
				whereClause.append(" ").append("NOT EXISTS (");
				whereClause.append(new StringBuilder().append("$").append(profileAttribute.getId())
						.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
						.append("_").append(profileAttribute.getId()).append("$").toString());
				whereClause.append("))");
				whereClause.append(") ");
			}
		} catch(Exception e) {
			logger.error("Exception in buildSingleMultiLineTextFilter", e);
		}
	}

	/**
	 * Number filter on DOUBLE_VALUE. CommonServerUtil.buildProgressClause writes the comparison
	 * for the condition and the min and max values, and an empty clause adds nothing. Otherwise
	 * the user must hold a readable row that satisfies it.
	 */
	private void buildNumberTypeFilter(UserFilterVo filters, StringBuilder whereClause, 
			List<Object> params, 
			Connection conn, 
			ProfileAttribute profileAttribute, User loggedInUser) {
		try {
			// for number type
			List<Object> numbParams = new ArrayList<Object>();
			StringBuilder numbClause = new StringBuilder();
			CommonServerUtil.buildProgressClause(numbClause, numbParams, "ua", "double_value".toUpperCase(),
					filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition(), 
					filters.getProfileAttributeFilters().get(profileAttribute.getId()).getMinValue(), 
					filters.getProfileAttributeFilters().get(profileAttribute.getId()).getMaxValue());					
			if (numbClause.length() > 0)  {
				StringBuilder numbSubQueryWhere = new StringBuilder();
				List<Object> numbSubParams = new ArrayList<Object>();
				JdbcQuery query = this.buildCommonAttributeQuery(conn, profileAttribute, numbSubQueryWhere, numbSubParams, loggedInUser, filters.getIndirectReporters());
				// The number clause follows the common permission conditions, and its values are
				// appended after theirs.
				numbSubQueryWhere.append(" AND ").append(numbClause);
				numbSubParams.addAll(numbParams);
				query.where(numbSubQueryWhere.toString(), numbSubParams.toArray());
				
				String attributeQuery = query.getSql(UserProfileAttributeEntity.class);
				filters.addProfileAttributeSubQueries(profileAttribute.getId(), attributeQuery);
				params.addAll(numbSubParams);
				
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");						
				}
				// we add the query key to the main where clause
				whereClause.append("(");
				// The parentheses opened here close after the optional OR arm, so both arms form
				// one term.
				whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
				whereClause.append(" IN ( ").append("$"+profileAttribute.getId()+"_")
					.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
					.append("$").append(") ");
				
				// Only "notEqualTo" with a minimum value adds the "no value" arm, so users without
				// a number also pass that condition.
				if ("notEqualTo".equals(filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition()) &&
						filters.getProfileAttributeFilters().get(profileAttribute.getId()).getMinValue() != null) {
					// we add the query to handle the case of no attribute value for negative number comparison
					List<Object> userNumQParams = new ArrayList<Object>();
					StringBuilder userQueryWhere = new StringBuilder();
					String userNumQuerySql = this.buildNotAssignedAttributeUserQuery(conn, profileAttribute, userNumQParams, userQueryWhere, false);
					filters.addProfileAttributeNotExistSubQueries(
							new StringBuilder().append("$").append(profileAttribute.getId())
							.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
							.append(profileAttribute.getId()).append("$").toString(), userNumQuerySql);
					params.addAll(userNumQParams);
					whereClause.append(" OR ").append("(");
					whereClause.append(" ").append("NOT EXISTS (");
					whereClause.append(new StringBuilder().append("$").append(profileAttribute.getId())
							.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
							.append("_").append(profileAttribute.getId()).append("$").toString());
					whereClause.append("))");
				}
				whereClause.append(") ");				
			}
		} catch(Exception e) {
			logger.error("Exception in buildNumberTypeFilter", e);
		}
	}		

	/**
	 * Builds a correlated query that finds rows of this attribute (active and of the right type)
	 * whose holder column equals the outer u.ID. With isMappedBy, the column is LONG_VALUE instead
	 * of USER_ID. No visibility rules apply. Callers use it inside NOT EXISTS for "has no value".
	 */
	private String buildNotAssignedAttributeUserQuery(Connection conn, ProfileAttribute profileAttribute,
			List<Object> userQParams, StringBuilder userQueryWhere, boolean isMappedBy) throws SQLException {
		JdbcQuery userQuery = new JdbcQuery(conn, ao, new StringBuilder("upa.").append("user_id".toUpperCase()).toString(), false);
		userQuery.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "upa");
		StringBuilder on = new StringBuilder();
		on.append("upa.").append("profile_attribute_id".toUpperCase());
		on.append(" = ").append("at.").append("id".toUpperCase());
		userQuery.join(ProfileAttributeEntity.class, on.toString());
		userQuery.alias(ProfileAttributeEntity.class, "at");

		userQueryWhere.append("at.").append("id".toUpperCase()).append(" = ? ");
		userQParams.add(profileAttribute.getId());

		userQueryWhere.append(" AND ");
		userQueryWhere.append("at.").append("active".toUpperCase()).append(" = ? ");
		userQParams.add(true);

		userQueryWhere.append(" AND ");
		userQueryWhere.append("at.").append("type".toUpperCase()).append(" = ? ");
		userQParams.add(profileAttribute.getType());

		userQueryWhere.append(" AND ");
		// The correlation refers to the outer alias u, so the text is valid only when pasted into
		// a query that defines u.
		userQueryWhere.append("upa.").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()).append(" = ");
		userQueryWhere.append("u.").append(userQuery.processId("id".toUpperCase()));

		userQuery.where(userQueryWhere.toString(), userQParams.toArray());

		return userQuery.getSql(UserProfileAttributeEntity.class);
	}

	/**
	 * Role filter by correlated sub-query on user-role. Null, "is" and "isAnyOf" with ids use
	 * EXISTS; "isNoneOf" with ids uses NOT EXISTS; other conditions add nothing. The role ids go
	 * to the outer params because the sub-query is pasted in as text.
	 */
	private void buildRoleFilter(StringBuilder whereClause, List<Object> params, UserFilterVo filters, Connection conn) throws SQLException {
		if (("isAnyOf".equals(filters.getRoleCondition())|| "is".equals(filters.getRoleCondition())
				|| filters.getRoleCondition() == null ) && !CollectionUtils.isEmpty(filters.getRoleIds())) {
			JdbcQuery roleSubQuery = new JdbcQuery(conn , ao, "ur." + "user_id".toUpperCase(), false);
			StringBuilder roleWhere = new StringBuilder();
			roleWhere.append("ur.").append("user_id".toUpperCase()).append(" = u.")
			.append(roleSubQuery.processId("ID")).append(" AND ur.").append("role_id".toUpperCase())
					.append(" IN ( ");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getRoleIds(), Functions.constant("?")));
			roleWhere.append(csvPlaceHolder).append(")");
			List<Object> roleParams = new ArrayList<>();
			roleParams.addAll(filters.getRoleIds());
			params.addAll(filters.getRoleIds());
			roleSubQuery.from(UserRoleEntity.class).alias(UserRoleEntity.class, "ur").where(roleWhere.toString(), new Object[]{roleParams});
			String roleSubQuerySql = roleSubQuery.getSql(UserRoleEntity.class);
			if (whereClause.length()>0) {
				whereClause.append(" AND ");
			}
			// Example: roles [1, 2] give "EXISTS (SELECT ur.USER_ID … WHERE ur.USER_ID = u.ID AND
			// ur.ROLE_ID IN ( ?, ?))" with 1 and 2 in params.
			whereClause.append(" EXISTS (").append(roleSubQuerySql).append(") ");
		} else if ("isNoneOf".equals(filters.getRoleCondition()) && !CollectionUtils.isEmpty(filters.getRoleIds())){

			JdbcQuery roleSubQuery = new JdbcQuery(conn , ao, "ur." + "user_id".toUpperCase(), false);
			StringBuilder roleWhere = new StringBuilder();
			roleWhere.append("ur.").append("user_id".toUpperCase()).append(" = u.")
					.append(roleSubQuery.processId("ID")).append(" AND ur.").append("role_id".toUpperCase())
					.append(" IN ( ");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getRoleIds(), Functions.constant("?")));
			roleWhere.append(csvPlaceHolder).append(")");
			List<Object> roleParams = new ArrayList<>();
			roleParams.addAll(filters.getRoleIds());
			params.addAll(filters.getRoleIds());
			roleSubQuery.from(UserRoleEntity.class).alias(UserRoleEntity.class, "ur").where(roleWhere.toString(), new Object[]{roleParams});
			String roleSubQuerySql = roleSubQuery.getSql(UserRoleEntity.class);
			if (whereClause.length()>0) {
				whereClause.append(" AND ");
			}
			// NOT EXISTS also keeps users with no role rows at all.
			whereClause.append("NOT EXISTS (").append(roleSubQuerySql).append(") ");
		}
	}

	/**
	 * User id filter from the view's plain user filter. Null, "is" and "isAnyOf" keep the listed
	 * ids, and "isNoneOf" removes them. getUserFilter() must be non-null whenever this runs.
	 */
	private void buildUserFilter(StringBuilder whereClause, List<Object> params, UserFilterVo filters) {
		if (("isAnyOf".equals(filters.getUserCondition())|| "is".equals(filters.getUserCondition())
				|| filters.getUserCondition() == null ) && !CollectionUtils.isEmpty(filters.getUserFilter().getIds())) {
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.ID in (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getUserFilter().getIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filters.getUserFilter().getIds());
		} else if ("isNoneOf".equals(filters.getUserCondition()) && !CollectionUtils.isEmpty(filters.getUserFilter().getIds())){
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.ID not in (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getUserFilter().getIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filters.getUserFilter().getIds());
		}
	}

	/**
	 * Status filter. Null, "is" and "isAnyOf" give an IN list, and "isNoneOf" gives NOT IN. An
	 * empty list adds nothing under any condition.
	 */
	private void buildStatusFilter(StringBuilder whereClause, List<Object> params, UserFilterVo filters) {
		if (("isAnyOf".equals(filters.getStatusCondition())|| "is".equals(filters.getStatusCondition())
				|| filters.getStatusCondition() == null ) && !CollectionUtils.isEmpty(filters.getStatusIds())) {
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.STATUS in (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getStatusIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filters.getStatusIds());
		} else if ("isNoneOf".equals(filters.getStatusCondition()) && !CollectionUtils.isEmpty(filters.getStatusIds())){
			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.STATUS not in (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getStatusIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(")");
			params.addAll(filters.getStatusIds());
		}
	}

	/**
	 * Manager filter. Null, "is" and "isAnyOf" with ids give an IN list. "isNoneOf" keeps users
	 * outside the list or without a manager. "isEmpty" and "isNotEmpty" test MANAGER_ID for null.
	 */
	private void buildManagerFilter(StringBuilder whereClause, List<Object> params, UserFilterVo filters) {
		if (("isAnyOf".equals(filters.getManagerCondition())|| "is".equals(filters.getManagerCondition())
				|| filters.getManagerCondition() == null ) && !CollectionUtils.isEmpty(filters.getManagerIds())) {

			getManagerIds(whereClause, params, filters);
		} else if ("isNoneOf".equals(filters.getManagerCondition()) && !CollectionUtils.isEmpty(filters.getManagerIds())){

			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			// Users with no manager are kept by the IS NULL arm, because NOT IN on a NULL column
			// is unknown in SQL and would drop them.
			whereClause.append("( u.").append("manager_id".toUpperCase()).append(" IS NULL ")
					.append(" OR ");
			whereClause.append("u.MANAGER_ID not in (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getManagerIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append("))");
			params.addAll(filters.getManagerIds());
		} else if ("isEmpty".equals(filters.getManagerCondition())){

			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.").append("manager_id".toUpperCase()).append(" IS NULL ");
		} else if ("isNotEmpty".equals(filters.getManagerCondition())){

			if (whereClause.length() > 0) {
				whereClause.append(" AND ");
			}
			whereClause.append("u.").append("manager_id".toUpperCase()).append(" IS NOT NULL ");
		}
	}

	/**
	 * Writes "u.MANAGER_ID in (?, …)" with one marker per id and adds the ids in the same order.
	 */
	private void getManagerIds(StringBuilder whereClause, List<Object> params, UserFilterVo filters) {
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append("u.MANAGER_ID in (");
		String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getManagerIds(), Functions.constant("?")));
		whereClause.append(csvPlaceHolder).append(")");
		params.addAll(filters.getManagerIds());
	}

	/**
	 * Lets every UserLeaveDataService bean add its own leave filtering.
	 */
	private void buildUserLeaveFilter(Long companyId, StringBuilder whereClause, UserFilterVo filter, List<Object> params,
			Connection conn) {

		// Each bean may append conditions and values to the shared buffer and list. A null is
		// passed as the third argument, and the beans run in the order the map returns them.
		Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);

		Collection<UserLeaveDataService> services = beans.values();

		for (UserLeaveDataService userLeaveDataService : services) {
			userLeaveDataService.buildUserLeaveFilter(companyId, whereClause, null, filter, params, conn);
		}
	}

	/**
	 * Replaces the shared marker with one condition over all attribute sub-queries. Elsewhere it
	 * is "u.ID IN (q1 INTERSECT q2 …)". On MySQL, each sub-query gets its own ANDed IN test,
	 * written in list order. In both forms the sub-queries keep the order their values were added
	 * to params. Example with two sub-queries on MySQL: "u.ID IN ( q1) AND u.ID IN ( q2)". The
	 * marker is present only when the list is non-empty, so get(0) has an element.
	 */
	private String replaceAttributeSubQueries(JdbcQuery query, Connection conn, String sql, String attributeSubQueryPlaceholder,
			List<String> attributeSubQueries) throws SQLException {
		if (sql.indexOf(attributeSubQueryPlaceholder) != -1) {
			StringBuilder subQueriesSql = new StringBuilder();
			subQueriesSql.append("u.").append(query.processId("id".toUpperCase())).append(" IN ( ");
			if ("mysql".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName())) {
				// MySQL has no INTERSECT, so each sub query becomes its own IN condition
				subQueriesSql.append(attributeSubQueries.get(0)).append(")");
				for (int i = 1; i < attributeSubQueries.size(); i ++ ) {
					String subQuery = attributeSubQueries.get(i);
					subQueriesSql.append(" AND ").append("u.")
						.append(query.processId("id".toUpperCase()))
						.append(" IN ( ")
						.append(subQuery).append(")");
				}
			} else {
				subQueriesSql.append(String.join(" INTERSECT ", attributeSubQueries)).append(")");
			}
			sql = sql.replace(attributeSubQueryPlaceholder, subQueriesSql);
		}
		return sql;
	}

	/**
	 * Correlated query used inside EXISTS: it finds a user whose ID equals the attribute row's
	 * holder column and whose MANAGER_ID is the logged-in user. The holder column is LONG_VALUE
	 * for mapped-by filters. Its one "?" takes the logged-in user's id, which the caller adds to
	 * its values right after pasting the text.
	 */
	private String buildManagerSubQuery(Connection conn, User loggedInUser, boolean isMappedBy) throws SQLException {
		JdbcQuery query = new JdbcQuery(conn, ao, "id".toUpperCase(), false);
		StringBuilder qStr = new StringBuilder();
		qStr.append("id".toUpperCase()).append(" = ");
		qStr.append("ua.").append(query.processId(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()));
		qStr.append(" AND ");
		qStr.append("manager_id".toUpperCase()).append(" = ? ");
		query.where(qStr.toString(), new Object[]{loggedInUser.getId()});
		return query.getSql(UserEntity.class);
	}

	/**
	 * Builds one sub-query per active attribute that has a selected value in the sub-filters'
	 * attribute map. User pickers produce up to two sub-queries: one direct and one mapped-by,
	 * read from the negated id. The direct-reports filter is added at the end. Returns an empty
	 * list when the filter or its attribute-filter map is null or empty.
	 */
	private List<String> buildAttributeFiltersWhereClause(Connection conn, UserFilterVo filterVo,
			List<Object> params, User loggedInUser) throws SQLException {
		if (filterVo == null) {
			return Collections.emptyList();
		}

		if (MapUtils.isEmpty(filterVo.getAttributeFilters())) {
			return Collections.emptyList();
		}

		List<String> attributeSubQueries = new ArrayList<>();

		for (Map.Entry<Long, ProfileAttribute> entry : Optional.ofNullable(filterVo.getAttributesMap())
				.orElse(Collections.emptyMap())
				.entrySet()) {
			ProfileAttribute attribute = entry.getValue();
			String selectedValue = filterVo.getAttributeFilters().get(entry.getKey());
			// An attribute whose type value maps to no enum constant is skipped, along with
			// inactive ones.
			ProfileAttribute.ProfileAttributeType type = ProfileAttribute.ProfileAttributeType.getByValue(attribute.getType());
			if (Boolean.TRUE.equals(attribute.getActive()) && type != null) {
				String sql = null;
				String mappedBySql = null;
				switch(type) {
					case SINGLE_LINE_TEXT:
					case MULTI_LINE_TEXT:
						sql = buildTextTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters());
						break;
					case SINGLE_SELECT_LIST:
					case MULTI_SELECT_LIST:
						sql = buildSelectTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters());
						break;
					case DATE_PICKER:
						sql = buildDateTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters());
						break;
					case NUMBER:
						sql = buildNumberTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters());
						break;
					case SINGLE_USER_PICKER:
					case MULTI_USER_PICKER:
						sql = buildUserTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters(), false);
						// the "mapped by" filter value is stored under the negated attribute id
						selectedValue = filterVo.getAttributeFilters().get(-entry.getKey());
						mappedBySql = buildUserTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters(), true);
						break;
					default:
						break;
				}

				// Blank results, meaning no value was selected, are left out, so only real
				// sub-queries take part in the intersection.
				if (StringUtils.isNotBlank(sql)) {
					attributeSubQueries.add(sql);
				}
				if (StringUtils.isNotBlank(mappedBySql)) {
					attributeSubQueries.add(mappedBySql);
				}
			}
		}
		buildDirectReportFilterClause(conn, params, filterVo, attributeSubQueries);
		return attributeSubQueries;
	}

	/**
	 * Reads the direct-reports value as a list of user ids and selects the MANAGER_ID of each, so
	 * after the intersection the result is limited to users who manage one of the listed users.
	 * Example: "5,6" keeps the managers of users 5 and 6.
	 */
	private void buildDirectReportFilterClause(Connection conn, List<Object> params, UserFilterVo filterVo,
			List<String> attributeSubQueries) throws SQLException {
		String value = filterVo.getAttributeFilters().get(UserDefaultAttributeEnum.DIRECT_REPORTS.getAttribute().longValue());
		List<Long> directReports = StringSplitter.splitToLongList(value);
		if (CollectionUtils.isNotEmpty(directReports)) {
			JdbcQuery query = new JdbcQuery(conn, ao, "dr." + "manager_id".toUpperCase(), false);
			query.alias(UserEntity.class, "dr");
			StringBuilder where = new StringBuilder("dr.");
			where.append("id".toUpperCase())
				.append(" IN ( ")
				.append(String.join(", ", Iterables.transform(directReports, Functions.constant("?"))))
				.append(")");
			where.append(" AND ")
					.append("dr.").append("manager_id".toUpperCase())
					.append(" IS NOT NULL ");
			// The ids go to the outer params in the same order as their markers; the sub-query
			// text is appended to the list at the same point.
			query.where(where.toString(), new Object[]{directReports});
			attributeSubQueries.add(query.getSql(UserEntity.class));
			params.addAll(directReports);
		}

	}

	/**
	 * Convenience form for direct filters: selects USER_ID, with the flag false, through the
	 * general builder below.
	 */
	private JdbcQuery buildCommonAttributeQuery(Connection conn, ProfileAttribute attribute, StringBuilder whereClause,
			List<Object> subParams, User loggedInUser, List<Long> indirectReporters) throws SQLException {
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("loggedInUser", loggedInUser);
		dataMap.put("conn", conn);
		dataMap.put("isMappedBy", false);
		return buildCommonAttributeQuery(attribute, whereClause, subParams, indirectReporters, "user_id".toUpperCase(), dataMap);
	}

	/**
	 * Starts a sub-query over attribute rows joined to their attribute definition. It requires the
	 * given attribute id, ACTIVE true and the attribute's type. It then adds "? = (CASE … END)",
	 * which is true only when a WHEN branch yields 1. Callers append " AND …" conditions to the
	 * same builder. loggedInUser must be non-null.
	 */
	private JdbcQuery buildCommonAttributeQuery(ProfileAttribute attribute, StringBuilder whereClause,
			List<Object> subParams, List<Long> indirectReporters, String selectColumn, Map<String, Object> dataMap) throws SQLException {
		User loggedInUser = (User)dataMap.get("loggedInUser");
		Connection conn = (Connection)dataMap.get("conn");
		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		JdbcQuery query = new JdbcQuery(conn, ao, new StringBuilder("ua.").append(selectColumn).toString(), false);
		query.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "ua");
		StringBuilder on = new StringBuilder();
		on.append("ua.").append("profile_attribute_id".toUpperCase());
		on.append(" = ").append("a.").append("id".toUpperCase());
		query.join(ProfileAttributeEntity.class, on.toString());
		query.alias(ProfileAttributeEntity.class, "a");

		whereClause.append("a.").append("id".toUpperCase()).append(" = ? ");
		subParams.add(attribute.getId());

		whereClause.append(" AND ");
		whereClause.append("a.").append("active".toUpperCase()).append(" = ? ");
		subParams.add(true);

		whereClause.append(" AND ");
		whereClause.append("a.").append("type".toUpperCase()).append(" = ? ");
		subParams.add(attribute.getType());

		// admins always see the attribute; otherwise the permission clauses decide
		whereClause.append(" AND ").append("?").append(" = ").append("(");
		// The leading 1 is compared with the CASE result, so a row passes only when some WHEN
		// branch returns 1, not the ELSE 0.
		subParams.add(1);
		whereClause.append(" CASE ");
		// The first WHEN compares true with the user's admin flag. For an admin this is "true =
		// true THEN 1", so every row passes the permission check.
		whereClause.append(" WHEN ").append("? = ?").append(" THEN ").append("?");
		subParams.add(true);
		subParams.add(loggedInUser.isAdmin());
		subParams.add(1);

		// Visibility branches come before edit branches, and CASE takes the first matching WHEN,
		// so a row visible to the user passes even when its edit settings would also match.
		buildAttributePermissionClause(conn, whereClause, subParams, indirectReporters,
				"visible_to", loggedInUser, isMappedBy);
		buildAttributePermissionClause(conn, whereClause, subParams, indirectReporters,
				"editable_to", loggedInUser, isMappedBy);

		// Rows matching no branch get 0 and fail the 1 = comparison.
		whereClause.append(" ELSE ? END )");
		subParams.add(0);
		return query;
	}

    /* -----------------------------------------------------------------------
     * Permission helpers
     * ----------------------------------------------------------------------- */

    private void buildAttributePermissionClause(Connection conn, StringBuilder whereClause,
            List<Object> subParams, List<Long> indirectReporters, String field, User loggedInUser,
            boolean isMappedBy) throws SQLException {
        // Adds WHEN branches for one permission field, VISIBLE_TO or EDITABLE_TO. Visibility alone
        // has a PUBLIC branch. The self group passes rows whose holder column is the logged-in
        // user. The manager group passes rows whose holder reports directly to the logged-in user.
        // The indirect-manager group is added when indirect reporters are known. Each group lists
        // the combined field values that contain its permission, built by adding the enum values.
        final boolean isVisibleTo = "visible_to".equals(field);

        if (isVisibleTo) {
            // A PUBLIC visibility value makes the row readable by any user.
            whereClause.append(" WHEN ").append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(ProfileAttribute.ProfileAttributeVisibleToPerm.PUBLIC.value());
            whereClause.append(" THEN ").append("?");
            subParams.add(1);
        }

        // The self group accepts each combined value that includes the SELF permission.
        whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
        whereClause.append(")");
        whereClause.append(" AND ");
        // The self group matches only rows held by the logged-in user, through USER_ID or, for
        // mapped-by filters, LONG_VALUE.
        whereClause.append("ua.").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase())
                .append(" = ? ");
        subParams.add(loggedInUser.getId());
        whereClause.append(" THEN ").append("?");
        subParams.add(1);

        // The manager group accepts each combined value that includes the MANAGER permission.
        whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo ? ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value());
        whereClause.append(")");
        whereClause.append(" AND ");

        // The manager check pastes the manager sub-query, whose single "?" is filled by the
        // logged-in user's id added right after it.
        final String mgrSql = buildManagerSubQuery(conn, loggedInUser, isMappedBy);
        whereClause.append(" EXISTS (").append(mgrSql).append(")");
        subParams.add(loggedInUser.getId());
        whereClause.append(" THEN ").append("?");
        subParams.add(1);

        buildIndirectManagerCase(whereClause, subParams, indirectReporters, field, isMappedBy);
    }

    /**
     * Indirect-manager branch, added only when the filter carries indirect reporters. It accepts
     * each combined value that includes INDIRECT_MANAGER, for rows whose holder column is one of
     * those reporters. With an empty list, no branch is written, and such rows fall through to the
     * other branches or the ELSE.
     */
    private void buildIndirectManagerCase(StringBuilder whereClause, List<Object> subParams,
            List<Long> indirectReporters, String field, boolean isMappedBy) {
        if (CollectionUtils.isNotEmpty(indirectReporters)) {
            final boolean isVisibleTo = "visible_to".equals(field);

            whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(isVisibleTo ? ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                    : ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
            whereClause.append(" OR ");

            whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(isVisibleTo
                    ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                            + ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                    : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
                            + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
            whereClause.append(" OR ");

            whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(isVisibleTo
                    ? ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                            + ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                    : ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value()
                            + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
            whereClause.append(" OR ");

            whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(isVisibleTo
                    ? ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                            + ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                            + ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                    : ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value()
                            + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()
                            + ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value());
            whereClause.append(")");
            whereClause.append(" AND ");
            // The holder column is compared with the reporter ids, with one marker per id added in
            // list order.
            whereClause.append("ua.").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase())
                    .append(" IN ( ");
            whereClause.append(
                    String.join(", ", Iterables.transform(indirectReporters, Functions.constant("?"))))
                    .append(")");
            subParams.addAll(indirectReporters);
            whereClause.append(" THEN ").append("?");
            subParams.add(1);
        }
    }

    /* -----------------------------------------------------------------------
     * Filter query builders
     * ----------------------------------------------------------------------- */

    private String buildTextTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        // Text filter from a view attribute value. A blank value returns null, meaning no
        // sub-query. Otherwise it matches readable rows whose lowered text contains the lowered
        // value.
        if (StringUtils.isBlank(selectedValue)) {
            return null;
        }

        final StringBuilder whereClause = new StringBuilder();
        final List<Object> subParams = new ArrayList<>();

        final JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ").append(" LOWER( ").append("ua.");
        // Oracle multi-line text uses the placeholder column name that search() later rewrites
        // into a 500-character varchar2 cast.
        if ("oracle".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName()) && ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == attribute.getType()) {
            whereClause.append(query.processId("DUMMY_MULTILINE_TEXT_COLUMN"));
        } else {
            whereClause.append(query.processId("string_value".toUpperCase()));
        }
        whereClause.append(")").append(" LIKE ").append("?");
        // Example: value "Ab" becomes %ab%.
        subParams.add("%" + selectedValue.toLowerCase() + "%");

        query.where(whereClause.toString(), subParams);
        // The values reach the outer params in text order, common permission values first and the
        // LIKE value last.
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    /**
     * Select filter from a view attribute value split into integer option ids. No ids returns
     * null. Otherwise it keeps readable rows whose INTEGER_VALUE is one of them.
     */
    private String buildSelectTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        final List<Integer> optionIds = StringSplitter.splitToIntegerList(selectedValue);
        if (optionIds.isEmpty()) {
            return null;
        }

        final StringBuilder whereClause = new StringBuilder();
        final List<Object> subParams = new ArrayList<>();

        final JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");
        whereClause.append("ua.").append("integer_value".toUpperCase()).append(" IN ( ");
        whereClause.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?"))))
                .append(")");
        subParams.addAll(optionIds);

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    /**
     * Date range from a JSON value with optional "from" and "to" keys in yyyy-MM-dd form. Missing,
     * JSON-null or unparsable input on both keys returns null. Otherwise DATETIME_VALUE is bounded
     * by DateFormatter.getFromDate and getToDate of the given days.
     */
    private String buildDateTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        final JsonObject obj = CommonUtils.parseJson(selectedValue);
        final Date from = (obj == null || !obj.has("from") || obj.get("from").isJsonNull())
                ? null
                : DateFormatter.parse(obj.get("from").getAsString(), "yyyy-MM-dd");
        final Date to = (obj == null || !obj.has("to") || obj.get("to").isJsonNull())
                ? null
                : DateFormatter.parse(obj.get("to").getAsString(), "yyyy-MM-dd");

        if (from == null && to == null) {
            return null;
        }

        final StringBuilder whereClause = new StringBuilder();
        final List<Object> subParams = new ArrayList<>();

        final JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");

        // The flag writes " AND " between the two bounds only when both are present, so either
        // bound can stand alone.
        boolean flag = false;
        if (from != null) {
            flag = true;
            whereClause.append("ua.").append("datetime_value".toUpperCase()).append(" >= ").append("?")
                    .append(" ");
            subParams.add(DateFormatter.getFromDate(from));
        }
        if (to != null) {
            if (flag) {
                whereClause.append(" AND ");
            }
            whereClause.append("ua.").append("datetime_value".toUpperCase()).append(" <= ").append("?")
                    .append(" ");
            subParams.add(DateFormatter.getToDate(to));
        }

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    /**
     * Numeric range from a JSON value with optional "min" and "max" keys. A key counts only when
     * present, not JSON-null and accepted by CommonUtils.checkIsDouble. Example: {"min":5} adds
     * "ua.DOUBLE_VALUE >= ?" with the value 5.0. Neither bound returns null.
     */
    private String buildNumberTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        final JsonObject obj = CommonUtils.parseJson(selectedValue);
        final Double min = obj == null || !obj.has("min") || obj.get("min").isJsonNull()
                || !CommonUtils.checkIsDouble(obj.get("min").getAsString()) ? null
                        : Double.valueOf(obj.get("min").getAsDouble());
        final Double max = obj == null || !obj.has("max") || obj.get("max").isJsonNull() || !CommonUtils
                .checkIsDouble(obj.get("max").getAsString()) ? null : Double.valueOf(obj.get("max").getAsDouble());

        if (min == null && max == null) {
            return null;
        }

        final StringBuilder whereClause = new StringBuilder();
        final List<Object> subParams = new ArrayList<>();

        final JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");

        boolean flag = false;
        if (min != null) {
            flag = true;
            whereClause.append("ua.").append("double_value".toUpperCase()).append(" >= ").append("?")
                    .append(" ");
            subParams.add(min);
        }
        if (max != null) {
            if (flag) {
                whereClause.append(" AND ");
            }
            whereClause.append("ua.").append("double_value".toUpperCase()).append(" <= ").append("?")
                    .append(" ");
            subParams.add(max);
        }

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    /**
     * User-picker filter from a view attribute value split into user ids. No ids returns null. The
     * direct form selects USER_ID and matches LONG_VALUE. The mapped-by form selects LONG_VALUE
     * and matches USER_ID, so it finds the users named by the given holders.
     */
    private String buildUserTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters,
            boolean isMappedBy) throws SQLException {
        final List<Long> userIds = StringSplitter.splitToLongList(selectedValue);
        if (userIds.isEmpty()) {
            return null;
        }

        // The map carries the mapped-by flag into the general builder, so the self and manager
        // checks use the matching holder column.
        final Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("loggedInUser", loggedInUser);
        dataMap.put("conn", conn);
        dataMap.put("isMappedBy", isMappedBy);

        final StringBuilder whereClause = new StringBuilder();
        final List<Object> subParams = new ArrayList<>();

        final JdbcQuery query = buildCommonAttributeQuery(attribute, whereClause, subParams, indirectReporters,
                isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase(), dataMap);

        whereClause.append(" AND ");
        whereClause.append("ua.").append(isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase())
                .append(" IN ( ");
        whereClause.append(String.join(", ", Iterables.transform(userIds, Functions.constant("?"))))
                .append(")");
        subParams.addAll(userIds);

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    /* -----------------------------------------------------------------------
     * Fetch + map
     * ----------------------------------------------------------------------- */

    private int fetchUsers(JdbcQuery query, Connection conn, String countSql, String sql,
            final List<User> userVos) throws SQLException {
        // Runs the count SQL and then, only when the count is above zero, the page SQL. Both bind
        // the same values through the query, because both were rendered from one where clause and
        // contain the same spliced sub-queries. Returns the count; the rows go into userVos.
        int total = 0;
        try (final PreparedStatement stmtCount = conn.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY)) {
            query.setParameters(stmtCount);
            try (final ResultSet rsCount = stmtCount.executeQuery()) {
                // A count query that returns no row counts as 0, and the page query is skipped.
                total = rsCount.next() ? rsCount.getInt(1) : 0;
            }
            if (total > 0) {
                try (final PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (final ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            final User userVo = UserBuilder.build(rs);
                            userVos.add(userVo);
                        }
                    }
                }
            }
        }
        return total;
    }

    /**
     * Users whose row for a user-picker attribute names profileAttributeUserId in LONG_VALUE,
     * meaning the users who picked that user. Example: with a row USER_ID 10, LONG_VALUE 20 for
     * attribute 7, (7, 20) returns user 10.
     */
    public List<User> getMappedByUsers(Long companyId, Long attributeId, Long profileAttributeUserId,
            UserConverterConfig userConverterConfig) {

        final Query q = Query.select().from(UserEntity.class).alias(UserEntity.class, "u");

        StringBuilder on = new StringBuilder();
        on.append("u.").append("id".toUpperCase());
        on.append(" = ");
        on.append("p.").append("user_id".toUpperCase());
        q.join(UserProfileAttributeEntity.class, on.toString());
        q.alias(UserProfileAttributeEntity.class, "p");

        on = new StringBuilder();
        on.append("p.").append("profile_attribute_id".toUpperCase());
        on.append(" = ");
        on.append("a.").append("id".toUpperCase());
        q.join(ProfileAttributeEntity.class, on.toString());
        q.alias(ProfileAttributeEntity.class, "a");

        final List<Object> params = new ArrayList<>();
        final StringBuilder qStr = new StringBuilder();
        // Both user-picker types are accepted, so the same call serves single and multi pickers.
        qStr.append("a.").append("type".toUpperCase()).append(" IN ( ").append(" ?,? )");
        params.add(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value());
        params.add(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value());
        qStr.append(" AND ");
        qStr.append("a.").append("id".toUpperCase()).append(" = ").append("?").append(" ");
        params.add(attributeId);
        qStr.append(" AND ");
        qStr.append("p.").append("long_value".toUpperCase()).append(" = ").append("?").append(" ");
        params.add(profileAttributeUserId);

        q.where(qStr.toString(), params.toArray());

        final UserEntity[] entities = ao.find(UserEntity.class, q);
        final List<UserEntity> lst = Arrays.asList(entities);
        return lst.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity, userConverterConfig))
                .collect(Collectors.toList());
    }

}
