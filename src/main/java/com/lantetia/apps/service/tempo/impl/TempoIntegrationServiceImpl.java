/*
 * Connects a company to the Tempo REST API: it keeps the access token and an enabled flag as
 * company settings, and uses that token to post or delete worklogs, holidays and holiday scheme
 * members. saveToken and disableIntegration first require settings-page permission, and saveToken
 * also probes the worklogs endpoint before anything is saved. Each outbound call builds a fresh
 * RestTemplate with bearer and JSON headers, records the request and the response or stack trace
 * in a network log entry, and catches exceptions from the call so callers get 0, null or nothing
 * instead of an error. postWorklog, findAllTempoHolidaySchemes and deleteHoliday check the enabled
 * setting first; deleteWorklog, synchHoliday and synchHolidaySchemeMembers do not.
 */
package com.lantetia.apps.service.tempo.impl;

import com.lantetia.apps.enums.NetworkEntityEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.log.NetworkLogService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.service.tempo.TempoIntegrationService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.log.NetworkLogVo;
import com.lantetia.apps.vo.settings.SettingVo;
import com.lantetia.apps.vo.tempo.TempoWorklogVo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class TempoIntegrationServiceImpl implements TempoIntegrationService {

	/**
	 * JSON field read from a worklog-creation response, and also the key under which a deleted
	 * worklog id is recorded in the network log.
	 */
	private static final String TEMPO_WORKLOG_ID = "tempoWorklogId";

	private static final String ID = "id";

	/**
	 * Placeholder name that UriComponentsBuilder substitutes into the {schemeId} segment of the
	 * holiday URL templates.
	 */
	private static final String SCHEME_ID = "schemeId";

	private static final Logger logger = LoggerFactory.getLogger(TempoIntegrationServiceImpl.class);

	private final SettingService settingService;

	private final I18n i18n;

	private final NetworkLogService networkLogService;

	private final CommonUtils commonUtils;

	@Inject
	public TempoIntegrationServiceImpl(final SettingService settingService, final I18n i18n,
			final NetworkLogService networkLogService, final CommonUtils commonUtils) {
		this.settingService = settingService;
		this.i18n = i18n;
		this.networkLogService = networkLogService;
		this.commonUtils = commonUtils;
	}

	@Override
	public ServiceResponse<List<Setting>> saveToken(final Long companyId, final User loggedInUser,
			final String token) {
		final ServiceResponse<List<Setting>> response = ServiceResponse.createInstance();
		// A permission failure returns before validateToken, so no outside call is made for a user
		// who may not change settings.
		validatePermission(response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}
		validateToken(token, response);
		if (!response.hasAnyErrors()) {
			// The token is stored and the integration marked enabled only when the probe produced
			// no error.
			updateSettingAndSetResponse(companyId, response, token, true);
		}
		return response;
	}

	private void validateToken(final String token, final ServiceResponse<List<Setting>> response) {
		// A blank token fails as a required field without any network call.
		if (StringUtils.isBlank(token)) {
			response.addError("token", i18n.getText("com.lantetia.apps.core.field.is.required"));
			return;
		}
		boolean valid = true;
		try {
			RestTemplate restTemplate = new RestTemplate();
			HttpHeaders headers = new HttpHeaders();
			headers.setBearerAuth(token);
			headers.setContentType(MediaType.APPLICATION_JSON);
			HttpEntity<String> httpEntity = new HttpEntity<String>(headers);
			UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(WORKLOGS_URL);
			// limit=1 keeps the probe response as small as possible; only authentication matters,
			// not the returned worklogs.
			uriBuilder.queryParam("limit", 1);
			ResponseEntity<String> result = restTemplate.exchange(uriBuilder.build().toString(), HttpMethod.GET, httpEntity,
					String.class);
			valid = result.getStatusCode() == HttpStatus.OK;
		} catch (Exception e) {
			logger.error("Error in validateToken", e);
			valid = false;
		}
		if (!valid) {
			response.addError("token", i18n.getText("com.lantetia.apps.tempo.token.invalid"));
		}
	}

	@Override
	public ServiceResponse<List<Setting>> disableIntegration(final Long companyId, final User loggedInUser) {
		final ServiceResponse<List<Setting>> response = ServiceResponse.createInstance();
		validatePermission(response, loggedInUser);
		if (!response.hasAnyErrors()) {
			// Disabling stores an empty token together with enabled=false, using the same two
			// saves as saveToken.
			updateSettingAndSetResponse(companyId, response, "", false);
		}
		return response;
	}

	private void updateSettingAndSetResponse(final Long companyId, final ServiceResponse<List<Setting>> response, final String tokenKey,
			final boolean isEnabled) {
		// Two separate setting saves: the token first, then the enabled flag as the text "true" or
		// "false"; the response list holds their instances in that order.
		final ServiceResponse<Setting> token = settingService.save(companyId,
				new SettingVo(companyId, SettingsEnum.TEMPO_ACCESS_TOKEN.getSetting(), tokenKey));
		final ServiceResponse<Setting> setting = settingService.save(companyId, new SettingVo(companyId,
				SettingsEnum.TEMPO_INTEGRATION_ENABLED.getSetting(), String.valueOf(isEnabled)));

		response.setInstance(Arrays.asList(token.getInstance(), setting.getInstance()));
	}

	private void validatePermission(final ServiceResponse<List<Setting>> response, final User loggedInUser) {
		// Adds a general error message rather than a field error, which callers detect through
		// hasAnyErrors.
		if (!DirectoryPermission.hasShowSettingPage(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
	}

	@Override
	public long postWorklog(final Long companyId, final TempoWorklogVo worklog, final Long entityId, final Integer entityType) {
		// Stays 0 when the integration is disabled, when the status is not 200, when the body
		// lacks tempoWorklogId, or when the call throws.
		long tempoWorklogId = 0l;
		if (settingService.isFeatureEnable(companyId, SettingsEnum.TEMPO_INTEGRATION_ENABLED.getSetting())) {
			final NetworkLogVo log = new NetworkLogVo(null, companyId, entityId, entityType, WORKLOGS_URL,
					HttpMethod.POST.toString());
			try {
				final Optional<Setting> settingOpt = settingService.findByKey(companyId,
						SettingsEnum.TEMPO_ACCESS_TOKEN.getSetting());
				// A missing token setting becomes an empty bearer token, so the request is still
				// sent rather than stopped here.
				final String token = settingOpt.map(Setting::getValue).orElse("");
				RestTemplate restTemplate = new RestTemplate();
				HttpHeaders headers = new HttpHeaders();
				headers.setBearerAuth(token);
				headers.setContentType(MediaType.APPLICATION_JSON);
				String body = CustomObjectMapper.getJson(worklog);
				log.setRequest(body);
				HttpEntity<String> request = new HttpEntity<String>(body, headers);
				ResponseEntity<String> result = restTemplate.exchange(WORKLOGS_URL, HttpMethod.POST, request, String.class);
				// Only a 200 status records the body and reads the id; another 2xx status such as
				// 201 leaves the log response unset and returns 0.
				if (result.getStatusCode() == HttpStatus.OK) {
					log.setResponse(result.getBody());
					final JsonElement response = JsonParser.parseString(result.getBody());
					// For a body like {"tempoWorklogId": 42} the method returns 42; a JSON array
					// or an object without that field keeps 0.
					if (response.isJsonObject() && response.getAsJsonObject() != null && response.getAsJsonObject().has(TEMPO_WORKLOG_ID)) {
						tempoWorklogId = response.getAsJsonObject().get(TEMPO_WORKLOG_ID).getAsLong();
					}
				}
			} catch (Exception e) {
				logger.error("Error posting worklog with data = {}", worklog, e);
				log.setResponse(CommonUtils.getStackTraceString(e));
			}
			// The log entry is written once after the try, whether the call succeeded, returned
			// another status, or threw.
			networkLogService.createLog(companyId, log);
		}
		return tempoWorklogId;
	}

	@Override
	public void deleteWorklog(final Long companyId, final Long tempoWorklogId, final Long entityId, final Integer entityType) {
		// No enabled check is made here, so a delete is attempted with the stored token even after
		// the integration is disabled.
		final NetworkLogVo log = new NetworkLogVo(null, companyId, entityId, entityType, WORKLOGS_URL, HttpMethod.DELETE.toString());
		try {
			final JsonObject obj = new JsonObject();
			// This JSON exists only for the network log; the DELETE itself is sent without a body.
			obj.addProperty(TEMPO_WORKLOG_ID, tempoWorklogId);
			log.setRequest(obj.toString());
			final Optional<Setting> settingOpt = settingService.findByKey(companyId, SettingsEnum.TEMPO_ACCESS_TOKEN.getSetting());
			final String token = settingOpt.map(Setting::getValue).orElse("");
			RestTemplate restTemplate = new RestTemplate();
			HttpHeaders headers = new HttpHeaders();
			headers.setBearerAuth(token);
			headers.setContentType(MediaType.APPLICATION_JSON);

			HttpEntity<String> request = new HttpEntity<String>(headers);
			final UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(WORKLOGS_URL);
			// Appends the id as a path segment, e.g. id 42 gives the worklogs URL followed by /42.
			uriBuilder.pathSegment(String.valueOf(tempoWorklogId));
			ResponseEntity<String> result = restTemplate.exchange(uriBuilder.toUriString(), HttpMethod.DELETE, request,
					String.class);
			log.setResponse(result.getBody());
			// A 204 is treated as success; any status is only logged, and nothing is reported to
			// the caller.
			if (HttpStatus.NO_CONTENT == result.getStatusCode()) {
				logger.info("Successfully deleted worklog for id = {}", tempoWorklogId);
			} else if (HttpStatus.NOT_FOUND == result.getStatusCode()) {
				logger.error("Could not find worklog for id = {}", tempoWorklogId);
			}
		} catch (Exception e) {
			logger.error("Error deleting worklog for id = {}", tempoWorklogId, e);
			log.setResponse(CommonUtils.getStackTraceString(e));
		}
		networkLogService.createLog(companyId, log);
	}

	@Override
	public JsonObject findAllTempoHolidaySchemes(final Long companyId) {
		// Returns null when the integration is disabled, on a non-200 status, or on any exception,
		// so callers have to null-check the result.
		if (settingService.isFeatureEnable(companyId, SettingsEnum.TEMPO_INTEGRATION_ENABLED.getSetting())) {
			try {
				final Optional<Setting> settingOpt = settingService.findByKey(companyId,
						SettingsEnum.TEMPO_ACCESS_TOKEN.getSetting());
				final String token = settingOpt.map(Setting::getValue).orElse("");
				RestTemplate restTemplate = new RestTemplate();
				HttpHeaders headers = new HttpHeaders();
				headers.setBearerAuth(token);
				headers.setContentType(MediaType.APPLICATION_JSON);
				HttpEntity<String> request = new HttpEntity<String>(headers);
				ResponseEntity<String> result = restTemplate.exchange(GET_HOLIDAY_SCHEME_URL, HttpMethod.GET, request,
						String.class);
				if (result.getStatusCode() != HttpStatus.OK) {
					return null;
				}
				// The raw response body is parsed into a Gson object by the shared utility, with
				// no selection of fields.
				return commonUtils.jsonStringToObject(result.getBody(), JsonObject.class);
			} catch (Exception e) {
				logger.error("Error in findAllTempoHolidaySchemes for companyId = {}", companyId, e);
				return null;
			}
		}
		return null;
	}

	@Override
	public long synchHoliday(final Long companyId, final Long schemeId, final Long holidayId, final String token,
			final String tempoHolidayJson) {
		// 0 is returned unless a 200 response carries an id field that can be read as a long.
		long tempoHolidayId = 0l;
		final Map<String, String> vars = new HashMap<>();
		// schemeId has to be non-null: toString on null throws before the try, so no network log
		// is written in that case.
		vars.put(SCHEME_ID, schemeId.toString());
		final UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(ADD_HOLIDAY_URL);
		// Expands the template, e.g. schemeId 7 gives the holiday-schemes URL with /7/holidays.
		final String finalUrl = uriBuilder.buildAndExpand(vars).toString();
		// The system holiday id is the entity recorded in the log under the holiday type, while
		// the URL carries the Tempo scheme.
		final NetworkLogVo log = new NetworkLogVo(null, companyId, holidayId, NetworkEntityEnum.HOLIDAY.getType(), finalUrl,
				HttpMethod.POST.toString());
		try {
			RestTemplate restTemplate = new RestTemplate();
			HttpHeaders headers = new HttpHeaders();
			// Uses the token passed in rather than the stored setting, and makes no enabled check.
			headers.setBearerAuth(token);
			headers.setContentType(MediaType.APPLICATION_JSON);
			String body = tempoHolidayJson;
			log.setRequest(body);
			HttpEntity<String> request = new HttpEntity<String>(body, headers);
			ResponseEntity<String> result = restTemplate.exchange(finalUrl, HttpMethod.POST, request, String.class);
			if (result.getStatusCode() == HttpStatus.OK) {
				log.setResponse(result.getBody());
				final JsonElement response = JsonParser.parseString(result.getBody());
				// For a body like {"id": 15} the method returns 15; a body without id keeps 0.
				if (response.isJsonObject() && response.getAsJsonObject() != null && response.getAsJsonObject().has(ID)) {
					tempoHolidayId = response.getAsJsonObject().get(ID).getAsLong();
				}
			}
		} catch (Exception e) {
			logger.error("Error posting holiday with data = {}", tempoHolidayJson, e);
			log.setResponse(CommonUtils.getStackTraceString(e));
		}
		networkLogService.createLog(companyId, log);
		return tempoHolidayId;
	}

	@Override
	public void synchHolidaySchemeMembers(final Long companyId, final Long schemeId, final Long tempoSchemeId, final String token,
			final JsonObject accountIds) {
		Map<String, String> vars = new HashMap<>();
		// The Tempo scheme id fills the URL while the system scheme id is what the network log
		// records; a null tempoSchemeId throws here, before the try.
		vars.put(SCHEME_ID, tempoSchemeId.toString());
		final UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(ADD_HOLIDAY_MEMBERS_URL);
		final String finalUrl = uriBuilder.buildAndExpand(vars).toString();
		final NetworkLogVo log = new NetworkLogVo(null, companyId, schemeId, NetworkEntityEnum.HOLIDAY_SCHEME_MEMBER.getType(),
				finalUrl, HttpMethod.POST.toString());
		try {
			RestTemplate restTemplate = new RestTemplate();
			HttpHeaders headers = new HttpHeaders();
			headers.setBearerAuth(token);
			headers.setContentType(MediaType.APPLICATION_JSON);
			// The account-ids object is sent unchanged as the JSON body and recorded verbatim as
			// the logged request.
			String body = accountIds.toString();
			log.setRequest(body);
			HttpEntity<String> request = new HttpEntity<String>(body, headers);
			ResponseEntity<String> result = restTemplate.exchange(finalUrl, HttpMethod.POST, request, String.class);
			// Only a 200 records the response body; the method returns nothing, so failures are
			// visible only in the logs.
			if (result.getStatusCode() == HttpStatus.OK) {
				log.setResponse(result.getBody());
			}
		} catch (Exception e) {
			logger.error("Error posting holiday scheme members with data = {}", accountIds, e);
			log.setResponse(CommonUtils.getStackTraceString(e));
		}
		networkLogService.createLog(companyId, log);
	}

	@Override
	public void deleteHoliday(final Long companyId, final Long holidayId, final Long tempoSchemeId, final Long tempoHolidayId) {
		// Skips everything, including the network log, when the integration is disabled or either
		// Tempo id is null or not positive.
		if (settingService.isFeatureEnable(companyId, SettingsEnum.TEMPO_INTEGRATION_ENABLED.getSetting()) && tempoSchemeId != null
				&& tempoSchemeId > 0l && tempoHolidayId != null && tempoHolidayId > 0l) {
			final Optional<Setting> settingOpt = settingService.findByKey(companyId, SettingsEnum.TEMPO_ACCESS_TOKEN.getSetting());
			// A missing token setting becomes an empty bearer token, the same way postWorklog
			// handles it.
			final String token = settingOpt.map(Setting::getValue).orElse("");
			Map<String, String> vars = new HashMap<>();
			vars.put(SCHEME_ID, tempoSchemeId.toString());
			vars.put("holidayId", tempoHolidayId.toString());
			final UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(DELEET_HOLIDAY_MEMBERS_URL);
			// Expands both placeholders, e.g. scheme 7 and holiday 42 give the holiday-schemes URL
			// with /7/holidays/42.
			final String finalUrl = uriBuilder.buildAndExpand(vars).toString();
			final NetworkLogVo log = new NetworkLogVo(null, companyId, holidayId, NetworkEntityEnum.HOLIDAY.getType(), finalUrl,
					HttpMethod.DELETE.toString());
			try {
				RestTemplate restTemplate = new RestTemplate();
				HttpHeaders headers = new HttpHeaders();
				headers.setBearerAuth(token);
				headers.setContentType(MediaType.APPLICATION_JSON);

				final JsonObject obj = new JsonObject();
				// This JSON exists only for the network log; the DELETE is sent without a body.
				obj.addProperty("tempoHolidayId", tempoHolidayId);
				log.setRequest(obj.toString());

				HttpEntity<String> request = new HttpEntity<String>(headers);
				ResponseEntity<String> result = restTemplate.exchange(finalUrl, HttpMethod.DELETE, request, String.class);
				log.setResponse(result.getBody());
				if (HttpStatus.NO_CONTENT == result.getStatusCode()) {
					logger.info("Successfully deleted tempo holiday for id = {}", tempoHolidayId);
				} else if (HttpStatus.NOT_FOUND == result.getStatusCode()) {
					logger.error("Could not find tempo holiday for id = {}", tempoHolidayId);
				}
			} catch (Exception e) {
				logger.error("Error deleting tempo holiday for id = {}", tempoHolidayId, e);
				log.setResponse(CommonUtils.getStackTraceString(e));
			}
			// Written once for every attempted delete, after success, another status, or a caught
			// exception.
			networkLogService.createLog(companyId, log);
		}
	}
}
