/*
 * Spring component that imports Jira's PermissionManager through the spring scanner
 * ComponentImport annotation.
 */
package com.lantetia.apps.server.jira;

import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

@Component
public class ComponentImports {

	@ComponentImport
	private PermissionManager permissionMgr;
}
