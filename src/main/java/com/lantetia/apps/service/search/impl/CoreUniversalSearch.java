/*
 * Searches teams and users for the logged-in user of the filter's company and returns them as
 * generic search responses with map-shaped entities. search first loads the logged-in user, then
 * queries each entity type only when that user has the matching view permission and the filter's
 * entity ids are empty or name that type. getTeams and getUsers each fetch one sorted page and
 * append to the shared response list, so teams always come before users. Each hit becomes a map of
 * selected fields, and the lead, manager and designation values are copied into small view
 * objects.
 */
package com.lantetia.apps.service.search.impl;

import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.search.UniversalSearch;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.vo.DesignationVo;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamFilter;
import com.lantetia.apps.vo.search.SearchFilter;
import com.lantetia.apps.vo.search.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class CoreUniversalSearch implements UniversalSearch {

    private final TeamService teamService;
    private final UserService userService;
    private static final String STATUS = "status";

    @Inject
    public CoreUniversalSearch(TeamService teamService, UserService userService) {
        this.teamService = teamService;
        this.userService = userService;
    }

    @Override
    public List<SearchResponse> search(SearchFilter filter) {
        List<SearchResponse> response = new ArrayList<>();
        Optional<User> userOpt = userService.findById(filter.getCompanyId(), filter.getLoggedInUserId());
        // An unknown logged-in user gives an empty list, not an error, so the caller cannot tell
        // it apart from a search with no hits.
        if (!userOpt.isPresent()) {
            return response;
        }
        User loggedInUser = userOpt.get();

        // A null or empty entity id list means every type is searched; otherwise only the listed
        // types are. Example: ids holding only the team type run getTeams and skip getUsers, even
        // for a user who may view users.
        if (DirectoryPermission.hasViewTeam(loggedInUser) && (CollectionUtils.isEmpty(filter.getSearchEntityIds())
                || filter.getSearchEntityIds().contains(SearchEntityEnum.TEAM.getType()))) {
            getTeams(filter, response);
        }
        if (DirectoryPermission.hasViewUser(loggedInUser) && (CollectionUtils.isEmpty(filter.getSearchEntityIds())
                || filter.getSearchEntityIds().contains(SearchEntityEnum.USER.getType()))) {

            getUsers(filter, response, loggedInUser);
        }

        return response;
    }

    private void getTeams(SearchFilter filter, List<SearchResponse> response) {
        TeamFilter teamFilter = new TeamFilter();
        teamFilter.setSearchText(filter.getSearchText());
        // Without search text the query is narrowed to active, non-deleted teams; with text these
        // two flags are not set here, and the team service decides what matches.
        if (StringUtils.isEmpty(filter.getSearchText())) {
            teamFilter.setIsActive(Boolean.TRUE);
            teamFilter.setFetchDeleted(Boolean.FALSE);
        }
        Sort  sort = Sort.by(Sort.Direction.ASC, "name");
        // Only the first page is read, so at most pageSize teams come back, and getPageSize must
        // be non-null because it is unboxed. Example: pageSize 10 with 25 matching teams yields
        // the first 10 by name.
        PageRequest req = PageRequest.of(0, filter.getPageSize().intValue(), sort);
        Page<Team> teams = teamService.findAll(filter.getCompanyId(), teamFilter, req);
        for (Team team : teams.getContent()) {
            SearchResponse searchRes = new SearchResponse();
            Map<String, Object> entity = new HashMap<>();
            entity.put("id", team.getId());
            entity.put("name", team.getName());
            entity.put("isActive", team.getIsActive());

            // The lead is reduced to id, account id, display name, key and status, so the map
            // holds a flat user view and not the lead entity.
            if (team.getLead() != null) {
                User teamLead = team.getLead();
                UserVo lead = new UserVo();
                lead.setId(teamLead.getId());
                lead.setAccountId(teamLead.getAccountId());
                lead.setDisplayName(teamLead.getDisplayName());
                lead.setKey(teamLead.getKey());
                lead.setStatus(teamLead.getStatus());
                entity.put("lead", lead);
            }

            // Unlike the lead, the label entity object itself is stored in the map, not a view
            // copy.
            if (team.getLabel() != null) {
                Label teamLabel = team.getLabel();
                teamLabel.setId(team.getLabel().getId());
                teamLabel.setName(team.getLabel().getName());
                entity.put("label", teamLabel);
            }
            // Both teams and users use the same map type, so the entity type tag is how callers
            // tell them apart.
            searchRes.setEntityType(SearchEntityEnum.TEAM.getType());
            searchRes.setEntity(entity);
            response.add(searchRes);
        }
    }

    private void getUsers(SearchFilter filter, List<SearchResponse> response, User loggedInUser) {
        // Active users are always searched; inactive and deleted ones are added only when there is
        // search text and the logged-in user may view all users. Example: empty text yields only
        // ACTIVE, even for such a user.
        List<Integer> statusIds = new LinkedList<>();
        statusIds.add(User.ACTIVE);
        if (StringUtils.isNotEmpty(filter.getSearchText())) {
            if (DirectoryPermission.hasViewAllUser(loggedInUser)) {
                statusIds.add(User.INACTIVE);
                statusIds.add(User.DELETED);
            }
        }
        UserFilter userFilter = UserFilter.init()
                .searchText(filter.getSearchText())
                .statusIds(statusIds).build();
        Sort  sort = Sort.by(Sort.Direction.ASC, "displayName");
        // The same one-page limit applies as for teams, sorted by display name, so one search can
        // return up to twice the page size.
        PageRequest req = PageRequest.of(0, filter.getPageSize().intValue(), sort);
        Page<User> users = userService.findAll(filter.getCompanyId(), userFilter, req, null);
        for (User user : users.getContent()) {
            SearchResponse searchRes = new SearchResponse();
            Map<String, Object> entity = new HashMap<>();
            entity.put("id", user.getId());
            entity.put("displayName", user.getDisplayName());
            entity.put("accountId", user.getAccountId());
            entity.put("key", user.getKey());
            entity.put(STATUS, user.getStatus());

            // Only the designation's id and name are copied into the view object.
            if (user.getDesignation() != null) {
                DesignationVo designation = new DesignationVo();
                designation.setId(user.getDesignation().getId());
                designation.setName(user.getDesignation().getName());
                entity.put("designation", designation);
            }
            // The manager is reduced to the same five fields as a team lead.
            if (user.getManager() != null) {
                User manager = user.getManager();
                UserVo mgr = new UserVo();
                mgr.setId(manager.getId());
                mgr.setAccountId(manager.getAccountId());
                mgr.setDisplayName(manager.getDisplayName());
                mgr.setKey(manager.getKey());
                mgr.setStatus(manager.getStatus());
                entity.put("manager", mgr);
            }
            searchRes.setEntityType(SearchEntityEnum.USER.getType());
            searchRes.setEntity(entity);
            response.add(searchRes);
        }
    }
}
