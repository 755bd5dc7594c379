/*
 * Declares per-company initial setup and default role creation, each keyed by company id.
 */
package com.lantetia.apps.service.settings;

public interface InitialSetupService {

    void initSetup(Long companyId);

    void addDefaultRoles(Long companyId);

}
