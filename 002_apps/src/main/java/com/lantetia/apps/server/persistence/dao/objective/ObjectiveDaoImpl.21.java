package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.OkrPieChartAttributesEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.jira.customfields.OkrAttributeCFType;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Data access for objectives, run through Active Objects and, for the pie charts, raw JDBC
 * queries. Both caches are keyed by Jira issue id; the linked-issue set sits under the single key
 * "LINKED_ISSUES_KEY".
 */
@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
    private Logger logger = LoggerFactory.getLogger( ObjectiveDaoImpl.class );

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;
    private final CustomFieldManager customFieldManager;
    private final Cache<Long, List<Objective>> issueObjCache;
    private final Cache<String, Set<Long>> linkedIssuesCache;
    @Override
    public void moveAllToUnit(Long companyId, Long unitId) {
        // If the target unit does not exist, nothing is moved.
        UnitEntity unit = ao.get(UnitEntity.class, unitId);
        if(unit == null){
            return ;
        }

        StringBuilder qStr = new StringBuilder();
        qStr.append("is_deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("unit_id".toUpperCase()).append(" IS NULL ");
        Query q = Query.select().from(ObjectiveEntity.class).where(qStr.toString(), new Object[] { false });
        int total = ao.count(ObjectiveEntity.class, q);
        // Pages of up to 250 rows are read without an offset. Each saved row gets a non-null unit
        // and leaves the filter, so the next find returns fresh rows. The count is re-run after
        // every batch to tell when none are left.
        while (total > 0) {
            ObjectiveEntity[] objectives = ao.find(ObjectiveEntity.class, q.limit(250));
            if (objectives != null && objectives.length > 0) {
                for (ObjectiveEntity obj : objectives) {
                    obj.setUnit(unit);
                    obj.save();
                }
            }
            total = ao.count(ObjectiveEntity.class, q);
        }
    }
    private void clearUnitVisibilityData() {
        StringBuilder qStr = new StringBuilder();
        qStr.append("is_deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("shared_with".toUpperCase()).append(" = ?");
        Query q = Query.select().from(ObjectiveEntity.class).where(qStr.toString(),
                new Object[] { false, SharedWithOptsEnum.ALL_USERS_IN_UNIT.getId() });
        int total = ao.count(ObjectiveEntity.class, q);
        ObjectiveConverterConfig config = new ObjectiveConverterConfig();
        // The loop works like the one in moveAllToUnit. Switching a row to ALL_USERS removes it
        // from the filter, so each pass takes the next 250 rows until the count reaches zero.
        while (total > 0) {
            ObjectiveEntity[] objectives = ao.find(ObjectiveEntity.class, q.limit(250));
            if (objectives != null && objectives.length > 0) {
                for (ObjectiveEntity obj : objectives) {
                    // The snapshot must be taken before setVisibility so the history entry records
                    // both the old and the new visibility.
                    Objective oldState = ObjectiveConverter.toObjectiveImpl(obj, config);
                    obj.setVisibility(SharedWithOptsEnum.ALL_USERS.getId());
                    obj.save();
                    Objective updatedObj = ObjectiveConverter.toObjectiveImpl(obj, config);
                    updatedObj.setOldState(oldState);
                    createObjectiveHistory(updatedObj, HistoryAction.UPDATED);
                }
            }
            total = ao.count(ObjectiveEntity.class, q);
        }
    }
    @Override
    public boolean teamObjExistsForTeamHierarchy(Long companyId, Long teamId) {
        StringBuilder qPrefix = new StringBuilder();
        qPrefix.append("is_deleted".toUpperCase()).append(" = ?");
        // The prefix stops at the column name so it can end in either "= ?" or an "IN (...)" list.
        qPrefix.append(" AND ").append("team_id".toUpperCase());
        Query query = Query.select().where(new StringBuilder(qPrefix).append(" = ?").toString(),
                new Object[] { false, teamId });
        int count = ao.count(ObjectiveEntity.class, query);
        if (count > 0) {
            return true;
        }
        // This walks the team tree one level at a time. Each pass replaces the where clause of the
        // same query with the ids of the next level. It returns on the first level that holds a
        // live objective. It stops only when a level has no live children, so parent links must
        // not form a cycle.
        List<Long> teamIds = Arrays.asList(teamId);
        do {
            teamIds = findChildren(teamIds);
            if (!teamIds.isEmpty()) {
                List<Object> params = new ArrayList<>();
                params.add(false);
                StringBuilder qStr = new StringBuilder(qPrefix);
                qStr.append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
                params.addAll(teamIds);
                query.where(qStr.toString(), params.toArray());
                count = ao.count(ObjectiveEntity.class, query);
                if (count > 0) {
                    return true;
                }
            }
        } while (!teamIds.isEmpty());
        return false;
    }
    /**
     * Returns the ids of non-deleted teams whose parent is in teamIds. For [4, 9] the clause is
     * "PARENT_ID IN ( ?, ? ) AND DELETED = ?" with params [4, 9, false]. Callers pass only
     * non-empty lists, which keeps "IN ( )" from being produced.
     */
    private List<Long> findChildren(List<Long> teamIds) {
        List<Long> result = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder("parent_id".toUpperCase());
        qStr.append(" IN ( ").append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?"))))
                .append(")");
        params.addAll(teamIds);
        qStr.append(" AND ").append("deleted".toUpperCase()).append(" = ?");
        params.add(false);
        Query query = Query.select("id".toUpperCase()).where(qStr.toString(), params.toArray());
        ao.stream(TeamEntity.class, query, entity -> result.addAll(Arrays.asList(entity.getID())));
        return result;
    }
    @Override
    public List<Objective> findForIssueCustomFields(Long companyId, Long issueId) {
        Set<Long> linkedIssues = linkedIssuesCache.get("LINKED_ISSUES_KEY");
        // The linked-issue set is checked first, so issues without links return an empty list and
        // never touch the per-issue cache.
        if (linkedIssues.contains(issueId)) {
            return issueObjCache.get(issueId);
        }
        return Collections.emptyList();
    }

    /**
     * Warms the per-issue cache only when an OKR attribute custom field is present. The value from
     * get is discarded; the call is made for its effect on the cache.
     */
    public void primeIssueObjectivesCache() {
        List<com.atlassian.jira.issue.fields.CustomField> customFields = customFieldManager.getCustomFieldObjects();
        boolean okrCustomAttrConfigured = false;
        if (customFields != null && !customFields.isEmpty()) {
            for (com.atlassian.jira.issue.fields.CustomField cf : customFields) {
                if(cf.getCustomFieldType().getClass().isAssignableFrom(OkrAttributeCFType.class)){
                    okrCustomAttrConfigured = true;
                }
            }
        }
        if(okrCustomAttrConfigured){
        Set<Long> s = linkedIssuesCache.get("LINKED_ISSUES_KEY");
        for (Long issueId : s) {
            issueObjCache.get(issueId);
            }
        }
    }
    @Override
    public Map<String, Integer> getPieChartData(Long companyId, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
            OkrPieChartAttributesEnum attribute) {
        // The executor is read-only; the chart queries only select.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        // LinkedHashMap keeps the buckets in the order their queries ran, which is the order
        // callers receive them in.
        Map<String, Integer> stats = new LinkedHashMap<>();
        // Users without view permission get an empty map and no query is run.
        if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(user))) {
            return stats;
        }
        final Map<String, Boolean> argMap = getSomeSettings(companyId);
        return (Map<String, Integer>) executor.execute(connection -> {
            try {
                if (OkrPieChartAttributesEnum.DUE_DATE.equals(attribute)) {
                    getDueDatePieChartData(connection, viewVo, user, vpf, stats, argMap);
                } else if (OkrPieChartAttributesEnum.PROGRESS.equals(attribute)) {
                    getProgressPieChartData(connection, viewVo, user, vpf, stats, argMap);
                } else if (OkrPieChartAttributesEnum.LABELS.equals(attribute)) {
                    getLabelsPieChartData(connection, viewVo, user, vpf, stats, argMap);
                } else {
                    String fieldStr = getPieChartSelectClause(connection, attribute, null);
                    JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);
                    Class<? extends RawEntity<Long>> c = getPieChartQueryClass(query, attribute);
                    String sql = getStatsQuery(viewVo, user, vpf, connection, query, c, argMap);
                    sql += " GROUP BY " + getPieChartGroupClause(query, attribute);
                    readPieChartData(connection, query, sql, attribute, stats);
                }
            } catch (SQLException e) {
                logger.error(" Error in getPieChartData ", e);
            }
            return stats;
        });
    }
    private Class<? extends RawEntity<Long>> getPieChartQueryClass(JdbcQuery query, OkrPieChartAttributesEnum attribute) {
        Class<? extends RawEntity<Long>> c = ObjectiveEntity.class;
        query.alias(ObjectiveEntity.class, "o")
                .alias(UserEntity.class, "u")
                .alias(ObjectiveCycleEntity.class, "oc")
                .alias(TeamEntity.class, "t"); 
        // KR_TYPE counts key results, joined to their objective. LABELS counts labels, joined
        // through the objective-label link table to the objective.
        if (OkrPieChartAttributesEnum.KR_TYPE.equals(attribute)) {
            c = KeyResultEntity.class;
            StringBuilder on = new StringBuilder();
            on.append("kr").append(".").append("objective_id".toUpperCase());
            on.append(" = ");
            on.append("o").append(".").append("id".toUpperCase());
            query.alias(KeyResultEntity.class, "kr");
            query.join(ObjectiveEntity.class, on.toString());
        } else if (OkrPieChartAttributesEnum.LABELS.equals(attribute)) {
            c = LabelEntity.class;
            StringBuilder on = new StringBuilder();
            on.append("l").append(".").append("id".toUpperCase());
            on.append(" = ");
            on.append("ol").append(".").append("label_id".toUpperCase());
            query.alias(LabelEntity.class, "l").alias(ObjectiveLabelEntity.class, "ol");
            query.join(ObjectiveLabelEntity.class, on.toString());
            on = new StringBuilder();
            on.append("ol").append(".").append("objective_id".toUpperCase());
            on.append(" = ");
            on.append("o").append(".").append("id".toUpperCase());
            query.join(ObjectiveEntity.class, on.toString());
        }
        return c;
    }
    private void getDueDatePieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
            Map<String, Integer> stats, Map<String, Boolean> settingMap) throws SQLException {
        Map<String, Object> argMap = new HashMap<>();
        argMap.put("attribute", OkrPieChartAttributesEnum.DUE_DATE);
        final TimeZone tz = Optional.ofNullable(user.getTimeZone()).map(TimeZone::getTimeZone)
                .orElse(TimeZone.getDefault());
        LocalDate localDate = DateFormatter.getLocalDateInUserTimeZone(new Date(), tz);
        // "Today" is midnight of the user's local date, turned into an instant via the server
        // zone.
        final Date currentDate = Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        argMap.put("selectVal", "Overdue");
        argMap.put("whereClause", new StringBuilder("o.").append("due_date".toUpperCase()).append(" < ? "));
        argMap.put("params", Arrays.asList(currentDate));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
        // The buckets share the same start and overlap. If today is the 10th, Overdue is before
        // the 10th, the first BETWEEN spans the 10th to the 17th, and the second spans the 10th to
        // the 24th.
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(currentDate);
        cal.add(Calendar.DAY_OF_MONTH, 7);
        argMap.put("selectVal", "Due in 7 days");
        argMap.put("whereClause", new StringBuilder("o.").append("due_date".toUpperCase()).append(" BETWEEN ? AND ? "));
        argMap.put("params", Arrays.asList(currentDate, cal.getTime()));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
        // The calendar is advanced again from its last value, so this end date is 14 days after
        // today.
        cal.add(Calendar.DAY_OF_MONTH, 7);
        argMap.put("selectVal", "Due in 15 days");
        argMap.put("params", Arrays.asList(currentDate, cal.getTime()));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
    }
    private void getPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
            Map<String, Boolean> settingMap, Map<String, Object> argMap, Map<String, Integer> stats)
                    throws SQLException {
        OkrPieChartAttributesEnum attribute = (OkrPieChartAttributesEnum) argMap.get("attribute");
        String fieldStr = getPieChartSelectClause(connection, attribute, (String) argMap.get("selectVal"));
        // "PLACEHOLDER" gives the generated SQL a select column that is later swapped for the
        // bucket expression in fieldStr.
        JdbcQuery query = new JdbcQuery(connection, ao, "PLACEHOLDER", false);
        query.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o")
        .alias(UserEntity.class, "u")
        .alias(ObjectiveCycleEntity.class, "oc")
        .alias(TeamEntity.class, "t");
        // For LABELS, the select clause and the row reader switch to the DUE_DATE layout, which is
        // one value column and one count. The LEFT join keeps objectives with no label row, so
        // "ol.LABEL_ID IS NULL" can match them.
        if (OkrPieChartAttributesEnum.LABELS.equals(attribute)) {
            attribute = OkrPieChartAttributesEnum.DUE_DATE;
            fieldStr = getPieChartSelectClause(connection, attribute, (String) argMap.get("selectVal"));
            query.alias(ObjectiveLabelEntity.class, "ol");
            query.join(ObjectiveLabelEntity.class,
                    new StringBuilder("o.").append("id".toUpperCase()).append(" = ").append("ol.")
                    .append("objective_id".toUpperCase()).toString(),
                    "LEFT");
        }
        Map<String, Object> queryData = buildStatsWhereClause(viewVo, user, vpf, connection, query, ObjectiveEntity.class, settingMap);
        final StringBuilder whereClause = (StringBuilder) queryData.get("whereClause");
        final List<Object> params = (List<Object>) queryData.get("params");
        // The bucket condition and its params are appended last, so the params stay in the same
        // order as the placeholders in the SQL.
        whereClause.append(" AND ").append((StringBuilder) argMap.get("whereClause"));
        params.addAll((List<Object>) argMap.get("params"));
        query.where(whereClause.toString(), params.toArray());
        String sql = query.getSql(ObjectiveEntity.class);
        sql = getSql(viewVo, vpf, sql);
        // swap the placeholder column for the bucket's select expression
        sql = sql.replaceFirst("o." + query.processId("PLACEHOLDER"), fieldStr);
        readPieChartData(connection, query, sql, attribute, stats);
    }
    private void getProgressPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
            Map<String, Integer> stats, Map<String, Boolean> settingMap) throws SQLException {
        Map<String, Object> argMap = new HashMap<>();
        argMap.put("attribute", OkrPieChartAttributesEnum.PROGRESS);
        // The ranges are inclusive at both ends: 0-25, 26-50, 51-75, then anything above 75.
        // argMap is reused, and the BETWEEN clause is kept for the first three calls.
        argMap.put("selectVal", "0-25");
        argMap.put("whereClause",
                new StringBuilder("o.").append("progress_percentage".toUpperCase()).append(" BETWEEN ? AND ? "));
        argMap.put("params", Arrays.asList(0, 25));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
        argMap.put("selectVal", "26-50");
        argMap.put("params", Arrays.asList(26, 50));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
        argMap.put("selectVal", "51-75");
        argMap.put("params", Arrays.asList(51, 75));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
        argMap.put("selectVal", "76 and above");
        // Only the last bucket swaps in a different where clause.
        argMap.put("whereClause", new StringBuilder("o.").append("progress_percentage".toUpperCase()).append(" > ? "));
        argMap.put("params", Arrays.asList(75));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
    }
    private void getLabelsPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
            Map<String, Integer> stats, Map<String, Boolean> settingMap) throws SQLException {
        OkrPieChartAttributesEnum attribute = OkrPieChartAttributesEnum.LABELS;
        // Counts per label come first. The "NA" bucket that follows counts visible objectives that
        // have no label at all.
        String fieldStr = getPieChartSelectClause(connection, attribute, null);
        JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);
        Class<? extends RawEntity<Long>> c = getPieChartQueryClass(query, attribute);
        String sql = getStatsQuery(viewVo, user, vpf, connection, query, c, settingMap);
        sql += " GROUP BY " + getPieChartGroupClause(query, attribute);
        readPieChartData(connection, query, sql, attribute, stats);
        Map<String, Object> argMap = new HashMap<>();
        argMap.put("attribute", attribute);
        argMap.put("selectVal", "NA");
        argMap.put("whereClause", new StringBuilder("ol.").append("label_id".toUpperCase()).append(" IS NULL "));
        argMap.put("params", Collections.emptyList());
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
    }
    private void readPieChartData(Connection connection, JdbcQuery objectiveQuery, String sql,
            OkrPieChartAttributesEnum attribute, Map<String, Integer> stats) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // The parameters bound here are the ones collected by the JdbcQuery, so the SQL must
            // come from that same query object.
            objectiveQuery.setParameters(stmt);
            objectiveQuery.setQueryStatementProperties(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                objectiveQuery.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    populatePieChartData(rs, attribute, stats);
                }
            }
        }
    }
    /**
     * Column positions depend on the attribute's select clause. A repeated label overwrites the
     * earlier count, and attributes not listed here add nothing.
     */
    private void populatePieChartData(ResultSet rs, OkrPieChartAttributesEnum attribute, Map<String, Integer> stats)
            throws SQLException {
        switch (attribute) {
        case OWNER:
        case OBJ_CYCLE:
        case LABELS:
            String label;
            int count;
            label = rs.getString(2);
            count = rs.getInt(3);
            stats.put(label, count);
            break;
        case STATUS:
        case KR_TYPE:
            // Status and key-result type ids are stored as their numeric string, for example "3".
            label = String.valueOf(rs.getLong(1));
            count = rs.getInt(2);
            stats.put(label, count);
            break;
        case DUE_DATE:
        case PROGRESS:
            label = rs.getString(1);
            count = rs.getInt(2);
            stats.put(label, count);
            break;
        case CONF_SCORE:
        case CONF_STATUS:
            label = String.valueOf(rs.getInt(1));
            count = rs.getInt(2);
            stats.put(label, count);
            break;
        case TEAM:
            label = rs.getString(2);
            // A team with a null name is reported under "NA".
            if (rs.wasNull()) {
                label = "NA";
            }
            count = rs.getInt(3);
            stats.put(label, count);
            break;
        default:
            break;
        }
    }
}
