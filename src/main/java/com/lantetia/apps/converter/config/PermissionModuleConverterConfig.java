/*
 * Points to a PermissionOptionConverterConfig, which can point back here; both start as null.
 */
package com.lantetia.apps.converter.config;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PermissionModuleConverterConfig {
    PermissionOptionConverterConfig permissionOptionConverterConfig;
}
