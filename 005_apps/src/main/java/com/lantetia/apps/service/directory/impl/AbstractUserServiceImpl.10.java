package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.DesignationService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.DesignationVo;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUserServiceImpl implements UserService {
    
	protected Logger logger = LoggerFactory.getLogger(AbstractUserServiceImpl.class);
	
    protected final DesignationService desService;
	
    protected final UserDao<User> dao;
	
    protected final I18n i18n;
	
    protected final JiraService jiraService;
	
    protected final TeamService teamService;
	
    private final SettingDao<Setting> settingService;
	
	private void hrmsSyncAddUpdateUser(JsonObject userObj, User ju, User user, List<Team> teams, Set<Role> roles, Map<String, Object> dataMap) {
		if (user == null) {
			hrmsSyncCreateUser(userObj, ju, teams, roles, dataMap);
		} else {
			hrmsSyncUpdateUser(userObj, user, teams, roles, dataMap);
		}
		// statusFail must already be in dataMap; the create and update paths only ever set it,
		// never seed it, and a missing key makes this cast throw.
		boolean statusFail = (boolean) dataMap.get("statusFail");
		if (!statusFail) {
			userObj.addProperty("status", "success");
		}
	}
	
	private void hrmsSyncUpdateUser(JsonObject userObj, User user, List<Team> teams, Set<Role> roles, Map<String, Object> dataMap) {
		Long companyId = (Long) dataMap.get("COMPANY_ID");
		String externalId = (String) dataMap.get("externalId");
		userObj.addProperty("action", "update");
		UserVo userVo = UserVo.populate(user);
		userVo.setExternalId(externalId);
			
		boolean inactiveTeamError = false;
		dataMap.put("inactiveTeamError", inactiveTeamError);
		hrmsSyncValidateAndSetTeams(userObj, user, teams, userVo, dataMap);
		// The callee reports through dataMap, so the flag is seeded false first and read back
		// afterwards; a missing seed would make the unboxing cast throw.
		inactiveTeamError = (boolean) dataMap.get("inactiveTeamError");
		if (!inactiveTeamError) {
			try {
				hrmsSyncUpdateUserSetRole(userObj, user, roles, userVo, dataMap);
				Designation des = getDesignation(companyId, userObj);
				if (des != null) {
					userVo.setDesignation(des);
				} else {
					userVo.setDesignation(null);
				}
				if (!userObj.has("manager")) {			
					userVo.setManager(null);
				}	
				hrmsUpdateUser(companyId, userVo);

			} catch (Exception e) {
				userObj.addProperty("status", "fail");
				userObj.addProperty("stacktrace", CommonUtils.getStackTraceString(e));
				userObj.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.update.failed"));
				dataMap.put("statusFail", true);
			}
		}
	}
	
	private void hrmsSyncUpdateUserSetRole(JsonObject userObj, User user, Set<Role> roles, UserVo userVo, Map<String, Object> dataMap) {
		boolean validUserRole = (boolean) dataMap.get("validUserRole");
		if (!user.isAdmin()) {
			if (validUserRole) {
				if (!roles.isEmpty()) {
					userVo.setRole(RoleVo.populate(roles.iterator().next()));
				}
			} else {
				// A role problem on update is not fatal: statusFail is forced back to false and
				// the user is still updated with the old role, with the note kept in "extrainfo".
				dataMap.put("statusFail", false);
				userObj.addProperty("extrainfo", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.updated.without.role.update.error"));
			}
		} else {
			// Admin users never take a role from the sync; sending roles only adds a note.
			if (!roles.isEmpty()) {
				dataMap.put("statusFail", false);
				userObj.addProperty("extrainfo", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.admin.updated.without.role.error"));
			}
		}
	}
	
	private void hrmsSyncCreateUser(JsonObject userObj, User ju, List<Team> teams, Set<Role> roles, Map<String, Object> dataMap) {
		Long companyId = (Long) dataMap.get("COMPANY_ID");
		String externalId = (String) dataMap.get("externalId");
		boolean validUserRole = (boolean) dataMap.get("validUserRole");
		userObj.addProperty("action", "add");
		UserVo userVo = new UserVo();
		userVo.setAccountId(ju.getAccountId());
		userVo.setKey(ju.getKey());
		userVo.setUsername(ju.getUsername());
		userVo.setExternalId(externalId);
		userVo.setDisplayName(ju.getDisplayName());
		userVo.setStatus(User.ACTIVE);
		userVo.setTimeZone(ju.getTimeZone());
		userVo.setJiraInfoModified(DateFormatter.getCurrentDate());
		// Assumes roles is non-empty; an empty set throws NoSuchElementException here, before the
		// try block, so it is not reported as a create failure.
		userVo.setRole(RoleVo.populate(roles.iterator().next()));
		if (!teams.isEmpty()) {
			userVo.setTeams(new HashSet<>(teams));
		}
		try {
			// With an invalid role nothing is created, yet no failure is recorded, so the caller
			// marks the row "success" unless statusFail was set elsewhere.
			if (validUserRole) {
				Designation des = getDesignation(companyId, userObj);
				if (des != null) {
					userVo.setDesignation(des);
				}
				hrmsCreateUser(companyId, userVo);
			}
		} catch (Exception e) {
			userObj.addProperty("status", "fail");
			userObj.addProperty("stacktrace", CommonUtils.getStackTraceString(e));
			userObj.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.create.failed"));
			dataMap.put("statusFail", true);
		}
	}

	private void hrmsSyncValidateAndSetTeams(JsonObject userObj,User user, List<Team> teams, UserVo userVo, Map<String, Object> dataMap) {
		boolean canEditTeams = (boolean) dataMap.get("canEditTeams");
		if (canEditTeams) {
			List<Team> t = user.getTeams() != null ? new ArrayList<Team>(user.getTeams()) : null;
			hrmsSyncValidateAndSetNewTeams(userObj, teams, userVo, t, dataMap);
			boolean inactiveTeamError = (boolean) dataMap.get("inactiveTeamError");
			if (!inactiveTeamError && CollectionUtils.isNotEmpty(t) && teams != null) {
				// teams the user is being removed from
				t.removeAll(teams);
				for (Team team : t) {
					if (Boolean.FALSE.equals(team.getIsActive())) {
						dataMap.put("inactiveTeamError", true);
						dataMap.put("statusFail", true);
						userObj.addProperty("status", "fail");
						userObj.addProperty("reason", 
							i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.inactive.team.remove.user.error", team.getName()));
						break;
					}
				}
			}
			
		}
	}
	
	private void hrmsSyncValidateAndSetNewTeams(JsonObject userObj, List<Team> teams, UserVo userVo,
			List<Team> t, Map<String, Object> dataMap) {
		if (CollectionUtils.isNotEmpty(teams)) {
			for (Team team : teams) {
				// An incoming inactive team is an error only when it is new to the user: t null
				// (no current teams), or t non-empty and lacking it. With t empty rather than
				// null, no inactive team is rejected here.
				if (Boolean.FALSE.equals(team.getIsActive()) && (t == null || (CollectionUtils.isNotEmpty(t) && !t.contains(team)))) {
					dataMap.put("inactiveTeamError", true);
					dataMap.put("statusFail", true);
					userObj.addProperty("status", "fail");
					userObj.addProperty("reason", 
							i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.inactive.team.add.user.error", team.getName()));
					break;
				}
			}
			// Teams are set on the VO even after an inactive-team error; the caller skips the
			// update when the "inactiveTeamError" flag is set, so the flag, not the VO, decides.
			userVo.setTeams(new HashSet<>(teams));
		} else {
			userVo.setTeams(null);
		}
	}
	
	/**
	 * Teams are editable only when none of the user's current teams is tied to Jira groups; a null
	 * user or one with no teams can always be edited.
	 */
	private boolean hrmsSyncCheckCanEditTeams(User user) {
		boolean canEditTeams = true;
		if (user != null && CollectionUtils.isNotEmpty(user.getTeams())) {
			for (Team team : user.getTeams()) {
				if (StringUtils.isNotBlank(team.getJiraGroups())) {
					canEditTeams = false;
					break;
				}
			}
		}
		return canEditTeams;
	}
	
	/**
	 * Managers are applied in a second pass over the whole array, so a manager who appears later
	 * in the same sync is already stored by the time they are looked up. Only rows marked
	 * "success" are revisited.
	 */
	private void hrmsSyncRecheckForManagerUsers(Long companyId, JsonArray userArray) {		
		for (JsonElement userEle : userArray) {
			JsonObject userObj = userEle.getAsJsonObject();
			String userStatus = userObj.has("status") ? 
					userObj.get("status").getAsString() : null;
			if ("success".equals(userStatus) && userObj.has("manager")) {
				JsonObject managerObject = userObj.get("manager").getAsJsonObject();
				User usrManager = getManager(companyId, userObj);			
				if (usrManager != null) {
					hrmsSyncSetManager(companyId, userObj, managerObject, usrManager);
				}
			}
		}
	}
	
	private void hrmsSyncSetManager(Long companyId, JsonObject userObj, JsonObject managerObject, User usrManager) {
		String externalId = userObj.has("id") ? 
				userObj.get("id").getAsString() : null;
		String userField = dao.hrmsGetUserField();
		String fieldVal = userObj.has(userField) ? userObj.get(userField).getAsString() : null;
		User ju = jiraService.hrmsGetUserByField(companyId, fieldVal);
		User user = dao.findByExternalId(companyId, externalId);
		if (user == null) {
			user = dao.findByUserField(companyId, ju);
		}			
		if (user != null && usrManager != null) {
			UserVo userVo = UserVo.populate(user);
			userVo.setManager(usrManager);
			// A manager is stored only when isValidManager accepts the pair; otherwise the manager
			// entry is marked failed and the user keeps the earlier manager.
			if (isValidManager(companyId, user.getId(), usrManager.getId())) {
				hrmsUpdateUser(companyId, userVo);
			} else {
				managerObject.addProperty("status", "fail");
				managerObject.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.manager.invalid", 
						managerObject.get(userField).getAsString(),userObj.get(userField).getAsString()));
			}
		}
	}
	
	private Designation getDesignation(Long companyId, JsonObject userObject) {
		Designation designation = null;
		try {
			if (userObject.has("designation")) {
				JsonObject designationObject = userObject.get("designation").getAsJsonObject();
				String externalId = designationObject.has("id") ?
						designationObject.get("id").getAsString() : null;
				String designationName = designationObject.has("name") ?
						designationObject.get("name").getAsString() : null;
				// Id and name are both required. Lookup goes by external id first, then by name,
				// and only creates a designation when both lookups miss.
				if (StringUtils.isNotBlank(externalId) && StringUtils.isNotBlank(designationName)) {
					designation = desService.findByExternalId(companyId, externalId);
					if (designation == null) {
						designation = desService.findByName(companyId, designationName);
					}
					if (designation == null) {
						DesignationVo desVo = new DesignationVo(companyId, designationName, Boolean.FALSE);
						desVo.setExternalId(externalId);
						designation = desService.hrmsCreateDesignation(companyId, desVo);
						designationObject.addProperty("action", "add");
						designationObject.addProperty("status", "success");
					} else {
						// A rename is skipped when another designation already has the new name;
						// the external id below is still brought in line either way.
						if (!designation.getName().equalsIgnoreCase(designationName)) {
							boolean exists = desService.checkDuplicateByName(companyId, designation.getId(), designationName);
							if (exists) {
								designationObject.addProperty("status", 
										"fail");
								designationObject.addProperty("reason", 
										i18n.getText("com.lantetia.apps.core.name.already.exists"));
							} else {
								DesignationVo desVo = DesignationVo.populate(designation);
								desVo.setName(designationName);
								designation = desService.hrmsUpdateDesignation(companyId, desVo);
								designationObject.addProperty("action", 
										"update");
								designationObject.addProperty("status", 
										"success");
							}
						}
						if (!externalId.equals(designation.getExternalId())) {
							DesignationVo desVo = DesignationVo.populate(designation);
							desVo.setExternalId(externalId);
							designation = desService.hrmsUpdateDesignation(companyId, desVo);
							designationObject.addProperty("action", "update");
							designationObject.addProperty("status", 
									"success");
						}
					}
				} else {
					designationObject.addProperty("status", "fail");
					designationObject.addProperty("reason", 
							i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.id.name.missing"));
				}
				userObject.add("designation", designationObject);
			}
		} catch (Exception e) {
			logger.error("Exception while setting designation from json", e);
		}
		return designation;
	} 
	
	private User getManager(Long companyId, JsonObject userObject) {
		User manager = null;
		try {			
			if (userObject.has("manager")) {
				JsonObject managerObject = userObject.get("manager").getAsJsonObject();
				String externalId = managerObject.has("id") ?
						managerObject.get("id").getAsString() : null;				
				String userField = dao.hrmsGetUserField();
				String fieldVal = managerObject.has(userField) ? 
						managerObject.get(userField).getAsString() : null;
				// The manager must be active in Jira, and when a local user matches the external
				// id, the same user must match the user field; a mismatch leaves the manager
				// unset.
				if (StringUtils.isNotBlank(externalId) && StringUtils.isNotBlank(fieldVal)) {
					User ju = jiraService.hrmsGetUserByField(companyId, fieldVal);
					if (ju != null) {
						if (User.ACTIVE.equals(ju.getStatus())) {
							// the external id and the user field must point to the same user
							boolean flag = true;
							manager = dao.findByExternalId(companyId, externalId);
							if (manager == null) {
								manager = dao.findByUserField(companyId, ju);
							} else {
								User userByField = dao.findByUserField(companyId, ju);
								if (userByField == null || !manager.getId().equals(userByField.getId())) {
									flag =  false;
								}
							}
							if (flag) {
								if (manager != null) {
									managerObject.addProperty("action", "update");
									managerObject.addProperty("status", 
											"success");
								} else {
									managerObject.addProperty("status", "fail");
									managerObject.addProperty("reason", 
											i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.manager.not.found.error"));
								}
							} else {
								managerObject.addProperty("status", "fail");
								managerObject.addProperty("reason", 
										i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.id.user.mismatch.error", userField));								
							}
						} else {
							managerObject.addProperty("status", "fail");
							managerObject.addProperty("reason", 
									i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.inactive.in.jira.error"));
						}
					} else {
						managerObject.addProperty("status", "fail");
						managerObject.addProperty("reason", 
								i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.not.exists.in.jira.error"));
					}
				} else {
					managerObject.addProperty("status", "fail");
					managerObject.addProperty("reason", 
							i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.id.user.missing", userField));
				}
				userObject.add("manager", managerObject);
			}
		} catch (Exception e) {
			logger.error("Exception while setting manager from json", e);
		}		
		return manager;
	} 
	
	private List<Team> getTeams(Long companyId, JsonObject userObject, User ju, boolean canEditTeams, User user) {
		List<Team> userTeams = new ArrayList<Team>();
		try {
			if (userObject.has("teams")) {
				JsonArray userTeamsArray = userObject.get("teams").getAsJsonArray();				
				int teamIndex = 0;
				for (JsonElement teamEle : userTeamsArray) {
					JsonObject userTeamObject = teamEle.getAsJsonObject();
					String externalId = userTeamObject.has("id") ?
							userTeamObject.get("id").getAsString() : null;
					String userTeamName = userTeamObject.has("name") ?
							userTeamObject.get("name").getAsString() : null;
					if (StringUtils.isNotBlank(externalId) && StringUtils.isNotBlank(userTeamName)) {
						if (canEditTeams) {
							Team team = teamService.findByExternalId(companyId, externalId);
							if (team == null) {
								team = teamService.findByName(companyId, userTeamName);
							}
							if (team == null) {
								TeamVo teamVo = new TeamVo();
								teamVo.setName(userTeamName);
								teamVo.setExternalId(externalId);
								try {
									team = teamService.hrmsCreateTeam(companyId, teamVo);
									userTeams.add(team);
									userTeamObject.addProperty("action", "add");
									userTeamObject.addProperty("status", 
											"success");
								} catch (Exception e) {
									userTeamObject.addProperty("action", 
											"add");
									userTeamObject.addProperty("status", 
											"fail");
									userTeamObject.addProperty("reason", 
											i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.team.create.error"));
								}
							} else if (team != null) {
								// a team synced with Jira groups can only be kept when the user is in one of them
								boolean flag = StringUtils.isNotBlank(team.getJiraGroups());
								List<String> decodedGrps = new ArrayList<>();
								if (flag) {
									decodedGrps = Arrays.stream(team.getJiraGroups().split(",")).map(jg -> 
										new String(Base64.getDecoder().decode(jg.getBytes()))).collect(Collectors.toList());
									for (String group : decodedGrps) {
										boolean found = jiraService.isUserInGroupWithoutContext(companyId, ju.getAccountId(), group);
										if (found) {
											flag = false;
											break;
										}
									}
								}
								if (flag) {
									userTeamObject.addProperty("action", "update");
									userTeamObject.addProperty("status", 
											"fail");
									userTeamObject.addProperty("reason", 
											i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.team.auto.sync.jira.group.enabled.error", 
													team.getName(), String.join(", ", decodedGrps)));
								} else {
									if (!externalId.equals(team.getExternalId())) {
										TeamVo teamVo = TeamVo.populate(team);
										teamVo.setExternalId(externalId);
										team = teamService.hrmsUpdateTeam(companyId, teamVo);
										userTeamObject.addProperty("action", 
												"update");
										userTeamObject.addProperty("status", 
												"success");
									}	
									// A name change is kept only when no team has that name;
									// findByName must treat names the same way as equalsIgnoreCase
									// or case-only renames will collide.
									if (StringUtils.isNotBlank(userTeamName) && !userTeamName.equalsIgnoreCase(team.getName())) {
										Team uniqueTeamName = teamService.findByName(companyId, userTeamName);
										if (uniqueTeamName == null) {
											TeamVo teamVo = TeamVo.populate(team);
											teamVo.setName(userTeamName);
											team = teamService.hrmsUpdateTeam(companyId, teamVo);
											userTeamObject.addProperty("action", 
													"update");
											userTeamObject.addProperty("status", 
													"success");																
										} else {
											userTeamObject.addProperty("action", 
													"update");
											userTeamObject.addProperty("status", 
													"fail");
											userTeamObject.addProperty("reason", 
													i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.team.name.unique.error"));
										}
									}							
									// For a new user (user null) an inactive team is dropped here.
									// getIsActive() is unboxed, so a null value throws and the
									// catch below ends the loop with the teams gathered so far.
									if (user != null || team.getIsActive()) {
										userTeams.add(team);
									}
								}
							}
						} else {
							userTeamObject.addProperty("status", "fail");
							userTeamObject.addProperty("reason", 
									i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.team.edit.synced.with.jira.group.error"));
						}
					} else {
						userTeamObject.addProperty("status", "fail");
						userTeamObject.addProperty("reason", 
								i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.id.name.missing"));
					}	
					// Each entry is written back with its action, status and reason, so the
					// caller's JSON becomes the per-team result report.
					userTeamsArray.set(teamIndex, userTeamObject);
					teamIndex = teamIndex+1;
				}
				userObject.add("teams", userTeamsArray);			
			}		
		} catch (Exception e) {
			logger.error("Exception while setting teams from json", e);
		}
		// drop teams with duplicate names, keeping the order
		if (!userTeams.isEmpty()) {
			Map<String,Team> map = new LinkedHashMap<>();
		    for ( Team t: userTeams ) {
		            map.put( t.getName(), t);
		    }
		    userTeams.clear();
		    userTeams.addAll(map.values());
		}		
		return userTeams;
	}

	private boolean isGroupBasedAccess(Long companyId, User user) {
		Optional<Setting> groupAccessOpt = settingService.findByKey(companyId, 
				SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting());
		Optional<Setting> jiraGroupsOpt = settingService.findByKey(companyId, 
				SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting());
		boolean defaultGrpAccess = false;
		String jiraGroupsValue = "";
		if (groupAccessOpt.isPresent()) {
			defaultGrpAccess = Boolean.parseBoolean(groupAccessOpt.get().getValue());
		}
		if (jiraGroupsOpt.isPresent()) {
			jiraGroupsValue = jiraGroupsOpt.get().getValue();
		}
		List<String> groupList = new ArrayList<>();
		if (!StringUtils.isBlank(jiraGroupsValue)) {
			// The exception list is split on commas without trimming, so " grp" does not match
			// "grp".
			groupList = Arrays.asList(jiraGroupsValue.split(","));
		}
		List<String> groupNamesForUser = jiraService.getGroupNamesForUserWithoutContext(
				companyId, user.getAccountId(), user.getUsername());
		Set<String> result = groupNamesForUser
                .stream()
                .distinct()
                .filter(groupList::contains)
                .collect(Collectors.toSet());
		// membership in an exception group inverts the default access
		return (!result.isEmpty() && defaultGrpAccess) || 
				(result.isEmpty() && !defaultGrpAccess);		
	}

	@Override
	public ServiceResponse<Boolean> hasApplicationAccess(Long companyId, String accountId) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		boolean hasAccess = jiraService.hasApplicationAccess(companyId, accountId);
		return response.setInstance(hasAccess);
	}

}
