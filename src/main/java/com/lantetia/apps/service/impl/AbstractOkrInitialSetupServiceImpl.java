/*
 * Seeds a newly set-up company with its starting OKR data. initSetup runs seven private steps in a
 * fixed order: four quarterly cycles, nine objective labels, twenty general settings, a
 * settings-management permission for each existing role, four shared system views, five confidence
 * statuses and three OKR-type toggles. Each step builds value objects locally and passes them,
 * keyed by companyId, to one of the injected collaborators. These collaborators are the class's
 * only state. Two steps look for existing data first: the view step skips when system views
 * already exist, and the permission step reuses an existing module. The other steps create their
 * data without checking first.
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

import static java.util.Calendar.DATE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

/**
 * The class declares no abstract methods. A subclass only has to supply the collaborators through
 * the constructor, and it inherits initSetup.
 */
public abstract class AbstractOkrInitialSetupServiceImpl {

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

    /**
     * Arguments are stored exactly as passed. Note that viewDao is the second parameter, ahead of
     * objectiveCycleService, which differs from the field order above, so subclasses must match
     * this signature and not the field list.
     */
    public AbstractOkrInitialSetupServiceImpl(final I18n i18n,
                                              final ViewDao<View> viewDao,
                                              final ObjectiveCycleService objectiveCycleService,
                                              final LabelService labelService,
                                              final SettingService settingService,
                                              final PermissionModulesService permissionModulesService,
                                              final PermissionsService permissionsService,
                                              final PermissionOptionService permissionOptionService,
                                              final JiraService jiraService,
                                              final UserService userService,
                                              final RoleService roleService,
                                              final ObjectiveService objectiveService) {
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
     * The steps run one after another and none returns a status. An exception in a later step
     * leaves the data of earlier steps in place, since no transaction is declared in this class.
     * Roles must already exist for the company, because the permission step only attaches
     * permissions to roles it finds.
     */
    public void initSetup(final Long companyId) {
        addDefaultCycles(companyId);
        addDefaultLabels(companyId);
        addDefaultSettings(companyId);
        addDefaultPermissions(companyId);
        addSystemView(companyId);
        addDefaultConfStatusSettings(companyId);
        addDefaultOkrTypeEnabled(companyId);
    }

    /**
     * Creates four consecutive quarters, starting with the current one. The loop moves the
     * calendar forward 0, 3, 6 and 9 months. Run in February, that gives February, May, August and
     * November, whose quarters are Jan–Mar, Apr–Jun, Jul–Sep and Oct–Dec. Only the first, current
     * quarter is created active; isActive becomes false after the first pass.
     */
    private void addDefaultCycles(final Long companyId) {
        boolean isActive = Boolean.TRUE;
        for (int i = 0; i < 4; i++) {
            // A fresh calendar is taken on each pass, so every offset is counted from now rather
            // than from the previous iteration. Calendar.add clamps the day when the target month
            // is shorter, and the result still falls in the intended quarter.
            final Calendar cal = Calendar.getInstance();
            cal.add(MONTH, (i * 3));
            generateDefaultCycle(cal, companyId, isActive);
            isActive = Boolean.FALSE;
        }
    }

    private void generateDefaultCycle(final Calendar cal, final Long companyId, final boolean isActive) {
        final Date current = cal.getTime();
        // Month names come from SimpleDateFormat's "MMMM" pattern in the JVM default locale,
        // giving for example "July to September <year>". The year is read from the shifted
        // calendar, so a quarter that starts in the next year gets that year.
        final String title = new SimpleDateFormat("MMMM").format(getFirstDayOfQuarter(current)) + " to " +
                new SimpleDateFormat("MMMM").format(getLastDayOfQuarter(current)) + " " + cal.get(YEAR);
        // Only the month and day are changed, so the start and due dates keep the current time of
        // day from Calendar.getInstance.
        final Date startDate = getFirstDayOfQuarter(current);
        final Date dueDate = getLastDayOfQuarter(current);
        final String message = i18n.getText("com.lantetia.apps.okr.objective.cycle.description");

        // Cycles are created as SCHEDULE, and only the current quarter's cycle is switched to
        // ACTIVE.
        Long status = ObjectiveCycleStatusEnum.SCHEDULE.getStatus();
        if (isActive) {
            status = ObjectiveCycleStatusEnum.ACTIVE.getStatus();
        }

        final ObjectiveCycleVo objectiveCycleVo = new ObjectiveCycleVo();
        objectiveCycleVo.setId(0L);
        objectiveCycleVo.setCompanyId(companyId);
        objectiveCycleVo.setTitle(title);
        objectiveCycleVo.setMessage(message);
        objectiveCycleVo.setDuration("Quarterly");
        objectiveCycleVo.setStatus(status);
        objectiveCycleVo.setIsDeleted(Boolean.FALSE);

        // Grading is an opinion scale of size 10. Its low and high end labels are localized texts,
        // spliced into a JSON string built by hand.
        final String gradingSetting = "{\"start\":\"" + i18n.getText("com.lantetia.apps.okr.not.achieved.text") +
                "\",\"end\":\"" + i18n.getText("com.lantetia.apps.okr.achieved.text") + "\",\"size\":10}";
        objectiveCycleVo.setGradingSetting(gradingSetting);
        objectiveCycleVo.setGradingType(GradingTypeEnum.OPINION_SCALE.getType());
        objectiveCycleVo.setStartDate(startDate);
        objectiveCycleVo.setDueDate(dueDate);

        objectiveCycleService.add(companyId, objectiveCycleVo);
    }

    /**
     * Integer division snaps the month to the first month of its quarter. August is Calendar month
     * 7: 7/3 = 2, and 2*3 = 6, which is July. The day is then set to 1.
     */
    private Date getFirstDayOfQuarter(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(MONTH, ((cal.get(MONTH) / 3) * 3));
        cal.set(DATE, 1);
        return cal.getTime();
    }

    /**
     * The method starts from the first day of the quarter, so the day is 1 before the month moves
     * forward two. That prevents a lenient calendar from rolling a day such as the 31st into the
     * following month. July (6) + 2 gives September, and getActualMaximum sets the day to 30.
     */
    private Date getLastDayOfQuarter(Date date) {
        date = getFirstDayOfQuarter(date);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(MONTH, (cal.get(MONTH) + 2));
        cal.set(DATE, cal.getActualMaximum(DATE));
        return cal.getTime();
    }

    /**
     * Creates nine objective labels from the i18n keys "first" through "nine", in that order. Each
     * label uses the same type constant and the same false flag, and each gets its own create
     * call.
     */
    private void addDefaultLabels(final Long companyId) {
        LabelVo labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.first"), Label.OBJECTIVE_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.second"), Label.OBJECTIVE_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.third"), Label.OBJECTIVE_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.forth"), Label.OBJECTIVE_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.fifth"), Label.OBJECTIVE_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.sixth"), Label.OBJECTIVE_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.seventh"), Label.OBJECTIVE_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.eight"), Label.OBJECTIVE_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.okr.label.nine"), Label.OBJECTIVE_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);
    }

    /**
     * Every value is stored as a string. Booleans are written as "true" or "false", and structured
     * settings are written as JSON text, for the settings service to parse when they are read
     * back.
     */
    private void addDefaultSettings(final Long companyId) {
        SettingVo settingVo = new SettingVo(companyId, SettingsEnum.CREATE_OKR_LABEL.getSetting(), "false");
        settingService.save(companyId, settingVo);

        // okr visibility setting
        settingVo = new SettingVo(companyId, SettingsEnum.OKR_DEFAULT_VISIBILITY.getSetting(), "1");
        settingService.save(companyId, settingVo);

        // key result setting
        settingVo = new SettingVo(companyId, SettingsEnum.KR_ENABLED.getSetting(), "true");
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId, SettingsEnum.LINK_ISSUE_ACTION_METRIC.getSetting(), "false");
        settingService.save(companyId, settingVo);
        settingVo = new SettingVo(companyId, SettingsEnum.LINK_ISSUE_ACTION_TODO.getSetting(), "false");
        settingService.save(companyId, settingVo);

        // Epic progress has three sources. Sub-tasks are disabled, while linked issues and the
        // issue itself are enabled. All weightage and custom-field ids start at their type 1 / 0
        // defaults.
        settingVo = new SettingVo(companyId, SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting(),
                "{\"subTasks\": {\"enabled\": false,\"progressType\": 1,\"progressCustomFldId\": 0,\"weightageType\": 1,\"weightageCustomFldId\": 0,\"defaultWeightage\": 0},\"linkedIssues\": {\"enabled\": true,\"progressType\": 1,\"progressCustomFldId\": 0,\"weightageType\": 1,\"weightageCustomFldId\": 0,\"defaultWeightage\": 0},\"self\": {\"enabled\": true,\"progressType\": 1,\"progressCustomFldId\": 0}}");
        settingService.save(companyId, settingVo);

        // Non-epic progress has the same structure without the linkedIssues block.
        settingVo = new SettingVo(companyId, SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting(),
                "{\"subTasks\": {\"enabled\": false,\"progressType\": 1,\"progressCustomFldId\": 0,\"weightageType\": 1,\"weightageCustomFldId\": 0,\"defaultWeightage\": 0},\"self\": {\"enabled\": true,\"progressType\": 1,\"progressCustomFldId\": 0}}");
        settingService.save(companyId, settingVo);

        // This is a seven-field Quartz cron expression: second 0, minute 0, every sixth hour from
        // midnight, on any day. The job therefore fires at 00:00, 06:00, 12:00 and 18:00.
        settingVo = new SettingVo(companyId, SettingsEnum.JQL_CRON_EXPRESSION.getSetting(), "0 0 0/6 ? * * *");
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId, SettingsEnum.OKR_ENABLED.getSetting(), "true");
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId, SettingsEnum.DEFAULT_ISSUE_PANEL_ENABLED.getSetting(), "true");
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId, SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting(), "");
        settingService.save(companyId, settingVo);

        // Each DEFAULT_*_ENABLED flag is saved alongside its matching *_EXCEPTIONS setting, which
        // starts as an empty string.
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

        // Boolean.FALSE.toString() yields "false", the same form as the literal strings saved
        // above.
        settingVo = new SettingVo(companyId, SettingsEnum.SHOW_OKR_WEIGHT.getSetting(),  Boolean.FALSE.toString());
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId, SettingsEnum.SHOW_OKR_PROGRESS_CHART.getSetting(),  Boolean.TRUE.toString());
        settingService.save(companyId, settingVo);

    }

    /**
     * Ensures that the global "prm_okr_manage_setting" module exists, then creates one permission
     * row per role of this company. The module is looked up by its fixed id with no companyId, so
     * every company shares one module row, and only the first setup creates it.
     */
    private void addDefaultPermissions(final Long companyId) {
        // finding the module with provided id
        ServiceResponse<PermissionModules> manageSettingResponse = ServiceResponse.createInstance();
        PermissionModulesVo manageSettingVo = new PermissionModulesVo("prm_okr_manage_setting",
                "com.lantetia.apps.core.permissions.module.okr",
                "com.lantetia.apps.core.permissions.feature.okr.manage.setting",
                "com.lantetia.apps.core.permissions.submodule.generic",
                true, 1);
        // If the module is found, it is wrapped in a response so that both branches give the loop
        // below the same manageSettingResponse.getInstance() value.
        Optional<PermissionModules> manageSetting = permissionModulesService.findById(manageSettingVo.getId());

        if (manageSetting.isPresent()) {
            manageSettingResponse.setInstance(manageSetting.get());
        } else {
            // module creation
            manageSettingResponse = permissionModulesService.create(manageSettingVo);
        }

        // adding default permissions of featured module created above  to the all the existing roles
        List<Role> roles = roleService.findAll(companyId);

        for(Role role : roles) {
            // NO_ACCESS roles get no permission row at all. Every other role gets exactly one.
            if(!"NO_ACCESS".equals(role.getName())) {
                // okr settings module
                PermissionsVo manageSettingPermVo = new PermissionsVo();
                manageSettingPermVo.setRole(role);
                manageSettingPermVo.setPermModule(manageSettingResponse.getInstance());
                // USER and COMPANY_OKR are denied, while HR_ADMIN and SUPER_ADMIN are granted. A
                // role with any other name is still saved, with the permission left as the
                // PermissionsVo constructor sets it.
                if("USER".equals(role.getName()) || "COMPANY_OKR".equals(role.getName())) {
                    manageSettingPermVo.setPermission(Boolean.FALSE);
                } else if("HR_ADMIN".equals(role.getName()) || "SUPER_ADMIN".equals(role.getName())) {
                    manageSettingPermVo.setPermission(Boolean.TRUE);
                }
                permissionsService.create(companyId, manageSettingPermVo);
            }
        }

    }

    /**
     * Views are created only when the DAO reports no system view for this company with the value
     * 1, which is the same value passed to every ViewVo below. A repeat run therefore does not add
     * a second set.
     */
    private void addSystemView(final Long companyId) {
        final Boolean isPresent = viewDao.isSystemViewPresent(companyId, 1);
        if (Boolean.FALSE.equals(isPresent)) {
            // adding all okrs view
            ObjectiveFilterVo newFilterVo1 = new ObjectiveFilterVo();
            // The first view's filter lists all three objective levels, user, team and company.
            // Each later view keeps just one of those levels.
            List<Integer> levels = new ArrayList<>();
            levels.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue());
            levels.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue());
            levels.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue());
            newFilterVo1.setLevels(levels);
            final String filters1 = CustomObjectMapper.getJson(newFilterVo1);
            final String col = "title,owner,status,progress,dueDate";
            // StringUtils.join with no separator concatenates the two array items. The stored
            // column list is therefore "title,owner,status,progress,dueDate,", with a trailing
            // comma, and all four views share it.
            final String columns = StringUtils.join(new String[]{col, ","});
            View v1 = new ViewVo(null, companyId, null, i18n.getText("com.lantetia.apps.okrs.view.system.all"), 1, filters1, columns, Boolean.TRUE, SharedWithOptsEnum.ALL_USERS.getId().intValue());
            // The default sequence 1 to 4 sets the order of the views: all, company, team,
            // individual.
            v1.setDefaultSequence(1);
            viewDao.create(companyId, v1);

            // adding all company
            ObjectiveFilterVo newFilterVo2 = new ObjectiveFilterVo();
            List<Integer> levels2 = new ArrayList<>();
            levels2.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue());
            newFilterVo2.setLevels(levels2);
            final String filters2 = CustomObjectMapper.getJson(newFilterVo2);
            View v2 = new ViewVo(null, companyId, null, i18n.getText("com.lantetia.apps.okrs.view.system.company"), 1, filters2, columns, Boolean.TRUE, SharedWithOptsEnum.ALL_USERS.getId().intValue());
            v2.setDefaultSequence(2);
            viewDao.create(companyId, v2);

            // adding team
            ObjectiveFilterVo newFilterVo3 = new ObjectiveFilterVo();
            List<Integer> levels3 = new ArrayList<>();
            levels3.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue());
            newFilterVo3.setLevels(levels3);
            final String filters3 = CustomObjectMapper.getJson(newFilterVo3);
            View v3 = new ViewVo(null, companyId, null, i18n.getText("com.lantetia.apps.okrs.view.system.team"), 1, filters3, columns, Boolean.TRUE, SharedWithOptsEnum.ALL_USERS.getId().intValue());
            v3.setDefaultSequence(3);
            viewDao.create(companyId, v3);

            // only individual
            ObjectiveFilterVo newFilterVo4 = new ObjectiveFilterVo();
            List<Integer> levels4 = new ArrayList<>();
            levels4.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue());
            newFilterVo4.setLevels(levels4);
            final String filters4 = CustomObjectMapper.getJson(newFilterVo4);
            View v4 = new ViewVo(null, companyId, null, i18n.getText("com.lantetia.apps.okrs.view.system.individual"), 1, filters4, columns, Boolean.TRUE, SharedWithOptsEnum.ALL_USERS.getId().intValue());
            v4.setDefaultSequence(4);
            viewDao.create(companyId, v4);
        }
    }


    /**
     * The three scored statuses split the 0–10 range without gaps or overlap for whole numbers:
     * 7–10 on track, 4–6 lagging, 0–3 at risk. Each status name is the localized text for its enum
     * label key, and each has a fixed hex colour.
     */
    private void addDefaultConfStatusSettings(final Long companyId) {
        // init data for confidence setting
        ConfidenceStatusVo onTrackVo = ConfidenceStatusVo.init()
                .name(i18n.getText(ConfidenceStatusEnum.ON_TRACK.getLabelKey()))
                .colorCode("#14892c")
                .companyId(companyId)
                .confStatusType(ConfidenceStatusEnum.ON_TRACK.getType())
                .scoreRangeFrom(7)
                .scoreRangeTo(10).build();
        objectiveService.addConfStatusSetting(companyId, onTrackVo);

        ConfidenceStatusVo laggingVo = ConfidenceStatusVo.init()
                .name(i18n.getText(ConfidenceStatusEnum.LAGGING.getLabelKey()))
                .colorCode("#f6c342")
                .companyId(companyId)
                .confStatusType(ConfidenceStatusEnum.LAGGING.getType())
                .scoreRangeFrom(4)
                .scoreRangeTo(6).build();
        objectiveService.addConfStatusSetting(companyId, laggingVo);

        ConfidenceStatusVo atRiskVo = ConfidenceStatusVo.init()
                .name(i18n.getText(ConfidenceStatusEnum.AT_RISK.getLabelKey()))
                .colorCode("#d04437")
                .companyId(companyId)
                .confStatusType(ConfidenceStatusEnum.AT_RISK.getType())
                .scoreRangeFrom(0)
                .scoreRangeTo(3).build();
        objectiveService.addConfStatusSetting(companyId, atRiskVo);

        // The not-available and not-applicable statuses are built without any score range, so a
        // score never maps to them by band.
        ConfidenceStatusVo notAvailableVo = ConfidenceStatusVo.init()
                .name(i18n.getText(ConfidenceStatusEnum.NOT_AVAILABLE.getLabelKey()))
                .colorCode("#ababab")
                .companyId(companyId)
                .confStatusType(ConfidenceStatusEnum.NOT_AVAILABLE.getType()).build();
        objectiveService.addConfStatusSetting(companyId, notAvailableVo);

        ConfidenceStatusVo notApplicableVo = ConfidenceStatusVo.init()
                .name(i18n.getText(ConfidenceStatusEnum.NOT_APPLICABLE.getLabelKey()))
                .colorCode("#4a6785")
                .companyId(companyId)
                .confStatusType(ConfidenceStatusEnum.NOT_APPLICABLE.getType()).build();
        objectiveService.addConfStatusSetting(companyId, notApplicableVo);
    }


    /**
     * Company and team OKR types start enabled and individual OKRs start disabled. The individual
     * system view is still created above.
     */
    private void addDefaultOkrTypeEnabled(final Long companyId) {
        SettingVo settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_COMPANY_ENABLED.getSetting(),  Boolean.TRUE.toString());
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_TEAM_ENABLED.getSetting(),  Boolean.TRUE.toString());
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_INDIVIDUAL_ENABLED.getSetting(),  Boolean.FALSE.toString());
        settingService.save(companyId, settingVo);
    }
}
