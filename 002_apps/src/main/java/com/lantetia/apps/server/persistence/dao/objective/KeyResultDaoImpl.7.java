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

    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory executorFactory;

    private Logger logger                  = LoggerFactory.getLogger(KeyResultDaoImpl.class);

    @Override
    public void deleteKrProgConfig(Long companyId, Long id) {
        // A missing id is silently ignored: no delete and no history entry.
        KeyResultProgConfigEntity entity = ao.get(KeyResultProgConfigEntity.class, id);
        if (entity != null) {
            // The entity is converted after deletion, so the converter reads the values it still
            // holds in memory.
            ao.delete(entity);

            KeyResultProgConfigConverterConfig krProgConfigConverterConfig = new KeyResultProgConfigConverterConfig();
            krProgConfigConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
            KeyResultProgConfig krProgConfig = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(entity,
                                                                                                      krProgConfigConverterConfig);

            // Only metric and to-do progress modes carry linked key results, so only then are the
            // links attached to the history record.
            if (KrProgCalModeEnum.METRIC_KRS.getType().equals(entity.getKeyResult().getProgressCalMode())
                || KrProgCalModeEnum.TODO_KRS.getType().equals(entity.getKeyResult().getProgressCalMode())) {
                // The link lookup goes through the container bean rather than this instance, so it
                // passes through the bean's proxy.
                KeyResultDaoImpl dao = BeanCreator.getBean(KeyResultDaoImpl.class);
                krProgConfig.setMetricKrs(dao.getKrLinks(null,
                                                          entity.getKeyResult().getId(),
                                                          new KeyResultConverterConfig()));
            }

            createKrProgessConfigHistory(krProgConfig, HistoryAction.DELETED);
        }
    }

    @Override
    public KeyResultProgConfig findKrProgConfigById(Long companyId, Long keyResultId, Long id, KeyResultProgConfigConverterConfig krProgConfigConverterConfig) {
        // Matching on both key result and id means a config belonging to another key result is not
        // returned; with no match the converter receives null.
        KeyResultProgConfigEntity[] entities = ao.find(KeyResultProgConfigEntity.class, Query.select().where("key_result_id".toUpperCase() + " = ? AND " + "id".toUpperCase() + " = ? ", new Object[]{keyResultId, id}));
        KeyResultProgConfigEntity krConfigEntity = null;
        if (entities.length > 0) {
            krConfigEntity = entities[0];
        }
        return KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krConfigEntity, krProgConfigConverterConfig);
    }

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

        // objStatusIds must not be empty, since "NOT IN ( )" is invalid SQL; its values bind
        // first, in the same order as the placeholders.
        whereClause.append(objectiveAlies).append(".").append("status".toUpperCase())
             .append(" NOT IN ( ")
             .append(String.join(", ", Iterables.transform(objStatusIds, Functions.constant("?"))))
             .append(")");
        paramArray.addAll(objStatusIds);

        whereClause.append(" AND ").append(keyResultAlies).append(".").append("okr_type".toUpperCase())
             .append(" = ? ");
        paramArray.add(type);

        // Selects key results whose period spans the given window: started on or before startDate
        // and due on or after dueDate.
        whereClause.append(" AND ").append(keyResultAlies).append(".").append("start_date".toUpperCase())
             .append(" <= ? ");
        paramArray.add(startDate);

        whereClause.append(" AND ").append(keyResultAlies).append(".").append("due_date".toUpperCase())
             .append(" >= ? ");
        paramArray.add(dueDate);

        whereClause.append(" AND ").append(keyResultAlies).append(".").append("is_deleted".toUpperCase())
             .append(" = ? ");
        paramArray.add(Boolean.FALSE);

        // Only key results in automatic progress mode are returned, so manually tracked ones are
        // never selected for progress updates.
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

    @Override
    public void addKrLink(Long companyId, KeyResultVo keyResultVo) {
        KeyResultLinkEntity entity = null;
        // Creates one link per metric key result with no check for an existing link, so calling
        // this twice duplicates links; use updateMetricKrLink to reconcile.
        for (KeyResult kr : keyResultVo.getProgCalculation().getMetricKrs()) {
            entity = ao.create(KeyResultLinkEntity.class,
                new DBParam("is_deleted".toUpperCase(), false),
                new DBParam("source_id".toUpperCase(), keyResultVo.getId()),
                new DBParam("link_id".toUpperCase(), kr.getId()));

            AOUtils.setAuditInfoOnCreate(entity, this.authContext);
            createKRLinkHistory(entity, HistoryAction.INSERTED);
        }
    }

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

        Query query = Query.select(querySelect)
                       .alias(KeyResultEntity.class, "kr")
                       .alias(KeyResultLinkEntity.class, "krl")
                       .join(KeyResultLinkEntity.class, "krl." + "link_id".toUpperCase() + " = kr." + "id".toUpperCase())
                       .where(new StringBuilder().append("krl.").append("source_id".toUpperCase()).append(" = ? ").append(" AND ")
                                                 .append("krl.").append("is_deleted".toUpperCase()).append(" = ? ").toString(),
                              new Object[]{keyResultVo.getId(), false} );

       // Collects the ids of key results currently linked (non-deleted links) from this source,
       // used to diff against the requested list.
       ao.stream(KeyResultEntity.class, query,  kr -> {
            oldMetricIds.add(kr.getId());
        });

        // Only ids not already linked get a new row, so an unchanged list creates no links and no
        // history.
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
            // Example: current {1,2}, old {2,3} creates a link to 1, keeps 2 and soft-deletes the
            // link to 3.
            if (!currentMetricIds.contains(oldMetricId)) {
                Query q = Query.select().where(new StringBuilder().append("source_id".toUpperCase()).append(" = ? ").append(" AND ")
                                                                   .append("link_id".toUpperCase()).append(" = ? ").append(" AND ")
                                                                   .append("is_deleted".toUpperCase()).append(" = ? ").toString(),
                              new Object[]{keyResultVo.getId(), oldMetricId, false});

                KeyResultLinkEntity[] entities = ao.find(KeyResultLinkEntity.class, q);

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

    @Override
    public void deleteKrLink(Long companyId, Long keyResultId) {
        String keyResultAlies = "K";
        String keyResultLinkAlies = "L";
        // Soft-deletes every live link whose source is this key result, recording one history
        // entry per link; links pointing at it from other sources are untouched.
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
     * History is written only when the link produces non-blank JSON and a history revision is
     * active; otherwise the change is left unrecorded.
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

    @Override
    public List<KeyResult> getKrLinks(Long companyId, Long sourceId, KeyResultConverterConfig linkedKRConfig) {
        Query query = Query.select()
                           .alias(KeyResultEntity.class, "KR")
                           .alias(KeyResultLinkEntity.class, "KRL")
                           .join(KeyResultLinkEntity.class, "KRL." + "link_id".toUpperCase() + " = KR." + "id".toUpperCase())
                           .where(new StringBuilder().append("KRL.").append("source_id".toUpperCase()).append(" = ? ").append(" AND ")
                                                     .append("KRL.").append("is_deleted".toUpperCase()).append(" = ? ").toString(),
                              new Object[]{sourceId, false} );


        // Linked key results are ordered by the link-table ordering clause, so the order follows
        // the links rather than the key results.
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
     * A missing key result returns null and writes no history.
     */
    @Override
    public KeyResult updateKrProgressCal(Long companyId, KeyResultVo keyResultVo) {
        KeyResultEntity krEntity = ao.get(KeyResultEntity.class, keyResultVo.getId());
        KeyResult oldState = null;
        KeyResult keyResult = null;
        if (krEntity != null) {
            // The state before the change is captured so the history entry can record old and new
            // values.
            oldState = KeyResultConverter.toKeyResultImpl(krEntity, new KeyResultConverterConfig());

            // The formula is always overwritten, even with null, while a null mode keeps the
            // stored mode.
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

    @Override
    public List<KeyResultLink> getChildLinks(Long companyId, Long sourceId, KeyResultConverterConfig krConfig) {
        // Children are links where this key result is the source, oldest first by creation time;
        // each source is reduced to an id-only value while the linked key result is fully
        // converted.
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
     * Matches only live (non-deleted) links on the given column; the column name is placed into
     * the SQL text directly, so it must be a known column constant.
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

    @Override
    public List<KeyResultLink> getParentLinks(Long companyId, Long linkId, KeyResultConverterConfig krConfig) {
        // Parents are links that point at this key result; there is no explicit ordering, and each
        // target is reduced to an id-only value.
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

    @Override
    public Map<Long, Long> getBulkChildLinkCounts(Long companyId, List<Long> sourceIds) {
        // An empty IN list would produce invalid SQL, so null or empty input returns an empty map
        // without touching the database.
        if (CollectionUtils.isEmpty(sourceIds)) {
            return Collections.emptyMap();
        }
        // Runs as a read-only transaction, and any failure is logged and yields an empty or
        // partial map rather than an exception, so callers cannot tell "no links" from "query
        // failed".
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

                        // Column 1 is SOURCE_ID and column 2 is the count, matching the field
                        // order built above; source ids with no live links are absent from the
                        // map, not mapped to zero.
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

    @Override
    public boolean isParentLinkExists(Long companyId, Long linkId) {
        // True when at least one live link targets this key result.
        Query query = getLinkQuery("link_id".toUpperCase(), linkId);
        return ao.count(KeyResultLinkEntity.class, query) > 0;
    }

    @Override
    public List<KeyResultAction> findActionsByIds(Long companyId, Set<Long> actionIds) {
        // actionIds must not be empty, as "IN ( )" is invalid SQL; ids that match no row are
        // simply absent from the result.
        List params = new ArrayList<Object>();
        StringBuilder qStr = new StringBuilder().append("id".toUpperCase())
                                           .append(" IN ( ")
                                           .append(String.join(", ", Iterables.transform(actionIds, Functions.constant("?"))))
                                           .append(")");
        params.addAll(actionIds);
        KeyResultActionEntity[] result = ao.find(KeyResultActionEntity.class, Query.select()
                                                 .where(qStr.toString(), params.toArray()));

        // Owner and key result are converted with default configs so each action carries both.
        KeyResultActionConverterConfig config = new KeyResultActionConverterConfig();
        config.setOwnerConverterConfig(new UserConverterConfig());
        config.setKeyResultConverterConfig(new KeyResultConverterConfig());

        return KeyResultActionConverter.krActionEntiColleTokrActionColle(Lists.newArrayList(result), config);
    }
}
