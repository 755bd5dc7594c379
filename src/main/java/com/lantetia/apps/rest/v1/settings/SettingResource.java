/*
 * Exposes JSON endpoints under /settings that read and change per-company settings: general
 * key-value settings, feature and date settings, leave settings, user access, user sync, SFTP and
 * HRMS sync, and date-format previews. Most handlers take the company id from the authenticated
 * user, pass it with the user and request data to SettingService, and then branch on the returned
 * ServiceResponse. A response with errors becomes a 400 carrying its validation result, and any
 * other response becomes a 200 carrying its instance as JSON. Raw-string bodies are parsed through
 * CustomObjectMapper, and a null parse result gets a fixed 400 error message.
 */
package com.lantetia.apps.rest.v1.settings;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.persistence.entity.directory.HrmsSyncLog;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.rest.filter.IgnoreAuth;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.settings.LeaveSettingVo;
import com.lantetia.apps.vo.settings.SettingVo;
import com.lantetia.apps.vo.settings.SftpSettingsVo;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Path("/settings")
@Consumes("application/json")
@Produces("application/json")
public class SettingResource {

    private static Logger logger = LoggerFactory.getLogger(SettingResource.class);

    private final SettingService settingService;
    /**
     * Used in this class only to localize the permission error in getHrmsSyncLogs.
     */
    private final I18n i18n;
    private final AuthenticationContext authenticationContext;
    /**
     * Used in this class only by getUserAccessSettings, for its Jira admin check.
     */
    private final JiraService jiraService;

    @Inject
    public SettingResource(SettingService settingService, I18n i18n, AuthenticationContext authenticationContext, JiraService jiraService) {
        this.settingService = settingService;
        this.i18n = i18n;
        this.authenticationContext = authenticationContext;
        this.jiraService = jiraService;
    }

    @GET
    public Response list() {
        User loggedInUser = this.authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // The service receives the logged-in user as well as the company, and its map is returned
        // serialized as JSON.
        Map<String, String> settingsMap = this.settingService.findAll(companyId, loggedInUser);
        return Response.ok().entity(CustomObjectMapper.getJson(settingsMap)).build();
    }

    @GET
    @Path("/user-access")
    @IgnoreAuth
    public Response getUserAccessSettings() {
        // Unlike the other handlers, this one reads the company id straight from the
        // authentication context instead of from getUser(), and the Jira admin check below is its
        // only gate.
        Long companyId = this.authenticationContext.getCompanyId();

        boolean isAdmin = this.jiraService.isJiraAdmin(companyId);
        if (!isAdmin) {
            // Throwing instead of returning aborts the request with a 401 and an empty body.
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
        }

        Map<String, String> settingsMap = this.settingService.getUserAccessSettings(companyId);
        return Response.ok().entity(CustomObjectMapper.getJson(settingsMap)).build();
    }

    @POST
    @Path("/initial-setup")
    public Response updateInitialSetup(String payload) {
        // A null parse result skips all the work and falls through to the fixed 400 message at the
        // end.
        InitialSetupRequest requestParams = CustomObjectMapper.getObject(payload, InitialSetupRequest.class);

        if (requestParams != null) {
            Long companyId = this.authenticationContext.getUser().getCompanyId();
            // Each user in the request is given the caller's company before the service sees it,
            // overwriting any company the client supplied.
            for (UserVo userVo : requestParams.getUsers()) {
                userVo.setCompanyId(companyId);
            }

            ServiceResponse<Integer> response = this.settingService.updateInitialSetup(companyId, requestParams);
            // Most handlers below repeat this split: hasAnyErrors chooses between a 400 holding
            // the validation result and a 200 holding the service's instance.
            if (response.hasAnyErrors()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
            } else {
                return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
            }
        }
        else {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
    }

    @Path("/{key}")
    @PUT
    public Response update(SettingVo settingVo, @PathParam("key") String key) {

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        // The key from the path replaces any key in the body, and the company is forced to the
        // caller's, so the body cannot choose either one.
        settingVo.setKey(key);
        settingVo.setCompanyId(companyId);

        ServiceResponse<Setting> serviceResponse = this.settingService.save(companyId, loggedInUser, settingVo);
        if (serviceResponse.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
        } else {
            return Response.ok(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        }
    }

    @Path("/feature")
    @PUT
    public Response updateFeatureSettings(Map<String, String> settings) {

        // Null or empty maps are rejected with a bare 400 before the authenticated user is looked
        // up.
        if (settings == null || settings.size() <= 0) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        Set<String> keys = settings.keySet();
        // Declared as List<Setting> but filled with SettingVo objects, which compiles only because
        // SettingVo is a subtype of Setting.
        List<Setting> settingVos = new ArrayList<Setting>();

        // Each map entry becomes one SettingVo; for example, {"a":"1","b":"2"} yields two objects
        // with keys a and b and values 1 and 2, both carrying the caller's company.
        for (String key : keys) {
            SettingVo settingVo = new SettingVo();
            settingVo.setKey(key);
            settingVo.setValue(settings.get(key));
            settingVo.setCompanyId(companyId);

            settingVos.add(settingVo);
        }

        ServiceResponse<Map<String, String>> serviceResponse = this.settingService.updateFeatureSettings(companyId, loggedInUser, settingVos);
        if (serviceResponse.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
        } else {
            return Response.ok(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        }
    }

    @PUT
    @Path("/date-time")
    public Response updateDateSettings(Map<String, String> settings) {

        // Same checks and map-to-list conversion as updateFeatureSettings; only the service method
        // called differs.
        if (settings == null || settings.size() <= 0) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        Set<String> keys = settings.keySet();
        List<Setting> settingVos = new ArrayList<Setting>();

        for (String key : keys) {
            SettingVo settingVo = new SettingVo();
            settingVo.setKey(key);
            settingVo.setValue(settings.get(key));
            settingVo.setCompanyId(companyId);

            settingVos.add(settingVo);
        }

        ServiceResponse<Map<String, String>> serviceResponse = this.settingService.updateDateSettings(companyId, loggedInUser, settingVos);
        if (serviceResponse.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
        } else {
            return Response.ok(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        }
    }

    @Path("/leave-settings")
    @GET
    @IsFeatureEnabled(feature = "leave_enabled")
    public Response getLeaveSettings() {
        ServiceResponse<LeaveSettingVo> result = this.settingService.getLeaveSettings(authenticationContext.getUser().getCompanyId());
        // Response building is delegated to CommonUtils.getResponse instead of the inline
        // error/instance split used elsewhere.
        return CommonUtils.getResponse(result);
    }

    @Path("/leave-settings-update")
    @PUT
    @IsFeatureEnabled(feature = "leave_enabled")
    public Response updateLeaveSetting(LeaveSettingVo leaveSettingVo) {

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        ServiceResponse<LeaveSettingVo> serviceResponse = this.settingService.updateLeaveSetting(companyId, loggedInUser, leaveSettingVo);
        if (serviceResponse.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
        } else {
            return Response.ok(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        }
    }

    @Path("/date-format-examples")
    @GET
    public Response dateFormatExamples(@QueryParam("date_time_format") String timePattern,
                                       @QueryParam("date_day_format") String dayPattern,
                                       @QueryParam("date_dmy_format") String dmyPattern,
                                       @QueryParam("date_complete_date_format") String completeDatePattern) {

        Map<String, String> formattedExamples =  new HashMap<String, String>();
        // A single Date is captured so every example in one response shows the same instant.
        Date d = new Date();

        // Each pattern is optional, and only non-blank ones get an entry keyed by the matching
        // SettingsEnum setting name; sending only date_day_format returns a one-entry map.
        if (StringUtils.isNotBlank(timePattern)) {
            String formatted = formatDate(d, timePattern);
            formattedExamples.put(SettingsEnum.DATE_TIME_FORMAT.getSetting(), formatted);

        }

        if (StringUtils.isNotBlank(dayPattern)) {
            String formatted = formatDate(d, dayPattern);
            formattedExamples.put(SettingsEnum.DATE_DAY_FORMAT.getSetting(), formatted);

        }

        if (StringUtils.isNotBlank(dmyPattern)) {
            String formatted = formatDate(d, dmyPattern);
            formattedExamples.put(SettingsEnum.DATE_DMY_FORMAT.getSetting(), formatted);
        }

        if (StringUtils.isNotBlank(completeDatePattern)) {
            String formatted = formatDate(d, completeDatePattern);
            formattedExamples.put(SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting(), formatted);
        }

        return Response.ok(CustomObjectMapper.getJson(formattedExamples)).build();
    }

    private String formatDate(Date d, String pattern) {
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which is
        // reported to the caller as a bad request.
        DateFormat formatter;
        try {
            formatter = new SimpleDateFormat(pattern);
        } catch (IllegalArgumentException e) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid date format pattern.\"]}").build());
        }
        // The formatter is built without a locale or time zone, so output follows the JVM
        // defaults.
        String formatted = formatter.format(d);
        // A non-blank result gets an "e.g. " prefix, so "Mon" becomes "e.g. Mon"; a pattern whose
        // output is only whitespace, such as a quoted single space, yields an empty string
        // instead.
        formatted = StringUtils.isNotBlank(formatted) ? "e.g. " + formatted : "";

        return formatted;

    }

    @Path("update-user-access")
    @POST
    public Response updateUserAccess(String payload) throws IOException {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        // The body is read as a JSON tree rather than bound to a class; a malformed body makes
        // readTree throw IOException, which the method declares instead of mapping to a 400.
        JsonNode jsonPayload = CustomObjectMapper.getMapper().readTree(payload);
        // asInt and asBoolean coerce their nodes, so a text value "2" gives 2 and "true" gives
        // true.
        int upraiseAccess = jsonPayload.get("upraise_access").asInt();
        boolean allowGroupAccess = jsonPayload.get("allow_group_access").asBoolean();

        List<String> jiraGroups = new LinkedList<String>();
        JsonNode groupNode = jsonPayload.get("jira_groups");
        // Only an array is read, and each element is expected to be an object whose value field
        // holds a group name: [{"value":"devs"}] yields [devs]. Any non-array node leaves the list
        // empty.
        if (groupNode.isArray()) {
            groupNode.iterator().forEachRemaining(group -> jiraGroups.add(group.get("value").asText()));
        }

        ServiceResponse<Boolean> response = this.settingService.updateUserAccess(companyId, loggedInUser, upraiseAccess, allowGroupAccess, jiraGroups);
        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        } else {
            return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
        }
    }

    @Path("/sync-data")
    @POST
    public Response syncUserData(List<String> groups) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        // The group names are bound directly from the JSON array body and passed on unchanged.
        ServiceResponse<Boolean> serviceResponse = this.settingService.triggerUserSyncData(companyId, loggedInUser, groups);
        if (serviceResponse.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
        } else {
            return Response.ok(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        }
    }

    @Path("/sftp-settings")
    @POST
    public Response saveSftpSettings(String payload) {
        // The user is looked up even when parsing fails; a null result skips the service and
        // returns the fixed 400 message.
        SftpSettingsVo sftpSettingVo = CustomObjectMapper.getObject(payload, SftpSettingsVo.class);
    	User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // Every branch assigns res, and the method returns it once at the end.
        Response res = null;
        if (sftpSettingVo != null) {
            ServiceResponse<Boolean> response = this.settingService.saveSftpSettings(companyId, loggedInUser, sftpSettingVo);
            if (response.hasAnyErrors()) {
            	res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
            } else {
            	res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
            }
        } else {
        	res = Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
        return res;
    }

    @Path("/hrms-sync-data")
    @POST
    public Response getHrmsSyncData(String payload) {
        // Reuses SftpSettingsVo as the request type, with the same parse and null handling as
        // saveSftpSettings.
        SftpSettingsVo sftpSettingVo = CustomObjectMapper.getObject(payload, SftpSettingsVo.class);
    	User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        Response res = null;
        if (sftpSettingVo != null) {
            ServiceResponse<JsonObject> response = this.settingService.getHrmsSyncData(companyId, loggedInUser, sftpSettingVo);
            if (response.hasAnyErrors()) {
            	res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
            } else {
            	// The instance is a Gson JsonObject, so its toString output is sent as the body
            	// instead of going through CustomObjectMapper.
            	res = Response.ok().entity(response.getInstance().toString()).build();
            }
        } else {
        	res = Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
        return res;
    }

    @Path("/hrms-sync-trigger")
    @POST
    public Response hrmsSyncTrigger(String payload) {
    	// Same parse and branching as getHrmsSyncData, but the service's Boolean is serialized
    	// through CustomObjectMapper.
    	SftpSettingsVo sftpSettingVo = CustomObjectMapper.getObject(payload, SftpSettingsVo.class);
    	User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        Response res = null;
        if (sftpSettingVo != null) {
	        ServiceResponse<Boolean> serviceResponse = this.settingService.hrmsSyncTrigger(companyId, loggedInUser, sftpSettingVo);
	        if (serviceResponse.hasAnyErrors()) {
	        	res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
	        } else {
	        	res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
	        }
        } else {
        	res = Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
        return res;
    }

    @Path("/hrms-sync-logs")
    @GET
    public Response getHrmsSyncLogs(@QueryParam("pageNumber") @DefaultValue("0") Integer page,
                                    @QueryParam("pageSize") @DefaultValue("10") Integer pageSize,
                                    @QueryParam("sortBy") String sortBy,
                                    @QueryParam("sortDirection") String sortDirection) {
        Long companyId = this.authenticationContext.getUser().getCompanyId();
        User loggedInUser = authenticationContext.getUser();

        // A caller without the HRMS sync permission gets a 400 with a localized message, and the
        // ValidationResult is handed to JAX-RS as the entity without going through
        // CustomObjectMapper.
        if (!DirectoryPermission.hasManageHrmsSync(loggedInUser)) {
            ValidationResult validationResult = new ValidationResult();
            validationResult.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
            return Response.status(Response.Status.BAD_REQUEST).entity(validationResult).build();
        }

        if (StringUtils.isBlank(sortBy)) {
            sortBy = "created"; // default sorting
        }

        // The direction defaults to DESC. fromString ignores case, so "asc" sorts ascending, while
        // a value like "up" throws and is caught, keeping DESC.
        Sort.Direction dir = Sort.Direction.DESC;
        try {
            if(StringUtils.isNotBlank(sortDirection)) {
                dir = Sort.Direction.fromString(sortDirection);
            }
        } catch (IllegalArgumentException e) {
            // an unknown direction keeps the descending default
        }
        Sort sort = Sort.by(dir, sortBy);
        // PageRequest.of throws IllegalArgumentException for a negative page or a page size below
        // one, and that exception is not caught here.
        PageRequest pageReq = PageRequest.of(page, pageSize, sort);
        // The Page from the service, scoped to the caller's company, is serialized as it is
        // returned.
        Page<HrmsSyncLog> hrmsSyncLogs = this.settingService.getHrmsSyncLogs(companyId, pageReq);

        return Response.ok(CustomObjectMapper.getJson(hrmsSyncLogs)).build();
    }
}
