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

/**
 * Objective DAO backed by ActiveObjects. The two top-company OKR statistics instead run hand-built
 * SQL on a JDBC connection from a SAL transactional executor. The companyId arguments never reach
 * a query here.
 */
@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory executorFactory;
	
	@Override
	public List<ObjectiveLink> findParentAlignmentsByIds(Long companyId, List<Long> objectiveIds) {
		List<Long> result = new ArrayList<>();
		String querySelect = "id".toUpperCase();
		
		// One placeholder per id, e.g. three ids give "?, ?, ?". Callers pass a non-empty list,
		// since an empty one leaves "IN ( )" with nothing to bind.
		String placeholderCommaList = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
		StringBuilder whereCl = new StringBuilder();
		whereCl.append("ol.").append("link_id".toUpperCase()).append(" IN ( ").append(placeholderCommaList).append(")");
		
		Object[] objArray = Iterables.toArray(objectiveIds, Object.class);
		List<Object> params = new ArrayList<>();
		// The ids are bound first because their placeholders come first in the clause. The
		// IS_DELETED flag is added after them.
		Collections.addAll(params, objArray);
		
		whereCl.append(" AND ").append("ol." + "is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);
		
		Query query = Query.select(querySelect).alias(ObjectiveEntity.class, "o")
					.alias(ObjectiveLinkEntity.class, "ol")
					.join(ObjectiveLinkEntity.class, "ol." + "link_id".toUpperCase() + " = o." + "id".toUpperCase())
					.where(whereCl.toString(),params.toArray());
		
		// Only ID is selected. The join makes o.ID equal to the link's LINK_ID, so every value is
		// one of the input ids with at least one undeleted link, once per matching link row.
		ao.stream(ObjectiveEntity.class, query, entity -> _lambda$findParentAlignmentsByIds$32(result, entity));
		
		// Each returned link carries only the id of its link objective. No other field is filled.
		List<ObjectiveLink> parentLinks = new ArrayList<>();
		for(Long id : result) {
			ObjectiveLinkVo olink = new ObjectiveLinkVo();
			ObjectiveVo linkObjective = new ObjectiveVo();
			linkObjective.setId(id);
			
			olink.setLinkObjective(linkObjective);
			parentLinks.add(olink);
		}
		return parentLinks;
	}
	

	@Override
	public List<ObjectiveLink> findChildAlignmentsByIds(Long companyId,	List<Long> objectiveIds) {
		List<Long> result = new ArrayList<>();
		String querySelect = "id".toUpperCase();
		
		String placeholderCommaList = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
		Object[] objArray = Iterables.toArray(objectiveIds, Object.class);
		
	  	StringBuilder whereCl = new StringBuilder();
	  	List<Object> params = new ArrayList<>();
		
		// Mirrors findParentAlignmentsByIds but matches on SOURCE_ID, so each returned link
		// carries only the source objective id.
		whereCl.append("ol.").append("source_id".toUpperCase()).append(" IN ( ").append(placeholderCommaList).append(")");
		Collections.addAll(params, objArray);
		
		whereCl.append(" AND ").append("ol." + "is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);
		
		Query query = Query.select(querySelect)
				.alias(ObjectiveEntity.class, "o")
				.alias(ObjectiveLinkEntity.class, "ol")
				.join(ObjectiveLinkEntity.class, "ol." + "source_id".toUpperCase() + " = o." + "id".toUpperCase())
				.where(whereCl.toString(), params.toArray());
		
		ao.stream(ObjectiveEntity.class, query, entity -> _lambda$findChildAlignmentsByIds$33(result, entity));
		List<ObjectiveLink> childLinks = new ArrayList<>();
		for(Long id : result) {
			ObjectiveLinkVo olink = new ObjectiveLinkVo();
			ObjectiveVo sourceObjective = new ObjectiveVo();
			sourceObjective.setId(id);
			olink.setSourceObjective(sourceObjective);
			childLinks.add(olink);
		}
		return childLinks;
	}
	
	@Override
	public Map<String, Float> getConfluenceStats(Long companyId, User user, ObjectiveViewVo viewVo, String groupBy,	ViewPermFilter vpf) {
		return null;
	}

	@Override
	public Page<Objective> getConfluenceData(Long companyId, User user, ObjectiveViewVo viewVo, PageRequest pageRequest, ViewPermFilter vpf) {
		return null;
	}

	@Override
	public List<ObjectiveGrade> getBulkGrades(Long companyId, List<Long> objectiveIds) {
		return Collections.<ObjectiveGrade>emptyList();
	}
	
	@Override
	public String getObjAttachmentFileUrl(String cloudUrl, String serverUrl) {
		// cloudUrl has no effect here. The server URL is returned unchanged.
		return serverUrl;
	}

	private void createObjectiveHistory(Objective objective, HistoryAction action) {
        String jsonHistVal = objective.getHistoryJson(action);
        // do not create a history entry if there is nothing in it
        if (StringUtils.isNotBlank(jsonHistVal)) {
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            if (hr != null) {
                ao.create(ObjectiveHistoryEntity.class,
                		new DBParam("rev_id".toUpperCase(), hr.getId()),
                		new DBParam("type".toUpperCase(), HistoryTypeEnum.OBJECTIVE.getType()),
                		new DBParam("obj_id".toUpperCase(), objective.getId()),
                		new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal));
            }
        }
    }
	

	private void createObjectiveGradeHistory(ObjectiveGrade objectiveGrade, HistoryAction action) {
        String jsonHistVal = objectiveGrade.getHistoryJson(action);
        
        // do not create a history entry if there is nothing in it
        if (StringUtils.isNotBlank(jsonHistVal)) {
        	
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            
            if (hr != null) {
            	//create entry in DB
                ao.create(ObjectiveHistoryEntity.class,
                		new DBParam("rev_id".toUpperCase(), hr.getId()),
                		new DBParam("type".toUpperCase(), HistoryTypeEnum.GRADE.getType()),
                		new DBParam("obj_id".toUpperCase(), (objectiveGrade.getKeyResult() == null ? objectiveGrade.getObjective().getId() : null)),
                		new DBParam("kr_id".toUpperCase(), ((objectiveGrade.getKeyResult() != null && objectiveGrade.getKeyResult().getId() != null) ? objectiveGrade.getKeyResult().getId() : null)),
                		new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal));
            }
        }
    }
	
	private void createObjectiveLinkHistory(ObjectiveLink objectiveLink, HistoryAction action) {
		String jsonHistVal = objectiveLink.getHistoryJson(action);
		
        if (StringUtils.isNotBlank(jsonHistVal)) {// do not add blank history
        	
            // One revision is shared by both rows written below. When it is null, neither row is
            // written.
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            //create entry for both objectives in the link
            for (int i = 0; i < 2; i++) {
            	
            	Long objectiveId = null;
            	if (i == 0)
            		objectiveId = objectiveLink.getSourceObjective().getId();
            	else
            		objectiveId = objectiveLink.getLinkObjective().getId();
            	
            	if (hr != null) {
                	//create entry in DB
                    ao.create(ObjectiveHistoryEntity.class,
                    		new DBParam("rev_id".toUpperCase(), hr.getId()),
                    		new DBParam("type".toUpperCase(), HistoryTypeEnum.LINK.getType()),
                    		new DBParam("obj_id".toUpperCase(), objectiveId),
                    		new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal));
                }
    		}
        }
	}
	
	@SuppressWarnings("unused")
	private void createObjectiveRelationHistory(ObjectiveRelation objectiveRelation, HistoryAction action) {
		String jsonHistVal = objectiveRelation.getHistoryJson(action);
		
        if (StringUtils.isNotBlank(jsonHistVal)) {// do not add blank history
        	
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            
            if (hr != null) {
            	//create entry in DB
                ao.create(ObjectiveHistoryEntity.class,
                		new DBParam("rev_id".toUpperCase(), hr.getId()),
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
		 // Statuses must be non-empty, for the same reason as the id lists above.
		 String statusIdsList = String.join(", ", Iterables.transform(statuses, Functions.constant("?")));
			
		 // The comparison is inclusive, so an objective starting on userLocalDate itself is
		 // returned. Parameters are added in the same order their placeholders are appended.
		 whereClause.append("start_date".toUpperCase()).append(" <= ? ");
		 paramArray.add(userLocalDate);
			
		 whereClause.append(" AND ");
		 whereClause.append("status".toUpperCase()).append(" IN ( ").append(statusIdsList).append(")");
		 paramArray.addAll(statuses);
			
		 whereClause.append(" AND ");
		 whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
		 paramArray.add(false);
			
		 // A null cycleId applies no cycle filter, so objectives from every cycle match.
		 if(cycleId != null) {
			 whereClause.append(" AND ");
			 whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");
			 paramArray.add(cycleId);
		 }
		 Query q = Query.select().where(whereClause.toString(),paramArray.toArray());
		 ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class,q);
		 return ObjectiveConverter.objEntiColleToObjeColle(Lists.newArrayList(entities), new ObjectiveConverterConfig());
	}
	
	@Override
	public Optional<ConfidenceStatus> findConfidenceStatusByType(Long companyId, Integer confStatusType) {
		Query query = Query.select().where("conf_status_type".toUpperCase() + " = ? ",confStatusType);
		
		ConfidenceStatusEntity[] entities = ao.find(ConfidenceStatusEntity.class, query);
		ConfidenceStatus confStatus = null;
		
		// There is no ORDER BY, so if several rows share a type, which one is returned is up to
		// the database. No row gives Optional.empty().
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

	@Override
	public ConfidenceStatus addConfStatusSetting(Long companyId, ConfidenceStatusVo confStatusVo) {
		ConfidenceStatusEntity create = ao.create(ConfidenceStatusEntity.class, 
				new DBParam("name".toUpperCase(), confStatusVo.getName()), 
				new DBParam("color_code".toUpperCase(), confStatusVo.getColorCode()),
				new DBParam("conf_status_type".toUpperCase(), confStatusVo.getConfStatusType()),
				new DBParam("score_range_from".toUpperCase(), confStatusVo.getScoreRangeFrom()),
				new DBParam("score_range_to".toUpperCase(), confStatusVo.getScoreRangeTo()));

		// Audit fields are applied after the row is created. The returned value is converted from
		// the same entity.
		AOUtils.setAuditInfoOnCreate(create, authContext);
		return ConfidenceStatusConverter.confidenceStatusEntityToVo(create);
	}

	@Override
	public ConfidenceStatus updateConfStatusSetting(Long companyId, ConfidenceStatusVo confidenceStatusVo) {
		// The row is found by confidence status type, not by id, so the type in the value object
		// picks which setting changes.
		ConfidenceStatusEntity[] confStatusEntity = ao.find(ConfidenceStatusEntity.class, Query.select().where("conf_status_type".toUpperCase() + " = ?", confidenceStatusVo.getConfStatusType()));
		if(confStatusEntity != null && confStatusEntity.length > 0) {
			ConfidenceStatusEntity entity = confStatusEntity[0];
			// Name and colour are always overwritten, null included. The score bounds change only
			// when a new value is given.
			entity.setName(confidenceStatusVo.getName());
			entity.setColorCode(confidenceStatusVo.getColorCode());
			if(confidenceStatusVo.getScoreRangeFrom() != null)
				entity.setScoreRangeFrom(confidenceStatusVo.getScoreRangeFrom());
			if(confidenceStatusVo.getScoreRangeTo() != null)
				entity.setScoreRangeTo(confidenceStatusVo.getScoreRangeTo());
			entity.save();
			return ConfidenceStatusConverter.confidenceStatusEntityToVo(entity);
		}
		// Returns null when no setting of that type exists.
		return null;
	}
	
	@Override
	public long findCountByStatus(Long companyId, Set<Long> statuses) {
		List params = new ArrayList<>();
        // Deleted objectives are always excluded. The trailing space lets the optional "AND"
        // clause follow directly.
        StringBuilder qStr = new StringBuilder("is_deleted".toUpperCase() + " = ? ");
        params.add(false);
        
        // A null or empty set counts every undeleted objective regardless of status.
        if (statuses != null && !statuses.isEmpty()) {
            qStr.append("AND " + "status".toUpperCase() + " IN" + " ( ");
            int i = 0;
            for (long status : statuses) {
                qStr.append("?");
                params.add(status);
                // A comma goes between placeholders but not after the last, e.g. three statuses
                // give "?,?,?".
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


	@Override
	public long getAlignmentCountForTopCompanyOkr(Long companyId) {
		// Read-only executor. The SQL runs on the JDBC connection it hands to the callback.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            long count = 0;
        	try {
        		JdbcQuery sourceQ = new JdbcQuery(connection, ao, "ole." + "source_id".toUpperCase(), false);
        		// This correlated subquery's "?" has no value bound here. The outer parameter list
        		// supplies it.
        		sourceQ.alias(ObjectiveLinkEntity.class, "ole").where(new StringBuilder("ole.").append("source_id".toUpperCase()).append(" = oe.").append(sourceQ.processId("id".toUpperCase())).append(" AND ").append("ole.").append("is_deleted".toUpperCase()).append(" = ? ").toString());
        		String sourceQStr = sourceQ.getSql(ObjectiveLinkEntity.class, false);
 
                JdbcQuery linkQ = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
                linkQ.alias(ObjectiveLinkEntity.class, "ole").where(new StringBuilder("ole.").append("link_id".toUpperCase()).append(" = oe.").append(linkQ.processId("id".toUpperCase())).append(" AND ").append("ole.").append("is_deleted".toUpperCase()).append(" = ? ").toString());
                String linkQStr = linkQ.getSql(ObjectiveLinkEntity.class, false);
              
                
        		// Counts undeleted company objectives in READY or IN_PROGRESS that are the source
        		// of at least one undeleted link and the target of none.
        		String fields =  "COUNT(oe." + linkQ.processId("id".toUpperCase()) + ")";
        		// Constructing count query		
        		JdbcQuery query2 = new JdbcQuery(connection, ao, fields, true);
        		query2.alias(ObjectiveEntity.class, "oe");
        		
        		List params = new ArrayList<>();
                  StringBuilder qStr = new StringBuilder("oe.").append("is_deleted".toUpperCase()).append(" = ? ");
                  params.add(false);
                  qStr.append(" AND ").append("oe.").append("objective_type".toUpperCase()).append(" = ? ");
                  params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
                  qStr.append(" AND ").append("oe.").append("status".toUpperCase()).append(" IN (?, ?)");
                  params.add(ObjectiveStatusEnum.READY.getStatus());
                  params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
                  // Each subquery brings one IS_DELETED placeholder. The false added right after
                  // each append keeps the parameter list in placeholder order, so these pairs must
                  // stay together.
                  qStr.append(" AND ").append(" EXISTS (").append(sourceQStr).append(")");
                  params.add(false);
                  qStr.append(" AND ").append("NOT EXISTS (").append(linkQStr).append(")");
                  params.add(false);
      			query2.where(qStr.toString(), params.toArray());

      			String countSql = query2.getSql(ObjectiveEntity.class, true);	
      			try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      				query2.setParameters(stmtCount);
      				try (ResultSet rsCount = stmtCount.executeQuery()) {
      		            // No row leaves the count at 0.
      		            count = rsCount.next() ? rsCount.getInt(1) : 0;	
      				}
      			} catch(SQLException e) {
    				// SQL errors are logged, not thrown, so callers get 0 on failure.
    				logger.error(" Error in getTopCompanyOkrCount ", e);
      			}
        	} catch (SQLException e) {
        		logger.error(" Error in getTopCompanyOkrCount ", e);
  		}
  		return count;
  		});
	}


	@Override
	public double getAvgPercentageForTopCompanyOkr(Long companyId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
		  Double avg = 0d;
	  	  try {
			//sub query for objectives that have an active link
			  JdbcQuery sub = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
			  sub.alias(ObjectiveLinkEntity.class, "ole")
					  .where(new StringBuilder("ole.").append("link_id".toUpperCase()).append(" = oe.").append(sub.processId("id".toUpperCase())).append(" AND ").append("ole.").append("is_deleted".toUpperCase()).append(" = ? ").toString(), false);
			  String subQ = sub.getSql(ObjectiveLinkEntity.class, false);

			  //avg % query
			  String fields =  "AVG(oe." + sub.processId("progress_percentage".toUpperCase()) + ")";
			  JdbcQuery avgPercentageQuery = new JdbcQuery(connection, ao, fields, false);
			  avgPercentageQuery.alias(ObjectiveEntity.class, "oe");
			  List params = new ArrayList<>();
			  StringBuilder qStr = new StringBuilder("oe.").append("is_deleted".toUpperCase()).append(" = ? ");
			  params.add(false);
			  qStr.append(" AND ").append("oe.").append("objective_type".toUpperCase()).append(" = ? ");
			  params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			  // The trailing space is needed because the next fragment starts with "AND" without a
			  // leading space.
			  qStr.append(" AND ").append("oe.").append("status".toUpperCase()).append(" IN (?, ?) ");
			  params.add(ObjectiveStatusEnum.READY.getStatus());
			  params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
			  qStr.append("AND NOT EXISTS (").append(subQ).append(")");
		      params.add(false);

			  avgPercentageQuery.where(qStr.toString(), params.toArray());
			  String avgSql = avgPercentageQuery.getSql(ObjectiveEntity.class);
			  // The 0 passed in is the fallback returned when the query fails.
			  avg = getAverage(avgSql, connection, avgPercentageQuery, avg);
			} catch (SQLException e) {
			  logger.error(" Error in getAvgPercentageForTopCompanyOkr ", e);
			}

            return avg;
        });
	}
	private Double getAverage(final String avgSql, final Connection connection, final JdbcQuery avgPercentageQuery, Double avg) {
		try (PreparedStatement stmt = connection.prepareStatement(avgSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			avgPercentageQuery.setParameters(stmt);
			avgPercentageQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				avgPercentageQuery.setQueryResultSetProperties(rs);
				// The aggregate yields one row. With no matching objectives, AVG is SQL NULL and
				// JDBC getDouble reads it as 0.0.
				while (rs.next()) {
					avg = rs.getDouble(1);
				}	
			}
		} catch(SQLException e) {
			// On error the incoming avg is returned unchanged, so the caller still gets its
			// fallback.
			logger.error(" Error in getAvgPercentageForTopCompanyOkr ", e);
		}
		return avg;
	}

}
