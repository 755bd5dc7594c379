/*
 * Contributes form entries to a to-do search. When the company has the form feature enabled, it
 * loads the logged-in user and asks DistributionUserService to add that user's forms to the shared
 * results object. When the feature is off, the results come back untouched. getTodoType tags these
 * entries with the FORM search entity type, and startAt is passed on inside the distribution
 * filter rather than used for paging here.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserFilter;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.gadgets.GadgetsService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.TodoSearchFilter;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.UserVo;

import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class FormGadgetsServiceImpl implements GadgetsService {

    public final SettingService settingService;
    public final DistributionUserService distributionUserService;
    public final UserService userService;

    public FormGadgetsServiceImpl(SettingService settingService, DistributionUserService distributionUserService, UserService userService) {
        this.settingService = settingService;
        this.distributionUserService = distributionUserService;
        this.userService = userService;
    }

    @Override
    public TodoSearchResults getTodoData(TodoSearchFilter filter, Integer startAt, TodoSearchResults response) {
        // The feature check runs first, so with forms disabled no user lookup or form query is
        // made.
        boolean flag = settingService.isFeatureEnable(filter.getCompanyId(), SettingsEnum.FORM_ENABLED.getSetting());
        if (flag) {
            getForm(filter, response, startAt);
        }
        // Returns the same response object it received; getFormsTodo is handed that object to add
        // entries to.
        return response;
    }

    private void getForm(TodoSearchFilter filter, TodoSearchResults response, Integer startAt) {

        // The optional lookup result is unwrapped to the user, or to null when no user is found.
        Optional<User> loggedInOpt = userService.findById(filter.getCompanyId(), filter.getLoggedInUserId(), new UserConverterConfig());
        User loggedIn = loggedInOpt.isPresent() ? loggedInOpt.get() : null;
        // Forms are sorted by endDate ascending, and the page request covers 0 to
        // Integer.MAX_VALUE rows, so every match fits in one page. Positioning is left to startAt
        // in the filter.
        Sort sort = Sort.by(Sort.Direction.ASC, "endDate");
        final DistributionUserFilter distFilter = new DistributionUserFilter();
        PageRequest req = PageRequest.of(0, Integer.MAX_VALUE, sort);
        distFilter.setLoggedIn(UserVo.populate(loggedIn));
        // Uses the DISTRI_USER_FILTER_MY filter type together with the logged-in user set just
        // above.
        distFilter.setFilterType(DistributionUserVo.DISTRI_USER_FILTER_MY);
        distFilter.setStartAt(startAt);
        final Long companyId = filter.getCompanyId();
        distributionUserService.getFormsTodo(companyId, req, distFilter, response);
    }

    @Override
    public Long getTodoType() {
        return SearchEntityEnum.FORM.getType();
    }

}
