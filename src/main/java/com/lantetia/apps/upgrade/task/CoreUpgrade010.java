/*
 * Sets up unit management for upgrade version 65. createDefaultUnitPermissions grants the
 * prm_comp_dir_manage_units module to the SUPER_ADMIN and HR_ADMIN roles. upgrade then saves
 * SUPPORT_MULTIPLE_UNITS as "false" for the company. Grants are written only where no permission
 * exists yet for the role and module, so repeated runs add no duplicates. The setting is saved
 * whether or not the module exists, since a missing module only ends the helper.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionsVo;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CoreUpgrade010 extends UpgradeTask {

    /**
     * Version reported through getUpgradeVersion and named in the closing log line.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(65);
    private final PermissionModulesService permissionModulesService;
    private final PermissionsService permissionsService;
    private final SettingService settingService;
    private final RoleService roleService;
    private Logger logger = LoggerFactory.getLogger(CoreUpgrade010.class);

    @Inject
    public CoreUpgrade010(PermissionModulesService permissionModulesService, PermissionsService permissionsService,SettingService settingService, RoleService roleService) {
        this.permissionModulesService = permissionModulesService;
        this.permissionsService =  permissionsService;
        this.settingService = settingService;
        this.roleService = roleService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        createDefaultUnitPermissions(companyId);
        // Boolean.FALSE.toString() yields "false", the text that Boolean.parseBoolean reads back
        // as false.
        SettingVo vo = new SettingVo(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), Boolean.FALSE.toString());
        settingService.save(companyId, vo);
        logger.error("Upgrade VERSION_65 is executed");
    }

    private void createDefaultUnitPermissions(Long companyId){
        // Roles are loaded before the module lookup, so they are fetched even when the method then
        // returns early; a null list is treated as empty by the loop.
        List<Role> roles = roleService.findAll(companyId);
        Optional<PermissionModules> unitOpt = permissionModulesService.findById("prm_comp_dir_manage_units");
        if(!unitOpt.isPresent()) return;
        PermissionModules module = unitOpt.get();
        for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
            // A role with a null name makes this String switch throw NullPointerException, which
            // would also stop the setting save in upgrade. Names other than the two admin names
            // are skipped.
            switch(role.getName()){
                case "SUPER_ADMIN":
                case "HR_ADMIN" :
                    createPermission(companyId,role,module);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Grants the module with the enabled flag TRUE and no option, and is skipped when a permission
     * for this role and module already exists.
     */
    private void createPermission(Long companyId, Role role, PermissionModules module) {
        Optional<Permissions> permOptional = permissionsService.findByRoleIdWithPermission(companyId,
                role.getId(), module.getId());
        if(!permOptional.isPresent()){
            PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE, PermissionModulesVo.populate(module), null);
            permissionsService.create(companyId, permissionsVo);
        }
    }
}
