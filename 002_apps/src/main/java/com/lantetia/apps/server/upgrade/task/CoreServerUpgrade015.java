/*
 * Adds three public-calendar permission modules (create, edit and delete) under the calendar
 * module's generic submodule, and gives the edit and delete modules two options each.
 * createPermissionModule finds or creates a module and hands back an Optional, which
 * createPermissionOptions reads to choose option ids by the module's id. A module has to exist
 * before its options, because each option is built around the module entity. Every step looks up
 * the id first and creates only when it is missing, so running the task again leaves existing rows
 * as they are.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CoreServerUpgrade015 extends UpgradeTask {
	private static final Logger logger = LoggerFactory.getLogger(CoreServerUpgrade015.class);

	/**
	 * Version that getUpgradeVersion reports to the upgrade framework; the closing log message
	 * calls it VERSION_128.
	 */
	private UpgradeVersion upgradeVersion = UpgradeVersion.valueOf(128);
	private final PermissionOptionService permissionOptionService;
	private final PermissionModulesService permissionModulesService;

	// Public calendar permissions
	private static final String MODULE_NAME = "com.lantetia.apps.core.permissions.module.calendar";
	private static final String SUB_MODULE_GENERIC = "com.lantetia.apps.core.permissions.submodule.generic";

	/**
	 * ALWAYS and WHEN_OWNER are the two option names shared by the edit and delete modules,
	 * created with sequence 1 and 2.
	 */
	private static final String ALWAYS = "com.lantetia.apps.core.permissions.option.1";
	private static final String WHEN_OWNER = "com.lantetia.apps.core.permissions.option.2";

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return upgradeVersion;
	}

	@Inject
	public CoreServerUpgrade015(PermissionOptionService permissionOptionService, PermissionsService permissionsService,
			PermissionModulesService permissionModulesService) {
		this.permissionOptionService = permissionOptionService;
		this.permissionModulesService = permissionModulesService;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion version) {
		// The sequence values 1, 2 and 3 passed by these three steps order create, edit and delete
		// within the generic submodule.
		createPublicCalendarPerm();

		editPublicCalendarPerm();

		deletePublicCalendarPerm();

		logger.error("Upgrade VERSION_128 is executed");
	}

	private void createPublicCalendarPerm() {

		// The returned module is discarded, so create gets no options; createPermissionOptions
		// would skip this id in its default branch anyway.
		createPermissionModule("perm_cal_create_public_calendar", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.calendar.createPublicCalendar",
				SUB_MODULE_GENERIC, true, 1);

	}

	private void editPublicCalendarPerm() {

		Optional<PermissionModules> permModule = createPermissionModule("perm_cal_edit_public_calendar", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.calendar.editPublicCalendar",
				SUB_MODULE_GENERIC, true, 2);

		createPermissionOptions(permModule);

	}

	private void deletePublicCalendarPerm() {

		Optional<PermissionModules> permModule = createPermissionModule("perm_cal_delete_public_calendar", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.calendar.deletePublicCalendar",
				SUB_MODULE_GENERIC, true, 3);

		createPermissionOptions(permModule);

	}

	/**
	 * Find-or-create by moduleId: an existing module is returned as is, without comparing or
	 * updating its fields. When create's response has a null instance, the result is empty and the
	 * caller adds no options.
	 */
	private Optional<PermissionModules> createPermissionModule(String moduleId, String moduleName, String permName,
			String subModuleName, boolean canEdit, int sequence) {
		Optional<PermissionModules> permModuleOpt = permissionModulesService.findById(moduleId);
		if (!permModuleOpt.isPresent()) {
			PermissionModulesVo permModulesvo = new PermissionModulesVo(moduleId, moduleName, permName, subModuleName,
					canEdit, sequence);
			ServiceResponse<PermissionModules> response = permissionModulesService.create(permModulesvo);
			// ofNullable keeps a null instance from the create response from throwing; it just
			// yields an empty Optional.
			permModuleOpt = Optional.ofNullable(response.getInstance());
		}

		return permModuleOpt;
	}

	/**
	 * Same find-or-create pattern keyed on optionId; an existing option is not changed, and the
	 * create response is not inspected.
	 */
	private void createPermissionOption(String optionId, PermissionModules module, String optionName, int sequence) {
		Optional<PermissionOption> permissionOptionOpt = permissionOptionService.findById(optionId);
		if (!permissionOptionOpt.isPresent()) {
			PermissionOptionVo permOPtVo = new PermissionOptionVo(optionId, module, optionName, sequence);
			permissionOptionService.create(permOPtVo);
		}
	}

	/**
	 * Does nothing for an empty Optional. Otherwise the module id picks the option pair, e.g.
	 * "perm_cal_delete_public_calendar" yields the _for_any option (ALWAYS, 1) and the _for_owner
	 * option (WHEN_OWNER, 2).
	 */
	private void createPermissionOptions(Optional<PermissionModules> moduleOpt) {
		if (moduleOpt.isPresent()) {
			PermissionModules permModule = moduleOpt.get();
			switch (permModule.getId()) {

			case "perm_cal_edit_public_calendar":
				createPermissionOption("perm_cal_edit_public_calendar_for_any", permModule, ALWAYS, 1);
				createPermissionOption("perm_cal_edit_public_calendar_for_owner", permModule, WHEN_OWNER, 2);
				break;

			case "perm_cal_delete_public_calendar":
				createPermissionOption("perm_cal_delete_public_calendar_for_any", permModule, ALWAYS, 1);
				createPermissionOption("perm_cal_delete_public_calendar_for_owner", permModule, WHEN_OWNER, 2);
				break;

			// Any other id, including perm_cal_create_public_calendar, gets no options.
			default:
				break;
			}
		}
	}

}
