package com.lantetia.apps.server.persistence.dao.directory;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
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
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class UserDaoImpl implements UserDao<User> {
    private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);
    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;

    /**
     * Returns null rather than an empty Optional when no user has the key.
     */
    @Deprecated
    public User findByAccountId(Long companyId, String accountId) {
        Optional<User> userOpt = findByKey(companyId, accountId);
        if (userOpt.isPresent()) {
            return userOpt.get();
        }
        return null;
    }

    public User findByAccountId(Long companyId, String accountId, UserConverterConfig userConverterConfig) {
        Optional<User> userOpt = findByKey(companyId, accountId, userConverterConfig);
        if (userOpt.isPresent()) {
            return userOpt.get();
        }
        return null;
    }

    public User findByExternalId(Long companyId, String externalId) {
        UserEntity[] entities = ao.find(UserEntity.class,
            Query.select().where("external_id".toUpperCase() + " = ?", new Object[]{externalId}));
        User user = null;
        if (entities.length > 0) {
            user = TransformUtils.toUserFromEntity(entities[0]);
        }
        return user;
    }

    public List<User> searchUsers(Long companyId, String queryString, List<Integer> statusIds, Pageable pageable) {
        // One "?" per status id, e.g. three ids give "?, ?, ?". A null or empty list leaves this
        // null, and the method then returns an empty list without querying.
        final String placeholderCommaList = statusIds != null && !statusIds.isEmpty() ?
            Joiner.on(", ").join(Iterables.transform(
                statusIds, Functions.constant("?"))) : null;
        List<User> results = new ArrayList<>();
        if (StringUtils.isNotBlank(placeholderCommaList)) {
            List<Object> paramArray = new ArrayList<>();
            // Two LIKE patterns in the order of the WHERE clause, the first for KEY and the second
            // for DISPLAY_NAME, followed by the status ids for the IN list.
            paramArray.add("%" + queryString + "%");
            paramArray.add("%" + queryString + "%");

            if (statusIds != null) {
                paramArray.addAll(statusIds);
            }
            final String keyColumn = DaoHelper.quote("key".toUpperCase(), ao);
            final String displayNameColumn = DaoHelper.quote("display_name".toUpperCase(), ao);
            StringBuilder whereClause = new StringBuilder();
            // Both the column and the pattern are lower-cased so the match ignores case. Any % or
            // _ in queryString still acts as a wildcard.
            whereClause.append("(").append("LOWER(").append(keyColumn).append(") LIKE LOWER(?)").append(" OR ")
                    .append("LOWER(").append(displayNameColumn).append(") LIKE LOWER(?)").append(")");
            whereClause.append(" AND ").append("status".toUpperCase()).append(" IN ( ").append(placeholderCommaList).append(")");
            Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
            if (pageable != null) {
                // The offset is cast from long to int; offsets above Integer.MAX_VALUE would wrap
                // around.
                q.offset((int)pageable.getOffset()).limit(pageable.getPageSize());
            }
            UserEntity[] entities = ao.find(UserEntity.class, q);
            List<UserEntity> lst = Arrays.asList(entities);
            results = lst.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity, new UserConverterConfig())).collect(Collectors.toList());
        }
        return results;
    }

    public List<User> findByAccountIds(Long companyId, Set<String> accountIds) {
        List<User> results = new ArrayList<>();
        if (accountIds != null && !accountIds.isEmpty()) {
            // This removes null from the caller's set itself, so the caller sees the change. If
            // only null was given, placeholderCommaList is null and the query text holds "IN (
            // null)".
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
        Optional<User> userOpt = findByKey(companyId, accountId, new UserConverterConfig());
        if (userOpt.isPresent()) {
            UserEntity userEntity = getUserEntity(userOpt.get().getId());
            // This is a soft delete through markUserDeleted. It returns false when no user has the
            // key.
            return markUserDeleted(userEntity);
        }
        return false;
    }

    public boolean isJiraGroupSyncedTeamsMember(Long companyId, Long userId) {
        StringBuilder qStr = new StringBuilder();
        qStr.append("ut.").append("user_id".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("t.").append("deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("t.").append("jira_groups".toUpperCase()).append(" IS NOT NULL");
        Query query = Query.select()
            .alias(TeamEntity.class, "t")
            .join(UserTeamEntity.class, "t." + "id".toUpperCase() + " = ut.TEAM_ID"
            ).alias(UserTeamEntity.class, "ut")
            .where(qStr.toString(), new Object[]{userId, false});
        return ao.count(TeamEntity.class, query) > 0;
    }

    public long countAccessibleUsers(Long companyId) {
        Query query = Query.select().from(UserEntity.class);
        query.alias(UserEntity.class, "ue");
        query.join(UserRoleEntity.class,
            "ue." + "id".toUpperCase() + " = ure.USER_ID").alias(UserRoleEntity.class, "ure");
        query.join(RoleEntity.class,
            "ure.ROLE_ID = re." + "id".toUpperCase()).alias(RoleEntity.class, "re");
        // A user with several roles is counted once per row whose role is not NO_ACCESS, unless
        // ao.count de-duplicates.
        StringBuilder qStr = new StringBuilder("re." + "name".toUpperCase() + " != ? ");
        List params = new ArrayList<>();
        params.add("NO_ACCESS");
        qStr.append(" AND ue." + "status".toUpperCase() + " = ?");
        // Only users with status User.ACTIVE are counted.
        params.add(User.ACTIVE);
        query.where(qStr.toString(), params.toArray());
        long count = ao.count(UserEntity.class, query);
        return count;
    }

    @Override
    public boolean isIndirectManager(Long companyId, Long usrId, Long managerId) {
        // A null user id becomes 0 so the inlined SQL stays valid.
        Long userId = Optional.ofNullable(usrId).orElse(0L);
        // Runs on its own JDBC connection from the executor because the hierarchy queries are raw
        // SQL and not ActiveObjects queries.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        boolean result = executor.execute((Connection connection) -> {
            long count = 0L;
            try {
                JdbcQuery query = new JdbcQuery(connection, ao, "", false);
                query.from(UserEntity.class);
                String userTableName = query.getQueryTableName();
                // check for the current database
                String databaseProductName = connection.getMetaData().getDatabaseProductName();
                // Oracle walks the tree with START WITH / CONNECT BY: start at the direct reports
                // of managerId, then follow each row's ID to rows whose MANAGER_ID equals it.
                if ("oracle".equalsIgnoreCase(databaseProductName)) {
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("SELECT COUNT(").append(query.processId("id".toUpperCase())).append(") ");
                    qStr.append("FROM").append(" ").append(userTableName).append(" WHERE ");
                    // userId and managerId are written into the SQL text, not bound; userId was
                    // defaulted to 0 above so the text never holds "null".
                    qStr.append(query.processId("id".toUpperCase())).append(" = ").append(userId).append(" AND ");
                    qStr.append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId).append(" ");
                    qStr.append("START WITH ").append(query.processId("manager_id".toUpperCase())).append(" = ").append(managerId).append(" ");
                    qStr.append("CONNECT BY PRIOR ").append(query.processId("id".toUpperCase())).append(" = ").append(query.processId("manager_id".toUpperCase()));
                    String sql = qStr.toString();
                    count = isIndirectManager(query, sql, connection);
                } else if ("mysql".equalsIgnoreCase(databaseProductName) || "HSQL Database Engine".equalsIgnoreCase(databaseProductName)) {
                    count = isIndirectManagerMysql(connection, userId, managerId);
                } else {
                    // Builds a recursive common table expression: the seed rows are the direct
                    // reports of managerId at LVL 1, and each later step adds the reports of the
                    // rows already found.
                    String recursiveTable = "ANCESTRY";
                    StringBuilder initialSelect = new StringBuilder();
                    initialSelect.append("SELECT").append(" ").append(query.processId("id".toUpperCase())).append(", ");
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
                    finalSelect.append("SELECT COUNT(").append(query.processId("id".toUpperCase())).append(") ");
                    finalSelect.append("FROM").append(" ").append(recursiveTable).append(" WHERE ");
                    // The user counts only when found through the tree and not as a direct report,
                    // since direct reports have MANAGER_ID equal to managerId.
                    finalSelect.append(query.processId("id".toUpperCase())).append(" = ").append(userId).append(" AND ");
                    finalSelect.append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId);
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("WITH").append(" ");
                    // PostgreSQL needs the RECURSIVE keyword on a self-referencing WITH; the other
                    // databases reaching this branch take plain WITH.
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
        return result;
    }

    /**
     * Returns the first column of the first row as a long, or 0 when there are no rows. It serves
     * both COUNT queries and single-column lookups.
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
        JdbcQuery query = new JdbcQuery(connection, ao, "manager_id".toUpperCase(), false);
        StringBuilder where = new StringBuilder("id".toUpperCase()).append(" = ?");
        query.where(where.toString(), new Object[] {userId});
        String sql = query.getSql(UserEntity.class);
        // Reads the user's direct manager with the count helper, which returns the first column of
        // the first row, here MANAGER_ID; 0 when the user row is missing or the column is null.
        Long manager = isIndirectManager(query, sql, connection);
        int level = 0;
        // walk up the manager chain, at most 20 levels
        while (level < 20 && manager > 0) {
            query.where(where.toString(), new Object[] {manager});
            sql = query.getSql(UserEntity.class);
            Long managersManager = isIndirectManager(query, sql, connection);
            // A match is checked only from the manager's manager upward, so a direct manager never
            // counts here, in line with the "!= managerId" filter in the SQL branches.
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
                    qStr.append("SELECT").append(" ").append(query.processId("id".toUpperCase())).append(" ");
                    qStr.append("FROM").append(" ").append(userTableName).append(" WHERE ");
                    qStr.append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId).append(" ");
                    qStr.append("START WITH ").append(query.processId("manager_id".toUpperCase())).append(" = ").append(managerId).append(" ");
                    qStr.append("CONNECT BY PRIOR ").append(query.processId("id".toUpperCase())).append(" = ").append(query.processId("manager_id".toUpperCase()));
                    String sql = qStr.toString();
                    users = getReporters(query, sql, connection);
                } else if ("mysql".equalsIgnoreCase(databaseProductName)) {
                    users = getIndirectReportersMysql(managerId, connection);
                } else {
                    String recursiveTable = "ANCESTRY";
                    StringBuilder initialSelect = new StringBuilder();
                    initialSelect.append("SELECT").append(" ").append(query.processId("id".toUpperCase())).append(", ");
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
                    // Excludes direct reports of managerId, so only reports two or more levels
                    // down are returned.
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
            // A failed query leaves users null; this turns it into an empty list so callers never
            // get null.
            return Optional.ofNullable(users).orElse(Collections.emptyList());
        });
        return result;
    }

    /**
     * Collects the first column of every row as a long, in result-set order. Duplicates are kept.
     */
    private List<Long> getReporters(JdbcQuery query, String sql, Connection connection) throws SQLException {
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
        JdbcQuery query = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
        StringBuilder where = new StringBuilder("manager_id".toUpperCase()).append(" = ?");
        query.where(where.toString(), new Object[] {managerId});
        String sql = query.getSql(UserEntity.class);
        List<Long> managerUsers = getReporters(query, sql, connection);
        int level = 0;
        // walk down the reporting tree, at most 20 levels
        while (CollectionUtils.isNotEmpty(managerUsers) && level < 20) {
            List<Object> params = new ArrayList<>();
            where = new StringBuilder();
            where.append("manager_id".toUpperCase()).append(" IN ( ");
            where.append(String.join(", ", Iterables.transform(managerUsers, Functions.constant("?"))));
            where.append(")");
            // Placeholder count and parameter order must match: one "?" per id in managerUsers,
            // bound in the same list order.
            params.addAll(managerUsers);
            query.where(where.toString(), params.toArray());
            sql = query.getSql(UserEntity.class);
            List<Long> indirectReporters = getReporters(query, sql, connection);
            // Only levels below the direct reports are added; the first query's direct reports
            // seed the loop but are never put in the result.
            result.addAll(indirectReporters);
            managerUsers = indirectReporters;
            level++;
        }
        return result;
    }

    public List<Long> getIndirectManagers(Long companyId, Long managerId) {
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
                    qStr.append("SELECT").append(" ").append(query.processId("manager_id".toUpperCase())).append(" ");
                    qStr.append("FROM").append(" ").append(userTableName).append(" WHERE ");
                    qStr.append(query.processId("manager_id".toUpperCase())).append(" != ").append(managerId).append(" ");
                    // Oracle walks up here: start at managerId's own row and follow MANAGER_ID to
                    // the parent's ID.
                    qStr.append("START WITH ").append(query.processId("id".toUpperCase())).append(" = ").append(managerId).append(" ");
                    qStr.append("CONNECT BY PRIOR ").append(query.processId("manager_id".toUpperCase())).append(" = ").append(query.processId("id".toUpperCase()));
                    String sql = qStr.toString();
                    users = getReporters(query, sql, connection);
                } else if ("mysql".equalsIgnoreCase(databaseProductName)) {
                    users = getIndirectManagersMysql(managerId, connection);
                } else {
                    String recursiveTable = "ANCESTRY";
                    StringBuilder initialSelect = new StringBuilder();
                    initialSelect.append("SELECT").append(" ").append(query.processId("id".toUpperCase())).append(", ");
                    initialSelect.append(query.processId("manager_id".toUpperCase())).append(", 1 AS LVL ");
                    initialSelect.append("FROM").append(" ").append(userTableName).append(" WHERE ");
                    initialSelect.append(query.processId("id".toUpperCase())).append(" = ").append(managerId);
                    StringBuilder recursiveSelect = new StringBuilder();
                    recursiveSelect.append("SELECT").append(" C.").append(query.processId("id".toUpperCase())).append(", ");
                    recursiveSelect.append("C.").append(query.processId("manager_id".toUpperCase())).append(", P.LVL + 1 ");
                    recursiveSelect.append("FROM").append(" ").append(userTableName).append(" AS C ");
                    recursiveSelect.append("JOIN").append(" ").append(recursiveTable).append(" AS P ");
                    // The join direction is reversed from the reporter query: each step adds the
                    // row whose ID is the MANAGER_ID of the row found last, so the walk moves up
                    // the chain.
                    recursiveSelect.append("ON").append(" P.").append(query.processId("manager_id".toUpperCase())).append(" = C.");
                    recursiveSelect.append(query.processId("id".toUpperCase()));
                    StringBuilder finalSelect = new StringBuilder();
                    // Returns the MANAGER_ID of each row on the way up, leaving out managerId's
                    // direct manager if it equals managerId itself.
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
}
