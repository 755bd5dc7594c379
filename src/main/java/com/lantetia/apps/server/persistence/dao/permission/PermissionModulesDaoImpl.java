/*
 * Stores permission module rows through Active Objects and loads each module together with its
 * options. Single-row create, find, update and delete use ao with a filter on the upper-cased ID
 * column. The two list methods instead run SQL built by JdbcQuery on a read-only transactional
 * connection. create, delete and update each call conditionsCache.invalidateCache() after writing.
 * getModulesByName runs two queries in a fixed order: first the modules for a name, then the
 * options joined to those modules, attaching each option to its module through an id map built
 * from the first result.
 */
package com.lantetia.apps.server.persistence.dao.permission;

import com.lantetia.apps.persistence.dao.permission.PermissionModulesDao;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.server.jira.conditions.ConditionsCache;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.PermissionModulesBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.PermissionOptionBuilder;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.permission.PermissionModulesEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionOptionEntity;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PermissionModulesDaoImpl implements
        PermissionModulesDao<PermissionModules> {

    /**
     * Used only by the two JDBC methods, to record the exceptions they catch instead of
     * rethrowing.
     */
    private Logger logger = LoggerFactory.getLogger(PermissionModulesDaoImpl.class);

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;
    private final ConditionsCache conditionsCache;

    @Inject
    public PermissionModulesDaoImpl(ActiveObjects ao,
                                    @ComponentImport TransactionalExecutorFactory executorFactory,
                                    ConditionsCache conditionsCache) {
        super();
        this.ao = ao;
        this.executorFactory = executorFactory;
        this.conditionsCache = conditionsCache;
    }

    @Override
    public boolean checkDuplicateByName(Long companyId, Long id, String name) {
        return false;
    }

    @Override
    public PermissionModules create(PermissionModulesVo permissionModulesVo) {
        // Column names are upper-cased literals, so "module_name" becomes "MODULE_NAME". The vo's
        // permName is stored in FEATURE_NAME and its subModuleName in ACTION_NAME. The ID comes
        // from the caller rather than being generated.
        PermissionModulesEntity entity = ao.create(PermissionModulesEntity.class,
                new DBParam("id".toUpperCase(), permissionModulesVo.getId()),
                new DBParam("module_name".toUpperCase(), permissionModulesVo.getModuleName()),
                new DBParam("feature_name".toUpperCase(), permissionModulesVo.getPermName()),
                new DBParam("action_name".toUpperCase(), permissionModulesVo.getSubModuleName()),
                new DBParam("can_edit".toUpperCase(), permissionModulesVo.getCanEdit()),
                new DBParam("sequence".toUpperCase(), permissionModulesVo.getSequence())
        );
        // Runs after the insert so that conditions cached before it are dropped.
        conditionsCache.invalidateCache();
        return TransformUtils.toPermissionModulesImpl(entity);
    }

    @Override
    public Optional<PermissionModules> findById(String id) {
        // Only the first matching row is used.
        Query query = Query.select().where("id".toUpperCase() + " = ?", id);
        PermissionModulesEntity[] entities = ao.find(PermissionModulesEntity.class, query);
        PermissionModules permissionModules = null;
        if (entities.length > 0) {
            PermissionModulesEntity entity = entities[0];
            permissionModules = TransformUtils.toPermissionModulesImpl(entity);
            // Options are matched on PERM_MODULE_ID equal to the same id. No ordering is
            // requested, so options come back in database order. Each PermissionOptionVo points
            // back at the module object being returned.
            PermissionOptionEntity[] optionEntities = ao.find(PermissionOptionEntity.class, Query.select().where("perm_module_id".toUpperCase() + " = ?", id));
            for (PermissionOptionEntity optionEntity : optionEntities) {
                permissionModules.addOption(new PermissionOptionVo(optionEntity.getId(), permissionModules, optionEntity.getOptionName(), optionEntity.getSequence()));
            }
        }
        // Empty when no row has this ID.
        return Optional.ofNullable(permissionModules);
    }

    @Override
    public void delete(String id) {
        // Removes every module row with this ID. Option rows carrying this PERM_MODULE_ID are not
        // touched here; PermissionOptionDaoImpl.deleteAllByModuleId removes those.
        PermissionModulesEntity[] entities = ao.find(PermissionModulesEntity.class, Query.select().where("id".toUpperCase() + " = ?", id));
        ao.delete(entities);
        conditionsCache.invalidateCache();
    }

    @Override
    public PermissionModules update(PermissionModulesVo vo) {
        // The row is matched on the vo's id. If nothing matches, no row is saved and the method
        // returns null.
        Query query = Query.select().where("id".toUpperCase() + " = ?", vo.getId());
        PermissionModulesEntity[] entities = ao.find(PermissionModulesEntity.class, query);
        PermissionModules permissionModules = null;
        if (entities.length > 0) {
            PermissionModulesEntity entity = entities[0];
            entity.setCanEdit(vo.getCanEdit());
            entity.setModuleName(vo.getModuleName());
            entity.setPermName(vo.getPermName());
            entity.setSequence(vo.getSequence());
            entity.setSubModuleName(vo.getSubModuleName());
            // The setters only change the entity object; save() writes them to the table.
            entity.save();
            permissionModules = TransformUtils.toPermissionModulesImpl(entity);
        }
        // The cache is invalidated even when no row matched.
        conditionsCache.invalidateCache();
        return permissionModules;
    }

    @Override
    public List<String> getModuleNames() {
        // Per SAL's signature, the arguments mean read-only and no new transaction required.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(conn -> {
            List<String> result = new ArrayList<>();
            try {
                // Selects only MODULE_NAME, and distinct() makes each name appear once. No ORDER
                // BY is added, so name order is whatever the database returns.
                JdbcQuery query = new JdbcQuery(conn, ao, "module_name".toUpperCase(), false);
                query.distinct();
                String sql = query.getSql(PermissionModulesEntity.class);
                try (PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            result.add(rs.getString(1));
                        }
                    }
                }
            } catch (Exception e) {
                // The exception is swallowed, so the caller gets the names read so far, possibly
                // none, rather than an error.
                logger.error("Error in getModuleNames", e);
            }
            return result;
        });
    }

    @Override
    public List<PermissionModules> getModulesByName(String moduleName) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(conn -> {
            List<PermissionModules> result = new ArrayList<>();
            try {
                // The column list comes from the same builder that later parses each row, so the
                // selected columns line up with what build(rs) reads.
                String fields = StringUtils.join(PermissionModulesBuilder.getFields(), ", ");
                JdbcQuery query = new JdbcQuery(conn, ao, fields, false);

                // The pm alias lets the WHERE and ORDER BY clauses below qualify columns as pm.X.
                query.alias(PermissionModulesEntity.class, "pm");

                StringBuilder qStr = new StringBuilder();
                qStr.append("pm").append(".").append("module_name".toUpperCase()).append(" = ?");

                StringBuilder orderClause = new StringBuilder();
                // Sorts by ACTION_NAME, then SEQUENCE. For example, rows (b,1), (a,2), (a,1) are
                // returned as (a,1), (a,2), (b,1).
                orderClause.append("pm").append(".").append("action_name".toUpperCase()).append(" ASC");
                orderClause.append(", ");
                orderClause.append("pm").append(".").append("sequence".toUpperCase()).append(" ASC");

                query.where(qStr.toString(), moduleName)
                        .order(orderClause.toString());
                String sql = query.getSql(PermissionModulesEntity.class);
                try (PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            result.add(PermissionModulesBuilder.build(rs));
                        }
                    }
                }
                // The map values are the same objects held in result, so adding options to them
                // fills the returned list. Collectors.toMap throws IllegalStateException on a
                // repeated id; the catch below would log it.
                Map<String, PermissionModules> map = result.stream().collect(Collectors.toMap(PermissionModules::getId, m -> m));

                fields = StringUtils.join(PermissionOptionBuilder.getFields(), ", ");
                query = new JdbcQuery(conn, ao, fields, false);

                query.alias(PermissionOptionEntity.class, "po");

                StringBuilder on = new StringBuilder();
                on.append("po").append(".").append("perm_module_id".toUpperCase());
                on.append(" = ");
                on.append("pm").append(".").append("id".toUpperCase());

                // Joining modules on po.PERM_MODULE_ID = pm.ID lets the options query filter by
                // module name. The pm alias on the next line names the joined table.
                query.join(PermissionModulesEntity.class, on.toString());
                query.alias(PermissionModulesEntity.class, "pm");
                qStr = new StringBuilder();
                qStr.append("pm").append(".").append("module_name".toUpperCase()).append(" = ?");

                orderClause = new StringBuilder();
                // Sorting by module id, then sequence, makes each module receive its options in
                // sequence order.
                orderClause.append("po").append(".").append("perm_module_id".toUpperCase()).append(" ASC");
                orderClause.append(", ");
                orderClause.append("po").append(".").append("sequence".toUpperCase()).append(" ASC");

                query.where(qStr.toString(), moduleName)
                        .order(orderClause.toString());
                sql = query.getSql(PermissionOptionEntity.class);
                try (PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            PermissionOption option = PermissionOptionBuilder.build(rs);
                            // Options whose module was not read by the first query are skipped.
                            if (map.containsKey(option.getPermModule().getId())) {
                                PermissionModules module = map.get(option.getPermModule().getId());
                                module.addOption(option);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                // If the second query fails, the modules already read are still returned, carrying
                // whatever options were attached before the error.
                logger.error("Error in getModulesByName", e);
            }
            return result;
        });
    }
}
