/*
 * Serves the single-page app shell. A request first passes an authentication gate that may answer
 * with a redirect or a 401. A page name is then chosen from the page parameter after license,
 * onboarding and per-company feature checks, and a pending database migration overrides that
 * choice. The chosen page, the request parameters, the build version and the company's app version
 * go into a map that the Velocity template app.vm renders. Company settings are read on each
 * request through the authenticated user's company id.
 */
package com.lantetia.apps.controller;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.service.common.VelocityRenderer;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.migration.MigrationService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.ValidationResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class CorePageController {
	private static final Logger logger = LoggerFactory.getLogger(CorePageController.class);

	private final AuthenticationContext authenticationContext;
	private final LicenseService licenseService;
	private final VelocityRenderer velocityRenderer;
	private final SettingService settingService;
	private final JiraService jiraService;
	private final MigrationService migrationService;
	private final Environment env;
	/**
	 * Read once from the application properties in the constructor and passed to every rendered
	 * page as version.
	 */
	private String version;

	public CorePageController(AuthenticationContext authenticationContext, LicenseService licenseService,
			VelocityRenderer velocityRenderer, SettingService settingService, JiraService jiraService,
			MigrationService migrationService, Environment env,
			ApplicationPropertiesProvider applicationPropertiesProvider) {
		this.authenticationContext = authenticationContext;
		this.licenseService = licenseService;
		this.velocityRenderer = velocityRenderer;
		this.settingService = settingService;
		this.jiraService = jiraService;
		this.migrationService = migrationService;
		this.env = env;
		this.version = applicationPropertiesProvider.getValue("app.version");
	}

	/**
	 * Order matters: the gate runs first, and if it committed the response by a redirect or
	 * sendError, nothing more may be written, so the method returns before touching the template.
	 */
	public void renderPage(HttpServletRequest req, HttpServletResponse resp) {
		try {
			authenticateAndRedirect(req, resp);
			if (resp.isCommitted()) {
				return;
			}
			Map<String, Object> contextParamsMap = new HashMap<>();
			String page = getPage(req, resp);
			// Any status other than 0 or 3 replaces whatever page getPage chose, including the
			// blacklisted and licenseerror pages, with the migration page.
			int migrationStatus = getMigrationStatus();
			if (migrationStatus == 0 || migrationStatus == 3) {
				// do nothing
			} else {
				// redirect to db migration
				page = "migration";
			}
			contextParamsMap.put("isIframeMetricsPublish", env.getProperty("enable.iframe.metrics.publish"));
			contextParamsMap.put("migrationStatus", migrationStatus);
			contextParamsMap.put("page", page);
			// NumberUtils.toLong yields 0 for a missing or non-numeric pid, so pid=abc reaches the
			// template as 0.
			Long projectId = NumberUtils.toLong(req.getParameter("pid"));
			contextParamsMap.put("projectId", projectId);
			// A missing optional parameter becomes an empty string, so these four keys always have
			// a value in the template map.
			String issueKey = Optional.ofNullable(req.getParameter("issueKey")).orElse("");
			contextParamsMap.put("issueKey", issueKey);
			String actionType = Optional.ofNullable(req.getParameter("actionType")).orElse("");
			contextParamsMap.put("actionType", actionType);
			String dashboardId = Optional.ofNullable(req.getParameter("dashboardId")).orElse("");
			contextParamsMap.put("dashboardId", dashboardId);
			String dashboardItemId = Optional.ofNullable(req.getParameter("dashboardItemId")).orElse("");
			contextParamsMap.put("dashboardItemId", dashboardItemId);
			contextParamsMap.put("version", version);
			// Only a logged-in user's company gets currentAppVersion; the key is left out when
			// there is no user or the version is blank.
			if (authenticationContext.getUser() != null) {
				String currentAppVersion = jiraService
						.getCurrentAppVersion(authenticationContext.getUser().getCompanyId());
				if (!StringUtils.isBlank(currentAppVersion)) {
					// Keeps only the second dot-separated part, so 2.15.0 gives 15.
					String[] split = currentAppVersion.split("\\.");
					contextParamsMap.put("currentAppVersion", split[1]);
				}
			}
			velocityRenderer.renderTemplate(req, resp, "/templates/com/lantetia/apps/pages/app.vm", contextParamsMap);
		} catch (IOException e) {
			logger.error("Error in doGet", e);
		}
	}

	/**
	 * For the configurations page, the Jira admin check alone decides, and non-admins get 401.
	 * Every other page needs a user, looked up in onboarding mode for the onboarding page. Without
	 * one, the client is sent to Jira's login URL, or gets 401 when that URL is blank. A passing
	 * request leaves the response uncommitted.
	 */
	private void authenticateAndRedirect(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String page = req.getParameter("page");
		boolean onboarding = "onboarding".equals(page);
		if ("configurations".equals(page)) {
			if (!jiraService.isJiraAdmin(authenticationContext.getCompanyId())) {
				// HTTP Error 401
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		} else if (authenticationContext.getUser(onboarding) == null) {
			// not logged in
			String redirectUrl = jiraService.getLoginRedirectUrl(req);
			if (org.apache.commons.lang3.StringUtils.isNotBlank(redirectUrl)) {
				// redirect to login page
				resp.sendRedirect(redirectUrl);
			} else {
				// HTTP Error 401
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		}
	}

	/**
	 * Picks the page in priority order. License errors from getErrors yield blacklisted, and any
	 * other error yields licenseerror, both with status 400. Next, onboarding becomes directory
	 * once the company's initial setup is done. Otherwise the named feature is checked, and a
	 * disabled one yields featuredisabled. Unknown page names pass through unchanged.
	 */
	private String getPage(HttpServletRequest req, HttpServletResponse resp) {
		String page = req.getParameter("page");
		ValidationResult result = licenseService.checkLicense();
		if (!result.getErrors().isEmpty()) {
			addDebugLogs(page, true);
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			// add a blacklisted page warning
			page = "blacklisted";
		} else if (result.hasAnyErrors()) {
			addDebugLogs(page, false);
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			// add a license error warning
			page = "licenseerror";
		} else if ("onboarding".equals(page) && authenticationContext.getUser() != null) {
			// skip onboarding once the initial setup is done
			boolean initialSetupDone = settingService.isFeatureEnable(authenticationContext.getUser().getCompanyId(),
					SettingsEnum.INITIAL_SETUP.getSetting());
			if (initialSetupDone) {
				page = "directory";
			}
		}else {
			Long projectId;
			boolean isEnabled = true;
			// defaultString avoids switching on null; a null page falls to default and is returned
			// as null.
			switch (StringUtils.defaultString(page)) {
			case "calendar":
				isEnabled = isFeatureEnabled(SettingsEnum.CALENDAR_ENABLED.getSetting());
				break;
			case "leaves":
				isEnabled = isFeatureEnabled(SettingsEnum.LEAVE_ENABLED.getSetting());
				break;
			case "feedback":
				isEnabled = isFeatureEnabled(SettingsEnum.FEEDBACK_ENABLED.getSetting());
				break;
			case "forms":
				isEnabled = isFeatureEnabled(SettingsEnum.FORM_ENABLED.getSetting());
				break;
			case "okr":
				isEnabled = isFeatureEnabled(SettingsEnum.OKR_ENABLED.getSetting());
				break;
			case "issuedetails":
				projectId = NumberUtils.toLong(req.getParameter("pid"));
				isEnabled = isIssuePanelEnabled(projectId);
				break;
			default:
				break;
			}
			if (!isEnabled) {
				page = "featuredisabled";
			}
		}
		return page;
	}

	private void addDebugLogs(String page, boolean isBlackListPage) {
		logger.debug("###### CorePageController renderPage bad request logs start");
		// Replaces line breaks and tabs so a request value cannot split or forge log lines. A null
		// page is logged as empty.
		page = StringUtils.defaultString(page).replaceAll("[\n\r\t]", "_");
		logger.debug("The bad request is for page = {}", page);
		logger.debug("The bad request is for company id = {}", Optional.ofNullable(authenticationContext.getUser())
				.map(User::getCompanyId).orElse(0L));
		logger.debug("The black listed page returns = {}", isBlackListPage);
		logger.debug("###### CorePageController renderPage bad request logs end");
	}

	/**
	 * A feature counts as enabled unless a logged-in user's company has the setting stored. In
	 * that case Boolean.valueOf decides, so TRUE or true enables it and any other text, such as
	 * yes, disables it.
	 */
	private boolean isFeatureEnabled(String settingKey) {
		boolean enabled = true;
		if (authenticationContext.getUser() != null) {
			Optional<Setting> featureEnabled = settingService.findByKey(authenticationContext.getUser().getCompanyId(),
					settingKey);
			if (featureEnabled.isPresent()) {
				enabled = Boolean.valueOf(featureEnabled.get().getValue()).booleanValue();
			}
		}
		return enabled;
	}
	
	/**
	 * Unlike isFeatureEnabled, the default here is off: a missing default setting, or any value
	 * other than exactly true, gives false. That default, the project id and the stored exceptions
	 * text (null when absent) go to CommonUtils.isProjectSettingAccess, whose answer is returned.
	 */
	private boolean isIssuePanelEnabled(Long projectId) {
		Optional<Setting> issueEnabled = settingService.findByKey(authenticationContext.getUser().getCompanyId(), SettingsEnum.DEFAULT_ISSUE_PANEL_ENABLED.getSetting());
		Boolean isIssuePanelEnabled=issueEnabled.isPresent()? issueEnabled.get().getValue().equals("true"):Boolean.FALSE;
		Optional<Setting> issueSetting = settingService.findByKey(authenticationContext.getUser().getCompanyId(), SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting());
		String settingJsonStr=issueSetting.isPresent()?issueSetting.get().getValue():null;
		return CommonUtils.isProjectSettingAccess(projectId, settingJsonStr, isIssuePanelEnabled,null);
	}
	
	private int getMigrationStatus() {
		return migrationService.getMigrationStatus();
		
	}
	
	
}
