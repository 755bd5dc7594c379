/*
 * Implements RoleMapper. A role is copied field by field, its permissions array becomes a set of
 * permission objects, and each permission in turn carries a converted module and option. Every
 * method returns a new object even for null input. The default methods on RoleMapper reach this
 * code through roleEnityToVo.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionModulesEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionOptionEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;
import com.lantetia.apps.vo.permission.PermissionsVo;

import java.util.HashSet;
import java.util.Set;

public class RoleMapperImpl implements RoleMapper {

    /**
     * Converts one permission and its nested module and option through the sibling methods; the
     * role field stays unset, matching the ignore rule on the interface.
     */
    @Override
    public PermissionsVo permissionsEntityToVo(PermissionsEntity permissionsEntity) {
        PermissionsVo permissionsVo = new PermissionsVo();

        if ( permissionsEntity != null ) {
            if ( permissionsEntity.getCreatedBy() != null ) {
                permissionsVo.setCreatedBy( permissionsEntity.getCreatedBy() );
            }
            if ( permissionsEntity.getCreated() != null ) {
                permissionsVo.setCreated( permissionsEntity.getCreated() );
            }
            if ( permissionsEntity.getModifiedBy() != null ) {
                permissionsVo.setModifiedBy( permissionsEntity.getModifiedBy() );
            }
            if ( permissionsEntity.getModified() != null ) {
                permissionsVo.setModified( permissionsEntity.getModified() );
            }
            if ( permissionsEntity.getId() != null ) {
                permissionsVo.setId( permissionsEntity.getId() );
            }
            if ( permissionsEntity.getPermission() != null ) {
                permissionsVo.setPermission( permissionsEntity.getPermission() );
            }
            // Module and option are converted only when present, so a permission without them
            // keeps null there rather than getting an empty object.
            if ( permissionsEntity.getPermModule() != null ) {
                permissionsVo.setPermModule( permissionModulesEntityToVo( permissionsEntity.getPermModule() ) );
            }
            if ( permissionsEntity.getPermOpts() != null ) {
                permissionsVo.setPermOpts( permissionOptionEntityToVo( permissionsEntity.getPermOpts() ) );
            }
        }

        return permissionsVo;
    }

    @Override
    public PermissionModulesVo permissionModulesEntityToVo(PermissionModulesEntity permissionsEntity) {
        PermissionModulesVo permissionModulesVo = new PermissionModulesVo();

        // A null module gives an empty module object; names and id are copied only when non-null.
        if ( permissionsEntity != null ) {
            if ( permissionsEntity.getId() != null ) {
                permissionModulesVo.setId( permissionsEntity.getId() );
            }
            if ( permissionsEntity.getModuleName() != null ) {
                permissionModulesVo.setModuleName( permissionsEntity.getModuleName() );
            }
            if ( permissionsEntity.getSubModuleName() != null ) {
                permissionModulesVo.setSubModuleName( permissionsEntity.getSubModuleName() );
            }
            if ( permissionsEntity.getPermName() != null ) {
                permissionModulesVo.setPermName( permissionsEntity.getPermName() );
            }
            // Sequence and edit flag are set unconditionally, without the null guard the other
            // fields get.
            permissionModulesVo.setSequence( permissionsEntity.getSequence() );
            permissionModulesVo.setCanEdit( permissionsEntity.getCanEdit() );
        }

        return permissionModulesVo;
    }

    /**
     * An option points to its module, which is converted again here. A permission holding both a
     * module and an option therefore gets two separate module objects, even when both come from
     * the same entity.
     */
    @Override
    public PermissionOptionVo permissionOptionEntityToVo(PermissionOptionEntity permissionsEntity) {
       PermissionOptionVo permissionOptionVo = new PermissionOptionVo();

        if ( permissionsEntity != null ) {
            if ( permissionsEntity.getId() != null ) {
                permissionOptionVo.setId( permissionsEntity.getId() );
            }
            if ( permissionsEntity.getPermModule() != null ) {
                permissionOptionVo.setPermModule( permissionModulesEntityToVo( permissionsEntity.getPermModule() ) );
            }
            if ( permissionsEntity.getOptionName() != null ) {
                permissionOptionVo.setOptionName( permissionsEntity.getOptionName() );
            }
            permissionOptionVo.setSequence( permissionsEntity.getSequence() );
        }

        return permissionOptionVo;
    }

    /**
     * Collects converted permissions into a hash set; permissions that compare equal after
     * conversion keep only one entry, so the set can be smaller than the array.
     */
    @Override
    public Set<PermissionsVo> permissionsEntityToVos(PermissionsEntity[] permissionsEntityArray) {
        if ( permissionsEntityArray == null ) {
            return new HashSet<>();
        }

        // Uses the same sizing as RoleMapper's user-role set: for 30 permissions, 30 / 0.75 = 40,
        // plus 1 gives 41; for 11 or fewer the floor of 16 applies.
        Set<PermissionsVo> set = new HashSet<PermissionsVo>( Math.max( (int) ( permissionsEntityArray.length / .75f ) + 1, 16 ) );
        for ( PermissionsEntity permissionsEntity : permissionsEntityArray ) {
            set.add( permissionsEntityToVo( permissionsEntity ) );
        }

        return set;
    }

    /**
     * Builds a role value object with its permission set. A null role gives an empty RoleVo, which
     * is what userRoleEntityToRoleVo returns for a link without a role.
     */
    @Override
    public RoleVo roleEnityToVo(RoleEntity role) {
        RoleVo roleVo = new RoleVo();

        if ( role != null ) {
            if ( role.getCreatedBy() != null ) {
                roleVo.setCreatedBy( role.getCreatedBy() );
            }
            if ( role.getCreated() != null ) {
                roleVo.setCreated( role.getCreated() );
            }
            if ( role.getModifiedBy() != null ) {
                roleVo.setModifiedBy( role.getModifiedBy() );
            }
            if ( role.getModified() != null ) {
                roleVo.setModified( role.getModified() );
            }
            if ( role.getId() != null ) {
                roleVo.setId( role.getId() );
            }
            if ( role.getName() != null ) {
                roleVo.setName( role.getName() );
            }
            if ( role.getLabel() != null ) {
                roleVo.setLabel( role.getLabel() );
            }
            if ( role.getIsDefault() != null ) {
                roleVo.setIsDefault( role.getIsDefault() );
            }
            if ( role.getDeleted() != null ) {
                roleVo.setDeleted( role.getDeleted() );
            }
            // The permission set is rebuilt on every call; the else branch keeps the field
            // non-null in every case.
            Set<? extends com.lantetia.apps.persistence.entity.permission.Permissions> set = permissionsEntityToVos( role.getPermissions() );
            if ( set != null ) {
                roleVo.setPermissions( set );
            }
            else {
                roleVo.setPermissions( new HashSet<>() );
            }
            // Both flags are copied without a null check, unlike the surrounding fields.
            roleVo.setCanEditPermissions( role.getCanEditPermissions() );
            roleVo.setIsSystem( role.getIsSystem() );
            if ( role.getDescription() != null ) {
                roleVo.setDescription( role.getDescription() );
            }
        }

        return roleVo;
    }
}
