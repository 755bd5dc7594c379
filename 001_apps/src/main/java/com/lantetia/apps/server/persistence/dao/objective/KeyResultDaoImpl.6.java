package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.KeyResultProgConfigConverterConfig;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.server.converter.KeyResultConverter;
import com.lantetia.apps.server.converter.KeyResultProgConfigConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultProgConfigEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.objective.KeyResultProgConfigVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {
    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    /**
     * Appends visibility rules for the logged-in user to whereClause and pushes the bind values
     * into params. Every "?" written here must be matched by exactly one params entry, added in
     * the same order the text is appended, because params is bound positionally to the final SQL.
     * A null filter adds nothing, so the query stays unrestricted by visibility.
     */
    private void buildPermissionWhereClause(Connection connection, User loggedInUser, ViewPermFilter vpf,
		    StringBuilder whereClause, List<Object> params, boolean unitsEnabled) throws SQLException {
	    if(vpf == null) return ;
	    // Each rule below grants visibility on its own; they are joined with OR at the end, so a
	    // row shown by any one rule is kept.
	    List<String> restrictions = new ArrayList<>();
	    if(CollectionUtils.isNotEmpty(vpf.getAnyTypes())) {
		    // objectiveType any of visible objective types
		    StringBuilder conditions = new StringBuilder();
		    conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ").append("( ").append(String.join(", ", Iterables.transform(vpf.getAnyTypes(), Functions.constant("?")))).append(")"); // NOSONAR
		    params.addAll(vpf.getAnyTypes());
		    restrictions.add(conditions.toString());
	    }
	    if(CollectionUtils.isNotEmpty(vpf.getOwnerTypes())) {
		    // (ownerId = <current one> AND objectiveType any of owner types);
		    StringBuilder conditions = new StringBuilder();
		    conditions.append("(");
		    conditions.append("o.").append("owner_id".toUpperCase()).append(" = ? ");
		    params.add(loggedInUser.getId());
		    conditions.append(" AND ");
		    conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ").append("( ").append(String.join(", ", Iterables.transform(vpf.getOwnerTypes(), Functions.constant("?")))).append(")"); // NOSONAR
		    params.addAll(vpf.getOwnerTypes());
		    conditions.append(")");
		    restrictions.add(conditions.toString());
	    }
	    if(CollectionUtils.isNotEmpty(vpf.getCreatorTypes())) {
		    // (createdBy(fk=authAccountId) = <current one> AND objectiveType any of creator types);
		    StringBuilder conditions = new StringBuilder();
		    conditions.append("(");
		    conditions.append("o.").append("created_by".toUpperCase()).append(" = ? ");
		    params.add(loggedInUser.getAccountId());
		    conditions.append(" AND ");
		    conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ").append("( ").append(String.join(", ", Iterables.transform(vpf.getCreatorTypes(), Functions.constant("?")))).append(")"); // NOSONAR
		    params.addAll(vpf.getCreatorTypes());
		    conditions.append(")");
		    restrictions.add(conditions.toString());
	    }
	    if(CollectionUtils.isNotEmpty(vpf.getSharedTypes())) {
		    // objective with sharing type 1
		    // OR objective shared with the units of the logged-in user (when units are enabled)
		    // OR objective that has been shared with the current logged in user
		    // OR objective that is shared with the team of current user
		    // AND
		    // objectiveType is any of shared types
		    StringBuilder conditions = new StringBuilder();
		    // Opens two groups: the outer one ties the sharing alternatives to the shared types,
		    // and the inner one holds the OR of the sharing alternatives.
		    conditions.append("((");
		    conditions.append("o.").append("shared_with".toUpperCase()).append(" = ? ");
		    // Bound as a literal value of shared_with; the unit clause below binds another value
		    // for the same column.
		    params.add(1);

		    //Unit Sharing
		    buildUnitcaluse(loggedInUser, params, unitsEnabled, conditions);

		    // The subquery's SQL text is inlined into the outer query, so its placeholder is bound
		    // from the outer params list. That is why the user id is also added to params just
		    // before the where call.
		    JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "ous." + "objective_id".toUpperCase(), false);
		    // sub query
		    StringBuilder userWhere = new StringBuilder();
		    userWhere.append("ous.").append("objective_id".toUpperCase()).append(" = ");
		    userWhere.append("o.").append(userSubQuery.processId("id".toUpperCase()));
		    userWhere.append(" AND ");
		    userWhere.append("ous.").append("user_id".toUpperCase()).append(" = ").append("? ");
		    params.add(loggedInUser.getId());
		    userSubQuery.from(ObjectiveUserSharingEntity.class).alias(ObjectiveUserSharingEntity.class, "ous").where(userWhere.toString(), loggedInUser.getId());

			// Only adds to the inner OR group; the shared-type check after it still applies to
			// every alternative.
			conditions.append(" OR ");
			conditions.append("EXISTS (").append(userSubQuery.getSql(ObjectiveUserSharingEntity.class)).append(")");

		    // The team subquery is added only when the user has teams. This avoids writing an
		    // empty "IN ( )" list.
		    if(CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
			    List<Long> teamIds = loggedInUser.getTeams().stream().map(Team::getId).collect(Collectors.toList());
			    JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "ots." + "objective_id".toUpperCase(), false);
			    StringBuilder teamWhere = new StringBuilder();
			    teamWhere.append("ots.").append("objective_id".toUpperCase()).append(" = ");
			    teamWhere.append("o.").append(teamSubQuery.processId("id".toUpperCase()));
			    teamWhere.append(" AND ");
			    teamWhere.append("ots.").append("team_id".toUpperCase()).append(" IN ").append("( ");
			    teamWhere.append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
			    // Team ids go into params in the same order as their placeholders inside the
			    // inlined subquery.
			    params.addAll(teamIds);
			    teamSubQuery.from(ObjectiveTeamSharingEntity.class).alias(ObjectiveTeamSharingEntity.class, "ots").where(teamWhere.toString(), teamIds.toArray());
			    conditions.append(" OR ");
			    conditions.append("EXISTS (").append(teamSubQuery.getSql(ObjectiveTeamSharingEntity.class)).append(")");
		    }
		    // Closes the inner OR group before the AND, so the type filter binds to the whole
		    // sharing group and not just to its last alternative.
		    conditions.append(")").append(" AND ");
		    conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ").append("( ").append(String.join(", ", Iterables.transform(vpf.getSharedTypes(), Functions.constant("?")))).append(")"); // NOSONAR
		    params.addAll(vpf.getSharedTypes());
		    conditions.append(")");
		    restrictions.add(conditions.toString());
	    }
	    if (vpf.isHasTeamMember()) {
		    // objective type is visible for team member, and team_id is any of current user's teams
		    // query select team_id from UserTeamEntity where user_id = ? -- loggedInUser.id
		    JdbcQuery subQ = new JdbcQuery(connection, ao, "team_id".toUpperCase(), false);
		    subQ.from(UserTeamEntity.class);
		    subQ.where("user_id".toUpperCase() + " = ? ", loggedInUser.getId());
		    String subSql = subQ.getSql(UserTeamEntity.class);

		    StringBuilder conditions = new StringBuilder();
		    conditions.append("o.").append("team_id".toUpperCase()).append(" IN ").append("( ").append(subSql).append(")");// NOSONAR
		    // Matches the "?" inside the inlined subquery, not a placeholder in this
		    // StringBuilder.
		    params.add(loggedInUser.getId());
		    restrictions.add(conditions.toString());
	    }
	    if (vpf.isHasTeamLead()) {
		    // objective type is visible for team lead, and team_id is any of the teams led by the current user
		    // query select id from TeamEntity where lead_id = ? -- loggedInUser.id
		    JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
		    subQ.from(TeamEntity.class);
		    subQ.where("lead_id".toUpperCase() + " = ? ", loggedInUser.getId());
		    String subSql = subQ.getSql(TeamEntity.class);

		    StringBuilder conditions = new StringBuilder();
		    conditions.append("o.").append("team_id".toUpperCase()).append(" IN ").append("( ").append(subSql).append(")");// NOSONAR
		    // Matches the lead_id placeholder inside the inlined subquery.
		    params.add(loggedInUser.getId());
		    restrictions.add(conditions.toString());
	    }
	    if (CollectionUtils.isNotEmpty(vpf.getIndirectTeams())) {
		    StringBuilder conditions = new StringBuilder();
		    conditions.append("o.").append("team_id".toUpperCase()).append(" IN ").append("( ").append(String.join(", ", Iterables.transform(vpf.getIndirectTeams(), Functions.constant("?")))).append(")"); // NOSONAR
		    // any of indirect teams -- team_id
		    params.addAll(vpf.getIndirectTeams());
		    restrictions.add(conditions.toString());
	    }

	    if (vpf.isHasManager()) {
		    // owner_id is any of the userId that is managed by the loggedInUSer and objective type is objective user
		    // query select id from UserEntity where manager_id = ? -- loggedInUser.id
		    // (owner_id IN (<any of the managed user i.e select query>) AND objective_type = ? -- objective user);
		    JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
		    subQ.from(UserEntity.class);
		    subQ.where("manager_id".toUpperCase() + " = ? ", loggedInUser.getId());
		    String subSql = subQ.getSql(TeamEntity.class);

		    StringBuilder conditions = new StringBuilder();
		    conditions.append("(");
		    conditions.append("o.").append("owner_id".toUpperCase()).append(" IN ").append("( ").append(subSql).append(")"); // NOSONAR
		    // Matches the manager_id placeholder inside the inlined subquery; the type value that
		    // follows binds the next "?".
		    params.add(loggedInUser.getId());
		    conditions.append(" AND ").append("o.").
			    append("objective_type".toUpperCase()).append(" = ").append("? ");
		    params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());

		    conditions.append(")");
		    restrictions.add(conditions.toString());
	    }
	    if(CollectionUtils.isNotEmpty(vpf.getIndirectReporters())) {
		    // user shouild be able to see the objectives for the indirect reports
		    // (ownerId IN user id of all indirect reportees AND objectiveType = objective user)

		    StringBuilder conditions = new StringBuilder();
		    conditions.append("(");
		    conditions.append("o.").append("owner_id".toUpperCase()).append(" IN ").append("( ").append(String.join(", ", Iterables.transform(vpf.getIndirectReporters(), Functions.constant("?")))).append(")"); // NOSONAR
		    params.addAll(vpf.getIndirectReporters());
		    conditions.append(" AND ").append("o.").
			    append("objective_type".toUpperCase()).append(" = ").append("? ");
		    params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());

		    conditions.append(")");
		    restrictions.add(conditions.toString());
	    }


	    // With no granting rule the block is skipped, and only the NOT IN exclusion below, if any,
	    // narrows the result.
	    if(!restrictions.isEmpty()) {
		    whereClause.append(" AND ").append("(");
		    whereClause.append(String.join(" OR ",restrictions));
		    whereClause.append(")");
	    }
	    // should not be any of not visible objective types
	    if(CollectionUtils.isNotEmpty(vpf.getNotVisibleTypes())) {
		    whereClause.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" NOT IN ").append("(").append(String.join(", ", Iterables.transform(vpf.getNotVisibleTypes(), Functions.constant("?")))).append(")"); // NOSONAR
		    params.addAll(vpf.getNotVisibleTypes());
	    }
    }

    /**
     * When units are enabled, adds an alternative "shared_with = ? AND (unit condition)" to the
     * open sharing group and binds 4 for that column. Example: an active team with unit 7 plus an
     * inactive team gives "unit_id IN (?) OR unit_id IS NULL" with params 4, 7. A user whose teams
     * carry no unit on an active team gets only "unit_id IS NULL".
     */
    private void buildUnitcaluse(User loggedInUser, List<Object> params, boolean unitsEnabled, StringBuilder conditions) {
	    if(unitsEnabled) {
		    conditions.append(" OR (");
		    conditions.append("o.").append("shared_with".toUpperCase()).append(" = ").append("?");
		    params.add(4);
		    conditions.append(" AND ").append("(");
		    // Visible when unit_id is one of the units of the user's active teams,
		    // or unit_id is null when the user has no such unit or has an inactive team or a team without unit

		    List<Long> units = Optional.ofNullable(loggedInUser.getTeams()).orElse(Collections.emptySet())
				    .stream().filter(t -> t.getUnit() != null && t.getUnit().getId() != null)
				    .filter(t->Boolean.TRUE.equals(t.getIsActive())).map(Team::getUnit).map(Unit::getId)
				    .collect(Collectors.toList());

		    // No usable unit means only rows without a unit can match.
		    boolean untitledUnit = CollectionUtils.isEmpty(units);

		    if(!untitledUnit) {
			    if(!units.isEmpty()) {
				    conditions.append("o.").append("unit_id".toUpperCase()).append(" IN ").append("(");
				    conditions.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")"); // NOSONAR
				    params.addAll(units);
			    }
			    //Verify if user part of incomplete team data
			    //check if any unit is missing
			    untitledUnit = loggedInUser.getTeams().stream().anyMatch(t-> !Boolean.TRUE.equals(t.getIsActive()) || t.getUnit() == null);
			    if(untitledUnit) conditions.append(" OR ");
		    }
		    if (untitledUnit) conditions.append("o.").append("unit_id".toUpperCase()).append(" IS NULL");

		    // Closes the unit condition and the alternative opened by " OR (".
		    conditions.append("))");
	    }
    }

    /**
     * Writes the ORDER BY for the kr alias into the query and returns a separate Oracle title
     * ordering string, which is left for the caller to use. On Oracle, title is sorted on its
     * first 100 characters cast to varchar2(100) and is not put in the query order. Properties
     * with no column name on KeyResultEntity are skipped. Without a sort, results are ordered by
     * index_number ascending.
     */
    private String addSortOrder(JdbcQuery query, Sort sort, String databaseProductName) {
        StringBuilder orderClause = new StringBuilder();
        String oracleTitleOrder = StringUtils.EMPTY;
        if(sort.isSorted()) {
      	    for(Sort.Order o: sort){
                String prop = o.getProperty();
                Sort.Direction dir = o.getDirection();
      	        if(databaseProductName.equalsIgnoreCase("oracle") && "title".equals(prop)){
      	        	oracleTitleOrder = " order by cast(substr("+query.processId("KR_TITLE") + ",1,100) as varchar2(100)) " + dir.name();
      	    	continue;
      	    	}
      	    	String colName = AOUtils.getFieldName(prop, KeyResultEntity.class);
      		if(StringUtils.isNotBlank(colName)){
      			// Separates the columns when more than one sort property maps to a column.
      			if(orderClause.length() > 0) orderClause.append(", ");
      			orderClause.append("kr").append(".").append(colName).append(" ").append(dir.toString().toUpperCase());
      		}
      	}
        } else {
      	    orderClause.append("kr").append(".").append("index_number".toUpperCase()).append(" ASC");
        }
	    // Left unset when the only sort property was the Oracle title or no property mapped to a
	    // column.
	    if(orderClause.length() > 0)
		    query.order(orderClause.toString());
        return oracleTitleOrder;
    }


    /**
     * Loads key results by id. Deleted rows are excluded unless returnDeleted is set. The
     * is_deleted value is added to params before the ids because its placeholder comes first in
     * the text.
     */
    @Override
    public List<KeyResult> findByIds(final Long companyId, final Set<Long> krIds,
									 KeyResultConverterConfig krConverterConfig, boolean returnDeleted) {
	    List<Object> params = new ArrayList<>();
	    StringBuilder qStr = new StringBuilder();
	    if (!returnDeleted) {
		    qStr.append("is_deleted".toUpperCase()).append(" = ? ");
		    params.add(false);
		    qStr.append(" AND ");
	    }
	    qStr.append("id".toUpperCase()).append(" IN ( ");
	    qStr.append(String.join(", ", Iterables.transform(krIds, Functions.constant("?"))))
			    .append(")");
	    params.addAll(krIds);
	    KeyResultEntity[] result = ao.find(KeyResultEntity.class, Query.select().where(qStr.toString(), params.toArray()));
	    return KeyResultConverter.toKeyResultImplCollection(Lists.newArrayList(result), krConverterConfig);
    }



    @Override
    public Long getmaxSrNo(Long companyId, Long id) {

       return id;
        
    }

    @Override
    public Optional<KeyResult> findBySrNo(Long companyId, Long id) {
    	return findById(companyId, id);
           
    }

    @Override
    public KeyResult moveKeyResult(final Long companyId, KeyResultVo keyResultVo, KeyResultConverterConfig krConverterConfig) {
	// The previous state is captured before any setter runs, so the history compares old and new
	// values.
	KeyResultEntity krEntity =  ao.get(KeyResultEntity.class, keyResultVo.getId());
	KeyResult oldState = null;
	if (krEntity != null) {
	oldState = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);

		// The objective is replaced only when an id greater than zero is given.
		if (keyResultVo.getObjective() != null && keyResultVo.getObjective().getId() > 0) {
		ObjectiveEntity objective = ao.get(ObjectiveEntity.class, keyResultVo.getObjective().getId());
		krEntity.setObjective(objective);
	    }
	// Each of these fields is overwritten only when the incoming value is non-null; otherwise the
	// stored value is kept.
	krEntity.setIndexNumber(Optional.ofNullable(keyResultVo.getIndexNumber())
					    .map(val -> val).orElse(krEntity.getIndexNumber())
				    );
	krEntity.setStartDate(Optional.ofNullable(keyResultVo.getStartDate())
					.map(val -> val).orElse(krEntity.getStartDate())
				    );

	krEntity.setDueDate(Optional.ofNullable(keyResultVo.getDueDate())
					.map(val -> val).orElse(krEntity.getDueDate())
				    );
	krEntity.setReminderDate(Optional.ofNullable(keyResultVo.getReminderDate())
					    .map(val -> val).orElse(krEntity.getReminderDate())
				    );
	krEntity.setReminderFrequency(Optional.ofNullable(keyResultVo.getReminderFrequency())
					    .map(val -> val).orElse(krEntity.getReminderFrequency())
				    );
	// Audit info is set before save so it is persisted in the same write.
	AOUtils.setAuditInfoOnModify(krEntity, authContext);
	krEntity.save();
	}
	KeyResult keyResult = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);
	keyResult.setOldState(oldState);
	// History is recorded as UPDATED, with oldState attached for the diff.
	createKeyResultHistory(keyResult, HistoryAction.UPDATED);
    return keyResult;
    }

    @Override
    public KeyResultProgConfig saveKrProgessConfig(final Long companyId, KeyResultProgConfigVo
			krProgConfigVo) {
	// Creates the row with upper-cased column names as the DBParam keys.
	KeyResultProgConfigEntity krProgConfigEntity = ao.create(KeyResultProgConfigEntity.class,
		new DBParam("aggr_function".toUpperCase(), krProgConfigVo.getAggrFunction()),
		new DBParam("field".toUpperCase(), krProgConfigVo.getField()),
		new DBParam("jql".toUpperCase(), krProgConfigVo.getJql()),
		new DBParam("key_result_id".toUpperCase(), krProgConfigVo.getKeyResult().getId())
	);
	AOUtils.setAuditInfoOnCreate(krProgConfigEntity, authContext);
	KeyResultProgConfigConverterConfig krProgConfigConverterConfig = new KeyResultProgConfigConverterConfig();
	KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
	krProgConfigConverterConfig.setKeyResultConverterConfig(krConverterConfig);
	KeyResultProgConfig krProgConfig  = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krProgConfigEntity, krProgConfigConverterConfig);
	// Metric KRs are taken from the VO and set only on the returned object; they are not written
	// by the create above.
	krProgConfig.setMetricKrs(krProgConfigVo.getMetricKrs());
	createKrProgessConfigHistory(krProgConfig, HistoryAction.INSERTED);
    return krProgConfig;
    }

    @Override
    public KeyResultProgConfig updateKrProgessConfig(final Long companyId, KeyResultProgConfigVo krProgConfigVo) {
	KeyResultProgConfigEntity krProgConfigEntity =  ao.get(KeyResultProgConfigEntity.class, krProgConfigVo.getId());
	KeyResultProgConfig oldState = null;
	KeyResultProgConfigConverterConfig krProgConfigConverterConfig = new KeyResultProgConfigConverterConfig();
	KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
	krProgConfigConverterConfig.setKeyResultConverterConfig(krConverterConfig);
	if (krProgConfigEntity != null) {
	    oldState = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krProgConfigEntity, krProgConfigConverterConfig);
	    // A null aggregate function keeps the stored one. Field and jql below are always
	    // overwritten, including with null.
	    krProgConfigEntity.setAggrFunction(Optional.ofNullable(krProgConfigVo.getAggrFunction())
			    .map(val -> val).orElse(krProgConfigEntity.getAggrFunction())
			    );
	    krProgConfigEntity.setField(krProgConfigVo.getField());
		krProgConfigEntity.setJql(krProgConfigVo.getJql());
	    // The previous metric KRs come from the VO's old list, because they are not read back from
	    // the entity.
	    oldState.setMetricKrs(krProgConfigVo.getOldMetricKrs());
	    AOUtils.setAuditInfoOnModify(krProgConfigEntity, authContext);
	    krProgConfigEntity.save();
	}
	// Converted after save, so the result reflects the updated columns.
	KeyResultProgConfig krProgConfig = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krProgConfigEntity, krProgConfigConverterConfig);
	krProgConfig.setOldState(oldState);
	krProgConfig.setMetricKrs(krProgConfigVo.getMetricKrs());
	createKrProgessConfigHistory(krProgConfig,  HistoryAction.UPDATED);
    return krProgConfig;
    }

    /**
     * Writes one history row per call. Nothing is written when the JSON is blank or when no
     * history revision is available in the current context.
     */
    private void createKrProgessConfigHistory(KeyResultProgConfig config, final HistoryAction action){
        String jsonHistVal = config.getHistoryJson(action);
        if(StringUtils.isNotBlank(jsonHistVal)) {
            HistoryRevision hr =  HistoryRevisionContext.getInstance().getHistoryRevision(null);
    	    if(hr!= null) {
    		ao.create(ObjectiveHistoryEntity.class,
    			    new DBParam("rev_id".toUpperCase(), hr.getId()),
    			    new DBParam("type".toUpperCase(), HistoryTypeEnum.KR_PROG_CONFIG.getType()),
    			    new DBParam("kr_id".toUpperCase(), config.getKeyResult().getId()),
    			    new DBParam("action".toUpperCase(), action.value()),
    			    new DBParam("value".toUpperCase(), jsonHistVal)
    	        );
    	   }
       }
    }


}
