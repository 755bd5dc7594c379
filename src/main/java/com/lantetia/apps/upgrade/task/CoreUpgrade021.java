/*
 * Upgrade step that adds two options, with sequences 1 and 2, under the permission module
 * "prm_comp_dir_view_users". It then gives the second option, "prm_comp_dir_show_all_users", to
 * that module's existing permission rows for the company's roles when those rows hold no option
 * yet. upgrade creates the options first, then loads the company's roles and the module, and
 * passes each role not named "NO_ACCESS" to updatePermission. An option is created only when its
 * id is not found, so running the step again adds no second copy. If the module is missing,
 * neither the options nor any permission change.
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
public class CoreUpgrade021 extends UpgradeTask {
    /**
     * Version number reported through getUpgradeVersion.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(143);
    private final PermissionModulesService permModulesService;
    private final RoleService roleService;
    private final PermissionsService permService;
    private final PermissionOptionService permOptionService; 
    private Logger logger = LoggerFactory.getLogger(CoreUpgrade021.class);
    
    /**
     * Message keys stored as the names of the two new options: this one gets sequence 1 and
     * SHOW_ALL_USERS gets sequence 2.
     */
    private static final String SHOW_ONLY_ACTIVE_USERS = "com.lantetia.apps.core.permissions.option.38";
    private static final String SHOW_ALL_USERS = "com.lantetia.apps.core.permissions.option.39";

    
    @Inject
    public CoreUpgrade021(PermissionModulesService permissionModulesService, RoleService roleService,
                          PermissionsService permissionsService, PermissionOptionService  permissionOptionService) {
        this.roleService = roleService;
        this.permModulesService = permissionModulesService;
        this.permService = permissionsService;
        this.permOptionService = permissionOptionService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        
        // This has to run before the role loop, because updatePermission assigns the
        // show-all-users option only if it can already be found.
        createOptionForViewUsersInCompanyDirectory();
        List<Role> roles = roleService.findAll(companyId);
        Optional<PermissionModules> permOpt = permModulesService.findById("prm_comp_dir_view_users");
        if (permOpt.isPresent()) {
            PermissionModules module = permOpt.get();
            updateOptionValueForExstingInstallations(companyId, roles, module);
        }
        logger.error("Upgrade VERSION_143 is executed");
    }

    private void updateOptionValueForExstingInstallations(Long companyId, List<Role> roles, PermissionModules module) {
        // A null role list is treated as empty, so nothing is updated; a role named exactly
        // "NO_ACCESS" is skipped and keeps its current permission.
        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            if (!"NO_ACCESS".equals(role.getName())) {
                updatePermission(companyId, role, module);
            }
        }
    }

    private void createOptionForViewUsersInCompanyDirectory() {
        //Create two corresponding permission options
        Optional<PermissionModules> permissionModulesOpt = permModulesService.findById("prm_comp_dir_view_users");
        if (!permissionModulesOpt.isPresent()) {
            return;
        }
        createPermissionOption("prm_comp_dir_show_only_active_users", permissionModulesOpt.get(), SHOW_ONLY_ACTIVE_USERS, 1);
        createPermissionOption("prm_comp_dir_show_all_users", permissionModulesOpt.get(), SHOW_ALL_USERS, 2);
    }

    /**
     * Inserts the option only when no option with optionId exists; an existing option is left as
     * it is, even if its module, name or sequence differ from the arguments.
     */
    private void createPermissionOption(String optionId, PermissionModules permissionModules, String optionName, int sequence) {
        Optional<PermissionOption> permissionOptionOpt = permOptionService.findById(optionId);
        if (!permissionOptionOpt.isPresent()) {
            PermissionOptionVo permOPtVo = new PermissionOptionVo(optionId, permissionModules, optionName, sequence);
            permOptionService.create(permOPtVo);
        } 
        
    }

    /**
     * Changes only a permission row that is found for this company, role and module and whose
     * option is null, so rows that already hold an option keep it. The new value object is rebuilt
     * from the role, the row's existing permission value and the module, plus the show-all-users
     * option. The found row's id is set on it before it is passed to update.
     */
    private void updatePermission(Long companyId, Role role, PermissionModules module) {
        Optional<Permissions> permOpt = permService.findByRoleIdWithPermission(companyId, role.getId(), module.getId());
        if (permOpt.isPresent() && permOpt.get().getPermOpts() == null) {
            Optional<PermissionOption> option = permOptionService.findById("prm_comp_dir_show_all_users");
            if (option.isPresent()) {
                PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role),  
                        permOpt.get().getPermission(), PermissionModulesVo.populate(module), 
                                                                PermissionOptionVo.populate(option.get()));
                permissionsVo.setId(permOpt.get().getId());
                permService.update(companyId, permissionsVo);
            }
        }
    }
}
