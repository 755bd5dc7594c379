package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.KeyResultLinkConverterConfig;
import com.lantetia.apps.converter.config.KeyResultProgConfigConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.KrProgCalModeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.KeyResultLink;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.server.converter.KeyResultActionConverter;
import com.lantetia.apps.server.converter.KeyResultConverter;
import com.lantetia.apps.server.converter.KeyResultLinkConverter;
import com.lantetia.apps.server.converter.KeyResultProgConfigConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultProgConfigEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultLinkVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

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

    private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);

    @Override
    public void deleteKrProgConfig(final Long companyId, final Long id) {
        // The config row is removed first and converted afterwards, so the converted copy reflects
        // the deleted row for the history entry.
        KeyResultProgConfigEntity krConfigEntity = ao.get(KeyResultProgConfigEntity.class, id);
        if (krConfigEntity != null) {
            ao.delete(krConfigEntity);

            KeyResultProgConfigConverterConfig krProgConfigConverterConfig = new KeyResultProgConfigConverterConfig();
            krProgConfigConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
            KeyResultProgConfig krProgConfig = KeyResultProgConfigConverter
                    .toKeyResultProgConfigImpl(krConfigEntity,krProgConfigConverterConfig);

            if (KrProgCalModeEnum.METRIC_KRS.getType().equals(krConfigEntity.getKeyResult().getProgressCalMode())
                || KrProgCalModeEnum.TODO_KRS.getType().equals(krConfigEntity.getKeyResult().getProgressCalMode())) {
                // The link lookup goes through the bean from the container rather than this
                // instance.
                KeyResultDaoImpl dao = BeanCreator.getBean(KeyResultDaoImpl.class);
                krProgConfig.setMetricKrs(dao.getKrLinks(null,krConfigEntity.getKeyResult().getId(),
                        new KeyResultConverterConfig()));
            }
            createKrProgessConfigHistory(krProgConfig, HistoryAction.DELETED);
        }

    }

    @Override
    public KeyResultProgConfig findKrProgConfigById(Long companyId, Long keyResultId, Long id,
                                                    KeyResultProgConfigConverterConfig krProgConfigConverterConfig) {
        KeyResultProgConfigEntity[] result = ao.find(KeyResultProgConfigEntity.class, Query.select()
                .where("key_result_id".toUpperCase() + " = ? "
                               + "AND " + "id".toUpperCase() + " = ? ",
                        keyResultId, id));

        // Yields null when no row matches both the key result and the config id; the converter
        // receives that null.
        KeyResultProgConfigEntity krConfigEntity=null;
        if(result.length>0){
            krConfigEntity=result[0];
        }
        return KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krConfigEntity,krProgConfigConverterConfig);
    }

    /**
     * Returns live key results of the given type whose date range covers the window from startDate
     * to dueDate, whose progress mode is automatic, and whose objective status is not in
     * objStatusIds.
     */
    @Override
    public List<KeyResult> getProgUpdateKeyResults(Long companyId, Long type, List<Long> objStatusIds,
                                                   Date startDate, Date dueDate, KeyResultConverterConfig krConverterConfig) {
        final String objectiveAlies = "O";
        final String keyResultAlies = "KR";
        StringBuilder whereClause = new StringBuilder();
        List<Object> paramArray = new ArrayList<>();

        // One "?" is emitted per status id, so the placeholder count always matches the parameters
        // added next. With objStatusIds [3, 5] this yields "O.STATUS NOT IN ( ?, ? )".
        whereClause.append(objectiveAlies).append(".").append("status".toUpperCase())
                .append(" NOT IN ( ").append(String.join(", ", Iterables.transform(objStatusIds, Functions.constant("?"))))
                .append(")");
        // Parameters must be appended in exactly the order their placeholders appear in the where
        // clause; moving a clause without moving its parameter binds values to the wrong columns.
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

    @SuppressWarnings("unchecked")
    @Override
    public void addKrLink(Long companyId, KeyResultVo keyResultVo) {
        // Every submitted metric gets a new link row with no check for an existing link, so
        // calling this twice duplicates links.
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
     * Synchronises links against the submitted metric list: ids newly present get a link row, ids
     * no longer present have their live link soft-deleted. Ids present in both lists are left
     * untouched, so repeated calls with the same list create nothing.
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
        // Collects the link targets of this source's live links, which are the ids compared
        // against the submitted list.
        ao.stream(KeyResultEntity.class, query, (kr)-> oldMetricIds.add(kr.getId()));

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

        for (Long oldMetricId : oldMetricIds) {
            if(!currentMetricIds.contains(oldMetricId)) {
                Query q = Query.select().where(
                        new StringBuilder().append("source_id".toUpperCase()).append(" = ? ")
                                .append(" AND ").append("link_id".toUpperCase()).append(" = ? ")
                                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ").toString(),
                        keyResultVo.getId(), oldMetricId, false);
                KeyResultLinkEntity[] entities = ao.find(KeyResultLinkEntity.class, q);
                // Only the first matching live link is soft-deleted; if duplicates exist, the rest
                // stay live.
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
     * Soft-deletes every live link whose source is this key result, recording a history entry for
     * each.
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
     * History is written only when the link produces non-blank JSON and a revision is active on
     * the current context; otherwise the change is silently unrecorded.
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
        // Links come back in the order given by the shared linked-list order clause on the link
        // alias.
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

    @Override
    public KeyResult updateKrProgressCal(Long companyId, KeyResultVo keyResultVo) {
        KeyResultEntity krEntity = ao.get(KeyResultEntity.class, keyResultVo.getId());
        KeyResult oldState = null;
        KeyResult keyResult = null;
        if(krEntity != null) {
            oldState = KeyResultConverter.toKeyResultImpl(krEntity,new KeyResultConverterConfig());
            krEntity.setProgressCalFormula(keyResultVo.getProgressCalFormula());
            // A null progress mode keeps the stored mode, while the formula is always overwritten,
            // including with null.
            krEntity.setProgressCalMode(Optional.ofNullable(keyResultVo.getProgressCalMode()).map(val -> val).orElse(krEntity.getProgressCalMode()));

            AOUtils.setAuditInfoOnModify(krEntity, authContext);
            krEntity.save();

            // The old state is captured before the changes and attached to the new state so the
            // history entry can show both.
            keyResult = KeyResultConverter.toKeyResultImpl(krEntity,new KeyResultConverterConfig());
            keyResult.setOldState(oldState);
            createKeyResultHistory(keyResult, HistoryAction.UPDATED);

        }
        // Returns null when no key result has the given id.
        return keyResult;
    }

    @Override
    public List<KeyResultLink> getChildLinks(Long companyId, Long sourceId, KeyResultConverterConfig krConfig) {
        Query query = getLinkQuery("source_id".toUpperCase(), sourceId);
        // Child links are returned oldest first.
        query.order(new StringBuilder("created".toUpperCase()).append(" ASC").toString());
        KeyResultLinkEntity[] result = ao.find(KeyResultLinkEntity.class, query);
        List<KeyResultLink> links = new ArrayList<>();
        for(KeyResultLinkEntity entity : result) {
            // The source side is only an id shell here; the linked side is fully converted with
            // krConfig.
            links.add(new KeyResultLinkVo(entity.getId(),
                    null,
                    new KeyResultVo(entity.getSourceKeyResult().getId()),
                    KeyResultConverter.keyResultEntityToVo(entity.getLinkKeyResult(),krConfig),
                    entity.getIsDeleted()));
        }
        return links;
    }

    /**
     * Builds a filter on one link column plus IS_DELETED = false, so only live links are matched.
     */
    private Query getLinkQuery(String column, Long id) {
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder(column).append(" = ? ");
        params.add(id);
        qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(false);
        return Query.select().from(KeyResultLinkEntity.class).where(qStr.toString(), params.toArray());
    }

    @Override
    public List<KeyResultLink> getParentLinks(Long companyId, Long linkId, KeyResultConverterConfig krConfig) {
        Query query = getLinkQuery("link_id".toUpperCase(), linkId);
        KeyResultLinkEntity[] result = ao.find(KeyResultLinkEntity.class, query);
        List<KeyResultLink> links = new ArrayList<>();
        for(KeyResultLinkEntity entity : result) {
            // Mirrors the child lookup: the source is fully converted and the linked side is only
            // an id shell.
            links.add(new KeyResultLinkVo(entity.getId(),
                    null,
                    KeyResultConverter.keyResultEntityToVo(entity.getSourceKeyResult(),krConfig),
                    new KeyResultVo(entity.getLinkKeyResult().getId()),
                    entity.getIsDeleted()));
        }
        return links;
    }
    @Override
    public Map<Long,Long> getBulkChildLinkCounts(Long companyId, List<Long> sourceIds) {
        // An empty id list would produce "IN ()", which is invalid SQL, so it returns early with
        // an empty map.
        if(CollectionUtils.isEmpty(sourceIds)) {
            return Collections.emptyMap();
        }
        // The executor is created read-only and without requiring a new transaction, so this
        // method only reads link rows.
        TransactionalExecutor executor= executorFactory.createExecutor(true, false);
        // Any failure while building or running the query is logged and the partial or empty map
        // is returned instead of an exception, so callers cannot tell an error from "no links".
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
                // The generated SQL selects the placeholder column by its quoted name; swapping
                // the first occurrence for COUNT(ID) turns the select list into SOURCE_ID,
                // COUNT(ID), which the GROUP BY on SOURCE_ID then aggregates. If the placeholder
                // name appeared earlier in the SQL, the wrong text would be replaced.
                sql = sql.replaceFirst(query.processId(countIdAlies), countField.toString());
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try(ResultSet rs = stmt.executeQuery()){
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            // Column 1 is SOURCE_ID and column 2 is the count, matching the order
                            // of the select list built above. Source ids with no live links
                            // produce no row and are absent from the map rather than mapped to
                            // zero.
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

    @Override
    public boolean isParentLinkExists(Long companyId, Long linkId) {
        // True when at least one live link points at this key result as its target.
        Query query = getLinkQuery("link_id".toUpperCase(), linkId);
        return ao.count(KeyResultLinkEntity.class,query) > 0;
    }

    @Override
    public List<KeyResultAction> findActionsByIds(Long companyId, Set<Long> actionIds) {
        // Returns early for the same reason: an empty IN list cannot be sent to the database.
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

}
