/*
 * Reports the state of this plugin's license from the plugin license manager. checkLicense returns
 * a ValidationResult carrying one error message when there is no license or the license reports an
 * error, and no message when it is valid. isEvaluationLicence tells whether a present license is
 * an evaluation one.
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

    private final I18n i18n;
    private final PluginLicenseManager licenseManager;

    @Inject
    public LicenseServiceImpl(
            I18n i18n,
            @ComponentImport PluginLicenseManager licenseManager) {
        this.i18n = i18n;
        this.licenseManager = licenseManager;
    }

    @Override
    public ValidationResult checkLicense() {

        ValidationResult result = new ValidationResult();

        // getLicense() returns an optional value; get() is called only after isDefined() confirms
        // one is present.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = (PluginLicense) licenseManager.getLicense().get();
            if (pluginLicense.getError().isDefined()) {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.core.license.errors.invalid"));
            }
        } else {
            result.addErrorMessage(i18n.getText("com.lantetia.apps.core.license.errors.noLicense"));
        }

        return result;
    }

    @Override
    public boolean isEvaluationLicence() {
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = (PluginLicense) licenseManager.getLicense().get();
            return pluginLicense.isEvaluation();
        }

        // Having no license at all counts as not evaluation.
        return false;
    }


}
