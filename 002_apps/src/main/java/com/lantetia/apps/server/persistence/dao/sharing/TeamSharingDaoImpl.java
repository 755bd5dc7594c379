/*
 * Stores and looks up team sharing records through ActiveObjects, each record linking a team to a
 * shared id under a type id. Creation writes the three columns and then records audit data. The
 * lookups build parameterised queries whose "?" placeholders are filled in order from an Object
 * array, and they join the sharing table to the team table when they need team data or team flags.
 * Results become TeamSharingVo values through toTeamSharingImpl, or Team values through
 * TeamConverter. getSharingIds first resolves the user's non-deleted teams from the user-team
 * table, and only then queries sharings for those teams.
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
     * Suffix that closes one equality condition and opens the next; QUERY_PARAM_CONSTANT closes
     * the last one, so each condition adds exactly one "?" to be matched by position.
     */
    private static final String QUERY_CONSTANT = " = ? AND ";
    private static final String QUERY_PARAM_CONSTANT = " = ? ";

    @Inject
    public TeamSharingDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext) {
        // The ActiveObjects handle is checked for null up front, while the authentication context
        // is stored as given and is used only when creating records.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
    }

    @Override
    public TeamSharing create(final Long companyId, final TeamSharingVo teamSharingVo) {

        // Column names are written in lower case and upper-cased before use, as in every query
        // here; the team id is read from the value object's nested team, so that team must be set.
        final TeamSharingEntity entity = ao.create(TeamSharingEntity.class,
                new DBParam("team_id".toUpperCase(), teamSharingVo.getTeam().getId()),
                new DBParam("type_id".toUpperCase(), teamSharingVo.getTypeId()),
                new DBParam("shared_id".toUpperCase(), teamSharingVo.getSharedId()));
        // The returned value is built after this call, so it reads the entity as it stands once
        // the audit helper has run.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        return toTeamSharingImpl(entity);
    }

    @Override
    public List<Team> getAllBySharedId(final Long companyId, final Long sharedId, final Integer type) {
        List params = new ArrayList();

        params.add(sharedId);
        params.add(type);

        // Order matters: the first "?" takes sharedId and the second takes type.
        Object[] parameters  = Iterables.toArray(params, Object.class);
        String shareAlias = "ts";
        String teamAlias = "t";
        // Selects teams rather than sharing rows, joining on ts.TEAM_ID = t.ID and filtering on
        // the sharing row's columns, giving the condition "ts.SHARED_ID = ? AND ts.TYPE_ID = ? ".
        final Query query = Query.select()
                .alias(TeamEntity.class, teamAlias)
                .alias(TeamSharingEntity.class, shareAlias)
                .join(TeamSharingEntity.class, shareAlias + "." + "team_id".toUpperCase() + " = " + teamAlias +
                        "." + "id".toUpperCase())
                .where(shareAlias + "." + "shared_id".toUpperCase() +QUERY_CONSTANT + shareAlias + "." + "type_id".toUpperCase() +QUERY_PARAM_CONSTANT, parameters) ;
        final TeamEntity[] entities  = ao.find(TeamEntity.class, query);
        // The converter returns a Set, and the list copy keeps whatever order that set iterates
        // in.
        Set<Team> t = TeamConverter.teamEntitiesToVos(entities, new TeamConverterConfig());
        return new LinkedList<>(t);
    }

    @Override
    public Optional<TeamSharing> findBySharedId(final Long companyId, final Long sharedId, final Long teamId, final Integer type) {
        List params = new ArrayList();

        params.add(sharedId);
        params.add(teamId);
        params.add(type);

        Object[] parameters  = Iterables.toArray(params, Object.class);
        String shareAlias = "ts";
        String teamAlias = "t";
        // Matches on shared id, team id (compared against the joined team's ID) and type, filling
        // the three placeholders in that order.
        final Query query = Query.select()
                 .alias(TeamSharingEntity.class, shareAlias)
                .alias(TeamEntity.class, teamAlias)
                .join(TeamEntity.class, shareAlias + "." + "team_id".toUpperCase() + " = " + teamAlias +
                        "." + "id".toUpperCase())
                .where(shareAlias + "." + "shared_id".toUpperCase() +QUERY_CONSTANT + teamAlias + "." + "id".toUpperCase()
                        +QUERY_CONSTANT + shareAlias + "." +
                        "type_id".toUpperCase() +QUERY_PARAM_CONSTANT, parameters) ;
        final TeamSharingEntity[] entities =ao.find(TeamSharingEntity.class, query);
        TeamSharing teamSharing = null;
        // If several rows match, only the first one returned by the query is kept; no match yields
        // an empty Optional.
        if (entities.length > 0){
            teamSharing = toTeamSharingImpl(entities[0]);
        }
        return Optional.ofNullable(teamSharing);
    }

    @Override
    public void delete(final Long companyId, final Long id) {
        final TeamSharingEntity entity = ao.get(TeamSharingEntity.class, id);
        ao.delete(entity);
    }

    @Override
    public List<TeamSharing> findAllBySharedId(final Long companyId, final Long sharedId, final Integer type) {
        List params = new ArrayList();

        params.add(sharedId);
        params.add(type);

        Object[] parameters  = Iterables.toArray(params, Object.class);
        // No aliases or join are needed here, since both filtered columns belong to the sharing
        // table itself.
        final Query query = Query.select().where("shared_id".toUpperCase() +QUERY_CONSTANT +
                "type_id".toUpperCase() +QUERY_PARAM_CONSTANT, parameters);
        final TeamSharingEntity[] entities =this.ao.find(TeamSharingEntity.class, query);

        return toTeamSharingImplCollection(Lists.newArrayList(entities));
    }

    @Override
    public List<Long> getSharingIds(final Long companyId, final Long userId, final Integer type) {

        List<Long> sharingId = new ArrayList<>();
        List<Long> teamsId = new ArrayList<>();

        final UserTeamEntity[] teams = ao.find(UserTeamEntity.class, Query.select().where("USER_ID = ?",
                userId));

        // Keeps only teams whose deleted flag equals Boolean.FALSE, so teams flagged true or with
        // a null flag are both skipped.
        for (UserTeamEntity t : teams) {
            if (Boolean.FALSE.equals(t.getTeam().getDeleted())) {
                teamsId.add(t.getTeam().getId());
            }
        }

        // One "?" per team id; for example, teams 4 and 9 give "?, ?".
        String placeholderTeamIDsCommaList = String.join(", ", Iterables.transform(teamsId, Functions.constant("?")));
        List params = new ArrayList();

        // Parameters follow the placeholder order of the where clause below: type, each team id,
        // FALSE for t.DELETED, then TRUE for IS_ACTIVE. For type 2 and teams 4 and 9 this is [2,
        // 4, 9, false, true].
        params.add(type);
        params.addAll(teamsId);
        params.add(Boolean.FALSE);
        params.add(Boolean.TRUE);

        Object[] parameters  = Iterables.toArray(params, Object.class);
        String shareAlias = "ts";
        String teamAlias = "t";

        // When the user has no non-deleted teams, the query is skipped and an empty list is
        // returned, so no IN list is built with zero entries.
        if (CollectionUtils.isNotEmpty(teamsId)) {

            // For two teams this builds "ts.TYPE_ID = ? AND t.ID IN ( ?, ? )  AND t.DELETED = ?
            // AND IS_ACTIVE = ? ".
            StringBuilder whereClause = new StringBuilder();

            whereClause.append(shareAlias).append(".").append("type_id".toUpperCase()).
                    append(QUERY_CONSTANT);

            whereClause.append(teamAlias).append(".").append("id".toUpperCase()).
                    append(" IN ( ").append(placeholderTeamIDsCommaList).append(" ) ");

            whereClause.append(" AND ").append(teamAlias).append(".").append("deleted".toUpperCase()).
                    append(QUERY_CONSTANT);

            whereClause.append("is_active".toUpperCase()).append(QUERY_PARAM_CONSTANT);

            final Query query = Query.select()
                    .alias(TeamSharingEntity.class, shareAlias)
                    .alias(TeamEntity.class, teamAlias)
                    .join(TeamEntity.class, shareAlias + "." + "team_id".toUpperCase() + " = " + teamAlias +
                            "." + "id".toUpperCase())
                    .where(whereClause.toString(), parameters) ;

            final TeamSharingEntity[] entities =this.ao.find(TeamSharingEntity.class, query);

            List<TeamSharing> teamSharingList = toTeamSharingImplCollection(Lists.newArrayList(entities));

            // Only the sharing id of each matched record is returned, in query order; duplicates
            // are not removed.
            for (TeamSharing teamSharing : teamSharingList) {
                sharingId.add(teamSharing.getSharingId());
            }
            return sharingId;
        } else
            return sharingId;
    }

    /**
     * Builds the value object from the entity's own fields and the id of its linked team, passing
     * null as the first value; the entity must have a team for getTeam().getId() to be read.
     */
    private TeamSharing toTeamSharingImpl(TeamSharingEntity entity){
        TeamSharing s = new TeamSharingVo(
                null,
                entity.getId(),
                entity.getSharedId(),
                entity.getTeam().getId(),
                entity.getTypeId(),
                entity.getCreatedBy(),
                entity.getCreated(),
                entity.getModifiedBy(),
                entity.getModified());
        return s;
    }

    /**
     * Converts each entity through toTeamSharingImpl and appends the results to a new list in
     * input order; an empty input gives an empty list.
     */
    private List<TeamSharing> toTeamSharingImplCollection(List<TeamSharingEntity> teamSharings) {
        List<TeamSharing> transformed = new ArrayList<>();
        CollectionUtils.collect(teamSharings, new Transformer() {
            public Object transform(Object input) {
                TeamSharingEntity mapping = (TeamSharingEntity) input;
                return toTeamSharingImpl(mapping);
            }
        }, transformed);
        return transformed;
    }
}
