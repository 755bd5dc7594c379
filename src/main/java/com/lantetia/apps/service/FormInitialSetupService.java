package com.lantetia.apps.service;

/**
 * The setup that each company starts with.
 */
public interface FormInitialSetupService {
	
	/**
	 * Create the default form setup for a company.
	 * 
	 * @param companyId the company id.
	 */
	void initSetup(Long companyId);

	

}
