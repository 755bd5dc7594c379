/*
 * Renders the application's single page template for a servlet request, after deciding which page
 * name the template should show. renderPage first calls authenticateAndRedirect, which may send a
 * 401 or a login redirect, and stops if that committed the response. getPage then picks the page:
 * license problems override it with a 400 status, onboarding becomes directory once initial setup
 * is done, and gated pages become featuredisabled when their setting is off. A migration status
 * then overrides the page again. Finally, request parameters and version data go into a map that
 * app.vm is rendered with.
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
     * Read once from app.version when the bean is built and passed unchanged to every render.
     */
    private String version;

    public CorePageController(AuthenticationContext authenticationContext,
            LicenseService licenseService,
            VelocityRenderer velocityRenderer,
            SettingService settingService,
            JiraService jiraService,
            MigrationService migrationService,
            Environment env,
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
     * The steps must run in this order, because authentication may commit the response before any
     * page logic runs. An IOException is only logged; no error status is sent for it.
     */
    public void renderPage(HttpServletRequest req, HttpServletResponse resp) {
        try {
            authenticateAndRedirect(req, resp);
            // sendError and sendRedirect commit the response, so rendering the template afterwards
            // would try to write to a response that is already closed.
            if (resp.isCommitted()) {
                return;
            }

            Map<String, Object> contextParamsMap = new HashMap<>();
            // getPage may set status 400 for license errors, but the template is still rendered
            // under that status.
            String page = getPage(req, resp);

            int migrationStatus = getMigrationStatus();
            // Any status other than 0 or 3 shows the migration page
            if (migrationStatus != 0 && migrationStatus != 3) {
                page = "migration";
            }

            contextParamsMap.put("isIframeMetricsPublish", env.getProperty("enable.iframe.metrics.publish"));
            contextParamsMap.put("migrationStatus", migrationStatus);
            contextParamsMap.put("page", page);
            // toLong yields 0 for a missing or non-numeric pid, e.g. "abc" gives 0L.
            Long projectId = NumberUtils.toLong(req.getParameter("pid"));
            contextParamsMap.put("projectId", projectId);
            // Missing parameters become empty strings, so the template always receives a non-null
            // value for these keys.
            String issueKey = Optional.ofNullable(req.getParameter("issueKey")).orElse("");
            contextParamsMap.put("issueKey", issueKey);
            String actionType = Optional.ofNullable(req.getParameter("actionType")).orElse("");
            contextParamsMap.put("actionType", actionType);

            String dashboardId = Optional.ofNullable(req.getParameter("dashboardId")).orElse("");
            contextParamsMap.put("dashboardId", dashboardId);
            String dashboardItemId = Optional.ofNullable(req.getParameter("dashboardItemId")).orElse("");
            contextParamsMap.put("dashboardItemId", dashboardItemId);
            contextParamsMap.put("version", version);
            if (authenticationContext.getUser() != null) {
                String currentAppVersion =
                        jiraService.getCurrentAppVersion(authenticationContext.getUser().getCompanyId());
                if (!StringUtils.isBlank(currentAppVersion)) {
                    // The version is split on literal dots and only the second segment is kept,
                    // e.g. "2.14.3" stores "14"; the value must contain at least one dot.
                    String[] split = currentAppVersion.split("\\.");
                    contextParamsMap.put("currentAppVersion", split[1]);
                }
            }

            velocityRenderer.renderTemplate(req, resp, "/templates/com/lantetia/apps/pages/app.vm",
                    contextParamsMap);

        } catch (IOException e) {
            logger.error("Error in doGet", e);
        }
    }

    /**
     * The configurations page is gated only by the Jira admin check on the company id and skips
     * the user lookup. Every other page needs a user, and whether the page is onboarding is passed
     * to that lookup.
     */
    private void authenticateAndRedirect(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String page = req.getParameter("page");
        boolean onboarding = "onboarding".equals(page);

        if ("configurations".equals(page)) {
            if (!jiraService.isJiraAdmin(authenticationContext.getCompanyId())) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
        } else if (authenticationContext.getUser(onboarding) == null) {
            String redirectUrl = jiraService.getLoginRedirectUrl(req);
            // Without a login URL the caller gets a plain 401 instead of a redirect.
            if (StringUtils.isNotBlank(redirectUrl)) {
                resp.sendRedirect(redirectUrl);
            } else {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
    }

    /**
     * Returns the requested page name, or a replacement for it. License checks come first and win
     * over everything else. The feature checks run only when the license is fine. A null page
     * stays null unless a license error replaces it.
     */
    private String getPage(HttpServletRequest req, HttpServletResponse resp) {
        String page = req.getParameter("page");

        ValidationResult result = licenseService.checkLicense();
        // An error list that is not empty is checked first, so a result that would match both
        // branches maps to blacklisted rather than licenseerror.
        if (!result.getErrors().isEmpty()) {
            addDebugLogs(page, true);
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            page = "blacklisted";
        } else if (result.hasAnyErrors()) {
            addDebugLogs(page, false);
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            page = "licenseerror";
        } else {
            // Onboarding with no user falls through to the switch, hits the default case, and
            // stays onboarding.
            if ("onboarding".equals(page) && authenticationContext.getUser() != null) {
                boolean initialSetupDone = settingService.isFeatureEnable(authenticationContext.getUser().getCompanyId(),
                        SettingsEnum.INITIAL_SETUP.getSetting());
                if (initialSetupDone) {
                    page = "directory";
                }
            } else {
                boolean enabled = true;
                // A null page parameter is treated like an unlisted page.
                // Unlisted pages are always enabled.
                switch (StringUtils.defaultString(page)) {
                    case "calendar":
                        enabled = isFeatureEnabled(SettingsEnum.CALENDAR_ENABLED.getSetting());
                        break;
                    case "leaves":
                        enabled = isFeatureEnabled(SettingsEnum.LEAVE_ENABLED.getSetting());
                        break;
                    case "feedback":
                        enabled = isFeatureEnabled(SettingsEnum.FEEDBACK_ENABLED.getSetting());
                        break;
                    case "forms":
                        enabled = isFeatureEnabled(SettingsEnum.FORM_ENABLED.getSetting());
                        break;
                    case "okr":
                        enabled = isFeatureEnabled(SettingsEnum.OKR_ENABLED.getSetting());
                        break;
                    case "issuedetails": {
                        // A missing pid becomes 0, and that 0 is what the project-level check
                        // receives.
                        Long projectId = NumberUtils.toLong(req.getParameter("pid"));
                        enabled = isIssuePanelEnabled(projectId);
                        break;
                    }
                    default:
                        break;
                }
                if (!enabled) {
                    page = "featuredisabled";
                }
            }
        }
        return page;
    }

    /**
     * Add debug logs for the bad request
     */
    private void addDebugLogs(String page, boolean isBlackListPage) {
        logger.debug("###### CorePageController renderPage bad request logs start");
        page = StringUtils.defaultString(page).replaceAll("[\n\r\t]", "_");
        logger.debug("The bad request is for page = {}", page);
        logger.debug("The bad request is for company id = {}",
                Optional.ofNullable(authenticationContext.getUser()).map(User::getCompanyId).orElse(0L));
        logger.debug("The black listed page returns = {}", isBlackListPage);
        logger.debug("###### CorePageController renderPage bad request logs end");
    }

    /**
     * A feature is on by default: it is off only when a user exists and a stored setting parses as
     * false. Boolean.valueOf ignores case, so "TRUE" gives true and "yes" gives false.
     */
    private boolean isFeatureEnabled(String settingKey) {
        boolean enabled = true;
        if (authenticationContext.getUser() != null) {
            Optional<Setting> featureEnabled = settingService.
                    findByKey(authenticationContext.getUser().getCompanyId(), settingKey);
            if (featureEnabled.isPresent()) {
                enabled = Boolean.valueOf(featureEnabled.get().getValue());
            }
        }

        return enabled;
    }

    /**
     * Expects authenticationContext.getUser() to be non-null. The company-wide default and a
     * per-project exception string are both handed to CommonUtils.isProjectSettingAccess, which
     * makes the decision for projectId.
     */
    private boolean isIssuePanelEnabled(Long projectId) {
        Optional<Setting> issueEnabled = settingService.
                findByKey(authenticationContext.getUser().getCompanyId(),
                        SettingsEnum.DEFAULT_ISSUE_PANEL_ENABLED.getSetting());
        // Unlike isFeatureEnabled, this is a case-sensitive match and an absent setting means off,
        // so "True" or no row both give false.
        Boolean isIssuePanelEnabled = issueEnabled.isPresent() ? issueEnabled.get().getValue().equals("true") : Boolean.FALSE;

        Optional<Setting> issueSetting = settingService.
                findByKey(authenticationContext.getUser().getCompanyId(),
                        SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting());
        // The exceptions value is passed through unparsed, and null when no setting is stored.
        String settingJsonStr = issueSetting.isPresent() ? issueSetting.get().getValue() : null;
        return CommonUtils.isProjectSettingAccess(projectId, settingJsonStr, isIssuePanelEnabled, null);
    }

    private int getMigrationStatus() {
        return migrationService.getMigrationStatus();
    }
}
