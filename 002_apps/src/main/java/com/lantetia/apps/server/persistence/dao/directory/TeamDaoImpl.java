/*
 * Stores teams, their user-membership links and their per-revision change history through Active
 * Objects. Where a query needs joins, paging with a separate count, grouping or a walk up or down
 * the parent hierarchy, it builds JDBC by hand through JdbcQuery inside read-only transactional
 * callbacks. Team-changing methods such as update, delete, addUser and synchJiraGroupUsers first
 * convert the entity into a snapshot, then apply the change, convert again and attach the snapshot
 * as old state before passing the pair to createTeamHistory. That method writes a row only when a
 * history revision is open in HistoryRevisionContext. Unit filtering applies only when the
 * company's multiple-units setting reads true, and team logos are files in a directory under the
 * Jira home whose names all pass through resolveInBaseDir.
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

@Component
public class TeamDaoImpl implements TeamDao<Team> {
	
	private Logger logger = LoggerFactory.getLogger(TeamDaoImpl.class);
	private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory transactionalExecutorFactory;
	private final SettingDao<Setting> settingDao;
	private final ApplicationPropertiesProvider applicationPropertiesProvider;
	/**
	 * Fragment appended after a column name; each use adds one placeholder, so the matching value
	 * must be added to the parameter list at the same position.
	 */
	private static final String EQUAL_ASSIGN = " = ? ";
	private static final String AND = " AND ";
	/**
	 * Used after a space, giving "COLUMN IS NULL"; it binds no parameter.
	 */
	private static final String IS_NULL = "IS NULL";
	/**
	 * Marker left in the history main query's WHERE text and swapped for the team-history subquery
	 * SQL only after the outer SQL is generated, so JdbcQuery never processes the nested SELECT.
	 */
	private static final String TH_SUBQUERY_TOKEN = "$TEAM_HISTORY_SUB_QUERY$";
	/**
	 * JSON key naming the changed field in each history element; it supplies the field label and
	 * also selects how old and new values are rendered in populateTeamHistoryData.
	 */
	private static final String FIELD = "field";
	private final UserDao<User> userDao;
	
	@Inject
    public TeamDaoImpl(@ComponentImport ActiveObjects ao, 
    		AuthenticationContext authenticationContext,
    		@ComponentImport TransactionalExecutorFactory transactionalExecutorFactory,
    		SettingDao<Setting> settingDao,
			ApplicationPropertiesProvider applicationPropertiesProvider,
    		UserDao<User> userDao) {
        // Only the Active Objects handle is null-checked; the other collaborators are stored as
        // given and a missing one surfaces as a NullPointerException on first use.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
		this.settingDao = settingDao;
		this.applicationPropertiesProvider = applicationPropertiesProvider;
		this.userDao = userDao;
    }

	@Override
	public boolean checkDuplicateByName(final Long companyId, Long id, String name) {
		// A null id becomes 0 so that "ID != ?" compares against a number; comparing with SQL NULL
		// would make the condition unknown for every row and the count would always be 0.
		id = id == null ? 0 : id;
		// Counts non-deleted teams whose quoted NAME equals the name case-insensitively, excluding
		// the team being edited; companyId is not part of the filter and name must not be null.
		// Example: name "Ops" with id 12 counts a live row named "ops" with id 5, but not row 12
		// itself.
		Query q = Query.select()
			      .where("deleted".toUpperCase() + EQUAL_ASSIGN +
					  AND + "LOWER(" + '"' + "name".toUpperCase() + '"' + ")" + " = ? " +
					  AND + "id".toUpperCase() + " != ? ", false, name.toLowerCase(), id);
		int total = ao.count(TeamEntity.class, q);
		return total > 0;
	}

	@Override
	public Page<Team> findAll(final Long companyId, TeamFilter tf, Pageable pageable) {
        // A null filter becomes an empty TeamFilter, so every optional clause below is skipped and
        // only the non-deleted condition applies.
        TeamFilter filter = (tf != null ? tf : new TeamFilter());
		// The unit clause later on is honoured only when this setting exists and its value parses
		// as "true"; a missing setting or any other value turns unit filtering off.
		Optional<Setting> settingOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = settingOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        
        // Read-only executor that joins any current transaction instead of starting a new one; the
        // callback gets the JDBC connection that runs both the count and the page statement.
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        return executor.execute(new ConnectionCallback<Page<Team>>() {
            @Override
            public Page<Team> execute(Connection connection) {
				// The column list comes from TeamBuilder, the same builder that later turns each
				// row into a Team.
				String fieldsStr = StringUtils.join(TeamBuilder.getFields(), ","); 
            	List<Team> teamVos = new ArrayList<>();
				int total = 0;
				try {
					// With no sort requested, teams are ordered by name ascending so consecutive
					// pages follow a defined order.
					Sort sort = pageable.getSort();
					if (sort.isUnsorted()) {
						sort = Sort.by(Sort.Direction.ASC, "name");
					}
					
			    	// The team table is aliased "t"; the joins below add the parent team as "pt",
			    	// the lead user as "u", the label as "l" and the unit as "ut". All are LEFT
			    	// joins, so teams without a parent, lead, label or unit still appear.
			    	JdbcQuery teamsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
					teamsQuery.from(TeamEntity.class).alias(TeamEntity.class, "t");
					
				    StringBuilder on = new StringBuilder();
					on.append("t").append(".").append("parent_id".toUpperCase());
					on.append(" = ");
					on.append("pt").append(".").append("id".toUpperCase());
				    teamsQuery.join(TeamEntity.class, on.toString(), "LEFT");
				    teamsQuery.joinAlias(TeamEntity.class, "pt");

				    on = new StringBuilder();
					on.append("t").append(".").append("lead_id".toUpperCase());
					on.append(" = ");
					on.append("u").append(".").append("id".toUpperCase());
				    teamsQuery.join(UserEntity.class, on.toString(), "LEFT");
				    teamsQuery.alias(UserEntity.class, "u");
				    
				    on = new StringBuilder();
					on.append("t").append(".").append("label_id".toUpperCase());
					on.append(" = ");
					on.append("l").append(".").append("id".toUpperCase());
				    teamsQuery.join(LabelEntity.class, on.toString(), "LEFT");
				    teamsQuery.alias(LabelEntity.class, "l");
				    
				      on = new StringBuilder();
						on.append("t").append(".").append("unit_id".toUpperCase());
						on.append(" = ");
						on.append("ut").append(".").append("id".toUpperCase());
				      teamsQuery.join(UnitEntity.class, on.toString(), "LEFT");
				      teamsQuery.alias(UnitEntity.class, "ut");

					// Each clause appends its placeholders to whereClause and its values to params
					// in the same order, because the two are bound by position; DELETED = false
					// always comes first.
					StringBuilder whereClause = new StringBuilder();
					List<Object> params = new ArrayList<>();
					whereClause.append("t").append(".").append("deleted".toUpperCase()).append(" = ?");
					params.add(false);

					if (CollectionUtils.isNotEmpty(filter.getLeadIds())) {
						whereClause.append(AND);
						whereClause.append("t").append(".").append("lead_id".toUpperCase()).append(" IN (");
						// One "?" per id, joined by ", ": leadIds [4, 9] give "t.LEAD_ID IN (?,
						// ?)" and params gains 4 and 9 in that order. A null or empty list skips
						// the clause entirely, meaning no filter rather than matching nothing.
						String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getLeadIds(), Functions.constant("?")));
						whereClause.append(csvPlaceHolder).append(")");
						params.addAll(filter.getLeadIds());
					}
					
					// Keeps only direct children of the listed parent teams; deeper descendants
					// are not included.
					if (CollectionUtils.isNotEmpty(filter.getParentIds())) {
						whereClause.append(AND);
						whereClause.append("t").append(".").append("parent_id".toUpperCase()).append(" IN (");
						String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getParentIds(), Functions.constant("?")));
						whereClause.append(csvPlaceHolder).append(")");
						params.addAll(filter.getParentIds());
					}
					
					if (CollectionUtils.isNotEmpty(filter.getLabelIds())) {
						whereClause.append(AND);
						whereClause.append("t").append(".").append("label_id".toUpperCase()).append(" IN (");
						String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getLabelIds(), Functions.constant("?")));
						whereClause.append(csvPlaceHolder).append(")");
						params.addAll(filter.getLabelIds());
					}
					
					if (CollectionUtils.isNotEmpty(filter.getTeamIds())) {
						whereClause.append(AND);
						whereClause.append("t").append(".").append("id".toUpperCase()).append(" IN (");
						String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getTeamIds(), Functions.constant("?")));
						whereClause.append(csvPlaceHolder).append(")");
						params.addAll(filter.getTeamIds());
					}
					
					// Unit ids in the filter are ignored unless multiple units are enabled for the
					// company.
					if(unitsEnabled && CollectionUtils.isNotEmpty(filter.getUnitIds())) {

						whereClause.append(AND);
						whereClause.append("t").append(".").append("unit_id".toUpperCase()).append(" IN (");
						String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getUnitIds(), Functions.constant("?")));
						whereClause.append(csvPlaceHolder).append(")");
						params.addAll(filter.getUnitIds());
					}
					
					// A null isActive returns active and inactive teams alike; TRUE or FALSE
					// narrows the result to that state.
					if(filter.getIsActive() != null) {
						whereClause.append(AND);
						whereClause.append("t").append(".").append("is_active".toUpperCase()).append(" = ?");
						params.add(filter.getIsActive());
					}
					
					// Case-insensitive substring match: search text "Dev" becomes the parameter
					// "%dev%" and is compared against the lower-cased name. The name column is the
					// only one here that goes through processId.
					if (StringUtils.isNotEmpty(filter.getSearchText())) {
						whereClause.append(AND);
						whereClause.append("LOWER(").append("t").append(".").append(teamsQuery.processId("name".toUpperCase())).append(") LIKE ?");
						params.add("%" + filter.getSearchText().toLowerCase() + "%");
					}
					
					StringBuilder orderClause = new StringBuilder();
					// Sort properties map to columns: "parent_id" orders by the parent team's name
					// and "lead_id" by the lead's display name. Any other property is resolved to
					// a team column through AOUtils.getFieldName and dropped when that gives a
					// blank name. Example: lead_id DESC then name ASC yields "u.DISPLAY_NAME DESC,
					// t.<name column> ASC".
					for (Sort.Order order : sort) {
						String by = order.getProperty();
						Sort.Direction dir = order.getDirection();
						if ("parent_id".equals(by)) {
							if (orderClause.length() > 0) {
								orderClause.append(", ");
							}
							orderClause.append("pt").append(".").append("name".toUpperCase())
										.append(" ").append(dir.name());
						} else if ("lead_id".equals(by)) {
							if (orderClause.length() > 0) {
								orderClause.append(", ");
							}
							orderClause.append("u").append(".").append("display_name".toUpperCase())
										.append(" ").append(dir.name());
						} else {
							String colName = AOUtils.getFieldName(by, TeamEntity.class);
							if (StringUtils.isNotBlank(colName)) {
								if (orderClause.length() > 0) {
									orderClause.append(", ");
								}
								orderClause.append("t").append(".").append(colName)
										   .append(" ").append(dir.name());
							}
						}
					}
					
					// The count SQL is taken after the WHERE is set but before ORDER BY, LIMIT and
					// OFFSET are added, so the total covers every matching team rather than one
					// page.
					teamsQuery.where(whereClause.toString(), params.toArray());
					String countSql = teamsQuery.getSql(TeamEntity.class, true);
					
					teamsQuery.order(orderClause.toString());
					teamsQuery.limit(pageable.getPageSize()).offset((int)pageable.getOffset());
					String sql = teamsQuery.getSql(TeamEntity.class);

					// Both statements are bound from the parameters stored on teamsQuery; the page
					// query runs only when the count is above zero, so an empty result costs a
					// single round trip.
					try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
						teamsQuery.setParameters(stmtCount);

						try (ResultSet rsCount = stmtCount.executeQuery()) {
							total = rsCount.next() ? rsCount.getInt(1) : 0;
						}

						if (total > 0) {
							try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
								teamsQuery.setParameters(stmt);
								// JdbcQuery applies its own statement settings before execution
								// and its result-set settings before rows are read.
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
				} catch(Exception e) {
					// Any failure is logged and swallowed: the caller receives the rows collected
					// so far, possibly none, with the total as far as it was read, instead of an
					// exception from this block.
					logger.error("Exception in findAll", e);
				}
				
	            // PageImpl derives the page count from total, so a total of 23 with page size 10
	            // reports 3 pages.
	            return new PageImpl<>(teamVos, pageable, total);
            }
        });
	}

	@Override
	@Deprecated
	public Optional<Team> findById(Long companyId, Long id) {
		// Returns empty when the id is unknown or the team is soft-deleted. This variant converts
		// with TransformUtils; the overload below converts with the caller's TeamConverterConfig
		// instead.
		Optional<Team> team = Optional.ofNullable(null);
		TeamEntity teamEntity = ao.get(TeamEntity.class, id);
		if (teamEntity != null && !teamEntity.getDeleted()) {			
			team = Optional.ofNullable(TransformUtils.toTeamImpl(teamEntity));
		}
		return team;
	}

	@Override
	public Optional<Team> findById(Long companyId, Long id, TeamConverterConfig teamConverterConfig) {
		// Same visibility rule as the deprecated overload: a missing or soft-deleted team yields
		// an empty Optional.
		Optional<Team> team = Optional.ofNullable(null);
		TeamEntity teamEntity = ao.get(TeamEntity.class, id);
		if (teamEntity != null && !teamEntity.getDeleted()) {
			team = Optional.ofNullable(TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig));
		}
		return team;
	}

	@Override
	public Page<User> findUsers(final Long companyId, final Long id, final Pageable pageable) {
		
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        Page<User> result = executor.execute(new ConnectionCallback<Page<User>>() {
            @Override
            public Page<User> execute(Connection connection) {
            	
            	List<User> users = new ArrayList<>();
				int total = 0;
				try {
					// Columns are written out with the U and D aliases, the designation name
					// coming from the LEFT-joined designation table; each row is turned into a
					// User by UserBuilder.buildSchemeUserFromResultSet.
					StringBuilder fldStr = new StringBuilder();
					fldStr.append("U.").append("id".toUpperCase())
					.append(", U.").append("key".toUpperCase())
					.append(", U.").append("display_name".toUpperCase())
					.append(", U.").append("status".toUpperCase())
					.append(", U.").append("designation_id".toUpperCase())
					.append(", D.").append("name".toUpperCase());
			    	JdbcQuery usersQuery = new JdbcQuery(connection, ao, fldStr.toString(), false);
			    	usersQuery.from(UserEntity.class).alias(UserEntity.class, "U");
			    	
					StringBuilder joinOn = new StringBuilder();
					joinOn.append("U").append(".").append("designation_id".toUpperCase());
					joinOn.append(" = ");
					joinOn.append("D").append(".").append("id".toUpperCase());
				    usersQuery.join(DesignationEntity.class, joinOn.toString(), "LEFT").alias(DesignationEntity.class, "D");
				    
				    joinOn = new StringBuilder();
					joinOn.append("U").append(".").append("id".toUpperCase());
					joinOn.append(" = ");
					joinOn.append("ut").append(".").append("user_id".toUpperCase());
					// Inner join on the membership table; the WHERE below keeps only links to this
					// team, so a user appears once per link row.
					usersQuery.join(UserTeamEntity.class, joinOn.toString()).alias(UserTeamEntity.class, "ut");
					
					StringBuilder where = new StringBuilder(); 
					where.append("ut").append(".").append("team_id".toUpperCase()).append(" = ?");
					usersQuery.where(where.toString(), id);
					
					// Count SQL is taken before ordering and paging, so the total spans all
					// members of the team.
					String totalSql = usersQuery.getSql(UserEntity.class, true);
					
					StringBuilder orderClause = new StringBuilder();
					// Order terms come from buildFindUsersOrderClause, which falls back to display
					// name ascending.
					buildFindUsersOrderClause(orderClause, pageable);
					usersQuery.order(orderClause.toString());
					
					// Offset and limit come straight from the pageable: page 2 with size 20 skips
					// 40 rows and fetches up to 20.
					usersQuery.offset((int)pageable.getOffset());
					usersQuery.limit(pageable.getPageSize());
					String sql = usersQuery.getSql(UserEntity.class);
					
					try (PreparedStatement countStmt = connection.prepareStatement(totalSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
						usersQuery.setParameters(countStmt);
						
						try (ResultSet rsCount = countStmt.executeQuery()) {
							total = rsCount.next() ? rsCount.getInt(1) : 0;
						}

						if (total > 0) {
							executeFindUsersQuery(connection, usersQuery, sql, users);
						}
					}
				} catch (Exception e) {
					// Failures are logged and produce a page holding the rows read so far.
					logger.error("Exception in findUsers", e);
				}

                return new PageImpl<>(users, pageable, total);
            }
        });
		
		// update isTeamLead field
		setTeamLeadFlag(result, id);
		
		return result;
		
	}

	/**
	 * Runs the paged member query with the same bound parameters as the count and appends one User
	 * per row to the caller's list.
	 */
	private void executeFindUsersQuery(Connection conn, JdbcQuery usersQuery, String sqlQuery, List<User> users) throws SQLException {
		
		try (PreparedStatement preparedStmt =  conn.prepareStatement(sqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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

	/**
	 * A missing team or a team without a lead flags nobody; the flag is only ever set to true,
	 * never cleared.
	 */
	private void setTeamLeadFlag(Page<User> result, Long id) {
		TeamEntity team = ao.get(TeamEntity.class, id);
		Long lead = team != null && team.getLead() != null ? team.getLead().getId() : null;
		if (lead != null) {
			for (User user : result.getContent()) {
				if (lead.equals(user.getId())) {
					user.setIsTeamLead(true);
				}
			}
		}
	}

	/**
	 * Appends ORDER BY terms to the builder: "displayName" maps to U.DISPLAY_NAME, "designation"
	 * to the designation name D.NAME, and other properties to user columns through
	 * AOUtils.getFieldName. Example: an unsorted pageable gives "U.DISPLAY_NAME ASC".
	 */
	private void buildFindUsersOrderClause(StringBuilder orderClause, final Pageable pageable) {

		// prepare sort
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
				
				orderClause.append("U").append(".").append("display_name".toUpperCase())
						   .append(" ").append(dir.name());

			} else if ("designation".equals(by)) {
				
				orderClause.append("D").append(".").append("name".toUpperCase())
						   .append(" ").append(dir.name());
				
			} else {
				// A property with no matching user column adds no column term.
				String colName = AOUtils.getFieldName(by, UserEntity.class);
				
				if (StringUtils.isNotBlank(colName)) {
					orderClause.append("U").append(".").append(colName)
							   .append(" ").append(dir.name());
				}
			}
		}
	}

	@Override
	public Team create(Long companyId, final TeamVo team) {
		// An empty description and an empty Jira group string are stored as NULL rather than "".
		// Parent, label, lead and unit are stored by id only, null when the VO carries no such
		// object, and the VO's deleted flag is written as given.
		TeamEntity teamEntity = ao.create(TeamEntity.class, new DBParam("name".toUpperCase(), team.getName()),
				new DBParam("description".toUpperCase(), !StringUtils.equals(team.getDescription(), "") ? team.getDescription() : null),
				new DBParam("deleted".toUpperCase(), team.getDeleted()),
				new DBParam("parent_id".toUpperCase(), (team.getParent() != null ? team.getParent().getId() : null)),
				new DBParam("label_id".toUpperCase(), (team.getLabel() != null ? team.getLabel().getId() : null)),
				new DBParam("lead_id".toUpperCase(), (team.getLead() != null ? team.getLead().getId() : null)),
				new DBParam("jira_groups".toUpperCase(), !StringUtils.equals(team.getJiraGroups(), "") ? team.getJiraGroups() : null),
				new DBParam("is_active".toUpperCase(), team.getIsActive()),
				new DBParam("external_id".toUpperCase(), team.getExternalId()),
				new DBParam("unit_id".toUpperCase(), (team.getUnit() != null ? team.getUnit().getId() : null)));

		// The lead also becomes a member through a USER_TEAM row, so member listings include them.
		if (team.getLead() != null && team.getLead().getId() != null) {
			// Add lead as a team member
			ao.create(UserTeamEntity.class,
					new DBParam("user_id".toUpperCase(), team.getLead().getId()),
					new DBParam("team_id".toUpperCase(), teamEntity.getId()));
		}

		// The generated id is written back into the caller's VO.
		team.setId(teamEntity.getId());
		AOUtils.setAuditInfoOnCreate(teamEntity, authContext);
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		// One UserConverterConfig instance is shared by two slots of the team config; the
		// converted result is what the INSERTED history entry is built from and what the caller
		// receives.
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig(
				new TeamConverterConfig(), userConverterConfig,
				new LabelConverterConfig(), userConverterConfig, new UnitConverterConfig());
		Team created = TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig);
		createTeamHistory(created, HistoryAction.INSERTED);
		return created;
	}	

	@Override
	public Team update(Long companyId, final TeamVo team) {
		// Returns null rather than throwing when no team has this id; a soft-deleted team is still
		// updated.
		TeamEntity teamEntity = ao.get(TeamEntity.class, team.getId());
		if (teamEntity == null) {
			return null;
		}

		TeamConverterConfig teamConverterConfig = 
				new TeamConverterConfig(new TeamConverterConfig(), new UserConverterConfig(),
				new LabelConverterConfig(), null, new UnitConverterConfig());
		// The snapshot is taken before any setter runs, so the history entry carries the state as
		// it was before the change.
		Team oldState = TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig);
		teamEntity.setName(team.getName());
		teamEntity.setDescription(team.getDescription());
		// All four relations are cleared first and set again only when the VO carries them, so a
		// VO without a label, lead, parent or unit removes that link. Example: a VO with only a
		// lead leaves the team with no label, parent or unit.
		teamEntity.setLabel(null);
		teamEntity.setLead(null);
		teamEntity.setParent(null);
		teamEntity.setUnit(null);
		
		if (team.getLabel() != null) {
			LabelEntity labelEntity = ao.get(LabelEntity.class, team.getLabel().getId());
			teamEntity.setLabel(labelEntity);
		}
		
		if (team.getLead() != null && team.getLead().getId() != null) {
			UserEntity userEntity = ao.get(UserEntity.class, team.getLead().getId());
			teamEntity.setLead(userEntity);
			
			// The new lead is added as a member only when no USER_TEAM link exists yet, so
			// repeated updates with the same lead create no further links.
			if (!ifUserExists(null, team.getId(), team.getLead().getId())) {
				// add lead as a team member.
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

		// Both "" and null are stored as NULL, so the VO always overwrites this column.
		teamEntity.setJiraGroups(StringUtils.equals(team.getJiraGroups(), "") ? null : team.getJiraGroups());
		// External id is overwritten only when the VO provides one; null keeps the stored value.
		if (team.getExternalId() != null) {
			teamEntity.setExternalId(team.getExternalId());
		}

		// Name, description, relations, groups and external id are persisted here; isActive and
		// deleted are not changed by update.
		teamEntity.save();
		AOUtils.setAuditInfoOnModify(teamEntity, authContext);
		// Converted with the same config as the snapshot, so old and new state are shaped alike
		// for the history entry.
		Team updated = TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig);
		updated.setOldState(oldState);
		createTeamHistory(updated, HistoryAction.UPDATED);
		return updated;
	}
	
	/**
	 * Records a history entry for the given team change.
	 * @param team
	 * @param action
	 */
	private void createTeamHistory(Team team, HistoryAction action) {
		// Nothing is recorded when the team produces blank history JSON or when no revision is
		// open. Otherwise one TEAM_HISTORY row links the revision id, team id, action value and
		// JSON.
		String jsonHistVal = team.getHistoryJson(action);
		if (StringUtils.isNotBlank(jsonHistVal)) {
			HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
			if (hr != null) {
				ao.create(TeamHistoryEntity.class,
					new DBParam("rev_id".toUpperCase(), hr.getId()),
					new DBParam("team_id".toUpperCase(), team.getId()),
					new DBParam("action".toUpperCase(), action.value()),
					new DBParam("value".toUpperCase(), jsonHistVal));
				 
			}
		}
	}

	@Override
	public void delete(Long companyId, Long teamId) {
		// An unknown id returns silently without any history entry.
		TeamEntity teamEntity = ao.get(TeamEntity.class, teamId);
		if (teamEntity == null) {
			return;
		}
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		Team oldState = TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig);
		// Soft delete: the row stays with DELETED true, so finders filtering on DELETED = false
		// stop returning it, while membership links and history rows remain.
		teamEntity.setDeleted(Boolean.TRUE);
		AOUtils.setAuditInfoOnModify(teamEntity, authContext);
		teamEntity.save();
		Team updated = TeamConverter.teamEnityToVo(teamEntity, teamConverterConfig);
		updated.setOldState(oldState);
		createTeamHistory(updated, HistoryAction.DELETED);
	}

	@Override
	public List<Team> searchForPicker(Long companyId, String query, Boolean isActive, Pageable pageable, List<Long> units, boolean checkUnit) {
		// DaoHelper quotes the name column for the current database, and the same quoted name is
		// reused for ORDER BY; query must not be null because it is lower-cased.
		String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("LOWER(").append(nameColumn).append(") ").append("like (?) AND ")
			.append("deleted".toUpperCase()).append(" = ? ");

		params.add("%" + query.toLowerCase() + "%");
		params.add(false);

		// Only TRUE adds an active filter; FALSE behaves like null and returns teams in both
		// states.
		if (isActive != null && Boolean.TRUE.equals(isActive)) {
			whereClause.append(" AND ")
			.append("is_active".toUpperCase()).append(" = ?");
			params.add(isActive);
		}
		Optional<Setting> opt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean unitsEnabled = opt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
		
		
		// With units enabled and checkUnit set, a non-empty list gives "UNIT_ID IN (?, ...)", e.g.
		// units [3] binds 3. A null or empty list restricts to teams with no unit instead of
		// dropping the filter.
		if(unitsEnabled && checkUnit) {
		// filter according to the ids
			if(CollectionUtils.isNotEmpty(units)) {
				whereClause.append(" AND ").append("unit_id".toUpperCase())
				.append(" IN (");
				whereClause.append(
						String.join(", ", Iterables.transform(units,
								Functions.constant("?")))
						).append(")");
				params.addAll(units);
			} else {
				whereClause.append(AND)
				.append("unit_id".toUpperCase())
				.append(" ").append(IS_NULL);
			}
		}


		Query q = Query.select().where(whereClause.toString(), params.toArray());
		// Without a pageable every match is returned.
		if (pageable != null) {
			q.offset((int) pageable.getOffset()).limit(pageable.getPageSize());
		}
		q.order(nameColumn + " asc");

		TeamEntity[] entities = ao.find(TeamEntity.class, q);
		List<TeamEntity> lst = Arrays.asList(entities);
		// Results arrive ordered by name ascending and are converted with TransformUtils.
		return lst.stream().map(TransformUtils::toTeamImpl).collect(Collectors.toList());
	}

	@Override
	public void addUser(Long companyId, Long teamId, Long userId) {
		// Does nothing when either the team id or the user id is unknown.
		TeamEntity entity = ao.get(TeamEntity.class, teamId);
		UserEntity user = ao.get(UserEntity.class, userId);
		if (entity != null && user != null) {
			TeamConverterConfig config = new TeamConverterConfig();
			UserConverterConfig usersConverterConfig = new UserConverterConfig();
			config.setUsersConverterConfig(usersConverterConfig);
			// The snapshot is converted with members filled in, before the new link exists.
			Team oldState = TeamConverter.teamEnityToVo(entity, config);
			ao.create(UserTeamEntity.class,
					new DBParam("team_id".toUpperCase(), teamId),
					new DBParam("user_id".toUpperCase(), userId));
			// Members are dropped from the config for the second conversion and rebuilt in memory
			// as the snapshot's set plus the added user, so the new state needs no second
			// membership load.
			config.setUsersConverterConfig(null);
 			TeamVo team = TeamConverter.teamEnityToVo(entity, config);
			Set<User> users = new HashSet<>(oldState.getUsers());
			users.add(UserConverter.userEntityToVo(user, usersConverterConfig));
			team.setUsers(users);
			team.setOldState(oldState);
			createTeamHistory(team, HistoryAction.UPDATED);
			return;
		}
	}

	@Override
	public void deleteUser(Long companyId, Long teamId, Long userId) {
		// A missing team or user returns without changes.
		TeamEntity entity = ao.get(TeamEntity.class, teamId);
		UserEntity userEntity = ao.get(UserEntity.class, userId);
		if (entity == null || userEntity == null) {
			return;
		}
		TeamConverterConfig teamConvConfig = new TeamConverterConfig();
		UserConverterConfig usersConverterConfig = new UserConverterConfig();
		teamConvConfig.setUsersConverterConfig(usersConverterConfig);
		// The snapshot includes both members and lead, because removing the lead's membership also
		// clears the lead below.
		teamConvConfig.setLeadConverterConfig(usersConverterConfig);
		Team oldState = TeamConverter.teamEnityToVo(entity, teamConvConfig);
		// Matches every USER_TEAM row for this team and user pair, and all of them are deleted.
		StringBuilder qStr = new StringBuilder("team_id".toUpperCase());
		qStr.append(EQUAL_ASSIGN).append(AND)
		.append("user_id".toUpperCase()).append(EQUAL_ASSIGN);
		UserTeamEntity[] userTeam = ao.find(UserTeamEntity.class, Query.select().where(qStr.toString(), teamId, userId));
		ao.delete(userTeam);

		// A member who was the lead also stops being lead, and the team is saved.
		if (entity.getLead() != null && entity.getLead().getId().equals(userId)) {
			// remove the lead field for this team
			entity.setLead(null);
			entity.save();
		}
		
		teamConvConfig.setUsersConverterConfig(null);
		TeamVo team = TeamConverter.teamEnityToVo(entity, teamConvConfig);
		Set<User> teamUsers = new HashSet<>(oldState.getUsers());
		// The new member set is the snapshot minus this user; removal from the HashSet depends on
		// User equality matching the freshly converted instance.
		teamUsers.remove(UserConverter.userEntityToVo(userEntity, usersConverterConfig));
		team.setUsers(teamUsers);
		team.setOldState(oldState);
		createTeamHistory(team, HistoryAction.UPDATED);
	}

	@Override
	public Map<Long, Long> findChildCounts(final Long companyId, final TeamFilter filter) {
        Map<Long, Long> result = new HashMap<>();
        // A null or empty team-id list returns an empty map without touching the database.
        if (!CollectionUtils.isEmpty(filter.getTeamIds())) {
	        TransactionalExecutor transactionalExecutor = transactionalExecutorFactory.createExecutor(true, false);
			final String fieldsStr = StringUtils.join(new String[] {
					"parent_id".toUpperCase()
            });
	        result = transactionalExecutor.execute(new ConnectionCallback<Map<Long, Long>>() {
	            @Override
	            public Map<Long, Long> execute(Connection connection) {
	                try {
    					List<Object> params = new ArrayList<>();
						JdbcQuery teamsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
						teamsQuery.from(TeamEntity.class).alias(TeamEntity.class, "t");
						StringBuilder whereClause = new StringBuilder();

						whereClause.append("t").append(".").append("deleted".toUpperCase()).append(" = ? ");
						params.add(false);

						// A null isActive counts active and inactive children alike.
						if (filter.getIsActive() != null) {
							whereClause.append("AND t").append(".").append("is_active".toUpperCase()).append(" = ? ");
							params.add(filter.getIsActive());

						}

						// Children of the listed teams only, grouped by parent; a listed team with
						// no matching children is absent from the map rather than mapped to 0.
						// Example: teams [1, 2] where only 1 has three live children give {1: 3}.
						whereClause.append("AND ").append("t").append(".").append("parent_id".toUpperCase())
								.append(" in (");
						String csvPlaceHolder = Joiner.on(", ")
								.join(Iterables.transform(filter.getTeamIds(), Functions.constant("?")));
						whereClause.append(csvPlaceHolder).append(") ");
						params.addAll(filter.getTeamIds());
						teamsQuery.where(whereClause.toString(), params.toArray());
						Map<Long, Long> childCounts = new HashMap<>();

						teamsQuery.group("t" + "." + "parent_id".toUpperCase());
						String sql = teamsQuery.getSql(TeamEntity.class, true);
	                    try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
	                    	teamsQuery.setParameters(stmt);
							teamsQuery.setQueryStatementProperties(stmt);
							try (ResultSet resultSet = stmt.executeQuery()) {
								while (resultSet.next()) {
									// Each row is read as the child count in column 1 and the
									// parent id in column 2.
									int index = 1;
									int childCount = resultSet.getInt(index++);
									Long parentId = resultSet.getLong(index++);
									childCounts.put(parentId, Long.valueOf(childCount));
								}
								return childCounts;
							}
						}
					} catch (SQLException e) {
	                    // SQL errors escape as an unchecked exception wrapping the SQLException.
	                    throw new RuntimeException("oh noes!", e);
	                }
	            }
	        });
        }
        return result;
	}

	@Override
	public Map<Long, Long> findUserCounts(Long companyId, TeamFilter filter) {
		// With no statuses given, ACTIVE and INACTIVE are used, and the list is stored into the
		// caller's filter, which keeps it afterwards.
		if (CollectionUtils.isEmpty(filter.getUserStatuses())) {
			List<Integer> userStatuses = new ArrayList<>();
			userStatuses.add(User.ACTIVE);
			userStatuses.add(User.INACTIVE);
			filter.setUserStatuses(userStatuses);
		}
		StringBuilder qStr = new StringBuilder();
		List params = new ArrayList<>();

		// Placeholders match the status count, e.g. two statuses give "u.STATUS IN (?, ?)", and
		// their values follow in the same order.
		String commaList = Joiner.on(", ").join(Iterables.transform(filter.getUserStatuses(), Functions.constant("?")));
		qStr.append("u").append(".").append("status".toUpperCase())
			.append(" IN (").append(commaList).append(")");
		params.addAll(filter.getUserStatuses());

		// Without team ids the links of every team are counted; deleted teams are not excluded
		// here.
		if (!CollectionUtils.isEmpty(filter.getTeamIds())) {
			commaList = Joiner.on(", ").join(Iterables.transform(filter.getTeamIds(), Functions.constant("?")));
			qStr.append(AND).append("utm").append(".").append("team_id".toUpperCase())
				.append(" IN (").append(commaList).append(")");
			params.addAll(filter.getTeamIds());
		}

		// Selects the link row's own columns; users are joined only so the status filter can
		// apply.
		String querySelect = String.join(", ", "id".toUpperCase(), "user_id".toUpperCase(),
				"team_id".toUpperCase());
		Query where = Query.select(querySelect)
			.alias(UserTeamEntity.class, "utm")
			.alias(UserEntity.class, "u")
			.join(UserEntity.class, "utm.USER_ID = u.ID")
			.where(qStr.toString(), params.toArray());

		Map<Long, Long> map = new HashMap<>();
		// Counts streamed link rows per team id: rows for teams 5, 5 and 8 give {5: 2, 8: 1}.
		// Teams with no matching rows are absent.
		ao.stream(UserTeamEntity.class, where, new EntityStreamCallback<UserTeamEntity, Long>() {
			@Override
			public void onRowRead(UserTeamEntity entity) {
				Long count = map.get(entity.getTeam().getId());
				if (count == null) {
					count = 0L;
				}
				map.put(entity.getTeam().getId(), ++count);
			}
		});
		return map;
	}

	@Override
	public Map<Long, List<User>> findTeamUsersMap(Long companyId, TeamFilter filter) {
		// Groups members of non-deleted teams by team id. The filter's status list must be
		// non-null since it is iterated, and team ids in the filter are not applied.
		Map<Long, List<User>> map = new HashMap<>();
		String querySelect = String
				.join(", ", "id".toUpperCase(),
						"user_id".toUpperCase(),
						"team_id".toUpperCase());
		String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(filter.getUserStatuses(), Functions.constant("?")));
		List<Object> paramArray = new ArrayList<>();
		
		for (Integer param : filter.getUserStatuses()) {
			paramArray.add(param);
		}
		// Parameters follow placeholder order: one per status, then false for t.DELETED.
		paramArray.add(false);
		
		Query where = Query.select(querySelect)
				.alias(UserTeamEntity.class, "utm")
				.alias(UserEntity.class, "u")
				.join(UserEntity.class, "utm.USER_ID = u.ID")
				.alias(TeamEntity.class, "t")
				.join(TeamEntity.class, "utm.TEAM_ID = t.ID")
				.where("u." + "status".toUpperCase() + " " + " in (" + placeholderCommaList + ")"
						+ " AND " + "t." + "deleted".toUpperCase() + " = ? ", paramArray.toArray());

		ao.stream(UserTeamEntity.class, where, new EntityStreamCallback<UserTeamEntity, Long>() {
			@Override
			public void onRowRead(UserTeamEntity entity) {
				List<User> users = map.get(entity.getTeam().getId());
				if (users == null) {
					users = new ArrayList<User>();
				}
				// Each user is converted with TransformUtils and appended to its team's list,
				// which is created on the team's first row.
				users.add(TransformUtils.toUserFromEntity(entity.getUser()));
				map.put(entity.getTeam().getId(), users);
			}
		});
		return map;
	}

	@Override
	public List<Team> findAllTeams(Long companyId, TeamConverterConfig teamConverterConfig) {
		// All non-deleted teams, unpaged and in no set order, converted with the caller's config.
		Query q = Query.select()
				.where("deleted".toUpperCase() + EQUAL_ASSIGN, false);
		TeamEntity[] teamEntities = ao.find(TeamEntity.class, q);
		List<TeamEntity> teams = Lists.newArrayList(teamEntities);
		return teams.stream().map(uEntity -> TeamConverter.teamEnityToVo(uEntity, teamConverterConfig)).collect(Collectors.toList());
	}

	@Override
	public Team updateTeamLogoKey(Long companyId, Long id, String key) {
		// The new key is saved only when the team exists; conversion and return happen either way.
		TeamEntity teamEntity = ao.get(TeamEntity.class, id);
		if (teamEntity != null) {
			teamEntity.setLogoKey(key);
			teamEntity.save();
		}
		return TeamConverter.teamEnityToVo(teamEntity, new TeamConverterConfig());
    }

	@Override
	public Optional<String> findImageUrl(String logoKey, String path) {
		// Builds path + "/rest/" + configured endpoint alias +
		// "/latest/directory/teams/logo-data/" + key; with alias A and key K the suffix is
		// "/rest/A/latest/directory/teams/logo-data/K". The Optional is never empty, since
		// concatenation never yields null and null inputs appear as "null".
		return Optional.ofNullable(path + "/rest/"
				+ applicationPropertiesProvider.getValue("app.endpoint.alias")
				+ "/latest/directory/teams/logo-data/" + logoKey);
	}

	@Override
	public void deleteImageUrl(String logoKey) {
		// Logos sit in a fixed directory under the Jira home; a null key or one resolving outside
		// that directory deletes nothing and logs the failure message.
		String jiraHomePath = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
		File baseDir = new File(jiraHomePath + File.separator + "data" + File.separator + "upraise" + File.separator + "attachments"
				+ File.separator + "up_teams");
		File file = resolveInBaseDir(baseDir, logoKey);
		
		if (file != null && file.delete()) {
			logger.info("File deleted successfully");
		} else {
			logger.info("Failed to delete the file");
		}
	}

	@Override
	public void updateImageUrl(String file, String key) {
		
		// Everything up to and including the first comma is dropped before Base64 decoding, so a
		// data URI like "data:image/png;base64,AAAA" decodes only "AAAA". Input without a comma
		// decodes whole, because indexOf gives -1 and the substring starts at 0.
		byte[] fileBytes = Base64.decodeBase64(file.substring(file.indexOf(",") + 1).getBytes());
		String jiraHomePath  = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
		File dataHome =  new File(jiraHomePath   + File.separator  + "data" + File.separator + "upraise"
				+File.separator+ "attachments" + File.separator + "up_teams" );
		// The logo directory is created on first upload.
		if(!dataHome.exists())
			dataHome.mkdirs();
        
        // The stored name is "team_logo_" plus the key; a key whose resolved path lands outside
        // the logo directory is rejected and nothing is written.
        File storedFile = resolveInBaseDir(dataHome, "team_logo_" + key);
        if (storedFile == null) {
        	logger.error("Invalid team logo key");
        	return;
        }
        FileOutputStream outputStream = null;
        // Write errors are printed to standard error rather than logged or rethrown; the stream is
        // closed in the finally block either way.
        try {
        	outputStream = new FileOutputStream(storedFile);
        	outputStream.write(fileBytes, 0, fileBytes.length);
        	
        } catch (IOException e) {
			e.printStackTrace();
		} finally {
        	if(outputStream != null) {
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
		// Returns the resolved File without checking that it exists; null for a null key or a path
		// outside the logo directory.
		String jiraHomePath = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
		File baseDir = new File(jiraHomePath + File.separator + "data" + File.separator + "upraise" + File.separator + "attachments"
				+ File.separator + "up_teams");
		
		return resolveInBaseDir(baseDir, logoKey);
	
	}

	/**
	 * Both paths are made canonical, resolving ".." and symbolic links, and the file must lie
	 * strictly below the base. Example: base /h/up_teams with name "../x" becomes /h/x and is
	 * rejected, while "a.png" gives /h/up_teams/a.png and is kept. A name resolving to the base
	 * itself also fails, and any IOException yields null.
	 */
	private File resolveInBaseDir(File baseDir, String fileName) {
		if (fileName == null) {
			return null;
		}
		File file = new File(baseDir, fileName);
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!filePath.startsWith(basePath + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return file;
	}
	
	@Override
	public boolean ifUserExists(Long companyId, Long teamId, Long userId) {
		// Counts USER_TEAM rows for the user and team pair; companyId is not used.
		Query q = Query.select().where("user_id".toUpperCase() + EQUAL_ASSIGN + AND
							+ "team_id".toUpperCase() + EQUAL_ASSIGN, userId, teamId);
		return (ao.count(UserTeamEntity.class, q)  > 0);
	}


	@Override
	public Long findCount(Long companyId) {
		// Counts non-deleted teams.
		Query q = Query.select().where("deleted".toUpperCase()  + EQUAL_ASSIGN, false);
		return Long.valueOf(ao.count(TeamEntity.class, q));
	}

	@Override
	public Long findLabelAssoTeamCount(Long companyId, Long labelId) {
		// Counts non-deleted teams carrying this label.
		Query q =  Query.select()
				.where("label_id".toUpperCase() + EQUAL_ASSIGN + AND
						+ "deleted".toUpperCase() + EQUAL_ASSIGN, labelId, false);
		return Long.valueOf(ao.count(TeamEntity.class, q));
	}

	@Override
	public void deleteAllUsers(Long teamId) {
		// Removes the team's link rows in batches of up to 1000, re-counting after each batch
		// until none remain: 2500 rows take passes of 1000, 1000 and 500. No history is written.
		Query query = Query.select().where("TEAM_ID = ?", teamId);
		int total = ao.count(UserTeamEntity.class, query);
		UserTeamEntity[] utms = null; 
		while (total > 0) {
			// process in batches
			int limit = 1000;
			utms = ao.find(UserTeamEntity.class, query.limit(limit));
			ao.delete(utms);
			total = ao.count(UserTeamEntity.class, query);
		}
	}

	@Override
	public void removeLead(Long companyId, Long teamId) {
		TeamEntity t = ao.get(TeamEntity.class, teamId);
    	if (t == null) {
    		return;
    	}
    	// Snapshot and new state use the same config, so the history entry holds the lead before
    	// and after.
    	TeamConverterConfig teamConvConfig = new TeamConverterConfig(new UserConverterConfig());
		Team oldState = TeamConverter.teamEnityToVo(t, teamConvConfig);
    	// Only the lead pointer is cleared; the former lead's membership link stays.
    	t.setLead(null);
    	t.save();
    	Team team = TeamConverter.teamEnityToVo(t, teamConvConfig);
		team.setOldState(oldState);
		createTeamHistory(team, HistoryAction.UPDATED);
	}

	@Override
	public List<Team> findGroupSyncedTeams(Long companyId, String jiraGroup) {
		// JIRA_GROUPS is matched as a substring, so "dev" also finds a team whose stored list
		// holds "devops"; only active, non-deleted teams are returned.
		StringBuilder qStr = new StringBuilder("deleted".toUpperCase() );
		qStr.append(EQUAL_ASSIGN).append(AND).append("is_active".toUpperCase())
			.append(EQUAL_ASSIGN).append(AND).append("jira_groups".toUpperCase())
			.append(" like ?");

		TeamEntity[] teams = ao.find(TeamEntity.class, 
				Query.select().where(qStr.toString(),false, true, "%" + jiraGroup + "%"));
		List<TeamEntity> list = Arrays.asList(teams);
		return list.stream().map(team -> TransformUtils.toTeamImpl(team)).collect(Collectors.toList());
	}

	@Override
	public boolean isGroupSynced(Long companyId, String jiraGroup) {
		// The list holds the encoded names joined by ",", so the group must be one whole entry.
		String groups = "jira_groups".toUpperCase();
		// The four alternatives match the group as the whole value, the first entry, the last
		// entry and a middle entry. Example: stored "a,b,c" matches "a" by "a,%", "b" by "%,b,%"
		// and "c" by "%,c", while "dev" against "devops" matches none. Parameters are false, true,
		// then one per alternative in that order.
		StringBuilder qStr = new StringBuilder("deleted".toUpperCase() );
		qStr.append(EQUAL_ASSIGN).append(AND).append("is_active".toUpperCase())
			.append(EQUAL_ASSIGN).append(AND).append("(").append(groups).append(" = ? OR ")
			.append(groups).append(" like ? OR ").append(groups).append(" like ? OR ").append(groups).append(" like ?)");

		int count = ao.count(TeamEntity.class, 
				Query.select().where(qStr.toString(),false, true, jiraGroup, jiraGroup + ",%", "%," + jiraGroup, "%," + jiraGroup + ",%"));
		return count > 0;
	}

	@Override
	public List<Team> findAllGroupSyncedTeams(Long companyId, TeamConverterConfig teamConverterConfig) {
		// Active, non-deleted teams with any non-null Jira group value; create and update store
		// NULL for an empty string.
		StringBuilder qStr = new StringBuilder("deleted".toUpperCase() );
		qStr.append(EQUAL_ASSIGN).append(AND).append("is_active".toUpperCase())
			.append(EQUAL_ASSIGN).append(AND).append("jira_groups".toUpperCase())
			.append(" IS NOT NULL");

		TeamEntity[] teams = ao.find(TeamEntity.class, 
				Query.select().where(qStr.toString(), false, true));
		List<TeamEntity> list = Arrays.asList(teams);
		return list.stream().map(team -> TeamConverter.teamEnityToVo(team, teamConverterConfig)).collect(Collectors.toList());
	
	}

	@Override
	public List<Team> getChildren(Long companyId, Long teamId, Boolean isActive) {
		StringBuilder whereClause = new StringBuilder();
		List<Object> paramArray = new ArrayList<>();
		// A positive teamId lists that team's direct non-deleted children; null, zero or a
		// negative id lists top-level teams with no parent. When isActive is given it filters both
		// cases.
		if (teamId != null && teamId > 0) {
			whereClause.append("parent_id".toUpperCase())
					.append(EQUAL_ASSIGN).append(AND).append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
			paramArray.add(teamId);
			paramArray.add(Boolean.valueOf(false));
			if (isActive != null) {
				whereClause.append(AND).append("is_active".toUpperCase())
						.append(EQUAL_ASSIGN);
				paramArray.add(isActive);
			}
		} else {
			whereClause.append("parent_id".toUpperCase()).append(" ").append(IS_NULL).append(AND)
					.append("deleted".toUpperCase()).append(EQUAL_ASSIGN);
			paramArray.add(Boolean.valueOf(false));
			
			if (isActive != null) {
				whereClause.append(AND).append("is_active".toUpperCase())
						.append(EQUAL_ASSIGN);
				paramArray.add(isActive);
			}
		}
		Query query = Query.select().where(whereClause.toString(), paramArray.toArray());
		TeamEntity[] entities = ao.find(TeamEntity.class, query);
		return new ArrayList<>(TransformUtils.toTeamImplCollection(Lists.newArrayList(entities)));
	}

	@Override
	public List<User> findUsers(Long companyId, List<Long> teamIds) {
		
		// A null or empty team list returns an empty list without querying.
		if (!CollectionUtils.isEmpty(teamIds)) {
			List<Integer> statusIds = new ArrayList<>();
			// Only ACTIVE users are listed.
			statusIds.add(User.ACTIVE);
			
			String statusCommaList = statusIds != null && !statusIds.isEmpty()
					? Joiner.on(", ").join(Iterables.transform(statusIds, Functions.constant("?")))
					: null;
			String teamCommaList = teamIds != null && !teamIds.isEmpty()
					? Joiner.on(", ").join(Iterables.transform(teamIds, Functions.constant("?")))
					: null;
					
			final List<User> results = new ArrayList<>();
			
			StringBuilder whereClause = new StringBuilder();
			List<Object> paramArray = new ArrayList<>();
			
			if (StringUtils.isNotBlank(statusCommaList)) {
				whereClause.append("status".toUpperCase()).append(" IN (")
						.append(statusCommaList).append(")");
				if (statusIds != null) {
					paramArray.addAll(statusIds);
				}
			}
			
			if (StringUtils.isNotBlank(teamCommaList)) {
				// The team join does not check DELETED, so soft-deleted teams among the ids still
				// contribute members; DISTINCT keeps each user once even when they belong to
				// several listed teams.
				whereClause.append(AND).append("t." + "id".toUpperCase()).append(" IN (")
						.append(teamCommaList).append(")");
				if (teamIds != null) {
					paramArray.addAll(teamIds);
				}
 			}

			String querySelect = String.join(", ", "id".toUpperCase(), "key".toUpperCase(),
					"username".toUpperCase(), "status".toUpperCase(),
					"display_name".toUpperCase());
			Query q = Query
					.select(querySelect).alias(UserEntity.class, "u")
					.alias(UserTeamEntity.class, "ut")
					.alias(TeamEntity.class, "t")
					.join(UserTeamEntity.class, "ut.USER_ID = u.ID")
					.join(TeamEntity.class, "t.ID = ut.TEAM_ID")
					.where(whereClause.toString(), paramArray.toArray()).distinct();

			ao.stream(UserEntity.class, q, new EntityStreamCallback<UserEntity, Long>() {
				@Override
				public void onRowRead(UserEntity entity) {
					// The key is passed in two constructor slots and the second argument is left
					// null.
					UserVo userVo = new UserVo(entity.getId(), null, entity.getKey(), entity.getKey(), entity.getUsername(),
							entity.getDisplayName());
					userVo.setStatus(entity.getStatus());
					results.add(userVo);
				}
			});
			return results;
		}
		return new ArrayList<>();
	}

	@Override
	public boolean isTeamWithoutTypePresent(Long companyId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append("deleted".toUpperCase()).append(" = ? ");
		qStr.append(AND);
		qStr.append("label_id".toUpperCase()).append(" IS NULL");
		Query query = Query.select().where(qStr.toString(), false);
		return ao.count(TeamEntity.class, query) > 0;
	}

	@Override
	public boolean isIndirectTL(Long companyId, Long teamId, Long userId) {
		// Answers whether the user leads any ancestor of teamId, with the team itself excluded.
		// Oracle uses CONNECT BY, MySQL a loop of single-row lookups, and every other database a
		// recursive CTE.
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        return executor.execute(new ConnectionCallback<Boolean>() {
            @Override
            public Boolean execute(Connection connection) {
            	long count = 0;
            	try {
            		// JdbcQuery serves here only for the physical table name and processId on
            		// column names; the SQL itself is assembled by hand.
            		JdbcQuery query = new JdbcQuery(connection, ao, "", false);
            		query.from(TeamEntity.class);
            		String tableName = query.getQueryTableName();
            		
            		// The product name picks the dialect: "Oracle" and "MySQL" compare
            		// case-insensitively, and any other product takes the CTE branch.
            		String databaseProductName = connection.getMetaData().getDatabaseProductName();
            		if ("oracle".equalsIgnoreCase(databaseProductName)) {
	                	// Scenario: Oracle Database
                		StringBuilder qStr = new StringBuilder();
                		// Starting at teamId and moving to each row's parent (PRIOR PARENT_ID =
                		// ID), counts rows in that chain led by userId other than teamId. The ids
                		// are appended as numbers rather than bound as parameters.
                		qStr.append("SELECT COUNT(").append(query.processId("id".toUpperCase())).append(")");
                		qStr.append(" FROM ").append(tableName);
                		qStr.append(" WHERE ").append(query.processId("lead_id".toUpperCase()));
                		qStr.append(" = ").append(userId);
                		qStr.append(AND).append(query.processId("id".toUpperCase()));
                		qStr.append(" != ").append(teamId);
                		qStr.append(" START WITH ").append(query.processId("id".toUpperCase()));
                		qStr.append(" = ").append(teamId);
                		qStr.append(" CONNECT BY PRIOR ").append(query.processId("parent_id".toUpperCase()));
                		qStr.append(" = ").append(query.processId("id".toUpperCase()));
                		String sql = qStr.toString();
                		count = isIndirectTL(query, sql, connection);
	                } else if ("mysql".equalsIgnoreCase(databaseProductName)) {
	                	// Scenario: MySql Database
	                	count = isIndirectTLMysql(connection, teamId, userId);
	                } else {
	                	// Scenario: Default
	                	/*
	                	WITH ANCESTRY AS 
		                (SELECT id, parent_id, lead_id, 1 AS LVL FROM TEAM_TABLE WHERE id = 1
		                UNION ALL 
		                SELECT C.id, C.parent_id, C.lead_id, P.LVL + 1 FROM TEAM_TABLE AS C JOIN ANCESTRY AS P ON P.parent_id = C.id)
					 	SELECT COUNT(id) FROM ANCESTRY WHERE lead_id = 2 AND id != 1;
	                	*/
	                	String recursiveTable = "ANCESTRY";
	                	// The anchor row is teamId at LVL 1; the recursive part adds each parent
	                	// by matching P.PARENT_ID to C.ID, so the CTE holds the team and all of
	                	// its ancestors.
	                	StringBuilder initialSelect = new StringBuilder();
	                	initialSelect.append("SELECT").append(" ").append(query.processId("id".toUpperCase()));
	                	initialSelect.append(", ").append(query.processId("parent_id".toUpperCase()));
	                	initialSelect.append(", ").append(query.processId("lead_id".toUpperCase()));
	                	initialSelect.append(", 1 AS LVL FROM ").append(tableName);
	                	initialSelect.append(" WHERE ").append(query.processId("id".toUpperCase()));
	                	initialSelect.append(" = ").append(teamId);
	                	StringBuilder recursiveSelect = new StringBuilder();
	                	recursiveSelect.append("SELECT C.").append(query.processId("id".toUpperCase()));
	                	recursiveSelect.append(", C.").append(query.processId("parent_id".toUpperCase()));
	                	recursiveSelect.append(", C.").append(query.processId("lead_id".toUpperCase()));
	                	recursiveSelect.append(", P.LVL + 1 FROM ").append(tableName).append(" AS C");
	                	recursiveSelect.append(" JOIN ").append(recursiveTable).append(" AS P");
	                	recursiveSelect.append(" ON P.").append(query.processId("parent_id".toUpperCase()));
	                	recursiveSelect.append(" = C.").append(query.processId("id".toUpperCase()));
	                	
	                	// Example: team 7 with parent 3 and grandparent 1, and user 2 leading team
	                	// 1. The CTE holds 7, 3 and 1, the filter keeps 1, the count is 1 and the
	                	// answer is true. If user 2 led only team 7, the count would be 0.
	                	StringBuilder finalSelect = new StringBuilder();
	                	finalSelect.append("SELECT COUNT(").append(query.processId("id".toUpperCase())).append(")");
	                	finalSelect.append(" FROM ").append(recursiveTable);
	                	finalSelect.append(" WHERE ").append(query.processId("lead_id".toUpperCase()));
	                	finalSelect.append(" = ").append(userId);
	                	finalSelect.append(AND).append(query.processId("id".toUpperCase()));
	                	finalSelect.append(" != ").append(teamId);
	                	
	                	StringBuilder qrStr = new StringBuilder();
	                	qrStr.append("WITH ");
	                	// PostgreSQL requires WITH RECURSIVE for a self-referencing CTE; the other
	                	// databases in this branch receive plain WITH.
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
            		// Errors are logged and the answer falls back to false.
            		logger.error("Error in isIndirectTL ", e);
            	}
            	return count > 0;
            }});
	}

	/**
	 * Runs the count SQL without parameters and returns its first column, or 0 when no row comes
	 * back.
	 */
	private long isIndirectTL(JdbcQuery query, String sql, Connection connection) throws SQLException {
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
	 * Loads teamId's own row only to find its parent; that team's own lead is never compared,
	 * matching the id != teamId rule of the SQL branches.
	 */
	private long isIndirectTLMysql(Connection connection, Long teamId, Long userId) throws SQLException {
		StringBuilder fields = new StringBuilder();
		fields.append("id".toUpperCase());
		fields.append(", ").append("parent_id".toUpperCase());
		fields.append(", ").append("lead_id".toUpperCase());
		JdbcQuery query = new JdbcQuery(connection, ao, fields.toString(), false);
		StringBuilder where = new StringBuilder();
		where.append("id".toUpperCase()).append(" = ?");
		query.where(where.toString(), teamId);
		String sql = query.getSql(TeamEntity.class);
		Team team = getIndirectTLMysqlTeam(query, sql, connection);
		Team parent = team.getParent();
		// Walks at most 20 ancestors, so a leader further up is not found and the result is 0.
		// Each step rebinds the same JdbcQuery to the next parent id.
		for (int level = 0; level < 20;) {
			if (parent == null) {
				break;
			}
			query.where(where.toString(), parent.getId());
			sql = query.getSql(TeamEntity.class);
			team = getIndirectTLMysqlTeam(query, sql, connection);
			if (team.getLead() != null && userId.equals(team.getLead().getId())) {
				return 1;
			}
			
			parent = team.getParent();
			level++;
		}
		return 0;
	}

	/**
	 * getLong returns 0 for SQL NULL, so wasNull right after each read decides whether a parent or
	 * lead object is created. With no matching row the new TeamVo is returned without these
	 * setters having run.
	 */
	private Team getIndirectTLMysqlTeam(JdbcQuery query, String sql, Connection connection) throws SQLException {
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
					// populate team
					team.setId(id);
					team.setParent(parent);
					team.setLead(lead);
				}
			}
		}
		return team;
	}
	
	@Override
	public List<Long> getIndirectTeamsOfTL(Long companyId, final Long teamLeadId) {
	
		// Returns ids of teams below the teams the lead heads, directly or indirectly. A team the
		// lead heads appears only when it also sits under another team they head, and errors give
		// an empty list.
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        return executor.execute(new ConnectionCallback<List<Long>>() {
            @Override
            public List<Long> execute(Connection connection) {

            	List<Long> teams = null;
            	try {
            		JdbcQuery query = new JdbcQuery(connection, ao, "", false);
            		query.from(TeamEntity.class);
            		String tableName = query.getQueryTableName();
            		
            		String databaseProductName = connection.getMetaData().getDatabaseProductName();
            		if ("oracle".equalsIgnoreCase(databaseProductName)) {
	                	// Scenario: Oracle Database
                		StringBuilder qStr = new StringBuilder();
                		// START WITH picks the children of every team led by teamLeadId, and
                		// CONNECT BY PRIOR ID = PARENT_ID descends from there; DISTINCT removes
                		// teams reached from two starting points.
                		qStr.append("SELECT DISTINCT(").append(query.processId("id".toUpperCase())).append(")");
                		qStr.append(" FROM ").append(tableName);
                		qStr.append(" START WITH ").append(query.processId("parent_id".toUpperCase()));
                		qStr.append(" IN ").append("(");
                		qStr.append("SELECT ").append(query.processId("id".toUpperCase()));
                		qStr.append(" FROM ").append(tableName);
                		qStr.append(" WHERE ").append(query.processId("lead_id".toUpperCase()));
                		qStr.append(" = ").append(teamLeadId).append(")");
                		qStr.append(" CONNECT BY PRIOR ").append(query.processId("id".toUpperCase()));
                		qStr.append(" = ").append(query.processId("parent_id".toUpperCase()));
                		String sql = qStr.toString();
                		teams = getTeams(query, sql, connection);
	                } else if ("mysql".equalsIgnoreCase(databaseProductName)) {
	                	// Scenario: MySql Database
	                	teams = getIndirectTeamsOfTLMysql(null, teamLeadId, connection);
	                } else {
	                	// Scenario: Default
	                	/*
	                	WITH ANCESTRY AS 
		                (SELECT id, parent_id, lead_id, 1 AS LVL FROM TEAM_TABLE WHERE lead_id = ?
		                UNION ALL 
		                SELECT C.id, C.parent_id, C.lead_id, P.LVL + 1 FROM TEAM_TABLE AS C JOIN ANCESTRY AS P ON P.id = C.parent_id)
					 	SELECT DISTINCT(id) FROM ANCESTRY WHERE LVL != 1;
	                	*/
	                	String recursiveTable = "ANCESTRY";
	                	// Anchor rows are the led teams at LVL 1; the recursive part adds children
	                	// by matching P.ID to C.PARENT_ID, so LVL 2 holds their direct children.
	                	StringBuilder initialSelect = new StringBuilder();
	                	initialSelect.append("SELECT").append(" ").append(query.processId("id".toUpperCase()));
	                	initialSelect.append(", ").append(query.processId("parent_id".toUpperCase()));
	                	initialSelect.append(", ").append(query.processId("lead_id".toUpperCase()));
	                	initialSelect.append(", 1 AS LVL FROM ").append(tableName);
	                	initialSelect.append(" WHERE ").append(query.processId("lead_id".toUpperCase()));
	                	initialSelect.append(" = ").append(teamLeadId);
	                	StringBuilder recursiveSelect = new StringBuilder();
	                	recursiveSelect.append("SELECT C.").append(query.processId("id".toUpperCase()));
	                	recursiveSelect.append(", C.").append(query.processId("parent_id".toUpperCase()));
	                	recursiveSelect.append(", C.").append(query.processId("lead_id".toUpperCase()));
	                	recursiveSelect.append(", P.LVL + 1 FROM ").append(tableName).append(" AS C");
	                	recursiveSelect.append(" JOIN ").append(recursiveTable).append(" AS P");
	                	recursiveSelect.append(" ON P.").append(query.processId("id".toUpperCase()));
	                	recursiveSelect.append(" = C.").append(query.processId("parent_id".toUpperCase()));
	                	
	                	StringBuilder finalSelect = new StringBuilder();
	                	finalSelect.append("SELECT DISTINCT(").append(query.processId("id".toUpperCase())).append(")");
	                	finalSelect.append(" FROM ").append(recursiveTable);
	                	// LVL != 1 drops only the anchor rows; a led team reached again as a
	                	// descendant has a higher LVL and stays. Example: the lead heads 1, team 4
	                	// has parent 1 and team 9 has parent 4, giving 4 and 9.
	                	finalSelect.append(" WHERE LVL != 1");
	                	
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
            	// On failure teams is still null and becomes an empty list.
            	return Optional.ofNullable(teams).orElse(Collections.emptyList());
            }});
	}
	
	/**
	 * Binds whatever parameters the JdbcQuery holds and reads column 1 of every row as a long id.
	 */
	private List<Long> getTeams(JdbcQuery query, String sql, Connection connection) throws SQLException {
		List<Long> result = new ArrayList<>();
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
	 * Breadth-first walk: the first query fetches children of the led teams, and each loop round
	 * fetches children of the previous round, up to 20 levels. Every round's ids are added to the
	 * result.
	 */
	private List<Long> getIndirectTeamsOfTLMysql(Long companyId, Long teamLeadId, Connection connection) throws SQLException {
		List<Long> result = new ArrayList<>();
		JdbcQuery query = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
		String placeholder = "$SUB_QUERY_PLACEHOLDER$";
		// The lead id is attached to this outer query although its own text has no "?": the
		// placeholder is replaced below by the subquery SQL "LEAD_ID = ?", so the single parameter
		// lands on that marker.
		query.where(new StringBuilder("parent_id".toUpperCase())
			.append(" IN (").append(placeholder).append(")").toString(), teamLeadId);
		

		JdbcQuery subQuery = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
		subQuery.where(new StringBuilder("lead_id".toUpperCase()).append(" = ?").toString(), teamLeadId);
		String subQSql = subQuery.getSql(TeamEntity.class);
		
		String sql = query.getSql(TeamEntity.class);
		// The text swap happens after SQL generation, so the subquery never passes through
		// JdbcQuery's processing of the outer query.
		sql = sql.replace(placeholder, subQSql);
		
		List<Long> parentTeams = getTeams(query, sql, connection);
		int level = 0;
		// Stops when a level returns no children or after 20 levels; when the first level is empty
		// the result is an empty list.
		while (CollectionUtils.isNotEmpty(parentTeams) && level < 20) {
			result.addAll(parentTeams);
			// Get indirect children
	    	List<Object> params = new ArrayList<>();
	    	StringBuilder where = new StringBuilder();
	    	where.append("parent_id".toUpperCase()).append(" IN (");
	    	where.append(String.join(", ", Iterables.transform(parentTeams, Functions.constant("?"))));
	    	where.append(")");
			params.addAll(parentTeams);
			// Rebinds the same query with the new IN list, whose placeholders and params grow
			// together: parents [4, 6] give "PARENT_ID IN (?, ?)".
			query.where(where.toString(), params.toArray());
			sql = query.getSql(TeamEntity.class);
			List<Long> indirectChildTeams = getTeams(query, sql, connection);
			parentTeams = indirectChildTeams;
			level++;
		}
		return result;
	}
	
	@Override
	public Team updateTeamStatus(Long companyId, TeamVo teamVo) {
		// Returns null for an unknown id.
		TeamEntity teamEntity = ao.get(TeamEntity.class, teamVo.getId());
		if (teamEntity == null) {
			return null;
		}
		TeamConverterConfig config = new TeamConverterConfig();
		Team oldState = TeamConverter.teamEnityToVo(teamEntity, config);
		// Only isActive changes; snapshot and new state feed an UPDATED history entry.
		teamEntity.setIsActive(teamVo.getIsActive());
		AOUtils.setAuditInfoOnModify(teamEntity, authContext);
		Team updated = TeamConverter.teamEnityToVo(teamEntity, config);
  		updated.setOldState(oldState);
		createTeamHistory(updated, HistoryAction.UPDATED);
		return updated;
	}
	
	@Override
	public Team findByExternalId(Long companyId, String externalId) {
		StringBuilder qStr = new StringBuilder("external_id".toUpperCase() );
		qStr.append(EQUAL_ASSIGN)
		.append(AND)
		.append("deleted".toUpperCase())
		.append(EQUAL_ASSIGN);
		// When several non-deleted teams share the external id, the first row returned is used;
		// none gives null.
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
		// Compares the lower-cased name with the lower-cased quoted NAME column among non-deleted
		// teams; name must not be null, and the first match wins.
		TeamEntity[] entities = ao.find(TeamEntity.class, Query.select().where("LOWER(" + nameColumn + ") = ? AND "
				+ "deleted".toUpperCase() + EQUAL_ASSIGN, name.toLowerCase(), false));  
		Team team = null;
		if (entities.length > 0) {
			team = TransformUtils.toTeamImpl(entities[0]);
		}
		return team;
	}
	
	@Override
	public void removeAllFromUnit(Long companyId, Long unitId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append("unit_id".toUpperCase()).append(" = ?");
		qStr.append(AND);
		qStr.append("deleted".toUpperCase()).append(" = ?");

		// Teams still in this unit lose it, each with its own history entry.
		TeamEntity[] teams = ao.find(TeamEntity.class, Query.select().where(qStr.toString(), unitId, false));
		updateUnitForTeams(teams, null);
	}

	/**
	 * One snapshot, save and UPDATED history entry per team; a null unit clears the assignment.
	 */
	private void updateUnitForTeams(TeamEntity[] teams, UnitEntity unit) {
        TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new UnitConverterConfig());
		for (TeamEntity team : teams) {
			Team oldState = TeamConverter.teamEnityToVo(team, teamConverterConfig);
			team.setUnit(unit);
			team.save();
			Team updated = TeamConverter.teamEnityToVo(team, teamConverterConfig);
			updated.setOldState(oldState);
			createTeamHistory(updated, HistoryAction.UPDATED);

		}
	}
	
	@Override
	public void clearUnitData(Long companyId) {
		// Clears the unit on every non-deleted team, including those already without one.
		StringBuilder qStr = new StringBuilder();
		qStr.append("deleted".toUpperCase()).append(" = ?");

		TeamEntity[] teams = ao.find(TeamEntity.class, Query.select().where(qStr.toString(), false));
		updateUnitForTeams(teams, null);
	}

	@Override
	public void moveAllToUnit(Long companyId, Long unitId) {
		// An unknown or deleted unit moves nothing; otherwise every non-deleted team is assigned
		// to it.
		UnitEntity unit = ao.get(UnitEntity.class, unitId);
		if(unit == null || unit.getIsDeleted()) {
			return;
		}
		StringBuilder qStr = new StringBuilder();
		qStr.append("deleted".toUpperCase()).append(" = ?");

		TeamEntity[] teams = ao.find(TeamEntity.class, Query.select().where(qStr.toString(), false));
		updateUnitForTeams(teams, unit);
	}

	@Override
	public Long findLabelNotAssoTeamCount(Long companyId) {
		// Same condition as isTeamWithoutTypePresent, but returns the number of such teams.
		StringBuilder qStr = new StringBuilder("deleted".toUpperCase() );
		qStr.append(EQUAL_ASSIGN).append(AND).append("label_id".toUpperCase())
			.append(" ").append(IS_NULL);

		Query query = Query.select().where(qStr.toString(),false);
		return Long.valueOf(ao.count(TeamEntity.class, query));
	}

	@Override
	public Team findByLogoKey(Long companyId, String logoKey) {
		// Returns null whatever the key.
		return null;
	}

	@Override
	public void synchJiraGroupUsers(Long companyId, Long teamId, List<User> groupUsers) {
		TeamEntity entity = ao.get(TeamEntity.class, teamId);
		if (entity == null) {
			return;
		}
		// Replaces the team's membership with exactly the given users: snapshot, remove all links,
		// add one per user, clear the lead when they are not among them, then record history.
		// groupUsers must not be null.
		TeamConverterConfig config = new TeamConverterConfig(null,new UserConverterConfig(), null, new UserConverterConfig(), null);
		Team oldState = TeamConverter.teamEnityToVo(entity, config);
		deleteAllUsers(teamId);
		for (User u : groupUsers) {
			ao.create(UserTeamEntity.class,
					new DBParam("team_id".toUpperCase(), teamId),
					new DBParam("user_id".toUpperCase(), u.getId()));
		}
		// The old lead is compared by id against the new members; a lead absent from the group is
		// cleared.
		if (oldState.getLead() != null && 
			(!groupUsers.stream().anyMatch(u -> oldState.getLead().getId().equals(u.getId())))) {
			// remove the lead field for this team
			entity.setLead(null);
			entity.save();
		}
		// The entity is fetched again before the final conversion, after the links were recreated.
		entity = ao.get(TeamEntity.class, teamId);
		Team team = TeamConverter.teamEnityToVo(entity, config);
		team.setOldState(oldState);
		createTeamHistory(team, HistoryAction.UPDATED);
	}

	@Override
	public Page<TeamHistoryVo> getHistory(final Long companyId, final Long teamId, Long loggedInUserId, Pageable pageable) {
		// Two phases: a JDBC page of revision ids touching this team, newest first, then
		// per-revision loading of history rows into TeamHistoryVo entries.
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
		Page<Long> revIdsPage = executor.execute(connection -> {
			List<Long> revIds = new ArrayList<>();
			long total = 0;
			try {
				List<Object> params = new ArrayList<>();

				// Team history subquery
				JdbcQuery thSubquery = new JdbcQuery(connection, ao, "REV_ID", false);
				thSubquery.where("TEAM_ID = ?", teamId);
				// teamId goes into the outer query's parameters, because only the outer query
				// binds values and after the text swap its single "?" belongs to the subquery.
				params.add(teamId);
				String thSubquerySql = thSubquery.getSql(TeamHistoryEntity.class);
				
				// Main query
				JdbcQuery query = new JdbcQuery(connection, ao, "ID", false);
				query.where("ID IN (" + TH_SUBQUERY_TOKEN + ")", params.toArray());
				
				// The count is taken before ordering and paging; the page itself is sorted by
				// revision CREATED descending.
				String countSql = query.getSql(HistoryRevisionEntity.class, true);

				query.order("created".toUpperCase() + " DESC")
						.limit(pageable.getPageSize())
						.setOffset((int)pageable.getOffset());
				String sql = query.getSql(HistoryRevisionEntity.class);

				// add team history subquery
				countSql = countSql.replace(TH_SUBQUERY_TOKEN, thSubquerySql);
				sql = sql.replace(TH_SUBQUERY_TOKEN, thSubquerySql);

				try (PreparedStatement preStmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(preStmtCount);
					try (ResultSet rstCount = preStmtCount.executeQuery()) {
						total = rstCount.next() ? rstCount.getLong(1) : 0;
					}

					if (total > 0) {
						try (PreparedStatement preStmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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
				// SQL errors are logged and yield whatever ids were read, possibly an empty page.
				logger.error("SQLException in get history", e);
			}
			return new PageImpl<>(revIds, pageable, total);
		});

		List<TeamHistoryVo> result = new ArrayList<>();
		List<Long> revIds = revIdsPage.getContent();
		// Each id on the page is loaded separately by getTeamHistoryList.
		if (!CollectionUtils.isEmpty(revIds)) {
			getTeamHistoryList(result, revIds, teamId);
		}
		// The total comes from the revision count, so a revision producing no entries shortens the
		// page without lowering the total; the incoming sort is not carried into the returned page
		// request.
		PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(),
				pageable.getPageSize());
		return new PageImpl<TeamHistoryVo>(result, pageRequest, revIdsPage.getTotalElements());
	}

	/**
	 * For each revision, merges this team's history rows with all user-profile-attribute rows of
	 * the same revision into one list. A revision is added only when that list is non-empty, and
	 * revision order is kept.
	 */
	private void getTeamHistoryList(List<TeamHistoryVo> result, List<Long> revIds, Long teamId) {
		JsonParser jsonParser = new JsonParser();
		for (Long revId : revIds) {
			TeamHistoryEntity[] teamHistVals = ao.find(TeamHistoryEntity.class, Query.select().where("REV_ID = ? AND TEAM_ID = ?", revId, teamId));
			UserProfileAttributeHistoryEntity[] userAttrHistVals = ao.find(UserProfileAttributeHistoryEntity.class, 
					Query.select().where("HISTORY_REVISION_ID = ?", revId));
			List<UserProfileAttributeHistoryVo> historyVos = new ArrayList<>();
			populateTeamHistoryList(jsonParser, teamHistVals,historyVos);
			if(userAttrHistVals != null && userAttrHistVals.length > 0) {
				for(UserProfileAttributeHistoryEntity upah : userAttrHistVals) {
					UserProfileAttributeHistoryVo upahVo = TransformUtils.toUserProfileAttributeHistoryImpl(upah);
					upahVo.setFieldName(upah.getProfileAttribute().getName());
					upahVo.setDisplayDate(DateFormatter.formatCompleteDate(upah.getHistoryRevision().getCreated()));
					historyVos.add(upahVo);
				}
			}
			
			if (!historyVos.isEmpty()) {
				TeamHistoryVo teamHistoryVo = new TeamHistoryVo();
				teamHistoryVo.setRevId(revId);
				teamHistoryVo.setList(historyVos);
				result.add(teamHistoryVo);
			}
		}
	}

	/**
	 * Each TEAM_HISTORY value is parsed as a JSON object whose "value" member is an array of field
	 * changes, and each array element becomes one entry; a value that is not an array adds
	 * nothing.
	 */
	private void populateTeamHistoryList(JsonParser jsonParser, TeamHistoryEntity[] teamHistVals,
			List<UserProfileAttributeHistoryVo> upahistoryVos) {
		if (teamHistVals != null && teamHistVals.length > 0) {
			for (TeamHistoryEntity uh : teamHistVals) {
				JsonObject json = (JsonObject) jsonParser.parse(uh.getValue());
				JsonElement valueElement = json.get("value");
				if (valueElement.isJsonArray()) {
					for (JsonElement ele : valueElement.getAsJsonArray()) {
						populateTeamHistoryData(upahistoryVos, uh, ele);
					}
				}
			}
		}
	}

	/**
	 * From each element, "field" names the field and selects how TeamDao.getValueByFieldName
	 * renders "old" and "new", with a missing "old" becoming "". Creator and dates come from the
	 * history revision.
	 */
	private void populateTeamHistoryData(List<UserProfileAttributeHistoryVo> upahistoryVos, TeamHistoryEntity th, JsonElement ele) {
		JsonObject obj = (JsonObject) ele;
		UserProfileAttributeHistoryVo uph = new UserProfileAttributeHistoryVo();
		if (ele.isJsonObject()) {
			uph.setOldValue(obj.get("old") != null
					? TeamDao.getValueByFieldName(obj.get("old"), obj.get(FIELD).getAsString()) : "");
			uph.setNewValue(TeamDao.getValueByFieldName(obj.get("new"), obj.get(FIELD).getAsString()));
			uph.setCreated(th.getHistoryRevision().getCreated());
			Long createdUserId = th.getHistoryRevision().getCreatedBy();
			// The creator is looked up per element; an unknown creator yields a placeholder user
			// with empty strings, id 0 and null status.
			Optional<User> createdUserOptn = userDao.findById(null, createdUserId, new UserConverterConfig());
			User crtdUser = null;
			if ( createdUserOptn.isPresent()) {
				crtdUser = createdUserOptn.get();
			}
			UserVo createdUsr = new UserVo();
			createdUsr.setDisplayName((crtdUser != null) ? crtdUser.getDisplayName() : "");
			createdUsr.setId((crtdUser != null) ? crtdUser.getId() : 0);
			createdUsr.setKey((crtdUser != null) ? crtdUser.getKey() : "");
			createdUsr.setAccountId((crtdUser != null) ? crtdUser.getAccountId() : "");
			createdUsr.setStatus((crtdUser != null) ? crtdUser.getStatus() : null);
			uph.setCreatedBy(createdUsr);
			uph.setDisplayDate(DateFormatter.formatCompleteDate(th.getHistoryRevision().getCreated()));
			uph.setFieldName(obj.get(FIELD).getAsString());
			upahistoryVos.add(uph);
		}
	}
}
