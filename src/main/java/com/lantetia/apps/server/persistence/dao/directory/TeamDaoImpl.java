/*
 * Reads and writes team records through Active Objects. Simple lookups use entity calls such as
 * get, find, count, create and stream, while paged listings, grouped counts and hierarchy walks
 * build SQL by hand and run it over a JDBC connection from a read-only transactional executor.
 * Most mutating methods follow one order: convert the entity to a Team snapshot, change and save
 * the entity, convert it again, attach the snapshot as old state and write a history row under the
 * current history revision. Teams are soft-deleted, so most reads filter on DELETED = false. Team
 * logo files are stored, resolved and deleted in a fixed folder under the Jira home directory, and
 * getHistory rebuilds per-revision change lists from the stored history JSON.
 */
package com.lantetia.apps.server.persistence.dao.directory;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UnitConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.TeamDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.TeamConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.TeamBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.TeamHistoryVo;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamFilter;
import com.lantetia.apps.vo.directory.TeamVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Spring component serving TeamDao for Team. Its fields are the injected collaborators, a logger
 * and string constants, so calls share no mutable state.
 */
@Component
public class TeamDaoImpl implements TeamDao<Team> {

	/**
	 * Records errors that are caught inside executor callbacks, and the outcome of logo-file
	 * deletion.
	 */
	private Logger logger = LoggerFactory.getLogger(TeamDaoImpl.class);

	/**
	 * Backs every entity read and write, and is handed to JdbcQuery and DaoHelper so generated SQL
	 * uses the right table and column names.
	 */
	private final ActiveObjects ao;
	/**
	 * Passed to the AOUtils audit helpers when a team is created or modified.
	 */
	private final AuthenticationContext authContext;
	/**
	 * Each JDBC-based method opens its own executor with createExecutor(true, false) and runs its
	 * SQL inside the callback on the connection it supplies.
	 */
	private final TransactionalExecutorFactory transactionalExecutorFactory;
	/**
	 * Read for the SUPPORT_MULTIPLE_UNITS setting, which decides whether unit filters apply in
	 * findAll and searchForPicker.
	 */
	private final SettingDao<Setting> settingDao;
	/**
	 * Supplies the "app.endpoint.alias" value used when building logo URLs.
	 */
	private final ApplicationPropertiesProvider applicationPropertiesProvider;


	/**
	 * Appended after a column name to form an equality test with one bind placeholder, so every
	 * use must be matched by exactly one parameter added in the same position.
	 */
	private static final String EQUAL_ASSIGN = " = ? ";
	private static final String AND = " AND ";
	/**
	 * Used to select teams that have no label or no unit.
	 */
	private static final String IS_NULL = "IS NULL";
	/**
	 * Placed in the outer history query and later replaced textually with the inner query's SQL,
	 * once both statements have been generated.
	 */
	private static final String TH_SUBQUERY_TOKEN = "$TEAM_HISTORY_SUB_QUERY$";
	/**
	 * JSON key that names the changed field in each history entry.
	 */
	private static final String FIELD="field";
	/**
	 * Used only to resolve the user who created a history revision.
	 */
	private final UserDao<User> userDao;

	/**
	 * Only ao is null-checked. The other collaborators are stored as given.
	 */
	@Inject
	public TeamDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext,
			@ComponentImport TransactionalExecutorFactory transactionalExecutorFactory, SettingDao<Setting> settingDao,
			ApplicationPropertiesProvider applicationPropertiesProvider, UserDao<User> userDao) {
		this.ao = Preconditions.checkNotNull(ao);
		authContext = authenticationContext;
		this.transactionalExecutorFactory = transactionalExecutorFactory;
		this.settingDao = settingDao;
		this.applicationPropertiesProvider = applicationPropertiesProvider;
		this.userDao = userDao;
	}

	@Override
	public boolean checkDuplicateByName(Long companyId, Long id, String name) {
		// A null id becomes 0, so a team not yet saved is compared against every non-deleted team.
		// Example: name "Ops" with id 12 returns true when some other non-deleted team is named
		// "ops" (case ignored) and its id is not 12. The name must be non-null, because it is
		// lowercased before binding.
		id = (id == null) ? 0 : id.longValue();
		Query q = Query.select().where(
				"deleted".toUpperCase() + " = ? AND LOWER(" + '"' + "name".toUpperCase() + '"' + ") = ? AND "
						+ "id".toUpperCase() + " != ? ",
				new Object[] { false, name.toLowerCase(), id });
		int total = ao.count(TeamEntity.class, q);

		return total > 0;
	}

	/**
	 * Returns one page of non-deleted teams joined to their parent, lead, label and unit, filtered
	 * by the TeamFilter. The total comes from a separate count query over the same joins and
	 * conditions.
	 */
	@Override
	public Page<Team> findAll(Long companyId, TeamFilter tf, Pageable pageable) {
		// A null filter is treated as an empty one, so only the deleted test applies.
		TeamFilter filter = tf != null ? tf : new TeamFilter();
		Optional<Setting> settingOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		// The unit filter is honoured only when the setting exists and its value parses as "true".
		// A missing setting, or any other value, gives false.
		boolean unitsEnabled = settingOpt.map(e -> e.getValue()).map(e -> Boolean.parseBoolean(e)).orElse(false);
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
		Page<Team> result = executor.execute(connection -> {
			// The select list comes from TeamBuilder, so the column order matches what
			// TeamBuilder.build reads from each row.
			String fieldsStr = StringUtils.join(TeamBuilder.getFields(), ",");
			List<Team> teamVos = new ArrayList<>();
			int total = 0;
			try {
				Sort sort = pageable.getSort();

				// With no sort requested, teams are ordered by name ascending.
				if (sort.isUnsorted()) {
					sort = Sort.by(Sort.Direction.ASC, "name");
				}
				// The aliases t, pt, u, l and ut are the ones the where and order clauses below
				// refer to. LEFT joins keep teams that have no parent, lead, label or unit.
				JdbcQuery teamsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				teamsQuery.from(TeamEntity.class).alias(TeamEntity.class, "t");

				StringBuilder on = new StringBuilder();
				on.append("t.").append("parent_id".toUpperCase());
				on.append(" = ");
				on.append("pt.").append("id".toUpperCase());
				teamsQuery.join(TeamEntity.class, on.toString(), "LEFT").joinAlias(TeamEntity.class, "pt");

				on = new StringBuilder();
				on.append("t.").append("lead_id".toUpperCase());
				on.append(" = ");
				on.append("u.").append("id".toUpperCase());
				teamsQuery.join(UserEntity.class, on.toString(), "LEFT").alias(UserEntity.class, "u");

				on = new StringBuilder();
				on.append("t.").append("label_id".toUpperCase());
				on.append(" = ");
				on.append("l.").append("id".toUpperCase());
				teamsQuery.join(LabelEntity.class, on.toString(), "LEFT").alias(LabelEntity.class, "l");

				on = new StringBuilder();
				on.append("t.").append("unit_id".toUpperCase());
				on.append(" = ");
				on.append("ut.").append("id".toUpperCase());
				teamsQuery.join(UnitEntity.class, on.toString(), "LEFT").alias(UnitEntity.class, "ut");
				
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				
				// This is the base condition, and every later filter is prefixed with AND.
				// Example: leadIds [5, 9] extends it to "t.DELETED = ? AND t.LEAD_ID IN (?, ?)"
				// with params [false, 5, 9].
				whereClause.append("t.").append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
				params.add(false);
				
				
				if (CollectionUtils.isNotEmpty(filter.getLeadIds())) {
					whereClause.append(AND);
					whereClause.append("t.").append("lead_id".toUpperCase()).append(" IN (");
					String csvPlaceHolder = String.join(", ",
							Iterables.transform(filter.getLeadIds(), Functions.constant("?")));
					whereClause.append(csvPlaceHolder).append(")");
					params.addAll(filter.getLeadIds());
				}
				
				if (CollectionUtils.isNotEmpty(filter.getParentIds())) {
					whereClause.append(AND);
					whereClause.append("t.").append("parent_id".toUpperCase()).append(" IN (");
					String csvPlaceHolder = String.join(", ",
							Iterables.transform(filter.getParentIds(), Functions.constant("?")));
					whereClause.append(csvPlaceHolder).append(")");
					params.addAll(filter.getParentIds());
				}
				
				if (CollectionUtils.isNotEmpty(filter.getLabelIds())) {
					whereClause.append(AND);
					whereClause.append("t.").append("label_id".toUpperCase()).append(" IN (");
					String csvPlaceHolder = String.join(", ",
							Iterables.transform(filter.getLabelIds(), Functions.constant("?")));
					whereClause.append(csvPlaceHolder).append(")");
					params.addAll(filter.getLabelIds());
				}
				
				if (CollectionUtils.isNotEmpty(filter.getTeamIds())) {
					whereClause.append(AND);
					whereClause.append("t.").append("id".toUpperCase()).append(" IN (");
					String csvPlaceHolder = String.join(", ",
							Iterables.transform(filter.getTeamIds(), Functions.constant("?")));
					whereClause.append(csvPlaceHolder).append(")");
					params.addAll(filter.getTeamIds());
				}

				// Unit ids are ignored unless the multiple-units setting is on.
				if (unitsEnabled && CollectionUtils.isNotEmpty(filter.getUnitIds())) {
					whereClause.append(AND);
					whereClause.append("t.").append("unit_id".toUpperCase()).append(" IN (");
					String csvPlaceHolder = String.join(", ",
							Iterables.transform(filter.getUnitIds(), Functions.constant("?")));
					whereClause.append(csvPlaceHolder).append(")");
					params.addAll(filter.getUnitIds());
				}

				// A null isActive leaves active and inactive teams in the result.
				if (filter.getIsActive() != null) {
					whereClause.append(AND);
					whereClause.append("t.").append("is_active".toUpperCase()).append(EQUAL_ASSIGN);
					params.add(filter.getIsActive());
				}

				// Case-insensitive contains match on the team name, with processId quoting the
				// column. Example: search text "QA" binds "%qa%".
				if (StringUtils.isNotEmpty(filter.getSearchText())) {
					whereClause.append(AND);
					whereClause.append("LOWER(").append("t.").append(teamsQuery.processId("name".toUpperCase())).append(") LIKE ?");
					params.add("%" + filter.getSearchText().toLowerCase() + "%");
				}
				
				StringBuilder orderClause = new StringBuilder();

				// The "parent_id" property sorts by the parent's name and "lead_id" by the lead's
				// display name. Any other property is mapped through AOUtils.getFieldName, and a
				// blank mapping is skipped without adding a comma.
				for (Sort.Order order : sort) {

					String by = order.getProperty();
					Sort.Direction dir = order.getDirection();

					if ("parent_id".equals(by)) {
						if (orderClause.length() > 0) {
							orderClause.append(", ");
						}
						orderClause.append("pt.").append("name".toUpperCase());
						orderClause.append(" ").append(dir.name());
					} else if ("lead_id".equals(by)) {
						if (orderClause.length() > 0) {
							orderClause.append(", ");
						}
						orderClause.append("u.").append("display_name".toUpperCase());
						orderClause.append(" ").append(dir.name());
					} else {
						String colName = AOUtils.getFieldName(by, TeamEntity.class);
						if (StringUtils.isNotBlank(colName)) {
							if (orderClause.length() > 0) {
								orderClause.append(", ");
							}
							orderClause.append("t.").append(colName);
							orderClause.append(" ").append(dir.name());
						}
					}
				}
			
				// The where clause must be set before the count SQL is taken, so that both
				// statements share the same conditions and parameters.
				teamsQuery.where(whereClause.toString(), params.toArray());

				// The count SQL is produced before order, limit and offset are applied, so the
				// total covers every matching team rather than only the current page.
				String countSql = teamsQuery.getSql(TeamEntity.class, true);

				teamsQuery.order(orderClause.toString());
				// The page offset, a long, is cast to int for JdbcQuery.
				teamsQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
				String sql = teamsQuery.getSql(TeamEntity.class);
				
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					teamsQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						// A count query that returns no row is treated as a total of 0.
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					// The page query runs only when the count found at least one team.
					if (total > 0) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
							teamsQuery.setParameters(stmt);
							teamsQuery.setQueryStatementProperties(stmt);
							try (ResultSet rs = stmt.executeQuery()) {
								teamsQuery.setQueryResultSetProperties(rs);
								while (rs.next()) {
									Team teamVo = TeamBuilder.build(rs);
									teamVos.add(teamVo);
								}
							}
						}
					}
				}
				
			} catch (Exception e) {
				// Any exception is logged and not rethrown. The callback still returns a page with
				// whatever rows were gathered and the total that was counted, which is an empty
				// page with total 0 when the failure comes early.
				logger.error("Exception in findAll", e);

			}
			return new PageImpl<>(teamVos, pageable, total);
		});
		return result;
	}

	
	@Override
	@Deprecated
	public Optional<Team> findById(Long companyId, Long id) {
		Optional<Team> team = Optional.ofNullable(null);
		TeamEntity teamEntity = ao.get(TeamEntity.class, id);

		if (teamEntity != null && teamEntity.getDeleted() == false) {
			team = Optional.ofNullable(TransformUtils.toTeamImpl(teamEntity));
		}

		return team;
	}

	@Override
	public Optional<Team> findById(Long companyId, Long id, TeamConverterConfig teamConverterConfig) {
		Optional<Team> team = Optional.ofNullable(null);
		TeamEntity teamEntity = ao.get(TeamEntity.class, id);

		if (teamEntity != null && teamEntity.getDeleted() == false) {
			team = Optional.ofNullable(TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig));
		}
		return team;
	}
	
	
	@Override
	public Page<User> findUsers(Long companyId, Long id, Pageable pageable) {

		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
		Page<User> result = executor.execute(connection -> {
			List<User> users = new ArrayList<>();
			int total = 0;
			try {
				StringBuilder fldStr = new StringBuilder();
				// These columns are what each result row carries into
				// UserBuilder.buildSchemeUserFromResultSet, so the list and the builder must
				// change together.
				fldStr.append("U.").append("id".toUpperCase());
				fldStr.append(", U.").append("key".toUpperCase());
				fldStr.append(", U.").append("display_name".toUpperCase());
				fldStr.append(", U.").append("status".toUpperCase());
				fldStr.append(", U.").append("designation_id".toUpperCase());
				fldStr.append(", D.").append("name".toUpperCase());

				JdbcQuery usersQuery = new JdbcQuery(connection, ao, fldStr.toString(), false);
				usersQuery.from(UserEntity.class).alias(UserEntity.class, "U");
				
				StringBuilder joinOn = new StringBuilder();
				joinOn.append("U.").append("designation_id".toUpperCase());
				joinOn.append(" = ");
				joinOn.append("D.").append("id".toUpperCase());
				// The LEFT join keeps users with no designation. The plain join to the membership
				// table, together with the team condition, limits rows to members of this team.
				usersQuery.join(DesignationEntity.class, joinOn.toString(), "LEFT").alias(DesignationEntity.class, "D");

				joinOn = new StringBuilder();
				joinOn.append("U.").append("id".toUpperCase());
				joinOn.append(" = ");
				joinOn.append("ut.").append("user_id".toUpperCase());
				usersQuery.join(UserTeamEntity.class, joinOn.toString()).alias(UserTeamEntity.class, "ut");

				StringBuilder where = new StringBuilder();
				where.append("ut.").append("team_id".toUpperCase());
				where.append(EQUAL_ASSIGN);

				// The single placeholder in "ut.TEAM_ID = ?" is bound to the team id.
				usersQuery.where(where.toString(), id);
				// The count SQL is taken before ordering and paging, so the total covers all
				// members.
				String totalSql = usersQuery.getSql(UserEntity.class, true);
				StringBuilder orderClause = new StringBuilder();
				buildFindUsersOrderClause(orderClause, pageable);

				usersQuery.order(orderClause.toString());
				usersQuery.offset((int)pageable.getOffset());
				usersQuery.limit(pageable.getPageSize());
				String sql = usersQuery.getSql(UserEntity.class);

				try (PreparedStatement countStmt = connection.prepareStatement(totalSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					usersQuery.setParameters(countStmt);
					try (ResultSet rsCount = countStmt.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					if (total > 0) {
						// The page query runs only when the team has at least one member.
						executeFindUsersQuery(connection, usersQuery, sql, users);
					}
				}
			} catch (Exception e) {
				// Failures are logged and an empty or partial page is returned instead of an
				// exception.
				logger.error("Exception in findUsers", e);
			}
			return new PageImpl<>(users, pageable, total);
		});
		// Runs after the transaction returns, so marking the lead uses a separate entity lookup
		// and touches only the users on this page.
		setTeamLeadFlag(result, id);
		return result;
	}

	/**
	 * Runs the page SQL with the bound parameters and statement settings held by usersQuery, and
	 * appends one built User per row to the caller's list.
	 */
	private void executeFindUsersQuery(Connection conn, JdbcQuery usersQuery, String sqlQuery, List<User> users) throws SQLException {

		try (PreparedStatement preparedStmt = conn.prepareStatement(sqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			usersQuery.setParameters(preparedStmt);
			usersQuery.setQueryStatementProperties(preparedStmt);
			
			try (ResultSet rs = preparedStmt.executeQuery()) {
				usersQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					User user = UserBuilder.buildSchemeUserFromResultSet(rs);
					users.add(user);
				}
			}
		}
	}

	private void setTeamLeadFlag(Page<User> result, Long id) {
		// When the team is missing or has no lead, no user is flagged. Otherwise each user whose
		// id equals the lead's id gets isTeamLead set to true.
		TeamEntity team = ao.get(TeamEntity.class, id);
		Long lead = (team != null && team.getLead() != null) ? team.getLead().getId() : null;
		if (lead != null) {
			for (User user : result.getContent()) {
				if (lead.equals(user.getId())) {
					user.setIsTeamLead(true);
				}
			}
		}
	}

	/**
	 * Appends "column direction" pairs for each requested order, defaulting to displayName
	 * ascending. "displayName" maps to U.DISPLAY_NAME and "designation" to D.NAME, and any other
	 * property goes through AOUtils.getFieldName on UserEntity. Example: designation DESC, then
	 * displayName ASC, gives "D.NAME DESC, U.DISPLAY_NAME ASC".
	 */
	private void buildFindUsersOrderClause(StringBuilder orderClause, Pageable pageable) {
		Sort sort = pageable.getSort();

		if (sort.isUnsorted()) {
			sort = Sort.by(Sort.Direction.ASC, "displayName");
		}

		for (Sort.Order order : sort) {
			if (orderClause.length() > 0) {
				orderClause.append(", ");
			}

			String by = order.getProperty();
			Sort.Direction dir = order.getDirection();

			if ("displayName".equals(by)) {
				orderClause.append("U.").append("display_name".toUpperCase());
				orderClause.append(" ").append(dir.name());
			} else if ("designation".equals(by)) {
				orderClause.append("D.").append("name".toUpperCase());
				orderClause.append(" ").append(dir.name());
			} else {
				String colName = AOUtils.getFieldName(by, UserEntity.class);
				if (StringUtils.isNotBlank(colName)) {
					orderClause.append("U.").append(colName);
					orderClause.append(" ").append(dir.name());
				}
			}
		}
	}

	
	@Override
	public Team create(Long companyId, TeamVo team) {
		// Empty description and Jira-group strings are stored as null. Parent, label, lead and
		// unit are stored by id, and each is null when its object is absent from the vo.
		TeamEntity teamEntity = ao.create(TeamEntity.class,
				new DBParam("name".toUpperCase(), team.getName()),
				new DBParam("description".toUpperCase(),
						!StringUtils.equals(team.getDescription(), "") ? team.getDescription() : null),
				new DBParam("deleted".toUpperCase(), team.getDeleted()),
				new DBParam("parent_id".toUpperCase(),
						(team.getParent() != null) ? team.getParent().getId() : null),
				new DBParam("label_id".toUpperCase(),
						(team.getLabel() != null) ? team.getLabel().getId() : null),
				new DBParam("lead_id".toUpperCase(), (team.getLead() != null) ? team.getLead().getId() : null),
				new DBParam("jira_groups".toUpperCase(),
						!StringUtils.equals(team.getJiraGroups(), "") ? team.getJiraGroups() : null),
				new DBParam("is_active".toUpperCase(), team.getIsActive()),
				new DBParam("external_id".toUpperCase(), team.getExternalId()),
				new DBParam("unit_id".toUpperCase(), (team.getUnit() != null) ? team.getUnit().getId() : null));

		// A lead with an id is also added as a membership row, so the lead appears among the
		// team's users.
		if (team.getLead() != null && team.getLead().getId() != null) {
			ao.create(UserTeamEntity.class,
					new DBParam("user_id".toUpperCase(), team.getLead().getId()),
					new DBParam("team_id".toUpperCase(), teamEntity.getId()));

		}

		// The generated id is written back into the caller's TeamVo.
		team.setId(teamEntity.getId());
		// Audit fields are set after the row exists, because the entity is needed first.
		AOUtils.setAuditInfoOnCreate(teamEntity, authContext);
		
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		// A converter config built from nested configs, with the same UserConverterConfig instance
		// passed in two positions, so the INSERTED snapshot includes the related objects it
		// selects.
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new TeamConverterConfig(), userConverterConfig, new LabelConverterConfig(), userConverterConfig, new UnitConverterConfig());
		Team created = TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig);
		createTeamHistory(created, HistoryAction.INSERTED);
		return created;
	}

	@SuppressWarnings("unused")
	@Override
	public Team update(Long companyId, TeamVo team) {
		// Returns null when no team has the vo's id.
		TeamEntity teamEntity = ao.get(TeamEntity.class, team.getId());
		if (teamEntity == null) {
			return null;
		}
		// One config serves both snapshots, so the old and new states carry the same set of
		// related data for the history diff.
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new TeamConverterConfig(), new UserConverterConfig(), new LabelConverterConfig(), null, new UnitConverterConfig()); 
                
		// The old state must be captured before any setter runs, or the history would compare the
		// new values with themselves.
		Team oldState = TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig);    
		teamEntity.setName(team.getName());
		teamEntity.setDescription(team.getDescription());

		// All four references are cleared first, so a parent, label, lead or unit missing from the
		// vo ends up null after the update.
		teamEntity.setLabel(null);
		teamEntity.setLead(null);
		teamEntity.setParent(null);
		teamEntity.setUnit(null);
		if (team.getLabel() != null) {
			LabelEntity labelEntity = ao.get(LabelEntity.class, team.getLabel().getId());
			teamEntity.setLabel(labelEntity);
		}
		// A new lead is also made a member, unless ifUserExists finds a membership row already,
		// which keeps duplicate membership rows from being created here.
		if (team.getLead() != null && team.getLead().getId() != null) {
			UserEntity userEntity = ao.get(UserEntity.class, team.getLead().getId());
			teamEntity.setLead(userEntity);
			boolean ifUserExists = this.ifUserExists(null, team.getId(), team.getLead().getId());
			if (!ifUserExists) {
				ao.create(UserTeamEntity.class,
						new DBParam("user_id".toUpperCase(), team.getLead().getId()),
						new DBParam("team_id".toUpperCase(), teamEntity.getId()));
			}
		}
		if (team.getParent() != null && team.getParent().getId() != null) {
			TeamEntity pEntity = ao.get(TeamEntity.class, team.getParent().getId());
			teamEntity.setParent(pEntity);
		}
		if (team.getUnit() != null && team.getUnit().getId() != null) {
			UnitEntity unit = ao.get(UnitEntity.class, team.getUnit().getId());
			teamEntity.setUnit(unit);
		}
		// An empty Jira-groups string is stored as null. Any other value, null included, is
		// written as given.
		teamEntity.setJiraGroups(StringUtils.equals(team.getJiraGroups(), "") ? null : team.getJiraGroups());

		if (team.getExternalId() != null)
			teamEntity.setExternalId(team.getExternalId());// update external id if recieved
		// The entity is saved before the audit update and before the new state is converted for
		// the history row.
		teamEntity.save();
		AOUtils.setAuditInfoOnModify(teamEntity, authContext);
		Team updated = TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig);
		updated.setOldState(oldState);
		createTeamHistory(updated, HistoryAction.UPDATED);
                
		return updated;

	}

	/**
	 * Writes one TeamHistoryEntity that links the current revision, the team id, the action value
	 * and the JSON produced by team.getHistoryJson(action).
	 */
	private void createTeamHistory(Team team, HistoryAction action) {
		String jsonHistVal = team.getHistoryJson(action);
		// A blank JSON string means there is nothing to record, so no row is written.
		if (StringUtils.isNotBlank(jsonHistVal)) {
			// The revision is taken from HistoryRevisionContext for the current work, and several
			// history rows can share it.
			HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
			if (hr != null) { // if history revision is not created, don't log
				ao.create(TeamHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
						new DBParam("team_id".toUpperCase(), team.getId()),
						new DBParam("action".toUpperCase(), action.value()),
						new DBParam("value".toUpperCase(), jsonHistVal));
			}
		}
	}

	@Override
	public void delete(Long companyId, Long teamId) {
		TeamEntity teamEntity = ao.get(TeamEntity.class, teamId);
		if (teamEntity == null) {
			return;
		}
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig(); 
		Team oldState = TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig);   
		// Here the audit info is set before save, and the DELETED snapshot is converted
		// afterwards.
		teamEntity.setDeleted(Boolean.TRUE);
		AOUtils.setAuditInfoOnModify(teamEntity, authContext);
		teamEntity.save();
		Team updated = TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig);
		updated.setOldState(oldState);
		createTeamHistory(updated, HistoryAction.DELETED);
	}

	@Override
	public List<Team> searchForPicker(Long companyId, String query, Boolean isActive, Pageable pageable, List<Long> units, boolean checkUnit) {
		String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		// The parameter order must follow the placeholders: the LIKE pattern first, then false for
		// DELETED.
		whereClause.append("LOWER(").append(nameColumn).append(") ").append("like (?) AND ")
				.append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
		params.add("%" + query.toLowerCase() + "%");
		params.add(false);

		// Only TRUE narrows the result to active teams. FALSE and null both return active and
		// inactive teams.
		if (isActive != null && Boolean.TRUE.equals(isActive)) {
			whereClause.append(AND).append("is_active".toUpperCase()).append(EQUAL_ASSIGN);
			params.add(isActive);
		}

		Optional<Setting> opt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());

		boolean unitsEnabled = opt.map(e -> e.getValue()).map(e -> Boolean.parseBoolean(e)).orElse(false);

		// With units enabled and checkUnit set, a non-empty unit list limits results to those
		// units. A null or empty list selects only teams that have no unit.
		if (unitsEnabled && checkUnit) {
			if (CollectionUtils.isNotEmpty(units)) {
				whereClause.append(AND).append("unit_id".toUpperCase()).append(" IN (");
				whereClause.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");
				params.addAll(units);
			} else {
				whereClause.append(AND).append("unit_id".toUpperCase()).append(" ").append(IS_NULL);
			}
		}

		Query q = Query.select().where(whereClause.toString(), params.toArray());
		// With no pageable, every match is returned.
		if (pageable != null) {
			q.offset((int) pageable.getOffset()).limit(pageable.getPageSize());
		}
		// Orders by the quoted name column, the same expression the LIKE test uses.
		q.order(nameColumn + " asc");
		TeamEntity[] entities = ao.find(TeamEntity.class, q);
		List<TeamEntity> lst = Arrays.asList(entities);
		return lst.stream().map(TransformUtils::toTeamImpl).collect(Collectors.toList());
	}

	@Override
	public void addUser(Long companyId, Long teamId, Long userId) {
		TeamEntity entity = ao.get(TeamEntity.class, teamId);
		UserEntity user = ao.get(UserEntity.class, userId);
		if (entity == null || user == null) {
			return;
		}
		// The users converter is set so that the old snapshot lists the current members.
		TeamConverterConfig config = new TeamConverterConfig(); 
		UserConverterConfig usersConverterConfig = new UserConverterConfig(); 
		config.setUsersConverterConfig(usersConverterConfig);
		Team oldState = TeamConverter.teamEnityToVo(entity, config);   		
		ao.create(UserTeamEntity.class, new DBParam("team_id".toUpperCase(), teamId),
				new DBParam("user_id".toUpperCase(), userId));
		// The users converter is cleared before the second conversion, and the member set is built
		// by hand from the old snapshot. This relies on User equality when the added user is put
		// into the HashSet.
		config.setUsersConverterConfig(null);
		TeamVo team = TeamConverter.teamEnityToVo(entity, config);   
		Set<User> users = new HashSet<>(oldState.getUsers());
		users.add(UserConverter.userEntityToVo(user, usersConverterConfig)); 
		team.setUsers(users);
		team.setOldState(oldState);
		createTeamHistory(team, HistoryAction.UPDATED);
	}

	@Override
	public void deleteUser(Long companyId, Long teamId, Long userId) {
		TeamEntity entity = ao.get(TeamEntity.class, teamId);
		UserEntity userEntity = ao.get(UserEntity.class, userId);
		if (entity == null || userEntity == null) {
			return;
		}
		TeamConverterConfig teamConvConfig = new TeamConverterConfig(); 
		UserConverterConfig usersConverterConfig = new UserConverterConfig(); 
		teamConvConfig.setUsersConverterConfig(usersConverterConfig);
		// The same user config is used for the lead, so the old snapshot includes the lead's
		// details.
		teamConvConfig.setLeadConverterConfig(usersConverterConfig);
		Team oldState = TeamConverter.teamEnityToVo(entity, teamConvConfig);   
		// Builds "TEAM_ID = ?  AND USER_ID = ? ", bound to teamId and then userId. If no rows
		// match, nothing is deleted.
		StringBuilder qStr = new StringBuilder("team_id".toUpperCase())
				.append(EQUAL_ASSIGN)
				.append(AND)
				.append("user_id".toUpperCase())
				.append(EQUAL_ASSIGN); 
		UserTeamEntity[] userTeam = ao.find(UserTeamEntity.class, Query.select()
				.where(qStr.toString(), 
						teamId, userId));
		ao.delete(userTeam);

		// Remove as team lead if needed
		if (entity.getLead() != null && entity.getLead().getId().equals(userId)) {
			entity.setLead(null);
			entity.save();
		}
		// The new member set is the old set minus the removed user. Removal succeeds only when the
		// converted user equals a set element under User.equals.
		teamConvConfig.setUsersConverterConfig(null);
		TeamVo team = TeamConverter.teamEnityToVo(entity, teamConvConfig);
		Set<User> teamUsers = new HashSet<>(oldState.getUsers());
		teamUsers.remove(UserConverter.userEntityToVo(userEntity, usersConverterConfig)); 
		team.setUsers(teamUsers);
		team.setOldState(oldState);
		createTeamHistory(team, HistoryAction.UPDATED);

	}

	@Override
	public Map<Long, Long> findChildCounts(Long companyId, TeamFilter filter) {
		Map<Long, Long> result = new HashMap<>();
		// A null or empty team-id list returns an empty map without touching the database. The
		// filter itself must be non-null.
		if (!CollectionUtils.isEmpty(filter.getTeamIds())) {

			TransactionalExecutor transactionalExecutor = transactionalExecutorFactory.createExecutor(true, false);
			// PARENT_ID is the only selected column. Combined with the count form of the SQL and
			// the GROUP BY below, each row holds a count and a parent id.
			String fieldsStr = StringUtils.join(
					new String[] {"parent_id".toUpperCase() });
			result = transactionalExecutor.execute(new ConnectionCallback<Map<Long, Long>>() {
				@Override
				public Map<Long, Long> execute(Connection connection) {
					try {
						List<Object> params = new ArrayList<>();
						JdbcQuery teamsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
						teamsQuery.from(TeamEntity.class).alias(TeamEntity.class, "t");
						StringBuilder whereClause = new StringBuilder();

						whereClause
								.append("t.").append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
						params.add(false);

						if (filter.getIsActive() != null) {
							whereClause
									.append(AND)
									.append("t.").append("is_active".toUpperCase()).append(EQUAL_ASSIGN);
							params.add(filter.getIsActive());
						}

						whereClause
								.append(AND)
								.append("t.").append("parent_id".toUpperCase())
								.append(" in (");
						String csvPlaceHolder = Joiner.on(", ")
								.join(Iterables.transform(filter.getTeamIds(), Functions.constant("?")));
						whereClause.append(csvPlaceHolder).append(") ");
						params.addAll(filter.getTeamIds());

						teamsQuery.where(whereClause.toString(), params.toArray());

						Map<Long, Long> childCounts = new HashMap<>();
						// Each row is read as the count in column 1 and the parent id in column 2.
						// Example: teams 4 and 6 under parent 2 and none under parent 3, for team
						// ids [2, 3], give {2: 2}.
						teamsQuery.group("t." + "parent_id".toUpperCase());
						String sql = teamsQuery.getSql(TeamEntity.class, true);
						try (PreparedStatement stmt = connection.prepareStatement(sql,
								ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
							teamsQuery.setParameters(stmt);
							teamsQuery.setQueryStatementProperties(stmt);
							try (ResultSet resultSet = stmt.executeQuery()) {
								while (resultSet.next()) {
									int index = 1;
									int childCount = resultSet.getInt(index++);
									Long parentId = resultSet.getLong(index++);
									childCounts.put(parentId, (long) childCount);
								}
								return childCounts;
							}
						}
					} catch (SQLException e) {
						// Unlike findAll, an SQLException here is wrapped in a RuntimeException
						// and propagates out of the executor to the caller.
						throw new RuntimeException("oh noes!", e);
					}
				}
			});
		}
		return result;
	}

	@Override
	public Map<Long, Long> findUserCounts(Long companyId, TeamFilter filter) {
		// Missing statuses default to ACTIVE and INACTIVE, and the default is written into the
		// caller's filter object.
		if(CollectionUtils.isEmpty(filter.getUserStatuses())) {
			List<Integer> userStatuses = new ArrayList<Integer>();
			userStatuses.add(User.ACTIVE);
			userStatuses.add(User.INACTIVE);
			filter.setUserStatuses(userStatuses);
		}

		StringBuilder qStr = new StringBuilder();

		// Parameters are added in placeholder order: the statuses first, then the team ids.
		List params = new ArrayList<>();
		String commaList = Joiner.on(", ").join(Iterables.transform(filter.getUserStatuses(), Functions.constant("?")));
		qStr.append("u.").append("status".toUpperCase()).append(" IN (").append(commaList).append(")");

		params.addAll(filter.getUserStatuses());

		if (!CollectionUtils.isEmpty(filter.getTeamIds())) {
			commaList = Joiner.on(", ").join(Iterables.transform(filter.getTeamIds(), Functions.constant("?")));
			qStr.append(AND).append("utm.").append("team_id".toUpperCase()).append(" IN (").append(commaList).append(")");

			params.addAll(filter.getTeamIds());
		}

		// Only the membership columns are selected, which is what each streamed UserTeamEntity
		// needs for getTeam().
		String querySelect = String.join(", ", 
				"id".toUpperCase(),
				"user_id".toUpperCase(),
				"team_id".toUpperCase());

		String joinOnQuery = "utm." + "user_id".toUpperCase() + " = u." + "id".toUpperCase();
		
		
		Query where = Query.select(querySelect)
				.alias(UserTeamEntity.class, "utm")
				.alias(UserEntity.class, "u")
				.join(UserEntity.class, joinOnQuery)
				.where(qStr.toString(), params.toArray());

		final Map<Long, Long> map = new HashMap<Long, Long>();

		// Each streamed row adds one to its team's count. Example: rows (team 3, user 1), (team 3,
		// user 2) and (team 7, user 1) give {3: 2, 7: 1}.
		ao.stream(UserTeamEntity.class, where, new EntityStreamCallback<UserTeamEntity, Long>() {
			@Override
			public void onRowRead(UserTeamEntity entity) {
				Long count = map.get(entity.getTeam().getId());
				if(count == null) {
					count = 0L;
				}
				count++;
				map.put(entity.getTeam().getId(), count);
			}
		});

		return map;
	}

	@Override
	public Map<Long, List<User>> findTeamUsersMap(Long companyId, TeamFilter filter) {
		final Map<Long, List<User>> map = new HashMap<Long, List<User>>();
		String querySelect = String.join(", ", 
				"id".toUpperCase(),
				"user_id".toUpperCase(),
				"team_id".toUpperCase());
		String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(filter.getUserStatuses(), Functions.constant("?")));
		List<Object> paramArray = new ArrayList<Object>();
		for(Integer param : filter.getUserStatuses()) {
			paramArray.add(param);
		}
		// FALSE is added last, because "t.DELETED = ?" follows the status placeholders in the
		// where clause.
		paramArray.add(Boolean.FALSE);

		String joinOnQuery1 = "utm." + "user_id".toUpperCase() + " = u." + "id".toUpperCase();
		String joinOnQuery2 = "utm." + "team_id".toUpperCase() + " = t." + "id".toUpperCase();
		
		Query where = Query.select(querySelect)
				.alias(UserTeamEntity.class, "utm")
				.alias(UserEntity.class, "u")
				.join(UserEntity.class, joinOnQuery1)
				.alias(TeamEntity.class, "t")
				.join(TeamEntity.class, joinOnQuery2)
				.where("u."+"status".toUpperCase()+" " + " in (" + placeholderCommaList + ") AND t." + "deleted".toUpperCase() + EQUAL_ASSIGN, paramArray.toArray());

		ao.stream(UserTeamEntity.class, where, new EntityStreamCallback<UserTeamEntity, Long>() {
			@Override
			public void onRowRead(UserTeamEntity entity) {
				// A team's list is created on its first row, and each user is converted with
				// TransformUtils.toUserFromEntity.
				List<User> users = map.get(entity.getTeam().getId());
				if(users == null) {
					users = new ArrayList<User>();
				}
				users.add(TransformUtils.toUserFromEntity(entity.getUser()));
				map.put(entity.getTeam().getId(), users);
			}
		});

		return map;
	}

	@Override
	public List<Team> findAllTeams(Long companyId, TeamConverterConfig teamConverterConfig) {
		Query q = Query.select().where("deleted".toUpperCase() + EQUAL_ASSIGN, false);
		TeamEntity[] teamEntities	= ao.find(TeamEntity.class, q);
		List<TeamEntity> teams	= Lists.newArrayList(teamEntities);
		return  teams.stream().map(uEntity -> TeamConverter.teamEnityToVo(uEntity, teamConverterConfig)).collect(Collectors.toList());
	}

	@Override
	public Team updateTeamLogoKey(Long companyId, Long id, String key) {
		TeamEntity teamEntity = ao.get(TeamEntity.class, id);
		if (teamEntity!=null) {
			teamEntity.setLogoKey(key);
			teamEntity.save();
		}

		return TeamConverter.teamEnityToVo(teamEntity, new TeamConverterConfig());
	}



	@Override
	public Optional<String> findImageUrl(String logoKey, String path) {
		return Optional.ofNullable(path + "/rest/" + applicationPropertiesProvider.getValue("app.endpoint.alias") +"/latest/directory/teams/logo-data/" + logoKey);
	}

	@Override
	public void deleteImageUrl(String logoKey) {
		String jiraHomePath = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();

		// This path must stay identical to the one in updateImageUrl and getImageData, or files
		// written by one method are not found by the others.
		File dataHome = new File(jiraHomePath + File.separator + "data" + File.separator + "upraise"
				+ File.separator + "attachments" + File.separator + "up_teams");

		File file = resolveInFolder(dataHome, logoKey);
		if(file != null && file.delete())
			logger.info("File deleted successfully");
		else
			logger.info("Failed to delete the file");

	}	
	
	@SuppressWarnings("nls")
	@Override
	public void updateImageUrl(String file, String key) {
		// Everything up to and including the first comma is dropped. Example:
		// "data:image/png;base64,AAAA" decodes "AAAA". With no comma, indexOf returns -1, so the
		// whole string is decoded.
		byte[] decodedBytes = Base64.decodeBase64(file.substring(file.indexOf(",") + 1).getBytes());

		String jiraHomePath = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
		File dataHome = new File(jiraHomePath + File.separator + "data" + File.separator + "upraise"
				+ File.separator + "attachments" + File.separator + "up_teams");
		if (!dataHome.exists()) {
			dataHome.mkdirs();
		}
		// This method adds the "team_logo_" prefix itself, while getImageData and deleteImageUrl
		// take the full file name.
		File storedFile = resolveInFolder(dataHome, "team_logo_" + key);
		if (storedFile == null) {
			logger.error("Invalid team logo key");
			return;
		}
		// The stream is closed in finally whether or not the write succeeded, and a close failure
		// is only printed.
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(storedFile);
			outputStream.write(decodedBytes, 0, decodedBytes.length);
		} catch (IOException e) {			
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public File getImageData(String logoKey) {
		String jiraHomePath = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
		File dataHome = new File(jiraHomePath + File.separator + "data" + File.separator + "upraise"
				+ File.separator + "attachments" + File.separator + "up_teams");
		return resolveInFolder(dataHome, logoKey);
	}

	/**
	 * Returns the file only when its canonical path lies inside the folder's canonical path and is
	 * not the folder itself. Example: "a.png" passes, while "../x" and "." give null. A null name
	 * becomes the literal name "null" through String.valueOf.
	 */
	private File resolveInFolder(File folder, String fileName) {
		File file = new File(folder, String.valueOf(fileName));
		try {
			File base = folder.getCanonicalFile();
			File resolved = file.getCanonicalFile();
			if (resolved.toPath().startsWith(base.toPath()) && !resolved.equals(base)) {
				return file;
			}
		} catch (IOException e) {
			logger.error("Could not resolve team logo file", e);
		}
		return null;
	}

	@Override
	public boolean ifUserExists(Long companyId, Long teamId, Long userId) {
		Query q = Query.select().where(
				"user_id".toUpperCase() + " = ?  AND " + "team_id".toUpperCase() + EQUAL_ASSIGN,
				userId, teamId);
		return ao.count(UserTeamEntity.class, q) > 0;
	}

	@Override
	public Long findCount(Long companyId) {
		Query q = Query.select().where("deleted".toUpperCase() + EQUAL_ASSIGN, false);
		return (long) ao.count(TeamEntity.class, q);
	}
	
	@Override
	public Long findLabelAssoTeamCount(Long companyId, Long labelId) {
		Query q = Query.select().where(
				"label_id".toUpperCase() + " = ?  AND " 
				+ "deleted".toUpperCase() + EQUAL_ASSIGN,
				labelId, false);
		return (long) ao.count(TeamEntity.class, q);
	}
	@Override
	public void deleteAllUsers(Long teamId) {
		Query query = Query.select().where("TEAM_ID = ?", new Object[] {teamId});
		int total = ao.count(UserTeamEntity.class, query);
		while (total > 0) {
			UserTeamEntity[] utms = ao.find(UserTeamEntity.class, query.limit(1000));
			ao.delete(utms);	
			total = ao.count(UserTeamEntity.class, query);
		}
	}

	@Override
	public void removeLead(Long companyId, Long teamId) {
		TeamEntity t = ao.get(TeamEntity.class, teamId);
		if (t == null)
			return;
		// The config includes a user converter, so the lead appears in the old snapshot and the
		// cleared lead shows up in the diff.
		TeamConverterConfig teamConvConfig = new TeamConverterConfig(new UserConverterConfig()); 
		Team oldState = TeamConverter.teamEnityToVo(t, teamConvConfig); 
		t.setLead(null);
		t.save();
		Team team = TeamConverter.teamEnityToVo(t, teamConvConfig);
		team.setOldState(oldState);
		createTeamHistory(team, HistoryAction.UPDATED);
	}	

	@Override
	public List<Team> findGroupSyncedTeams(Long companyId, String jiraGroup) {
		StringBuilder qStr = new StringBuilder("deleted".toUpperCase()).append(EQUAL_ASSIGN).append(AND).append("is_active".toUpperCase()).append(EQUAL_ASSIGN).append(AND).append("jira_groups".toUpperCase()).append(" like ?");
		TeamEntity[] teams = ao.find(TeamEntity.class, Query.select().where(qStr.toString(), false, true, "%"+String.valueOf(jiraGroup)+"%"));
		List<TeamEntity> list = Arrays.asList(teams);
		return list.stream().map(team -> TransformUtils.toTeamImpl(team)).collect(Collectors.toList());
	}

	@Override
	public boolean isGroupSynced(Long companyId, String jiraGroup) {
		// The list holds the encoded names joined by ",", so the group must be one whole entry.
		String groups = "jira_groups".toUpperCase(), group = String.valueOf(jiraGroup);
		StringBuilder qStr = new StringBuilder("deleted".toUpperCase()).append(EQUAL_ASSIGN).append(AND).append("is_active".toUpperCase()).append(EQUAL_ASSIGN).append(AND).append("(").append(groups).append(" = ? OR ").append(groups).append(" like ? OR ").append(groups).append(" like ? OR ").append(groups).append(" like ?)");
		// Parameters follow the placeholders: false, true, then the four patterns. Example: stored
		// "a,b,c" matches "b" through "%,b,%" and "a" through "a,%", but "ab" matches none of the
		// four.
		int count = ao.count(TeamEntity.class, Query.select().where(qStr.toString(), false, true, group, group + ",%", "%," + group, "%," + group + ",%"));
		return count > 0;
	}

	@Override
	public List<Team> findAllGroupSyncedTeams(Long companyId, TeamConverterConfig teamConverterConfig) {
		StringBuilder qStr = new StringBuilder("deleted".toUpperCase()).append(EQUAL_ASSIGN).append(AND).append("is_active".toUpperCase()).append(EQUAL_ASSIGN).append(AND).append("jira_groups".toUpperCase()).append(" IS NOT NULL");
		TeamEntity[] teams = ao.find(TeamEntity.class, Query.select().where(qStr.toString(), false, true));
		List<TeamEntity> list = Arrays.asList(teams);
		return list.stream().map(team -> TeamConverter.teamEnityToVo(team, teamConverterConfig)).collect(Collectors.toList());
	}

	@Override
	public List<Team> getChildren(Long companyId, Long teamId, Boolean isActive) {
		StringBuilder whereClause = new StringBuilder();
		List<Object> paramArray = new ArrayList<Object>();
		// A positive id selects that team's children. A null id or an id of 0 or less selects root
		// teams, those with no parent.
		if (teamId != null && teamId > 0) {
			whereClause.append("parent_id".toUpperCase()).append(EQUAL_ASSIGN)
			.append(AND)
			.append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
			paramArray.add(teamId);
			paramArray.add(false);
			if (isActive != null) {
				whereClause
				.append(AND)
				.append("is_active".toUpperCase()).append(EQUAL_ASSIGN);
				paramArray.add(isActive);				
			}
		} else {
			whereClause.append("parent_id".toUpperCase()).append(" IS NULL")
			.append(AND)
			.append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
			paramArray.add(false);
			if (isActive != null) {
				whereClause
				.append(AND)
				.append("is_active".toUpperCase()).append(EQUAL_ASSIGN);
				paramArray.add(isActive);				
			}
		}
		Query query = Query.select().where(whereClause.toString(), paramArray.toArray());
		TeamEntity[] entities = ao.find(TeamEntity.class, query);
		// The converted collection is copied into a new ArrayList.
		return new ArrayList<>(TransformUtils.toTeamImplCollection(Lists.newArrayList(entities)));
	}
	
	@Override
	public List<User> findUsers(Long companyId, List<Long> teamIds) {
		if(!CollectionUtils.isEmpty(teamIds)) {
			// The status list always has a single ACTIVE entry, so the status clause is "STATUS IN
			// (?)".
			List<Integer> statusIds= new ArrayList<Integer>();
			statusIds.add(User.ACTIVE);
			String statusCommaList = (statusIds != null && !statusIds.isEmpty()) ? Joiner.on(", ").join(Iterables.transform(statusIds, Functions.constant("?"))) : null;		
			String teamCommaList = (teamIds != null && !teamIds.isEmpty()) ?  Joiner.on(", ").join(Iterables.transform(teamIds, Functions.constant("?"))) : null;
	
			final List<User> results = new ArrayList<User>();
			StringBuilder whereClause = new StringBuilder();
			List<Object> paramArray = new ArrayList<Object>();
			if(StringUtils.isNotBlank(statusCommaList)) {
				whereClause.append("status".toUpperCase()).append(" IN (").append(statusCommaList).append(")");
				if(statusIds != null) {
					paramArray.addAll(statusIds);
				}
			}
			if(StringUtils.isNotBlank(teamCommaList)) {
				// The team condition uses alias t, which the join below makes available.
				whereClause.append(AND).append("t." + "id".toUpperCase()).append(" IN (").append(teamCommaList).append(")");
				if(teamIds != null) {
					paramArray.addAll(teamIds);
				}
			}
			String querySelect = String.join(", ", 
					"id".toUpperCase(), 
					"key".toUpperCase(), 
					"username".toUpperCase(), 
					"status".toUpperCase(), "display_name".toUpperCase());
			// Users are joined to memberships and then to teams. DISTINCT keeps a user who belongs
			// to several listed teams to a single row.
			Query q = Query.select(querySelect)
					.alias(UserEntity.class, "u")
					.alias(UserTeamEntity.class, "ut")
					.alias(TeamEntity.class, "t")
					.join(UserTeamEntity.class, "ut." + "user_id".toUpperCase() + " = u." + "id".toUpperCase())
					.join(TeamEntity.class, "t." + "id".toUpperCase() + " = ut." + "team_id".toUpperCase())
					.where(whereClause.toString(), paramArray.toArray())
					.distinct();
			ao.stream(UserEntity.class, q, new EntityStreamCallback<UserEntity, Long>(){
				public void onRowRead(UserEntity entity){
					// Each streamed entity becomes a UserVo built from its id, key, username and
					// display name, plus its status.
					UserVo userVo = new UserVo(entity.getId(), null, entity.getKey(), entity.getKey(), entity.getUsername(), entity.getDisplayName());
					userVo.setStatus(entity.getStatus());
					results.add(userVo);
				}
			});
			return results;
		} else {
			return new ArrayList<User>();
		}
	}

	@Override
	public boolean isTeamWithoutTypePresent(Long companyId) {
		StringBuilder qStr = new StringBuilder("deleted".toUpperCase()).append(EQUAL_ASSIGN)
				.append(AND)
				.append("label_id".toUpperCase()).append(" ").append(IS_NULL);
		Query query = Query.select().where(qStr.toString(), false);
		return ao.count(TeamEntity.class, query) > 0;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public boolean isIndirectTL(Long companyId, Long teamId, Long userId) {
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);    	
		boolean result = executor.execute(connection -> {
			long count = 0;

			try {
				// This JdbcQuery serves only to supply the table name and identifier quoting
				// through processId, because the SQL is built by hand.
				JdbcQuery query = new JdbcQuery(connection, ao, "", false);
				query.from(TeamEntity.class);
				String tableName = query.getQueryTableName();
				String databaseProductName = connection.getMetaData().getDatabaseProductName();
				// START WITH the team and CONNECT BY PRIOR PARENT_ID = ID walks from the team up
				// through its ancestors. Rows led by the user, other than the team itself, are
				// counted.
				if ("oracle".equalsIgnoreCase(databaseProductName)) {
					StringBuilder qStr = new StringBuilder();
					qStr.append("SELECT COUNT(").append(query.processId("id".toUpperCase())).append(") FROM ").append(tableName)
					.append(" WHERE ").append(query.processId("lead_id".toUpperCase())).append(" = ").append(userId)
					.append(" AND ").append(query.processId("id".toUpperCase())).append(" != ").append(teamId)
					.append(" START WITH ").append(query.processId("id".toUpperCase())).append(" = ").append(teamId)
					.append(" CONNECT BY PRIOR ").append(query.processId("parent_id".toUpperCase())).append(" = ").append(query.processId("id".toUpperCase()));
					
					String sql = qStr.toString();
					count = isIndirectTL(query, sql, connection);
				} else if("mysql".equalsIgnoreCase(databaseProductName)) {
					count = isIndirectTLMysql(connection, teamId, userId);
				} else {
					// Recursive query: the seed row is the team at level 1, and each step adds the
					// parent of a row already found. Example: chain 10→5→1 with teamId 10 yields
					// rows 10, 5 and 1, and a user who leads 1 gives a count of 1. PostgreSQL
					// needs the RECURSIVE keyword, and other products take plain WITH.
					String recursiveTable = "ANCESTRY";
					StringBuilder initialSelect = new StringBuilder();
					initialSelect.append("SELECT").append(" ").append(query.processId("id".toUpperCase()))
					.append(", ").append(query.processId("parent_id".toUpperCase()))
					.append(", ").append(query.processId("lead_id".toUpperCase()))
					.append(", 1 AS LVL FROM ").append(tableName)
					.append(" WHERE ").append(query.processId("id".toUpperCase()))
					.append(" = ").append(teamId);

					StringBuilder recursiveSelect = new StringBuilder();
					recursiveSelect.append("SELECT C.").append(query.processId("id".toUpperCase()))
					.append(", C.").append(query.processId("parent_id".toUpperCase()))
					.append(", C.").append(query.processId("lead_id".toUpperCase()))
					.append(", P.LVL + 1 FROM ").append(tableName).append(" AS C JOIN ").append(recursiveTable)
					.append(" AS P ON P.").append(query.processId("parent_id".toUpperCase())).append(" = C.")
					.append(query.processId("id".toUpperCase()));

					StringBuilder finalSelect = new StringBuilder();
					finalSelect.append("SELECT COUNT(").append(query.processId("id".toUpperCase())).append(") FROM ").append(recursiveTable)
					.append(" WHERE ").append(query.processId("lead_id".toUpperCase())).append(" = ").append(userId)
					.append(" AND ").append(query.processId("id".toUpperCase())).append(" != ").append(teamId);

					StringBuilder qrStr = new StringBuilder();
					qrStr.append("WITH ");
					if ("postgresql".equalsIgnoreCase(databaseProductName)) {
						qrStr.append("RECURSIVE ");
					}
					qrStr.append(recursiveTable).append(" AS (");
					qrStr.append(initialSelect);
					qrStr.append(" UNION ALL ");
					qrStr.append(recursiveSelect);
					qrStr.append(") ");
					qrStr.append(finalSelect);

					String qSql = qrStr.toString();
					count = isIndirectTL(query, qSql, connection);
				}
			} catch (Exception e) {
				// Any error is logged and the count stays 0, so the method returns false rather
				// than throwing.
				logger.error("Error in isIndirectTL ", e); 
			}
			
			return count > 0;

		});

		return result;
	}

	/**
	 * Runs SQL that has its values written inline, without bound parameters, and returns the first
	 * column of the first row, or 0 when there is no row.
	 */
	private long isIndirectTL(JdbcQuery query, String sql, Connection connection)
			throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			query.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
			query.setQueryResultSetProperties(rs);
				if (rs.next()) {
					return rs.getLong(1);
				}
			}
		}
		return 0;
	}

	/**
	 * Loads the team, then follows parent links one query at a time for up to 20 ancestors,
	 * returning 1 at the first ancestor the user leads. The starting team's own lead is not
	 * checked. Example: chain 10→5→1, where the user leads 1, returns 1 on the second step.
	 */
	private long isIndirectTLMysql(Connection connection, Long teamId, Long userId) throws SQLException {
		
		StringBuilder fields = new StringBuilder();
		fields.append("id".toUpperCase())
		.append(", ").append("parent_id".toUpperCase())
		.append(", ").append("lead_id".toUpperCase());
		JdbcQuery query = new JdbcQuery(connection, ao, fields.toString(), false);
		StringBuilder where = new StringBuilder();
		where.append("id".toUpperCase()).append(EQUAL_ASSIGN);
		query.where(where.toString(), teamId);
		String sql = query.getSql(TeamEntity.class);
		Team team = getIndirectTLMysqlTeam(query, sql, connection);
		Team parent = team.getParent();
		// walk up the parent chain, at most 20 levels
		for (int level = 0; level < 20 && parent != null; level++, parent = team.getParent()) {
			// The same where text is set again with the new parent id as its single parameter.
			query.where(where.toString(), parent.getId());
			sql = query.getSql(TeamEntity.class);
			team = getIndirectTLMysqlTeam(query, sql, connection);
			if (team.getLead() != null && userId.equals(team.getLead().getId()))
				return 1;
		}
		return 0;
	}

	/**
	 * Reads id, parent id and lead id from the row. getLong returns 0 for SQL NULL, so wasNull
	 * decides whether a parent or lead object is created. With no row, an empty TeamVo is
	 * returned.
	 */
	private Team getIndirectTLMysqlTeam(JdbcQuery query, String sql, Connection connection)
			throws SQLException {
		Team team = new TeamVo();
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			query.setParameters(stmt);
			query.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				query.setQueryResultSetProperties(rs);
				while (rs.next()) {
					Long id = rs.getLong(1);
					Long parentId = rs.getLong(2);
					Team parent = null;
					if (!rs.wasNull()) {
						parent = new TeamVo(parentId, "");
					}
					Long leadId = rs.getLong(3);
					User lead = null;
					if (!rs.wasNull()) {
						lead = new UserVo(leadId);
					}
					team.setId(id);
					team.setParent(parent);
					team.setLead(lead);
				}
			}
		}
		return team;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Long> getIndirectTeamsOfTL(Long companyId, Long teamLeadId) {
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);    	
		List<Long> result = executor.execute(connection -> {
			List<Long> teams = null;
			try {
				JdbcQuery query = new JdbcQuery(connection, ao, "", false);
				query.from(TeamEntity.class);
				String tableName = query.getQueryTableName();
				String databaseProductName = connection.getMetaData().getDatabaseProductName();
				if ("oracle".equalsIgnoreCase(databaseProductName)) {
					StringBuilder qStr = new StringBuilder();
					// START WITH selects the children of the teams led by the user, and CONNECT BY
					// PRIOR ID = PARENT_ID continues downward through all descendants. DISTINCT
					// removes ids reached more than once.
					qStr.append("SELECT DISTINCT(").append(query.processId("id".toUpperCase())).append(") FROM ")
					.append(tableName)
					.append(" START WITH ").append(query.processId("parent_id".toUpperCase())).append(" IN ")
					.append("(").append("SELECT ").append(query.processId("id".toUpperCase())).append(" FROM ")
					.append(tableName)
					.append(" WHERE ").append(query.processId("lead_id".toUpperCase())).append(" = ").append(teamLeadId).append(")")
					.append(" CONNECT BY PRIOR ").append(query.processId("id".toUpperCase())).append(" = ").append(query.processId("parent_id".toUpperCase()));
					String sql = qStr.toString();
					teams = getTeams(query, sql, connection);
				} else if ("mysql".equalsIgnoreCase(databaseProductName)) {

					teams = getIndirectTeamsOfTLMysql(null, teamLeadId, connection);
				} else {
					// Recursive query: level 1 is the set of teams led by the user, and each step
					// adds the children of rows already found, through P.ID = C.PARENT_ID. LVL !=
					// 1 drops the seed rows. Example: the user leads 2, team 4's parent is 2 and
					// team 8's parent is 4, giving [4, 8]. A led team that is also below another
					// led team is still returned.
					String recursiveTable = "ANCESTRY";
					StringBuilder initialSelect = new StringBuilder();
					initialSelect.append("SELECT").append(" ").append(query.processId("id".toUpperCase()))
					.append(", ").append(query.processId("parent_id".toUpperCase()))
					.append(", ").append(query.processId("lead_id".toUpperCase()))
					.append(", 1 AS LVL FROM ").append(tableName)
					.append(" WHERE ").append(query.processId("lead_id".toUpperCase()))
					.append(" = ").append(teamLeadId);
	
					StringBuilder recursiveSelect = new StringBuilder();
					recursiveSelect.append("SELECT C.").append(query.processId("id".toUpperCase()))
					.append(", C.").append(query.processId("parent_id".toUpperCase()))
					.append(", C.").append(query.processId("lead_id".toUpperCase()))
					.append(", P.LVL + 1 FROM ").append(tableName).append(" AS C JOIN ").append(recursiveTable)
					.append(" AS P ON P.").append(query.processId("id".toUpperCase())).append(" = C.")
					.append(query.processId("parent_id".toUpperCase()));
	
					StringBuilder finalSelect = new StringBuilder();
					finalSelect.append("SELECT DISTINCT(").append(query.processId("id".toUpperCase())).append(") FROM ").append(recursiveTable)
					.append(" WHERE LVL != 1");
	
					StringBuilder qStr = new StringBuilder();
					qStr.append("WITH ");
					if ("postgresql".equalsIgnoreCase(databaseProductName)) {
						qStr.append("RECURSIVE ");
					}
					qStr.append(recursiveTable).append(" AS (");
					qStr.append(initialSelect);
					qStr.append(" UNION ALL ");
					qStr.append(recursiveSelect);
					qStr.append(") ");
					qStr.append(finalSelect);
					String sql = qStr.toString();
					teams = getTeams(query, sql, connection);
				}
			} catch (Exception e) {
				logger.error("Error in getIndirectTeamsOfTL ", e); 
			}
			// If an exception left teams null, an empty list is returned.
			return Optional.ofNullable(teams).orElse(Collections.emptyList());
		});

		return result;
	}

	/**
	 * Runs the SQL with the query's bound parameters and collects the first column of each row as
	 * a Long.
	 */
	private List<Long> getTeams(JdbcQuery query, String sql, Connection connection)
			throws SQLException {
		List<Long> result = new ArrayList<Long>();
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			query.setParameters(stmt);
			query.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				query.setQueryResultSetProperties(rs);
				while (rs.next()) {
					result.add(rs.getLong(1));
				}
			}
		}
		return result;
	}

	/**
	 * The outer query's text holds a placeholder that is replaced by the subquery's SQL.
	 * teamLeadId is attached to the outer query so that, after replacement, it binds the
	 * subquery's "?". The first query returns the children of the teams the user leads.
	 */
	private List<Long> getIndirectTeamsOfTLMysql(Long companyId, Long teamLeadId, Connection connection) throws SQLException {
		List<Long> result = new ArrayList<Long>();
		JdbcQuery query = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
		String placeholder = "$SUB_QUERY_PLACEHOLDER$";
		query.where(new StringBuilder("parent_id".toUpperCase()).append(" IN (")
				.append(placeholder).append(")").toString(), teamLeadId);
		JdbcQuery subQuery = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
		subQuery.where(new StringBuilder("lead_id".toUpperCase()).append(" = ?").toString(), teamLeadId);
		String subQSql = subQuery.getSql(TeamEntity.class);
		String sql = query.getSql(TeamEntity.class);
		sql = sql.replace(placeholder, subQSql);
		List<Long> parentTeams = getTeams(query, sql, connection);
		List<Long> indirectChildTeams = null;

		// collect descendants level by level, at most 20 levels
		for (int level = 0; CollectionUtils.isNotEmpty(parentTeams) && level < 20; level++, parentTeams = indirectChildTeams) {
			result.addAll(parentTeams);
			List<Object> params = new ArrayList<>();
			StringBuilder where = new StringBuilder();
			
			where.append("parent_id".toUpperCase()).append(" IN (");
			where.append(String.join(", ", Iterables.transform(parentTeams, Functions.constant("?"))));
			where.append(")");
			params.addAll(parentTeams);
			// The where clause is replaced on each pass with one placeholder per parent id, and
			// its parameter list is replaced with it.
			query.where(where.toString(), params.toArray());
			sql = query.getSql(TeamEntity.class);
			indirectChildTeams = getTeams(query, sql, connection);
		}

		return result;
	}

	@Override
	public Team updateTeamStatus(Long companyId, TeamVo teamVo) {
		TeamEntity teamEntity = ao.get(TeamEntity.class, teamVo.getId());
		if (teamEntity != null) {
			TeamConverterConfig config = new TeamConverterConfig();
			Team oldState = TeamConverter.teamEnityToVo(teamEntity, config);  
			teamEntity.setIsActive(teamVo.getIsActive());
			AOUtils.setAuditInfoOnModify(teamEntity, authContext);			
			Team updated = TeamConverter.teamEnityToVo(teamEntity, config);
			updated.setOldState(oldState);
			createTeamHistory(updated, HistoryAction.UPDATED);
			return updated;
		}
		return null;
	}



	@Override
	public Team findByExternalId(Long companyId, String externalId) {
		StringBuilder qStr = new StringBuilder("external_id".toUpperCase()).append(EQUAL_ASSIGN)
				.append(AND).append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
		TeamEntity[] entities = ao.find(TeamEntity.class, Query.select().where(qStr.toString(), externalId, false));
		Team team = null;
		if (entities.length > 0) {
			team = TransformUtils.toTeamImpl(entities[0]);
		}
		return team;
	}

	@Override
	public Team findByName(Long companyId, String name) {
		String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
		TeamEntity[] entities = ao.find(TeamEntity.class, Query.select().where("LOWER("+nameColumn+") = ?"
				+ AND + "deleted".toUpperCase() + EQUAL_ASSIGN, name.toLowerCase(), false));
		Team team = null;
		if (entities.length > 0) {
			team = TransformUtils.toTeamImpl(entities[0]);
		}
		return team;
	}

	@Override
	public void removeAllFromUnit(Long companyId, Long unitId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append("unit_id".toUpperCase()).append(EQUAL_ASSIGN).append(AND)
		.append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
		TeamEntity[] teams = ao.find(TeamEntity.class, Query.select().where(qStr.toString(), unitId, false));
		updateUnitForTeams(teams, null);
	}

	/**
	 * For each team, snapshots the old state, sets the unit (null clears it), saves, and records
	 * an UPDATED history entry against that snapshot.
	 */
	private void updateUnitForTeams(TeamEntity[] teams, UnitEntity unit) {
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new UnitConverterConfig());
		for (TeamEntity team : teams) {
			Team oldState = TeamConverter.teamEnityToVo(team, teamConverterConfig);
			team.setUnit(unit);
			team.save();
			Team updated =  TeamConverter.teamEnityToVo(team, teamConverterConfig);
			updated.setOldState(oldState);
			createTeamHistory(updated, HistoryAction.UPDATED);
		}
	}

	@Override
	public void clearUnitData(Long companyId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
		TeamEntity[] teams = ao.find(TeamEntity.class, Query.select().where(qStr.toString(), false));
		updateUnitForTeams(teams, null);		
	}

	@Override
	public void moveAllToUnit(Long companyId, Long unitId) {
		UnitEntity unit = ao.get(UnitEntity.class, unitId);
		if (unit == null || unit.getIsDeleted() == true) {
			return;
		}
		StringBuilder qStr = new StringBuilder();
		qStr.append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
		TeamEntity[] teams = ao.find(TeamEntity.class, Query.select().where(qStr.toString(), false));
		updateUnitForTeams(teams, unit);
	}

	@Override
	public Long findLabelNotAssoTeamCount(Long companyId) {
		StringBuilder qStr = new StringBuilder("deleted".toUpperCase()).append(EQUAL_ASSIGN)
				.append(AND)
				.append("label_id".toUpperCase()).append(" ").append(IS_NULL);
		Query query = Query.select().where(qStr.toString(), false);
		return (long) ao.count(TeamEntity.class, query);
	}

	@Override
	public Team findByLogoKey(Long companyId, String logoKey) {
		return null;
	}

	@Override
	public void synchJiraGroupUsers(Long companyId, Long teamId, List<User> groupUsers) {
		TeamEntity entity = ao.get(TeamEntity.class, teamId);
		if (entity == null) {
			return;
		}
		// The config has user converters in the members and lead positions, so the history diff
		// covers membership and lead changes.
		TeamConverterConfig config = new TeamConverterConfig(null, new UserConverterConfig(), null, new UserConverterConfig(), null);
		Team oldState = TeamConverter.teamEnityToVo(entity, config);   
		// Existing members are removed first, and then one membership row is created for each
		// listed user.
		deleteAllUsers(teamId);
		for(User u : groupUsers) {
			ao.create(UserTeamEntity.class, new DBParam("team_id".toUpperCase(), teamId),
					new DBParam("user_id".toUpperCase(), u.getId()));
		}
		if(oldState.getLead() != null) {
			if(groupUsers.stream().noneMatch(groupUser -> oldState.getLead().getId().equals(groupUser.getId()))) {
				entity.setLead(null);
				entity.save();
			}
		}
		// The entity is loaded again before the new snapshot, so the new state reflects the saved
		// lead and the current membership rows.
		entity = ao.get(TeamEntity.class, teamId);
		Team team = TeamConverter.teamEnityToVo(entity, config);
		team.setOldState(oldState);
		createTeamHistory(team, HistoryAction.UPDATED);
	}
	
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Page<TeamHistoryVo> getHistory(Long companyId, Long teamId, Long loggedInUserId, Pageable pageable) {
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
		Page<Long> revIdsPage = executor.execute(connection -> {
			long total = 0L;
			List<Long> revIds = new ArrayList<>();
			try {
				List<Object> params = new ArrayList<>();
				// The inner query selects the REV_ID of this team's history rows, and only its SQL
				// text is used. Adding teamId to the outer query's parameters binds the inner "?"
				// once the token is replaced.
				JdbcQuery thSubquery = new JdbcQuery(connection, ao, "REV_ID", false);
				thSubquery.where("TEAM_ID = ?", teamId);
				params.add(teamId);
				String thSubquerySql = thSubquery.getSql(TeamHistoryEntity.class);
				JdbcQuery query = new JdbcQuery(connection, ao, "ID", false);
				query.where("ID IN (" + TH_SUBQUERY_TOKEN + ")", params.toArray());
				// The count SQL is taken before order and limit are set, so the total covers all
				// of the team's revisions.
				String countSql = query.getSql(HistoryRevisionEntity.class, true);

				// Sorting by CREATED descending puts the newest revisions first.
				query.order("created".toUpperCase() + " DESC")
						.limit(pageable.getPageSize())
						.setOffset((int) pageable.getOffset());
				String sql = query.getSql(HistoryRevisionEntity.class);
				// The token is replaced in both statements only after both have been generated.
				countSql = countSql.replace(TH_SUBQUERY_TOKEN, thSubquerySql);
				sql = sql.replace(TH_SUBQUERY_TOKEN, thSubquerySql);
				try (PreparedStatement preStmtCount = connection.prepareStatement(countSql,
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(preStmtCount);

					try (ResultSet rstCount = preStmtCount.executeQuery()) {
						total = rstCount.next() ? rstCount.getLong(1) : 0;
					}
					if (total > 0) {
						try (PreparedStatement preStmt = connection.prepareStatement(sql,
								ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
							query.setParameters(preStmt);
							query.setQueryStatementProperties(preStmt);
							try (ResultSet rst = preStmt.executeQuery()) {
								query.setQueryResultSetProperties(rst);
								while (rst.next()) {
									revIds.add(rst.getLong(1));
								}
							}
						}
					}
				}
			} catch (SQLException e) {
				// An SQL error is logged, and the ids and total gathered so far are returned.
				logger.error("SQLException in get history", e);
			}
			return new PageImpl(revIds, pageable, total);
		});
		List<TeamHistoryVo> result = new ArrayList<>();
		List<Long> revIds = revIdsPage.getContent();
		if (!CollectionUtils.isEmpty(revIds)) {
			getTeamHistoryList(result, revIds, teamId);
		}
		// The returned page uses the same page number and size, without a sort.
		PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
		return new PageImpl<TeamHistoryVo>(result, pageRequest, revIdsPage.getTotalElements());
	}
	
	/**
	 * For each revision id, in page order, loads this team's history rows for that revision and
	 * every user-profile-attribute history row with the same revision id, then adds one
	 * TeamHistoryVo holding both kinds of entries.
	 */
	private void getTeamHistoryList(List<TeamHistoryVo> result, List<Long> revIds, Long teamId) {
		JsonParser jsonParser = new JsonParser();
		for (Long revId : revIds) {
			TeamHistoryEntity[] teamHistVals = ao.find(TeamHistoryEntity.class,
					Query.select().where("REV_ID = ? AND TEAM_ID = ?", revId, teamId));
			UserProfileAttributeHistoryEntity[] userAttrHistVals = ao.find(UserProfileAttributeHistoryEntity.class,
							Query.select().where("HISTORY_REVISION_ID = ?", revId));
			List<UserProfileAttributeHistoryVo> historyVos = new ArrayList<>();
			populateTeamHistoryList(jsonParser, teamHistVals, historyVos);
			if(userAttrHistVals != null && userAttrHistVals.length > 0)
			{
				
				for (UserProfileAttributeHistoryEntity upah : userAttrHistVals) {
					UserProfileAttributeHistoryVo upahVo = TransformUtils.toUserProfileAttributeHistoryImpl(upah);
					// Each attribute entry takes its field name from the profile attribute and its
					// display date from the revision's creation time.
					upahVo.setFieldName(upah.getProfileAttribute().getName());
					upahVo.setDisplayDate(DateFormatter.formatCompleteDate(upah.getHistoryRevision().getCreated()));
					historyVos.add(upahVo);
				}
			}
			// A revision that produces no entries is left out of the result.
			if (!historyVos.isEmpty()) {
				TeamHistoryVo teamHistoryVo = new TeamHistoryVo();
				teamHistoryVo.setRevId(revId);
				teamHistoryVo.setList(historyVos);
				result.add(teamHistoryVo);
			}
		}
	}
	
	/**
	 * Parses each row's stored JSON as an object and expands every element of its "value" array
	 * into an entry. A "value" that is not an array adds nothing.
	 */
	private void populateTeamHistoryList(JsonParser jsonParser, TeamHistoryEntity[] teamHistVals,
			List<UserProfileAttributeHistoryVo> upahistoryVos) {
		if (teamHistVals != null && teamHistVals.length > 0) {
			for (TeamHistoryEntity uh : teamHistVals) {
				JsonObject json = (JsonObject) jsonParser.parse(uh.getValue());
				JsonElement valueElement = json.get("value");
				if (valueElement.isJsonArray()) {
					for (JsonElement ele : (JsonArray) valueElement)
						populateTeamHistoryData(upahistoryVos, uh, ele);
				}
			}
		}
	}
	
	/**
	 * Turns one JSON element carrying "field", "new" and an optional "old" into a history entry.
	 * Values are resolved through TeamDao.getValueByFieldName using the field name.
	 */
	private void populateTeamHistoryData(List<UserProfileAttributeHistoryVo> upahistoryVos, TeamHistoryEntity th,
			JsonElement ele) {
		JsonObject obj = (JsonObject) ele;
		UserProfileAttributeHistoryVo uph = new UserProfileAttributeHistoryVo();
		if (ele.isJsonObject()) {
			// A missing "old" becomes an empty string. "field" must be present, because
			// getAsString is called on it.
			uph.setOldValue(obj.get("old") != null ? TeamDao.getValueByFieldName(obj.get("old"), obj.get(FIELD).getAsString()) : "");
			uph.setNewValue(TeamDao.getValueByFieldName(obj.get("new"), obj.get(FIELD).getAsString()));
			uph.setCreated(th.getHistoryRevision().getCreated());
			Long createdUserId = th.getHistoryRevision().getCreatedBy();
			// The revision author is looked up for each entry. An unknown author gives a blank
			// display name, key and account id, an id of 0 and a null status.
			Optional<User> createdUserOptn = userDao.findById(null, createdUserId, new UserConverterConfig());
			User crtdUser = null;
			if (createdUserOptn.isPresent())
				crtdUser = createdUserOptn.get();
			UserVo createdUsr = new UserVo();
			createdUsr.setDisplayName(crtdUser != null ? crtdUser.getDisplayName() : "");
			createdUsr.setId(crtdUser != null ? crtdUser.getId().longValue() : 0L);
			createdUsr.setKey(crtdUser != null ? crtdUser.getKey() : "");
			createdUsr.setAccountId(crtdUser != null ? crtdUser.getAccountId() : "");
			createdUsr.setStatus(crtdUser != null ? crtdUser.getStatus() : null);
			uph.setCreatedBy(createdUsr);
			uph.setDisplayDate(DateFormatter.formatCompleteDate(th.getHistoryRevision().getCreated()));
			uph.setFieldName(obj.get(FIELD).getAsString());
			upahistoryVos.add(uph);
		}
	}
}
