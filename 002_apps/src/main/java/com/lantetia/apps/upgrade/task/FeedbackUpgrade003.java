/*
 * Upgrade task for version 46 that grants default feedback and feedback-request permissions to a
 * company's roles. upgrade loads the company's roles once and passes them to eight helpers, one
 * per permission module. Each helper looks up its module by id and returns unchanged if it is
 * absent; otherwise it picks one or two options per role name and passes them to createPermission.
 * createPermission writes a grant only when the role lacks one for that module and option and the
 * option exists, so a rerun adds only missing grants. Roles with other names than the four listed
 * get nothing.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;
import com.lantetia.apps.vo.permission.PermissionsVo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FeedbackUpgrade003 extends UpgradeTask {
	private UpgradeVersion uv = UpgradeVersion.valueOf(46);
	private final PermissionModulesService permissionModulesService;
	private final RoleService roleService;
	private final PermissionsService permissionsService;
	private final PermissionOptionService permissionOptionService;
	private Logger logger = LoggerFactory.getLogger(FeedbackUpgrade003.class);

	@Inject
	public FeedbackUpgrade003(PermissionModulesService permissionModulesService, RoleService roleService,
			PermissionsService permissionsService, PermissionOptionService permissionOptionService) {
		this.roleService = roleService;
		this.permissionModulesService = permissionModulesService;
		this.permissionsService = permissionsService;
		this.permissionOptionService = permissionOptionService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// The one role list is shared by all helpers, and each helper treats a null list as empty.
		List<Role> roles = roleService.findAll(companyId);

		// feedback permissions
		addDefaultGiveFeedbackPermissions(companyId, roles);
		addDefaultViewFeedbackPermissions(companyId, roles);
		addDefaultEditFeedbackPermissions(companyId, roles);
		addDefaultDeleteFeedbackPermissions(companyId, roles);
		addDefaultEditFeedbackSharingPermissions(companyId, roles);

		// feedback request
		addDefaultRequestFeedbackPermissions(companyId, roles);
		addDefaultViewFeedbackRequestPermissions(companyId, roles);
		addDefaultDeleteFeedbackRequestPermissions(companyId, roles);

		// Completion is logged at error level after all helpers return.
		logger.error("Upgrade VERSION_46 is executed");
	}

	/**
	 * The existing-grant check keys on company, role id, module id and option id; a new grant is
	 * always created enabled with Boolean.TRUE.
	 */
	private void createPermission(Long companyId, Role role, PermissionModules module, String optionId) {
		Optional<Permissions> permOptional = permissionsService.findPermission(companyId, role.getId(), module.getId(),
				optionId);
		if (!permOptional.isPresent()) {
			Optional<PermissionOption> option = permissionOptionService.findById(optionId);
			// An option id with no stored option skips the grant without any report.
			if (option.isPresent()) {
				PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE,
						PermissionModulesVo.populate(module), PermissionOptionVo.populate(option.get()));
				permissionsService.create(companyId, permissionsVo);
			}
		}
	}

	/**
	 * Give-feedback create module: all four known roles get the for_any option.
	 */
	private void addDefaultGiveFeedbackPermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_give_create");
		if (!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		// A switch with no default leaves roles with any other name untouched.
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch (role.getName()) {
			case "SUPER_ADMIN":
			case "HR_ADMIN":
			case "COMPANY_OKR":
			case "USER":
				createPermission(companyId, role, module, "prm_feed_give_create_for_any");
				break;
			}
		}
	}

	/**
	 * View module: SUPER_ADMIN gets for_any, and HR_ADMIN, COMPANY_OKR and USER get the
	 * for_creator and for_shared options as two separate grants.
	 */
	private void addDefaultViewFeedbackPermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_give_view");
		if (!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch (role.getName()) {
			case "SUPER_ADMIN":
				createPermission(companyId, role, module, "prm_feed_give_view_for_any");
				break;
			case "HR_ADMIN":
			case "COMPANY_OKR":
			case "USER":
				createPermission(companyId, role, module, "prm_feed_give_view_for_creator");
				createPermission(companyId, role, module, "prm_feed_give_view_for_shared");
				break;
			}
		}
	}

	/**
	 * Edit module: every known role, SUPER_ADMIN included, gets only the for_creator option.
	 */
	private void addDefaultEditFeedbackPermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_give_edit");
		if (!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch (role.getName()) {
			case "SUPER_ADMIN":
			case "HR_ADMIN":
			case "COMPANY_OKR":
			case "USER":
				createPermission(companyId, role, module, "prm_feed_give_edit_for_creator");
				break;
			}
		}
	}

	/**
	 * Delete module has three tiers: SUPER_ADMIN for_any, HR_ADMIN creator plus shared,
	 * COMPANY_OKR and USER creator only.
	 */
	private void addDefaultDeleteFeedbackPermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_give_delete");
		if (!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch (role.getName()) {
			case "SUPER_ADMIN":
				createPermission(companyId, role, module, "prm_feed_give_delete_for_any");
				break;
			case "HR_ADMIN":
				createPermission(companyId, role, module, "prm_feed_give_delete_for_creator");
				createPermission(companyId, role, module, "prm_feed_give_delete_for_shared");
				break;
			case "COMPANY_OKR":
			case "USER":
				createPermission(companyId, role, module, "prm_feed_give_delete_for_creator");
				break;
			}
		}
	}

	/**
	 * Edit-sharing module uses the same three tiers as delete, each grant written only if the
	 * option id passed at that call exists.
	 */
	private void addDefaultEditFeedbackSharingPermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_give_edit_sharing");
		if (!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch (role.getName()) {
			case "SUPER_ADMIN":
				createPermission(companyId, role, module, "prm_feed_give_edit_sharing_for_any");
				break;
			case "HR_ADMIN":
				createPermission(companyId, role, module, "prm_feed_give_edit_sharing_for_creator");
				createPermission(companyId, role, module, "prm_feed_give_edit_shar_for_shared");
				break;
			case "COMPANY_OKR":
			case "USER":
				createPermission(companyId, role, module, "prm_feed_give_edit_sharing_for_creator");
				break;
			}
		}
	}

	/**
	 * Request-feedback create module: all four known roles get for_any, as for giving feedback.
	 */
	private void addDefaultRequestFeedbackPermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_req_create");
		if (!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch (role.getName()) {
			case "SUPER_ADMIN":
			case "HR_ADMIN":
			case "COMPANY_OKR":
			case "USER":
				createPermission(companyId, role, module, "prm_feed_req_create_for_any");
				break;
			}
		}
	}

	/**
	 * Request view module: SUPER_ADMIN gets for_any, and the other known roles get the for_creator
	 * and for_req_receiver options.
	 */
	private void addDefaultViewFeedbackRequestPermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_req_view");
		if (!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch (role.getName()) {
			case "SUPER_ADMIN":
				createPermission(companyId, role, module, "prm_feed_req_view_for_any");
				break;
			case "HR_ADMIN":
			case "COMPANY_OKR":
			case "USER":
				createPermission(companyId, role, module, "prm_feed_req_view_for_creator");
				createPermission(companyId, role, module, "prm_feed_req_view_for_req_receiver");
				break;
			}
		}
	}

	/**
	 * Request delete module: SUPER_ADMIN gets for_any and the other known roles get for_creator
	 * only, with no shared tier as in the give-feedback delete module.
	 */
	private void addDefaultDeleteFeedbackRequestPermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_req_delete");
		if (!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch (role.getName()) {
			case "SUPER_ADMIN":
				createPermission(companyId, role, module, "prm_feed_req_delete_for_any");
				break;
			case "HR_ADMIN":
			case "COMPANY_OKR":
			case "USER":
				createPermission(companyId, role, module, "prm_feed_req_delete_for_creator");
				break;
			}
		}
	}
}
