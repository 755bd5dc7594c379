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






    @Override
    @Deprecated
    public User findByAccountId(Long companyId, String key) {
        // This gives null, not an empty Optional, when no user has the key.
        Optional<User> userOpt = findByKey(companyId, key);
        if (userOpt.isPresent()){
            return userOpt.get();
        }
        return null;
    }

    
    
    @Override
    public User findByAccountId(Long companyId, String key, UserConverterConfig userConverterConfig) {
        // Same as above, but the caller's converter config is passed through.
        Optional<User> userOpt = findByKey(companyId, key, userConverterConfig);
        if (userOpt.isPresent()){
            return userOpt.get();
        }
        return null;
    }

    @Override
    public User findByExternalId(Long companyId, String externalId) {
        // Only the first matching row is converted. With no match, the result is null.
        UserEntity[] entities = ao.find(UserEntity.class, Query.select().where("external_id".toUpperCase() + " = ?", externalId));
        User user = null;
        if (entities.length > 0){
            user = TransformUtils.toUserFromEntity(entities[0]);
        }
        return user;
    }




  

    @Override
	public List<User> searchUsers(Long companyId, String query, List<Integer> statusIds, Pageable pageable) {

        // This builds one "?" per status id, so [1, 2, 3] gives "?, ?, ?". A null or empty status
        // list skips the query and returns an empty list.
        String placeholderCommaList = statusIds != null && !statusIds.isEmpty()
                ? Joiner.on(", ").join( Iterables.transform(statusIds, Functions.constant("?") ) ) : null;
        List<User> results = new ArrayList<>();
        if (StringUtils.isNotBlank(placeholderCommaList)){
            List<Object> paramArray = new ArrayList<Object>();
            // The parameter order has to match the placeholders: key pattern, display name
            // pattern, then the status ids.
            paramArray.add("%" + query + "%");
            paramArray.add("%" + query + "%");
            if (statusIds != null){
                paramArray.addAll(statusIds);
            };

            // Column names quoted for the database in use
            String keyColumn = DaoHelper.quote("key".toUpperCase(), ao);
            String displayNameColumn = DaoHelper.quote("display_name".toUpperCase(), ao);

            StringBuilder whereClause = new StringBuilder();
            // Both sides are lowered, so the match ignores case. The user text is wrapped in % so
            // it can match anywhere in the value.
            whereClause.append("(LOWER(")
                    .append(keyColumn)
                    .append(") LIKE LOWER(?) ")
                    .append("OR LOWER(")
                    .append(displayNameColumn)
                    .append(") LIKE LOWER(?))");
            whereClause.append(" AND ").append("status".toUpperCase()).append(" IN ( ").append(placeholderCommaList).append(")");

            Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
            if (pageable != null){
                // getOffset is page times size, so page 2 of size 20 starts at row 40. Without a
                // pageable, every match is returned.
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
    @Override
    public List<User> findByAccountIds(Long companyId, Set<String> accountIds) {
        List<User> results = new ArrayList<>();
        if (accountIds != null && !accountIds.isEmpty()) {
            // This removes null from the caller's own set, so the set passed in has to be mutable
            // and allow remove(null).
            accountIds.remove(null);
            String placeholderCommaList = !accountIds.isEmpty()
                    ? Joiner.on(", ").join(Iterables.transform(accountIds, Functions.constant("?"))) : null;
            List<Object> paramArray = new ArrayList<Object>();
            paramArray.addAll(accountIds);
            StringBuilder whereClause = new StringBuilder();
            // The keys are bound as parameters, one placeholder each.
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
    @Override
    public boolean deleteByAccountId(Long companyId, String accountId) {
        // Only a user found by key is passed on. Without one, false is returned and nothing
        // changes.
        Optional<User> userOpt = findByKey(companyId, accountId, new UserConverterConfig());
        if (userOpt.isPresent()) {
            UserEntity userEntity = getUserEntity(userOpt.get().getId());
            return markUserDeleted(userEntity);
        }
        return false;
    }



    @Override
    public boolean isJiraGroupSyncedTeamsMember(Long companyId, Long userId) {
        // This is true when the user belongs to at least one team that is not deleted and has
        // JIRA_GROUPS set.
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

    @Override
    public long countAccessibleUsers(Long companyId) {
        // This counts active users joined to a role whose name is not NO_ACCESS. Users with no
        // role row never match the inner joins.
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

    /**
     * "Indirect" means userId sits somewhere below managerId but does not report to it directly.
     * With A managing B and B managing C, (C, A) gives true and (B, A) gives false. Exceptions are
     * logged and give false.
     */
    @Override
    public boolean isIndirectManager(Long companyId, Long usrId, Long managerId) {
        // A null user id becomes 0, so the SQL text below holds a number rather than the word
        // null.
        Long userId = Optional.ofNullable(usrId).orElse(0L);
        // The work runs read-only in the current transaction, through a raw JDBC connection rather
        // than ActiveObjects.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection-> {
            long count = 0;
            try {
                JdbcQuery query = new JdbcQuery(connection, ao,"", false);
                query.from(UserEntity.class);
                String userTableName = query.getQueryTableName();
                // The dialect is picked from the JDBC product name. Oracle uses CONNECT BY, MySQL
                // and HSQL walk the chain in Java, and every other database uses a recursive CTE.
                String databaseProductName = connection.getMetaData().getDatabaseProductName();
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
                    count = isIndirectManagerMysql(connection, userId, managerId);
                }
                else {
                    // The anchor row set is managerId's direct reports at LVL 1, and each pass
                    // adds their reports at LVL + 1. LVL is carried but never limits the
                    // recursion, so the CTE ends only if the manager links form no cycle.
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
                    // PostgreSQL needs WITH RECURSIVE. Other databases reaching this branch get
                    // plain WITH.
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
    /**
     * This returns the first column of the first row, or 0 when there is no row. It serves both
     * the COUNT queries and the single MANAGER_ID lookups of the walk, where a NULL reads as 0 and
     * ends the walk.
     */
    private long isIndirectManager(JdbcQuery query, String sql, Connection connection) throws SQLException {
        // The statement is opened scrollable and read-only, and both the statement and the result
        // set are closed on every path.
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

    /**
     * This walks up from userId one manager at a time. The direct manager is fetched first and
     * never compared, which keeps the "indirect" meaning. For C->B->A and managerId A: manager is
     * B, B's manager is A, so the result is 1.
     */
    private long isIndirectManagerMysql(Connection connection, Long userId, Long managerId) throws SQLException {
        JdbcQuery query = new JdbcQuery(connection, ao,
                "manager_id".toUpperCase(), false);
        StringBuilder where = new StringBuilder("id".toUpperCase()).append(" = ?");
        query.where(where.toString(), userId);
        String sql = query.getSql(UserEntity.class);
        // 0 when the user is missing or has no manager, since a NULL MANAGER_ID reads as 0.
        Long manager = isIndirectManager(query, sql, connection);
        Long managersManager;
        int level = 0;
        // Walk up the management chain, at most 20 levels
        while((level < 20) && (manager > 0)) {
            // The same query object is pointed at the next id, and its SQL is rebuilt from it.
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

    @Override
    public String getUsetAttachmentFileUrl(String cloudUrl, String serverUrl) {
        // cloudUrl is ignored, and the server URL is always returned.
        return serverUrl;
    }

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
                    // Only MySQL takes the Java walk here. HSQL falls through to the CTE branch,
                    // unlike in isIndirectManager.
                    users = getIndirectReportersMysql(managerId, connection);
                } else
                {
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
            // A failure leaves users null, so the caller gets an empty list rather than null.
            return Optional.ofNullable(users).orElse(Collections.emptyList());
        });
    }
    /**
     * Every row's first column is read as a long, and a NULL becomes 0.
     */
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

    /**
     * The first query fetches the direct reports, which are never added to the result. Each pass
     * then fetches the next level with an IN list holding one placeholder per id of the level
     * above. Levels more than 20 below the direct reports are not returned.
     */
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
            query.where(where.toString(), params.toArray());
            sql = query.getSql(UserEntity.class);
            indirectReporters = getReporters(query, sql, connection);
            result.addAll(indirectReporters);
            managerUsers = indirectReporters;
            level++;
        }
        return result;
    }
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
                if ("oracle".equalsIgnoreCase(databaseProductName)) {
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("SELECT")
                            .append(" ")
                            .append(query.processId("manager_id".toUpperCase()))
                            .append(" ")
                            .append("FROM")
                            .append(" ").append(userTableName)
                            .append(" WHERE")
                            .append(" ").append(" START WITH").append(" ").append(query.processId("id".toUpperCase())).append(" = ").append(managerId)
                            .append(" CONNECT BY PRIOR").append(" ").append(query.processId("id".toUpperCase()))
                            .append(" ")
                            .append("=").append(" ").append(query.processId("manager_id".toUpperCase()));
                    String sql = qStr.toString();
                    users = getReporters(query, sql, connection);
                } else if ("mysql".equalsIgnoreCase(databaseProductName)) {
                    users = getIndirectManagersMysql(managerId, connection);
                } else {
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
                    // Each pass joins the current row's MANAGER_ID to the parent's ID, moving one
                    // level up per pass.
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
            // A failure gives an empty list, never null.
            return Optional.ofNullable(users).orElse(Collections.emptyList());
        });
    }

}
