/*
 * Stores and reads labels through Active Objects, and turns each LabelEntity into a Label with
 * LabelConverter and a fresh LabelConverterConfig. Deletion is soft: rows get DELETED set to TRUE,
 * and every read filters on DELETED = FALSE, so a deleted label behaves as absent. Most lookups
 * use Active Objects Query objects. findAllByType instead opens a read-only JDBC transaction, runs
 * a count query, then runs a paged select, and can attach a per-label team count drawn from
 * TeamEntity rows.
 */
package com.lantetia.apps.server.persistence.dao.directory;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.persistence.dao.directory.LabelDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.server.converter.LabelConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.LabelBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.directory.LabelVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * This class provides CRUD operations for Label entity.
 *
 */
@Component
public class LabelDaoImpl implements LabelDao<Label> {

    /**
     * Only findAllByType writes to this logger, when its JDBC work throws.
     */
    private static Logger logger = LoggerFactory.getLogger(LabelDaoImpl.class);

    private final ActiveObjects ao;
    /**
     * Supplies the audit fields written on create and on soft delete.
     */
    private final AuthenticationContext authContext;
    /**
     * Used only by findAllByType to get a JDBC connection inside a transaction.
     */
    private final TransactionalExecutorFactory executorFactory;

    @Inject
    public LabelDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext, @ComponentImport TransactionalExecutorFactory executorFactory) {
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
        this.executorFactory = executorFactory;
    }

    @Override
    public List<Label> searchForPicker(Long companyId, String query, Integer type, Pageable pageable) {
        // Only the name column goes through DaoHelper.quote with this ActiveObjects instance; type
        // and deleted are written as bare upper-case column names.
        String nameColumn = DaoHelper.quote("name".toUpperCase(), this.ao);
        // This is a case-insensitive substring match: a query of "ab" becomes the parameter
        // "%ab%", which matches a label named "Lab" of the given type that is not deleted.
        Query q = Query.select().where(" LOWER( " + nameColumn + ") LIKE LOWER(?) AND " + "type".toUpperCase() + " = ? " + "AND " + "deleted".toUpperCase() + " = ? ", "%" + query + "%", type, Boolean.FALSE);
        // With no pageable, every match is returned.
        if (pageable != null) {
            // The long offset is cast to int to fit the Active Objects Query API.
            q.offset((int) pageable.getOffset()).limit(pageable.getPageSize());
        }
        LabelEntity[] entities = ao.find(LabelEntity.class, q);
        List<LabelEntity> lst = Arrays.asList(entities);
        return LabelConverter.labelEntityListToVos(lst, new LabelConverterConfig());
    }

    @Override
    public Optional<Label> findById(Long companyId, Long id) {
        Optional<Label> label = null;
        LabelEntity labelEntity = this.ao.get(LabelEntity.class, id);

        // A soft-deleted row gives the same empty Optional as a missing id.
        if (labelEntity == null || labelEntity.getDeleted()) {
            label = Optional.ofNullable(null);
        } else {
            label = Optional.ofNullable(LabelConverter.labelEntityToVo(labelEntity, new LabelConverterConfig()));
        }
        return label;
    }

    @Override
    public Label create(Long companyId, LabelVo labelVo) {
        // New rows always start with DELETED set to FALSE, whatever the incoming value object
        // holds.
        LabelEntity create = ao.create(LabelEntity.class,
                new DBParam("name".toUpperCase(), labelVo.getName()),
                new DBParam("level_initials".toUpperCase(), labelVo.getLevelInitials()),
                new DBParam("type".toUpperCase(), labelVo.getType()),
                new DBParam("deleted".toUpperCase(), Boolean.FALSE)
        );
        // Audit info is set on the new entity before it is converted for the caller.
        AOUtils.setAuditInfoOnCreate(create, authContext);
        return LabelConverter.labelEntityToVo(create, new LabelConverterConfig());
    }

    @Override
    public void delete(Long companyId, Long id) {
        // The row is only flagged, never removed. An unknown id is ignored silently, and a row
        // that is already deleted is flagged again with new audit data.
        LabelEntity labelEntity = this.ao.get(LabelEntity.class, id);
        if (labelEntity != null) {
            labelEntity.setDeleted(Boolean.TRUE);
            AOUtils.setAuditInfoOnModify(labelEntity, authContext);
            labelEntity.save();
        }
    }

    @Override
    public List<Label> findAll(Long companyId, Integer type) {
        // Returns every live label of the type, unpaged.
        Query q = Query.select().where("type".toUpperCase() + " = ? " + "AND " + "deleted".toUpperCase() + " = ? ", type, Boolean.FALSE);
        LabelEntity[] entities = ao.find(LabelEntity.class, q);
        List<LabelEntity> lst = Arrays.asList(entities);
        return LabelConverter.labelEntityListToVos(lst, new LabelConverterConfig());
    }

    @Override
    public boolean checkDuplicateByName(LabelVo labelVo) {
        // A new label has a null id, so 0 stands in for the id != ? clause. When label 7 is edited
        // and renamed "Ops", only other live labels of the same type named "ops" in any case count
        // as duplicates, so the label does not clash with itself.
        Long id = labelVo.getId() == null ? 0L : labelVo.getId();
        String nameColumn = DaoHelper.quote("name".toUpperCase(), this.ao);
        // The name is lowered in Java and the column in SQL; unlike findByName, the name is not
        // trimmed.
        Query q = Query.select().where(" LOWER( " + nameColumn + ") = ? AND " + "id".toUpperCase() + " != ?" + " AND " + "type".toUpperCase() + " = ? AND " + "deleted".toUpperCase() + " = ? ", labelVo.getName().toLowerCase(), id, labelVo.getType(), Boolean.FALSE);
        int total = ao.count(LabelEntity.class, q);
        return total > 0;
    }

    @Override
    public List<Label> findByIds(Long companyId, List<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            // Each id gets one placeholder, so [3, 5, 9] gives "?, ?, ?". The ids are added to
            // params first and FALSE last, in the same order as the placeholders.
            String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(ids, Functions.constant("?")));
            List<Object> params = new ArrayList<>();
            params.addAll(ids);
            params.add(Boolean.FALSE);
            Query q = Query.select().where("id".toUpperCase() + " IN (" + csvPlaceHolder + ")" + " AND " + "deleted".toUpperCase() + " = ? ", params.toArray());
            LabelEntity[] entities = ao.find(LabelEntity.class, q);
            List<LabelEntity> lst = Arrays.asList(entities);
            return LabelConverter.labelEntityListToVos(lst, new LabelConverterConfig());
        }
        // Null or empty ids give null here, whereas findByNames gives an empty list.
        return null;
    }

    @Override
    public Page<Label> findAllByType(Long companyId, Integer type, Pageable pageable, boolean setTeamCount) {
        // SAL's createExecutor(readOnly, requiresNew): the transaction is read-only and joins any
        // transaction already open.
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            // The select list is LabelBuilder.FIELDS joined with commas, and LabelBuilder.build
            // reads each row back from it.
            String fieldsStr = StringUtils.join(LabelBuilder.FIELDS, ",");
            List<Label> list = new ArrayList<>();
            int total = 0;
            try {
                JdbcQuery query = new JdbcQuery(connection, ao, fieldsStr, false);
                query.from(LabelEntity.class).alias(LabelEntity.class, "l");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                //--deleted is not true criteria
                whereClause.append("l." + "deleted".toUpperCase() + " = ? ");
                // The deleted parameter goes first because buildTypeClause appends its type
                // placeholder after this clause.
                params.add(Boolean.valueOf(false));

                //--type criteria
                buildTypeClause(type, whereClause, params);

                // pageable must not be null here, unlike searchForPicker. An unsorted request
                // falls back to l.CREATED ascending.
                Sort sort = pageable.getSort();
                if (sort.isUnsorted()) {
                    sort = Sort.by(Sort.Direction.ASC, "l." + "created".toUpperCase());
                }
                StringBuilder orderClause = new StringBuilder();
                // buildOrderClause only writes output for the property "name", so the default
                // l.CREATED sort adds no order text.
                buildOrderClause(sort, orderClause);
                query.where(whereClause.toString(), params.toArray());
                //--Prepare Count Query
                String countSql = query.getSql(LabelEntity.class, true);
                query.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                query.order(orderClause.toString());
                String sql = query.getSql(LabelEntity.class);
                //--Count Query
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // A count query that returns no row gives a total of 0.
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    // The page query is skipped entirely when nothing matches.
                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                            query.setParameters(stmt);
                            query.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                query.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    Label label = LabelBuilder.build(rs);
                                    // When requested, this runs one extra count query for each
                                    // label on the page.
                                    setTeamCount(setTeamCount, label);
                                    list.add(label);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The exception is swallowed. The method still returns a page holding whatever
                // rows and total had been read before the failure.
                logger.error("Exception in finding results", e);
            }
            // PageImpl takes total from the count query, not from the list size.
            return new PageImpl<>(list, pageable, total);
        });
    }

    /**
     * Fills Label.teamCount from findTeamLabelCount only when the flag is set; otherwise the label
     * is left unchanged.
     */
    private void setTeamCount(boolean setTeamCount, Label label) {
        if (setTeamCount) {
            Integer teamCount = findTeamLabelCount(label.getId());
            // A count of 3 becomes 3L; zero or a negative count becomes 0L.
            Long count = teamCount > 0 ? teamCount.longValue() : 0L;
            label.setTeamCount(count);
        }
    }

    /**
     * Turns a "name" sort into "l.NAME ASC" or "l.NAME DESC" and skips every other property.
     */
    private void buildOrderClause(Sort sort, StringBuilder orderClause) {
        for (Sort.Order order : sort) {
            String by = order.getProperty();
            Sort.Direction dir = order.getDirection();
            if ("name".equals(by)) {
                orderClause.append("l." + "name".toUpperCase() + " ").append(dir.name());
            }
        }
    }

    /**
     * The leading "AND " relies on the deleted clause already being in whereClause. A null type
     * adds no filter and no parameter.
     */
    private void buildTypeClause(Integer type, StringBuilder whereClause, List<Object> params) {
        if (type != null) {
            whereClause.append("AND ");
            whereClause.append("l." + "type".toUpperCase() + " = ? ");
            params.add(type);
        }
    }

    @Override
    public Map<Long, Long> findTeamLabelCounts(Long companyId, List<Long> labelIds) {
        return null;
    }

    private Integer findTeamLabelCount(Long labelId) {
        // Counts the live teams whose LABEL_ID column points at this label.
        Query q = Query.select().where("label_id".toUpperCase() + " = ? AND " + "deleted".toUpperCase() + " = ?", labelId, Boolean.FALSE);
        return ao.count(TeamEntity.class, q);
    }

    @Override
    public Label update(Long companyId, LabelVo labelVo) {
        // Name, level initials and type are always overwritten with the incoming values, even null
        // ones. Deleted changes only when the incoming value is non-null.
        LabelEntity update = this.ao.get(LabelEntity.class, labelVo.getId());
        update.setName(labelVo.getName());
        update.setLevelInitials(labelVo.getLevelInitials());
        update.setType(labelVo.getType());
        if (labelVo.getDeleted() != null) {
            update.setDeleted(labelVo.getDeleted());
        }
        update.save();
        return LabelConverter.labelEntityToVo(update, new LabelConverterConfig());
    }

    @Override
    public List<Label> findByNames(Long companyId, Integer type, List<String> labels) {

        // The column and the given names are both lowered, so names match regardless of case.
        // Null or empty input returns an empty list.
        if (labels != null && !labels.isEmpty()) {
            // Each name gets one placeholder, so ["A", "b"] gives "?, ?".
            String nameCommaList = String.join(", ", Iterables.transform(labels, Functions.constant("?")));
            List<Object> paramArray = new ArrayList<>();
            // Commons StringUtils.lowerCase returns null for a null entry instead of throwing.
            labels.forEach(l -> paramArray.add(StringUtils.lowerCase(l)));
            // The parameter order is the lowered names, then type, then FALSE, matching the
            // placeholders in whereClause.
            paramArray.add(type);
            paramArray.add(Boolean.FALSE);
            String nameColumn = DaoHelper.quote("name".toUpperCase(), this.ao);
            StringBuilder whereClause = new StringBuilder();
            whereClause.append(" LOWER( " + nameColumn + ")").append(" IN (").append(nameCommaList).append(")").append(" AND ")
                    .append("type".toUpperCase()).append(" = ? ")
                    .append(" AND ")
                    .append("deleted".toUpperCase()).append(" = ? ");

            Query q = Query.select()
                    .where(whereClause.toString(), paramArray.toArray());
            LabelEntity[] entities = ao.find(LabelEntity.class, q);
            List<LabelEntity> lst = Arrays.asList(entities);
            return LabelConverter.labelEntityListToVos(lst, new LabelConverterConfig());
        }
        return new ArrayList<>();
    }

    @Override
    public Label findByName(Long companyId, Integer type, String name) {
        // The name is trimmed and lowered, so " Ops " finds a stored "OPS" of the same type.
        String nameColumn = DaoHelper.quote("name".toUpperCase(), this.ao);
        LabelEntity[] entities = ao.find(LabelEntity.class,
                Query.select()
                        .where("type".toUpperCase() + " = ? AND LOWER(" + nameColumn + ") = ? AND "
                                + "deleted".toUpperCase() + " = ? " , type, name.trim().toLowerCase(), Boolean.FALSE));

        Label label = null;
        if (entities.length > 0) {
            // When several rows match, the first one returned is used; the query sets no ordering.
            label = LabelConverter.labelEntityToVo(entities[0], new LabelConverterConfig());
        }
        // Returns null when no live label matches.
        return label;
    }
}
