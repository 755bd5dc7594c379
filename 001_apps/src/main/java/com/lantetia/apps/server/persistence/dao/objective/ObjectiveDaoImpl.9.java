package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveGradeConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveLinkConverterConfig;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.converter.ObjectiveGradeConverter;
import com.lantetia.apps.server.converter.ObjectiveLinkConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.GradeBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.objective.ObjectiveGradeVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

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
	private final SettingDao<com.lantetia.apps.persistence.entity.settings.Setting> settingDao;

	// Removes the objective's label links that are no longer present in the given objective
	private void deleteObjectiveLabel(Long objectiveId, ObjectiveVo objectiveVo) {
		List<Long> excludeList = new ArrayList<>();
		if (objectiveVo.getLabels() != null) {
			for (Label label : objectiveVo.getLabels()) {
				excludeList.add(label.getId());
			}
		}
		Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", new Object[] { objectiveId });
		ObjectiveLabelEntity[] entities = ao.find(ObjectiveLabelEntity.class, query);
		for (ObjectiveLabelEntity entity : entities) {
			// A null label list counts as empty, so every label link of the objective is removed.
			if (!excludeList.contains(entity.getLabel().getID())) {
				ao.delete(new RawEntity[] { entity });
			}
		}
	}

	// Removes user sharings that are no longer present, or all of them when shared with all users
	private void deleteObjectiveUsers(Long objectiveId, ObjectiveVo objectiveVo) {
		List<Long> excludeList = new ArrayList<>();
		if (objectiveVo.getSharedUsers() != null) {
			for (User user : objectiveVo.getSharedUsers()) {
				excludeList.add(user.getId());
			}
		}
		Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", new Object[] { objectiveId });
		ObjectiveUserSharingEntity[] entities = ao.find(ObjectiveUserSharingEntity.class, query);
		for (ObjectiveUserSharingEntity entity : entities) {
			// Deletes a sharing row if its user is no longer listed. When visibility is all users,
			// every row is deleted regardless of the list.
			if (!excludeList.contains(entity.getUser().getId())
					|| SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveVo.getVisibility())) {
				ao.delete(new RawEntity[] { entity });
			}
		}
	}

	// Removes team sharings that are no longer present, or all of them when shared with all users
	private void deleteObjectiveTeams(Long objectiveId, ObjectiveVo objectiveVo) {
		List<Long> excludeList = new ArrayList<>();
		if (objectiveVo.getSharedTeams() != null) {
			for (Team team : objectiveVo.getSharedTeams()) {
				excludeList.add(team.getId());
			}
		}
		Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", new Object[] { objectiveId });
		ObjectiveTeamSharingEntity[] entities = ao.find(ObjectiveTeamSharingEntity.class, query);
		for (ObjectiveTeamSharingEntity entity : entities) {
			if (!excludeList.contains(entity.getTeam().getId())
					|| SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveVo.getVisibility())) {
				ao.delete(new RawEntity[] { entity });
			}
		}
	}

	@Override
	public Optional<Objective> findByObjectiveId(Long companyId, Long objectiveId, ObjectiveConverterConfig objectiveConverterConfig) {
		Objective objective = null;
		if (objectiveId != null && objectiveId > 0) {
			ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveId);
			if (entity != null) {
				objective = ObjectiveConverter.toObjectiveImpl(entity, objectiveConverterConfig);
			}
		}
		return Optional.ofNullable(objective);
	}

	@Override
	public Optional<Objective> findById(Long companyId, Long objectiveId, ObjectiveConverterConfig objConverterConfig) {
		Objective objective = null;
		if (objectiveId != null && objectiveId > 0) {
			Map<Long, Objective> result = findByIds(Arrays.asList(objectiveId), objConverterConfig);
			objective = result.get(objectiveId);
			if (objective != null && Boolean.FALSE.equals(objective.getIsDeleted())) {
				if(objConverterConfig.getLabelConverterConfig() != null) {
					setObjectiveLabels(objective);
				}
				if(objective.getUnit() != null && objective.getUnit().getId() != null) {
					// The unit is reloaded from its entity so the returned objective carries a
					// fully converted unit rather than the partial one from the converter.
					UnitEntity unit = ao.get(UnitEntity.class, objective.getUnit().getId());
					objective.setUnit(TransformUtils.toUnitImpl(unit));
				}
			} else {
				objective = null;
			}
		}
		return Optional.ofNullable(objective);
	}

	@Override
	public void delete(Long companyId, Objective objective) {
		// Soft delete: the row is kept with isDeleted set to TRUE. The pre-change snapshot is
		// taken before the flag is set so the history entry has both states. An unknown id does
		// nothing and records no history.
		ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objective.getId());
		Objective oldState = null;
		if (entity != null) {
			oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
			entity.setIsDeleted(Boolean.TRUE);
			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
			Objective obj = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
			obj.setOldState(oldState);
			createObjectiveHistory(obj, HistoryAction.DELETED);
		}
	}

	@Override
	public ObjectiveGrade addGrade(Long companyId, ObjectiveGradeVo objectiveGradeVo) {

		ObjectiveGradeConverterConfig objGradeConverterConfig = new ObjectiveGradeConverterConfig();
		objGradeConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		objGradeConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());

		// A null nested objective, key result or creator, or one with a null id, stores a null
		// foreign key.
		ObjectiveGradeEntity entity = ao.create(ObjectiveGradeEntity.class,
				new DBParam("okr_type".toUpperCase(), objectiveGradeVo.getOkrType()),
				new DBParam("grade".toUpperCase(), objectiveGradeVo.getGrade()), new DBParam("message".toUpperCase(), objectiveGradeVo.getMessage()),
				new DBParam("objective_id".toUpperCase(), objectiveGradeVo.getObjective() != null
						&& objectiveGradeVo.getObjective().getId() != null ? objectiveGradeVo.getObjective().getId() : null),
				new DBParam("okr_id".toUpperCase(), objectiveGradeVo.getKeyResult() != null
						&& objectiveGradeVo.getKeyResult().getId() != null ? objectiveGradeVo.getKeyResult().getId() : null),
				new DBParam("creator_id".toUpperCase(), objectiveGradeVo.getCreator() != null
						&& objectiveGradeVo.getCreator().getId() != null ? objectiveGradeVo.getCreator().getId() : null));
		// Audit fields are set after ao.create, which has already inserted the row, so the setter
		// is relied on to persist them.
		AOUtils.setAuditInfoOnCreate(entity, authContext);
		ObjectiveGrade objectiveGrade = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);

		createObjectiveGradeHistory(objectiveGrade, HistoryAction.INSERTED);
		return objectiveGrade;
	}

	@Override
	public ObjectiveGrade updateGrade(Long companyId, ObjectiveGradeVo objectiveGradeVo) {

		// If the grade id does not exist, nothing is saved. The conversion below still receives a
		// null entity, and history is still written.
		ObjectiveGradeEntity entity = ao.get(ObjectiveGradeEntity.class, objectiveGradeVo.getId());
		ObjectiveGrade oldState = null;

		ObjectiveGradeConverterConfig objGradeConverterConfig = new ObjectiveGradeConverterConfig();
		objGradeConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		objGradeConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());

		if (entity != null) {
			oldState = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);
			entity.setOkrType(objectiveGradeVo.getOkrType());
			entity.setGrade(objectiveGradeVo.getGrade());
			entity.setMessage(objectiveGradeVo.getMessage());

			if (objectiveGradeVo.getObjective() != null && objectiveGradeVo.getObjective().getId() != null) {
				ObjectiveEntity objective = ao.get(ObjectiveEntity.class,
						objectiveGradeVo.getObjective().getId());
				entity.setObjective(objective);
			} else {
				// A missing objective or key result reference clears the link instead of keeping
				// the old one. Callers must always send the full state. The creator is never
				// changed on update.
				entity.setObjective(null);
			}

			if (objectiveGradeVo.getKeyResult() != null && objectiveGradeVo.getKeyResult().getId() != null) {
				KeyResultEntity keyResult = ao.get(KeyResultEntity.class,
						objectiveGradeVo.getKeyResult().getId());
				entity.setKeyResult(keyResult);
			} else {
				entity.setKeyResult(null);
			}

			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
		}
		ObjectiveGrade objectiveGrade = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);
		objectiveGrade.setOldState(oldState);
		createObjectiveGradeHistory(objectiveGrade, HistoryAction.UPDATED);
		return objectiveGrade;
	}

	@Override
	public void deleteGrade(Long companyId, Long objectiveId) {
		// This is a hard delete of every grade of the objective, with no history recorded, unlike
		// the other grade operations.
		Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", new Object[] { objectiveId });
		ObjectiveGradeEntity[] entities = ao.find(ObjectiveGradeEntity.class, query);
		for (ObjectiveGradeEntity e : entities) {
			ao.delete(e);
		}
	}

	@Override
	public Map<Long, List<ObjectiveGrade>> getGrades(Long companyId, List<Long> objectiveIds, User loggedInUser, ViewPermFilter vpf) {
		// An empty or null id list returns an empty map without querying, which also avoids
		// building "IN ( )".
		if (CollectionUtils.isNotEmpty(objectiveIds)) {
			Optional<com.lantetia.apps.persistence.entity.settings.Setting> visibilityOpt = settingDao
					.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());

			// The multiple-units setting is stored as text. A missing setting, or any value other
			// than "true", counts as disabled.
			boolean unitsEnabled = visibilityOpt.map(com.lantetia.apps.persistence.entity.settings.Setting::getValue)
					.map(Boolean::parseBoolean).orElse(false);

			// A read-only executor. SQLExceptions are logged and an empty or partial map is
			// returned rather than thrown, so callers can't tell a failure from no grades.
			TransactionalExecutor executor = executorFactory.createExecutor(true, false);
			return executor.execute((Connection connection) -> {
				Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
				try {
					List<Object> params = new ArrayList<Object>();
					StringBuilder whereClause = new StringBuilder();
					buildGradeWhereClause(whereClause, params, objectiveIds, loggedInUser.getId());
					// The permission clause adds the literal placeholders the inner getGrades
					// replaces with the subqueries from vpf. This overload dereferences
					// loggedInUser and vpf without null checks.
					buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
					gradesMap = getGrades(connection, whereClause, params, vpf.getPermUserSubQuery(), vpf.getPermTeamSubQuery());
				} catch (SQLException e) {
					logger.error("Error in getGrades api", e);
				}
				return gradesMap;
			});
		}

		return Collections.emptyMap();
	}

	@Override
	public Map<Long, List<ObjectiveGrade>> getGrades(Long companyId, List<Long> objectiveIds, Long loggedInUserId) {
		if (CollectionUtils.isNotEmpty(objectiveIds)) {
			TransactionalExecutor executor = executorFactory.createExecutor(true, false);
			return executor.execute((Connection connection) -> {
				Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
				try {
					List<Object> params = new ArrayList<Object>();
					StringBuilder whereClause = new StringBuilder();
					buildGradeWhereClause(whereClause, params, objectiveIds, loggedInUserId);
					// With no permission placeholders in the clause, null subqueries are passed
					// and the replacement step has nothing to substitute.
					gradesMap = getGrades(connection, whereClause, params, null, null);
				} catch (SQLException e) {
					logger.error("Error in getGrades api", e);
				}
				return gradesMap;
			});
		}
		return Collections.emptyMap();
	}

	private void buildGradeWhereClause(StringBuilder whereClause, List<Object> params, List<Long> objectiveIds,
			Long loggedInUserId) {
		// Builds the filter: one '?' per objective id, the objective not deleted, and the grade
		// either created by the given user or on a closed objective. The '?' marks and the params
		// list are appended in the same order and must stay matched. For ids [4, 9], this adds the
		// params 4, 9, FALSE, userId, CLOSED status.
		whereClause.append("og").append(".").append("objective_id".toUpperCase()).append(" IN ( ");
		whereClause.append(String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")))).append(")");
		params.addAll(objectiveIds);
		whereClause.append(" AND ");

		whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
		params.add(Boolean.FALSE);

		whereClause.append(" AND (");

		whereClause.append("og").append(".").append("creator_id".toUpperCase()).append(" = ?");
		params.add(loggedInUserId);

		whereClause.append(" OR ");

		whereClause.append("o.").append("status".toUpperCase()).append(" = ?");
		params.add(ObjectiveStatusEnum.CLOSED.getStatus());

		whereClause.append(")");
	}

	/**
	 * Runs one joined query (grade og, objective o, cycle oc, creator u) and groups the rows by
	 * objective id. Objectives with no matching grade have no key in the result, so callers must
	 * treat a missing key as an empty list. Each grade's max limit and obtained value are derived
	 * from its objective's cycle grading type and settings.
	 */
	private Map<Long, List<ObjectiveGrade>> getGrades(Connection connection, StringBuilder whereClause,
			List<Object> params, String userSubQuerySql, String teamSubQuerySql) throws SQLException {
		Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
		String fields = StringUtils.join(GradeBuilder.getFields(), ", ");
		fields = fields + ", oc." + "grading_type".toUpperCase() + ", oc." + "grading_settings".toUpperCase();
		JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
		query.from(ObjectiveGradeEntity.class).alias(ObjectiveGradeEntity.class, "og");
		query.join(ObjectiveEntity.class,
				"og." + "objective_id".toUpperCase() + " = o." + "id".toUpperCase()).alias(ObjectiveEntity.class, "o");
		query.join(ObjectiveCycleEntity.class,
				"o." + "objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase()).alias(ObjectiveCycleEntity.class, "oc");
		query.join(UserEntity.class,
				"og." + "creator_id".toUpperCase() + " = u." + "id".toUpperCase())
		.alias(UserEntity.class, "u");
		query.where(whereClause.toString(), params.toArray());
		String sql = query.getSql(ObjectiveGradeEntity.class);
		// The placeholders are swapped for the permission subqueries only after AO has rendered
		// the SQL. Any parameters inside those subqueries must already be in params in the same
		// order as their '?' marks appear in the final SQL.
		sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_SUBQUERY$", teamSubQuerySql);
		sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_SUBQUERY$", userSubQuerySql);
		TimeLogger.debugLog("###### ObjectiveDaoImpl getGrades sql query: " + sql);
		TimeLogger.debugLog("###### ObjectiveDaoImpl getGrades sql query params: " + Arrays.toString(params.toArray()));
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
			query.setParameters(stmt);
			query.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery();) {
				query.setQueryResultSetProperties(rs);
				while (rs.next()) {
					ObjectiveGrade grade = GradeBuilder.build(rs);
					// The two cycle columns are appended after the GradeBuilder fields, so they
					// are read at 1-based positions size+1 and size+2. With 8 builder fields,
					// grading type is column 9 and grading settings column 10. Changing the field
					// order breaks this.
					int index = GradeBuilder.getFields().size();
					long gradingType = rs.getLong(++index);
					String gradingSetting = rs.getString(++index);
					grade.setGradeMaxLimit(ObjectiveGradeVo.getGradeMaxLimit(gradingType, gradingSetting));
					grade.setGradeObtained(
							ObjectiveGradeVo.getGradeObtained(gradingType, grade.getGrade(), gradingSetting));
					// getOrDefault followed by put keeps each objective's grades in result-set
					// order under a single list.
					List<ObjectiveGrade> list = gradesMap.getOrDefault(grade.getObjective().getId(), new ArrayList<>());
					list.add(grade);
					gradesMap.put(grade.getObjective().getId(), list);
				}
			}
		}
		return gradesMap;
	}

	@Override
	public ObjectiveLink addAlignment(Long companyId, ObjectiveLinkVo objectiveLinkVo) {
		// The source and target link ids become null when either objective or its id is absent.
		// The history entry is written from the converted link, after the audit info is set.
		ObjectiveLinkEntity entity = ao.create(ObjectiveLinkEntity.class,
				new DBParam("weightage".toUpperCase(), objectiveLinkVo.getWeightage()),
				new DBParam("source_id".toUpperCase(), objectiveLinkVo.getSourceObjective() != null
						&& objectiveLinkVo.getSourceObjective().getId() != null
						? objectiveLinkVo.getSourceObjective().getId() : null),
				new DBParam("link_id".toUpperCase(), objectiveLinkVo.getLinkObjective() != null
						&& objectiveLinkVo.getLinkObjective().getId() != null
						? objectiveLinkVo.getLinkObjective().getId() : null));
		AOUtils.setAuditInfoOnCreate(entity, authContext);

		ObjectiveLinkConverterConfig objectiveLinkConverterConfig= new ObjectiveLinkConverterConfig();
		objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
		objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
		ObjectiveLink objectiveLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);
		createObjectiveLinkHistory(objectiveLink, HistoryAction.INSERTED);
		return objectiveLink;
	}

}
