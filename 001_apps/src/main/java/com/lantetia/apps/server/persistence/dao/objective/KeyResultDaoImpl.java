package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultBehaviorEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.KeyResultConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.KeyResultBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Key result data access operations: creating, updating, deleting and querying key results,
 * plus their related counts and index numbers.
 */
@Component
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {

	private final ActiveObjects ao;

    private final AuthenticationContext authContext;

    private final TransactionalExecutorFactory executorFactory;

    private final SettingDao<Setting> settingDao;

    private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);

    private static final String KR_QUERY_CONSTANT = " = kr.";

    private static final String QUERY_PARAM = " = ? ";

    private static final String AND_CLAUSE = "AND ";

    private static final String QUERY_PARAM_CONSTANT = " = ? AND ";

    private static final String AND_QUERY_CONSTANT = "AND oe.";

    private static final String EQUALS_OBJECTIVE_ENTITY_ALIAS = " = oe.";

    @Inject
    public KeyResultDaoImpl(@ComponentImport final ActiveObjects ao,
    						final TransactionalExecutorFactory executorFactory,
    						final AuthenticationContext authContext,
    						final SettingDao<Setting> settingDao) {
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authContext;
        this.executorFactory = executorFactory;
        this.settingDao = settingDao;
    }

    @Override
    public KeyResult add(Long companyId,
    		KeyResultVo keyResultVo, KeyResultConverterConfig krConverterConfig) {

		// Column names are passed upper-cased to match the database column names.
		final KeyResultEntity keyResultEntity= ao.create(KeyResultEntity.class,
				new DBParam("title".toUpperCase(), keyResultVo.getTitle()),
				new DBParam("description".toUpperCase(), keyResultVo.getDescription()),
				new DBParam("okr_type".toUpperCase(), keyResultVo.getType()),
				new DBParam("objective_id".toUpperCase(), keyResultVo.getObjective().getId()),
				new DBParam("owner_id".toUpperCase(), (keyResultVo.getOwner()!=null)?keyResultVo.getOwner().getId():null),
				new DBParam("current_value".toUpperCase(), keyResultVo.getCurrentValue()),
				new DBParam("target_value".toUpperCase(), keyResultVo.getTargetValue()),
				new DBParam("original_value".toUpperCase(), keyResultVo.getOriginalValue()),
				new DBParam("is_deleted".toUpperCase(), keyResultVo.getIsDeleted()),
				new DBParam("start_date".toUpperCase(), keyResultVo.getStartDate()),
				new DBParam("due_date".toUpperCase(), keyResultVo.getDueDate()),
				new DBParam("index_number".toUpperCase(), keyResultVo.getIndexNumber()),
				new DBParam("issue_id".toUpperCase(), keyResultVo.getIssueId()),
				new DBParam("issue_details".toUpperCase(), keyResultVo.getIssueDetails()),
				new DBParam("reminder_date".toUpperCase(), keyResultVo.getReminderDate()),
				new DBParam("reminder_frequency".toUpperCase(), keyResultVo.getReminderFrequency()),
				new DBParam("weightage".toUpperCase(), keyResultVo.getWeightage()),
				new DBParam("punched_in_time".toUpperCase(), keyResultVo.getPunchInTime()),
				new DBParam("conf_status".toUpperCase(), keyResultVo.getConfStatus()),
				new DBParam("conf_score".toUpperCase(), keyResultVo.getConfScore()),
				new DBParam("progress_cal_formula".toUpperCase(), keyResultVo.getProgressCalFormula()),
				new DBParam("progress_percentage".toUpperCase(), keyResultVo.getProgress()),
				new DBParam("progress_cal_mode".toUpperCase(), keyResultVo.getProgressCalMode()),
				new DBParam("behavior".toUpperCase(), keyResultVo.getBehavior()),
				new DBParam("min_target_value".toUpperCase(), keyResultVo.getMinTargetValue())
				);

		AOUtils.setAuditInfoOnCreate(keyResultEntity, authContext);

		// The generated id only exists after create, so okrConcat is built afterwards and the
		// entity is saved a second time. For example, id 42 with title "Revenue" gives "KR-42
		// Revenue".
		KeyResult keyResult = KeyResultConverter.toKeyResultImpl(keyResultEntity, krConverterConfig);
		StringBuilder okrConcat = new StringBuilder();
		okrConcat.append("KR-").append(keyResult.getId()).append(" ")
		.append(keyResult.getTitle());

		//Append Jira issue summary into OkrConcat if type is Issues
		if(KeyResultsEnum.JIRA_ISSUES.getSelection().equals(keyResult.getType()) && Common.isJSONValid(keyResult.getIssueDetails())) {
			okrConcat.append(" ").append(Common.getValueFromIssueDetails(keyResult.getIssueDetails(), "issueSummary"));
		}
		keyResultEntity.setOkrConcat(okrConcat.toString());
		keyResultEntity.save();
		createKeyResultHistory(keyResult, HistoryAction.INSERTED);
		return keyResult;
    }

    @Override
    public KeyResult update(Long companyId,
    		KeyResultVo keyResultVo, KeyResultConverterConfig krConverterConfig) {
        KeyResultEntity krEntity = ao.get(KeyResultEntity.class, keyResultVo.getId());
        KeyResult oldState = null;
        if (krEntity != null) {
        	oldState = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);

			// An empty title is treated like a missing one, so the stored title is kept.
			String krTitle= Optional.ofNullable(keyResultVo.getTitle())
					.map((val) -> (val.length() > 0) ? val : null)
					.orElse(krEntity.getTitle());
			krEntity.setTitle(krTitle);

			krEntity.setDescription(Optional.ofNullable(keyResultVo.getDescription())
					.map((val) -> (val.length() > 0) ? val : null)
					.orElse(krEntity.getDescription()));

			krEntity.setType(Optional.ofNullable(keyResultVo.getType())
					.map((val) -> val)
					.orElse(krEntity.getType()));

			StringBuilder okrConcat = new StringBuilder();
			// The concat uses the resulting title, so an empty or null title in the value object
			// still yields the stored title here.
			okrConcat.append("KR-").append(keyResultVo.getId()).append(" ").append(krTitle);
			if(checkIfJiraIssueSummaryConcat(keyResultVo)) //Append Jira issue summary into OkrConcat if type is Issues
			{
				okrConcat.append(" ").append(Common.getValueFromIssueDetails(keyResultVo.getIssueDetails(), "issueSummary"));
			}
			krEntity.setOkrConcat(okrConcat.toString());

			// A null owner clears the stored owner instead of keeping it.
			if (keyResultVo.getOwner()!= null ) {
	    		UserEntity owner = ao.get(UserEntity.class, keyResultVo.getOwner().getId());
	            krEntity.setOwner(owner);
	        }else{
	            krEntity.setOwner(null);
	        }

	        // The objective is only changed when an id above 0 is given. Otherwise the current
	        // objective stays.
	        if (keyResultVo.getObjective() != null && keyResultVo.getObjective().getId() > 0){
	    		ObjectiveEntity objective = ao.get(ObjectiveEntity.class, keyResultVo.getObjective().getId());
	            krEntity.setObjective(objective);
	        }

			krEntity.setCurrentValue(Optional.ofNullable(keyResultVo.getCurrentValue())
					.map((val) -> val)
					.orElse(krEntity.getCurrentValue()));

			krEntity.setOriginalValue(Optional.ofNullable(keyResultVo.getOriginalValue())
					.map((val) -> val)
					.orElse(krEntity.getOriginalValue()));

			//If key result behavior is maintain then target value should be picked up from vo as is.
			setTargetValueBasedOnType(keyResultVo, krEntity);

			krEntity.setIsDeleted(Optional.ofNullable(keyResultVo.getIsDeleted())
					.map((val) -> val)
					.orElse(krEntity.getIsDeleted()));

			krEntity.setStartDate(Optional.ofNullable(keyResultVo.getStartDate())
					.map((val) -> val)
					.orElse(krEntity.getStartDate()));

			krEntity.setDueDate(Optional.ofNullable(keyResultVo.getDueDate())
					.map((val) -> val)
					.orElse(krEntity.getDueDate()));

			krEntity.setIndexNumber(Optional.ofNullable(keyResultVo.getIndexNumber())
					.map((val) -> val)
					.orElse(krEntity.getIndexNumber()));

			krEntity.setIssueId(Optional.ofNullable(keyResultVo.getIssueId())
					.map((val) -> val)
					.orElse(krEntity.getIssueId()));

			krEntity.setIssueDetails(Optional.ofNullable(keyResultVo.getIssueDetails())
					.map((val) -> val)
					.orElse(krEntity.getIssueDetails()));

			krEntity.setReminderDate(Optional.ofNullable(keyResultVo.getReminderDate())
					.map((val) -> val)
					.orElse(krEntity.getReminderDate()));

			krEntity.setReminderFrequency(Optional.ofNullable(keyResultVo.getReminderFrequency())
					.map((val) -> val)
					.orElse(krEntity.getReminderFrequency()));

			krEntity.setWeightage(Optional.ofNullable(keyResultVo.getWeightage())
					.map((val) -> val)
					.orElse(krEntity.getWeightage()));

			krEntity.setPunchInTime(Optional.ofNullable(keyResultVo.getPunchInTime())
					.map((val) -> val)
					.orElse(krEntity.getPunchInTime()));

			krEntity.setConfStatus(Optional.ofNullable(keyResultVo.getConfStatus())
					.map((val) -> val)
					.orElse(krEntity.getConfStatus()));

			// Unlike the surrounding fields, conf score is always overwritten, and null clears it.
			krEntity.setConfScore(keyResultVo.getConfScore());

			// A non-null okrConcat in the value object replaces the value computed above.
			krEntity.setOkrConcat(Optional.ofNullable(keyResultVo.getOkrConcat())
					.map((val) -> val)
					.orElse(krEntity.getOkrConcat()));

			// Always overwritten; null clears the formula.
			krEntity.setProgressCalFormula(keyResultVo.getProgressCalFormula());

			krEntity.setProgressCalMode(Optional.ofNullable(keyResultVo.getProgressCalMode())
					.map((val) -> val)
					.orElse(krEntity.getProgressCalMode()));

			krEntity.setProgress(Optional.ofNullable(keyResultVo.getProgress())
					.map((val) -> val)
					.orElse(krEntity.getProgress()));

			krEntity.setBehavior(Optional.ofNullable(keyResultVo.getBehavior())
					.map((val) -> val)
					.orElse(krEntity.getBehavior()));

			// Always overwritten; null clears the minimum target.
			krEntity.setMinTargetValue(keyResultVo.getMinTargetValue());

			AOUtils.setAuditInfoOnModify(krEntity, authContext);

            krEntity.save();
        }
        
        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);
		keyResult.setOldState(oldState);
    	createKeyResultHistory(keyResult, HistoryAction.UPDATED);
        return keyResult;
    }

	private boolean checkIfJiraIssueSummaryConcat(KeyResultVo keyResultVo)
	{
		return KeyResultsEnum.JIRA_ISSUES.getSelection().equals(keyResultVo.getType()) && Common.isJSONValid(keyResultVo.getIssueDetails());
	}

	/**
	 * The behavior is read from the value object, not from the stored entity. With MAINTAIN the
	 * target is copied as given, including null. Otherwise a null target keeps the stored value.
	 */
	private void setTargetValueBasedOnType(KeyResultVo keyResultVo, KeyResultEntity krEntity) {
		if (keyResultVo.getBehavior() != null &&
				KeyResultBehaviorEnum.MAINTAIN.behaviorValue() == keyResultVo.getBehavior().intValue()) {
			krEntity.setTargetValue(keyResultVo.getTargetValue());
		} else {
			krEntity.setTargetValue((Double) Optional.ofNullable(keyResultVo.getTargetValue())
					.map((val) -> val)
					.orElse(krEntity.getTargetValue()));
		}
	}

    @Override
    public void delete(Long companyId, KeyResult keyResult) {
    	KeyResultEntity entity = ao.get(KeyResultEntity.class, keyResult.getId());
		KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
		krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		krConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
    	// The old state is captured before the deleted flag is set, so the history entry shows the
    	// key result as it was.
    	KeyResult oldState = KeyResultConverter.toKeyResultImpl(entity, krConverterConfig);

    	// The flag is saved before the renumbering query runs, so the deleted key result is left
    	// out of the live list being renumbered.
    	entity.setIsDeleted(Boolean.TRUE);
    	entity.save();
        List<Object> paramArray = new ArrayList<Object>();
        StringBuilder whereClause = new StringBuilder();

        Query q = null;
        whereClause.append("objective_id".toUpperCase())
			.append(QUERY_PARAM).append(AND_CLAUSE);
        whereClause.append("is_deleted".toUpperCase())
			.append(QUERY_PARAM);

        paramArray.add(keyResult.getObjective().getId());
        paramArray.add(Boolean.FALSE);

		q = Query.select().where(whereClause.toString(), paramArray.toArray()).
				order("index_number".toUpperCase());

		// Renumber the remaining key results of the objective without gaps
		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		// Live key results are renumbered from 0 in their current order. For example, indices 0,
		// 1, 3 become 0, 1, 2. Only rows whose index actually changes are saved.
		int indexNumber = 0;
		for (KeyResultEntity indOkr : entities) {
			if (indOkr.getIndexNumber().intValue() != indexNumber) {
				indOkr.setIndexNumber(indexNumber);
				indOkr.save();
			}
			indexNumber++;
		}
		
		KeyResult kr = KeyResultConverter.toKeyResultImpl(entity, krConverterConfig); 
		kr.setOldState(oldState);
		createKeyResultHistory(kr, HistoryAction.DELETED);
    }

    @Override
    public Optional<KeyResult> findById(Long companyId, Long keyResultId) {
    	// The executor is read-only and joins an existing transaction rather than requiring a new
    	// one.
    	TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    	return executor.execute((connection) -> {
    		KeyResult kr = null;
    		try {
	    		String fields = String.join(", ",KeyResultBuilder.getFields());
	    		JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
	    		query.from(KeyResultEntity.class)
	    		.alias(KeyResultEntity.class, "kr");
	    		StringBuilder on = new StringBuilder();
	    		on.append("kr")
	    		.append(".")
	    		.append("owner_id".toUpperCase())
	    		.append(" = ")
	    		.append("u")
	    		.append(".")
	    		.append("id".toUpperCase());
	    		query.join(UserEntity.class, on.toString(), "LEFT");
	    		query.alias(UserEntity.class, "u");
	            List<Object> paramArray = new ArrayList<Object>();
	            StringBuilder whereClause = new StringBuilder();
				whereClause.append("kr")
				.append(".")
				.append("id".toUpperCase())
				.append(QUERY_PARAM);
	            paramArray.add(keyResultId);
	            whereClause.append(" AND ")
				.append("kr")
				.append(".")
				.append("is_deleted".toUpperCase())
				.append(QUERY_PARAM);
	            paramArray.add(Boolean.FALSE);
	            // The key result is returned only if its id matches and it is not flagged as
	            // deleted.
	            query.where(whereClause.toString(), paramArray.toArray())
	            .limit(1);

				String sql= query.getSql(KeyResultEntity.class);

				try (
						PreparedStatement stmt = connection.prepareStatement(
								sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
				) {
					query.setParameters(stmt);
					query.setQueryStatementProperties(stmt);

					try (ResultSet rs = stmt.executeQuery()) {
						query.setQueryResultSetProperties(rs);

						// LIMIT 1 means at most one row is read.
						while (rs.next()) {
							kr = KeyResultBuilder.build(rs);
						}
					}
				}

    		}catch (Exception e) {
    			// Errors are logged and the method returns an empty Optional, so callers cannot
    			// tell a failure apart from a missing key result.
    			logger.error("Error in findById", e);
			}
    		return Optional.ofNullable(kr);
    	});
    }

	@Override
	public Map<Long, Long> getBulkKRCount(Long companyId, List<Long> objectiveIds) {

		// Returning early means an empty list never produces an empty "IN ()" clause.
		if(CollectionUtils.isEmpty(objectiveIds)) {
			return Collections.emptyMap();
		}

		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    	return executor.execute((connection) -> {

    		Map<Long, Long> result = new HashMap<>();

    		try {
	            // This name never reaches the database, because it is replaced before the
	            // statement is prepared.
	            final String dummyCountField = "DUMMY_KR_COUNT_SELECT_FIELD";
	    		StringBuilder fields = new StringBuilder();
	    		fields.append("objective_id".toUpperCase())
	    		.append(", ").append(dummyCountField);

	    		JdbcQuery krQuery = new JdbcQuery(connection, ao, fields.toString(), false);
	    		krQuery.from(KeyResultEntity.class);

	    		StringBuilder where = new StringBuilder();
	    		List<Object> params = new ArrayList<>();
				where.append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.valueOf(false));
				where.append(" AND ").append("objective_id".toUpperCase())
				.append(" IN ( ")
				.append(String.join(", ",
						Iterables.transform(objectiveIds, Functions.constant("?"))))
				.append(")");
				// Parameters must follow the placeholder order: the is_deleted flag comes first,
				// then the ids in list order.
				params.addAll(objectiveIds);

				krQuery.where(where.toString(), params.toArray())
				.group("objective_id".toUpperCase());

				String krSql = krQuery.getSql(KeyResultEntity.class);
				//Replace dummy field with required
				StringBuilder countField = new StringBuilder();
				countField.append(" COUNT(").append(krQuery.processId("id".toUpperCase())).append(")");
				// JdbcQuery only accepts plain column names, so a placeholder column is selected
				// and then swapped for COUNT(ID) in the generated SQL. processId gives the
				// identifier in the same quoted form the SQL uses, so the match works.
				// replaceFirst treats its first argument as a regex, so the placeholder must keep
				// to plain word characters.
				krSql = krSql.replaceFirst(krQuery.processId(dummyCountField), countField.toString());

				try (
						PreparedStatement stmt = connection.prepareStatement(
								krSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
				) {
					krQuery.setParameters(stmt);
					krQuery.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						krQuery.setQueryResultSetProperties(rs);
						// Objectives with no live key results get no row, so they are missing from
						// the map rather than mapped to 0.
						while (rs.next()) {
							Long objId = rs.getLong(1);
							Long count = rs.getLong(2);
							result.put(objId, count);
						}
					}
				}
    		}catch (Exception e) {
    			// On any failure the error is only logged, and whatever was collected so far
    			// (possibly nothing) is returned.
    			logger.error("Error in getBulkKRCount", e);
			}
    		return result;
    	});
	}

	@Override
	public Integer getKrMaxIndexNumber(Long companyId, Long objectiveId) {
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();
		qStr.append("is_deleted".toUpperCase()).append(QUERY_PARAM);
		params.add(Boolean.FALSE);
		qStr.append(" AND ")
		.append("objective_id".toUpperCase()).append(QUERY_PARAM);
		params.add(objectiveId);

		Query query = Query.select().where(qStr.toString(), params.toArray());

		//Sort descending order
		StringBuilder order = new StringBuilder();
		// Descending order plus LIMIT 1 returns only the highest index among live key results.
		order.append("index_number".toUpperCase()).append(" ").append(Sort.Direction.DESC);
		query.order(order.toString());
		//Get only one KR from DB
		query.limit(1);

		KeyResultEntity[] keyResults= ao.find(KeyResultEntity.class, query);
		// Returns 0 when the objective has no live key results, which is the same value as a
		// single key result at index 0.
		int maxIndexNumber = 0;
		if (keyResults.length > 0) {
			maxIndexNumber = keyResults[0].getIndexNumber();
		}
	    return maxIndexNumber;
	}

	@Override
	public List<KeyResult> getKeyResults(Long companyId, Long objectiveId) {

		// A null or non-positive objective id returns an empty list without querying.
		if (objectiveId != null) {
			if (objectiveId > 0) {
				// A default converter config is used here, so the result carries only what that
				// config converts.
				Map<Long, List<KeyResult>> result = this.findByObjectiveIds(null,
						Arrays.asList(objectiveId), new KeyResultConverterConfig());
				return result.getOrDefault(objectiveId, Collections.emptyList());
			}
		}
		return Collections.emptyList();
	}

	@Override
	public List<KeyResult> getJiraIssues(Long companyId, Long objectiveId) {
		List<Object> paramArray = new ArrayList<Object>();
		StringBuilder whereClause = new StringBuilder();

		Query q = null;
		// Only live key results of the Jira-issues type under the given objective are matched.
		whereClause.append("objective_id".toUpperCase())
				.append(QUERY_PARAM_CONSTANT);
		whereClause.append("okr_type".toUpperCase()).append(QUERY_PARAM_CONSTANT);
		whereClause.append("is_deleted".toUpperCase()).append(QUERY_PARAM);

		paramArray.add(objectiveId);
		paramArray.add(KeyResultsEnum.JIRA_ISSUES.getSelection());
		paramArray.add(Boolean.FALSE);

		q = Query.select().where(whereClause.toString(), paramArray.toArray());
		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		return KeyResultConverter.toKeyResultImplCollection(Lists.newArrayList(entities), new KeyResultConverterConfig());
	}

}
