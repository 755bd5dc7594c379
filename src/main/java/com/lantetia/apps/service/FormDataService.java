package com.lantetia.apps.service;

/**
 * Contract for checking whether an objective is referenced by a form, scoped by company.
 */
public interface FormDataService {

	/***
	 * check if objective is used in any form or not.
	 * @param objectiveId
	 * @param companyId
	 * @return
	 */
	public boolean checkObjectiveUsedInForm(Long objectiveId, Long companyId);
}
