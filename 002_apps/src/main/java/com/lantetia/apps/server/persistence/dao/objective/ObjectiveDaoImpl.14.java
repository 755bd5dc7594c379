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
    private final TransactionalExecutorFactory  executorFactory;
    private final SettingDao<Setting> settingDao;

    @Override
    public ObjectiveLink updateAlignmentWeight(Long companyId,ObjectiveLinkVo linkVo)
    {
        // Both converter configs are set so that the link and the source objective are both
        // converted along with the link.
        ObjectiveLinkEntity entity = ao.get(ObjectiveLinkEntity.class, linkVo.getId());
        final ObjectiveLinkConverterConfig objectiveLinkConverterConfig = new ObjectiveLinkConverterConfig();
        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        ObjectiveLink oldState = null;
        // Only links that are not deleted are updated. The old state is captured before the weight
        // changes so the history shows the previous weight.
        if (entity != null && entity.getIsDeleted().equals(Boolean.FALSE)){
            oldState  = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);
            entity.setWeightage(linkVo.getWeightage());
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        }
        ObjectiveLink objectiveLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);
        objectiveLink.setOldState(oldState);
        // The history entry records the change with the old state attached.
        createObjectiveLinkHistory(objectiveLink, HistoryAction.UPDATED);
        return objectiveLink;
    }

    @Override
    public Page<ObjectiveHistory> getHistory(Long companyId, Pageable pageable, HistoryFilter filter, User loggedInUser, ViewPermFilter vpf, ObjectiveHistoryConverterConfig config) {

        final Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        final boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        // Read-only executor that joins any transaction already open instead of starting a new one
        // (readOnly = true, requiresNew = false).
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {
            List<ObjectiveHistory> resultList =  new ArrayList<>();
            int totalCount = 0;
            try {

                String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS, ",");
                JdbcQuery historyQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                historyQuery.from(ObjectiveHistoryEntity.class).alias(ObjectiveHistoryEntity.class, "h")
                        .alias(HistoryRevisionEntity.class, "hr")
                        .alias(ObjectiveEntity.class, "o");
                StringBuilder on = new StringBuilder();
                on.append("h.").append("rev_id".toUpperCase());
                on.append(" = ");
                on.append("hr.").append("id".toUpperCase());
                // LEFT join, so history rows with no matching revision still appear, with null
                // revision columns.
                historyQuery.join(HistoryRevisionEntity.class, on.toString(), "LEFT");
                //where and order clause
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // The history conditions are appended before the permission conditions. The order
                // of the parameters in params must match the order of the ? placeholders in
                // whereClause.
                buildHistoryWhereClause(historyQuery, whereClause, params, filter);
                buildPermissionWhereClause(connection, loggedInUser,vpf, whereClause, params, unitsEnabled, "o","$USER_EXISTS_SUBQUERY$","$TEAM_EXISTS_SUBQUERY$");
                StringBuilder orderClause = buildHistoryOrderClause(pageable);

                historyQuery.where(whereClause.toString(), params.toArray());
                // The count SQL is generated before the ORDER BY is added, so it counts every
                // matching row without sorting. The page SQL is generated only after that.
                String countSql = historyQuery.getSql(ObjectiveHistoryEntity.class, true);
                historyQuery.order(orderClause.toString());
                String sql = historyQuery.getSql(ObjectiveHistoryEntity.class);

                //Replace the subquery tokens (`$USER_EXISTS_SUBQUERY$` & `$TEAM_EXISTS_SUBQUERY$`)
                //with the actual SQL strings, once both the count SQL and the main SQL are generated.

                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                // The permission placeholders are replaced in both statements only after both
                // strings exist. Replacing them earlier would leave the tokens in whichever SQL
                // was generated from the unreplaced query.
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
                // The count query runs first. When it finds no rows, the page query is skipped and
                // an empty page with total 0 is returned.
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);){
                    historyQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        totalCount = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    if(totalCount > 0){
                        //execute sql
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);){
                            historyQuery.setParameters(stmt);
                            historyQuery.setQueryStatementProperties(stmt);
                            try (ResultSet resultSet = stmt.executeQuery()) {
                                historyQuery.setQueryResultSetProperties(resultSet);
                                while(resultSet.next()){
                                    ObjectiveHistory objHistory =  ObjectiveHistoryBuilder.build(resultSet);
                                    resultList.add(objHistory);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in getHistory",e);
            }
            setHistoryRelatedData(connection, resultList, config);
            return new PageImpl(resultList, pageable, totalCount);
        });
    }

    private StringBuilder buildHistoryOrderClause(Pageable pageable) {
        StringBuilder orderClause = new StringBuilder();
        Sort sort = pageable.getSort();
        // With no sort requested, the newest revision comes first.
        if (sort.isUnsorted())
            sort = Sort.by(Sort.Direction.DESC, "created");

        for (Sort.Order order : sort) {
            String by = order.getProperty();
            Sort.Direction dir = order.getDirection();
            if ("created".equalsIgnoreCase(by)) {
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }
                orderClause.append("hr.").append("created".toUpperCase()).append(" ").append(dir.name());
                // Rows that share a creation time are ordered by history id ascending. This keeps
                // page boundaries stable when sorting by time.
                orderClause.append(", ").append("h.").append("id".toUpperCase()).append(" ").append(Sort.Direction.ASC);
            } else {
                // Sort properties are mapped through the ObjectiveEntity field names. A property
                // with no mapped column is dropped silently, so an all-unknown sort yields an
                // empty ORDER BY string.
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

    private void buildHistoryWhereClause(JdbcQuery historyQuery, StringBuilder whereClause, List<Object> params, HistoryFilter filter) {
        // Always the first condition, so every later condition starts with " AND ". Its FALSE
        // parameter is always the first parameter.
        whereClause .append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);

        if(filter.getObjectiveId()!=null){
            StringBuilder on = new StringBuilder();
            on.append("h.").append("obj_id".toUpperCase());
            on.append(" = ");
            on.append("o.").append("id".toUpperCase());
            historyQuery.join(ObjectiveEntity.class,on.toString());
            whereClause.append(" AND ");
            whereClause .append("h.").append("obj_id".toUpperCase()).append(" = ?");
            params.add(filter.getObjectiveId());
        }
        if(filter.getKeyResultId()!=null) {
            StringBuilder on = new StringBuilder();
            on.append("h.").append("kr_id".toUpperCase());
            on.append(" = ");
            on.append("kr.").append("id".toUpperCase());
            // Key-result history is reached through kr.OBJECTIVE_ID. The joined objective is the
            // one that owns the key result, so the deleted-objective check applies to it.
            historyQuery.join(KeyResultEntity.class,on.toString()).alias(KeyResultEntity.class, "kr");

            on = new StringBuilder();
            on.append("kr.").append("objective_id".toUpperCase());
            on.append(" = ");
            on.append("o.").append("id".toUpperCase());
            historyQuery.join(ObjectiveEntity.class,on.toString());
            whereClause.append(" AND ");
            whereClause .append("h.").append("kr_id".toUpperCase()).append(" = ?");
            params.add(filter.getKeyResultId());
        }
        if(filter.getType()!=null){
            whereClause.append(" AND ");
            whereClause .append("h.").append("type".toUpperCase()).append(" = ?");
            params.add(filter.getType());
        }

    }

    private void setHistoryRelatedData(Connection connection, List<ObjectiveHistory> resultList, ObjectiveHistoryConverterConfig config) {

        // Custom field details are loaded only when the caller asked for them through the
        // converter config.
        if (config.getCustomFieldConverterConfig() != null)
            setHistoryCustomFields(connection, resultList);

    }

    private void setHistoryCustomFields(Connection connection, List<ObjectiveHistory> historyList) {

        // Collects distinct ids, so each custom field is fetched once however many history rows
        // refer to it. A null list or no custom fields returns before any query runs.
        Set<Long> cfIds = Optional.ofNullable(historyList).orElse(Collections.emptyList()).stream().filter(h -> h.getCustomField() != null).map(ObjectiveHistory::getCustomField).map(CustomField::getId).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(cfIds))
            return;
        Map<Long, CustomFieldVo> idCfMap = new HashMap<>();

        List<String> cfFields = new ArrayList<>();
        cfFields.add("cf." + "id".toUpperCase());
        cfFields.add("cf." + "name".toUpperCase());
        cfFields.add("cf." + "type".toUpperCase());
        final String cfFieldsStr = StringUtils.join(cfFields, ",");
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        try {

            JdbcQuery cfQuery = new JdbcQuery(connection, ao, cfFieldsStr, false);
            cfQuery.alias(CustomFieldEntity.class, "cf");
            // One ? per id. For example, three ids give "IN ( ?, ?, ? )", and params receives the
            // ids in the set's iteration order.
            String idCommaList = String.join(", ", Iterables.transform(cfIds, Functions.constant("?")));
            whereClause.append("cf." + "id".toUpperCase() + " IN ( " + idCommaList + " ) ");
            params.addAll(cfIds);
            cfQuery.where(whereClause.toString(), params.toArray());
            String cfQuerySql = cfQuery.getSql(CustomFieldEntity.class);
            try (PreparedStatement stmtLabels = connection.prepareStatement(cfQuerySql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);){
                cfQuery.setParameters(stmtLabels);
                try (ResultSet rsLabels = stmtLabels.executeQuery()) {
                    while (rsLabels.next()) {
                        // Columns are read by position: 1 = ID, 2 = NAME, 3 = TYPE, in the order
                        // of cfFields.
                        long cfId = rsLabels.getLong(1);
                        String cfName = rsLabels.getString(2);
                        int cfType =  rsLabels.getInt(3);
                        CustomFieldVo cfVo = new CustomFieldVo();
                        cfVo.setId(cfId);
                        cfVo.setName(cfName);
                        cfVo.setType(cfType);
                        idCfMap.put(cfId, cfVo);
                    }
                }
            }
        }catch (Exception e){
            logger.error("Exception in setHistoryCustomFields",e);
        }
        // Every referenced custom field is replaced with the freshly loaded value. It becomes null
        // when the id was not found or the lookup failed.
        for (ObjectiveHistory objHis : historyList) {
            if (objHis.getCustomField() != null) {
                CustomFieldVo cfVo = idCfMap.get(objHis.getCustomField().getId());
                objHis.setCustomField(cfVo);
            }
        }
    }


    @Override
    public List<Team> searchForTeamPicker(Long companyId, String query, Pageable pageable, Long teamType, Boolean isActive, List<Long> units, boolean checkUnit){
        // A null query becomes "", which makes the pattern "%%" and matches every name.
        query = query != null ? query: "";

        Query q = Query.select().from(TeamEntity.class).alias(TeamEntity.class, "t");
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();

        qStr.append("t.").append("deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);

        // Only TRUE restricts to active teams. FALSE or null applies no active filter.
        if (Boolean.TRUE.equals(isActive)){
            qStr.append(" AND ").append("t.").append("is_active".toUpperCase()).append(" = ?");
            params.add(isActive);
        }

        // The quoted column name is reused in the ORDER BY, so filtering and sorting refer to the
        // same column.
        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        qStr.append(" AND ");
        // Case-insensitive contains-match: the column and the search text are both lowercased. For
        // example, "Ops" becomes "%ops%".
        qStr.append("LOWER(t." + nameColumn + ") LIKE ?");
        params.add("%" + query.toLowerCase() + "%");

        final Optional<Setting> setting = settingDao.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
        final boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
        if(teamTypeAsLevelEnabled){
            // With team types used as objective levels, a null teamType selects only teams that
            // have no label.
            if(teamType != null){
                qStr.append(" AND ").append("t.").append("label_id".toUpperCase()).append(" = ?");
                params.add(teamType);
            }else {
                qStr.append(" AND ").append("t.").append("label_id".toUpperCase()).append(" IS NULL ");
            }
        }
        // UNIT Search
        final Optional<Setting> opt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = opt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        if(unitsEnabled && checkUnit) {
            // An empty unit list selects only teams that have no unit, rather than all teams.
            if(CollectionUtils.isNotEmpty(units)) {
                qStr.append(" AND ").append("t.").append("unit_id".toUpperCase()).append(" IN ( ");
                qStr.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");
                params.addAll(units);
            }
            else{
                qStr.append(" AND ").append("t.").append("unit_id".toUpperCase()).append(" IS NULL ");
            }
        }

        q.order(nameColumn + " asc");

        q.where(qStr.toString(), params.toArray());
        // Without a pageable, every matching team is returned.
        if (pageable != null) {
            q.offset((int) pageable.getOffset()).limit(pageable.getPageSize());
        }
        TeamEntity[] entities = ao.find(TeamEntity.class, q);
        TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
        teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
        teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());
        return Arrays.asList(entities).stream().map(tEntity -> TeamConverter.teamEnityToVo(tEntity, teamConverterConfig)).collect(Collectors.toList());
    }

    @Override
    public List<Objective> findObjCycleAssociated(Long companyId, List<Long> statusIds, Long cycleId) {
        List<Object> params = new ArrayList<>();
        // Parameter order follows the placeholders: the deleted flag, then each status id, then
        // the cycle id.
        params.add(Boolean.FALSE);
        params.addAll(statusIds);
        params.add(cycleId);
        String commaList = String.join(", ", Iterables.transform(statusIds, Functions.constant("?")));
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")").append(" AND ");
        whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");

        // Ordered by id for a stable result order.
        Query q = Query.select().where(whereClause.toString(), params.toArray()).order("id".toUpperCase());
        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
        final ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
        return ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());

    }

    @Override
    public List<Objective> findAllObjCycleAssociated(Long companyId, Long cycleId, ObjectiveConverterConfig objConverterConfig) {
        List<Object> paramArray = new ArrayList<>();
        // Parameters follow placeholder order: the deleted flag, then the cycle id.
        paramArray.add(Boolean.FALSE);
        paramArray.add(cycleId);
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");
        Query q = Query.select().where(whereClause.toString(), paramArray.toArray()).order("id".toUpperCase());
        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
        final ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
        return ObjectiveConverter.objEntiColleToObjeColle(lst, objConverterConfig);

    }

    @Override
    public Objective updateAssociatedObjective(Long companyId, ObjectiveVo objectiveVo) {

        // Only non-null fields of the VO are applied. Null means "leave unchanged".
        ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
        Objective oldState = null;

        if(entity != null){
            // The snapshot is taken before any change, so the history entry records both the
            // before and after state.
            oldState = ObjectiveConverter.toObjectiveImpl(entity , new ObjectiveConverterConfig() );
            if(objectiveVo.getIsDeleted() != null){
                entity.setIsDeleted(objectiveVo.getIsDeleted());
            }
            if(objectiveVo.getStatus() != null){
                entity.setStatus(objectiveVo.getStatus());
            }
            if(objectiveVo.getIsArchived() != null) {
                entity.setIsArchived(objectiveVo.getIsArchived());
            }
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();

        }
        Objective objective = ObjectiveConverter.toObjectiveImpl(entity , new ObjectiveConverterConfig() );
        objective.setOldState(oldState);
        // The history entry is written after the save, with the snapshot attached as the old
        // state.
        createObjectiveHistory(objective, HistoryAction.UPDATED);
        return  objective;
    }

    @Override
    public Page<Objective> findAll(Long companyId, ObjectiveFilterVo filters, Pageable req, ObjectiveConverterConfig objConfig, Boolean isDeleted) {
        List<Object> paramArray = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
        // isDeleted is bound as given, so callers choose whether to list deleted or undeleted
        // objectives.
        paramArray.add(isDeleted);
        // Empty or null cycle and status lists add no condition and do not restrict the result.
        if(filters!=null && CollectionUtils.isNotEmpty(filters.getCycles())){
            String objCycleIdsList = String.join(", ", Iterables.transform(filters.getCycles(), Functions.constant("?")));
            whereClause.append(" AND ").append("objective_cycle_id".toUpperCase()).append(" IN ( " + objCycleIdsList + " ) ");
            paramArray.addAll(filters.getCycles());
        }
        if(filters!=null && CollectionUtils.isNotEmpty(filters.getStatuses())){
            String statusList = String.join(", ", Iterables.transform(filters.getStatuses(), Functions.constant("?")));
            whereClause.append(" AND ").append("status".toUpperCase()).append(" IN ( " + statusList + " ) ");
            paramArray.addAll(filters.getStatuses());
        }
        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        // The total is counted before ORDER BY, offset and limit are added, so it covers all
        // matching rows, not just one page.
        int total = ao.count(ObjectiveEntity.class, q);
        // The offset is narrowed to int, so offsets above Integer.MAX_VALUE overflow.
        q.order("id".toUpperCase()).offset((int) req.getOffset()).limit(req.getPageSize());
        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
        final ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
        return new PageImpl<>(ObjectiveConverter.objEntiColleToObjeColle(lst, objConfig), req, total);

    }
}
