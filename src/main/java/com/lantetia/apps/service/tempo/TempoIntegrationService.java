package com.lantetia.apps.service.tempo;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.tempo.TempoWorklogVo;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Service for handling Tempo Application Integration
 */
public interface TempoIntegrationService {

	/**
	 * Tempo REST endpoints; the braced names are template variables filled by
	 * UriComponentsBuilder.buildAndExpand.
	 */
	final String WORKLOGS_URL = "https://api.tempo.io/4/worklogs";

	final String GET_HOLIDAY_SCHEME_URL = "https://api.tempo.io/4/holiday-schemes";

	final String ADD_HOLIDAY_URL = "https://api.tempo.io/4/holiday-schemes/{schemeId}/holidays";

	final String ADD_HOLIDAY_MEMBERS_URL = "https://api.tempo.io/4/holiday-schemes/{schemeId}/members";

	/**
	 * Despite the constant name, this targets a single holiday within a scheme, not scheme
	 * members.
	 */
	final String DELEET_HOLIDAY_MEMBERS_URL = "https://api.tempo.io/4/holiday-schemes/{schemeId}/holidays/{holidayId}";

	/**
	 * Save user supplied Tempo Access Token From Settings Page
	 * 
	 * @param companyId
	 *            Company ID
	 * @param loggedInUser
	 *            Logged in User
	 * @param token
	 *            User supplied token
	 */
	ServiceResponse<List<Setting>> saveToken(Long companyId, User loggedInUser, String token);

	/**
	 * Disable Tempo Integration
	 * 
	 * @param companyId
	 *            Company ID
	 * @param loggedInUser
	 *            Logged in User
	 */
	ServiceResponse<List<Setting>> disableIntegration(Long companyId, User loggedInUser);

	/**
	 * Post a Work Log to Tempo
	 * 
	 * @param companyId
	 *            Company ID
	 * @param worklog
	 *            Actual Work Log
	 * @param entityId
	 *            Entity ID recorded in the network log
	 * @param entityType
	 *            Network Entity Type enum
	 * @return Tempo Work Log ID, or 0 if none was created
	 */
	long postWorklog(Long companyId, TempoWorklogVo worklog, Long entityId, Integer entityType);

	/**
	 * Delete a Work Log from Tempo
	 * 
	 * @param companyId
	 *            Company ID
	 * @param tempoWorklogId
	 *            Tempo Work Log ID
	 * @param entityId
	 *            Entity ID recorded in the network log
	 * @param entityType
	 *            Network Entity Type enum
	 */
	void deleteWorklog(Long companyId, Long tempoWorklogId, Long entityId, Integer entityType);

	/**
	 * Find all Holiday Schemes configured in Tempo
	 * 
	 * @param companyId
	 *            Company ID
	 * @return Tempo Holiday Schemes JSON Object
	 */
	JsonObject findAllTempoHolidaySchemes(Long companyId);

	/**
	 * Synchronize the Holiday with Tempo
	 * 
	 * @param schemeId
	 *            Scheme ID configured in Tempo
	 * @param holidayId
	 *            Holiday ID configured in the System
	 * @param token
	 *            Tempo Access Token
	 * @param tempoHolidayJson
	 *            Tempo Holiday JSON to create Holiday
	 * 
	 * @return Tempo Holiday ID
	 */
	long synchHoliday(Long companyId, Long schemeId, Long holidayId, String token, String tempoHolidayJson);

	/**
	 * Synchronize Users with the Scheme ID configured in the System with a
	 * corresponding Tempo Scheme ID
	 * 
	 * @param schemeId
	 *            Scheme ID configured in the System
	 * @param tempoSchemeId
	 *            Corresponding Tempo Scheme ID
	 * @param token
	 *            Tempo Access Token
	 * @param accountIds
	 *            Account IDs to add to Scheme
	 */
	void synchHolidaySchemeMembers(Long companyId, Long schemeId, Long tempoSchemeId, String token, JsonObject accountIds);

	/**
	 * Delete Holiday from Tempo Scheme
	 * 
	 * @param holidayId
	 *            Holiday ID for logging purpose
	 * @param tempoSchemeId
	 *            Scheme ID to Deleted from
	 * @param tempoHolidayId
	 *            Holiday to delete
	 */
	void deleteHoliday(Long companyId, Long holidayId, Long tempoSchemeId, Long tempoHolidayId);
}
