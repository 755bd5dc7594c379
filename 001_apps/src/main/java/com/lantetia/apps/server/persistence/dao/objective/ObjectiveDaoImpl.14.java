package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveHistoryConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveLinkConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.converter.ObjectiveLinkConverter;
import com.lantetia.apps.server.converter.TeamConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveHistoryBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.server.persistence.entity.objective.CustomFieldEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.CustomFieldVo;
import com.lantetia.apps.vo.objective.HistoryFilter;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);


    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory executorFactory;
    private final SettingDao<Setting> settingDao;

    /**
     * Updates only the weightage of a link that exists and is not deleted, then records an UPDATED
     * history entry either way; oldState stays null when nothing was changed.
     */
    public ObjectiveLink updateAlignmentWeight(Long companyId, ObjectiveLinkVo linkVo) {

        ObjectiveLinkEntity entity =  ao.get(ObjectiveLinkEntity.class, linkVo.getId());

        ObjectiveLinkConverterConfig objectiveLinkConverterConfig =  new ObjectiveLinkConverterConfig();
        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        ObjectiveLink oldState = null;
        if (entity != null && entity.getIsDeleted().equals(Boolean.FALSE)) {
            oldState = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);

            entity.setWeightage(linkVo.getWeightage());
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();

        }

        // Converts the entity even when the lookup returned null or a deleted link; the history
        // entry is written regardless.
        ObjectiveLink objectiveLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);
        objectiveLink.setOldState(oldState);
        createObjectiveLinkHistory(objectiveLink, HistoryAction.UPDATED);
        return objectiveLink;
    }

    public Page<ObjectiveHistory> getHistory(Long companyId, Pageable pageable, HistoryFilter filter, User loggedInUser, ViewPermFilter vpf, ObjectiveHistoryConverterConfig config) {

        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(Boolean.FALSE);
        // Executor is created with read-only true and requiresNew false, so the history read joins
        // any surrounding transaction instead of opening its own.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute( connection -> {

            List<ObjectiveHistory> resultList = new ArrayList<ObjectiveHistory>();
            int totalCount = 0;

            try {

                final String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS, ",");
                JdbcQuery historyQuery = new JdbcQuery(connection, ao, fieldsStr, false);

                historyQuery.from(ObjectiveHistoryEntity.class).alias(ObjectiveHistoryEntity.class, "h")
                        .alias(HistoryRevisionEntity.class, "hr").alias(ObjectiveEntity.class, "o");

                StringBuilder on = new StringBuilder();
                on.append("h.").append("rev_id".toUpperCase());
                on.append(" = ");
                on.append("hr.").append("id".toUpperCase());
                historyQuery.join(HistoryRevisionEntity.class, on.toString(), "LEFT");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                buildHistoryWhereClause(historyQuery, whereClause, params, filter);
                // Only the placeholder tokens are put into the WHERE text here; the real
                // permission subqueries from vpf are swapped in after the SQL is generated, so
                // both the count SQL and the page SQL must go through replacePermissionSubQueries
                // before they are prepared.
                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
                StringBuilder orderClause = buildHistoryOrderClause(pageable);

                historyQuery.where(whereClause.toString(), params.toArray());
                // The count SQL is taken before the ORDER clause is added, so the count query
                // carries the filters and parameters but no ordering; both statements bind the
                // same parameter list.
                String countSql = historyQuery.getSql(ObjectiveHistoryEntity.class, true);
                historyQuery.order(orderClause.toString());

                String sql = historyQuery.getSql(ObjectiveHistoryEntity.class);

                // Both strings get the same substitution; if only one were replaced, the total and
                // the page rows would be computed against different permission rules.
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    historyQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        totalCount = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    // The page query is skipped when the count is zero, so an empty result costs
                    // one round trip.
                    if (totalCount > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                            historyQuery.setParameters(stmt);
                            historyQuery.setQueryStatementProperties(stmt);

                            try (ResultSet resultSet = stmt.executeQuery()) {

                                historyQuery.setQueryResultSetProperties(resultSet);

                                while (resultSet.next()) {
                                    ObjectiveHistory objHistory = ObjectiveHistoryBuilder.build(resultSet);
                                    resultList.add(objHistory);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in getHistory", e);
            }

            // Runs even after a failed query, on a possibly empty list; custom field lookup
            // returns early when no history row references a custom field.
            setHistoryRelatedData(connection, resultList, config);

            // The total is the full match count from the count query, not the size of this page,
            // so PageImpl can report page counts correctly.
            return new PageImpl(resultList, pageable, totalCount);
        });
    }

    /**
     * Builds the ORDER BY text for history. With no sort requested it defaults to newest revision
     * first; e.g. an unsorted request yields "hr.CREATED DESC, h.ID ASC".
     */
    private StringBuilder buildHistoryOrderClause(final Pageable pageable) {

        StringBuilder orderClause = new StringBuilder();

        Sort sort = pageable.getSort();
        if (sort.isUnsorted()) {
            sort = Sort.by(Sort.Direction.DESC, "created");
        }

        for (Sort.Order order : sort) {
            final String by = order.getProperty();
            final Sort.Direction dir = order.getDirection();

            if ("CREATED".equalsIgnoreCase(by)) {
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }

                orderClause.append("hr.").append("created".toUpperCase()).append(" ").append(dir.name());
                // h.ID is added as a tie breaker so rows sharing one revision time keep a stable
                // order across pages.
                orderClause.append(", ").append("h.").append("id".toUpperCase()).append(" ").append(Sort.Direction.ASC);
            } else {
                // Other properties are mapped to a column name by ObjectiveEntity; names that do
                // not map are silently dropped, and if none map the clause may stay empty.
                String colName = AOUtils.getFieldName(by, ObjectiveEntity.class);
                if (StringUtils.isNotBlank(colName)) {
                    if (orderClause.length() > 0) {
                        orderClause.append(", ");
                    }

                    orderClause.append("h.").append(colName).append(" ").append(dir.name());
                }
            }
        }

        return orderClause;
    }

    /**
     * Appends to whereClause and params in step, so the n-th "?" always matches the n-th
     * parameter; any new condition must add both together.
     */
    private void buildHistoryWhereClause(JdbcQuery historyQuery, StringBuilder whereClause, List<Object> params, HistoryFilter filter) {
        // This condition references alias "o", so the query only binds it when a join to
        // ObjectiveEntity is added below; with neither objective nor key result id set there is no
        // such join here.
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);

        if (filter.getObjectiveId() != null) {
            StringBuilder on = new StringBuilder();
            on.append("h.").append("obj_id".toUpperCase());
            on.append(" = ");
            on.append("o.").append("id".toUpperCase());
            historyQuery.join(ObjectiveEntity.class, on.toString());

            whereClause.append(" AND ");
            whereClause.append("h.").append("obj_id".toUpperCase()).append(" = ?");
            params.add(filter.getObjectiveId());
        }

        // A key result filter reaches the objective through kr.OBJECTIVE_ID; if an objective id is
        // given too, ObjectiveEntity is joined a second time.
        if (filter.getKeyResultId() != null) {

            StringBuilder on = new StringBuilder();
            on.append("h.").append("kr_id".toUpperCase());
            on.append(" = ");
            on.append("kr.").append("id".toUpperCase());
            historyQuery.join(KeyResultEntity.class, on.toString()).alias(KeyResultEntity.class, "kr");

            on = new StringBuilder();
            on.append("kr.").append("objective_id".toUpperCase());
            on.append(" = ");
            on.append("o.").append("id".toUpperCase());
            historyQuery.join(ObjectiveEntity.class, on.toString());

            whereClause.append(" AND ");
            whereClause.append("h.").append("kr_id".toUpperCase()).append(" = ?");
            params.add(filter.getKeyResultId());
        }

        if (filter.getType() != null) {
            whereClause.append(" AND ");
            whereClause.append("h.").append("type".toUpperCase()).append(" = ?");
            params.add(filter.getType());
        }
    }

    private void setHistoryRelatedData(Connection connection, List<ObjectiveHistory> resultList, ObjectiveHistoryConverterConfig config){

        if(config.getCustomFieldConverterConfig()!=null) {
            setHistoryCustomFields(connection, resultList);
        }
    }

    /**
     * Replaces each history row's custom field stub with a CustomFieldVo read in one IN query over
     * the distinct ids; rows whose field was not found get null.
     */
    private void setHistoryCustomFields(Connection connection, List<ObjectiveHistory> historyList) {

        Set<Long> cfIds = Optional.ofNullable(historyList).orElse(Collections.emptyList()).stream()
                .filter(h -> h.getCustomField() != null)
                .map(ObjectiveHistory::getCustomField)
                .map(CustomField::getId)
                .collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(cfIds)) {
            return;
        }

        Map<Long,CustomFieldVo> idCfMap = new HashMap<>();
            List<String> cfFields = new ArrayList<String>();
            cfFields.add("cf." + "id".toUpperCase());
            cfFields.add("cf." + "name".toUpperCase());
            cfFields.add("cf." + "type".toUpperCase());
            final String cfFieldsStr = StringUtils.join(cfFields, ",");

            List<Object> params = new ArrayList<>();
            StringBuilder whereClause = new StringBuilder();
            try {

                JdbcQuery cfQuery = new JdbcQuery(connection, ao, cfFieldsStr, false);
                cfQuery.alias(CustomFieldEntity.class, "cf");
                // One "?" per distinct id, e.g. ids {4, 9} give "?, ?"; the ids themselves are
                // bound as parameters in the same set iteration order.
                final String idCommaList = String.join(", ", Iterables.transform(cfIds, Functions.constant("?")));
                whereClause.append( "cf."+"id".toUpperCase() + " IN ( " + idCommaList + " ) ");
                params.addAll(cfIds);
                cfQuery.where(whereClause.toString(), params.toArray());
                String cfQuerySql = cfQuery.getSql(CustomFieldEntity.class);

                try (PreparedStatement stmtLabels = connection.prepareStatement(cfQuerySql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    cfQuery.setParameters(stmtLabels);

                    try (ResultSet rsLabels = stmtLabels.executeQuery()) {
                        while (rsLabels.next()) {

                            long cfId = rsLabels.getLong(1);
                            String cfName = rsLabels.getString(2);
                            int cfType = rsLabels.getInt(3);

                            CustomFieldVo cfVo = new CustomFieldVo();

                            cfVo.setId(cfId);
                            cfVo.setName(cfName);
                            cfVo.setType(cfType);

                            idCfMap.put(cfId, cfVo);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in setHistoryCustomFields", e);
            }

            for (ObjectiveHistory objHis: historyList){

                if(objHis.getCustomField()!=null) {
                    CustomFieldVo cfVo = idCfMap.get(objHis.getCustomField().getId());
                    objHis.setCustomField(cfVo);
                }
            }
    }

    /**
     * Case-insensitive substring search over non-deleted teams, sorted by name; a null query
     * matches every name.
     */
    public List<Team> searchForTeamPicker(Long companyId, String query,
                                                   Pageable pageable, Long teamType, Boolean isActive,
                                                   List<Long> units, boolean checkUnit) {

        query = (query != null) ? query : "";

        Query q = Query.select()
                .from(TeamEntity.class)
                .alias(TeamEntity.class, "t");
        StringBuilder qStr = new StringBuilder();
        final List params = new ArrayList<>();
        qStr.append("t.").append("deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);

        // The active filter is applied only for TRUE; FALSE or null both return active and
        // inactive teams.
        if(Boolean.TRUE.equals(isActive)){
            qStr.append(" AND ").append("t.").append("is_active".toUpperCase()).append(" = ?");
            params.add(isActive);
        }

        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        qStr.append(" AND ");
        qStr.append("LOWER(t.").append(nameColumn).append(") LIKE ?");
        // The search text is not escaped, so "%" or "_" typed by the user act as wildcards.
        params.add("%" + query.toLowerCase() + "%");

        Optional<Setting> setting = settingDao.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
        boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());

        // When team types serve as objective levels, a null teamType means teams with no label
        // rather than any label.
        if (teamTypeAsLevelEnabled) {

            if (teamType != null) {

                qStr.append(" AND ");
                qStr.append("t.").append("label_id".toUpperCase()).append(" = ?");
                params.add(teamType);
            } else {

                qStr.append(" AND ");
                qStr.append("t.").append("label_id".toUpperCase()).append(" IS NULL ");
            }
        }

        Optional<Setting> opt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = opt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(Boolean.FALSE);
        // With units enabled and checked, an empty or null unit list restricts to teams without a
        // unit instead of returning all.
        if (unitsEnabled && checkUnit) {
            if (CollectionUtils.isNotEmpty(units)) {
                qStr.append(" AND ").append("t.").append("unit_id".toUpperCase()).append(" IN ( ");
                qStr.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");

                params.addAll(units);
            } else {
                qStr.append(" AND ").append("t.").append("unit_id".toUpperCase()).append(" IS NULL ");
            }
        }

        q.order(nameColumn + " asc");
        q.where(qStr.toString(), params.toArray());

        // A null pageable returns every match with no offset or limit.
        if (pageable != null) {
            q.offset((int) (pageable.getOffset())).limit(pageable.getPageSize());
        }

        TeamEntity[] entities = ao.find(TeamEntity.class, q);

        TeamConverterConfig teamConverterConfig = new TeamConverterConfig();

        teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
        teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());

        return Arrays.asList(entities)
                .stream().map(tEntity -> TeamConverter.teamEnityToVo(tEntity, teamConverterConfig))
                .collect(Collectors.toList());
    }

    /**
     * statusIds must not be empty: an empty list produces "IN ( )", which is not valid SQL.
     * Parameter order is false, each status, then cycleId, matching the "?" order in the clause.
     */
    public List<Objective> findObjCycleAssociated(Long companyId, List<Long> statusIds, Long cycleId) {

        List<Object> params = new ArrayList<>();
        params.add(Boolean.FALSE);
        params.addAll(statusIds);
        params.add(cycleId);

        final String commaList = String.join(", ", Iterables.transform(statusIds, Functions.constant("?")));
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")").append(" AND ");
        whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");

        Query q = Query.select().where(whereClause.toString(), params.toArray())
                .order("id".toUpperCase());

        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);

        final List<ObjectiveEntity> lst = Lists.newArrayList(entities);

        return ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());
    }

    /**
     * Returns every non-deleted objective in the cycle, ordered by id, converted with the caller's
     * config.
     */
    public List<Objective> findAllObjCycleAssociated(Long companyId, Long cycleId, ObjectiveConverterConfig objConverterConfig) {

        List<Object> paramArray = new ArrayList<>();
        paramArray.add(Boolean.FALSE);
        paramArray.add(cycleId);

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray())
                .order("id".toUpperCase());

        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);

        final List<ObjectiveEntity> lst = Lists.newArrayList(entities);

        return ObjectiveConverter.objEntiColleToObjeColle(lst, objConverterConfig);
    }

    /**
     * Applies only the non-null fields among isDeleted, status and isArchived; a null leaves the
     * stored value unchanged. The history entry is written even when no entity was found.
     */
    public Objective updateAssociatedObjective(Long companyId, ObjectiveVo objectiveVo) {

        ObjectiveEntity entity =  ao.get(ObjectiveEntity.class, objectiveVo.getId());

        Objective oldState = null;
        if (entity != null) {

            oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());

            if (objectiveVo.getIsDeleted() != null) {
                entity.setIsDeleted(objectiveVo.getIsDeleted());
            }

            if (objectiveVo.getStatus() != null) {
                entity.setStatus(objectiveVo.getStatus());
            }

            if (objectiveVo.getIsArchived() != null) {
                entity.setIsArchived(objectiveVo.getIsArchived());
            }

            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();

        }

        Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
        objective.setOldState(oldState);
        createObjectiveHistory(objective, HistoryAction.UPDATED);

        return objective;
    }

    /**
     * Counts before ordering and paging are added to q, so the total covers all matches; the same
     * Query is then reused for the page. Null filters or empty filter lists add no condition.
     */
    public Page<Objective> findAll(Long companyId, ObjectiveFilterVo filters, Pageable req, ObjectiveConverterConfig objConfig, Boolean isDeleted) {

        List<Object> paramArray = new ArrayList<>();

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
        paramArray.add(isDeleted);

        if (filters != null && CollectionUtils.isNotEmpty(filters.getCycles())) {

            String objCycleIdsList = String.join(", ", Iterables.transform(filters.getCycles(), Functions.constant("?")));

            whereClause.append(" AND ").append("objective_cycle_id".toUpperCase()).append(" IN ( " + objCycleIdsList + " ) ");
            paramArray.addAll(filters.getCycles());
        }

        if (filters != null && CollectionUtils.isNotEmpty(filters.getStatuses())) {

            String statusList = String.join(", ", Iterables.transform(filters.getStatuses(), Functions.constant("?")));

            whereClause.append(" AND ").append("status".toUpperCase()).append(" IN ( " + statusList + " ) ");
            paramArray.addAll(filters.getStatuses());
        }


        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());

        // ao.count runs on the filtered query only; adding order, offset or limit before this line
        // would change the count on some databases.
        int total = ao.count(ObjectiveEntity.class, q);

        q.order("id".toUpperCase())
                .offset((int) req.getOffset())
                .limit(req.getPageSize());

        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);

        final List<ObjectiveEntity> lst = Lists.newArrayList(entities);

        return new PageImpl(ObjectiveConverter.objEntiColleToObjeColle(lst, objConfig), req, total);
    }



}
