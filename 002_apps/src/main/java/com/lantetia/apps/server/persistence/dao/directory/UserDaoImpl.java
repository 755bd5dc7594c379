/*
 * Reads and writes directory users stored through ActiveObjects, and builds the hand-written SQL
 * behind paged user lists, pickers and filtered views. Simple lookups go through ao.find or
 * ao.get. The paged searches open a read-only TransactionalExecutor connection and assemble a
 * JdbcQuery from a WHERE text plus a parallel params list; fetchUsers then runs a count query and
 * a page query. Profile-attribute filters are built as separate sub-queries whose SQL text is kept
 * in the filter object under placeholder keys, spliced into the final SQL string after getSql,
 * with their values appended to the same outer params list. Most writes end by saving the entity
 * and passing the converted user to createHistory, and management-chain queries choose Oracle
 * CONNECT BY, a MySQL loop or a recursive WITH by database product name.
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
import java.util.Set;
import java.util.stream.Collectors;
import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Implementation class of User Dao
 */
@Component
@Transactional
@SuppressWarnings({"unchecked", "deprecation"})
public class UserDaoImpl implements UserDao<User> {
    // Per-instance SLF4J logger; the connection callbacks below log the failures they catch here
    // rather than rethrowing them.
    private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);

    // ActiveObjects handle, used directly for entity finds, counts and writes, and handed to each
    // JdbcQuery and to DaoHelper.quote alongside the connection when SQL is built.
    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    // Creates the executors whose callbacks receive a raw JDBC Connection; every call in this
    // class passes (true, false), a read-only executor that does not demand a new transaction.
    private final TransactionalExecutorFactory executorFactory;
    // Creates the revision row that each user history entry points to; see createHistory.
    private final HistoryRevisionDao<HistoryRevision> historyRevDao;
    // Only read in searchUsersForPicker, for the setting that turns multi-unit filtering on.
    private final SettingDao<Setting> settingDao;
    // Cache keyed by user key; updateUserRole and setRole drop the user's entry whenever they
    // replace that user's role mapping.
    private final ConditionsCache conditionsCache;

    public static final String REC_TABLE_ALLIES = " = C.";
    // Column name written into Oracle multi-line text filters where STRING_VALUE would otherwise
    // go; search later replaces ua.<this column> with a CAST of the first 500 characters of
    // STRING_VALUE to varchar2(500), in both the page and the count SQL.
    private static final String DUMMY_MULTILINE_TEXT_COLUMN = "DUMMY_MULTILINE_TEXT_COLUMN";
    public static final String USER_ALLIES = " = u.";
    // Join fragment for ON clauses against the user-role alias ur, giving text such as u.ID =
    // ur.USER_ID.
    public static final String USER_ROLE_ALLIES = " = ur.";
    // Same text as the middle of the keys $<id>_PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER_<id>$ that
    // the profile-attribute builders write into the WHERE text and buildReplaceAttributeQuery
    // later swaps for sub-query SQL; the builders spell the literal out rather than using this
    // field.
    private static final String PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER = "PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER";
    public static final String EXISTS = " EXISTS (";
    public static final String NOT_EXISTS = " NOT EXISTS (";
    // Same text as the middle of the not-exists placeholder keys; the #1_ and #2_ variants built
    // from it let one attribute carry several companion sub-queries without key clashes.
    private static final String PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER = "PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER";
    // Same text as the dataMap keys loggedInUser, SUB_FILTER_PARAM, CONDITION and OPTION_ID,
    // through which the filter builders pass context to their helpers.
    private static final String LOGGED_IN_USER = "loggedInUser";
    private static final String SUB_FILTER_PARAM = "SUB_FILTER_PARAM";
    private static final String CONDITION = "CONDITION";
    private static final String OPTION_ID = "OPTION_ID";

    // All dependencies arrive through the constructor and are kept final; the
    // TransactionalExecutorFactory is imported from the host with @ComponentImport.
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

    // Sort property that the order builders treat as the default key and as the tiebreaker
    // appended when it is not already a key.
    private static final String DISPLAY_NAME = "displayName";

    // dataMap key: true when a user-picker filter works on the picked user held in LONG_VALUE
    // rather than on the owning user in USER_ID.
    private static final String IS_MAPPED_BY = "isMappedBy";

    // dataMap key under which the JDBC Connection is handed to the sub-query builders.
    private static final String CONN = "conn";

    // Map keys that search uses to hand the page SQL and the count SQL to
    // buildReplaceAttributeQuery and read both back.
    private static final String USER_SQL = "USER_SQL";
    private static final String USER_COUNT_SQL = "USER_COUNT_SQL";

    // Returns one page of users matching the filter's id lists, usernames, search text and
    // exclusions, sorted by the pageable's sort or by display name. The page and its total come
    // from two SQL statements built on one JdbcQuery inside a read-only connection callback, and
    // UserBuilder.setRelatedData fills related data as the converter config asks once the callback
    // has returned. companyId is not read.
    @Override
    public Page<User> findAll(Long companyId, UserFilter filter, Pageable pageable,
                              UserConverterConfig userConverterConfig) {

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Page<User> results = executor.execute(connection -> {

            // The select list starts from UserBuilder.FIELDS; sort columns from joined tables are
            // appended to it next.
            StringBuilder fieldsStr = new StringBuilder();
            fieldsStr.append(StringUtils.join(UserBuilder.FIELDS, ","));

            List<User> userVos = new ArrayList<>();
            int total = 0;
            try {
                // An unsorted request falls back to display name ascending, so pages come in a
                // defined order and buildOrderClause adds no tiebreaker, displayName already being
                // a key.
                Sort sort = pageable.getSort();
                if (sort.isUnsorted()) {
                    sort = Sort.by(Sort.Direction.ASC, DISPLAY_NAME);
                }

                // Must run before the JdbcQuery is built, because the field list is fixed as a
                // string when it is passed to the constructor; the r, d and mu aliases these extra
                // columns use come from the joins buildOrderClause adds later.
                sortbyColumnName(fieldsStr, sort);

                JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);
                // The main table is aliased u; every WHERE fragment built below refers to user
                // columns as u.<COLUMN>.
                usersQuery.from(UserEntity.class)
                        .alias(UserEntity.class, "u");

                // whereClause and params grow together: each helper appends a condition and then
                // the values for its ? marks, and both must keep the same order because the values
                // are bound by position.
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // The id lists move into a UserFilterVo with no conditions set, and every filter
                // builder treats a null condition like isAnyOf, so each non-empty list becomes an
                // IN or EXISTS condition.
                UserFilterVo userFilter = getUserFilter(filter);
                // An empty UserVo is passed as the logged-in user; among the builders called here
                // only the profile-attribute ones read it.
                buildFilterWhereClause(userFilter, whereClause, params, connection, new UserVo());

                // Username, search-text and exclusion conditions come after the filter conditions,
                // so their values land after the filter values in params.
                buildWhereClause(filter, usersQuery, whereClause, params);

                StringBuilder orderClause = new StringBuilder();

                String countSql = "";

                // select users from database in random order
                if (filter.getSelectRandomUsers()) {
                    // Random ordering is database specific, so its clause comes from SqlUtils by
                    // product name and is appended to the WHERE text itself. No order() is set,
                    // and the count SQL taken next is built from the same WHERE text, so it
                    // carries that clause too.
                    String databaseProductName = connection.getMetaData().getDatabaseProductName();
                    whereClause.append(" " + SqlUtils.getRandomOrderClause(databaseProductName));
                    usersQuery.where(whereClause.toString(), params.toArray());
                    countSql = usersQuery.getSql(UserEntity.class, true);
                } else {
                    usersQuery.where(whereClause.toString(), params.toArray());
                    // buildOrderClause also adds the role, designation or manager joins that the
                    // extra select columns need, so it runs before either SQL string is taken.
                    buildOrderClause(usersQuery, orderClause, sort);
                    // Taken after where() but before order() and limit(), so it counts every
                    // matching user rather than one page; getSql(..., true) gives the count form,
                    // whose single column fetchUsers reads.
                    countSql = usersQuery.getSql(UserEntity.class, true);
                    usersQuery.order(orderClause.toString());
                }
                // The long offset from Pageable is narrowed to int; page 2 of size 20 gives offset
                // 40 and at most 20 rows.
                usersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

                String sql = usersQuery.getSql(UserEntity.class);
                // fetchUsers runs the count first and skips the page query when the count is 0;
                // its return value becomes the page total.
                total = fetchUsers(usersQuery, connection, countSql, sql, userVos);

            } catch (Exception e) {
                // Errors inside this block are logged and swallowed: the caller gets the rows
                // gathered so far with a total of 0.
                logger.error("Exception in findAll", e);
            }

            return new PageImpl<>(userVos, pageable, total);
        });

        // Runs on the finished page after the connection callback has returned, adding the related
        // data the converter config asks for.
        UserBuilder.setRelatedData(ao, results, userConverterConfig);
        return results;
    }

    // Copies the six id lists of a UserFilter into a UserFilterVo; usernames, search text and
    // exclude ids are left out because buildWhereClause reads those straight from the UserFilter.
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

    // Appends the columns that sorting by role, designation or manager needs to the select list;
    // every other sort key is a user column that is already selected. Example: a sort on manager
    // then displayName adds only ', mu.DISPLAY_NAME as MANAGER_NAME'. The aliases r, d and mu
    // exist only once buildOrderClause has added the matching joins.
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

    // Turns the Sort into ORDER BY text and adds the LEFT joins its keys need; unknown property
    // names are dropped. If anything was added and displayName was not one of the keys, display
    // name ascending is appended as a tiebreaker, so sorting by role descending yields 'r.LABEL
    // DESC, u.DISPLAY_NAME ASC'.
    private void buildOrderClause(JdbcQuery usersQuery, StringBuilder orderClause, Sort sort) {
        boolean defaultOrderAdded = false;
        for (Sort.Order order : sort) {
            String by = order.getProperty();
            Sort.Direction dir = order.getDirection();
            if ("role".equals(by)) {
                getUserRole(usersQuery, orderClause, dir);
            } else if ("designation".equals(by)) {
                // LEFT join keeps users without a designation in the result; their NULL d.NAME
                // sorts wherever the database places NULLs.
                usersQuery.join(DesignationEntity.class, "d.ID = u.DESIGNATION_ID", "LEFT").alias(DesignationEntity.class, "d");
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }
                orderClause.append("d.NAME").append(" ").append(dir.name());
            } else if ("manager".equals(by)) {
                // The user table is joined to itself for the manager; joinAlias names this copy mu
                // because alias(UserEntity.class, ...) already names the main table u.
                usersQuery.join(UserEntity.class, "mu.ID = u.MANAGER_ID", "LEFT");
                usersQuery.joinAlias(UserEntity.class, "mu");
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }
                // Orders by the MANAGER_NAME column alias that sortbyColumnName put in the select
                // list, so that method must have run for the same Sort.
                orderClause.append("MANAGER_NAME").append(" ").append(dir.name());
            } else {
                // Any other property is taken as a user column; the returned flag records whether
                // displayName was among the keys.
                defaultOrderAdded = getByColName(orderClause, defaultOrderAdded, by, dir);
            }
        }

        // An empty clause stays empty, so no tiebreaker is added when no sort key was recognised.
        if (orderClause.toString().length() > 0 && !defaultOrderAdded) {
            orderClause.append(", u.DISPLAY_NAME ASC");
        }
    }

    // Maps a sort property to its UserEntity column through AOUtils.getFieldName; a blank result
    // means no such column and the key is skipped. Returns true once displayName has been added
    // and otherwise passes back the flag it was given, so an earlier displayName key is not
    // forgotten.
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

    // Adds the ur and r LEFT joins for a role sort and appends r.LABEL with the direction; the ur
    // join is added only when the query has none for UserRoleEntity yet.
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

    // Adds the UserFilter conditions that getUserFilter does not carry: usernames as an exact IN
    // list, search text as a case-insensitive substring match on display name, then exclude ids.
    // Each non-empty input adds one condition followed by its values.
    private void buildWhereClause(UserFilter filter, JdbcQuery usersQuery, StringBuilder whereClause, List<Object> params) {
        // where username in 
        if (!CollectionUtils.isEmpty(filter.getUsernames())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("u.").append("USERNAME").append(" in (");
            // One ? per username joined with commas, so three usernames give '?, ?, ?'; the
            // usernames themselves follow in params in the same order.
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
            // Both sides are lowered for a case-insensitive match: search text 'Ann' becomes the
            // parameter '%ann%', which matches a display name such as 'Joanne'.
            whereClause.append(" LOWER(")
                    .append("u.")
                    .append(usersQuery.processId("display_name".toUpperCase())).append(") LIKE ? ");
            params.add("%" + filter.getSearchText().toLowerCase() + "%");
        }
        excludeIds(filter, whereClause, params);
    }

    // Appends u.ID not in (...) with one ? per excluded id; a null or empty list adds nothing.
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

    // Applies the designation condition: isAnyOf, is or no condition with ids give IN; isNoneOf
    // with ids keeps users with no designation or one outside the list; isEmpty and isNotEmpty
    // test for NULL. Any other condition, or a list condition without ids, adds nothing.
    private void buildDesignationFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params) {
        if (("isAnyOf".equals(filters.getDesignationCondition()) || "is".equals(filters.getDesignationCondition())
                || filters.getDesignationCondition() == null)
                && !CollectionUtils.isEmpty(filters.getDesignationIds())) {
            getDesignationIds(filters, whereClause, params);
        } else if ("isNoneOf".equals(filters.getDesignationCondition()) && !CollectionUtils.isEmpty(filters.getDesignationIds())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            // IS NULL is ORed in because NOT IN alone is never true for a NULL DESIGNATION_ID and
            // would drop users without a designation; two ids give '( u.DESIGNATION_ID IS NULL OR
            // u.DESIGNATION_ID not in (?, ?))'.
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

    // Appends the designation IN list and its values; the caller has already checked that the id
    // list is non-empty.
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

    // Loads by primary key and converts with TransformUtils.toUserFromEntity; the Optional is
    // empty only when that conversion gives null. companyId is not read.
    @Deprecated
    @Override
    public Optional<User> findById(Long companyId, Long id) {
        UserEntity entity = getUserEntity(id);
        return Optional.ofNullable(TransformUtils.toUserFromEntity(entity));
    }

    // Same primary-key lookup, converted through UserConverter with the given config, which
    // decides how much related data comes along.
    @Override
    public Optional<User> findById(Long companyId, Long id,
                                   UserConverterConfig userConverterConfig) {
        UserEntity entity = getUserEntity(id);
        return Optional.ofNullable(UserConverter.userEntityToVo(entity, userConverterConfig));
    }

    // Matches on both ID and STATUS, so an inactive or deleted user yields an empty Optional even
    // though its row exists; only the first found row is converted.
    @Override
    public Optional<User> findActiveById(Long companyId, Long id,
                                         UserConverterConfig userConverterConfig) {
        UserEntity[] entities = ao.find(UserEntity.class, Query.select().where("id".toUpperCase() + " = ? AND " + "status".toUpperCase() + " = ?", id, User.ACTIVE));
        User user = null;
        if (entities.length > 0) {
            UserEntity entity = entities[0];
            user = UserConverter.userEntityToVo(entity, userConverterConfig);
        }
        return Optional.ofNullable(user);
    }

    // Looks up by the KEY column, which holds the account id, and converts the first match with
    // TransformUtils; no match gives an empty Optional.
    @Deprecated
    @Override
    public Optional<User> findByKey(Long companyId, String key) {

        UserEntity[] entities =
                ao.find(UserEntity.class, Query.select().where("key".toUpperCase() + " = ?", key));
        User user = null;
        if (entities.length > 0) {
            user = TransformUtils.toUserFromEntity(entities[0]);
        }

        return Optional.ofNullable(user);
    }

    // Same KEY lookup converted with UserConverter and the given config; create relies on it to
    // find an existing account before inserting.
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

    // Returns users for a picker: key or display name contains the query text, optionally narrowed
    // by status, excluded role names, a must-include id list and, when multi-unit support is on
    // and checkUnit is set, by unit. Results are ordered by display name and paged, and each row
    // can have its role and manager loaded. companyId is only used to read the setting.
    @Override
    public List<User> searchUsersForPicker(Long companyId, String query, List<Integer> statusIds,
                                           Pageable pageable, List<String> excludedRoles, List<Long> units,
                                           boolean checkUnit, boolean includeManager, boolean includeRole,
                                           List<Long> mustIncludeUsers) {

        Optional<Setting> opt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        // A missing setting, or any value other than 'true' in some letter case, reads as false,
        // so unit filtering happens only when the setting says true.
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

                // Key and display name are matched case-insensitively, with LOWER applied to each
                // column and to the bound pattern.
                whereClause.append("(LOWER(").append(usersQuery.processId("key".toUpperCase())).append(")")
                        .append(" LIKE LOWER(?)")
                        .append(" OR ")
                        .append("LOWER(").append(usersQuery.processId("display_name".toUpperCase())).append(")")
                        .append(" LIKE LOWER(?))");
                // Two copies of the same pattern, one for each LIKE in the condition above; query
                // 'jo' gives '%jo%' twice.
                params.add("%" + query + "%");
                params.add("%" + query + "%");

                // role not in
                if (CollectionUtils.isNotEmpty(excludedRoles)) {
                    // Role exclusion needs the ur and r joins; users are kept whose joined role
                    // NAME is not one of excludedRoles.
                    StringBuilder on = new StringBuilder();
                    on.append("u.").append("id".toUpperCase()).append(USER_ROLE_ALLIES).append("user_id".toUpperCase());
                    usersQuery.join(UserRoleEntity.class, on.toString()).alias(UserRoleEntity.class, "ur");
                    on = new StringBuilder();
                    on.append("ur.").append("role_id".toUpperCase()).append(" = ").append("r.").append("id".toUpperCase());
                    usersQuery.join(RoleEntity.class, on.toString()).alias(RoleEntity.class, "r");

                    // The leading AND needs no emptiness check because the search condition always
                    // opens the WHERE text.
                    whereClause.append(" AND ");
                    String rolePlaceHolder = String
                            .join(", ", Iterables.transform(excludedRoles, Functions.constant("?")));
                    whereClause.append("r.").append("name".toUpperCase()).append(" NOT IN (").append(rolePlaceHolder)
                            .append(")");
                    params.addAll(excludedRoles);
                }
                // where status in
                if (CollectionUtils.isNotEmpty(statusIds)) {
                    // Status ids are matched with IN; a null or empty list leaves every status in.
                    whereClause.append(" AND ");
                    String statusPlaceHolder = String.join(", ", Iterables.transform(statusIds, Functions.constant("?")));
                    whereClause.append("u.").append("status".toUpperCase()).append(" IN ( ").append(statusPlaceHolder)
                            .append(")");
                    params.addAll(statusIds);
                }

                //id also in must include users list
                if (CollectionUtils.isNotEmpty(mustIncludeUsers)) {
                    // This IN list is ANDed with the other conditions, so only listed ids that
                    // also match the search, status and role conditions can appear.
                    whereClause.append(" AND ");
                    String statusPlaceHolder = String.join(", ", Iterables.transform(mustIncludeUsers, Functions.constant("?")));
                    whereClause.append("u.").append("id".toUpperCase()).append(" IN ( ").append(statusPlaceHolder)
                            .append(")");
                    params.addAll(mustIncludeUsers);
                }

                // The unit condition goes in as a marker string because its sub-query is generated
                // separately; addUnitClause appends 'AND u.ID IN ( marker)' plus its values, and
                // the marker becomes SQL after getSql.
                String unitSubQueryPlaceHolder = "$UNIT_SUB_QUERY_PLACEHOLDER$";
                addUnitClause(unitsEnabled, checkUnit, unitSubQueryPlaceHolder, units, whereClause, params);
                usersQuery.where(whereClause.toString(), params.toArray());

                StringBuilder orderClause = new StringBuilder();
                orderClause.append("u.").append("display_name".toUpperCase()).append(" ASC");
                usersQuery.order(orderClause.toString());
                usersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

                String sql = usersQuery.getSql(UserEntity.class);
                // The marker is replaced only when addUnitClause wrote it; the ? marks of
                // buildUnitSubQuery are bound from the values addUnitClause already put at the end
                // of params.
                if (sql.indexOf(unitSubQueryPlaceHolder) != -1) {
                    String subSql = buildUnitSubQuery(connection, units);
                    sql = sql.replace(unitSubQueryPlaceHolder, subSql);
                }

                // Scroll-insensitive, read-only statement: setParameters binds the values given to
                // where(), unit values included, and the statement and result-set properties come
                // from the JdbcQuery.
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {

                    usersQuery.setParameters(stmt);
                    usersQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        usersQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            // Role and manager loading in buildUserObject runs one or two further
                            // queries for each row.
                            userVos.add(buildUserObject(rs, includeManager, includeRole));
                        }
                    }
                }

            } catch (Exception e) {
                // Errors are logged and the rows read so far are returned.
                logger.error("Exception in user picker", e);
            }
            return userVos;
        });

        return result;
    }

    // Adds the unit condition only when the setting is on and the caller asks for it. Its values
    // match the ? marks buildUnitSubQuery will write: the unit ids when there are any, otherwise a
    // single FALSE for that sub-query's IS_ACTIVE = ? test.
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

    // Builds the unit sub-query over users d LEFT joined to their team rows ut and teams t. With
    // units it selects users in a team of one of those units; without units it selects users with
    // no team, in a team with no unit, or in a team that has a unit but IS_ACTIVE false. Only the
    // SQL text is returned, and its values are bound from the outer params list.
    private String buildUnitSubQuery(Connection connection, List<Long> units) throws SQLException {
    	StringBuilder whereClause = new StringBuilder();
    	List<Object> params = new ArrayList<Object>();
        String fields = new StringBuilder().append("d.").append("id".toUpperCase()).toString();
    	JdbcQuery usersQuery = new JdbcQuery(connection, ao, fields, false);
    	
        usersQuery.from(UserEntity.class).alias(UserEntity.class, "d");
        
        StringBuilder on = new StringBuilder();
        on.append("d.").append("id".toUpperCase());
        on.append(" = ");
        on.append("ut.").append("user_id".toUpperCase());
        // LEFT joins keep users without a team row, which the no-units branch selects through
        // ut.TEAM_ID IS NULL.
        usersQuery.join(UserTeamEntity.class, on.toString(), "LEFT").alias(UserTeamEntity.class, "ut");
        
        on = new StringBuilder();
        on.append("ut.").append("team_id".toUpperCase());
        on.append(" = ");
        on.append("t.").append("id".toUpperCase());
        usersQuery.join(TeamEntity.class, on.toString(), "LEFT").alias(TeamEntity.class, "t");
        
        if(CollectionUtils.isNotEmpty(units)) {
        	whereClause.append("t.").append("unit_id".toUpperCase()).append(" IN ( ");
        	whereClause.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");
        	params.addAll(units);
        	
        } else {
        	// This branch writes exactly one ?, the IS_ACTIVE test, matching the single FALSE that
        	// addUnitClause put in the outer params.
        	whereClause.append("ut.").append("team_id".toUpperCase()).append(" IS NULL");
        	whereClause.append(" OR ");
        	whereClause.append("t.").append("unit_id".toUpperCase()).append(" IS NULL");
        	whereClause.append(" OR (");
        	whereClause.append("t.").append("unit_id".toUpperCase()).append(" IS NOT NULL");
        	whereClause.append(" AND ");
        	whereClause.append("t.").append("is_active".toUpperCase()).append(" = ?)");
        	params.add(false);
        }        
        usersQuery.where(whereClause.toString(), params.toArray());
        
        // Only the SQL text is used; the values for its ? marks are the ones addUnitClause placed
        // in the outer params.
        return usersQuery.getSql(UserEntity.class);
    }

    /**
     * Build User VO object : handle manager or role request as per parameter
     *
     * @param rs result set positioned at the user row
     * @param includeManager whether to load the manager
     * @param includeRole whether to load the role
     * @return the built user
     * @throws SQLException on result set access errors
     */
    User buildUserObject(ResultSet rs, boolean includeManager, boolean includeRole) throws SQLException {
        //We will always get root values
        User userVo = UserBuilder.build(rs);

        // Loads the user-role rows for this user and converts only the first, with permission,
        // module and option configs so the role carries its permissions; with no row the roles
        // stay unset.
        if (includeRole){
            //get role query by user
            Query q = Query.select().alias(UserRoleEntity.class, "urm")
                    .where("urm.USER_ID = ? ", userVo.getId());
            //get userRole object here            
            UserRoleEntity[] userRoleEntities = ao.find(UserRoleEntity.class, q);
            UserRoleEntity userRole = null;
            if (userRoleEntities != null && userRoleEntities.length > 0 && userRoleEntities[0] != null) {
                userRole = userRoleEntities[0];
                Set<RoleVo> roles = new HashSet<>();
                RoleEntity roleEntity = userRole.getRole();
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
        //manager query if we have a manager set by user
        if (includeManager && userVo.getManager() != null && userVo.getManager().getId() > 0) {
            UserEntity manager = ao.get(UserEntity.class, userVo.getManager().getId());
	        UserConverterConfig userConverterConfig = new UserConverterConfig();
	        User managerVo = UserConverter.userEntityToVo(manager, userConverterConfig);
            userVo.setManager(managerVo);
        }

        return userVo;
    }

    // Creates a user with its role mapping and team memberships, then records an INSERTED history
    // entry. If a user with the same account id in KEY exists, that user is returned unchanged and
    // nothing is written. synchronized makes the lookup and the insert one step for callers of
    // this bean instance, so two concurrent creates for one account on it do not both insert.
    @Override
    public synchronized User create(Long companyId, UserVo userVo) {
    	Optional<User> existingUser = this.findByKey(null, userVo.getAccountId(), new UserConverterConfig());
    	if(existingUser.isPresent()) {
    		return existingUser.get();
    	}
    	
        // Status defaults to ACTIVE when the VO has none; manager and designation ids are stored
        // only when those objects are present.
        UserEntity user = ao.create(UserEntity.class,
                new DBParam("key".toUpperCase(), userVo.getAccountId()),
                new DBParam("username".toUpperCase(), userVo.getUsername()),
                new DBParam("display_name".toUpperCase(), userVo.getDisplayName()),
                new DBParam("manager_id".toUpperCase(), userVo.getManager() != null ? userVo.getManager().getId() : null),
                new DBParam("designation_id".toUpperCase(), userVo.getDesignation() != null ? userVo.getDesignation().getId() : null),
                new DBParam("time_zone".toUpperCase(), userVo.getTimeZone()),
                new DBParam("status".toUpperCase(), userVo.getStatus() != null ? userVo.getStatus() : User.ACTIVE),
                new DBParam("external_id".toUpperCase(), userVo.getExternalId() != null ? userVo.getExternalId() : null));
        // Audit fields are set before the save below, so they are written with it.
        AOUtils.setAuditInfoOnCreate(user, authContext);
        		
        //get default-role;        
        RoleEntity role = getOrDefaultRole(userVo);
        //create entry in user-role mapping table
        ao.create(UserRoleEntity.class,
                new DBParam("role_id".toUpperCase(), role.getId()),
                new DBParam("user_id".toUpperCase(), user.getId()));
        // Each team in the VO gets its own mapping row; a null or empty team list creates none.
        if(userVo.getTeams() != null && !userVo.getTeams().isEmpty()) {
        	for (Team t : userVo.getTeams()) {
        		ao.create(UserTeamEntity.class,
        				new DBParam("team_id".toUpperCase(), t.getId()),
        				new DBParam("user_id".toUpperCase(), user.getId()));
        	}
        }
        
        user.save();
	    // Converted with designation, team, role and nested user configs so the INSERTED history
	    // JSON covers those relations.
	    UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig(), new TeamConverterConfig(), new RoleConverterConfig(), new UserConverterConfig());
	    User created = UserConverter.userEntityToVo(user, userConverterConfig);
        createHistory(created, HistoryAction.INSERTED);
        return created;
    }

    // Replaces the user's role mappings with one row for the given role, unless the user already
    // holds that role in one of its rows. Returns the reloaded user with its old state attached
    // only when a change was written; a missing user, a null role or an unchanged role give null.
    @Override
    public User updateUserRole(Long companyId, Long userId, Role role) {
        //1. get existing role and assess if an update is required
        UserEntity userEntity = getUserEntity(userId);
        User oldState = null, updated = null;
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
        
        if (userEntity != null ) {
            oldState = UserConverter.userEntityToVo(userEntity, userConverterConfig);
            if (role != null) {
                UserRoleEntity[] oldRoles = userEntity.getRoles();
                boolean found = false;
                // Every existing row is checked, so a user holding several roles, one of them this
                // role, is left as it is.
                for (UserRoleEntity ur : oldRoles) {
                    if (role.getId().equals(ur.getRole().getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    //1. delete old entries for this user
                    ao.delete(oldRoles);

                    //2. create new entries for supplied role
                    ao.create(UserRoleEntity.class,
                            new DBParam("role_id".toUpperCase(), role.getId()),
                            new DBParam("user_id".toUpperCase(), userId));

                    // Drops the conditions cache entry for this user's key once the mapping has
                    // changed.
                    conditionsCache.invalidateCache(userEntity.getKey());
                    AOUtils.setAuditInfoOnModify(userEntity, authContext);
                    userEntity.save();
                    // Reloaded from the store so the returned user and its history show the new
                    // role row.
                    updated = UserConverter.userEntityToVo(getUserEntity(userId), userConverterConfig);
                    updated.setOldState(oldState);
                    createHistory(updated, HistoryAction.UPDATED);
                }
                // Reached with null when the role was already assigned: nothing was saved and no
                // history written.
                return updated;
            }
        }

        return updated;
    }

    // Updates a user's fields, manager, designation, role and teams, then saves and records an
    // UPDATED history entry holding the previous state. Returns null when no user has the VO's id.
    // companyId is not read.
    @Override
    public User update(Long companyId, UserVo user) {
        UserEntity userEntity = getUserEntity(user.getId());
        if (userEntity == null) {
            return null;
        }
	    UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig(), new TeamConverterConfig(), new RoleConverterConfig(), new UserConverterConfig());
        User oldState = UserConverter.userEntityToVo(userEntity, userConverterConfig);
        // Blank display name, username and time zone, and null status and external id, leave the
        // stored values unchanged, so callers may send partial VOs for these fields.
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
        // Manager and designation behave differently from the fields above: a null value clears
        // the stored link instead of keeping it, so callers must always send the current ones.
        if (user.getManager() != null) {
            UserEntity manager = getUserEntity(user.getManager().getId());
            userEntity.setManager(manager);
        } else {
            userEntity.setManager(null);
        }
        if (user.getDesignation() != null) {
            DesignationEntity des = ao.get(DesignationEntity.class, user.getDesignation().getId());
            userEntity.setDesignation(des);
        } else {
            userEntity.setDesignation(null);
        }
        // The role is only touched when the VO carries one; otherwise the existing mapping stays.
        if(user.getRole() != null) {
        	setRole(userEntity, user);
        }
        // Teams are always rebuilt from the VO, so a null or empty team list removes every
        // membership.
        setTeams(userEntity, user);

        AOUtils.setAuditInfoOnModify(userEntity, authContext);
        userEntity.save();
        
        // Reloaded after the save so role and team rows written through ao.create are part of the
        // new state compared with oldState in the history.
        User updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), userConverterConfig);
        updated.setOldState(oldState);
        createHistory(updated, HistoryAction.UPDATED);
        return updated;
    }

    // Rebuilds the user's team memberships from the VO. Teams this user leads have their lead
    // cleared first, then all old rows go, and the lead is restored only for teams still in the
    // new list. Example: the user leads team 5 and belongs to 5 and 7; a new list [5, 9] leaves
    // rows for 5 and 9, with the user still leading 5.
    private void setTeams(UserEntity userEntity, UserVo user) {
    	Set<Long> leadingTeams = new HashSet<>();
    	UserTeamEntity[] ut = ao.find(UserTeamEntity.class, "USER_ID = ?", user.getId());
    	for (UserTeamEntity ute : ut) {
    		// Compares the team lead's id with the VO id, so the VO id must be that of the stored
    		// user.
    		if(ute.getTeam().getLead() != null && ute.getTeam().getLead().getId().equals(user.getId())) {
    			leadingTeams.add(ute.getTeam().getId());
    			ute.getTeam().setLead(null);
    			ute.getTeam().save();
    		}
    	}
    	// All old memberships are deleted in one call, after the lead links have been cleared.
    	ao.delete(ut);
    	
    	if(CollectionUtils.isNotEmpty(user.getTeams())) {
    		for (Team team : user.getTeams()) {
    			ao.create(UserTeamEntity.class,
				new DBParam("team_id".toUpperCase(), team.getId()),
				new DBParam("user_id".toUpperCase(), user.getId()));
    			
    			// Only teams the user led before are handed back; joining a new team never makes
    			// the user its lead.
    			if(leadingTeams.contains(team.getId())) {
    				TeamEntity t = ao.get(TeamEntity.class, team.getId());
    				t.setLead(userEntity);
    				t.save();
    			}
    		}
    	}
    }

    // Same role replacement as updateUserRole but without save or history, because update saves
    // the entity and writes history itself.
    private void setRole(UserEntity userEntity, UserVo user) {
    	UserRoleEntity[] oldRoles = userEntity.getRoles();
        boolean found = false;
        for (UserRoleEntity ur : oldRoles) {
            if (user.getRole().getId().equals(ur.getRole().getId())) {
                found = true;
                break;
            }
        }
        if (!found) {
            //1. delete old entries for this user
            ao.delete(oldRoles);

            //2. create new entries for supplied role
            ao.create(UserRoleEntity.class,
                    new DBParam("role_id".toUpperCase(), user.getRole().getId()),
                    new DBParam("user_id".toUpperCase(), user.getId()));

            conditionsCache.invalidateCache(userEntity.getKey());
        }
    }

    // Updates only display name, username, time zone and status, skipping blank or null values,
    // then records an UPDATED history entry; manager, designation, role and teams are left alone.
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
        // The user is reloaded after the save, with role data, to build both the returned value
        // and its history.
        User updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), userConverterConfig);
        updated.setOldState(oldState);
        createHistory(updated, HistoryAction.UPDATED);
        return updated;
    }

    /**
     * Records a history entry for the user when it yields history JSON for the action.
     *
     * @param user
     * @param action
     */
    private void createHistory(User user, HistoryAction action) {
        // The history JSON comes from the user for this action; a blank result means no revision
        // and no history row are created.
        String jsonHistVal = user.getHistoryJson(action);
        if (StringUtils.isNotBlank(jsonHistVal)) {
        	
        	// At debug level the full call stack is logged together with the JSON, showing which
        	// caller produced the history entry.
        	if (logger.isDebugEnabled()) {
        		String stackTrace = ExceptionUtils.getStackTrace(new Throwable("createHistory: Logging stack trace to debug user update history"));
    			logger.debug(stackTrace);
    			logger.debug("Logging history json {}",jsonHistVal);				
    		}	
        	
            // The revision is created first because the history row stores its id.
            HistoryRevision hr = historyRevDao.create(null);
            // Designation and manager ids are stored as columns beside the JSON value, taken from
            // the user's current state.
            ao.create(UserHistoryEntity.class,
                    new DBParam("HISTORY_REVISION_ID", hr.getId()),
                    new DBParam("USER_ID", user.getId()),
                    new DBParam("DESIGNATION_ID", user.getDesignation() != null ? user.getDesignation().getId() : null),
                    new DBParam("MANAGER_ID", user.getManager() != null ? user.getManager().getId() : null),
                    new DBParam("action".toUpperCase(), action.value()),
                    new DBParam("value".toUpperCase(), jsonHistVal));
        }
    }

    // Counts user-role rows joined to the role with this NAME whose user is ACTIVE. companyId is
    // not read.
    @Override
    public Long findCountByRoleName(Long companyId, String roleName) {
        Query q = Query.select()
        		.alias(UserRoleEntity.class, "urm")
        		.alias(RoleEntity.class, "r")
        		.alias(UserEntity.class, "u")
        		.join(RoleEntity.class, "r.ID = urm.ROLE_ID")
        		.join(UserEntity.class, "u.ID = urm.USER_ID")
                .where("r.NAME = ? AND u.STATUS = ?", roleName, User.ACTIVE);

        return new Long(ao.count(UserRoleEntity.class, q));
    }

        // Returns the users allowed to approve a leave request: status in statusIds, username, key
        // or display name containing the query, and at least one of the approval permission rules
        // below. Only the page content is returned; the page total stays 0 and is dropped.
        @Override
        public List<User> getUsersForApproverPicker(Long companyId, final String query, final List<Integer> statusIds, Pageable pageable, final Long managerId, final Long requestForUserId, final List<Long> indirectManagers) {
            TransactionalExecutor executor = executorFactory.createExecutor(true, false);
            // The raw ConnectionCallback cast lets the lambda return a PageImpl, which is built
            // only to carry the content out of the callback.
            Page<User> results = (Page<User>) executor.execute(
                    (ConnectionCallback) (Connection connection) -> {
                        StringBuilder fieldsStr = new StringBuilder();
                        fieldsStr.append(StringUtils.join(UserBuilder.FIELDS, ","));
                        List<User> userVos = new ArrayList<>();
                        int total = 0;
                        try {
                            Sort sort = pageable.getSort();
                            if (sort.isUnsorted()) {
                                sort = Sort.by(Sort.Direction.ASC, new String[]{"displayName"});
                            }
                            // Adds the select columns needed for role, designation or manager
                            // sorting, as sortbyColumnName does.
                            fieldsStr = getOrderClause(sort, fieldsStr);
                            final JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);
                            usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");
                            StringBuilder whereClause = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            // Joins user to role to permission rows; a user with several matching
                            // permission rows comes back several times until distinct() collapses
                            // them.
                            usersQuery.join(UserRoleEntity.class, "u." + "id".toUpperCase() + " = ur." + "user_id".toUpperCase()).alias(UserRoleEntity.class, "ur");
                            usersQuery.join(RoleEntity.class, "ur.ROLE_ID = r.ID").alias(RoleEntity.class, "r");
                            usersQuery.join(PermissionsEntity.class, "r.ID = p.ROLE_ID").alias(PermissionsEntity.class, "p");

                            // No emptiness check is made here, so statusIds must hold at least one
                            // status.
                            whereClause.append(" u.STATUS in (");
                            String statusPlaceHolder = String.join(", ", Iterables.transform(statusIds, Functions.constant("?")));
                            whereClause.append(statusPlaceHolder).append(") ");
                            params.addAll(statusIds);
                            // Quoted column names for the unaliased column references in the text
                            // match below.
                            String keyColumn = DaoHelper.quote("key".toUpperCase(), ao);
                            String displayNameColumn = DaoHelper.quote("display_name".toUpperCase(), ao);
                            String usernameColumn = DaoHelper.quote("username".toUpperCase(), ao);

                            whereClause.append(" AND (LOWER(").append(usernameColumn).append(") LIKE LOWER(?) ");
                            whereClause.append(" OR LOWER(").append(keyColumn).append(") LIKE LOWER(?) ");
                            whereClause.append(" OR LOWER(").append(displayNameColumn).append(") LIKE LOWER(?) ) ");

                            // Three copies of the pattern, matching the three LIKE marks in order.
                            params.add("%" + query + "%");
                            params.add("%" + query + "%");
                            params.add("%" + query + "%");

                            // All permission rules sit in one parenthesised OR group that is ANDed
                            // with the status and text conditions; each rule requires PERMISSION
                            // true under the prm_leave_approve_reject_req module.
                            whereClause.append("AND (");

                            //can approve own leaves
                            whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
                            whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
                            whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");
                            whereClause.append("u.").append("id".toUpperCase()).append(" = ? )");
                            // Each rule binds values in the order of its ? marks: TRUE, the
                            // module, the option, then a user id. This first rule lets the
                            // requester approve their own request.
                            params.add(Boolean.TRUE);
                            params.add("prm_leave_approve_reject_req");
                            params.add("prm_leave_approve_reject_req_for_self");
                            params.add(requestForUserId);
                            //can approve direct reports leave
                            if (managerId > 0) {
                                // The direct-manager rule is added only for a positive managerId,
                                // and the approver must be that manager.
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
                            //can approve indirect reports
                            if (!indirectManagers.isEmpty()) {
                                // Indirect managers qualify when they are in the list and hold the
                                // indirect-reports option; an empty list leaves the rule out.
                                whereClause.append(" OR ");
                                whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
                                whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
                                whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");
                                whereClause.append(" u.ID in (");
                                String indirectManagersPlaceHolder = String.join(", ", Iterables.transform(indirectManagers, Functions.constant("?")));
                                whereClause.append(indirectManagersPlaceHolder).append(")) ");
                                params.add(Boolean.TRUE);
                                params.add("prm_leave_approve_reject_req");
                                params.add("prm_leave_approve_reject_req_for_indirect_reports");
                                params.addAll(indirectManagers);
                            }

                            /**
                             * can approve current approver leave*
                             */
                            whereClause.append(" OR ");
                            // Holders of the current-approver option qualify as long as they are
                            // not the requester.
                            whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
                            whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
                            whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");
                            whereClause.append("u.").append("id".toUpperCase()).append(" != ? )");
                            params.add(Boolean.TRUE);
                            params.add("prm_leave_approve_reject_req");
                            params.add("prm_leave_approve_reject_req_for_current_approver");
                            params.add(requestForUserId);

                            // The any-user option goes in through an IN list built from a
                            // one-element list, so anyone holding it qualifies.
                            List<String> approverejectForAny = new ArrayList<>();
                            approverejectForAny.add("prm_leave_approve_reject_req_for_any_user");
                            whereClause.append(" OR ");
                            
                            whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
                            whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
                            whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" IN ( ");
                            String approverejectForAnyCurrentApproverPlaceHolder = String.join(", ", Iterables.transform(approverejectForAny, Functions.constant("?")));
                            whereClause.append(approverejectForAnyCurrentApproverPlaceHolder).append(")) ");
                            params.add(Boolean.TRUE);
                            params.add("prm_leave_approve_reject_req");
                            params.addAll(approverejectForAny);

                            whereClause.append(")");

                            usersQuery.where(whereClause.toString(), params.toArray()).distinct();

                            // Order joins are added after where(), which works because the SQL
                            // text is only produced by getSql below.
                            StringBuilder orderClause = getOrderWhereClause(sort, usersQuery);
                            usersQuery.order(orderClause.toString());
                            usersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

                            String sql = usersQuery.getSql(UserEntity.class);
                            try (
                                    PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                                usersQuery.setParameters(stmt);
                                usersQuery.setQueryStatementProperties(stmt);
                                try (ResultSet rs = stmt.executeQuery()) {
                                    usersQuery.setQueryResultSetProperties(rs);
                                    while (rs.next()) {
                                        User userVo = UserBuilder.build(rs);
                                        userVos.add(userVo);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            logger.error("Exception in getUsersForApproverPicker", e);
                        }
                        // The total passed here is still 0; only the content is read by the
                        // caller.
                        return new PageImpl(userVos, pageable, total);
                    }
            );

            return results.getContent();
        }

    // Same ordering rules as buildOrderClause but returns its own clause: role, designation and
    // manager keys add LEFT joins, other keys map to user columns, and display name ascending is
    // added as tiebreaker when displayName was not a key.
    private StringBuilder getOrderWhereClause(Sort sort, final JdbcQuery usersQuery) {

        boolean defaultOrderAdded = false;
        StringBuilder orderClause = new StringBuilder();
        for (Sort.Order order : sort) {

            String by = order.getProperty();
            Sort.Direction dir = order.getDirection();

            if ("role".equals(by)) {
                if (!usersQuery.getJoins().containsKey(UserRoleEntity.class)) {
                    usersQuery.join(UserRoleEntity.class, "u." + "id".toUpperCase() + " = ur." + "user_id".toUpperCase(), "LEFT").alias(UserRoleEntity.class, "ur");
                }
                usersQuery.join(RoleEntity.class, "r.ID = ur.ROLE_ID", "LEFT").alias(RoleEntity.class, "r");

                appendComma(orderClause);
                orderClause.append("r.LABEL ").append(dir.name());
            } else if ("designation".equals(by)) {

                usersQuery.join(DesignationEntity.class, "d.ID = u.DESIGNATION_ID", "LEFT").alias(DesignationEntity.class, "d");
                appendComma(orderClause);
                orderClause.append("d.NAME ").append(dir.name());
            } else if ("manager".equals(by)) {

                usersQuery.join(UserEntity.class, "mu.ID = u.MANAGER_ID", "LEFT"); 
                usersQuery.joinAlias(UserEntity.class, "mu");
                appendComma(orderClause);
                orderClause.append("MANAGER_NAME ").append(dir.name());
            } else {

                defaultOrderAdded = getDefaultOrderClause(defaultOrderAdded, orderClause, dir, by);
            }
        }
        if (orderClause.toString().length() > 0 && !defaultOrderAdded) {
            orderClause.append(", u.DISPLAY_NAME ASC");
        }
        return orderClause;
    }

    // Same as getByColName: an unknown property adds nothing, and the flag turns true once
    // displayName is a key.
    private boolean getDefaultOrderClause(boolean defaultOrderAdded, StringBuilder orderClause, Sort.Direction dir, String by) {
        String colName = AOUtils.getFieldName(by, UserEntity.class);
        if (StringUtils.isNotBlank(colName)) {
            appendComma(orderClause);
            orderClause.append("u.").append(colName).append(" ").append(dir.name());
            if (by.contentEquals("displayName")) {
                defaultOrderAdded = true;
            }
        }
        return defaultOrderAdded;
    }

    // Separates ORDER BY items, so the first item gets no comma.
    private void appendComma(StringBuilder orderClause) {

        if (orderClause.length() > 0) {
            orderClause.append(", ");
        }
    }

    // Same select-column additions as sortbyColumnName, returning the builder it was given.
    private StringBuilder getOrderClause(Sort sort, StringBuilder fieldsStr) {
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
        return fieldsStr;
    }

    // Returns users holding the role with this NAME in any status, converted with TransformUtils.
    // companyId is not read.
    @Override
    public List<User> findByRoleName(final Long companyId, final String roleName) {
        Query q = net.java.ao.Query.select()
                .alias(UserEntity.class, "u")
                .alias(UserRoleEntity.class, "urm")
                .alias(RoleEntity.class, "r")
                .join(UserRoleEntity.class, "urm.USER_ID = u.ID")
                .join(RoleEntity.class, "r.ID = urm.ROLE_ID")
                .where("r.NAME = ? ", roleName);
        List<UserEntity> users = Arrays.asList(ao.find(UserEntity.class, q));
        return users.stream().map(uEntity -> TransformUtils.toUserFromEntity(uEntity)).collect(Collectors.toList());
    }

    // Returns the distinct time zones of ACTIVE users.
    @Override
    public Set<String> getUserTimeZones() {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        Set<String> results = executor.execute(
                new ConnectionCallback<Set<String>>() {
            @Override
            public Set<String> execute(Connection connection) {
                Set<String> timezones = new HashSet<String>();
                try {

                    // Selects only TIME_ZONE from the user table, and distinct() removes repeats
                    // in the database.
                    JdbcQuery q = new JdbcQuery(connection, ao, "time_zone".toUpperCase(), false);
                    q.where("status".toUpperCase() + " = ?", User.ACTIVE)
                            .distinct();
                    String sql = q.getSql(UserEntity.class);
                    try (
                            PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        q.setParameters(stmt);
                        q.setQueryStatementProperties(stmt);

                        try (ResultSet rs = stmt.executeQuery()) {
                            q.setQueryResultSetProperties(rs);
                            while (rs.next()) {
                                String tz = rs.getString(1);
                                // A NULL time zone comes back from getString as null and is kept
                                // as a null element of the set.
                                timezones.add(tz);
                            }
                        }
                    }

                } catch (SQLException e) {
                    // Only SQLException is caught; the set gathered so far is returned.
                    logger.error("Exception in getUserTimeZones", e);
                }
                return timezones;
            }
        }
        );
        return results;
    }

    // Builds a new in-memory UserVo labelled System on each call; it is never read from the store,
    // so the Optional is never empty.
    @Override
    public Optional<User> getSystemUser() {
        return Optional.ofNullable(new UserVo(null, "System", "", "System", "System"));

    }

    // Counts users whose STATUS is in statuses; a null or empty set returns 0 without a query.
    @Override
    public Long findCountByStatus(Long companyId, Set<Integer> statuses) {
        String placeholderCommaList = statuses != null && !statuses.isEmpty() ? Joiner.on(", ").join(Iterables.transform(statuses, Functions.constant("?"))) : null;
        Long count = 0L;
        if (StringUtils.isNotBlank(placeholderCommaList)) {
            Query q = net.java.ao.Query.select()
                    .where("status".toUpperCase() + " IN(" + placeholderCommaList + ") ", statuses.toArray());
            count = new Long(ao.count(UserEntity.class, q));
        }
        return count;
    }

    // Maps each user id to its manager id, or to null when there is none, streaming only the ID
    // and MANAGER_ID columns instead of loading full entities.
    @Override
    public Map<Long, Long> getUserManagerMap(Long companyId) {
        String querySelect = String.join(", ", "id".toUpperCase(), "manager_id".toUpperCase());
        final Map<Long, Long> userManagerMap = new HashMap<Long, Long>();

        ao.stream(UserEntity.class, Query.select(querySelect), new EntityStreamCallback<UserEntity, Long>() {
            @Override
            public void onRowRead(UserEntity entity) {
                userManagerMap.put(entity.getId(), entity.getManager() != null ? entity.getManager().getId() : null);
            }
        });
        return userManagerMap;
    }

    // Picks the role for a new user: the VO's role by id when it has one; otherwise, for a VO
    // without a positive id, the first role with IS_DEFAULT true and DELETED false. An existing
    // user without a role, or no default role, gives null.
    private RoleEntity getOrDefaultRole(UserVo userVo) {
        RoleEntity r = null;

        if (userVo.getRole() != null && userVo.getRole().getId() != null) {
            r = ao.get(RoleEntity.class, userVo.getRole().getId());

        } else if (!(userVo.getId() != null && userVo.getId() > 0)) {
            final RoleEntity[] defaultRoles = ao.find(RoleEntity.class, "is_default".toUpperCase() + " = ? AND " + "deleted".toUpperCase() + " = ?", new Object[]{Boolean.TRUE, Boolean.FALSE});
            if (defaultRoles != null && defaultRoles.length > 0) {
                r = defaultRoles[0];
            }
        }

        return r;
    }

    // ao.get by primary key; update, updateUserRole and updateJiraUserDetails test the result for
    // null.
    private UserEntity getUserEntity(final Long id) {
        return ao.get(UserEntity.class, id);
    }

    private RoleEntity getRoleEntity(final Long roleId) {
        return ao.get(RoleEntity.class, roleId);
    }

    @Override
    public List<User> searchUsersForPickerByManager(final Long companyId, final String query, final List<Integer> statusIds, final List<Long> managerIds, final Pageable pageable) {
        return null;
    }

    // Loads users by id and converts with TransformUtils; a null or empty list returns null rather
    // than an empty list.
    @Override
    @Deprecated
    public List<User> getByIds(final Long companyId, final List<Long> userIds) {
        String placeholderCommaList = userIds != null && !userIds.isEmpty() ? Joiner.on(", ").join(Iterables.transform(userIds, Functions.constant("?"))) : null;
        List<User> users = null;

        if (StringUtils.isNotBlank(placeholderCommaList)) {
            Query q = net.java.ao.Query.select()
                    .where("id".toUpperCase() + " IN(" + placeholderCommaList + ") ", userIds.toArray());
            UserEntity[] entities = ao.find(UserEntity.class, q);
            List<UserEntity> lst = Arrays.asList(entities);
            users = lst.stream().map(uEntity -> TransformUtils.toUserFromEntity(uEntity)).collect(Collectors.toList());
        }
        return users;
    }

    // Loads users by id with UserConverter and the given config; a null or empty list returns an
    // empty list without a query. Results come in database order, not in the order of userIds.
    @Override
    public List<User> getByIds(final Long companyId, final List<Long> userIds, UserConverterConfig userConverterConfig) {
        String placeholderCommaList = userIds != null && !userIds.isEmpty() ? String.join(", ", Iterables.transform(userIds, Functions.constant("?"))) : null;
        List<User> users = new ArrayList<>();

        if (StringUtils.isNotBlank(placeholderCommaList)) {
            Query q = net.java.ao.Query.select()
                    .where("id".toUpperCase() + " IN ( " + placeholderCommaList + ") ",
                            userIds.toArray());
            UserEntity[] entities = ao.find(UserEntity.class, q);
            List<UserEntity> lst = Arrays.asList(entities);
            users = lst.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity, userConverterConfig)).collect(Collectors.toList());
        }
        return users;
    }

    // Soft-deletes the first user with this username by setting its status to DELETED; returns
    // false when no user matches.
    @Override
    public boolean deleteByUsername(final Long companyId, final String username) {
        UserEntity[] entities = ao.find(UserEntity.class, net.java.ao.Query.select().where("username".toUpperCase() + " = ?", username));

        UserEntity user = null;
        if (entities.length > 0) {
            user = entities[0];
        }

        return markUserDeleted(user);
    }

    // Sets a user to DELETED, saves, and records an UPDATED history entry with the old state; the
    // row itself stays. A null user gives false with no writes.
    private boolean markUserDeleted(UserEntity user) {

        if (user != null) {
            User oldState = UserConverter.userEntityToVo(user, new UserConverterConfig());
            User updated = null;

            user.setStatus(User.DELETED);
            user.save();

            updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), new UserConverterConfig());
            updated.setOldState(oldState);

            createHistory(updated, HistoryAction.UPDATED);

            return true;
        } else {
            return false;
        }

    }

    // Adds the manager of every user who has one, once per report, so a manager with three reports
    // appears three times.
    @Override
    public List<User> getManagers(final Long companyId) {
        String querySelect = String.join(", ", "id".toUpperCase(), "manager_id".toUpperCase());
        final List<User> userManagers = new LinkedList<User>();

        ao.stream(UserEntity.class, Query.select(querySelect).where("manager_id".toUpperCase() + " IS NOT NULL "), new EntityStreamCallback<UserEntity, Long>() {
            @Override
            public void onRowRead(UserEntity entity) {
                userManagers.add(TransformUtils.toUserFromEntity(entity.getManager()));
            }
        });
        return userManagers;
    }

    // Loads users whose KEY is in keys; returns null when keys is null or empty or nothing
    // matches.
    @Override
    public List<User> findByKeys(Long companyId, Set<String> keys) {
        String placeholderCommaList = keys != null && !keys.isEmpty() ? Joiner.on(", ").join(Iterables.transform(keys, Functions.constant("?"))) : null;
        List<User> users = null;

        if (placeholderCommaList != null) {
            UserEntity[] entities = ao.find(UserEntity.class, net.java.ao.Query.select().where("key".toUpperCase() + " in (" + placeholderCommaList + ")", keys.toArray()));
            if (entities.length > 0) {
                users = TransformUtils.toUserImplCollection(entities);
            }
        }
        return users;
    }

    // Finds users with one of the statuses and one of the time zones; params hold the status ids
    // first, then the time zones, the same order as the two IN lists in the WHERE text.
    @Override
    public List<User> findByTimeZones(Set<String> timeZones, Set<Integer> statusIds) {

        String placeholderCtzommaList = timeZones != null && !timeZones.isEmpty() ? Joiner.on(", ").join(Iterables.transform(timeZones, Functions.constant("?"))) : null;
        String placeholderCStatusommaList = statusIds != null && !statusIds.isEmpty() ? Joiner.on(", ").join(Iterables.transform(statusIds, Functions.constant("?"))) : null;

        List params = new ArrayList<>();
        params.addAll(statusIds);
        params.addAll(timeZones);

        Query q = net.java.ao.Query.select().alias(UserEntity.class, "u")
                .where("u. " + "status".toUpperCase() + " in (" + placeholderCStatusommaList + ")"
                        + " AND u. " + "time_zone".toUpperCase() + " in (" + placeholderCtzommaList + ")", params.toArray());
        List<UserEntity> users = Arrays.asList(ao.find(UserEntity.class, q));
        return users.stream().map(uEntity -> TransformUtils.toUserFromEntity(uEntity)).collect(Collectors.toList());

    }

    // Deprecated wrapper over findByKey that gives null instead of an empty Optional.
    @Override
    @Deprecated
    public User findByAccountId(Long companyId, String key) {
        Optional<User> userOpt = findByKey(companyId, key);
        if (userOpt.isPresent()){
            return userOpt.get();
        }
        return null;
    }

    // Same wrapper, converting with the given config.
    @Override
    public User findByAccountId(Long companyId, String key, UserConverterConfig userConverterConfig) {
        Optional<User> userOpt = findByKey(companyId, key, userConverterConfig);
        if (userOpt.isPresent()){
            return userOpt.get();
        }
        return null;
    }

    // First user with this EXTERNAL_ID, converted with TransformUtils, or null.
    @Override
    public User findByExternalId(Long companyId, String externalId) {
        UserEntity[] entities = ao.find(UserEntity.class, Query.select().where("external_id".toUpperCase() + " = ?", externalId));
        User user = null;
        if (entities.length > 0){
            user = TransformUtils.toUserFromEntity(entities[0]);
        }
        return user;
    }

    // Returns users whose key or display name contains the query, case-insensitively, among the
    // given statuses, paged when pageable is given. A null or empty status list returns an empty
    // list without a query.
    @Override
	public List<User> searchUsers(Long companyId, String query, List<Integer> statusIds, Pageable pageable) {

        String placeholderCommaList = statusIds != null && !statusIds.isEmpty()
                ? Joiner.on(", ").join( Iterables.transform(statusIds, Functions.constant("?") ) ) : null;
        List<User> results = new ArrayList<>();
        if (StringUtils.isNotBlank(placeholderCommaList)){
            List<Object> paramArray = new ArrayList<Object>();
            // Two patterns for the two LIKE marks, then the status ids, in the order the WHERE
            // text uses them.
            paramArray.add("%" + query + "%");
            paramArray.add("%" + query + "%");
            if (statusIds != null){
                paramArray.addAll(statusIds);
            };

            // Column names quoted for the database in use
            String keyColumn = DaoHelper.quote("key".toUpperCase(), ao);
            String displayNameColumn = DaoHelper.quote("display_name".toUpperCase(), ao);

            StringBuilder whereClause = new StringBuilder();
            whereClause.append("(LOWER(")
                    .append(keyColumn)
                    .append(") LIKE LOWER(?) ")
                    .append("OR LOWER(")
                    .append(displayNameColumn)
                    .append(") LIKE LOWER(?))");
            whereClause.append(" AND ").append("status".toUpperCase()).append(" IN ( ").append(placeholderCommaList).append(")");

            Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
            // A null pageable returns every match.
            if (pageable != null){
                q.offset((int) pageable.getOffset()).limit(pageable.getPageSize());
            }

            UserEntity[] entities = ao.find(UserEntity.class, q);
            List<UserEntity> lst = Arrays.asList(entities);

            results = lst.stream()
                    .map(uEntity -> UserConverter.userEntityToVo(uEntity, new UserConverterConfig()))
                    .collect(Collectors.toList());
        }

		return results;
	}

    // Loads users whose KEY is in accountIds; any null element is first removed from the caller's
    // set. A null or empty set returns an empty list.
    @Override
    public List<User> findByAccountIds(Long companyId, Set<String> accountIds) {
        List<User> results = new ArrayList<>();
        if (accountIds != null && !accountIds.isEmpty()) {
            accountIds.remove(null);
            String placeholderCommaList = !accountIds.isEmpty()
                    ? Joiner.on(", ").join(Iterables.transform(accountIds, Functions.constant("?"))) : null;
            List<Object> paramArray = new ArrayList<Object>();
            paramArray.addAll(accountIds);
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("key".toUpperCase()).append(" IN ( ").append(placeholderCommaList).append(")");
            Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
            UserEntity[] entities = ao.find(UserEntity.class, q);
            List<UserEntity> lst = Arrays.asList(entities);
            results = lst.stream()
                    .map(uEntity -> UserConverter.userEntityToVo(uEntity, new UserConverterConfig()))
                    .collect(Collectors.toList());
            return results;
        }
        return results;
    }

    // Resolves the account id to a user, then soft-deletes it through markUserDeleted; false when
    // no user has that key.
    @Override
    public boolean deleteByAccountId(Long companyId, String accountId) {
        Optional<User> userOpt = findByKey(companyId, accountId, new UserConverterConfig());
        if (userOpt.isPresent()) {
            UserEntity userEntity = getUserEntity(userOpt.get().getId());
            return markUserDeleted(userEntity);
        }
        return false;
    }

    // True when the user belongs to at least one non-deleted team whose JIRA_GROUPS column is set.
    @Override
    public boolean isJiraGroupSyncedTeamsMember(Long companyId, Long userId) {
        StringBuilder qStr = new StringBuilder();
        qStr.append("ut.").append("user_id".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("t.").append("deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("t.").append("jira_groups".toUpperCase()).append(" IS NOT NULL");
        Query query = Query.select()
                .alias(TeamEntity.class, "t")
                .join(UserTeamEntity.class, "t." + "id".toUpperCase() + " = ut.TEAM_ID")
                .alias(UserTeamEntity.class, "ut")
                .where(qStr.toString(), userId, false);
        return ao.count(TeamEntity.class, query) > 0;
    }

    // Counts ACTIVE users whose role, through the user-role mapping, has a NAME other than
    // NO_ACCESS.
    @Override
    public long countAccessibleUsers(Long companyId) {
        Query query =  Query.select().from(UserEntity.class);
        query.alias(UserEntity.class,"ue");
        query.join(UserRoleEntity.class, "ue." + "id".toUpperCase() + " = ure.USER_ID");
        query.alias(UserRoleEntity.class,"ure");
        query.join(RoleEntity.class, "ure.ROLE_ID = re." + "id".toUpperCase());
        query.alias(RoleEntity.class, "re");
        StringBuilder qStr =  new StringBuilder();
        qStr.append("re.").append("name".toUpperCase())
                .append(" != ? ");
        List params = new ArrayList<>();
        params.add("NO_ACCESS");
        qStr.append(" AND ue.").append("status".toUpperCase())
                .append(" = ?");
        params.add(User.ACTIVE);
        query.where(qStr.toString(), params.toArray());
        return ao.count(UserEntity.class, query);
    }

    // True when managerId is above usrId in the management chain but is not its direct manager.
    // The SQL depends on the database: CONNECT BY on Oracle, a loop of single lookups on MySQL and
    // HSQL, and a recursive WITH elsewhere. Errors are logged and read as false.
    @Override
    public boolean isIndirectManager(Long companyId, Long usrId, Long managerId) {
        // A null user id becomes 0 so that a number can be written into the SQL text.
        Long userId = Optional.ofNullable(usrId).orElse(0L);
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection-> {
            long count = 0;
            try {
                // The JdbcQuery here only supplies the user table name, the processId column names
                // and the statement plumbing; the SQL itself is assembled by hand.
                JdbcQuery query = new JdbcQuery(connection, ao,"", false);
                query.from(UserEntity.class);
                String userTableName = query.getQueryTableName();
                String databaseProductName = connection.getMetaData().getDatabaseProductName();
                // Oracle walks down from managerId's direct reports; the row for userId counts
                // only when its manager is not managerId, that is, when it sits two or more levels
                // below.
                if ("oracle".equalsIgnoreCase(databaseProductName)) {
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("SELECT")
                            .append(" ")
                            .append("COUNT(")
                            .append(query.processId("id".toUpperCase()))
                            .append(")")
                            .append(" ")
                            .append("FROM")
                            .append(" ").append(userTableName)
                            .append(" WHERE")
                            .append(" ").append(query.processId("id".toUpperCase())).append(" = ").append(userId)
                            .append(" ").append("AND")
                            .append(" ").append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId)
                            .append(" START WITH").append(" ").append(query.processId("manager_id".toUpperCase())).append(" = ").append(managerId)
                            .append(" CONNECT BY PRIOR").append(" ").append(query.processId("id".toUpperCase()))
                            .append(" ")
                            .append("=").append(" ").append(query.processId("manager_id".toUpperCase()));
                    String sql = qStr.toString();
                    count = isIndirectManager(query, sql, connection);
                } else if ("mysql".equalsIgnoreCase(databaseProductName) ||
                        "HSQL Database Engine".equalsIgnoreCase(databaseProductName)) {
                    // MySQL and HSQL use the lookup loop in isIndirectManagerMysql.
                    count = isIndirectManagerMysql(connection, userId, managerId);
                }
                else {
                    // Recursive CTE: ANCESTRY starts with managerId's direct reports at level 1,
                    // and each step adds the reports of rows already in it. The count is 1 when
                    // userId is found there with a manager other than managerId. Example: A
                    // manages B and B manages C; for manager A the result is true for user C and
                    // false for user B.
                    String recursiveTable = "ANCESTRY";
                    StringBuilder initialSelect = new StringBuilder();
                    initialSelect.append("SELECT")
                            .append(" ")
                            .append(query.processId("id".toUpperCase()))
                            .append(", ")
                            .append(query.processId("manager_id".toUpperCase()))
                            .append(", 1 AS LVL FROM")
                            .append(" ").append(userTableName)
                            .append(" WHERE")
                            .append(" ").append(query.processId("manager_id".toUpperCase())).append(" = ").append(managerId);
                    StringBuilder recursiveSelect = new StringBuilder();
                    recursiveSelect.append("SELECT")
                            .append(" C.").append(query.processId("id".toUpperCase()))
                            .append(", C.").append(query.processId("manager_id".toUpperCase()))
                            .append(", P.LVL + 1 FROM ")
                            .append(userTableName).append(" AS C ")
                            .append("JOIN").append(" ").append(recursiveTable).append(" AS P ON P.")
                            .append(query.processId("id".toUpperCase()))
                            .append(" = C.")
                            .append(query.processId("manager_id".toUpperCase()))
                   ;
                    StringBuilder finalSelect = new StringBuilder();
                    finalSelect.append("SELECT")
                            .append(" ")
                            .append("COUNT(")
                            .append(query.processId("id".toUpperCase()))
                            .append(")")
                            .append(" ")
                            .append("FROM")
                            .append(" ").append(recursiveTable)
                            .append(" WHERE")
                            .append(" ").append(query.processId("id".toUpperCase())).append(" = ").append(userId)
                            .append(" ").append("AND")
                            .append(" ").append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId);
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("WITH").append(" ");
                    // Only PostgreSQL gets the RECURSIVE keyword after WITH.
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
            return count > 0;
        });
    }

    // Runs a single-value query and returns the long in the first column of the first row, or 0
    // when there is no row; a SQL NULL also reads as 0 through getLong.
    private long isIndirectManager(JdbcQuery query, String sql, Connection connection) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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

    // Walks up the chain from userId one lookup at a time: the first lookup finds the direct
    // manager, and each loop step fetches the next manager up and returns 1 if it equals
    // managerId. The walk stops after 20 steps or when a user has no manager, which reads as 0.
    // Example: C reports to B and B to A; manager A for user C returns 1 on the first step.
    private long isIndirectManagerMysql(Connection connection, Long userId, Long managerId) throws SQLException {
        JdbcQuery query = new JdbcQuery(connection, ao,
                "manager_id".toUpperCase(), false);
        StringBuilder where = new StringBuilder("id".toUpperCase()).append(" = ?");
        query.where(where.toString(), userId);
        String sql = query.getSql(UserEntity.class);
        Long manager = isIndirectManager(query, sql, connection);
        Long managersManager;
        int level = 0;
        // Walk up the management chain, at most 20 levels
        while((level < 20) && (manager > 0)) {
            // where() is called again on the same JdbcQuery with the next id before each getSql.
            query.where(where.toString(), manager);
            sql = query.getSql(UserEntity.class);
            managersManager = isIndirectManager(query, sql, connection);
            if (managerId.equals(managersManager)) {
                return 1;
            }
            manager = managersManager;
            level++;
        }
        return 0;
    }

    // Returns serverUrl as given; cloudUrl is not read.
    @Override
    public String getUsetAttachmentFileUrl(String cloudUrl, String serverUrl) {
        return serverUrl;
    }

    // Returns the ids two or more levels below managerId in the management chain, leaving out
    // direct reports, with the same per-database split as isIndirectManager. Errors are logged and
    // give an empty list.
    @Override
    public List<Long> getIndirectReporters(Long companyId, Long managerId) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection-> {
            List<Long> users = null;
            try {
                JdbcQuery query = new JdbcQuery(connection, ao, "", false);
                query.from(UserEntity.class);
                String userTableName = query.getQueryTableName();
                String databaseProductName = connection.getMetaData().getDatabaseProductName();
                // Oracle starts from managerId's direct reports and walks down; rows whose manager
                // is managerId, the direct reports, are then filtered out.
                if ("oracle".equalsIgnoreCase(databaseProductName)) {
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("SELECT")
                            .append(" ")
                            .append(query.processId("id".toUpperCase()))
                            .append(" ")
                            .append("FROM")
                            .append(" ").append(userTableName)
                            .append(" WHERE")
                            .append(" ").append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId)
                            .append(" START WITH").append(" ").append(query.processId("manager_id".toUpperCase())).append(" = ").append(managerId)
                            .append(" CONNECT BY PRIOR").append(" ").append(query.processId("id".toUpperCase()))
                            .append(" ")
                            .append("=").append(" ").append(query.processId("manager_id".toUpperCase()));
                    String sql = qStr.toString();
                    users = getReporters(query, sql, connection);
                } else if ("mysql".equalsIgnoreCase(databaseProductName)) {
                    // Only MySQL takes the loop here; HSQL uses the recursive WITH branch, unlike
                    // in isIndirectManager.
                    users = getIndirectReportersMysql(managerId, connection);
                } else
                {
                    // ANCESTRY holds every user below managerId with its level, and the final
                    // select drops the direct reports. Example: A manages B, B manages C and C
                    // manages D; for manager A the result is C and D.
                    String recursiveTable = "ANCESTRY";
                    StringBuilder initialSelect = new StringBuilder();
                    initialSelect.append("SELECT")
                            .append(" ")
                            .append(query.processId("id".toUpperCase()))
                            .append(", ")
                            .append(query.processId("manager_id".toUpperCase()))
                            .append(", 1 AS LVL FROM")
                            .append(" ").append(userTableName)
                            .append(" WHERE")
                            .append(" ").append(query.processId("manager_id".toUpperCase())).append(" = ").append(managerId);
                    StringBuilder recursiveSelect = new StringBuilder();
                    recursiveSelect.append("SELECT")
                            .append(" C.").append(query.processId("id".toUpperCase()))
                            .append(", C.").append(query.processId("manager_id".toUpperCase()))
                            .append(", P.LVL + 1 FROM ")
                            .append(userTableName).append(" AS C ")
                            .append("JOIN").append(" ").append(recursiveTable).append(" AS P ON P.")
                            .append(query.processId("id".toUpperCase()))
                            .append(" = C.")
                            .append(query.processId("manager_id".toUpperCase()))
                    ;
                    StringBuilder finalSelect = new StringBuilder();
                    finalSelect.append("SELECT")
                            .append(" ")
                            .append(query.processId("id".toUpperCase()))
                            .append(" ")
                            .append("FROM")
                            .append(" ").append(recursiveTable)
                            .append(" WHERE")
                            .append(" ").append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId);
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
            return Optional.ofNullable(users).orElse(Collections.emptyList());
        });
    }

    // Runs the statement and collects the long in the first column of every row.
    private List<Long> getReporters(JdbcQuery query, String sql, Connection connection)
            throws SQLException {
        List<Long> result = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            query.setParameters(stmt);
            query.setQueryStatementProperties(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                query.setQueryResultSetProperties(rs);
                while(rs.next()) {
                    result.add(rs.getLong(1));
                }
            }
        }
        return result;
    }

    // Loads managerId's direct reports, then repeatedly loads the reports of the previous level
    // and adds them to the result, for at most 20 levels. The direct reports seed the loop but are
    // not returned.
    private List<Long> getIndirectReportersMysql(Long managerId, Connection connection)
            throws SQLException {
        List<Long> result = new ArrayList<>();
        JdbcQuery query = new JdbcQuery(connection, ao,
                "id".toUpperCase(), false);
        query.where(new StringBuilder("manager_id".toUpperCase())
                .append(" = ?").toString(), managerId);
        String sql = query.getSql(UserEntity.class);
        List<Long> managerUsers = getReporters(query, sql, connection);
        List<Long> indirectReporters;
        int level = 0;
        // Collect reporters level by level below the direct reports, at most 20 levels
        while(CollectionUtils.isNotEmpty(managerUsers) && level < 20) {
            List<Object> params = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            where.append("manager_id".toUpperCase()).append(" IN ( ");
            where.append(String.join(", ", Iterables.transform(managerUsers, Functions.constant("?"))));
            where.append(")");
            params.addAll(managerUsers);
            // Each level rewrites the WHERE of the same JdbcQuery with an IN list of the previous
            // level's ids.
            query.where(where.toString(), params.toArray());
            sql = query.getSql(UserEntity.class);
            indirectReporters = getReporters(query, sql, connection);
            result.addAll(indirectReporters);
            managerUsers = indirectReporters;
            level++;
        }
        return result;
    }

    // Returns the managers above managerId, walking up from that user's own row, with the same
    // per-database split as getIndirectReporters. Errors are logged and give an empty list.
    @Override
    public List<Long> getIndirectManagers(Long companyId, Long managerId) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection-> {
            List<Long> users = null;
            try {
                JdbcQuery query = new JdbcQuery(connection, ao, "", false);
                query.from(UserEntity.class);
                String userTableName = query.getQueryTableName();
                String databaseProductName = connection.getMetaData().getDatabaseProductName();
                // Oracle starts at the row for managerId and follows MANAGER_ID upward, returning
                // the manager column of each visited row whose value is not managerId.
                if ("oracle".equalsIgnoreCase(databaseProductName)) {
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("SELECT")
                            .append(" ")
                            .append(query.processId("manager_id".toUpperCase()))
                            .append(" ")
                            .append("FROM")
                            .append(" ").append(userTableName)
                            .append(" WHERE")
                            .append(" ").append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId)
                            .append(" START WITH").append(" ").append(query.processId("id".toUpperCase())).append(" = ").append(managerId)
                            .append(" CONNECT BY PRIOR").append(" ").append(query.processId("manager_id".toUpperCase()))
                            .append(" ")
                            .append("=").append(" ").append(query.processId("id".toUpperCase()));
                    String sql = qStr.toString();
                    users = getReporters(query, sql, connection);
                } else if ("mysql".equalsIgnoreCase(databaseProductName)) {
                    users = getIndirectManagersMysql(managerId, connection);
                } else {
                    // Here ANCESTRY starts with managerId's own row, and each step adds the row of
                    // the previous row's manager. The final select returns each row's MANAGER_ID;
                    // a NULL at the top fails the != test and is left out. Example: C reports to B
                    // and B to A; for C the result is B and A.
                    String recursiveTable = "ANCESTRY";
                    StringBuilder initialSelect = new StringBuilder();
                    initialSelect.append("SELECT")
                            .append(" ")
                            .append(query.processId("id".toUpperCase()))
                            .append(", ")
                            .append(query.processId("manager_id".toUpperCase()))
                            .append(", 1 AS LVL ")
                            .append("FROM")
                            .append(" ").append(userTableName)
                            .append(" WHERE")
                            .append(" ").append(query.processId("id".toUpperCase())).append(" = ").append(managerId);
                    StringBuilder recursiveSelect = new StringBuilder();
                    recursiveSelect.append("SELECT")
                            .append(" C.").append(query.processId("id".toUpperCase()))
                            .append(", C.").append(query.processId("manager_id".toUpperCase()))
                            .append(", P.LVL + 1 ")
                            .append("FROM")
                            .append(" ").append(userTableName).append(" AS C ")
                            .append("JOIN").append(" ").append(recursiveTable).append(" AS P ")
                            .append("ON").append(" P.").append(query.processId("manager_id".toUpperCase()))
                            .append(" = C.")
                            .append(query.processId("id".toUpperCase()))
                    ;
                    StringBuilder finalSelect = new StringBuilder();
                    finalSelect.append("SELECT")
                            .append(" ")
                            .append(query.processId("manager_id".toUpperCase()))
                            .append(" ")
                            .append("FROM")
                            .append(" ").append(recursiveTable)
                            .append(" WHERE")
                            .append(" ").append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId);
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
    }

    // Looks up managerId's direct manager, then repeatedly loads the managers of the previous
    // level for at most 20 levels, adding each level to the result. The direct manager seeds the
    // loop and is not returned, and a missing manager reads back as 0 through getLong, is added,
    // and then finds no row on the next step.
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

    // First user with this USERNAME, converted by TransformUtils; an empty Optional when that
    // conversion gives null.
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

    // Fixed field name returned by this implementation.
    @Override
    public String hrmsGetUserField() {
        return "jirausername";
    }

    // Resolves by the given user's key through the deprecated findByAccountId.
    @Override
    public User findByUserField(Long companyId, User user) {
        return findByAccountId(companyId, user.getKey());
    }

    // With a unit id, true when the user belongs to a non-deleted, active team of that unit.
    // Without one, true when the user has no team at all, or belongs to a non-deleted team with no
    // unit, or with a unit and IS_ACTIVE false.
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
            // Values follow the ? marks: DELETED false, the user id, the unit id, IS_ACTIVE true.
            q.where(qStr.toString(), false, userId, unitId, true);
            return ao.count(TeamEntity.class, q) > 0;
        } else {
            // A user with no team mapping counts as matching the no-unit case without further
            // checks.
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
            // Values: DELETED false, the user id, then IS_ACTIVE false for the team-with-unit
            // branch.
            q.where(qStr.toString(), false, userId, false);
            return ao.count(TeamEntity.class, q) > 0;
        }
    }

    // Runs a saved user view: the view's filters and sub-filters, the sub-filters' plain user
    // filter, attribute filters and leave filters all become WHERE text over users u, and
    // fetchUsers returns the page and total. Sub-queries are inserted as text in passes after
    // getSql: attribute sub-queries, then profile-attribute placeholders, then the Oracle
    // text-column cast. Errors are logged and leave the total at 0.
    @Override
    public Page<User> search(Long companyId, User loggedInUser, UserViewVo view, Pageable pageable,
            UserConverterConfig userConverterConfig) {
        // The sub-filters drive the attribute filters and the leave filters; both filter sets
        // drive the condition builders.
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
                // Both filter sets append to the same WHERE text and params, main filters first;
                // the profile-attribute builders also store their sub-query SQL in each filter
                // object under placeholder keys.
                buildFilterWhereClause(view.getFilters(), whereClause, params, conn, loggedInUser);
                buildFilterWhereClause(view.getSubFilters(), whereClause, params, conn, loggedInUser);
                // The plain user filter with usernames, search text and exclusions is read only
                // from the sub-filters.
                if (view.getSubFilters() != null) {
                    buildWhereClause(view.getSubFilters().getUserFilter(), query, whereClause, params);
                }
                // Builds one sub-query per usable attribute filter and appends its values to
                // params; the SQL is kept in the list for later splicing.
                List<String> attributeSubQueries = buildAttributeFiltersWhereClause(conn, filterVo, params,
                        loggedInUser);

                if (filterVo != null) {
                    // Each UserLeaveDataService bean may append its own condition and values.
                    buildUserLeaveFilter(companyId, whereClause, filterVo, params, conn);
                }
                // A single marker stands for all attribute sub-queries until
                // replaceAttributeSubQueries turns it into IN conditions on u.ID.
                String attributeSubQueryPlaceholder = "$ATTRIBUTE_SUB_QUERIES_PLACEHOLDER$";
                if (!attributeSubQueries.isEmpty()) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(attributeSubQueryPlaceholder);
                }

                StringBuilder orderClause = new StringBuilder();
                // Order joins are added before either SQL string is taken so both include them;
                // the count SQL has no ORDER BY because order() is set after it.
                buildOrderClause(query, orderClause, sort);

                query.where(whereClause.toString(), params.toArray());
                String countSql = query.getSql(UserEntity.class, true);

                query.order(orderClause.toString());
                query.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                String sql = query.getSql(UserEntity.class);

                // The marker is replaced in both strings so the page and the count see the same
                // conditions.
                sql = replaceAttributeSubQueries(query, conn, sql, attributeSubQueryPlaceholder,
                        attributeSubQueries);
                countSql = replaceAttributeSubQueries(query, conn, countSql, attributeSubQueryPlaceholder,
                        attributeSubQueries);

                // The page and count SQL travel through this map because
                // buildReplaceAttributeQuery has to update both.
                Map<String, String> replaceDataMap = new HashMap<>();
                replaceDataMap.put("USER_SQL", sql);
                replaceDataMap.put("USER_COUNT_SQL", countSql);
                buildReplaceAttributeQuery(view, replaceDataMap);

                sql = replaceDataMap.get("USER_SQL");
                countSql = replaceDataMap.get("USER_COUNT_SQL");

                // Oracle multi-line text filters wrote ua.DUMMY_MULTILINE_TEXT_COLUMN, which is
                // replaced in both strings by the first 500 characters of STRING_VALUE cast to
                // varchar2(500).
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
        // Related data is attached after the connection callback has returned, as in findAll.
        UserBuilder.setRelatedData(ao, users, userConverterConfig);
        return users;
    }

    // Replaces every profile-attribute placeholder in the page and count SQL with the sub-query
    // SQL the builders stored. Exists sub-queries are stored per attribute id and addressed as
    // $<id>_PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER_<id>$, while not-exists sub-queries are stored
    // under their full key. Example: attribute 12 uses
    // $12_PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER_12$, and its mapped-by form uses -12 in both
    // places.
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
            // Not-exists keys are full placeholder strings, including the #1_ and #2_ companion
            // keys written by the noneOf builders.
            for (String key : view.getFilters().getProfileAttributeNotExistSubQueries().keySet()) {

                sql = CommonUtils.replaceIfExists(sql, key,
                        view.getFilters().getProfileAttributeNotExistSubQueries().get(key));

                countSql = CommonUtils.replaceIfExists(countSql, key,
                        view.getFilters().getProfileAttributeNotExistSubQueries().get(key));
            }
        }

        // Sub-filter keys follow the same two patterns and are applied after the main filters'
        // keys.
        UserFilterVo subFilters = view.getSubFilters();
        if (subFilters != null && subFilters.getProfileAttributeSubQueries() != null) {
            for (Long attributeId : subFilters.getProfileAttributeSubQueries().keySet()) {
                String placeholder = new StringBuilder("$").append(attributeId).append("_")
                        .append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(attributeId).append("$")
                        .toString();
                sql = CommonUtils.replaceIfExists(sql, placeholder,
                        subFilters.getProfileAttributeSubQueries().get(attributeId));
                countSql = CommonUtils.replaceIfExists(countSql, placeholder,
                        subFilters.getProfileAttributeSubQueries().get(attributeId));
            }
        }
        if (subFilters != null && subFilters.getProfileAttributeNotExistSubQueries() != null) {
            for (String key : subFilters.getProfileAttributeNotExistSubQueries().keySet()) {
                sql = CommonUtils.replaceIfExists(sql, key,
                        subFilters.getProfileAttributeNotExistSubQueries().get(key));
                countSql = CommonUtils.replaceIfExists(countSql, key,
                        subFilters.getProfileAttributeNotExistSubQueries().get(key));
            }
        }
        replaceDataMap.put("USER_SQL", sql);
        replaceDataMap.put("USER_COUNT_SQL", countSql);
    }

    // Applies the team condition through sub-queries on user-team rows correlated to u.ID.
    // isAnyOf, is or no condition with team ids give EXISTS with a TEAM_ID IN list; isNoneOf with
    // ids gives NOT EXISTS over the same; isEmpty gives NOT EXISTS over any team row; isNotEmpty
    // gives EXISTS over a row with a team. Anything else adds nothing.
    private void buildTeamFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params, Connection conn)
            throws SQLException {
        if ((!"isAnyOf".equals(filters.getTeamCondition()) && !"is".equals(filters.getTeamCondition())
                && filters.getTeamCondition() != null)
                || CollectionUtils.isEmpty(filters.getTeamIds())) {
            if (("isNoneOf").equals(filters.getTeamCondition()) && !CollectionUtils.isEmpty(filters.getTeamIds())) {
                // Only the sub-query's SQL text is used; its team ids are bound from the outer
                // params, which is why they are added there as well.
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
                // This sub-query has no values; it only correlates on the user id.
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

    // Builds the EXISTS sub-query for users in any of the listed teams: two team ids give EXISTS
    // (SELECT ut.USER_ID ... WHERE ut.USER_ID = u.ID AND ut.TEAM_ID IN (?, ?)), with both ids
    // appended to the outer params.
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

    // Appends the standard filter conditions in a fixed order: role, manager, status, user,
    // designation, team, then profile attributes, with params receiving values in the same order.
    // A null filter adds nothing.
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

    // Builds a condition for each active profile attribute in the filter's attribute map; inactive
    // attributes are skipped even when a filter value is set.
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

    // Chooses the builder by attribute type. Text, select-list and user-picker types always reach
    // their builder, which checks the filter entry itself; date and number types need an entry
    // with a non-empty condition. Other types add nothing.
    private void buildProfileAttributeQuery(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
            Connection conn, ProfileAttribute profileAttribute, User loggedInUser) {
        UserProfileAttributeFilterVo attributeFilter = (null != filters.getProfileAttributeFilters()
                ? filters.getProfileAttributeFilters().get(profileAttribute.getId()) : null);
        if (ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value() == profileAttribute.getType().intValue()
                || ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == profileAttribute.getType().intValue()) {
            buildSingleMultiLineTextFilter(filters, whereClause, params, conn, profileAttribute, loggedInUser);
        } else if (ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value() == profileAttribute.getType().intValue()
                || ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() == profileAttribute.getType().intValue()) {
            buildSelectListTypeFilter(filters, whereClause, params, conn, profileAttribute, loggedInUser);
        } else if (ProfileAttribute.ProfileAttributeType.DATE_PICKER.value() == profileAttribute.getType().intValue()
                && attributeFilter != null && StringUtils.isNotEmpty(attributeFilter.getCondition())) {
            buildCustomFieldDateFilter(filters, whereClause, params, conn, profileAttribute, loggedInUser);
        } else if (ProfileAttribute.ProfileAttributeType.NUMBER.value() == profileAttribute.getType().intValue()
                && attributeFilter != null && StringUtils.isNotEmpty(attributeFilter.getCondition())) {
            buildNumberTypeFilter(filters, whereClause, params, conn, profileAttribute, loggedInUser);
        } else if (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == profileAttribute.getType().intValue()
                || ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == profileAttribute.getType().intValue()) {
            buildUserTypeFilter(filters, whereClause, params, conn, profileAttribute, loggedInUser);
        }
    }

    // A user-picker attribute can be filtered two ways: the entry under the attribute id filters
    // owners by whom they picked, and the entry under the negated id filters picked users by who
    // picked them (mapped-by). Either, both or neither may be present; the shared dataMap's
    // isMappedBy flag is set before each call.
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


    // Dispatches one user-picker filter by condition: anyOf, allOf and noneOf need a non-empty id
    // list, while empty and nonEmpty need none; null or all adds nothing. Errors are logged and
    // leave the clause as far as it got.
    private void buildUserTypeFilter(
		UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		UserProfileAttributeFilterVo userProfileAttributeFilterVo,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) {

		try {
			String condition = userProfileAttributeFilterVo.getCondition();
			if (condition == null
				|| ("all").equals(condition)) {
				return;
			}
			if ("anyOf".equals(condition) &&
				CollectionUtils.isNotEmpty(userProfileAttributeFilterVo.getValue())) {

				buildUserAnyOfCondition(filters, whereClause, params, userProfileAttributeFilterVo, profileAttribute, dataMap);
			} else if ("allOf".equals(condition) &&
				CollectionUtils.isNotEmpty(userProfileAttributeFilterVo.getValue())) {

				buildUserAllOfConditions(filters, whereClause, params, userProfileAttributeFilterVo, profileAttribute, dataMap);
			} else if ("noneOf".equals(condition) &&
				CollectionUtils.isNotEmpty(userProfileAttributeFilterVo.getValue())) {

				buildUserNoneOfConditions(filters, whereClause, params, userProfileAttributeFilterVo, profileAttribute, dataMap);
			} else if ("empty".equals(condition)) {
				buildUserEmptyCondition(filters, whereClause, params, profileAttribute, dataMap);
			} else if ("nonEmpty".equals(condition)) {
				buildUserNonEmptyCondition(filters, whereClause, params, profileAttribute, dataMap);
			}

		} catch (Exception e) {
			logger.error("Exception in buildUserTypeFilter", e);
		}

	}

	// nonEmpty: EXISTS over this attribute's rows whose owner, or for mapped-by whose picked user,
	// is u. The sub-query SQL is stored under a not-exists placeholder key, and only the key goes
	// into the WHERE text.
	private void buildUserNonEmptyCondition(
		UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) throws SQLException {

		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		StringBuilder subWhereClause = new StringBuilder();
		List<Object> subParams = new ArrayList<>();
		JdbcQuery query = buildCommonAttributeQuery(profileAttribute, subWhereClause, subParams, filters.getIndirectReporters(), isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase(), dataMap);
		subWhereClause.append(" AND ");
		// Correlates the sub-query to the outer user; mapped-by correlates on LONG_VALUE, the
		// picked user, instead of USER_ID.
		subWhereClause.append("ua").append(".").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase());
		subWhereClause.append(" = ");
		subWhereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
		query.where(subWhereClause.toString(), subParams.toArray());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		params.addAll(subParams);

		// Mapped-by filters use the negated attribute id in their keys, so the two forms of one
		// attribute never share a placeholder: attribute 12 gives $12_..._12$ and $-12_..._-12$.
		Long attrId = isMappedBy ? (-profileAttribute.getId()) : profileAttribute.getId();
		String queryKey = new StringBuilder().append("$").append(attrId).append("_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append(" EXISTS (").append(queryKey).append(") ");
	}

	// empty: NOT EXISTS over any row of this attribute for u, so users without a value match.
	private void buildUserEmptyCondition(
		UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) throws SQLException {

		Connection conn = (Connection) dataMap.get("conn");
		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		List<Object> userQParams = new ArrayList<>();
		StringBuilder userQueryWhere = new StringBuilder();
		String attrQuery = buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere, isMappedBy);
		params.addAll(userQParams);
		Long attrId = isMappedBy ? (-profileAttribute.getId()) : profileAttribute.getId();
		String queryKey = new StringBuilder().append("$").append(attrId).append("_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append("NOT EXISTS (").append(queryKey).append(") ");
	}

	// noneOf: keeps u when it has rows for this attribute but is not among those whose value
	// includes one of the ids, or when it has no row at all. Example with ids [7]: owner 3 who
	// picked 7 and 8 is left out, owner 4 who picked only 8 stays, owner 5 with no value stays.
	private void buildUserNoneOfConditions(
		UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		UserProfileAttributeFilterVo userProfileAttributeFilterVo,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) throws SQLException {

		Connection conn = (Connection) dataMap.get("conn");
		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		List<Long> usrIds = userProfileAttributeFilterVo.getValue();
		StringBuilder attrSubWhereClause = new StringBuilder();
		List<Object> subParams = new ArrayList<>();
		JdbcQuery query = buildCommonAttributeQuery(profileAttribute, attrSubWhereClause, subParams, filters.getIndirectReporters(), isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase(), dataMap);
		attrSubWhereClause.append(" AND ");
		attrSubWhereClause.append("ua").append(".").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase());
		attrSubWhereClause.append(" = ");
		attrSubWhereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
		attrSubWhereClause.append(" AND ");
		attrSubWhereClause.append("ua").append(".").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase());

		// The exclusion list is its own sub-query, and its values are appended to subParams here,
		// after the common values, matching where its key sits at the end of this sub-query's
		// WHERE text.
		String userExistQ = userFieldExistsQuery(profileAttribute, subParams, usrIds, dataMap);
		Long attrId = isMappedBy ? (-profileAttribute.getId()) : profileAttribute.getId();
		// #2_ marks the exclusion sub-query so its key differs from the main key of the same
		// attribute.
		String userExistQKey = new StringBuilder().append("$").append(attrId).append("#2_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
			.append("_2#").append(attrId).append("$").toString();

		attrSubWhereClause.append(" NOT IN ( ").append(userExistQKey).append(")");
		query.where(attrSubWhereClause.toString(), subParams.toArray());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		params.addAll(subParams);

		String queryKey = new StringBuilder().append("$").append(attrId).append("_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
		filters.addProfileAttributeNotExistSubQueries(userExistQKey, userExistQ);

		List<Object> userQParams = new ArrayList<>();
		StringBuilder userQueryWhere = new StringBuilder();
		// The #1_ sub-query lists any row of this attribute for u; under NOT EXISTS it admits
		// users without a value.
		String usrQuerySql = buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere, isMappedBy);
		params.addAll(userQParams);
		String usrQueryKey = new StringBuilder().append("$").append(attrId).append("#1_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_1#")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(usrQueryKey, usrQuerySql);

		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}

		// Final shape: (u.ID IN (main) OR (NOT EXISTS (no-value))), with the main values ahead of
		// the no-value values in params.
		whereClause.append("(");
		whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ").append(queryKey).append(") ");
		whereClause.append(" OR ").append("(").append("NOT EXISTS (").append(usrQueryKey);
		whereClause.append("))");
		whereClause.append(")");
	}

	// Selects the owners, or for mapped-by the picked users, of this attribute whose opposite
	// column holds one of ids, limited to active attributes of the same type. Its values are
	// appended to subParams in the order of its ? marks: attribute id, true, type, then the ids.
	private String userFieldExistsQuery(ProfileAttribute attribute, List<Object> subParams, List<Long> ids, Map<String, Object> dataMap) throws SQLException {

		Connection conn = (Connection) dataMap.get("conn");
		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		List<Object> qParams = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		JdbcQuery query = new JdbcQuery(conn, ao, new StringBuilder("uat").append(".").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()).toString(), false);
		query.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "uat");
		StringBuilder on = new StringBuilder();
		on.append("uat").append(".").append("profile_attribute_id".toUpperCase());
		on.append(" = ");
		on.append("at").append(".").append("id".toUpperCase());
		query.join(ProfileAttributeEntity.class, on.toString());
		query.alias(ProfileAttributeEntity.class, "at");
		whereClause.append("at").append(".").append("id".toUpperCase());
		whereClause.append(" = ? ");
		qParams.add(attribute.getId());

		whereClause.append(" AND ");
		whereClause.append("at").append(".").append("active".toUpperCase());
		whereClause.append(" = ? ");
		qParams.add(true);

		whereClause.append(" AND ");
		whereClause.append("at").append(".").append("type".toUpperCase());
		whereClause.append(" = ? ");
		qParams.add(attribute.getType());

		whereClause.append(" AND ");
		whereClause.append("uat").append(".").append(isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase());
		whereClause.append(" IN ( ");
		whereClause.append(String.join(", ", Iterables.transform(ids, Functions.constant("?")))).append(")");
		qParams.addAll(ids);

		query.where(whereClause.toString(), qParams.toArray());
		subParams.addAll(qParams);
		return query.getSql(UserProfileAttributeEntity.class);
	}

	// allOf: one EXISTS sub-query per id, joined with AND, so u must have picked every listed
	// user, or for mapped-by been picked by each of them. The whole chain is stored under the
	// attribute's not-exists key, and that key goes into the WHERE text without a wrapper.
	private void buildUserAllOfConditions(
		UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		UserProfileAttributeFilterVo userProfileAttributeFilterVo,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) throws SQLException {

		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		List<Long> userIds = userProfileAttributeFilterVo.getValue();
		StringBuilder subWhereClause = new StringBuilder();
		List<Object> subParams = new ArrayList<>();
		JdbcQuery query = buildCommonAttributeQuery(profileAttribute, subWhereClause, subParams, filters.getIndirectReporters(), isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase(), dataMap);
		subWhereClause.append(" AND ");
		subWhereClause.append("ua").append(".").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase());
		subWhereClause.append(" = ").append("u").append(".").append(query.processId("id".toUpperCase()));
		subWhereClause.append(" AND ");
		subWhereClause.append("ua").append(".").append(isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase());
		subWhereClause.append(" = ? ");
		StringBuilder str = new StringBuilder();
		int i = 1;

		// Each id reuses the same query with the common values plus that id, so ids [7, 8] give
		// EXISTS(... = ?) AND EXISTS(... = ?) with params [common..., 7, common..., 8].
		for (Long userId : userIds) {
			List<Object> qParams = new ArrayList<>();
			qParams.addAll(subParams);
			qParams.add(userId);
			query.where(subWhereClause.toString(), qParams.toArray());
			params.addAll(qParams);
			str.append(" EXISTS (").append(query.getSql(UserProfileAttributeEntity.class)).append(")");
			// The counter puts AND between items only, never after the last one.
			if (i < userIds.size()) {
				str.append(" AND ");
				i++;
			}
		}

		Long attrId = isMappedBy ? (-profileAttribute.getId()) : profileAttribute.getId();
		String queryKey = new StringBuilder().append("$").append(attrId).append("_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, str.toString());
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append(queryKey);
	}

	// anyOf: u.ID IN the owners, or for mapped-by the picked users, of rows whose opposite column
	// holds one of the ids.
	private void buildUserAnyOfCondition(UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		UserProfileAttributeFilterVo userProfileAttributeFilterVo,
		ProfileAttribute profileAttribute,
		Map<String, Object> dataMap) throws SQLException {

		boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
		List<Long> userIds = userProfileAttributeFilterVo.getValue();
		StringBuilder subWhereClause = new StringBuilder();
		List<Object> subParams = new ArrayList<>();
		JdbcQuery query = buildCommonAttributeQuery(profileAttribute, subWhereClause, subParams, filters.getIndirectReporters(), isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase(), dataMap);
		subWhereClause.append(" AND ");
		// The IN list tests the opposite column: for a normal filter the picked user in
		// LONG_VALUE, for mapped-by the owner in USER_ID.
		subWhereClause.append("ua").append(".").append(isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase());
		subWhereClause.append(" IN ( ");
		subWhereClause.append(String.join(", ", Iterables.transform(userIds, Functions.constant("?")))).append(")");
		subParams.addAll(userIds);

		query.where(subWhereClause.toString(), subParams.toArray());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		params.addAll(subParams);
		Long attrId = isMappedBy ? (-profileAttribute.getId()) : profileAttribute.getId();
		String queryKey = new StringBuilder().append("$").append(attrId).append("_")
			.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
			.append(attrId).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ").append(queryKey).append(") ");
	}

	// Date-picker filter from the attribute's filter entry: CommonServerUtil.buildDateClause turns
	// condition, from and to into a clause on ua.DATETIME_VALUE for the logged-in user, and an
	// empty clause adds nothing. Otherwise u.ID must be IN the matching rows, whose SQL is stored
	// under the exists placeholder key.
	private void buildCustomFieldDateFilter(UserFilterVo filters,
		StringBuilder whereClause,
		List<Object> params,
		Connection conn,
		ProfileAttribute profileAttribute,
		User loggedInUser) {

		try {
			List<Object> dateParams = new ArrayList<>();
			DateConditionVo data = new DateConditionVo(
				((UserProfileAttributeFilterVo) filters.getProfileAttributeFilters().get(profileAttribute.getId())).getCondition(),
				"datetime_value".toUpperCase(),
				((UserProfileAttributeFilterVo) filters.getProfileAttributeFilters().get(profileAttribute.getId())).getDateFrom(),
				((UserProfileAttributeFilterVo) filters.getProfileAttributeFilters().get(profileAttribute.getId())).getDateTo());

			StringBuilder dateClause = CommonServerUtil.buildDateClause(loggedInUser, data, dateParams, "ua");

			if (dateClause.length() > 0) {
				StringBuilder dateSubQueryWhere = new StringBuilder();
				List<Object> dateSubParams = new ArrayList<>();
				// The common part is built first so its values come before the date values in the
				// sub-query's parameter order.
				JdbcQuery query = buildCommonAttributeQuery(conn, profileAttribute, dateSubQueryWhere, dateSubParams, loggedInUser, filters.getIndirectReporters());
				dateSubQueryWhere.append(" AND ").append(dateClause);
				dateSubParams.addAll(dateParams);
				query.where(dateSubQueryWhere.toString(), dateSubParams.toArray());
				String attrQuery = query.getSql(UserProfileAttributeEntity.class);
				filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
				params.addAll(dateSubParams);
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
				whereClause.append(" IN ( ").append(new StringBuilder().append("$").append(profileAttribute.getId()).append("_").append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId()).append("$").toString()).append(") ");
			}
		} catch (Exception e) {
			logger.error("Exception in buildCustomFieldDateFilter", e);
		}
	}

	// Select-list filter: nothing is added without a filter entry, with a blank or all condition,
	// or with anyOf, allOf or noneOf and no option ids. The remaining inputs travel to the
	// builders in a dataMap.
	private void buildSelectListTypeFilter(UserFilterVo filters,
					       			 StringBuilder whereClause,
					       			 List<Object> params,
					       			 Connection conn,
					       			 ProfileAttribute profileAttribute,
					       			 User loggedInUser) {
		UserProfileAttributeFilterVo userProfileAttributeFilterVo = filters.getProfileAttributeFilters() != null ? (UserProfileAttributeFilterVo) filters.getProfileAttributeFilters().get(profileAttribute.getId()) : null;
		if (userProfileAttributeFilterVo == null) {
			return;
		}
		List<Long> optionIds = Optional.ofNullable(userProfileAttributeFilterVo).map(UserProfileAttributeFilterVo::getValue).orElse(Collections.emptyList());
		String condition = ((UserProfileAttributeFilterVo) filters.getProfileAttributeFilters().get(profileAttribute.getId())).getCondition();
		if (StringUtils.isBlank(condition) || condition.equals("all")) {
			return;
		}

		if (("noneOf".equals(condition) || "anyOf".equals(condition) || "allOf".equals(condition)) && CollectionUtils.isEmpty(optionIds)) {
			return;
		}

		StringBuilder subFiterQueryWhere = new StringBuilder();
		List<Object> subFilterParams = new ArrayList<>();
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("OPTION_ID", optionIds);
		dataMap.put("SUB_FILTER_PARAM", subFilterParams);
		dataMap.put("CONDITION", condition);
		dataMap.put("conn", conn);
		buildSelectSingleMultipleListType(filters, whereClause, params, profileAttribute, loggedInUser, subFiterQueryWhere, dataMap);
	}

	// Builds the common attribute sub-query, which writes its WHERE start and values into the
	// shared builder and list, then lets the chosen condition add its part. Errors are logged and
	// swallowed.
	private void buildSelectSingleMultipleListType(UserFilterVo filters, StringBuilder whereClause, List<Object> params, ProfileAttribute profileAttribute, User loggedInUser, StringBuilder subFiterQueryWhere, Map<String, Object> dataMap) {
		try {
			List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
			Connection conn = (Connection) dataMap.get("conn");
			List<Long> optionIds = (List<Long>) dataMap.get("OPTION_ID");
			String condition = (String) dataMap.get("CONDITION");

			JdbcQuery query = buildCommonAttributeQuery(conn, profileAttribute, subFiterQueryWhere, subFilterParams, loggedInUser, filters.getIndirectReporters());
			if ("anyOf".equals(condition) && CollectionUtils.isNotEmpty(optionIds)) {

				buildSelectAnyOfCondition(filters, whereClause, params, profileAttribute, subFiterQueryWhere, query, dataMap);
			} else if ("allOf".equals(condition) && CollectionUtils.isNotEmpty(optionIds)) {

				buildSelectAllOfConditions(filters, whereClause, params, profileAttribute, subFiterQueryWhere, query, dataMap);
			} else if ("noneOf".equals(condition) && CollectionUtils.isNotEmpty(optionIds)) {

				buildSelectNoneOfCondition(filters, whereClause, params, profileAttribute, subFiterQueryWhere, query, dataMap);
			} else if ("empty".equals(condition)) {
				buildSelectEmptyCondition(filters, whereClause, params, profileAttribute, subFiterQueryWhere, dataMap, query);
			} else if ("nonEmpty".equals(condition)) {
				nonEmptyClause(filters, whereClause, params, profileAttribute, subFiterQueryWhere, subFilterParams, query);
			}
		} catch (Exception e) {
			logger.error("Exception in buildSelectListTypeFilter", e);
		}
	}


	// Select-list noneOf, the option-id form of the user-picker noneOf: u matches when it has rows
	// for the attribute but is not among the owners of any listed option, or when it has no row at
	// all.
	private void buildSelectNoneOfCondition(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute, StringBuilder subFiterQueryWhere, JdbcQuery query,
			Map<String, Object> dataMap) throws SQLException {
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		Connection conn = (Connection) dataMap.get("conn");
		List<Long> optionIds = (List<Long>) dataMap.get("OPTION_ID");

		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("user_id".toUpperCase()).append(" = ");
		subFiterQueryWhere.append("u.").append(query.processId("id".toUpperCase()));

		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("user_id".toUpperCase());

		// The exclusion sub-query's values go into subFilterParams after the common ones, matching
		// its key at the end of this WHERE text.
		String userAttrExistQ = userFieldExistsQueryForSelectListType(profileAttribute, subFilterParams, optionIds,
				conn);
		String userAttrExistQKey = new StringBuilder().append("$").append(profileAttribute.getId())
				.append("#2_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_2#")
				.append(profileAttribute.getId()).append("$").toString();

		subFiterQueryWhere.append(" NOT IN ( ").append(userAttrExistQKey).append(")"); // with user attribute exists clause.

		query.where(subFiterQueryWhere.toString(), subFilterParams.toArray());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);

		params.addAll(subFilterParams);

		// adding item for selecting ids using of Not Exists + UserAttribute
		// query
		String queryKey = new StringBuilder().append("$").append(profileAttribute.getId()).append("_")
				.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
				.append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);

		// add sub queries for exists on user attribute table for Not Exists
		filters.addProfileAttributeNotExistSubQueries(userAttrExistQKey, userAttrExistQ);
		// Plain user query
		List<Object> userQParams = new ArrayList<>();
		StringBuilder userQueryWhere = new StringBuilder();
		// The no-value sub-query always correlates on USER_ID, since select lists have no
		// mapped-by form.
		String usrQuerySql = buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere,
				false);
		params.addAll(userQParams);
		String usrQueryKey = new StringBuilder().append("$").append(profileAttribute.getId())
				.append("#1_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_1#")
				.append(profileAttribute.getId()).append("$").toString();
		// for attribute not assigned users.
		filters.addProfileAttributeNotExistSubQueries(usrQueryKey, usrQuerySql);

		// add to filter where clause
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}

		whereClause.append("(");
		// users whose attribute holds none of the options
		whereClause.append("u.").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ").append(queryKey).append(") ");

		// OR plain user query
		whereClause.append(" OR ").append("(").append("NOT EXISTS (").append(usrQueryKey);
		whereClause.append("))");
		whereClause.append(")");
	}

	// Selects owners of this attribute holding one of the option ids in INTEGER_VALUE, limited to
	// active attributes of the same type; values are appended in the order attribute id, true,
	// type, options.
	private String userFieldExistsQueryForSelectListType(ProfileAttribute profileAttribute,
			List<Object> subFilterParams, List<Long> optionIds, Connection conn) throws SQLException {
		List<Object> queryParams = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		JdbcQuery query = new JdbcQuery(conn, ao,
				new StringBuilder("uat.").append("user_id".toUpperCase()).toString(), false);

		query.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "uat");

		StringBuilder on = new StringBuilder();
		on.append("uat.").append("profile_attribute_id".toUpperCase());
		on.append(" = ");
		on.append("at.").append("id".toUpperCase());

		query.join(ProfileAttributeEntity.class, on.toString());
		query.alias(ProfileAttributeEntity.class, "at");

		whereClause.append("at.").append("id".toUpperCase()).append(" = ? ");
		queryParams.add(profileAttribute.getId());
		whereClause.append(" AND ");
		whereClause.append("at.").append("active".toUpperCase()).append(" = ? ");
		queryParams.add(true);
		whereClause.append(" AND ");
		whereClause.append("at.").append("type".toUpperCase()).append(" = ? ");
		queryParams.add(profileAttribute.getType());

		whereClause.append(" AND ");
		whereClause.append("uat.").append("integer_value".toUpperCase()).append(" IN ( ");
		whereClause.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");
		queryParams.addAll(optionIds);
		query.where(whereClause.toString(), queryParams.toArray());

		subFilterParams.addAll(queryParams);
		return query.getSql(UserProfileAttributeEntity.class);
	}

	// Select-list empty: u matches when it has a row with a NULL INTEGER_VALUE or no row at all
	// for the attribute.
	private void buildSelectEmptyCondition(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute, StringBuilder subFiterQueryWhere, Map<String, Object> dataMap,
			JdbcQuery query) throws SQLException {
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		Connection conn = (Connection) dataMap.get("conn");

		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("integer_value".toUpperCase());
		subFiterQueryWhere.append(" IS NULL ");

		// where() gets no values here because the common values in subFilterParams are bound
		// through the outer list instead.
		query.where(subFiterQueryWhere.toString());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);

		params.addAll(subFilterParams);

		// select users whose attribute value is empty
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append("(");
		whereClause.append("u.").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ")
				.append(new StringBuilder().append("$").append(profileAttribute.getId()).append("_")
						.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
						.append("$").toString())
				.append(") ");
		// add plain user query.
		List<Object> userQParams = new ArrayList<>();
		StringBuilder userQueryWhere = new StringBuilder();
		String userQuerySql = buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere,
				false);
		// The no-value sub-query is stored under this attribute's main not-exists key, the same
		// key written into the NOT EXISTS below.
		filters.addProfileAttributeNotExistSubQueries(new StringBuilder().append("$").append(profileAttribute.getId())
				.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
				.append(profileAttribute.getId()).append("$").toString(), userQuerySql);
		params.addAll(userQParams);
		// add to where clause check for attribute not assigned for user.
		whereClause.append(" OR ").append("(");
		whereClause.append(" ").append("NOT EXISTS (").append(new StringBuilder().append("$")
				.append(profileAttribute.getId()).append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
				.append("_").append(profileAttribute.getId()).append("$").toString());
		whereClause.append("))");
		whereClause.append(")");
	}

	// Select-list allOf: one EXISTS per option, ANDed, each correlated to u and testing
	// INTEGER_VALUE = ?, so u needs every option. The chain is stored in the not-exists map under
	// a key shaped like an exists key, and that key is written into the WHERE text bare.
	private void buildSelectAllOfConditions(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute, StringBuilder subFiterQueryWhere, JdbcQuery query,
			Map<String, Object> dataMap) throws SQLException {
		List<Long> optionIds = (List<Long>) dataMap.get("OPTION_ID");
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("user_id".toUpperCase()).append(" = ").append("u.")
				.append(query.processId("id".toUpperCase()));

		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("integer_value".toUpperCase()).append(" = ? ");

		// case:"All of"
		StringBuilder clause = buildAllOfAndNoneOfClause(params, optionIds, subFiterQueryWhere, subFilterParams, query); // with
																														// user
																														// attribute
																														// query.

		// add: sub query for 'all of' condition
		String queryKey = new StringBuilder().append("$").append(profileAttribute.getId()).append("_")
				.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
				.append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, clause.toString());

		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append(queryKey);
	}

	// Select-list anyOf: u.ID IN the owners whose INTEGER_VALUE is one of the options.
	private void buildSelectAnyOfCondition(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute, StringBuilder subFiterQueryWhere, JdbcQuery query,
			Map<String, Object> dataMap) throws SQLException {
		List<Long> optionIds = (List<Long>) dataMap.get("OPTION_ID");
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");

		subFiterQueryWhere.append(" AND ");
		subFiterQueryWhere.append("ua.").append("integer_value".toUpperCase());
		subFiterQueryWhere.append(" IN ( ");
		subFiterQueryWhere.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");
		subFilterParams.addAll(optionIds);

		query.where(subFiterQueryWhere.toString(), subFilterParams.toArray());

		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);

		params.addAll(subFilterParams);
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append("u.").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ")
				.append(new StringBuilder().append("$").append(profileAttribute.getId()).append("_")
						.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
						.append("$").toString())
				.append(") ");
	}

	// Select-list nonEmpty: u.ID IN the owners holding a non-NULL INTEGER_VALUE for the attribute.
	private void nonEmptyClause(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			ProfileAttribute pa, StringBuilder subQueryWhere, List<Object> subParams, JdbcQuery query)
			throws SQLException {
		subQueryWhere.append(" AND ");
		subQueryWhere.append("ua.").append("integer_value".toUpperCase());
		subQueryWhere.append(" IS NOT NULL ");

		query.where(subQueryWhere.toString());
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		filters.addProfileAttributeSubQueries(pa.getId(), attrQuery);

		params.addAll(subParams);
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");
		}
		whereClause.append("u.").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ");
		whereClause.append(new StringBuilder().append("$").append(pa.getId()).append("_")
				.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId()).append("$").toString());
		whereClause.append(") ");
	}

	// Shared loop for allOf conditions: for each option the query gets the base values plus that
	// option, the values go to params, and the EXISTS is joined with AND. Options [3, 4] give
	// 'EXISTS (...) AND EXISTS (...)' with params [base..., 3, base..., 4].
	private StringBuilder buildAllOfAndNoneOfClause(List<Object> params, List<Long> optionIds,
			StringBuilder subQueryWhere, List<Object> subParams, JdbcQuery query) throws SQLException {
		StringBuilder str = new StringBuilder();
		int i = 1;
		for (Long optId : optionIds) {
			List<Object> qParams = new ArrayList<>();
			qParams.addAll(subParams);
			qParams.add(optId);
			query.where(subQueryWhere.toString(), qParams.toArray());
			params.addAll(qParams);
			str.append(" EXISTS (").append(query.getSql(UserProfileAttributeEntity.class)).append(")");
			if (i < optionIds.size()) {
				str.append(" AND ");
				i++;
			}
		}
		return str;
	}

	// Text filter: blank text adds nothing. contains keeps users whose lowered value contains the
	// lowered text; doesNotContain keeps users with no such value or with no value at all. Other
	// conditions add nothing, and errors are logged and swallowed.
	private void buildSingleMultiLineTextFilter(UserFilterVo userFilterVo, StringBuilder whereClause,
			List<Object> params, Connection conn, ProfileAttribute pa, User loggedInUser) {
		try {
			UserProfileAttributeFilterVo filter = userFilterVo.getProfileAttributeFilters() != null
					? userFilterVo.getProfileAttributeFilters().get(pa.getId())
					: null;

			if (filter == null || StringUtils.isBlank(filter.getText())) {
				return;
			}

			String text = filter.getText();

			StringBuilder subQueryWhere = new StringBuilder();
			List<Object> subParams = new ArrayList<>();
			JdbcQuery query = buildCommonAttributeQuery(conn, pa, subQueryWhere, subParams, loggedInUser,
					userFilterVo.getIndirectReporters()); // user query
															// included.

			subQueryWhere.append(" AND ").append(" LOWER( ").append("ua.");

			// Oracle multi line text values use a different column.
			if ("oracle".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName())
					&& (ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == pa.getType())) {
				subQueryWhere.append(query.processId("DUMMY_MULTILINE_TEXT_COLUMN"));
			} else {
				subQueryWhere.append(query.processId("string_value".toUpperCase()));
			}

			if ("contains".equals(userFilterVo.getProfileAttributeFilters().get(pa.getId()).getCondition())
					&& StringUtils.isNotBlank(text)) {

				// Text 'Dev' becomes '%dev%', compared against the lowered column.
				subQueryWhere.append(")").append(" LIKE ").append("?");
				subParams.add("%" + text.toLowerCase() + "%");

				query.where(subQueryWhere.toString(), subParams.toArray());
				String attrQuery = query.getSql(UserProfileAttributeEntity.class);

				userFilterVo.addProfileAttributeSubQueries(pa.getId(), attrQuery);

				params.addAll(subParams);
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				whereClause.append("u.").append(query.processId("id".toUpperCase()));
				whereClause.append(" IN ( ")
						.append(new StringBuilder().append("$").append(pa.getId()).append("_")
								.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId())
								.append("$").toString())
						.append(") ");

			} else if ("doesNotContain".equals(userFilterVo.getProfileAttributeFilters().get(pa.getId()).getCondition())
					&& StringUtils.isNotBlank(text)) {

				subQueryWhere.append(")").append(" LIKE ").append("?");
				subParams.add("%" + text.toLowerCase() + "%");

				query.where(subQueryWhere.toString(), subParams.toArray());
				String attrQuery = query.getSql(UserProfileAttributeEntity.class);

				userFilterVo.addProfileAttributeSubQueries(pa.getId(), attrQuery);

				params.addAll(subParams);
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				// doesNotContain negates the same sub-query and ORs in users with no value, which
				// NOT IN alone would not select.
				whereClause.append("(");
				whereClause.append("u.").append(query.processId("id".toUpperCase()));
				whereClause.append(" NOT IN ( ")
						.append(new StringBuilder().append("$").append(pa.getId()).append("_")
								.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId())
								.append("$").toString())
						.append(") ");

				// not exists clause support to have user without any assigned
				// attribute
				// plain user query
				List<Object> userQParams = new ArrayList<>();
				StringBuilder userQueryWhere = new StringBuilder();
				String userQuerySql = buildNotAssignedAttributeUserQuery(conn, pa, userQParams, userQueryWhere,
						false);
				userFilterVo.addProfileAttributeNotExistSubQueries(
						new StringBuilder().append("$").append(pa.getId()).append("_")
								.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId())
								.append("$").toString(),
						userQuerySql);
				params.addAll(userQParams);
				whereClause.append(" OR ").append("(");
				whereClause.append(" ").append("NOT EXISTS (").append(new StringBuilder().append("$").append(pa.getId())
						.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
						.append(pa.getId()).append("$").toString());
				whereClause.append("))");
				whereClause.append(") ");
			}
		} catch (Exception e) {
			logger.error("Exception in buildSingleMultiLineTextFilter", e);
		}
	}

	// Number filter: CommonServerUtil.buildProgressClause turns condition, min and max into a
	// clause on ua.DOUBLE_VALUE, and an empty clause adds nothing. Otherwise u.ID must be IN the
	// matching rows, and notEqualTo with a min value also admits users with no value.
	private void buildNumberTypeFilter(UserFilterVo userFilterVo, StringBuilder whereClause, List<Object> params,
			Connection conn, ProfileAttribute pa, User loggedInUser) {

		try {
			List<Object> numbParams = new ArrayList<>();
			StringBuilder numbClause = new StringBuilder();
			CommonServerUtil.buildProgressClause(numbClause, numbParams, "ua",
					"double_value".toUpperCase(),
					userFilterVo.getProfileAttributeFilters().get(pa.getId()).getCondition(),
					userFilterVo.getProfileAttributeFilters().get(pa.getId()).getMinValue(),
					userFilterVo.getProfileAttributeFilters().get(pa.getId()).getMaxValue());

			if (numbClause.length() > 0) {
				StringBuilder numbSubQueryWhere = new StringBuilder();
				List<Object> numbSubParams = new ArrayList<>();
				JdbcQuery query = buildCommonAttributeQuery(conn, pa, numbSubQueryWhere, numbSubParams, loggedInUser,
						userFilterVo.getIndirectReporters());

				numbSubQueryWhere.append(" AND ").append(numbClause);
				numbSubParams.addAll(numbParams);

				query.where(numbSubQueryWhere.toString(), numbSubParams.toArray());
				String attributeQuery = query.getSql(UserProfileAttributeEntity.class);
				userFilterVo.addProfileAttributeSubQueries(pa.getId(), attributeQuery);

				params.addAll(numbSubParams);
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				whereClause.append("(");
				whereClause.append("u.").append(query.processId("id".toUpperCase()));
				whereClause.append(" IN ( ")
						.append(new StringBuilder().append("$").append(pa.getId()).append("_")
								.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId())
								.append("$").toString())
						.append(") ");
				// Only notEqualTo gets the no-value branch, so users without any value count as
				// not equal to the number.
				if ("notEqualTo"
						.equals(userFilterVo.getProfileAttributeFilters().get(pa.getId()).getCondition())
						&& userFilterVo.getProfileAttributeFilters().get(pa.getId()).getMinValue() != null) {
					// Additional not exists clause for users not assigned with
					// the profile attribute.
					List<Object> userNumQParams = new ArrayList<>();
					StringBuilder userQueryWhere = new StringBuilder();
					String userNumQuerySql = buildNotAssignedAttributeUserQuery(conn, pa, userNumQParams,
							userQueryWhere, false);
					userFilterVo.addProfileAttributeNotExistSubQueries(
							new StringBuilder().append("$").append(pa.getId()).append("_")
									.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(pa.getId())
									.append("$").toString(),
							userNumQuerySql);
					params.addAll(userNumQParams);
					whereClause.append(" OR ").append("(");
					whereClause
							.append(" ").append("NOT EXISTS (").append(new StringBuilder().append("$").append(pa.getId())
									.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
									.append(pa.getId()).append("$").toString());
					whereClause.append("))");
				}
				whereClause.append(") ");
			}

		} catch (Exception e) {
			logger.error("Exception in buildNumberTypeFilter", e);
		}
	}


    // Selects this attribute's rows for the outer user u, matching USER_ID, or LONG_VALUE for
    // mapped-by, on active attributes of the same type; used under NOT EXISTS to find users with
    // no value. Values go into userQParams as attribute id, true, type, and the caller moves them
    // to the outer params.
    private String buildNotAssignedAttributeUserQuery(Connection conn, ProfileAttribute profileAttribute,
            List<Object> userQParams, StringBuilder userQueryWhere,boolean isMappedBy) throws SQLException {
        JdbcQuery userQuery = new JdbcQuery(conn, ao, new StringBuilder("upa.").append("user_id".toUpperCase()).toString(), false);
        userQuery.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "upa");
      
        StringBuilder on = new StringBuilder();
        on.append("upa.").append("profile_attribute_id".toUpperCase());
        on.append(" = ");
        on.append("at.").append("id".toUpperCase());
        userQuery.join(ProfileAttributeEntity.class, on.toString());
        userQuery.alias(ProfileAttributeEntity.class, "at");

        userQueryWhere.append("at.").append("id".toUpperCase()).append(" = ? ");
        userQParams.add(profileAttribute.getId());
        userQueryWhere.append(" AND ");
        // only active
        userQueryWhere.append("at.").append("active".toUpperCase()).append(" = ? ");
        userQParams.add(true);
        userQueryWhere.append(" AND ");
        // only same profile attribute type
        userQueryWhere.append("at.").append("type".toUpperCase()).append(" = ? ");
        userQParams.add(profileAttribute.getType());
        userQueryWhere.append(" AND ");
        userQueryWhere.append("upa.").append(isMappedBy?"long_value".toUpperCase():"user_id".toUpperCase()).append(" = ");
        userQueryWhere.append("u.").append(userQuery.processId("id".toUpperCase()));
        userQuery.where(userQueryWhere.toString(), userQParams.toArray());
        return userQuery.getSql(UserProfileAttributeEntity.class);
    }

    // Role condition as a correlated sub-query on user-role rows: isAnyOf, is or no condition give
    // EXISTS with ROLE_ID IN the ids, and isNoneOf gives NOT EXISTS over the same. An empty id
    // list or any other condition adds nothing; the role ids are bound from the outer params.
    private void buildRoleFilter(StringBuilder whereClause, List<Object> params, UserFilterVo filters, Connection conn)
            throws SQLException {
        if ("isAnyOf".equals(filters.getRoleCondition()) || "is".equals(filters.getRoleCondition()) || filters.getRoleCondition() == null) {
            if (!CollectionUtils.isEmpty(filters.getRoleIds())) {
                JdbcQuery roleSubQuery = new JdbcQuery(conn,ao, "ur." + "user_id".toUpperCase(), false);
                StringBuilder roleWhere = new StringBuilder();
                roleWhere.append("ur.").append("user_id".toUpperCase()).append(" = u.")
                        .append(roleSubQuery.processId("ID")).append(" AND ur.")
                        .append("role_id".toUpperCase()).append(" IN ( ");

                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getRoleIds(), Functions.constant("?")));
                roleWhere.append(csvPlaceHolder).append(")");

                List<Object> roleParams = new ArrayList<Object>();
                roleParams.addAll(filters.getRoleIds());
                params.addAll(filters.getRoleIds());
                roleSubQuery.from(UserRoleEntity.class).alias(UserRoleEntity.class, "ur")
                        .where(roleWhere.toString(), new Object[] { roleParams });
                String roleSubQuerySql = roleSubQuery.getSql(UserRoleEntity.class);
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                whereClause.append(" EXISTS (").append(roleSubQuerySql).append(") ");
            }
        } else if ("isNoneOf".equals(filters.getRoleCondition())) {
            if (!CollectionUtils.isEmpty(filters.getRoleIds())) {
                JdbcQuery roleSubQuery = new JdbcQuery(conn,ao, "ur." + "user_id".toUpperCase(), false);
                StringBuilder roleWhere = new StringBuilder();
                roleWhere.append("ur.").append("user_id".toUpperCase()).append(" = u.")
                        .append(roleSubQuery.processId("ID")).append(" AND ur.")
                        .append("role_id".toUpperCase()).append(" IN ( ");

                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getRoleIds(), Functions.constant("?")));
                roleWhere.append(csvPlaceHolder).append(")");

                List<Object> roleParams = new ArrayList<Object>();
                roleParams.addAll(filters.getRoleIds());
                params.addAll(filters.getRoleIds());
                roleSubQuery.from(UserRoleEntity.class).alias(UserRoleEntity.class, "ur")
                        .where(roleWhere.toString(), new Object[] { roleParams });
                String roleSubQuerySql = roleSubQuery.getSql(UserRoleEntity.class);
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                whereClause.append("NOT EXISTS (").append(roleSubQuerySql).append(") ");
            }
        }
    }

    // User condition on the sub-filter's user ids: isAnyOf, is or no condition give u.ID in,
    // isNoneOf gives not in, and an empty list adds nothing.
    private void buildUserFilter(StringBuilder whereClause, List<Object> params,UserFilterVo filters) {
        if ("isAnyOf".equals(filters.getUserCondition()) || "is".equals(filters.getUserCondition()) || filters.getUserCondition() == null) {
            if (!CollectionUtils.isEmpty(filters.getUserFilter().getIds())) {
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                whereClause.append("u.ID in (");
                String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getUserFilter().getIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(")");
                params.addAll(filters.getUserFilter().getIds());
            }
        } else if ("isNoneOf".equals(filters.getUserCondition())) {
            if (!CollectionUtils.isEmpty(filters.getUserFilter().getIds())) {
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                whereClause.append("u.ID not in (");
                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getUserFilter().getIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(")");
                params.addAll(filters.getUserFilter().getIds());
            }
        }
    }

    // Status condition: isAnyOf, is or no condition give u.STATUS in the ids, isNoneOf gives not
    // in, and an empty list adds nothing.
    private void buildStatusFilter(StringBuilder whereClause, List<Object> params,UserFilterVo filters) {
        if ("isAnyOf".equals(filters.getStatusCondition()) || "is".equals(filters.getStatusCondition()) || filters.getStatusCondition() == null) {
            if (!CollectionUtils.isEmpty(filters.getStatusIds())) {
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                whereClause.append("u.STATUS in (");
                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getStatusIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(")");
                params.addAll(filters.getStatusIds());
            }
        } else if ("isNoneOf".equals(filters.getStatusCondition())) {
            if (!CollectionUtils.isEmpty(filters.getStatusIds())) {

                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                whereClause.append("u.STATUS not in (");
                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getStatusIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(")");
                params.addAll(filters.getStatusIds());
            }
        }
    }

    // Manager condition: the any-of forms give MANAGER_ID in, isNoneOf keeps users without a
    // manager or with one outside the list, and isEmpty and isNotEmpty test for NULL.
    private void buildManagerFilter(StringBuilder whereClause, List<Object> params,UserFilterVo filters){
        if ("isAnyOf".equals(filters.getManagerCondition()) || "is".equals(filters.getManagerCondition()) || filters.getManagerCondition() == null) {
            if (!CollectionUtils.isEmpty(filters.getManagerIds())) {
            	getManagerIds(whereClause, params, filters);
            }
        } else if ("isNoneOf".equals(filters.getManagerCondition())) {
            if (!CollectionUtils.isEmpty(filters.getManagerIds())) {
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                // IS NULL is ORed in so users without a manager pass isNoneOf, since NOT IN is
                // never true for a NULL.
                whereClause.append("( u.").append("manager_id".toUpperCase()).append(" IS NULL ").append(" OR ");
                whereClause.append("u.MANAGER_ID not in (");
                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getManagerIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append("))");
                params.addAll(filters.getManagerIds());
            }
        }else if ("isEmpty".equals(filters.getManagerCondition())) {
            if(whereClause.length()>0){
            	whereClause.append(" AND ");
            }
            whereClause.append("u.").append("manager_id".toUpperCase()).append(" IS NULL ");
        }else if ("isNotEmpty".equals(filters.getManagerCondition())) {
            if(whereClause.length()>0){
            	whereClause.append(" AND ");
            }
            whereClause.append("u.").append("manager_id".toUpperCase()).append(" IS NOT NULL ");
        }
    }

	// Appends the MANAGER_ID IN list and its values; the caller has already checked that the list
	// is non-empty.
	private void getManagerIds(StringBuilder whereClause, List<Object> params, UserFilterVo filters) {
		if(whereClause.length()>0){
			whereClause.append(" AND ");
		}
		whereClause.append("u.MANAGER_ID in (");
		String csvPlaceHolder = Joiner.on(", ")
		        .join(Iterables.transform(filters.getManagerIds(), Functions.constant("?")));
		whereClause.append(csvPlaceHolder).append(")");
		params.addAll(filters.getManagerIds());
	}

    // Hands the filter to every UserLeaveDataService bean found through BeanCreator, each of which
    // may append to the WHERE text and params; with no such beans nothing is added.
    private void buildUserLeaveFilter(Long companyId, StringBuilder whereClause,UserFilterVo filter, List<Object> params, Connection conn) {
        Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
        Collection<UserLeaveDataService> services = beans.values();
        for (UserLeaveDataService userLeaveDataService : services) {
            userLeaveDataService.buildUserLeaveFilter(companyId, whereClause, null, filter, params, conn);
        }
    }

    // Turns the attribute marker into IN conditions on u.ID: on MySQL each sub-query gets its own
    // IN, joined with AND, elsewhere they are combined with INTERSECT inside one IN. Two
    // sub-queries give 'u.ID IN ( q1) AND u.ID IN ( q2)' or 'u.ID IN ( q1 INTERSECT q2)'. The
    // marker is only written when the list is non-empty, so get(0) has an item.
    private String replaceAttributeSubQueries(JdbcQuery query, Connection conn, String sql, final String attributeSubQueryPlaceholder, List<String> attributeSubQueries) throws SQLException {
        if (sql.indexOf(attributeSubQueryPlaceholder) != -1) {
            StringBuilder subQueriesSql = new StringBuilder();
            subQueriesSql.append("u.").append(query.processId("id".toUpperCase())).append(" IN ( ");
            // on MySQL each sub query becomes its own IN condition, elsewhere they are intersected
            if("mysql".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName())){
            	subQueriesSql.append(attributeSubQueries.get(0)).append(")");
            	for(int i = 1; i < attributeSubQueries.size(); i++){
            		String subQuery = attributeSubQueries.get(i);
            		subQueriesSql.append(" AND ").append("u.").append(query.processId("id".toUpperCase())).append(" IN ( ").append(subQuery).append(")");
            	}
            }else{
            	subQueriesSql.append(String.join(" INTERSECT ", attributeSubQueries)).append(")");
            }
            sql = sql.replace(attributeSubQueryPlaceholder, subQueriesSql);
        }
        
        return sql;
    }

    // Sub-query for EXISTS: the user whose id is the attribute row's owner, or for mapped-by its
    // picked user, and whose manager is the logged-in user. Its one ? is bound by the value the
    // caller appends right after inserting it.
    private String buildManagerSubQuery(Connection conn, User loggedInUser,boolean isMappedBy) throws SQLException {
        JdbcQuery query = new JdbcQuery(conn, ao, "id".toUpperCase(), false);
        StringBuilder qStr = new StringBuilder();
        qStr.append("id".toUpperCase()).append(" = ");
        qStr.append("ua.").append(query.processId(isMappedBy?"long_value".toUpperCase():"user_id".toUpperCase()));
        qStr.append(" AND ");
        qStr.append("manager_id".toUpperCase()).append(" = ? ");
        query.where(qStr.toString(), new Object[] { loggedInUser.getId() });
        return query.getSql(UserEntity.class);
    }

    // Builds sub-queries from the filter's string-valued attribute filters: one per active
    // attribute with a usable value, a second mapped-by one for user pickers, then the
    // direct-reports filter. Values go to params in list order. A null filter or empty
    // attribute-filter map returns an empty list, meaning no attribute condition.
    private List<String> buildAttributeFiltersWhereClause(Connection conn,UserFilterVo filterVo, List<Object> params, User loggedInUser) throws SQLException {
        if (filterVo == null) {
            return Collections.emptyList();
        }
        if (MapUtils.isEmpty(filterVo.getAttributeFilters())) {
            return Collections.emptyList();
        }
        
        List<String> attributeSubQueries = new ArrayList<String>();

        String sql = null;
        String mappedBySql = null;
        
        for (Map.Entry<Long, ProfileAttribute> entry : Optional.ofNullable(filterVo.getAttributesMap()).orElse(Collections.emptyMap()).entrySet()) {

            ProfileAttribute attribute = entry.getValue();
            String selectedValue = filterVo.getAttributeFilters().get(entry.getKey());

            ProfileAttribute.ProfileAttributeType type = ProfileAttribute.ProfileAttributeType.getByValue(attribute.getType());

            if (Boolean.TRUE.equals(attribute.getActive()) && type != null) {
            	// Both results are reset for each attribute so an earlier attribute's SQL is not
            	// added a second time.
            	sql = null;
            	mappedBySql = null; 
                switch (type) {
                    case SINGLE_LINE_TEXT:
                    case MULTI_LINE_TEXT:
                        sql = buildTextTypeFilterQuery(conn,attribute, selectedValue, params, loggedInUser,filterVo.getIndirectReporters());
                        break;
                    case SINGLE_SELECT_LIST:
                    case MULTI_SELECT_LIST:
                        sql = buildSelectTypeFilterQuery(conn,attribute, selectedValue, params, loggedInUser,filterVo.getIndirectReporters());
                        break;
                    case DATE_PICKER:
                        sql = buildDateTypeFilterQuery(conn,attribute, selectedValue, params, loggedInUser,filterVo.getIndirectReporters());
                        break;
                    case NUMBER:
                        sql = buildNumberTypeFilterQuery(conn,attribute, selectedValue, params, loggedInUser,filterVo.getIndirectReporters());
                        break;
                    case SINGLE_USER_PICKER:
                    case MULTI_USER_PICKER:
                        sql = buildUserTypeFilterQuery(conn,attribute, selectedValue, params,loggedInUser,filterVo.getIndirectReporters(),false);
                        // the mapped-by filter value is kept under the negated attribute id
                        selectedValue = filterVo.getAttributeFilters().get(-entry.getKey());
                        mappedBySql = buildUserTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters(),true);
                        break;
                    default:
                        break;
                }

                if(StringUtils.isNotBlank(sql)){
                    attributeSubQueries.add(sql);
                } 
                if(StringUtils.isNotBlank(mappedBySql)){
                    attributeSubQueries.add(mappedBySql);
                }
            }
        }  
        
        // The direct-reports filter is read even when no attribute was active.
        buildDirectReportFilterClause(conn, params, filterVo, attributeSubQueries);
        
        return  attributeSubQueries;
    }

	// Direct-reports filter: the value stored under the DIRECT_REPORTS attribute id is split into
	// user ids, and the sub-query selects those users' managers, so u must manage at least one of
	// them. No ids add nothing.
	private void buildDirectReportFilterClause( Connection conn, List<Object> params,
			UserFilterVo filterVo, List<String> attributeSubQueries) throws SQLException {
		String value = filterVo.getAttributeFilters().get(UserDefaultAttributeEnum.DIRECT_REPORTS.getAttribute().longValue());
        List<Long> directReports = StringSplitter.splitToLongList(value);
        if (CollectionUtils.isNotEmpty(directReports)) {
            JdbcQuery query = new JdbcQuery(conn,ao, "dr." + "manager_id".toUpperCase(), false);
            query.alias(UserEntity.class, "dr");
            StringBuilder where = new StringBuilder();
            where.append("dr.").append("id".toUpperCase()).append(" IN ( ").append(String.join(", ",Iterables.transform(directReports, Functions.constant("?")))).append(")");
            where.append(" AND ").append("dr.").append("manager_id".toUpperCase()).append(" IS NOT NULL ");
            // Only the SQL text is kept; the ids bound for it come from the outer params added
            // below.
            query.where(where.toString(), new Object[] { directReports });
            attributeSubQueries.add(query.getSql(UserEntity.class));
            params.addAll(directReports);
        }
	}

    // Short form for owner-based filters: not mapped-by, selecting ua.USER_ID.
    private JdbcQuery buildCommonAttributeQuery(Connection conn,final ProfileAttribute attribute,StringBuilder whereClause,List<Object> subParams, 
            User loggedInUser,List<Long> indirectReporters) throws SQLException{
        Map<String,Object> dataMap = new HashMap<>(); 
        dataMap.put("loggedInUser",loggedInUser);
        dataMap.put("conn",conn);
        dataMap.put("isMappedBy",false);
        return buildCommonAttributeQuery(attribute, whereClause, subParams, indirectReporters, "user_id".toUpperCase(), dataMap );
    }

    // Starts a sub-query over attribute rows ua joined to attributes a and writes its common WHERE
    // start into whereClause: attribute id, active, same type, and a CASE that yields 1 when the
    // logged-in user may see or edit this value. Values go into subParams in the order of the ?
    // marks. Callers use only the SQL text; the values reach the statement through the outer
    // params.
    private JdbcQuery buildCommonAttributeQuery(final ProfileAttribute attribute,StringBuilder whereClause,List<Object> subParams, final List<Long> indirectReporters, 
            String selectColumn, Map<String,Object> dataMap) throws SQLException{
        
        User loggedInUser = (User)dataMap.get("loggedInUser");
        Connection conn = (Connection) dataMap.get("conn");
        boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
        
        JdbcQuery query = new JdbcQuery(conn,ao,new StringBuilder("ua.").append(selectColumn).toString(), false);
        query.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "ua");
      
        StringBuilder on = new StringBuilder();
        on.append("ua.").append("profile_attribute_id".toUpperCase());
        on.append(" = ");
        on.append("a.").append("id".toUpperCase());
        query.join(ProfileAttributeEntity.class, on.toString());
        query.alias(ProfileAttributeEntity.class, "a");

        whereClause.append("a.").append("id".toUpperCase()).append(" = ? ");
        subParams.add(attribute.getId());
        whereClause.append(" AND ");
        whereClause.append("a.").append("active".toUpperCase()).append(" = ? ");
        subParams.add(true);

        // only same profile attribute type
        whereClause.append(" AND ");
        whereClause.append("a.").append("type".toUpperCase()).append(" = ? ");
        subParams.add(attribute.getType());

        // admins always match; other users are checked against the visibility and edit permissions
        whereClause.append(" AND ").append("?").append(" = ").append("(");
        // Values 1, then true, isAdmin and 1 for the first WHEN: the test reads '? = (CASE WHEN ?
        // = ? THEN ? ...)', so an admin makes the CASE yield 1 at once.
        subParams.add(1);
        whereClause.append(" CASE ");
        whereClause.append(" WHEN ").append("? = ?").append(" THEN ").append("?");
        subParams.add(true);
        subParams.add(loggedInUser.isAdmin());
        subParams.add(1);
        
        // Visibility branches come first, then edit branches, all in the same CASE; the first
        // branch that matches yields 1.
        buildAttributePermissionClause(conn, whereClause, subParams, indirectReporters, "visible_to", loggedInUser,isMappedBy);
        buildAttributePermissionClause(conn, whereClause, subParams, indirectReporters, "editable_to", loggedInUser,isMappedBy);
        
        // When no branch matches, the CASE yields 0 and the row is filtered out.
        whereClause.append(" ELSE ? END )");
        subParams.add(0);
        
        return query;
    }


    /**
     * Appends CASE WHEN branches that yield 1 when the logged-in user is allowed by the
     * attribute's permission column (public, self, manager or indirect manager).
     */
    private void buildAttributePermissionClause(Connection conn, StringBuilder whereClause,
            List<Object> subParams, List<Long> indirectReporters, String field,
            User loggedInUser, boolean isMappedBy) throws SQLException {

        // Each permission column holds one value or the sum of several; a combination is matched
        // by adding its member values, so each branch lists every sum that includes its case.
        boolean isVisibleTo = "visible_to".equals(field);

        if (isVisibleTo) {

            // Only visibility has a PUBLIC value, and it yields 1 for any logged-in user.
            whereClause.append(" WHEN ").append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(ProfileAttribute.ProfileAttributeVisibleToPerm.PUBLIC.value());

            whereClause.append(" THEN ").append("?");
            subParams.add(Integer.valueOf(1));
        }

        // Self branch: the permission includes SELF and the row belongs to, or for mapped-by
        // names, the logged-in user.
        whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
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

        whereClause.append(")").append(" AND ");
        whereClause.append("ua.")
                .append((isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()))
                .append(" = ? ");
        subParams.add(loggedInUser.getId());

        whereClause.append(" THEN ").append("?");
        subParams.add(Integer.valueOf(1));

        // Manager branch: the permission includes MANAGER and the logged-in user manages the row's
        // user, tested through buildManagerSubQuery.
        whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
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

        whereClause.append(")").append(" AND ");
        // The manager sub-query's one ? is the logged-in user id, appended right after the
        // sub-query to keep the order.
        String mgrSql = buildManagerSubQuery(conn, loggedInUser, isMappedBy);
        whereClause.append(" EXISTS (").append(mgrSql).append(")");
        subParams.add(loggedInUser.getId());

        whereClause.append(" THEN ").append("?");
        subParams.add(Integer.valueOf(1));

        // The indirect-manager branch is added only when the caller supplies the logged-in user's
        // indirect reporters.
        buildIndirectManagerCase(whereClause, subParams, indirectReporters, field, isMappedBy);
    }

    // Indirect-manager branch: the permission includes INDIRECT_MANAGER and the row's user is one
    // of indirectReporters; an empty or null list adds no branch.
    private void buildIndirectManagerCase(StringBuilder whereClause, List<Object> subParams,
            List<Long> indirectReporters, String field, boolean isMappedBy) {

        if (CollectionUtils.isNotEmpty(indirectReporters)) {
            boolean isVisibleTo = "visible_to".equals(field);
            whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(isVisibleTo
                    ? ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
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

            whereClause.append(")").append(" AND ");

            whereClause.append("ua.")
                    .append((isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()))
                    .append(" IN ( ");
            whereClause
                    .append(String.join(", ", Iterables.transform(indirectReporters, Functions.constant("?"))))
                    .append(")");
            subParams.addAll(indirectReporters);

            whereClause.append(" THEN ").append("?");
            subParams.add(Integer.valueOf(1));
        }
    }

    // View text filter: a blank value returns null, meaning no sub-query; otherwise the owners
    // whose lowered value contains the lowered text, with Oracle multi-line text using the column
    // that search later casts.
    private String buildTextTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        if (StringUtils.isBlank(selectedValue)) {
            return null;
        }

        StringBuilder whereClause = new StringBuilder();
        List<Object> subParams = new ArrayList<>();
        JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ").append(" LOWER( ").append("ua.");
        if ("oracle".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName())
                && ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == attribute
                        .getType().intValue()) {
            whereClause.append(query.processId("DUMMY_MULTILINE_TEXT_COLUMN"));
        } else {
            whereClause.append(query.processId("string_value".toUpperCase()));
        }
        whereClause.append(")").append(" LIKE ").append("?");
        subParams.add("%" + selectedValue.toLowerCase() + "%");

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    // View select-list filter: the value is split into option ids, and none returns null;
    // otherwise the owners holding any of the options.
    private String buildSelectTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        List<Integer> optionIds = StringSplitter.splitToIntegerList(selectedValue);
        if (optionIds.isEmpty()) {
            return null;
        }

        StringBuilder whereClause = new StringBuilder();
        List<Object> subParams = new ArrayList<>();
        JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");
        whereClause.append("ua.").append("integer_value".toUpperCase()).append(" IN ( ");
        whereClause.append(
                String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");
        subParams.addAll(optionIds);

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    // View date filter: the value is JSON with optional 'from' and 'to' days in yyyy-MM-dd, and
    // with neither null is returned. from gives DATETIME_VALUE >= getFromDate(from) and to gives
    // <= getToDate(to); with both the two are ANDed, and with only 'to' just the upper bound
    // applies.
    private String buildDateTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        JsonObject obj = CommonUtils.parseJson(selectedValue);
        Date from = (obj != null) && obj.has("from") && (!obj.get("from").isJsonNull())
                ? DateFormatter.parse(obj.get("from").getAsString(), "yyyy-MM-dd")
                : null;
        Date to = (obj != null) && obj.has("to") && (!obj.get("to").isJsonNull())
                ? DateFormatter.parse(obj.get("to").getAsString(), "yyyy-MM-dd")
                : null;
        if (from == null && to == null) {
            return null;
        }

        StringBuilder whereClause = new StringBuilder();
        List<Object> subParams = new ArrayList<>();
        JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");
        boolean flag = false;
        if (from != null) {
            flag = true;
            whereClause.append("ua.").append("datetime_value".toUpperCase()).append(" >= ? ");
            subParams.add(DateFormatter.getFromDate(from));
        }
        if (to != null) {
            if (flag) {
                whereClause.append(" AND ");
            }
            whereClause.append("ua.").append("datetime_value".toUpperCase()).append(" <= ? ");
            subParams.add(DateFormatter.getToDate(to));
        }
        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    // View number filter: JSON with optional 'min' and 'max'; a bound that is missing, null or
    // fails checkIsDouble is dropped, and with neither null is returned. {"min": "5"} gives
    // DOUBLE_VALUE >= 5.
    private String buildNumberTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        JsonObject obj = CommonUtils.parseJson(selectedValue);
        Double min = ((obj != null) && obj.has("min") && (!obj.get("min").isJsonNull())
                && CommonUtils.checkIsDouble(obj.get("min").getAsString()))
                        ? obj.get("min").getAsDouble()
                        : null;
        Double max = ((obj != null) && obj.has("max") && (!obj.get("max").isJsonNull())
                && (CommonUtils.checkIsDouble(obj.get("max").getAsString())))
                        ? obj.get("max").getAsDouble()
                        : null;
        if (min == null && max == null) {
            return null;
        }

        StringBuilder whereClause = new StringBuilder();
        List<Object> subParams = new ArrayList<>();
        JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");
        boolean flag = false;
        if (min != null) {
            flag = true;
            whereClause.append("ua.").append("double_value".toUpperCase()).append(" >= ? ");
            subParams.add(min);
        }
        if (max != null) {
            if (flag) {
                whereClause.append(" AND ");
            }
            whereClause.append("ua.").append("double_value".toUpperCase()).append(" <= ? ");
            subParams.add(max);
        }
        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    // View user-picker filter: the value is split into user ids, and none returns null. The normal
    // form selects owners who picked one of them; the mapped-by form selects picked users whose
    // owner is one of them.
    private String buildUserTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters,
            boolean isMappedBy) throws SQLException {
        List<Long> userIds = StringSplitter.splitToLongList(selectedValue);
        if (userIds.isEmpty()) {
            return null;
        }

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("loggedInUser", loggedInUser);
        dataMap.put("conn", conn);
        dataMap.put("isMappedBy", isMappedBy);

        StringBuilder whereClause = new StringBuilder();
        List<Object> subParams = new ArrayList<>();
        JdbcQuery query = buildCommonAttributeQuery(attribute, whereClause, subParams, indirectReporters,
                (isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()), dataMap);

        whereClause.append(" AND ");
        whereClause.append("ua.")
                .append((isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase()))
                .append(" IN ( ");
        whereClause.append(String.join(", ", Iterables.transform(userIds, Functions.constant("?"))))
                .append(")");
        subParams.addAll(userIds);

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    // Runs the count SQL and, when it finds rows, the page SQL, building a user from each row.
    // Both statements get the same values from setParameters, but only the page statement gets the
    // statement and result-set properties. Returns the count, or 0 when the count query returns no
    // row.
    private int fetchUsers(JdbcQuery query, Connection conn, String countSql, String sql,
            List<User> userVos) throws SQLException {
        int total = 0;

        try (PreparedStatement stmtCount = conn.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY)) {
            query.setParameters(stmtCount);

            try (ResultSet rsCount = stmtCount.executeQuery()) {
                total = rsCount.next() ? rsCount.getInt(1) : 0;
            }

            // A zero count skips the page query entirely.
            if (total > 0) {
                try (PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);

                        while (rs.next()) {
                            User userVo = UserBuilder.build(rs);
                            userVos.add(userVo);
                        }
                    }
                }
            }
        }

        return total;
    }

    // Returns the owners of a user-picker attribute, single or multi, with this id whose value
    // names profileAttributeUserId, that is, whoever picked that user. companyId is not read.
    @Override
    public List<User> getMappedByUsers(Long companyId, Long attributeId, Long profileAttributeUserId,
            UserConverterConfig userConverterConfig) {

        Query q = Query.select().from(UserEntity.class).alias(UserEntity.class, "u");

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

        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder();
        qStr.append("a.").append("type".toUpperCase()).append(" IN ( ").append(" ?,? )");
        params.add(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value());
        params.add(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value());

        qStr.append(" AND ");
        qStr.append("a.").append("id".toUpperCase()).append(" = ? ");
        params.add(attributeId);

        qStr.append(" AND ");
        qStr.append("p.").append("long_value".toUpperCase()).append(" = ? ");
        params.add(profileAttributeUserId);

        q.where(qStr.toString(), params.toArray());

        UserEntity[] entities = ao.find(UserEntity.class, q);
        List<UserEntity> lst = Arrays.asList(entities);

        return lst.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity, userConverterConfig))
                .collect(Collectors.toList());
    }

}
