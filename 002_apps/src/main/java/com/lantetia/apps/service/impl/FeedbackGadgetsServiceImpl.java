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
	
	public FeedbackGadgetsServiceImpl(SettingService settingService,
									  FeedbackRequestService feedbackReqService,
									  UserService userService) {
		this.settingService = settingService;
		this.feedbackReqService = feedbackReqService;
		this.userService = userService;
	}
	
	@Override
	public TodoSearchResults getTodoData(TodoSearchFilter filter, Integer startAt, TodoSearchResults response) {
		// check feedback is enabled 
		Optional<Setting> feedbackEnabledOpt = settingService.findByKey(filter.getCompanyId(),SettingsEnum.FEEDBACK_ENABLED.getSetting());
        // A missing setting, or any value other than the lowercase string "true", leaves the
        // response untouched, and it is returned as received.
        if (feedbackEnabledOpt.isPresent() && feedbackEnabledOpt.get().getValue().equals("true")) {
            getFeedback(filter, response, startAt);
        }

		return response;
	}
	
	/**
	 * The logged-in user is the only reviewer id, and the view is non-admin, so only requests
	 * addressed to that user are matched.
	 */
	private void getFeedback(TodoSearchFilter filter, TodoSearchResults response, Integer startAt) {
		// get all feedback request that needs reply from logged in user
		List<Long> receiversIds = new ArrayList<>();
		receiversIds.add(filter.getLoggedInUserId());

		Optional<User> loggedInOpt = userService.findById(filter.getCompanyId(), filter.getLoggedInUserId(),new UserConverterConfig());
        // If the user id is not found, null is passed on to UserVo.populate.
        User loggedIn = loggedInOpt.isPresent() ?  loggedInOpt.get(): null;
        
        List<Long> tagIds = new ArrayList<>();
        tagIds.add(Long.parseLong("2"));
        FeedbackFilter feedFilter = FeedbackFilter.init()
							        		       .reviewerIds(receiversIds)
								    			   .loggedInUser(UserVo.populate(loggedIn))
								                   .tagsIds(tagIds)
							                       .startAt(startAt)
							                       .isAdminView(false)
							                       .build();

		// Results are sorted by title in ascending order and always start from page 0; paging
		// beyond that comes from startAt in the filter.
		Sort sort = Sort.by(Sort.Direction.ASC, "title");
        // The page size fills the remaining room under a combined limit of ten. For example, if
        // four to-dos are already in the response, this requests six.
        PageRequest pageable = PageRequest.of(0, 10-response.getTodos().size(), sort);
        
		// The response object is passed in to be filled, and getTodoData returns that same
		// instance.
		feedbackReqService.getFeedbackTodos(filter.getCompanyId(), pageable, feedFilter, startAt,response);
	}
	
	@Override
	public Long getTodoType() {
		return SearchEntityEnum.FEEDBACK.getType();
	}

}
