package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.server.converter.ConfidenceStatusConverter;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.objective.ConfidenceStatusEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.objective.ConfidenceStatusVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
	private final TransactionalExecutorFactory executorFactory;
	/**
	 * Method to find all parent alignment related to set of objective Ids
	 */
	@Override
	public List<ObjectiveLink> findParentAlignmentsByIds(Long companyId, List<Long> objectiveIds) {
		List<Long> result = new ArrayList<>();
		String querySelect = "id".toUpperCase();
		// One "?" per id, in list order, so the id values can be bound in the same order.
		String placeholders = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
		StringBuilder whereCl = new StringBuilder();
		whereCl.append("ol." + "link_id".toUpperCase()).append( " IN ( " ).append(placeholders).append(")");
		Object [] objArray = Iterables.toArray(objectiveIds, Object.class); 
		List<Object> params = new ArrayList<>();
        Collections.addAll(params, objArray);
		
        // The deleted flag is bound after the ids, matching the order of placeholders.
        whereCl.append(" AND ").append("ol."+"is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);
		
		Query query = Query.select(querySelect).alias(ObjectiveEntity.class, "o").
				alias(ObjectiveLinkEntity.class, "ol").join(ObjectiveLinkEntity.class, "ol." + "link_id".toUpperCase()+ " = o."+querySelect).
				where(whereCl.toString(),params.toArray());
		
		ao.stream(ObjectiveEntity.class, query, row -> {
			result.add(row.getId());
		});
		List<ObjectiveLink> parentLinks = new ArrayList<>();
		for (Long id : result) {
			ObjectiveLinkVo olink = new ObjectiveLinkVo();
			ObjectiveVo linkObjective = new ObjectiveVo();
			linkObjective.setId(id);
			olink.setLinkObjective(linkObjective);
			parentLinks.add(olink);
		}
		
		return parentLinks;
	}
	
	/**
	 * Method to find all child alignment related to set of objective Ids
	 */
	@Override
	public List<ObjectiveLink> findChildAlignmentsByIds(Long companyId, List<Long> objectiveIds) {
		List<Long> result = new ArrayList<>();
		String querySelect = "id".toUpperCase();
		String placeholders = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
		Object [] objArray = Iterables.toArray(objectiveIds, Object.class); 
		StringBuilder whereCl = new StringBuilder();
		List<Object> params = new ArrayList<>();
		whereCl.append("ol." + "source_id".toUpperCase()).append( " IN ( " ).append(placeholders).append(")");
        Collections.addAll(params, objArray);
		
        whereCl.append(" AND ").append("ol."+"is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);
		
		Query query = Query.select(querySelect).alias(ObjectiveEntity.class, "o").
				alias(ObjectiveLinkEntity.class, "ol").join(ObjectiveLinkEntity.class, "ol." + "source_id".toUpperCase()+ " = o."+querySelect).
				where(whereCl.toString(),params.toArray());
		
		ao.stream(ObjectiveEntity.class, query, row -> {
			result.add(row.getId());
		});
		List<ObjectiveLink> childLinks = new ArrayList<>();
		for (Long id : result) {
			ObjectiveLinkVo olink = new ObjectiveLinkVo();
			ObjectiveVo sourceObjective = new ObjectiveVo();
			sourceObjective.setId(id);
			olink.setSourceObjective(sourceObjective);
			childLinks.add(olink);
		}
		
		return childLinks;
	}

	/**
	 * This always returns null.
	 */
	@Override
	public Map<String, Float> getConfluenceStats(Long companyId, User user, ObjectiveViewVo viewVo, String groupBy,
			ViewPermFilter vpf) {
		return null;
	}

	/**
	 * This always returns null.
	 */
	@Override
	public Page<Objective> getConfluenceData(Long companyId, User user, ObjectiveViewVo viewVo,
			PageRequest pageRequest, ViewPermFilter vpf) {
		return null;
	}
	/**
	 * This always returns an empty list, so callers get no grades.
	 */
	@Override
	public List<ObjectiveGrade> getBulkGrades(Long companyId, List<Long> objectiveIds) {
		return Collections.emptyList();
	}

	/**
	 * The cloud URL is ignored, and the server URL is always returned.
	 */
	@Override
	public String getObjAttachmentFileUrl(String cloudUrl, String serverUrl) {
		return serverUrl;
	}
	/**
	 * A history row is written only when the JSON is non-blank and a revision is bound to the
	 * current HistoryRevisionContext. Otherwise the call does nothing.
	 */
	private void createObjectiveHistory(Objective objective, HistoryAction action) {
		String jsonHistVal = objective.getHistoryJson(action);
		if (StringUtils.isNotBlank(jsonHistVal)) {
			// check if the history revision is available from the HistoryRevisionContext
			HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
			if (hr != null) {
				ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
						new DBParam("type".toUpperCase(), HistoryTypeEnum.OBJECTIVE.getType()),
						new DBParam("obj_id".toUpperCase(), objective.getId()),
						new DBParam("action".toUpperCase(), action.value()),
						new DBParam("value".toUpperCase(), jsonHistVal));
			}

		}
	}

	/**
	 * For a grade on a key result, obj_id is left null and kr_id holds the key result id.
	 * Otherwise obj_id holds the objective id and kr_id stays null.
	 */
	private void createObjectiveGradeHistory(ObjectiveGrade objectiveGrade, HistoryAction action) {
		String jsonHistVal = objectiveGrade.getHistoryJson(action);
		if (StringUtils.isNotBlank(jsonHistVal)) {
			// check if the history revision is available from the HistoryRevisionContext
			HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
			if (hr != null) {
				ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
						new DBParam("type".toUpperCase(), HistoryTypeEnum.GRADE.getType()),
						new DBParam("obj_id".toUpperCase(), objectiveGrade.getKeyResult() == null ? objectiveGrade.getObjective().getId() : null),
						new DBParam("kr_id".toUpperCase(), objectiveGrade.getKeyResult() != null && objectiveGrade.getKeyResult().getId() != null ? objectiveGrade.getKeyResult().getId() : null),
						new DBParam("action".toUpperCase(), action.value()), new DBParam("value".toUpperCase(), jsonHistVal));
			}

		}
	}

	/**
	 * Writes the same history value twice: first under the source objective's id, then under the
	 * link objective's id. That way the change shows in both objectives' histories. Both ends must
	 * be non-null.
	 */
	private void createObjectiveLinkHistory(ObjectiveLink objectiveLink, HistoryAction action) {
		String jsonHistVal = objectiveLink.getHistoryJson(action);
		if (StringUtils.isNotBlank(jsonHistVal)) {
			// check if the history revision is available from the HistoryRevisionContext
			HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
			for (int i = 0; i < 2; i++) {
				Long objectiveId = null;

				if (i == 0) {
					objectiveId = objectiveLink.getSourceObjective().getId();
				} else {
					objectiveId = objectiveLink.getLinkObjective().getId();
				}

				if (hr != null) {
					ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
							new DBParam("type".toUpperCase(), HistoryTypeEnum.LINK.getType()),
							new DBParam("obj_id".toUpperCase(), objectiveId),
							new DBParam("action".toUpperCase(), action.value()),
							new DBParam("value".toUpperCase(), jsonHistVal));
				}

			}
		}
	}

	private void createObjectiveRelationHistory(ObjectiveRelation objectiveRelation, HistoryAction action) {
		String jsonHistVal = objectiveRelation.getHistoryJson(action);
		if (StringUtils.isNotBlank(jsonHistVal)) {
			// check if the history revision is available from the HistoryRevisionContext
			HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
			if (hr != null) {
				ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
						new DBParam("type".toUpperCase(), HistoryTypeEnum.RELATION.getType()),
						new DBParam("obj_id".toUpperCase(), objectiveRelation.getLinkId()),
						new DBParam("action".toUpperCase(), action.value()),
						new DBParam("value".toUpperCase(), jsonHistVal));
			}

		}
	}
	
	@Override
	public List<Objective> getStartDatePassedObjectives(Long companyId, Date userLocalDate, List<Long> statuses, Long cycleId) {
		List<Object> paramArray = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		String statusIdsList = String.join(", ", Iterables.transform(statuses, Functions.constant("?")));
		
		whereClause.append("start_date".toUpperCase()).append(" <= ? ");
		paramArray.add(userLocalDate);
		
		whereClause.append(" AND ");
		whereClause.append("status".toUpperCase()).append(" IN ( ").append( statusIdsList).append(")");
		paramArray.addAll(statuses);
		
		whereClause.append(" AND ");
		whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
		paramArray.add(Boolean.FALSE);
		
		if (cycleId != null) {
			whereClause.append(" AND ");
			whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");
			paramArray.add(cycleId);
		}
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
		return ObjectiveConverter.objEntiColleToObjeColle(Lists.newArrayList(entities), new ObjectiveConverterConfig());
	}
	
	/**
	 * Only the first row with the given type is used. The result is empty when there is none.
	 */
	@Override
	public Optional<ConfidenceStatus> findConfidenceStatusByType(Long companyId, Integer confStatusType) {
		Query query = Query.select().where("conf_status_type".toUpperCase() + " = ? ", confStatusType);
		ConfidenceStatusEntity[] entities = ao.find(ConfidenceStatusEntity.class, query);
		ConfidenceStatus confStatus = null;
		
		if (entities.length > 0) {
			ConfidenceStatusEntity entity = entities[0];
			confStatus = ConfidenceStatusConverter.confidenceStatusEntityToVo(entity);
		}
		
		return Optional.ofNullable(confStatus);
	}
	
	@Override
	public List<ConfidenceStatus> getConfStatusSettings(Long companyId) {
		ConfidenceStatusEntity[] entities = ao.find(ConfidenceStatusEntity.class, Query.select());
		ArrayList<ConfidenceStatusEntity> lst = Lists.newArrayList(entities);
		return ConfidenceStatusConverter.toConfideceStatusImplCollection(lst);
	}
	
	/**
	 * The type is stored as given, with no check for an existing row of the same type. Audit
	 * fields are set after the row is created.
	 */
	@Override
	public ConfidenceStatus addConfStatusSetting(Long companyId, ConfidenceStatusVo confStatusVo) {
		ConfidenceStatusEntity create = ao.create(ConfidenceStatusEntity.class,
				new DBParam("name".toUpperCase(), confStatusVo.getName()),
				new DBParam("color_code".toUpperCase(), confStatusVo.getColorCode()),
				new DBParam("conf_status_type".toUpperCase(), confStatusVo.getConfStatusType()),
				new DBParam("score_range_from".toUpperCase(), confStatusVo.getScoreRangeFrom()),
				new DBParam("score_range_to".toUpperCase(), confStatusVo.getScoreRangeTo())
				);
		AOUtils.setAuditInfoOnCreate(create, authContext);
		return ConfidenceStatusConverter.confidenceStatusEntityToVo(create);

	}
	
	/**
	 * The row is matched by confidence type, and only the first match is changed. The name and
	 * color are always overwritten. The score range bounds change only when a new value is
	 * supplied. The method returns null when no row has that type.
	 */
	@Override
	public ConfidenceStatus updateConfStatusSetting(Long companyId, ConfidenceStatusVo confidenceStatusVo) {
		ConfidenceStatusEntity[] confStatusEntity  = ao.find(ConfidenceStatusEntity.class, 
				Query.select().where("conf_status_type".toUpperCase() + " = ?",  confidenceStatusVo.getConfStatusType()));
		if (confStatusEntity != null && confStatusEntity.length > 0) {
			ConfidenceStatusEntity entity = confStatusEntity[0];
			entity.setName(confidenceStatusVo.getName());
			entity.setColorCode(confidenceStatusVo.getColorCode());
			if (confidenceStatusVo.getScoreRangeFrom() != null) {
				entity.setScoreRangeFrom(confidenceStatusVo.getScoreRangeFrom());
			}
			
			if (confidenceStatusVo.getScoreRangeTo() != null) {
				entity.setScoreRangeTo(confidenceStatusVo.getScoreRangeTo());
			}
			entity.save();
			return ConfidenceStatusConverter.confidenceStatusEntityToVo(entity);
		}
		return null;

	}
	
	/**
	 * With null or empty statuses, this counts all non-deleted objectives. Otherwise it adds one
	 * placeholder per status, separated by commas. For example, 3 statuses give "IN ( ?,?,?)".
	 */
	@Override
	public long findCountByStatus(Long companyId, Set<Long> statuses) {
		List params = new ArrayList();
		StringBuilder qStr = new StringBuilder("is_deleted".toUpperCase() + " = ? ");
		params.add(Boolean.valueOf(false));
		if (statuses != null && !statuses.isEmpty()) {
			qStr.append("AND " + "status".toUpperCase() + " IN ( ");
			int i = 0;
			for (Long statusId : statuses) {
				long status = statusId;
				qStr.append("?");
				params.add(Long.valueOf(status));
				// A comma is added after every placeholder except the last.
				if (i < statuses.size() - 1) {
					qStr.append(",");
				}
				i++;
			}
			qStr.append(")");
		}
		Query query = Query.select().from(ObjectiveEntity.class).where(qStr.toString(), params.toArray());
		return ao.count(ObjectiveEntity.class, query);
	}

	/**
	 * Counts non-deleted company objectives in READY or IN_PROGRESS that are the source of at
	 * least one live link but the target of none. The executor is created read-only with its own
	 * transaction flags as given by the two booleans.
	 */
	@Override
	public long getAlignmentCountForTopCompanyOkr(Long companyId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			Long count = 0L;
			try {

				JdbcQuery sourceQ = new JdbcQuery(connection, ao, "ole."
						+ "source_id".toUpperCase(), false);
				sourceQ.alias(ObjectiveLinkEntity.class, "ole")
						.where("ole." + "source_id".toUpperCase() + " = oe."
								+ sourceQ.processId("id".toUpperCase()) + " AND " + "ole." + "is_deleted".toUpperCase()
								+ " = ? ", new Object[0]);
				String sourceQStr = sourceQ.getSql(ObjectiveLinkEntity.class, false);

				JdbcQuery linkQ = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
				linkQ.alias(ObjectiveLinkEntity.class, "ole").where(
						"ole." + "link_id".toUpperCase() + " = oe." + linkQ.processId("id".toUpperCase()) + " AND "
								+ "ole." + "is_deleted".toUpperCase() + " = ? ", new Object[0]);
				String linkQStr = linkQ.getSql(ObjectiveLinkEntity.class, false);

				String fields = "COUNT(oe." + linkQ.processId("id".toUpperCase()) + ")";
				JdbcQuery query2 = new JdbcQuery(connection, ao, fields, true);
				query2.alias(ObjectiveEntity.class, "oe");
				List params = new ArrayList();
				StringBuilder qStr = new StringBuilder("oe." + "is_deleted".toUpperCase() + " = ? ");
				params.add(Boolean.valueOf(false));
				qStr.append(" AND " + "oe." + "objective_type".toUpperCase() + " = ? ");
				params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
				qStr.append(" AND " + "oe." + "status".toUpperCase() + " IN (?, ?)");
				params.add(ObjectiveStatusEnum.READY.getStatus());
				params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
				// Both subqueries are built with no bound values, so their "is_deleted = ?"
				// placeholders are filled from this list. The order must match the SQL text: the
				// deleted flag, the type, two statuses, then one FALSE for EXISTS and one for NOT
				// EXISTS.
				qStr.append(" AND " + " EXISTS (" + sourceQStr + ")");
				params.add(Boolean.FALSE);
				qStr.append(" AND " + "NOT EXISTS (" + linkQStr + ")");
				params.add(Boolean.FALSE);
				query2.where(qStr.toString(), params.toArray());
				String countSql = query2.getSql(ObjectiveEntity.class, true);
				// 1004 and 1007 are ResultSet.TYPE_SCROLL_INSENSITIVE and
				// ResultSet.CONCUR_READ_ONLY.
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, 1004, 1007)) {
					query2.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery();) {
						// The count stays 0 when no row comes back or when either SQLException is
						// caught and logged.
						count = Long.valueOf(rsCount.next() ? rsCount.getInt(1) : 0);
					}
				} catch (SQLException e) {
					logger.error(" Error in getTopCompanyOkrCount ", e);
				}
			} catch (SQLException e) {
				logger.error(" Error in getTopCompanyOkrCount ", e);
			}
			return count;
		});
	}

	/**
	 * Averages progress over non-deleted company objectives in READY or IN_PROGRESS that are not
	 * the target of any live link. It returns 0.0 when the query fails.
	 */
	@Override
	public double getAvgPercentageForTopCompanyOkr(Long companyId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			Double avg = Double.valueOf(0.0D);

			try {
				// This subquery binds its own FALSE, so the outer list below also adds one. The
				// outer bound values must stay in the same order as the placeholders in the final
				// SQL.
				JdbcQuery sub = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
				sub.alias(ObjectiveLinkEntity.class, "ole").where(
						"ole." + "link_id".toUpperCase() + " = oe." + sub.processId("id".toUpperCase()) + " AND " + "ole"
								+ "." + "is_deleted".toUpperCase() + " = ? ",
						new Object[] { Boolean.valueOf(false) });
				String subQ = sub.getSql(ObjectiveLinkEntity.class, false);

				String fields = "AVG(oe." + sub.processId("progress_percentage".toUpperCase()) + ")";
				JdbcQuery avgPercentageQuery = new JdbcQuery(connection, ao, fields, false);
				avgPercentageQuery.alias(ObjectiveEntity.class, "oe");
				List params = new ArrayList();
				StringBuilder qStr = new StringBuilder("oe" + "." + "is_deleted".toUpperCase() + " = ? ");
				params.add(Boolean.valueOf(false));
				qStr.append(" AND " + "oe" + "." + "objective_type".toUpperCase() + " = ? ");
				params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
				qStr.append(" AND " + "oe" + "." + "status".toUpperCase() + " IN (?, ?) ");
				params.add(ObjectiveStatusEnum.READY.getStatus());
				params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
				qStr.append("AND NOT EXISTS (" + subQ + ")");
				params.add(Boolean.FALSE);
				avgPercentageQuery.where(qStr.toString(), params.toArray());
				String avgSql = avgPercentageQuery.getSql(ObjectiveEntity.class);
				avg = getAverage(avgSql, connection, avgPercentageQuery, avg);
			} catch (SQLException e) {
				logger.error(" Error in getAvgPercentageForTopCompanyOkr ", e);
			}

			return avg;
		});
	}

	/**
	 * The avg argument is the fallback value. It is returned unchanged when there are no rows or
	 * when an SQLException is logged. If more than one row comes back, the last one wins. An AVG
	 * over no rows gives SQL NULL, and getDouble reads that as 0.0.
	 */
	private Double getAverage(String avgSql, Connection connection, JdbcQuery avgPercentageQuery, Double avg) {
		try (PreparedStatement stmt = connection.prepareStatement(avgSql, 1004, 1007);) {
			avgPercentageQuery.setParameters(stmt);
			avgPercentageQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery();) {
				avgPercentageQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					avg = Double.valueOf(rs.getDouble(1));
				}

			}
		} catch (SQLException e) {
			logger.error(" Error in getAvgPercentageForTopCompanyOkr ", e);
		}
		return avg;
	}
	
	
}
