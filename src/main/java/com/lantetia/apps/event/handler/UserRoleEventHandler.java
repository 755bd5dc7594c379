/*
 * Spring component that, after a user's role is updated, checks the role against group-based
 * access settings and then writes the user's access flag to a Jira user property.
 * checkUserGroupAccess reads the access-mode setting. Only in group-based mode, and only when both
 * group settings exist, does it pass the allow flag and the group list to checkUserAccess. That
 * method matches the user's Jira groups against the list, may switch the role between NO_ACCESS
 * and USER, and saves the role to the UserVo that goes back to the listener.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.user.UserRoleUpdatedEvent;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserVo;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class UserRoleEventHandler {
	private Logger logger = LoggerFactory.getLogger(UserRoleEventHandler.class);
	private final JiraService jiraService;
	SettingService settingService;

	@Inject
	public UserRoleEventHandler(JiraService jiraService) {
		this.jiraService = jiraService;

	}

	/**
	 * This event will get registered as soon as UserRoleUpdatedEvent is
	 * triggered
	 *
	 * @param event
	 */
	@EventListener(UserRoleUpdatedEvent.class)
	public void roleUpdatedEventListener(UserRoleUpdatedEvent event) {
		// The returned UserVo carries any role set by the group check, so the hasAccess value sent
		// to Jira is read after that check.
		User user = checkUserGroupAccess(event);
		// Jira failures are logged with the account id and not rethrown, so the event publisher is
		// not interrupted.
		try {
			jiraService.updateUserProperty(user.getCompanyId(), "hasAccess",
					String.valueOf(user.hasAccess()), user.getAccountId());
		} catch (Exception e) {
			logger.error(
					"Error while updating jira role and userRole menu properties for user: {} \n {}",
					user.getAccountId(), e);
		}
	}

	private User checkUserGroupAccess(UserRoleUpdatedEvent event) {
		User user = event.getSource();
		UserVo userVo = UserVo.populate(user);
		SettingService sService = BeanCreator.getBean(SettingService.class);
		Optional<Setting> userAccessOpt = sService
				.findByKey(user.getCompanyId(),
						SettingsEnum.UPRAISE_ACCESS.getSetting());
		userAccessOpt.ifPresent(userAccessSetting -> {
			// Integer.valueOf throws NumberFormatException if the stored value is not an integer
			// string.
			Integer settingValue = Integer.valueOf(userAccessSetting.getValue());
			if (Constants.JIRA_GROUP_BASED_ACCESS.equals(settingValue)) {
				Optional<Setting> groupAccessOpt = sService.findByKey(
						user.getCompanyId(),
						SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting());
				Optional<Setting> jiraGroupsOpt = sService.findByKey(
						user.getCompanyId(),
						SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting());

				// The default flag and the exception list are paired into one entry. If either
				// setting is missing, the role is left unchanged.
				groupAccessOpt
						.flatMap(groupAccess -> jiraGroupsOpt.map(
								jiraGroups -> new AbstractMap.SimpleEntry<String, String>(
										groupAccess.getValue(), jiraGroups
												.getValue())))
						.ifPresent(entry -> checkUserAccess(userVo, user, entry));

			}
		});

		return userVo;
	}

	private void checkUserAccess(UserVo userVo, User user,
			AbstractMap.SimpleEntry<String, String> entry) {
		RoleService roleService = BeanCreator.getBean(RoleService.class);
		boolean allowGroups = Boolean.parseBoolean(entry.getKey());
		String jiraGroups = entry.getValue();
		// Group names are split on commas without trimming, so they must match the user's Jira
		// group names exactly.
		List<String> groupList = Arrays.asList(jiraGroups.split(","));
		List<String> groupNamesForUser = jiraService.getGroupNamesForUser(
				user.getCompanyId(), user.getAccountId(), user.getUsername());
		Set<String> result = groupNamesForUser.stream()
				.distinct().filter(groupList::contains)
				.collect(Collectors.toSet());
		Role role = user.getRole();
		// Membership in any listed group decides the outcome. With allowGroups true, members move
		// from NO_ACCESS to USER and non-members move to NO_ACCESS; with it false, the reverse
		// happens. Example: allowGroups is true, the user is in no listed group and holds any role
		// other than NO_ACCESS, so the role becomes NO_ACCESS.
		if (!result.isEmpty()) {
			if (allowGroups && "NO_ACCESS".equals(user.getRole().getName()))
				role = roleService.findByName(user.getCompanyId(), "USER")
						.orElse(null);
			if (!allowGroups && !"NO_ACCESS".equals(user.getRole().getName()))
				role = roleService.findByName(user.getCompanyId(), "NO_ACCESS")
						.orElse(null);
		} else {
			if (allowGroups && !"NO_ACCESS".equals(user.getRole().getName()))
				role = roleService.findByName(user.getCompanyId(), "NO_ACCESS")
						.orElse(null);
			if (!allowGroups && "NO_ACCESS".equals(user.getRole().getName()))
				role = roleService.findByName(user.getCompanyId(), "USER").orElse(null);
		}
		// role is null only when a lookup by name found nothing or the user had no role. Otherwise
		// the role, changed or not, is set on the value object and saved.
		if (role == null) return;
		userVo.setRole(RoleVo.populate(role));
		UserService userService = BeanCreator.getBean(UserService.class);
		userService.updateUserRole(user.getCompanyId(), user.getId(), role);
	}


}
