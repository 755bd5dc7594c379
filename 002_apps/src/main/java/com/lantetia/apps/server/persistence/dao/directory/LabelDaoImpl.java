/*
 * Stores, finds and soft-deletes label rows through Active Objects, and converts each stored
 * LabelEntity into a Label value with LabelConverter. Deletion only sets the deleted flag, so
 * every read adds "deleted = false" and never returns removed labels. Most queries are built with
 * Query.select().where(...), using "?" placeholders and a parameter list in matching order.
 * findAllByType instead runs raw JDBC inside a read-only SAL transaction: it runs a count query
 * first, then a paged query, and can attach a per-label team count taken from TeamEntity.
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

@Component
public class LabelDaoImpl implements LabelDao<Label> {

    /**
     * Only the JDBC path in findAllByType writes to this logger, when its query fails.
     */
    private static Logger logger = LoggerFactory.getLogger(LabelDaoImpl.class);

    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory executorFactory;

    /**
     * Only ActiveObjects is null-checked; the authentication context and executor factory are
     * stored as given.
     */
    @Inject
    public LabelDaoImpl(@ComponentImport ActiveObjects ao,
    					AuthenticationContext authenticationContext,
        				@ComponentImport TransactionalExecutorFactory executorFactory ) {
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
        this.executorFactory = executorFactory;
    }

    @Override
    public List<Label> searchForPicker(Long companyId, String query, Integer type, Pageable pageable) {
        // Only the name column goes through DaoHelper.quote, while type and deleted are written as
        // bare upper-case names.
        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        // Case-insensitive substring match: a query of "ab" becomes the pattern "%ab%", which
        // matches "Label AB1", limited to non-deleted labels of the given type.
        Query q = Query.select().where(
                " LOWER( " + nameColumn +  ") LIKE LOWER(?) AND "
                + "type".toUpperCase() + " = ? "
                + "AND " + "deleted".toUpperCase() + " = ? ",
                "%" + query + "%", type, false);
        // With no Pageable every matching row is returned; the long offset is narrowed to int.
        if (pageable != null) {
            q.offset((int) pageable.getOffset()).limit(pageable.getPageSize());
        }
        LabelEntity[] entities = ao.find(LabelEntity.class, q);
        List<LabelEntity> lst = Arrays.asList(entities);
        return LabelConverter.labelEntityListToVos(lst, new LabelConverterConfig());
    }

    @Override
    public Optional<Label> findById(Long companyId, Long id) {
        Optional<Label> label = null;
        LabelEntity labelEntity = ao.get(LabelEntity.class, id);
        // A missing id and a soft-deleted row both give an empty Optional, so callers cannot tell
        // them apart.
        if (labelEntity == null || labelEntity.getDeleted() == true) {
            label = Optional.ofNullable(null);
        } else {
            label = Optional.ofNullable(LabelConverter.labelEntityToVo(labelEntity, new LabelConverterConfig()));
        }
        return label;
    }

    @Override
    public Label create(Long companyId, LabelVo labelVo) {
        // New rows start with deleted set to false so the filtered reads see them; audit info is
        // applied to the entity after the insert.
        LabelEntity create = ao.create(LabelEntity.class,
                new DBParam("name".toUpperCase(), labelVo.getName()),
                new DBParam("level_initials".toUpperCase(), labelVo.getLevelInitials()),
                new DBParam("type".toUpperCase(), labelVo.getType()),
                new DBParam("deleted".toUpperCase(), false)
                );
        AOUtils.setAuditInfoOnCreate(create, authContext);
        return LabelConverter.labelEntityToVo(create, new LabelConverterConfig());
    }

    @Override
    public void delete(Long companyId, Long id) {
        // An unknown id is ignored; otherwise the row is kept, flagged deleted, stamped with
        // modify audit info and saved.
        LabelEntity labelEntity = ao.get(LabelEntity.class, id);
        if (labelEntity != null) {
            labelEntity.setDeleted(Boolean.TRUE);
            AOUtils.setAuditInfoOnModify(labelEntity, authContext);
            labelEntity.save();
        }
    }

    @Override
    public List<Label> findAll(Long companyId, Integer type) {
        // No paging or ordering is applied, so all non-deleted labels of the type come back in
        // database order.
        Query q = Query.select().where(
                "type".toUpperCase() + " = ? "
                + "AND " + "deleted".toUpperCase() + " = ? ",
                type, false);

        LabelEntity[] entities = ao.find(LabelEntity.class, q);
        List<LabelEntity> lst = Arrays.asList(entities);
        return LabelConverter.labelEntityListToVos(lst, new LabelConverterConfig());
    }

    @Override
    public boolean checkDuplicateByName(LabelVo labelVo) {
        // When the label already has an id, that row is excluded so saving it under its current
        // name is not a duplicate; a label without an id uses 0.
        Long id = (labelVo.getId() == null ? 0 : labelVo.getId());
        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        // Both sides are lower-cased, so "Alpha" and "ALPHA" conflict within the same type; unlike
        // findByName, the name is not trimmed.
        Query q = Query.select().where(
                " LOWER( " + nameColumn +  ") = ? AND "
                + "id".toUpperCase() + " != ? AND "
                + "type".toUpperCase() + " = ? AND "
                + "deleted".toUpperCase() + " = ? ",
                labelVo.getName().toLowerCase(), id, labelVo.getType(), false);
        int total = ao.count(LabelEntity.class, q);
        return total > 0;
    }

    @Override
    public List<Label> findByIds(Long companyId, List<Long> ids) {
      if (ids != null && !ids.isEmpty()) {
        // Builds one placeholder per id, so three ids give "?, ?, ?"; the parameter list then
        // holds the ids followed by false for the deleted placeholder.
        String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(ids, Functions.constant("?")));
        List<Object> params = new ArrayList<>();
        params.addAll(ids);
        params.add(false);

        Query q = Query.select().where(
            "id".toUpperCase() + " IN (" + csvPlaceHolder + ") AND "
                + "deleted".toUpperCase() + " = ? ",
            params.toArray());
        LabelEntity[] entities = ao.find(LabelEntity.class, q);
        List<LabelEntity> lst = Arrays.asList(entities);
        return LabelConverter.labelEntityListToVos(lst, new LabelConverterConfig());
      } else {
        // A null or empty id list returns null rather than an empty list, so callers must check
        // for null.
        return null;
      }
    }


    @Override
    public Page<Label> findAllByType(Long companyId, Integer type, Pageable pageable, boolean setTeamCount) {
        // The arguments ask for a read-only transaction that does not have to be new; the lambda's
        // return value becomes this method's result.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            // The select list comes from LabelBuilder.FIELDS joined by commas, and
            // LabelBuilder.build later turns each result row into a Label.
            String fieldsStr = StringUtils.join(LabelBuilder.FIELDS, ",");
            List<Label> list = new ArrayList<>();

            int total = 0;
            try {
                // First get number of records
                JdbcQuery query = new JdbcQuery(connection, ao,fieldsStr,false);
                query.from(LabelEntity.class).alias(LabelEntity.class, "l");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // The where clause always starts with the deleted test, so buildTypeClause can
                // prefix its condition with "AND".
                whereClause.append("l." + "deleted".toUpperCase() + " = ? ");
                params.add(false);

                buildTypeClause(type, whereClause, params);
                
                // Unlike searchForPicker, this method dereferences pageable without a check, so it
                // must not be null.
                Sort sort = pageable.getSort();

                // default sort by creation date ascending
                if (sort.isUnsorted()) {
                    sort = Sort.by(Sort.Direction.ASC, "l." + "created".toUpperCase());
                }

                StringBuilder orderClause = new StringBuilder();
                buildOrderClause(sort, orderClause);

                query.where(whereClause.toString(), params.toArray());

                // The count SQL is taken before limit, offset and order are set, so total covers
                // every matching row and not just this page.
                String countSql = query.getSql(LabelEntity.class, true);

                // For page 2 with size 20, the offset is 40 and the limit 20.
                query.limit(pageable.getPageSize()).offset((int)pageable.getOffset());
                query.order(orderClause.toString());

                String sql = query.getSql(LabelEntity.class);

                // The count runs first, and the page query runs only when total is above zero,
                // which saves the second statement when nothing matches.
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // A count query that returns no row is treated as a total of 0.
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                ResultSet.CONCUR_READ_ONLY)) {
                            query.setParameters(stmt);
                            query.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                query.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    Label label = LabelBuilder.build(rs);
                                    // With setTeamCount true, each row triggers one extra count
                                    // query against TeamEntity.
                                    setTeamCount(setTeamCount, label);
                                    list.add(label);
                                }
                            }
                        }
                    }

                }

            } catch (Exception e) {
                // Any exception is logged and swallowed, and the page is built from the rows and
                // total gathered before the failure.
                logger.error("Exception in finding results", e);
            }

            // PageImpl uses total together with pageable to work out the page count, even though
            // list holds only this page.
            return new PageImpl<Label>(list, pageable, total);
        });
    }

    private void setTeamCount(boolean setTeamCount, Label label) {
        if (setTeamCount) {
            Integer teamCount = findTeamLabelCount(label.getId());
            // The count is an int from ao.count, and any value not above 0 is stored as 0L.
            Long count = teamCount > 0 ? teamCount.longValue() : 0L;
            label.setTeamCount(count);
        }
    }

    /**
     * Only the "name" property maps to a column, so orders on any other property add nothing to
     * the clause.
     */
    private void buildOrderClause(Sort sort, StringBuilder orderClause) {
        for (Sort.Order order: sort) {
            String by = order.getProperty();
            Sort.Direction dir = order.getDirection();

            if ("name".equals(by)) {
                orderClause.append("l." + "name".toUpperCase() + " ").append(dir.name());
            }
        }
    }

    private void buildTypeClause(Integer type, StringBuilder whereClause, List<Object> params) {
        // A null type adds no condition, so labels of every type match.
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
        // Counts non-deleted teams whose label_id equals this label's id.
        Query q = Query.select().where(
                "label_id".toUpperCase() + " = ? AND "
                        + "deleted".toUpperCase() + " = ?",
                labelId, false);

        return ao.count(TeamEntity.class, q);
    }

    @Override
    public Label update(Long companyId, LabelVo labelVo) {
        // Name, initials and type are always overwritten, while deleted changes only when the
        // value supplies one, so a null keeps the stored flag.
        LabelEntity update = ao.get(LabelEntity.class, labelVo.getId());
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
      if (labels != null && !labels.isEmpty()) {
          // Builds one placeholder per name, and lower-cases each name to match LOWER(name); type
          // and false follow in the order of the remaining placeholders.
          String nameCommaList = String.join(", ", Iterables.transform(labels, Functions.constant("?")));
          List<Object> paramArray = new ArrayList<>();
          for (String label : labels) {
              paramArray.add(StringUtils.lowerCase(label));
          }
          paramArray.add(type);
          paramArray.add(false);

          String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
          StringBuilder whereClause = new StringBuilder();
          whereClause.append(" LOWER( " + nameColumn + ")")
                     .append(" IN (").append(nameCommaList).append(")")
                     .append(" AND ").append("type".toUpperCase()).append(" = ? ")
                     .append(" AND ").append("deleted".toUpperCase()).append(" = ? ");

          Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
          LabelEntity[] entities = ao.find(LabelEntity.class, q);
          List<LabelEntity> lst = Arrays.asList(entities);
          return LabelConverter.labelEntityListToVos(lst, new LabelConverterConfig());
      } else {
        // Unlike findByIds, null or empty input gives an empty list.
        return new ArrayList<>();
      }
    }

    @Override
    public Label findByName(Long companyId, Integer type, String name) {
        // The name is trimmed and lower-cased before comparison; when several rows match only the
        // first is converted, and no match returns null.
        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        LabelEntity[] entities = ao.find(LabelEntity.class, Query.select().where(
                "type".toUpperCase() + " = ? "
                        + "AND LOWER(" + nameColumn + ") = ? "
                        + "AND " + "deleted".toUpperCase() + " = ? ",
                type, name.trim().toLowerCase(), false));

        Label label = null;
        if (entities.length > 0) {
            label = LabelConverter.labelEntityToVo(entities[0], new LabelConverterConfig());
        }
        return label;
    }
}
