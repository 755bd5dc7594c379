/*
 * Persists and queries key results, their actions, progress configs and links through Active
 * Objects entities. Simple reads use the AO Query builder; joined, grouped or paged reads build
 * SQL with JdbcQuery and run it inside a read-only transactional executor. Most writes take a
 * before-snapshot through the converters, change and save the entity, then add an
 * ObjectiveHistoryEntity row under the current HistoryRevision when one exists and the change
 * yields history JSON. Key results, actions and links are soft-deleted through IS_DELETED, while
 * progress configs are removed outright. Where clauses are built as text with ? placeholders, and
 * a parameter list is appended in exactly the same order.
 */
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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultLinkConverterConfig;
import com.lantetia.apps.converter.config.KeyResultProgConfigConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveGradeConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KrProgCalModeEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.KeyResultLink;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.server.converter.KeyResultActionConverter;
import com.lantetia.apps.server.converter.KeyResultLinkConverter;
import com.lantetia.apps.server.converter.KeyResultProgConfigConverter;
import com.lantetia.apps.server.converter.ObjectiveGradeConverter;
import com.lantetia.apps.server.converter.TeamConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.KRActionBuilder;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultProgConfigEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultFilter;
import com.lantetia.apps.vo.objective.KeyResultLinkVo;
import com.lantetia.apps.vo.objective.KeyResultProgConfigVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * Key result data access operations: creating, updating, deleting and querying key results,
 * plus their related counts and index numbers.
 */
@Component
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {

    /**
     * The active object
     */
    private final ActiveObjects ao;

    /**
     * The authentication context
     */
    private final AuthenticationContext authContext;

    /**
     * The transactional executory factory
     */
    private final TransactionalExecutorFactory executorFactory;

    /**
     * Read on each call to get the multiple-units and team-type-as-level settings. A missing
     * setting, or a value that Boolean.parseBoolean does not read as true, counts as disabled.
     */
    private final SettingDao<Setting> settingDao;

    /**
     * The executor-based JDBC reads catch their exceptions, log them here and return what was
     * gathered so far. Callers therefore get empty or partial results rather than an exception.
     */
    private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);

    private static final String KR_QUERY_CONSTANT = " = kr.";

    /**
     * Appended after a column name to make an equality placeholder such as "IS_DELETED = ? ". The
     * trailing space lets the next fragment follow directly.
     */
    private static final String QUERY_PARAM = " = ? ";

    private static final String AND_CLAUSE = "AND ";

    /**
     * An equality placeholder already followed by AND, so getJiraIssues can chain conditions and
     * finish with a plain QUERY_PARAM.
     */
    private static final String QUERY_PARAM_CONSTANT = " = ? AND ";

    private static final String AND_QUERY_CONSTANT = "AND oe.";

    private static final String EQUALS_OBJECTIVE_ENTITY_ALIAS = " = oe.";

    /**
     * Only ActiveObjects is checked for null here. The executor factory, authentication context
     * and setting DAO are stored as given and are first touched when a method needs them.
     */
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

    /**
     * Creates the row in one insert, with every column taken from the view object, so null fields
     * in the vo are stored as null. The owner id is null when no owner is set, but the objective
     * must be present because its id is read directly. OKR_CONCAT is filled in afterwards because
     * it contains the generated id. The entity is then saved again and an INSERTED history row is
     * written.
     */
    @Override
    public KeyResult add(Long companyId,
    		KeyResultVo keyResultVo, KeyResultConverterConfig krConverterConfig) {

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

		// Converting first supplies the generated id needed for the concatenated search text. For
		// example, id 42 and title Grow revenue give "KR-42 Grow revenue".
		KeyResult keyResult = KeyResultConverter.toKeyResultImpl(keyResultEntity, krConverterConfig);
		StringBuilder okrConcat = new StringBuilder();
		okrConcat.append("KR-").append(keyResult.getId()).append(" ")
		.append(keyResult.getTitle());

		//Append Jira issue summary into OkrConcat if type is Issues
		if(KeyResultsEnum.JIRA_ISSUES.getSelection().equals(keyResult.getType()) && Common.isJSONValid(keyResult.getIssueDetails())) {
			// For a Jira-issue key result with valid JSON details, the issueSummary value is
			// appended, giving e.g. "KR-42 Grow revenue Fix login". Searches on OKR_CONCAT in
			// buildWhereClause then also match the issue summary.
			okrConcat.append(" ").append(Common.getValueFromIssueDetails(keyResult.getIssueDetails(), "issueSummary"));
		}
		keyResultEntity.setOkrConcat(okrConcat.toString());
		// This second save stores the concatenated text and the audit fields that AOUtils set
		// after the insert.
		keyResultEntity.save();
		// Insert history is built from the converted snapshot; for INSERTED actions
		// createKeyResultHistory also writes its objective id to OBJ_ID.
		createKeyResultHistory(keyResult, HistoryAction.INSERTED);
		return keyResult;
    }

    /**
     * Applies a partial update. For most fields a null in the vo keeps the stored value. Owner,
     * confScore, progressCalFormula and minTargetValue are copied as given, so a null clears them.
     * The old state is captured before any change so that the history JSON can compare it with the
     * saved entity.
     */
    @Override
    public KeyResult update(Long companyId,
    		KeyResultVo keyResultVo, KeyResultConverterConfig krConverterConfig) {
        KeyResultEntity krEntity = ao.get(KeyResultEntity.class, keyResultVo.getId());
        KeyResult oldState = null;
        if (krEntity != null) {
        	oldState = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);

			// Title and description treat an empty string like null: "" maps to null inside the
			// Optional, so orElse keeps the stored text. The resolved title is reused below for
			// the concatenated search text.
			String krTitle= Optional.ofNullable(keyResultVo.getTitle())
					.map((val) -> (val.length() > 0) ? val : null)
					.orElse(krEntity.getTitle());
			krEntity.setTitle(krTitle);

			krEntity.setDescription(Optional.ofNullable(keyResultVo.getDescription())
					.map((val) -> (val.length() > 0) ? val : null)
					.orElse(krEntity.getDescription()));

			// The map(val -> val) steps here and below are identity maps. Only ofNullable and
			// orElse decide between the incoming value and the stored one.
			krEntity.setType(Optional.ofNullable(keyResultVo.getType())
					.map((val) -> val)
					.orElse(krEntity.getType()));

			// Built from the vo id and the resolved title. The issue summary is added only when
			// the vo's own type and issue details qualify, not the stored ones. A non-null
			// okrConcat in the vo replaces this value further down.
			StringBuilder okrConcat = new StringBuilder();
			okrConcat.append("KR-").append(keyResultVo.getId()).append(" ").append(krTitle);
			if(checkIfJiraIssueSummaryConcat(keyResultVo)) //Append Jira issue summary into OkrConcat if type is Issues
			{
				okrConcat.append(" ").append(Common.getValueFromIssueDetails(keyResultVo.getIssueDetails(), "issueSummary"));
			}
			krEntity.setOkrConcat(okrConcat.toString());

			// A null owner in the vo clears the stored owner, unlike the Optional-guarded fields.
			if (keyResultVo.getOwner()!= null ) {
	    		UserEntity owner = ao.get(UserEntity.class, keyResultVo.getOwner().getId());
	            krEntity.setOwner(owner);
	        }else{
	            krEntity.setOwner(null);
	        }

	        // The objective changes only for a present objective with a positive id; otherwise the
	        // key result stays on its current objective.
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

			// Confidence score is copied even when null, so an update that carries no score clears
			// it.
			krEntity.setConfScore(keyResultVo.getConfScore());

			// Runs after the computed concatenation above, so a non-null okrConcat supplied in the
			// vo takes precedence over the built text.
			krEntity.setOkrConcat(Optional.ofNullable(keyResultVo.getOkrConcat())
					.map((val) -> val)
					.orElse(krEntity.getOkrConcat()));

			// The formula is copied as given, while the mode below keeps its stored value on null.
			// A formula can therefore be cleared without the mode changing.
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

			// Minimum target is copied as given, including null.
			krEntity.setMinTargetValue(keyResultVo.getMinTargetValue());

			// Modify-audit fields are set before the single save, so they are persisted along with
			// the field changes.
			AOUtils.setAuditInfoOnModify(krEntity, authContext);

            krEntity.save();
        }
        
        // Converted after saving, so the new state reflects the stored values. Pairing it with
        // oldState lets getHistoryJson list the field changes. An objective change among them is
        // recorded as a move by createKeyResultHistory.
        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);
		keyResult.setOldState(oldState);
    	createKeyResultHistory(keyResult, HistoryAction.UPDATED);
        return keyResult;
    }

	/**
	 * True only when the vo's type equals the Jira issues selection and its issue details are
	 * valid JSON. This guards the issueSummary lookup in update.
	 */
	private boolean checkIfJiraIssueSummaryConcat(KeyResultVo keyResultVo)
	{
		return KeyResultsEnum.JIRA_ISSUES.getSelection().equals(keyResultVo.getType()) && Common.isJSONValid(keyResultVo.getIssueDetails());
	}

	/**
	 * For the MAINTAIN behavior, the target value is copied as given, including null. For any
	 * other or missing behavior, a null target keeps the stored one. For example, a vo with
	 * behavior MAINTAIN and no target clears the target, while the same vo with no behavior leaves
	 * it unchanged.
	 */
	private void setTargetValueBasedOnType(KeyResultVo keyResultVo, KeyResultEntity krEntity) {
		if (keyResultVo.getBehavior() != null &&
				KeyResultBehaviorEnum.MAINTAIN.behaviorValue() == keyResultVo.getBehavior().intValue()) {
			krEntity.setTargetValue(keyResultVo.getTargetValue());
		} else {
			krEntity.setTargetValue(Optional.ofNullable(keyResultVo.getTargetValue())
					.map((val) -> val)
					.orElse(krEntity.getTargetValue()));
		}
	}

    /**
     * Soft-deletes the key result, closes the gap it leaves in the objective's index numbering and
     * writes a DELETED history row. The snapshot is taken before IS_DELETED changes so that the
     * history can show the transition.
     */
    @Override
    public void delete(Long companyId, KeyResult keyResult) {
    	KeyResultEntity entity = ao.get(KeyResultEntity.class, keyResult.getId());
		// Owner and objective sub-configs are set so both snapshots include them. For DELETED
		// actions, the history row's OBJ_ID is read from the converted objective.
		KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
		krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		krConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
    	KeyResult oldState = KeyResultConverter.toKeyResultImpl(entity, krConverterConfig);

    	entity.setIsDeleted(Boolean.TRUE);
    	// Saving first removes this key result from the live set queried below, so it does not
    	// hold an index slot during renumbering.
    	entity.save();
        List<Object> paramArray = new ArrayList<Object>();
        StringBuilder whereClause = new StringBuilder();

        Query q = null;
        whereClause.append("objective_id".toUpperCase())
			.append(QUERY_PARAM).append(AND_CLAUSE);
        whereClause.append("is_deleted".toUpperCase())
			.append(QUERY_PARAM);

        // The objective id comes from the key result passed in, not from the entity just loaded.
        paramArray.add(keyResult.getObjective().getId());
        paramArray.add(Boolean.FALSE);

		q = Query.select().where(whereClause.toString(), paramArray.toArray()).
				order("index_number".toUpperCase());

		// Renumber the remaining key results of the objective without gaps
		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		// Indexes restart at 0 in the existing index order, and only rows whose number changes are
		// saved. Remaining indexes 0, 2, 3 become 0, 1, 2, which takes two saves; remaining 0, 1
		// take none.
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

    /**
     * Reads one live key result with its owner on a read-only executor. Any exception is logged
     * and yields an empty Optional, so a missing id, a deleted row and a failing query look the
     * same to callers.
     */
    @Override
    public Optional<KeyResult> findById(Long companyId, Long keyResultId) {
    	// The SAL factory's first flag makes the executor read-only; the second, passed as false,
    	// does not demand a new transaction.
    	TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    	return executor.execute((connection) -> {
    		KeyResult kr = null;
    		try {
	    		// KeyResultBuilder.getFields supplies the select list that KeyResultBuilder.build
	    		// later reads from each row, so the two must stay in step.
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
	    		// A LEFT join keeps key results whose OWNER_ID is null; an inner join would drop
	    		// them.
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
	            // Parameters are bound as the id, then false, matching the order of the two
	            // placeholders in the text.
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

						// The loop keeps the last row it reads; with limit 1 there is at most one.
						while (rs.next()) {
							kr = KeyResultBuilder.build(rs);
						}
					}
				}

    		}catch (Exception e) {
    			logger.error("Error in findById", e);
			}
    		return Optional.ofNullable(kr);
    	});
    }

	/**
	 * Counts live key results per objective in one grouped query. Objectives with no live key
	 * results are missing from the map rather than mapped to 0: for ids 5 and 9 where only 5 has
	 * three, the result is {5=3}. A null or empty list returns an immutable empty map without
	 * opening a transaction.
	 */
	@Override
	public Map<Long, Long> getBulkKRCount(Long companyId, List<Long> objectiveIds) {

		if(CollectionUtils.isEmpty(objectiveIds)) {
			return Collections.emptyMap();
		}

		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    	return executor.execute((connection) -> {

    		Map<Long, Long> result = new HashMap<>();

    		try {
	            // JdbcQuery takes a plain field list, so a placeholder column stands in for the
	            // aggregate. It is swapped for COUNT of the id column in the generated SQL text
	            // before the statement is prepared.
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
				// One ? is written per objective id and the ids are appended in the same order.
				// Three ids give "IN ( ?, ?, ?)" and three parameters after the deleted flag.
				params.addAll(objectiveIds);

				krQuery.where(where.toString(), params.toArray())
				.group("objective_id".toUpperCase());

				String krSql = krQuery.getSql(KeyResultEntity.class);
				//Replace dummy field with required
				StringBuilder countField = new StringBuilder();
				countField.append(" COUNT(").append(krQuery.processId("id".toUpperCase())).append(")");
				// The placeholder is looked up in its processId form so that it matches the text
				// as it appears in the generated SQL. replaceFirst changes only its first
				// occurrence, which is in the select list.
				krSql = krSql.replaceFirst(krQuery.processId(dummyCountField), countField.toString());

				try (
						PreparedStatement stmt = connection.prepareStatement(
								krSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
				) {
					krQuery.setParameters(stmt);
					krQuery.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						krQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							// Column 1 is the grouped objective id and column 2 the count,
							// following the select order objective_id then placeholder.
							Long objId = rs.getLong(1);
							Long count = rs.getLong(2);
							result.put(objId, count);
						}
					}
				}
    		}catch (Exception e) {
    			logger.error("Error in getBulkKRCount", e);
			}
    		return result;
    	});
	}

	/**
	 * Returns the highest INDEX_NUMBER among the objective's live key results by reading only the
	 * top row of a descending sort. It returns 0 both when there are no live key results and when
	 * the only one has index 0, so the value alone does not tell these apart.
	 */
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
		// Sort.Direction.DESC prints as DESC, giving "INDEX_NUMBER DESC".
		order.append("index_number".toUpperCase()).append(" ").append(Sort.Direction.DESC);
		query.order(order.toString());
		//Get only one KR from DB
		query.limit(1);

		KeyResultEntity[] keyResults= ao.find(KeyResultEntity.class, query);
		int maxIndexNumber = 0;
		// With no live rows the array is empty and the default of 0 is kept.
		if (keyResults.length > 0) {
			maxIndexNumber = keyResults[0].getIndexNumber();
		}
	    return maxIndexNumber;
	}

	/**
	 * Delegates to findByObjectiveIds with a null company id and a fresh converter config, then
	 * takes the one group for this objective. A null or non-positive id returns an immutable empty
	 * list without querying.
	 */
	@Override
	public List<KeyResult> getKeyResults(Long companyId, Long objectiveId) {

		if (objectiveId != null) {
			if (objectiveId > 0) {
				Map<Long, List<KeyResult>> result = this.findByObjectiveIds(null,
						Arrays.asList(objectiveId), new KeyResultConverterConfig());
				return result.getOrDefault(objectiveId, Collections.emptyList());
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Lists live key results of the objective whose type is the Jira issues selection. This is a
	 * plain AO query without joins, so the objective's own deleted flag plays no part.
	 */
	@Override
	public List<KeyResult> getJiraIssues(Long companyId, Long objectiveId) {
		List<Object> paramArray = new ArrayList<Object>();
		StringBuilder whereClause = new StringBuilder();

		Query q = null;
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

	/**
	 * Finds live key results carrying the issue id whose objective is also live. The inner join on
	 * the objective drops key results whose objective row does not join. Parameters follow
	 * placeholder order: issue id, key result flag, objective flag.
	 */
	@Override
	public List<KeyResult> getIssueContainedKeyResults(Long companyId, Long issueId, KeyResultConverterConfig krConverterConfig){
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

	/**
	 * Matches the issue key as a case-insensitive substring of the title: both sides are
	 * lower-cased and the key is wrapped in %. So key proj-12 matches titles containing PROJ-12
	 * and also PROJ-123. Only Jira-issue key results under live objectives are returned. The title
	 * column is quoted through DaoHelper before use.
	 */
	@Override
	public List<KeyResult> getIssueContainedKeyResults(Long companyId, String issueKey, KeyResultConverterConfig krConverterConfig) {
		String objectiveAlies = "O";
		String keyResultAlies = "K";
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

	/**
	 * Finds actions for an issue id where the action, its key result and the objective are all
	 * live, joining action to key result to objective. The four placeholders bind false, false,
	 * false and then the issue id, in the order the where text lists them.
	 */
	@Override
	public List<KeyResultAction> getIssueContainedKeyResultActions(Long companyId, Long issueId, KeyResultActionConverterConfig krActionConverterConfig) {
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

	/**
	 * Uses the same joins as the issue-id variant. Here the issue key must equal the action title
	 * exactly and the action type must be the Jira issues type, so a title with extra text does
	 * not match.
	 */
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

	/**
	 * Inserts an action with columns taken directly from the vo, leaving OWNER_ID null when no
	 * owner is given. It then records INSERTED action history against the action's key result. The
	 * key result must be present because its id is read directly.
	 */
	@Override
	public KeyResultAction addAction(Long companyId, KeyResultActionVo keyResultActionVo, KeyResultActionConverterConfig krActionConverterConfig) {

		KeyResultActionEntity keyResultActionEntity = ao.create(KeyResultActionEntity.class, new DBParam("title".toUpperCase(), keyResultActionVo.getTitle()), new DBParam("due_date".toUpperCase(), keyResultActionVo.getDueDate()), new DBParam("key_result_id".toUpperCase(), keyResultActionVo.getKeyResult().getId()), new DBParam("is_deleted".toUpperCase(), keyResultActionVo.getIsDeleted()), new DBParam("issue_id".toUpperCase(),keyResultActionVo.getIssueId()), new DBParam("issue_details".toUpperCase(),keyResultActionVo.getIssueDetails()), new DBParam("progress_percentage".toUpperCase(), keyResultActionVo.getProgress()), new DBParam("owner_id".toUpperCase(), keyResultActionVo.getOwner() != null ?  keyResultActionVo.getOwner().getId() : null), new DBParam("action_type".toUpperCase(),keyResultActionVo.getType()));
		AOUtils.setAuditInfoOnCreate(keyResultActionEntity, authContext);
		
		KeyResultAction keyResultAction = KeyResultActionConverter.toKeyResultActionImpl(keyResultActionEntity, krActionConverterConfig);
		
		createKeyResultActionHistory(keyResultAction, HistoryAction.INSERTED);
		
		return keyResultAction;
	}

	/**
	 * Soft-deletes the action and writes DELETED history. The snapshot is converted after saving,
	 * so the history is built from the action as now stored.
	 */
	public void deleteAction(Long companyId, KeyResultAction keyResultAction) {
		KeyResultActionEntity entity = ao.get(KeyResultActionEntity.class, keyResultAction.getId());
		
		entity.setIsDeleted(Boolean.TRUE);
		entity.save();
		
		// Owner and key result sub-configs are set so that the converted action includes both. The
		// history writer reads the key result id from it for KR_ID.
		KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
		krActionConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		krActionConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
		
		KeyResultAction krAction = KeyResultActionConverter.toKeyResultActionImpl(entity, krActionConverterConfig);		
		createKeyResultActionHistory(krAction, HistoryAction.DELETED);
	}

	/**
	 * Looks up a live action by id. When none matches, null is passed to the converter, so the
	 * result on a miss is whatever toKeyResultActionImpl returns for null.
	 */
	@Override
	public KeyResultAction findActionById(Long companyId, Long actionId, KeyResultActionConverterConfig krActionConverterConfig) {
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

	/**
	 * Partial update for an action. A null title, due date, deleted flag, progress, type or issue
	 * details keeps the stored value; an empty title does too. Owner and key result are taken as
	 * given. A missing key result, or one with id 0 or less, detaches the action, whereas the key
	 * result update keeps the objective in that case.
	 */
	@Override
	public KeyResultAction updateAction(Long companyId, KeyResultActionVo keyResultActionVo) {
		KeyResultActionEntity krActionEntity = ao.get(KeyResultActionEntity.class, keyResultActionVo.getId());

		KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
		krActionConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
		krActionConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		KeyResultAction oldState = null;

		if (krActionEntity != null) {

			// Converted with the same config used after saving, so old and new states are
			// comparable in getHistoryJson.
			oldState = KeyResultActionConverter.toKeyResultActionImpl(krActionEntity, krActionConverterConfig);

			// An empty title is mapped to null, so orElse falls back to the stored title. The
			// other Optional chains below also fall back to the stored value, so null inputs
			// keep existing fields.
			krActionEntity.setTitle(Optional.ofNullable(keyResultActionVo.getTitle())
					.map(val -> val.length() > 0 ? val : null)
					.orElse(krActionEntity.getTitle()));

			krActionEntity.setDueDate(Optional.ofNullable(keyResultActionVo.getDueDate()).map(val -> val)
					.orElse(krActionEntity.getDueDate()));

			krActionEntity.setIsDeleted(Optional.ofNullable(keyResultActionVo.getIsDeleted()).map(val -> val)
					.orElse(krActionEntity.getIsDeleted()));

			// A null owner in the vo clears the action owner.
			if (keyResultActionVo.getOwner() != null) {
				UserEntity owner = ao.get(UserEntity.class, keyResultActionVo.getOwner().getId());
				krActionEntity.setOwner(owner);
			} else {
				krActionEntity.setOwner(null);
			}

			if (keyResultActionVo.getKeyResult() != null && keyResultActionVo.getKeyResult().getId() > 0) {
				KeyResultEntity keyResult = ao.get(KeyResultEntity.class, keyResultActionVo.getKeyResult().getId());
				krActionEntity.setKeyResult(keyResult);
			} else {
				krActionEntity.setKeyResult(null);
			}

			krActionEntity.setProgress(
					Optional.ofNullable(keyResultActionVo.getProgress()).map(val -> val).orElse(krActionEntity.getProgress()));

			krActionEntity
					.setType(Optional.ofNullable(keyResultActionVo.getType()).map(val -> val).orElse(krActionEntity.getType()));
			
			krActionEntity.setIssueDetails(Optional.ofNullable(keyResultActionVo.getIssueDetails())
			.map(val -> val).orElse(krActionEntity.getIssueDetails()));

			AOUtils.setAuditInfoOnModify(krActionEntity, authContext);

			krActionEntity.save();
		}

		// The new state is converted even when no entity was found, with oldState left null in
		// that case.
		KeyResultAction keyResultAction = KeyResultActionConverter.toKeyResultActionImpl(krActionEntity, krActionConverterConfig);
		keyResultAction.setOldState(oldState);

		createKeyResultActionHistory(keyResultAction, HistoryAction.UPDATED);

		return keyResultAction;
	}

	/**
	 * Single-id wrapper over getBulkActions. A null id, or an id with no live actions, returns an
	 * immutable empty list.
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
	 * Counts live actions per key result, using the same placeholder-and-replace technique as
	 * getBulkKRCount. Key results with no live actions are missing from the map. Only the action
	 * table is queried, so the key result's own deleted flag plays no part.
	 */
	public Map<Long, Long> getBulkActionCount(Long companyId, List<Long> keyResultIds) {
		if (CollectionUtils.isEmpty(keyResultIds)) {
			return Collections.emptyMap();
		}

		// true is for readonly
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			Map<Long, Long> result = new HashMap<Long, Long>();
			try {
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
				// Parameters are the deleted flag first, then the ids in the order their
				// placeholders were written.
				params.addAll(keyResultIds);

				actionQuery.where(where.toString(), params.toArray())
						.group("key_result_id".toUpperCase());

				String actionSql = actionQuery.getSql(KeyResultActionEntity.class);
				
				// The placeholder column is swapped for the real COUNT expression
				StringBuilder countField = new StringBuilder();
				// The placeholder column is found in its processId form and replaced by COUNT over
				// the processed id column.
				countField.append(" COUNT(").append(actionQuery.processId("id".toUpperCase())).append(")");
				actionSql = actionSql.replaceFirst(actionQuery.processId(dummyCountField), countField.toString());

				try (PreparedStatement stmt = connection.prepareStatement(actionSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					actionQuery.setParameters(stmt);
					actionQuery.setQueryStatementProperties(stmt);

					// Count actions per key result
					try (ResultSet rs = stmt.executeQuery()) {
						actionQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							// Columns follow the select list: key result id, then the count.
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

	/**
	 * Lists grade rows for one objective and key result. Unless the status equals the closed
	 * status, rows are further limited to those created by the logged-in user. For a closed
	 * objective, every user's grades are returned.
	 */
	@Override
	public List<ObjectiveGrade> getGrades(Long companyId, Long objectiveId, Long status, Long keyResultId, Long loggedInUserId,
			ObjectiveGradeConverterConfig config) {

		List<Object> paramArray = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		Query q = null;

		whereClause.append("objective_id".toUpperCase()).append(" = ? ").append(" AND ");
		whereClause.append("okr_id".toUpperCase()).append(" = ? ");
		paramArray.add(objectiveId);
		paramArray.add(keyResultId);

		// The creator condition and its parameter are added together, keeping the third
		// placeholder bound to loggedInUserId.
		if (!status.equals(ObjectiveStatusEnum.CLOSED.getStatus())) {
			whereClause.append(" AND ").append("creator_id".toUpperCase()).append(" = ? ");
			paramArray.add(loggedInUserId);
		}

		q = Query.select().where(whereClause.toString(), paramArray.toArray());

		ObjectiveGradeEntity[] entities = ao.find(ObjectiveGradeEntity.class, q);

		return ObjectiveGradeConverter.objGradeEntiColleToObjeGradeColle(Lists.newArrayList(entities), config);
	}

	/**
	 * Returns live JQL-type key results whose objective is live, joining the objective on its id.
	 */
	@Override
	public List<KeyResult> getAllJqlKeyResult(Long companyId, KeyResultConverterConfig krConverterConfig) {

		String objectiveAlies = "O";
		String keyResultAlies = "K";

		Query q = Query.select().alias(KeyResultEntity.class,keyResultAlies).alias(ObjectiveEntity.class, objectiveAlies).join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + keyResultAlies + "." + "objective_id".toUpperCase()).
				where(keyResultAlies + "." + "okr_type".toUpperCase() + " = ? AND " +
						keyResultAlies + "." + "is_deleted".toUpperCase() + " = ? AND " +
						objectiveAlies + "." + "is_deleted".toUpperCase() + " = ? ",
						new Object[] {KeyResultsEnum.JQL.getSelection(), Boolean.FALSE, Boolean.FALSE});

		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);

		return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
	}

    /**
     * Selects live key results due for a reminder. Conditions: reminder date on or before the
     * given date; due date on or after it; owner, type and frequency in the given lists; and a
     * live objective whose status is in statusIds. Each list becomes an IN list of placeholders,
     * and parameters are appended in exactly the order the placeholders appear.
     */
    @Override
    public List<KeyResult> findKrReminderList(Date reminderDate, List<Long> statusIds, List<Long> typeIds, List<Long> frequencyIds, List<Long> ownerIds, KeyResultConverterConfig krConverterConfig) {
        String objectiveAlies = "O";
        String keyResultAlies = "KR";

        String ownerIdsList = String.join(", ", Iterables.transform(ownerIds, Functions.constant("?")));
        String typeIdsList = String.join(", ", Iterables.transform(typeIds, Functions.constant("?")));
        String frequencyIdsList = String.join(", ", Iterables.transform(frequencyIds, Functions.constant("?")));
        String statusIdsList = String.join(", ", Iterables.transform(statusIds, Functions.constant("?")));

        StringBuilder whereClause = new StringBuilder();

        whereClause.append(keyResultAlies + "." + "is_deleted".toUpperCase()).append(" = ? AND ");
        whereClause.append(keyResultAlies + "." + "reminder_date".toUpperCase()).append(" <= ? AND ");
        whereClause.append(keyResultAlies + "." + "due_date".toUpperCase()).append(" >= ? AND ");
        whereClause.append(keyResultAlies + "." + "owner_id".toUpperCase()).append(" IN ( " + ownerIdsList + " ) AND ");
        whereClause.append(keyResultAlies + "." + "okr_type".toUpperCase()).append(" IN ( " + typeIdsList + " ) AND ");
        whereClause.append(keyResultAlies + "." + "reminder_frequency".toUpperCase()).append(" IN ( " + frequencyIdsList + " ) AND ");


        whereClause.append(objectiveAlies + "." + "is_deleted".toUpperCase()).append(" = ? AND ");
        whereClause.append(objectiveAlies + "." + "status".toUpperCase()).append(" IN ( " + statusIdsList + " )");

        List<Object> paramArray = new ArrayList<Object>();
        paramArray.add(false);
        // The same date fills both the reminder bound and the due bound. For a date D, a key
        // result reminding on D-1 and due D+5 matches; one due D-1 does not.
        paramArray.add(reminderDate);

        paramArray.add(reminderDate);
        paramArray.addAll(ownerIds);
        paramArray.addAll(typeIds);
        paramArray.addAll(frequencyIds);

        paramArray.add(false);
        paramArray.addAll(statusIds);

        Query q = Query.select()
                .alias(KeyResultEntity.class, keyResultAlies)
                .alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + keyResultAlies + "." + "objective_id".toUpperCase())
                .where(whereClause.toString(), paramArray.toArray());

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);

        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

    /**
     * Pages over key results of the given types whose objective is live, optionally including
     * deleted key results. The total is counted before limit and offset are applied, so it covers
     * all matching rows. Rows are ordered by key result id so that pages do not overlap.
     */
    @Override
    public Page<KeyResult> findAll(Long companyId, List<Long> typeIds, boolean includeDeleted, KeyResultConverterConfig krConverterConfig, Pageable pageable) {
        String objectiveAlies = "O";
        String keyResultAlies = "KR";

        String typeIdsList = String.join(", ", Iterables.transform(typeIds, Functions.constant("?")));

        StringBuilder whereClause = new StringBuilder();

        List<Object> paramArray = new ArrayList<>();

        // When deleted rows are included, the type list becomes the first condition and no flag
        // parameter is added, which keeps the parameters aligned with the text.
        if (!includeDeleted) {
            whereClause.append(keyResultAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? AND ");
            paramArray.add(false);
        }
        whereClause.append(keyResultAlies).append(".").append("okr_type".toUpperCase()).append(" IN ( " + typeIdsList + " ) AND ");
        whereClause.append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ?");

        paramArray.addAll(typeIds);

        paramArray.add(false);

        Query q = Query.select()
                .alias(KeyResultEntity.class, keyResultAlies)
                .alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + keyResultAlies + "." + "objective_id".toUpperCase())
                .where(whereClause.toString(), paramArray.toArray());

        // Counted on the query before paging is set, so the total is the full match count.
        int total = ao.count(KeyResultEntity.class, q);

        // Pageable.getOffset is a long and is narrowed to int. Page size 20 at offset 40 returns
        // rows 41 to 60 in id order.
        q.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

        StringBuilder orderClause = new StringBuilder();
        orderClause.append(keyResultAlies).append(".").append("id".toUpperCase()).append(" ASC");
        q.order(orderClause.toString());


        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);

        List<KeyResult> krList = KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);

        return new PageImpl<>(krList, pageable, total);
    }

    /**
     * True when at least one live key result of the objective carries the issue id.
     */
    @Override
    public Boolean getIfIssueExists(Long companyId, Long objectiveId, Long issueId) {
        StringBuilder whereClause = new StringBuilder();

        whereClause.append("objective_id".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("issue_id".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");


        List<Object> paramArray = new ArrayList<Object>();
        paramArray.add(objectiveId);
        paramArray.add(issueId);
        paramArray.add(false);

        Query q = Query.select()
                .where(whereClause.toString(), paramArray.toArray());

        return ao.count(KeyResultEntity.class, q) > 0;
    }

    /**
     * Returns live Jira-issue key results whose issue id is in the list. Parameters are bound in
     * the order type, ids, deleted flag.
     */
    @Override
    public List<KeyResult> getAllByIssueId(Long companyId, List<Long> issueIds, KeyResultConverterConfig krConverterConfig) {
        String issueIdsList = String.join(", ", Iterables.transform(issueIds, Functions.constant("?")));

        StringBuilder whereClause = new StringBuilder();

        whereClause.append("okr_type".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("issue_id".toUpperCase()).append(" IN ( ").append(issueIdsList).append(")").append(" AND ");
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");


        List<Object> paramArray = new ArrayList<>();
        paramArray.add(KeyResultsEnum.JIRA_ISSUES.getSelection());
        paramArray.addAll(issueIds);
        paramArray.add(false);

        Query q = Query.select()
                .where(whereClause.toString(), paramArray.toArray());

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);

        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

    /**
     * Changes only INDEX_NUMBER, copied as given, and records the before and after states as
     * UPDATED history. Other key results of the objective are not renumbered here.
     */
    @Override
    public KeyResult updateKrSequence(Long companyId, KeyResultVo keyResultVo) {
        KeyResultEntity entity = ao.get(KeyResultEntity.class, keyResultVo.getId());

        KeyResult oldState = KeyResultConverter.toKeyResultImpl(entity, new KeyResultConverterConfig());

        entity.setIndexNumber(keyResultVo.getIndexNumber());

        entity.save();

        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(entity, new KeyResultConverterConfig());

        keyResult.setOldState(oldState);

        createKeyResultHistory(keyResult, HistoryAction.UPDATED);

        return keyResult;
    }

    /**
     * Changes only WEIGHTAGE, copied as given including null, and records the before and after
     * states as UPDATED history.
     */
    @Override
    public KeyResult updateKrWeightage(Long companyId, KeyResultVo keyResultVo) {
        KeyResultEntity entity = ao.get(KeyResultEntity.class, keyResultVo.getId());

        KeyResult oldState = KeyResultConverter.toKeyResultImpl(entity, new KeyResultConverterConfig());

        entity.setWeightage(keyResultVo.getWeightage());

        entity.save();

        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(entity, new KeyResultConverterConfig());

        keyResult.setOldState(oldState);

        createKeyResultHistory(keyResult, HistoryAction.UPDATED);

        return keyResult;
    }

    /**
     * Lists key results of one objective with the given types that the user may view and that have
     * no live action for the issue yet. A NOT EXISTS subquery correlated on the key result id
     * excludes those already linked. The view-permission clause is appended last.
     */
    @Override
    public List<KeyResult> findKrListForLinkAsAnAction(Long companyId, Long objectiveId, List<Long> typeIds, Long issueId, User loggedInUser, ViewPermFilter vpf) {
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());

        // A missing setting, or a value other than true ignoring case, leaves units disabled for
        // the permission clause.
        boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);


        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {

            List<KeyResult> result = new ArrayList<>();

            try {

                /**
                 * Query Initialization
                 */
                String fieldStr = StringUtils.join(KeyResultBuilder.getFields(), ", ");

                JdbcQuery jdbcQuery = new JdbcQuery(connection, ao, fieldStr, false);

                /**
                 * From Clause
                 */
                jdbcQuery.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");


                StringBuilder onClause = new StringBuilder();
                onClause.append("kr").append(".").append("objective_id".toUpperCase());
                onClause.append(" = ").append("o.").append("id".toUpperCase());
                jdbcQuery.join(ObjectiveEntity.class, onClause.toString()).alias(ObjectiveEntity.class, "o");

                onClause = new StringBuilder();
                onClause.append("kr").append(".").append("owner_id".toUpperCase());
                onClause.append(" = ").append("u").append(".").append("id".toUpperCase());
                jdbcQuery.join(UserEntity.class, onClause.toString(), "LEFT");
                jdbcQuery.alias(UserEntity.class, "u");


                /**
                 * Where Clause
                 */
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                whereClause.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);

                whereClause.append(" AND ");

                whereClause.append("kr").append(".").append("objective_id".toUpperCase()).append(" = ? ");
                params.add(objectiveId);

                whereClause.append(" AND ");

                whereClause.append("kr").append(".").append("okr_type".toUpperCase()).append(" IN ( ").append(String.join(", ", Iterables.transform(typeIds, Functions.constant("?")))).append(")"); // OKR type
                params.addAll(typeIds); // OKR type

                // The subquery's SQL text is embedded inside NOT EXISTS, so its placeholders are
                // bound through the outer statement. Its parameters are therefore appended to the
                // outer list at the point where the text is placed.
                JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);

                subQ.from(KeyResultActionEntity.class).alias(KeyResultActionEntity.class, "kra");

                StringBuilder subWhere = new StringBuilder();
                List<Object> subParams = new ArrayList<>();

                // Correlates the subquery with the outer kr row, so the condition is checked per
                // key result.
                subWhere.append("kra").append(".").append("key_result_id".toUpperCase()).append(" = ").append("kr").append(".").append(subQ.processId("id".toUpperCase()));
                subWhere.append(" AND ");
                subWhere.append("kra").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                subParams.add(false);
                subWhere.append(" AND ");
                subWhere.append("kra").append(".").append("issue_id".toUpperCase()).append(" = ? ");
                subParams.add(issueId);

                subQ.where(subWhere.toString(), subParams.toArray());

                String actionSubQSql = subQ.getSql(KeyResultActionEntity.class);

                whereClause.append(" AND "); // NOT EXISTS -- KEY RESULT ACTION
                whereClause.append(" NOT EXISTS (").append(actionSubQSql).append(")");
                params.addAll(subParams); // NOT EXISTS -- KEY RESULT ACTION

                // Permission conditions and their parameters come after everything above, keeping
                // text and parameter order aligned.
                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled);

                jdbcQuery.where(whereClause.toString(), params.toArray());

                String sql = jdbcQuery.getSql(KeyResultEntity.class);

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                    jdbcQuery.setParameters(stmt);

                    jdbcQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {

                        jdbcQuery.setQueryResultSetProperties(rs);

                        while (rs.next()) {
                            KeyResult kr = KeyResultBuilder.build(rs);
                            result.add(kr);
                        }
                    }
                }


            } catch (Exception e) {
                logger.error("Error in findKrListForLinkAsAnAction", e);
            }

            return result;
        });
    }

    /**
     * Pages through key results that have a live action for the issue, filtered by type and view
     * permission, ordered by key result id. The count query runs first; the page query runs only
     * when the count is positive. Each returned key result then gets the first live matching
     * action as its only child.
     */
    @Override
    public Page<KeyResult> findKrListByIssueAction(Long companyId, List<Long> typeIds, Long issueId, User loggedInUser, ViewPermFilter vpf, Pageable req) {
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());

        boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        Page<KeyResult> keyResults = executor.execute(connection -> {

            List<KeyResult> result = new ArrayList<>();
            int total = 0;

            try {
                /**
                 * Query Initialization
                 */
                String fieldStr = StringUtils.join(KeyResultBuilder.getFields(), ", ");

                JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);

                /**
                 * From Clause
                 */
                query.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");


                StringBuilder on = new StringBuilder();
                on.append("kr").append(".").append("id".toUpperCase());
                on.append(" = ").append("kra").append(".").append("key_result_id".toUpperCase());
                query.join(KeyResultActionEntity.class, on.toString()).alias(KeyResultActionEntity.class, "kra");

                on = new StringBuilder();
                on.append("kr").append(".").append("objective_id".toUpperCase());
                on.append(" = ").append("o.").append("id".toUpperCase());
                query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

                on = new StringBuilder();
                on.append("kr").append(".").append("owner_id".toUpperCase());
                on.append(" = ").append("u").append(".").append("id".toUpperCase());
                query.join(UserEntity.class, on.toString(), "LEFT");
                query.alias(UserEntity.class, "u");

                /**
                 * Where Clause
                 */
                StringBuilder where = new StringBuilder();
                List<Object> params = new ArrayList<>();

                where.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);

                where.append(" AND ");

                where.append("kra").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);

                where.append(" AND ");

                where.append("kr").append(".").append("okr_type".toUpperCase()).append(" IN ( ").append(String.join(", ", Iterables.transform(typeIds, Functions.constant("?")))).append(")"); // OKR type
                params.addAll(typeIds);

                where.append(" AND ");

                where.append("kra").append(".").append("issue_id".toUpperCase()).append(" = ? ");
                params.add(issueId);

                /**
                 * Permission Clause
                 */
                buildPermissionWhereClause(connection, loggedInUser, vpf, where, params, unitsEnabled);

                query.where(where.toString(), params.toArray());


                // The count SQL is taken before offset, limit and order are set, so the total
                // covers every matching row.
                String countSql = query.getSql(KeyResultEntity.class, true);


                // The offset is page number times page size, so page 2 of size 20 starts at row
                // 40.
                query.offset(req.getPageNumber() * req.getPageSize()).limit(req.getPageSize());
                query.order(new StringBuilder("kr").append(".").append("id".toUpperCase()).append(" ASC").toString());


                String sql = query.getSql(KeyResultEntity.class);

                try (PreparedStatement stmtCountKr = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                    query.setParameters(stmtCountKr);

                    try (ResultSet rsCountKr = stmtCountKr.executeQuery()) {

                        // An empty count result counts as 0.
                        total = rsCountKr.next() ? rsCountKr.getInt(1) : 0;
                    }


                    // When nothing matches, the page query is skipped and an empty page with total
                    // 0 is returned.
                    if (total > 0) {

                        try (PreparedStatement stmtKr = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                            query.setParameters(stmtKr);

                            query.setQueryStatementProperties(stmtKr);

                            try (ResultSet rsKr = stmtKr.executeQuery()) {

                                query.setQueryResultSetProperties(rsKr);

                                while (rsKr.next()) {
                                    KeyResult kr = KeyResultBuilder.build(rsKr);
                                    result.add(kr);
                                }
                            }
                        }
                    }
                }


            } catch (Exception e) {
                logger.error("Error in findKrListByIssueAction", e);
            }

            return new PageImpl<>(result, req, total);
        });

        // Runs after the executor returns, issuing one extra query per key result on the page. The
        // first live action for the issue found is set as the key result's children list.
        for (KeyResult kr : keyResults) {
            StringBuilder clause = new StringBuilder();
            clause.append("key_result_id".toUpperCase()).append(" = ? ");
            clause.append(" AND ");
            clause.append("issue_id".toUpperCase()).append(" = ? ");
            clause.append(" AND ");
            clause.append("is_deleted".toUpperCase()).append(" = ? ");

            Query q = Query.select().from(KeyResultActionEntity.class).where(clause.toString(), kr.getId(), issueId, false);

            KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class, q);

            if (entities != null && entities.length > 0) {
                KeyResultAction kra = KeyResultActionConverter.toKeyResultActionImpl(entities[0], new KeyResultActionConverterConfig());
                kr.setChildren(Arrays.asList(kra));
            }
        }


        return keyResults;
    }

    /**
     * Sets due date and owner together, both as given, and logs UPDATED history. The owner must
     * not be null because its id is read directly; a null due date clears the due date.
     */
    @Override
    public KeyResult updateIssueDueDateOwner(Long companyId, Long krId, Date dueDate, User owner) {
        KeyResultEntity entity = ao.get(KeyResultEntity.class, krId);

        KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
        krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());

        KeyResult oldState = KeyResultConverter.toKeyResultImpl(entity, krConverterConfig);

        UserEntity ownerEntity = ao.get(UserEntity.class, owner.getId());

        entity.setDueDate(dueDate);
        entity.setOwner(ownerEntity);

        entity.save();

        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(entity, krConverterConfig);

        keyResult.setOldState(oldState);

        createKeyResultHistory(keyResult, HistoryAction.UPDATED);

        return keyResult;
    }

	/*
	 * Key result DAO implementation backed by Active Objects and plain JDBC queries.
	 */

    @Override
    public Map<Long, List<KeyResult>> findByObjectiveIds(Long companyId,
                                                         List<Long> objectiveIds,
                                                         KeyResultConverterConfig krConverterConfig) {
        // Loads live key results of live objectives for many objective ids in one statement and
        // groups them by objective id. Objectives with none are missing from the map. Owner teams
        // are filled in afterwards by setRelatedData on the same connection. A null or empty list
        // returns an immutable empty map without opening a transaction.
        if (CollectionUtils.isNotEmpty(objectiveIds)) {
            final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
            return executor.execute(connection -> {
                Map<Long, List<KeyResult>> result = new HashMap<>();
                final String fields = StringUtils.join(KeyResultBuilder.getFields(), ", ");
                try {
                    JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                    query.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");

                    StringBuilder on = new StringBuilder();
                    on.append("kr").append(".").append("objective_id".toUpperCase());
                    on.append(" = ");
                    on.append("o").append(".").append("id".toUpperCase());
                    // An inner join on the objective drops key results whose objective does not
                    // join and allows the objective's deleted flag to be filtered.
                    query.join(ObjectiveEntity.class, on.toString());
                    query.alias(ObjectiveEntity.class, "o");

                    on = new StringBuilder();
                    on.append("kr").append(".").append("owner_id".toUpperCase());
                    on.append(" = ");
                    on.append("u").append(".").append("id".toUpperCase());
                    query.join(UserEntity.class, on.toString(), "LEFT");
                    query.alias(UserEntity.class, "u");

                    StringBuilder qStr = new StringBuilder();
                    List<Object> params = new ArrayList<>();
                    // Fills both the where text and its parameter list, in matching order, for the
                    // deleted flags and the batched id lists.
                    buildFindByObjectiveIdsQuery(objectiveIds, qStr, params);

                    StringBuilder order = new StringBuilder();
                    order.append("objective_id".toUpperCase()).append(" ").append(Sort.Direction.ASC);
                    order.append(", ").append("index_number".toUpperCase()).append(" ").append(Sort.Direction.ASC);

                    // Ordered by INDEX_NUMBER. Grouping by objective happens in the map, so each
                    // objective's list keeps index order.
                    query.where(qStr.toString(), params.toArray()).order("index_number".toUpperCase());

                    String sql = query.getSql(KeyResultEntity.class);
                    TimeLogger.debugLog("###### ObjectiveDaoImpl findByObjectiveIds sql query: " + sql);
                    TimeLogger.debugLog("###### ObjectiveDaoImpl findByObjectiveIds sql query params: " +
                            Arrays.toString(params.toArray()));

                    try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        query.setParameters(stmt);
                        query.setQueryStatementProperties(stmt);
                        executeFindByObjectiveIdsQuery(stmt, query, result);
                        // Runs after the rows are read and while the connection is still open,
                        // because the owner team lookup issues its own query.
                        setRelatedData(connection, result, krConverterConfig);
                    }
                } catch (SQLException e) {
                    logger.error("Error in findByObjectiveIds", e);
                }
                return result;
            });
        }
        return Collections.emptyMap();
    }

    /**
     * Appends each built key result to the list for its objective id, creating the list the first
     * time that objective is seen. An exception while reading stops the loop and is logged; the
     * groups read so far stay in the map.
     */
    private void executeFindByObjectiveIdsQuery(PreparedStatement stmt, JdbcQuery query, Map<Long, List<KeyResult>> result) {
        try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while (rs.next()) {
                KeyResult kr = KeyResultBuilder.build(rs);

                List<KeyResult> list = result.getOrDefault(kr.getObjective().getId(), new ArrayList<>());
                list.add(kr);
                result.put(kr.getObjective().getId(), list);
            }
        } catch (Exception e) {
            logger.error("Error in findByObjectiveIds", e);
        }
    }

    /**
     * Splits the ids into batches through getTypeChunkList with 100 and ORs one IN list per batch
     * inside parentheses, appending each batch's ids in the same order. If 250 ids yield batches
     * of 100, 100 and 50, the clause is (IN 100 ? OR IN 100 ? OR IN 50 ?), with 252 parameters
     * including the two deleted flags.
     */
    private void buildFindByObjectiveIdsQuery(List<Long> objectiveIds, StringBuilder qStr,
                                              List<Object> params) {
        qStr.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(false);
        qStr.append(" AND ");
        qStr.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(false);
        qStr.append(" AND ");

        List<List<Long>> objBatches = CommonUtils.getTypeChunkList(new ArrayList<>(objectiveIds),
                100);
        qStr.append("(");
        int count = 0;
        for (List<Long> batch : objBatches) {
            if (count > 0) {
                qStr.append(" OR ");
            }
            qStr.append("kr").append(".").append("objective_id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(batch, Functions.constant("?")))).append(")");
            params.addAll(batch);
            count++;
        }
        qStr.append(")");
    }

    /**
     * Only owner teams are loaded, and only when the converter config carries an owner sub-config.
     */
    private void setRelatedData(Connection connection, Map<Long, List<KeyResult>> objKrsMap,
                                KeyResultConverterConfig krConverterConfig) {
        // include owner teams
        if (krConverterConfig != null && krConverterConfig.getOwnerConverterConfig() != null) {
            setOwnerTeams(connection, objKrsMap);
        }
    }

    /**
     * Collects the distinct owner ids of all key results and loads their non-deleted teams through
     * USER_TEAM in one query. Each owned key result then gets a set of its owner's teams. Owners
     * with no team rows are left unchanged, and nothing is queried when no key result has an
     * owner.
     */
    private void setOwnerTeams(Connection connection, Map<Long, List<KeyResult>> krsMap) {
        Map<Long, List<TeamVo>> userTeamsMap = new HashMap<>();

        // The collector fills one HashSet, so an owner of several key results is looked up once.
        Set<Long> userIds = krsMap.values().stream().map(list -> list)
                .collect(HashSet::new,
                        (userIdSet, list) -> userIdSet.addAll(list.stream().filter(kr -> kr.getOwner() != null).map(kr -> kr.getOwner().getId()).collect(Collectors.toList())),
                        (result, krIdSet) -> result.addAll(krIdSet));

        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }

        List<String> krTeamFields = new ArrayList<>();
        krTeamFields.add("t." + "id".toUpperCase());
        krTeamFields.add("t." + "name".toUpperCase());
        krTeamFields.add("t." + "is_active".toUpperCase());
        krTeamFields.add("ut." + "user_id".toUpperCase());
        String tFieldsStr = StringUtils.join(krTeamFields, ",");
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();

        try {
            JdbcQuery krTeamSelectQuery = new JdbcQuery(connection, ao, tFieldsStr, false);
            krTeamSelectQuery.alias(TeamEntity.class, "t")
                    .alias(UserTeamEntity.class, "ut")
                    .join(UserTeamEntity.class, "ut." + "team_id".toUpperCase()
                            + " = t." + "id".toUpperCase());

            buildSetOwnerTeamsQuery(userIds, params, whereClause);
            krTeamSelectQuery.where(whereClause.toString(), params.toArray());

            String querySql = krTeamSelectQuery.getSql(TeamEntity.class);
            try (PreparedStatement stmtTeams = connection.prepareStatement(querySql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                krTeamSelectQuery.setParameters(stmtTeams);
                executeSetOwnerTeamsQuery(stmtTeams, userTeamsMap);
            }

            for (List<KeyResult> krList : krsMap.values()) {
                for (KeyResult kr : krList) {
                    if (kr.getOwner() != null && userTeamsMap.get(kr.getOwner().getId()) != null) {
                        // Each key result receives its own HashSet built from the owner's list.
                        kr.getOwner().setTeams(new HashSet<>(userTeamsMap.get(kr.getOwner().getId())));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception in setOwnerTeams", e);
        }
    }

    /**
     * Reads columns in select order (team id, name, active flag, user id) and appends a TeamVo to
     * that user's list, creating the list on the user's first row. A user in several teams gets
     * one entry per team row.
     */
    private void executeSetOwnerTeamsQuery(PreparedStatement stmtTeams, Map<Long, List<TeamVo>> userTeamsMap) {
        try (ResultSet rsKrOwnerTeams = stmtTeams.executeQuery()) {
            while (rsKrOwnerTeams.next()) {
                long teamId = rsKrOwnerTeams.getLong(1);
                String teamName = rsKrOwnerTeams.getString(2);
                // JDBC getBoolean returns false for a NULL, so a team with no IS_ACTIVE value
                // reads as inactive.
                Boolean isActive = rsKrOwnerTeams.getBoolean(3);
                long userId = rsKrOwnerTeams.getLong(4);

                List<TeamVo> teams = userTeamsMap.get(userId);
                if (teams == null) {
                    userTeamsMap.put(userId, new ArrayList<>());
                }

                TeamVo krOwnerTeamVo = new TeamVo(teamId, teamName);
                krOwnerTeamVo.setIsActive(isActive);
                userTeamsMap.get(userId).add(krOwnerTeamVo);
            }
        } catch (Exception e) {
            logger.error("Exception in executeSetOwnerTeamsQuery", e);
        }
    }

    /**
     * Uses the same 100-id batching as buildFindByObjectiveIdsQuery, applied to USER_ID after a
     * T.DELETED = false condition. Parameters are false, then the ids batch by batch.
     */
    private void buildSetOwnerTeamsQuery(Set<Long> userIds, List<Object> params, StringBuilder whereClause) {
        whereClause.append("t.").append("deleted".toUpperCase()).append(" = ? ");
        params.add(false);
        whereClause.append(" AND ");

        List<List<Long>> batches = CommonUtils.getTypeChunkList(new ArrayList<>(userIds),
                100);
        whereClause.append("(");
        int count = 0;
        for (List<Long> batch : batches) {
            if (count > 0) {
                whereClause.append(" OR ");
            }
            whereClause.append("ut.").append("user_id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(batch, Functions.constant("?")))).append(")");
            params.addAll(batch);
            count++;
        }
        whereClause.append(")");
    }

    /**
     * Writes an ACTION-type history row keyed by the action's key result id. This happens only
     * when the action yields non-blank history JSON and a history revision is current; otherwise
     * nothing is recorded.
     */
    private void createKeyResultActionHistory(KeyResultAction keyResultAction, HistoryAction action) {
        String jsonHistVal = keyResultAction.getHistoryJson(action);
        if (StringUtils.isNotBlank(jsonHistVal)) {
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            if (hr != null) {
                ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                        new DBParam("type".toUpperCase(), HistoryTypeEnum.ACTION.getType()),
                        new DBParam("kr_id".toUpperCase(), keyResultAction.getKeyResult().getId()),
                        new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal));
            }
        }
    }

    /**
     * Records key result history under the current revision. An UPDATED change whose JSON shows an
     * objective field with non-null old and new values is a move, and three MOVE_KEY_RESULT rows
     * are written: on the new objective, on the old objective and on the key result. Any other
     * change writes one KEY_RESULT row.
     */
    private void createKeyResultHistory(KeyResult keyResult, HistoryAction action) {
        // The revision is fetched first. When it is null nothing is written, even for a move.
        HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
        final String jsonHistVal = keyResult.getHistoryJson(action);
        if (StringUtils.isNotBlank(jsonHistVal)) {
            boolean isMoveKrAction = false;
            Long sourceObjId = null;

            // an update that changes the objective from one to another is a move of the key result
            if (HistoryAction.UPDATED.equals(action)) {
                JsonParser parser = new JsonParser();
                // The JSON is read as an object with a value array of entries holding field, old
                // and new; old.id gives the source objective. For example, an entry {field:
                // objective, old: {id: 7}, new: {id: 9}} gives sourceObjId 7, and the loop stops
                // at the first such entry.
                JsonObject jsonObj = (JsonObject) parser.parse(keyResult.getHistoryJson(action));
                if (jsonObj.has("value")) {
                    JsonArray josnArray = jsonObj.get("value").getAsJsonArray();
                    if (josnArray != null && josnArray.size() > 0) {
                        for (JsonElement ele : josnArray) {
                            JsonObject eleJsonObj = ele.getAsJsonObject();
                            String fieldName = eleJsonObj.get("field").getAsString();
                            if ("objective".equals(fieldName) && !eleJsonObj.get("old").isJsonNull()
                                    && !eleJsonObj.get("new").isJsonNull()) {
                                isMoveKrAction = true;
                                sourceObjId = eleJsonObj.get("old").getAsJsonObject().get("id").getAsLong();
                                break;
                            }
                        }
                    }
                }
            }

            if (hr != null) {
                if (isMoveKrAction) {
                    // Target objective row: the objective id comes from the saved key result,
                    // which is where it now lives.
                    ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), null),
                            new DBParam("obj_id".toUpperCase(), keyResult.getObjective().getId()),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal));
                    // Source objective row, using the old objective id taken from the JSON.
                    ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), null),
                            new DBParam("obj_id".toUpperCase(), sourceObjId),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal));
                    // Key result row, so the move also appears in the key result's own history.
                    ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), keyResult.getId()),
                            new DBParam("obj_id".toUpperCase(), null),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal));
                } else {
                    // OBJ_ID is set for INSERTED and DELETED actions and null for others, so plain
                    // updates are stored against the key result only.
                    ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), keyResult.getId()),
                            new DBParam("obj_id".toUpperCase(),
                                    (action == HistoryAction.INSERTED || action == HistoryAction.DELETED) ? keyResult.getObjective().getId() : null),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal));
                }
            }
        }
    }

    /**
     * Records a reorder as one OBJECTIVE history row on the objective, storing the old and new
     * title lists joined by comma and space. Titles A, B, C reordered to C, A, B give
     * {"value":[{"field":"kr_sequence","old":"A, B, C","new":"C, A, B"}]}. Nothing is written
     * without a current revision.
     */
    @Override
    public void logKRSequenceHistoy(Long companyId, Long objectiveId, List<KeyResult> oldKrs, List<KeyResult> krs) {
        List<String> oldKrNames = new ArrayList<>();
        for (KeyResult kr : oldKrs) {
            oldKrNames.add(kr.getTitle());
        }

        List<String> newKrNames = new ArrayList<>();
        for (KeyResult kr : krs) {
            newKrNames.add(kr.getTitle());
        }

        JsonObject mainObj = new JsonObject();
        JsonArray ja = new JsonArray();
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("kr_sequence"));
        jsonField.add("old", new JsonPrimitive(StringUtils.join(oldKrNames, ", ")));
        jsonField.add("new", new JsonPrimitive(StringUtils.join(newKrNames, ", ")));
        ja.add(jsonField);
        mainObj.add("value", ja);

        HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
        if (hr != null) {
            ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                    new DBParam("type".toUpperCase(), HistoryTypeEnum.OBJECTIVE.getType()),
                    new DBParam("obj_id".toUpperCase(), objectiveId),
                    new DBParam("action".toUpperCase(), HistoryAction.UPDATED.value()),
                    new DBParam("value".toUpperCase(), mainObj.toString()));
        }

    }

    /**
     * Opens a read-only executor and runs the connection-based overload inside it.
     */
    @Override
    public Map<Long, List<KeyResultAction>> getBulkActions(Long companyId, Set<Long> keyResultIds) {
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> getBulkActions(keyResultIds, connection));
    }

    /**
     * Loads live actions whose key result is also live, with owners left-joined, and groups them
     * by key result id. A null or empty set returns an empty mutable map without querying. SQL
     * errors are logged, and the groups built so far are returned.
     */
    private Map<Long, List<KeyResultAction>> getBulkActions(Set<Long> keyResultIds, Connection connection) {
        Map<Long, List<KeyResultAction>> result = new HashMap<>();
        if (CollectionUtils.isNotEmpty(keyResultIds)) {
            final String fields = StringUtils.join(KRActionBuilder.getFields(), ", ");

            try {
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.from(KeyResultActionEntity.class).alias(KeyResultActionEntity.class, "kra");

                query.join(KeyResultEntity.class, new StringBuilder()
                        .append("kra.").append("key_result_id".toUpperCase())
                        .append(" = ")
                        .append("kr").append(".").append("id".toUpperCase()).toString());
                query.alias(KeyResultEntity.class, "kr");

                query.join(UserEntity.class, "kra." + "owner_id".toUpperCase() + " = u."
                        + "id".toUpperCase(), "LEFT");
                query.alias(UserEntity.class, "u");

                StringBuilder qStr = new StringBuilder();

                List params = new ArrayList<>();
                qStr.append("kra").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);
                qStr.append(" AND ");
                qStr.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);
                qStr.append(" AND ");
                qStr.append("kra").append(".").append("key_result_id".toUpperCase())
                        .append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(keyResultIds, Functions.constant("?")))).append(")");
                params.addAll(keyResultIds);

                query.where(qStr.toString(), params.toArray());

                String sql = query.getSql(KeyResultActionEntity.class);
                TimeLogger.debugLog("###### ObjectiveDaoImpl getBulkActions sql query: " + sql);
                TimeLogger.debugLog("###### ObjectiveDaoImpl getBulkActions sql query params: " +
                        Arrays.toString(params.toArray()));

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    executeBulkActionsQuery(stmt, query, result);
                }
            } catch (SQLException e) {
                logger.error("Error in getBulkActions", e);
            }
        }
        return result;
    }

    /**
     * Groups each built action under its key result id, creating the list on first use. A read
     * error stops the loop and keeps what was grouped.
     */
    private void executeBulkActionsQuery(PreparedStatement stmt, JdbcQuery query, Map<Long, List<KeyResultAction>> result) {
        try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while (rs.next()) {
                KeyResultAction kr = KRActionBuilder.build(rs);

                List<KeyResultAction> list = result.getOrDefault(kr.getKeyResult().getId(), new ArrayList<>());
                list.add(kr);
                result.put(kr.getKeyResult().getId(), list);
            }
        } catch (SQLException e) {
            logger.error("Error in getBulkActions", e);
        }
    }

    /**
     * Counts live key results whose objective is live and whose status is not abandoned, closed or
     * carried forward, using an AO count over the key result and objective join.
     */
    @Override
    public Long getDashboardKrCount(Long companyId) {
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder("kre.");
        qStr.append("is_deleted".toUpperCase())
                .append(" = ? ");
        params.add(false);
        qStr.append(" AND ")
                .append("oe.")
                .append("is_deleted".toUpperCase())
                .append(" = ? ");
        params.add(false);
        qStr.append(" AND ")
                .append("oe.")
                .append("status".toUpperCase())
                .append(" NOT IN (?, ?, ?)");
        params.add(ObjectiveStatusEnum.ABANDONED.getStatus());
        params.add(ObjectiveStatusEnum.CLOSED.getStatus());
        params.add(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());
        Query query = Query.select().from(KeyResultEntity.class)
                .alias(KeyResultEntity.class, "kre").join(
                        ObjectiveEntity.class, "kre." + "objective_id".toUpperCase()
                                + " = oe." + "id".toUpperCase()).alias(ObjectiveEntity.class, "oe")
                .where(qStr.toString(),
                        params.toArray());
        return Long.valueOf(ao.count(KeyResultEntity.class, query));
    }

    /**
     * Counts live key results under live company objectives in the ready or in-progress status. It
     * keeps only objectives that no live objective link row points to through LINK_ID.
     */
    @Override
    public long getTopCompanyOkrCount(Long companyId) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            Long count = 0L;
            try {
                JdbcQuery sub = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(),
                        false);
                // The subquery is correlated on the outer objective id and its text is inlined
                // into the outer where clause, so its one parameter must be bound through the
                // outer list.
                sub.alias(ObjectiveLinkEntity.class, "ole").where("ole." + "is_deleted".toUpperCase() + " = ? "
                        + " AND ole." + "link_id".toUpperCase()
                        + " = oe." + sub.processId("id".toUpperCase()), new Object[]{Boolean.FALSE});
                String subQ = sub.getSql(ObjectiveLinkEntity.class, false);
                String fields = "COUNT(kre." + sub.processId("id".toUpperCase()) + ")";
                JdbcQuery query1 = new JdbcQuery(connection, ao, fields, true);
                query1.alias(KeyResultEntity.class, "kre").join(ObjectiveEntity.class,
                                "kre." + "objective_id".toUpperCase()
                                        + " = oe." + "id".toUpperCase())
                        .alias(ObjectiveEntity.class, "oe");
                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder("kre." + "is_deleted".toUpperCase() + " = ? ");
                params.add(false);
                qStr.append("AND oe." + "is_deleted".toUpperCase() + " = ? ");
                params.add(false);
                qStr.append("AND oe." + "objective_type".toUpperCase() + " = ? ");
                params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
                qStr.append("AND oe." + "status".toUpperCase() + " IN (?, ?) ");
                params.add(ObjectiveStatusEnum.READY.getStatus());
                params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
                qStr.append("AND NOT EXISTS (" + subQ + ")");
                // This false binds the subquery's IS_DELETED placeholder, which is last in the
                // text.
                params.add(false);
                query1.where(qStr.toString(), params.toArray());
                String countSql = query1.getSql(KeyResultEntity.class, true);

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    query1.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // The count is read as int and widened to long; no row gives 0.
                        count = (long) (rsCount.next() ? rsCount.getInt(1) : 0); // only 1 value in resultset
                    }
                }
            } catch (SQLException e) {
                logger.error(" Error in getTopCompanyOkrCount ", e);
            }
            return count;
        });
    }

    /**
     * Pages key results visible to the user under a KeyResultFilter. Objectives are inner-joined;
     * owners and objective teams are left-joined, so key results without an owner, or under an
     * objective without a team, still match. The count query runs first, and the sorted page is
     * fetched only when rows exist.
     */
    @Override
    public Page<KeyResult> search(Long companyId, User loggedInUser, KeyResultFilter filter, PageRequest req, ViewPermFilter vpf) {
        // Only an explicit FALSE returns the empty page; a null permission result falls through to
        // the query.
        if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
            List<KeyResult> results = new ArrayList<>();
            return new PageImpl(results, req, 0L);
        }
        boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(companyId);
        Optional<Setting> unitSetting = settingDao.findByKey(null, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitEnabled = unitSetting.isPresent() && Boolean.parseBoolean(unitSetting.get().getValue());
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<KeyResult> list = new ArrayList<>();
            int totalRows = 0;
            try {
                String fields = String.join(", ", KeyResultBuilder.getFields());
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.alias(KeyResultEntity.class, "kr");
                StringBuilder on = new StringBuilder();
                on.append("kr")
                        .append(".")
                        .append("objective_id".toUpperCase());
                on.append(" = ");
                on.append("o.")
                        .append("id".toUpperCase());
                query.join(ObjectiveEntity.class, on.toString());
                query.alias(ObjectiveEntity.class, "o");
                on = new StringBuilder();
                on.append("kr")
                        .append(".")
                        .append("owner_id".toUpperCase());
                on.append(" = ");
                on.append("u")
                        .append(".")
                        .append("id".toUpperCase());
                query.join(UserEntity.class, on.toString(), "LEFT");
                query.alias(UserEntity.class, "u");
                // Team alias t is what the level and team filters reference for LABEL_ID and
                // DELETED.
                query.alias(TeamEntity.class, "t");
                query.join(TeamEntity.class, "o." + "team_id".toUpperCase()
                        + " = t." + "id".toUpperCase(), "LEFT");

                StringBuilder clause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                buildWhereClause(clause, params, filter, teamTypeAsLevelEnabled, unitEnabled);
                // Permission conditions follow the filter conditions, so each keeps its parameters
                // in text order.
                buildPermissionWhereClause(connection, loggedInUser, vpf, clause, params, unitEnabled);
                query.where(clause.toString(), params.toArray());
                // The count SQL is taken before sorting and paging are applied to the query.
                String countSql = query.getSql(KeyResultEntity.class, true);
                String sql;

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        totalRows = rsCount.next() ? rsCount.getInt(1) : 0; // only 1 value in resultset
                    }

                    if (totalRows > 0) {
                        String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
                        // Sorting is applied only now, after the count SQL was taken, so the count
                        // carries no order clause.
                        String oracleTitleOrder = addSortOrder(query, req.getSort(), databaseProductName);
                        // Offset is page number times page size; page 3 of size 25 starts at row
                        // 75.
                        int startAt = req.getPageNumber() * req.getPageSize();
                        query.offset(startAt).limit(req.getPageSize());
                        sql = query.getSql(KeyResultEntity.class);
                        // The Oracle title order is appended as raw text only when no other order
                        // clause was set on the query. With another sort column present, the title
                        // part is left out.
                        if (databaseProductName.equalsIgnoreCase("oracle") && StringUtils.isBlank(query.getOrderClause())) {
                            sql = sql + oracleTitleOrder;
                        }

                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                ResultSet.CONCUR_READ_ONLY)) {
                            query.setParameters(stmt);
                            query.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                query.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    KeyResult kr = KeyResultBuilder.build(rs);
                                    list.add(kr);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("error in search: ", e);
            }
            return new PageImpl<>(list, req, totalRows);
        });
    }

    /**
     * Reads the team-type-as-level setting for the company; missing or non-true counts as
     * disabled.
     */
    private boolean getTeamTypeAsLevelEnabled(Long companyId) {
        Optional<Setting> setting = settingDao.findByKey(companyId,
                SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
        return (setting.isPresent() && Boolean.parseBoolean(setting.get().getValue()));
    }

    /**
     * Appends filter conditions in a fixed order: deleted flags, search text, due-date range,
     * types, owners, objectives, level and team, units, then status and archive. Each condition's
     * parameters are added right after its text, so the two stay aligned. Filter parts that are
     * empty add nothing.
     */
    private void buildWhereClause(StringBuilder clause, List<Object> params, KeyResultFilter filter,
                                  boolean teamTypeAsLevelEnabled, boolean unitEnabled) {
        clause.append("kr")
                .append(".")
                .append("is_deleted".toUpperCase());
        clause.append(" = ? ");
        params.add(false);
        clause.append(" AND ");
        clause.append("o.")
                .append("is_deleted".toUpperCase());
        clause.append(" = ? ");
        params.add(false);

        if (StringUtils.isNotBlank(filter.getSearchBy())) {
            clause.append(" AND ");
            String concatColumn = DaoHelper.quote("okr_concat".toUpperCase(), ao);
            clause.append("LOWER(").append("kr")
                    .append(".").append(concatColumn).append(") LIKE ?");
            // Search text is lower-cased and wrapped in %, then matched against the lower-cased
            // OKR_CONCAT. That column holds KR-id, the title and, for Jira issues, the summary, so
            // searching kr-42 finds key result 42.
            params.add("%" + filter.getSearchBy().toLowerCase() + "%");
        }
        // Both dates give an inclusive BETWEEN, a from date alone gives >=, and a to date alone
        // gives a strict <. Each date passes through DateFormatter.getFromDate.
        if (filter.getFromDate() != null && filter.getToDate() != null) {
            clause.append(" AND ");
            clause.append("kr")
                    .append(".")
                    .append("due_date".toUpperCase());
            clause.append(" BETWEEN ? AND ?");
            params.add(DateFormatter.getFromDate(filter.getFromDate()));
            params.add(DateFormatter.getFromDate(filter.getToDate()));
        } else if (filter.getFromDate() != null) {
            clause.append(" AND ");
            clause.append("kr")
                    .append(".")
                    .append("due_date".toUpperCase());
            clause.append(" >= ?");
            params.add(DateFormatter.getFromDate(filter.getFromDate()));
        } else if (filter.getToDate() != null) {
            clause.append(" AND ");
            clause.append("kr")
                    .append(".")
                    .append("due_date".toUpperCase());
            clause.append(" < ?");
            params.add(DateFormatter.getFromDate(filter.getToDate()));
        }

        if (CollectionUtils.isNotEmpty(filter.getTypes())) {
            clause.append(" AND ");
            String commaList = String.join(", ", Iterables.transform(filter.getTypes(), Functions.constant("?")));
            clause.append("kr")
                    .append(".")
                    .append("okr_type".toUpperCase());
            clause.append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getTypes());
        }

        if (CollectionUtils.isNotEmpty(filter.getOwnerIds())) {
            clause.append(" AND ");
            String commaList = String.join(", ", Iterables.transform(filter.getOwnerIds(), Functions.constant("?")));
            clause.append("kr")
                    .append(".")
                    .append("owner_id".toUpperCase());
            clause.append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getOwnerIds());
        }

        if (CollectionUtils.isNotEmpty(filter.getObjectiveIds())) {
            clause.append(" AND ");
            String commaList = String.join(", ", Iterables.transform(filter.getObjectiveIds(), Functions.constant("?")));
            clause.append("kr")
                    .append(".")
                    .append("objective_id".toUpperCase());
            clause.append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getObjectiveIds());
        }

        // The level filter comes before units and status, so its parameters precede theirs.
        buildObjLevelFilter(filter, clause, params, teamTypeAsLevelEnabled);
        if (Boolean.TRUE.equals(unitEnabled)) {
            buildUnitFilter(clause, params, filter);
        }
        buildObjectiveStatus(clause, params, filter);
    }

    /**
     * Limits the objective status to the given list and, when archived objectives are excluded,
     * requires IS_ARCHIVED false.
     */
    private void buildObjectiveStatus(StringBuilder clause, List<Object> params, KeyResultFilter filter) {
        if (CollectionUtils.isNotEmpty(filter.getStatuses())) {
            clause.append(" AND ");
            String statusList = String.join(", ", Iterables.transform(filter.getStatuses(), Functions.constant("?")));
            clause.append("o.")
                    .append("status".toUpperCase());
            clause.append(" IN ( ").append(statusList).append(")");
            params.addAll(filter.getStatuses());
        }
        if (filter.isExcludeArchived()) {
            clause.append(" AND ").append("o.").append("is_archived".toUpperCase()).append(" = ? ");
            params.add(Boolean.FALSE);
        }

    }

    /**
     * With unit ids, objectives must be in those units. With no units but checkUnit set, only
     * objectives without a unit match. Otherwise no unit condition is added; callers use this only
     * when units are enabled.
     */
    private void buildUnitFilter(StringBuilder whereClause, List<Object> params, KeyResultFilter filter) {
        if (CollectionUtils.isNotEmpty(filter.getUnits())) {
            whereClause.append(" AND ");
            whereClause.append("o.")
                    .append("unit_id".toUpperCase());
            whereClause.append(" IN ( ");
            whereClause.append(String.join(", ", Iterables.transform(
                    filter.getUnits(), Functions.constant("?")))).append(")");
            params.addAll(filter.getUnits());
        } else if (filter.isCheckUnit()) {
            whereClause.append(" AND ");
            whereClause.append("o.")
                    .append("unit_id".toUpperCase());
            whereClause.append(" IS NULL ");
        }
    }

    /**
     * Builds one ANDed group of OR alternatives for objective level, team type and team. Example
     * with the setting on, teamTypeObjLevels [3], teams [11] and no levels: the group is
     * ((t.LABEL_ID IN (?) AND (o.TEAM_ID IN (?) AND t.DELETED = ?))) with parameters 3, 11, false.
     * The level builder then adds nothing because levels are empty.
     */
    private void buildObjLevelFilter(KeyResultFilter filter, StringBuilder whereClause, List<Object> params, boolean teamTypeAsLevelEnabled) {
        List<String> orPredicates = new ArrayList<>();
        List<String> predicates = new ArrayList<>();
        boolean isTeamFilter = CollectionUtils.isNotEmpty(filter.getTeams());
        // The team-type branch applies only when the setting is on and a team, level or team-type
        // filter is present; otherwise only plain levels and teams are considered.
        if (teamTypeAsLevelEnabled && (isTeamFilter
                || CollectionUtils.isNotEmpty(filter.getLevels()) || CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels()))) {
            if (CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels()) || isTeamFilter) {
                List<String> andPredicates = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels())) {
                    String commaList = String.join(", ", Iterables.transform(
                            filter.getTeamTypeObjLevels(), Functions.constant("?")));
                    StringBuilder clause = new StringBuilder()
                            .append("t.")
                            .append("label_id".toUpperCase())
                            .append(" IN ( ").append(commaList).append(") ");
                    andPredicates.add(clause.toString());
                    params.addAll(filter.getTeamTypeObjLevels());
                }
                buildTeamFilter(filter, andPredicates, params);
                predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");
            }
            if (CollectionUtils.isNotEmpty(filter.getLevels()) || isTeamFilter) {
                buildTeamTypeAsLevelEnabledFilter(filter, params, predicates, teamTypeAsLevelEnabled);
            }

        } else if (CollectionUtils.isNotEmpty(filter.getLevels()) || isTeamFilter) {
            buildTeamTypeAsLevelEnabledFilter(filter, params, predicates, teamTypeAsLevelEnabled);
        }
        // Predicates are joined by OR inside one parenthesis and ANDed onto the clause; when there
        // are none, nothing is appended.
        if (!predicates.isEmpty()) {
            orPredicates.add("(" + StringUtils.join(predicates, " OR ") + ")");
            whereClause.append(" AND ").append("(");
            whereClause.append(StringUtils.join(orPredicates, " OR "));
            whereClause.append(") ");
        }
    }

    /**
     * Adds one OR alternative per requested level. Team level gives the team objective type,
     * restricted to teams without a label when the setting is on, ANDed with any team filter.
     * Company and user levels each add a type equality. Parameters are appended in the same order
     * as the alternatives.
     */
    private void buildTeamTypeAsLevelEnabledFilter(KeyResultFilter filter, List<Object> params, List<String> predicates, boolean teamTypeAsLevelEnabled) {
        List<String> andPredicates = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("(")
                    .append("o.")
                    .append("objective_type".toUpperCase());
            clause.append(" = ? ");
            // With the team-type setting on, plain team level excludes objectives whose team
            // carries a label, since those are matched by the label filter instead.
            if (teamTypeAsLevelEnabled) {
                clause.append("AND ").append("t.").append("label_id".toUpperCase()).append(" IS NULL");
            }
            clause.append(")");
            andPredicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
            buildTeamFilter(filter, andPredicates, params);
        }
        if (!andPredicates.isEmpty()) {
            predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");
        }
        // Company and user levels are separate OR alternatives and ignore the team filter.
        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("o.")
                    .append("objective_type".toUpperCase());
            clause.append(" = ?");
            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
        }
        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("o.")
                    .append("objective_type".toUpperCase());
            clause.append(" = ?");
            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
        }
    }

    /**
     * When teams are filtered, adds "(o.TEAM_ID IN (...) AND t.DELETED = ? )" to the given list,
     * binding the team ids and then false. It adds nothing otherwise.
     */
    private void buildTeamFilter(KeyResultFilter filter, List<String> orPredicates, List<Object> params) {
        StringBuilder whereClause = new StringBuilder();
        if (CollectionUtils.isNotEmpty(filter.getTeams())) {
            whereClause.append("o.")
                    .append("team_id".toUpperCase());
            whereClause.append(" IN ( ").append(String.join(", ",
                            Iterables.transform(filter.getTeams(), Functions.constant("?"))))
                    .append(")");
            params.addAll(filter.getTeams());
            whereClause.append(" AND ").append("t.").append("deleted".toUpperCase()).append(" = ? ");
            params.add(Boolean.FALSE);


        }
        if (whereClause.length() > 0) {
            orPredicates.add("(" + whereClause.toString() + ")");
        }
    }

    /**
     * Appends the user's view restrictions. Each rule present in the filter contributes one
     * alternative, and the alternatives are ORed in a single group ANDed onto the clause.
     * Not-visible types are then excluded outside that group. Subqueries are inlined as text, so
     * their parameters go into the outer list at the point where their text appears.
     */
    private void buildPermissionWhereClause(Connection connection, User loggedInUser, ViewPermFilter vpf,
		    StringBuilder whereClause, List<Object> params, boolean unitsEnabled) throws SQLException {
	    // A null filter adds no restriction at all.
	    if(vpf == null) return ;
	    List<String> restrictions = new ArrayList<>();
	    if(CollectionUtils.isNotEmpty(vpf.getAnyTypes())) {
		    // objectiveType any of visible objective types
		    StringBuilder conditions = new StringBuilder();
		    // Objectives of any of these types are visible to everyone the filter applies to.
		    conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ").append("( ").append(String.join(", ", Iterables.transform(vpf.getAnyTypes(), Functions.constant("?")))).append(")"); // NOSONAR
		    params.addAll(vpf.getAnyTypes());
		    restrictions.add(conditions.toString());
	    }
	    if(CollectionUtils.isNotEmpty(vpf.getOwnerTypes())) {
		    // (ownerId = <current one> AND objectiveType any of owner types);
		    StringBuilder conditions = new StringBuilder();
		    conditions.append("(");
		    // Objectives the user owns are visible for the owner types, bound as user id, then the
		    // types.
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
		    // The creator check compares CREATED_BY with the user's account id, not the user id.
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
		    // Shared objectives: sharing value 1, unit sharing, direct user sharing or team
		    // sharing, each ANDed with the shared types. Parameters run 1, the unit parameters,
		    // the user id, the team ids, then the shared types, matching text order.
		    conditions.append("((");
		    conditions.append("o.").append("shared_with".toUpperCase()).append(" = ? ");
		    params.add(1);

		    //Unit Sharing
		    buildUnitcaluse(loggedInUser, params, unitsEnabled, conditions);

		    // Correlated on the outer objective id; only this subquery's SQL text is used, so the
		    // user id added to params above is what binds its placeholder.
		    JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "ous." + "objective_id".toUpperCase(), false);
		    // sub query
		    StringBuilder userWhere = new StringBuilder();
		    userWhere.append("ous.").append("objective_id".toUpperCase()).append(" = ");
		    userWhere.append("o.").append(userSubQuery.processId("id".toUpperCase()));
		    userWhere.append(" AND ");
		    userWhere.append("ous.").append("user_id".toUpperCase()).append(" = ").append("? ");
		    params.add(loggedInUser.getId());
		    userSubQuery.from(ObjectiveUserSharingEntity.class).alias(ObjectiveUserSharingEntity.class, "ous").where(userWhere.toString(), loggedInUser.getId());

			conditions.append(" OR ");
			conditions.append("EXISTS (").append(userSubQuery.getSql(ObjectiveUserSharingEntity.class)).append(")");

		    // Team sharing is checked only when the user has teams, which avoids an empty IN list.
		    if(CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
			    List<Long> teamIds = loggedInUser.getTeams().stream().map(Team::getId).collect(Collectors.toList());
			    JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "ots." + "objective_id".toUpperCase(), false);
			    StringBuilder teamWhere = new StringBuilder();
			    teamWhere.append("ots.").append("objective_id".toUpperCase()).append(" = ");
			    teamWhere.append("o.").append(teamSubQuery.processId("id".toUpperCase()));
			    teamWhere.append(" AND ");
			    teamWhere.append("ots.").append("team_id".toUpperCase()).append(" IN ").append("( ");
			    teamWhere.append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
			    params.addAll(teamIds);
			    teamSubQuery.from(ObjectiveTeamSharingEntity.class).alias(ObjectiveTeamSharingEntity.class, "ots").where(teamWhere.toString(), teamIds.toArray());
			    conditions.append(" OR ");
			    conditions.append("EXISTS (").append(teamSubQuery.getSql(ObjectiveTeamSharingEntity.class)).append(")");
		    }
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
		    // Only the subquery text is used; the user id added after the condition text binds its
		    // one placeholder in the outer statement.
		    subQ.from(UserTeamEntity.class);
		    subQ.where("user_id".toUpperCase() + " = ? ", loggedInUser.getId());
		    String subSql = subQ.getSql(UserTeamEntity.class);

		    StringBuilder conditions = new StringBuilder();
		    conditions.append("o.").append("team_id".toUpperCase()).append(" IN ").append("( ").append(subSql).append(")");// NOSONAR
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
		    // Binds the inlined lead subquery's placeholder with the user's id.
		    params.add(loggedInUser.getId());
		    restrictions.add(conditions.toString());
	    }
	    // Indirect team ids come from the filter and are bound directly.
	    if (CollectionUtils.isNotEmpty(vpf.getIndirectTeams())) {
		    StringBuilder conditions = new StringBuilder();
		    conditions.append("o.").append("team_id".toUpperCase()).append(" IN ").append("( ").append(String.join(", ", Iterables.transform(vpf.getIndirectTeams(), Functions.constant("?")))).append(")"); // NOSONAR
		    // any of indirect teams -- team_id
		    params.addAll(vpf.getIndirectTeams());
		    restrictions.add(conditions.toString());
	    }

	    // Builds (o.OWNER_ID IN (managed users subquery) AND o.OBJECTIVE_TYPE = ?), binding the
	    // user id for the subquery and then the user objective type.
	    if (vpf.isHasManager()) {
		    // owner_id is any of the userId that is managed by the loggedInUSer and objective type is objective user
		    // query select id from UserEntity where manager_id = ? -- loggedInUser.id
		    // (owner_id IN (<any of the managed user i.e select query>) AND objective_type = ? -- objective user);
		    JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
		    subQ.from(UserEntity.class);
		    subQ.where("manager_id".toUpperCase() + " = ? ", loggedInUser.getId());
		    String subSql = subQ.getSql(UserEntity.class);

		    StringBuilder conditions = new StringBuilder();
		    conditions.append("(");
		    conditions.append("o.").append("owner_id".toUpperCase()).append(" IN ").append("( ").append(subSql).append(")"); // NOSONAR
		    params.add(loggedInUser.getId());
		    conditions.append(" AND ").append("o.").
			    append("objective_type".toUpperCase()).append(" = ").append("? ");
		    params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());

		    conditions.append(")");
		    restrictions.add(conditions.toString());
	    }
	    // Indirect reporters' user objectives are visible, bound as the reporter ids, then the
	    // user type.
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


	    // When no rule applied, no OR group is added and only the not-visible exclusion can limit
	    // rows.
	    if(!restrictions.isEmpty()) {
		    whereClause.append(" AND ").append("(");
		    whereClause.append(String.join(" OR ",restrictions));
		    whereClause.append(")");
	    }
	    // should not be any of not visible objective types
	    if(CollectionUtils.isNotEmpty(vpf.getNotVisibleTypes())) {
		    // Applied outside the OR group, so a not-visible type is excluded even when another
		    // rule would admit it.
		    whereClause.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" NOT IN ").append("(").append(String.join(", ", Iterables.transform(vpf.getNotVisibleTypes(), Functions.constant("?")))).append(")"); // NOSONAR
		    params.addAll(vpf.getNotVisibleTypes());
	    }
    }

    /**
     * When units are enabled, adds OR (o.SHARED_WITH = ? AND (...)) with sharing value 4. Example:
     * teams A active in unit 7 and B inactive give (o.UNIT_ID IN (?) OR o.UNIT_ID IS NULL), with
     * parameters 4 and 7. A user whose only active team has no unit gets o.UNIT_ID IS NULL alone.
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

		    // When true, the user has no active team with a unit, and the branch below admits only
		    // objectives without a unit.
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
			    // With units listed, objectives without a unit are also admitted when any of the
			    // user's teams is inactive or has no unit.
			    if(untitledUnit) conditions.append(" OR ");
		    }
		    // Closes the inner and outer unit parentheses right after this, so the condition is
		    // always balanced.
		    if (untitledUnit) conditions.append("o.").append("unit_id".toUpperCase()).append(" IS NULL");

		    conditions.append("))");
	    }
    }

    /**
     * Turns the page sort into an order clause on kr columns and returns a separate Oracle title
     * clause. Unsorted requests order by INDEX_NUMBER ascending. Properties with no mapped column
     * are skipped. Under Oracle, a title sort is not added to the order clause but returned as an
     * ordering on the first 100 characters cast to varchar2, for the caller to append.
     */
    private String addSortOrder(JdbcQuery query, Sort sort, String databaseProductName) {
        StringBuilder orderClause = new StringBuilder();
        String oracleTitleOrder = StringUtils.EMPTY;
        if(sort.isSorted()) {
      	    for(Sort.Order o: sort){
                String prop = o.getProperty();
                Sort.Direction dir = o.getDirection();
      	        // For example, an Oracle sort on title DESC returns " order by
      	        // cast(substr(KR_TITLE,1,100) as varchar2(100)) DESC" with the processed
      	        // identifier, and adds nothing to the order clause.
      	        if(databaseProductName.equalsIgnoreCase("oracle") && "title".equals(prop)){
      	        	oracleTitleOrder = " order by cast(substr("+query.processId("KR_TITLE") + ",1,100) as varchar2(100)) " + dir.name();
      	    	continue;
      	    	}
      	    	// AOUtils maps the sort property to a KeyResultEntity column; a blank result
      	    	// leaves that property out of the order.
      	    	String colName = AOUtils.getFieldName(prop, KeyResultEntity.class);
      		if(StringUtils.isNotBlank(colName)){
      			if(orderClause.length() > 0) orderClause.append(", ");
      			orderClause.append("kr").append(".").append(colName).append(" ").append(dir.toString().toUpperCase());
      		}
      	}
        } else {
      	    // Default order keeps key results in their stored sequence.
      	    orderClause.append("kr").append(".").append("index_number".toUpperCase()).append(" ASC");
        }
	    if(orderClause.length() > 0)
		    query.order(orderClause.toString());
        return oracleTitleOrder;
    }

    /**
     * Returns key results by id, including deleted ones when returnDeleted is true. Parameters are
     * the optional false flag first, then the ids in iteration order.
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

    /**
     * Moves a key result and updates its placement. The objective changes when a positive id is
     * given; index, start and due dates, reminder date and reminder frequency change when
     * non-null. The resulting UPDATED history goes through createKeyResultHistory, which writes
     * move rows when the JSON shows an objective change.
     */
    @Override
    public KeyResult moveKeyResult(final Long companyId, KeyResultVo keyResultVo, KeyResultConverterConfig krConverterConfig) {
	KeyResultEntity krEntity =  ao.get(KeyResultEntity.class, keyResultVo.getId());
	KeyResult oldState = null;
	if (krEntity != null) {
	oldState = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);

		// A missing objective, or an id of 0 or less, keeps the current objective.
		if (keyResultVo.getObjective() != null && keyResultVo.getObjective().getId() > 0) {
		ObjectiveEntity objective = ao.get(ObjectiveEntity.class, keyResultVo.getObjective().getId());
		krEntity.setObjective(objective);
	    }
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
	AOUtils.setAuditInfoOnModify(krEntity, authContext);
	krEntity.save();
	}
	KeyResult keyResult = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);
	keyResult.setOldState(oldState);
	createKeyResultHistory(keyResult, HistoryAction.UPDATED);
    return keyResult;
    }

    /**
     * Creates a progress config row for the key result and writes INSERTED history. Metric key
     * results are not stored on this row; they are set from the vo onto the returned object before
     * the history is built, so getHistoryJson sees them.
     */
    @Override
    public KeyResultProgConfig saveKrProgessConfig(final Long companyId, KeyResultProgConfigVo
			krProgConfigVo) {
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
	// Metric key results come only from the vo; the config entity does not supply them.
	krProgConfig.setMetricKrs(krProgConfigVo.getMetricKrs());
	createKrProgessConfigHistory(krProgConfig, HistoryAction.INSERTED);
    return krProgConfig;
    }

    /**
     * Updates a progress config. The aggregate function keeps its stored value on null, while
     * field and JQL are copied as given. The old state's metric key results come from the vo's old
     * list and the new state's from its current list.
     */
    @Override
    public KeyResultProgConfig updateKrProgessConfig(final Long companyId, KeyResultProgConfigVo krProgConfigVo) {
	KeyResultProgConfigEntity krProgConfigEntity =  ao.get(KeyResultProgConfigEntity.class, krProgConfigVo.getId());
	KeyResultProgConfig oldState = null;
	KeyResultProgConfigConverterConfig krProgConfigConverterConfig = new KeyResultProgConfigConverterConfig();
	KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
	krProgConfigConverterConfig.setKeyResultConverterConfig(krConverterConfig);
	if (krProgConfigEntity != null) {
	    oldState = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krProgConfigEntity, krProgConfigConverterConfig);
	    krProgConfigEntity.setAggrFunction(Optional.ofNullable(krProgConfigVo.getAggrFunction())
			    .map(val -> val).orElse(krProgConfigEntity.getAggrFunction())
			    );
	    // Field and JQL are replaced even when null, clearing them.
	    krProgConfigEntity.setField(krProgConfigVo.getField());
		krProgConfigEntity.setJql(krProgConfigVo.getJql());
	    // The before list comes from the vo, so the history compares the vo's old and new metric
	    // lists.
	    oldState.setMetricKrs(krProgConfigVo.getOldMetricKrs());
	    AOUtils.setAuditInfoOnModify(krProgConfigEntity, authContext);
	    krProgConfigEntity.save();
	}
	KeyResultProgConfig krProgConfig = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krProgConfigEntity, krProgConfigConverterConfig);
	krProgConfig.setOldState(oldState);
	krProgConfig.setMetricKrs(krProgConfigVo.getMetricKrs());
	createKrProgessConfigHistory(krProgConfig,  HistoryAction.UPDATED);
    return krProgConfig;
    }

    /**
     * Writes KR_PROG_CONFIG history keyed by the config's key result id, only for non-blank JSON
     * and a current revision.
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

    /**
     * Removes the config row outright, then builds a snapshot from the same entity object and
     * writes DELETED history. For metric or to-do progress modes, the snapshot's metric key
     * results are loaded from the key result's live links through getKrLinks on the
     * KeyResultDaoImpl bean.
     */
    @Override
    public void deleteKrProgConfig(final Long companyId, final Long id) {
        KeyResultProgConfigEntity krConfigEntity = ao.get(KeyResultProgConfigEntity.class, id);
        if (krConfigEntity != null) {
            ao.delete(krConfigEntity);

            KeyResultProgConfigConverterConfig krProgConfigConverterConfig = new KeyResultProgConfigConverterConfig();
            krProgConfigConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
            KeyResultProgConfig krProgConfig = KeyResultProgConfigConverter
                    .toKeyResultProgConfigImpl(krConfigEntity,krProgConfigConverterConfig);

            // Only these two calculation modes have linked key results to include in the delete
            // history.
            if (KrProgCalModeEnum.METRIC_KRS.getType().equals(krConfigEntity.getKeyResult().getProgressCalMode())
                || KrProgCalModeEnum.TODO_KRS.getType().equals(krConfigEntity.getKeyResult().getProgressCalMode())) {
                KeyResultDaoImpl dao = BeanCreator.getBean(KeyResultDaoImpl.class);
                krProgConfig.setMetricKrs(dao.getKrLinks(null,krConfigEntity.getKeyResult().getId(),
                        new KeyResultConverterConfig()));
            }
            createKrProgessConfigHistory(krProgConfig, HistoryAction.DELETED);
        }

    }

    /**
     * Requires both the key result id and the config id to match. With no match, null is handed to
     * the converter.
     */
    @Override
    public KeyResultProgConfig findKrProgConfigById(Long companyId, Long keyResultId, Long id,
                                                    KeyResultProgConfigConverterConfig krProgConfigConverterConfig) {
        KeyResultProgConfigEntity[] result = ao.find(KeyResultProgConfigEntity.class, Query.select()
                .where("key_result_id".toUpperCase() + " = ? "
                               + "AND " + "id".toUpperCase() + " = ? ",
                        keyResultId, id));

        KeyResultProgConfigEntity krConfigEntity=null;
        if(result.length>0){
            krConfigEntity=result[0];
        }
        return KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krConfigEntity,krProgConfigConverterConfig);
    }

    /**
     * Lists live, automatic-mode key results of one type whose objective status is not in
     * objStatusIds. Each must start on or before startDate and be due on or after dueDate.
     */
    @Override
    public List<KeyResult> getProgUpdateKeyResults(Long companyId, Long type, List<Long> objStatusIds,
                                                   Date startDate, Date dueDate, KeyResultConverterConfig krConverterConfig) {
        final String objectiveAlies = "O";
        final String keyResultAlies = "KR";
        StringBuilder whereClause = new StringBuilder();
        List<Object> paramArray = new ArrayList<>();

        // The status list is excluded with NOT IN, and its values come first in the parameters,
        // matching the text.
        whereClause.append(objectiveAlies).append(".").append("status".toUpperCase())
                .append(" NOT IN ( ").append(String.join(", ", Iterables.transform(objStatusIds, Functions.constant("?"))))
                .append(")");
        paramArray.addAll(objStatusIds);
        whereClause.append(" AND ").append(keyResultAlies).append(".").append("okr_type".toUpperCase())
                .append(" = ? ");
        paramArray.add(type);
        whereClause.append(" AND ").append(keyResultAlies).append(".").append("start_date".toUpperCase())
                .append(" <= ? ");
        paramArray.add(startDate);
        whereClause.append(" AND ").append(keyResultAlies).append(".").append("due_date".toUpperCase())
                .append(" >= ? ");
        paramArray.add(dueDate);
        whereClause.append(" AND ").append(keyResultAlies).append(".").append("is_deleted".toUpperCase())
                .append(" = ? ");
        paramArray.add(false);
        whereClause.append(" AND ").append(keyResultAlies).append(".").append("progress_cal_mode".toUpperCase())
                .append(" = ? ");
        paramArray.add(KrProgCalModeEnum.AUTOMATIC.getType());

        Query q = Query.select()
                .alias(KeyResultEntity.class, keyResultAlies)
                .alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, new StringBuilder(objectiveAlies).append(".").append("id".toUpperCase())
                        .append(" = ").append(keyResultAlies).append(".").append("objective_id".toUpperCase()).toString())
                .where(whereClause.toString(),paramArray.toArray());

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        return  KeyResultConverter.toKeyResultImplCollection(lst,krConverterConfig);
    }

    /**
     * Creates one live link row per metric key result, with this key result as source and the
     * metric key result as LINK_ID, and writes INSERTED history for each.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void addKrLink(Long companyId, KeyResultVo keyResultVo) {
        for (KeyResult kr : keyResultVo.getProgCalculation().getMetricKrs()) {
            KeyResultLinkEntity entity = ao.create(KeyResultLinkEntity.class,
                    new DBParam("is_deleted".toUpperCase(), false),
                    new DBParam("source_id".toUpperCase(), keyResultVo.getId()),
                    new DBParam("link_id".toUpperCase(), kr.getId())
            );
            AOUtils.setAuditInfoOnCreate(entity, authContext);
            createKRLinkHistory(entity, HistoryAction.INSERTED);
        }
    }

    /**
     * Reconciles live links with the vo's metric list. Ids new to the list get a link; ids no
     * longer listed have their link soft-deleted. Old [1, 2] and current [2, 3] create a link to
     * 3, soft-delete the link to 1 and leave 2 alone.
     */
    @Override
    public void updateMetricKrLink(Long companyId, KeyResultVo keyResultVo) {
        List<Long> currentMetricIds = new ArrayList<>();
        for (KeyResult kr : keyResultVo.getProgCalculation().getMetricKrs()) {
            currentMetricIds.add(kr.getId());
        }

        keyResultVo.getProgCalculation().getMetricKrs();
        List<Long> oldMetricIds = new ArrayList<>();
        String querySelect = "id".toUpperCase();
        Query query = Query.select(querySelect).alias(KeyResultEntity.class, "kr")
                .alias(KeyResultLinkEntity.class, "krl")
                .join(KeyResultLinkEntity.class, "krl." + "link_id".toUpperCase() + " = kr."
                        + "id".toUpperCase())
                .where("krl."+"source_id".toUpperCase()+" = ? "+" AND "+"krl."+ "is_deleted".toUpperCase()+" = ? ",
                        keyResultVo.getId(), false);
        // Streams only the ID column of each key result linked from this source into oldMetricIds.
        ao.stream(KeyResultEntity.class, query, (kr)-> oldMetricIds.add(kr.getId()));

        // Uses list contains checks, so each id is compared against the whole other list.
        for (Long currentMetricId : currentMetricIds) {
            if(!oldMetricIds.contains(currentMetricId)) {
                KeyResultLinkEntity entity = ao.create(KeyResultLinkEntity.class,
                        new DBParam("is_deleted".toUpperCase(), false),
                        new DBParam("source_id".toUpperCase(), keyResultVo.getId()),
                        new DBParam("link_id".toUpperCase(), currentMetricId)
                );
                AOUtils.setAuditInfoOnCreate(entity, authContext);
                createKRLinkHistory(entity, HistoryAction.INSERTED);
            }
        }

        // Removal runs after creation; neither pass touches ids present in both lists.
        for (Long oldMetricId : oldMetricIds) {
            if(!currentMetricIds.contains(oldMetricId)) {
                Query q = Query.select().where(
                        new StringBuilder().append("source_id".toUpperCase()).append(" = ? ")
                                .append(" AND ").append("link_id".toUpperCase()).append(" = ? ")
                                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ").toString(),
                        keyResultVo.getId(), oldMetricId, false);
                KeyResultLinkEntity[] entities = ao.find(KeyResultLinkEntity.class, q);
                // Only the first live link row found for the pair is soft-deleted.
                if (entities.length > 0) {
                    KeyResultLinkEntity e = entities[0];
                    e.setIsDeleted(true);
                    AOUtils.setAuditInfoOnModify(e, authContext);
                    e.save();

                    createKRLinkHistory(e, HistoryAction.DELETED);
                }
            }
        }

    }

    /**
     * Soft-deletes every live link where this key result is the source, writing DELETED history
     * for each.
     */
    @Override
    public void deleteKrLink(Long companyId, Long keyResultId) {
        final String keyResultAlies = "K";
        final String keyResultLinkAlies  = "L";
        Query q = Query.select()
                .alias(KeyResultLinkEntity.class, keyResultLinkAlies)
                .alias(KeyResultEntity.class, keyResultAlies)
                .join(KeyResultEntity.class, keyResultLinkAlies+"." + "source_id".toUpperCase()
                        + " = " + keyResultAlies+"." + "id".toUpperCase())
                .where(keyResultLinkAlies+"." + "source_id".toUpperCase() + " = ? AND "
                        +keyResultLinkAlies+"." + "is_deleted".toUpperCase()+ " = ? ", keyResultId, false);
        KeyResultLinkEntity[] entities =ao.find(KeyResultLinkEntity.class, q);
        for (KeyResultLinkEntity e : entities) {
            e.setIsDeleted(true);
            AOUtils.setAuditInfoOnModify(e,authContext);
            e.save();

            createKRLinkHistory(e, HistoryAction.DELETED);
        }
    }

    /**
     * Converts the link with both key result sides and writes KR_LINK history keyed by the linked
     * key result's id, only for non-blank JSON and a current revision.
     */
    private void createKRLinkHistory(KeyResultLinkEntity e, HistoryAction action) {
        KeyResultLinkConverterConfig keyResultLinkConverterConfig = new KeyResultLinkConverterConfig();
        keyResultLinkConverterConfig.setLinkKeyResult(new KeyResultConverterConfig());
        keyResultLinkConverterConfig.setSourceKeyResult(new KeyResultConverterConfig());
        KeyResultLink link = KeyResultLinkConverter.keyResultLinkEntityToVo(e,keyResultLinkConverterConfig);
    	String jsonHistVal = link.getHistoryJson(action);

        if(StringUtils.isNotBlank(jsonHistVal)){
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            if (hr != null) {
                ao.create(ObjectiveHistoryEntity.class,
                        new DBParam("rev_id".toUpperCase(), hr.getId()),
                        new DBParam("type".toUpperCase(), HistoryTypeEnum.KR_LINK.getType()),
                        new DBParam("kr_id".toUpperCase(), link.getLinkKeyResult().getId()),
                        new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal));
            }
        }
    }

    /**
     * Returns the key results on the LINK_ID side of the source's live links, ordered by link row
     * id ascending.
     */
    @Override
    public List<KeyResult> getKrLinks(Long companyId, Long sourceId, KeyResultConverterConfig linkedKRConfig) {
        Query query = Query.select()
                .alias(KeyResultEntity.class, "KR")
                .alias(KeyResultLinkEntity.class, "KRL")
                .join(KeyResultLinkEntity.class, "KRL." + "link_id".toUpperCase() + " = KR."
                        + "id".toUpperCase())
                .where(new StringBuilder("KRL.").append("source_id".toUpperCase()).append(" = ? ")
                        .append(" AND ").append("KRL.").append("is_deleted".toUpperCase()).append(" = ? ")
                        .toString(),
                        sourceId,false);
        // Ordering by link id gives the order in which link rows were inserted under increasing
        // ids.
        query.order(getLinkedKrListOrderClause("KRL"));
        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, query);
        return KeyResultConverter.toKeyResultImplCollection(new ArrayList<>(Lists.newArrayList(entities)),linkedKRConfig);
    }

    @Override
    public KeyResult updateKrIssueDetails(Long companyId, KeyResultVo keyResultVo, boolean keepHistory) {
        return null;
    }

    @Override
    public KeyResultAction updateActionIssueDetails(Long companyId, KeyResultActionVo keyResultActionVo, boolean keepHistory) {
        return null;
    }

    @Override
    public Page<KeyResultAction> findAllActions(Long companyId, Pageable pageable) {
        return null;
    }

    @Override
    public List<KeyResultAction> getAllActionByKrAndIssueId(Long companyId, Long keyResultId, Long issueId) {
        return null;
    }

    /**
     * Updates only the formula, copied as given, and the mode, kept on null, then writes UPDATED
     * history. Returns null when no key result has that id, without history.
     */
    @Override
    public KeyResult updateKrProgressCal(Long companyId, KeyResultVo keyResultVo) {
        KeyResultEntity krEntity = ao.get(KeyResultEntity.class, keyResultVo.getId());
        KeyResult oldState = null;
        KeyResult keyResult = null;
        if(krEntity != null) {
            oldState = KeyResultConverter.toKeyResultImpl(krEntity,new KeyResultConverterConfig());
            krEntity.setProgressCalFormula(keyResultVo.getProgressCalFormula());
            krEntity.setProgressCalMode(Optional.ofNullable(keyResultVo.getProgressCalMode()).map(val -> val).orElse(krEntity.getProgressCalMode()));

            AOUtils.setAuditInfoOnModify(krEntity, authContext);
            krEntity.save();

            keyResult = KeyResultConverter.toKeyResultImpl(krEntity,new KeyResultConverterConfig());
            keyResult.setOldState(oldState);
            createKeyResultHistory(keyResult, HistoryAction.UPDATED);

        }
        return keyResult;
    }

    /**
     * Builds link vos for live links from the source, ordered by CREATED ascending. The source
     * side is an id-only KeyResultVo; the linked side is converted with krConfig.
     */
    @Override
    public List<KeyResultLink> getChildLinks(Long companyId, Long sourceId, KeyResultConverterConfig krConfig) {
        Query query = getLinkQuery("source_id".toUpperCase(), sourceId);
        query.order(new StringBuilder("created".toUpperCase()).append(" ASC").toString());
        KeyResultLinkEntity[] result = ao.find(KeyResultLinkEntity.class, query);
        List<KeyResultLink> links = new ArrayList<>();
        for(KeyResultLinkEntity entity : result) {
            links.add(new KeyResultLinkVo(entity.getId(),
                    null,
                    new KeyResultVo(entity.getSourceKeyResult().getId()),
                    KeyResultConverter.keyResultEntityToVo(entity.getLinkKeyResult(),krConfig),
                    entity.getIsDeleted()));
        }
        return links;
    }

    /**
     * Shared filter for link rows: the given column equals the id and the link is live. The column
     * name goes into SQL text, and callers here pass only fixed column names.
     */
    private Query getLinkQuery(String column, Long id) {
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder(column).append(" = ? ");
        params.add(id);
        qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(false);
        return Query.select().from(KeyResultLinkEntity.class).where(qStr.toString(), params.toArray());
    }

    /**
     * Reverse of getChildLinks: finds live links pointing at linkId, converting the source side
     * and leaving the linked side as an id-only vo.
     */
    @Override
    public List<KeyResultLink> getParentLinks(Long companyId, Long linkId, KeyResultConverterConfig krConfig) {
        Query query = getLinkQuery("link_id".toUpperCase(), linkId);
        KeyResultLinkEntity[] result = ao.find(KeyResultLinkEntity.class, query);
        List<KeyResultLink> links = new ArrayList<>();
        for(KeyResultLinkEntity entity : result) {
            links.add(new KeyResultLinkVo(entity.getId(),
                    null,
                    KeyResultConverter.keyResultEntityToVo(entity.getSourceKeyResult(),krConfig),
                    new KeyResultVo(entity.getLinkKeyResult().getId()),
                    entity.getIsDeleted()));
        }
        return links;
    }

    /**
     * Counts live links per source id with the placeholder-and-replace technique used by the other
     * bulk counts. Sources without links are missing from the map; a null or empty list returns an
     * immutable empty map.
     */
    @Override
    public Map<Long,Long> getBulkChildLinkCounts(Long companyId, List<Long> sourceIds) {
        if(CollectionUtils.isEmpty(sourceIds)) {
            return Collections.emptyMap();
        }
        TransactionalExecutor executor= executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            Map<Long,Long> result = new HashMap<>();
            try {
                // placeholder column, replaced by the COUNT expression in the generated SQL
                String countIdAlies = "DUMMY_COUNT_FIELD";
                StringBuilder fields = new StringBuilder();
                fields.append("source_id".toUpperCase()).append(", ").append(countIdAlies);
                JdbcQuery query = new JdbcQuery(connection,ao,fields.toString(),false);
                query.from(KeyResultLinkEntity.class);
                StringBuilder where = new StringBuilder();
                List<Object> params = new ArrayList<>();
                where.append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);
                where.append(" AND ");
                where.append("source_id".toUpperCase()).append(" IN ( ").append(String.join(", ", Iterables.transform(sourceIds, Functions.constant("?")))).append(")");
                params.addAll(sourceIds);
                query.where(where.toString(), params.toArray());
                query.group("source_id".toUpperCase());
                String sql = query.getSql(KeyResultLinkEntity.class);
                StringBuilder countField = new StringBuilder();
                countField.append(" COUNT(").append(query.processId("id".toUpperCase())).append(")");
                // The first occurrence of the processed placeholder, in the select list, becomes
                // COUNT of the processed id column.
                sql = sql.replaceFirst(query.processId(countIdAlies), countField.toString());
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try(ResultSet rs = stmt.executeQuery()){
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            Long id = rs.getLong(1);
                            Long count = rs.getLong(2);
                            result.put(id, count);
                        }
                    }
                }
            } catch(Exception e) {
                logger.error("Error in getBulkChildLinksCount", e);
            }
            return result;
        });
    }

    /**
     * True when any live link has this key result on the LINK_ID side.
     */
    @Override
    public boolean isParentLinkExists(Long companyId, Long linkId) {
        Query query = getLinkQuery("link_id".toUpperCase(), linkId);
        return ao.count(KeyResultLinkEntity.class,query) > 0;
    }

    /**
     * Returns actions by id, including deleted ones since no deleted-flag condition is added. A
     * null or empty set returns a new empty list without querying.
     */
    @Override
    public List<KeyResultAction> findActionsByIds(Long companyId, Set<Long> actionIds) {
        if (CollectionUtils.isEmpty(actionIds)) {
            return new ArrayList<>();
        }
        List params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder();
        qStr.append("id".toUpperCase()).append(" IN ( ");
        qStr.append(String.join(", ", Iterables.transform(actionIds, Functions.constant("?")))).append(")");
        params.addAll(actionIds);
        KeyResultActionEntity[] result = ao.find(KeyResultActionEntity.class,
                Query.select().where(qStr.toString(), params.toArray()));
        KeyResultActionConverterConfig config = new KeyResultActionConverterConfig();
        config.setOwnerConverterConfig(new UserConverterConfig());
        config.setKeyResultConverterConfig(new KeyResultConverterConfig());
        return KeyResultActionConverter.krActionEntiColleTokrActionColle(Lists.newArrayList(result), config);
    }

	/**
	 * Pages the key results linked from a source, counting first and then applying limit, offset
	 * and link-id order. Shared teams and users of their objectives are filled in afterwards when
	 * the config asks for them.
	 */
	public Page<KeyResult> getLinkedKeyResults(Long companyId, Long sourceId, Pageable pageable,
			KeyResultConverterConfig krConverterConfig) {
		String keyResultAlies = "KR";
		String keyResultLinkAlies = "KRL";

		StringBuilder whereClause = new StringBuilder();
		List<Object> paramArray = new ArrayList<>();

		whereClause.append(keyResultLinkAlies).append(".").append("source_id".toUpperCase())
				.append(" = ? ");
		paramArray.add(sourceId);

		whereClause.append(" AND ");
		whereClause.append(keyResultLinkAlies).append(".").append("is_deleted".toUpperCase())
				.append(" = ? ");
		paramArray.add(Boolean.FALSE);

		Query q = Query.select().alias(KeyResultEntity.class, keyResultAlies)
				.alias(KeyResultLinkEntity.class, keyResultLinkAlies).join(KeyResultLinkEntity.class,
						keyResultLinkAlies + "." + "link_id".toUpperCase() + " = "
								+ keyResultAlies + "." + "id".toUpperCase())
				.where(whereClause.toString(), paramArray.toArray());

		// Counted before paging, so the total covers every live link of the source.
		int total = ao.count(KeyResultEntity.class, q);
		q.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
		q.order(getLinkedKrListOrderClause(keyResultLinkAlies));

		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);

		List<KeyResult> krList = KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
		// Runs on the page's key results only, so objective details are loaded for the current
		// page.
		setObjOtherData(krList, krConverterConfig);
		return new PageImpl(krList, pageable, total);
	}

	/**
	 * Same paging as getLinkedKeyResults, but joins on SOURCE_ID to return the key results that
	 * link to linkId.
	 */
	public Page<KeyResult> getParentLinkedKeyResults(Long companyId, Long linkId, Pageable pageable,
			KeyResultConverterConfig krConverterConfig) {
		String keyResultAlies = "KR";
		String keyResultLinkAlies = "KRL";

		StringBuilder whereClause = new StringBuilder();
		List<Object> paramArray = new ArrayList<>();

		whereClause.append(keyResultLinkAlies).append(".").append("link_id".toUpperCase())
				.append(" = ? ");
		paramArray.add(linkId);

		whereClause.append(" AND ");
		whereClause.append(keyResultLinkAlies).append(".").append("is_deleted".toUpperCase())
				.append(" = ? ");
		paramArray.add(Boolean.FALSE);

		Query q = Query.select().alias(KeyResultEntity.class, keyResultAlies)
				.alias(KeyResultLinkEntity.class, keyResultLinkAlies).join(KeyResultLinkEntity.class,
						keyResultLinkAlies + "." + "source_id".toUpperCase() + " = "
								+ keyResultAlies + "." + "id".toUpperCase())
				.where(whereClause.toString(), paramArray.toArray());
		int total = ao.count(KeyResultEntity.class, q);
		q.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
		q.order(getLinkedKrListOrderClause(keyResultLinkAlies));

		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);

		List<KeyResult> krList = KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
		setObjOtherData(krList, krConverterConfig);
		return new PageImpl(krList, pageable, total);
	}

	/**
	 * Fills shared teams and users on the objectives of the listed key results, according to the
	 * objective converter config. It does nothing without a config, without an objective
	 * sub-config or with an empty list.
	 */
	public void setObjOtherData(List<KeyResult> krList, KeyResultConverterConfig krConverterConfig) {
		if (krConverterConfig == null || krConverterConfig.getObjectiveConverterConfig() == null
				|| CollectionUtils.isEmpty(krList)) {
			return;
		}

		ObjectiveConverterConfig config = krConverterConfig.getObjectiveConverterConfig();

		// Keeps one objective per id; when several key results share an objective, the last one
		// seen is kept.
		Map<Long, Objective> objMap = new HashMap<>();
		for (KeyResult kr : krList) {
			if (kr.getObjective() != null) {
				objMap.put(kr.getObjective().getId(), kr.getObjective());
			}
		}

		List<Long> objIds = objMap.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toList());

		if (CollectionUtils.isEmpty(objIds)) {
			return;
		}

		if (config.getSharedTeamsConverterConfig() != null) {
			setSharedTeams(objMap, objIds);
		}

		if (config.getSharedUsersConverterConfig() != null) {
			setSharedUsers(objMap, objIds);
		}

		// Points every key result at the single filled objective instance for its id, so key
		// results of the same objective share the added teams and users.
		for (KeyResult kr : krList) {
			if (kr.getObjective() != null) {
				kr.setObjective(objMap.get(kr.getObjective().getId()));
			}
		}

	}

	/**
	 * Loads team-sharing rows for all the objectives in one query and adds each team to its
	 * objective. The objective is cast to ObjectiveVo, so the map's values must be ObjectiveVo
	 * instances.
	 */
	private void setSharedTeams(Map<Long, Objective> objMap, List<Long> objIds) {
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
		whereClause.append("ot.").append("objective_id".toUpperCase()).append(" IN ( ")
				.append(idCommaList).append(")");
		params.addAll(objIds);

		Query query = Query.select().alias(ObjectiveTeamSharingEntity.class, "ot");

		query.where(whereClause.toString(), params.toArray());
		ObjectiveTeamSharingEntity[] teamEntities = ao.find(ObjectiveTeamSharingEntity.class, query);

		if (teamEntities != null && teamEntities.length > 0) {
			for (ObjectiveTeamSharingEntity entity : teamEntities) {
				// Rows whose objective is not in the map are skipped.
				ObjectiveVo obj = (ObjectiveVo) objMap.get(entity.getObjective().getId());
				if (obj != null) {
					TeamVo team = TeamConverter.teamEnityToVo(entity.getTeam(), new TeamConverterConfig());
					obj.addSharedTeam(team);
				}
			}
		}
	}

	/**
	 * Loads user-sharing rows for all the objectives in one query and adds each user to its
	 * objective, with the same ObjectiveVo cast and skip rule as setSharedTeams.
	 */
	private void setSharedUsers(Map<Long, Objective> objMap, List<Long> objIds) {
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
		whereClause.append("ou.").append("objective_id".toUpperCase()).append(" IN ( ")
				.append(idCommaList).append(")");
		params.addAll(objIds);

		Query query = Query.select().alias(ObjectiveUserSharingEntity.class, "ou");

		query.where(whereClause.toString(), params.toArray());
		ObjectiveUserSharingEntity[] userEntities = ao.find(ObjectiveUserSharingEntity.class, query);

		if (userEntities != null && userEntities.length > 0) {
			for (ObjectiveUserSharingEntity entity : userEntities) {
				ObjectiveVo obj = (ObjectiveVo) objMap.get(entity.getObjective().getId());
				if (obj != null) {
					UserVo usr = UserConverter.userEntityToVo(entity.getUser(), new UserConverterConfig());
					obj.addSharedUser(usr);
				}
			}
		}
	}

	/**
	 * Orders by the link row id of the given alias, ascending.
	 */
	private String getLinkedKrListOrderClause(String keyResultLinkAlies) {
		StringBuilder orderClause = new StringBuilder();

		orderClause.append(keyResultLinkAlies).append(".").append("id".toUpperCase()).append(" ASC");

		return orderClause.toString();
	}

	/**
	 * Pages the distinct issue ids of live Jira-issue key results, optionally limited to the given
	 * objectives and ordered by issue id. With a null or empty list, all objectives are searched.
	 */
	public Page<Long> findLinkedIssueIdsByObjectiveIds(Long companyId, List<Long> objectiveIds, Pageable pageable) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return (Page) executor.execute(connection -> {
			List<Long> issueIds = new ArrayList<>();
			int totalRows = 0;

			try {
				JdbcQuery issueQuery = new JdbcQuery(connection, ao, "issue_id".toUpperCase(), false);
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<>();

				// The objective condition and its parameters come first only when ids are given,
				// keeping placeholders and values aligned.
				if (CollectionUtils.isNotEmpty(objectiveIds)) {
					where.append("objective_id".toUpperCase()).append(" IN ( ")
							.append(String.join(",", Iterables.transform(objectiveIds, Functions.constant("?"))))
							.append(")");
					params.addAll(objectiveIds);

					where.append(" AND ");
				}
				where.append("okr_type".toUpperCase()).append(" = ?");
				params.add(KeyResultsEnum.JIRA_ISSUES.getSelection());

				where.append(" AND ");
				where.append("is_deleted".toUpperCase()).append(" = ?");
				params.add(Boolean.FALSE);

				where.append(" AND ");
				where.append("issue_id".toUpperCase()).append(" IS NOT NULL ");

				issueQuery.where(where.toString(), params.toArray());

				// Query for total count
				String countSql = issueQuery.getSql(KeyResultEntity.class, true);
				// Replacing every * in the count SQL makes it count distinct issue ids, so the
				// total matches the distinct page. Two key results on issue 100 and one on 200
				// give a total of 2, not 3.
				countSql = countSql.replace("*", "DISTINCT " + issueQuery.processId("issue_id".toUpperCase()));

				// Query for actual data
				issueQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset()).distinct();
				// Issue-id order keeps pages stable across requests.
				StringBuilder orderClause = new StringBuilder();
				orderClause.append("issue_id".toUpperCase()).append(" ASC");
				issueQuery.order(orderClause.toString());
				String sql = issueQuery.getSql(KeyResultEntity.class);

				// Both statements are scroll-insensitive and read-only. The
				// count statement stays open while the data query runs, since the data query is
				// nested in its try block.
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					issueQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						totalRows = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					// The page query runs only when the distinct count is positive.
					if (totalRows > 0) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
							issueQuery.setParameters(stmt);
							issueQuery.setQueryStatementProperties(stmt);

							try (ResultSet rs = stmt.executeQuery()) {
								issueQuery.setQueryResultSetProperties(rs);

								while (rs.next()) {
									issueIds.add(rs.getLong(1));
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("Error in findLinkedIssueIdsByObjectiveIds", e);
			}

			return new PageImpl(issueIds, pageable, totalRows);
		});
	}

	/**
	 * Pages distinct issue ids of live Jira-issue actions whose key result is live, optionally
	 * limited to key results of the given objectives. It uses the same distinct-count and page
	 * steps as findLinkedIssueIdsByObjectiveIds.
	 */
	public Page<Long> findLinkedActionIssueIdsByObjectiveIds(Long companyId, List<Long> objectiveIds,
			Pageable pageable) {

		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return (Page) executor.execute(connection -> {
			List<Long> issueIds = new ArrayList<>();
			int totalRows = 0;

			try {
				JdbcQuery query = new JdbcQuery(connection, ao,
						"kra." + "issue_id".toUpperCase(), false);
				query.alias(KeyResultActionEntity.class, "kra");

				StringBuilder issueObjWhere = new StringBuilder();
				List<Object> params = new ArrayList<>();

				StringBuilder on = new StringBuilder();
				on.append("kra.").append("key_result_id".toUpperCase());
				on.append(" = ");
				on.append("kr.").append("id".toUpperCase());
				query.join(KeyResultEntity.class, on.toString()).alias(KeyResultEntity.class, "kr");

				// With a null or empty list, no objective condition is added and all key results
				// qualify.
				if (CollectionUtils.isNotEmpty(objectiveIds)) {
					issueObjWhere.append("kr.").append("objective_id".toUpperCase()).append(" IN ( ")
							.append(String.join(",", Iterables.transform(objectiveIds, Functions.constant("?"))))
							.append(")");
					params.addAll(objectiveIds);
					issueObjWhere.append(" AND ");
				}

				issueObjWhere.append("kra.").append("action_type".toUpperCase()).append(" = ?");
				params.add(KeyResultActionTypeEnum.JIRA_ISSUES.getType());

				issueObjWhere.append(" AND ");
				issueObjWhere.append("kra.").append("is_deleted".toUpperCase()).append(" = ?");
				params.add(Boolean.FALSE);

				issueObjWhere.append(" AND ");
				issueObjWhere.append("kr.").append("is_deleted".toUpperCase()).append(" = ?");
				params.add(Boolean.FALSE);

				issueObjWhere.append(" AND ");
				issueObjWhere.append("kra.").append("issue_id".toUpperCase()).append(" IS NOT NULL ");

				query.where(issueObjWhere.toString(), params.toArray());

				// Query for total count
				String countSql = query.getSql(KeyResultActionEntity.class, true);
				// Counts distinct action issue ids so the total matches the distinct page.
				countSql = countSql.replace("*",
						"DISTINCT kra." + query.processId("issue_id".toUpperCase()));

				// Query for actual data
				query.limit(pageable.getPageSize()).offset((int) pageable.getOffset()).distinct();
				StringBuilder orderClause = new StringBuilder();
				orderClause.append("issue_id".toUpperCase()).append(" ASC");
				query.order(orderClause.toString());
				String sql = query.getSql(KeyResultActionEntity.class);

				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						totalRows = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					if (totalRows > 0) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
							query.setParameters(stmt);
							query.setQueryStatementProperties(stmt);

							try (ResultSet rs = stmt.executeQuery()) {
								query.setQueryResultSetProperties(rs);

								while (rs.next()) {
									issueIds.add(rs.getLong(1));
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("Error in findLinkedActionIssueIdsByObjectiveIds", e);
			}

			return new PageImpl(issueIds, pageable, totalRows);
		});
	}

	/**
	 * Returns the issue ids of live Jira-issue key results under live objectives of the cycle, one
	 * entry per key result. An issue linked from two key results appears twice.
	 */
	public List<Long> findLinkedIssueIdsByCycle(Long companyId, Long cycleId) {
		List<Object> params = new ArrayList<>();
		Query query = Query.select().from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");

		StringBuilder on = new StringBuilder();
		on.append("kr.").append("objective_id".toUpperCase());
		on.append(" = ");
		on.append("o.").append("id".toUpperCase());
		query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

		StringBuilder cycleIssueWhere = new StringBuilder();
		cycleIssueWhere.append("o.").append("objective_cycle_id".toUpperCase()).append(" = ? ");
		cycleIssueWhere.append(" AND ");
		cycleIssueWhere.append("kr.").append("okr_type".toUpperCase()).append(" = ? ");
		params.add(cycleId);
		params.add(KeyResultsEnum.JIRA_ISSUES.getSelection());

		cycleIssueWhere.append(" AND ");
		cycleIssueWhere.append("kr.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);

		cycleIssueWhere.append(" AND ");
		cycleIssueWhere.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);

		cycleIssueWhere.append(" AND ");
		cycleIssueWhere.append("kr.").append("issue_id".toUpperCase()).append(" IS NOT NULL ");

		query.where(cycleIssueWhere.toString(), params.toArray());
		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, query);

		// The null filter repeats the IS NOT NULL condition in memory before mapping each entity
		// to its issue id.
		return Optional.ofNullable(Arrays.asList(entities)).orElse(Collections.emptyList()).stream()
				.filter(k -> k.getIssueId() != null).map(KeyResultEntity::getIssueId).collect(Collectors.toList());
	}

	/**
	 * Returns the issue ids of live Jira-issue actions whose key result and objective are live and
	 * whose objective belongs to the cycle. There is one entry per action, so repeated issues
	 * appear repeatedly.
	 */
	public List<Long> findLinkedActionIssueIdsByCycle(Long companyId, Long cycleId) {
		List<Object> params = new ArrayList<>();

		Query query = Query.select().from(KeyResultActionEntity.class).alias(KeyResultActionEntity.class, "kra");

		StringBuilder on = new StringBuilder();
		on.append("kra.").append("key_result_id".toUpperCase());
		on.append(" = ");
		on.append("kr.").append("id".toUpperCase());
		query.join(KeyResultEntity.class, on.toString()).alias(KeyResultEntity.class, "kr");

		StringBuilder actionCycleObjon = new StringBuilder();
		actionCycleObjon.append("kr.").append("objective_id".toUpperCase());
		actionCycleObjon.append(" = ");
		actionCycleObjon.append("o.").append("id".toUpperCase());
		query.join(ObjectiveEntity.class, actionCycleObjon.toString()).alias(ObjectiveEntity.class, "o");

		StringBuilder actionCycleWhere = new StringBuilder();
		actionCycleWhere.append("o.").append("objective_cycle_id".toUpperCase()).append(" = ? ");
		actionCycleWhere.append(" AND ");
		actionCycleWhere.append("kra.").append("action_type".toUpperCase()).append(" = ? ");
		params.add(cycleId);
		params.add(KeyResultActionTypeEnum.JIRA_ISSUES.getType());

		actionCycleWhere.append(" AND ");
		actionCycleWhere.append("kra.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);

		actionCycleWhere.append(" AND ");
		actionCycleWhere.append("kr.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);

		actionCycleWhere.append(" AND ");
		actionCycleWhere.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);

		actionCycleWhere.append(" AND ");
		actionCycleWhere.append("kra.").append("issue_id".toUpperCase()).append(" IS NOT NULL ");

		query.where(actionCycleWhere.toString(), params.toArray());
		KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class, query);

		return Optional.ofNullable(Arrays.asList(entities)).orElse(Collections.emptyList()).stream()
				.filter(k -> k.getIssueId() != null).map(KeyResultActionEntity::getIssueId).collect(Collectors.toList());
	}

	/**
	 * True when a live link exists from sourceId to linkId in that direction only; the reverse
	 * pair is not checked.
	 */
	public boolean isLinkExists(Long companyId, Long linkId, Long sourceId) {
		List<Object> params = new ArrayList<>();
		StringBuilder qStr = new StringBuilder("link_id".toUpperCase()).append(" = ? ");
		params.add(linkId);

		qStr.append(" AND ");
		qStr.append("source_id".toUpperCase()).append(" = ? ");
		params.add(sourceId);

		qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);

		Query query = Query.select().from(KeyResultLinkEntity.class).where(qStr.toString(), params.toArray());

		return ao.count(KeyResultLinkEntity.class, query) > 0;
	}

}
