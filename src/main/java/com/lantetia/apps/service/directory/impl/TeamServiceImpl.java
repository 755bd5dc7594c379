/*
 * Implements the team directory service: listing, creating, updating, deleting and re-parenting
 * teams, managing their members, units, labels and logos, and keeping group-synced teams'
 * membership aligned with the groups reported by jiraService. Each write path loads the stored
 * team through TeamDao, runs validators that add field or global errors to a ServiceResponse, and
 * persists only when that response holds no errors. A team's groups are kept in jiraGroups as a
 * comma-separated list of Base64-encoded names, and each name is decoded before every jiraService
 * call. SettingService, UnitService, JobService, SchedulerService and TeamService itself are
 * fetched through BeanCreator at call time rather than injected. hrmsSyncTeamData imports teams
 * from a JSON payload and reports a status for each entry by writing into that same JSON.
 */
package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UnitConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.event.TeamDeleteEvent;
import com.lantetia.apps.event.TeamEventSource;
import com.lantetia.apps.persistence.dao.directory.TeamDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.rest.v1.attachment.AttachmentHelper;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.TeamDeleteValidator;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UnitDataService;
import com.lantetia.apps.service.directory.UnitService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.scheduler.JobService;
import com.lantetia.apps.service.scheduler.SchedulerService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.TeamHistoryVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamFilter;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.directory.UnitVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class TeamServiceImpl implements TeamService {

	private Logger logger = LoggerFactory.getLogger(TeamServiceImpl.class);
	private final UserDao<User> userDao;
	private final TeamDao<Team> dao;
	private final I18n i18n;
	private final JiraService jiraService;
	private final LabelService labelService;
	private final EventPublisherService eventPublisherService;

	/** The Constant TEAM_STATUS_VALIDATION. */
	private static final String TEAM_STATUS_VALIDATION = "com.lantetia.apps.core.service.directory.team.status.user.add.error";

	/** The Constant TEAM_INVALID_VALIDATION. */
	private static final String TEAM_INVALID_VALIDATION = "com.lantetia.apps.core.service.directory.team.invalid";

	/** The Constant EDIT_TEAM_PERMISSION_ERROR. */
	private static final String EDIT_TEAM_PERMISSION_ERROR = "com.lantetia.apps.core.edit.team.permission.error";

	@Inject
	public TeamServiceImpl(TeamDao<Team> dao, UserDao<User> userDao, I18n i18n, JiraService jiraService,
			LabelService labelService, EventPublisherService eventPublisherService) {
		this.dao = dao;
		this.userDao = userDao;
		this.i18n = i18n;
		this.jiraService = jiraService;
		this.labelService = labelService;
		this.eventPublisherService = eventPublisherService;
	}

	/**
	 * Loads one page of teams, then fills childCount and userCount for just that page with two
	 * grouped count queries instead of one query per team.
	 */
	@Override
	@Transactional
	public Page<Team> findAll(Long companyId, TeamFilter filter, Pageable pageable) {
		Page<Team> page = dao.findAll(companyId, filter, pageable);
		if (CollectionUtils.isNotEmpty(page.getContent())) {
			// The caller's filter is narrowed to the page's own teams so the count maps hold
			// entries only for them; this changes the filter object the caller passed in.
			filter.setTeamIds((Collection) page.getContent());
			Map<Long, Long> userCount = dao.findUserCounts(companyId, filter);
			Map<Long, Long> childCount = dao.findChildCounts(companyId, filter);
			page.getContent().forEach(team -> {
				// A team with no row in a count map gets 0 rather than null; for example, a team
				// missing from childCount is shown with childCount 0.
				team.setChildCount(childCount.get(team.getId()) != null ? childCount.get(team.getId()) : 0L);
				team.setUserCount(userCount.get(team.getId()) != null ? userCount.get(team.getId()) : 0L);
			});
		}
		return page;
	}

	/**
	 * Adds per-user flags on top of the counted page: canEdit and canDelete come from
	 * DirectoryPermission, and isSyncInProcess reports whether that team's one-time group sync job
	 * is running.
	 */
	@Override
	@Transactional
	public Page<Team> findAll(Long companyId, User loggedInUser, TeamFilter filter, Pageable pageable) {
		Page<Team> page = findAll(companyId, filter, pageable);
		if (page.hasContent()) {
			page.getContent().forEach(team -> {
				team.setCanEdit(DirectoryPermission.validateEditTeam(team, loggedInUser));
				team.setCanDelete(DirectoryPermission.validateDeleteTeam(team, loggedInUser));
				// Makes one job lookup per team on the page, so the cost grows with the page size.
				team.setIsSyncInProcess(isTeamGroupSyncJobRunning(companyId, team.getId()));
			});
		}
		return page;
	}

	@Override
	@Transactional
	public Optional<Team> findById(Long companyId, Long id) {
		return dao.findById(companyId, id);
	}

	@Override
	public Optional<Team> findById(Long companyId, Long id, TeamConverterConfig teamConverterConfig) {
		return dao.findById(companyId, id, teamConverterConfig);
	}

	@Override
	@Transactional
	public Page<User> findUsers(Long companyId, Long id, Pageable pageable) {
		return dao.findUsers(companyId, id, pageable);
	}

	/**
	 * Create flow: trim the name, check create permission, validate as a new team, resolve the
	 * label, and persist only if no error was recorded along the way.
	 */
	@Override
	@Transactional
	public ServiceResponse<Team> create(Long companyId, User loggedInUser, TeamVo team) {
		// Trimming happens before validation, so the blank check, the 255-character limit and the
		// duplicate-name check all see the stored form; "  Ops " is checked and saved as "Ops".
		team.setName(StringUtils.trim(team.getName()));
		ServiceResponse<Team> response = ServiceResponse.createInstance();
		if (!DirectoryPermission.hasCreateTeam(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.create.team.permission.error"));
			return response;
		}
		// Passing null as the stored team puts validateTeam into create mode: no edit-only group
		// checks, and a missing unit may be inherited from the parent.
		validateTeam(companyId, team, null, response);
		// setTeamData can add its own label error, so the error check has to come after it.
		setTeamData(companyId, response, team, loggedInUser);
		if (!response.hasAnyErrors()) {
			team.setDeleted(Boolean.FALSE);
			team.setIsActive(Boolean.TRUE);
			Team createdTeam = createTeam(companyId, team);
			response.setInstance(createdTeam);
		}
		return response;
	}

	/**
	 * Persists a new team as active and not deleted, then stores its logo when both file content
	 * and a file name are given.
	 */
	@Override
	@Transactional
	public Team createTeam(Long companyId, TeamVo teamVo) {
		teamVo.setDeleted(Boolean.FALSE);
		teamVo.setIsActive(Boolean.TRUE);
		Team team = dao.create(companyId, teamVo);
		// The logo key and image name both embed the generated id, which is why they are written
		// only after dao.create returns.
		if (StringUtils.isNotBlank(teamVo.getFile()) && StringUtils.isNotBlank(teamVo.getFileName())) {
			// For team id 42 and file "a.png" the logo key becomes "team_logo_42_a.png" and the
			// EXIF-stripped image is stored under "42_a.png".
			dao.updateTeamLogoKey(companyId, team.getId(),
					"team_logo_" + team.getId() + "_" + teamVo.getFileName());
			dao.updateImageUrl(
					AttachmentHelper.removeExifDataFromImageFile(teamVo.getFile(), teamVo.getFileName()),
					team.getId() + "_" + teamVo.getFileName());
		}
		return team;
	}

	/**
	 * Update flow: load the stored team with its unit and lead, check edit permission against the
	 * stored copy, validate in edit mode, save, then handle the logo in postUpdate.
	 */
	@Override
	@Transactional
	public ServiceResponse<Team> update(Long companyId, User loggedInUser, TeamVo team) {
		ServiceResponse<Team> response = ServiceResponse.createInstance();
		// The unit and lead are loaded with the team because validation compares the submitted
		// values against the stored ones.
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new UnitConverterConfig());
		teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());
		Optional<Team> teamOption = dao.findById(companyId, team.getId(), teamConverterConfig);
		if (!teamOption.isPresent()) {
			response.addErrorMessage(i18n.getText(TEAM_INVALID_VALIDATION));
			return response;
		}
		Team dbTeam = teamOption.get();
		// The stored group list is attached to the incoming value before validation, because
		// validateTeam compares it with the submitted list to detect a group change.
		team.setOldJiraGroups(dbTeam.getJiraGroups());
		if (!DirectoryPermission.validateEditTeam(dbTeam, loggedInUser)) {
			response.addErrorMessage(i18n.getText(EDIT_TEAM_PERMISSION_ERROR));
			return response;
		}
		// The unit always comes from the stored team, so this path never changes a team's unit;
		// validateUnit then skips its lookup in edit mode, and addToUnit is the path that moves a
		// team between units.
		team.setUnit(dbTeam.getUnit());
		validateTeam(companyId, team, dbTeam, response);
		setTeamData(companyId, response, team, loggedInUser);
		if (!response.hasAnyErrors()) {
			// postUpdate gets both the submitted value, which may carry a new logo file, and the
			// saved entity, which holds the current logo key.
			Team updated = dao.update(companyId, team);
			postUpdate(companyId, team, updated);
			response.setInstance(updated);
		}
		return response;
	}

	/**
	 * Validate team.
	 *
	 * @param companyId the company id
	 * @param team the team
	 * @param dbTeam the db team
	 * @param response the response
	 */
	private void validateTeam(Long companyId, TeamVo team, Team dbTeam, ServiceResponse<Team> response) {
		// A non-null stored team means edit mode, and every branch below uses this flag.
		boolean isEdit = (dbTeam != null);
		// The name must be non-blank and at most 255 characters; the duplicate lookup runs only
		// for names that pass, so one name never carries both errors.
		if (StringUtils.isBlank(team.getName()) || StringUtils.length(team.getName()) > 255) {
			response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
		} else {
			// The team's own id goes into the duplicate check so that renaming a team to its
			// current name is accepted; on create the id is null.
			boolean exists = dao.checkDuplicateByName(companyId, team.getId(), team.getName());
			if (exists) {
				response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
			}
		}

		SettingService settingService = BeanCreator.getSettingService();
		// Unit rules apply only when the multiple-units setting is on for the company; the same
		// flag is passed on to the parent checks.
		boolean unitsEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		validateUnit(companyId, team, isEdit, response, unitsEnabled);

		checkTeamLeadValidation(companyId, team, response, isEdit, dbTeam);
		
		// Runs before the isActive reset below, so checkValidParentForEdit still sees the
		// submitted active flag.
		checkValidParent(companyId, team, response, isEdit, unitsEnabled, dbTeam);
		

		if (isEdit) {
			// Clears the submitted active flag after the parent checks have read it, so the value
			// sent with an update is not carried on to dao.update.
			team.setIsActive(null);
			
			// Order of the names does not matter here; "a,b" against "b,a" counts as unchanged.
			boolean jiraGroupsChanged = isJiraGroupsChanged(team.getJiraGroups(), team.getOldJiraGroups());

			// A team whose stored state is inactive cannot change its groups; this is checked only
			// when no earlier error exists, so it adds at most one global message.
			if (!response.hasAnyErrors() && Boolean.FALSE.equals(dbTeam.getIsActive()) &&  jiraGroupsChanged) {
				response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.cant.change.jira.group.error"));
			}
			
			// Groups cannot change while that team's one-time sync job is still running, since the
			// job would work from the old list.
			if (!response.hasAnyErrors() && jiraGroupsChanged && isTeamGroupSyncJobRunning(companyId, dbTeam.getId())) {
				response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.cant.change.jira.group.sync.in.process.error"));
			}
		}
		
		// Runs on both create and edit: with a lead and groups set, the lead must belong to at
		// least one of the groups.
		if (!isTLExistsInGroups(companyId, team)) {
			response.addError("lead", i18n.getText("com.lantetia.apps.core.service.directory.team.lead.invalid"));
		}
		
	}

	/**
	 * A submitted lead must resolve to an active user of the company, and a lead with a null id is
	 * ignored; on edit a further membership rule applies.
	 */
	private void checkTeamLeadValidation(Long companyId, TeamVo team, ServiceResponse<Team> response, boolean isEdit,
			Team dbTeam) {
		if (team.getLead() != null && team.getLead().getId() != null) {
			UserConverterConfig userConverterConfig = new UserConverterConfig(new TeamConverterConfig());
			// The user is loaded with its teams so the edit check can see whether the lead is
			// already a member.
			Optional<User> userOpt = userDao.findActiveById(companyId, team.getLead().getId(), userConverterConfig);
			if (!userOpt.isPresent()) {
				response.addError("lead", i18n.getText("com.lantetia.apps.core.team.lead.invalid"));
			} else if (isEdit) {

				// Only reached when the active user was found; on create no membership rule
				// applies.
				checkTeamLeadValidationForEdit(userOpt, team, response, dbTeam);
			}
		}
		
	}

	/**
	 * On edit, an inactive team may keep a lead who is already one of its members, but it cannot
	 * take a new lead, since that would add a user to an inactive team.
	 */
	private void checkTeamLeadValidationForEdit(Optional<User> userOpt, TeamVo team, ServiceResponse<Team> response,
			Team dbTeam) {
		if (userOpt.isPresent()) {
			boolean exists = false;
			if (CollectionUtils.isNotEmpty(userOpt.get().getTeams())) {
				for (Team t : userOpt.get().getTeams()) {
					if (t.getId().equals(team.getId())) {
						exists = true;
						break;
					}
				}
			}
			// A user with no teams counts as not a member, so for an inactive team that user is
			// rejected as lead.
			if (!exists && Boolean.FALSE.equals(dbTeam.getIsActive())) {
				response.addError("lead", i18n.getText(TEAM_STATUS_VALIDATION, team.getName()));
			}
			
		}
	}

	/**
	 * Validates a submitted parent: it must exist; on create it must be active; on edit the rules
	 * in checkValidParentForEdit apply; and with units on, its unit must match the team's.
	 */
	private void checkValidParent(Long companyId, TeamVo team, ServiceResponse<Team> response, boolean isEdit, boolean unitsEnabled, Team dbTeam) {
		if (team.getParent() != null && team.getParent().getId() != null) {
			TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new UnitConverterConfig());
			Optional<Team> parentTeamOpt = dao.findById(companyId, team.getParent().getId(), teamConverterConfig);
			if (!parentTeamOpt.isPresent()) {
				response.addError("parent", i18n.getText(TEAM_INVALID_VALIDATION));
			} else if (isEdit) {
				// Edit mode also needs a cycle check, because the team may already have
				// descendants.
				checkValidParentForEdit(companyId, team, response, parentTeamOpt, dbTeam);
			} else if (Boolean.FALSE.equals(parentTeamOpt.get().getIsActive())) {
				// On create an inactive parent is rejected directly; a new team cannot yet have
				// descendants, so no cycle check is needed.
				addParentTeamValidation(response);
			}
			
			// Called whether or not the parent was found; validateParentTeamUnit does nothing when
			// the Optional is empty.
			validateParentTeamUnit(parentTeamOpt, team, isEdit, response, unitsEnabled);
		}
	}
	
	private void addParentTeamValidation(ServiceResponse<Team> response) {
		response.addError("parent", i18n.getText("com.lantetia.apps.core.service.directory.team.inactive.team.cant.be.parent.error"));
	}

	/**
	 * On edit, a team being saved as inactive may not have a parent, and an active team may not
	 * take an inactive parent.
	 */
	private void checkValidParentForEdit(Long companyId, TeamVo team, ServiceResponse<Team> response,
			Optional<Team> parentTeamOpt, Team dbTeam) {
		if (parentTeamOpt.isPresent()) {
			if (Boolean.FALSE.equals(team.getIsActive())) {
				response.addError("parent", i18n.getText("com.lantetia.apps.core.service.directory.team.inactive.team.cant.have.parent.error"));
			} else if (Boolean.FALSE.equals(parentTeamOpt.get().getIsActive())) {
				addParentTeamValidation(response);
			}
		
			// The cycle walk runs only when the response is error-free overall, including errors
			// from the name and lead checks, so a bad name also skips it.
			if (!response.hasAnyErrors()) {
				boolean parentValid = isValidParent(companyId, team.getId(), team.getParent().getId());
				if (!parentValid) {
					response.addError("parent", i18n.getText("com.lantetia.apps.core.service.directory.team.parent.invalid", parentTeamOpt.get().getName(), dbTeam.getName()));
				}
			}
		}
	}
	
	/**
	 * With units on, a unit given on create must exist; with units off, any submitted unit is
	 * dropped so the team is saved without one.
	 */
	private void validateUnit(Long companyId, TeamVo team, boolean isEdit, ServiceResponse<Team> response,
			boolean unitsEnabled) {
		if (unitsEnabled) {
			// Edit mode skips the lookup because update has already replaced the unit with the
			// stored one.
			if (!isEdit && team.getUnit() != null) {
				UnitService unitService = BeanCreator.getBean(UnitService.class);
				Optional<Unit> unitOpt = unitService.findById(companyId, team.getUnit().getId());
				if (!unitOpt.isPresent()) {
					response.addError("unit", i18n.getText("com.lantetia.apps.core.unit.invalid"));
				}
			}
		} else {
			team.setUnit(null);
		}
	}

	/**
	 * Parent and child must sit in the same unit, or both in none; on create, a team with no unit
	 * first inherits the parent's unit.
	 */
	private void validateParentTeamUnit(Optional<Team> parentTeamOpt, TeamVo team, boolean isEdit, ServiceResponse<Team> response,
			boolean unitsEnabled) {
		if (unitsEnabled) {
			if (parentTeamOpt.isPresent()) {
				Team parent = parentTeamOpt.get();
				// Inheritance happens before the comparison, so a new team under a parent in unit
				// 5 becomes unit 5 and passes.
				if (!isEdit && team.getUnit() == null) {
					team.setUnit(parent.getUnit());
				}
				// Both units null means both are outside any unit, which is allowed.
				if (team.getUnit() != null || parent.getUnit() != null) {
					// The first two clauses catch the case where exactly one unit is null, so the
					// id comparison is reached only when both units are set; team unit 3 under
					// parent unit 5 fails it.
					if ((team.getUnit() != null && parent.getUnit() == null)
							|| (team.getUnit() == null && parent.getUnit() != null)
							|| (!parent.getUnit().getId().equals(team.getUnit().getId()))) {
						response.addError("parent", i18n.getText("com.lantetia.apps.core.unit.parent.child.team.error"));	
					}
				}
			}
		}
	}
	
	/**
	 * Asks JobService about the per-team one-time job; for team 7 the name base is
	 * "team-group-sync-one-time-job-7", which getJobName scopes by company.
	 */
	private boolean isTeamGroupSyncJobRunning(Long companyId, Long teamId) {
		JobService jobService = BeanCreator.getBean(JobService.class);
		return jobService.isJobRunning(
				jobService.getJobName(companyId, "team-group-sync-one-time-job-" + teamId), "one-time-job");
	}
	
	/**
	 * Returns true when there is no lead, no group list, or no stored lead user; otherwise true
	 * only if jiraService places the lead's account in at least one of the decoded groups.
	 */
	private boolean isTLExistsInGroups(Long companyId, Team team) {
		boolean exists = true;
		if (team.getLead() != null && team.getLead().getId() != null && StringUtils.isNotBlank(team.getJiraGroups())) {
			Optional<User> lead = userDao.findById(companyId, team.getLead().getId(), new UserConverterConfig());
			if (lead.isPresent()) {
				boolean found = false;
				// Each entry is Base64-decoded before the call, and the loop stops at the first
				// group that contains the lead, so with "g1,g2" and a match in g1, g2 is never
				// queried.
				String[] groups = team.getJiraGroups().split(",");
				for (String g : groups) {
					String grp = new String(Base64.getDecoder().decode(g));
					found = jiraService.isUserInGroup(companyId, lead.get().getAccountId(), grp);
					if (found) {
						break;
					}
				}
				// Reaching here means a lead and groups were present, so the answer is the result
				// of the group search.
				exists = found;
			}
		}
		return exists;
	}

	/**
	 * Sets the team data.
	 *
	 * @param companyId the company id
	 * @param response the response
	 * @param team the team
	 */
	private void setTeamData(Long companyId, ServiceResponse<Team> response, TeamVo team, User loggedInUser) {
		// A label id of exactly 0 means create a new team-type label from the submitted data and
		// attach it to the team.
		if (team.getLabel() != null && team.getLabel().getId() != null && team.getLabel().getId().intValue() == 0) {
			LabelVo label = team.getLabel();
			label.setCompanyId(companyId);
			label.setType(Label.TEAM_LABEL);
			label.setDeleted(Boolean.FALSE);
			ServiceResponse<Label> result = labelService.create(companyId, loggedInUser, label);
			// If label creation reports errors, no error is added to this response and the
			// submitted label object stays on the team.
			if (!result.hasAnyErrors()) {
				team.setLabel(result.getInstance());
			}
		} else if (team.getLabel() != null && team.getLabel().getId() != null && team.getLabel().getId().intValue() > 0) {
			// A positive id must name an existing label whose type is the team label type; a label
			// of any other type is rejected with a "type" field error.
			Optional<Label> lblOpt = labelService.findById(companyId, team.getLabel().getId());
			if (!lblOpt.isPresent() || !Label.TEAM_LABEL.equals(lblOpt.get().getType())) {
				response.addError("type", i18n.getText("com.lantetia.apps.core.service.directory.team.label.invalid"));
			}
		}
	}
	
	/**
	 * Compares two comma-separated group lists as unordered lists, treating null or blank as
	 * empty.
	 */
	private boolean isJiraGroupsChanged(String newJiraGroupsStr, String oldJiraGroupsStr) {
		List<String> oldGroups = StringUtils.isNotBlank(oldJiraGroupsStr) ? Arrays.asList(oldJiraGroupsStr.split(",")) : new ArrayList<String>();
		List<String> newGroups = StringUtils.isNotBlank(newJiraGroupsStr) ? Arrays.asList(newJiraGroupsStr.split(",")) : new ArrayList<String>();
		// A different entry count always means a change, for example "a" against "a,b".
		if (oldGroups.size() != newGroups.size()) {
			return true;
		}
		// Equal sizes still need containment checked both ways: "a,b" against "a,c" fails the
		// first check, while "b,a" against "a,b" passes both and counts as unchanged.
		return !oldGroups.containsAll(newGroups) || !newGroups.containsAll(oldGroups);
	}

	/**
	 * Applies logo changes after the team row is updated: a new file replaces the stored image,
	 * and the marker file name "logoremoved" with no file content clears it.
	 */
	@Override
	@Transactional
	public void postUpdate(Long companyId, TeamVo teamVo, Team team) {
		if (StringUtils.isNotBlank(teamVo.getFile()) && StringUtils.isNotBlank(teamVo.getFileName())) {
			// The old image is deleted before the key is rewritten, because the old key is lost
			// once it is overwritten.
			if (StringUtils.isNotBlank(team.getLogoKey())) {
				dao.deleteImageUrl(team.getLogoKey());
			}
			dao.updateTeamLogoKey(companyId, team.getId(), "team_logo_" + team.getId() + "_" + teamVo.getFileName());
			dao.updateImageUrl(AttachmentHelper.removeExifDataFromImageFile(teamVo.getFile(), teamVo.getFileName()), team.getId() + "_" + teamVo.getFileName());
		} else if (StringUtils.isNotBlank(team.getLogoKey()) && StringUtils.isNotBlank(teamVo.getFileName())
				&& teamVo.getFileName().equals("logoremoved")) {
			// Reached only when no file content was sent, a logo key exists, and the file name is
			// the removal marker; the key is then set to an empty string.
			dao.deleteImageUrl(team.getLogoKey());
			dao.updateTeamLogoKey(companyId, team.getId(), "");
		}
	}

	/**
	 * Schedules a one-time group sync for the team when its group list differs from updatedTeam's;
	 * a null updatedTeam counts as having no groups.
	 */
	@Override
	public void triggerTeamGroupSync(Long companyId, Team team, Team updatedTeam) {
		// A null first argument skips scheduling entirely.
		if (team != null && isJiraGroupsChanged(team.getJiraGroups(), Optional.ofNullable(updatedTeam).map(Team::getJiraGroups).orElse(null))) {
			SchedulerService schedulerService = BeanCreator.getBean(SchedulerService.class);
			schedulerService.teamGroupSyncOneTimeJob(companyId, team.getId());
		}
	}
	
	/**
	 * Makes the team's membership equal the union of its groups' members: it drops members not in
	 * any group, adds or creates users who are in a group, then writes the final list.
	 */
	@Override
	public void syncTeamMembersWithJiraGroups(Long companyId, Long teamId) {
		// Calls go through the TeamService bean from BeanCreator rather than this, so annotations
		// such as @Transactional on synchJiraGroupUsers apply through the bean.
		TeamService teamServiceBean = BeanCreator.getTeamService();
		
		TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLeadConverterConfig(new UserConverterConfig());
		Optional<Team> teamOpt = teamServiceBean.findById(companyId, teamId, teamConfig);
		
		if (teamOpt.isPresent()) {
			Team team = teamOpt.get();
			String jiraGroups = team.getJiraGroups();
			// All current members are read in one page of Integer.MAX_VALUE rows and copied into a
			// mutable list, because the steps below remove from it and add to it.
			List<User> teamUsers = new ArrayList<>(dao.findUsers(companyId, teamId, PageRequest.of(0, Integer.MAX_VALUE)).getContent());
			List<User> jiraUsers = new ArrayList<>();
			if (StringUtils.isNotBlank(jiraGroups)) {
				String[] groups = jiraGroups.split(",");
				for (String group : groups) {
					try {
						String grp = new String(Base64.getDecoder().decode(group));
						// A group that fails to load is logged and the team is left as it is, so
						// its members are not removed.
						List<User> fetchUsers = jiraService.getUsersInGroup(team.getCompanyId(), grp.trim());
						jiraUsers.addAll(fetchUsers);
					} catch (Exception e) {
						logger.error("Error in syncTeamMembersWithJiraGroups for group = {}", group, e);
						return;
					}
				}
			}
			// With a blank group list, jiraUsers is empty, so every current member is removed and
			// the team ends with an empty member list.
			removeTeamUsers(jiraUsers, teamUsers);
			
			// Group members are de-duplicated (by User equality), since a user can sit in several
			// groups, then handled in chunks of 500.
			List<List<User>> batches = CommonUtils.getTypeChunkList(jiraUsers.stream().distinct().collect(Collectors.toList()), 500);
			for (List<User> batch : batches) {
				// Each batch may append to teamUsers, so the list grows across batches and reaches
				// its final form only after the loop.
				teamServiceBean.checkAndCreateNewUsers(companyId, teamId, batch, teamUsers);
			}
			// Writes the final list in one DAO call; for example, members u1,u2 and group members
			// u2,u3 end as u2,u3 when u3 is a stored user.
			teamServiceBean.synchJiraGroupUsers(companyId, teamId, teamUsers);
		}
	}

	@Override
	@Transactional
	public void synchJiraGroupUsers(Long companyId, Long teamId, List<User> groupUsers) {
		dao.synchJiraGroupUsers(companyId, teamId, groupUsers);
	}

	/**
	 * Removes from teamUsers, in place, every user whose account id no longer appears in any
	 * group; membership is matched on account id, not on the stored user id.
	 */
	private void removeTeamUsers(List<User> jiraUsers, List<User> teamUsers) {
		List<String> newUserIds = jiraUsers.stream().map(User::getAccountId).collect(Collectors.toList());
		Iterator<User> itr = teamUsers.iterator();
		while (itr.hasNext()) {
			User user = itr.next();
			if (!newUserIds.contains(user.getAccountId())) {
				itr.remove();
			}
		}
	}
	
	/**
	 * For each group user: an unknown account is queued for creation; a stored user who is not yet
	 * a team member is appended to teamUsers; a stored member is left as is.
	 */
	@Override
	public void checkAndCreateNewUsers(Long companyId, Long teamId, List<User> groupUsers, List<User> teamUsers) {
		List<UserVo> newUsers = new ArrayList<>();
		for (User user : groupUsers) {
			UserVo userVo = UserVo.populate(user);
			userVo.setCompanyId(companyId);
			// Looked up by account id, the same key removeTeamUsers matched on, so a stored user
			// is never queued for creation again.
			User dbUser = userDao.findByAccountId(companyId, userVo.getAccountId(), new UserConverterConfig());
			if (dbUser == null) {
				newUsers.add(userVo);
			} else if (!dao.ifUserExists(companyId, teamId, dbUser.getId())) {
				teamUsers.add(dbUser);
			}
		}
		if (!newUsers.isEmpty()) {
			UserService userService = BeanCreator.getBean(UserService.class);
			for (UserVo userVo : newUsers) {
				// Only users whose status is active are created; other unknown accounts are
				// skipped and do not join the team.
				if (User.ACTIVE.equals(userVo.getStatus())) {
					RoleService roleService = BeanCreator.getBean(RoleService.class);
					Optional<Role> roleOpt = roleService.findDefault(companyId);
					// The company's default role is set when one exists; otherwise the user is
					// created without a role.
					roleOpt.ifPresent(role -> userVo.setRole(RoleVo.populate(role)));
					ServiceResponse<User> usr = userService.create(companyId, userVo);
					User dbUser = usr.getInstance();
					// A failed creation leaves a null instance, and that user is skipped rather
					// than stopping the batch.
					if (dbUser != null) {
						teamUsers.add(dbUser);
					}
				}
			}
		}
	}
	
	/**
	 * Walks up the ancestor chain from the proposed parent and returns false if the edited team
	 * appears in it, which would form a cycle; a missing team or reaching a root returns true.
	 */
	private boolean isValidParent(Long companyId, Long teamId, Long parentId) {
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new TeamConverterConfig());
		Optional<Team> parentOpt = dao.findById(companyId, parentId, teamConverterConfig);
		if (parentOpt.isPresent()) {
			// Also covers a team chosen as its own parent, which fails on the first step.
			if (teamId.equals(parentOpt.get().getId())) {
				return false;
			} else if (parentOpt.get().getParent() != null) {
				// Example: with A under B and B under C, making A the parent of C walks A, then B,
				// then C, finds C's own id and returns false.
				return isValidParent(companyId, teamId, parentOpt.get().getParent().getId());
			}
		}
		return true;
	}

	/**
	 * Runs the same checks as delete without changing anything and reports only whether they pass;
	 * a missing team yields false.
	 */
	@Override
	@Transactional
	public boolean canDelete(Long companyId, User loggedInUser, Long id) {
		// The response exists only to collect errors from validateDeleteTeam; its messages are
		// discarded.
		ServiceResponse<Boolean> response = new ServiceResponse<>();
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new UserConverterConfig());
		Optional<Team> teamOption = dao.findById(companyId, id, teamConverterConfig);
		if (!teamOption.isPresent()) {
			response.addErrorMessage(i18n.getText(TEAM_INVALID_VALIDATION));
			return false;
		}
		Team team = teamOption.get();
		validateDeleteTeam(companyId, loggedInUser, team, response);
		return !response.hasAnyErrors();
	}

	/**
	 * Deletes a team after the delete checks, removes its logo image, and publishes a
	 * TeamDeleteEvent; any exception is turned into an error on the response instead of being
	 * thrown.
	 */
	@Override
	@Transactional
	public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<Boolean> response = new ServiceResponse<>();
		// Any exception is logged and returned as the response's error message.
		try {
			TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new UserConverterConfig());
			Optional<Team> teamOption = dao.findById(companyId, id, teamConverterConfig);
			if (!teamOption.isPresent()) {
				response.addErrorMessage(i18n.getText(TEAM_INVALID_VALIDATION));
				return response;
			}
			Team team = teamOption.get();
			validateDeleteTeam(companyId, loggedInUser, team, response);
			if (!response.hasAnyErrors()) {
				dao.delete(companyId, id);
				// Marks the in-memory entity as deleted; the stored change is made by dao.delete
				// above.
				team.setDeleted(true);
				if (StringUtils.isNotBlank(team.getLogoKey())) {
					dao.deleteImageUrl(team.getLogoKey());
				}
				
				// The event is published only after the DAO delete and image removal, carrying the
				// company and team id for listeners.
				TeamEventSource source = new TeamEventSource(companyId, id);
				TeamDeleteEvent event = new TeamDeleteEvent(source);
				eventPublisherService.publishEvent(event);
				response.setInstance(Boolean.TRUE);
			}
		} catch (Exception e) {
			logger.error("Error in delete team", e);
			response.addErrorMessage(e.toString());
		}
		return response;
	}

	/**
	 * Checks in a fixed order and stops at the first failure: delete permission, a running group
	 * sync job, child teams, then each TeamDeleteValidator bean.
	 */
	private void validateDeleteTeam(Long companyId, User loggedInUser, Team team, ServiceResponse<Boolean> response) {
		if (!DirectoryPermission.validateDeleteTeam(team, loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.delete.team.permission.error"));
			return;
		}
		// A team cannot be deleted while its one-time sync job still runs against it.
		if (isTeamGroupSyncJobRunning(companyId, team.getId())) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.delete.group.sync.error"));
			return;
		}
		TeamFilter filter = new TeamFilter();
		List<Long> parentIds = new ArrayList<>();
		parentIds.add(team.getId());
		filter.setParentIds(parentIds);
		// A page of size 1 is enough to learn whether any team lists this one as its parent.
		Page<Team> children = dao.findAll(companyId, filter, PageRequest.of(0, 1));
		if (children.hasContent()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.delete.has.children.error"));
			return;
		}

		// Every TeamDeleteValidator bean in the context is consulted; a TRUE result means that
		// validator found data blocking the delete.
		Map<String, TeamDeleteValidator> beans = BeanCreator.getBeansOfType(TeamDeleteValidator.class);
		Collection<TeamDeleteValidator> teamValidations = beans.values();
		for (TeamDeleteValidator teamValidation : teamValidations) {
			Boolean result = teamValidation.validate(companyId, team.getId());
			if (Boolean.TRUE.equals(result)) {
				// The specific message is chosen by the validator's class name containing
				// "Objective"; any other blocker gets the default message.
				if (teamValidation.getClass().getName().contains("Objective")) {
					response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.delete.has.objective.error"));
				} else {
					response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.delete.has.default.error"));
				}
				// Only the first blocking validator adds a message; later validators are not
				// called.
				break;
			}
		}
	}

	@Override
	@Transactional
	public List<Team> searchForPicker(Long companyId, String query, Boolean isActive, Pageable pageable,
			List<Long> units, boolean checkUnit) {
		return dao.searchForPicker(companyId, query, isActive, pageable, units, checkUnit);
	}

	/**
	 * Adds the user to the team by saving the user with its team set plus this team, after the add
	 * checks pass.
	 */
	@Override
	@Transactional
	public ServiceResponse<Boolean> addUser(Long companyId, User loggedInUser, Long teamId, Long userId) {
		ServiceResponse<Boolean> response = new ServiceResponse<>();
		Optional<Team> teamOpt = dao.findById(companyId, teamId);
		Optional<User> userOpt = userDao.findById(companyId, userId);
		validateAddUserForm(companyId, loggedInUser, teamOpt, userOpt, response);
		if (!response.hasAnyErrors()) {
			User user = userOpt.get();
			UserVo userVo = UserVo.populate(user);
			Set<Team> teams = new HashSet<>();
			// When the user already has a team set, that same set is extended rather than copied.
			if (user.getTeams() != null) {
				teams = user.getTeams();
			}
			// Adding to a set means a team already present is not duplicated, though the validator
			// already rejects existing members.
			teams.add(teamOpt.get());
			userVo.setTeams(teams);
			userDao.update(companyId, userVo);
			response.setInstance(Boolean.TRUE);
		}
		return response;
	}

	/**
	 * Stops at the first of: missing team, no edit permission, missing user, inactive team; the
	 * group-sync and existing-member checks can then both add a message.
	 */
	private void validateAddUserForm(Long companyId, User loggedInUser, Optional<Team> teamOpt, Optional<User> userOpt,
			ServiceResponse<Boolean> response) {
		if (!teamOpt.isPresent()) {
			response.addErrorMessage(i18n.getText(TEAM_INVALID_VALIDATION));
			return;
		}
		Team team = teamOpt.get();
		if (!DirectoryPermission.validateEditTeam(team, loggedInUser)) {
			response.addErrorMessage(i18n.getText(EDIT_TEAM_PERMISSION_ERROR));
			return;
		}
		if (!userOpt.isPresent()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.field.is.required"));
			return;
		}
		if (Boolean.FALSE.equals(team.getIsActive())) {
			response.addErrorMessage(i18n.getText(TEAM_STATUS_VALIDATION, team.getName()));
			return;
		}
		// Group-synced teams get their members only from their groups, so a manual add is refused
		// here; there is no return, so the membership check below still runs.
		if (StringUtils.isNotBlank(team.getJiraGroups())) {
			addTeamUserRemoveValidtion(response);
		}
		// A user who is already a member produces its own error.
		if (dao.ifUserExists(companyId, team.getId(), userOpt.get().getId())) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.user.invalid"));
		}
	}
	
	/**
	 * Removes a user from a team after permission and status checks; group-synced teams refuse
	 * manual removal.
	 */
	@Override
	@Transactional
	public ServiceResponse<Boolean> deleteUser(Long companyId, User loggedInUser, Long teamId, Long userId) {
		ServiceResponse<Boolean> response = new ServiceResponse<>();
		Optional<Team> teamOpt = dao.findById(companyId, teamId);
		Optional<User> userOpt = userDao.findById(companyId, userId);
		validateDeleteUser(loggedInUser, teamOpt, userOpt, response);
		if (!response.hasAnyErrors()) {
			Team team = teamOpt.get();
			User user = userOpt.get();
			deleteUser(companyId, team.getId(), user);
			response.setInstance(Boolean.TRUE);
		}
		return response;
	}

	/**
	 * Removes the membership with no permission checks; returns false only when the user id does
	 * not resolve.
	 */
	@Override
	@Transactional
	public boolean deleteUser(Long companyId, Long teamId, Long userId) {
		Optional<User> userOpt = userDao.findById(companyId, userId);
		if (userOpt.isPresent()) {
			User user = userOpt.get();
			deleteUser(companyId, teamId, user);
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the user's team set without teamId and saves the whole set; if the user was not in
	 * that team, the same teams are written back.
	 */
	private void deleteUser(Long companyId, Long teamId, User user) {
		UserVo userVo = UserVo.populate(user);
		Set<Team> teams = user.getTeams();
		Set<Team> updatedTeams = new HashSet<>();
		// Membership is matched on team id, so a Team object that differs but has the same id is
		// still removed.
		for(Iterator<Team> iterator = teams.iterator(); iterator.hasNext();) {
			Team t = iterator.next();
			if (!t.getId().equals(teamId)) {
				updatedTeams.add(t);
			}
		}
		userVo.setTeams(updatedTeams);
		userDao.update(companyId, userVo);
	}
	

	/**
	 * Stops at the first of: missing team, no edit permission, missing user, inactive team; then a
	 * group-synced team adds the add/remove error.
	 */
	private void validateDeleteUser(User loggedInUser, Optional<Team> teamOpt, Optional<User> userOpt,
			ServiceResponse<Boolean> response) {
		if (!teamOpt.isPresent()) {
			response.addErrorMessage(i18n.getText(TEAM_INVALID_VALIDATION));
			return;
		}
		Team team = teamOpt.get();
		if (!DirectoryPermission.validateEditTeam(team, loggedInUser)) {
			response.addErrorMessage(i18n.getText(EDIT_TEAM_PERMISSION_ERROR));
			return;
		}
		if (!userOpt.isPresent()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
			return;
		}
		if (Boolean.FALSE.equals(team.getIsActive())) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.status.user.remove.error", team.getName()));
			return;
		}
		if (StringUtils.isNotBlank(team.getJiraGroups())) {
			addTeamUserRemoveValidtion(response);
		}
	}

	private void addTeamUserRemoveValidtion(ServiceResponse<Boolean> response) {
		response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.user.add.remove.error"));
	}
	
	/**
	 * Builds one tree level: the active child teams of teamId with counts and permission flags;
	 * for a real team it then appends up to 50 members, and at the top level with units on it
	 * groups teams under unit nodes.
	 */
	@Override
	@Transactional
	public List<Team> getTeamHierarchy(Long companyId, User loggedInUser, Long teamId) {
		// A null or non-positive teamId fetches the top level; the TRUE argument matches the
		// active-only filter used for the counts below.
		List<Team> teamNodes = dao.getChildren(companyId, teamId, Boolean.TRUE);
		if (!teamNodes.isEmpty()) {
			TeamFilter filter = new TeamFilter();
			filter.setTeamIds((Collection) teamNodes);
			filter.setIsActive(Boolean.TRUE);
			// User counts include active, inactive and deleted users so the figure matches every
			// status the tree can show.
			filter.setUserStatus(new Integer[] { User.ACTIVE, User.INACTIVE, User.DELETED });
			Map<Long, Long> childCounts = dao.findChildCounts(companyId, filter);
			Map<Long, Long> userCounts = dao.findUserCounts(companyId, filter);
			for (Team team : teamNodes) {
				team.setChildCount(childCounts.containsKey(team.getId()) ? childCounts.get(team.getId()) : 0L);
				team.setUserCount(userCounts.containsKey(team.getId()) ? userCounts.get(team.getId()) : 0L);
				team.setCanEdit(DirectoryPermission.validateEditTeam(team, loggedInUser));
				team.setCanDelete(DirectoryPermission.validateDeleteTeam(team, loggedInUser));
			}
		}
		// Under a real team, members follow the child teams as TeamVo nodes flagged as users,
		// sorted by display name, capped at the first 50.
		if (teamId != null && teamId > 0L) {
			Sort sort = Sort.by(Sort.Direction.ASC, "displayName");
			PageRequest pageable = PageRequest.of(0, 50, sort);
			Page<User> page = dao.findUsers(companyId, teamId, pageable);
			page.forEach(user -> {
				// The node id is the user's id, so user nodes must be told apart from team nodes
				// by the user flag, not by id.
				TeamVo team = new TeamVo(user.getId(), user.getDisplayName());
				team.setUser(true);
				team.setDesignation(user.getDesignation());
				team.setKey(user.getKey());
				team.setAccountId(user.getAccountId());
				team.setUserStatus(user.getStatus());
				teamNodes.add(team);
			});
			return teamNodes;
		} else {
			// Top-level requests get the unit grouping only when the multiple-units setting is on;
			// otherwise the plain team list is returned below.
			SettingService settingService = BeanCreator.getSettingService();
			boolean unitsEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
			if (unitsEnabled) {
				List<Team> result = new ArrayList<>();
				
				UnitService unitService = BeanCreator.getBean(UnitService.class);
				List<Unit> units = unitService.findAll(companyId, "");
				// Each unit becomes a node whose childCount is the unit's own team count, and
				// whose children are the top-level teams assigned to it; unit nodes share the id
				// space with teams and are marked with isUnit.
				units.forEach(unit -> {
					Team unitNode = new TeamVo(unit.getId(), unit.getName());
					unitNode.setIsUnit(true);
					unitNode.setChildCount(unit.getTeamCount());
					
					List<Team> children = teamNodes.stream().filter(t -> {
							return t.getUnit() != null && unit.getId().equals(t.getUnit().getId());
					}).collect(Collectors.toList());
					// Whether a team can be added to a unit mirrors whether it can be edited.
					children.forEach(t -> t.setCanAddToUnit(t.getCanEdit()));
					unitNode.setChildren(children);
					result.add(unitNode);
				});
				
				// Teams with no unit are listed after all unit nodes at the same level.
				List<Team> teamsWithoutUnit = teamNodes.stream().filter(t -> {return t.getUnit() == null;}).collect(Collectors.toList());
				teamsWithoutUnit.forEach(t -> t.setCanAddToUnit(t.getCanEdit()));
				result.addAll(teamsWithoutUnit);
				
				return result;
			}
		}
		return teamNodes;
	}

	@Override
	@Transactional
	public List<Team> findAllTeams(Long companyId, TeamConverterConfig teamConverterConfig) {
		return dao.findAllTeams(companyId, teamConverterConfig);
	}

	@Override
	@Transactional
	public boolean checkDuplicateByName(Long companyId, Long id, String name) {
		return dao.checkDuplicateByName(companyId, id, name);
	}

	@Override
	@Transactional
	public Optional<String> findImageUrl(String logoKey, String path) {
		return dao.findImageUrl(logoKey, path);
	}

	@Override
	@Transactional
	public File getImageData(String logoKey) {
		return dao.getImageData(logoKey);
	}

	/**
	 * Fetches the given teams, deleted ones included, sorted by name, in one page sized to the id
	 * count so none fall on a second page; null or empty ids give an empty list.
	 */
	@Override
	@Transactional
	public List<Team> findByIds(Long companyId, List<Long> ids) {
		if (CollectionUtils.isNotEmpty(ids)) {
			TeamFilter filter = new TeamFilter();
			filter.setTeamIds(ids);
			filter.setFetchDeleted(true);
			Sort sort = Sort.by(Sort.Direction.ASC, "name");
			PageRequest req = PageRequest.of(0, ids.size(), sort);
			Page<Team> teams = dao.findAll(companyId, filter, req);
			return teams.getContent();
		}
		return Collections.emptyList();
	}

	@Override
	@Transactional
	public Long findCount(Long companyId) {
		return dao.findCount(companyId);
	}

	/**
	 * Group names are compared in their stored form, so the name is Base64-encoded from its
	 * default-charset bytes before the lookup.
	 */
	@Override
	@Transactional
	public boolean isGroupSynced(Long companyId, String group) {
		String encodedGrp = Base64.getEncoder().encodeToString(group.getBytes());
		return dao.isGroupSynced(companyId, encodedGrp);
	}

	/**
	 * Adds the user to every group-synced team whose decoded, trimmed group names include group
	 * exactly.
	 */
	@Override
	@Transactional
	public void addUserToGroup(Long companyId, Long userId, String group) {
		String encodedGrp = Base64.getEncoder().encodeToString(group.getBytes());
		// The DAO lookup finds candidates by encoded name; the loop below re-checks each team's
		// own list before any membership is written.
		List<Team> teams = dao.findGroupSyncedTeams(companyId, encodedGrp);
		for (Team team : teams) {
			String[] jiraGroups = team.getJiraGroups().split(",");
			for (String jg : jiraGroups) {
				String grp = new String(Base64.getDecoder().decode(jg));
				// Stored names are trimmed after decoding, while the incoming group name is
				// compared as given.
				if (grp.trim().equals(group)) {
					dao.addUser(companyId, team.getId(), userId);
				}
			}
		}
	}

	/**
	 * Mirrors addUserToGroup: removes the user from every group-synced team whose decoded, trimmed
	 * group list contains group.
	 */
	@Override
	@Transactional
	public void removeUserFromGroup(Long companyId, Long userId, String group) {
		String encodedGrp = Base64.getEncoder().encodeToString(group.getBytes());
		List<Team> teams = dao.findGroupSyncedTeams(companyId, encodedGrp);
		for (Team team : teams) {
			String[] jiraGroups = team.getJiraGroups().split(",");
			for (String jg : jiraGroups) {
				String grp = new String(Base64.getDecoder().decode(jg));
				if (grp.trim().equals(group)) {
					dao.deleteUser(companyId, team.getId(), userId);
				}
			}
		}
	}

	/**
	 * Removes group from every team synced to it, saves each changed team, resyncs that team's
	 * members right away, and returns the teams that changed.
	 */
	@Override
	public List<Team> deleteGroupSync(Long companyId, String group) {
		TeamService teamServiceBean = BeanCreator.getTeamService();
		List<Team> updatedTeams = new ArrayList<>();
		String encodedGrp = Base64.getEncoder().encodeToString(group.getBytes());
		List<Team> teams = dao.findGroupSyncedTeams(companyId, encodedGrp);
		for (Team team : teams) {
			String[] jiraGroups = team.getJiraGroups().split(",");
			List<String> newJiraGroups = new ArrayList<>();
			for (String jg : jiraGroups) {
				String grp = new String(Base64.getDecoder().decode(jg));
				// Non-matching entries are kept in their encoded form, so only the removed group
				// is decoded and dropped; with entries e1,e2 where e2 decodes to group, the list
				// becomes "e1".
				if (!grp.trim().equals(group)) {
					newJiraGroups.add(jg);
				}
			}
			// Removing a team's only group leaves an empty string rather than null.
			String newJiraGroupsStr = "";
			if (CollectionUtils.isNotEmpty(newJiraGroups)) {
				newJiraGroupsStr = String.join(",", newJiraGroups);
			}
			// A team whose list did not change is neither saved nor resynced.
			if (!newJiraGroupsStr.equals(team.getJiraGroups())) {
				TeamVo vo = TeamVo.populate(team);
				vo.setJiraGroups(newJiraGroupsStr);
				// hrmsUpdateTeam is declared REQUIRES_NEW and is called on the bean, so each
				// team's new list is saved in its own transaction.
				team = teamServiceBean.hrmsUpdateTeam(companyId, vo);
				// The resync reads the team again by id, so it works from the list just saved.
				syncTeamMembersWithJiraGroups(companyId, team.getId());
				updatedTeams.add(team);
			}
		}
		return updatedTeams;
	}

	@Override
	@Transactional
	public List<Team> findAllGroupSyncedTeams(Long companyId) {
		return dao.findAllGroupSyncedTeams(companyId, new TeamConverterConfig());
	}

	/**
	 * Drops groups that jiraService reports as gone, through deleteGroupSync, then resyncs the
	 * members of every remaining group-synced team.
	 */
	@Override
	public void syncAllJiraGroupSyncedTeams(Long companyId) {
		List<Team> groupSyncedTeams = dao.findAllGroupSyncedTeams(companyId, new TeamConverterConfig());
		if (groupSyncedTeams != null && !groupSyncedTeams.isEmpty()) {
			List<Team> updatedTeams = new ArrayList<>();
			// Collects the distinct encoded group names across all teams, so each group's
			// existence is checked once even when several teams share it.
			Set<String> syncedGroups = groupSyncedTeams.stream().map(Team::getJiraGroups)
					.collect(HashSet::new, (s, e) -> {
						if (StringUtils.isNotBlank(e)) {
							s.addAll(Arrays.asList(e.split(",")));
						}
					}, (s1, s2) -> s1.addAll(s2));
			for (String group : syncedGroups) {
				String grp = new String(Base64.getDecoder().decode(group));
				// For a missing group, deleteGroupSync already resyncs each affected team and
				// returns those teams.
				if (!jiraService.groupExists(companyId, grp)) {
					updatedTeams.addAll(deleteGroupSync(companyId, grp));
				}
			}
			// Teams handled by deleteGroupSync are taken out, using Team equality, so they are not
			// synced a second time below.
			groupSyncedTeams.removeAll(updatedTeams);
			if (!groupSyncedTeams.isEmpty()) {
				for (Team team : groupSyncedTeams) {
					syncTeamMembersWithJiraGroups(companyId, team.getId());
				}
			}
		}
	}

	@Override
	@Transactional
	public void deleteAllUsers(Long teamId) {
		dao.deleteAllUsers(teamId);
	}

	@Override
	@Transactional
	public void removeLead(Long companyId, Long teamId) {
		dao.removeLead(companyId, teamId);
	}

	@Override
	public List<User> findUsers(Long companyId, List<Long> teamIds) {
		return dao.findUsers(companyId, teamIds);
	}

	@Override
	public boolean isTeamWithoutTypePresent(Long companyId) {
		return dao.isTeamWithoutTypePresent(companyId);
	}

	@Override
	public boolean isIndirectTL(Long companyId, Long teamId, Long userId) {
		return dao.isIndirectTL(companyId, teamId, userId);
	}

	@Override
	public boolean ifUserExists(Long companyId, Long teamId, Long userId) {
		return dao.ifUserExists(companyId, teamId, userId);
	}

	/**
	 * Loads a team for its profile view with lead, label, parent and its label, unit and users,
	 * after checking view permission.
	 */
	@Override
	public ServiceResponse<Team> getProfile(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<Team> response = ServiceResponse.createInstance();
		if (!DirectoryPermission.hasViewTeam(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.team.permission.error"));
			return response;
		}
		// The converter configs decide which associations dao.findById fills in; the lead gets its
		// designation and the parent gets its label.
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
		teamConverterConfig.setLeadConverterConfig(userConverterConfig);
		teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
		TeamConverterConfig parentTeamConverterConfig = new TeamConverterConfig();
		parentTeamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
		teamConverterConfig.setParentTeamConverterConfig(parentTeamConverterConfig);
		teamConverterConfig.setUnitConverterConfig(new UnitConverterConfig());
		teamConverterConfig.setUsersConverterConfig(new UserConverterConfig());
		Optional<Team> teamOpt = dao.findById(companyId, id, teamConverterConfig);
		if (!teamOpt.isPresent()) {
			response.addErrorMessage(i18n.getText(TEAM_INVALID_VALIDATION));
			return response;
		}
		Team team = teamOpt.get();
		team.setCanEdit(DirectoryPermission.validateEditTeam(team, loggedInUser));
		team.setCanDelete(DirectoryPermission.validateDeleteTeam(team, loggedInUser));
		// The lead is loaded again with its designation; if that user cannot be found, the profile
		// shows no lead.
		if (team.getLead() != null) {
			UserConverterConfig leadConverterConfig = new UserConverterConfig();
			leadConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
			Optional<User> lead = userDao.findById(companyId, team.getLead().getId(), leadConverterConfig);
			team.setLead(lead.orElse(null));
		}
		response.setInstance(team);
		return response;
	}

	@Override
	public List<Long> getIndirectTeamsOfTL(Long companyId, Long teamLeadId) {
		return dao.getIndirectTeamsOfTL(companyId, teamLeadId);
	}
	
	/**
	 * Changes a team's active flag after validateUpdateTeamStatus passes.
	 */
	@Override
	@Transactional
	public ServiceResponse<Team> updateTeamStatus(Long companyId, User loggedInUser, TeamVo teamVo) {
		ServiceResponse<Team> response = ServiceResponse.createInstance();
		validateUpdateTeamStatus(companyId, loggedInUser, teamVo, response);
		if (!response.hasAnyErrors()) {
			Team updated = dao.updateTeamStatus(companyId, teamVo);
			response.setInstance(updated);
		}
		return response;
	}

	/**
	 * Reuses delete permission for status changes; the permission message depends on whether the
	 * team is active now.
	 */
	private void validateUpdateTeamStatus(Long companyId, User loggedInUser, TeamVo teamVo, ServiceResponse<Team> response) {
		Optional<Team> teamOption = dao.findById(companyId, teamVo.getId());
		if (!teamOption.isPresent()) {
			response.addErrorMessage(i18n.getText(TEAM_INVALID_VALIDATION));
			return;
		}
		Team team = teamOption.get();
		if (!DirectoryPermission.validateDeleteTeam(team, loggedInUser)) {
			response.addErrorMessage(Boolean.TRUE.equals(team.getIsActive()) ? 
					i18n.getText("com.lantetia.apps.core.markinactive.team.permission.error") :
					i18n.getText("com.lantetia.apps.core.markactive.team.permission.error"));
			return;
		}
		
		// Only deactivation has structural rules: the team must have no parent and no children,
		// and a combined message is used when both are present.
		if (Boolean.FALSE.equals(teamVo.getIsActive())) {
			boolean parentError = false;
			boolean childError = false;
			if (team.getParent() != null) {
				parentError = true;
			}
			// The null argument is passed as in updateChildTeamsUnit, so children are checked
			// without the active-only filter.
			List<Team> teamNodes = dao.getChildren(companyId, team.getId(), null);
			if (CollectionUtils.isNotEmpty(teamNodes)) {
				childError = true;
			}
			if (parentError && childError) {
				response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.status.update.parent.child.error"));
			} else if (parentError) {
				response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.status.update.parent.error"));
			} else if (childError) {
				response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.team.status.update.child.error"));
			}
		}
	}
	
	@Override
	public Team findByExternalId(Long companyId, String externalId) {
		return dao.findByExternalId(companyId, externalId);
	}
	
	@Override
	public Team findByName(Long companyId, String name) {
		return dao.findByName(companyId, name);
	}

	/**
	 * Runs in a new transaction that suspends any caller's transaction, so the update commits on
	 * its own.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public Team hrmsUpdateTeam(Long companyId, TeamVo teamVo) {
		return dao.update(companyId, teamVo);
	}

	/**
	 * Imports teams from usersJson's "teams" array: each entry is matched by external id then
	 * name, its lead, parent, type and description are resolved, and the team is created or
	 * updated. Every entry and sub-object gets a "status" and, on failure, a "reason" or, on
	 * writes, an "action", and the same array is returned under "teams"; any exception yields a
	 * top-level fail with the stack trace.
	 */
	@Override
	@Transactional
	public JsonObject hrmsSyncTeamData(final Long companyId, final JsonObject usersJson) {
		JsonObject result = new JsonObject();
		try {
			SettingService settingService = BeanCreator.getSettingService();
			boolean unitsEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
			// A payload without a "teams" array throws here, and the catch block below reports it
			// as a top-level failure.
			JsonArray teamArray = usersJson.get("teams").getAsJsonArray();
			for (JsonElement teamEle : teamArray) {
				JsonObject teamsObject = teamEle.getAsJsonObject();
				// Entries missing either "id" or "name" are marked failed and skipped; the
				// ternaries below therefore always take their first branch.
				if (teamsObject.has("name") && teamsObject.has("id")) {
					String extId = teamsObject.has("id") ? teamsObject.get("id").getAsString() : null;
					String teamName = teamsObject.has("name") ? teamsObject.get("name").getAsString() : null;

					if (StringUtils.isNotBlank(extId) && StringUtils.isNotBlank(teamName)) {
						boolean flag = true;
						boolean isCreateTeam = false;
						// External id wins; the name is a fallback only when no team has this
						// external id.
						Team team = findByExternalId(companyId, extId);
						if (team == null) {
							team = findByName(companyId, teamName);
						} else {
							Team teamByName = findByName(companyId, teamName);
							// A team found by external id while another team already holds the
							// incoming name cannot be reconciled, so the entry fails.
							if (teamByName != null && !team.getId().equals(teamByName.getId())) {
								flag = false;
							}
						}
						
						// From here teamVo holds the stored team's values or a blank new team, and
						// each section below overwrites or clears one field.
						if (flag) {
							TeamVo teamVo = null;
							if (team == null) {
								teamVo = new TeamVo();
								teamVo.setName(teamName);
								teamVo.setExternalId(extId);
								isCreateTeam = true;
							} else {
								teamVo = TeamVo.populate(team);
								isCreateTeam = false;
								// A team found by name takes the incoming external id; a name
								// change is applied only when it differs ignoring case.
								if (!extId.equals(team.getExternalId())) {
									teamVo.setExternalId(extId);
								}
								if (StringUtils.isNotBlank(teamName)
										&& !teamName.equalsIgnoreCase(team.getName())) {
									teamVo.setName(teamName);
								}
							}
							// A missing "teamLead" key clears the lead; a present but failing one
							// keeps whatever lead teamVo already had.
							if (teamsObject.has("teamLead")) {
								JsonObject teamLeadObject = teamsObject.get("teamLead").getAsJsonObject();
								String externalId = teamLeadObject.has("id")
										? teamLeadObject.get("id").getAsString()
										: null;
								// The lead is matched on a user field whose name comes from
								// userDao, and that field must be present in the lead object along
								// with its "id".
								String userField = userDao.hrmsGetUserField();
								String fieldVal = teamLeadObject.has(userField)
										? teamLeadObject.get(userField).getAsString()
										: null;
								if (StringUtils.isNotBlank(externalId) && StringUtils.isNotBlank(fieldVal)) {
									// The external user must exist and be active before any local
									// lookup is tried.
									User ju = jiraService.hrmsGetUserByField(companyId, fieldVal);
									boolean isTeamLeadUnique = true;
									if (ju != null) {
										if (User.ACTIVE.equals(ju.getStatus())) {
											// As with teams, the local lead is found by external
											// id first; if found that way, the field lookup must
											// return the same user or the lead is rejected as a
											// mismatch.
											User teamLead = userDao.findByExternalId(companyId, externalId);
											if (teamLead == null) {
												teamLead = userDao.findByUserField(companyId, ju);
											} else {
												User userByField = userDao.findByUserField(companyId, ju);
												if (userByField == null || !teamLead.getId().equals(userByField.getId())) {
													isTeamLeadUnique = false;
												}
											}
											if (isTeamLeadUnique) {
												if (teamLead != null) {
													boolean exists = false;
													// Membership is checked only for an existing team; a
													// team about to be created has no members yet.
													if (!isCreateTeam && teamLead.getTeams() != null && !teamLead.getTeams().isEmpty()) {
														for (Team t : teamLead.getTeams()) {
															if (t.getId().equals(teamVo.getId())) {
																exists = true;
																break;
															}
														}
													}
													boolean isError = false;
													// An inactive team cannot gain a lead who is not
													// already a member.
													if (!exists && team != null
															&& Boolean.FALSE.equals(team.getIsActive())) {
														isError = true;
														teamLeadObject.addProperty("status", "fail");
														teamLeadObject.addProperty("reason", i18n.getText(
																"com.lantetia.apps.core.service.directory.hrmsSync.inactive.team.add.user.error",
																team.getName()));
													}
													if (!isError && !exists && team != null) {
														TeamVo teamVoTest = TeamVo.populate(team);
														teamVoTest.setLead(teamLead);
														// The group check runs on a copy so the real teamVo
														// gets the lead only if the lead belongs to one of
														// the team's groups.
														if (!isTLExistsInGroupsWithoutContext(companyId, teamVoTest)) {
															teamLeadObject.addProperty("status",
																	"fail");
															teamLeadObject.addProperty("reason",
																	i18n.getText(
																			"com.lantetia.apps.core.service.directory.team.lead.can.not.be.added.error"));
															isError = true;
														}
													}
													// The lead is set only when no rule failed above.
													if (!isError) {
														teamVo.setLead(teamLead);
														teamLeadObject.addProperty("status",
																"success");
													}
												} else {
													teamLeadObject.addProperty("status", "fail");
													teamLeadObject.addProperty("reason", i18n.getText(
															"com.lantetia.apps.core.service.directory.hrmsSync.team.lead.not.found.error"));
												}
											} else {
												teamLeadObject.addProperty("status", "fail");
												teamLeadObject.addProperty(
														"reason", i18n.getText(
																"com.lantetia.apps.core.service.directory.hrmsSync.user.id.user.mismatch.error",
																userField));
											}
										} else {
											teamLeadObject.addProperty("status", "fail");
											teamLeadObject.addProperty("reason",
													i18n.getText(i18n.getText(
															"com.lantetia.apps.core.service.directory.hrmsSync.user.inactive.in.jira.error")));
										}

									} else {
										teamLeadObject.addProperty("status", "fail");
										teamLeadObject.addProperty("reason", i18n.getText(
												"com.lantetia.apps.core.service.directory.hrmsSync.user.not.exists.in.jira.error"));
									}
								} else {
									teamLeadObject.addProperty("status", "fail");
									teamLeadObject.addProperty("reason", i18n.getText(
											"com.lantetia.apps.core.service.directory.hrmsSync.user.id.user.missing",
											userField));
								}
								teamsObject.add("teamLead", teamLeadObject);
							} else {
								teamVo.setLead(null);
							}

							// A missing "parentTeam" key clears the parent; a failing one leaves
							// teamVo's current parent in place.
							if (teamsObject.has("parentTeam")) {
								JsonObject parentTeamObject = teamsObject.get("parentTeam")
										.getAsJsonObject();
								if (parentTeamObject.has("name")
										&& parentTeamObject.has("id")) {
									String parentExtId = parentTeamObject.has("id")
											? parentTeamObject.get("id").getAsString()
											: null;
									String parentTeamName = parentTeamObject.has("name")
											? parentTeamObject.get("name").getAsString()
											: null;
									if (StringUtils.isNotBlank(parentExtId) && StringUtils.isNotBlank(parentTeamName)) {
										// The parent is matched like the team itself: external id
										// first, name as fallback, and a conflict between the two
										// fails the entry.
										Team parentTeam = findByExternalId(companyId, parentExtId);
										boolean isParentTeamUnique = true;
										if (parentTeam == null) {
											parentTeam = findByName(companyId, parentTeamName);
										} else {
											Team parentTeamByName = findByName(companyId, parentTeamName);
											if (parentTeamByName != null && !parentTeam.getId().equals(parentTeamByName.getId())) {
												isParentTeamUnique = false;
											}
										}
										if (isParentTeamUnique) {
											if (parentTeam != null) {
												boolean updateParent = false;
												TeamVo parentTeamVo = TeamVo.populate(parentTeam);
												if (!parentExtId.equals(parentTeam.getExternalId())) {
													parentTeamVo.setExternalId(parentExtId);
													updateParent = true;
												}
												// An existing parent is renamed only when no other
												// team holds the new name; its external id is
												// updated in either case.
												if (!parentTeamName.equalsIgnoreCase(parentTeam.getName())) {
													Team parentTeamByName = findByName(companyId, parentTeamName);
													if (parentTeamByName == null) {
														parentTeamVo.setName(parentTeamName);
														updateParent = true;
													}
												}
												// An inactive parent, or an inactive child team,
												// blocks setting the parent, and in that case the
												// parent's pending id and name updates are not saved
												// either.
												if (Boolean.FALSE.equals(parentTeam.getIsActive())) {
													parentTeamObject.addProperty("status", "fail");
													parentTeamObject.addProperty("reason", i18n.getText(
															"com.lantetia.apps.core.service.directory.hrmsSync.team.inactive.team.cant.not.be.parent.error"));
												} else if (team != null && Boolean.FALSE.equals(team.getIsActive())) {
													parentTeamObject.addProperty("status", "fail");
													parentTeamObject.addProperty("reason", i18n.getText(
															"com.lantetia.apps.core.service.directory.hrmsSync.team.inactive.team.cant.set.parent.error"));
												} else {
													if (updateParent) {
														hrmsUpdateTeam(companyId, parentTeamVo);
														parentTeamObject.addProperty("action",
																"update");
													}
													teamVo.setParent(parentTeam);
													parentTeamObject.addProperty("status", "success");
												}
											} else {
												// A parent that does not exist yet is created at
												// once, as an active team with only a name and
												// external id, so the child can reference it.
												TeamVo parentTeamVo = new TeamVo();
												parentTeamVo.setName(parentTeamName);
												parentTeamVo.setExternalId(parentExtId);
												Team resultTeam = hrmsCreateTeam(companyId, parentTeamVo);
												teamVo.setParent(resultTeam);
												parentTeamObject.addProperty("action", "add");
												parentTeamObject.addProperty("status", "success");
											}
										} else {
											parentTeamObject.addProperty("status", "fail");
											parentTeamObject.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.team.id.team.name.mismatch.error"));
										}							
									} else {
										parentTeamObject.addProperty("status", "fail");
										parentTeamObject.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.id.name.missing"));
									}
								} else {
									parentTeamObject.addProperty("status", "fail");
									parentTeamObject.addProperty("reason",
											i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.id.name.missing"));
								}
								teamsObject.add("parentTeam", parentTeamObject);
							} else {
								teamVo.setParent(null);
							}

							// A missing "teamType" key clears the label; a type name that matches
							// no team label creates one.
							if (teamsObject.has("teamType")) {
								JsonObject teamTypeObject = teamsObject.get("teamType").getAsJsonObject();
								if (teamTypeObject.has("name")
										&& StringUtils.isNotEmpty(teamTypeObject.get("name").getAsString())) {
									String teamTypeName = teamTypeObject.get("name").getAsString();
									// Because of the isNotEmpty check above, a whitespace-only
									// name reaches here and neither branch below runs, so the
									// label is left as it was and no status is written.
									Label teamType = StringUtils.isNotBlank(teamTypeName)
											? labelService.findByName(companyId, Label.TEAM_LABEL, teamTypeName)
											: null;
									if (teamType != null) {
										teamVo.setLabel(teamType);
										teamTypeObject.addProperty("status", "success");
									} else if (StringUtils.isNotBlank(teamTypeName)){
										LabelVo teamTypeVo = new LabelVo();
										teamTypeVo.setName(teamTypeName);
										teamTypeVo.setType(Label.TEAM_LABEL);
										teamTypeVo.setCompanyId(companyId);
										Label resultLabel = labelService.hrmsCreateLabel(companyId, teamTypeVo);
										teamVo.setLabel(resultLabel);
										teamTypeObject.addProperty("action", "add");
										teamTypeObject.addProperty("status", "success");
									}
								}
								else {
									teamTypeObject.addProperty("status", "fail");
									teamTypeObject.addProperty("reason", i18n.getText(
											"com.lantetia.apps.core.service.directory.hrmsSync.team.type.name.missing.error"));
								}
								teamsObject.add("teamType", teamTypeObject);
							} else {
								teamVo.setLabel(null);
							}

							// A missing "description" key clears it; an empty name value fails and
							// keeps the old description.
							if (teamsObject.has("description")) {
								JsonObject descriptionObject = teamsObject.get("description")
										.getAsJsonObject();
								if (descriptionObject.has("name")
										&& StringUtils.isNotEmpty(descriptionObject.get("name").getAsString())) {
									teamVo.setDescription(descriptionObject.get("name").getAsString());
									descriptionObject.addProperty("status", "success");
								} else {
									descriptionObject.addProperty("status", "fail");
									descriptionObject.addProperty("reason", i18n.getText(
											"com.lantetia.apps.core.service.directory.hrmsSync.team.description.value.missing.error"));
								}
							} else {
								teamVo.setDescription(null);
							}

							// New teams are created only if no team has gained this external id or
							// name during the run, for example when a parent created above used
							// the same name; otherwise nothing is written and no status is added.
							if (isCreateTeam) {
								if (findByExternalId(companyId, extId) == null && findByName(companyId, teamName) == null) {
									// With units on, a new team takes its parent's unit, which
									// keeps the unit rule of validateParentTeamUnit.
									if (unitsEnabled && teamVo.getParent() != null) {
										teamVo.setUnit(teamVo.getParent().getUnit());
									}
									hrmsCreateTeam(companyId, teamVo);
									teamsObject.addProperty("action", "add");
									teamsObject.addProperty("status", "success");
								}
								
							} else {
								// Updates are refused when the team and its parent are not both in
								// the same unit or both in none, the same rule
								// validateParentTeamUnit applies.
								if (unitsEnabled && teamVo.getParent() != null &&
										(teamVo.getParent().getUnit() != null || teamVo.getUnit() != null)
										&& (teamVo.getParent().getUnit() == null || teamVo.getUnit() == null
										|| !teamVo.getUnit().getId().equals(teamVo.getParent().getUnit().getId()))) {
									teamsObject.addProperty("status", "fail");
									teamsObject.addProperty("reason", 
											i18n.getText("com.lantetia.apps.core.unit.parent.child.team.error"));
								} else {
									hrmsUpdateTeam(companyId, teamVo);
									teamsObject.addProperty("action", "update");
									teamsObject.addProperty("status", "success");
								}
							}
						} else {
							teamsObject.addProperty("status", "fail");
							teamsObject.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.team.id.name.mismatch"));
						}
					} else {
						teamsObject.addProperty("status", "fail");
						teamsObject.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.id.name.missing"));
					}
				} else {
					teamsObject.addProperty("status", "fail");
					teamsObject.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.id.name.missing"));
				}
			}
			result.add("teams", teamArray);
		} catch (Exception e) {
			// The top-level result then has only the failure status and stack trace, without the
			// "teams" array.
			result.addProperty("status", "fail");
			result.addProperty("stacktrace", CommonUtils.getStackTraceString(e));
		}

		return result;
	}
	
	/**
	 * Same persistence as createTeam: active, not deleted, with the logo stored under keys built
	 * from the new id.
	 */
	@Override
	@Transactional
	public Team hrmsCreateTeam(Long companyId, TeamVo teamVo) {
		teamVo.setDeleted(Boolean.FALSE);
		teamVo.setIsActive(Boolean.TRUE);
		Team team = dao.create(companyId, teamVo);
		if (StringUtils.isNotBlank(teamVo.getFile()) && StringUtils.isNotBlank(teamVo.getFileName())) {
			dao.updateTeamLogoKey(companyId, team.getId(), "team_logo_" + team.getId() + "_" + teamVo.getFileName());
			String file = AttachmentHelper.removeExifDataFromImageFile(teamVo.getFile(), teamVo.getFileName());
			dao.updateImageUrl(file, team.getId() + "_" + teamVo.getFileName());
		}
		return team;
	}

	/**
	 * Same lead-in-group check as isTLExistsInGroups, using a plain user lookup and jiraService's
	 * WithoutContext group call for the import path.
	 */
	private boolean isTLExistsInGroupsWithoutContext(Long companyId, Team team) {
		boolean exists = true;
		if (team.getLead() != null && team.getLead().getId() != null && StringUtils.isNotBlank(team.getJiraGroups())) {
			Optional<User> lead = userDao.findById(companyId, team.getLead().getId());
			if (lead.isPresent()) {
				boolean found = false;
				String[] groups = team.getJiraGroups().split(",");
				for (String g : groups) {
					String grp = new String(Base64.getDecoder().decode(g));
					found = jiraService.isUserInGroupWithoutContext(companyId, lead.get().getAccountId(), grp);
					if (found) {
						break;
					}
				}
				exists = found;
			}
		}
		return exists;
	}
	
	/**
	 * Each unit bulk operation below runs in its own new transaction, suspending any caller's
	 * transaction.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void removeAllFromUnit(Long companyId, Long unitId) {
		dao.removeAllFromUnit(companyId, unitId);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void clearUnitData(Long companyId) {
		dao.clearUnitData(companyId);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void moveAllToUnit(Long companyId, Long unitId) {
		dao.moveAllToUnit(companyId, unitId);
	}
	
	/**
	 * Moves a top-level team into a unit, or out of one when the unit id is null, and then applies
	 * the same unit to every descendant.
	 */
	@Override
	@Transactional
	public ServiceResponse<Team> addToUnit(Long companyId, User loggedInUser, Long teamId, UnitVo unitVo) {
		ServiceResponse<Team> response = ServiceResponse.createInstance();
		Optional<Team> teamOption = dao.findById(companyId, teamId);
		if (!teamOption.isPresent()) {
			response.addErrorMessage(i18n.getText(TEAM_INVALID_VALIDATION));
			return response;
		}
		Team dbTeam = teamOption.get();
		Long unitId = unitVo.getId();
		validateAddToUnit(companyId, loggedInUser, dbTeam, unitId, response);
		if (!response.hasAnyErrors()) {
			TeamVo vo = TeamVo.populate(dbTeam);
			// The unit comes from the request object, and a null unit id clears the team's unit.
			vo.setUnit(unitVo);
			Team team = dao.update(companyId, vo);
			// Descendants must follow because a child must share its parent's unit.
			updateChildTeamsUnit(companyId, teamId, unitVo);
			response.setInstance(team);
		}
		return response;
	}

	/**
	 * Depth-first walk that sets the unit on each child and then on that child's children, one DAO
	 * update per team.
	 */
	private void updateChildTeamsUnit(Long companyId, Long teamId, UnitVo unitVo) {
		List<Team> children = dao.getChildren(companyId, teamId, null);
		if (CollectionUtils.isNotEmpty(children)) {
			for (Team t : children) {
				TeamVo vo = TeamVo.populate(t);
				vo.setUnit(unitVo);
				dao.update(companyId, vo);
				updateChildTeamsUnit(companyId, t.getId(), unitVo);
			}
		}
	}

	/**
	 * Requires edit permission, an existing unit when an id is given, and a team with no parent;
	 * an actual change of unit is then checked by the UnitDataService bean.
	 */
	private void validateAddToUnit(Long companyId, User loggedInUser, Team dbTeam, Long unitId, ServiceResponse<Team> response) {
		if (!DirectoryPermission.validateEditTeam(dbTeam, loggedInUser)) {
			response.addErrorMessage(i18n.getText(EDIT_TEAM_PERMISSION_ERROR));
			return;
		}
		if (unitId != null) {
			UnitService unitService = BeanCreator.getBean(UnitService.class);
			Optional<Unit> unitOpt = unitService.findById(companyId, unitId);
			if (!unitOpt.isPresent()) {
				response.addError("unit", i18n.getText("com.lantetia.apps.core.unit.invalid"));
				return;
			}
		}
		// Only top-level teams can be moved, since children follow their parent's unit.
		if (dbTeam.getParent() != null) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.unit.team.not.parent.error"));
			return;
		}
		// No unit before or after is not a change, so nothing more is checked.
		if (unitId == null && dbTeam.getUnit() == null) {
			return;
		}
		// The first two clauses catch moving into or out of a unit; the id comparison is reached
		// only when both are set, because both-null has already returned; unit 3 to unit 5 gets
		// checked, 5 to 5 does not.
		if (unitId != null && dbTeam.getUnit() == null
				|| unitId == null && dbTeam.getUnit() != null
				|| !dbTeam.getUnit().getId().equals(unitId)) {
			try {
				// Exceptions from this lookup and call are swallowed, so the move goes ahead when
				// the bean is absent or fails.
				UnitDataService service = BeanCreator.getBean("okrUnitDataServiceImpl", UnitDataService.class);
				service.validateAddTeamToUnit(companyId, dbTeam.getId(), response);
			} catch (Exception e) {
				// the OKR unit data service may not be available
			}
		}
	}

	@Override
	public Long findLabelNotAssoTeamCount(Long companyId) {
		return dao.findLabelNotAssoTeamCount(companyId);
	}
	
	@Override
	public Long findLabelAssoTeamCount(Long companyId, Long id) {
		return dao.findLabelAssoTeamCount(companyId, id);
	}

	/**
	 * Returns the logged-in user's active teams, reloaded through the DAO and sorted by name; with
	 * no active teams the result is an empty list.
	 */
	@Override
	public List<Team> getLoggedInUserTeams(User loggedInUser) {
		if (!CollectionUtils.isEmpty(loggedInUser.getTeams())) {
			// Inactive teams are filtered out of the user's own set first, so an empty id list
			// skips the query.
			List<Long> teamIds = loggedInUser.getTeams().stream().filter(t -> Boolean.TRUE.equals(t.getIsActive()))
					.collect(Collectors.toList()).stream().map(Team::getId).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(teamIds)) {
				Sort sort = Sort.by(Sort.Direction.ASC, "name");
				// The page size equals the id count so every team comes back in a single page.
				PageRequest pageReq = PageRequest.of(0, teamIds.size(), sort);
				TeamFilter filter = new TeamFilter();
				filter.setTeamIds(teamIds);
				filter.setIsActive(true);
				Page<Team> page = dao.findAll(loggedInUser.getCompanyId(), filter, pageReq);
				return page.getContent();
			}
		}
		return new ArrayList<>();
	}
	
	/**
	 * Returns the team's change history after the view permission check; the logged-in user's id
	 * is passed to the DAO along with the team and page.
	 */
	@Override
	public ServiceResponse<Page<TeamHistoryVo>> getHistory(Long companyId, Long teamId, Pageable pageable,
			User loggedinUser) {
		ServiceResponse<Page<TeamHistoryVo>> response = ServiceResponse.createInstance();
		if (!DirectoryPermission.hasViewTeam(loggedinUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.team.permission.error"));
			return response;
		}
		return response.setInstance(dao.getHistory(companyId, teamId, loggedinUser.getId(), pageable));
	}
}
