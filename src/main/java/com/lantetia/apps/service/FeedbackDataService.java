package com.lantetia.apps.service;

/**
 * Goal Service for data dependency related to feedback
 *
 */
public interface FeedbackDataService {

	/**
	 * check if Objective/KR is associated with feedback
	 * @param objectiveId
	 * @param goaltype
	 * @param excludeDeletedObjectvie
	 * @return true if is associated, otherwise false
	 */
	public boolean isOkrAssociatedWithFeedback(Long objectiveId, String goaltype, boolean excludeDeletedObjectvie);
	
	/**
	 * Check if child KR is associated with feedback
	 * @param keyResultId the key result id
	 * @param companyId the company id
	 * @return true if is associated, otherwise false
	 */
	public boolean isChildKrAssociatedWithFeedback(Long keyResultId, Long companyId);
}
