/*
 * Validates the license and reports whether it is an evaluation licence.
 */
package com.lantetia.apps.service.common;

import com.lantetia.apps.vo.ValidationResult;

public interface LicenseService {

    ValidationResult checkLicense();

    boolean isEvaluationLicence();

}
