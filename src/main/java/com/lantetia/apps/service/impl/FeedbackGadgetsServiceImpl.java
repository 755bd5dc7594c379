package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.FeedbackRequestService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.gadgets.GadgetsService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.TodoSearchFilter;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.feedback.FeedbackFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class FeedbackGadgetsServiceImpl implements GadgetsService{
  public final SettingService settingService;
  public final FeedbackRequestService feedbackReqService;
  public final UserService userService;

  public FeedbackGadgetsServiceImpl(SettingService settingService, FeedbackRequestService feedbackReqService, UserService userService) {
    this.settingService = settingService;
    this.feedbackReqService = feedbackReqService;
    this.userService = userService;
  }

  /**
   * A missing setting, or any value other than "true", leaves the response unchanged. The response
   * passed in is the one returned.
   */
  public TodoSearchResults getTodoData(TodoSearchFilter filter, Integer startAt, TodoSearchResults response) {
    Optional<Setting> feedbackEnabledOpt = settingService.findByKey(filter.getCompanyId(), SettingsEnum.FEEDBACK_ENABLED.getSetting());
    if (feedbackEnabledOpt.isPresent() && feedbackEnabledOpt.get().getValue().equals("true")) {
      getFeedback(filter,response,startAt);
    }
    return response;
  }

  private void getFeedback(TodoSearchFilter filter, TodoSearchResults response, Integer startAt) {
    List<Long> receiversIds = new ArrayList<>();
    receiversIds.add(filter.getLoggedInUserId());
    // When the user is not found, null is passed on to UserVo.populate.
    Optional<User> loggedInOpt = userService.findById(filter.getCompanyId(), filter.getLoggedInUserId(), new UserConverterConfig());
    User loggedIn = loggedInOpt.isPresent() ? loggedInOpt.get() : null;
    List<Long> tagIds = new ArrayList<>();
    tagIds.add(Long.parseLong("2"));
    FeedbackFilter feedFilter = FeedbackFilter.init()
      .reviewerIds(receiversIds)
      .loggedInUser(UserVo.populate(loggedIn))
      .tagsIds(tagIds)
      .startAt(startAt)
      .isAdminView(false)
      .build();
    Sort sort = Sort.by(Sort.Direction.ASC, "title");
    PageRequest pageable = PageRequest.of(0, 10 - response.getTodos().size(), sort);
    feedbackReqService.getFeedbackTodos(filter.getCompanyId(), pageable, feedFilter, startAt, response);
  }

  public Long getTodoType() {
    return SearchEntityEnum.FEEDBACK.getType();
  }
}
