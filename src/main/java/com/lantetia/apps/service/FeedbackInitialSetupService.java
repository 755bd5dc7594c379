/*
 * Declares a single step that prepares feedback setup for one company.
 */
package com.lantetia.apps.service;

public interface FeedbackInitialSetupService {

	void initSetup(Long companyId);
}
