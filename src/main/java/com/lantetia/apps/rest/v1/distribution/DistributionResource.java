/*
 * Exposes the distribution REST endpoints under /distributions. They cover the draft, update,
 * distribute, schedule, open, close, delete and due-date lifecycle, recipient lookup, export, and
 * the report, report-stats and report-comment queries. Each handler reads the caller from
 * AuthenticationContext and takes the company id from that user, then passes both to the service
 * call, so all lookups are scoped to the caller's company. Service results arrive as
 * ServiceResponse: when validation errors are present, most handlers return 400 with the
 * validation result as JSON, and otherwise 200 with the instance serialized by CustomObjectMapper.
 * Every endpoint except the license-evaluation check carries the form_enabled feature annotation.
 */
package com.lantetia.apps.rest.v1.distribution;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.FormTemplateConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.DistributionStatusEnum;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.service.DistributionService;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.ReportData;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.ReportStatsVo;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Spring component registered as a JAX-RS resource that reads and writes JSON. Its only fields are
 * the final injected services and a static logger, so one default singleton instance can serve
 * concurrent requests without per-request state on the object.
 */
@Component
@Path("/distributions")
@Consumes({ "application/json" })
@Produces({ "application/json" })
public class DistributionResource {

    // Source of the calling user for every handler; the company id used to scope each service call
    // is always read from this user.
    private final AuthenticationContext authenticationContext;

    private final DistributionService distributionService;
    private final UserService userService;
    private final DistributionUserService distUserService;
    private final ResponseService responseService;

    private final RoleService roleService;

    // Used only by addDistributionUser; the other handlers report caught exceptions with
    // printStackTrace.
    private static final Logger logger = LoggerFactory.getLogger(DistributionResource.class);

    // Constructor injection lets every collaborator be final and assigned exactly once before any
    // request is handled.
    @Inject
    public DistributionResource(
            final AuthenticationContext authenticationContext,
            final DistributionService distributionService,
            final UserService userService,
            final DistributionUserService distUserService,
            final ResponseService responseService,
            final RoleService roleService) {
        this.authenticationContext = authenticationContext;
        this.distributionService = distributionService;
        this.userService = userService;
        this.distUserService = distUserService;
        this.responseService = responseService;
        this.roleService = roleService;
    }

    // Lists the caller's distributions one page at a time, with optional template, status and
    // date-range filters, and adds creator and recipient-count details to each row.
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response listAll(
            @QueryParam(value = "pageNumber") Integer page,
            @QueryParam(value = "pageSize") Integer maxResults,
            @QueryParam(value = "sortBy") String sortBy,
            @QueryParam(value = "sortDirection") String sortDirection,
            @QueryParam(value = "templateId") String templateId,
            @QueryParam(value = "statuses") String status,
            @QueryParam(value = "startDate") String startDate,
            @QueryParam(value = "endDate") String endDate) {

        Long companyId = authenticationContext.getUser().getCompanyId();

        // Missing paging values fall back to page 0 with size 10, so a request with only
        // pageSize=25 becomes PageRequest.of(0, 25, created DESC).
        int pageI = Optional.ofNullable(page).orElse(0);
        int size = Optional.ofNullable(maxResults).orElse(10);
        if (StringUtils.isBlank(sortBy)) {
            sortBy = "created";
        }

        // Descending order is the default here, unlike the ascending default in the user and
        // comment listings; a direction that fromString rejects, such as "up", throws
        // IllegalArgumentException, which is swallowed so DESC stays.
        Sort.Direction dir = Sort.Direction.DESC;
        try {
            dir = Sort.Direction.fromString(sortDirection);
        } catch (IllegalArgumentException e) {
        }

        Sort sort = Sort.by(dir, sortBy);

        PageRequest req = PageRequest.of(pageI, size, sort);

        // The templateId and statuses strings are turned into integer lists by StringSplitter, and
        // these lists become the form-id and status parts of the DistributionFilter.
        List<Integer> formIdsList = StringSplitter.splitToIntegerList(templateId);
        List<Integer> statusIdsList = StringSplitter.splitToIntegerList(status);

        Date startDateObj = null;
        // A new SimpleDateFormat is created per request because that class is not thread-safe and
        // this resource instance is shared. Any failure, including a missing parameter (parse
        // throws on null) or text not in yyyy-MM-dd form, leaves that bound null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            startDateObj = sdf.parse(startDate);
        } catch (Exception e1) {
            startDateObj = null;
        }

        Date endDateObj = null;
        try {
            endDateObj = sdf.parse(endDate);
        } catch (Exception e1) {
            endDateObj = null;
        }

        DistributionFilter filter = new DistributionFilter(formIdsList, statusIdsList, startDateObj, endDateObj);

        // An empty page is prepared before the service call and is replaced by the result of
        // findAll.
        List<Distribution> distContent = new ArrayList<>();
        Page<Distribution> distribution = new PageImpl(distContent);
        try {
            // The distribution converter config nests a form config, which in turn holds a
            // form-template config; the whole tree is handed to findAll together with the page
            // request and filter.
            DistributionConverterConfig config = new DistributionConverterConfig();
            FormConverterConfig formConverterConfig = new FormConverterConfig();
            formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
            config.setFormConverterConfig(formConverterConfig);

            distribution = distributionService.findAll(companyId, authenticationContext.getUser(), req, filter, true,
                    config);

            // Each returned row gets two extra service calls: one to resolve its creator through
            // the createdBy account id, and one to count its recipients. A page of 10 therefore
            // causes up to 20 extra calls.
            if (distribution != null && distribution.hasContent()) {
                for (Distribution dist : distribution.getContent()) {
                    User user = userService.findByAccountId(companyId,
                            dist.getCreatedBy(), new UserConverterConfig());
                    // distributedBy is only set when the creator lookup finds a user, so rows
                    // whose creator cannot be resolved keep their existing value.
                    if (user != null) {
                        dist.setDistributedBy(user);
                    }

                    Long distUsersCount = distUserService.getUsersCountForDistribution(companyId, dist.getId());
                    // The count comes back as a Long and is narrowed to int with intValue before
                    // it is stored on the entity.
                    dist.setDistributionUsersCount(distUsersCount.intValue());
                }
            }
            return Response.ok().entity(CustomObjectMapper.getJson(distribution)).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Saves a new distribution from a JSON payload. The status is always forced to draft, whatever
    // the payload says, and the caller is recorded as the modifier.
    @Path("/save")
    @POST
    @IsFeatureEnabled(feature = "form_enabled")
    public Response create(String payload) {

        DistributionVo distVo = null;

        try {
            distVo = CustomObjectMapper.getMapper().readValue(payload, DistributionVo.class);

            Long companyId = authenticationContext.getUser().getCompanyId();
            distVo.setStatus(DistributionStatusEnum.DISTRIBUTION_DRAFT.getStatus());
            distVo.setModifiedByUser(authenticationContext.getUser());
            ServiceResponse<Distribution> saveResponse = distributionService
                    .create(companyId, distVo, authenticationContext.getUser());

            // On success the client receives only the new distribution id, through the shared
            // createUpdateDistribution helper.
            return createUpdateDistribution(saveResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when parsing or the service call throws; such failures become a bodiless
        // 500.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    // The answer depends only on FormPermission.hasCreateDist for the caller. A permitted caller
    // gets 200 with JSON true, and a denied caller gets a WebApplicationException carrying a 401
    // response, which JAX-RS returns as that response.
    @Path("/{id}/has-permission")
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response checkForPermission(@PathParam("id") final Long id) {
        Response res = null;

        authenticationContext.getUser().getCompanyId();
        final UserVo loggedInUser = authenticationContext.getUser();

        final Boolean canCreate = FormPermission.hasCreateDist(loggedInUser);

        if (canCreate) {
            res = Response.ok().entity(CustomObjectMapper.getJson(Boolean.TRUE)).build();
        } else {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
        }
        return res;
    }

    // Deletes within the caller's company. Validation errors give 400 with their details, and
    // otherwise 200 with the Boolean the service returned.
    @Path("/{id}")
    @DELETE
    @IsFeatureEnabled(feature = "form_enabled")
    public Response delete(@PathParam(value = "id") Long id) {
        Long companyId = authenticationContext.getUser().getCompanyId();

        ServiceResponse<Boolean> deleteResponse = distributionService.delete(companyId, authenticationContext.getUser(),
                id);

        Response res = null;
        if (deleteResponse.hasAnyErrors()) {
            res = Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
        } else {
            res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
        }
        return res;
    }

    // Same flow as create, but the status is forced to active and the distribute service call is
    // used instead of create.
    @Path("/distribute")
    @POST
    @IsFeatureEnabled(feature = "form_enabled")
    public Response distribute(String payload) {
        DistributionVo distVo = null;

        try {
            distVo = CustomObjectMapper.getMapper().readValue(payload, DistributionVo.class);

            Long companyId = authenticationContext.getUser().getCompanyId();
            distVo.setStatus(DistributionStatusEnum.DISTRIBUTION_ACTIVE.getStatus());
            distVo.setModifiedByUser(authenticationContext.getUser());
            ServiceResponse<Distribution> saveResponse = distributionService.distribute(companyId, distVo,
                    authenticationContext.getUser());

            return createUpdateDistribution(saveResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    // Same flow as create, but with the schedule status and the schedule service call.
    @Path("/schedule")
    @POST
    @IsFeatureEnabled(feature = "form_enabled")
    public Response schedule(String payload) {
        DistributionVo distVo = null;
        try {
            distVo = CustomObjectMapper.getMapper().readValue(payload, DistributionVo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Long companyId = authenticationContext.getUser().getCompanyId();

        distVo.setStatus(DistributionStatusEnum.DISTRIBUTION_SCHEDULE.getStatus());
        distVo.setModifiedByUser(authenticationContext.getUser());
        ServiceResponse<Distribution> saveResponse = distributionService.schedule(companyId, distVo,
                authenticationContext.getUser());

        return createUpdateDistribution(saveResponse);
    }

    // Returns one of three outcomes: 400 with validation details, 200 with the distribution, or
    // 404 when the service reports no errors and no instance. When getDistUsers is absent, JAX-RS
    // binds it as false.
    @Path("/{id}")
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response get(@PathParam("id") final Long id, @QueryParam("getDistUsers") boolean getDistUsers) {
        Response res = null;
        try {
            final Long companyId = authenticationContext.getUser().getCompanyId();
            final UserVo loggedInUser = authenticationContext.getUser();
            final ServiceResponse<Distribution> dist = distributionService.findById(companyId, loggedInUser, id,
                    getDistUsers);

            if (dist.hasAnyErrors()) {
                res = Response.status(Response.Status.BAD_REQUEST)
                        .entity(CustomObjectMapper.getJson(dist.getValidationResult())).build();
            } else if (dist.getInstance() != null) {
                res = Response.ok(CustomObjectMapper.getJson(dist.getInstance())).build();
            } else {
                res = Response.status(Response.Status.NOT_FOUND).build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    // Asks the service whether the distribution has already been distributed;
    // CommonUtils.getResponse turns the ServiceResponse into the HTTP response.
    @Path("/{id}/check-distributed")
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response checkDistributed(@PathParam("id") final Long id) {
        final Long companyId = authenticationContext.getUser().getCompanyId();
        final User loggedInUser = authenticationContext.getUser();

        final ServiceResponse<Boolean> response = distributionService.checkDistributed(companyId, loggedInUser, id);

        return CommonUtils.getResponse(response);
    }

    // Lists the distributions of one form, filtered by company and by the caller's user id, for a
    // selection list.
    @Path("picker")
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response distributionsPicker(@QueryParam("query") String query, @QueryParam("formId") Long formId) {
        Long companyId = authenticationContext.getUser().getCompanyId();

        List<Distribution> distributions = distributionService.findAllByFormId(companyId,
                authenticationContext.getUser().getId(), formId);
        return Response.ok().entity(CustomObjectMapper.getJson(distributions)).build();
    }

    // Pages through users who can receive a distribution, filtered by user, manager, designation,
    // team and status ids. Only role ids other than the role named NO_ACCESS are passed to the
    // filter.
    @Path("/distribute/users")
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response getForUserFilter(@QueryParam("userIds") String userIds,
            @QueryParam("managers") String managers,
            @QueryParam("designations") String designations,
            @QueryParam("teams") String teams,
            @QueryParam("statusIds") String statusIds,
            @QueryParam("pageNumber") Integer page,
            @QueryParam("pageSize") Integer pageSize,
            @QueryParam("sortBy") String sortBy,
            @QueryParam("sortDirection") String sortDirection) {

        Long companyId = authenticationContext.getUser().getCompanyId();

        // A page of 0 or null both give 0, and a size of 0 or null gives 10, so pageSize=0 is
        // treated the same as a missing value.
        int pageI = (page == null || page == 0) ? 0 : page;
        int size = (pageSize == null || pageSize == 0) ? 10 : pageSize;

        // isEmpty is used rather than isBlank, so a value made only of spaces is passed through
        // unchanged; only a missing or empty value defaults to the active-user status.
        if (StringUtils.isEmpty(statusIds)) {
            statusIds = User.ACTIVE.toString();
        }

        // Every company role is collected except the one named NO_ACCESS. For example, roles 1
        // ADMIN, 2 NO_ACCESS and 3 EMPLOYEE give roleIds [1, 3]. When the company has no roles,
        // the list stays empty.
        List<Role> roles = roleService.findAll(companyId);
        List<Long> roleids = new ArrayList<>();
        if (!roles.isEmpty()) {
            for (Role role : roles) {
                if (!"NO_ACCESS".equals(role.getName()))
                    roleids.add(role.getId());
            }
        }

        UserFilter filter = UserFilter.init().ids(userIds).managerIds(managers).teamIds(teams)
                .statusIds(statusIds).roleIds(roleids).designationIds(designations).build();

        if (StringUtils.isBlank(sortBy)) {
            sortBy = "display_name";
        }

        // Ascending by display_name is the default here. A blank direction skips fromString, and
        // an unrecognized direction throws inside the try and keeps ASC.
        Sort.Direction dir = Sort.Direction.ASC;
        try {
            if (StringUtils.isNoneBlank(sortDirection)) {
                dir = Sort.Direction.fromString(sortDirection);
            }
        } catch (IllegalArgumentException e) {

        }
        Sort sort = Sort.by(dir, sortBy);

        PageRequest req = PageRequest.of(pageI, size, sort);

        Page<User> users = distributionService.findUsersToDistribute(companyId, authenticationContext.getUser(), filter,
                req);
        return Response.ok(CustomObjectMapper.getJson(users)).build();
    }

    // Updates an existing distribution. The id in the payload wins over the path id, which is used
    // only when the payload has none, and the status is reset to draft on every update.
    @Path("/{id}")
    @PUT
    @IsFeatureEnabled(feature = "form_enabled")
    public Response update(String payload, @PathParam("id") Long distributionId) {

        DistributionVo distVo = null;
        try {
            distVo = CustomObjectMapper.getMapper().readValue(payload, DistributionVo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Long companyId = authenticationContext.getUser().getCompanyId();
        if (distVo.getId() == null) {
            distVo.setId(distributionId);
        }
        distVo.setStatus(DistributionStatusEnum.DISTRIBUTION_DRAFT.getStatus());
        distVo.setModifiedByUser(authenticationContext.getUser());
        ServiceResponse<Distribution> saveResponse = distributionService.update(companyId, distVo,
                authenticationContext.getUser());
        return createUpdateDistribution(saveResponse);
    }

    // Moves a distribution's due date, given as a yyyy-MM-dd query value.
    @Path("/extendDueDate")
    @PUT
    @IsFeatureEnabled(feature = "form_enabled")
    public Response extendDueDate(@QueryParam("distId") Long distId, @QueryParam("dueDate") String dueDate)
            throws InterruptedException, ExecutionException {

        Long companyId = authenticationContext.getUser().getCompanyId();

        Date dueDateObj = null;

        // A non-blank value that fails to parse leaves dueDateObj null, and that null is still
        // passed to the service, because the later guard checks the raw string, not the parsed
        // date.
        if (StringUtils.isNotBlank(dueDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                dueDateObj = sdf.parse(dueDate);
            } catch (ParseException e1) {
                dueDateObj = null;
                e1.printStackTrace();
            }

        }

        dueDateObj = (StringUtils.isNotBlank(dueDate)) ? dueDateObj : null;

        ServiceResponse<Distribution> response = new ServiceResponse<>();
        // The service is called only for a positive id and a non-blank date; otherwise the freshly
        // constructed ServiceResponse alone decides between 400 and the 200 true reply.
        if (distId > 0 && StringUtils.isNotBlank(dueDate)) {
            response = distributionService.extendDistributionDate(companyId,
                    authenticationContext.getUser(), distId, dueDateObj);
        }

        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        } else {
            return Response.ok().entity(CustomObjectMapper.getJson(Boolean.TRUE)).build();
        }
    }

    // Unlike the other write endpoints, the body here is bound directly to DistributionVo by
    // JAX-RS. Only its openTill and openType values are forwarded with the path id.
    @Path("/open/{id}")
    @PUT
    @IsFeatureEnabled(feature = "form_enabled")
    public Response openDistribution(final DistributionVo distVo, @PathParam("id") final Long distributionId) {
        final User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        final ServiceResponse<Boolean> response = distributionService.openDistribution(companyId, loggedInUser,
                distributionId, distVo.getOpenTill(), distVo.getOpenType());

        return CommonUtils.getResponse(response);
    }

    // Closes the distribution named in the path; the mapping of the result to HTTP is delegated to
    // CommonUtils.getResponse.
    @Path("/close/{id}")
    @PUT
    @IsFeatureEnabled(feature = "form_enabled")
    public Response closeDistribution(@PathParam("id") final Long distributionId) {
        final User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        final ServiceResponse<Boolean> response = distributionService.closeDistribution(companyId, loggedInUser,
                distributionId);

        return CommonUtils.getResponse(response);
    }

    // Shared by create, update, distribute and schedule. Errors become 400 with the validation
    // result; success returns only a Gson object of the form {"distributionId": id}, not the full
    // saved entity.
    private Response createUpdateDistribution(ServiceResponse<Distribution> saveResponse) {
        JsonObject distributionJson = new JsonObject();
        Response res = null;
        if (saveResponse.hasAnyErrors()) {
            res = Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
        } else {
            distributionJson.addProperty("distributionId", saveResponse.getInstance().getId());
            res = Response.ok().entity(distributionJson.toString()).build();
        }
        return res;
    }

    // Exports one distribution. The converter config asks for workflow and form-template details
    // on the form, and for user, reviewer and HR-user details on each recipient, before the export
    // receives the request's context path.
    @Path("/exportDistribution")
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response exportDistribution(@QueryParam("id") Long distributionId, @Context HttpServletRequest req) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
        FormConverterConfig formConverterConfig = new FormConverterConfig();
        DistributionUserConverterConfig distUserConfig = new DistributionUserConverterConfig();

        formConverterConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
        formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
        distUserConfig.setUserConverterConfig(new UserConverterConfig());
        distUserConfig.setReviewerConverterConfig(new UserConverterConfig());
        distUserConfig.setHrUserConverterConfig(new UserConverterConfig());
        distConverterConfig.setFormConverterConfig(formConverterConfig);
        distConverterConfig.setDistributionUsersConverterConfig(distUserConfig);

        Optional<Distribution> dist = distributionService.findById(companyId, distributionId, true, distConverterConfig);

        // A missing distribution and a failed export both give a bodiless 400; a successful export
        // gives a bodiless 200.
        if (dist.isPresent()) {
            ServiceResponse<Boolean> response = responseService.exportDistribution(dist.get(),
                    authenticationContext.getUser(), companyId, req.getContextPath());
            if (response.hasAnyErrors()) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            } else {
                return Response.ok().build();
            }
        }

        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    // Searches users for the report picker across a comma-separated list of distribution ids.
    @Path("/report-users")
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response picker(@QueryParam("query") String query, @QueryParam("distIdsStr") String distIdsStr,
            @QueryParam("searchFrom") Integer searchFrom) {
        Long companyId = authenticationContext.getUser().getCompanyId();

        // searchFrom values 4 and 5 are both turned into 1 before the search; null and every other
        // value pass through unchanged.
        if (searchFrom != null && (searchFrom.equals(4) || searchFrom.equals(5))) {
            searchFrom = 1;
        }

        // StringUtils.split treats adjacent commas as one separator and drops empty tokens, so
        // "3,,7" gives [3, 7]; a non-numeric token makes Long.valueOf throw NumberFormatException.
        String[] distIdsArray = StringUtils.split(distIdsStr, ",");
        List<String> distIdsList = Arrays.asList(distIdsArray);
        List<Long> distIds = new ArrayList<>();
        for (String distId : distIdsList) {
            distIds.add(Long.valueOf(distId));
        }

        List<User> pickerData = distributionService.searchUsersForReports(companyId, authenticationContext.getUser(),
                query, distIds, searchFrom);
        return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
    }

    // Builds report data for the given distribution and user ids, choosing the 360 report
    // generator or the standard one.
    @Path("/get-report")
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response getFieldReport(@QueryParam("distIds") String distIds,
            @QueryParam("userIds") String userIds, @QueryParam("filterBy") Integer filterBy,
            @QueryParam("is360ReportStr") String is360ReportStr) {
        Long companyId = authenticationContext.getUser().getCompanyId();

        String[] userIdsArray = StringUtils.split(userIds, ",");
        String[] distIdsArray = StringUtils.split(distIds, ",");

        // parseBoolean gives true only for "true" in any letter case; a missing value or any other
        // text selects the standard report.
        boolean is360Report = Boolean.parseBoolean(is360ReportStr);

        List<String> userIdList = Arrays.asList(userIdsArray);
        List<Long> usersIds = new ArrayList<>();
        List<Long> distributionIds = new ArrayList<>();
        for (String user : userIdList) {
            usersIds.add(Long.valueOf(user));
        }
        for (String distId : distIdsArray) {
            distributionIds.add(Long.valueOf(distId));
        }

        ServiceResponse<ReportData> reportDataResponse;
        // Both generators receive the same company, caller, distribution ids, user ids and
        // filterBy value; only the report type differs.
        if (!is360Report) {
            reportDataResponse = responseService.generateDistributionReportsData(companyId, authenticationContext.getUser(),
                    distributionIds, usersIds, filterBy);
        } else {
            reportDataResponse = responseService.generateForm360ReportsData(companyId, authenticationContext.getUser(),
                    distributionIds, usersIds, filterBy);
        }

        if (reportDataResponse.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(reportDataResponse.getValidationResult())).build();
        } else {
            return Response.ok().entity(CustomObjectMapper.getJson(reportDataResponse.getInstance())).build();
        }

    }

    // Returns per-report statistics from DistributionUserService, parsing the id lists the same
    // comma-separated way as the report endpoints.
    @Path("/get-report-stats")
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response getReportStats (@QueryParam("distIds") String distIds,
                                      @QueryParam("userIds") String userIds,
                                      @QueryParam("filterBy") Integer filterBy) {
        Long companyId = authenticationContext.getUser().getCompanyId();

        String[] userIdsArray = StringUtils.split(userIds, ",");
        String[] distIdsArray = StringUtils.split(distIds, ",");

        List<String> userIdList = Arrays.asList(userIdsArray);
        List<Long> usersIds = new ArrayList<>();
        for (String user : userIdList) {
            usersIds.add(Long.valueOf(user));
        }
        List<Long> distributionIds = new ArrayList<>();
        for (String distId : distIdsArray) {
            distributionIds.add(Long.valueOf(distId));
        }

        ServiceResponse<List<ReportStatsVo>> reportDataResponse = distUserService.getReportStates(companyId, authenticationContext.getUser(),
                    distributionIds, usersIds, filterBy);
        if (reportDataResponse.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(reportDataResponse.getValidationResult())).build();
        } else {
            return Response.ok().entity(CustomObjectMapper.getJson(reportDataResponse.getInstance())).build();
        }
    }

    // Pages through the comments given on report fields. The paging defaults match the user
    // listing: page 0 and size 10 when a value is null or 0.
    @Path("/get-report-comments")
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response getFieldComments(@QueryParam("distIds") String distIds,
            @QueryParam("userIds") String userIds, @QueryParam("filterBy") Integer filterBy,
            @QueryParam("viewFor") Integer viewFor,
            @QueryParam("is360ReportStr") String is360ReportStr,
            @QueryParam("fieldId") Long fieldId,
            @QueryParam(value = "pageNumber") Integer page,
            @QueryParam(value = "pageSize") Integer pageSize,
            @QueryParam(value = "sortBy") String sortBy,
            @QueryParam(value = "sortDirection") String sortDirection) {
        Long companyId = authenticationContext.getUser().getCompanyId();

        String[] userIdsArray = StringUtils.split(userIds, ",");
        String[] distIdsArray = StringUtils.split(distIds, ",");
        // Boolean.valueOf follows the same rule as parseBoolean, and never returns null, so only a
        // case-insensitive "true" selects the 360 path below.
        Boolean is360Report = Boolean.valueOf(is360ReportStr);

        int pageI = (page == null || page == 0) ? 0 : page;
        int size = (pageSize == null || pageSize == 0) ? 10 : pageSize;

        // An unrecognized direction is printed and ASC is kept; blank directions never reach
        // fromString.
        Sort.Direction dir = Sort.Direction.ASC;
        try {
            if (StringUtils.isNoneBlank(sortDirection)) {
                dir = Sort.Direction.fromString(sortDirection);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // sortBy is not defaulted here; a missing value leaves the comments unsorted.
        Sort sort = StringUtils.isBlank(sortBy) ? Sort.unsorted() : Sort.by(dir, sortBy);

        PageRequest req = PageRequest.of(pageI, size, sort);
        List<String> userIdList = Arrays.asList(userIdsArray);
        List<Long> usersIds = new ArrayList<>();
        List<Long> distributionIds = new ArrayList<>();
        for (String user : userIdList) {
            usersIds.add(Long.valueOf(user));
        }
        for (String distId : distIdsArray) {
            distributionIds.add(Long.valueOf(distId));
        }

        Page<ResponseAnswer> anwers;
        // With the flag set and at least one id, only the first distribution id is used and
        // the 360 comment query runs; otherwise all ids go to the general
        // field comment query.
        if (Boolean.TRUE.equals(is360Report) && !distributionIds.isEmpty()) {
            Long distId = distributionIds.get(0);
            anwers = responseService.get360ReportComments(companyId, authenticationContext.getUser(),
                    distId, usersIds, filterBy, fieldId, req);
        } else {
            anwers = responseService.getReportFieldComments(companyId, authenticationContext.getUser(),
                    distributionIds, usersIds, filterBy, viewFor, fieldId, req);
        }

        return Response.ok().entity(CustomObjectMapper.getJson(anwers)).build();
    }

    // Runs the company's license evaluation. This endpoint has no feature annotation, and it
    // catches Throwable rather than Exception.
    @Path("/check-license-eval")
    @POST
    public Response checkLicenseEval() {
        try {
            Long companyId = authenticationContext.getUser().getCompanyId();
            ServiceResponse<Distribution> response = distributionService.checkLicenseEval(companyId);
            if (response.hasAnyErrors()) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
            } else {
                return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    // Count shown by the gadget for the caller within their company.
    @Path("/gadget/count")
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    public Response getDistributionsCount() {
        final User loggedInUser = authenticationContext.getUser();
        final Long companyId = loggedInUser.getCompanyId();

        final long count = distributionService.countDistributions(companyId, loggedInUser);

        // The count goes to Response.ok as a boxed long rather than through CustomObjectMapper, so
        // how it is written depends on the registered message body writers.
        return Response.ok(count).build();
    }

    // Adds one recipient to an existing distribution; a parse or service exception is logged and
    // answered with a server error.
    @Path("/{id}/addUser")
    @PUT
    @IsFeatureEnabled(feature = "form_enabled")
    public Response addDistributionUser(String payload, @PathParam("id") Long distributionId) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        DistributionUserVo distUserVo = null;
        Response res = null;
        try {
            distUserVo = CustomObjectMapper.getMapper().readValue(payload, DistributionUserVo.class);

            ServiceResponse<DistributionUser> saveResponse = distributionService.addDistributionUser(companyId,
                    loggedInUser, distributionId, distUserVo);

            // Service validation errors give 400 with their details; otherwise the saved recipient
            // is serialized in the 200 body.
            if (saveResponse.hasAnyErrors()) {
                res = Response.status(Response.Status.BAD_REQUEST)
                        .entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
            } else {
                res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
            }
        } catch (Exception e) {
            logger.error("error", e);
            res = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return res;
    }

}
