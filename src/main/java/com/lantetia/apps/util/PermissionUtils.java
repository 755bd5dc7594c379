/*
 * Decides whether a user or role holds a permission by scanning the role's permission entries for
 * a module id and an optional option id. A check passes only when a matching entry exists and its
 * flag is Boolean TRUE. The user overloads hand the user's role to the role overloads, and the
 * two-argument forms pass a null option id.
 */
package com.lantetia.apps.util;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.permission.Permissions;

import java.util.Optional;
import java.util.Set;

public class PermissionUtils {

	private PermissionUtils() {}
	
	/**
	 * 
	 * @param loggedinUser
	 * @param permModuleId
	 * @return returns Boolean denoting whether the user has the permission module
	 */
	public static boolean hasPermission(User loggedinUser, String permModuleId) {
		// A null option id means only an entry for the module that carries no option can match.
		return hasPermission(loggedinUser, permModuleId, null);
	}
	
	public static boolean hasPermission(User loggedinUser, String permModuleId, String permOptsId) {
		// A null user or a user without a role is denied instead of throwing.
		if (loggedinUser != null && loggedinUser.getRole() != null) {
			return hasRolePermission(loggedinUser.getRole(), permModuleId, permOptsId);
		}
		return false;
	}
	
	public static boolean hasRolePermission(Role role, String permModuleId) {
		return hasRolePermission(role, permModuleId, null);
	}
	
	public static boolean hasRolePermission(Role role, String permModuleId, String permOptsId) {
		if(role != null && role.getPermissions() != null && permModuleId != null) {
			if(permOptsId != null) {
				Optional<Permissions> permission = getPermissionByModuleWithOption(role.getPermissions(), permModuleId, permOptsId);
				// Boolean.TRUE.equals makes a null flag count as denied.
				return permission.isPresent() && Boolean.TRUE.equals(permission.get().getPermission());
			} else {
				Optional<Permissions> permission = getPermissionByModule(role.getPermissions(), permModuleId);
				return permission.isPresent() && Boolean.TRUE.equals(permission.get().getPermission());
			}
		}
		return false;
	}
	
	public static Optional<Permissions> getPermissionByModule(Set<? extends Permissions> permissions, String permModuleId) {
		if(permissions != null && !permissions.isEmpty()) {
			for (Permissions permission : permissions) {
				// The first matching entry in the set's iteration order is returned, so duplicates
				// for one module resolve by set order.
				if( permission.getPermModule().getId().equals(permModuleId) && 
						permission.getPermOpts() == null ) {
					return Optional.ofNullable(permission);
				} 
			}
		}
		// Empty result for a null set, an empty set or no match.
		return Optional.ofNullable(null);
	}
	
	public static Optional<Permissions> getPermissionByModuleWithOption(Set<? extends Permissions> permissions, String permModuleId, String permOptsId) {
		if(permissions != null && !permissions.isEmpty()) {
			for (Permissions permission : permissions) {
				if( permission.getPermModule().getId().equals(permModuleId)  && 
						permission.getPermOpts() != null && 
						permOptsId.equals(permission.getPermOpts().getId()) ) {
					return Optional.ofNullable(permission);
				} 
			}
		}
		return Optional.ofNullable(null);
	}
	
}
