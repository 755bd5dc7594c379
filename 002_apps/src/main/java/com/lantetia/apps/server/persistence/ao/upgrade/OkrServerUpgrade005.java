/*
 * Removes duplicate views of type 3 so that each owner keeps one. First, a read-only transaction
 * runs a grouped JDBC query that returns owners having more than one such view. Then, through
 * ActiveObjects, each owner's type-3 views are loaded by ascending ID. The first is kept, and
 * every later one is deleted along with the UserViewEntity rows linking it to that owner. A
 * failure in the query step is only logged, so deletion runs on whatever owners were read,
 * possibly none.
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
	private static final String VIEW_ALIAS = "vw";

	@Inject
	public OkrServerUpgrade005(@ComponentImport ActiveObjects ao, @ComponentImport TransactionalExecutorFactory executorFactory) {
		this.ao = Preconditions.checkNotNull(ao);
		this.executorFactory = executorFactory;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}

	@Override
	public void upgrade(final Long companyId, final UpgradeVersion mv) {
		// Asks for a read-only executor that does not require a new transaction, since this phase
		// only reads.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		List<UserVo> users = executor.execute(connection -> {

			List<UserVo> resultList = new ArrayList<>();

			try {

				StringBuilder fieldStr = new StringBuilder();
				fieldStr.append(VIEW_ALIAS).append(".").append("owner_id".toUpperCase());
				// q exists only so processId can supply the column name used inside the COUNT
				// expressions.
				JdbcQuery q = new JdbcQuery(connection, ao, fieldStr.toString(), false);

				fieldStr.append(", COUNT(").append(VIEW_ALIAS).append(".").append(q.processId("type".toUpperCase())).append(")");
				JdbcQuery viewQuery = new JdbcQuery(connection, ao, fieldStr.toString(), false);
				viewQuery.from(ViewEntity.class).alias(ViewEntity.class, VIEW_ALIAS);

				StringBuilder whereClause1 = new StringBuilder();
				List<Object> params = new ArrayList<>();
				whereClause1.append(VIEW_ALIAS).append(".").append("type".toUpperCase()).append(" = ? ");
				// Two values are bound though the WHERE has one placeholder: 3 fills the type test
				// and 1 fills the HAVING placeholder appended later, so an owner with three type-3
				// views (count 3 > 1) is returned and one with a single view is not.
				params.add(3);
				params.add(1);
				viewQuery.where(whereClause1.toString(), params.toArray());

				String sql = viewQuery.getSql(ViewEntity.class);

				whereClause1 = new StringBuilder();
				// GROUP BY and HAVING are appended as raw text after the generated SQL, so they
				// follow the WHERE and their placeholder is bound last.
				whereClause1.append(" GROUP BY ").append(VIEW_ALIAS).append(".").append(viewQuery.processId("owner_id".toUpperCase()));
				whereClause1.append(" HAVING ").append("COUNT(").append(VIEW_ALIAS).append(".").append(q.processId("type".toUpperCase())).append(")")
						.append(" > ").append("?");
				sql += whereClause1.toString();

				try (final PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

					viewQuery.setParameters(stmt);
					viewQuery.setQueryStatementProperties(stmt);

					try (ResultSet rs = stmt.executeQuery();) {

						viewQuery.setQueryResultSetProperties(rs);

						while (rs.next()) {
							// Column 1 is the owner id; the count in column 2 is not needed.
							long ownerId = rs.getLong(1);
							UserVo userVo = new UserVo();
							userVo.setId(ownerId);
							resultList.add(userVo);
						}
					}
				}
			} catch (Exception e) {
				logger.error("Exception in OkrServerUpgrade005", e);
			}

			return resultList;
		});

		for (final UserVo usrVo : users) {
			StringBuilder whereClause = new StringBuilder();

			whereClause.append("owner_id".toUpperCase()).append(" = ? ");
			whereClause.append(" AND ").append("type".toUpperCase()).append(" = ? ");

			// Ordering by ID makes the kept view the one with the lowest id.
			ViewEntity[] viewEntities = ao.find(ViewEntity.class,
					Query.select().where(whereClause.toString(), usrVo.getId(), 3).order("id".toUpperCase()));

			boolean isFirst = true;
			for (final ViewEntity view : viewEntities) {

				if (isFirst) {
					// keep the first one and remove the rest
					isFirst = false;
					continue;
				}

				// The link rows for this view and owner are deleted before the view, so none is
				// left referring to a removed view.
				Query query = Query.select().where("view_id".toUpperCase() + " = ? " + " AND " + "user_id".toUpperCase() + " = ? ", view.getId(),
						usrVo.getId());
				UserViewEntity entities[] = ao.find(UserViewEntity.class, query);

				for (final UserViewEntity entity : entities) {
					ao.delete(entity);
				}

				ao.delete(view);
			} // END FOR
		} // END FOR
		logger.debug("Upgrade VERSION_132 executed");
	}
}
