package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.TeamBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
	
	private final ActiveObjects ao;
	
	private final TransactionalExecutorFactory executorFactory;
	
	private final SettingDao<Setting> settingDao;
	
	/**
	 * retrieves okr reports for progress grid/tabular view
	 */
	@SuppressWarnings({"unchecked"})
	@Override
	public Page<Objective> getProgressReportObjectives (Long companyId, ObjectiveFilterVo filters, PageRequest pageable,ViewPermFilter vpf,User loggedInUser) {
		Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		// A missing setting or any value other than "true" (case-insensitive) leaves units
		// disabled.
		boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
		// The transaction is read-only and joins any existing one instead of forcing a new one.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return (Page<Objective>) executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
		
			List<Objective> resultList = new ArrayList<>();
			int total = 0;
			
			try  {
				JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldsStr ,false);
				//FROM
				objectiveQuery.from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o")
						.alias(UserEntity.class, "u")
						.alias(ObjectiveCycleEntity.class, "oc")
						.alias(TeamEntity.class, "t");
				
				//JOINS
		
				objectiveQuery.join(UserEntity.class, "o." + "owner_id".toUpperCase() + " = " + "u." + "id".toUpperCase(),"LEFT");
				objectiveQuery.join(ObjectiveCycleEntity.class,"o." + "objective_cycle_id".toUpperCase() + " = " +"oc." + "id".toUpperCase(),"LEFT");
				objectiveQuery.join(TeamEntity.class,"o." + "team_id".toUpperCase() + " = " + "t." + "id".toUpperCase(),"LEFT");
				
				
				//WHERE
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				
				// The deleted flag is always the first condition, so every later filter can start
				// with "AND".
				whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);
				
				//Build Filters
				buildProgressReportObjFilters (filters, whereClause,params);
			
				
				//Permissions filter
				buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$","$TEAM_EXISTS_SUBQUERY$");
				String oracleTitleOrder = "";
				
				//ORDER BY
				StringBuilder orderClause = new StringBuilder();
				String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
				if(!databaseProductName.equalsIgnoreCase("oracle")) {
					orderClause.append("o.").append("title".toUpperCase()).append(" ").append(Sort.Direction.ASC);
				}else {
					// On Oracle the sort is added as raw text after the generated SQL. It sorts on
					// the first 100 characters of the title cast to varchar2(100), so titles that
					// share those characters come back in no fixed order.
					oracleTitleOrder = " order by cast(substr(" +objectiveQuery.processId("OBJ_TITLE")+ ",1,100) as varchar2(100)) " +Sort.Direction.ASC;
				}
				
				objectiveQuery.where(whereClause.toString(), params.toArray());
				
				//LIMITS
				objectiveQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
				
		
				//Build Count SQL
				String countSql = objectiveQuery.getSql(ObjectiveEntity.class,true);
				// The count SQL is taken before the order is set, so it never carries ORDER BY.
				// The sort is added only to the paged row query.
				if(orderClause.length() > 0) {
					objectiveQuery.order(orderClause.toString());
				}
				String sql = objectiveQuery.getSql(ObjectiveEntity.class);
				// orderClause is empty only on the Oracle branch, so this appends the Oracle sort
				// exactly when no generic order was set.
				if(databaseProductName.equalsIgnoreCase("oracle") && orderClause.length() == 0) {
					sql = sql+ oracleTitleOrder;
				}
				//Build query SQL
				sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),sql);
				countSql = replacePermissionSubQueries (vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),countSql);
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)){
					objectiveQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						// A count query with no rows is treated as zero. The row query only runs
						// when something matched.
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					if(total > 0) {
					 getObjectives(connection,objectiveQuery, sql, resultList);
					}
					}
			}catch(Exception e) {
				logger.error("Exception in getProgressReportObjectives",e);
				}
			
			return new PageImpl<Objective>(resultList,pageable,total);
		});
	}
	
	
	/**
	 * Each filter appends its own placeholders and then its values in the same order, so the
	 * params list lines up with the "?" marks. A null or empty list adds nothing. The list filters
	 * and the single team/owner values are ANDed, so both can narrow the same column.
	 */
	private void buildProgressReportObjFilters (ObjectiveFilterVo filters,StringBuilder whereClause,List<Object> params ) {
		//Levels Filter
		if(CollectionUtils.isNotEmpty(filters.getLevels())) {
			whereClause.append("AND ").append("o.").append("objective_type".toUpperCase()).append(" IN " + "( ")
				.append(String.join(", ", Iterables.transform(filters.getLevels(),Functions.constant("?"))))
			.append(") ");
			params.addAll(filters.getLevels());
		}
		//Cycles Filter
		if(CollectionUtils.isNotEmpty(filters.getCycles())) {
			whereClause.append("AND ").append("o.").append("objective_cycle_id".toUpperCase()).append(" IN " + "( ")
			.append(String.join(", ", Iterables.transform(filters.getCycles(),Functions.constant("?"))))
			.append(") ");
			params.addAll(filters.getCycles());
		}
		//Statuses Filter
		if(CollectionUtils.isNotEmpty(filters.getStatuses())) {
			whereClause.append("AND ").append("o.").append("status".toUpperCase()).append(" IN " + "( ")
			.append(String.join(", ", Iterables.transform(filters.getStatuses(),Functions.constant("?"))))
			.append(" ) ");
			params.addAll(filters.getStatuses());
		}
		//Owners Filter
		if(CollectionUtils.isNotEmpty(filters.getOwners())) {
			whereClause.append("AND ").append("o.").append("owner_id".toUpperCase()).append(" IN " + "( ")
			.append(String.join(", ", Iterables.transform(filters.getOwners(),Functions.constant("?"))))
			.append(" ) ");
			params.addAll(filters.getOwners());

		}
		//Teams Filter
		if(CollectionUtils.isNotEmpty(filters.getTeams())) {
			whereClause.append("AND ").append("o.").append("team_id".toUpperCase()).append(" IN " + "( ")
			.append(String.join(", ", Iterables.transform(filters.getTeams(),Functions.constant("?"))))
			.append(" ) ");
			params.addAll(filters.getTeams());
		}
		if(filters.getTeam() != null) {
			whereClause.append("AND ").append("o.").append("team_id".toUpperCase()).append(" = ? ");
			params.add(filters.getTeam());
		}
		if(filters.getOwner() != null) {
			whereClause.append(" AND ").append("o.").append("owner_id".toUpperCase()).append(" = ? ");
			params.add(filters.getOwner());
		}
		
		
	}
	
	/**
	 * retrieves Teams report on the okr progress view
	 */
	
	@SuppressWarnings({ "unchecked"})
	@Override
	public Page<Team> getOkrProgressReportTeams(Long companyId, ObjectiveFilterVo filters, PageRequest pageable,User loggedInUser, ViewPermFilter vpf) {
		// This setting is read with a null company id, unlike the units setting read per company.
		Optional<Setting> setting = settingDao.findByKey(null, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
		boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
		Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return (Page<Team>) executor.execute(connection -> {
			String fieldsStr = StringUtils.join(TeamBuilder.getTeamAndLabelFields(), ",");
		
			List<Team> resultList = new ArrayList<>();
			int total = 0;
			String objSubQueryQuerySql = "";
			try  {
				JdbcQuery teamsQuery = new JdbcQuery(connection, ao, fieldsStr,false);
				
				//FROM Team 
				teamsQuery.from(TeamEntity.class)
					.alias(TeamEntity.class, "t");
				
				//JOIN Label
				StringBuilder on = new StringBuilder();
				on.append("t.").append("label_id".toUpperCase());
				on.append(" = ");
				on.append("l.").append("id".toUpperCase());
				teamsQuery.join(LabelEntity.class,on.toString(),"LEFT");
				teamsQuery.alias(LabelEntity.class, "l");
				
				//WHERE
				List<Object> params = new ArrayList<Object>();
				StringBuilder whereClause = new StringBuilder();
				
				whereClause.append("t.").append("deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);
			
				// With teams picked explicitly, the objective filters and permissions are not
				// applied. Every listed team that is not deleted is returned.
				if(CollectionUtils.isNotEmpty(filters.getTeams())) {//Teams are picked from the filter
					whereClause.append("AND ").append("t.").append("id".toUpperCase()).append(" IN " + "( ");
					whereClause.append(String.join(", ", Iterables.transform(filters.getTeams(),Functions.constant("?"))));
					whereClause.append(") ");
					params.addAll(filters.getTeams());
				
				}else {//Filter by subquery
					
					final JdbcQuery objSubQuery = new JdbcQuery(connection, ao, "o." + "id".toUpperCase(),false);
					objSubQuery.from(ObjectiveEntity.class)
							.alias(ObjectiveEntity.class, "o");
			
					//Build Objective Subquery
					List<Object> objSubQueryParams = new ArrayList<Object>();
					StringBuilder objSubQueryWhere = new StringBuilder();
					
					//bind team with objective table
					objSubQueryWhere.append("o.").append("team_id".toUpperCase()).append(" = ");
					// This refers to the outer query's "t" alias, which makes the EXISTS subquery
					// correlated per team row.
					objSubQueryWhere.append("t.").append(objSubQuery.processId("id".toUpperCase()));
					objSubQueryWhere.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" = ? ");
					// Only team-type objectives make a team appear in this report.
					objSubQueryParams.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
					objSubQueryWhere.append("AND ").append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
					objSubQueryParams.add(Boolean.FALSE);
					
					//Build Filters
					buildProgressReportObjFilters (filters, objSubQueryWhere,objSubQueryParams);
					
					//filter team type as level
					buildTeamLevelReportFilter (teamTypeAsLevelEnabled,filters,objSubQueryWhere,objSubQueryParams);
				
					buildPermissionWhereClause(connection, loggedInUser, vpf, objSubQueryWhere, objSubQueryParams, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$","$TEAM_EXISTS_SUBQUERY$");
					objSubQuery.where(objSubQueryWhere.toString(), new Object[]{objSubQueryParams});
					objSubQueryQuerySql = objSubQuery.getSql(ObjectiveEntity.class);
					// The subquery text is spliced in where this marker sits, right after the
					// deleted check. Its params are appended after FALSE so they follow the same
					// order as the "?" marks.
					whereClause.append(" AND EXISTS (").append("$OBJECTIVE_SUBQUERY$").append(") ");
				
					params.addAll(objSubQueryParams);
					}
				//ORDER BY
				StringBuilder orderClause = new StringBuilder();
				orderClause.append("t.").append("name".toUpperCase()).append(" ").append(Sort.Direction.ASC);
				
				teamsQuery.where(whereClause.toString(), params.toArray());
				
				//Build Count SQL
				String countSql = teamsQuery.getSql(TeamEntity.class,true);
			
				// The order is set after the count SQL is built, so the count has no ORDER BY.
				teamsQuery.order(orderClause.toString());
				
				//LIMITS
				teamsQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
			
				//SELECTS
				
				String sql = teamsQuery.getSql(TeamEntity.class);
				
				// The marker is only present when the subquery branch ran. With explicit teams
				// there is nothing to replace.
				if(sql.indexOf("$OBJECTIVE_SUBQUERY$")!=-1) {
					sql = sql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
					countSql = countSql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
				}
				
				//Build query SQL
				sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),sql);
				countSql = replacePermissionSubQueries (vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),countSql);
				total = getReportTeams(connection, teamsQuery, sql, countSql, resultList);
			}catch(Exception e) {
				logger.error("Exception in getOkrProgressReportTeams",e);
				}
			return new PageImpl<Team>(resultList,pageable,total);
		});
	}
	
	/**
	 * This only applies when team types act as objective levels. Picked types restrict the outer
	 * team's label. With none picked, only teams with no label match.
	 */
	private void buildTeamLevelReportFilter(boolean teamTypeAsLevelEnabled, ObjectiveFilterVo filters, StringBuilder objSubQueryWhere,List<Object> objSubQueryParams ) {
		if (teamTypeAsLevelEnabled) {
			if (CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels())) {
				objSubQueryWhere.append(" AND ").append("t.").append("label_id".toUpperCase()).append(" IN ( ");
				objSubQueryWhere.append(String.join(", ", Iterables.transform(filters.getTeamTypeObjLevels(),Functions.constant("?") ))).append(")");
				objSubQueryParams.addAll(filters.getTeamTypeObjLevels());
			} else {
				// This column belongs to the outer team alias, so this condition only makes sense
				// inside the correlated team subquery.
				objSubQueryWhere.append(" AND ").append("t.").append("label_id".toUpperCase()).append(" IS NULL ");
			}
		}
	}
	
	/**
	 * The count runs first with the same bound params as the row query. Rows are only read when
	 * the count is positive. Teams are added to resultList in place, and the returned total is the
	 * full count, not the page size.
	 */
	private int getReportTeams(Connection connection,JdbcQuery reportTeamsQuery,String sql,String countSql,List<Team> resultList ) throws SQLException {
		int total = 0;

		try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
				ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)) {
			// Get count first
			reportTeamsQuery.setParameters(stmtCount);
			try (ResultSet rsCount = stmtCount.executeQuery()) {
				total = rsCount.next() ? rsCount.getInt(1) : 0;
				}
			if(total > 0) {
				try (PreparedStatement stmt = connection.prepareStatement(sql,
				ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)){
				reportTeamsQuery.setParameters(stmt);
				reportTeamsQuery.setQueryStatementProperties(stmt);				
				try (ResultSet rs = stmt.executeQuery()) {
					reportTeamsQuery.setQueryResultSetProperties(rs);
					// then process
					while (rs.next()) {
						Team teamVo = TeamBuilder.buildWithTeamFields(rs);
						resultList.add(teamVo);
					}
			   }
			}
		}
		}
		return total;
	}

	
	/**
	 * Retrieves Owners Report on okr progress view
	 */
	@SuppressWarnings({ "unchecked"})
	@Override
	public Page<User> getOkrProgressReportOwners(Long companyId,ObjectiveFilterVo filters, PageRequest pageable, User loggedInUser, ViewPermFilter vpf) {
		Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return (Page<User>) executor.execute(connection -> {
			String fieldsStr = StringUtils.join(UserBuilder.FIELDS, ",");
		
			List<User> resultList = new ArrayList<>();
			int total = 0;
			String objSubQueryQuerySql = "";
			try  {
				JdbcQuery userQuery = new JdbcQuery(connection, ao, fieldsStr,false);
				
				//FROM User Table
				userQuery.from(UserEntity.class)
					.alias(UserEntity.class, "u");
				
				
				//WHERE
				List<Object> params = new ArrayList<Object>();
				StringBuilder whereClause = new StringBuilder();
				
				
				// With owners picked explicitly, users are returned by id alone. Objective
				// filters, permissions and any deleted check do not apply.
				if(CollectionUtils.isNotEmpty(filters.getOwners())) { //Owners filter is available picked from the given owners
					whereClause.append("u.").append("id".toUpperCase()).append(" IN ").append("( ");
					whereClause.append(String.join(", ", Iterables.transform(filters.getOwners(),Functions.constant("?"))));
					whereClause.append(") ");
					params.addAll(filters.getOwners());
				
				}else {//Filter by subquery
					
					final JdbcQuery objSubQuery = new JdbcQuery(connection, ao, "o." + "id".toUpperCase(),false);
					objSubQuery.from(ObjectiveEntity.class)
							.alias(ObjectiveEntity.class, "o");
			
					//Build Objective Subquery
					List<Object> objSubQueryParams = new ArrayList<Object>();
					StringBuilder objSubQueryWhere = new StringBuilder();
					
					//bind user with objective table
					objSubQueryWhere.append("o.").append("owner_id".toUpperCase()).append(" = ");
					// This refers to the outer query's "u" alias, which correlates the EXISTS
					// subquery per user.
					objSubQueryWhere.append("u.").append(objSubQuery.processId("id".toUpperCase()));
					objSubQueryWhere.append(" AND ").append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
					objSubQueryParams.add(Boolean.FALSE);
				
					
					//Build Filters
					buildProgressReportObjFilters (filters, objSubQueryWhere,objSubQueryParams);
					
					
					buildPermissionWhereClause(connection, loggedInUser, vpf, objSubQueryWhere, objSubQueryParams, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$","$TEAM_EXISTS_SUBQUERY$");
					objSubQuery.where(objSubQueryWhere.toString(), new Object[]{objSubQueryParams});
					objSubQueryQuerySql = objSubQuery.getSql(ObjectiveEntity.class);
					// There is no leading AND here because the where clause is still empty at this
					// point. This user query has no deleted condition before it.
					whereClause.append(" EXISTS (").append("$OBJECTIVE_SUBQUERY$").append(") ");
					// The subquery params are the only outer params in this branch, in the same
					// order as the spliced subquery's placeholders.
					params.addAll(objSubQueryParams);
					}
				
				
				//ORDER BY
				StringBuilder orderClause = new StringBuilder();
				orderClause.append("u.").append("display_name".toUpperCase()).append(" ").append(Sort.Direction.ASC);
				userQuery.where(whereClause.toString(), params.toArray());
				
				//Build Count SQL
				String countSql = userQuery.getSql(UserEntity.class,true);
			
				userQuery.order(orderClause.toString());
				
				//LIMITS
				userQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
			
				String sql = userQuery.getSql(UserEntity.class);
				 // The subquery marker exists only in the subquery branch. It is replaced in both
				 // the row SQL and the count SQL so the total and the page match.
				 if(sql.indexOf("$OBJECTIVE_SUBQUERY$")!=-1) {
						sql = sql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
						countSql = countSql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
					}
								//Build Query SQL
				sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),sql);
				countSql = replacePermissionSubQueries (vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),countSql);
				// The count uses the same parameters as the page query but without ORDER BY.
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)){
	
					userQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					if(total > 0) {
						try (PreparedStatement stmt = connection.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)){
							userQuery.setParameters(stmt);
							userQuery.setQueryStatementProperties(stmt);
							try (ResultSet rs = stmt.executeQuery()) {
								userQuery.setQueryResultSetProperties(rs);
								while (rs.next()) {
									User userVo = UserBuilder.build(rs);
									resultList.add(userVo);
								}
							}
						}
					}
				}
			}catch(Exception e) {
				logger.error("Exception in getOkrProgressReportOwners",e);
				}
			
			return new PageImpl<User>(resultList,pageable,total);
		});
	}
	
	/**
	 * returns the confidence score history for objectives.
	 */
	@Override
	public List<ObjectiveHistory> getOkrConfScoreHistory(Long companyId, Date startDate, Date dueDate, List<Long> objIds){
		// The true flag picks confidence score history over progress history. companyId is not
		// passed on.
		return getOkrProgressOrConfScoreHistory (startDate, dueDate, objIds, true);
	}
	
	/**
	 * returns the progress history for objectives.
	 */
	@Override
	public  List<ObjectiveHistory> getOkrProgressHistory(Long companyId, Date startDate, Date dueDate, List<Long> objIds) {
		// The false flag picks progress history. companyId is not passed on.
		return getOkrProgressOrConfScoreHistory (startDate, dueDate, objIds, false);
	}
	
}
