/*
 * Removes duplicate views for upgrade version 132: it first finds every owner holding more than
 * one view of type 3, then for each such owner keeps the view with the lowest ID and deletes the
 * rest with the owner's user links to them. The lookup runs as a raw grouped SQL query inside a
 * SAL transactional executor, and the deletes go through Active Objects afterwards, outside that
 * callback.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.UserViewEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Preconditions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrServerUpgrade005 extends UpgradeTask {

	private static final Logger logger = LoggerFactory.getLogger(OkrServerUpgrade005.class);
	private UpgradeVersion uv = UpgradeVersion.valueOf(132);
    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;
    /**
     * Table alias for ViewEntity in the grouped query; every column reference below is prefixed
     * with it.
     */
    private static final String VIEW_ALIAS = "vw";

    @Inject 
    public OkrServerUpgrade005(@ComponentImport ActiveObjects ao, @ComponentImport TransactionalExecutorFactory executorFactory) {
        this.ao = Preconditions.checkNotNull(ao);
        this.executorFactory = executorFactory;
    }

    @Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Read-only executor (first argument true) that does not require a new transaction (second
		// argument false).
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        List<UserVo> users = executor.execute(connection -> {
            List<UserVo> resultList = new ArrayList<>();
            try {
	            StringBuilder fieldStr = new StringBuilder();
	            fieldStr.append(VIEW_ALIAS).append(".").append("owner_id".toUpperCase());
	            // This query is used only to quote column names through processId; it is never
	            // executed.
	            JdbcQuery q = new JdbcQuery(connection, ao, fieldStr.toString(), false);
	            fieldStr.append(", COUNT(").append(VIEW_ALIAS).append(".").append(q.processId("type".toUpperCase())).append(")");
	            JdbcQuery viewQuery = new JdbcQuery(connection, ao, fieldStr.toString(), false);
	            viewQuery.from(ViewEntity.class).alias(ViewEntity.class, VIEW_ALIAS);
	        	StringBuilder whereClause1 = new StringBuilder();
	        	List<Object> params = new ArrayList<>();
	        	whereClause1.append(VIEW_ALIAS).append(".").append("type".toUpperCase()).append(" = ? ");
	        	// Parameters are bound in list order, so the type value must come before the
	        	// HAVING count, matching the placeholder order in the final SQL.
	        	params.add(3);
	        	// bound to the HAVING placeholder appended below
	        	params.add(1);
	        	viewQuery.where(whereClause1.toString(), params.toArray());
	        	// getSql yields the statement up to its WHERE filter; GROUP BY and HAVING are
	        	// appended to the string afterwards so the aggregate filter follows it.
	        	String sql = viewQuery.getSql(ViewEntity.class);
	        	whereClause1 = new StringBuilder();
	            whereClause1.append(" GROUP BY ").append(VIEW_ALIAS).append(".").append(viewQuery.processId("owner_id".toUpperCase()));
	            // With the bound value 1 this keeps owners with at least two views of type 3; an
	            // owner with exactly one is left out.
	            whereClause1.append(" HAVING COUNT(").append(VIEW_ALIAS).append(".").append(q.processId("type".toUpperCase())) .append(")").append(" > ").append("?");
	            sql += whereClause1.toString();
	            try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
	                viewQuery.setParameters(stmt);
	                viewQuery.setQueryStatementProperties(stmt);
	                try (ResultSet rs = stmt.executeQuery()) {
	                    viewQuery.setQueryResultSetProperties(rs);
	                    while (rs.next()) {
	                        // Column 1 is owner_id, the first entry in the select list built
	                        // above.
	                        long ownerId = rs.getLong(1);
	                        UserVo userVo = new UserVo();
	                        userVo.setId(ownerId);
	                        resultList.add(userVo);
	                    }
	                }
	            }
            } catch (Exception e) {
                // A failure is logged and the list built so far is returned, so the delete loop
                // then runs on a partial or empty set instead of aborting the upgrade.
                logger.error("Exception in OkrServerUpgrade005", e);
            }
            return resultList;
        });
        
        // keep the oldest view of each owner and delete the others with their user links
        for (UserVo usrVo : users) {
        	StringBuilder whereClause = new StringBuilder();
        	whereClause.append("owner_id".toUpperCase()).append(" = ? ");
        	whereClause.append(" AND ").append("type".toUpperCase()).append(" = ? ");
        	// Views are sorted by ID ascending so the first one seen is the oldest; e.g. views 10,
        	// 12 and 15 keep 10 and delete 12 and 15.
        	ViewEntity[] viewEntities= ao.find(ViewEntity.class, 
        			Query.select()
        			.where(whereClause.toString(), new Object[] {usrVo.getId(), 3})
        			.order("id".toUpperCase()));
        	boolean isFirst = true;
        	for (ViewEntity view : viewEntities) {
        		if(isFirst) {
        			isFirst = false;
        		} else {
        			Query query = Query.select()
        					.where("view_id".toUpperCase() + " = ? "
    							+ " AND " + "user_id".toUpperCase() + " = ? ", new Object[] {view.getId(), usrVo.getId()});
        			// Only links whose user is the owner are removed, and they are deleted before
        			// the view they refer to.
        			UserViewEntity[] entities = ao.find(UserViewEntity.class, query);
        			for (UserViewEntity entity : entities) {
                        ao.delete(entity);
                    }
        			ao.delete(view);
        		}
        	}
        }
		logger.debug("Upgrade VERSION_132 executed");
	}

}
