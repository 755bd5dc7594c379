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

/**
 * Data access implementation for key results, their actions and grades.
 */
@Component
public class KeyResultDaoImpl implements KeyResultDao<KeyResult>
{
    private final ActiveObjects ao;

    private final AuthenticationContext authContext;

    private final TransactionalExecutorFactory executorFactory;

    private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);

    @Override
    public List<KeyResult> getIssueContainedKeyResults(Long companyId, Long issueId, KeyResultConverterConfig krConverterConfig) {
        String objectiveAlies = "O";
        String keyResultAlies = "K";

        Query q;

        // The inner join drops key results whose objective is missing. The where clause also drops
        // those whose objective is soft-deleted, even when the key result itself is live.
        q = Query.select()
                .alias(KeyResultEntity.class, keyResultAlies)
                .alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, objectiveAlies+"."+"id".toUpperCase()+" = "+keyResultAlies+"."+"objective_id".toUpperCase())
                .where(keyResultAlies+"."+ "issue_id".toUpperCase()+" = ? AND "+keyResultAlies+"."+"is_deleted".toUpperCase()+" = ? AND "+objectiveAlies+"."+"is_deleted".toUpperCase()+" = ? ", issueId, Boolean.FALSE, Boolean.FALSE);

        KeyResultEntity entities[] = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

    @Override
    public List<KeyResult> getIssueContainedKeyResults(Long companyId, String issueKey, KeyResultConverterConfig krConverterConfig) {
        String objectiveAlies = "O";
        String keyResultAlies = "K";

        // Only the title column is passed through DaoHelper.quote here, while the other columns
        // are written bare.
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
        // The action is joined to its key result and objective. It is returned only when all three
        // rows have IS_DELETED false and the issue id matches.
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

    @Override
    public List<KeyResultAction> getIssueContainedKeyResultActions(Long companyId, String issueKey, KeyResultActionConverterConfig krActionConverterConfig) {

        String keyResultActionAlias = "KRA";
        String objAlias = "O";
        String keyResultAlias = "KR";

        // Unlike the key-result lookup by key, this one compares the action title to the issue key
        // with exact, case-sensitive equality, and only for JIRA_ISSUES actions.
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

    @Override
    public KeyResultAction addAction(Long companyId, KeyResultActionVo keyResultActionVo, KeyResultActionConverterConfig krActionConverterConfig){
        // The owner is optional, and OWNER_ID is stored as null when none is given. The key result
        // on the value object must be non-null because its id is read directly.
        KeyResultActionEntity keyResultActionEntity = ao.create(KeyResultActionEntity.class,new DBParam("title".toUpperCase(), keyResultActionVo.getTitle()),
                new DBParam("due_date".toUpperCase(), keyResultActionVo.getDueDate()),
                new DBParam("key_result_id".toUpperCase(), keyResultActionVo.getKeyResult().getId()),
                new DBParam("is_deleted".toUpperCase(), keyResultActionVo.getIsDeleted()),
                new DBParam("issue_id".toUpperCase(), keyResultActionVo.getIssueId()),
                new DBParam("issue_details".toUpperCase(), keyResultActionVo.getIssueDetails()),
                new DBParam("progress_percentage".toUpperCase(), keyResultActionVo.getProgress()),
                new DBParam("owner_id".toUpperCase(), keyResultActionVo.getOwner()!=null?keyResultActionVo.getOwner().getId():null),
                new DBParam("action_type".toUpperCase(), keyResultActionVo.getType()));

        // Audit fields are filled only after the row exists, and the converted object is what gets
        // recorded in history as INSERTED.
        AOUtils.setAuditInfoOnCreate(keyResultActionEntity, authContext);
        KeyResultAction keyResultAction = KeyResultActionConverter.toKeyResultActionImpl(keyResultActionEntity, krActionConverterConfig);

        createKeyResultActionHistory(keyResultAction, HistoryAction.INSERTED);
        return keyResultAction;

    }

    @Override
    public void deleteAction(Long companyId, KeyResultAction keyResultAction) {
        // Deletion is soft: the row stays and only IS_DELETED is set, so the filtered queries in
        // this class stop returning it.
        KeyResultActionEntity entity = ao.get(KeyResultActionEntity.class, keyResultAction.getId());
        entity.setIsDeleted(Boolean.TRUE);
        entity.save();

        // History is built from the entity after save, using its own converter config with owner
        // and key result conversion, independent of any caller config.
        KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
        krActionConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        krActionConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
        KeyResultAction krAction = KeyResultActionConverter.toKeyResultActionImpl(entity, krActionConverterConfig);
        createKeyResultActionHistory(krAction, HistoryAction.DELETED);
    }

    @Override
    public KeyResultAction findActionById(Long companyId, Long actionId, KeyResultActionConverterConfig krActionConverterConfig) {
        KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class,
                Query.select().where("is_deleted".toUpperCase() + " = ? AND " + "id".toUpperCase() + " = ? ", Boolean.FALSE, actionId));
        KeyResultActionEntity kra = null;

        // When the id is unknown or the action is soft-deleted, null is handed to the converter.
        if (entities.length > 0) {
            kra = entities[0];
        }

        return KeyResultActionConverter.toKeyResultActionImpl(kra, krActionConverterConfig);
    }

    @Override
    public KeyResultAction updateAction(Long companyId, KeyResultActionVo keyResultActionVo) {
        KeyResultActionEntity krActionEntity = ao.get(KeyResultActionEntity.class, keyResultActionVo.getId());
        KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
        krActionConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
        krActionConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        // oldState stays null when no row exists for the id. The history entry is written as
        // UPDATED in every case.
        KeyResultAction oldState = null;
        if (krActionEntity!=null){
            oldState = KeyResultActionConverter.toKeyResultActionImpl(krActionEntity, krActionConverterConfig);
            // Each field below is overwritten with the value object's value as given, null
            // included. An empty title ends up stored as the same empty string, because the empty
            // Optional falls back to the original value.
            krActionEntity.setTitle(Optional.ofNullable(keyResultActionVo.getTitle()).map(val-> (val.length()>0)? val : null).orElse(keyResultActionVo.getTitle()));
            krActionEntity.setDueDate(Optional.ofNullable(keyResultActionVo.getDueDate()).map(val-> val).orElse(keyResultActionVo.getDueDate()));
            krActionEntity.setIsDeleted(Optional.ofNullable(keyResultActionVo.getIsDeleted()).map(val-> val).orElse(keyResultActionVo.getIsDeleted()));
            // A missing owner clears the stored owner rather than keeping the old one.
            if (keyResultActionVo.getOwner()!=null){
                UserEntity owner = ao.get(UserEntity.class, keyResultActionVo.getOwner().getId());
                krActionEntity.setOwner(owner);
            }else{
                krActionEntity.setOwner(null);
            }
            // A missing key result, or an id of zero or below, detaches the action from any key
            // result.
            if (keyResultActionVo.getKeyResult()!=null && keyResultActionVo.getKeyResult().getId()>0){
                KeyResultEntity keyResult = ao.get(KeyResultEntity.class, keyResultActionVo.getKeyResult().getId());
                krActionEntity.setKeyResult(keyResult);
            }else{
                krActionEntity.setKeyResult(null);
            }
            krActionEntity.setProgress(Optional.ofNullable(keyResultActionVo.getProgress()).map(val-> val).orElse(keyResultActionVo.getProgress()));
            krActionEntity.setType(Optional.ofNullable(keyResultActionVo.getType()).map(val-> val).orElse(keyResultActionVo.getType()));
            krActionEntity.setIssueDetails(Optional.ofNullable(keyResultActionVo.getIssueDetails()).map(val-> val).orElse(keyResultActionVo.getIssueDetails()));
            AOUtils.setAuditInfoOnModify(krActionEntity, authContext);
            krActionEntity.save();

        }
        KeyResultAction keyResultAction = KeyResultActionConverter.toKeyResultActionImpl(krActionEntity, krActionConverterConfig);
        keyResultAction.setOldState(oldState);
        createKeyResultActionHistory(keyResultAction, HistoryAction.UPDATED);
        return keyResultAction;
    }

    @Override
    public List<KeyResultAction> getActions(Long companyId, Long keyResultId) {


        // A null id, or a key result with no live actions, yields an immutable empty list.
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

    @Override
    public Map<Long, Long> getBulkActionCount(Long companyId, List<Long> keyResultIds)
    {
        // A null or empty id list returns an empty map without touching the database, which also
        // avoids building an "IN ( )" clause.
        if (CollectionUtils.isEmpty(keyResultIds))
        {
            return Collections.emptyMap();
        }

        // The executor is read-only and does not demand a new transaction, so the count runs
        // inside any transaction already open on the caller's thread.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {

            Map<Long, Long> result = new HashMap<>();

            try {
                // Placeholder column, replaced by a COUNT expression once the SQL is generated
                String dummyCountField = "DUMMY_COUNT_SELECT_FIELD";
                StringBuilder fields = new StringBuilder();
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
                actionQuery.where(where.toString(), params.toArray()).group("key_result_id".toUpperCase());

                String actionSql = actionQuery.getSql(KeyResultActionEntity.class);
                StringBuilder countField = new StringBuilder();
                countField.append(" COUNT(").append(actionQuery.processId("id".toUpperCase())).append(")");

                // The placeholder is searched in its quoted form because getSql quotes it like any
                // other column name. Only the first occurrence is replaced with the COUNT of
                // action ids. If the placeholder name ever appeared earlier in the generated SQL,
                // the wrong spot would be rewritten.
                actionSql = actionSql.replaceFirst(actionQuery.processId(dummyCountField), countField.toString());

                try (PreparedStatement stmt = connection.prepareStatement(actionSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    actionQuery.setParameters(stmt);
                    actionQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {
                        actionQuery.setQueryResultSetProperties(rs);

                        // Key results with no live actions produce no group row, so their ids are
                        // absent from the map rather than mapped to 0. For example, ids [3, 7]
                        // where only 3 has two actions give {3=2}.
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

    @Override
    public List<ObjectiveGrade> getGrades(Long companyId, Long objectiveId, Long status, Long keyResultId, Long loggedInUserId, ObjectiveGradeConverterConfig config) {

        List<Object> paramArray = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();

        Query q = null;
        // Grades are filtered by both the objective and the key result through OKR_ID, with no
        // IS_DELETED condition. Status must be non-null because equals is called on it.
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

    @Override
    public List<KeyResult> getAllJqlKeyResult(Long companyId, KeyResultConverterConfig krConverterConfig) {
        String objectiveAlies = "O";
        String keyResultAlies = "K";

        Query q;
        // Returns every JQL-type key result in live objectives. companyId plays no part in the
        // filter.
        q = Query.select()
                .alias(KeyResultEntity.class, keyResultAlies)
                .alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, objectiveAlies+"."+"id".toUpperCase()+" = "+keyResultAlies+"."+"objective_id".toUpperCase())
                .where(keyResultAlies+"."+"okr_type".toUpperCase()+" = ? AND "+keyResultAlies+"."+"is_deleted".toUpperCase()+" = ? AND "+objectiveAlies+"."+"is_deleted".toUpperCase()+" = ? ", KeyResultsEnum.JQL.getSelection(), Boolean.FALSE, Boolean.FALSE);

        KeyResultEntity entities[] = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

}
