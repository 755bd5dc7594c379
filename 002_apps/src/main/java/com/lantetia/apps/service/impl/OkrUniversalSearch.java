/*
 * Answers the shared search box for the OKR module by gathering objectives and key results whose
 * titles match the search text into one flat list of SearchResponse entries. search picks which of
 * the two private lookups run from the requested entity types, and both lookups append to the same
 * list, objectives first and key results after. Each lookup reads only the first page, sorted by
 * title ascending, with archived items left out. Each hit is copied into a plain map holding a
 * fixed set of fields. Key results also pass through the logged-in user's view-permission filter
 * and the visibility step before mapping.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.search.UniversalSearch;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.objective.KeyResultFilter;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.lantetia.apps.vo.search.SearchFilter;
import com.lantetia.apps.vo.search.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class OkrUniversalSearch implements UniversalSearch {

    private final UserService userService;
    private final TeamService teamService;

    private final ObjectiveService              objectiveService;
    private final ObjectiveSearchService        objectiveSearchService;
    private final KeyResultDao<KeyResult>       keyResultDao;

    @Inject
    public OkrUniversalSearch(ObjectiveService objectiveService, ObjectiveSearchService objectiveSearchService,
        KeyResultDao<KeyResult> keyResultDao, UserService userService, TeamService teamService) {
        this.objectiveService = objectiveService;
        this.objectiveSearchService = objectiveSearchService;
        this.keyResultDao = keyResultDao;
        this.userService = userService;
        this.teamService = teamService;
    }

    @Override
    public List<SearchResponse> search(SearchFilter filter) {
        List<SearchResponse> response = new ArrayList<>();

        if (CollectionUtils.isEmpty(filter.getSearchEntityIds()) || filter.getSearchEntityIds().contains(SearchEntityEnum.OBJECTIVE.getType())) {
            getObjectives(filter, response);
        }

        if (CollectionUtils.isEmpty(filter.getSearchEntityIds()) || filter.getSearchEntityIds().contains(SearchEntityEnum.KEY_RESULT.getType())) {
            getKeyResults(filter, response);
        }
        return response;
    }

    private void getObjectives(SearchFilter filter, List<SearchResponse> response) {
        // The search text becomes a title filter on an objective view, and archived objectives are
        // excluded; any further matching rules belong to searchObjectives.
        ObjectiveViewVo view = new ObjectiveViewVo();
        ObjectiveFilterVo objFilter = new ObjectiveFilterVo();
        objFilter.setTitle(filter.getSearchText());
        view.setFilters(objFilter);
        view.setExcludeArchived(Boolean.TRUE);

        Sort sort = Sort.by(Sort.Direction.ASC, "title");
        // Only page 0 is read, so hits beyond the page size are dropped rather than paged;
        // Spring's PageRequest rejects a page size below one with an IllegalArgumentException.
        PageRequest req = PageRequest.of(0, filter.getPageSize(), sort);
        // Builds the converter config handed to searchObjectives, with a team config, itself
        // holding a label config, nested inside the objective config.
        ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
        TeamConverterConfig teamConfig = new TeamConverterConfig();
        teamConfig.setLabelConverterConfig(new LabelConverterConfig());
        objConverterConfig.setTeamConverterConfig(teamConfig);

        SearchResponseVo responseVo = objectiveSearchService.searchObjectives(filter.getCompanyId(), filter.getLoggedInUserId(),
            req, view, objConverterConfig);

        for (Objective obj : responseVo.getPage().getContent()) {
            SearchResponse searchRes = new SearchResponse();
            // Each hit becomes a fresh map holding only these keys, so exposing another field
            // means adding a put here; the owner and team keys appear only when those are set.
            Map<String, Object> entity = new HashMap<>();
            entity.put("id", obj.getId());
            entity.put("srNo", obj.getSrNo());
            entity.put("title", obj.getTitle());
            entity.put("type", obj.getType());
            entity.put("progress", obj.getProgress());
            entity.put("status", obj.getStatus());
            entity.put("confStatus", obj.getConfStatus());

            // The owner is copied into a new UserVo with just id, account id, display name, key
            // and status, rather than placing the User entity itself in the map.
            if (obj.getOwner() != null) {
                User objOwner = obj.getOwner();
                UserVo owner = new UserVo();
                owner.setId(objOwner.getId());
                owner.setAccountId(objOwner.getAccountId());
                owner.setDisplayName(objOwner.getDisplayName());
                owner.setKey(objOwner.getKey());
                owner.setStatus(objOwner.getStatus());
                entity.put("owner", owner);
            }

            if (obj.getTeam() != null) {
                Team objTeam = obj.getTeam();
                entity.put("team", TeamVo.populate(objTeam));
            }

            // The objective type code lets callers tell these entries apart from key-result
            // entries in the shared list.
            searchRes.setEntityType(SearchEntityEnum.OBJECTIVE.getType());
            searchRes.setEntity(entity);

            response.add(searchRes);
        }
    }

    private void getKeyResults(SearchFilter filter, List<SearchResponse> response) {
        // The key-result filter is built from the search text with archived key results excluded,
        // mirroring the objective lookup.
        KeyResultFilter krFilter = KeyResultFilter.init().searchBy(filter.getSearchText()).build();
        krFilter.setExcludeArchived(Boolean.TRUE);

        Sort sort = Sort.by(Sort.Direction.ASC, "title");
        PageRequest req = PageRequest.of(0, filter.getPageSize(), sort);

        // The logged-in user is loaded with a converter config that nests team, role, permission,
        // permission-module and permission-option configs, and that loaded user then drives the
        // view-permission filter built below.
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
        PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
        permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
        permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
        roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
        userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
        userConverterConfig.setRoleConverterConfig(roleConverterConfig);
        Optional<User> userOpt = userService.findById(filter.getCompanyId(), filter.getLoggedInUserId(), userConverterConfig);

        // When the logged-in user cannot be found, no key results are added and no error is
        // reported, while the objective entries already in the list are kept.
        if (userOpt.isPresent()) {
            User loggedInUser = userOpt.get();
            // The view-permission filter derived from the user is passed to the dao search
            // alongside the user, the key-result filter and the first-page request.
            ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
            Page<KeyResult> result = keyResultDao.search(filter.getCompanyId(), loggedInUser, krFilter, req, vpf);

            // setKrAndActionIssueVisibility takes a list of objectives, so the found key results
            // are wrapped as the children of one placeholder ObjectiveVo that is used only for
            // this call.
            List<Objective> objs = new ArrayList<>();
            ObjectiveVo obj = new ObjectiveVo();
            obj.setChildren(result.getContent());
            objs.add(obj);

            // This runs before the mapping loop, so whatever the call sets on the key results is
            // already in place when isVisible and issueDetails are read into the map below.
            objectiveService.setKrAndActionIssueVisibility(filter.getCompanyId(), loggedInUser.getAccountId(), objs);

            for (KeyResult kr : result.getContent()) {
                SearchResponse searchRes = new SearchResponse();
                // Key-result maps carry the value fields (current, original, target, minimum
                // target), behavior, issue details and visibility, alongside the id, srNo, title,
                // type and progress keys shared with objectives.
                Map<String, Object> entity = new HashMap<>();
                entity.put("id", kr.getId());
                entity.put("srNo", kr.getSrNo());
                entity.put("title", kr.getTitle());
                entity.put("type", kr.getType());
                entity.put("currentValue", kr.getCurrentValue());
                entity.put("originalValue", kr.getOriginalValue());
                entity.put("targetValue", kr.getTargetValue());
                entity.put("issueDetails", kr.getIssueDetails());
                entity.put("isVisible", kr.getIsVisible());
                entity.put("progress", kr.getProgress());
                entity.put("behavior", kr.getBehavior());
                entity.put("minTargetValue", kr.getMinTargetValue());

                // Owner copying matches the objective lookup: the same five fields go into a new
                // UserVo.
                if (kr.getOwner() != null) {
                    User krOwner = kr.getOwner();
                    UserVo owner = new UserVo();
                    owner.setId(krOwner.getId());
                    owner.setAccountId(krOwner.getAccountId());
                    owner.setDisplayName(krOwner.getDisplayName());
                    owner.setKey(krOwner.getKey());
                    owner.setStatus(krOwner.getStatus());
                    entity.put("owner", owner);
                }

                // The parent objective is reduced to an ObjectiveVo holding id, srNo, title, type,
                // progress and status, and the key is left out when the key result has no
                // objective.
                if (kr.getObjective() != null) {
                    ObjectiveVo objVo = new ObjectiveVo();
                    objVo.setId(kr.getObjective().getId());
                    objVo.setSrNo(kr.getObjective().getSrNo());
                    objVo.setTitle(kr.getObjective().getTitle());
                    objVo.setType(kr.getObjective().getType());
                    objVo.setProgress(kr.getObjective().getProgress());
                    objVo.setStatus(kr.getObjective().getStatus());
                    entity.put("objective", objVo);
                }

                searchRes.setEntityType(SearchEntityEnum.KEY_RESULT.getType());
                searchRes.setEntity(entity);

                response.add(searchRes);
            }
        }
    }

}
