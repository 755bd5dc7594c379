/*
 * Serves the JSON REST endpoints under /directory/users for one company's user directory:
 * searching and paging users, several picker lookups, profiles and history, creating, updating,
 * re-statusing and deleting users, notification subscriptions, work logs, exports and per-user
 * settings. Nearly every handler first takes the company id from AuthenticationContext. It then
 * builds a UserConverterConfig tree to shape how users are converted, calls a service, and
 * serializes the result with CustomObjectMapper. Service validation errors become a 400 response
 * carrying the ValidationResult, and successes return the service instance as JSON. The class
 * keeps no per-request state, so handlers can run in any order.
 */
package com.lantetia.apps.rest.v1.directory;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.UserSettings;
import com.lantetia.apps.rest.filter.IgnoreAuth;
import com.lantetia.apps.rest.v1.attachment.AttachmentHelper;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.ProfileAttributeService;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.service.settings.UserSettingsService;
import com.lantetia.apps.service.slack.LeaveCoreService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.service.worklog.WorkLogService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.CompanyDirColumnsResponseVo;
import com.lantetia.apps.vo.SearchRequestVo;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserFilterVo;
import com.lantetia.apps.vo.UserHistoryVo;
import com.lantetia.apps.vo.UserLoginVo;
import com.lantetia.apps.vo.UserProfileVo;
import com.lantetia.apps.vo.UserSettingsVo;
import com.lantetia.apps.vo.UserViewVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import com.lantetia.apps.vo.jira.WorkLogDetails;
import com.lantetia.apps.vo.jira.WorkLogFilter;
import com.lantetia.apps.vo.jira.WorkLogSummary;
import com.lantetia.apps.vo.notification.UserEventData;
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * A Spring-managed component whose methods are JAX-RS handlers; because the injected collaborators
 * are final and no handler writes to a field, one instance can serve concurrent requests.
 */
@Component
@Path("/directory/users")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class UserResource{

    /**
     * Used only to record problems that handlers swallow: an unparsable sort direction and an
     * unreadable event-subscription payload.
     */
    private static Logger logger = LoggerFactory.getLogger(UserResource.class);

    private final UserService userService;

    private final AuthenticationContext authenticationContext;

    /**
     * Generic over the three profile-attribute entity types; only getAllColumns uses it.
     */
    private final ProfileAttributeService<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeService;

    private final SlackIntegrationService slackIntegrationService;

    private final NotificationService notificationService;

    private final WorkLogService workLogService;

    protected final I18n i18n;

    private final RoleService roleService;

    private final JiraService jiraService;

    private final UserSettingsService userSettingsService;

    /**
     * Qualified as the fork-join executor and used only by syncWorkLog, so that work log
     * synchronization runs off the request thread.
     */
    final private Executor executor;

    String exceptionOccur = "Exception occur";

    /**
     * Injects configurations
     */
    @Inject
    public UserResource(UserService userService, AuthenticationContext authenticationContext,
            ProfileAttributeService<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeService,
            SlackIntegrationService slackIntegrationService, RoleService roleService, 
            NotificationService notificationService, WorkLogService workLogService,
            @Qualifier("forkJoinExecutor") Executor executor, I18n i18n, JiraService jiraService, UserSettingsService userSettingsService){
        // Plain constructor injection that stores each collaborator as given; nothing is checked
        // here, so a missing collaborator surfaces only when an endpoint first uses it.
        this.userService = userService;
        this.authenticationContext = authenticationContext;
        this.profileAttributeService = profileAttributeService;
        this.slackIntegrationService = slackIntegrationService;
        this.roleService = roleService;
        this.notificationService = notificationService;
        this.i18n = i18n;
        this.workLogService = workLogService;
        this.executor = executor;
        this.jiraService = jiraService;
        this.userSettingsService = userSettingsService;
    }

    /**
     * Returns list of all users for directory
     *
     * @param requestParams contains filters,cursor,length,searchText etc
     * @return a page of users
     */
    @Path("/get-all")
    @POST
    public Response findAll(SearchRequestVo requestParams) {
        // The converter config tree passed to the search asks for role, designation, manager and
        // team data, with team labels included. A sub-config that is never set is not requested.
        UserVo loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId(); 
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
        userConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
        userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
        TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
        teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
        userConverterConfig.setTeamConverterConfig(teamConverterConfig);
        Page<User> users = userService.search(companyId, loggedInUser, requestParams, userConverterConfig);
        // setSlackInfo changes the User objects inside the page itself, so it must run before the
        // page is serialized below, or the Slack flag would be missing from the response.
        setSlackInfo(companyId, users);
        return Response.ok().entity(CustomObjectMapper.getJson(users)).build();
    }

    /**
     * Marks the users that are mapped to a slack user
     */
    private void setSlackInfo(Long companyId, Page<User> users) {
        // Builds a lookup keyed by the directory user id behind each Slack mapping, then flags the
        // matching users in the page. If two SlackUsers share a user id the later one replaces the
        // earlier, which does not matter because only key presence is tested. A null or empty
        // Slack list leaves the map empty and skips the second loop. Only TRUE is ever written, so
        // unmapped users keep whatever value the search produced.
        List<SlackUser> slackUsers = slackIntegrationService.getSlackUsers(companyId, users.getContent());
        Map<Long, SlackUser> userMap = new HashMap<>();
        if(!CollectionUtils.isEmpty(slackUsers)) {
            for(SlackUser slackUser : slackUsers) {
                userMap.put(slackUser.getUser().getId(), slackUser);
            }
        }
        if(!userMap.isEmpty()) {
            for(User user : users.getContent()) {
                if(userMap.containsKey(user.getId())) {
                    user.setIsSlackMapped(Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Returns the user default or custom view
     *
     * @param viewId contains the filter view id
     * @return directory user filters and columns
     */
    @Path("/view")
    @GET
    public Response getUserView(@QueryParam("viewId") Long viewId, @QueryParam("isSubView") boolean isSubView) {
        // isSubView is a primitive, so an absent query parameter becomes false, while an absent
        // viewId stays null; the service decides between the default and a custom view, and
        // CommonUtils.getResponse turns its outcome into the HTTP response.
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId(); 
        ServiceResponse<UserViewVo> response = userService.getUserView(companyId, loggedInUser, viewId, isSubView);
        return CommonUtils.getResponse(response);
    }

    /**
     * Updates the user filter view
     *
     * @param payload contains the user filter view in json
     * @return response object
     */
    @Path("/user-view")
    @POST
    public Response updateFilterView(String payload) {
        // The body arrives as a raw string and is mapped by hand. A null result is answered with
        // the fixed 400 "could not parse" JSON body, and the service is never called in that case.
        UserFilterVo filter = CustomObjectMapper.getObject(payload, UserFilterVo.class);
        Response res = null;
        if (filter != null) {
            User loggedInUser = authenticationContext.getUser();
            Long companyId = loggedInUser.getCompanyId(); 
            ServiceResponse<UserViewVo> response = userService.updateFilterView(companyId, loggedInUser, filter);
            res = CommonUtils.getResponse(response);
        } else {
            res = Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
        return res;
    }

    /**
     * Returns list of all users
     *
     * @param userIds user ids separated by comma
     * @param managers manager ids separated by comma
     * @param designations designation ids separated by comma
     * @param teams team ids separated by comma
     * @return a page of users
     */
    @Path("/get-for-user-filter")
    @GET
    public Response getForUserFilter(@QueryParam("userIds") String userIds,
            @QueryParam("managers") String managers, @QueryParam("designations") String designations, 
            @QueryParam("teams") String teams, @QueryParam("statusIds") String statusIds,
            @QueryParam("pageNumber") Integer page, @QueryParam("pageSize") Integer pageSize,
            @QueryParam("sortBy") String sortBy, @QueryParam("sortDirection") String sortDirection) {
        
        // Zero and null both fall back to defaults: page null or 0 gives 0, page 3 stays 3;
        // pageSize null or 0 gives 10, pageSize 25 stays 25. Other values, including negatives, go
        // straight to PageRequest.of, which throws IllegalArgumentException for a negative page or
        // a size below one.
        Long companyId = authenticationContext.getUser().getCompanyId();
        int pageI = page != null && page != 0 ? page : 0;
        int size = pageSize != null && pageSize != 0 ? pageSize : 10;
        // Only a null or empty string triggers the active-only default; a whitespace-only string
        // is passed on unchanged because isEmpty does not trim.
        if(StringUtils.isEmpty(statusIds)) {
            statusIds = String.valueOf(User.ACTIVE);
        }
        // Collects the id of every company role except the one named exactly NO_ACCESS, and the
        // filter below restricts results by that list. If the company has no roles the list stays
        // empty.
        List<Role> roles =  roleService.findAll(companyId);
        List<Long> roleids = new ArrayList<>();
        if(!roles.isEmpty()) {
            for(Role role: roles) {
                if(!"NO_ACCESS".equals(role.getName())) {
                    roleids.add(role.getId());
                }
            }
        }
        // The id filters are handed to the builder as the raw comma-separated strings from the
        // query; only the role ids are a prepared list.
        UserFilter filter = UserFilter.init().ids(userIds).managerIds(managers).teamIds(teams).statusIds(statusIds).roleIds(roleids).designationIds(designations).build();
        // A blank or absent sortBy falls back to display_name, and any other value goes unchanged
        // into the Sort below.
        if(StringUtils.isBlank(sortBy)){
            sortBy = "display_name";
        }

        // Ascending is the default. Direction.fromString accepts "asc" or "desc" in any case, so
        // "DESC" gives descending. An unknown word such as "down" throws IllegalArgumentException,
        // which is logged, and the ascending default is kept.
        Direction dir = Direction.ASC;
        try {
            if (StringUtils.isNoneBlank(sortDirection)) {
                dir = Direction.fromString(sortDirection);
            }
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
        }

        Sort sort = Sort.by(dir, sortBy);
        PageRequest req = PageRequest.of(pageI,size,sort);

        // Same associations as the directory search except that team labels are not requested
        // here.
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
        userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
        userConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
        userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());

        // The fourth argument is null here, whereas the admin listing passes an empty list.
        Page<User> users = userService.findAll(companyId, filter, req, null, userConverterConfig);
        return Response.ok(CustomObjectMapper.getJson(users)).build();
    }

    /**
     * Returns the user object
     *
     * @param id user id
     * @return a user object
     */
    @Path("/{id}")
    @GET
    public Response get(@PathParam("id") Long id) {
        // Only the manager and team sub-configs are set for this single-user read; an empty result
        // gives 404 with no body.
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
        userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
        Optional<User> userOption = userService.findById(companyId, id, userConverterConfig);
        Response res = null;

        if (userOption.isPresent()) {
            res = Response.ok().entity(CustomObjectMapper.getJson(userOption.get())).build();
        } else {
            res = Response.status(Response.Status.NOT_FOUND).build();
        }
        return res;
    }

    /**
     * Creates the user object
     *
     * @param payload user object in json
     * @return a user response. Check the validations if user is not created
     */
    @POST
    public Response create(String payload) {
        // When the payload has no login, one is generated from the company, the names, the email
        // and a random six-character alphanumeric password from CommonUtils. Validation errors
        // from the service give 400 with the ValidationResult as JSON; success returns the created
        // User.
        UserVo userVo = CustomObjectMapper.getObject(payload, UserVo.class);
        if (userVo != null) {
            User loggedInUser = authenticationContext.getUser(); 
            Long companyId = loggedInUser.getCompanyId();
            if(userVo.getUserLogin() == null) {
                String password = CommonUtils.getAlphaNumericString(6);
                UserLoginVo userLogin = new UserLoginVo(companyId, userVo.getFirstName(), userVo.getLastName(), userVo.getEmail(), password);
                userVo.setUserLogin(userLogin);
            }
            ServiceResponse<User> serviceResponse = userService.create(companyId, loggedInUser,userVo);
            if (serviceResponse.hasAnyErrors()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
            }
            return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}")
                    .build();
        }
    }

    /**
     * Update the user object
     *
     * @param payload user object in json
     * @param id user id
     * @return a user response. Check the validations if user is not updated
     */
    @Path("/{id}")
    @PUT
    public Response update(String payload, @PathParam("id") Long id) {
        UserVo userVo = CustomObjectMapper.getObject(payload, UserVo.class);
        if (userVo != null) {
            User loggedInUser = authenticationContext.getUser();  
            Long companyId = loggedInUser.getCompanyId();
            if(userVo.getUserLogin() == null) {
                // The fallback login for an update uses the three-argument constructor, so it
                // carries only the company and the names, with no email or password. The user to
                // update is identified by what the payload holds.
                UserLoginVo userLogin = new UserLoginVo(companyId, userVo.getFirstName(), userVo.getLastName());
                userVo.setUserLogin(userLogin);
            }
            ServiceResponse<User> serviceResponse = userService.update(companyId, loggedInUser, userVo);
            if (serviceResponse.hasAnyErrors()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
            }
            return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}")
                    .build();
        }
    }

    /**
     * Creates the SA or HRa object and assigns role according to that
     *
     * @param payload user object in json
     * @param isSuperAdmin whether the user is added as super admin
     * @return a user response. Check the validations if user is not created
     */
    @POST
    @Path("/{isSuperAdmin}/addAdmin")
    @IgnoreAuth
    public Response addAdmin(String payload, @PathParam("isSuperAdmin") boolean isSuperAdmin) {
        // The company id comes from AuthenticationContext.getCompanyId() rather than from a user
        // object. It is written into the VO, so the company sent in the JSON is replaced.
        // isSuperAdmin is parsed from the path: "true" in any case gives true and any other text
        // gives false.
        UserVo userVo = CustomObjectMapper.getObject(payload, UserVo.class);
        if (userVo != null) {
            Long companyId = authenticationContext.getCompanyId();
            userVo.setCompanyId(companyId);
            ServiceResponse<User> serviceResponse = userService.addAdmin(companyId, userVo, isSuperAdmin);
            if (serviceResponse.hasAnyErrors()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
            }
            return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}")
                    .build();
        }
    }

    /**
     * Returns the picker for users
     *
     * @return a view of users for picker
     */
    @Path("/picker")
    @GET
    public Response picker(
            @QueryParam("query") String query, 
            @QueryParam("forFilter") Boolean forFilter, 
            @DefaultValue("false") @QueryParam("addDirectReports") Boolean addDirectReports,
            @QueryParam("statuses") String statuses,
            @QueryParam("units") String unitsCsv,
            @DefaultValue("false") @QueryParam("checkUnit") boolean checkUnit,
            @DefaultValue("false") @QueryParam("includeManager") boolean includeManager,
            @DefaultValue("false") @QueryParam("includeRole") boolean includeRole ) {
        // Results are capped at the first page of ten. A filter request with an empty query is
        // treated as a normal one, so it lists active users only. Example: forFilter=true with
        // query "" gives [ACTIVE]; forFilter=true with query "an" gives [ACTIVE, DELETED,
        // INACTIVE]. An explicit statuses CSV replaces both defaults.
        Long companyId = authenticationContext.getUser().getCompanyId(); 
        PageRequest pageable = PageRequest.of(0, 10);
        if(Boolean.TRUE.equals(forFilter) && StringUtils.isEmpty(query)) {
            forFilter = false;
        }
        List<Integer> statusIds;
        if(StringUtils.isEmpty(statuses)) {
            statusIds = new ArrayList<>();
            statusIds.add(User.ACTIVE);
            if(Boolean.TRUE.equals(forFilter)) {
                statusIds.add(User.DELETED);
                statusIds.add(User.INACTIVE);
            }
        } else {
            statusIds = StringSplitter.splitToIntegerList(statuses);
        }
        List<Long> units = StringSplitter.splitToLongList(unitsCsv);
        List<User> pickerData = userService.searchUsersForPicker(companyId, query, statusIds, pageable, addDirectReports, units, checkUnit, includeManager, includeRole, null);
        return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
    }

    /**
     * An empty query searches active users only, and any non-empty query also searches inactive
     * and deleted users; results are capped at the first ten.
     */
    @Path("/searchPicker")
    @GET
    public Response searchPicker( @QueryParam("query") String query) {
        Long companyId = authenticationContext.getUser().getCompanyId(); 
        PageRequest pageable = PageRequest.of(0, 10);
        List<Integer> statusIds;
        statusIds = new ArrayList<>();
        statusIds.add(User.ACTIVE);
        if(StringUtils.isNotEmpty(query)) {
            statusIds.add(User.INACTIVE);
            statusIds.add(User.DELETED);
        }
        List<User> pickerData = userService.searchUsers(companyId, query, statusIds, pageable);
        return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
    }

    /**
     * Returns the picker for users
     *
     * @return a view of users for picker
     */
    @Path("/request/leave/approvers/picker")
    @GET
    public Response pickerForLeaveApplicationApprover( @QueryParam("query") String query, 
            @DefaultValue("0") @QueryParam("userId") Long userId) {
        // userId 0, the default, means the request is for the caller. managerId starts as the
        // caller's manager, or 0 if the caller has none. For a positive userId it is replaced by
        // that user's manager, or 0 if that user has none. Example: caller 5 managed by 9 asks for
        // user 12 managed by 20, giving managerId 20 and requestForUserId 12. If user 12 is not
        // found, managerId stays 9.
        UserVo user = authenticationContext.getUser();
        Long companyId = user.getCompanyId();
        User manager = user.getManager();
        Long requestForUserId = userId > 0 ? userId : user.getId() ;
        Long managerId = (manager != null ? user.getManager().getId() : 0L);
        if(userId > 0) {
            UserConverterConfig userConverterConfig = new UserConverterConfig();
            userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
            Optional<User> u = userService.findById(companyId, userId, userConverterConfig);
            if(u.isPresent()) {
                User m = u.get().getManager();
                managerId = m != null ? m.getId() : 0L;
            }
        }

        PageRequest pageable = PageRequest.of(0, 10);
        List<Integer> statusIds;
        statusIds = new ArrayList<>();
        // Only active users are offered as approvers, and at most ten are returned.
        statusIds.add(User.ACTIVE);
        List<User> pickerData = userService.getApprovers(companyId, query, statusIds, pageable, managerId, requestForUserId);
        return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
    }

    /**
     * Returns the user profile object
     *
     * @param userId user id
     * @return the user profile
     */
    @Path("/{id}/profile")
    @GET
    public Response userProfile(@PathParam("id") Long userId) {
        // Service errors give 400 with the ValidationResult. On success the profile's user is
        // given a status suffix before serialization; this path assumes the profile always holds a
        // user.
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId(); 
        ServiceResponse<UserProfileVo> response = userService.getUserProfile(companyId, loggedInUser, userId);
        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(response.getValidationResult()))
                    .build();
        } else {
            UserProfileVo userProfile = response.getInstance();
            User user = userProfile.getUser();
            setUserStatus(user);
            return Response.ok().entity(CustomObjectMapper.getJson(userProfile)).build();
        }
    }

    /**
     * Appends a localized suffix to the display name of a deleted or inactive user; an active user
     * is left unchanged. Example: a deleted "Ana Ruiz" becomes "Ana Ruiz " followed by the deleted
     * text. Only the in-memory object is changed, for this response.
     */
    private void setUserStatus(User user) {
        if(User.DELETED.equals(user.getStatus())) {
            user.setDisplayName(user.getDisplayName() + " " + i18n.getText("com.lantetia.apps.enclosed.deleted.text"));
        } else if (User.INACTIVE.equals(user.getStatus())) {
            user.setDisplayName(user.getDisplayName() + " " + i18n.getText("com.lantetia.apps.enclosed.inactive.text"));
        }
    }

    /**
     * Returns the User object
     *
     * @param userId user id
     * @return User object
     */
    @Path("/addEditDetails/{userId}")
    @GET
    public Response findDetailsByUserId(@PathParam("userId") Long userId) {
        // An empty Optional gives 404. A profile without a user is still returned, just without
        // the status suffix.
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        Optional<UserProfileVo> userProfileOption = userService.getUserDetails(companyId, userId, loggedInUser);
        if (userProfileOption.isPresent()) {
            UserProfileVo userProfile = userProfileOption.get();
            User user = userProfile.getUser();
            if(user != null) {
                setUserStatus(user);
            }
            return Response.ok().entity(CustomObjectMapper.getJson(userProfile)).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * Builds a new config tree on each call, with roles including their permissions and each
     * permission's module and option, plus designation, manager and team. findByKey and
     * findByAccountId use it so that a looked-up user carries full permission data.
     */
    private UserConverterConfig getConverterConfig() {
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
        roleConverterConfig.setPermissionConverterConfig(new PermissionConverterConfig());
        roleConverterConfig.getPermissionConverterConfig().setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
        roleConverterConfig.getPermissionConverterConfig().setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
        userConverterConfig.setRoleConverterConfig(roleConverterConfig);
        userConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
        userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
        userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
        return userConverterConfig;
    }

    /**
     * Returns the User object By Key
     *
     * @param userKey user Key
     * @return User object
     */
    @Path("/key/{userKey}")
    @GET
    public Response findByKey(@PathParam("userKey") String userKey) throws JsonProcessingException {
        // A key that matches no user gives 400, not the 404 that the numeric-id lookup returns.
        Long companyId = authenticationContext.getUser().getCompanyId();
        Optional<User> userOpt = userService.findByKey(companyId, userKey, getConverterConfig());
        if (!userOpt.isPresent()) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        return Response.ok(CustomObjectMapper.getJson(userOpt.get())).build();
    }    

    /**
     * Returns the User object By Account Id
     *
     * @param accountId user Account Id
     * @return User object
     */
    @Path("/account-id/{accountId}")
    @GET
    public Response findByAccountId(@PathParam("accountId") String accountId) throws JsonProcessingException {
        Long companyId = authenticationContext.getUser().getCompanyId();
        // This service method signals "not found" with null instead of an Optional; null gives 400
        // with no body.
        User user = userService.findByAccountId(companyId, accountId, getConverterConfig());
        if (user == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        return Response.ok(CustomObjectMapper.getJson(user)).build();
    }

    /**
     * Returns the history of a users.
     *
     * @return a page of user history entries.
     */
    @Path("/{userId}/history")
    @GET
    public Response getHistory(@PathParam("userId") Long userId, @QueryParam("pageNumber") @DefaultValue("0") Integer page) {
        // The page number defaults to 0 through @DefaultValue and the page size is fixed at 10.
        // The service can refuse the request for this caller, which gives 400 with its validation
        // result.
        User loggedinUser = authenticationContext.getUser(); 
        PageRequest pageReq = PageRequest.of(page, 10);
        Response res = null;
        ServiceResponse<Page<UserHistoryVo>> serviceResponse = userService.getHistory(loggedinUser.getCompanyId(),userId, pageReq, loggedinUser);
        if(serviceResponse.hasAnyErrors()) {
            res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
        }else {
            res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        }
        return res;
    }

    /**
     * Returns All profile attributes
     * @return Company Directory Columns Response DataVo
     */
    @Path("/all-columns")
    @GET
    public Response getAllColumns(){
        // Wraps the company's profile attributes in CompanyDirColumnsResponseVo as its columns
        // list, so the client receives an object rather than a bare array.
        Long companyId = authenticationContext.getUser().getCompanyId();
        List<ProfileAttribute> response = profileAttributeService.findByCompanyId(companyId);
        CompanyDirColumnsResponseVo companyDirColumnsResponseVo = new CompanyDirColumnsResponseVo();
        companyDirColumnsResponseVo.setColumns(response);
        return Response.ok().entity(CustomObjectMapper.getJson(companyDirColumnsResponseVo)).build();
    }

    /**
     * Returns the picker for users
     *
     * @return a view of users for picker
     */
    @Path("/mentions/search")
    @GET
    public Response getMentionPicker(@QueryParam("query") String query, @QueryParam("units") String unitsCsv, 
            @DefaultValue("false") @QueryParam("checkUnit") boolean checkUnit) {
        // Mentions are capped at five active users. The service already returns a JSON string, so
        // it is sent as is rather than going through CustomObjectMapper.
        Long companyId = authenticationContext.getUser().getCompanyId(); 
        PageRequest pageable = PageRequest.of(0, 5);
        List<Integer> statusIds = new ArrayList<>();
        statusIds.add(User.ACTIVE);
        List<Long> units = StringSplitter.splitToLongList(unitsCsv);
        String pickerData = userService.getMentionPicker(companyId, query, statusIds, units, checkUnit, pageable);
        return Response.ok(pickerData).build();
    }

    /**
     * Returns the picker for SUPER ADMIN or HR ADMIN picker users
     *
     * @return a view of users for SUPER ADMIN or HR ADMIN picker
     */
    @Path("/picker/admin")
    @GET
    public Response pickerAdminSA(@QueryParam("query") String query, @QueryParam("forFilter") Boolean forFilter) {
        // forFilter is read null-safely, so null counts as false. Unlike picker, an empty query
        // does not reset it, so a filter request always includes deleted and inactive users.
        Long companyId = authenticationContext.getUser().getCompanyId(); 
        PageRequest pageable = PageRequest.of(0, 10);

        List<Integer> statusIds;
        statusIds = new ArrayList<>();
        statusIds.add(User.ACTIVE);
        if(Boolean.TRUE.equals(forFilter)) {
            statusIds.add(User.DELETED);
            statusIds.add(User.INACTIVE);
        }
        List<User> pickerData = userService.searchAdminSAUsersPicker(companyId, query, statusIds, pageable);
        return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
    }

    /**
     * Checks if the user is present in GroupSyncedTeams 
     *
     * @param userId user id
     * @return true if the user is a member of a group synced team
     */
    @Path("/{userId}/group-sync-team-member")
    @GET
    public Response isJiraGroupSyncedTeamsMember(@PathParam("userId") Long userId) {
        // The boolean result is the entity itself; the JAX-RS JSON provider writes it, not
        // CustomObjectMapper.
        Long companyId = authenticationContext.getUser().getCompanyId(); 
        boolean flag = userService.isJiraGroupSyncedTeamsMember(companyId, userId);
        return Response.ok().entity(flag).build();
    }

    @Path("/gadget/count")
    @GET
    public Response getAccessibleUsersCount() {
        // The count covers the users the service treats as accessible to the caller, and it is
        // returned as a bare number.
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId(); 
        long count = userService.countAccessibleUsers(companyId, loggedInUser);
        return Response.ok(count).build();
    }

    /**
     * Returns list of team Mates
     *
     * @return a list of users for picker
     */
    @Path("/teammates/picker")
    @GET
    public Response pickerForUserTeammates() {
        // The whole authenticated user is passed, so the service works out the company and teams
        // from it.
        UserVo user = authenticationContext.getUser();
        List<User> pickerData = userService.findUserTeamMates(user);
        return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
    }

    /**
     * Updates the user status, deleting the user if the status is deleted
     *
     * @param userId user id
     * @param status new status
     * @return a user response. Check the validations if user is not updated
     */
    @Path("/status-change/{userid}/{status}")
    @PUT
    public Response updateStatus(@PathParam("userid") Long userId, @PathParam("status") Integer status) {
        // The user is loaded once, with designation, team, role and manager configs, before the
        // branch, so both helpers receive the same Optional. DELETED takes the delete path; every
        // other status, including null, goes through a normal update.
        User loggedInUser = authenticationContext.getUser(); 
        Long companyId = loggedInUser.getCompanyId();
        Optional<User> dbUser = userService.findById(companyId, userId, new UserConverterConfig(new DesignationConverterConfig(),
                new TeamConverterConfig(), new RoleConverterConfig(), new UserConverterConfig()));
        Response res = null;
        if(User.DELETED.equals(status)) {
            res = deleteUser(companyId, loggedInUser, dbUser);
        } else {
            res = updateUser(companyId, loggedInUser, status, dbUser);
        }
        return res;
    }

    /**
     * The caller is reloaded with its role so that isAdmin reflects the stored role. A caller who
     * is neither an admin nor the target user gets 200 with an empty JSON object, not an error. A
     * missing event record gives 400.
     */
    @Path("/getEventSubscriptions/{userid}")
    @GET
    public Response getEventInfo(@PathParam("userid") Long userId) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        User user = getLoggedInUser();
        JsonNode node = CustomObjectMapper.getMapper().createObjectNode();
        if (user.isAdmin()  || user.getId().equals(userId)) {
            UserEventData userEventData = notificationService.getEventInfoForUser(userId, companyId);
            if (userEventData == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            node = userEventData.toJson();
        }
        return Response.ok().entity(node.toString()).build();
    }

    @Path("/updateEventSubscription/{userid}")
    @POST
    public Response updateEventSubscription(String payload, @PathParam("userid") Long userId) {
        // The default response is 200 with an empty ValidationResult. userId 0 addresses the
        // instance-level subscription and needs the settings-page permission; any other id needs
        // an admin or the user themselves. Example: body
        // [{"id":3,"isEnabled":true},{"id":4,"isEnabled":false}] for user 7 subscribes event 3 and
        // unsubscribes event 4. A body that is not an array, including an unreadable one, changes
        // nothing and still returns 200.
        Long companyId = authenticationContext.getUser().getCompanyId();
        User user = getLoggedInUser();
        ValidationResult validationResult = new ValidationResult();
        Response res  = Response.ok().entity(CustomObjectMapper.getJson(validationResult)).build();
        // user id 0 stands for the instance level subscription
        Long emptyUser = 0L; 
        boolean isValidPermission = false;
        if (emptyUser.equals(userId)) {
            isValidPermission = DirectoryPermission.hasShowSettingPage(authenticationContext.getUser());
        }
        else {
            isValidPermission = user.isAdmin() || user.getId().equals(userId);
        }

        if (isValidPermission) {
            JsonNode jsonPayload = getEventSubscriptionData(payload);
            if (jsonPayload.isArray()) {
                ArrayNode array = (ArrayNode) jsonPayload;
                
                // Elements are applied in order and the loop stops at the first element that
                // fails. Changes already made by earlier elements stay, and the error response
                // carries the ValidationResult object for the JAX-RS provider to serialize.
                for (int i = 0; i< array.size(); i++) {
                    JsonNode node = array.get(i);
                    long eventId = node.get("id").asLong();
                    validationResult =  subUnSubUserInstance(companyId, userId, eventId, node);
                    if (!validationResult.getErrorMessages().isEmpty()) {
                        res = Response.status(Response.Status.BAD_REQUEST).entity(validationResult).build();
                        return res;
                    }
                }
            }
        } else {
            validationResult.addErrorMessage(i18n.getText("com.lantetia.apps.profile.notification.prefrences"));
            res  = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(validationResult)).build();
        }
        return res;
    }

    /**
     * Chooses one of four notification calls. userId 0 reads the element's isInstanceEnabled flag
     * and works on the company-wide subscription; any other id reads isEnabled and works on that
     * user's subscription. A true flag subscribes and a false flag unsubscribes.
     */
    private ValidationResult subUnSubUserInstance(Long companyId, Long userId, long eventId, JsonNode node) {
        Long emptyUser = 0L;
        ValidationResult validationResult;
        if (emptyUser.equals(userId)) {
            boolean isEnabled = node.get("isInstanceEnabled").asBoolean();
            if (isEnabled) {
                validationResult = notificationService.subscribeInstance(companyId, eventId);
            } else {
                validationResult = notificationService.unsubscribeInstance(companyId, eventId);
            }
        } else {
            boolean isEnabled = node.get("isEnabled").asBoolean();
            if (isEnabled) {
                validationResult = notificationService.subscribeUser(companyId, userId, eventId);
            } else {
                validationResult = notificationService.unsubscribeUser(companyId, userId, eventId);
            }
        }
        return validationResult;
    }

    /**
     * If parsing throws, the error is logged and an empty ObjectNode is returned. The caller's
     * isArray check then fails, so nothing is applied and no exception reaches the client.
     */
    private JsonNode getEventSubscriptionData(String payload) {
        JsonNode jsonPayload = CustomObjectMapper.getMapper().createObjectNode();
        try {
            jsonPayload = CustomObjectMapper.getMapper().readTree(payload);
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        return jsonPayload;
    }

    /**
     * Copies the stored user into a VO, changes only the status and sends it through the normal
     * update, so the service's usual validation also covers status changes. A missing user gives
     * 400 with the localized invalid-user message.
     */
    private Response updateUser(Long companyId, User loggedInUser, Integer status, Optional<User> dbUserOpt) {
        ValidationResult validations = new ValidationResult();
        if (!dbUserOpt.isPresent()) {
            validations.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(validations)).build();
        }

        UserVo userVo = UserVo.populate(dbUserOpt.get());
        userVo.setStatus(status);
        ServiceResponse<User> serviceResponse = userService.update(companyId, loggedInUser, userVo);
        Response res;
        if (serviceResponse.hasAnyErrors()) {
            res = Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
        } else {
            res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        }
        return res;
    }

    /**
     * Checks the caller's right to edit this particular user before deleting. The deletion is
     * keyed by the stored account id, not the numeric id. Success returns the service's Boolean
     * result as JSON.
     */
    private Response deleteUser(Long companyId, User loggedInUser, Optional<User> dbUserOpt) {
        ValidationResult validations = new ValidationResult();
        if (!dbUserOpt.isPresent()) {
            validations.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(validations)).build();
        }

        User dbUser = dbUserOpt.get();

        if (!DirectoryPermission.validateEditUser(dbUser, loggedInUser)) {
            validations.addErrorMessage(i18n.getText("com.lantetia.apps.core.edit.user.permission.error"));
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(validations))
                    .build();
        }
        ServiceResponse<Boolean> response = userService.deleteByAccountId(companyId, dbUser.getAccountId());
        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    /**
     * Exports the users matching the search request to excel
     *
     * @param payload search request in json
     * @return the export response
     */
    @Path("/exportUsersToExcel")
    @POST
    public Response exportUserToExcel(String payload,@Context HttpServletRequest req) {
        // The search request is mapped by hand from the raw body, and an unparsable body gives the
        // fixed 400 message. The servlet context path is passed so the service can build paths
        // relative to the deployment.
        SearchRequestVo requestParams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
        if(requestParams == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
        User loggedIn = authenticationContext.getUser();
        Long companyId = loggedIn.getCompanyId();
        ServiceResponse<Boolean> response =  userService.exportUserToExcel(companyId,loggedIn,req.getContextPath(), requestParams);	
        return CommonUtils.getResponse(response);
    }	

    /**
     * Return the attachment by given id
     *
     * @param id contains the attachment id
     * @return response attachment object
     */
    @Path("/attachments/{attachmentType}/{id}/{fileName}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @GET
    public Response getAttachmentFile(@PathParam("id") String id, @PathParam("fileName") String fileName, @PathParam("attachmentType") String attachmentType) {
        // The file is looked up by the caller's own user id, the export-directory entity type and
        // fileName only. A blank fileName gives an empty 200 response instead of a file.
        if (StringUtils.isNotBlank(fileName)) {
            return AttachmentHelper.getFile(authenticationContext.getUser().getId().toString(), Attachment.ENTITY_TYPE_EXPORT_DIRECTORY, fileName);
        }
        return Response.ok().build();
    }

    /**
     * Get attachment URL from helper
     *
     * @param id contains the file id
     * @param req Request type
     * @return attachment Url
     */
    @Path("/attachments/url/{attachmentType}/{id}/{fileName}")
    @GET
    public Response getAttachmentUrl(@PathParam("id") Long id, @PathParam("fileName") String fileName, 
            @PathParam("attachmentType") String attachmentType, @Context HttpServletRequest req) {
        // A URL is requested only when fileName is non-blank and id is positive; otherwise the
        // fixed 400 body is returned. Only the response instance is serialized.
        if (StringUtils.isNotBlank(fileName) && id != null && id > 0) {
            ServiceResponse<String> response = userService.getAttachmentUrl(id, fileName, attachmentType, req.getContextPath());
            return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
        }
        return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
    }    

    @Path("/getWorkLogDetails/{userid}")
    @GET
    public Response getWorkLogDetails(@PathParam("userid") Long userId, @QueryParam("date") String date) {
        // Only an admin or the user themselves may read these details; anyone else gets 400 with
        // the generic parse message. If the user does not exist, the map gives null and the
        // response is a serialized null with status 200. The date query string goes to the work
        // log service unchanged.
        Long companyId = authenticationContext.getUser().getCompanyId();
        User currentUser = getLoggedInUser();
        if(!currentUser.isAdmin() && !currentUser.getId().equals(userId)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
        Optional<User> userOpt = userService.findById(companyId, userId);
        WorkLogDetails details = userOpt.map( user -> workLogService.find(companyId, date, user.getAccountId())).orElse(null);
        return Response.status(Response.Status.OK).entity(CustomObjectMapper.getJson(details)).build();
    }

    /**
     * Reloads the caller from the database by company and account id with a role-only config, so
     * that permission checks use the stored role rather than the authenticated copy.
     */
    private User getLoggedInUser() {
        return userService.findByAccountId(authenticationContext.getUser().getCompanyId(), authenticationContext.getUser().getAccountId(), new UserConverterConfig(new RoleConverterConfig()));
    }

    @Path("/getUserWorkLog/{userid}")
    @POST
    public Response getUserWorkLog(@PathParam("userid") Long userId, WorkLogFilter filter) {
        // The response body has the form {"data":[one JSON object per WorkLogSummary], "scheme":
        // the user's work-week scheme}. The target user is set on the filter on the server, so the
        // body cannot choose it. LeaveCoreService is fetched through BeanCreator at call time
        // rather than injected.
        Long companyId = authenticationContext.getUser().getCompanyId();
        User loggedInUser = getLoggedInUser();
        ObjectNode result = CustomObjectMapper.getMapper().createObjectNode();
        if(!loggedInUser.isAdmin() && !loggedInUser.getId().equals(userId)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
        Optional<User> user = userService.findById(companyId, userId);
        filter.setUser(user.get());
        List<WorkLogSummary> summary = workLogService.find(companyId, filter);
        LeaveCoreService leaveCoreService = BeanCreator.getBean(LeaveCoreService.class);
        JsonNode scheme = leaveCoreService.getWorkWeekScheme(companyId, userId);
        ArrayNode data = result.putArray("data");
        for (WorkLogSummary workLogSummary : summary) {
            data.add(workLogSummary.toJson());
        }
        result.replace("scheme", scheme);
        return Response.status(Response.Status.OK).entity(CustomObjectMapper.getJson(result)).build();
    }

    @Path("/syncWorkLog/{userid}")
    @POST
    public Response syncWorkLog(@PathParam("userid") Long userId) {
        // The sync is started on the injected executor and the handler returns at once with an
        // empty JSON object. The caller gets 200 whether or not it was allowed to sync and whether
        // or not the sync later succeeds.
        Long companyId = authenticationContext.getUser().getCompanyId();
        User loggedInUser = getLoggedInUser();
        ObjectNode result = CustomObjectMapper.getMapper().createObjectNode();
        if(loggedInUser.isAdmin() || loggedInUser.getId().equals(userId)) {
            CompletableFuture.runAsync(() -> workLogService.syncUserData(companyId, userId), executor);
        }
        return Response.status(Response.Status.OK).entity(result).build();
    }

    /**
     * Returns all super admins or hr admins
     *
     * @return a list of users
     */
    @Path("/get-all/admins")
    @POST
    @IgnoreAuth
    public Response findAll(@QueryParam("isAdmin") boolean isAdmin, @QueryParam("pageNumber") Integer page, @QueryParam("pageSize") Integer pageSize, 
            @QueryParam("sortBy") String sortBy, @QueryParam("sortDirection") String sortDirection) {
        // The company comes straight from the authentication context, and the request goes on only
        // if the Jira service reports an admin for that company; otherwise it is rejected with
        // 401. isAdmin=true selects the role named HR_ADMIN and false selects SUPER_ADMIN. If that
        // role does not exist, roleIds stays empty.
        Long companyId = authenticationContext.getCompanyId();
        boolean isJiraAdmin = jiraService.isJiraAdmin(companyId);
        if(!isJiraAdmin) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
        }
        List<Long> roleIds = new ArrayList<>();
        Optional<Role> role = roleService.findByName(companyId, isAdmin ? "HR_ADMIN" : "SUPER_ADMIN");
        if(role.isPresent()) {
            roleIds.add(role.get().getId());
        }
        UserFilter filter = UserFilter.init().roleIds(roleIds).build();
        // Same defaulting as the user filter, except the default page size is 20; direction
        // parsing again keeps ascending on an unknown value.
        int pageI = page != null && page != 0 ? page : 0;
        int size = pageSize != null && pageSize != 0 ? pageSize : 20;

        Direction dir = Direction.ASC;
        try {
            if (StringUtils.isNotBlank(sortDirection)) {
                dir = Direction.fromString(sortDirection);
            }
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
        }

        // An empty attribute list, not null, is passed to findAll for this listing.
        List<SelectedAttributesVo> selectedAttributes = new ArrayList<>();
        sortBy = StringUtils.isNotBlank(sortBy) ? sortBy : "display_name";

        Sort sort = Sort.by(dir, sortBy);

        PageRequest req = PageRequest.of(pageI, size, sort);


        Page<User> users = userService.findAll(companyId, filter, req, selectedAttributes, new UserConverterConfig());
        return Response.ok().entity(CustomObjectMapper.getJson(users)).build();
    }

    /**
     * Saves the logged in user's settings of the given type
     *
     * @param payload settings as a json array
     * @param type settings type
     * @return the saved user settings
     */
    @Path("/saveUserSettings/{type}")
    @POST
    public Response saveUserSettings(String payload, @PathParam("type") Long type) {
        // The body must be a JSON array, and the path type must be present; otherwise the fixed
        // 400 body is returned. The array is stored as its serialized text, tied only to the
        // caller's id and the path type.
        JsonNode jsonPayload = CustomObjectMapper.getObject(payload, JsonNode.class);
        if( type == null || jsonPayload == null || !jsonPayload.isArray() ) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}")
                    .build();
        }
        User loggedInUser = authenticationContext.getUser(); 
        Long companyId = loggedInUser.getCompanyId(); 
        UserVo userVo = new UserVo();
        userVo.setId(loggedInUser.getId());
        UserSettingsVo userSettingsVo = new UserSettingsVo(companyId, jsonPayload.toString(), userVo, type);
        ServiceResponse<UserSettings> response = userSettingsService.saveUserSetting(companyId, loggedInUser, userSettingsVo);
        return CommonUtils.getResponse(response);
    }

    @Path("/save-user-list-view-setting")
    @POST
    public Response saveUserListViewSetting(String payload) {
        // Any valid JSON is accepted here, not only arrays, and it is saved for the caller under
        // the fixed settings type 9.
        JsonNode jsonPayload = CustomObjectMapper.getObject(payload, JsonNode.class);
        if( jsonPayload == null ) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}")
                    .build();
        }
        User loggedInUser = authenticationContext.getUser(); 
        Long companyId = loggedInUser.getCompanyId(); 
        UserVo userVo = new UserVo();
        userVo.setId(loggedInUser.getId());
        UserSettingsVo userSettingsVo = new UserSettingsVo(companyId, jsonPayload.toString(), userVo, 9L);
        ServiceResponse<UserSettings> response = userSettingsService.saveUserSetting(companyId, loggedInUser, userSettingsVo);
        return CommonUtils.getResponse(response);
    }

    @Path("/get-user-setting/{type}")
    @GET
    public Response getUserSetting(@PathParam("type") long type) {
        // Reads the caller's own setting of the given type; if none exists, the response is 200
        // with a serialized null.
        Long companyId = authenticationContext.getUser().getCompanyId();
        Long loggedInUserId = authenticationContext.getUser().getId();
        Optional<UserSettings> userSettingOpt = userSettingsService.findByUserIdType(companyId, loggedInUserId, type);
        return Response.ok(CustomObjectMapper.getJson(userSettingOpt.orElse(null))).build();
    }

    @Path("/has-application-access/{accountId}")
    @GET
    public Response hasApplicationAccess(@PathParam("accountId") String accountId) {
        // The company comes from the authentication context, not from a user object. Only the
        // service's instance is returned, always with status 200.
        Long companyId = authenticationContext.getCompanyId();
        ServiceResponse<Boolean> response = userService.hasApplicationAccess(companyId, accountId);
        return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
    }
}
