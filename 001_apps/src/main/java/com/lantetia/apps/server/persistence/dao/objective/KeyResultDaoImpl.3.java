package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.KeyResultActionConverter;
import com.lantetia.apps.server.converter.KeyResultConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.KeyResultBuilder;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;

    private final SettingDao<Setting> settingDao;


    private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);

    /**
     * Finds live key results whose reminder date has been reached, that are not yet past due, and
     * that match the given owners, types and reminder frequencies, restricted to live objectives
     * in one of the given statuses.
     */
    @Override
    public List<KeyResult> findKrReminderList(Date reminderDate, List<Long> statusIds, List<Long> typeIds, List<Long> frequencyIds, List<Long> ownerIds, KeyResultConverterConfig krConverterConfig) {
        String objectiveAlies = "O";
        String keyResultAlies = "KR";

        // Each IN list gets one "?" per id, e.g. three owner ids give "?, ?, ?". An empty list
        // yields "IN (  )", which is not valid SQL, so every list passed here must hold at least
        // one id.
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

        // Parameters must be added in exactly the order their placeholders appear in whereClause:
        // KR deleted flag, reminder date, due date, owners, types, frequencies, objective deleted
        // flag, statuses. Reordering either side binds values to the wrong columns.
        List<Object> paramArray = new ArrayList<Object>();
        paramArray.add(false);
        paramArray.add(reminderDate);

        // The second reminderDate binds the DUE_DATE >= ? test, so a reminder is only due while
        // the key result has not passed its due date.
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
     * Returns one page of key results of the given types on live objectives, ordered by key result
     * id. companyId is not used in the query. When includeDeleted is true, deleted key results are
     * also returned.
     */
    @Override
    public Page<KeyResult> findAll(Long companyId, List<Long> typeIds, boolean includeDeleted, KeyResultConverterConfig krConverterConfig, Pageable pageable) {
        String objectiveAlies = "O";
        String keyResultAlies = "KR";

        String typeIdsList = String.join(", ", Iterables.transform(typeIds, Functions.constant("?")));

        StringBuilder whereClause = new StringBuilder();

        List<Object> paramArray = new ArrayList<>();

        // The deleted-flag parameter is only added when its placeholder is added, keeping
        // placeholders and parameters aligned.
        if (!includeDeleted) {
            whereClause.append(keyResultAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? AND ");
            paramArray.add(false);
        }
        whereClause.append(keyResultAlies).append(".").append("okr_type".toUpperCase()).append(" IN ( " + typeIdsList + " ) AND ");
        whereClause.append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ?");

        // Type ids are appended after the optional deleted flag because the IN list follows that
        // condition in the clause.
        paramArray.addAll(typeIds);

        paramArray.add(false);

        Query q = Query.select()
                .alias(KeyResultEntity.class, keyResultAlies)
                .alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + keyResultAlies + "." + "objective_id".toUpperCase())
                .where(whereClause.toString(), paramArray.toArray());

        // The total is counted before limit, offset and order are set, so it covers every matching
        // row rather than just this page.
        int total = ao.count(KeyResultEntity.class, q);

        // Offset is cast to int; offsets beyond Integer.MAX_VALUE would wrap.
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
     * True when a live key result on the objective already points at the issue. companyId is not
     * used in the query.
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
     * Returns live key results of the Jira issue type that reference any of the given issue ids.
     * issueIds must not be empty, or the IN list is empty.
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
     * Only the index number changes. The state before the change is captured first so the history
     * entry can record both old and new values.
     */
    @Override
    public KeyResult updateKrSequence(Long companyId, KeyResultVo keyResultVo) {
        KeyResultEntity entity = ao.get(KeyResultEntity.class, keyResultVo.getId());

        // This must run before setIndexNumber, because the converter reads the entity's current
        // fields.
        KeyResult oldState = KeyResultConverter.toKeyResultImpl(entity, new KeyResultConverterConfig());

        entity.setIndexNumber(keyResultVo.getIndexNumber());

        entity.save();

        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(entity, new KeyResultConverterConfig());

        keyResult.setOldState(oldState);

        createKeyResultHistory(keyResult, HistoryAction.UPDATED);

        return keyResult;
    }

    /**
     * Same pattern as updateKrSequence, applied to weightage: capture old state, change, save,
     * re-read, record history.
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
     * Lists live key results of the given types on one objective that the user may view and that
     * are not yet linked to the issue through a live key result action. Any error is logged and
     * yields the rows gathered so far, possibly an empty list, instead of throwing.
     */
    @Override
    public List<KeyResult> findKrListForLinkAsAnAction(Long companyId, Long objectiveId, List<Long> typeIds, Long issueId, User loggedInUser, ViewPermFilter vpf) {
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());

        // A missing setting counts as units disabled.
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

                // The subquery selects from key result actions and is correlated to the outer "kr"
                // row, so NOT EXISTS drops any key result that already has a live action for this
                // issue.
                JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);

                subQ.from(KeyResultActionEntity.class).alias(KeyResultActionEntity.class, "kra");

                StringBuilder subWhere = new StringBuilder();
                List<Object> subParams = new ArrayList<>();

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
                // Subquery parameters are appended right after the outer type ids because the NOT
                // EXISTS text follows the IN list. The permission clause must be appended after
                // this step so its own parameters come last.
                params.addAll(subParams); // NOT EXISTS -- KEY RESULT ACTION

                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled);

                jdbcQuery.where(whereClause.toString(), params.toArray());

                String sql = jdbcQuery.getSql(KeyResultEntity.class);

                // Parameters are bound from jdbcQuery, so its where call must already hold the
                // complete params list.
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
     * Returns one page of key results linked to the issue through live key result actions,
     * filtered by type and view permission. Each result then gets its matching action attached as
     * its only child.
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
                // This is an inner join on actions, so a key result with several live actions for
                // the same issue can appear more than once, which affects both the count and the
                // page.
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


                // The count SQL is taken before offset, limit and order are set, so it counts all
                // matches, not just one page.
                String countSql = query.getSql(KeyResultEntity.class, true);


                // The offset is computed from page number times page size, e.g. page 2 with size
                // 20 starts at row 40.
                query.offset(req.getPageNumber() * req.getPageSize()).limit(req.getPageSize());
                query.order(new StringBuilder("kr").append(".").append("id".toUpperCase()).append(" ASC").toString());


                String sql = query.getSql(KeyResultEntity.class);

                try (PreparedStatement stmtCountKr = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                    // The count and page statements share the same where parameters, so the same
                    // query object binds both.
                    query.setParameters(stmtCountKr);

                    try (ResultSet rsCountKr = stmtCountKr.executeQuery()) {

                        total = rsCountKr.next() ? rsCountKr.getInt(1) : 0;
                    }


                    // The page query is skipped when nothing matches, and an empty page with total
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

            // If any exception was caught, the page may be empty or partial, and its total is
            // whatever had been read before the failure.
            return new PageImpl<>(result, req, total);
        });

        // This runs outside the executor, one lookup per key result on the page. When several
        // actions match, only the first one returned is attached.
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
     * Replaces the due date and owner and records history. The owner converter config is set so
     * that both old and new states include owner details for comparison.
     */
    @Override
    public KeyResult updateIssueDueDateOwner(Long companyId, Long krId, Date dueDate, User owner) {
        KeyResultEntity entity = ao.get(KeyResultEntity.class, krId);

        KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
        krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());

        KeyResult oldState = KeyResultConverter.toKeyResultImpl(entity, krConverterConfig);

        // The owner is reloaded by id so the entity references a persisted user row.
        UserEntity ownerEntity = ao.get(UserEntity.class, owner.getId());

        entity.setDueDate(dueDate);
        entity.setOwner(ownerEntity);

        entity.save();

        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(entity, krConverterConfig);

        keyResult.setOldState(oldState);

        createKeyResultHistory(keyResult, HistoryAction.UPDATED);

        return keyResult;
    }

}
