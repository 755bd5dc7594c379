/*
 * Stores and reads key results, their actions, progress-calculation configs and links between key
 * results. Simple cases use Active Objects queries; joins, grouped counts and paged searches use
 * SQL built with JdbcQuery and run on a connection lent by a SAL transactional executor. Deletes
 * of key results, actions and links only set IS_DELETED, so most reads filter on IS_DELETED =
 * false; progress configs are removed outright. The update methods convert the entity before and
 * after the change, attach the first as old state, and then write ObjectiveHistoryEntity rows
 * under the revision held by HistoryRevisionContext, so history is kept only when a revision is
 * already set there. Where clauses are built by appending SQL text and pushing positional
 * parameters side by side, so the order of appends and params.add calls has to stay in step.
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
import java.util.Date;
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
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * Spring component implementing KeyResultDao for the KeyResult type. Raw types are suppressed
 * because a few parameter lists and PageImpl instances are created without generics. Its only
 * fields are the injected collaborators, the logger and SQL fragment constants, so calls share no
 * mutable state of their own.
 */
@Component
@SuppressWarnings("rawtypes")
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {

    /**
     * Active Objects manager used for create, get, find, count, delete and stream. It is also
     * passed to each JdbcQuery built here.
     */
    private final ActiveObjects ao;
    /**
     * Passed to AOUtils whenever creation or modification audit fields are stamped on an entity.
     */
    private final AuthenticationContext authContext;

    /**
     * Creates the executors that lend a JDBC Connection to the hand-built queries. Every call in
     * this class uses createExecutor(true, false), which asks for a read-only executor that does
     * not require a new transaction.
     */
    private final TransactionalExecutorFactory executorFactory;

    /**
     * Looked up for the SUPPORT_MULTIPLE_UNITS and TEAM_TYPE_AS_OBJ_LEVEL_ENABLED settings, which
     * decide whether unit and team-label clauses are added to search and permission SQL.
     */
    private final SettingDao<Setting> settingDao;

    /**
     * Errors inside the executor lambdas are logged here and swallowed. Those methods therefore
     * return empty or partly filled results instead of throwing.
     */
    private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);

    private static final String KR_QUERY_CONSTANT = " = kr.";
    /**
     * Appended after a column name to form a bound equality. The surrounding spaces keep joined
     * fragments apart: OBJECTIVE_ID + QUERY_PARAM + AND_CLAUSE gives "OBJECTIVE_ID = ? AND ".
     */
    private static final String QUERY_PARAM = " = ? ";
    private static final String AND_CLAUSE = "AND ";
    /**
     * An equality followed by a trailing AND. getJiraIssues uses it to chain conditions and ends
     * the last one with QUERY_PARAM instead.
     */
    private static final String QUERY_PARAM_CONSTANT = " = ? AND ";
    private static final String AND_QUERY_CONSTANT = "AND oe.";
    private static final String EQUALS_OBJECTIVE_ENTITY_ALIAS = " = oe.";

    @Inject
    public KeyResultDaoImpl(@ComponentImport ActiveObjects ao,
            TransactionalExecutorFactory executorFactory, AuthenticationContext authContext, SettingDao<Setting> settingDao) {
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authContext;
        this.executorFactory = executorFactory;
        this.settingDao = settingDao;
    }

    /**
     * Inserts a key result with every column taken directly from the value object, so null fields
     * are stored as null. The objective must be set because its id is read unconditionally; a null
     * owner stores no owner. After creation the entity is converted and OKR_CONCAT is built from
     * the generated id, which is why it is set after create and followed by a second save.
     * search() matches OKR_CONCAT with LIKE. An INSERTED history row is written last.
     */
    @Override
    public KeyResult add(Long companyId, KeyResultVo keyResultVo, KeyResultConverterConfig krConverterConfig) {
        // Column names are passed to DBParam upper-cased, the same names that the where strings in
        // this class use.
        KeyResultEntity keyResultEntity = ao.create(KeyResultEntity.class,
                new DBParam("title".toUpperCase(), keyResultVo.getTitle()),
                new DBParam("description".toUpperCase(), keyResultVo.getDescription()),
                new DBParam("okr_type".toUpperCase(), keyResultVo.getType()),
                new DBParam("objective_id".toUpperCase(), keyResultVo.getObjective().getId()),
                new DBParam("owner_id".toUpperCase(), (keyResultVo.getOwner() != null) ? keyResultVo.getOwner().getId(): null),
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
        // Audit fields are stamped on the freshly created entity. The save() below persists
        // whatever the entity holds, including these fields and OKR_CONCAT.
        AOUtils.setAuditInfoOnCreate(keyResultEntity, authContext);
        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(keyResultEntity, krConverterConfig);
        StringBuilder okrConcat = new StringBuilder();
        // Example: id 42 with title "Grow revenue" starts the text as "KR-42 Grow revenue".
        okrConcat.append("KR-").append(keyResult.getId()).append(" ").append(keyResult.getTitle());
        // Only a JIRA_ISSUES key result whose issue details parse as JSON gets its issueSummary
        // appended, as in "KR-42 Grow revenue Fix login". Other types keep just the id and title.
        if(KeyResultsEnum.JIRA_ISSUES.getSelection().equals(keyResult.getType()) && Common.isJSONValid(keyResult.getIssueDetails())) {
            okrConcat.append(" ").append(Common.getValueFromIssueDetails(keyResult.getIssueDetails(), "issueSummary"));
        }
        keyResultEntity.setOkrConcat(okrConcat.toString());
        keyResultEntity.save();
        // History is written from the converted object. The history JSON that object produces
        // decides whether anything is stored.
        createKeyResultHistory(keyResult, HistoryAction.INSERTED);
        return keyResult;
    }

    /**
     * Applies a partial update to an existing key result. Most fields keep the stored value when
     * the value object's field is null. Owner, conf score, progress formula and minimum target are
     * overwritten even with null, and the target follows setTargetValueBasedOnType. The converted
     * state from before the change becomes oldState so history can describe the difference. If no
     * row has the id, nothing is changed and the converter receives null before history is
     * attempted.
     */
    @Override
    public KeyResult update(Long companyId, KeyResultVo keyResultVo, KeyResultConverterConfig krConverterConfig) {
        KeyResultEntity krEntity = ao.get(KeyResultEntity.class, keyResultVo.getId());
        KeyResult oldState = null;
        if(krEntity != null) {
            oldState = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);
            // An empty title counts as missing: map turns "" into null, so orElse keeps the stored
            // title. "" keeps "Old", while "New" replaces it. The resolved title is kept in
            // krTitle for OKR_CONCAT below.
            String krTitle = Optional.ofNullable(keyResultVo.getTitle()).map(val -> (val.length() > 0)?val:null).orElse(krEntity.getTitle());
            krEntity.setTitle(krTitle);
            // The description follows the same rule as the title, so this method cannot clear it
            // to an empty string.
            krEntity.setDescription(Optional.ofNullable(keyResultVo.getDescription()).map(val -> (val.length() > 0)?val:null).orElse(krEntity.getDescription()));
            krEntity.setType(Optional.ofNullable(keyResultVo.getType()).map(val -> val).orElse(krEntity.getType()));

            // OKR_CONCAT is rebuilt from the resolved title and from the value object's own type
            // and issue details, not the stored ones. Example: id 7, incoming title null and
            // stored title "Sales" give "KR-7 Sales".
            StringBuilder okrConcat = new StringBuilder();
            okrConcat.append("KR-").append(keyResultVo.getId()).append(" ").append(krTitle);
            if(checkIfJiraIssueSummaryConcat(keyResultVo)) {
                okrConcat.append(" ").append(Common.getValueFromIssueDetails(keyResultVo.getIssueDetails(), "issueSummary"));
            }
            krEntity.setOkrConcat(okrConcat.toString());

            // The owner is not a partial field: a null owner in the value object clears the stored
            // owner.
            if(keyResultVo.getOwner() != null) {
                UserEntity owner = ao.get(UserEntity.class, keyResultVo.getOwner().getId());
                krEntity.setOwner(owner);
            }else {
                krEntity.setOwner(null);
            }
            // The objective changes only when a positive id is supplied. A null objective, or an
            // id of 0 or less, keeps the current one, unlike the key result link in updateAction.
            if(keyResultVo.getObjective() != null && keyResultVo.getObjective().getId() > 0) {
                ObjectiveEntity objective = ao.get(ObjectiveEntity.class, keyResultVo.getObjective().getId());
                krEntity.setObjective(objective);
            }
            // From here on, each Optional.ofNullable(...).orElse(stored) keeps the stored value
            // when the incoming one is null. The map(val -> val) steps change nothing.
            krEntity.setCurrentValue(Optional.ofNullable(keyResultVo.getCurrentValue()).map(val -> val).orElse(krEntity.getCurrentValue()));

            krEntity.setOriginalValue(Optional.ofNullable(keyResultVo.getOriginalValue()).map(val -> val).orElse(krEntity.getOriginalValue()));
            setTargetValueBasedOnType(keyResultVo, krEntity);
            krEntity.setIsDeleted(Optional.ofNullable(keyResultVo.getIsDeleted()).map(val -> val).orElse(krEntity.getIsDeleted()));
            krEntity.setStartDate(Optional.ofNullable(keyResultVo.getStartDate()).map(val -> val).orElse(krEntity.getStartDate()));
            krEntity.setDueDate(Optional.ofNullable(keyResultVo.getDueDate()).map(val -> val).orElse(krEntity.getDueDate()));
            krEntity.setIndexNumber(Optional.ofNullable(keyResultVo.getIndexNumber()).map(val -> val).orElse(krEntity.getIndexNumber()));
            krEntity.setIssueId(Optional.ofNullable(keyResultVo.getIssueId()).map(val -> val).orElse(krEntity.getIssueId()));
            krEntity.setIssueDetails(Optional.ofNullable(keyResultVo.getIssueDetails()).map(val -> val).orElse(krEntity.getIssueDetails()));
            krEntity.setReminderDate(Optional.ofNullable(keyResultVo.getReminderDate()).map(val -> val).orElse(krEntity.getReminderDate()));
            krEntity.setReminderFrequency(Optional.ofNullable(keyResultVo.getReminderFrequency()).map(val -> val).orElse(krEntity.getReminderFrequency()));
            krEntity.setWeightage(Optional.ofNullable(keyResultVo.getWeightage()).map(val -> val).orElse(krEntity.getWeightage()));
            krEntity.setPunchInTime(Optional.ofNullable(keyResultVo.getPunchInTime()).map(val -> val).orElse(krEntity.getPunchInTime()));
            krEntity.setConfStatus(Optional.ofNullable(keyResultVo.getConfStatus()).map(val -> val).orElse(krEntity.getConfStatus()));
            // The conf score is written as given, so a null here clears the stored score.
            krEntity.setConfScore(keyResultVo.getConfScore());
            // A non-null okrConcat on the value object replaces the text built above, because this
            // setter runs later.
            krEntity.setOkrConcat(Optional.ofNullable(keyResultVo.getOkrConcat()).map(val -> val).orElse(krEntity.getOkrConcat()));
            // The progress formula is written as given, null included.
            krEntity.setProgressCalFormula(keyResultVo.getProgressCalFormula());
            krEntity.setProgressCalMode(Optional.ofNullable(keyResultVo.getProgressCalMode()).map(val -> val).orElse(krEntity.getProgressCalMode()));
            krEntity.setProgress(Optional.ofNullable(keyResultVo.getProgress()).map(val -> val).orElse(krEntity.getProgress()));
            krEntity.setBehavior(Optional.ofNullable(keyResultVo.getBehavior()).map(val -> val).orElse(krEntity.getBehavior()));
            // The minimum target is written as given, null included, whatever the behaviour.
            krEntity.setMinTargetValue(keyResultVo.getMinTargetValue());
            AOUtils.setAuditInfoOnModify(krEntity, authContext);
            krEntity.save();
        }
        // When no entity was found, krEntity is still null here and is passed to the converter as
        // is.
        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);
        keyResult.setOldState(oldState);
        // An UPDATED row is requested whatever changed. createKeyResultHistory decides from the
        // history JSON whether this is a plain update or a move between objectives.
        createKeyResultHistory(keyResult, HistoryAction.UPDATED);
        return keyResult;
    }

    /**
     * Decides from the incoming value object, not the stored entity. Returns true only when its
     * type equals the JIRA_ISSUES selection and Common.isJSONValid accepts its issue details.
     */
    private boolean checkIfJiraIssueSummaryConcat(KeyResultVo keyResultVo) {
        return KeyResultsEnum.JIRA_ISSUES.getSelection().equals(keyResultVo.getType()) && Common.isJSONValid(keyResultVo.getIssueDetails());
    }

    /**
     * For MAINTAIN behaviour the incoming target is copied even when null, so it can be cleared.
     * For any other behaviour, or a null behaviour, a null target keeps the stored one. Examples:
     * MAINTAIN with target null stores null; behaviour null with target null keeps the old target;
     * any behaviour with target 50 stores 50.
     */
    private void setTargetValueBasedOnType(KeyResultVo keyResultVo,  KeyResultEntity krEntity) {
        if(keyResultVo.getBehavior() != null && KeyResultBehaviorEnum.MAINTAIN.behaviorValue() == keyResultVo.getBehavior().intValue()) {
            krEntity.setTargetValue(keyResultVo.getTargetValue());
        }else {
            krEntity.setTargetValue(Optional.ofNullable(keyResultVo.getTargetValue()).map(val -> val).orElse(krEntity.getTargetValue()));
        }
    }

    /**
     * Soft-deletes the key result, then renumbers the remaining live key results of the same
     * objective so INDEX_NUMBER runs 0, 1, 2 without gaps. The objective id comes from the passed
     * KeyResult, not the entity, so it must be set there. The entity is used without a null check,
     * so it must exist. Old state is captured before the flag is set, so the DELETED history has
     * both states.
     */
    @Override
    public void delete(Long companyId, KeyResult keyResult) {
        KeyResultEntity entity = ao.get(KeyResultEntity.class, keyResult.getId());
        // Owner and objective sub-configs make the converted objects carry those relations. The
        // DELETED history row reads the key result's objective id from them.
        KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
        krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        krConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
        KeyResult oldState = KeyResultConverter.toKeyResultImpl(entity, krConverterConfig);
        entity.setIsDeleted(Boolean.TRUE);
        entity.save();
        // Update index numbers for key results
        List<Object> paramArray = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        Query q = null;
        whereClause.append("objective_id".toUpperCase()).append(QUERY_PARAM).append(AND_CLAUSE);
        whereClause.append("is_deleted".toUpperCase()).append(QUERY_PARAM);
        paramArray.add(keyResult.getObjective().getId());
        paramArray.add(Boolean.FALSE);
        // The objective's live rows come back in INDEX_NUMBER order, so renumbering keeps their
        // relative order. The deleted row is already excluded because its flag was saved first.
        q = Query.select().where(whereClause.toString(), paramArray.toArray()).order("index_number".toUpperCase());
        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
        // Example: remaining rows numbered 0, 2, 3 become 0, 1, 2, and only the second and third
        // rows are saved.
        int indexNumber = 0;
        for (KeyResultEntity indOkr : entities) {
            // Rows already at their position are not saved again. intValue() is called on each
            // stored index number, so the stored values must be non-null.
            if(indOkr.getIndexNumber().intValue() != indexNumber) {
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
     * Loads one live key result together with its owner through hand-built SQL. The owner is
     * left-joined, so a key result without an owner is still returned. Any exception is logged and
     * the method returns Optional.empty(), the same result as for a missing or deleted id.
     */
    @Override
    public Optional<KeyResult> findById(Long companyId, Long keyResultId) {
        // The lambda runs with a Connection lent by the executor. The statement and result set are
        // closed by try-with-resources before the lambda returns.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            KeyResult kr = null;
            try {
                // KeyResultBuilder both lists the selected columns here and maps each row back in
                // build(rs).
                String fields = String.join(", ", KeyResultBuilder.getFields());
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                // The aliases kr and u set here are the ones the ON and WHERE strings below refer
                // to.
                query.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");
                StringBuilder on = new StringBuilder();
                on.append("kr").append(".").append("owner_id".toUpperCase());
                on.append(" = ");
                on.append("u").append(".").append("id".toUpperCase());
                query.join(UserEntity.class, on.toString(), "LEFT");
                query.alias(UserEntity.class, "u");
                List<Object> paramArray = new ArrayList<>();
                StringBuilder whereClause = new StringBuilder();
                whereClause.append("kr").append(".").append("id".toUpperCase()).append(QUERY_PARAM);
                paramArray.add(keyResultId);
                whereClause.append(" AND ");
                whereClause.append("kr").append(".").append("is_deleted".toUpperCase()).append(QUERY_PARAM);
                paramArray.add(Boolean.FALSE);
                // Ids are unique, so limit(1) only bounds the read. The loop keeps whichever row
                // it reads last.
                query.where(whereClause.toString(), paramArray.toArray()).limit(1);
                String sql = query.getSql(KeyResultEntity.class);
                // setParameters binds the values given to query.where, in the order their '?'
                // marks appear.
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while(rs.next()) {
                            kr = KeyResultBuilder.build(rs);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in findById", e);
            }
            return Optional.ofNullable(kr);
        });
    }

    /**
     * Counts live key results per objective with one grouped query. A null or empty id list
     * returns an empty map without opening a connection. Objectives with no live key results are
     * absent from the map rather than mapped to 0: ids [5, 9], where 5 has three live key results
     * and 9 has none, return {5=3}. Exceptions are logged and whatever was collected is returned.
     */
    @Override
    public Map<Long, Long> getBulkKRCount(Long companyId, List<Long> objectiveIds) {
        if (CollectionUtils.isEmpty(objectiveIds)) {
            return Collections.emptyMap();
        }
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            Map<Long, Long> result = new HashMap<>();
            try {
                // The placeholder column name must not occur anywhere else in the generated SQL,
                // because replaceFirst swaps its first match.
                String dummyCountField = "DUMMY_KR_COUNT_SELECT_FIELD";
                StringBuilder fields = new StringBuilder();
                fields.append("objective_id".toUpperCase()).append(", ").append(dummyCountField);
                JdbcQuery krQuery = new JdbcQuery(connection, ao, fields.toString(), false);
                krQuery.from(KeyResultEntity.class);
                StringBuilder where = new StringBuilder();
                List<Object> params = new ArrayList<>();

                where.append("is_deleted".toUpperCase()).append(QUERY_PARAM);
                params.add(false);
                where.append(" AND ");
                where.append("objective_id".toUpperCase()).append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?"))))
                        .append(")");
                // The ids are pushed in the order of the '?' list built above. Iterables.transform
                // maps each id to "?", so three ids give "?, ?, ?".
                params.addAll(objectiveIds);
                // Grouping by OBJECTIVE_ID is what turns the COUNT below into a count per
                // objective.
                krQuery.where(where.toString(), params.toArray()).group("objective_id".toUpperCase());

                String krSql = krQuery.getSql(KeyResultEntity.class);
                StringBuilder countField = new StringBuilder();
                // processId renders ID in the form the generated SQL uses for columns. The
                // placeholder is searched for through processId for the same reason.
                countField.append(" COUNT(").append(krQuery.processId("id".toUpperCase())).append(")");
                // The placeholder column is swapped for the COUNT expression in the generated SQL
                krSql = krSql.replaceFirst(krQuery.processId(dummyCountField), countField.toString());
                try (PreparedStatement stmt = connection.prepareStatement(krSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    krQuery.setParameters(stmt);
                    krQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        krQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            // Column 1 is the objective id and column 2 is the count, matching the
                            // order of the select list.
                            Long objId = rs.getLong(1);
                            Long count = rs.getLong(2);
                            result.put(objId, count);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in getBulkKRCount", e);
            }
            return result;
        });
    }

    /**
     * Finds the highest INDEX_NUMBER among the objective's live key results by ordering descending
     * and taking one row. It returns 0 both when there are no live key results and when the
     * highest index is 0.
     */
    @Override
    public Integer getKrMaxIndexNumber(Long companyId, Long objectiveId) {
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();
        qStr.append("is_deleted".toUpperCase()).append(QUERY_PARAM);
        params.add(Boolean.FALSE);
        qStr.append(" AND ");
        qStr.append("objective_id".toUpperCase()).append(QUERY_PARAM);
        params.add(objectiveId);
        Query query = Query.select().where(qStr.toString(), params.toArray());
        StringBuilder order = new StringBuilder();
        // Sort.Direction.DESC prints as DESC, so the order string reads "INDEX_NUMBER DESC".
        order.append("index_number".toUpperCase()).append(" ").append(Sort.Direction.DESC);
        query.order(order.toString());
        query.limit(1);
        KeyResultEntity[] keyResults = ao.find(KeyResultEntity.class, query);
        int maxIndexNumber = 0;
        if(keyResults.length > 0) {
            maxIndexNumber  = keyResults[0].getIndexNumber();

        }
        return maxIndexNumber;
    }

    /**
     * Delegates to findByObjectiveIds with a single id and a freshly created converter config. The
     * company id is not forwarded; null is passed instead. A null or non-positive id, or an
     * objective with no live key results, yields an empty list.
     */
    @Override
    public List<KeyResult> getKeyResults(Long companyId, Long objectiveId) {
        if (objectiveId != null && objectiveId > 0) {
            Map<Long, List<KeyResult>> result = findByObjectiveIds(null, Arrays.asList(objectiveId), new KeyResultConverterConfig());
            return result.getOrDefault(objectiveId, Collections.emptyList());
        }
        return Collections.emptyList();
    }

    /**
     * Returns the live JIRA_ISSUES key results of one objective. The where string reads
     * "OBJECTIVE_ID = ? AND OKR_TYPE = ? AND IS_DELETED = ? ", with params objective id,
     * JIRA_ISSUES selection and false, in that order. Unlike findByObjectiveIds, it does not check
     * the objective's own deleted flag and requests no order.
     */
    @Override
    public List<KeyResult> getJiraIssues(Long companyId, Long objectiveId) {
        List<Object> paramArray = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        Query q = null;
        whereClause.append("objective_id".toUpperCase()).append(QUERY_PARAM_CONSTANT);
        whereClause.append("okr_type".toUpperCase()).append(QUERY_PARAM_CONSTANT);
        whereClause.append("is_deleted".toUpperCase()).append(QUERY_PARAM);
        paramArray.add(objectiveId);
        paramArray.add(KeyResultsEnum.JIRA_ISSUES.getSelection());
        paramArray.add(Boolean.FALSE);
        q = Query.select().where(whereClause.toString(), paramArray.toArray());
        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
        return KeyResultConverter.toKeyResultImplCollection(Lists.newArrayList(entities), new KeyResultConverterConfig());
    }

    /*
     * Data access implementation for key results, their actions and grades.
     */

    @Override
    public List<KeyResult> getIssueContainedKeyResults(Long companyId, Long issueId, KeyResultConverterConfig krConverterConfig) {
        // Finds live key results of any type whose ISSUE_ID equals the given id and whose
        // objective is live. The inner join drops key results whose objective row is missing. The
        // aliases K and O in the join and where strings must match the two alias calls.
        String objectiveAlies = "O";
        String keyResultAlies = "K";

        Query q;

        q = Query.select()
                .alias(KeyResultEntity.class, keyResultAlies)
                .alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, objectiveAlies+"."+"id".toUpperCase()+" = "+keyResultAlies+"."+"objective_id".toUpperCase())
                .where(keyResultAlies+"."+ "issue_id".toUpperCase()+" = ? AND "+keyResultAlies+"."+"is_deleted".toUpperCase()+" = ? AND "+objectiveAlies+"."+"is_deleted".toUpperCase()+" = ? ", issueId, Boolean.FALSE, Boolean.FALSE);

        KeyResultEntity entities[] = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

    /**
     * Matches key results by title rather than by issue id. The key is lower-cased and wrapped in
     * %, so "AB-1" becomes "%ab-1%" and is compared with the lower-cased title. Only live
     * JIRA_ISSUES key results of live objectives are considered. Any title containing the text
     * matches, so "AB-1" also matches a title containing "AB-12". The key must not be null, since
     * toLowerCase is called on it.
     */
    @Override
    public List<KeyResult> getIssueContainedKeyResults(Long companyId, String issueKey, KeyResultConverterConfig krConverterConfig) {
        String objectiveAlies = "O";
        String keyResultAlies = "K";

        // The title column goes through DaoHelper.quote before being wrapped in LOWER(...), while
        // the other columns in the where string are written bare.
        String titleColumn = DaoHelper.quote("title".toUpperCase(), ao);

        Query q;

        q = Query.select()
                .alias(KeyResultEntity.class, keyResultAlies)
                .alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, objectiveAlies+"."+"id".toUpperCase()+" = "+keyResultAlies+"."+"objective_id".toUpperCase())
                .where("LOWER("+keyResultAlies+"."+titleColumn+") LIKE ?  AND "+keyResultAlies+"."+"is_deleted".toUpperCase()+" = ? AND "+keyResultAlies+"."+"okr_type".toUpperCase()+" = ? AND "+objectiveAlies+"."+"is_deleted".toUpperCase()+" = ? ", "%" + issueKey.toLowerCase() + "%", Boolean.FALSE, KeyResultsEnum.JIRA_ISSUES.getSelection(), Boolean.FALSE);

        KeyResultEntity entities[] = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

    /**
     * Returns live actions whose ISSUE_ID equals the id, as long as their key result and that key
     * result's objective are also live. The joins go from action to key result to objective. The
     * four params match the four '?' in order: the objective, key result and action deleted flags,
     * then the issue id.
     */
    @Override
    public List<KeyResultAction> getIssueContainedKeyResultActions(Long companyId, Long issueId, KeyResultActionConverterConfig krActionConverterConfig) {
        String keyResultActionAlias = "KRA";
        String objAlias = "O";
        String keyResultAlias = "KR";

        StringBuilder whereClause = new StringBuilder();
        whereClause.append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? AND ");
        whereClause.append(keyResultAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? AND ");
        whereClause.append(keyResultActionAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? AND ");
        whereClause.append(keyResultActionAlias).append(".").append("issue_id".toUpperCase()).append(" = ?");

        List<Object> paramArray = new ArrayList<>();
        paramArray.add(Boolean.FALSE);
        paramArray.add(Boolean.FALSE);
        paramArray.add(Boolean.FALSE);
        paramArray.add(issueId);
        Query query = Query.select()
                .alias(KeyResultActionEntity.class, keyResultActionAlias)
                .alias(KeyResultEntity.class, keyResultAlias)
                .join(KeyResultEntity.class, keyResultAlias + "." + "id".toUpperCase() + " = " + keyResultActionAlias + "." + "key_result_id".toUpperCase())
                .alias(ObjectiveEntity.class, objAlias)
                .join(ObjectiveEntity.class, objAlias + "." + "id".toUpperCase() + " = " + keyResultAlias + "." + "objective_id".toUpperCase())
                .where(whereClause.toString(), paramArray.toArray());

        KeyResultActionEntity entities[] = ao.find(KeyResultActionEntity.class, query);

        ArrayList<KeyResultActionEntity> lst = Lists.newArrayList(entities);
        return KeyResultActionConverter.toKeyResultActionImplCollection(lst, krActionConverterConfig);
    }

    /**
     * Uses the same joins and deleted checks as the id variant. It matches actions of type
     * JIRA_ISSUES whose TITLE equals issueKey exactly, with no LIKE and no case folding.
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
        Query query = Query.select()
                .alias(KeyResultActionEntity.class, keyResultActionAlias)
                .alias(KeyResultEntity.class, keyResultAlias)
                .join(KeyResultEntity.class, keyResultAlias + "." + "id".toUpperCase() + " = " + keyResultActionAlias + "." + "key_result_id".toUpperCase())
                .alias(ObjectiveEntity.class, objAlias)
                .join(ObjectiveEntity.class, objAlias + "." + "id".toUpperCase() + " = " + keyResultAlias + "." + "objective_id".toUpperCase())
                .where(whereClause.toString(), paramArray.toArray());

        KeyResultActionEntity entities[] = ao.find(KeyResultActionEntity.class, query);

        ArrayList<KeyResultActionEntity> lst = Lists.newArrayList(entities);
        return KeyResultActionConverter.toKeyResultActionImplCollection(lst, krActionConverterConfig);
    }

    /**
     * Inserts an action row with values taken from the value object. Its key result must be set
     * because that id is read unconditionally; a null owner stores no owner. Creation audit fields
     * are stamped, and createKeyResultActionHistory writes an INSERTED row only when the history
     * JSON is non-blank and a revision is active.
     */
    @Override
    public KeyResultAction addAction(Long companyId, KeyResultActionVo keyResultActionVo, KeyResultActionConverterConfig krActionConverterConfig){
        KeyResultActionEntity keyResultActionEntity = ao.create(KeyResultActionEntity.class,new DBParam("title".toUpperCase(), keyResultActionVo.getTitle()),
                new DBParam("due_date".toUpperCase(), keyResultActionVo.getDueDate()),
                new DBParam("key_result_id".toUpperCase(), keyResultActionVo.getKeyResult().getId()),
                new DBParam("is_deleted".toUpperCase(), keyResultActionVo.getIsDeleted()),
                new DBParam("issue_id".toUpperCase(), keyResultActionVo.getIssueId()),
                new DBParam("issue_details".toUpperCase(), keyResultActionVo.getIssueDetails()),
                new DBParam("progress_percentage".toUpperCase(), keyResultActionVo.getProgress()),
                new DBParam("owner_id".toUpperCase(), keyResultActionVo.getOwner()!=null?keyResultActionVo.getOwner().getId():null),
                new DBParam("action_type".toUpperCase(), keyResultActionVo.getType()));

        AOUtils.setAuditInfoOnCreate(keyResultActionEntity, authContext);
        KeyResultAction keyResultAction = KeyResultActionConverter.toKeyResultActionImpl(keyResultActionEntity, krActionConverterConfig);

        createKeyResultActionHistory(keyResultAction, HistoryAction.INSERTED);
        return keyResultAction;

    }

    /**
     * Soft-deletes the action, then converts it with owner and key result sub-configs for the
     * DELETED history row, which needs the key result id. No old state is attached, unlike delete
     * for key results. The entity is used without a null check, so it must exist.
     */
    @Override
    public void deleteAction(Long companyId, KeyResultAction keyResultAction) {
        KeyResultActionEntity entity = ao.get(KeyResultActionEntity.class, keyResultAction.getId());
        entity.setIsDeleted(Boolean.TRUE);
        entity.save();

        KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
        krActionConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        krActionConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
        KeyResultAction krAction = KeyResultActionConverter.toKeyResultActionImpl(entity, krActionConverterConfig);
        createKeyResultActionHistory(krAction, HistoryAction.DELETED);
    }

    /**
     * Returns the converter's result for the first live action with that id, or for null when none
     * matches. What a null entity converts to is decided by KeyResultActionConverter.
     */
    @Override
    public KeyResultAction findActionById(Long companyId, Long actionId, KeyResultActionConverterConfig krActionConverterConfig) {
        KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class,
                Query.select().where("is_deleted".toUpperCase() + " = ? AND " + "id".toUpperCase() + " = ? ", Boolean.FALSE, actionId));
        KeyResultActionEntity kra = null;

        if (entities.length > 0) {
            kra = entities[0];
        }

        return KeyResultActionConverter.toKeyResultActionImpl(kra, krActionConverterConfig);
    }

    /**
     * Partial update of an action: most fields keep their stored value when null, while owner and
     * key result are reassigned on every call. The converted state from before the change becomes
     * oldState for the UPDATED history. If no row has the id, nothing is changed and the converter
     * receives null.
     */
    @Override
    public KeyResultAction updateAction(Long companyId, KeyResultActionVo keyResultActionVo) {
        KeyResultActionEntity krActionEntity = ao.get(KeyResultActionEntity.class, keyResultActionVo.getId());
        // The same config converts both the old and the new state, including key result and owner.
        KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
        krActionConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
        krActionConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        KeyResultAction oldState = null;
        if (krActionEntity!=null){
            oldState = KeyResultActionConverter.toKeyResultActionImpl(krActionEntity, krActionConverterConfig);
            // Each field below falls back to the stored value when the value object's value is
            // null; an empty title also keeps the stored title.
            krActionEntity.setTitle(Optional.ofNullable(keyResultActionVo.getTitle()).map(val-> (val.length()>0)? val : null).orElse(krActionEntity.getTitle()));
            krActionEntity.setDueDate(Optional.ofNullable(keyResultActionVo.getDueDate()).map(val-> val).orElse(krActionEntity.getDueDate()));
            krActionEntity.setIsDeleted(Optional.ofNullable(keyResultActionVo.getIsDeleted()).map(val-> val).orElse(krActionEntity.getIsDeleted()));
            // A null owner in the value object clears the action's owner.
            if (keyResultActionVo.getOwner()!=null){
                UserEntity owner = ao.get(UserEntity.class, keyResultActionVo.getOwner().getId());
                krActionEntity.setOwner(owner);
            }else{
                krActionEntity.setOwner(null);
            }
            // Unlike the objective in update, a missing key result or an id of 0 or less detaches
            // the action from its key result instead of keeping the current one.
            if (keyResultActionVo.getKeyResult()!=null && keyResultActionVo.getKeyResult().getId()>0){
                KeyResultEntity keyResult = ao.get(KeyResultEntity.class, keyResultActionVo.getKeyResult().getId());
                krActionEntity.setKeyResult(keyResult);
            }else{
                krActionEntity.setKeyResult(null);
            }
            // Progress, type and issue details fall back to their stored values. ISSUE_ID itself
            // is not changed by this method.
            krActionEntity.setProgress(Optional.ofNullable(keyResultActionVo.getProgress()).map(val-> val).orElse(krActionEntity.getProgress()));
            krActionEntity.setType(Optional.ofNullable(keyResultActionVo.getType()).map(val-> val).orElse(krActionEntity.getType()));
            krActionEntity.setIssueDetails(Optional.ofNullable(keyResultActionVo.getIssueDetails()).map(val-> val).orElse(krActionEntity.getIssueDetails()));
            AOUtils.setAuditInfoOnModify(krActionEntity, authContext);
            krActionEntity.save();

        }
        KeyResultAction keyResultAction = KeyResultActionConverter.toKeyResultActionImpl(krActionEntity, krActionConverterConfig);
        keyResultAction.setOldState(oldState);
        createKeyResultActionHistory(keyResultAction, HistoryAction.UPDATED);
        return keyResultAction;
    }

    /**
     * Wraps the single id in a set and reuses getBulkActions. Returns that key result's list, or
     * an empty list when the id is null or the key result has no live actions.
     */
    @Override
    public List<KeyResultAction> getActions(Long companyId, Long keyResultId) {


        if (keyResultId != null) {
            Set<Long> ids = new HashSet<>();
            ids.add(keyResultId);
            Map<Long, List<KeyResultAction>> result = getBulkActions(companyId, ids);

            if (result.containsKey(keyResultId)) {
                return result.get(keyResultId);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Counts live actions per key result with one grouped query, using the same
     * placeholder-then-COUNT rewrite as getBulkKRCount. A null or empty list returns an empty map
     * at once. Key results with no live actions are absent from the result. Exceptions are logged
     * and the map collected so far is returned.
     */
    @Override
    public Map<Long, Long> getBulkActionCount(Long companyId, List<Long> keyResultIds)
    {
        if (CollectionUtils.isEmpty(keyResultIds))
        {
            return Collections.emptyMap();
        }

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {

            Map<Long, Long> result = new HashMap<>();

            try {
                // Placeholder column, replaced by a COUNT expression once the SQL is generated
                String dummyCountField = "DUMMY_COUNT_SELECT_FIELD";
                StringBuilder fields = new StringBuilder();
                // Column 1 is KEY_RESULT_ID and column 2 becomes the count; the loop below reads
                // them in that order.
                fields.append("key_result_id".toUpperCase()).append(", ").append(dummyCountField);

                JdbcQuery actionQuery = new JdbcQuery(connection, ao, fields.toString(), false);
                actionQuery.from(KeyResultActionEntity.class);
                StringBuilder where = new StringBuilder();
                List<Object> params = new ArrayList<>();

                where.append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);

                where.append(" AND ");

                where.append("key_result_id".toUpperCase()).append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(keyResultIds, Functions.constant("?"))))
                        .append(")");
                params.addAll(keyResultIds);
                // Grouping by KEY_RESULT_ID gives one count per key result.
                actionQuery.where(where.toString(), params.toArray()).group("key_result_id".toUpperCase());

                String actionSql = actionQuery.getSql(KeyResultActionEntity.class);
                StringBuilder countField = new StringBuilder();
                countField.append(" COUNT(").append(actionQuery.processId("id".toUpperCase())).append(")");

                // replaceFirst treats its first argument as a regular expression and swaps only
                // the first match.
                actionSql = actionSql.replaceFirst(actionQuery.processId(dummyCountField), countField.toString());

                try (PreparedStatement stmt = connection.prepareStatement(actionSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    actionQuery.setParameters(stmt);
                    actionQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {
                        actionQuery.setQueryResultSetProperties(rs);

                        while (rs.next()) {
                            Long krId = rs.getLong(1);
                            Long count = rs.getLong(2);
                            result.put(krId, count);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in getBulkActionCount", e);
            }
            return result;
        });
    }

    /**
     * Reads grades for one objective and key result, matching the key result id against OKR_ID.
     * Status must be non-null, because equals is called on it.
     */
    @Override
    public List<ObjectiveGrade> getGrades(Long companyId, Long objectiveId, Long status, Long keyResultId, Long loggedInUserId, ObjectiveGradeConverterConfig config) {

        List<Object> paramArray = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();

        Query q = null;
        whereClause.append("objective_id".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("okr_id".toUpperCase()).append(" = ? ");
        paramArray.add(objectiveId);
        paramArray.add(keyResultId);

        // Unless the objective is closed, only the logged-in user's own grades are returned
        if (!status.equals(ObjectiveStatusEnum.CLOSED.getStatus())) {
            whereClause.append(" AND ").append("creator_id".toUpperCase()).append(" = ? ");
            paramArray.add(loggedInUserId);
        }

        q = Query.select().where(whereClause.toString(), paramArray.toArray());

        ObjectiveGradeEntity[] entities = ao.find(ObjectiveGradeEntity.class, q);

        return ObjectiveGradeConverter.objGradeEntiColleToObjeGradeColle(Lists.newArrayList(entities), config);
    }

    /**
     * Returns every live JQL-type key result whose objective is live, with no further filter on
     * objective, owner or company.
     */
    @Override
    public List<KeyResult> getAllJqlKeyResult(Long companyId, KeyResultConverterConfig krConverterConfig) {
        String objectiveAlies = "O";
        String keyResultAlies = "K";

        Query q;
        q = Query.select()
                .alias(KeyResultEntity.class, keyResultAlies)
                .alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, objectiveAlies+"."+"id".toUpperCase()+" = "+keyResultAlies+"."+"objective_id".toUpperCase())
                .where(keyResultAlies+"."+"okr_type".toUpperCase()+" = ? AND "+keyResultAlies+"."+"is_deleted".toUpperCase()+" = ? AND "+objectiveAlies+"."+"is_deleted".toUpperCase()+" = ? ", KeyResultsEnum.JQL.getSelection(), Boolean.FALSE, Boolean.FALSE);

        KeyResultEntity entities[] = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

    /**
     * Selects live key results whose reminder date has been reached (REMINDER_DATE <=
     * reminderDate) and whose due date has not passed (DUE_DATE >= the same date). Results are
     * limited to the listed owners, types and reminder frequencies, and to live objectives in the
     * listed statuses. Each list becomes one '?' per element, so all four lists must be non-empty;
     * an empty one would render "IN (  )".
     */
    @Override
    public List<KeyResult> findKrReminderList(Date reminderDate, List<Long> statusIds, List<Long> typeIds, List<Long> frequencyIds, List<Long> ownerIds, KeyResultConverterConfig krConverterConfig) {
        String objectiveAlies = "O";
        String keyResultAlies = "KR";


        // Example: ownerIds [3, 4] give "?, ?" and typeIds [1] give "?", so the clauses read
        // "OWNER_ID IN ( ?, ? )" and "OKR_TYPE IN ( ? )".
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

        // Params follow the '?' order of the where string: false, the date twice, owners, types,
        // frequencies, false for the objective, then statuses.
        List<Object> paramArray = new ArrayList<>();
        paramArray.add(false);
        paramArray.add(reminderDate);
        paramArray.add(reminderDate);
        paramArray.addAll(ownerIds);
        paramArray.addAll(typeIds);
        paramArray.addAll(frequencyIds);
        paramArray.add(false);
        paramArray.addAll(statusIds);

        Query q = Query.select().alias(KeyResultEntity.class, keyResultAlies).alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + keyResultAlies + "." + "objective_id".toUpperCase())
                .where(whereClause.toString(), paramArray.toArray());

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

    /**
     * Pages key results of the given types on live objectives, ordered by key result id. With
     * includeDeleted false the key result's own deleted flag is also checked; the objective must
     * be live either way. typeIds must be non-empty. The total comes from a count made before
     * limit and offset are set, so it covers all matches, not just the page.
     */
    @Override
    public Page<KeyResult> findAll(Long companyId, List<Long> typeIds, boolean includeDeleted, KeyResultConverterConfig krConverterConfig, Pageable pageable) {
        String objectiveAlies = "O";
        String keyResultAlies = "KR";

        String typeIdsList = String.join(", ", Iterables.transform(typeIds, Functions.constant("?")));

        StringBuilder whereClause = new StringBuilder();
        List<Object> paramArray = new ArrayList<>();

        // This optional condition comes first in the where string, so its false must be pushed
        // before the type ids to keep params in '?' order.
        if (!includeDeleted) {
            whereClause.append(keyResultAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? AND ");
            paramArray.add(false);
        }

        whereClause.append(keyResultAlies).append(".").append("okr_type".toUpperCase()).append(" IN ( " + typeIdsList + " ) AND ");
        whereClause.append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ?");

        paramArray.addAll(typeIds);
        paramArray.add(false);


        Query q = Query.select().alias(KeyResultEntity.class, keyResultAlies).alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + keyResultAlies + "." + "objective_id".toUpperCase())
                .where(whereClause.toString(), paramArray.toArray());

        int total = ao.count(KeyResultEntity.class, q);

        // Example: page size 20 with offset 40 returns rows 41 to 60. The long offset is narrowed
        // to int here.
        q.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

        StringBuilder orderClause = new StringBuilder();
        orderClause.append(keyResultAlies).append(".").append("id".toUpperCase()).append(" ASC");
        q.order(orderClause.toString());

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        List<KeyResult> krList = KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);

        return new PageImpl<KeyResult>(krList, pageable, total);
    }

    /**
     * True when the objective has at least one live key result of any type with that ISSUE_ID.
     */
    @Override
    public Boolean getIfIssueExists(Long companyId, Long objectiveId, Long issueId) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("objective_id".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("issue_id".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");

        List<Object> paramArray = new ArrayList<>();
        paramArray.add(objectiveId);
        paramArray.add(issueId);
        paramArray.add(false);

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());

        return ao.count(KeyResultEntity.class, q) > 0;
    }

    /**
     * Returns live JIRA_ISSUES key results whose ISSUE_ID is in the list, across all objectives
     * and regardless of the objective's deleted flag. issueIds must be non-empty.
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

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

    /**
     * Changes only INDEX_NUMBER and records an UPDATED history with the before state. Sibling key
     * results are not renumbered here. The entity is used without a null check, so it must exist.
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
     * Changes only the weightage and records an UPDATED history with the before state. The entity
     * is used without a null check, so it must exist.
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
     * Lists live key results of one objective and of the given types that have no live action
     * linked to issueId yet, narrowed by the view permission filter. The NOT EXISTS check is a
     * correlated subquery built as its own JdbcQuery, rendered to SQL and embedded as text. Its
     * two values are therefore appended to the outer params right after the type ids, where its
     * '?' marks sit. Exceptions are logged and the list collected so far is returned.
     */
    @Override
    public List<KeyResult> findKrListForLinkAsAnAction(Long companyId, Long objectiveId, List<Long> typeIds, Long issueId, User loggedInUser, ViewPermFilter vpf) {

        // The multiple-units setting is read before the executor starts; it decides whether
        // buildPermissionWhereClause adds the unit-shared branch. A missing value, or any value
        // parseBoolean does not read as true, counts as false.
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<KeyResult> result = new ArrayList();

            try {
                String fieldStr = StringUtils.join(KeyResultBuilder.getFields(), ", ");

                JdbcQuery jdbcQuery = new JdbcQuery(connection, ao, fieldStr, false);
                jdbcQuery.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");

                StringBuilder onClause = new StringBuilder();
                onClause.append("kr").append(".").append("objective_id".toUpperCase());
                onClause.append(" = ");
                onClause.append("o").append(".").append("id".toUpperCase());
                // The objective is inner-joined as o, the alias the permission clause refers to.
                jdbcQuery.join(ObjectiveEntity.class, onClause.toString()).alias(ObjectiveEntity.class, "o");

                onClause = new StringBuilder();
                onClause.append("kr").append(".").append("owner_id".toUpperCase());
                onClause.append(" = ");
                onClause.append("u").append(".").append("id".toUpperCase());
                jdbcQuery.join(UserEntity.class, onClause.toString(), "LEFT");
                jdbcQuery.alias(UserEntity.class, "u");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                whereClause.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);

                whereClause.append(" AND ");
                whereClause.append("kr").append(".").append("objective_id".toUpperCase()).append(" = ? ");
                params.add(objectiveId);

                whereClause.append(" AND ");
                whereClause.append("kr").append(".").append("okr_type".toUpperCase()).append(" IN ( ").
                        append(String.join(", ", Iterables.transform(typeIds, Functions.constant("?")))).append(")");
                params.addAll(typeIds);

                // build sub query

                JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
                subQ.from(KeyResultActionEntity.class).alias(KeyResultActionEntity.class, "kra");

                StringBuilder subWhere = new StringBuilder();
                List<Object> subParams = new ArrayList<>();

                // The subquery ties kra.KEY_RESULT_ID to the outer kr row. processId renders ID in
                // the form the generated SQL uses for columns.
                subWhere.append("kra").append(".").append("key_result_id".toUpperCase()).append(" = ").append("kr").append(".").append(subQ.processId("id".toUpperCase()));

                subWhere.append(" AND ");
                subWhere.append("kra").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                subParams.add(false);

                subWhere.append(" AND ");
                subWhere.append("kra").append(".").append("issue_id".toUpperCase()).append(" = ? ");
                subParams.add(issueId);

                subQ.where(subWhere.toString(), subParams.toArray());

                String actionSubQSql = subQ.getSql(KeyResultActionEntity.class);

                whereClause.append(" AND ");
                whereClause.append(" NOT EXISTS (").append(actionSubQSql).append(")");
                // Only the outer query's parameters are bound on the statement, so the subquery's
                // values are added to the outer list at the point where its text was inserted.
                params.addAll(subParams);

                // Permission conditions are appended after NOT EXISTS, so their params come after
                // the subquery's.
                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled);

                jdbcQuery.where(whereClause.toString(), params.toArray());
                String sql = jdbcQuery.getSql(KeyResultEntity.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, 1004, 1007);) {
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
     * Pages key results that have a live action linked to issueId, applying the live key result
     * check, the listed types and the view permissions. Actions are inner-joined, so one row is
     * produced per matching action. After the page is read, each key result gets the first live
     * action for the issue as its only child, loaded by a separate ORM query outside the executor.
     * Exceptions are logged and the page holds whatever was read.
     */
    @Override
    public Page<KeyResult> findKrListByIssueAction(Long companyId, List<Long> typeIds, Long issueId, User loggedInUser, ViewPermFilter vpf,
                                                   Pageable req) {
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        Page<KeyResult> keyResults = executor.execute(connection -> {
            List<KeyResult> result = new ArrayList();
            int total = 0;

            try {
                //prepare the query
                String fieldStr = StringUtils.join(KeyResultBuilder.getFields(), ", ");
                JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);
                query.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");
                //extract keyresults with actions
                StringBuilder on = new StringBuilder();
                on.append("kr").append(".").append("id".toUpperCase());
                on.append(" = ");
                on.append("kra").append(".").append("key_result_id".toUpperCase());
                query.join(KeyResultActionEntity.class, on.toString()).alias(KeyResultActionEntity.class, "kra");
                // join the corresponding objective for each keyresult

                on = new StringBuilder();
                on.append("kr").append(".").append("objective_id".toUpperCase());
                on.append(" = ");
                on.append("o").append(".").append("id".toUpperCase());
                query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

                // join users
                on = new StringBuilder();
                on.append("kr").append(".").append("owner_id".toUpperCase());
                on.append(" = ");
                on.append("u").append(".").append("id".toUpperCase());
                query.join(UserEntity.class, on.toString(), "LEFT");
                query.alias(UserEntity.class, "u");

                //build the filter condition
                StringBuilder where = new StringBuilder();
                List<Object> params = new ArrayList<>();

                where.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);

                where.append(" AND ");
                where.append("kra").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);

                where.append(" AND ");
                where.append("kr").append(".").append("okr_type".toUpperCase()).append(" IN ( ").append(String.join(", ", Iterables.transform(typeIds, Functions.constant("?")))).append(")");
                params.addAll(typeIds);

                where.append(" AND ");
                where.append("kra").append(".").append("issue_id".toUpperCase()).append(" = ? ");
                params.add(issueId);


                buildPermissionWhereClause(connection, loggedInUser, vpf, where, params, unitsEnabled);

                query.where(where.toString(), params.toArray());

                // The count SQL is taken before offset, limit and order are added, so the total
                // covers all matches. Its first column is read as the count.
                String countSql = query.getSql(KeyResultEntity.class, true);

                //get pagination
                query.offset(req.getPageNumber() * req.getPageSize()).limit(req.getPageSize());

                query.order(new StringBuilder("kr").append(".").append("id".toUpperCase()).append(" ASC").toString());
                String sql = query.getSql(KeyResultEntity.class);

                // The count statement gets the same params as the page query, since both come from
                // the same where clause.
                try (PreparedStatement stmtCountKr = connection.prepareStatement(countSql, 1004, 1007);) {
                    query.setParameters(stmtCountKr);

                    try (ResultSet rsCountKr = stmtCountKr.executeQuery()) {
                        total = rsCountKr.next() ? rsCountKr.getInt(1) : 0;
                    }

                    // The page query runs only when the count is positive; otherwise an empty page
                    // with total 0 is returned.
                    if (total > 0) {
                        try (PreparedStatement stmtKr = connection.prepareStatement(sql, 1004, 1007);) {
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
        // Runs one query per key result on the page. Only the first action found becomes the
        // child, and a key result with no match keeps its children as built.
        for (KeyResult kr : keyResults) {
            StringBuilder clause = new StringBuilder();
            clause.append("key_result_id".toUpperCase()).append(" = ? ");
            clause.append(" AND ");
            clause.append("issue_id".toUpperCase()).append(" = ? ");
            clause.append(" AND ");
            clause.append("is_deleted".toUpperCase()).append(" = ? ");

            Query q = Query.select()
                    .from(KeyResultActionEntity.class)
                    .where(clause.toString(), kr.getId(), issueId, false);

            KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class, q);
            if (entities != null && entities.length > 0) {
                KeyResultAction kra = KeyResultActionConverter.toKeyResultActionImpl(entities[0], new KeyResultActionConverterConfig());
                kr.setChildren(Arrays.asList(kra));
            }
        }
        return keyResults;
    }

    /**
     * Sets the due date and owner on an existing key result and records an UPDATED history with
     * the before state. The owner must be non-null, since its id is read; a null due date is
     * stored as given.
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

    /**
     * Loads the live key results of live objectives for many objectives in one JDBC query and
     * groups them by objective id, each list in INDEX_NUMBER order. The ids are split into
     * batches, each with its own IN list, joined by OR. When the config carries an owner config,
     * the owners' teams are loaded afterwards on the same connection. A null or empty list returns
     * an empty map without opening a connection.
     */
    @Override
    public Map<Long, List<KeyResult>> findByObjectiveIds(Long companyId, List<Long> objectiveIds, KeyResultConverterConfig krConverterConfig) {
        if (CollectionUtils.isNotEmpty(objectiveIds)) {
            TransactionalExecutor executor = executorFactory.createExecutor(true, false);
            return executor.execute(connection -> {
                Map<Long, List<KeyResult>> result = new HashMap<Long, List<KeyResult>>();
                String fields = StringUtils.join(KeyResultBuilder.getFields(), ", ");
                try {
                    JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

                    query.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");
                    StringBuilder on = new StringBuilder();
                    on.append("kr").append(".").append("objective_id".toUpperCase());
                    on.append(" = ");
                    on.append("o").append(".").append("id".toUpperCase());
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
                    buildFindByObjectiveIdsQuery(objectiveIds, qStr, params);

                    StringBuilder order = new StringBuilder();
                    order.append("objective_id".toUpperCase()).append(" ").append(Sort.Direction.ASC).append(", ").append("index_number".toUpperCase()).append(" ").append(Sort.Direction.ASC);
                    // Rows come ordered by INDEX_NUMBER and each objective's list is filled in row
                    // order, so every list is in index order too.
                    query.where(qStr.toString(), params.toArray()).order("index_number".toUpperCase());

                    String sql = query.getSql(KeyResultEntity.class);
                    // The SQL and its parameters are sent to TimeLogger.debugLog for tracing.
                    TimeLogger.debugLog("###### ObjectiveDaoImpl findByObjectiveIds sql query: " + sql);
                    TimeLogger.debugLog("###### ObjectiveDaoImpl findByObjectiveIds sql query params: " + Arrays.toString(params.toArray()));
                    try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                        query.setParameters(stmt);
                        query.setQueryStatementProperties(stmt);
                        executeFindByObjectiveIdsQuery(stmt, query, result);
                        // Related data is added on the same connection once all rows are in the
                        // map.
                        setRelatedData(connection, result, krConverterConfig);
                    }
                } catch (SQLException e) {
                    // Only SQLException is caught at this level. Errors while reading rows are
                    // handled inside executeFindByObjectiveIdsQuery, which logs them and leaves
                    // the map as filled so far.
                    logger.error("Error in findByObjectiveIds", e);
                }
                return result;
            });
        }
        return Collections.emptyMap();
    }

    /**
     * Reads each row into a KeyResult and appends it to its objective's list, creating the list
     * the first time that objective appears. Example: rows for objectives 5, 5, 9 give {5=[a, b],
     * 9=[c]}. Each built key result must carry an objective, since its id is read. Any exception
     * is logged and ends the read.
     */
    private void executeFindByObjectiveIdsQuery(PreparedStatement stmt, JdbcQuery query, Map<Long, List<KeyResult>> result) {
        try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while(rs.next()) {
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
     * Appends the deleted checks for kr and o, then one IN list for each batch returned by
     * CommonUtils.getTypeChunkList with size 100, joined by OR inside parentheses. Example:
     * batches [1, 2] and [3] give "(kr.OBJECTIVE_ID IN ( ?, ?) OR kr.OBJECTIVE_ID IN ( ?))" with
     * params false, false, 1, 2, 3.
     */
    private void buildFindByObjectiveIdsQuery(List<Long> objectiveIds, StringBuilder qStr, List<Object> params) {
        qStr.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        qStr.append(" AND ");
        qStr.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        qStr.append(" AND ");
        List<List<Long>> objBatches = CommonUtils.getTypeChunkList(new ArrayList<>(objectiveIds), 100);
        qStr.append("(");
        // count only records whether an OR must come before the next batch.
        int count = 0;
        for(List<Long> batch : objBatches) {
            if(count > 0) {
                qStr.append(" OR ");
            }
            qStr.append("kr").append(".").append("objective_id".toUpperCase()).append(" IN")
                    .append(" ( ").append(String.join(", ", Iterables.transform(batch, Functions.constant("?")))).append(")");
            params.addAll(batch);
            count++;
        }
        qStr.append(")");
    }

    /**
     * Only owner teams are added, and only when the converter config asks for owners.
     */
    private void setRelatedData(Connection connection, Map<Long, List<KeyResult>> objKrsMap, KeyResultConverterConfig krConverterConfig) {
        if(krConverterConfig != null && krConverterConfig.getOwnerConverterConfig() != null) {
            setOwnerTeams(connection, objKrsMap);
        }
    }

    /**
     * Collects the distinct owner ids across all lists and reads the non-deleted teams of those
     * users in one query. Each owner then gets a fresh set of its teams; owners with no team rows
     * keep whatever teams they had. With no owners, no query is run. Exceptions are logged.
     */
    private void setOwnerTeams(Connection connection, Map<Long, List<KeyResult>> objKrsMap) {
        Map<Long, List<TeamVo>> userTeamsMap = new HashMap<>();

        // The three-argument collect adds each list's owner ids to one HashSet. The combiner is
        // used only when the stream is parallel.
        Set<Long> userIds = objKrsMap.values().stream()
                            .map(list -> list)
                            .collect(HashSet::new,
                                (userIdSet, list) -> userIdSet.addAll(list.stream()
                                        .filter(kr -> kr.getOwner() != null)
                                        .map(kr -> kr.getOwner().getId())
                                        .collect(Collectors.toList())),
                                (result, krIdSet) -> result.addAll(krIdSet));

        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }

        List<String> krTeamFields = new ArrayList<String>();
        krTeamFields.add("t." + "id".toUpperCase());
        krTeamFields.add("t." + "name".toUpperCase());
        krTeamFields.add("t." + "is_active".toUpperCase());
        krTeamFields.add("ut." + "user_id".toUpperCase());
        String tFieldsStr = StringUtils.join(krTeamFields, ",");
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();

        try {
            JdbcQuery krTeamSelectQuery = new JdbcQuery(connection, ao, tFieldsStr, false);
            // from() is not called on this query; TeamEntity is passed to getSql below instead.
            krTeamSelectQuery
                .alias(TeamEntity.class, "t")
                .alias(UserTeamEntity.class, "ut")
                .join(UserTeamEntity.class, "ut." + "team_id".toUpperCase() + " = " + "t." + "id".toUpperCase());

            buildSetOwnerTeamsQuery(userIds, params, whereClause);

            krTeamSelectQuery.where(whereClause.toString(), params.toArray());

            String querySql = krTeamSelectQuery.getSql(TeamEntity.class);
            try (PreparedStatement stmtTeams = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                krTeamSelectQuery.setParameters(stmtTeams);

                executeSetOwnerTeamsQuery(stmtTeams, userTeamsMap);
            }

            // An owner that appears on several key results gets its teams assigned once per key
            // result, each time as a new HashSet.
            for (List<KeyResult> krList : objKrsMap.values()) {
                for (KeyResult kr : krList) {
                    if (kr.getOwner() != null && userTeamsMap.get(kr.getOwner().getId()) != null) {
                        kr.getOwner().setTeams(new HashSet<>(userTeamsMap.get(kr.getOwner().getId())));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception in setOwnerTeams", e);
        }
    }

    /**
     * Reads team id, name, active flag and user id, in the order of krTeamFields, and appends a
     * TeamVo to that user's list. Example: rows (10, "A", true, 3) and (11, "B", false, 3) give
     * {3=[A active, B inactive]}. getBoolean reports SQL NULL as false. Any exception is logged
     * and ends the read.
     */
    private void executeSetOwnerTeamsQuery(PreparedStatement stmtTeams, Map<Long, List<TeamVo>> userTeamsMap) {
        try (ResultSet rsKrOwnerTeams = stmtTeams.executeQuery()) {
            while(rsKrOwnerTeams.next()) {
                long teamId = rsKrOwnerTeams.getLong(1);
                String teamName = rsKrOwnerTeams.getString(2);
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
     * Appends "t.DELETED = ?" with false, then one ut.USER_ID IN list per batch from
     * getTypeChunkList with size 100, joined by OR inside parentheses. This is the same pattern
     * buildFindByObjectiveIdsQuery uses for objectives.
     */
    private void buildSetOwnerTeamsQuery(Set<Long> userIds, List<Object> params, StringBuilder whereClause) {
        whereClause.append("t.").append("deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        whereClause.append(" AND ");
        List<List<Long>> batches = CommonUtils.getTypeChunkList(new ArrayList<>(userIds), 100);
        whereClause.append("(");
        int count = 0;
        for(List<Long> batch : batches) {
            if(count > 0) {
                whereClause.append(" OR ");
            }
            whereClause.append("ut.").append("user_id".toUpperCase()).append(" IN")
                    .append(" ( ").append(String.join(", ", Iterables.transform(batch, Functions.constant("?")))).append(")");
            params.addAll(batch);
            count++;
        }
        whereClause.append(")");
    }

    /**
     * Writes one ACTION-type history row keyed by the action's key result id. It does so only when
     * the action yields non-blank history JSON and HistoryRevisionContext holds a revision;
     * otherwise nothing is recorded. The action must carry its key result.
     */
    private void createKeyResultActionHistory(KeyResultAction keyResultAction, HistoryAction action) {
        String jsonHistVal = keyResultAction.getHistoryJson(action);
        if(StringUtils.isNotBlank(jsonHistVal)) {
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            if(hr != null) {
                ao.create(ObjectiveHistoryEntity.class,
                        new DBParam("rev_id".toUpperCase(), hr.getId()),
                        new DBParam("type".toUpperCase(), HistoryTypeEnum.ACTION.getType()),
                        new DBParam("kr_id".toUpperCase(), keyResultAction.getKeyResult().getId()),
                        new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal)
                );
            }
        }
    }

    /**
     * For UPDATED, scans the history JSON's value array for an objective entry whose old and new
     * values are both non-null, and treats that as a move. A move writes three MOVE_KEY_RESULT
     * rows sharing the JSON: one for the new objective, one for the old objective and one for the
     * key result. Otherwise a single KEY_RESULT row is written. Example:
     * {"value":[{"field":"objective","old":{"id":4},"new":{"id":8}}]} gives rows for objective 8,
     * objective 4 and the key result.
     */
    private void createKeyResultHistory(KeyResult keyResult, HistoryAction action) {
        HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
        String jsonHistVal = keyResult.getHistoryJson(action);
        if(StringUtils.isNotBlank(jsonHistVal)) {
            boolean isMoveKrAction = false;
            Long sourceObjId = null;
            // An objective change with both old and new values means the key result was moved
            if(HistoryAction.UPDATED.equals(action)) {
                JsonParser parser = new JsonParser();
                // The JSON is fetched again and cast to JsonObject, so it must be a JSON object.
                // Blank JSON never reaches here because of the check above.
                JsonObject jsonObj = (JsonObject) parser.parse(keyResult.getHistoryJson(action));
                if(jsonObj.has("value")) {
                    JsonArray josnArray = jsonObj.get("value").getAsJsonArray();
                    if(josnArray != null && josnArray.size() > 0) {
                        for (JsonElement ele : josnArray) {
                            JsonObject eleJsonObj = ele.getAsJsonObject();
                            String fieldName = eleJsonObj.get("field").getAsString();
                            if("objective".equals(fieldName) &&
                                !eleJsonObj.get("old").isJsonNull() && !eleJsonObj.get("new").isJsonNull()) {
                                isMoveKrAction = true;
                                // The source objective id is read from old.id, so the old value
                                // must be an object with an id. The loop stops at the first move
                                // entry.
                                sourceObjId = eleJsonObj.get("old").getAsJsonObject().get("id").getAsLong();
                                break;
                            }
                        }
                    }
                }
            }

            // Without a revision nothing is written, even though the JSON has already been parsed.
            if(hr != null) {
                if(isMoveKrAction) {
                    ao.create(ObjectiveHistoryEntity.class,
                            new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), null),
                            new DBParam("obj_id".toUpperCase(), keyResult.getObjective().getId()),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal)
                    );

                    ao.create(ObjectiveHistoryEntity.class,
                            new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), null),
                            new DBParam("obj_id".toUpperCase(), sourceObjId),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal)
                    );

                    ao.create(ObjectiveHistoryEntity.class,
                            new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), keyResult.getId()),
                            new DBParam("obj_id".toUpperCase(), null),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal)
                    );

                } else {
                    // The objective id is filled only for INSERTED and DELETED; an ordinary update
                    // is recorded against the key result alone.
                    ao.create(ObjectiveHistoryEntity.class,
                            new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), keyResult.getId()),
                            new DBParam("obj_id".toUpperCase(),
                                    (action == HistoryAction.INSERTED || action == HistoryAction.DELETED) ? keyResult.getObjective().getId() : null),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal)
                    );
                }
            }
        }
    }

    /**
     * Records a reorder as one OBJECTIVE-type UPDATED history row whose JSON holds the titles in
     * old and new order. Example: old [A, B] and new [B, A] give
     * {"value":[{"field":"kr_sequence","old":"A, B","new":"B, A"}]}. Nothing is written when no
     * revision is active.
     */
    @Override
    public void logKRSequenceHistoy(Long companyId, Long objectiveId, List<KeyResult> oldKrs, List<KeyResult> krs) {
        List<String> oldKrNames = new ArrayList<>();
        for(KeyResult kr : oldKrs) {
            oldKrNames.add(kr.getTitle());
        }
        List<String> newKrNames = new ArrayList<>();
        for(KeyResult kr : krs) {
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
        if(hr != null) {
            ao.create(ObjectiveHistoryEntity.class,
                    new DBParam("rev_id".toUpperCase(), hr.getId()),
                    new DBParam("type".toUpperCase(), HistoryTypeEnum.OBJECTIVE.getType()),
                    new DBParam("obj_id".toUpperCase(), objectiveId),
                    new DBParam("action".toUpperCase(), HistoryAction.UPDATED.value()),
                    new DBParam("value".toUpperCase(), mainObj.toString())
            );
        }
    }

    /**
     * Opens an executor and hands its connection to the private overload, which does the work.
     */
    @Override
    public Map<Long, List<KeyResultAction>> getBulkActions(Long companyId, Set<Long> keyResultIds) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> getBulkActions(keyResultIds, connection));
    }

    /**
     * Loads the live actions of live key results for the given ids in one query, left-joining
     * owners, and groups them by key result id. Unlike findByObjectiveIds, the ids are not
     * batched, so each one becomes a '?' in a single IN list. A null or empty set returns an empty
     * map without querying. SQLException is logged.
     */
    private Map<Long, List<KeyResultAction>> getBulkActions(Set<Long> keyResultIds, Connection connection) {
        Map<Long, List<KeyResultAction>> result = new HashMap<>();
        if (CollectionUtils.isNotEmpty(keyResultIds)) {
            String fields = StringUtils.join(KRActionBuilder.getFields(), ", ");
            try {
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.from(KeyResultActionEntity.class)
                        .alias(KeyResultActionEntity.class, "kra");
                query.join(KeyResultEntity.class, new StringBuilder().append("kra.").append("key_result_id".toUpperCase())
                        .append(" = ").append("kr").append(".").append("id".toUpperCase()).toString());
                query.alias(KeyResultEntity.class, "kr");
                query.join(UserEntity.class, "kra." + "owner_id".toUpperCase() + " = u." + "id".toUpperCase(), "LEFT");
                query.alias(UserEntity.class, "u");

                StringBuilder qStr = new StringBuilder();
                List params = new ArrayList();

                qStr.append("kra").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);
                qStr.append(" AND ");
                qStr.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);
                qStr.append(" AND ");
                qStr.append("kra").append(".").append("key_result_id".toUpperCase()).append(" IN")
                    .append(" ( ").append(String.join(", ", Iterables.transform(keyResultIds, Functions.constant("?")))).append(")");
                params.addAll(keyResultIds);
                query.where(qStr.toString(), params.toArray());

                String sql = query.getSql(KeyResultActionEntity.class);
                TimeLogger.debugLog("###### ObjectiveDaoImpl getBulkActions sql query: " + sql);
                TimeLogger.debugLog("###### ObjectiveDaoImpl getBulkActions sql query params: " + Arrays.toString(params.toArray()));
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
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
     * Builds each row with KRActionBuilder and appends it to its key result's list, creating the
     * list the first time that key result appears. Each built action must carry its key result.
     * Example: actions of key results 3, 3, 7 give {3=[a, b], 7=[c]}.
     */
    private void executeBulkActionsQuery(PreparedStatement stmt, JdbcQuery query, Map<Long, List<KeyResultAction>> result) {
        try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while(rs.next()) {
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
     * Counts live key results on live objectives whose status is not ABANDONED, CLOSED or
     * CARRIED_FORWARD. The int count is widened to Long.
     */
    @Override
    public Long getDashboardKrCount(Long companyId) {

        List<Object> params = new ArrayList<>();
        // "kre" + '.' concatenates a char and gives "kre.", the prefix for key result columns.
        StringBuilder qStr = new StringBuilder(
                "kre" + '.').append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        qStr.append(" AND ").append("oe" + '.').append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);

        qStr.append(" AND ").append("oe" + '.').append("status".toUpperCase()).append(" NOT IN (?, ?"
                + ", ?)");
        params.add(ObjectiveStatusEnum.ABANDONED.getStatus());
        params.add(ObjectiveStatusEnum.CLOSED.getStatus());
        params.add(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());

        Query query = Query.select()
                .from(KeyResultEntity.class)
                .alias(KeyResultEntity.class, "kre")
                .join(ObjectiveEntity.class, "kre" + '.' + "objective_id".toUpperCase() + " = " + "oe" + "." + "id".toUpperCase())
                .alias(ObjectiveEntity.class, "oe")
                .where(qStr.toString(), params.toArray());

        return (long) ao.count(KeyResultEntity.class, query);
    }

    /**
     * Counts live key results on live company-level objectives in READY or IN_PROGRESS status
     * whose objective is not the LINK_ID of any live ObjectiveLinkEntity row. The NOT EXISTS
     * subquery is rendered to text and appended last, so its one value is pushed to the outer
     * params last. SQLException is logged and 0 is returned.
     */
    @Override
    public long getTopCompanyOkrCount(Long companyId) {
        TransactionalExecutor executor = this.executorFactory.createExecutor(true, false);
        return executor.execute((connection) -> {
            Long count = 0L;
            try {
                JdbcQuery sub = new JdbcQuery(connection, this.ao, "ole" + '.' + "link_id".toUpperCase(), false);
                // The correlation compares ole.LINK_ID with the outer oe.ID, rendered through
                // processId.
                sub.alias(ObjectiveLinkEntity.class, "ole")
                        .where(new StringBuilder().append("ole").append('.').append("is_deleted".toUpperCase()).append(" = ? ")
                                .append(" AND ").append("ole").append('.').append("link_id".toUpperCase()).append(" = ").append("oe").append('.').append(sub.processId("id".toUpperCase())).toString()
                                , new Object[]{Boolean.FALSE});

                String subQ = sub.getSql(ObjectiveLinkEntity.class, false);

                String fields = "COUNT(" + "kre" + '.' + sub.processId("id".toUpperCase()) + ")";
                JdbcQuery query = new JdbcQuery(connection, this.ao, fields, true);
                query
                        .alias(KeyResultEntity.class, "kre")
                        .join(ObjectiveEntity.class, "kre" + '.' + "objective_id".toUpperCase() + " = " + "oe" + "." + "id".toUpperCase())
                        .alias(ObjectiveEntity.class, "oe");
                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder("kre")
                        .append('.')
                        .append("is_deleted".toUpperCase())
                        .append(" = ? ");
                params.add(Boolean.FALSE);
                qStr.append("AND ")
                        .append("oe")
                        .append('.')
                        .append("is_deleted".toUpperCase())
                        .append(" = ? ");
                params.add(Boolean.FALSE);
                qStr.append("AND ")
                        .append("oe")
                        .append('.')
                        .append("objective_type".toUpperCase())
                        .append(" = ? ");
                params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
                qStr.append("AND ")
                        .append("oe")
                        .append('.')
                        .append("status".toUpperCase())
                        .append(" IN (?, ?) ");
                params.add(ObjectiveStatusEnum.READY.getStatus());
                params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
                qStr.append("AND NOT EXISTS (").append(subQ).append(")");
                // This false binds the subquery's IS_DELETED '?'. Only the outer query's
                // parameters are set on the statement, so the value given to sub.where is not
                // bound by itself.
                params.add(Boolean.FALSE);
                query.where(qStr.toString(), params.toArray());
                String krCountSQL = query.getSql(KeyResultEntity.class, true);
                try (PreparedStatement stmtCount = connection.prepareStatement(krCountSQL,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // The count is read as an int and widened to long; when no row comes back
                        // it stays 0.
                        count = (long) (rsCount.next() ? rsCount.getInt(1) : 0);
                    }

                }
            } catch (SQLException e) {
                logger.error(" Error in getTopCompanyOkrCount ", e);
            }
            return count;
        });
    }

    /**
     * Returns an empty page at once when OkrPermission.hasViewObjective reports false. Otherwise
     * it joins key result, objective, owner (left) and the objective's team (left), then appends
     * filter clauses followed by permission clauses. It counts the matches and fetches one sorted
     * page only when the count is positive. The units setting is looked up with a null company id.
     * Exceptions are logged and the page holds whatever was read.
     */
    @Override
    public Page<KeyResult> search(Long companyId, User loggedInUser, KeyResultFilter filter, PageRequest req, ViewPermFilter vpf) {

        // Boolean.FALSE.equals lets a null answer through, so only an explicit false returns the
        // empty page.
        if(Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
            List<KeyResult> results = new ArrayList<>();
            return new PageImpl<>(results, req, 0);
        }

        boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(companyId);
        Optional<Setting> unitSetting = this.settingDao.findByKey(null, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitEnabled = unitSetting.isPresent() && Boolean.parseBoolean(unitSetting.get().getValue());

        TransactionalExecutor executor = this.executorFactory.createExecutor(true, false);
        return executor.execute((connection) -> {
            List<KeyResult> list = new ArrayList<>();
            int totalRows = 0;
            try {

                String fields = String.join(", ", KeyResultBuilder.getFields());

                JdbcQuery query = new JdbcQuery(connection, this.ao, fields, false);
                query.alias(KeyResultEntity.class, "kr");

                StringBuilder on = new StringBuilder();
                on.append("kr").append(".").append("objective_id".toUpperCase());
                on.append(" = ");
                on.append("o").append(".").append("id".toUpperCase());
                query.join(ObjectiveEntity.class, on.toString());
                query.alias(ObjectiveEntity.class, "o");

                on = new StringBuilder();
                on.append("kr").append(".").append("owner_id".toUpperCase());
                on.append(" = ");
                on.append("u").append(".").append("id".toUpperCase());
                query.join(UserEntity.class, on.toString(), "LEFT");
                query.alias(UserEntity.class, "u");
                query.alias(TeamEntity.class, "t");
                // The filter and level predicates that test t.LABEL_ID and t.DELETED refer to this
                // left join on the objective's team.
                query.join(TeamEntity.class, "o" + '.' + "team_id".toUpperCase() + " = " + "t" + '.' + "id".toUpperCase(), "LEFT");

                StringBuilder clause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // Filter params are pushed before permission params, matching the order in which
                // the two clauses are appended.
                buildWhereClause(clause, params, filter, teamTypeAsLevelEnabled, unitEnabled);

                buildPermissionWhereClause(connection, loggedInUser, vpf, clause, params, unitEnabled);
                query.where(clause.toString(), params.toArray());

                // The count SQL is generated before sort, offset and limit are set, so it covers
                // every match.
                String krCountSQL = query.getSql(KeyResultEntity.class, true);
                try (PreparedStatement stmtCount = connection.prepareStatement(krCountSQL,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        totalRows = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    if (totalRows > 0) {
                        // The product name is lower-cased for the Oracle checks below.
                        String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
                        // addSortOrder sets the ORDER BY on the query and returns raw
                        // title-ordering SQL. That SQL is non-empty only on Oracle when title is a
                        // sort property.
                        String oracleTitleOrder = addSortOrder(query, req.getSort(), databaseProductName);
                        // Example: page 2 with size 10 starts at row 20.
                        int startAt = ((req.getPageNumber()) * req.getPageSize());
                        query.offset(startAt).limit(req.getPageSize());
                        String sql = query.getSql(KeyResultEntity.class);
                        // On Oracle, the title ordering is appended to the generated SQL only when
                        // no order clause was set on the query, which happens when title is the
                        // only mapped sort property.
                        if(databaseProductName.equalsIgnoreCase("oracle") && StringUtils.isBlank(query.getOrderClause())) {
                            sql = sql + oracleTitleOrder;
                        }
                        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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
     * True only when the TEAM_TYPE_AS_OBJ_LEVEL_ENABLED setting exists and parses as true.
     * parseBoolean ignores case, so "TRUE" counts.
     */
    private boolean getTeamTypeAsLevelEnabled(Long companyId) {
        Optional<Setting> setting = this.settingDao.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());

        return setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
    }

    /**
     * Appends the filter conditions in this order: deleted checks, optional search text, due-date
     * range, types, owners, objectives, level and team filters, units when enabled, then objective
     * status and archive flags. Each part appends its " AND ..." text and pushes its params
     * straight away, so the '?' order matches params. Empty filter lists add nothing.
     */
    private void buildWhereClause(StringBuilder clause, List<Object> params, KeyResultFilter filter, boolean teamTypeAsLevelEnabled, boolean unitEnabled) {
        clause.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);

        clause.append(" AND ");
        clause.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);

        // The search text is lower-cased and wrapped in %, so "Kr-42" becomes "%kr-42%". It is
        // matched against the lower-cased OKR_CONCAT, the "KR-<id> <title>" text built in add and
        // update.
        if (StringUtils.isNotBlank(filter.getSearchBy())) {
            clause.append(" AND ");
            String concatColumn = DaoHelper.quote("okr_concat".toUpperCase(), ao);
            clause.append("LOWER(").append("kr").append(".").append(concatColumn).append(")").append(" LIKE ?");
            params.add("%"+filter.getSearchBy().toLowerCase()+"%");
        }

        // With both dates the range is an inclusive BETWEEN; with only a from date it is ">=";
        // with only a to date it is a strict "<". Each date goes through
        // DateFormatter.getFromDate.
        if (filter.getFromDate() != null && filter.getToDate() != null) {
            clause.append(" AND ");
            clause.append("kr").append(".").append("due_date".toUpperCase()).append(" BETWEEN ? AND ?");
            params.add(DateFormatter.getFromDate(filter.getFromDate()));
            params.add(DateFormatter.getFromDate(filter.getToDate()));
        } else if (filter.getFromDate() != null) {
            clause.append(" AND ");
            clause.append("kr").append(".").append("due_date".toUpperCase()).append(" >= ?");
            params.add(DateFormatter.getFromDate(filter.getFromDate()));
        } else if (filter.getToDate() != null) {
            clause.append(" AND ");
            clause.append("kr").append(".").append("due_date".toUpperCase()).append(" < ?");
            params.add(DateFormatter.getFromDate(filter.getToDate()));
        }

        // Example: types [1, 2] give "kr.OKR_TYPE IN ( ?, ?)" with params 1 and 2.
        if (CollectionUtils.isNotEmpty(filter.getTypes())) {
            clause.append(" AND ");
            String commaList = String.join(", ", Iterables.transform(filter.getTypes(), Functions.constant("?")));
            clause.append("kr").append(".").append("okr_type".toUpperCase()).append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getTypes());
        }

        if (CollectionUtils.isNotEmpty(filter.getOwnerIds())) {
            clause.append(" AND ");
            String commaList = String.join(", ", Iterables.transform(filter.getOwnerIds(), Functions.constant("?")));
            clause.append("kr").append(".").append("owner_id".toUpperCase()).append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getOwnerIds());
        }

        if (CollectionUtils.isNotEmpty(filter.getObjectiveIds())) {
            clause.append(" AND ");
            String commaList = String.join(", ", Iterables.transform(filter.getObjectiveIds(), Functions.constant("?")));
            clause.append("kr").append(".").append("objective_id".toUpperCase()).append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getObjectiveIds());
        }

        // Level and team predicates come before units and status, and their params are pushed in
        // that order.
        buildObjLevelFilter(filter, clause, params, teamTypeAsLevelEnabled);
        if(Boolean.TRUE.equals(unitEnabled)) {
            buildUnitFilter(clause, params, filter);
        }

        buildObjectiveStatus(clause, params, filter);
    }

    /**
     * Adds an objective status IN list when statuses are given, and IS_ARCHIVED = false when
     * archived objectives are to be excluded.
     */
    private void buildObjectiveStatus(StringBuilder clause, List<Object> params, KeyResultFilter filter) {
        if (CollectionUtils.isNotEmpty(filter.getStatuses())) {
            clause.append(" AND ");
            String statusList = String.join(", ", Iterables.transform(filter.getStatuses(), Functions.constant("?")));

            clause.append("o").append(".").append("status".toUpperCase()).append(" IN ( ").append(statusList).append(")");
            params.addAll(filter.getStatuses());
        }
        if (filter.isExcludeArchived()) {
            clause.append(" AND ").append("o").append('.').append("is_archived".toUpperCase()).append(" = ? ");
            params.add(false);
        }
    }

    /**
     * Listed units give an o.UNIT_ID IN list. With no units but checkUnit set, only objectives
     * with no unit match. Otherwise no unit condition is added. The IS NULL form pushes no param.
     */
    private void buildUnitFilter(StringBuilder whereClause, List<Object> params, KeyResultFilter filter) {
        if(CollectionUtils.isNotEmpty(filter.getUnits())) {
            whereClause.append(" AND ");
            whereClause.append("o").append(".").append("unit_id".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ", Iterables.transform(filter.getUnits(), Functions.constant("?")))).append(")");
            params.addAll(filter.getUnits());
        } else if(filter.isCheckUnit()) {
            whereClause.append(" AND ");
            whereClause.append("o").append(".").append("unit_id".toUpperCase()).append(" IS NULL ");
        }
    }

    /**
     * Builds one parenthesised OR group from team-type, team and level predicates, and ANDs it
     * onto the where clause only if something was produced. With team-type-as-level on, listed
     * team-type levels or teams form one predicate, t.LABEL_ID IN (...) ANDed with the team
     * filter; level predicates follow when levels or teams are given. With the setting off, only
     * level predicates are used. Example: setting on, teamTypeObjLevels [2] and nothing else give
     * " AND (((t.LABEL_ID IN ( ?) ))) ".
     */
    private void buildObjLevelFilter(KeyResultFilter filter, StringBuilder whereClause, List<Object> params, boolean teamTypeAsLevelEnabled) {
        List<String> orPredicates = new ArrayList<>();
        List<String> predicates = new ArrayList<>();

        boolean isTeamFilter = CollectionUtils.isNotEmpty(filter.getTeams());

        if (teamTypeAsLevelEnabled && (isTeamFilter || CollectionUtils.isNotEmpty(filter.getLevels()) || CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels()))) {
            if (CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels()) || isTeamFilter) {
                List<String> andPredicates = new ArrayList<>();

                if (CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels())) {
                    String commaList = String.join(", ", Iterables.transform(filter.getTeamTypeObjLevels(), Functions.constant("?")));
                    StringBuilder clause = new StringBuilder()
                            .append("t").append('.').append("label_id".toUpperCase()).append(" IN ( ").append(commaList).append(") ");
                    andPredicates.add(clause.toString());
                    params.addAll(filter.getTeamTypeObjLevels());
                }

                // buildTeamFilter adds its predicate to andPredicates, so the teams are ANDed with
                // the label condition here.
                buildTeamFilter(filter, andPredicates, params);
                predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");

            }

            if (CollectionUtils.isNotEmpty(filter.getLevels()) || isTeamFilter) {
                buildTeamTypeAsLevelEnabledFilter(filter, params, predicates, teamTypeAsLevelEnabled);
            }
        } else if (CollectionUtils.isNotEmpty(filter.getLevels()) || isTeamFilter) {
            buildTeamTypeAsLevelEnabledFilter(filter, params, predicates, teamTypeAsLevelEnabled);
        }

        // orPredicates holds just this one group here, so joining it with OR only adds the outer
        // parentheses.
        if (!predicates.isEmpty()) {
            orPredicates.add("(" + StringUtils.join(predicates, " OR ") + ")");

            whereClause.append(" AND ").append("(");
            whereClause.append(StringUtils.join(orPredicates, " OR "));
            whereClause.append(") ");
        }
    }

    /**
     * Adds one predicate per requested level; the caller ORs them together. A team level becomes
     * "o.OBJECTIVE_TYPE = ?" with the TEAM type, plus "t.LABEL_ID IS NULL" when team-type-as-level
     * is on, ANDed with the team filter. Company and user levels become plain type equalities.
     * Teams given without the team level add nothing here. Example: levels [team, user] with the
     * setting off give "((o.OBJECTIVE_TYPE = ? ))" and "o.OBJECTIVE_TYPE = ?".
     */
    private void buildTeamTypeAsLevelEnabledFilter(KeyResultFilter filter, List<Object> params, List<String> predicates, boolean teamTypeAsLevelEnabled) {
        List<String> andPredicates = new ArrayList<>();
        // contains is given the int value of each type, boxed to Integer, so the levels list must
        // hold Integer values to match.
        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("(").append("o").append('.').append("objective_type".toUpperCase()).append(" = ? ");
            if(teamTypeAsLevelEnabled) {
                clause.append("AND ").append("t").append('.').append("label_id".toUpperCase()).append(" IS NULL");
            }
            clause.append(")");
            andPredicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
            buildTeamFilter(filter, andPredicates, params);
        }

        if (!andPredicates.isEmpty()) {
            predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");
        }

        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("o").append('.').append("objective_type".toUpperCase()).append(" = ?");

            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
        }

        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("o").append('.').append("objective_type".toUpperCase()).append(" = ?");
            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
        }
    }

    /**
     * When teams are given, adds "(o.TEAM_ID IN (...) AND t.DELETED = ? )" with the team ids and
     * false; otherwise it adds nothing. Despite the parameter name, both callers join this list
     * with AND.
     */
    private void buildTeamFilter(KeyResultFilter filter, List<String> orPredicates, List<Object> params) {
        StringBuilder whereClause = new StringBuilder();
        if (CollectionUtils.isNotEmpty(filter.getTeams())) {
            whereClause.append("o").append('.').append("team_id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(filter.getTeams(), Functions.constant("?")))).append(")");
            params.addAll(filter.getTeams());

            whereClause.append(" AND ");
            whereClause.append("t").append(".").append("deleted".toUpperCase()).append(" = ? ");
            params.add(Boolean.FALSE);
        }

        if (whereClause.length() > 0) {
            orPredicates.add("(" + whereClause.toString() + ")");
        }
    }

    /**
     * Appends view-permission restrictions on the objective alias o. Each kind of access the
     * ViewPermFilter grants becomes one predicate; the predicates are ORed into one AND group, and
     * types that are never visible are excluded by a separate NOT IN. A null filter adds nothing.
     * Example: anyTypes [1] and ownerTypes [3] for user 7 give " AND (o.OBJECTIVE_TYPE IN ( ?) OR
     * (o.OWNER_ID = ?  AND o.OBJECTIVE_TYPE IN ( ?)))" with params 1, 7, 3.
     */
    @SuppressWarnings({"unchecked"})
    private void buildPermissionWhereClause(Connection connection, User loggedInUser, ViewPermFilter vpf, StringBuilder whereClause, List<Object> params, boolean unitsEnabled) throws SQLException {
        if (vpf == null) {
            return;
        }

        //do not change the order of the process
        List<String> restrictions = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(vpf.getAnyTypes())) {
            StringBuilder conditions = new StringBuilder();
            conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getAnyTypes(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getAnyTypes());
            restrictions.add(conditions.toString());
        }
        // Matches objectives the user owns, limited to the listed types.
        if (CollectionUtils.isNotEmpty(vpf.getOwnerTypes())) {
            StringBuilder conditions = new StringBuilder();

            conditions.append("(");
            conditions.append("o.").append("owner_id".toUpperCase()).append(" = ? ");
            params.add(loggedInUser.getId());
            conditions.append(" AND ");
            conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getOwnerTypes(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getOwnerTypes());

            conditions.append(")");
            restrictions.add(conditions.toString());
        }
        // Matches objectives the user created, limited to the listed types. CREATED_BY is compared
        // with the account id, not with the numeric user id used by the other branches.
        if (CollectionUtils.isNotEmpty(vpf.getCreatorTypes())) {
            StringBuilder conditions = new StringBuilder();

            conditions.append("(");
            conditions.append("o.").append("created_by".toUpperCase()).append(" = ? ");
            params.add(loggedInUser.getAccountId());
            conditions.append(" AND ");
            conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getCreatorTypes(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getCreatorTypes());


            conditions.append(")");
            restrictions.add(conditions.toString());
        }
        // Matches shared objectives of the listed types, reached through any of four routes:
        // SHARED_WITH equal to a bound value, the unit-shared branch when units are on, a
        // user-sharing row for the user, or a team-sharing row for one of the user's teams. Params
        // follow the same order: the SHARED_WITH value, unit values, user id, team ids, then the
        // types.
        if (CollectionUtils.isNotEmpty(vpf.getSharedTypes())) {
            StringBuilder conditions = new StringBuilder();

            conditions.append("((");
            conditions.append("o.").append("shared_with".toUpperCase()).append(" = ? ");
            params.add(1);
            buildUnitcaluse(loggedInUser, params, unitsEnabled, conditions);

            // Each sharing check is its own JdbcQuery rendered to text. The values given to its
            // where are not bound on their own, so the same values are pushed to the outer params.
            JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "ous." + "objective_id".toUpperCase(), false);
            StringBuilder userWhere = new StringBuilder();
            userWhere.append("ous.").append("objective_id".toUpperCase()).append(" = ");
            userWhere.append("o.").append(userSubQuery.processId("id".toUpperCase()));
            userWhere.append(" AND ");
            userWhere.append("ous.").append("user_id".toUpperCase()).append(" = ? ");
            params.add(loggedInUser.getId());


            userSubQuery.from(ObjectiveUserSharingEntity.class).alias(ObjectiveUserSharingEntity.class, "ous").
                    where(userWhere.toString(), loggedInUser.getId());

            conditions.append(" OR ");
            conditions.append("EXISTS (").append(userSubQuery.getSql(ObjectiveUserSharingEntity.class)).append(")");

            // The team-sharing check is added only when the user has teams, so a user without
            // teams adds no team params.
            if (CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
                List<Long> teamIds = loggedInUser.getTeams().stream().map(Team::getId).collect(Collectors.toList());

                JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "ots." + "objective_id".toUpperCase(), false);
                StringBuilder teamWhere = new StringBuilder();
                teamWhere.append("ots.").append("objective_id".toUpperCase()).append(" = ");
                teamWhere.append("o.").append(teamSubQuery.processId("id".toUpperCase()));
                teamWhere.append(" AND ");
                teamWhere.append("ots.").append("team_id".toUpperCase()).append(" IN ( ");
                teamWhere.append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
                params.addAll(teamIds);
                teamSubQuery.from(ObjectiveTeamSharingEntity.class).alias(ObjectiveTeamSharingEntity.class, "ots").
                        where(teamWhere.toString(), teamIds.toArray());

                conditions.append(" OR ");
                conditions.append("EXISTS (").append(teamSubQuery.getSql(ObjectiveTeamSharingEntity.class)).append(")");
            }

            // This closing parenthesis ends the OR of sharing routes before the type limit is
            // ANDed on.
            conditions.append(")").append(" AND ");

            conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getSharedTypes(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getSharedTypes());

            conditions.append(")");
            restrictions.add(conditions.toString());

        }
        // Matches objectives of any team the user belongs to, found through a user-team subquery.
        // The user id is pushed for that subquery's '?'.
        if (vpf.isHasTeamMember()) {
            JdbcQuery subQ = new JdbcQuery(connection, ao, "team_id".toUpperCase(), false);
            subQ.from(UserTeamEntity.class);
            subQ.where("user_id".toUpperCase() + " = ? ", loggedInUser.getId());

            String subSql = subQ.getSql(UserTeamEntity.class);

            StringBuilder conditions = new StringBuilder();
            conditions.append("o.").append("team_id".toUpperCase()).append(" IN ( ").append(subSql).append(")");
            params.add(loggedInUser.getId());

            restrictions.add(conditions.toString());
        }
        // Matches objectives of teams the user leads, through a subquery on LEAD_ID. The user id
        // is pushed for its '?'.
        if (vpf.isHasTeamLead()) {
            JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
            subQ.from(TeamEntity.class);
            subQ.where("lead_id".toUpperCase() + " = ? ", loggedInUser.getId());

            String subSql = subQ.getSql(TeamEntity.class);

            StringBuilder conditions = new StringBuilder();
            conditions.append("o.").append("team_id".toUpperCase()).append(" IN ( ").append(subSql).append(")");
            params.add(loggedInUser.getId());

            restrictions.add(conditions.toString());
        }
        // Matches objectives of the team ids listed in the filter.
        if (CollectionUtils.isNotEmpty(vpf.getIndirectTeams())) {
            StringBuilder conditions = new StringBuilder();
            conditions.append("o.").append("team_id".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getIndirectTeams(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getIndirectTeams());

            restrictions.add(conditions.toString());
        }
        // Matches user-level objectives owned by users whose MANAGER_ID is the logged-in user.
        if (vpf.isHasManager()) {
            JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
            subQ.from(UserEntity.class);
            subQ.where("manager_id".toUpperCase() + " = ? ", loggedInUser.getId());

            String subSql = subQ.getSql(UserEntity.class);

            StringBuilder conditions = new StringBuilder();
            conditions.append("(");
            conditions.append("o.").append("owner_id".toUpperCase()).append(" IN ( ").append(subSql).append(")");
            params.add(loggedInUser.getId());
            conditions.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" = ? ");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
            conditions.append(")");
            restrictions.add(conditions.toString());
        }
        // Matches user-level objectives owned by the users listed in the filter.
        if (CollectionUtils.isNotEmpty(vpf.getIndirectReporters())) {
            StringBuilder conditions = new StringBuilder();
            conditions.append("(");
            conditions.append("o.").append("owner_id".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getIndirectReporters(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getIndirectReporters());

            conditions.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" = ? ");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());

            conditions.append(")");
            restrictions.add(conditions.toString());
        }

        // When the filter grants no access kind, no OR group is added, and only the NOT IN below
        // can narrow the result.
        if (!restrictions.isEmpty()) {
            whereClause.append(" AND ").append("(");
            whereClause.append(String.join(" OR ", restrictions));

            whereClause.append(")");
        }
        // Types in this list are excluded even when a restriction above would let them through.
        if (CollectionUtils.isNotEmpty(vpf.getNotVisibleTypes())) {
            whereClause.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" NOT IN (").
                    append(String.join(", ", Iterables.transform(vpf.getNotVisibleTypes(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getNotVisibleTypes());
        }
    }

    /**
     * With units enabled, appends " OR (o.SHARED_WITH = ? AND (...))". The inner part lists the
     * unit ids of the user's active teams that have a unit, and adds "o.UNIT_ID IS NULL" when the
     * user has no such team or has any inactive or unit-less team. Example: team A (active, unit
     * 5) and team B (inactive) give "o.UNIT_ID IN (?) OR o.UNIT_ID IS NULL", with 5 pushed after
     * the SHARED_WITH value. With units disabled nothing is appended.
     */
    private void buildUnitcaluse(User loggedInUser, List<Object> params, boolean unitsEnabled, StringBuilder conditions) {
        if (unitsEnabled) {
            conditions.append(" OR (");
            conditions.append("o.").append("shared_with".toUpperCase()).append(" = ").append("?");
            params.add(4);
            conditions.append(" AND (");
            // A null team set is treated as empty.
            List<Long> units = Optional.ofNullable(loggedInUser.getTeams()).
                    orElse(Collections.emptySet()).stream().filter(t -> t.getUnit() != null && t.getUnit().getId() != null && Boolean.TRUE.equals(t.getIsActive())).
                    map(Team::getUnit).map(Unit::getId).collect(Collectors.toList());

            boolean untitledUnit = CollectionUtils.isEmpty(units);

            if (!untitledUnit) {
                if (!units.isEmpty()) {
                    conditions.append("o.").append("unit_id".toUpperCase()).append(" IN (");
                    conditions.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");
                    params.addAll(units);
                }

                // getTeams() cannot be null here, since units was built from it and is non-empty.
                untitledUnit = loggedInUser.getTeams().stream().anyMatch(t -> !Boolean.TRUE.equals(t.getIsActive()) || t.getUnit() == null);
                if (untitledUnit) {
                    conditions.append(" OR ");
                }
            }

            if (untitledUnit) {
                conditions.append("o.").append("unit_id".toUpperCase()).append(" IS NULL");
            }

            conditions.append("))");
        }
    }

    /**
     * Turns the requested Sort into an ORDER BY on the query. Each property is mapped to a
     * KeyResultEntity column through AOUtils.getFieldName, and properties with no mapping are
     * skipped; an unsorted request orders by INDEX_NUMBER ascending. On Oracle, a "title" property
     * is left out of the clause and returned instead as raw SQL that casts the first 100
     * characters of KR_TITLE, for the caller to append. Example: title DESC on Oracle yields "
     * order by cast(substr(<KR_TITLE>,1,100) as varchar2(100)) DESC".
     */
    private String addSortOrder(JdbcQuery query, Sort sort, String databaseProductName) {
        StringBuilder orderClause = new StringBuilder();
        String oracleTitleOrder = "";

        if (sort.isSorted()) {
            for (Sort.Order o : sort) {
                String prop = o.getProperty();
                Sort.Direction dir = o.getDirection();
                if (databaseProductName.equalsIgnoreCase("oracle") && "title".equals(prop)) {
                    oracleTitleOrder = " order by cast(substr(" + query.processId("KR_TITLE") + ",1,100) as varchar2(100)) " + dir.name();
                    continue;
                }

                String colName = AOUtils.getFieldName(prop, KeyResultEntity.class);

                if (StringUtils.isNotBlank(colName)) {
                    if (orderClause.length() > 0) {
                        orderClause.append(", ");
                    }
                    orderClause.append("kr.").append(colName).append(" ").append(dir.toString().toUpperCase());
                }

            }
        } else {
            orderClause.append("kr.").append("index_number".toUpperCase()).append(" ASC");
        }
        if (orderClause.length() > 0) {
            query.order(orderClause.toString());
        }

        return oracleTitleOrder;
    }

    /**
     * Returns key results with the given ids, only live ones unless returnDeleted is true. krIds
     * must be non-empty, and rows come back in database order.
     */
    @Override
    public List<KeyResult> findByIds(Long companyId, Set<Long> krIds, KeyResultConverterConfig krConverterConfig, boolean returnDeleted) {
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder();
        if (!returnDeleted) {
            qStr.append("is_deleted".toUpperCase()).append(" = ? ");
            params.add(false);
            qStr.append(" AND ");
        }
        qStr.append("id".toUpperCase()).append(" IN ( ");
        qStr.append(String.join(", ", Iterables.transform(krIds, Functions.constant("?")))).append(")");
        params.addAll(krIds);
        KeyResultEntity[] result = ao.find(KeyResultEntity.class, Query.select().where(qStr.toString(), params.toArray()));
        return KeyResultConverter.toKeyResultImplCollection(Lists.newArrayList(result), krConverterConfig);
    }

    @Override
    public Long getmaxSrNo(Long companyId, Long id) {
        return id;
    }

    /**
     * Looks up by key result id through findById, so only live key results are found.
     */
    @Override
    public Optional<KeyResult> findBySrNo(Long companyId, Long id) {
        return findById(companyId, id);
    }

    /**
     * Moves a key result. The objective changes only for a positive id, and index number, dates
     * and reminder fields keep their stored values when null. Siblings in the old and new
     * objectives are not renumbered. When the resulting history JSON shows an objective change
     * with both sides set, createKeyResultHistory records it as a move on both objectives and on
     * the key result.
     */
    @Override
    public KeyResult moveKeyResult(Long companyId, KeyResultVo keyResultVo, KeyResultConverterConfig krConverterConfig) {
        KeyResultEntity krEntity = ao.get(KeyResultEntity.class, keyResultVo.getId());

        KeyResult oldState = null;
        if (krEntity != null) {

            oldState = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);

            if(keyResultVo.getObjective() != null && keyResultVo.getObjective().getId()  > 0) {
                ObjectiveEntity objective = ao.get(ObjectiveEntity.class, keyResultVo.getObjective().getId());
                krEntity.setObjective(objective);
            }
            krEntity.setIndexNumber(Optional.ofNullable(keyResultVo.getIndexNumber()).map(val -> val).orElse(krEntity.getIndexNumber()));
            krEntity.setStartDate(Optional.ofNullable(keyResultVo.getStartDate()).map(val -> val).orElse(krEntity.getStartDate()));
            krEntity.setDueDate(Optional.ofNullable(keyResultVo.getDueDate()).map(val -> val).orElse(krEntity.getDueDate()));
            krEntity.setReminderDate(Optional.ofNullable(keyResultVo.getReminderDate()).map(val -> val).orElse(krEntity.getReminderDate()));
            krEntity.setReminderFrequency(Optional.ofNullable(keyResultVo.getReminderFrequency()).map(val -> val).orElse(krEntity.getReminderFrequency()));

            AOUtils.setAuditInfoOnModify(krEntity, authContext);
            krEntity.save();
        }

        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);
        keyResult.setOldState(oldState);
        createKeyResultHistory(keyResult, HistoryAction.UPDATED);
        return keyResult;
    }

    /**
     * Creates a progress-calculation config row for a key result and stamps creation audit fields.
     * The metric key results are not stored in this row; they are copied from the value object
     * onto the returned object before the INSERTED history is written.
     */
    @Override
    public KeyResultProgConfig saveKrProgessConfig(Long companyId, KeyResultProgConfigVo krProgConfigVo) {
        KeyResultProgConfigEntity krProgConfigEntity = ao.create(KeyResultProgConfigEntity.class,
                new DBParam("aggr_function".toUpperCase(), krProgConfigVo.getAggrFunction()),
                new DBParam("field".toUpperCase(), krProgConfigVo.getField()),
                new DBParam("jql".toUpperCase(), krProgConfigVo.getJql()),
                new DBParam("key_result_id".toUpperCase(), krProgConfigVo.getKeyResult().getId()));

        AOUtils.setAuditInfoOnCreate(krProgConfigEntity, authContext);

        KeyResultProgConfigConverterConfig krProgConfigConverterConfig = new KeyResultProgConfigConverterConfig();
        krProgConfigConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
        KeyResultProgConfig krProgConfig = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krProgConfigEntity, krProgConfigConverterConfig);
        krProgConfig.setMetricKrs(krProgConfigVo.getMetricKrs());
        createKrProgessConfigHistory(krProgConfig, HistoryAction.INSERTED);


        return krProgConfig;
    }

    /**
     * Updates an existing config. The aggregate function keeps its stored value when null, while
     * field and jql are overwritten even with null. Both old and new metric lists come from the
     * value object, not the database. If no row has the id, nothing is changed and the converter
     * receives null.
     */
    @Override
    public KeyResultProgConfig updateKrProgessConfig(Long companyId, KeyResultProgConfigVo krProgConfigVo) {
        KeyResultProgConfigEntity krProgConfigEntity = ao.get(KeyResultProgConfigEntity.class, krProgConfigVo.getId());

        KeyResultProgConfig oldState = null;

        KeyResultProgConfigConverterConfig krProgConfigConverterConfig = new KeyResultProgConfigConverterConfig();
        krProgConfigConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());

        if (krProgConfigEntity != null) {
            oldState = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krProgConfigEntity, krProgConfigConverterConfig);

            krProgConfigEntity.setAggrFunction(Optional.ofNullable(krProgConfigVo.getAggrFunction()).map(val -> val).orElse(krProgConfigEntity.getAggrFunction()));
            krProgConfigEntity.setField(krProgConfigVo.getField());
            krProgConfigEntity.setJql(krProgConfigVo.getJql());

            // The old state's metric list is taken from the value object's old list rather than
            // read from storage.
            oldState.setMetricKrs(krProgConfigVo.getOldMetricKrs());

            AOUtils.setAuditInfoOnModify(krProgConfigEntity, authContext);
            krProgConfigEntity.save();

        }

        KeyResultProgConfig krProgConfig = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krProgConfigEntity, krProgConfigConverterConfig);
        krProgConfig.setOldState(oldState);
        krProgConfig.setMetricKrs(krProgConfigVo.getMetricKrs());
        createKrProgessConfigHistory(krProgConfig, HistoryAction.UPDATED);

        return krProgConfig;
    }

    /**
     * Writes one KR_PROG_CONFIG history row keyed by the config's key result id, when the history
     * JSON is non-blank and a revision is active.
     */
    private void createKrProgessConfigHistory(KeyResultProgConfig config, HistoryAction action) {
        String jsonHistVal = config.getHistoryJson(action);
        if (StringUtils.isNotBlank(jsonHistVal)) {
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            if (hr != null) {
                ao.create(ObjectiveHistoryEntity.class,
                        new DBParam("rev_id".toUpperCase(), hr.getId()),
                        new DBParam("type".toUpperCase(), HistoryTypeEnum.KR_PROG_CONFIG.getType()),
                        new DBParam("kr_id".toUpperCase(), config.getKeyResult().getId()),
                        new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal));
            }
        }
    }

    @Override
    public void deleteKrProgConfig(Long companyId, Long id) {
        KeyResultProgConfigEntity entity = ao.get(KeyResultProgConfigEntity.class, id);
        if (entity != null) {
            ao.delete(entity);

            KeyResultProgConfigConverterConfig krProgConfigConverterConfig = new KeyResultProgConfigConverterConfig();
            krProgConfigConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
            KeyResultProgConfig krProgConfig = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(entity,
                                                                                                      krProgConfigConverterConfig);

            if (KrProgCalModeEnum.METRIC_KRS.getType().equals(entity.getKeyResult().getProgressCalMode())
                || KrProgCalModeEnum.TODO_KRS.getType().equals(entity.getKeyResult().getProgressCalMode())) {
                KeyResultDaoImpl dao = BeanCreator.getBean(KeyResultDaoImpl.class);
                krProgConfig.setMetricKrs(dao.getKrLinks(null,
                                                          entity.getKeyResult().getId(),
                                                          new KeyResultConverterConfig()));
            }

            createKrProgessConfigHistory(krProgConfig, HistoryAction.DELETED);
        }
    }

    /**
     * Returns the converter's result for the config matching both the key result id and the config
     * id, or for null when none matches. No deleted flag is checked.
     */
    @Override
    public KeyResultProgConfig findKrProgConfigById(Long companyId, Long keyResultId, Long id, KeyResultProgConfigConverterConfig krProgConfigConverterConfig) {
        KeyResultProgConfigEntity[] entities = ao.find(KeyResultProgConfigEntity.class, Query.select().where("key_result_id".toUpperCase() + " = ? AND " + "id".toUpperCase() + " = ? ", new Object[]{keyResultId, id}));
        KeyResultProgConfigEntity krConfigEntity = null;
        if (entities.length > 0) {
            krConfigEntity = entities[0];
        }
        return KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krConfigEntity, krProgConfigConverterConfig);
    }

    /**
     * Returns live key results of one type in AUTOMATIC progress mode whose objective status is
     * not in objStatusIds and whose span covers the window: START_DATE <= startDate and DUE_DATE
     * >= dueDate. Example: passing today for both dates picks key results running today.
     * objStatusIds must be non-empty.
     */
    @Override
    public List<KeyResult> getProgUpdateKeyResults(Long companyId,
                                                   Long type,
                                                   List<Long> objStatusIds,
                                                   Date startDate,
                                                   Date dueDate,
                                                   KeyResultConverterConfig krConverterConfig) {
        String objectiveAlies = "O";
        String keyResultAlies = "KR";
        StringBuilder whereClause = new StringBuilder();
        List<Object> paramArray = new ArrayList<Object>();

        whereClause.append(objectiveAlies).append(".").append("status".toUpperCase())
             .append(" NOT IN ( ")
             .append(String.join(", ", Iterables.transform(objStatusIds, Functions.constant("?"))))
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
        paramArray.add(Boolean.FALSE);

        whereClause.append(" AND ").append(keyResultAlies).append(".").append("progress_cal_mode".toUpperCase())
            .append(" = ? ");
        paramArray.add(KrProgCalModeEnum.AUTOMATIC.getType());

        Query q = Query.select()
                       .alias(KeyResultEntity.class, keyResultAlies)
                       .alias(ObjectiveEntity.class, objectiveAlies)
                       .join(ObjectiveEntity.class, new StringBuilder(objectiveAlies).append(".")
                                                                                     .append("id".toUpperCase())
                                                                                     .append(" = ")
                                                                                     .append(keyResultAlies).append(".")
                                                                                     .append("objective_id".toUpperCase()).toString())
                       .where(whereClause.toString(), paramArray.toArray());

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

    /**
     * Creates one live link row from the key result to each metric key result in its progress
     * calculation, stamping audit info and writing INSERTED history for each. Existing links are
     * not looked up first, unlike in updateMetricKrLink. The progress calculation must be set.
     */
    @Override
    public void addKrLink(Long companyId, KeyResultVo keyResultVo) {
        KeyResultLinkEntity entity = null;
        for (KeyResult kr : keyResultVo.getProgCalculation().getMetricKrs()) {
            entity = ao.create(KeyResultLinkEntity.class,
                new DBParam("is_deleted".toUpperCase(), false),
                new DBParam("source_id".toUpperCase(), keyResultVo.getId()),
                new DBParam("link_id".toUpperCase(), kr.getId()));

            AOUtils.setAuditInfoOnCreate(entity, this.authContext);
            createKRLinkHistory(entity, HistoryAction.INSERTED);
        }
    }

    /**
     * Reconciles the stored live links from this source with the value object's metric list. Ids
     * only in the new list get a new link, ids only in the stored list have their first live link
     * row soft-deleted, and ids in both are left alone. Example: stored [1, 2] and new [2, 3]
     * create a link to 3 and delete the link to 1.
     */
    @Override
    public void updateMetricKrLink(Long companyId, KeyResultVo keyResultVo) {
        List<Long> currentMetricIds = new ArrayList<Long>();
        KeyResultLinkEntity entity = null;
        for (KeyResult kr : keyResultVo.getProgCalculation().getMetricKrs()) {
            currentMetricIds.add(kr.getId());
        }
        keyResultVo.getProgCalculation().getMetricKrs();
        List<Long> oldMetricIds = new ArrayList<Long>();
        String querySelect = "id".toUpperCase();

        // Selects only the key result ID, through the join from this source's live link rows to
        // their linked key results.
        Query query = Query.select(querySelect)
                       .alias(KeyResultEntity.class, "kr")
                       .alias(KeyResultLinkEntity.class, "krl")
                       .join(KeyResultLinkEntity.class, "krl." + "link_id".toUpperCase() + " = kr." + "id".toUpperCase())
                       .where(new StringBuilder().append("krl.").append("source_id".toUpperCase()).append(" = ? ").append(" AND ")
                                                 .append("krl.").append("is_deleted".toUpperCase()).append(" = ? ").toString(),
                              new Object[]{keyResultVo.getId(), false} );

       // ao.stream passes each row to the callback. Only ID was selected, so only getId() is read.
       ao.stream(KeyResultEntity.class, query,  kr -> {
            oldMetricIds.add(kr.getId());
        });

        for (Long currentMetricId : currentMetricIds) {
            if (!oldMetricIds.contains(currentMetricId)) {
                entity = ao.create(KeyResultLinkEntity.class,
                    new DBParam("is_deleted".toUpperCase(), false),
                    new DBParam("source_id".toUpperCase(), keyResultVo.getId()),
                    new DBParam("link_id".toUpperCase(), currentMetricId));

                AOUtils.setAuditInfoOnCreate(entity, this.authContext);
                createKRLinkHistory(entity, HistoryAction.INSERTED);
            }
        }

        //delete those links, which are not in the current list.
        for (Long oldMetricId : oldMetricIds) {
            if (!currentMetricIds.contains(oldMetricId)) {
                Query q = Query.select().where(new StringBuilder().append("source_id".toUpperCase()).append(" = ? ").append(" AND ")
                                                                   .append("link_id".toUpperCase()).append(" = ? ").append(" AND ")
                                                                   .append("is_deleted".toUpperCase()).append(" = ? ").toString(),
                              new Object[]{keyResultVo.getId(), oldMetricId, false});

                KeyResultLinkEntity[] entities = ao.find(KeyResultLinkEntity.class, q);

                // Only the first matching live link is soft-deleted for each removed id.
                if (entities.length > 0) {
                    KeyResultLinkEntity e = entities[0];
                    e.setIsDeleted(true);
                    AOUtils.setAuditInfoOnModify(e, this.authContext);
                    e.save();

                    createKRLinkHistory(e, HistoryAction.DELETED);
                }
            }
        }
    }

    /**
     * Soft-deletes every live link whose source is this key result, stamping modify audit info and
     * writing DELETED history for each.
     */
    @Override
    public void deleteKrLink(Long companyId, Long keyResultId) {
        String keyResultAlies = "K";
        String keyResultLinkAlies = "L";
        Query q = Query.select().alias(KeyResultLinkEntity.class, keyResultLinkAlies)
                       .alias(KeyResultEntity.class, keyResultAlies)
                       .join(KeyResultEntity.class, keyResultLinkAlies + "." + "source_id".toUpperCase() + " = " + keyResultAlies + "." + "id".toUpperCase())
                       .where(keyResultLinkAlies + "." + "source_id".toUpperCase() + " = ? AND " + keyResultLinkAlies + "." + "is_deleted".toUpperCase() + " = ? "
                              , new Object[] { keyResultId, Boolean.FALSE });

        KeyResultLinkEntity[] entities = ao.find(KeyResultLinkEntity.class, q);
        for (KeyResultLinkEntity e : entities) {
            e.setIsDeleted(true);
            AOUtils.setAuditInfoOnModify(e, this.authContext);
            e.save();
            createKRLinkHistory(e, HistoryAction.DELETED);
        }
    }

    /**
     * Converts the link with source and linked key result sub-configs. Writes a KR_LINK history
     * row keyed by the linked key result's id, when the history JSON is non-blank and a revision
     * is active.
     */
    private void createKRLinkHistory(KeyResultLinkEntity e, HistoryAction action) {
        KeyResultLinkConverterConfig keyResultLinkConverterConfig = new KeyResultLinkConverterConfig();
        keyResultLinkConverterConfig.setLinkKeyResult(new KeyResultConverterConfig());
        keyResultLinkConverterConfig.setSourceKeyResult(new KeyResultConverterConfig());
        KeyResultLink link = KeyResultLinkConverter.keyResultLinkEntityToVo(e, keyResultLinkConverterConfig);
        String jsonHistVal = link.getHistoryJson(action);
        if (StringUtils.isNotBlank(jsonHistVal)) {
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
     * Returns the key results linked from sourceId through live link rows, ordered by link row id.
     * Only the link's deleted flag is checked.
     */
    @Override
    public List<KeyResult> getKrLinks(Long companyId, Long sourceId, KeyResultConverterConfig linkedKRConfig) {
        Query query = Query.select()
                           .alias(KeyResultEntity.class, "KR")
                           .alias(KeyResultLinkEntity.class, "KRL")
                           .join(KeyResultLinkEntity.class, "KRL." + "link_id".toUpperCase() + " = KR." + "id".toUpperCase())
                           .where(new StringBuilder().append("KRL.").append("source_id".toUpperCase()).append(" = ? ").append(" AND ")
                                                     .append("KRL.").append("is_deleted".toUpperCase()).append(" = ? ").toString(),
                              new Object[]{sourceId, false} );


        query.order(getLinkedKrListOrderClause("KRL"));


        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, query);
        return KeyResultConverter.toKeyResultImplCollection(Lists.newArrayList(entities), linkedKRConfig);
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
     * Overwrites the progress formula, null included, and keeps the stored mode when the incoming
     * one is null, then stamps audit info and writes UPDATED history. Returns null, with no
     * history, when no row has the id.
     */
    @Override
    public KeyResult updateKrProgressCal(Long companyId, KeyResultVo keyResultVo) {
        KeyResultEntity krEntity = ao.get(KeyResultEntity.class, keyResultVo.getId());
        KeyResult oldState = null;
        KeyResult keyResult = null;
        if (krEntity != null) {
            oldState = KeyResultConverter.toKeyResultImpl(krEntity, new KeyResultConverterConfig());

            krEntity.setProgressCalFormula(keyResultVo.getProgressCalFormula());
            krEntity.setProgressCalMode(Optional.ofNullable(keyResultVo.getProgressCalMode()).map(val -> val)
                                                            .orElse(krEntity.getProgressCalMode()));

            AOUtils.setAuditInfoOnModify(krEntity, this.authContext);
            krEntity.save();

            keyResult = KeyResultConverter.toKeyResultImpl(krEntity, new KeyResultConverterConfig());
            keyResult.setOldState(oldState);
            createKeyResultHistory(keyResult, HistoryAction.UPDATED);
        }

        return keyResult;
    }

    /**
     * Returns live links from sourceId ordered by CREATED ascending. Each link carries the source
     * as an id-only KeyResultVo and the linked key result fully converted.
     */
    @Override
    public List<KeyResultLink> getChildLinks(Long companyId, Long sourceId, KeyResultConverterConfig krConfig) {
        Query query = getLinkQuery("source_id".toUpperCase(), sourceId);

        query.order(new StringBuilder("created".toUpperCase()).append(" ASC").toString());

        KeyResultLinkEntity[] entities = ao.find(KeyResultLinkEntity.class, query);
        List<KeyResultLink> links = new ArrayList<KeyResultLink>();
        for (KeyResultLinkEntity entity : entities) {
            links.add(new KeyResultLinkVo(entity.getId(),
                                           null,
                                           new KeyResultVo(entity.getSourceKeyResult().getId()),
                                           KeyResultConverter.keyResultEntityToVo(entity.getLinkKeyResult(), krConfig),
                                           entity.getIsDeleted()));
        }

        return links;
    }

    /**
     * Builds "<column> = ? AND IS_DELETED = ?" on the link table, with params id and false.
     * Callers pass SOURCE_ID or LINK_ID as the column.
     */
    private Query getLinkQuery(String column, Long id) {
        List<Object> params = new ArrayList<Object>();

        StringBuilder qStr = new StringBuilder(column)
                                              .append(" = ? ");
        params.add(id);

        qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.valueOf(false));

        return Query.select().from(KeyResultLinkEntity.class)
                             .where(qStr.toString(),
                                    params.toArray());
    }

    /**
     * Returns live links pointing at linkId, each with the source fully converted and the linked
     * key result as an id-only KeyResultVo. No order is requested.
     */
    @Override
    public List<KeyResultLink> getParentLinks(Long companyId, Long linkId, KeyResultConverterConfig krConfig) {
        Query query = getLinkQuery("link_id".toUpperCase(), linkId);
        KeyResultLinkEntity[] entities = ao.find(KeyResultLinkEntity.class, query);
        List<KeyResultLink> links = new ArrayList<KeyResultLink>();

        for (KeyResultLinkEntity entity : entities) {
            links.add(new KeyResultLinkVo(entity.getId(), null,
                                           KeyResultConverter.keyResultEntityToVo(entity.getSourceKeyResult(), krConfig),
                                           new KeyResultVo(entity.getLinkKeyResult().getId()),
                                           entity.getIsDeleted()));
        }

        return links;
    }

    /**
     * Counts live child links per source with the same placeholder-then-COUNT rewrite as
     * getBulkKRCount. Sources without live links are absent, and a null or empty list returns an
     * empty map at once.
     */
    @Override
    public Map<Long, Long> getBulkChildLinkCounts(Long companyId, List<Long> sourceIds) {
        if (CollectionUtils.isEmpty(sourceIds)) {
            return Collections.emptyMap();
        }
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            Map<Long, Long> result = new HashMap<Long, Long>();
            try {
                String dummyCountField = "DUMMY_COUNT_FIELD";
                StringBuilder fields = new StringBuilder();
                fields.append("source_id".toUpperCase())
                      .append(", ")
                      .append(dummyCountField);
                JdbcQuery query = new JdbcQuery(connection, ao, fields.toString(), false);
                query.from(KeyResultLinkEntity.class);
                StringBuilder where = new StringBuilder();
                List<Object> params = new ArrayList<Object>();
                where.append("is_deleted".toUpperCase())
                     .append(" = ? ");
                params.add(Boolean.valueOf(false));

                where.append(" AND ");
                where.append("source_id".toUpperCase())
                             .append(" IN ( ")
                             .append(String.join(", ", Iterables.transform(sourceIds, Functions.constant("?"))))
                             .append(")");
                params.addAll(sourceIds);
                query.where(where.toString(), params.toArray()).group("source_id".toUpperCase());
                String sql = query.getSql(KeyResultLinkEntity.class);
                StringBuilder countField = new StringBuilder();
                countField.append(" COUNT(")
                          .append(query.processId("id".toUpperCase()))
                          .append(")");
                // the placeholder column is swapped for the COUNT aggregate in the generated SQL
                sql = sql.replaceFirst(query.processId(dummyCountField), countField.toString());

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery();) {
                        query.setQueryResultSetProperties(rs);

                        while (rs.next()) {
                            Long id = rs.getLong(1);
                            Long count = rs.getLong(2);
                            result.put(id, count);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in getBulkChildLinksCount", e);
            }
            return result;
        });
    }

    /**
     * True when at least one live link has this key result as its LINK_ID.
     */
    @Override
    public boolean isParentLinkExists(Long companyId, Long linkId) {
        Query query = getLinkQuery("link_id".toUpperCase(), linkId);
        return ao.count(KeyResultLinkEntity.class, query) > 0;
    }

    /**
     * Returns the actions with the given ids, deleted or not, converted with owner and key result
     * sub-configs. actionIds must be non-empty.
     */
    @Override
    public List<KeyResultAction> findActionsByIds(Long companyId, Set<Long> actionIds) {
        List params = new ArrayList<Object>();
        StringBuilder qStr = new StringBuilder().append("id".toUpperCase())
                                           .append(" IN ( ")
                                           .append(String.join(", ", Iterables.transform(actionIds, Functions.constant("?"))))
                                           .append(")");
        params.addAll(actionIds);
        KeyResultActionEntity[] result = ao.find(KeyResultActionEntity.class, Query.select()
                                                 .where(qStr.toString(), params.toArray()));

        KeyResultActionConverterConfig config = new KeyResultActionConverterConfig();
        config.setOwnerConverterConfig(new UserConverterConfig());
        config.setKeyResultConverterConfig(new KeyResultConverterConfig());

        return KeyResultActionConverter.krActionEntiColleTokrActionColle(Lists.newArrayList(result), config);
    }

    /**
     * Pages key results linked from sourceId through live link rows, ordered by link row id. The
     * count runs before limit and offset, so the total covers all matches. setObjOtherData then
     * adds shared teams and users to their objectives.
     */
    @Override
    public Page<KeyResult> getLinkedKeyResults(Long companyId, Long sourceId, Pageable pageable,
                                               KeyResultConverterConfig krConverterConfig) {
        final String keyResultAlies = "KR";
        final String keyResultLinkAlies = "KRL";

        //query params
        StringBuilder whereClause = new StringBuilder();
        List<Object> paramArray = new ArrayList<Object>();

        //keyResults where clause
        whereClause.append(keyResultLinkAlies).append(".").append("source_id".toUpperCase()).append(" = ? ");
        paramArray.add(sourceId);
        whereClause.append(" AND ");
        whereClause.append(keyResultLinkAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        paramArray.add(Boolean.FALSE);

        Query q = Query.select().alias(KeyResultEntity.class, keyResultAlies).alias(KeyResultLinkEntity.class,
                        keyResultLinkAlies).join(KeyResultLinkEntity.class,
                        keyResultLinkAlies + "." + "link_id".toUpperCase() + " = " + keyResultAlies + "."
                                        + "id".toUpperCase())
                        .where(whereClause.toString(), paramArray.toArray());

        final int total = ao.count(KeyResultEntity.class, q);

        q.limit(pageable.getPageSize()).offset(((int) pageable.getOffset()));
        q.order(getLinkedKrListOrderClause(keyResultLinkAlies));

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        List<KeyResult> krList = KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
        setObjOtherData(krList, krConverterConfig);
        return new PageImpl(krList, pageable, total);
    }

    /**
     * Works like getLinkedKeyResults in the other direction: the join on SOURCE_ID returns the key
     * results that link to linkId.
     */
    @Override
    public Page<KeyResult> getParentLinkedKeyResults(Long companyId, Long linkId, Pageable pageable,
                                                     KeyResultConverterConfig krConverterConfig) {
        final String keyResultAlies = "KR";
        final String keyResultLinkAlies = "KRL";

        //query params
        StringBuilder whereClause = new StringBuilder();
        List<Object> paramArray = new ArrayList<Object>();

        //keyResults where clause
        whereClause.append(keyResultLinkAlies).append(".").append("link_id".toUpperCase()).append(" = ? ");
        paramArray.add(linkId);
        whereClause.append(" AND ");
        whereClause.append(keyResultLinkAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        paramArray.add(Boolean.FALSE);

        Query q = Query.select().alias(KeyResultEntity.class, keyResultAlies).alias(KeyResultLinkEntity.class,
                        keyResultLinkAlies).join(KeyResultLinkEntity.class,
                        keyResultLinkAlies + "." + "source_id".toUpperCase() + " = " + keyResultAlies +
                                        "."
                                        + "id".toUpperCase())
                        .where(whereClause.toString(), paramArray.toArray());

        final int total = ao.count(KeyResultEntity.class, q);

        q.limit(pageable.getPageSize()).offset(((int) pageable.getOffset()));
        q.order(getLinkedKrListOrderClause(keyResultLinkAlies));

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        List<KeyResult> krList = KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
        setObjOtherData(krList, krConverterConfig);
        return new PageImpl(krList, pageable, total);
    }

    /**
     * Adds shared teams and users to the objectives of the given key results, when the objective
     * config asks for them. Objectives are collected by id, keeping the last instance seen,
     * enriched once, and then set back on every key result, so key results of the same objective
     * share one object. Example: two key results under objective 8 both end up pointing to one
     * objective that carries its shared teams.
     */
    public void setObjOtherData(List<KeyResult> krList, KeyResultConverterConfig krConverterConfig) {
        if (krConverterConfig == null || krConverterConfig.getObjectiveConverterConfig() == null ||
                        (CollectionUtils.isEmpty(krList))) {
            return;
        }
        ObjectiveConverterConfig config = krConverterConfig.getObjectiveConverterConfig();
        Map<Long, Objective> objMap = new HashMap<>();

        for (KeyResult kr : krList) {
            if (kr.getObjective() != null) {
                objMap.put(kr.getObjective().getId(), kr.getObjective());
            }
        }

        List<Long> objIds = objMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(objIds)) {
            return;
        }

        if (config.getSharedTeamsConverterConfig() != null) {
            setSharedTeams(objMap, objIds);
        }
        if (config.getSharedUsersConverterConfig() != null) {
            setSharedUsers(objMap, objIds);
        }
        for (KeyResult kr : krList) {
            if (kr.getObjective() != null) {
                kr.setObjective(objMap.get(kr.getObjective().getId()));
            }
        }
    }

    /**
     * Loads the team-sharing rows for the objectives and adds each team to its objective. The map
     * values are cast to ObjectiveVo, so the converter must have produced ObjectiveVo instances.
     */
    private void setSharedTeams(Map<Long, Objective> objMap, List<Long> objIds) {
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        String idCommaList = String.join(", ",
                        Iterables.transform(objIds, Functions.constant("?")));
        whereClause.append("ot").append(".").append("objective_id".toUpperCase())
                        .append(" IN ( ")
                        .append(idCommaList).append(")");

        params.addAll(objIds);
        Query query = Query.select().alias(ObjectiveTeamSharingEntity.class, "ot");
        query.where(whereClause.toString(), params.toArray());
        ObjectiveTeamSharingEntity[] teamEntities = ao.find(ObjectiveTeamSharingEntity.class, query);
        if (teamEntities != null && teamEntities.length > 0) {
            for (ObjectiveTeamSharingEntity entity : teamEntities) {
                ObjectiveVo obj = (ObjectiveVo) objMap.get(entity.getObjective().getId());
                if (obj != null) {
                    TeamVo team = TeamConverter.teamEnityToVo(entity.getTeam(), new TeamConverterConfig());
                    obj.addSharedTeam(team);
                }
            }
        }
    }

    /**
     * Works like setSharedTeams for user-sharing rows, adding each user to its objective; the same
     * ObjectiveVo cast applies.
     */
    private void setSharedUsers(Map<Long, Objective> objMap, List<Long> objIds) {
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        String idCommaList = String.join(", ",
                        Iterables.transform(objIds, Functions.constant("?")));
        whereClause.append("ou").append(".").append("objective_id".toUpperCase())
                        .append(" IN ( ")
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
     * Builds "<alias>.ID ASC", ordering linked key results by their link row id.
     */
    private String getLinkedKrListOrderClause(String keyResultLinkAlies) {
        StringBuilder orderClause = new StringBuilder();
        orderClause.append(keyResultLinkAlies).append(".").append("id".toUpperCase())
                        .append(" ASC");
        return orderClause.toString();
    }

    /**
     * Pages the distinct ISSUE_ID values of live JIRA_ISSUES key results, limited to objectiveIds
     * when given; a null or empty list covers all key results. The objective's deleted flag is not
     * checked. Exceptions are logged and the page holds whatever was read.
     */
    @Override
    public Page<Long> findLinkedIssueIdsByObjectiveIds(Long companyId, List<Long> objectiveIds, Pageable pageable) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return (Page<Long>) executor.execute(connection -> {

            List<Long> issueIds = new ArrayList<>();
            int totalRows = 0;
            try {
                JdbcQuery issueQuery = new JdbcQuery(connection, ao, "issue_id".toUpperCase(), false);

                StringBuilder where = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // Example: ids [5, 9] give "OBJECTIVE_ID IN ( ?,?) AND " ahead of the type
                // condition.
                if (CollectionUtils.isNotEmpty(objectiveIds)) {
                    where.append("objective_id".toUpperCase()).append(" IN ( ")
                                    .append(String.join(",",
                                                    Iterables.transform(objectiveIds, Functions.constant("?"))))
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

                String countSql = issueQuery.getSql(KeyResultEntity.class, true);
                // Every '*' in the count SQL is replaced, so a COUNT(*) becomes a count of
                // distinct ISSUE_ID values.
                countSql = countSql.replace("*", "DISTINCT " + issueQuery.processId("issue_id".toUpperCase()));
                // distinct, offset and limit are set after the count SQL is generated, so they
                // shape only the page query.
                issueQuery.limit(pageable.getPageSize()).offset(((int) pageable.getOffset())).distinct();

                StringBuilder orderClause = new StringBuilder();
                orderClause.append("issue_id".toUpperCase())
                                .append(" ASC");
                issueQuery.order(orderClause.toString());

                final String sql = issueQuery.getSql(KeyResultEntity.class);

                try (PreparedStatement stmtCount = connection.prepareStatement(
                                countSql,
                                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    issueQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        totalRows = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    if (totalRows > 0) {
                        try (PreparedStatement stmt =
                                                        connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                        ResultSet.CONCUR_READ_ONLY)) {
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
            return new PageImpl<Long>(issueIds, pageable, totalRows);
        });
    }

    /**
     * Works like findLinkedIssueIdsByObjectiveIds for actions: pages the distinct ISSUE_ID values
     * of live JIRA_ISSUES actions on live key results. When ids are given, results are limited to
     * those key results' objectives.
     */
    @Override
    public Page<Long> findLinkedActionIssueIdsByObjectiveIds(Long companyId, List<Long> objectiveIds,
                                                             Pageable pageable) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return (Page<Long>) executor.execute(connection -> {
            List<Long> issueIds = new ArrayList<>();
            int totalRows = 0;
            try {

                JdbcQuery query = new JdbcQuery(connection, ao,
                                "kra." + "issue_id".toUpperCase(), false);
                query.alias(KeyResultActionEntity.class, "kra");

                StringBuilder issueObjWhere = new StringBuilder();
                List<Object> params = new ArrayList<>();

                StringBuilder on = new StringBuilder();
                on.append("kra").append(".").append("key_result_id".toUpperCase());
                on.append(" = ");
                on.append("kr").append(".").append("id".toUpperCase());
                query.join(KeyResultEntity.class, on.toString()).alias(KeyResultEntity.class, "kr");

                if (CollectionUtils.isNotEmpty(objectiveIds)) {
                    issueObjWhere.append("kr").append(".").append("objective_id".toUpperCase())
                                    .append(" IN ( ")
                                    .append(String.join(",",
                                                    Iterables.transform(objectiveIds, Functions.constant("?"))))
                                    .append(")");
                    params.addAll(objectiveIds);
                    issueObjWhere.append(" AND ");
                }
                issueObjWhere.append("kra").append(".").append("action_type".toUpperCase())
                                .append(" = ?");
                params.add(KeyResultActionTypeEnum.JIRA_ISSUES.getType());
                issueObjWhere.append(" AND ");
                issueObjWhere.append("kra").append(".").append("is_deleted".toUpperCase())
                                .append(" = ?");
                params.add(Boolean.FALSE);
                issueObjWhere.append(" AND ");
                issueObjWhere.append("kr").append(".").append("is_deleted".toUpperCase())
                                .append(" = ?");
                params.add(Boolean.FALSE);
                issueObjWhere.append(" AND ");
                issueObjWhere.append("kra").append(".").append("issue_id".toUpperCase())
                                .append(" IS NOT NULL ");

                query.where(issueObjWhere.toString(), params.toArray());

                String countSql = query.getSql(KeyResultActionEntity.class, true);
                countSql = countSql
                                .replace("*",
                                                "DISTINCT " + "kra." + query
                                                                .processId("issue_id".toUpperCase()));
                query.limit(pageable.getPageSize()).offset(((int) pageable.getOffset())).distinct();

                StringBuilder orderClause = new StringBuilder();
                orderClause.append("issue_id".toUpperCase())
                                .append(" ASC");
                query.order(orderClause.toString());

                final String sql = query.getSql(KeyResultActionEntity.class);

                try (PreparedStatement stmtCount = connection.prepareStatement(
                                countSql,
                                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        totalRows = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    if (totalRows > 0) {
                        try (PreparedStatement stmt =
                                                        connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                        ResultSet.CONCUR_READ_ONLY)) {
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
            return new PageImpl<Long>(issueIds, pageable, totalRows);
        });
    }

    /**
     * Returns the ISSUE_ID of each live JIRA_ISSUES key result in a live objective of the cycle.
     * Duplicates are kept, since no distinct is requested.
     */
    @Override
    public List<Long> findLinkedIssueIdsByCycle(Long companyId, Long cycleId) {
        List<Object> params = new ArrayList<>();
        Query query = Query.select().from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");

        StringBuilder on = new StringBuilder();
        on.append("kr").append(".").append("objective_id".toUpperCase());
        on.append(" = ");
        on.append("o").append(".").append("id".toUpperCase());
        query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

        StringBuilder cycleIssueWhere = new StringBuilder();
        cycleIssueWhere.append("o").append(".").append("objective_cycle_id".toUpperCase()).append(" = ? ");
        cycleIssueWhere.append(" AND ");
        cycleIssueWhere.append("kr").append(".").append("okr_type".toUpperCase())
                        .append(" = ? ");
        params.add(cycleId);
        params.add(KeyResultsEnum.JIRA_ISSUES.getSelection());
        cycleIssueWhere.append(" AND ");
        cycleIssueWhere.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        cycleIssueWhere.append(" AND ");
        cycleIssueWhere.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        cycleIssueWhere.append(" AND ");
        cycleIssueWhere.append("kr").append(".").append("issue_id".toUpperCase()).append(" IS NOT " +
                        "NULL " +
                        "");

        query.where(cycleIssueWhere.toString(), params.toArray());
        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, query);
        return Optional.ofNullable(Arrays.asList(entities))
                        .orElse(Collections.emptyList()).stream()
                        .filter(k -> k.getIssueId() != null)
                        .map(KeyResultEntity::getIssueId)
                        .collect(Collectors.toList());
    }

    /**
     * Returns the ISSUE_ID of each live JIRA_ISSUES action whose key result and objective are live
     * and whose objective belongs to the cycle. Duplicates are kept.
     */
    @Override
    public List<Long> findLinkedActionIssueIdsByCycle(Long companyId, Long cycleId) {
        List<Object> params = new ArrayList<>();
        Query query = Query.select().from(KeyResultActionEntity.class).alias(KeyResultActionEntity.class, "kra");

        StringBuilder on = new StringBuilder();
        on.append("kra").append(".").append("key_result_id".toUpperCase());
        on.append(" = ");
        on.append("kr").append(".").append("id".toUpperCase());
        query.join(KeyResultEntity.class, on.toString()).alias(KeyResultEntity.class, "kr");

        StringBuilder actionCycleObjon = new StringBuilder();
        actionCycleObjon.append("kr").append(".").append("objective_id".toUpperCase());
        actionCycleObjon.append(" = ");
        actionCycleObjon.append("o").append(".").append("id".toUpperCase());
        query.join(ObjectiveEntity.class, actionCycleObjon.toString()).alias(ObjectiveEntity.class, "o");

        StringBuilder actionCycleWhere = new StringBuilder();
        actionCycleWhere.append("o").append(".").append("objective_cycle_id".toUpperCase()).append(" = " +
                        "? ");
        actionCycleWhere.append(" AND ");
        actionCycleWhere.append("kra").append(".").append("action_type".toUpperCase())
                        .append(" = ? ");
        params.add(cycleId);
        params.add(KeyResultActionTypeEnum.JIRA_ISSUES.getType());
        actionCycleWhere.append(" AND ");
        actionCycleWhere.append("kra").append(".").append("is_deleted".toUpperCase())
                        .append(" = ? ");
        params.add(Boolean.FALSE);
        actionCycleWhere.append(" AND ");
        actionCycleWhere.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        actionCycleWhere.append(" AND ");
        actionCycleWhere.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        actionCycleWhere.append(" AND ");
        actionCycleWhere.append("kra").append(".").append("issue_id".toUpperCase()).append(" IS " +
                        "NOT " +
                        "NULL " +
                        "");

        query.where(actionCycleWhere.toString(), params.toArray());
        KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class, query);
        return Optional.ofNullable(Arrays.asList(entities))
                        .orElse(Collections.emptyList()).stream()
                        .filter(k -> k.getIssueId() != null)
                        .map(KeyResultActionEntity::getIssueId)
                        .collect(Collectors.toList());
    }

    /**
     * True when a live link from sourceId to linkId exists.
     */
    @Override
    public boolean isLinkExists(Long companyId, Long linkId, Long sourceId) {
        List<Object> params = new ArrayList<>();

        StringBuilder qStr = new StringBuilder("link_id".toUpperCase());
        qStr.append(" = ? ");
        params.add(linkId);

        qStr.append(" AND ");

        qStr.append("source_id".toUpperCase());
        qStr.append(" = ? ");
        params.add(sourceId);

        qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(false);

        Query query = Query.select().from(KeyResultLinkEntity.class).where(qStr.toString(), params.toArray());
        return ao.count(KeyResultLinkEntity.class, query) > 0;

    }

}
