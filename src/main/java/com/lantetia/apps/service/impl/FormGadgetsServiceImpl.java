/*
 * Supplies the form entries for a to-do view, under the FORM search type. getTodoData first checks
 * whether the form feature is enabled for the filter's company. Only then does getForm look up the
 * logged-in user and build a "my" distribution-user filter sorted by end date, carrying the given
 * start offset. DistributionUserService then fills the shared response object, which is returned
 * either way.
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

    public FormGadgetsServiceImpl(SettingService settingService,
                                  DistributionUserService distributionUserService,
                                 UserService userService) {
        this.settingService = settingService;
        this.distributionUserService = distributionUserService;
        this.userService = userService;
    }

    @Override
    public TodoSearchResults getTodoData(TodoSearchFilter filter, Integer startAt,TodoSearchResults response) {
        boolean flag = settingService.isFeatureEnable(filter.getCompanyId(),
                SettingsEnum.FORM_ENABLED.getSetting());
        // When the feature is off, the response goes back unchanged.
        if (flag)
            getForm(filter, response,startAt);

        return response;
    }

    private void getForm(TodoSearchFilter filter,
                         TodoSearchResults response, Integer startAt) {
        Optional<User> loggedInOpt = userService.findById(filter.getCompanyId(),
                filter.getLoggedInUserId(),new UserConverterConfig());
        // If no user matches the id, loggedIn is null, and that null is what UserVo.populate
        // receives below.
        User loggedIn = loggedInOpt.isPresent()?loggedInOpt.get():null;

        // endDate (from oldest due to latest due date)
        Sort sort = Sort.by(Sort.Direction.ASC, "endDate");
        DistributionUserFilter distFilter = new DistributionUserFilter();
        // Page 0 with size Integer.MAX_VALUE asks for every matching row in a single page; startAt
        // travels separately on the filter rather than as the page number.
        PageRequest req = PageRequest.of(0, Integer.MAX_VALUE,
                sort);
        distFilter.setLoggedIn(UserVo.populate(loggedIn));
        distFilter.setFilterType(DistributionUserVo.DISTRI_USER_FILTER_MY);
        distFilter.setStartAt(startAt);
        Long companyId = filter.getCompanyId();
        // getFormsTodo writes its results into response instead of returning them, so getTodoData
        // sees them through the same object.
        distributionUserService.getFormsTodo(companyId, req,
                distFilter, response);

    }

    @Override
    public Long getTodoType() {
        // Ties this gadget to the FORM entry of SearchEntityEnum.
        return SearchEntityEnum.FORM.getType();
    }
}
