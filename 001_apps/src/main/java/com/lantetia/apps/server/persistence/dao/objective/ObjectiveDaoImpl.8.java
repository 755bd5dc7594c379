package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCycleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.converter.LabelConverter;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.DesignationVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
	private final TransactionalExecutorFactory executorFactory;
	private final UserDao<User> userDao;

	/**
	 * Loads the teams each objective is shared with and adds them to the matching objective in
	 * objMap, keyed by objective id. Any failure is logged and swallowed, so objectives may be
	 * left with no shared teams.
	 */
	private void setSharedTeams(Connection connection, Map<Long, Objective> objMap) {
		// An empty map would produce "IN (  )", which is invalid SQL, so return before building
		// the query.
		if (objMap.isEmpty()) {
			return;
		}
		List<Long> objIds = objMap.entrySet().stream().map(Map.Entry::getKey)
				.collect(Collectors.toList());

		List<String> tFields = new ArrayList<>();
		tFields.add("t." + "id".toUpperCase());
		tFields.add("t." + "name".toUpperCase());
		tFields.add("t." + "is_active".toUpperCase());

		tFields.add("ot." + "objective_id".toUpperCase());

		tFields.add("l." + "id".toUpperCase());
		tFields.add("l." + "name".toUpperCase());

		String tFieldsStr = StringUtils.join(tFields, ",");
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();

		try {
			JdbcQuery sharedTeamsQuery = new JdbcQuery(connection, ao, tFieldsStr, false);
			sharedTeamsQuery
			.from(TeamEntity.class).alias(TeamEntity.class, "t")
			.alias(ObjectiveTeamSharingEntity.class, "ot")
			.alias(LabelEntity.class, "l");
			// LEFT join to the sharing table, but the WHERE filter on ot.OBJECTIVE_ID drops teams
			// with no sharing row, so only shared teams come back.
			sharedTeamsQuery
			.join(ObjectiveTeamSharingEntity.class,
					"ot." + "team_id".toUpperCase() + " = t."
							+ "id".toUpperCase(),
							"LEFT");
			// LEFT join so a team without a label still yields a row; getLong then reads its
			// missing label id as 0 and its name as null.
			sharedTeamsQuery
			.join(LabelEntity.class,
					"l." + "id".toUpperCase() + " = t."
							+ "label_id".toUpperCase(),
							"LEFT");
			// One "?" placeholder per objective id, e.g. ids [7, 9] give "?, ?"; the ids are bound
			// through params, never concatenated into the SQL.
			String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
			whereClause.append("ot." + "objective_id".toUpperCase()
					+ " IN ( " + idCommaList + " ) ");
			params.addAll(objIds);

			sharedTeamsQuery.where(whereClause.toString(), params.toArray());

			String querySql = sharedTeamsQuery.getSql(TeamEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedTeams sql query: " + querySql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedTeams sql query params: "
					+ Arrays.toString(params.toArray()));
			try (PreparedStatement stmtTeams = connection.prepareStatement(querySql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				sharedTeamsQuery.setParameters(stmtTeams);
				try (ResultSet rsTeams = stmtTeams.executeQuery()) {
					// Column indexes follow the order of tFields above; reordering the field list
					// requires changing these reads.
					while (rsTeams.next()) {
						long teamId = rsTeams.getLong(1);
						String teamName = rsTeams.getString(2);
						Boolean isActive = rsTeams.getBoolean(3);
						long objId = rsTeams.getLong(4);
						long labelId = rsTeams.getLong(5);
						String labelName = rsTeams.getString(6);
						// Rows whose objective id is not in objMap are ignored.
						ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);
						if (obj != null) {
							TeamVo teamVo = new TeamVo(Long.valueOf(teamId), teamName);
							teamVo.setIsActive(isActive);
							LabelVo labelVo = new LabelVo(labelId, labelName);
							teamVo.setLabel(labelVo);
							obj.addSharedTeam(teamVo);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setSharedTeams", e);
		}
	}

	/**
	 * Collects the teams of every objective owner and sets them on the owner object. Failures are
	 * logged and swallowed, leaving owners' teams unchanged.
	 */
	private void setOwnerTeams(Connection connection, Map<Long, Objective> objMap) {
		// Return early because an empty map would otherwise build an empty IN list.
		if (objMap.isEmpty()) {
			return;
		}

		Map<Long, List<TeamVo>> userTeamsMap = new HashMap<>();
		// Objectives without an owner are skipped. The list may hold the same user id more than
		// once, which only repeats a placeholder.
		List<Long> userIds = objMap.entrySet().stream()
				.filter(o -> o.getValue().getOwner() != null)
				.map(o -> o.getValue().getOwner().getId())
				.collect(Collectors.toList());

		List<String> tFields = new ArrayList<>();
		tFields.add("t." + "id".toUpperCase());
		tFields.add("t." + "name".toUpperCase());
		tFields.add("t." + "is_active".toUpperCase());

		tFields.add("ut." + "user_id".toUpperCase());

		tFields.add("l." + "id".toUpperCase());
		tFields.add("l." + "name".toUpperCase());

		String tFieldsStr = StringUtils.join(tFields, ",");
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();

		try {
			JdbcQuery ownerTeamsQuery = new JdbcQuery(connection, ao, tFieldsStr, false);
			ownerTeamsQuery
			.from(TeamEntity.class).alias(TeamEntity.class, "t")
			.alias(UserTeamEntity.class, "ut").alias(LabelEntity.class, "l");
			ownerTeamsQuery
			.join(UserTeamEntity.class,
					"ut." + "team_id".toUpperCase() + " = t."
							+ "id".toUpperCase(),
							"LEFT");
			ownerTeamsQuery
			.join(LabelEntity.class,
					"l." + "id".toUpperCase() + " = t."
							+ "label_id".toUpperCase(),
							"LEFT");
			// If every objective lacks an owner, userIds is empty and the "IN ( )" clause is
			// invalid; the resulting exception is caught below.
			String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
			whereClause.append("ut." + "user_id".toUpperCase()
					+ " IN ( " + idCommaList + " ) ");
			params.addAll(userIds);

			ownerTeamsQuery.where(whereClause.toString(), params.toArray());

			String querySql = ownerTeamsQuery.getSql(TeamEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerTeams sql query: " + querySql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerTeams sql query params: "
					+ Arrays.toString(params.toArray()));
			try (PreparedStatement stmtTeams = connection.prepareStatement(querySql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				ownerTeamsQuery.setParameters(stmtTeams);
				try (ResultSet rsTeams = stmtTeams.executeQuery()) {
					while (rsTeams.next()) {
						long teamId = rsTeams.getLong(1);
						String teamName = rsTeams.getString(2);
						Boolean isActive = rsTeams.getBoolean(3);
						long userId = rsTeams.getLong(4);
						long labelId = rsTeams.getLong(5);
						String labelName = rsTeams.getString(6);
						// Groups rows by user id, creating the list on the first row seen for a
						// user.
						List<TeamVo> teams = userTeamsMap.get(userId);
						if (teams == null) {
							userTeamsMap.put(userId, new ArrayList<TeamVo>());
						}
						TeamVo teamVo = new TeamVo(Long.valueOf(teamId), teamName);
						teamVo.setIsActive(isActive);
						LabelVo labelVo = new LabelVo(labelId, labelName);
						teamVo.setLabel(labelVo);
						userTeamsMap.get(userId).add(teamVo);
					}
				}
			}
			for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {
				if (objKeyVal.getValue().getOwner() != null) {
					Long userId = objKeyVal.getValue().getOwner().getId();
					// Owners with no team rows keep their existing teams rather than getting an
					// empty set.
					if (userTeamsMap.get(userId) != null) {
						// A HashSet collapses duplicate TeamVo entries only as far as TeamVo
						// equality allows.
						objKeyVal.getValue().getOwner().setTeams(new HashSet<>(userTeamsMap.get(userId)));
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setOwnerTeams", e);
		}
	}
	
	/**
	 * Sets each owner's designation from an inner join of designation and user, so users without a
	 * designation produce no row and keep their current one. Errors are logged and swallowed.
	 */
	private void setOwnerDesignation(Connection connection, Map<Long, Objective> objMap) {
		if (objMap.isEmpty()) {
			return;
		}

		Map<Long, DesignationVo> userTeamsMap = new HashMap<>();
		List<Long> userIds = objMap.entrySet().stream()
				.filter(o -> o.getValue().getOwner() != null)
				.map(o -> o.getValue().getOwner().getId())
				.collect(Collectors.toList());

		List<String> tFields = new ArrayList<>();

		tFields.add("d." + "id".toUpperCase());
		tFields.add("d." + "name".toUpperCase());

		tFields.add("u." + "id".toUpperCase());

		String tFieldsStr = StringUtils.join(tFields, ",");
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();

		try {
			JdbcQuery query = new JdbcQuery(connection, ao, tFieldsStr, false);
			query.alias(DesignationEntity.class, "d").alias(UserEntity.class, "u")
			.join(UserEntity.class, "u." + "designation_id".toUpperCase() + " = d."
					+ "id".toUpperCase());
			String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
			whereClause.append("u." + "id".toUpperCase()
					+ " IN ( " + idCommaList + " ) ");
			params.addAll(userIds);

			query.where(whereClause.toString(), params.toArray());

			String querySql = query.getSql(DesignationEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerDesignation sql query: " + querySql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerDesignation sql query params: "
					+ Arrays.toString(params.toArray()));
			try (PreparedStatement stmtDesignations = connection.prepareStatement(querySql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmtDesignations);
				try (ResultSet rsDesg = stmtDesignations.executeQuery()) {
					while (rsDesg.next()) {
						long desigId = rsDesg.getLong(1);
						String desigName = rsDesg.getString(2);
						long userId = rsDesg.getLong(3);
						DesignationVo designationVo = new DesignationVo();
						designationVo.setId(desigId);
						designationVo.setName(desigName);
						// A user id maps to at most one designation; a later row for the same user
						// replaces the earlier one.
						userTeamsMap.put(userId, designationVo);
					}
				}
			}
			for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {
				if (objKeyVal.getValue().getOwner() != null) {
					Long userId = objKeyVal.getValue().getOwner().getId();
					if (userTeamsMap.get(userId) != null) {
						// The cast relies on DesignationVo being a Designation.
						objKeyVal.getValue().getOwner().setDesignation((Designation) userTeamsMap.get(userId));
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setOwnerDesignation", e);
		}
	}


	/**
	 * Resolves the createdBy and modifiedBy user keys to UserVo objects with one lookup for all
	 * keys. Blank keys are skipped, and a key with no matching user sets null.
	 */
	private void setCreatedAndModifiedBy(Long companyId, Map<Long, Objective> objMap) {
		// A set, so a user who both created and modified objectives is looked up only once.
		Set<String> userKeys = new HashSet<>();
		Map<String, UserVo> userMap = new HashMap<>();
		for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {
			if (!StringUtils.isBlank(objKeyVal.getValue().getCreatedBy())) {
				userKeys.add(objKeyVal.getValue().getCreatedBy());
			}
			if (!StringUtils.isBlank(objKeyVal.getValue().getModifiedBy())) {
				userKeys.add(objKeyVal.getValue().getModifiedBy());
			}
		}

		List<User> users = userDao.findByKeys(companyId, userKeys);
		if (CollectionUtils.isNotEmpty(users)) {
			for (User user : users) {
				userMap.put(user.getKey(), UserVo.populate(user));
			}
		}

		for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {
			if (!StringUtils.isBlank(objKeyVal.getValue().getCreatedBy())) {
				String userKey = objKeyVal.getValue().getCreatedBy();
				objKeyVal.getValue().setCreatedByUser(userMap.get(userKey));
			}
			if (!StringUtils.isBlank(objKeyVal.getValue().getModifiedBy())) {
				String userKey = objKeyVal.getValue().getModifiedBy();
				objKeyVal.getValue().setModifiedByUser(userMap.get(userKey));
			}
		}
	}

	private void setObjectiveRelatedEntity(Objective objective) {
		setObjectiveLabels(objective);
		setObjectiveSharings(objective);
	}

	private void setObjectiveLabels(Objective objective) {
		Set<Label> labels = new HashSet<>();
		Query query = Query.select().where(
				"objective_id".toUpperCase() + " = ? ",
				objective.getId());
		ObjectiveLabelEntity[] labelEntities = ao.find(ObjectiveLabelEntity.class, query);
		for (final ObjectiveLabelEntity entity : labelEntities) {
			LabelEntity label = ao.get(LabelEntity.class, entity.getLabel().getID());
			labels.add(LabelConverter.labelEntityToVo(label, new LabelConverterConfig()));
		}
		objective.setLabels(labels);
	}

	/**
	 * Loads shared users and teams inside a read-only transaction, reusing the batch loaders with
	 * a single-entry map.
	 */
	private void setObjectiveSharings(Objective objective) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		executor.execute((Connection connection) -> {
			Map<Long, Objective> objMap = new HashMap<>();
			objMap.put(objective.getId(), objective);

			setSharedUsers(connection, objMap);
			setSharedTeams(connection, objMap);

			return objective;
		});
	}

	@Override
	public Objective update(Long companyId, ObjectiveVo objectiveVo) {
		ObjectiveEntity entity = ao.get(ObjectiveEntity.class,
				objectiveVo.getId());
		Objective oldState = null;
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		objConverterConfig
		.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		teamConverterConfig
		.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConverterConfig);
		if (entity != null) {
			oldState = ObjectiveConverter.toObjectiveImpl(entity,
					objConverterConfig);
			// Labels and sharings are loaded into oldState before any write so the history keeps
			// the previous links.
			setObjectiveRelatedEntity(oldState);
			setObjectiveBasicFields(objectiveVo, entity);
			if (objectiveVo.getType() != null) {
				entity.setType(objectiveVo.getType());
				// Only a team objective keeps a team; any other type clears it. A team objective
				// needs objectiveVo.getTeam() to be non-null.
				if (objectiveVo.getType().equals(
						ObjectiveTypeEnum.OBJECTIVE_TEAM.getType())) {
					TeamEntity team = ao.get(TeamEntity.class,
							objectiveVo.getTeam().getId());
					entity.setTeam(team);
				} else {
					entity.setTeam(null);
				}
			}
			if (objectiveVo.getConfStatus() != null) {
				entity.setConfStatus(objectiveVo.getConfStatus());
			}
			StringBuilder okrConcat = new StringBuilder();
			// okrConcat is "OBJ-<id> <title>", e.g. id 42 with title "Grow sales" gives "OBJ-42
			// Grow sales". A null title falls back to the stored title, but an empty title stays
			// empty.
			okrConcat.append("OBJ-").append(objectiveVo.getId()).append(" ")
			.append(Optional.ofNullable(objectiveVo.getTitle()).
		            map(val -> val.length() > 0 ? val : "").
		            orElse(oldState.getTitle()));
			entity.setOkrConcat(okrConcat.toString());
			// Unlike most fields, confScore and unit are always written, so a null in the value
			// object clears them.
			entity.setConfScore(objectiveVo.getConfScore());
			if (objectiveVo.getUnit() != null) {
				UnitEntity unit = ao.get(UnitEntity.class,
						objectiveVo.getUnit().getId());
				entity.setUnit(unit);
			}else{
				entity.setUnit(null);
			}
			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
		}
		// Converts again after the save so the returned object reflects the new values.
		Objective objective = ObjectiveConverter.toObjectiveImpl(entity,
				objConverterConfig);
		setObjectiveRelatedEntity(objective);

		// Deletions run before createObjectiveRelatedEntries so that the links are replaced rather
		// than added to.
		deleteObjectiveLabel(objective.getId(), objectiveVo);
		deleteObjectiveUsers(objective.getId(), objectiveVo);
		deleteObjectiveTeams(objective.getId(), objectiveVo);
		createObjectiveRelatedEntries(objectiveVo, objective);
		objective.setOldState(oldState);
		createObjectiveHistory(objective, HistoryAction.UPDATED);
		return objective;
	}

	/**
	 * Copies the non-null basic fields of the value object onto the entity.
	 */
	private void setObjectiveBasicFields(ObjectiveVo objectiveVo,
			ObjectiveEntity entity) {
		if (objectiveVo.getDueDate() != null) {
			entity.setDueDate(objectiveVo.getDueDate());
		}
		if (objectiveVo.getIsDeleted() != null) {
			entity.setIsDeleted(objectiveVo.getIsDeleted());
		}
		if (objectiveVo.getDescription() != null) {
			entity.setDescription(objectiveVo.getDescription());
		}
		if (objectiveVo.getProgress() != null) {
			entity.setProgress(objectiveVo.getProgress());
		}
		if (objectiveVo.getPunchInTime() != null) {
			entity.setPunchInTime(objectiveVo.getPunchInTime());
		}
		if (objectiveVo.getVisibility() != null) {
			entity.setVisibility(objectiveVo.getVisibility());
		}
		if (objectiveVo.getStartDate() != null) {
			entity.setStartDate(objectiveVo.getStartDate());
		}
		if (objectiveVo.getStatus() != null) {
			entity.setStatus(objectiveVo.getStatus());
		}
		if (objectiveVo.getTitle() != null) {
			entity.setTitle(objectiveVo.getTitle());
		}
		if (objectiveVo.getObjectiveCycle() != null) {
			ObjectiveCycleEntity cycle = ao.get(ObjectiveCycleEntity.class,
					objectiveVo.getObjectiveCycle().getId());
			entity.setObjectiveCycle(cycle);
		}
		if (objectiveVo.getOwner() != null) {
			UserEntity owner = ao.get(UserEntity.class, objectiveVo
					.getOwner().getId());
			entity.setOwner(owner);
		}
		if (objectiveVo.getIsArchived() != null) {
			entity.setIsArchived(objectiveVo.getIsArchived());
		}
	}

	@Override
	public Objective updateFromDailyJob(Long companyId, ObjectiveVo objectiveVo) {
		ObjectiveEntity entity = ao.get(ObjectiveEntity.class,
				objectiveVo.getId());
		Objective oldState = null;
		if (entity != null) {
			oldState = ObjectiveConverter.toObjectiveImpl(entity,
					new ObjectiveConverterConfig());
			if (objectiveVo.getStatus() != null) {
				entity.setStatus(objectiveVo.getStatus());
			}
			if (objectiveVo.getConfStatus() != null) {
				entity.setConfStatus(objectiveVo.getConfStatus());
			}
			entity.setConfScore(objectiveVo.getConfScore());
			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
		}
		Objective objective = ObjectiveConverter.toObjectiveImpl(entity,
				new ObjectiveConverterConfig());
		objective.setOldState(oldState);
		createObjectiveHistory(objective, HistoryAction.UPDATED);
		return objective;
	}

}
