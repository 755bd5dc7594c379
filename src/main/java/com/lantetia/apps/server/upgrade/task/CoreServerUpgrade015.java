/*
 * Registers three calendar permission modules (create, edit and delete public calendar) under the
 * calendar module and generic sub-module. The edit and delete modules each get two options: one
 * keyed by ALWAYS and one by WHEN_OWNER. Every record is looked up by id first and created only
 * when absent, so a repeated run leaves existing rows as they are. Options are added only from the
 * Optional that module creation returns, so they are skipped when no module instance comes back.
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
	 * Version reported to the upgrade framework through getUpgradeVersion.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(128);
	private final PermissionOptionService permissionOptionService;
	private final PermissionModulesService permissionModulesService;

	private static final String MODULE_NAME = "com.lantetia.apps.core.permissions.module.calendar";
	private static final String SUB_MODULE_GENERIC = "com.lantetia.apps.core.permissions.submodule.generic";
	/**
	 * Option name keys shared by the edit and delete modules; each module gives ALWAYS sequence 1
	 * and WHEN_OWNER sequence 2.
	 */
	private static final String ALWAYS = "com.lantetia.apps.core.permissions.option.1";
	private static final String WHEN_OWNER = "com.lantetia.apps.core.permissions.option.2";

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Inject
	public CoreServerUpgrade015(final PermissionOptionService permissionOptionService,
			final PermissionsService permissionsService, final PermissionModulesService permissionModulesService) {
		this.permissionOptionService = permissionOptionService;
		this.permissionModulesService = permissionModulesService;
	}

	@Override
	public void upgrade(final Long companyId, final UpgradeVersion mv) {
		// The three modules get sequences 1, 2 and 3 in the order of these calls.
		createPublicCalendarPerm();
		editPublicCalendarPerm();
		deletePublicCalendarPerm();
		logger.error("Upgrade VERSION_128 is executed");
	}

	private void createPublicCalendarPerm() {
		// create public calendar perm
		createPermissionModule("perm_cal_create_public_calendar", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.calendar.createPublicCalendar", SUB_MODULE_GENERIC, true,
				1);
	}

	private void editPublicCalendarPerm() {
		// edit public calendar perm
		Optional<PermissionModules> permModule = createPermissionModule("perm_cal_edit_public_calendar", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.calendar.editPublicCalendar", SUB_MODULE_GENERIC, true,
				2);
		createPermissionOptions(permModule);
	}

	private void deletePublicCalendarPerm() {
		// delete public calendar perm
		Optional<PermissionModules> permModule = createPermissionModule("perm_cal_delete_public_calendar", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.calendar.deletePublicCalendar", SUB_MODULE_GENERIC, true,
				3);
		createPermissionOptions(permModule);
	}

	/**
	 * Returns the stored module when the id already exists, even if its other fields differ from
	 * the arguments, because nothing is updated. Otherwise it creates the module and wraps the
	 * response instance. A null instance gives an empty Optional, which makes
	 * createPermissionOptions do nothing.
	 */
	private Optional<PermissionModules> createPermissionModule(final String moduleId, final String moduleName,
			final String permName, final String subModuleName, final boolean canEdit, final int sequence) {
		Optional<PermissionModules> permModuleOpt = permissionModulesService.findById(moduleId);
		if (!permModuleOpt.isPresent()) {
			PermissionModulesVo permModulesvo = new PermissionModulesVo(moduleId, moduleName, permName, subModuleName,
					canEdit, sequence);
			ServiceResponse<PermissionModules> response = permissionModulesService.create(permModulesvo);
			permModuleOpt = Optional.ofNullable(response.getInstance());
		}
		return permModuleOpt;
	}

	private void createPermissionOption(final String optionId, final PermissionModules module, final String optionName,
			final int sequence) {
		// Same find-then-create guard as for modules; the create response is not checked.
		Optional<PermissionOption> permissionOptionOpt = permissionOptionService.findById(optionId);
		if (!permissionOptionOpt.isPresent()) {
			PermissionOptionVo permOPtVo = new PermissionOptionVo(optionId, module, optionName, sequence);
			permissionOptionService.create(permOPtVo);
		}
	}

	/**
	 * Chooses the option pair from the module id. The create module falls to default and gets no
	 * options, and an empty Optional skips everything.
	 */
	private void createPermissionOptions(final Optional<PermissionModules> moduleOpt) {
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
			default:
				break;
			}
		}
	}
}
