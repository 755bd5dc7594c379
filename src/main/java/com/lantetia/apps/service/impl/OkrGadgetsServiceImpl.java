package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.gadgets.GadgetsService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.TodoSearchFilter;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class OkrGadgetsServiceImpl implements GadgetsService {

    public final SettingService settingService;
    public final ObjectiveService objService;
    public final UserService userService;

    public OkrGadgetsServiceImpl(SettingService settingService, ObjectiveService objService, UserService userService) {
        this.settingService = settingService;
        this.objService = objService;
        this.userService = userService;
    }

    /**
     * Get Todo Data
     */
    @Override
    public TodoSearchResults getTodoData(TodoSearchFilter filter, Integer startAt, TodoSearchResults response) {

        // Only a stored value of exactly "true" turns on objective to-dos. A missing setting, or
        // any other text such as "TRUE", leaves the response as it was passed in.
        Optional<Setting> okrEnabledOpt = settingService.findByKey(filter.getCompanyId(), SettingsEnum.OKR_ENABLED.getSetting());

        if (okrEnabledOpt.isPresent() && okrEnabledOpt.get().getValue().equals("true")) {
            getObjectives(filter, response, startAt);
        }

        return response;
    }

    /**
     * Returns nothing because objService.getObjectiveTodos writes its matches into the response
     * that the caller owns.
     */
    private void getObjectives(TodoSearchFilter filter, TodoSearchResults response, int startAt) {

        // This converter config tree asks the lookup to load the user's team, role with permission
        // modules and options, and manager, so the user passed to getObjectiveTodos carries those
        // relations.
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
        PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
        permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
        permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
        roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
        userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
        userConverterConfig.setRoleConverterConfig(roleConverterConfig);
        userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
        Optional<User> loggedInUser = userService.findById(filter.getCompanyId(), filter.getLoggedInUserId(), userConverterConfig);

        // An unknown user id gives null here instead of an error, and getObjectiveTodos then
        // receives a null user.
        User user = loggedInUser.isPresent() ? loggedInUser.get() : null;

        // Filter by status and owner.....
        ObjectiveViewVo view = new ObjectiveViewVo();
        ObjectiveFilterVo objFilter = new ObjectiveFilterVo();
        List<Integer> statusIds = new ArrayList<>();
        statusIds.add(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus().intValue());
        statusIds.add(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus().intValue());
        // The owner filter takes its id from the search filter, not from the loaded user, so it is
        // set even when the user lookup finds nothing.
        Long ownerId = filter.getLoggedInUserId();
        objFilter.setStatuses(statusIds);
        objFilter.setOwners(Arrays.asList(ownerId));
        view.setFilters(objFilter);

        // get objectives which are ready for grading and ready to close.....
        Sort sort = Sort.by(Sort.Direction.ASC, "title", "id");
        // The page size fills the response up to ten to-dos in total. For example, with 4 to-dos
        // already in the response, page 0 asks for 6 objectives. Sorting by title and then id
        // keeps objectives with the same title in a fixed order.
        PageRequest req = PageRequest.of(0, (10 - response.getTodos().size()), sort);
        objService.getObjectiveTodos(filter.getCompanyId(), user, req, view, startAt, response);
    }

    /**
     * Reports the objective search entity type, the same value the universal search uses for
     * objective hits.
     */
    @Override
    public Long getTodoType() {
        return SearchEntityEnum.OBJECTIVE.getType();
    }

}
