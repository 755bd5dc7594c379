/*
 * Stores and queries team-sharing rows through ActiveObjects. Each row links a team (TEAM_ID) to a
 * shared item (SHARED_ID) under a type (TYPE_ID). Methods turn the entities they find into
 * TeamSharingVo objects, or, for getAllBySharedId, into Team objects via TeamConverter. Queries
 * are SQL where-clauses with ? placeholders, and each method fills its parameter array in exactly
 * the order those placeholders appear. Joined queries alias the sharing table as ts and the team
 * table as t, and getSharingIds resolves a user's teams before it queries sharing rows for them.
 */
package com.lantetia.apps.server.persistence.dao.sharing;

import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.persistence.dao.sharing.TeamSharingDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.sharing.TeamSharing;
import com.lantetia.apps.server.converter.TeamConverter;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.sharing.TeamSharingEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.sharing.TeamSharingVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.springframework.stereotype.Component;

@Component
public class TeamSharingDaoImpl implements TeamSharingDao<TeamSharing> {

    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    /**
     * Placed between column names, so "SHARED_ID" + QUERY_CONSTANT + "TYPE_ID" +
     * QUERY_PARAM_CONSTANT yields "SHARED_ID = ? AND TYPE_ID = ? ", with the last constant closing
     * the clause without a trailing AND.
     */
    static final private String QUERY_CONSTANT = " = ? AND ";
    static final private String QUERY_PARAM_CONSTANT = " = ? ";

    @Inject
    public TeamSharingDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext) {
        // ao fails fast on null; authenticationContext is stored as given, and in this class it is
        // read only when create records audit info.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
    }

    @Override
    public TeamSharing create(Long companyId, TeamSharingVo teamSharingVo) {
        // Column names are upper-cased to match the form used in every query below. The team id is
        // read from the value object's nested team, so teamSharingVo.getTeam() must be non-null.
        TeamSharingEntity entity = ao.create(
                TeamSharingEntity.class,
                new DBParam("team_id".toUpperCase(), teamSharingVo.getTeam().getId()),
                new DBParam("type_id".toUpperCase(), teamSharingVo.getTypeId()),
                new DBParam("shared_id".toUpperCase(), teamSharingVo.getSharedId()));
        // Runs before conversion so that the returned value object carries whatever created and
        // modified values this call sets on the entity.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        return toTeamSharingImpl(entity);
    }

    @Override
    public List<Team> getAllBySharedId(Long companyId, Long sharedId, Integer type) {

        // Placeholder order: sharedId fills ts.SHARED_ID, then type fills ts.TYPE_ID.
        ArrayList<Object> params = new ArrayList<>();
        params.add(sharedId);
        params.add(type);

        Object[] parameters = Iterables.toArray(params, Object.class);
        final String shareAlias = "ts";
        final String teamAlias = "t";

        // Selects teams joined to their sharing rows on ts.TEAM_ID = t.ID, with the clause
        // "ts.SHARED_ID = ? AND ts.TYPE_ID = ? ".
        Query query = Query.select().alias(TeamEntity.class, teamAlias).alias(TeamSharingEntity.class, shareAlias)
                .join(TeamSharingEntity.class, shareAlias + "." + "team_id".toUpperCase() + " = " + teamAlias + "." + "id".toUpperCase())
                .where(shareAlias + "." + "shared_id".toUpperCase() + QUERY_CONSTANT + shareAlias + "." + "type_id".toUpperCase() + QUERY_PARAM_CONSTANT, parameters);
        TeamEntity[] entities = ao.find(TeamEntity.class, query);


        // The converter returns a Set, so the list follows that set's iteration order rather than
        // the order of the database rows.
        Set<Team> t = TeamConverter.teamEntitiesToVos(entities, new TeamConverterConfig());
        return new LinkedList<Team>(t);
    }

    @Override
    public Optional<TeamSharing> findBySharedId(Long companyId, Long sharedId, Long teamId, Integer type) {

        // Three placeholders in order: sharedId for ts.SHARED_ID, teamId for t.ID, and type for
        // ts.TYPE_ID.
        ArrayList<Object> params = new ArrayList<>();
        params.add(sharedId);
        params.add(teamId);
        params.add(type);

        Object[] parameters = Iterables.toArray(params, Object.class);
        final String shareAlias = "ts";
        final String teamAlias = "t";

        Query query = Query.select().alias(TeamSharingEntity.class, shareAlias).alias(TeamEntity.class, teamAlias)
                .join(TeamEntity.class, shareAlias + "." + "team_id".toUpperCase() + " = " + teamAlias + "." + "id".toUpperCase())
                .where(shareAlias + "." + "shared_id".toUpperCase() + QUERY_CONSTANT + teamAlias + "." + "id".toUpperCase() + QUERY_CONSTANT + shareAlias + "." + "type_id".toUpperCase() + QUERY_PARAM_CONSTANT, parameters);

        TeamSharingEntity[] entities = ao.find(TeamSharingEntity.class, query);

        TeamSharing teamSharing = null;
        // Only the first matching row is used; when nothing matches, the result is
        // Optional.empty().
        if (entities.length > 0) {
            teamSharing = toTeamSharingImpl(entities[0]);
        }

        return Optional.ofNullable(teamSharing);
    }

    @Override
    public void delete(Long companyId, Long id) {
        TeamSharingEntity entity = ao.get(TeamSharingEntity.class, id);
        ao.delete(entity);
    }

    @Override
    public List<TeamSharing> findAllBySharedId(Long companyId, Long sharedId, Integer type) {

        ArrayList<Object> params = new ArrayList<>();
        params.add(sharedId);
        params.add(type);

        Object[] parameters = Iterables.toArray(params, Object.class);
        // Has no join, so the column names are unaliased, giving "SHARED_ID = ? AND TYPE_ID = ? "
        // filled with sharedId and then type.
        Query query = Query.select().where("shared_id".toUpperCase() + QUERY_CONSTANT + "type_id".toUpperCase() + QUERY_PARAM_CONSTANT, parameters);

        TeamSharingEntity[] entities = ao.find(TeamSharingEntity.class, query);
        return toTeamSharingImplCollection(Lists.newArrayList(entities));
    }

    @Override
    public List<Long> getSharingIds(Long companyId, Long userId, Integer type) {
        List<Long> sharingId = new ArrayList<Long>();
        final String shareAlias = "ts";
        final String teamAlias = "t";


        List<Long> teamsId = new ArrayList<Long>();
        // These are the user's team memberships, matched on USER_ID.
        UserTeamEntity[] teams = ao.find(UserTeamEntity.class, Query.select().where("USER_ID = ?", userId));

        for (UserTeamEntity t : teams) {
            // Boolean.FALSE.equals keeps only teams whose deleted flag is exactly false, so a team
            // with a null flag is dropped too.
            if (Boolean.FALSE.equals(t.getTeam().getDeleted())) {
                teamsId.add(t.getTeam().getId());
            }
        }

        // One ? per team id; for example, teams 4 and 9 give "?, ?".
        String placeholderTeamIDsCommaList = String.join(", ", Iterables.transform(teamsId, Functions.constant("?")));

        // The order must match the where clause: type, then every team id for the IN list, then
        // FALSE for t.DELETED and TRUE for IS_ACTIVE. For teams 4 and 9 this gives [type, 4, 9,
        // false, true].
        ArrayList<Object> params = new ArrayList<>();
        params.add(type);
        params.addAll(teamsId);
        params.add(Boolean.FALSE);
        params.add(Boolean.TRUE);

        Object[] parameters = Iterables.toArray(params, Object.class);

        // When the user has no live teams, the query is skipped and an empty list is returned,
        // which also avoids building an empty IN ( ) list.
        if (CollectionUtils.isNotEmpty(teamsId)) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append(shareAlias).append(".").append("type_id".toUpperCase()).append(" = ? AND ");
            whereClause.append(teamAlias).append(".").append("id".toUpperCase()).append(" IN ( ").append(placeholderTeamIDsCommaList).append(" ) ");
            whereClause.append(" AND ").append(teamAlias).append(".").append("deleted".toUpperCase()).append(" = ? AND ");
            whereClause.append("is_active".toUpperCase()).append(" = ? ");


            Query query = Query.select().alias(TeamSharingEntity.class, shareAlias).alias(TeamEntity.class, teamAlias)
                    .join(TeamEntity.class, shareAlias + "." + "team_id".toUpperCase() + " = " + teamAlias + "." + "id".toUpperCase())
                    .where(whereClause.toString(), parameters);
            TeamSharingEntity[] entities = ao.find(TeamSharingEntity.class, query);

            // Collects each row's getSharingId() in result order, without removing duplicates.
            List<TeamSharing> teamSharingList = toTeamSharingImplCollection(Lists.newArrayList(entities));
            for (TeamSharing teamSharing : teamSharingList) {
                sharingId.add(teamSharing.getSharingId());
            }
            return sharingId;
        }
        return sharingId;
    }


    private TeamSharing toTeamSharingImpl(TeamSharingEntity entity) {

        // Builds the value object from the entity's fields, reading the team id through the
        // entity's team relation.
        return new TeamSharingVo(null, entity.getId(),
                entity.getSharedId(), entity.getTeam().getId(),
                entity.getTypeId(), entity.getCreatedBy(),
                entity.getCreated(), entity.getModifiedBy(), entity.getModified());
    }

    private List<TeamSharing> toTeamSharingImplCollection(List<TeamSharingEntity> teamSharings) {
        List<TeamSharing> transformed = new ArrayList<TeamSharing>();
        // Applies toTeamSharingImpl to each entity and appends the result to transformed, keeping
        // the input order.
        CollectionUtils.collect(teamSharings, new Transformer() {
            public Object transform(Object input) {
                TeamSharingEntity mapping = (TeamSharingEntity) input;
                return toTeamSharingImpl(mapping);
            }
        }, transformed);
        return transformed;
    }
}
