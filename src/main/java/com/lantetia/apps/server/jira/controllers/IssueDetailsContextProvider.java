package com.lantetia.apps.server.jira.controllers;

import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.service.common.StaticResourceProvider;
import com.lantetia.apps.service.migration.MigrationService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.ValidationResult;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.ContextProvider;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * The Class IssueDetailsContextProvider.
 */
@Component
public class IssueDetailsContextProvider implements ContextProvider {

	/** The Constant RESOURCES_KEY. */
	private static final String RESOURCES_KEY = "resources";

	/** The velocity request context factory. */
	private final VelocityRequestContextFactory velocityRequestContextFactory;

	/** The authentication context. */
	private final AuthenticationContext authenticationContext;

	/** The i 18 n. */
	private final I18n i18n;

	/** The static resource provider. */
	private final StaticResourceProvider staticResourceProvider;

	/** The common utils. */
	private final CommonUtils commonUtils;

	/** The application properties provider. */
	private final ApplicationPropertiesProvider applicationPropertiesProvider;

	/** The license service. */
	private final LicenseService licenseService;

	/** The migration service. */
	private final MigrationService migrationService;

	/**
	 * Instantiates a new issue details context provider.
	 *
	 * @param authenticationContext             the authentication context
	 * @param i18n                              the i 18 n
	 * @param velocityRequestContextFactory     the velocity request context factory
	 * @param staticResourceProvider            the static resource provider
	 * @param commonUtils                       the common utils
	 * @param applicationPropertiesProvider     the application properties provider
	 * @param licenseService                    the license service
	 * @param migrationService                  the migration service
	 */
	@Inject
	public IssueDetailsContextProvider(AuthenticationContext authenticationContext, I18n i18n,
			@ComponentImport VelocityRequestContextFactory velocityRequestContextFactory,
			StaticResourceProvider staticResourceProvider, CommonUtils commonUtils,
			ApplicationPropertiesProvider applicationPropertiesProvider, LicenseService licenseService,
			MigrationService migrationService) {
		this.authenticationContext = authenticationContext;
		this.i18n = i18n;
		this.velocityRequestContextFactory = velocityRequestContextFactory;
		this.staticResourceProvider = staticResourceProvider;
		this.commonUtils = commonUtils;
		this.applicationPropertiesProvider = applicationPropertiesProvider;
		this.licenseService = licenseService;
		this.migrationService = migrationService;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.plugin.web.ContextProvider#init(java.util.Map)
	 */
	public void init(Map<String, String> params) throws PluginParseException {
	}

	/* (non-Javadoc)
	 * @see com.atlassian.plugin.web.ContextProvider#getContextMap(java.util.Map)
	 */
	@Override
	public Map<String, Object> getContextMap(Map<String, Object> context) {
		// default is the issue details page
		String page = "issuedetails";
		// current migration status
		final int migrationStatus = getMigrationStatus();
		// if migration is pending
		if (migrationStatus != 0 && migrationStatus != 3) {
			// move to the migrations page
			page = "migration";
		}
		// validate license and prepare for license error page in case
		final ValidationResult result = licenseService.checkLicense();
		// The license check runs after the migration check, so a license error page takes
		// precedence over the migration page.
		if (result.hasAnyErrors()) {
			// if license is expired or invalid
			page = "licenseerror";
		}
		// i18n related
		context.put("i18n", i18n);
		// resources
		context.put("resourcesPath", new StringBuilder()
				.append(velocityRequestContextFactory.getJiraVelocityRequestContext().getBaseUrl())
				.append("/download/resources/").append(commonUtils.getPluginKey()).append(":").append(RESOURCES_KEY)
				.toString());
		// host details
		context.put("isCloud", false);
		// host details
		context.put("hostBaseUrl", velocityRequestContextFactory.getJiraVelocityRequestContext().getBaseUrl());
		// addon details
		context.put("addonKey", commonUtils.getPluginKey());
		// static resource provider
		context.put("staticResourceProvider", staticResourceProvider);
		// user details
		context.put("userKey",
				authenticationContext.getUser() != null ? authenticationContext.getUser().getKey() : "");
		// user locale
		context.put("locale",
				authenticationContext.getUser() != null ? authenticationContext.getUser().getLocale() : "");
		// addon modules
		context.put("appModules", applicationPropertiesProvider.getValue("app.modules"));
		// addon endpoint
		context.put("appEndPointAlias", applicationPropertiesProvider.getValue("app.endpoint.alias"));
		// page saved in context
		context.put("page", page);
		// if project is present in context
		if (context.get("project") != null) {
			// Only set when a project is in the incoming context; templates must handle projectId
			// being absent.
			long projectId = ((Project) context.get("project")).getId();
			// project id saved in the context
			context.put("projectId", projectId);
		}
		// issue key
		Issue currentIssue = ((Issue) context.get("issue"));
		// The incoming context must hold an "issue", otherwise this throws a NullPointerException;
		// the provider assumes it is only used on issue pages.
		context.put("issueKey", currentIssue.getKey());
		// Always "issuedetails", even when the page was switched to migration or license error
		// above.
		context.put("actionType", "issuedetails");
		return context;
	}

	/**
	 * Gets the migration status.
	 *
	 * @return the migration status
	 */
	private int getMigrationStatus() {
		// Status values 0 and 3 are the only ones treated as not pending; any other value routes
		// to the migration page.
		return migrationService.getMigrationStatus();
	}
}
