package com.lantetia.apps.server.jira.events;

import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.AsynchUtils;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.model.membership.MembershipType;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listens to Jira group membership and group deletion events and keeps the synced teams and the group based user
 * access up to date.
 */
@Component
public class GroupMembershipsEventListener implements InitializingBean, DisposableBean {

	/** The event publisher. */
	@JiraImport
	private final EventPublisher eventPublisher;

	/** The user service. */
	private final UserService userService;

	/** The team service. */
	private final TeamService teamService;

	/** The jira service. */
	private final JiraService jiraService;

	/** The role service. */
	private final RoleService roleService;

	/** The setting service. */
	private final SettingService settingService;

	/** The executor. */
	private final Executor executor;

	/**
	 * Instantiates a new group memberships event listener.
	 * 
	 * @param eventPublisher
	 *            the event publisher
	 * @param userService
	 *            the user service
	 * @param teamService
	 *            the team service
	 * @param jiraService
	 *            the jira service
	 * @param roleService
	 *            the role service
	 * @param settingService
	 *            the setting service
	 * @param executor
	 *            the executor
	 */
	@Autowired
	public GroupMembershipsEventListener(EventPublisher eventPublisher, UserService userService,
			TeamService teamService, JiraService jiraService, RoleService roleService, SettingService settingService,
			Executor executor) {
		this.eventPublisher = eventPublisher;
		this.userService = userService;
		this.teamService = teamService;
		this.jiraService = jiraService;
		this.roleService = roleService;
		this.settingService = settingService;
		this.executor = executor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.DisposableBean#destroy()
	 */
	@Override
	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		eventPublisher.register(this);
	}

	/**
	 * Group membership created event listener.
	 * 
	 * @param event
	 *            the event
	 */
	@EventListener
	public void groupMembershipCreatedEventListener(GroupMembershipCreatedEvent event) {
		// Work runs on the executor so the event thread is not held by database and Jira lookups.
		AsynchUtils.runAsync(() -> {
			// if it's a user created event for a group
			if (MembershipType.GROUP_USER.equals(event.getMembershipType())) {
				// update team if group is synced
				final User jiraUser = jiraService.getUserByName(event.getEntityName());
				if (jiraUser != null) {
					// The returned user is null when it does not exist locally; handleUserAccess
					// then treats it as new.
					final User user = checkAndUpdateTeamSync(jiraUser, event);
					handleUserAccess(event, user, jiraUser);
				}
			}
		}, executor);
	}

	/**
	 * Check and update team sync.
	 * 
	 * @param jiraUser
	 *            the jira user
	 * @param event
	 *            the event
	 * @return the user
	 */
	private User checkAndUpdateTeamSync(final User jiraUser, final GroupMembershipCreatedEvent event) {
		// refers to the db object
		final UserConverterConfig config = new UserConverterConfig();
		config.setRoleConverterConfig(new RoleConverterConfig());
		// Loading with a role converter config so the user's role is available to the access
		// checks later.
		User user = userService.findByAccountId(null, jiraUser.getAccountId(), config);
		// if group is synced, add user to the group "teams"
		if (teamService.isGroupSynced(null, event.getGroupName())) {
			// if user does not exist in the DB
			if (user == null) {
				// get the default role from the db
				final Optional<Role> roleOpt = roleService.findDefault(null);
				// Without a default role no user is created, and the event leaves no local record.
				if (roleOpt.isPresent()) {
					// create a new user and then set default role
					final UserVo vo = UserVo.populate(jiraUser);
					vo.setRole((RoleVo) roleOpt.get());
					// persists using the service api
					userService.create(null, vo);
					user = userService.findByAccountId(null, jiraUser.getAccountId(), config);
				}
			} else {
				// add the user to the group in the local db
				teamService.addUserToGroup(null, user.getId(), event.getGroupName());
				// refresh user
				user = userService.findById(null, user.getId(), config).orElse(null);
			}
		}
		// For a user newly created above, this returns the freshly loaded user.
		return user;
	}

	/**
	 * Group membership deleted event listener.
	 * 
	 * @param event
	 *            the event
	 */
	@EventListener
	public void groupMembershipDeletedEventListener(GroupMembershipDeletedEvent event) {
		AsynchUtils.runAsync(() -> {
			// if it's a user removed event for a group
			if (MembershipType.GROUP_USER.equals(event.getMembershipType())) {
				// update team if group is synced
				final User jiraUser = jiraService.getUserByName(event.getEntityName());
				if (jiraUser != null) {
					final UserConverterConfig config = new UserConverterConfig();
					config.setRoleConverterConfig(new RoleConverterConfig());
					final User user = userService.findByAccountId(null, jiraUser.getAccountId(), config);
					if (user != null) {
						// if group is synced, remove user from the group "teams"
						if (teamService.isGroupSynced(null, event.getGroupName())) {
							// remove user from the team in the DB
							teamService.removeUserFromGroup(null, user.getId(), event.getGroupName());
						}
						// Access is rechecked on every removal, even for groups that are not
						// synced.
						handleUserAccess(user);
					}
				}
			}
		}, executor);
	}

	/**
	 * User access.
	 * 
	 * @return the int
	 */
	private int userAccess() {
		// fetch setting for user access
		final Optional<Setting> setting = settingService.findByKey(null, SettingsEnum.UPRAISE_ACCESS.getSetting());
		// A missing or non-numeric setting yields 0, which never matches group-based access.
		return setting.map(Setting::getValue).map(NumberUtils::toInt).orElse(0);
	}

	/**
	 * Group deleted event listener.
	 * 
	 * @param event
	 *            the event
	 */
	@EventListener
	public void groupDeletedEventListener(GroupDeletedEvent event) {
		AsynchUtils.runAsync(() -> {
			// Group sync removal runs regardless of the access mode.
			if (teamService.isGroupSynced(null, event.getGroupName())) {
				teamService.deleteGroupSync(null, event.getGroupName());
			}
			if (userAccess() == Constants.JIRA_GROUP_BASED_ACCESS.intValue()) {
				// fetch the group access settings
				final Optional<Setting> groupAccessOpt = settingService.findByKey(null,
						SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting());
				final Optional<Setting> jiraGroupsOpt = settingService.findByKey(null,
						SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting());
				groupAccessOpt.flatMap(groupAccess -> jiraGroupsOpt
						.map(jiraGroups -> new AbstractMap.SimpleEntry<>(groupAccess.getValue(), jiraGroups.getValue())))
						.ifPresent(entry -> {
							final boolean allowGroups = Boolean.parseBoolean(entry.getKey());
							final String jiraGroups = entry.getValue();
							// Copied into a LinkedList because the list from Arrays.asList cannot
							// shrink; remove would throw.
							final List<String> groupList = new LinkedList<>(Arrays.asList(jiraGroups.split(",")));
							// Only the first occurrence is removed; a name listed twice keeps one
							// entry.
							if (groupList.contains(event.getGroupName())) {
								groupList.remove(event.getGroupName());
								settingService.updateGroupBasedAccess(null, allowGroups, groupList);
							}
						});
			}
		}, executor);
	}

	/**
	 * Function is responsible for handling events when user is deleted from a particular group
	 *
	 * @param user
	 *            the user
	 */
	private void handleUserAccess(User user) {
		if (userAccess() != Constants.JIRA_GROUP_BASED_ACCESS.intValue()) {
			// Role changes below apply only in Jira group-based access mode.
			return;
		}
		// fetch the group access settings
		final Optional<Setting> groupAccessOpt = settingService.findByKey(null,
				SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting());
		final Optional<Setting> jiraGroupsOpt = settingService.findByKey(null,
				SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting());
		// Both settings must be present; if either is missing nothing changes.
		groupAccessOpt
				.flatMap(
						groupAccess -> jiraGroupsOpt.map(
								jiraGroups -> new AbstractMap.SimpleEntry<>(groupAccess.getValue(), jiraGroups.getValue())))
				.ifPresent(entry -> {
					final boolean allowGroups = Boolean.parseBoolean(entry.getKey());
					final String jiraGroups = entry.getValue();
					final List<String> groupList = Arrays.asList(jiraGroups.split(","));
					final List<String> groupNamesForUser = jiraService.getGroupNamesForUser(user.getCompanyId(),
							user.getAccountId(), user.getUsername());
					// Intersection of the user's Jira groups with the listed groups. Example:
					// groups {a,b}, list "b,c" gives {b}.
					final Set<String> result = groupNamesForUser.stream().distinct().filter(groupList::contains)
							.collect(Collectors.toSet());
					// if user is allowed to access
					if ((result.isEmpty() && allowGroups == false)
							|| (result.isEmpty() == false && allowGroups == true)) {
						// if user is no access, assign default role
						if ("NO_ACCESS".equals(user.getRole().getName())) {
							final Optional<Role> roleOpt = roleService.findDefault(null);
							roleOpt.ifPresent(role -> userService.updateUserRole(null, user.getId(), role));
						}
					}
					// if user is not allowed to access
					if ((result.isEmpty() == false && allowGroups == false)
							|| (result.isEmpty() && allowGroups == true)) {
						// if user has any role, assign no access
						if (!"NO_ACCESS".equals(user.getRole().getName())) {
							// get the no access role from the db
							final Optional<Role> roleOpt = roleService.findByName(null, "NO_ACCESS");
							roleOpt.ifPresent(role -> userService.updateUserRole(null, user.getId(), role));
						}
					}
				});
	}

	/**
	 * Function is responsible for handling events when user is added to a particular group
	 *
	 * @param event
	 *            the event
	 * @param user
	 *            the user
	 * @param jiraUser
	 *            the jira user
	 */
	private void handleUserAccess(final GroupMembershipCreatedEvent event, final User user, final User jiraUser) {
		if (userAccess() != Constants.JIRA_GROUP_BASED_ACCESS.intValue()) {
			return;
		}
		// fetch the group access settings
		final Optional<Setting> groupAccessOpt = settingService.findByKey(null,
				SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting());
		final Optional<Setting> jiraGroupsOpt = settingService.findByKey(null,
				SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting());
		groupAccessOpt
				.flatMap(
						groupAccess -> jiraGroupsOpt.map(
								jiraGroups -> new AbstractMap.SimpleEntry<>(groupAccess.getValue(), jiraGroups.getValue())))
				.ifPresent(entry -> {
					final boolean allowGroups = Boolean.parseBoolean(entry.getKey());
					final String jiraGroups = entry.getValue();
					// Splitting on commas only; spaces around names stay, so " b" does not match
					// "b".
					final List<String> groupList = Arrays.asList(jiraGroups.split(","));
					// if user does not exist in the DB
					if (user == null) {
						createNewUser(jiraUser, allowGroups, groupList, event);
					} else {
						// if user is no access and group added is - now has access
						if (groupList.contains(event.getGroupName()) && allowGroups == true) {
							// if user is no access, assign default role
							if ("NO_ACCESS".equals(user.getRole().getName())) {
								// get the default role from the db
								final Optional<Role> roleOpt = roleService.findDefault(null);
								roleOpt.ifPresent(role -> userService.updateUserRole(null, user.getId(), role));
							}
						}
						// if user has access and group added is - no longer has access
						if (groupList.contains(event.getGroupName()) && allowGroups == false) {
							// if user has any role, assign no access
							if (!"NO_ACCESS".equals(user.getRole().getName())) {
								// get the no access role from the db
								final Optional<Role> roleOpt = roleService.findByName(null, "NO_ACCESS");
								roleOpt.ifPresent(role -> userService.updateUserRole(null, user.getId(), role));
							}
						}
					}
				});
	}

	/**
	 * Functions is responsible for creating a new user if the user does not exist
	 *
	 * @param jiraUser
	 *            the jira user
	 * @param allowGroups
	 *            the allow groups
	 * @param groupList
	 *            the group list
	 * @param event
	 *            the event
	 */
	private void createNewUser(final User jiraUser, final boolean allowGroups, final List<String> groupList,
			final GroupMembershipCreatedEvent event) {
		// Under a deny list a new user is never created here.
		if (allowGroups == true) {
			// if the group is in the allowed list
			if (groupList.contains(event.getGroupName())) {
				// get the default role from the db
				final Optional<Role> roleOpt = roleService.findDefault(null);
				roleOpt.ifPresent(role -> {
					// create a new user and then set default role
					final UserVo vo = UserVo.populate(jiraUser);
					vo.setRole(RoleVo.populate(role));
					// persists using the service api
					userService.create(null, vo);
				});
			}
		}
	}
}
