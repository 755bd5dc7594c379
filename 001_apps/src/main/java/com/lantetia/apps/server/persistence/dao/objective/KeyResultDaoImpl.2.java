package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveGradeConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.server.converter.KeyResultActionConverter;
import com.lantetia.apps.server.converter.KeyResultConverter;
import com.lantetia.apps.server.converter.ObjectiveGradeConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {

	private final ActiveObjects ao;

	private final AuthenticationContext authContext;

	private final TransactionalExecutorFactory executorFactory;

	private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);

	@Override
	public List<KeyResult> getIssueContainedKeyResults(Long companyId, Long issueId, KeyResultConverterConfig krConverterConfig){
		// Matches on the numeric issue id. A key result is returned only when both it and its
		// objective are not deleted; companyId is not used in the filter.
		String objectiveAlies = "O";
		String keyResultAlies = "K";
		Query q = Query.select().alias(KeyResultEntity.class,keyResultAlies).alias(ObjectiveEntity.class, objectiveAlies)
				.join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() 
						+ " = " + keyResultAlies + "." + "objective_id".toUpperCase()).
						where(keyResultAlies + "." + "issue_id".toUpperCase() + " = ? AND " + 
								keyResultAlies + "." + "is_deleted".toUpperCase() + " = ? AND " +
								objectiveAlies + "." + "is_deleted".toUpperCase() + " = ? ",
								new Object[] {issueId, Boolean.FALSE, Boolean.FALSE});

		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
		
		return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
	}

	@Override
	public List<KeyResult> getIssueContainedKeyResults(Long companyId, String issueKey, KeyResultConverterConfig krConverterConfig) {
		String objectiveAlies = "O";
		String keyResultAlies = "K";
		// The title column is quoted through the helper, unlike the other columns, and the match
		// is case-insensitive on both sides.
		String titleColumn = DaoHelper.quote("title".toUpperCase(), ao);

		Query q = Query.select().alias(KeyResultEntity.class,keyResultAlies).alias(ObjectiveEntity.class, objectiveAlies).join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + keyResultAlies + "." + "objective_id".toUpperCase()).
				where("LOWER(" + keyResultAlies + "." + titleColumn + ") LIKE ?  AND " +
						keyResultAlies + "." + "is_deleted".toUpperCase() + " = ? AND " +
						keyResultAlies + "." + "okr_type".toUpperCase() + " = ? AND " +
						objectiveAlies + "." + "is_deleted".toUpperCase() + " = ? ",
						new Object[] {"%" + issueKey.toLowerCase() + "%", Boolean.FALSE, KeyResultsEnum.JIRA_ISSUES.getSelection(), Boolean.FALSE});

		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);

		return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
	}

	@Override
	public List<KeyResultAction> getIssueContainedKeyResultActions(Long companyId, Long issueId, KeyResultActionConverterConfig krActionConverterConfig) {
		// The action is returned only if it, its key result and its objective are all not deleted.
		String keyResultActionAlias = "KRA";
		String objAlias = "O";
		String keyResultAlias = "KR";

		StringBuilder whereClause = new StringBuilder();
		whereClause.append(objAlias).append(".").append("is_deleted".toUpperCase())
				.append(" = ? AND ");
		whereClause.append(keyResultAlias).append(".").append("is_deleted".toUpperCase())
				.append(" = ? AND ");
		whereClause.append(keyResultActionAlias).append(".").append("is_deleted".toUpperCase())
				.append(" = ? AND ");
		whereClause.append(keyResultActionAlias).append(".").append("issue_id".toUpperCase())
				.append(" = ?");

		List<Object> paramArray = new ArrayList<>();
		paramArray.add(Boolean.FALSE);
		paramArray.add(Boolean.FALSE);
		paramArray.add(Boolean.FALSE);
		paramArray.add(issueId);

		Query query =
				Query.select().alias(KeyResultActionEntity.class, keyResultActionAlias).alias(KeyResultEntity.class, keyResultAlias)
						.join(KeyResultEntity.class, keyResultAlias + "." + "id".toUpperCase()
								+ " = " + keyResultActionAlias + "." + "key_result_id".toUpperCase())
						.alias(ObjectiveEntity.class, objAlias).join(ObjectiveEntity.class,
								objAlias + "." + "id".toUpperCase() + " = " + keyResultAlias + "."
										+ "objective_id".toUpperCase())
						.where(whereClause.toString(), paramArray.toArray());

		KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class, query);
		ArrayList<KeyResultActionEntity> lst = Lists.newArrayList(entities);

		return KeyResultActionConverter.toKeyResultActionImplCollection(lst, krActionConverterConfig);
	}

	@Override
	public List<KeyResultAction> getIssueContainedKeyResultActions(Long companyId, String issueKey, KeyResultActionConverterConfig krActionConverterConfig) {
		String keyResultActionAlias = "KRA";
		String objAlias = "O";
		String keyResultAlias = "KR";

		StringBuilder whereClause = new StringBuilder();
		whereClause.append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? AND ");
		whereClause.append(keyResultAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? AND ");
		whereClause.append(keyResultActionAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? AND ");
		whereClause.append(keyResultActionAlias).append(".").append("action_type".toUpperCase()).append(" = ? AND ");
		// Unlike the key result lookup, this is an exact, case-sensitive match of the title
		// against the issue key, restricted to actions of the issue type.
		whereClause.append(keyResultActionAlias).append(".").append("title".toUpperCase()).append(" = ?");
		
		List<Object> paramArray = new ArrayList<>();
		paramArray.add(Boolean.FALSE);
		paramArray.add(Boolean.FALSE);
		paramArray.add(Boolean.FALSE);
		paramArray.add(KeyResultActionTypeEnum.JIRA_ISSUES.getType());
		paramArray.add(issueKey);
		
		Query query  = Query.select().alias(KeyResultActionEntity.class, keyResultActionAlias).
				alias(KeyResultEntity.class, keyResultAlias).join(KeyResultEntity.class, keyResultAlias + "." + "id".toUpperCase() + " = " + keyResultActionAlias + "." + "key_result_id".toUpperCase()).
				alias(ObjectiveEntity.class, objAlias).join(ObjectiveEntity.class, objAlias + "." + "id".toUpperCase() + " = " + keyResultAlias + "." + "objective_id".toUpperCase()).
				where(whereClause.toString(), paramArray.toArray());

		KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class, query);
		ArrayList<KeyResultActionEntity> lst = Lists.newArrayList(entities);
		
		return KeyResultActionConverter.toKeyResultActionImplCollection(lst, krActionConverterConfig);
	}

	@Override
	public KeyResultAction addAction(Long companyId, KeyResultActionVo keyResultActionVo, KeyResultActionConverterConfig krActionConverterConfig) {

		// Owner may be absent; the key result must not be, or getId() throws.
		KeyResultActionEntity keyResultActionEntity = ao.create(KeyResultActionEntity.class, new DBParam("title".toUpperCase(), keyResultActionVo.getTitle()), new DBParam("due_date".toUpperCase(), keyResultActionVo.getDueDate()), new DBParam("key_result_id".toUpperCase(), keyResultActionVo.getKeyResult().getId()), new DBParam("is_deleted".toUpperCase(), keyResultActionVo.getIsDeleted()), new DBParam("issue_id".toUpperCase(),keyResultActionVo.getIssueId()), new DBParam("issue_details".toUpperCase(),keyResultActionVo.getIssueDetails()), new DBParam("progress_percentage".toUpperCase(), keyResultActionVo.getProgress()), new DBParam("owner_id".toUpperCase(), keyResultActionVo.getOwner() != null ?  keyResultActionVo.getOwner().getId() : null), new DBParam("action_type".toUpperCase(),keyResultActionVo.getType()));
		// Audit fields are set after insertion, so they are not part of the create parameters.
		AOUtils.setAuditInfoOnCreate(keyResultActionEntity, authContext);
		
		KeyResultAction keyResultAction = KeyResultActionConverter.toKeyResultActionImpl(keyResultActionEntity, krActionConverterConfig);
		
		// History is written from the converted value, not the raw entity.
		createKeyResultActionHistory(keyResultAction, HistoryAction.INSERTED);
		
		return keyResultAction;
	}

	public void deleteAction(Long companyId, KeyResultAction keyResultAction) {
		// A soft delete: the row stays and is only flagged, and every lookup here filters on
		// is_deleted. Throws if no row has the given id.
		KeyResultActionEntity entity = ao.get(KeyResultActionEntity.class, keyResultAction.getId());
		
		entity.setIsDeleted(Boolean.TRUE);
		entity.save();
		
		// These configs are built locally, so the history record converts the owner and key result
		// with default settings, whatever the caller uses.
		KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
		krActionConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		krActionConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
		
		KeyResultAction krAction = KeyResultActionConverter.toKeyResultActionImpl(entity, krActionConverterConfig);		
		createKeyResultActionHistory(krAction, HistoryAction.DELETED);
	}

	@Override
	public KeyResultAction findActionById(Long companyId, Long actionId, KeyResultActionConverterConfig krActionConverterConfig) {
		// A deleted or unknown id yields no row, and null is handed to the converter.
		KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class, Query.select()
				.where("is_deleted".toUpperCase() + " = ? AND " +
						"id".toUpperCase() + " = ? ",
						new Object[] {Boolean.FALSE, actionId}));
		
		KeyResultActionEntity kra = null;
		
		if (entities.length > 0) {
			kra = entities[0];
		}
		
		return KeyResultActionConverter.toKeyResultActionImpl(kra, krActionConverterConfig);
	}

	@Override
	public KeyResultAction updateAction(Long companyId, KeyResultActionVo keyResultActionVo) {
		// If the entity is missing, no fields are written, and the converter is still called with
		// null; oldState then stays null.
		KeyResultActionEntity krActionEntity = ao.get(KeyResultActionEntity.class, keyResultActionVo.getId());

		KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
		krActionConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
		krActionConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		KeyResultAction oldState = null;

		if (krActionEntity != null) {

			oldState = KeyResultActionConverter.toKeyResultActionImpl(krActionEntity, krActionConverterConfig);

			// An empty title is mapped to null, but orElse falls back to the original value, so
			// the empty string is still stored. The other Optional chains below leave the value
			// unchanged, so null inputs overwrite existing fields with null.
			krActionEntity.setTitle(Optional.ofNullable(keyResultActionVo.getTitle())
					.map(val -> val.length() > 0 ? val : null)
					.orElse(keyResultActionVo.getTitle()));

			krActionEntity.setDueDate(Optional.ofNullable(keyResultActionVo.getDueDate()).map(val -> val)
					.orElse(keyResultActionVo.getDueDate()));

			krActionEntity.setIsDeleted(Optional.ofNullable(keyResultActionVo.getIsDeleted()).map(val -> val)
					.orElse(keyResultActionVo.getIsDeleted()));

			// The owner and key result are replaced unconditionally: a null owner, or a null or
			// non-positive key result id, clears the link.
			if (keyResultActionVo.getOwner() != null) {
				UserEntity owner = ao.get(UserEntity.class, keyResultActionVo.getOwner().getId());
				krActionEntity.setOwner(owner);
			} else {
				krActionEntity.setOwner(null);
			}

			// Throws if the key result has a null id.
			if (keyResultActionVo.getKeyResult() != null && keyResultActionVo.getKeyResult().getId() > 0) {
				KeyResultEntity keyResult = ao.get(KeyResultEntity.class, keyResultActionVo.getKeyResult().getId());
				krActionEntity.setKeyResult(keyResult);
			} else {
				krActionEntity.setKeyResult(null);
			}

			krActionEntity.setProgress(
					Optional.ofNullable(keyResultActionVo.getProgress()).map(val -> val).orElse(keyResultActionVo.getProgress()));

			krActionEntity
					.setType(Optional.ofNullable(keyResultActionVo.getType()).map(val -> val).orElse(keyResultActionVo.getType()));
			
			krActionEntity.setIssueDetails(Optional.ofNullable(keyResultActionVo.getIssueDetails())
			.map(val -> val).orElse(keyResultActionVo.getIssueDetails()));

			AOUtils.setAuditInfoOnModify(krActionEntity, authContext);

			krActionEntity.save();
		}

		// The history entry carries both new and old state, so oldState must be taken before the
		// setters above run.
		KeyResultAction keyResultAction = KeyResultActionConverter.toKeyResultActionImpl(krActionEntity, krActionConverterConfig);
		keyResultAction.setOldState(oldState);

		createKeyResultActionHistory(keyResultAction, HistoryAction.UPDATED);

		return keyResultAction;
	}

	/**
	 * Delegates to the bulk lookup with a single id; a null id or a key result without actions
	 * gives an empty list.
	 */
	@Override
	public List<KeyResultAction> getActions(Long companyId, Long keyResultId) {

		if (keyResultId != null) {
			Set<Long> ids = new HashSet<Long>();
			ids.add(keyResultId);
			Map<Long, List<KeyResultAction>> result = getBulkActions(companyId, ids);
			if (result.containsKey(keyResultId)) {
				return result.get(keyResultId);
			}
		}
		return Collections.emptyList();
	}
	
	/**
	 * Returns an empty map for a null or empty id list without touching the database. Example: ids
	 * [5, 9] with three live actions on 5 and none on 9 give {5=3}.
	 */
	public Map<Long, Long> getBulkActionCount(Long companyId, List<Long> keyResultIds) {
		if (CollectionUtils.isEmpty(keyResultIds)) {
			return Collections.emptyMap();
		}

		// true is for readonly
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		// Runs read-only on its own connection; any failure is logged and the counts gathered so
		// far are returned, so a caller cannot tell an error from "no actions". Key results with
		// no live actions are absent from the map rather than mapped to zero.
		return executor.execute(connection -> {
			Map<Long, Long> result = new HashMap<Long, Long>();
			try {
				// The builder takes a plain field list, so a placeholder column stands in for the
				// aggregate and is replaced in the generated SQL below.
				String dummyCountField = "DUMMY_COUNT_SELECT_FIELD";
				StringBuilder fields = new StringBuilder();
				fields.append("key_result_id".toUpperCase()).append(", ")
						.append(dummyCountField);
				JdbcQuery actionQuery = new JdbcQuery(connection, ao, fields.toString(), false);
				actionQuery.from(KeyResultActionEntity.class);

				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				where.append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(false);

				where.append(" AND ");
				where.append("key_result_id".toUpperCase()).append(" IN ( ")
						.append(String.join(", ", Iterables.transform(keyResultIds, Functions.constant("?")))).append(")");
				params.addAll(keyResultIds);

				actionQuery.where(where.toString(), params.toArray())
						.group("key_result_id".toUpperCase());

				String actionSql = actionQuery.getSql(KeyResultActionEntity.class);
				
				// The placeholder column is swapped for the real COUNT expression
				StringBuilder countField = new StringBuilder();
				countField.append(" COUNT(").append(actionQuery.processId("id".toUpperCase())).append(")");
				// replaceFirst treats its first argument as a regex; it matches only while the
				// quoted placeholder name holds no regex metacharacters, and only its first
				// occurrence, which is the select list, is replaced.
				actionSql = actionSql.replaceFirst(actionQuery.processId(dummyCountField), countField.toString());

				try (PreparedStatement stmt = connection.prepareStatement(actionSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					actionQuery.setParameters(stmt);
					actionQuery.setQueryStatementProperties(stmt);

					// Count actions per key result
					try (ResultSet rs = stmt.executeQuery()) {
						actionQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							// Column order follows the field list: 1 is the key result id, 2 the
							// count.
							Long krId = rs.getLong(1);
							Long count = rs.getLong(2);
							result.put(krId, count);
						} // end while
					} // end try get results
				}
			} catch (Exception e) {
				logger.error("Error in getBulkActionCount", e);
			}
			return result;
		});
	}

	@Override
	public List<ObjectiveGrade> getGrades(Long companyId, Long objectiveId, Long status, Long keyResultId, Long loggedInUserId,
			ObjectiveGradeConverterConfig config) {

		List<Object> paramArray = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		Query q = null;

		// A null objectiveId or keyResultId binds as "= NULL", which matches no rows.
		whereClause.append("objective_id".toUpperCase()).append(" = ? ").append(" AND ");
		whereClause.append("okr_id".toUpperCase()).append(" = ? ");
		paramArray.add(objectiveId);
		paramArray.add(keyResultId);

		// Throws if status is null. Unless the objective is closed, only grades created by the
		// logged-in user are returned; once closed, every creator's grades are.
		if (!status.equals(ObjectiveStatusEnum.CLOSED.getStatus())) {
			whereClause.append(" AND ").append("creator_id".toUpperCase()).append(" = ? ");
			paramArray.add(loggedInUserId);
		}

		q = Query.select().where(whereClause.toString(), paramArray.toArray());

		ObjectiveGradeEntity[] entities = ao.find(ObjectiveGradeEntity.class, q);

		return ObjectiveGradeConverter.objGradeEntiColleToObjeGradeColle(Lists.newArrayList(entities), config);
	}

	@Override
	public List<KeyResult> getAllJqlKeyResult(Long companyId, KeyResultConverterConfig krConverterConfig) {

		String objectiveAlies = "O";
		String keyResultAlies = "K";

		// Returns every live JQL key result whose objective is also live, across all companies,
		// because companyId is not filtered on.
		Query q = Query.select().alias(KeyResultEntity.class,keyResultAlies).alias(ObjectiveEntity.class, objectiveAlies).join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + keyResultAlies + "." + "objective_id".toUpperCase()).
				where(keyResultAlies + "." + "okr_type".toUpperCase() + " = ? AND " +
						keyResultAlies + "." + "is_deleted".toUpperCase() + " = ? AND " +
						objectiveAlies + "." + "is_deleted".toUpperCase() + " = ? ",
						new Object[] {KeyResultsEnum.JQL.getSelection(), Boolean.FALSE, Boolean.FALSE});

		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);

		return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
	}
}
