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

    @Override
    public List<KeyResult> findKrReminderList(Date reminderDate, List<Long> statusIds, List<Long> typeIds, List<Long> frequencyIds, List<Long> ownerIds, KeyResultConverterConfig krConverterConfig) {
        String objectiveAlies = "O";
        String keyResultAlies = "KR";


        // Each list expands to one "?" per id. The ids themselves are bound in the same order as
        // the IN clauses below. An empty list produces "IN (  )", which is not valid SQL on common
        // databases, so callers need at least one id in every list.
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

        // The parameters follow the "?" order in whereClause exactly: KR deleted flag, reminder
        // date twice, owners, types, frequencies, objective deleted flag, statuses. Reordering
        // either side mis-binds the values.
        List<Object> paramArray = new ArrayList<>();
        paramArray.add(false);
        // The same date bounds both checks. A key result is due a reminder once its reminder date
        // has passed, but only while its due date has not.
        paramArray.add(reminderDate);
        paramArray.add(reminderDate);
        paramArray.addAll(ownerIds);
        paramArray.addAll(typeIds);
        paramArray.addAll(frequencyIds);
        paramArray.add(false);
        paramArray.addAll(statusIds);

        // Deleted objectives are excluded through this join, even when the key result itself is
        // live.
        Query q = Query.select().alias(KeyResultEntity.class, keyResultAlies).alias(ObjectiveEntity.class, objectiveAlies)
                .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + keyResultAlies + "." + "objective_id".toUpperCase())
                .where(whereClause.toString(), paramArray.toArray());

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

    @Override
    public Page<KeyResult> findAll(Long companyId, List<Long> typeIds, boolean includeDeleted, KeyResultConverterConfig krConverterConfig, Pageable pageable) {
        String objectiveAlies = "O";
        String keyResultAlies = "KR";

        String typeIdsList = String.join(", ", Iterables.transform(typeIds, Functions.constant("?")));

        StringBuilder whereClause = new StringBuilder();
        List<Object> paramArray = new ArrayList<>();

        // When deleted key results are included, this clause and its parameter are both left out,
        // so the "?" count and the parameter list stay in step.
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

        // The count runs before limit, offset and order are applied, so the total covers all
        // matches.
        int total = ao.count(KeyResultEntity.class, q);

        q.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

        StringBuilder orderClause = new StringBuilder();
        // Sorting by id gives a stable order across pages, so rows neither repeat nor disappear
        // between page requests.
        orderClause.append(keyResultAlies).append(".").append("id".toUpperCase()).append(" ASC");
        q.order(orderClause.toString());

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        List<KeyResult> krList = KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);

        return new PageImpl<KeyResult>(krList, pageable, total);
    }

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

        // The check matches on objective and issue only and ignores okr_type. Deleted key results
        // do not count.
        return ao.count(KeyResultEntity.class, q) > 0;
    }

    @Override
    public List<KeyResult> getAllByIssueId(Long companyId, List<Long> issueIds, KeyResultConverterConfig krConverterConfig) {
        String issueIdsList = String.join(", ", Iterables.transform(issueIds, Functions.constant("?")));

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("okr_type".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("issue_id".toUpperCase()).append(" IN ( ").append(issueIdsList).append(")").append(" AND ");
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");

        List<Object> paramArray = new ArrayList<>();
        // Only key results of the Jira-issue type are matched. Issue ids on key results of other
        // types are ignored.
        paramArray.add(KeyResultsEnum.JIRA_ISSUES.getSelection());
        paramArray.addAll(issueIds);
        paramArray.add(false);

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);

        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        return KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
    }

    @Override
    public KeyResult updateKrSequence(Long companyId, KeyResultVo keyResultVo) {
        KeyResultEntity entity = ao.get(KeyResultEntity.class, keyResultVo.getId());
        // The before-image is taken before the setter runs. The entity is then converted again
        // after save, and history records the old and new states together.
        KeyResult oldState = KeyResultConverter.toKeyResultImpl(entity, new KeyResultConverterConfig());
        entity.setIndexNumber(keyResultVo.getIndexNumber());
        entity.save();
        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(entity, new KeyResultConverterConfig());
        keyResult.setOldState(oldState);
        createKeyResultHistory(keyResult, HistoryAction.UPDATED);
        return keyResult;
    }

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

    @Override
    public List<KeyResult> findKrListForLinkAsAnAction(Long companyId, Long objectiveId, List<Long> typeIds, Long issueId, User loggedInUser, ViewPermFilter vpf) {

        // When the setting is missing, multiple units are treated as disabled. The flag is read
        // before the executor starts, and the permission filter receives it.
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

        // The executor is created read-only with no new transaction. All statements here are plain
        // SELECTs.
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
                jdbcQuery.join(ObjectiveEntity.class, onClause.toString()).alias(ObjectiveEntity.class, "o");

                onClause = new StringBuilder();
                onClause.append("kr").append(".").append("owner_id".toUpperCase());
                onClause.append(" = ");
                onClause.append("u").append(".").append("id".toUpperCase());
                // This is a LEFT join, so key results with no owner row are still returned.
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

                // This is a correlated reference to the outer "kr" alias. The id column goes
                // through processId so its quoting matches what the outer query uses for the same
                // column.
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
                // This keeps only key results that have no live action for this issue, which
                // leaves the ones the issue can still be linked to. A deleted action does not
                // count, so a key result whose link was removed is offered again.
                whereClause.append(" NOT EXISTS (").append(actionSubQSql).append(")");
                // The subquery's "?" markers sit after the type ids and before whatever
                // buildPermissionWhereClause appends. Its params must be added at this exact
                // point, or every later binding shifts by two.
                params.addAll(subParams);

                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled);

                jdbcQuery.where(whereClause.toString(), params.toArray());
                String sql = jdbcQuery.getSql(KeyResultEntity.class);
                // 1004 and 1007 are the JDBC constants TYPE_SCROLL_INSENSITIVE and
                // CONCUR_READ_ONLY, so the cursor can scroll and the rows cannot be updated
                // through it.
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
                // This is an inner join on actions, so a key result with several live actions for
                // the same issue appears once per action, and the total counts each of those rows.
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

                // The count SQL is taken before offset, limit and order are set, so the total
                // covers every matching row and not just one page. Both statements share the same
                // parameter list.
                String countSql = query.getSql(KeyResultEntity.class, true);

                //get pagination
                query.offset(req.getPageNumber() * req.getPageSize()).limit(req.getPageSize());

                query.order(new StringBuilder("kr").append(".").append("id".toUpperCase()).append(" ASC").toString());
                String sql = query.getSql(KeyResultEntity.class);

                try (PreparedStatement stmtCountKr = connection.prepareStatement(countSql, 1004, 1007);) {
                    query.setParameters(stmtCountKr);

                    try (ResultSet rsCountKr = stmtCountKr.executeQuery()) {
                        total = rsCountKr.next() ? rsCountKr.getInt(1) : 0;
                    }

                    // When the count is zero, the page query is skipped and an empty page with
                    // total 0 is returned.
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
        // This runs outside the executor, after its connection has been handed back. Each key
        // result on the page costs one extra query. Only the first live action found for the issue
        // is attached as its only child.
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
            // When no live action matches, the children are left unchanged rather than set to
            // empty.
            if (entities != null && entities.length > 0) {
                KeyResultAction kra = KeyResultActionConverter.toKeyResultActionImpl(entities[0], new KeyResultActionConverterConfig());
                kr.setChildren(Arrays.asList(kra));
            }
        }
        return keyResults;
    }

    @Override
    public KeyResult updateIssueDueDateOwner(Long companyId, Long krId, Date dueDate, User owner) {
        KeyResultEntity entity = ao.get(KeyResultEntity.class, krId);
        KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
        // The owner converter config is set so that both the old and new states carry the owner,
        // which lets history record a change of owner.
        krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        KeyResult oldState = KeyResultConverter.toKeyResultImpl(entity, krConverterConfig);
        // The owner is looked up by id in this store. The passed User object is used only for its
        // id.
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
