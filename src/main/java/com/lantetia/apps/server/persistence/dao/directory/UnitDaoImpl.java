/*
 * Manages organisational units in ActiveObjects, treating IS_DELETED as a soft-delete flag that
 * every lookup and update honours. Names are compared trimmed and lower-cased against LOWER of the
 * quoted NAME column, so lookups and duplicate checks ignore case. findAll also fills in each
 * unit's team count, using one grouped JDBC query inside a read-only transaction. Create and
 * modify calls record audit information through AuthenticationContext. getUsersUnits walks unit,
 * team and user-team joins to find the units a user reaches through active teams.
 */
package com.lantetia.apps.server.persistence.dao.directory;

import com.lantetia.apps.persistence.dao.directory.UnitDao;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.server.converter.UnitConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.directory.UnitVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UnitDaoImpl implements UnitDao<Unit> {
    private static Logger logger = LoggerFactory.getLogger(UnitDaoImpl.class);
	
	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
	private final TransactionalExecutorFactory transactionalExecutorFactory;
	
	@Inject
	public UnitDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authContext,
			@ComponentImport TransactionalExecutorFactory transactionalExecutorFactory) {
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authContext;
		this.transactionalExecutorFactory = transactionalExecutorFactory;
	}
	
	@Override
	public List<Unit> findAll(final Long companyId,String searchBy) {
		searchBy = "%"+(searchBy == null ? "" : searchBy.toLowerCase())+"%";
		StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
		qStr.append("LOWER(").append(nameColumn).append(") LIKE (?)");
		UnitEntity[] entities = ao.find(UnitEntity.class, Query.select().where(qStr.toString(), false,searchBy));
		List<Unit> units = TransformUtils.toUnitImplCollection(entities);
		setTeamCounts(units);
		return units;
	}

	/**
	 * Sets the number of non-deleted teams on each unit, counted in one grouped query.
	 */
	private void setTeamCounts(List<Unit> units) {
		if (CollectionUtils.isEmpty(units)) {
			return ;
		}
		Map<Long, Unit> map = units.stream().collect(
				Collectors.toMap(Unit::getId, Function.identity()));
		List<Long> ids = units.stream().map(Unit::getId).collect(Collectors.toList());
		// Runs in a read-only transaction, which supplies the JDBC connection the hand-built query
		// needs.
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
		executor.execute((connection) -> {
			try {
				// placeholder column, replaced by COUNT(...) in the generated SQL
				String dummyCountField = "DUMMY_COUNT_FIELD";
				StringBuilder fields = new StringBuilder();
				fields.append("unit_id".toUpperCase()).append(", ").append(dummyCountField);
				// JdbcQuery renders SQL only from named fields, so a placeholder column is
				// selected and then swapped in the text for COUNT(UNIT_ID). Both names go through
				// processId so the quoting matches. The result is one row per unit: unit id, then
				// team count.
				JdbcQuery query = new JdbcQuery(connection, ao, fields.toString(), false);
				query.from(TeamEntity.class);
				
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				where.append("deleted".toUpperCase()).append(" = ?");
				params.add(false);
				where.append(" AND ");
				where.append("unit_id".toUpperCase()).append(" IN (")
						.append(String.join(", ", Iterables.transform(ids, Functions.constant("?")))).append(")");
				params.addAll(ids);
				// Grouping by UNIT_ID pairs with the COUNT below. Params are listed in placeholder
				// order: the deleted flag, then the ids.
				query.where(where.toString(), params.toArray()).group("unit_id".toUpperCase());
				String sql = query.getSql(TeamEntity.class);
				StringBuilder countField = new StringBuilder();
				countField.append("COUNT(")
					.append(query.processId("unit_id".toUpperCase())).append(")");
				sql = sql.replaceFirst(query.processId(dummyCountField), countField.toString());
				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(stmt);
					query.setQueryStatementProperties(stmt);
					try(ResultSet rs = stmt.executeQuery()) {
						query.setQueryResultSetProperties(rs);
						while (rs.next()) {
							Long unitId = rs.getLong(1);
							Integer count = rs.getInt(2);
							// The check skips ids the query returns that are not in the list.
							if (map.containsKey(unitId)) {
								map.get(unitId).setTeamCount(count);
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("Error in setTeamCounts",e);
			}
	        return null;
		});
	}

	@Override
	public Unit create(final Long companyId, UnitVo unitVo) {
		UnitEntity unit = ao.create(UnitEntity.class, new DBParam("name".toUpperCase(), 
				unitVo.getName()), new DBParam("is_deleted".toUpperCase(), 
						unitVo.getIsDeleted()));
		AOUtils.setAuditInfoOnCreate(unit, authContext);
		return TransformUtils.toUnitImpl(unit);
	}

	@Override
	public boolean checkDuplicateByName(final Long companyId, Long id, String name) {
		id = (id == null) ? 0 : id;
		name = name != null ? name.trim().toLowerCase() : "";
		StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
		qStr.append("LOWER(").append(nameColumn).append(") = ?");
		qStr.append(" AND ");
		qStr.append("id".toUpperCase()).append(" != ?");
		Query q = Query.select().where(qStr.toString(), false, name, id);
		return ao.count(UnitEntity.class, q) > 0;
	}

	@Override
	public Optional<Unit> findById(final Long companyId, Long id) {
		UnitEntity unit = ao.get(UnitEntity.class, id);
		if (unit != null && !unit.getIsDeleted()) {
			
			return  Optional.ofNullable(UnitConverter.unitEntityToVo(unit));
		}
		return Optional.empty();
	}

	@Override
	public Unit update(final Long companyId, UnitVo unitVo) {
		UnitEntity unit = ao.get(UnitEntity.class, unitVo.getId());
		if (unit != null && !unit.getIsDeleted()) {
			unit.setName(unitVo.getName());
			unit.save();
			AOUtils.setAuditInfoOnModify(unit, authContext);
			return TransformUtils.toUnitImpl(unit);
		} else
			return null;
	}

	@Override
	public void delete(final Long companyId, Long unitId) {
		UnitEntity unit = ao.get(UnitEntity.class, unitId);
		if (unit != null && !unit.getIsDeleted()) {
			unit.setIsDeleted(true);
			unit.save();
			AOUtils.setAuditInfoOnModify(unit, authContext);
		}
	}

	@Override
	public Optional<Unit> findByName(final Long companyId, String name) {
		name = name != null ? name.trim().toLowerCase() : "";
		StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
		qStr.append("LOWER(").append(nameColumn).append(") = ?");
		UnitEntity[] units = ao.find(UnitEntity.class, Query.select().where(qStr.toString(), false, name));
		if (units != null && units.length > 0) {
			return Optional.ofNullable(TransformUtils.toUnitImpl(units[0]));
		}
		return Optional.empty();
	}
	
	/**
	 * Returns the distinct units of the active, non-deleted teams the user belongs to.
	 */
	public List<Unit> getUsersUnits(Long companyId, Long userId) {
		Query query = Query.select().from(UnitEntity.class).alias(UnitEntity.class, "un");
		StringBuilder on = new StringBuilder();
		on.append("un.").append("id".toUpperCase());
		on.append(" = ");
		on.append("t.").append("unit_id".toUpperCase());
		query.join(TeamEntity.class, on.toString()).alias(TeamEntity.class, "t");
		on = new StringBuilder();
		on.append("t.").append("id".toUpperCase());
		on.append(" = ");
		on.append("ut.").append("team_id".toUpperCase());
		query.join(UserTeamEntity.class, on.toString()).alias(UserTeamEntity.class, "ut");
		List<Object> params = new ArrayList<Object>();
		StringBuilder qStr = new StringBuilder();
		qStr.append("un.").append("is_deleted".toUpperCase()).append(" = ?");
		params.add(false);
		qStr.append(" AND ");
		qStr.append("t.").append("deleted".toUpperCase()).append(" = ?");
		params.add(false);
		qStr.append(" AND ");
		qStr.append("t.").append("is_active".toUpperCase()).append(" = ?");
		params.add(true);
		qStr.append(" AND ");
		qStr.append("ut.").append("user_id".toUpperCase()).append(" = ?");
		params.add(userId);
		query.where(qStr.toString(), params.toArray());
		UnitEntity[] entities = ao.find(UnitEntity.class, query);
		// A user in several teams of one unit yields one row per team. The HashSet collapses these
		// rows, which also loses the query order.
		Set<UnitEntity> units = new HashSet<>(Arrays.asList(entities));
		return TransformUtils
				.toUnitImplCollection(units.toArray(new UnitEntity[units.size()]));
	}
}
