/*
 * Reads and writes permission module rows through ActiveObjects and attaches their permission
 * option rows to the PermissionModules objects it returns. Single-row work (create, findById,
 * update, delete) uses ActiveObjects queries on the ID column. The list lookups run SQL built by
 * JdbcQuery inside a read-only TransactionalExecutor and map rows with the two result builders.
 * Each module create, update and delete ends by invalidating the shared ConditionsCache.
 * getModulesByName runs two queries in order, first the modules and then all their options in one
 * join, and hands the options to their modules through a map keyed by module id.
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
public class PermissionModulesDaoImpl implements PermissionModulesDao<PermissionModules> {
    private Logger logger = LoggerFactory.getLogger(PermissionModulesDaoImpl.class);

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;
    /**
     * Cleared at the end of create, update and delete, after the module row has been written.
     */
    private final ConditionsCache conditionsCache;

    @Inject
    public PermissionModulesDaoImpl(final ActiveObjects ao,
                                    @ComponentImport final TransactionalExecutorFactory executorFactory,
                                    final ConditionsCache conditionsCache) {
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
        // Value object names differ from the columns: permName is stored in FEATURE_NAME and
        // subModuleName in ACTION_NAME. The caller supplies the ID value.
        final PermissionModulesEntity entity = ao.create(PermissionModulesEntity.class,
                new DBParam("id".toUpperCase(), permissionModulesVo.getId()),
                new DBParam("module_name".toUpperCase(), permissionModulesVo.getModuleName()),
                new DBParam("feature_name".toUpperCase(), permissionModulesVo.getPermName()),
                new DBParam("action_name".toUpperCase(), permissionModulesVo.getSubModuleName()),
                new DBParam("can_edit".toUpperCase(), permissionModulesVo.getCanEdit()),
                new DBParam("sequence".toUpperCase(), permissionModulesVo.getSequence()));

        // If ao.create throws, this invalidation is skipped.
        conditionsCache.invalidateCache();
        return TransformUtils.toPermissionModulesImpl(entity);
    }

    @Override
    public Optional<PermissionModules> findById(String id) {
        Query query = Query.select().where("id".toUpperCase() + " = ?",
                id);
        PermissionModulesEntity[] entities = ao.find(PermissionModulesEntity.class, query);

        PermissionModules permissionModules = null;
        // Only the first matching row is used. With no match the option query is not run and the
        // method returns an empty Optional.
        if(entities.length > 0) {
            PermissionModulesEntity entity = entities[0];
            permissionModules = TransformUtils.toPermissionModulesImpl(entity);

            // now find and add options
            PermissionOptionEntity[] optionEntities =  ao.find(PermissionOptionEntity.class,
                                                                Query.select().where("perm_module_id".toUpperCase()
                                                                                    + " = ?", id));

            // This query has no order clause, so options are added in whatever order ao.find
            // returns them, unlike getModulesByName, which sorts them by sequence. Each option
            // becomes a PermissionOptionVo that points back at the module being built.
            for(PermissionOptionEntity optionEntity : optionEntities) {
                permissionModules.addOption(new PermissionOptionVo(optionEntity.getId(), permissionModules,
                                                                    optionEntity.getOptionName(), optionEntity.getSequence()));
            }

        }
        return Optional.ofNullable(permissionModules);
    }

    @Override
    public void delete(String id) {
        PermissionModulesEntity[] entities = ao.find(PermissionModulesEntity.class,
                Query.select().where("id".toUpperCase() + " = ?",
                        id));

        // Only rows of the modules table are deleted. Options and permissions that carry this id
        // in PERM_MODULE_ID belong to the deleteAllByModuleId methods of the option and permission
        // DAOs, which are not called here.
        ao.delete(entities);
        conditionsCache.invalidateCache();
    }

    @Override
    public PermissionModules update(PermissionModulesVo vo) {

        Query query = Query.select().where("id".toUpperCase() + " = ?",
                                            vo.getId());
        PermissionModulesEntity[] entities = ao.find(PermissionModulesEntity.class, query);

        PermissionModules permissionModules = null;
        if (entities.length > 0) {
            PermissionModulesEntity entity = entities[0];
            // The row is found by vo.getId() and keeps that id. Every other column is overwritten
            // from the value object, so a null value in the object is written as null.
            entity.setCanEdit(vo.getCanEdit());
            entity.setModuleName(vo.getModuleName());
            entity.setPermName(vo.getPermName());
            entity.setSequence(vo.getSequence());
            entity.setSubModuleName(vo.getSubModuleName());
            entity.save();
            permissionModules = TransformUtils.toPermissionModulesImpl(entity);
        }

        // Runs even when no row matched. In that case the method returns null, not an Optional.
        conditionsCache.invalidateCache();
        return permissionModules;
    }

    @Override
    public List<String> getModuleNames() {
        // The executor supplies the JDBC connection, and the list the lambda returns becomes the
        // method's result.
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<String> result = new ArrayList<>();
            try {
                // Selects only MODULE_NAME from the modules table. distinct() collapses repeats,
                // so a name shared by three modules appears once.
                JdbcQuery query = new JdbcQuery(connection, ao, "module_name".toUpperCase(), false);

                // we are interested in "distinct" "module_names"
                query.distinct();
                String sql = query.getSql(PermissionModulesEntity.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            // Column 1 is the single MODULE_NAME column. No order is set, so names
                            // arrive in database order.
                            result.add(rs.getString(1));
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are logged and swallowed. Callers get the names read so far, possibly
                // an empty list, instead of an exception.
                logger.error("Error in getModuleNames", e);
            }

            return result;
        });
    }

    @Override
    public List<PermissionModules> getModulesByName(final String moduleName) {

        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<PermissionModules> result = new ArrayList<>();
            try {
                // we will first get all the permission modules and then
                // fill in the options into them
                String fields = StringUtils.join(PermissionModulesBuilder.getFields(), ", ");
                // First query: the columns listed by PermissionModulesBuilder.getFields(), joined
                // with commas. The same builder maps each row back into a module.
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                // rename the modules table to "pm" and include in the where clause
                query.alias(PermissionModulesEntity.class, "pm");
                StringBuilder qStr = new StringBuilder();
                qStr.append("pm").append(".").append("module_name".toUpperCase()).append(" = ?");
                StringBuilder orderClause = new StringBuilder();
                orderClause.append("pm").append(".").append("action_name".toUpperCase()).append(" ASC");
                orderClause.append(", ");
                orderClause.append("pm").append(".").append("sequence".toUpperCase()).append(" ASC");

                // The module name is bound as the parameter. Rows are sorted by ACTION_NAME, then
                // SEQUENCE, and this is the order of the returned list; for example,
                // (B,1),(A,2),(A,1) come back as (A,1),(A,2),(B,1).
                query.where(qStr.toString(), moduleName).order(orderClause.toString());

                String sql = query.getSql(PermissionModulesEntity.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            result.add(PermissionModulesBuilder.build(rs));
                        }
                    }
                }

                // The map holds the same objects as result, so options added through it show up in
                // the returned list. If two modules share an id, Collectors.toMap throws
                // IllegalStateException. The catch below logs it, and the modules are returned
                // without options.
                Map<String, PermissionModules> map = result.stream().collect(Collectors.toMap(PermissionModules::getId, m -> m));

                // now all the modules have been retrieved, now we have to fill in the options

                fields = StringUtils.join(PermissionOptionBuilder.getFields(), ", ");
                // Second query: fetches the options of every module with this name in one query,
                // not one query per module.
                query = new JdbcQuery(connection, ao, fields, false);
                // rename the option table to "po" and include in the join clause to get all the options
                // that share the perm_module_id with modules named "moduleName"
                query.alias(PermissionOptionEntity.class, "po");
                StringBuilder on = new StringBuilder();
                on.append("po").append(".").append("perm_module_id".toUpperCase());
                on.append(" = ");
                // using field "id". This has to match with the "join" id
                on.append("pm").append(".").append("id".toUpperCase());
                // The join condition PERM_MODULE_ID = pm.ID ties each option to its module. The
                // "pm" alias set next must match the one used here.
                query.join(PermissionModulesEntity.class, on.toString());

                // select the module with module name "moduleName"
                query.alias(PermissionModulesEntity.class, "pm");
                qStr = new StringBuilder();
                qStr.append("pm").append(".").append("module_name".toUpperCase()).append(" = ?");
                orderClause = new StringBuilder();
                // addOption is called in result set order. Sorting by module id and then SEQUENCE
                // therefore gives each module its options in sequence order.
                orderClause.append("po").append(".").append("perm_module_id".toUpperCase()).append(" ASC");
                orderClause.append(", ");
                orderClause.append("po").append(".").append("sequence".toUpperCase()).append(" ASC");

                query.where(qStr.toString(), moduleName).order(orderClause.toString());

                sql = query.getSql(PermissionOptionEntity.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            final PermissionOption option = PermissionOptionBuilder.build(rs);
                            // now fill in the option into the right module
                            if (map.containsKey(option.getPermModule().getId())) {
                                PermissionModules module = map.get(option.getPermModule().getId());
                                module.addOption(option);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // If the option query fails, the modules from the first query are still returned,
                // some or all of them without options.
                logger.error("Error in getModulesByName", e);
            }

            return result;
        });

    }

}
