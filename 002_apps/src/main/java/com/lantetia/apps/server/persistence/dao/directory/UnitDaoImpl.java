/*
 * Stores units through ActiveObjects with soft deletion through IS_DELETED. Duplicate checks and
 * lookups by name compare trimmed, lower-cased names. findAll adds to each unit the number of
 * non-deleted teams pointing at it, counted by one grouped JDBC query run inside a SAL
 * transactional executor. getUsersUnits walks the unit, team and user-team joins to find the units
 * of a user's active teams.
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
	/**
	 * Supplies the read-only executor that gives setTeamCounts its JDBC connection.
	 */
	private final TransactionalExecutorFactory transactionalExecutorFactory;
	
	/**
	 * 
	 * @param ao
	 *            {@link ActiveObjects}
	 */
	@Inject
	public UnitDaoImpl(@ComponentImport final ActiveObjects ao,
			final AuthenticationContext authContext,
	      @ComponentImport TransactionalExecutorFactory transactionalExecutorFactory
	) {
		// A null ActiveObjects fails here, at construction, rather than on first use.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authContext;
		this.transactionalExecutorFactory = transactionalExecutorFactory;
	}

	@Override
	public List<Unit> findAll(Long companyId, String searchBy) {
		// Wraps the lower-cased search text in LIKE wildcards: Ops becomes %ops%, and null becomes
		// %%, which matches any non-null name.
		searchBy = "%" + ((searchBy == null) ? "" : searchBy.toLowerCase()) + "%";
		final StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		String nameColumn  = DaoHelper.quote("name".toUpperCase(), ao);
		qStr.append("LOWER(").append(nameColumn).append(") LIKE (?)");

		UnitEntity[] entities = ao.find(UnitEntity.class,
		                            Query.select()
		                                 .where(qStr.toString(), false, searchBy)
		);

		List<Unit> units = TransformUtils.toUnitImplCollection(entities);
		setTeamCounts(units);

		return units;
	}

	/**
	 * Sets teamCount on each unit in place from one grouped count query. Units with no non-deleted
	 * team get no row back and keep their previous teamCount. Any exception is logged and
	 * swallowed, so a failed count leaves the units as loaded. Unit ids must be distinct, because
	 * Collectors.toMap throws on a duplicate key.
	 */
	private void setTeamCounts(List<Unit> units) {
		if(CollectionUtils.isEmpty(units)) {
			return;
		}

		Map<Long, Unit> map = units.stream().collect(Collectors.toMap(Unit::getId, Function.identity()));
		List<Long> ids = units.stream().map(Unit::getId).collect(Collectors.toList());
		// Read-only executor that does not require a new transaction.
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);

		executor.execute(connection -> {
			try {
				//JDBC QUERY to get Team Count for Units
				String dummyCountField = "DUMMY_COUNT_FIELD";
				StringBuilder fields = new StringBuilder();
				// Dummy field, replaced below with COUNT(UNIT_ID) in the generated SQL
				fields.append("unit_id".toUpperCase()).append(", ").append(dummyCountField);
				JdbcQuery query = new JdbcQuery(connection, ao, fields.toString(), false);
				query.from(TeamEntity.class);

				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<>();

				// 1. Deleted
				where.append("deleted".toUpperCase()).append(" = ?");
				params.add(false);

				// 2. Filter by ids in range
				where.append(" AND ");
				where.append("unit_id".toUpperCase()).append(" IN (")
						.append(String.join(", ", Iterables.transform(ids, Functions.constant("?"))))
						.append(")");
				params.addAll(ids);

				// group by team's unit id
				query.where(where.toString(), params.toArray()).group("unit_id".toUpperCase());

				// replaceFirst looks for the placeholder as processId renders it, so the match
				// carries whatever quoting the generated SQL uses. Only the first occurrence, the
				// select-list entry, is replaced.
				String sql = query.getSql(TeamEntity.class);

				StringBuilder countField = new StringBuilder();
				countField.append("COUNT(").append(query.processId("unit_id".toUpperCase())).append(")");
				sql = sql.replaceFirst(query.processId(dummyCountField), countField.toString());

				// Parameters bind in the order they were added: false first, then the unit ids.
				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(stmt);
					query.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						query.setQueryResultSetProperties(rs);
						while (rs.next()) {
							// Column 1 is UNIT_ID and column 2 is the count, following the patched
							// select list. Example: units 3 and 8 with two and five live teams
							// give the rows (3, 2) and (8, 5).
							Long unitId = rs.getLong(1);
							Integer count = rs.getInt(2);
							// Rows for ids not in the map are ignored.
							if(map.containsKey(unitId)) {
								map.get(unitId).setTeamCount(count);
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("Error in setTeamCounts", e);
			}
			// The executor callback must return a value, and none is needed here.
			return null;
		});

	}

	/**
	 * Inserts NAME and IS_DELETED from unitVo, then sets create audit info on the new entity
	 * before converting it.
	 */
	@Override
	public Unit create(Long companyId, UnitVo unitVo) {
		final UnitEntity unit = ao.create(UnitEntity.class, 
														new DBParam("name".toUpperCase(), unitVo.getName()),
														new DBParam("is_deleted".toUpperCase(), unitVo.getIsDeleted()));

		AOUtils.setAuditInfoOnCreate(unit, authContext);

		return TransformUtils.toUnitImpl(unit);
	}

	/**
	 * Returns true when another non-deleted unit has the same name after trimming and
	 * lower-casing. The unit's own id is excluded, and a null id becomes 0 so the parameter is
	 * never null. A null name is compared as the empty string.
	 */
	@Override
	public boolean checkDuplicateByName(Long companyId, Long id, String name) {
		id = (id == null) ? 0 : id;
		name = (name != null) ? name.trim().toLowerCase() : "";
		final StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		String nameColumn  = DaoHelper.quote("name".toUpperCase(), ao);
		qStr.append("LOWER(").append(nameColumn).append(") = ?");
		qStr.append(" AND ");
		qStr.append("id".toUpperCase()).append(" != ?");

		Query q = Query.select().where(qStr.toString(), false, name, id);
		return ao.count(UnitEntity.class, q) > 0;
	}

	/**
	 * Unknown and soft-deleted units both give an empty Optional.
	 */
	@Override
	public Optional<Unit> findById(Long companyId, Long id) {
		UnitEntity unit = ao.get(UnitEntity.class, id);
		if (unit != null && !unit.getIsDeleted()) {
			return Optional.ofNullable(UnitConverter.unitEntityToVo(unit));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Renames a live unit and records modify audit info; only the name is taken from unitVo.
	 * Returns null when the id is unknown or the unit is deleted.
	 */
	@Override
	public Unit update(Long companyId, UnitVo unitVo) {
		UnitEntity unit = ao.get(UnitEntity.class, unitVo.getId());
		if (unit != null && !unit.getIsDeleted()) {
			unit.setName(unitVo.getName());
			unit.save();
			AOUtils.setAuditInfoOnModify(unit, authContext);

			return TransformUtils.toUnitImpl(unit);
		}
		return null;
	}

	/**
	 * Soft delete. An unknown or already deleted unit is left alone without error.
	 */
	@Override
	public void delete(Long companyId, Long unitId) {
		UnitEntity unit = ao.get(UnitEntity.class, unitId);
		if (unit != null && !unit.getIsDeleted()) {
			unit.setIsDeleted(true);
			unit.save();
			AOUtils.setAuditInfoOnModify(unit, authContext);
		}
	}

	/**
	 * Uses the same normalization as checkDuplicateByName. If several live units match, the first
	 * returned row is used.
	 */
	@Override
	public Optional<Unit> findByName(Long companyId, String name) {
		name = (name != null) ? name.trim().toLowerCase() : "";
		final StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		String nameColumn  = DaoHelper.quote("name".toUpperCase(), ao);
		qStr.append("LOWER(").append(nameColumn).append(") = ?");

		UnitEntity[] units = ao.find(UnitEntity.class,
		                           Query.select()
		                                .where(qStr.toString(), false, name)
		);

		if (units != null && units.length > 0) {
			return Optional.ofNullable(TransformUtils.toUnitImpl(units[0]));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Finds live units that have a non-deleted, active team containing the user. The joins link
	 * the unit id to the team's UNIT_ID and the team id to the user-team TEAM_ID.
	 */
	@Override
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

		// Parameters are added in the same order as their placeholders: false, false, true,
		// userId.
		final List<Object> params = new ArrayList<>();
		final StringBuilder qStr = new StringBuilder();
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

		// the joins can return the same unit once per team, so drop duplicates
		Set<UnitEntity> units = new HashSet<>(Arrays.asList(entities));

		// Passing the entities through a set drops the row order from the query, so the returned
		// list has no defined order.
		return TransformUtils.toUnitImplCollection(units.toArray(new UnitEntity[units.size()]));
	}
}
