/*
 * Stores and queries views through ActiveObjects. Single-row lookups, creates, updates and soft
 * deletes go through the ORM, while findUserViews and getAllViewsByType build raw SQL with
 * JdbcQuery and run it inside a read-only transactional executor. Sharing lives in two join
 * tables, ViewUserEntity for users and ViewTeamEntity for teams; create and update rebuild them
 * from the incoming view, and setViewData reads them back. Visibility is checked in SQL by
 * splicing separately built EXISTS subqueries into placeholders, or in memory by
 * hasUserPermission, which needs setViewData to have filled the sharing sets first. UserViewEntity
 * rows record each user's last view per view type.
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
import net.java.ao.RawEntity;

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
 * Implementation of ViewDao via ActiveObjects.
 */
@Component
public class ViewDaoImpl implements ViewDao<View> {

    private Logger logger = LoggerFactory.getLogger(ViewDaoImpl.class);
    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory executorFactory;
    private final UserDao<User> userDao;
    /**
     * Literal markers written into the where text in place of the EXISTS subqueries.
     * replaceViewSubQueries swaps them for the subquery SQL after JdbcQuery has rendered the outer
     * statement, so the count and select texts carry the same subqueries.
     */
    private static final String TEAM_EXISTS_SUBQUERY_PLACEHOLDER = "$TEAM_EXISTS_SUBQUERY$";
    private static final String USER_EXISTS_SUBQUERY_PLACEHOLDER = "$USER_EXISTS_SUBQUERY$";
    /**
     * Keys of the per-call map that the where-clause builders fill: the two subquery SQL strings,
     * the outer where text (a StringBuilder) and its bound values (a List).
     */
    private static final String TEAM_SUB_QUERY_SQL = "teamSubQuerySql";
    private static final String USER_SUB_QUERY_SQL = "userSubQuerySql";
    private static final String WHERE_CLAUSE = "whereClause";
    private static final String PARAMS = "params";
    /**
     * Pieces that wrap the quoted NAME column in LOWER( ... ) for case-insensitive name matches.
     */
    private static final String LOWER = "LOWER(";
    private static final String CLOSE_BRACKET = ")";

    @Inject
    public ViewDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext,
            @ComponentImport TransactionalExecutorFactory executorFactory, UserDao<User> userDao) {
        // Only the ActiveObjects handle is checked for null at construction; the other
        // collaborators are stored as given.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
        this.executorFactory = executorFactory;
        this.userDao = userDao;
    }

    /**
     * Reports whether another non-deleted view already uses this name, ignoring case. The name is
     * lowered in Java and compared with LOWER of the quoted NAME column, and ID != id leaves out
     * the view being edited, with 0 used when id is null. The first count looks only at system
     * views; when it finds none, a second count repeats the match over all non-deleted views. For
     * example, saving view 12 as "Sales" while view 9 is named "SALES" returns true. name must be
     * non-null, since toLowerCase is called on it.
     */
    @Override
    public boolean checkDuplicateByName(Long companyId, final Long id, final String name) {
        Query q = Query.select().where(LOWER+"\"" + "name".toUpperCase() + '"'+ CLOSE_BRACKET + " = ? " + " AND " + "id".toUpperCase() + " != ? " + " AND " + "system".toUpperCase() + " = ? "
                + " AND " + "deleted".toUpperCase() + " = ? ", name.toLowerCase(), id != null?id.longValue():0L, Boolean.TRUE, Boolean.FALSE);
        int cnt = ao.count(ViewEntity.class, q);
        boolean duplicate;
        if (cnt > 0) {
            duplicate = Boolean.TRUE;
        }
        else {
            Query q2 = Query.select().where(LOWER+"\"" + "name".toUpperCase() + '"'+ CLOSE_BRACKET + " = ? " + " AND " + "id".toUpperCase() + " != ? " + " AND " + "deleted".toUpperCase() + " = ? ", name.toLowerCase(), id != null?id.longValue():0L, Boolean.FALSE);
            int total = ao.count(ViewEntity.class, q2);
            duplicate = total > 0;
        }

        return duplicate;
    }


    /**
     * Lists views of one type that a user may see, optionally narrowed by a case-insensitive
     * substring of the name. The user is loaded with teams first so team sharing can take part; if
     * no user is found, the team clause is left out. Inside the executor, one count statement and
     * one select statement are rendered from the same where clause and parameters, and the
     * subquery placeholders are filled in both. The select runs only when the count is above zero,
     * and each row is mapped with ViewBuilder.
     */
    @Override
    public List<View> findUserViews(Long companyId, Long userId, int type, final String viewName) {
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
        Optional<User> loggedInUserOpt = userDao.findById(companyId, userId, userConverterConfig);
        User loggedInUser = loggedInUserOpt.orElse(null);
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join(ViewBuilder.FIELDS, ",");
            List<View> resultList = new ArrayList<>();
            Sort sort = Sort.by(Sort.Direction.ASC, "name".toUpperCase());
            int total = 0;
            try {
                JdbcQuery viewQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                viewQuery.from(ViewEntity.class).alias(ViewEntity.class, "v").alias(UserEntity.class, "u");

                // The LEFT join keeps views whose OWNER_ID matches no user row.
                viewQuery.join(UserEntity.class, "v."+"owner_id".toUpperCase()+" = u."+"id".toUpperCase(), "LEFT");

                Map<String, Object> whereClauseMap = new HashMap<>();

                // Fills whereClauseMap with the outer where text, its parameter list and the
                // subquery SQL; the placeholders in the text only resolve because the same call
                // stores the matching subquery entries.
                buildFindUserViewsWhereClause(userId, type, viewName, loggedInUser, connection, whereClauseMap);
                StringBuilder orderClause = new StringBuilder();
                buildFindUserViewsOrderClause(sort, orderClause);


                StringBuilder whereClause = (StringBuilder) whereClauseMap.get(WHERE_CLAUSE);
                List<Object> params = (List<Object>) whereClauseMap.get(PARAMS);
                viewQuery.where(whereClause.toString(), params.toArray());
                // The count form is rendered before order() is applied, so it carries no ORDER BY
                // from this query. Both forms still hold the raw placeholders until
                // replaceViewSubQueries runs.
                String countSql = viewQuery.getSql(ViewEntity.class, true);
                countSql = replaceViewSubQueries(countSql, whereClauseMap);

                viewQuery.order(orderClause.toString());
                String sql = viewQuery.getSql(ViewEntity.class);
                sql = replaceViewSubQueries(sql, whereClauseMap);
                // The same viewQuery binds its parameters to each statement, so the value list
                // must match, in order, every ? marker of the spliced SQL, including those inside
                // the subqueries.
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    viewQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    // A zero count skips the second round trip and the method returns an empty
                    // list.
                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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
            catch (Exception e) {
                // Any failure, SQL or otherwise, is logged and the views read so far are returned,
                // so callers see an error as a shorter or empty list rather than an exception.
                logger.error("Exception in findUserViews", e);
            }
            return new ArrayList<>(resultList);

        });

    }

    /**
     * Splices the stored subquery SQL into the rendered statement, using an empty string for a
     * missing map entry. The team placeholder is written into the where text in the same step that
     * stores the team subquery, so the two stay paired.
     */
    private String replaceViewSubQueries(String sql, Map<String, Object> whereClauseMap) {
        sql =CommonUtils.replaceIfExists(sql, TEAM_EXISTS_SUBQUERY_PLACEHOLDER, whereClauseMap.getOrDefault(TEAM_SUB_QUERY_SQL, "").toString());
        return CommonUtils.replaceIfExists(sql, USER_EXISTS_SUBQUERY_PLACEHOLDER, whereClauseMap.getOrDefault(USER_SUB_QUERY_SQL, "").toString());
    }

    /**
     * Orders by DEFAULT_SEQUENCE ascending first. It then appends a NAME ordering, with its
     * direction, for each Sort order whose property equals the lowercase string "name"; any other
     * property adds nothing.
     */
    private void buildFindUserViewsOrderClause(Sort sort, StringBuilder orderClause) {
        orderClause.append("v.").append("default_sequence".toUpperCase()).append(" ASC");
        if (sort != null) {
            for (Sort.Order order : sort) {
                String by = order.getProperty();
                Sort.Direction dir = order.getDirection();
                if (("name").equals(by)) {
                    orderClause.append(", v.").append("name".toUpperCase()).append(" ").append(dir.name());
                }
            }
        }
    }

    /**
     * Builds TYPE = ? AND DELETED = false, an optional LOWER(NAME) LIKE, then AND ( SYSTEM = true
     * OR ( (OWNER_ID = user OR SHARED_WITH = all users OR EXISTS user share [OR EXISTS team
     * share]) AND SYSTEM = false ) ). System views of the type therefore pass whenever type,
     * deletion and name match, while non-system views also need ownership, all-user sharing or a
     * share row. Values are added to params in exactly the order their markers appear.
     */
    private void buildFindUserViewsWhereClause(Long userId, int type, final String viewName, User loggedInUser, Connection connection, Map<String, Object> whereClauseMap) throws SQLException {
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();
        whereClause.append("v.").append("type".toUpperCase()).append(" = ? ");
        params.add(type);
        whereClause.append("AND v.").append("deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        // A null or empty name adds no filter; otherwise "Sal", for example, becomes the pattern
        // "%sal%", matched against the lowered quoted NAME column.
        if (StringUtils.isNotEmpty(viewName)) {
            String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
            whereClause.append("AND LOWER(v.").append(nameColumn).append(") LIKE ? ");
            params.add("%" + viewName.toLowerCase() + "%");
        }

        // Each append below is paired with the value for its marker; reordering one without the
        // other binds values to the wrong markers.
        whereClause.append("AND (");
        whereClause.append("(v.").append("system".toUpperCase()).append(" = ? ").append(") ");
        params.add(Boolean.TRUE);

        whereClause.append("OR ((");
        whereClause.append("(v.").append("owner_id".toUpperCase()).append(" = ? ").append(") ");
        params.add(userId);

        whereClause.append("OR (v.").append("shared_with".toUpperCase()).append(" = ? ").append(") ");
        params.add(SharedWithOptsEnum.ALL_USERS.getId());
        // Appends the EXISTS clause for direct user shares and, when the user has active teams,
        // one for team shares, adding their values to params at this point in the text.
        buildViewSharedWithSelectedClause(connection, whereClauseMap, userId, whereClause, params, loggedInUser);

        // Closes the owner-and-sharing disjunction, requires SYSTEM = false for it, then closes
        // both enclosing groups.
        whereClause.append(") ");
        whereClause.append("AND v.").append("system".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        whereClause.append(")) ");

        whereClauseMap.put(WHERE_CLAUSE, whereClause);
        whereClauseMap.put(PARAMS, params);
    }

    /**
     * Writes OR (EXISTS (placeholder)) for the user share table and stores the real subquery SQL
     * in whereClauseMap under its key. It does the same for the team share table when the user
     * belongs to at least one active team. Shared values are added to the outer params where the
     * placeholder is written, which is where their ? markers sit after splicing. The text written
     * starts with OR, so the caller's preceding text must end in a term an OR can follow.
     */
    private void buildViewSharedWithSelectedClause(Connection connection, Map<String, Object> whereClauseMap, Long userId, StringBuilder whereClause, List<Object> params, User loggedInUser) throws SQLException {
        List<Long> sharedWithUser = new ArrayList<>();
        sharedWithUser.add(userId);
        //build sub query for VIEWUSER
        JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "vu.VIEW_ID", false);
        StringBuilder userWhere = new StringBuilder("vu.VIEW_ID = v.");
        userWhere.append(userSubQuery.processId("ID"));
        userWhere.append(" AND vu.USER_ID IN (");

        // One ? per element. The list here holds only userId, giving "vu.USER_ID IN (?)"; team ids
        // [4, 9] produce "?, ?" by the same pattern.
        String csvSharedWithUsers = String.join(", ", Iterables.transform(sharedWithUser, Functions.constant("?")));
        userWhere.append(csvSharedWithUsers).append(")");
        List<Object> userParams = new ArrayList<>();
        userParams.addAll(sharedWithUser);
        params.addAll(sharedWithUser);
        userSubQuery.from(ViewUserEntity.class).alias(ViewUserEntity.class, "vu")
                .where(userWhere.toString(), userParams);
        whereClauseMap.put(USER_SUB_QUERY_SQL, userSubQuery.getSql(ViewUserEntity.class));
        whereClause.append("OR (EXISTS (").append(USER_EXISTS_SUBQUERY_PLACEHOLDER).append(")) ");
        // Team sharing needs the loaded user with teams; a null user or an empty team set leaves
        // only the user-share clause.
        if (loggedInUser != null && CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
            List<Long> teams = new ArrayList<>();
            // Only teams whose isActive is Boolean.TRUE count, and a null flag is treated as
            // inactive. If every team is inactive, no team clause and no team map entry are
            // written.
            for (Team t : Optional.ofNullable(loggedInUser.getTeams()).orElse(Collections.emptySet()).stream().filter(t -> Boolean.TRUE.equals(t
                    .getIsActive())).collect(Collectors.toList())
            ) {
                teams.add(t.getId());
            }
            if (CollectionUtils.isNotEmpty(teams)) {
                //build sub query for VIEWTEAM
                JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "vt.VIEW_ID", false);
                StringBuilder teamWhere = new StringBuilder("vt.VIEW_ID = v.");
                teamWhere.append(teamSubQuery.processId("ID"));
                teamWhere.append(" AND vt.TEAM_ID IN (");
                String csvTeamPlaceHolder = String.join(", ", Iterables.transform(teams, Functions.constant("?")));
                teamWhere.append(csvTeamPlaceHolder).append(")");
                List<Object> teamParams = new ArrayList<>();
                teamParams.addAll(teams);
                params.addAll(teams);
                teamSubQuery.from(ViewTeamEntity.class).alias(ViewTeamEntity.class, "vt")
                        .where(teamWhere.toString(), teamParams);
                whereClauseMap.put(TEAM_SUB_QUERY_SQL, teamSubQuery.getSql(ViewTeamEntity.class));
                whereClause.append("OR (EXISTS (").append(TEAM_EXISTS_SUBQUERY_PLACEHOLDER).append(")) ");
            }
        }
    }

    /**
     * Returns the first non-deleted view with this id, converted with the caller's config. When
     * that config asks for shared users or teams, the join tables are read into the view. A
     * missing view passes through setViewData as null and ends as an empty Optional.
     * viewConverterConfig must be non-null.
     */
    @Override
    public Optional<View> findById(Long companyId, final Long id, ViewConverterConfig viewConverterConfig) {
        Query query = Query.select().where("id".toUpperCase() + " = ? " + " AND " + "deleted".toUpperCase() + " = ? ",
                id, Boolean.FALSE);
        ViewEntity[] entities = ao.find(ViewEntity.class, query);
        View view = null;
        if (entities.length > 0) {
            ViewEntity entity = entities[0];
            view = ViewConverter.toViewImpl(entity, viewConverterConfig);
        }
        if (viewConverterConfig.getSharedUsersConverterConfig() !=null ||viewConverterConfig.getSharedTeamsConverterConfig() !=null ) {
            setViewData(view, viewConverterConfig);
        }
        return Optional.ofNullable(view);
    }

    /**
     * Loads the view with owner, shared users and shared teams, then returns it only if
     * hasUserPermission allows this user; not found, deleted and not visible all give an empty
     * Optional. setViewData must run before the check, because user and team sharing are judged
     * from the sets it fills.
     */
    @Override
    public Optional<View> findByIdForUser(Long companyId, final Long id, Long userId) {
        ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
        viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        viewConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        viewConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
        Query query = Query.select().where("id".toUpperCase() + " = ? " + " AND " + "deleted".toUpperCase() + " = ? ",
                id, Boolean.FALSE);
        ViewEntity[] entities = ao.find(ViewEntity.class, query);
        View view = null;
        if (entities.length > 0) {
            ViewEntity entity = entities[0];
            view = ViewConverter.toViewImpl(entity, viewConverterConfig);
        }
        setViewData(view, viewConverterConfig);

        boolean hasPerm = hasUserPermission(view, userId);
        return hasPerm ? Optional.ofNullable(view) : Optional.ofNullable(null);
    }

    /**
     * Fills shared users and shared teams from the join tables. This happens only for a non-null
     * view with a positive id whose sharedWith equals the select-users option; other sharing modes
     * keep whatever the converter set. Each part runs only when its sub-config is present, and
     * each row is converted with that sub-config. Results go into HashSets, so users or teams that
     * are equal appear once.
     */
    private void setViewData(View view, ViewConverterConfig viewConverterConfig) {
        if (view != null) {
            if (view.getId() > 0 && view.getSharedWith() != null &&
                    view.getSharedWith().intValue() == SharedWithOptsEnum.SELECT_USERS.getId().intValue()) {
                if (viewConverterConfig.getSharedUsersConverterConfig() != null) {
                    Query userQuery = Query.select().where("view_id".toUpperCase() + " = ? ",
                            view.getId());
                    ViewUserEntity[] userEntities = ao.find(ViewUserEntity.class, userQuery);
                    List<ViewUserEntity> userlist = Arrays.asList(userEntities);
                    List<User> sharedUsers = new ArrayList<>();
                    for (ViewUserEntity viewUser: userlist) {
                        UserEntity user = viewUser.getUser();
                        sharedUsers.add(UserConverter.userEntityToVo(user, viewConverterConfig.getSharedUsersConverterConfig()));
                    }
                    Set<? extends User> users = new HashSet<>(sharedUsers);
                    view.setSharedUsers(users);
                }
                if (viewConverterConfig.getSharedTeamsConverterConfig() != null) {
                    Query teamQuery = Query.select().where("view_id".toUpperCase() + " = ? ",
                            view.getId());
                    ViewTeamEntity[] teamEntities = ao.find(ViewTeamEntity.class, teamQuery);
                    List<ViewTeamEntity> teamlist = Arrays.asList(teamEntities);
                    List<Team> sharedTeams = new ArrayList<>();
                    for (ViewTeamEntity viewTeam: teamlist) {
                        TeamEntity team = viewTeam.getTeam();
                        sharedTeams.add(TeamConverter.teamEnityToVo(team, viewConverterConfig.getSharedTeamsConverterConfig()));
                    }
                    Set<? extends Team> teams = new HashSet<>(sharedTeams);
                    view.setSharedTeams(teams);
                }
            }
        }
    }

    /**
     * Decides visibility in a fixed order: a null or deleted view is hidden, a system view is
     * visible to everyone, then the owner, then any view shared with all users. Only after these
     * does it look at explicit shares. For example, a non-system view owned by user 3 and shared
     * with selected users is visible to user 3 without any share lookup.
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
        if (( v.getOwner()!=null && v.getOwner().getId()!=null && v.getOwner().getId().equals(userId))) {
            return true;
        }
        if (v.getSharedWith().intValue() == SharedWithOptsEnum.ALL_USERS.getId().intValue()) {
            return true;
        }
        return checkSharingVisibility(v, userId);

    }

    /**
     * Checks the explicit shares held on the view, and a direct match on a shared user's id wins
     * first. Otherwise the user is reloaded with teams (company id null), and the view is visible
     * when any shared team's id is among the user's active team ids. With teams {4, 9} active and
     * shared team 9, the result is true. Both sets are read from the view object, so setViewData
     * must already have populated them.
     */
    private boolean checkSharingVisibility(final View v, final Long userId) {
        if (v.getSharedUsers() != null) {
            List<User> shared = v.getSharedUsers().stream().filter(u -> u.getId().equals(userId)).collect(Collectors.toList());
            if (!shared.isEmpty()) {
                return true;
            }
        }

        if (v.getSharedTeams() != null) {
            UserConverterConfig userConverterConfig = new UserConverterConfig();
            userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
            Optional<User> user = userDao.findById(null, userId, userConverterConfig);
            User loggedInUser = user.orElse(null);
            if (loggedInUser != null && CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
                List<Long> teamIds = new ArrayList<>();
                for (Team t : Optional.ofNullable(loggedInUser.getTeams()).orElse(Collections.emptySet()).stream().filter(t -> Boolean.TRUE.equals(t
                        .getIsActive())).collect(Collectors.toList())
                ) {
                    teamIds.add(t.getId());
                }
                List<Team> sharedTeams = v.getSharedTeams().stream()
                        .filter(t -> teamIds.contains(t.getId())).collect(Collectors.toList());
                if (!sharedTeams.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inserts the view row with DELETED false, DEFAULT_SEQUENCE 0 when the input has none, and
     * OWNER_ID from the input owner or null, then applies audit data through the authentication
     * context. The stored entity is converted with only the owner sub-config, and
     * createViewRelatedEntries adds the sharing rows and fills the returned view's shared sets.
     */
    @Override
    public View create(Long companyId, final View vo) {
        ViewEntity entity = ao.create(ViewEntity.class,
                new DBParam("name".toUpperCase(), vo.getName()),
                new DBParam("deleted".toUpperCase(), Boolean.FALSE),
                new DBParam("filters".toUpperCase(), vo.getFilters()),
                new DBParam("columns".toUpperCase(), vo.getColumns()),
                new DBParam("default_sequence".toUpperCase(), vo.getDefaultSequence()!=null?vo.getDefaultSequence():0),
                new DBParam("shared_with".toUpperCase(), vo.getSharedWith()),
                new DBParam("type".toUpperCase(), vo.getType()),
                new DBParam("system".toUpperCase(), vo.getSystem()),
                new DBParam("owner_id".toUpperCase(), vo.getOwner() !=null && vo.getOwner().getId() !=null?vo.getOwner().getId():null),
                new DBParam("description".toUpperCase(), vo.getDescription()
                ));
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
        viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        View view = ViewConverter.toViewImpl(entity, viewConverterConfig);
        return createViewRelatedEntries(vo, view);
    }

    /**
     * For views shared with selected users, each input user and team with an id above zero is read
     * back from the database and converted, so the returned view holds stored data rather than the
     * caller's objects. Ids of 0 or below are skipped, so users [5, 0, 12] yield rows for 5 and 12
     * only. The join rows are then written from those re-read sets. A view shared with all users
     * gets both sets cleared, and any other sharing value leaves the sets as converted.
     */
    private View createViewRelatedEntries(final View vo, View view) {
        if (vo.getSharedWith() != null && vo.getSharedWith().intValue() == SharedWithOptsEnum.SELECT_USERS.getId().intValue()) {
            if (vo.getSharedUsers() != null) {
                Set<User> users = new HashSet<>();
                for (User u : vo.getSharedUsers()) {
                    if (u.getId() > 0 ) {
                        UserEntity userEntity = ao.get(UserEntity.class, u.getId());
                        users.add(UserConverter.userEntityToVo(userEntity, new UserConverterConfig()));
                    }
                }
                view.setSharedUsers(users);
            }
            else {
                // A null input list clears the set, so createViewUsers below writes nothing.
                view.setSharedUsers(null);
            }
            createViewUsers(view);

            if (vo.getSharedTeams() != null) {
                Set<Team> teams = new HashSet<>();
                for (Team t : vo.getSharedTeams()) {
                    if (t.getId() > 0 ) {
                        TeamEntity teamEntity = ao.get(TeamEntity.class, t.getId());
                        teams.add(TeamConverter.teamEnityToVo(teamEntity, new TeamConverterConfig()));
                    }
                }
                view.setSharedTeams(teams);
            }
            else {
                view.setSharedTeams(null);
            }
            createViewTeams(view);
        }
        else {
            if (vo.getSharedWith() != null && vo.getSharedWith().equals(SharedWithOptsEnum.ALL_USERS.getId())) {
                view.setSharedUsers(null);
                view.setSharedTeams(null);
            }
        }
        return view;
    }

    /**
     * Writes one ViewUserEntity row per user in the view's set, linking USER_ID and VIEW_ID, and
     * writes none for a null set. No existing row is checked here, which is why update deletes the
     * old rows first.
     */
    private void createViewUsers(View view) {
        if (view.getSharedUsers() != null) {
            for (User u : view.getSharedUsers()) {
                ao.create(ViewUserEntity.class,
                        new DBParam("user_id".toUpperCase(), u.getId()),
                        new DBParam("view_id".toUpperCase(), view.getId()));
            }
        }
    }

    /**
     * Team counterpart of createViewUsers, writing one ViewTeamEntity row per team in the view's
     * set.
     */
    private void createViewTeams(View view) {
        if (view.getSharedTeams() != null) {
            for (Team t : view.getSharedTeams()) {
                ao.create(ViewTeamEntity.class,
                        new DBParam("team_id".toUpperCase(), t.getId()),
                        new DBParam("view_id".toUpperCase(), view.getId()));
            }
        }
    }

    /**
     * Copies the editable fields onto the stored row, resolves the owner by id or clears it, and
     * saves with audit data; DEFAULT_SEQUENCE and DELETED are not changed here. For an owner-only
     * view it makes sure the owner has a UserViewEntity row for it. Sharing is then replaced
     * wholesale: all existing user and team share rows are deleted before createViewRelatedEntries
     * writes the new ones, so removed shares disappear and kept ones are not duplicated.
     */
    @Override
    public View update(Long companyId, final View vo) {
        ViewEntity entity = ao.get(ViewEntity.class, vo.getId());
        if (entity != null) {
            entity.setName(vo.getName());
            entity.setFilters(vo.getFilters());
            entity.setColumns(vo.getColumns());
            entity.setSharedWith(vo.getSharedWith());
            entity.setType(vo.getType());
            entity.setSystem(vo.getSystem());
            if (vo.getOwner() != null) {
                UserEntity owner = ao.get(UserEntity.class, vo.getOwner().getId());
                entity.setOwner(owner);
            }
            else {
                entity.setOwner(null);
            }
            entity.setDescription(vo.getDescription());
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        }
        ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
        viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        View view = ViewConverter.toViewImpl(entity, viewConverterConfig);
        // Adds the owner's UserViewEntity link only when none exists for this user and view, so
        // repeated updates do not stack rows.
        if (view.getSharedWith().intValue() == SharedWithOptsEnum.OWNER.getId().intValue()) {
            Query query = Query.select().where("user_id".toUpperCase() + " = ? " + " AND " + "view_id".toUpperCase()
                    + " = ? ", view.getOwner().getId(), view.getId());
            UserViewEntity[] entities = ao.find(UserViewEntity.class, query);
            if (entities.length == 0) {
                ao.create(UserViewEntity.class, new DBParam("user_id".toUpperCase(), view.getOwner().getId()),
                        new DBParam("view_id".toUpperCase(), view.getId()));
            }
        }
        // Deletion must come before recreation; swapping the order would delete the rows just
        // written.
        deleteViewUsers(view.getId());
        deleteViewTeams(view.getId());
        return createViewRelatedEntries(vo, view);
    }

    /**
     * Hard-deletes every user share row of the view, one entity at a time; if there are no rows,
     * nothing happens.
     */
    private void deleteViewUsers(final Long viewId) {
        Query query = Query.select().where("view_id".toUpperCase() + " = ? ", viewId);
        ViewUserEntity[] entities = ao.find(ViewUserEntity.class, query);
        for (ViewUserEntity entity: entities) {
            ao.delete(entity);
        }
    }

    private void deleteViewTeams(final Long viewId) {
        Query query = Query.select().where("view_id".toUpperCase() + " = ? ", viewId);
        ViewTeamEntity[] entities = ao.find(ViewTeamEntity.class, query);
        for (ViewTeamEntity entity: entities) {
            ao.delete(entity);
        }
    }

    /**
     * Removes only this user's UserViewEntity rows for the view; other users' rows that point at
     * it remain.
     */
    private void deleteUserView(final Long viewId, final Long userId) {
        Query query = Query.select().where("view_id".toUpperCase() + " = ? "
                + " AND " + "user_id".toUpperCase() + " = ? ", viewId, userId);
        UserViewEntity[] entities = ao.find(UserViewEntity.class, query);
        for (UserViewEntity entity: entities) {
            ao.delete(entity);
        }
    }


    /**
     * Soft-deletes a view. Gadgets of type-7 views and all share rows are hard-deleted, and the
     * calling user's last-view link to the view is removed. The row itself is kept with DELETED
     * set to true and fresh audit data, so finders that filter on DELETED stop returning it.
     * Returns false when no row has this id.
     */
    @Override
    public boolean delete(Long companyId, final Long id, final Long userId) {
        ViewEntity entity = ao.get(ViewEntity.class, id);
        if (entity != null) {
            // views of type 7 own gadgets keyed by their id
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
     * Hard-deletes every gadget whose DASHBOARD_ID equals the given view id.
     */
    private void deleteGadgets(final Long id) {
        Query query = Query.select().where("dashboard_id".toUpperCase() + " = ? ", id);
        GadgetEntity[] entities = ao.find(GadgetEntity.class, query);
        for (GadgetEntity entity: entities) {
            ao.delete(entity);
        }
    }

    /**
     * Keeps one last view per user and view type. Every UserViewEntity row of the user whose view
     * has the same type as the new one is deleted, then a row for the new view is inserted. For
     * example, a user with last views A (type 1) and B (type 2) who saves C of type 1 ends with B
     * and C. An unknown viewId changes nothing.
     */
    @Override
    public void saveLastView(Long companyId, Long userId, Long viewId) {
        ViewEntity entity = ao.get(ViewEntity.class, viewId);
        if (entity != null) {
            // remove other last view for the specified view type
            Query query = Query.select().where("user_id".toUpperCase() + " = ? ", userId);
            UserViewEntity[] entities = ao.find(UserViewEntity.class, query);
            for (UserViewEntity userViewEntity: entities) {
                if (userViewEntity.getView().getType().equals(entity.getType())) {
                    ao.delete(userViewEntity);
                }
            }
            // Save last view
            ao.create(UserViewEntity.class, new DBParam("user_id".toUpperCase(), userId),
                    new DBParam("view_id".toUpperCase(), viewId));
        }
    }

    /**
     * Returns the user's last view of a type that they may still see, loaded with owner and
     * sharing. Each stored link of the matching type is converted, filled by setViewData and
     * checked by hasUserPermission. The loop does not stop at a match, so with several visible
     * links of that type the last one in result order wins. With none, the first non-deleted
     * system view of the type by NAME is chosen and recorded as the user's last view, so the next
     * call finds it directly; with no system view either, null is returned.
     */
    @Override
    public View getLastView(Long companyId, final Long userId, final Integer type) {
        View lastView = null;
        ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
        viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        viewConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        viewConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());

        Query query = Query.select().where("user_id".toUpperCase() + " = ? ",userId);
        UserViewEntity[] entities = ao.find(UserViewEntity.class, query);
        // A stored last view that is no longer visible is skipped, so the system view fallback
        // below can apply.
        for ( UserViewEntity userViewEntity: entities) {
            ViewEntity entity = ao.get(ViewEntity.class, userViewEntity.getView().getId());
            View view = ViewConverter.toViewImpl(entity, viewConverterConfig);
            // Links to views of other types are passed over without loading sharing data.
            if ( view.getType().equals(type)) {
                setViewData(view, viewConverterConfig);
                if (!hasUserPermission(view, userId)) {
                    continue;
                }
                lastView = view;
            }
        }

        if ( lastView == null) {
            // get first system view for the user
            List<Object> paramArray = new ArrayList<>();
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("deleted".toUpperCase()).append(" = ? ");
            paramArray.add(Boolean.FALSE);
            whereClause.append("AND " + "system".toUpperCase()).append(" = ? ");
            paramArray.add(Boolean.TRUE);
            whereClause.append("AND " + "type".toUpperCase()).append(" = ? ");
            paramArray.add(type);
            Query q = Query.select().where(whereClause.toString(), paramArray.toArray()).order("name".toUpperCase());
            ViewEntity[] allEntities = ao.find(ViewEntity.class, q);
            ArrayList<ViewEntity> lst = Lists.newArrayList(allEntities);
            List<View> list = ViewConverter.toViewImplCollection(lst, viewConverterConfig);
            if (!list.isEmpty()) {
                lastView = list.get(0);
            }
            if (lastView !=null) {
                // create last view entity for the user
                ao.create(UserViewEntity.class, new DBParam("user_id".toUpperCase(), userId),
                        new DBParam("view_id".toUpperCase(), lastView.getId()));
            }
            // Runs after the link is created; setViewData accepts a null lastView and leaves it
            // null.
            setViewData(lastView, viewConverterConfig);
        }
        return lastView;
    }


    /**
     * Counts non-deleted views of the same type with the same name, ignoring case, other than view
     * id (0 when id is null). A system view is compared only against system views. Any other,
     * including one with isSystemView null, is compared only against non-system views of the same
     * owner. So two users may each own a view named "Mine" of one type, but one user may not own
     * two.
     */
    @Override
    public boolean checkDuplicateByNameAndOwnerAndType (Long companyId, Long id, Long ownerId, String name, Integer type, Boolean isSystemView) {
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(LOWER + "\"" + "name".toUpperCase() + '"' + CLOSE_BRACKET + " = ? " + " AND ");
        params.add(name.toLowerCase());
        whereClause.append("id".toUpperCase() + " != ? " + " AND ");
        params.add(id != null ? id : 0L);
        whereClause.append("deleted".toUpperCase() + " = ? " + " AND ");
        params.add(Boolean.FALSE);
        whereClause.append("type".toUpperCase() + " = ? " + " AND ");
        params.add(type);
        // The SYSTEM column is written without its operator so the branch below can finish the
        // condition either way.
        whereClause.append("system".toUpperCase());

        if (Boolean.TRUE.equals(isSystemView)) {
            whereClause.append(" = ? ");
            params.add(Boolean.TRUE);
        }
        else {
            whereClause.append(" = ? "  + " AND ");
            params.add(Boolean.FALSE);
            whereClause.append("owner_id".toUpperCase() + " = ? ");
            params.add(ownerId);
        }
        Query q = Query.select().where(whereClause.toString(), params.toArray());
        int cnt = ao.count(ViewEntity.class, q);
        return cnt > 0;
    }


    /**
     * Returns a non-deleted view of the given owner and type, or empty. The query sets no order,
     * so when several match, whichever row the database returns first is used.
     */
    @Override
    public Optional<View> findFilterView(Long companyId, Long ownerId, Integer type, final ViewConverterConfig viewConverterConfig) {
        Query query = Query.select().where("owner_id".toUpperCase() + " = ? AND " + "type".toUpperCase() + " = ? AND " + "deleted".toUpperCase() + " = ? ",
                ownerId, type, Boolean.FALSE);
        ViewEntity[] entities = ao.find(ViewEntity.class, query);
        View view = null;
        if (entities.length > 0) {
            ViewEntity entity = entities[0];
            view = ViewConverter.toViewImpl(entity, viewConverterConfig);
        }
        return Optional.ofNullable(view);
    }

    @Override
    public void deleteViewForAllUsers(Long companyId, final Long id) {
    }

    /**
     * True when at least one non-deleted system view of the type exists; the rows are converted
     * with an empty config before the emptiness check.
     */
    @Override
    public Boolean isSystemViewPresent(Long companyId, final Integer type) {
        List<Object> paramArray = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("deleted".toUpperCase()).append(" = ? ");
        paramArray.add(Boolean.FALSE);
        whereClause.append("AND " + "system".toUpperCase()).append(" = ? ");
        paramArray.add(Boolean.TRUE);
        whereClause.append("AND " + "type".toUpperCase()).append(" = ? ");
        paramArray.add(type);
        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        ViewEntity[] allEntities = ao.find(ViewEntity.class, q);
        ArrayList<ViewEntity> lst = Lists.newArrayList(allEntities);
        List<View> list = ViewConverter.toViewImplCollection(lst, new ViewConverterConfig());
        return !list.isEmpty();
    }

    /**
     * Returns the non-deleted system views of a type, sorted by NAME and converted with a
     * ViewConverterConfig that has no sub-configs set.
     */
    @Override
    public List<View> findSystemViewsByType(Long companyId, Integer type) {
        List<Object> paramArray = new ArrayList<>();
        StringBuilder clause = new StringBuilder();
        clause.append("deleted".toUpperCase()).append(" = ? ");
        paramArray.add(Boolean.FALSE);
        clause.append("AND " + "system".toUpperCase()).append(" = ? ");
        paramArray.add(Boolean.TRUE);
        clause.append("AND " + "type".toUpperCase()).append(" = ? ");
        paramArray.add(type);
        Query q = Query.select().where(clause.toString(), paramArray.toArray()).order("name".toUpperCase());
        ViewEntity[] allEntities = ao.find(ViewEntity.class, q);
        ArrayList<ViewEntity> lst = Lists.newArrayList(allEntities);
        return ViewConverter.toViewImplCollection(lst, new ViewConverterConfig());
    }

    /**
     * Pages views of one type through JDBC, with optional filter conditions. The where clause and
     * params start with DELETED = false and TYPE = ?, and buildFindByTypeFilterWhereClause appends
     * the rest, including the sharing subqueries when permissions are checked. The count is
     * rendered before sort, offset and limit are applied, so the page total covers every match,
     * not only the current page.
     */
    @Override
    public Page<View> getAllViewsByType(Long companyId, Pageable pageable, final int type, final ViewFilter filter, ViewConverterConfig viewConverterConfig) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<View> views = new ArrayList<>();
            int total = 0;

            try {
                String fields = String.join(",", ViewBuilder.FIELDS);
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.alias(ViewEntity.class, "v").alias(UserEntity.class, "u");

                StringBuilder on = new StringBuilder();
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
                buildFindByTypeFilterWhereClause(where, params, filter, whereClauseMap, connection);
                query.where(where.toString(), params.toArray());
                String countSql = query.getSql(ViewEntity.class, true);
                countSql = replaceViewSubQueries(countSql, whereClauseMap);
                // Without a requested sort, DEFAULT_SEQUENCE ascending is used. Each property is
                // upper-cased and prefixed with the view alias, so "name" descending becomes
                // "v.NAME DESC". If every property is rejected, no ORDER BY is set.
                Sort sort = pageable.getSortOr(Sort.by(Sort.Direction.ASC, "default_sequence"));
                List<String> orders = new ArrayList<>();
                sort.forEach(order -> {
                    // sort properties go into the SQL text, so only plain column names are accepted
                    if (order.getProperty().matches("[A-Za-z0-9_]+")) {
                        orders.add("v." + order.getProperty().toUpperCase() + " " + order.getDirection().toString());
                    }
                });
                if (!orders.isEmpty()) {
                    query.order(String.join(", ", orders));
                }
                // Zero-based page arithmetic: page 2 with size 20 skips 40 rows and reads 20.
                query.offset(pageable.getPageNumber() * pageable.getPageSize()).limit(pageable.getPageSize());

                String sql = query.getSql(ViewEntity.class);
                sql = replaceViewSubQueries(sql, whereClauseMap);
                try (PreparedStatement countStmt = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(countStmt);
                    try (ResultSet rsCnt = countStmt.executeQuery()) {
                        total = rsCnt.next() ? rsCnt.getInt(1) : 0;
                    }
                    // The page query runs only when the count found rows.
                    if (total > 0) {
                        try (PreparedStatement viewStmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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
                // Errors are logged and a page is still returned, holding the views read so far
                // and the count obtained before the failure, which may be 0.
                logger.error("Error in getAllViewsByType", e);
            }

            return new PageImpl<>(views, pageable, total);
        });
    }

    @Override
    public Page<View> getAllViews(Long companyId, Pageable pageable, ViewConverterConfig viewConverterConfig) {
        return null;
    }

    /**
     * Appends one AND condition for each filter field that is set, pushing its values onto params
     * in the same order as their markers. A null isSystem, an empty owner, status or visibility
     * list and a blank search term each add nothing. filter must be non-null.
     */
    private void buildFindByTypeFilterWhereClause(StringBuilder where, List<Object> params, final ViewFilter filter, Map<String, Object> whereClauseMap, Connection connection) throws SQLException {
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

        // The term is wrapped as %term% and compared with NAME without LOWER, so case handling
        // follows the database's comparison rules; "Q3" matches "Sales Q3 plan".
        if (StringUtils.isNotBlank(filter.getSearchBy())) {
            where.append(" AND ");
            where.append("v.").append("name".toUpperCase()).append(" LIKE ").append("?");
            params.add("%" + filter.getSearchBy() + "%");
        }

        // Owner status comes from the LEFT-joined user row; a view without a matching user has a
        // null status and fails the IN test.
        if (CollectionUtils.isNotEmpty(filter.getOwnerStatuses())) {
            where.append(" AND ");
            where.append("u.").append("status".toUpperCase()).append(" IN ( ");
            where.append(String.join(", ", Iterables.transform(filter.getOwnerStatuses(), Functions.constant("?")))).append(")");
            params.addAll(filter.getOwnerStatuses());
        }

        if (CollectionUtils.isNotEmpty(filter.getVisibilities())) {
            where.append(" AND ");
            where.append("v.").append("shared_with".toUpperCase()).append(" IN ( ");
            where.append(String.join(", ", Iterables.transform(filter.getVisibilities(), Functions.constant("?")))).append(")");
            params.addAll(filter.getVisibilities());
        }
        // Permission filtering applies only when it is requested and a logged-in user is set. It
        // admits all-user views, the user's own views, and select-users views with a direct or
        // active-team share row. 1 = 0 is always false, so the select-users branch is satisfied
        // only by the EXISTS terms the builder appends after it.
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
            where.append(" AND ").append("(").append("1 = 0 ");
            // The first "OR (EXISTS" written here follows "AND (1 = 0" directly; it relies on the
            // builder's exact text, so a change there alters this SQL.
            buildViewSharedWithSelectedClause(connection, whereClauseMap, filter.getLoggedInUser().getId(), where, params, filter.getLoggedInUser());
            where.append(")))");
        }
    }

    /**
     * Returns the highest DEFAULT_SEQUENCE among rows with SYSTEM true, deleted or not, by sorting
     * descending and taking one row; sequences 1, 3 and 7 give 7. With no such row it returns 0,
     * so the Optional is never empty.
     */
    @Override
    public Optional<Integer> findMaxSequence(Long companyId) {
        StringBuilder qStr = new StringBuilder();
        qStr.append("system".toUpperCase()).append(" = ?");
        Query query = Query.select().from(ViewEntity.class);
        query.where(qStr.toString(), true);
        query.order("default_sequence".toUpperCase() + " DESC");
        query.limit(1);
        ViewEntity[] entities = ao.find(ViewEntity.class, query);

        int maxSeqNumber = 0;
        if (entities.length > 0) {
            maxSeqNumber = entities[0].getDefaultSequence();
        }
        return Optional.ofNullable(maxSeqNumber);
    }

    /**
     * Sets the default sequence of one view, saves it with audit data and returns it converted
     * with an empty config.
     */
    @Override
    public View updateDefaultViewSequence(Long companyId, final Long id, final int seqNumber) {
        ViewEntity entity = ao.get(ViewEntity.class, id);
        if (entity != null) {
            entity.setDefaultSequence(seqNumber);
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        }
        return ViewConverter.toViewImpl(entity, new ViewConverterConfig());
    }
}
