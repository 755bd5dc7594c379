/*
 * Seeds a new company with its default OKR data and runs entirely through the injected services,
 * sharing no mutable state between steps. initSetup is the only public entry point and calls each
 * private step in a fixed order, all keyed by the same companyId. The steps create four quarterly
 * cycles, nine objective labels, a block of string-valued settings and a manage-setting permission
 * for each role. They also create four system views, but only if none exist, then five confidence
 * statuses and the per-type OKR enablement settings. A subclass must supply all collaborators
 * through the constructor.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.GradingTypeEnum;
import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.objective.ConfidenceStatusVo;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionsVo;
import com.lantetia.apps.vo.settings.SettingVo;
import com.lantetia.apps.vo.view.ViewVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract, so only a subclass is instantiated; it passes the twelve collaborators up through the
 * constructor and inherits initSetup unchanged.
 */
public abstract class AbstractOkrInitialSetupServiceImpl {

	/**
	 * Resolves message keys to text for cycle descriptions, grading labels, label names, view
	 * names and confidence status names, so the seeded names follow whatever locale it resolves at
	 * setup time.
	 */
	protected final I18n i18n;
	protected final ObjectiveCycleService objectiveCycleService;
	protected final ViewDao<View> viewDao;
	protected final LabelService labelService;
	protected final SettingService settingService;
	protected final PermissionModulesService permissionModulesService;
	protected final PermissionsService permissionsService;
	protected final PermissionOptionService permissionOptionService;
	protected final JiraService jiraService;
	protected final UserService userService;
	protected final RoleService roleService;
	protected final ObjectiveService objectiveService;
	
	private static Logger logger = LoggerFactory.getLogger(AbstractOkrInitialSetupServiceImpl.class);

	public AbstractOkrInitialSetupServiceImpl(I18n i18n, ViewDao<View> viewDao, ObjectiveCycleService objectiveCycleService,
			LabelService labelService, SettingService settingService,
			PermissionModulesService permissionModulesService,
			PermissionsService permissionsService,
			PermissionOptionService permissionOptionService, JiraService jiraService, UserService userService,
			RoleService roleService, ObjectiveService objectiveService) {
		super();
		this.i18n = i18n;
		this.viewDao = viewDao;
		this.objectiveCycleService = objectiveCycleService;
		this.labelService = labelService;
		this.settingService = settingService;
		this.permissionModulesService = permissionModulesService;
		this.permissionsService = permissionsService;
		this.permissionOptionService = permissionOptionService;
		this.jiraService = jiraService;
		this.userService = userService;
		this.roleService = roleService;
		this.objectiveService = objectiveService;
	}

	/**
	 * Runs the steps in sequence; if any step throws, the later steps are not reached. Within this
	 * class, only the permission-module lookup and the system-view check test for existing data
	 * first; cycles, labels, settings and confidence statuses are created or saved
	 * unconditionally.
	 */
	public void initSetup(Long companyId) {
		// add all OKR dependencies to company
		addDefaultCycles(companyId);
		addDefaultLabels(companyId);
		addDefaultSettings(companyId);
		addDefaultPermissions(companyId);
		addSystemView(companyId);
		addDefaultConfStatusSettings(companyId);
		addDefaultOkrTypeEnabled(companyId);
	}

	/**
	 * Script which added default cycles for company
	 * 
	 * @param companyId
	 */
	private void addDefaultCycles(Long companyId) {

		// True only on the first loop pass, so only the cycle for the current quarter is created
		// ACTIVE and the next three are SCHEDULE.
		boolean isActive = Boolean.TRUE;

		// Four passes offset the current date by 0, 3, 6 and 9 months; from a date in May these
		// land in May, August, November and next February, giving the quarters April–June,
		// July–September, October–December and next January–March.
		for (int i = 0; i < 4; i++) {
			// A fresh Calendar each pass means every offset is measured from now rather than added
			// onto the previous pass; day-of-month clamping (for example 31 plus three months) can
			// move the day but never out of the target quarter.
			Calendar cal = Calendar.getInstance();

			cal.add(Calendar.MONTH, i * 3);

			generateDefaultCycle(cal, companyId, isActive);

			isActive = Boolean.FALSE;
		}
	}

	/**
	 * Creates a quarterly cycle covering the quarter of the given date
	 * 
	 * @param cal
	 * @param companyId
	 * @param isActive
	 */
	private void generateDefaultCycle(Calendar cal, Long companyId, boolean isActive) {
		Date current = cal.getTime();
		// Month names come from SimpleDateFormat with the default locale, and the year is read
		// from the shifted date; since a quarter never spans two calendar years, a date in August
		// yields "July to September" followed by that year.
		String title = new SimpleDateFormat("MMMM").format(getFirstDayOfQuarter(current)) + " to "
				+ new SimpleDateFormat("MMMM").format(getLastDayOfQuarter(current)) + " " + cal.get(Calendar.YEAR);
		Date startDate = getFirstDayOfQuarter(current);
		Date dueDate = getLastDayOfQuarter(current);
		String message = i18n.getText("com.lantetia.apps.okr.objective.cycle.description");
		// Defaults to SCHEDULE and is switched to ACTIVE only when the caller passes isActive.
		Long status = ObjectiveCycleStatusEnum.SCHEDULE.getStatus();
		if (isActive) {
			status = ObjectiveCycleStatusEnum.ACTIVE.getStatus();
		}
		ObjectiveCycleVo objectiveCycleVo = new ObjectiveCycleVo();
		objectiveCycleVo.setId(0L);
		objectiveCycleVo.setCompanyId(companyId);
		objectiveCycleVo.setTitle(title);
		objectiveCycleVo.setMessage(message);
		objectiveCycleVo.setDuration("Quarterly");
		objectiveCycleVo.setStatus(status);
		objectiveCycleVo.setIsDeleted(Boolean.FALSE);
		// Builds the opinion-scale grading JSON by string concatenation: the localized "not
		// achieved" text is the start label, the "achieved" text is the end label, and the scale
		// has 10 steps.
		objectiveCycleVo.setGradingSetting("{\"start\":\"" + i18n.getText("com.lantetia.apps.okr.not.achieved.text")
				+ "\",\"end\":\"" + i18n.getText("com.lantetia.apps.okr.achieved.text") + "\",\"size\":10}");
		objectiveCycleVo.setGradingType(GradingTypeEnum.OPINION_SCALE.getType());
		objectiveCycleVo.setStartDate(startDate);
		objectiveCycleVo.setDueDate(dueDate);
		objectiveCycleService.add(companyId, objectiveCycleVo);
	}

	/**
	 * Method which return first day of quarter
	 * 
	 * @param date
	 * @return
	 */
	private Date getFirstDayOfQuarter(Date date) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar months are zero-based, and integer division snaps to the quarter's first month:
		// August is 7, 7 / 3 = 2, and 2 * 3 = 6, which is July. The time of day from the input
		// date is kept, not reset to midnight.
		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
		cal.set(Calendar.DATE, 1);

		return cal.getTime();
	}

	/**
	 * Method which return end day of quarter
	 * 
	 * @param date
	 * @return
	 */
	private Date getLastDayOfQuarter(Date date) {

		// Starting from day 1 of the quarter keeps the month addition below from overflowing;
		// setting month + 2 on, say, the 31st could roll into the following month.
		date = getFirstDayOfQuarter(date);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Moves to the quarter's third month while still on day 1, for example July 1 to September
		// 1.
		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 2);
		// getActualMaximum accounts for month length and leap years, so September 1 becomes
		// September 30 and a January–March quarter ends on February's or March's real last day
		// (March 31). As in getFirstDayOfQuarter, the input's time of day is carried over.
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

		return cal.getTime();
	}

	/**
	 * Creates nine objective-type labels, one create call each, with names taken from nine i18n
	 * keys and the fourth constructor argument set to false for all of them.
	 */
	private void addDefaultLabels(Long companyId) {
		LabelVo labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.first"),
				Label.OBJECTIVE_LABEL, Boolean.FALSE);
		labelService.create(companyId, labelVo);

		labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.second"), Label.OBJECTIVE_LABEL,
				Boolean.FALSE);
		labelService.create(companyId, labelVo);

		labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.third"), Label.OBJECTIVE_LABEL,
				Boolean.FALSE);
		labelService.create(companyId, labelVo);

		labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.forth"), Label.OBJECTIVE_LABEL,
				Boolean.FALSE);
		labelService.create(companyId, labelVo);

		labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.fifth"), Label.OBJECTIVE_LABEL,
				Boolean.FALSE);
		labelService.create(companyId, labelVo);

		labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.sixth"), Label.OBJECTIVE_LABEL,
				Boolean.FALSE);
		labelService.create(companyId, labelVo);

		labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.seventh"), Label.OBJECTIVE_LABEL,
				Boolean.FALSE);
		labelService.create(companyId, labelVo);

		labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.eight"), Label.OBJECTIVE_LABEL,
				Boolean.FALSE);
		labelService.create(companyId, labelVo);

		labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.nine"), Label.OBJECTIVE_LABEL,
				Boolean.FALSE);
		labelService.create(companyId, labelVo);
	}

	/**
	 * Every setting value is stored as a string, including booleans, numbers and JSON documents,
	 * so readers of these settings must parse them back.
	 */
	private void addDefaultSettings(Long companyId) {
		SettingVo settingVo = new SettingVo(companyId, SettingsEnum.CREATE_OKR_LABEL.getSetting(), "false");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.OKR_DEFAULT_VISIBILITY.getSetting(), "1");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.KR_ENABLED.getSetting(), "true");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.LINK_ISSUE_ACTION_METRIC.getSetting(), "false");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.LINK_ISSUE_ACTION_TODO.getSetting(), "false");
		settingService.save(companyId, settingVo);

		// Epic progress JSON has three sections: subTasks disabled, and linkedIssues and self
		// enabled; every section uses progressType 1 with custom-field ids of 0.
		settingVo = new SettingVo(companyId, SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting(),
				"{\"subTasks\": {\"enabled\": false,\"progressType\": 1,\"progressCustomFldId\": 0,\"weightageType\": 1,\"weightageCustomFldId\": 0,\"defaultWeightage\": 0},\"linkedIssues\": {\"enabled\": true,\"progressType\": 1,\"progressCustomFldId\": 0,\"weightageType\": 1,\"weightageCustomFldId\": 0,\"defaultWeightage\": 0},\"self\": {\"enabled\": true,\"progressType\": 1,\"progressCustomFldId\": 0}}");
		settingService.save(companyId, settingVo);

		// Non-epic progress JSON has the same subTasks and self sections as the epic setting but
		// no linkedIssues section.
		settingVo = new SettingVo(companyId, SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting(),
				"{\"subTasks\": {\"enabled\": false,\"progressType\": 1,\"progressCustomFldId\": 0,\"weightageType\": 1,\"weightageCustomFldId\": 0,\"defaultWeightage\": 0},\"self\": {\"enabled\": true,\"progressType\": 1,\"progressCustomFldId\": 0}}");
		settingService.save(companyId, settingVo);

		// A Quartz-style seven-field cron expression that fires at second 0, minute 0 of every
		// sixth hour starting at midnight, which is 00:00, 06:00, 12:00 and 18:00.
		settingVo = new SettingVo(companyId, SettingsEnum.JQL_CRON_EXPRESSION.getSetting(), "0 0 0/6 ? * * *");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.OKR_ENABLED.getSetting(), "true");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.DEFAULT_ISSUE_PANEL_ENABLED.getSetting(), "true");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting(), "");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.DEFAULT_OKR_ENABLED.getSetting(), "true");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.OKR_ENABLED_EXCEPTIONS.getSetting(), "");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.DEFAULT_CF_ENABLED.getSetting(), "true");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.CF_ENABLED_EXCEPTIONS.getSetting(), "");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.OKR_REMINDERS_ENABLED.getSetting(), "true");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting(), "false");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.OKR_CONF_STATUS_MANUAL_ENABLED.getSetting(), "false");
		settingService.save(companyId, settingVo);
		
		settingVo = new SettingVo(companyId, SettingsEnum.SHOW_OKR_WEIGHT.getSetting(), Boolean.FALSE.toString());
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.SHOW_OKR_PROGRESS_CHART.getSetting(), Boolean.TRUE.toString());
		settingService.save(companyId, settingVo);
		
	}

	/**
	 * The permission module is looked up by the id on the VO with no company argument, so an
	 * existing module is reused and only the per-role permission rows are created for this
	 * company.
	 */
	private void addDefaultPermissions(Long companyId) {

		// add permission manage OKR setting
		ServiceResponse<PermissionModules> manageSettingResponse = ServiceResponse.createInstance();
		PermissionModulesVo manageSettingVo = new PermissionModulesVo("prm_okr_manage_setting",
				"com.lantetia.apps.core.permissions.module.okr",
				"com.lantetia.apps.core.permissions.feature.okr.manage.setting",
				"com.lantetia.apps.core.permissions.submodule.generic", true, 1);
		// Reuses the stored module when found; otherwise the response from create supplies the
		// instance that the permission rows below point to.
		Optional<PermissionModules> manageSetting = permissionModulesService.findById(manageSettingVo.getId());
		if (manageSetting.isPresent()) {
			manageSettingResponse.setInstance(manageSetting.get());
		} else {
			manageSettingResponse = permissionModulesService.create(manageSettingVo);
		}

		// Depends on the company's roles already existing; if findAll returns an empty list, no
		// permission rows are created.
		List<Role> roles = roleService.findAll(companyId);
		for (Role role : roles) {
			// Every role except No Access
			if (!"NO_ACCESS".equals(role.getName())) {
				PermissionsVo manageSettingPermVo = new PermissionsVo();
				manageSettingPermVo.setRole(role);
				manageSettingPermVo.setPermModule(manageSettingResponse.getInstance());
				// For User Role
				if ("USER".equals(role.getName()) || "COMPANY_OKR".equals(role.getName())) {
					manageSettingPermVo.setPermission(Boolean.FALSE);
				} else if ("HR_ADMIN".equals(role.getName()) || "SUPER_ADMIN".equals(role.getName())) {
					manageSettingPermVo.setPermission(Boolean.TRUE);
				}

				permissionsService.create(companyId, manageSettingPermVo);
			}
		}
	}

	/**
	 * Create Default Company views for OKR
	 * 
	 * @param companyId
	 */
	private void addSystemView(Long companyId) {

		// Boolean.FALSE.equals treats a null result the same as true, so the four views are
		// created only when the DAO explicitly reports false. The same literal 1 is passed as the
		// fifth ViewVo argument of every view below.
		Boolean isPresent = viewDao.isSystemViewPresent(companyId, 1);

		// Only when the company has no system view yet
		if (Boolean.FALSE.equals(isPresent)) {

			ObjectiveFilterVo newFilterVo1 = new ObjectiveFilterVo();
			List<Integer> levels = new ArrayList<>();
			// The "All" view filters on all three objective levels (user, team and company),
			// serialized to JSON through CustomObjectMapper.
			levels.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue());
			levels.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue());
			levels.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue());
			newFilterVo1.setLevels(levels);
			String filters1 = CustomObjectMapper.getJson(newFilterVo1);

			String col = "title,owner,status,progress,dueDate";
			// StringUtils.join with no separator concatenates the two array elements, giving
			// "title,owner,status,progress,dueDate," with a trailing comma, and all four views
			// share this string.
			String columns = StringUtils.join(new String[] { col, "," });

			// A ViewVo is stored through the View-typed DAO. The null id arguments leave identity
			// to viewDao.create, and every view is shared with all users.
			View v1 = new ViewVo(null, companyId, null, i18n.getText("com.lantetia.apps.okrs.view.system.all"),
					1, filters1, columns, true,
					SharedWithOptsEnum.ALL_USERS.getId().intValue());
			// defaultSequence orders the system views as All (1), Company (2), Team (3) and
			// Individual (4).
			v1.setDefaultSequence(1);
			viewDao.create(companyId, v1);

			// Each of the remaining three views filters on a single level: company, then team,
			// then user.
			ObjectiveFilterVo newFilterVo2 = new ObjectiveFilterVo();
			List<Integer> levels2 = new ArrayList<>();
			levels2.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue());
			newFilterVo2.setLevels(levels2);
			String filters2 = CustomObjectMapper.getJson(newFilterVo2);

			View v2 = new ViewVo(null, companyId, null, i18n.getText("com.lantetia.apps.okrs.view.system.company"),
					1, filters2, columns, true,
					SharedWithOptsEnum.ALL_USERS.getId().intValue());
			v2.setDefaultSequence(2);
			viewDao.create(companyId, v2);

			ObjectiveFilterVo newFilterVo3 = new ObjectiveFilterVo();
			List<Integer> levels3 = new ArrayList<>();
			levels3.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue());
			newFilterVo3.setLevels(levels3);
			String filters3 = CustomObjectMapper.getJson(newFilterVo3);
			View v3 = new ViewVo(null, companyId, null, i18n.getText("com.lantetia.apps.okrs.view.system.team"),
					1, filters3, columns, true,
					SharedWithOptsEnum.ALL_USERS.getId().intValue());
			v3.setDefaultSequence(3);
			viewDao.create(companyId, v3);

			ObjectiveFilterVo newFilterVo4 = new ObjectiveFilterVo();
			List<Integer> levels4 = new ArrayList<>();
			levels4.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue());
			newFilterVo4.setLevels(levels4);
			String filters4 = CustomObjectMapper.getJson(newFilterVo4);
			View v4 = new ViewVo(null, companyId, null, i18n.getText("com.lantetia.apps.okrs.view.system.individual"),
					1, filters4, columns, true,
					SharedWithOptsEnum.ALL_USERS.getId().intValue());
			v4.setDefaultSequence(4);
			viewDao.create(companyId, v4);
		}
	}
	
	/**
	 * The three scored statuses split integer scores 0–10 into At risk 0–3, Lagging 4–6 and On
	 * track 7–10, with no gaps or overlaps. NOT_AVAILABLE and NOT_APPLICABLE get no score range,
	 * only a name and a display colour.
	 */
	private void addDefaultConfStatusSettings(Long companyId) {
		ConfidenceStatusVo onTrackVo = ConfidenceStatusVo.init().name(i18n.getText(ConfidenceStatusEnum.ON_TRACK.getLabelKey()))
				.colorCode("#14892c").companyId(companyId).confStatusType(ConfidenceStatusEnum.ON_TRACK.getType())
				.scoreRangeFrom(7).scoreRangeTo(10).build();
		objectiveService.addConfStatusSetting(companyId, onTrackVo);
		
		ConfidenceStatusVo laggingVo = ConfidenceStatusVo.init().name(i18n.getText(ConfidenceStatusEnum.LAGGING.getLabelKey()))
				.colorCode("#f6c342").companyId(companyId).confStatusType(ConfidenceStatusEnum.LAGGING.getType())
				.scoreRangeFrom(4).scoreRangeTo(6).build();
		objectiveService.addConfStatusSetting(companyId, laggingVo);
		
		ConfidenceStatusVo atRiskVo = ConfidenceStatusVo.init().name(i18n.getText(ConfidenceStatusEnum.AT_RISK.getLabelKey()))
				.colorCode("#d04437").companyId(companyId).confStatusType(ConfidenceStatusEnum.AT_RISK.getType())
				.scoreRangeFrom(0).scoreRangeTo(3).build();
		objectiveService.addConfStatusSetting(companyId, atRiskVo);
		
		ConfidenceStatusVo notAvailableVo = ConfidenceStatusVo.init().name(i18n.getText(ConfidenceStatusEnum.NOT_AVAILABLE.getLabelKey()))
				.colorCode("#ababab").companyId(companyId).confStatusType(ConfidenceStatusEnum.NOT_AVAILABLE.getType())
				.build();
		objectiveService.addConfStatusSetting(companyId, notAvailableVo);
		
		ConfidenceStatusVo notApplicableVo = ConfidenceStatusVo.init().name(i18n.getText(ConfidenceStatusEnum.NOT_APPLICABLE.getLabelKey()))
				.colorCode("#4a6785").companyId(companyId).confStatusType(ConfidenceStatusEnum.NOT_APPLICABLE.getType())
				.build();
		objectiveService.addConfStatusSetting(companyId, notApplicableVo);
	}
	
	
	/**
	 * Enables company and team OKR types and disables individual ones, stored as "true" and
	 * "false" strings through Boolean.toString.
	 */
	private void addDefaultOkrTypeEnabled(Long companyId) {
		SettingVo settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_COMPANY_ENABLED.getSetting(), Boolean.TRUE.toString());
		settingService.save(companyId, settingVo);
		
		settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_TEAM_ENABLED.getSetting(), Boolean.TRUE.toString());
		settingService.save(companyId, settingVo);
		
		settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_INDIVIDUAL_ENABLED.getSetting(), Boolean.FALSE.toString());
		settingService.save(companyId, settingVo);
	}
	

}
