/*
 * Groups the module and option configs for permissions. Lombok generates both constructors and the
 * accessors, and both fields start as null.
 */
package com.lantetia.apps.converter.config;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PermissionConverterConfig {
    PermissionModuleConverterConfig permissionModuleConverterConfig;
    PermissionOptionConverterConfig permissionOptionConverterConfig;
}
