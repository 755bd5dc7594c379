package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.ObjectiveHierarchySearchByEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.vo.objective.HierarchyViewNode;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
import com.lantetia.apps.vo.objective.ObjectiveVo;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.java.ao.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
	
	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

	private final ActiveObjects ao;
	private final TransactionalExecutorFactory executorFactory;
	
	/**
	 * Adds one filter to whereClause and params, chosen by filter.getSearchById(). When the
	 * matching id is null, or the search type matches no branch, the company-objective filter
	 * applies. The owner, team and unit searches also build the full hierarchy to collect
	 * first-level objectives into firstLevelObjs.
	 */
	private void buildWhereClauseForFirstLevelObjectives(ObjectiveHierarchyFilter filter, JdbcQuery objQuery, StringBuilder whereClause, List<Object> params, List<HierarchyViewNode> firstLevelObjs, Connection connection, Map<String, Object> whereClauseMap) {
		
		if(ObjectiveHierarchySearchByEnum.OBJECTIVE.getType().equals(filter.getSearchById()) && filter.getObjectiveId() != null) {
			whereClause.append(" AND "); 
			whereClause.append("o").append(".").append("id".toUpperCase()).append(" = ?");
			params.add(filter.getObjectiveId());
		} else if(ObjectiveHierarchySearchByEnum.OWNER.getType().equals(filter.getSearchById()) && filter.getOwnerId() != null) {
			HierarchyViewNode rootNode = this.buildHierarchy();					
			Common.findFirstLevelObjByOwner(filter.getOwnerId(), rootNode.getChildren(), firstLevelObjs);
			
			whereClause.append(" AND "); 
			whereClause.append("o").append(".").append("owner_id".toUpperCase()).append(" = ?");
			params.add(filter.getOwnerId());																								
		} else if(ObjectiveHierarchySearchByEnum.TEAM.getType().equals(filter.getSearchById()) && filter.getTeamId() != null) {
			HierarchyViewNode rootNode = this.buildHierarchy();					
			Common.findFirstLevelObjByTeam(filter.getTeamId(), rootNode.getChildren(), firstLevelObjs);
			
			whereClause.append(" AND ");
			whereClause.append("o").append(".").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			
			whereClause.append(" AND ");
			whereClause.append("o").append(".").append("team_id".toUpperCase()).append(" = ?");
			params.add(filter.getTeamId());			
		} else if(ObjectiveHierarchySearchByEnum.UNIT.getType().equals(filter.getSearchById()) && filter.getUnitId() != null) {
			HierarchyViewNode rootNode = this.buildHierarchy();					
			Common.findFirstLevelObjByUnit(filter.getUnitId(), rootNode.getChildren(), firstLevelObjs);
			
			whereClause.append(" AND ");
			whereClause.append("o").append(".").append("unit_id".toUpperCase()).append(" = ?");
			params.add(filter.getUnitId());
		} else {
			whereClause.append(" AND ");
			whereClause.append("o").append(".").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			
			//build objective link SQL
			List<Object> paramObjLinkSubQuery = new ArrayList<>();			
			try {
				String objLinkSubQuery = this.buildObjLinkSubQuery(connection, paramObjLinkSubQuery, "ol");
				// The subquery text is stored for setHierarchyObjectives, which substitutes it for
				// the placeholder after the SQL is generated.
				whereClauseMap.put("objLinkSubQuery", objLinkSubQuery);
				
				StringBuilder on = new StringBuilder();
				on.append("o").append(".").append("id".toUpperCase());
				on.append(" = ");
				on.append("ol").append(".").append("link_id".toUpperCase());				
				// The LEFT join keeps objectives that have no link row. Their LINK_ID is then NULL
				// and matches the IS NULL test below.
				objQuery.join(ObjectiveLinkEntity.class, on.toString(), "LEFT");
				objQuery.alias(ObjectiveLinkEntity.class, "ol");
				
				// only objectives that are not linked under an active parent
				whereClause.append(" AND ");
				whereClause.append("((");
				whereClause.append("ol").append(".").append("link_id".toUpperCase()).append(" IS NULL ").append(")");
				if(objLinkSubQuery.length() > 0) {
					whereClause.append(" OR ");
					whereClause.append("(NOT EXISTS (").append("$OBJ_LINK_NOT_EXISTS_SUBQUERY$").append("))");
					
					//set params
					params.addAll(paramObjLinkSubQuery);
				}
				whereClause.append(")");		
			} catch(SQLException e) {
				logger.error("Exception in buildWhereClauseForFirstLevelObjectives", e);
			}
		}			
	}
	
	private void setHierarchyObjectives(Connection connection, String sql, JdbcQuery objQuery, List<Objective> resultList, Map<String, Object> whereClauseMap) throws SQLException {
		
		// The placeholder appears only when the company branch added it, and that branch also
		// stored objLinkSubQuery in the map. The map lookup relies on that pairing.
		if(sql.indexOf("$OBJ_LINK_NOT_EXISTS_SUBQUERY$") != -1) {
			sql = sql.replace("$OBJ_LINK_NOT_EXISTS_SUBQUERY$", whereClauseMap.get("objLinkSubQuery").toString());
		}
		
		try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objQuery.setParameters(stmt);
			objQuery.setQueryStatementProperties(stmt);
						
			try(ResultSet rs = stmt.executeQuery()) {
				objQuery.setQueryResultSetProperties(rs);
				while(rs.next()) {
					
					Objective objectiveVo = ObjectiveBuilder.build(rs);			
					resultList.add(objectiveVo);
				}
			}
		}		
	}
	
	private HierarchyViewNode buildHierarchy() {
		// Synthetic root with id 0. Top-level objectives are added as its children, with parent id
		// 0.
		final HierarchyViewNode rootNode = new HierarchyViewNode(0L, 0L, 0L, null, 0L);
		
		// A read-only executor, since this only reads.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);		
		executor.execute(connection -> {
			
			try {				
				StringBuilder fields = new StringBuilder();
				fields.append("o").append(".").append("id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("owner_id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("unit_id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("team_id".toUpperCase());
				JdbcQuery objQuery = new JdbcQuery(connection, ao, fields.toString(), false);				
				objQuery.from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o");
				
				//join objective_link table
				StringBuilder on = new StringBuilder();
				on.append("o").append(".").append("id".toUpperCase());
				on.append(" = ");
				on.append("l").append(".").append("link_id".toUpperCase());				
				objQuery.join(ObjectiveLinkEntity.class, on.toString(), "LEFT")
						.alias(ObjectiveLinkEntity.class, "l");
				
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				
				List<Object> paramObjLinkSubQuery = new ArrayList<>();
				Map<String, Object> whereClauseMap = new HashMap<>();
				String objLinkSubQuery = this.buildObjLinkSubQuery(connection, paramObjLinkSubQuery, "l");
				whereClauseMap.put("objLinkSubQuery", objLinkSubQuery);
				whereClause.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);
				
				whereClause.append(" AND ");
				// Top-level means either no link row at all, or no non-deleted link row for this
				// objective's LINK_ID.
				whereClause.append("((");
				whereClause.append("l").append(".").append("link_id".toUpperCase()).append(" IS NULL ").append(")");
				// An empty subquery string means it could not be built. Then only objectives with
				// no link row at all count as top level.
				if(objLinkSubQuery.length() > 0) {
					whereClause.append(" OR ");
					whereClause.append("(NOT EXISTS (").append("$OBJ_LINK_NOT_EXISTS_SUBQUERY$").append("))");
					
					//set params
					params.addAll(paramObjLinkSubQuery);
				}
				whereClause.append(")");
				objQuery.where(whereClause.toString(), params.toArray());
				
				//build SQL
				String sql = objQuery.getSql(ObjectiveEntity.class);
				// The NOT EXISTS subquery is built by a separate JdbcQuery, so it is spliced into
				// the final SQL text only after getSql. Its parameters were already appended to
				// params after the outer ones, matching the order of the ? marks in the SQL.
				if(sql.indexOf("$OBJ_LINK_NOT_EXISTS_SUBQUERY$") != -1) {
					sql = sql.replace("$OBJ_LINK_NOT_EXISTS_SUBQUERY$", whereClauseMap.get("objLinkSubQuery").toString());
				}
				
				try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					objQuery.setParameters(stmt);
					objQuery.setQueryStatementProperties(stmt);
								
					try(ResultSet rs = stmt.executeQuery()) {
						objQuery.setQueryResultSetProperties(rs);
						while(rs.next()) {						
							Long id = rs.getLong(1);
							Long ownerId = rs.getLong(2);						
							Long unitId = rs.getLong(3);
							// getLong returns 0 for SQL NULL, so wasNull restores null for unit
							// and team. The owner id is not checked, so a NULL owner reads as 0.
							if(rs.wasNull())
								unitId = null;
							Long teamId = rs.getLong(4);
							if(rs.wasNull())
								teamId = null;
							
							HierarchyViewNode node = new HierarchyViewNode(id, rootNode.getId(), teamId, ownerId, unitId);
							rootNode.addChild(node);
						}								
					}					
				}
			} catch(Exception e) {
				logger.error("Exception in buildHierarchy", e);
			}
			
			// Exceptions are logged and swallowed. The caller then receives the root with whatever
			// children were read before the failure, possibly none.
			return null;
		});
		
		//set children now
		this.setChildern(rootNode);
		
		return rootNode;
	}
	
	/**
	 * Builds a correlated subquery selecting non-deleted link rows whose LINK_ID equals the outer
	 * alias's LINK_ID. It returns an empty string if building fails. The FALSE parameter is
	 * appended to paramObjLinkSubQuery for the caller to bind.
	 */
	private String buildObjLinkSubQuery(Connection connection, List<Object> paramObjLinkSubQuery, String alias) throws SQLException {
		
		String linkQStr = "";
		
		try {
			JdbcQuery linkQ = new JdbcQuery(connection, ao, "ole." + "id".toUpperCase(), false);
			linkQ.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "ole");
	
			StringBuilder where = new StringBuilder();
			where.append("link_id".toUpperCase()).append(" = ").append(alias).append(".").append(linkQ.processId("link_id".toUpperCase()));
			where.append(" AND ");
			where.append("is_deleted".toUpperCase()).append(" = ?");
			paramObjLinkSubQuery.add(Boolean.FALSE);
			linkQ.where(where.toString(), new Object[]{paramObjLinkSubQuery});
					
			linkQStr = linkQ.getSql(ObjectiveLinkEntity.class, false);
		} catch(SQLException e) {
			logger.error("Exception in buildObjLinkSubQuery", e);
		}
		
		return linkQStr;	
	}
	
	private void setChildern(HierarchyViewNode rootNode) {
		final Map<Long, HierarchyViewNode> localCache = new HashMap<>();
		// Seed the cache with the top-level nodes so rows whose SOURCE_ID points at a first-level
		// objective attach to the same instances held by rootNode.
		for(HierarchyViewNode n : rootNode.getChildren()) {
			localCache.put(n.getId(), n);
		}
		
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);		
		executor.execute(connection -> {
			
			try {				
				StringBuilder fields = new StringBuilder();
				fields.append("o").append(".").append("id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("owner_id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("unit_id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("team_id".toUpperCase()).append(", ");
				fields.append("l").append(".").append("source_id".toUpperCase());
				JdbcQuery objQuery = new JdbcQuery(connection, ao, fields.toString(), false);				
				objQuery.from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o");
				
				//join objective_link table
				StringBuilder on = new StringBuilder();
				on.append("o").append(".").append("id".toUpperCase());
				on.append(" = ");
				on.append("l").append(".").append("link_id".toUpperCase());				
				// This is an inner join, unlike the LEFT join in buildHierarchy. Only objectives
				// that have a link row are read here, and the top-level nodes come from
				// buildHierarchy.
				objQuery.join(ObjectiveLinkEntity.class, on.toString())
						.alias(ObjectiveLinkEntity.class, "l");
				
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				
				whereClause.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);
				
				whereClause.append(" AND ");
				whereClause.append("l").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);
				
				objQuery.where(whereClause.toString(), params.toArray());
				objQuery.order("source_id".toUpperCase() + " ASC");
				
				//build SQL
				String sql = objQuery.getSql(ObjectiveEntity.class);
				
				try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					objQuery.setParameters(stmt);
					objQuery.setQueryStatementProperties(stmt);
								
					List<HierarchyViewNode> missedParents = new ArrayList<>();
					
					try(ResultSet rs = stmt.executeQuery()) {
						objQuery.setQueryResultSetProperties(rs);
						HierarchyViewNode parentNode = null;
						//fetch loop
						while(rs.next()) {						
							Long objId = rs.getLong(1);
							Long ownerId = rs.getLong(2);						
							Long unitId = rs.getLong(3);
							if(rs.wasNull())
								unitId = null;
							Long teamId = rs.getLong(4);
							if(rs.wasNull())
								teamId = null;
							Long parentId = rs.getLong(5);
							
							HierarchyViewNode node = new HierarchyViewNode(objId, parentId, teamId, ownerId, unitId);
							// Rows arrive sorted by SOURCE_ID, so consecutive children of one
							// parent reuse the node already looked up and skip a map lookup. The
							// lookup repeats only when the parent id changes.
							if(parentNode == null || !(parentNode.getId().equals(parentId))) {
								parentNode = localCache.get(parentId);
							}
							if(parentNode != null) {								
								parentNode.addChild(node);
							} else {
								missedParents.add(node);
							}
							
							// Every node is cached whether or not it found a parent yet, so later
							// rows and the second pass can attach to it.
							localCache.put(node.getId(), node); //add in local cache
						}
					}
					// attach nodes whose parent appeared later in the result set
					if(missedParents.isEmpty() == false) {
						for(HierarchyViewNode node : missedParents) {
							HierarchyViewNode parentNode = localCache.get(node.getParentId());
							if(parentNode != null) {
								parentNode.addChild(node);
							} else {
								logger.error("########### No parent found for obj while building hierarchy = {}", node.getId());
							}							
						}
					}					
				}
			} catch(Exception e) {
				logger.error("Exception in setChildern", e);
			}			
			return null;
		});	
	}
	
	@Override
	public Long findTeamAssociatedCount(final Long companyId, final Long teamId, final List<Long> typeIds) {
		
		List<Object> params = new ArrayList<>();	
		params.add(teamId);	
		params.add(Boolean.FALSE);
		params.addAll(typeIds);
		// Emits one ? per type id, for example three ids give "?, ?, ?". The type id values are
		// appended to params after the team and deleted flags, so they line up with these marks.
		String commaList = String.join( ", " , Iterables.transform(typeIds, Functions.constant("?")));
		
		StringBuilder qStr = new StringBuilder("team_id".toUpperCase()).append(" = ? ");
		qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
		qStr.append(" AND ").append("objective_type".toUpperCase()).append(" IN ( ").append(commaList).append(" ) ");
		
		Query query = Query.select().where(qStr.toString(), params.toArray());
		// ao.count returns an int, which is widened to long and then boxed to Long.
		return (Long)(long)ao.count(ObjectiveEntity.class, query);
	}
	
	@Override
	public List<Objective> findObjSharedWithTeam(final Long companyId, final Long teamId) {
		
		String objTeamsAlias = "ot";
		String objAlias = "o";
		String teamAlias = "t";
		
		StringBuilder qStr = new StringBuilder(teamAlias).append(".").append("id".toUpperCase()).append(" = ? ");
		qStr.append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");
				
		Query query = Query.select()
				.alias(ObjectiveEntity.class, objAlias)
				.alias(ObjectiveTeamSharingEntity.class, objTeamsAlias)				
					.join(ObjectiveTeamSharingEntity.class, objAlias + "." + "id".toUpperCase() +
						" = " + objTeamsAlias + "." + "objective_id".toUpperCase())				
				.alias(TeamEntity.class, teamAlias)
					.join(TeamEntity.class, objTeamsAlias + "." + "team_id".toUpperCase() + 
						" = " + teamAlias + "." + "id".toUpperCase())
				.where(qStr.toString(), teamId, Boolean.FALSE);
		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class,query);
		ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
		List<Objective> objectives = ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());
		
		// Runs one extra query per objective to load its sharing rows. Objectives with no rows
		// keep whatever sharedTeams the converter set.
		for (final Objective obj : objectives) {
			ObjectiveTeamSharingEntity[] team = ao.find(ObjectiveTeamSharingEntity.class, Query.select().where("OBJECTIVE_ID = ?",
					obj.getId()));
			if (team != null && team.length > 0) {
				List<TeamEntity> teams = new ArrayList<>();
				for (final ObjectiveTeamSharingEntity entity : team) {
					teams.add(entity.getTeam());
				}
				Set<? extends Team> teamSharingsList = TransformUtils.toTeamImplCollection(teams);
				obj.setSharedTeams(teamSharingsList);
			}
		}
		return objectives;
	}
	
	@Override
	public Objective removeTeamSharing(Long companyId, ObjectiveVo objectiveVo) {
	
		ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
		Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
		// The entity is converted a second time so that oldState is a separate object from the one
		// that gets modified.
		Objective oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
		// Related data is loaded into oldState before the team rows are deleted, so the history
		// entry records the previous sharing.
		this.setObjectiveRelatedEntity(oldState);
		
		//delete old and insert new
		this.deleteObjectiveTeams(objective.getId(), objectiveVo);
		this.createObjectiveTeams(objective, objectiveVo.getSharedTeams());
		objective.setOldState(oldState);
		this.createObjectiveHistory(objective, HistoryAction.UPDATED);
		
		return objective;
	}
	
	@Override
	public List<Objective> findAllLabelAssociated(final Long companyId, final Long labelId) {

		String objLabelsAlias = "ol";
		String objAlias = "o";
		String labelAlias = "l";

		StringBuilder qStr = new StringBuilder(labelAlias).append(".").append("id".toUpperCase()).append(" = ? ");
		qStr.append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ?");
						
		Query query = Query.select().alias(ObjectiveEntity.class, objAlias)
				.alias(ObjectiveLabelEntity.class, objLabelsAlias)
					.join(ObjectiveLabelEntity.class, objAlias + "." + "id".toUpperCase() +
							" = " + objLabelsAlias + "." + "objective_id".toUpperCase())
				.alias(LabelEntity.class, labelAlias)
					.join(LabelEntity.class, objLabelsAlias + "." + "label_id".toUpperCase() + 
							" = " + labelAlias + "." + "id".toUpperCase())
				
				.where(qStr.toString(),labelId, Boolean.FALSE);

		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);
		ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
		List<Objective> list = ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());
		for(Objective objective : list) {
			this.setObjectiveLabels(objective);
		}
		return list;
	}
	
	@Override
	public Objective removeAssociatedLabel(Long companyId, ObjectiveVo objectiveVo) {
		ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
		Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
		Objective oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
		// Labels are loaded into oldState before deleteObjectiveLabel, so the history entry
		// records the labels as they were.
		this.setObjectiveLabels(oldState);
		
		//delete old and insert new
		this.deleteObjectiveLabel(objective.getId(), objectiveVo);
		this.createObjectiveLabel(objective, objectiveVo.getLabels());
		objective.setOldState(oldState);
		this.createObjectiveHistory(objective, HistoryAction.UPDATED);
		return objective;
	}
}
