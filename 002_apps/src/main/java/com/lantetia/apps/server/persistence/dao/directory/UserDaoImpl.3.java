package com.lantetia.apps.server.persistence.dao.directory;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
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
       

        @Override
        public List<User> getUsersForApproverPicker(Long companyId, final String query, final List<Integer> statusIds, Pageable pageable, final Long managerId, final Long requestForUserId, final List<Long> indirectManagers) {
            // The executor is created read-only and joins any surrounding transaction instead of
            // starting a new one; every statement below only reads.
            TransactionalExecutor executor = executorFactory.createExecutor(true, false);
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
                            // Sort columns for role, designation and manager are added to the
                            // select list because the query is DISTINCT, and many databases
                            // require ORDER BY expressions of a DISTINCT query to appear in the
                            // select list.
                            fieldsStr = getOrderClause(sort, fieldsStr);
                            final JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);
                            usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");
                            StringBuilder whereClause = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            // These inner joins keep only users that have a role with at least one
                            // permission row. A user matching several permission rows comes back
                            // once per row, which is why the query is made distinct further down.
                            usersQuery.join(UserRoleEntity.class, "u." + "id".toUpperCase() + " = ur." + "user_id".toUpperCase()).alias(UserRoleEntity.class, "ur");
                            usersQuery.join(RoleEntity.class, "ur.ROLE_ID = r.ID").alias(RoleEntity.class, "r");
                            usersQuery.join(PermissionsEntity.class, "r.ID = p.ROLE_ID").alias(PermissionsEntity.class, "p");

                            whereClause.append(" u.STATUS in (");
                            // One placeholder per status, e.g. three ids give "?, ?, ?". statusIds
                            // must be non-empty, or the clause becomes "IN ()".
                            String statusPlaceHolder = String.join(", ", Iterables.transform(statusIds, Functions.constant("?")));
                            whereClause.append(statusPlaceHolder).append(") ");
                            // Values go into params in the same order their placeholders are
                            // appended to the where clause. Any reordering of the clauses below
                            // must reorder the params with it.
                            params.addAll(statusIds);
                            String keyColumn = DaoHelper.quote("key".toUpperCase(), ao);
                            String displayNameColumn = DaoHelper.quote("display_name".toUpperCase(), ao);
                            String usernameColumn = DaoHelper.quote("username".toUpperCase(), ao);

                            whereClause.append(" AND (LOWER(").append(usernameColumn).append(") LIKE LOWER(?) ");
                            whereClause.append(" OR LOWER(").append(keyColumn).append(") LIKE LOWER(?) ");
                            whereClause.append(" OR LOWER(").append(displayNameColumn).append(") LIKE LOWER(?) ) ");

                            // The same pattern is bound three times, once per LIKE. It matches the
                            // text anywhere in the column, and any % or _ inside the query also
                            // acts as a wildcard.
                            params.add("%" + query + "%");
                            params.add("%" + query + "%");
                            params.add("%" + query + "%");

                            // Each parenthesised group below is one permission option, and the
                            // groups are joined by OR, so a user qualifies through any one of
                            // them. The bracket opened here is closed after the last group.
                            whereClause.append("AND (");

                            //can approve own leaves
                            whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
                            whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
                            whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");
                            // The "self" option matches a user only when that user is the person
                            // the request is for.
                            whereClause.append("u.").append("id".toUpperCase()).append(" = ? )");
                            params.add(Boolean.TRUE);
                            params.add("prm_leave_approve_reject_req");
                            params.add("prm_leave_approve_reject_req_for_self");
                            params.add(requestForUserId);
                            //can approve direct reports leave
                            if (managerId > 0) {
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
                            whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
                            whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
                            whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");
                            // The "current approver" option matches any holder except the person
                            // the request is for.
                            whereClause.append("u.").append("id".toUpperCase()).append(" != ? )");
                            params.add(Boolean.TRUE);
                            params.add("prm_leave_approve_reject_req");
                            params.add("prm_leave_approve_reject_req_for_current_approver");
                            params.add(requestForUserId);

                            // The options are kept in a list so the IN clause grows with it; with
                            // one entry it renders "IN ( ?)".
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

                            // This may add LEFT joins for sort-only columns, so it must run before
                            // the SQL is generated.
                            StringBuilder orderClause = getOrderWhereClause(sort, usersQuery);
                            usersQuery.order(orderClause.toString());
                            // The offset is narrowed to int, so offsets beyond Integer.MAX_VALUE
                            // do not survive the cast.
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
                        // Only the content of this page is returned at the end, so the total
                        // passed here is never read.
                        return new PageImpl(userVos, pageable, total);
                    }
            );

            return results.getContent();
        }
  
    /**
     * Builds the ORDER BY text and adds the LEFT joins its columns need. Properties with no
     * matching column are skipped. Unless displayName itself was sorted on, u.DISPLAY_NAME ASC is
     * appended as a tie-breaker. For example, sorting by role DESC gives "r.LABEL DESC,
     * u.DISPLAY_NAME ASC". If no column was produced, the clause stays empty.
     */
    private StringBuilder getOrderWhereClause(Sort sort, final JdbcQuery usersQuery) {

        boolean defaultOrderAdded = false;
        StringBuilder orderClause = new StringBuilder();
        for (Sort.Order order : sort) {

            String by = order.getProperty();
            Sort.Direction dir = order.getDirection();

            if ("role".equals(by)) {
                // The user-role join is added only when it is not already there, so an existing
                // join with alias "ur" is reused.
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
                // MANAGER_NAME is the alias the select list gives to mu.DISPLAY_NAME, so
                // getOrderClause must have run for the same sort.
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

    /**
     * Appends the entity column mapped from the property. It returns true once displayName has
     * been added and otherwise passes the incoming flag through unchanged.
     */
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

    private void appendComma(StringBuilder orderClause) {

        if (orderClause.length() > 0) {
            orderClause.append(", ");
        }
    }

    /**
     * Adds select-list entries for the special sort keys only; ordinary columns are already in
     * UserBuilder.FIELDS.
     */
    private StringBuilder getOrderClause(Sort sort, StringBuilder fieldsStr) {
        for (Sort.Order order : sort) {
            String by = order.getProperty();
            if ("role".equals(by)) {
                fieldsStr.append(", r.NAME");
            } else if ("designation".equals(by)) {
                fieldsStr.append(", d.NAME");
            } else if ("manager".equals(by)) {
                fieldsStr.append(", mu.DISPLAY_NAME as MANAGER_NAME");
            }
        }
        return fieldsStr;
    }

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

    @Override
    public Set<String> getUserTimeZones() {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        Set<String> results = executor.execute(
                new ConnectionCallback<Set<String>>() {
            @Override
            public Set<String> execute(Connection connection) {
                Set<String> timezones = new HashSet<String>();
                try {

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
                                // Users with no time zone add a null entry to the set.
                                String tz = rs.getString(1);
                                timezones.add(tz);
                            }
                        }
                    }

                } catch (SQLException e) {
                    logger.error("Exception in getUserTimeZones", e);
                }
                return timezones;
            }
        }
        );
        return results;
    }

    @Override
    public Optional<User> getSystemUser() {
        // The value is built right here, so the Optional is never empty.
        return Optional.ofNullable(new UserVo(null, "System", "", "System", "System"));

    }

    @Override
    public Long findCountByStatus(Long companyId, Set<Integer> statuses) {
        // Null or empty statuses give a count of 0 without querying the database.
        String placeholderCommaList = statuses != null && !statuses.isEmpty() ? Joiner.on(", ").join(Iterables.transform(statuses, Functions.constant("?"))) : null;
        Long count = 0L;
        if (StringUtils.isNotBlank(placeholderCommaList)) {
            Query q = net.java.ao.Query.select()
                    .where("status".toUpperCase() + " IN(" + placeholderCommaList + ") ", statuses.toArray());
            count = new Long(ao.count(UserEntity.class, q));
        }
        return count;
    }

    @Override
    public Map<Long, Long> getUserManagerMap(Long companyId) {
        String querySelect = String.join(", ", "id".toUpperCase(), "manager_id".toUpperCase());
        final Map<Long, Long> userManagerMap = new HashMap<Long, Long>();

        // Only id and manager_id are loaded. Users without a manager map to a null value.
        ao.stream(UserEntity.class, Query.select(querySelect), new EntityStreamCallback<UserEntity, Long>() {
            @Override
            public void onRowRead(UserEntity entity) {
                userManagerMap.put(entity.getId(), entity.getManager() != null ? entity.getManager().getId() : null);
            }
        });
        return userManagerMap;
    }

    /**
     * An explicit role id wins. Otherwise a default role is picked only for a user not yet stored
     * (id null or not positive); a stored user with no role gets null.
     */
    private RoleEntity getOrDefaultRole(UserVo userVo) {
        RoleEntity r = null;

        if (userVo.getRole() != null && userVo.getRole().getId() != null) {
            r = ao.get(RoleEntity.class, userVo.getRole().getId());

        } else if (!(userVo.getId() != null && userVo.getId() > 0)) {
            final RoleEntity[] defaultRoles = ao.find(RoleEntity.class, "is_default".toUpperCase() + " = ? AND " + "deleted".toUpperCase() + " = ?", new Object[]{Boolean.TRUE, Boolean.FALSE});
            if (defaultRoles != null && defaultRoles.length > 0) {
                // If several roles are marked default, whichever the database returns first is
                // used.
                r = defaultRoles[0];
            }
        }

        return r;
    }

    private UserEntity getUserEntity(final Long id) {
        return ao.get(UserEntity.class, id);
    }

    private RoleEntity getRoleEntity(final Long roleId) {
        RoleEntity entity = ao.get(RoleEntity.class, roleId);
        return entity;
    }

    @Override
    public List<User> searchUsersForPickerByManager(final Long companyId, final String query, final List<Integer> statusIds, final List<Long> managerIds, final Pageable pageable) {
        return null;
    }

    @Override
    @Deprecated
    public List<User> getByIds(final Long companyId, final List<Long> userIds) {
        // For null or empty ids this variant returns null, whereas the overload below returns an
        // empty list.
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

    @Override
    public boolean deleteByUsername(final Long companyId, final String username) {
        // If several users share the username, only the first one returned is marked deleted. No
        // match returns false.
        UserEntity[] entities = ao.find(UserEntity.class, net.java.ao.Query.select().where("username".toUpperCase() + " = ?", username));

        UserEntity user = null;
        if (entities.length > 0) {
            user = entities[0];
        }

        return markUserDeleted(user);
    }

    private boolean markUserDeleted(UserEntity user) {

        if (user != null) {
            // The state before the change is captured first so the history entry can show both
            // sides.
            User oldState = UserConverter.userEntityToVo(user, new UserConverterConfig());
            User updated = null;

            user.setStatus(User.DELETED);
            user.save();

            // The entity is read back after saving so the recorded state is what was stored.
            updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), new UserConverterConfig());
            updated.setOldState(oldState);

            createHistory(updated, HistoryAction.UPDATED);

            return true;
        } else {
            return false;
        }

    }

    @Override
    public List<User> getManagers(final Long companyId) {
        String querySelect = String.join(", ", "id".toUpperCase(), "manager_id".toUpperCase());
        final List<User> userManagers = new LinkedList<User>();

        // One entry is added per user who has a manager, so a manager with several reports appears
        // several times, in stream order.
        ao.stream(UserEntity.class, Query.select(querySelect).where("manager_id".toUpperCase() + " IS NOT NULL "), new EntityStreamCallback<UserEntity, Long>() {
            @Override
            public void onRowRead(UserEntity entity) {
                userManagers.add(TransformUtils.toUserFromEntity(entity.getManager()));
            }
        });
        return userManagers;
    }

    @Override
    public List<User> findByKeys(Long companyId, Set<String> keys) {
        // Returns null, not an empty list, both for null or empty keys and when no user matches.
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

    @Override
    public List<User> findByTimeZones(Set<String> timeZones, Set<Integer> statusIds) {

        String placeholderCtzommaList = timeZones != null && !timeZones.isEmpty() ? Joiner.on(", ").join(Iterables.transform(timeZones, Functions.constant("?"))) : null;
        String placeholderCStatusommaList = statusIds != null && !statusIds.isEmpty() ? Joiner.on(", ").join(Iterables.transform(statusIds, Functions.constant("?"))) : null;

        // Both sets must be non-null. Status values are added before time zones to match the order
        // of the placeholders in the where clause.
        List params = new ArrayList<>();
        params.addAll(statusIds);
        params.addAll(timeZones);

        Query q = net.java.ao.Query.select().alias(UserEntity.class, "u")
                .where("u. " + "status".toUpperCase() + " in (" + placeholderCStatusommaList + ")"
                        + " AND u. " + "time_zone".toUpperCase() + " in (" + placeholderCtzommaList + ")", params.toArray());
        List<UserEntity> users = Arrays.asList(ao.find(UserEntity.class, q));
        return users.stream().map(uEntity -> TransformUtils.toUserFromEntity(uEntity)).collect(Collectors.toList());

    }
}
