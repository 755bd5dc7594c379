/*
 * Reports this plugin's license state from the plugin manager's PluginLicenseManager. checkLicense
 * turns a missing license, or one that reports an error, into a localized error message on a
 * ValidationResult. isEvaluationLicence tells whether the installed license is an evaluation one.
 */
package com.lantetia.apps.server.service.common;

import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.vo.ValidationResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class LicenseServiceImpl implements LicenseService {
	@Inject
	public LicenseServiceImpl(
                                 I18n i18n, @ComponentImport PluginLicenseManager licenseManager) {
		this.i18n = i18n;
		this.licenseManager = licenseManager;
	}

	private final I18n i18n;
	private final PluginLicenseManager licenseManager;

	@Override
	public ValidationResult checkLicense() {
		// If no error message is added, the license is present and reports no error.
		ValidationResult result = new ValidationResult();
		if (licenseManager.getLicense().isDefined()) {
			PluginLicense pluginLicense = licenseManager.getLicense().get();

			// A license that reports an error is treated as invalid
			if (pluginLicense.getError().isDefined()) {
				result.addErrorMessage(
						i18n.getText("com.lantetia.apps.core.license.errors.invalid"));
			}
		} else {
			// A missing license gets the noLicense message, never the invalid one.
			result.addErrorMessage(i18n.getText("com.lantetia.apps.core.license.errors.noLicense"));
		}
		return result;
	}

	@Override
	public boolean isEvaluationLicence() {
		// Having no license at all counts as not being an evaluation license.
		if (licenseManager.getLicense().isDefined()) {
			PluginLicense pluginLicense = licenseManager.getLicense().get();
			return pluginLicense.isEvaluation();
		} else {
			return false;
		}
	}
}
