/*
 * Stores and queries views, using Active Objects for single-row work and hand-built JDBC SQL for
 * the two listing methods. Creates, updates, lookups and soft deletes go through ao with Query and
 * DBParam. The listing methods build a where clause and a matching parameter list, render them
 * with JdbcQuery, and splice in EXISTS subqueries over the view-user and view-team join tables
 * through placeholder text. They then run a count statement and, only when it finds rows, the data
 * statement. Sharing is kept as a SHARED_WITH value plus join rows, and each user's last-opened
 * view per type lives in the user-view table.
 */
package com.lantetia.apps.server.persistence.dao.view;

import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.server.converter.TeamConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.converter.ViewConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ViewBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserViewEntity;
import com.lantetia.apps.server.persistence.entity.gadget.GadgetEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewTeamEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewUserEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.view.ViewFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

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
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Dao Layer For View.
 *
 */
@Component
public class ViewDaoImpl implements ViewDao<View> {
    /**
     * Errors raised inside the two JDBC listing lambdas are logged here instead of being thrown,
     * so callers get an empty or partial result instead of an exception.
     */
    private Logger logger = LoggerFactory.getLogger(ViewDaoImpl.class);

    /**
     * The Active Objects handle used for every entity lookup, insert, update and delete, and
     * passed to JdbcQuery and DaoHelper for SQL rendering and quoting.
     */
    private final ActiveObjects ao;

    /**
     * Passed to AOUtils on create and modify so audit fields are filled from the current
     * authentication.
     */
    private final AuthenticationContext authContext;

    /**
     * Supplies the transactional executor whose lambda receives the java.sql.Connection used by
     * findUserViews and getAllViewsByType.
     */
    private final TransactionalExecutorFactory executorFactory;

    /**
     * Used to load a user together with their teams so that team-based sharing can be checked,
     * both in SQL and in memory.
     */
    private final UserDao<User> userDao;

    /**
     * Marker text written into the outer where clause and later swapped for the rendered EXISTS
     * subquery SQL by replaceViewSubQueries; the surrounding dollar signs keep it distinct from
     * real SQL.
     */
    private static final String TEAM_EXISTS_SUBQUERY_PLACEHOLDER = "$TEAM_EXISTS_SUBQUERY$";
    private static final String USER_EXISTS_SUBQUERY_PLACEHOLDER = "$USER_EXISTS_SUBQUERY$";
    /**
     * Keys of the map that carries the rendered subquery SQL, the where clause builder and its
     * parameter list between the clause builders and the query runners.
     */
    private static final String TEAM_SUB_QUERY_SQL = "teamSubQuerySql";
    private static final String USER_SUB_QUERY_SQL = "userSubQuerySql";
    private static final String WHERE_CLAUSE = "whereClause";
    private static final String PARAMS = "params";
    /**
     * Prefix and suffix used to wrap a column in LOWER() for case-insensitive name matching.
     */
    private static final String LOWER = "LOWER(";
    private static final String CLOSE_BRACKET = ")";

    /**
     * Only ao is null-checked here; the other dependencies are stored as given.
     */
    @Inject
    public ViewDaoImpl(@ComponentImport final ActiveObjects ao,
                        final AuthenticationContext authenticationContext,
                        @ComponentImport TransactionalExecutorFactory executorFactory,
                       UserDao<User> userDao
                        ) {
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
        this.executorFactory = executorFactory;
        this.userDao = userDao;
    }

    /**
     * Reports whether another non-deleted view with the same name exists, ignoring case and
     * excluding the view with the given id. A null id becomes 0, so new views are compared against
     * every row whose ID is not 0. Example: name "Sprint" matches a stored "sprint". The first
     * query looks only at system views. The second query drops the SYSTEM condition, so any row
     * matched by the first is also matched by the second.
     */
    public boolean checkDuplicateByName(Long companyId, Long id, String name) {
        Query q = Query.select().where(LOWER + "\"" + "name".toUpperCase() + '"' + CLOSE_BRACKET + " = ? "
                + " AND " + "id".toUpperCase() + " != ? " + " AND " + "system".toUpperCase() + " = ? " + " AND " + "deleted".toUpperCase() + " = ? ",
                name.toLowerCase(),
                id != null ? id.longValue() : 0L,
                Boolean.TRUE,
                Boolean.FALSE
                );
        // The count of matching system views decides the result on its own when it is positive.
        int cnt = ao.count(ViewEntity.class, q);
        boolean duplicate;
        if (cnt > 0) {
            duplicate = Boolean.TRUE;
        }
        else {

            // Reached only when no system view matched; any non-deleted view of the same name,
            // system or not, counts as a duplicate here.
            Query q2 = Query.select().where(
                    LOWER + "\"" + "name".toUpperCase() + '"' + CLOSE_BRACKET + " = ? "
                            + " AND " + "id".toUpperCase() + " != ? "
                            + " AND " + "deleted".toUpperCase() + " = ? ",
                    name.toLowerCase(),
                    id != null ? id.longValue() : 0L,
                    Boolean.FALSE
            );
            int total = ao.count(ViewEntity.class, q2);
            duplicate = total > 0;

        }
        return duplicate;
    }
    /**
     * Lists the views of one type visible to a user: every system view, plus non-system views they
     * own, views shared with all users, and views linked to them or their active teams in the join
     * tables. Results are ordered by DEFAULT_SEQUENCE and then by NAME.
     */
    @Override
    public List<View> findUserViews(Long companyId, Long userId, int type, String viewName) {
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
        // The user is loaded with a team converter config so that getTeams() is populated for the
        // team EXISTS subquery; an absent user becomes null, and the team branch is then skipped.
        Optional<User> loggedInUserOpt = userDao.findById(companyId, userId, userConverterConfig);
        User loggedInUser = loggedInUserOpt.orElse(null);
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        List<View> viewList = executor.execute(connection -> {
            // The selected column list comes from ViewBuilder.FIELDS, so ViewBuilder.build can
            // read each row by those same fields.
            String fieldsStr = StringUtils.join(ViewBuilder.FIELDS, ",");
            List<View> resultList = new ArrayList<>();
            Sort sort = Sort.by(Sort.Direction.ASC, "name".toUpperCase());
            int total = 0;
            try {
                JdbcQuery viewQuery = new JdbcQuery(connection,ao,fieldsStr,false);

                viewQuery.from(ViewEntity.class)
                         .alias(ViewEntity.class, "v")
                         .alias(UserEntity.class, "u");

                // The LEFT join keeps views that have no owner row; the u alias is available to
                // the builder's field list.
                final String joinClause = "v.#A = u.#I".replace("#A", "owner_id".toUpperCase()).replace("#I", "id".toUpperCase());
                viewQuery.join(UserEntity.class, joinClause, "LEFT");
                Map<String, Object> whereClauseMap = new HashMap<>();
                // Fills whereClauseMap with the where clause builder, its parameter list and the
                // rendered subquery SQL, all read back on the next lines.
                buildFindUserViewsWhereClause(userId, type, viewName, loggedInUser, connection, whereClauseMap);
                StringBuilder orderClause = new StringBuilder();
                buildFindUserViewsOrderClause(sort, orderClause);
                StringBuilder whereClause = (StringBuilder)whereClauseMap.get(WHERE_CLAUSE);
                List<Object> params = (List<Object>)whereClauseMap.get(PARAMS);
                viewQuery.where(whereClause.toString(), params.toArray());
                // The count SQL is rendered before ordering is set, and both SQL strings still
                // contain the placeholder text, so each needs replaceViewSubQueries. The same
                // parameter list is bound to both statements.
                String countSql = viewQuery.getSql(ViewEntity.class, true);
                countSql = replaceViewSubQueries(countSql, whereClauseMap);

                viewQuery.order( orderClause.toString());

                String sql = viewQuery.getSql(ViewEntity.class);
                sql = replaceViewSubQueries(sql, whereClauseMap);

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    viewQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    // The data query only runs when the count is positive, so a zero count skips a
                    // second round trip.
                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                    ResultSet.CONCUR_READ_ONLY)) {
                            viewQuery.setParameters(stmt);
                            viewQuery.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                viewQuery.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    View view = ViewBuilder.build(rs);
                                    resultList.add(view);
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e) {
                logger.error("Exception in findUserViews", e);
            }
            // Any exception above leaves resultList holding the rows read so far, which may be
            // none.
            return new ArrayList<>(resultList);
        });
        return viewList;
    }

    /**
     * Substitutes the rendered user and team subquery SQL for their placeholders, using an empty
     * string when the map has no entry. The team entry exists only when the user has at least one
     * active team, and its placeholder is written only in that same case.
     */
    private String replaceViewSubQueries(String sql, Map<String, Object> whereClauseMap) {
        sql = CommonUtils.replaceIfExists(sql, TEAM_EXISTS_SUBQUERY_PLACEHOLDER, whereClauseMap.getOrDefault(TEAM_SUB_QUERY_SQL, "").toString());
        return CommonUtils.replaceIfExists(sql, USER_EXISTS_SUBQUERY_PLACEHOLDER, whereClauseMap.getOrDefault(USER_SUB_QUERY_SQL, "").toString());
    }

    /**
     * DEFAULT_SEQUENCE ascending always comes first; only a sort property named "name" (any case)
     * adds a second key. Example: the Sort built in findUserViews gives "v.DEFAULT_SEQUENCE ASC,
     * v.NAME ASC".
     */
    private void buildFindUserViewsOrderClause(Sort sort, StringBuilder orderClause) {
        orderClause.append("v.").append("default_sequence".toUpperCase()).append(" ASC");
        if (sort != null) {
            for (Sort.Order order : sort) {
                String by = order.getProperty();
                Sort.Direction dir = order.getDirection();
                if ("name".equalsIgnoreCase(by)) {
                    orderClause.append(", v.").append("name".toUpperCase()).append(" ").append(dir.name());
                }
            }
        }
    }

    /**
     * Builds the visibility filter for findUserViews. The text appended and the parameters added
     * must stay in the same order, because the placeholders are bound positionally. Example: type
     * 3, user 42, no name filter and no active teams give parameters [3, false, true, 42,
     * ALL_USERS id, 42, false]. The three 42-adjacent values bind OWNER_ID, SHARED_WITH and the
     * user EXISTS subquery, and the final false binds the non-system condition.
     */
    private void buildFindUserViewsWhereClause(Long userId, int type, String viewName, User loggedInUser, Connection connection, Map<String, Object> whereClauseMap) throws SQLException {
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        whereClause.append("v.").append("type".toUpperCase()).append(" = ? ");
        params.add(type);

        whereClause.append("AND v.").append("deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);

        // The name filter matches as a substring in lower case, so "plan" matches "Q3 Planning";
        // an empty or null name adds no condition.
        if (StringUtils.isNotEmpty(viewName)) {
            String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
            whereClause.append("AND ").append(LOWER).append("v.").append(nameColumn).append(CLOSE_BRACKET).append(" LIKE ? ");
            params.add("%" + viewName.toLowerCase() + "%");
        }
        // The resulting shape is (SYSTEM = true) OR ((owner OR all users OR shared-with EXISTS
        // ...) AND SYSTEM = false), so system views bypass ownership and sharing checks.
        whereClause.append("AND (");
        whereClause.append("(").append("v.").append("system".toUpperCase()).append(" = ? ").append(") ");
        params.add(Boolean.TRUE);
        whereClause.append("OR ((");
        whereClause.append("(").append("v.").append("owner_id".toUpperCase()).append(" = ? ").append(") ");
        params.add(userId);
        whereClause.append("OR ").append("(").append("v.").append("shared_with".toUpperCase()).append(" = ? ").append(") ");
        params.add(SharedWithOptsEnum.ALL_USERS.getId());

        // Appends the EXISTS placeholders and their parameters in the middle of the OR group,
        // before the closing bracket and the SYSTEM = false parameter.
        buildViewSharedWithSelectedClause(connection, whereClauseMap, userId, whereClause, params, loggedInUser);
        whereClause.append(") ");
        whereClause.append("AND v.").append("system".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        whereClause.append(")) ");

        whereClauseMap.put(WHERE_CLAUSE, whereClause);
        whereClauseMap.put(PARAMS, params);
    }

    /**
     * Appends "OR (EXISTS (placeholder))" terms for the view-user join table and, when the user
     * has active teams, the view-team join table. Each subquery is rendered separately and stored
     * in the map under its key. Because the subquery SQL is later pasted into the outer statement,
     * its id values are also added to the outer params list at this exact point, so the outer
     * statement binds them in place. Callers must append their own text and parameters after this
     * call in matching order.
     */
    private void buildViewSharedWithSelectedClause(Connection connection, Map<String, Object> whereClauseMap, Long userId, StringBuilder whereClause, List<Object> params, User loggedInUser) throws SQLException {
        StringBuilder whereSubClause;
        StringBuilder tableAlias;
        StringBuilder idClause;
        // Exists --> Views shared with any User which one belongs
        List<Long> sharedWithUser = new ArrayList<>();
        // The user list holds a single id, so the rendered condition is "vu.USER_ID IN (?)" with
        // one bound value.
        sharedWithUser.add(userId);
        JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "vu.VIEW_ID", false);
        whereSubClause = new StringBuilder("vu.VIEW_ID = v.");
        idClause = new StringBuilder("ID");
        // processId renders the ID column of the outer v alias so the subquery correlates each
        // view with its join rows.
        whereSubClause.append(userSubQuery.processId(idClause.toString())).append(" AND vu.USER_ID IN (");
        String csvSharedWithUsers = String.join(", ", Iterables.transform(sharedWithUser, Functions.constant("?")));
        whereSubClause.append(csvSharedWithUsers).append(")");
        List<Object> userParams = new ArrayList<>();
        userParams.addAll(sharedWithUser);
        params.addAll(sharedWithUser);
        tableAlias = new StringBuilder("vu");
        userSubQuery.from(ViewUserEntity.class).alias(ViewUserEntity.class, tableAlias.toString()).where(whereSubClause.toString(), new Object[]{userParams});
        whereClauseMap.put(USER_SUB_QUERY_SQL, userSubQuery.getSql(ViewUserEntity.class));
        whereClause.append("OR (EXISTS (").append(USER_EXISTS_SUBQUERY_PLACEHOLDER).append(")) ");
        // Exists --> Views shared with any Team which one belongs
        if (loggedInUser != null && CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
            List<Long> teams = new ArrayList<>();
            List<? extends Team> loggedInUserTeams = Optional.ofNullable(loggedInUser.getTeams()).orElse(Collections.emptySet()).stream().filter(t -> Boolean.TRUE.equals(t.getIsActive())).collect(Collectors.toList());

            for (Team t : loggedInUserTeams) {
                teams.add(t.getId());
            }
            if (CollectionUtils.isNotEmpty(teams)) {
                JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "vt.VIEW_ID", false);
                whereSubClause = new StringBuilder("vt.VIEW_ID = v.");
                idClause = new StringBuilder("ID");
                whereSubClause.append(teamSubQuery.processId(idClause.toString())).append(" AND vt.TEAM_ID IN (");
                String csvTeamPlaceHolder = String.join(", ", Iterables.transform(teams, Functions.constant("?")));
                whereSubClause.append(csvTeamPlaceHolder).append(")");
                List<Object> teamParams = new ArrayList<>();
                teamParams.addAll(teams);
                params.addAll(teams);
                tableAlias = new StringBuilder("vt");
                teamSubQuery.from(ViewTeamEntity.class).alias(ViewTeamEntity.class, tableAlias.toString()).where(whereSubClause.toString(), new Object[]{teamParams});
                whereClauseMap.put(TEAM_SUB_QUERY_SQL, teamSubQuery.getSql(ViewTeamEntity.class));
                whereClause.append("OR (EXISTS (").append(TEAM_EXISTS_SUBQUERY_PLACEHOLDER).append(")) ");
            }
        }
    }

    /**
     * Loads a non-deleted view by id. Shared users and teams are loaded only when the config asks
     * for them, and setViewData does nothing for a null view or one not shared with selected
     * users.
     */
    @Override
    public Optional<View> findById(Long companyId,  Long id, ViewConverterConfig viewConverterConfig) {

        Query query = Query.select().where(
                                "id".toUpperCase() + " = ? " + " AND "
                                + "deleted".toUpperCase() + " = ? ",
                                id, Boolean.FALSE );
        // Only the first matching entity is converted; if nothing matches, the result is empty.
        ViewEntity[] entities = ao.find(ViewEntity.class, query);
        View view = null;
        if ( entities.length > 0 )
        {
        	ViewEntity entity = entities[0];
        	view = ViewConverter.toViewImpl(entity, viewConverterConfig);
        }
        if (viewConverterConfig.getSharedUsersConverterConfig() != null || viewConverterConfig.getSharedTeamsConverterConfig() != null) {
            setViewData(view, viewConverterConfig);
		}
		
        return Optional.ofNullable(view);
    }

    /**
     * Loads a view with owner, shared users and shared teams populated, then returns it only if
     * hasUserPermission accepts it for the user. A missing view and a refused view both give an
     * empty Optional.
     */
    @Override
    public Optional<View> findByIdForUser(Long companyId,  Long id, Long userId) {

        ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
        viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        viewConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        viewConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
        Query query = Query.select().where(
                "id".toUpperCase() + " = ? " + " AND "
                        + "deleted".toUpperCase() + " = ? ",
                id, Boolean.FALSE );
        ViewEntity[] entities = ao.find(ViewEntity.class, query);
        View view = null;
        if ( entities.length > 0 )
        {
            ViewEntity entity = entities[0];
            view = ViewConverter.toViewImpl(entity, viewConverterConfig);
        }
        // Sharing data must be loaded before the permission check, which reads shared users and
        // teams from the view.
        setViewData(view, viewConverterConfig);
        boolean hasPerm = hasUserPermission(view, userId);
        return hasPerm? Optional.ofNullable(view): Optional.ofNullable(null);
    }
    /**
     * Fills the view's shared users and shared teams from the join tables, but only for a saved
     * view whose SHARED_WITH equals SELECT_USERS. Each side is loaded only when the config has a
     * converter config for it. Converted values are collected into sets, so duplicates are
     * collapsed according to the User and Team equality rules.
     */
    private void setViewData(View view, ViewConverterConfig viewConverterConfig) {
        if (view != null && view.getId() > 0 && view.getSharedWith() != null && view.getSharedWith().intValue() == SharedWithOptsEnum.SELECT_USERS.getId().intValue()) {
            if (viewConverterConfig.getSharedUsersConverterConfig() != null) {
                Query userQuery = Query.select().where( "view_id".toUpperCase() + " = ? ", view.getId());
                ViewUserEntity[] userEntities = ao.find(ViewUserEntity.class, userQuery);
                List<ViewUserEntity> userlist = Arrays.asList(userEntities);
                List<User> sharedUsers = new ArrayList<>();
                for ( ViewUserEntity viewUser: userlist) {
                    UserEntity user = viewUser.getUser();
                    sharedUsers.add(UserConverter.userEntityToVo(user, viewConverterConfig.getSharedUsersConverterConfig()));
                }
                Set<? extends User> users = new HashSet<>(sharedUsers);
                view.setSharedUsers(users);
            }
            if (viewConverterConfig.getSharedTeamsConverterConfig() != null) {
                Query teamQuery = Query.select().where( "view_id".toUpperCase() + " = ? ", view.getId());
                ViewTeamEntity[] teamEntities = ao.find(ViewTeamEntity.class, teamQuery);
                List<ViewTeamEntity> teamlist = Arrays.asList(teamEntities);
                List<Team> sharedTeams = new ArrayList<>();
                for ( ViewTeamEntity viewTeam: teamlist) {
                    TeamEntity team = viewTeam.getTeam();
                    sharedTeams.add(TeamConverter.teamEnityToVo(team, viewConverterConfig.getSharedTeamsConverterConfig()));
                }
                Set<? extends Team> teams = new HashSet<>(sharedTeams);
                view.setSharedTeams(teams);
            }
        }
    }
    /**
     * In-memory visibility rules, checked in this order: null or deleted is refused; system, owned
     * by the user, or shared with all users is allowed; anything else falls through to the
     * selected users and teams check.
     */
    private boolean hasUserPermission(View v, Long userId) {

        if (v == null) {
            return false;
        }

        if (Boolean.TRUE.equals(v.getDeleted())) {
            return false;
        }
        if (Boolean.TRUE.equals(v.getSystem())) {
            return true;
        }
        if (v.getOwner() != null && v.getOwner().getId() != null && v.getOwner().getId().equals(userId)){
            return true;
        }

        if (v.getSharedWith().intValue() == SharedWithOptsEnum.ALL_USERS.getId().intValue()) {
            return true;
        }
        return checkSharingVisibility(v, userId);
    }

    /**
     * Allows the view when the user's id is among its shared users, or when one of its shared
     * teams is an active team of the user. The user is loaded by userDao with a null company id
     * and its teams converted; an unknown user or one without teams fails the team check.
     */
    private boolean checkSharingVisibility(View v, Long userId) {
        if (v.getSharedUsers() != null){
            List<? extends User> shared = v.getSharedUsers().stream()
                    .filter(u ->  u.getId().equals(userId)).collect(Collectors.toList());
            if (!shared.isEmpty()){
                return true;
            }
        }
        if (v.getSharedTeams()!= null) {
            UserConverterConfig userConverterConfig = new UserConverterConfig();
            userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
            Optional<User> user = userDao.findById(null, userId, userConverterConfig);
            User loggedInUser = user.orElse(null);
            // Exists --> Views shared with any Team which one belongs
            if (loggedInUser != null && CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
                List<Long> teamIds = new ArrayList<>();
                List<? extends Team> loggedInUserTeams = Optional.ofNullable(loggedInUser.getTeams()).orElse(Collections.emptySet()).stream().filter(t -> Boolean.TRUE.equals(t.getIsActive())).collect(Collectors.toList());

                for (Team t : loggedInUserTeams) {
                    teamIds.add(t.getId());
                }
                List<? extends Team> sharedTeams = v.getSharedTeams().stream()
                        .filter(t -> teamIds.contains(t.getId())).collect(Collectors.toList());

                if (!sharedTeams.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inserts a view row with DELETED false and DEFAULT_SEQUENCE 0 when none is given. OWNER_ID is
     * null when the owner or its id is missing. Audit info is then set, and the entity is
     * converted with an owner config. The join rows are created afterwards, because they need the
     * new view id.
     */
    @Override
    public View create(Long companyId, View vo) {
        ViewEntity entity = ao.create( ViewEntity.class,
                new DBParam( "name".toUpperCase(), vo.getName() ),
                new DBParam( "deleted".toUpperCase(), Boolean.FALSE ),
                new DBParam("filters".toUpperCase(), vo.getFilters()),
                new DBParam("columns".toUpperCase(), vo.getColumns()),
                new DBParam("default_sequence".toUpperCase(), vo.getDefaultSequence() != null? vo.getDefaultSequence().intValue() : 0),
                new DBParam("shared_with".toUpperCase(), vo.getSharedWith()),
                new DBParam("type".toUpperCase(), vo.getType()),
                new DBParam("system".toUpperCase(), vo.getSystem()),
                new DBParam("owner_id".toUpperCase(), (vo.getOwner() != null && vo.getOwner().getId() != null)? vo.getOwner().getId(): null),
                new DBParam("description".toUpperCase(), vo.getDescription())
        );
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
        viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        View view = ViewConverter.toViewImpl(entity, viewConverterConfig);
        return createViewRelatedEntries(vo, view);
    }

    /**
     * For SELECT_USERS sharing, resolves each shared user and team with an id above 0 through ao,
     * stores them on the view, and writes one join row per entry. Ids of 0 or less are skipped.
     * For ALL_USERS the shared sets are cleared. Any other SHARED_WITH value leaves the view's
     * sets as the converter produced them and writes no join rows.
     */
    private View createViewRelatedEntries(View vo, View view) {
        // If View is shared with selected users add to the view-user join table
        if (vo.getSharedWith() != null && vo.getSharedWith().intValue() == SharedWithOptsEnum.SELECT_USERS.getId().intValue()) {
            if (vo.getSharedUsers() != null) {
                Set<User> users = new HashSet<>();

                for ( User u : vo.getSharedUsers() ) {
                    if (u.getId() > 0) {
                        UserEntity userEntity = ao.get( UserEntity.class, u.getId() );
                        users.add(UserConverter.userEntityToVo(userEntity, new UserConverterConfig()));
                    }
                }
                view.setSharedUsers(users);
            } else {
                view.setSharedUsers(null);
            }

            createViewUsers(view);

            // If View is shared with selected teams add to the view-team join table
            if (vo.getSharedTeams() != null) {
                Set<Team> teams = new HashSet<>();

                for ( Team t : vo.getSharedTeams() ) {
                    if (t.getId() > 0) {
                        TeamEntity teamEntity = ao.get( TeamEntity.class, t.getId() );
                        teams.add(TeamConverter.teamEnityToVo(teamEntity, new TeamConverterConfig()));
                    }
                }
                view.setSharedTeams(teams);
            } else {
                view.setSharedTeams(null);
            }
            createViewTeams(view);
        } else if (vo.getSharedWith() != null && vo.getSharedWith().equals(SharedWithOptsEnum.ALL_USERS.getId().intValue())) {
            view.setSharedUsers(null);
            view.setSharedTeams(null);
        }

        return view;
    }

    /**
     * Inserts one view-user row per shared user; a null set inserts nothing.
     */
    private void createViewUsers(View view) {
        if (view.getSharedUsers() != null) {
            for (User u: view.getSharedUsers()) {
                ao.create(ViewUserEntity.class,
                        new DBParam( "user_id".toUpperCase(), u.getId()),
                        new DBParam( "view_id".toUpperCase(), view.getId())
                );
            }
        }
    }
    /**
     * Inserts one view-team row per shared team; a null set inserts nothing.
     */
    private void createViewTeams(View view) {
        if (view.getSharedTeams() != null) {
            for (Team t: view.getSharedTeams()) {
                ao.create(ViewTeamEntity.class,
                        new DBParam( "team_id".toUpperCase(), t.getId()),
                        new DBParam( "view_id".toUpperCase(), view.getId())
                );
            }
        }
    }

    /**
     * Copies the editable fields onto the stored view and saves it. DEFAULT_SEQUENCE is not
     * changed here; updateDefaultViewSequence does that. The owner is replaced by the entity with
     * the given owner's id, or cleared when no owner is passed. The sharing join rows are then
     * deleted and rebuilt from the incoming view, so the stored shares always mirror the last
     * update.
     */
    @Override
    public View update(Long companyId, View vo) {
        ViewEntity entity = ao.get( ViewEntity.class, vo.getId() );
        if ( entity != null ) {
            entity.setName(vo.getName());
            entity.setFilters(vo.getFilters());
            entity.setColumns(vo.getColumns());
            entity.setSharedWith(vo.getSharedWith());
            entity.setType(vo.getType());
            entity.setSystem(vo.getSystem());
            if (vo.getOwner() != null) {
                UserEntity owner = ao.get(UserEntity.class, vo.getOwner().getId());
                entity.setOwner(owner);
            } else {
                entity.setOwner(null);
            }
            entity.setDescription(vo.getDescription());
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        }
        ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
        viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        View view = ViewConverter.toViewImpl(entity, viewConverterConfig);
        // For owner-only sharing, makes sure the owner has a user-view entry for this view,
        // inserting one only when none exists so repeated updates do not add duplicates.
        if (view.getSharedWith().intValue() == SharedWithOptsEnum.OWNER.getId().intValue()) {
            final Query query = Query.select().where( "user_id".toUpperCase() + " = ? " + " AND " + "view_id".toUpperCase() + " = ? ", view.getOwner().getId(), view.getId() );
            UserViewEntity[] entities = ao.find( UserViewEntity.class, query );
            if (entities.length == 0) {
                ao.create(UserViewEntity.class,
                        new DBParam( "user_id".toUpperCase(), view.getOwner().getId()),
                        new DBParam( "view_id".toUpperCase(), view.getId())
                );
            }
        }
        // The old join rows are removed before createViewRelatedEntries inserts the new ones;
        // reversing this order would delete the fresh rows.
        deleteViewUsers(view.getId());
        deleteViewTeams(view.getId());
        return createViewRelatedEntries(vo, view);
    }
    /**
     * Removes every view-user row for the view, one entity at a time, through ao.
     */
    private void deleteViewUsers(Long viewId) {
        final Query query = Query.select().where( "view_id".toUpperCase() + " = ? ", viewId );
        ViewUserEntity[] entities = ao.find( ViewUserEntity.class, query );
        for ( ViewUserEntity entity : entities )
        {
            ao.delete( entity );
        }
    }

    /**
     * Removes every view-team row for the view, one entity at a time, through ao.
     */
    private void deleteViewTeams(Long viewId) {
        final Query query = Query.select().where( "view_id".toUpperCase() + " = ? ", viewId );
        ViewTeamEntity[] entities = ao.find( ViewTeamEntity.class, query );
        for ( ViewTeamEntity entity : entities )
        {
            ao.delete( entity );
        }
    }

    /**
     * Removes only the given user's user-view entries for the view; other users' entries are kept.
     */
    private void deleteUserView(Long viewId, Long userId) {
        final Query query = Query.select().where( "view_id".toUpperCase() + " = ? " + " AND " + "user_id".toUpperCase() + " = ? ", viewId, userId );
        UserViewEntity[] entities = ao.find( UserViewEntity.class, query );
        for ( UserViewEntity entity : entities )
        {
            ao.delete( entity );
        }
    }

    /**
     * Soft delete: the view row stays but DELETED becomes true, which every lookup here filters
     * out. When the view's type equals 7, gadget rows whose DASHBOARD_ID equals the view id are
     * removed first. Sharing rows and the caller's user-view entries are also removed. Returns
     * false only when no view has that id.
     */
    @Override
    public boolean delete(Long companyId, Long id, Long userId) {
        ViewEntity entity = ao.get(ViewEntity.class, id);
        if ( entity != null ) {
            if (entity.getType().equals(7)) {
                deleteGadgets(entity.getId());
            }
            deleteViewUsers(entity.getId());
            deleteViewTeams(entity.getId());
            deleteUserView(entity.getId(), userId);
            entity.setDeleted(Boolean.TRUE);
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
            ViewConverter.toViewImpl(entity, new ViewConverterConfig());
            return true;
        }
        return false;
    }

    /**
     * Deletes every gadget whose DASHBOARD_ID matches the given id.
     */
    private void deleteGadgets(Long id) {
        final Query query = Query.select().where( "dashboard_id".toUpperCase() + " = ? ", id );
        GadgetEntity[] entities = ao.find( GadgetEntity.class, query );
        for ( GadgetEntity entity : entities )
        {
            ao.delete( entity );
        }
    }

	/**
	 * Records the view as the user's last one for its type. All of the user's existing entries
	 * whose view has the same type are deleted, then one new entry is inserted. A missing view id
	 * changes nothing.
	 */
	@Override
	public void saveLastView(Long companyId, Long userId, Long viewId) {
		ViewEntity entity = ao.get( ViewEntity.class, viewId );
		if ( entity != null ) {
			final Query query = Query.select().where( "user_id".toUpperCase() + " = ? ", userId );
	        UserViewEntity[] entities = ao.find( UserViewEntity.class, query );
			//Delete last view for the type
	        for ( UserViewEntity userViewEntity : entities )
	        {	        	
	        	if (userViewEntity.getView().getType().equals(entity.getType())) {
	        		ao.delete( userViewEntity );
	        	}
	        }
	        ao.create(UserViewEntity.class,
	                new DBParam( "user_id".toUpperCase(), userId),
	                new DBParam( "view_id".toUpperCase(), viewId)
	        );

		}
		
	}

	/**
	 * Returns the user's remembered view for the given type when they may still see it. Otherwise
	 * it falls back to the first non-deleted system view of that type by name and records it as
	 * the user's last view.
	 */
	@Override
	public View getLastView(Long companyId, Long userId, Integer type) {
		View lastView = null;
		ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
		viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		viewConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		viewConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
		final Query query = Query.select().where( "user_id".toUpperCase() + " = ? ", userId);
        UserViewEntity[] entities = ao.find( UserViewEntity.class, query );        
        // Entries are checked in the order ao returns them, and the last matching permitted entry
        // wins. saveLastView normally leaves at most one entry per type.
        for ( UserViewEntity userViewEntity : entities )
        {	        	
			ViewEntity entity = ao.get( ViewEntity.class, userViewEntity.getView().getId());
			View view = ViewConverter.toViewImpl(entity, viewConverterConfig);
	        if (view.getType().equals(type)) {
	        	setViewData(view, viewConverterConfig);
	        	// A stored view that fails the permission check is skipped, so the system view
	        	// fallback below can apply.
	        	if (!hasUserPermission(view, userId)) {
	                continue;
	            }
	        	lastView =  view;
	        }
        }
        // Reached when no entry exists or every stored one failed the permission check. If no
        // system view of the type exists either, null is returned and nothing is stored.
        if (lastView == null) {
			List<Object> paramArray = new ArrayList<>();
			StringBuilder whereClause = new StringBuilder();

			whereClause.append( "deleted".toUpperCase() ).append( " = ? " );
			paramArray.add(Boolean.FALSE);

			whereClause.append("AND " + "system".toUpperCase()).append(" = ? ");
			paramArray.add(Boolean.TRUE);

			whereClause.append("AND " + "type".toUpperCase()).append(" = ? ");
			paramArray.add(type);

			Query q = Query.select().where(whereClause.toString(), paramArray.toArray())
						   .order("name".toUpperCase());
			final ViewEntity[] allEntities = ao.find(ViewEntity.class, q);
			ArrayList<ViewEntity> lst = Lists.newArrayList( allEntities );
			List<View> list = ViewConverter.toViewImplCollection( lst, viewConverterConfig );
			if (!list.isEmpty()) {
				lastView = list.get(0);
			}
			// Storing the fallback means later calls find it as a regular entry. setViewData then
			// returns early for a null result or a system view not shared with selected users.
			if (lastView != null) {
				ao.create(UserViewEntity.class,
						new DBParam( "user_id".toUpperCase(), userId),
						new DBParam( "view_id".toUpperCase(), lastView.getId())	        
				);
			}
    		setViewData(lastView, viewConverterConfig);    		
        }
        return lastView;
	}
	

    /**
     * Checks for a non-deleted view of the same type whose name matches ignoring case, excluding
     * the given id (null becomes 0). For a system view it compares against other system views.
     * Otherwise it compares only against non-system views of the same owner. Example: user 7
     * saving "Mine" checks NAME, ID, DELETED, TYPE, SYSTEM = false and OWNER_ID = 7.
     */
    @Override
    public boolean checkDuplicateByNameAndOwnerAndType(final Long companyId, final Long id, final Long ownerId, final String name, final Integer type, final Boolean isSystemView) {

		List<Object> params = new ArrayList<>();
	     StringBuilder whereClause = new StringBuilder();
	     whereClause.append(LOWER + "\"" + "name".toUpperCase() + '"' + CLOSE_BRACKET + " = ? " + " AND ");
	     params.add(name.toLowerCase());
	     
	     whereClause.append( "id".toUpperCase() + " != ? " + " AND ");
	     params.add(id != null ? id : 0L);
	     
	     whereClause.append( "deleted".toUpperCase() + " = ? " + " AND ");
	     params.add(Boolean.FALSE);
	     
	     whereClause.append( "type".toUpperCase() + " = ? " + " AND ");
	     params.add(type);
	     
	     whereClause.append("system".toUpperCase());
	     if (Boolean.TRUE.equals(isSystemView)) {
	    	 whereClause.append(" = ? ");
	    	 params.add(Boolean.TRUE);
	     }
	     else {
	    	 whereClause.append(" = ?  AND ");
	    	 params.add(Boolean.FALSE);
	    	 whereClause.append("owner_id".toUpperCase() + " = ? ");
	    	 params.add(ownerId);
	     }
	     final Query q = Query.select().where(
	             whereClause.toString(),
	             params.toArray()
	     );
	
	     final int cnt = ao.count(ViewEntity.class, q);
	     return cnt > 0;
    }
    /**
     * Returns the first non-deleted view with the given owner and type, converted with the
     * caller's config, or empty when none exists.
     */
    @Override
    public Optional<View> findFilterView(Long companyId, Long ownerId, Integer type, ViewConverterConfig viewConverterConfig) {
        Query query = Query.select().where(
                "owner_id".toUpperCase() + " = ? AND "
                       + "type".toUpperCase() + " = ? AND "
                       + "deleted".toUpperCase() + " = ? ",
                ownerId, type, Boolean.FALSE );
        ViewEntity[] entities = ao.find(ViewEntity.class, query);
        View view = null;
        if ( entities.length > 0 )
        {
            ViewEntity entity = entities[0];
            view = ViewConverter.toViewImpl(entity, viewConverterConfig);
        }
        return Optional.ofNullable(view);
    }
    /**
     * True when at least one non-deleted system view of the type exists; the entities are
     * converted before the list is checked for emptiness.
     */
    @Override
	public Boolean isSystemViewPresent(Long companyId, Integer type) {
		List<Object> paramArray = new ArrayList<>();
	     StringBuilder whereClause = new StringBuilder();
	     
	     whereClause.append( "deleted".toUpperCase() ).append( " = ? " );
	     paramArray.add(Boolean.FALSE);
	     
	     whereClause.append("AND " + "system".toUpperCase()).append(" = ? ");
	     paramArray.add(Boolean.TRUE);
	     
	     whereClause.append("AND " + "type".toUpperCase()).append(" = ? ");
	     paramArray.add(type);
	     
	     Query q = Query.select().where(
	             whereClause.toString(),
	             paramArray.toArray()
	     );
	     final ViewEntity[] allEntities = ao.find( ViewEntity.class, q );
	     ArrayList<ViewEntity> lst = Lists.newArrayList( allEntities );
	     List<View> list = ViewConverter.toViewImplCollection( lst, new ViewConverterConfig() );
	     return !list.isEmpty();
	 } 

    /**
     * Lists the non-deleted system views of a type ordered by NAME, converted with an empty
     * config.
     */
    public List<View> findSystemViewsByType(Long companyId, Integer type){
        List<Object> paramArray = new ArrayList<>();
        StringBuilder clause = new StringBuilder();
        clause.append( "deleted".toUpperCase() ).append( " = ? " );
        paramArray.add(Boolean.FALSE);
        clause.append("AND " + "system".toUpperCase()).append(" = ? ");
        paramArray.add(Boolean.TRUE);
        clause.append("AND " + "type".toUpperCase()).append(" = ? ");
        paramArray.add(type);

        final Query q = Query.select().where(
                clause.toString(),
                paramArray.toArray()
        ).order("name".toUpperCase());
        final ViewEntity[] allEntities = ao.find( ViewEntity.class, q );
        ArrayList<ViewEntity> lst = Lists.newArrayList( allEntities );
        return ViewConverter.toViewImplCollection( lst, new ViewConverterConfig() );
    }


    /**
     * Returns one page of non-deleted views of a type, filtered by ViewFilter, with the total
     * taken from a separate count query. Like findUserViews, it renders the count and data SQL
     * from the same JdbcQuery, replaces the subquery placeholders in both, and skips the data
     * query when the count is zero. On error the page holds whatever rows were read and the total
     * found so far.
     */
    @Override
    public Page<View> getAllViewsByType(Long companyId, Pageable pageable, int type, ViewFilter filter, ViewConverterConfig viewConverterConfig) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Page<View> viewPage = executor.execute(connection -> {
            List<View> views = new ArrayList<>();
            int total = 0;
            try {
                StringBuilder on = new StringBuilder();
                String fields = String.join(",", ViewBuilder.FIELDS);
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.alias(ViewEntity.class, "v").alias(UserEntity.class, "u");
                on.append("v.").append("owner_id".toUpperCase());
                on.append(" = ");
                on.append("u.").append("id".toUpperCase());
                query.join(UserEntity.class, on.toString(), "LEFT");
                Map<String, Object> whereClauseMap = new HashMap<>();
                List<Object> params = new ArrayList<>();
                StringBuilder where = new StringBuilder();
                where.append("v.").append("deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);
                where.append(" AND ");
                where.append("v.").append("type".toUpperCase()).append(" = ? ");
                params.add(type);
                // May add permission EXISTS subqueries to whereClauseMap, so placeholder
                // replacement on the rendered SQL is still required.
                buildFindByTypeFilterWhereClause(where, params, filter, whereClauseMap, connection);
                query.where(where.toString(), params.toArray());
                String countSql = query.getSql(ViewEntity.class, true);
                countSql = replaceViewSubQueries(countSql, whereClauseMap);
                // Without a requested sort, pages are ordered by default_sequence ascending; each
                // property is upper-cased and prefixed with the view alias.
                Sort sort = pageable.getSortOr(Sort.by(Sort.Direction.ASC, "default_sequence"));
                List<String> orders = new ArrayList<>();
                sort.forEach(order  -> {
                    // only plain column names may go into the ORDER BY clause
                    if (order.getProperty().matches("\\w+")) {
                        orders.add("v." + order.getProperty().toUpperCase() + " " + order.getDirection().toString());
                    }
                });
                query.order(String.join(", ", orders));
                // The offset is the page number times the page size; for example, page 2 with size
                // 20 skips 40 rows and returns at most 20.
                query.offset(pageable.getPageNumber() * pageable.getPageSize()).limit(pageable.getPageSize());
                String sql = query.getSql(ViewEntity.class);
                sql = replaceViewSubQueries(sql, whereClauseMap);
                try (PreparedStatement countStmt = connection.prepareStatement(countSql,
                                                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                        ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(countStmt);
                    try (ResultSet rsCnt = countStmt.executeQuery()) {
                        total = rsCnt.next()?rsCnt.getInt(1): 0;
                    }
                    if (total > 0) {

                        try (PreparedStatement viewStmt = connection.prepareStatement(sql,
                                                                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                        ResultSet.CONCUR_READ_ONLY)) {

                            query.setParameters(viewStmt);
                            query.setQueryStatementProperties(viewStmt);
                            try (ResultSet resultSet = viewStmt.executeQuery()) {
                                query.setQueryResultSetProperties(resultSet);
                                while (resultSet.next()) {
                                    View view = ViewBuilder.build(resultSet);
                                    views.add(view);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                logger.error("Error in getAllViewsByType", e);
            }
            return new PageImpl(views, pageable, total);
        });
        return viewPage;

    }
    /**
     * Appends optional filters in a fixed order, each adding its own placeholders and values.
     * Empty collections, blank search text and a null system flag add nothing. The search term
     * matches NAME as a substring without case folding, and owner statuses filter on the joined
     * user row.
     */
    private void buildFindByTypeFilterWhereClause(StringBuilder where, List<Object> params, ViewFilter filter, Map<String, Object> whereClauseMap, Connection connection) throws SQLException {

        if (filter.isSystem() != null) {
            where.append(" AND ");
            where.append("v.").append("system".toUpperCase()).append(" = ? ");
            params.add(filter.isSystem());
        }

        if (CollectionUtils.isNotEmpty(filter.getOwners())) {
            where.append(" AND ");
            where.append("v.").append("owner_id".toUpperCase()).append(" IN ( ");
            where.append(String.join(", ", Iterables.transform(filter.getOwners(), Functions.constant("?")))).append(")");
            params.addAll(filter.getOwners());
        }

        if (StringUtils.isNotBlank(filter.getSearchBy())) {
            where.append(" AND ");
            where.append("v.").append("name".toUpperCase()).append(" LIKE ").append("?");
            params.add("%" + filter.getSearchBy() + "%");
        }

        if (CollectionUtils.isNotEmpty(filter.getOwnerStatuses())) {
            where.append(" AND ");
            where.append("u.").append("STATUS").append(" IN ( ");
            where.append(String.join(", ", Iterables.transform(filter.getOwnerStatuses(), Functions.constant("?")))).append(")");
            params.addAll(filter.getOwnerStatuses());
        }

        if (CollectionUtils.isNotEmpty(filter.getVisibilities())) {
            where.append(" AND ");
            where.append("v.").append("shared_with".toUpperCase()).append(" IN ( ");
            where.append(String.join(", ", Iterables.transform(filter.getVisibilities(), Functions.constant("?")))).append(")");
            params.addAll(filter.getVisibilities());
        }

        // Permission clause: shared with all users, owned by the logged-in user, or SHARED_WITH
        // equal to SELECT_USERS with a matching join row. "1 = 0" opens the inner group so that
        // each EXISTS term can start with OR.
        if (filter.isCheckPermissions() && filter.getLoggedInUser() != null) {
            where.append(" AND ").append("(");
            where.append("v.").append("shared_with".toUpperCase()).append(" = ? ");
            params.add(SharedWithOptsEnum.ALL_USERS.getId());
            where.append(" OR ");
            where.append("v.").append("owner_id".toUpperCase()).append(" = ? ");
            params.add(filter.getLoggedInUser().getId());
            where.append(" OR ").append("(");
            where.append("v.").append("shared_with".toUpperCase()).append(" = ? ");
            params.add(SharedWithOptsEnum.SELECT_USERS.getId());
            where.append(" AND ").append("(1 = 0 ");
            buildViewSharedWithSelectedClause(connection, whereClauseMap, filter.getLoggedInUser().getId(), where, params, filter.getLoggedInUser());
            where.append(")))");

        }
    }

    /**
     * Returns the largest DEFAULT_SEQUENCE among system views, deleted or not, by sorting
     * descending and taking one row. When there are none it yields 0, so the Optional always holds
     * a value.
     */
    @Override
    public Optional<Integer> findMaxSequence(Long companyId) {
        StringBuilder qStr = new StringBuilder();
        qStr.append("system".toUpperCase()).append(" = ?");
        Query query = Query.select().from(ViewEntity.class);
        query.where(qStr.toString(), true);
        query.order("default_sequence".toUpperCase() + " DESC");
        query.limit(1);
        ViewEntity[] entities = ao.find( ViewEntity.class, query );
        int maxSeqNumber = 0;
        if (entities.length > 0) {
            maxSeqNumber = entities[0].getDefaultSequence();
        }
        return Optional.ofNullable(maxSeqNumber);
    }

    /**
     * Sets and saves the view's DEFAULT_SEQUENCE with fresh audit info, then returns the converted
     * entity with an empty converter config.
     */
    @Override
    public View updateDefaultViewSequence(Long companyId, Long id, int seqNumber) {
        ViewEntity entity = ao.get(ViewEntity.class, id);
        if ( entity != null ) {
            entity.setDefaultSequence(seqNumber);
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        }
        return ViewConverter.toViewImpl(entity, new ViewConverterConfig());
    }

    @Override
    public Page<View> getAllViews(Long companyId, Pageable pageable, ViewConverterConfig viewConverterConfig) {
        return null;
    }

    @Override
    public void deleteViewForAllUsers(Long companyId, Long id) {

    }

}
