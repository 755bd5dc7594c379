/*
 * Jira web condition that decides whether the issue details panel appears for a project. It takes
 * the project from the JiraHelper or, failing that, from the request's projectKey parameter. It
 * then reads the default-enabled setting and the per-project exceptions setting, and
 * CommonUtils.isProjectSettingAccess combines them with the project id. No project, or any
 * exception along the way, hides the panel.
 */
package com.lantetia.apps.server.jira.conditions;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.baseconditions.BaseCondition;

import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * The class checks Issue details Permission
 */

@Component
public class HasIssueDetailsPermission extends AbstractWebCondition implements BaseCondition {

	private final ProjectManager projectManager;
	private final SettingService settingService;

	@Inject
	public HasIssueDetailsPermission(@ComponentImport final ProjectManager projectManager,
			final SettingService settingService) {
		super();
		this.projectManager = projectManager;
		this.settingService = settingService;
	}

	@Override
	public boolean shouldDisplay(final ApplicationUser user, final JiraHelper jiraHelper) {
		boolean result = false;

		try {
			Project proj = jiraHelper.getProject();

			if (proj == null) {
				// Fallback for pages whose helper carries no project; a blank or unknown key
				// leaves proj null and the result false.
				final String projectKey = jiraHelper.getRequest().getParameter("projectKey");
				if (StringUtils.isNotBlank(projectKey)) {
					proj = projectManager.getProjectByCurrentKey(projectKey);
				}
			}

			if (proj != null) {
				final Optional<Setting> issueEnabled = settingService.findByKey(null,
						SettingsEnum.DEFAULT_ISSUE_PANEL_ENABLED.getSetting());
				// Only the exact string "true" enables the default; "TRUE" or a missing setting
				// gives false.
				final Boolean isIssuePanelEnabled = issueEnabled.isPresent()
						? issueEnabled.get().getValue().equals("true")
						: Boolean.FALSE;
				final Optional<Setting> issueSetting = settingService.findByKey(null,
						SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting());
				// Passed as null when the exceptions setting is absent.
				final String settingJsonStr = issueSetting.isPresent() ? issueSetting.get().getValue() : null;
				result = CommonUtils.isProjectSettingAccess(proj.getId(), settingJsonStr, isIssuePanelEnabled, null);
			}
		} catch (Exception e) {
			// Any failure, such as a missing request or a setting with a null value, hides the
			// panel.
			result = false;
		}
		return result;
	}

}
