/*
 * Declares one operation, initSetup, taking only a company id and returning nothing.
 */
package com.lantetia.apps.service;

public interface OkrInitialSetupService {

	public void initSetup(Long companyId);

}
