/*
 * Serves the REST endpoints under /distributions for creating, distributing, scheduling, editing,
 * opening, closing, exporting and reporting on form distributions. Every handler reads the caller
 * from the authentication context, and most take the company id from it and pass both to the
 * distribution, distribution-user, response, role or user services. Most request bodies arrive as
 * JSON strings read with the shared object mapper, and results go back as JSON through the same
 * mapper. Service results come wrapped in ServiceResponse: errors become 400 responses carrying
 * the validation result, and success returns the instance, or only its id for saves.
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
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Component;

@Component
@Path("/distributions")
@Consumes("application/json")
@Produces("application/json")
public class DistributionResource {

	/**
	 * Read at the start of every handler to get the calling user, whose company id scopes each
	 * service call to a single company.
	 */
	private final AuthenticationContext authenticationContext;

	private final DistributionService distributionService;

	private final UserService userService;
	
	private final DistributionUserService distUserService;
	
	private final ResponseService responseService;
	
	private final RoleService roleService;

	/**
	 * Used only by addDistributionUser; the other handlers print caught exceptions' stack traces
	 * instead of logging them.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DistributionResource.class);

	/**
	 * All six collaborators come in through this constructor into final fields, so the resource
	 * keeps no per-request state between calls.
	 */
	@Inject
	public DistributionResource(final AuthenticationContext authenticationContext, 
			final DistributionService distributionService,
			final UserService userService, final DistributionUserService distUserService,
			final ResponseService responseService, final RoleService roleService) {		
		this.authenticationContext = authenticationContext;
		this.distributionService = distributionService;
		this.userService = userService;
		this.distUserService = distUserService;
		this.responseService = responseService;
		this.roleService = roleService;
	}

	@GET
	@IsFeatureEnabled(feature = "form_enabled")
	public Response listAll(@QueryParam("pageNumber") Integer page,
			@QueryParam("pageSize") Integer maxResults, @QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection, @QueryParam("templateId") String templateId, 
			@QueryParam("statuses") String status, @QueryParam("startDate") String startDate, 
			@QueryParam("endDate") String endDate) {

		// Lists one page of the company's distributions matching the filters, each one enriched
		// with the creator's user record and its recipient count.
		Long companyId = authenticationContext.getUser().getCompanyId();

		// Page numbers start at 0; a missing pageNumber becomes page 0 and a missing pageSize
		// becomes 10.
		int pageI = Optional.ofNullable(page).orElse(0);
		int size = Optional.ofNullable(maxResults).orElse(10);

		if (StringUtils.isBlank(sortBy)) {
			sortBy = "created";
		}

		// DESC is the default; when sortDirection is absent or not asc/desc, Spring's fromString
		// throws IllegalArgumentException and the empty catch keeps DESC.
		Sort.Direction dir = Sort.Direction.DESC;
		try {
			dir = Sort.Direction.fromString(sortDirection);
		} catch (IllegalArgumentException e) {
		}

		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);	
		
		// The templateId and statuses parameters become integer id lists for the distribution
		// filter.
		List<Integer> formIdsList = StringSplitter.splitToIntegerList(templateId);
		List<Integer> statusIdsList = StringSplitter.splitToIntegerList(status);
		
		// Dates must be yyyy-MM-dd and are read as midnight in the JVM's default time zone;
		// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
		// failing.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");		
		Date startDateObj = null;
		try {
			// A missing or unparsable startDate makes parse throw, and the catch leaves the bound
			// null in the filter; endDate below works the same way.
			startDateObj = sdf.parse(startDate);
		} catch(Exception e) {
			startDateObj = null;
		}
		
		Date endDateObj = null;
		try {
			endDateObj = sdf.parse(endDate);
		} catch (Exception e) {
			endDateObj = null;
		}		
		
		DistributionFilter filter = new DistributionFilter(formIdsList, statusIdsList, startDateObj, endDateObj);
		
		// An empty page stands ready as the result in case the lookup fails before assignment.
		List<Distribution> distContent = new ArrayList<Distribution>();
		Page<Distribution> distribution = new PageImpl<>(distContent);
		try {
			// The converter config asks for each distribution's form together with that form's
			// template, so both are filled in on the returned entities.
			DistributionConverterConfig config = new DistributionConverterConfig();
			FormConverterConfig formConverterConfig = new FormConverterConfig();
			formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
			config.setFormConverterConfig(formConverterConfig);
			
			distribution = distributionService.findAll(companyId, authenticationContext.getUser(), req, filter, Boolean.TRUE, config);
			
			// Each distribution on the page costs two more service calls, one for the creator and
			// one for the count, so a page of 10 makes 20 extra lookups.
			if(distribution != null && distribution.hasContent()) {
				for(Distribution dist : distribution.getContent()) {
					// The creator is looked up by the account id stored in createdBy; when no user
					// is found, distributedBy stays unset.
					User user = userService.findByAccountId(companyId, dist.getCreatedBy(), new UserConverterConfig());
					if(user != null) {
						dist.setDistributedBy(user);
					}
					Long distUsersCount = distUserService.getUsersCountForDistribution(companyId, dist.getId());
					// The long count is narrowed to an int for the entity field.
					dist.setDistributionUsersCount(distUsersCount.intValue());
				}
			}
			
			return Response.ok().entity(CustomObjectMapper.getJson(distribution)).build();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@POST
	@Path("/save")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response create(String payload) {
		// Kept outside the try so the final status can tell a parse failure from a later one.
		DistributionVo distVo = null;
		try {
			distVo = CustomObjectMapper.getMapper().readValue(payload, DistributionVo.class);
					
			Long companyId = authenticationContext.getUser().getCompanyId();
			// The status is always forced to draft here, whatever the payload says, and the caller
			// is recorded as the last modifier.
			distVo.setStatus(DistributionStatusEnum.DISTRIBUTION_DRAFT.getStatus());
			distVo.setModifiedByUser(authenticationContext.getUser());

			ServiceResponse<Distribution> saveResponse = distributionService.create(companyId, distVo, authenticationContext.getUser());
			return createUpdateDistribution(saveResponse);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// distVo is still null only when reading the payload threw or produced null, giving 400;
		// any later failure gives 500.
		return Response.status(distVo == null ? Status.BAD_REQUEST : Status.INTERNAL_SERVER_ERROR).build();
	}
	
	@GET
	@Path("/{id}/has-permission")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response checkForPermission(@PathParam("id") Long id) {
		// The path id is not consulted; the answer depends only on whether the caller may create
		// distributions.
		Response res = null;		
		authenticationContext.getUser().getCompanyId();	
		
		UserVo loggedInUser = authenticationContext.getUser();
		
		// When the caller holds the create permission the body is JSON true; otherwise a
		// WebApplicationException carrying 401 is thrown.
		Boolean canCreate = FormPermission.hasCreateDist(loggedInUser);
		
		if(canCreate) {
			res = Response.ok().entity(CustomObjectMapper.getJson(Boolean.TRUE)).build();
		} else {
			throw new WebApplicationException(Response.status(Status.UNAUTHORIZED).build());
		}
		
		return res;
	}

	@DELETE
	@Path("/{id}")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response delete(@PathParam("id") Long id) {

		// Service errors give 400 with the validation result; otherwise the 200 body is the
		// Boolean instance from the service.
		Long companyId = authenticationContext.getUser().getCompanyId();
		ServiceResponse<Boolean> deleteResponse = distributionService.delete(companyId, authenticationContext.getUser(), id);

		Response res = null;
		if (deleteResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		}

		return res;
	}

	@POST
	@Path("/distribute")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response distribute(String payload) {
		// Same flow as create, but the status is set to active and the distribute service call is
		// used instead of create.
		DistributionVo distVo = null;

		try {
			distVo = CustomObjectMapper.getMapper().readValue(payload, DistributionVo.class);
			Long companyId = authenticationContext.getUser().getCompanyId();
			distVo.setStatus(DistributionStatusEnum.DISTRIBUTION_ACTIVE.getStatus());
			distVo.setModifiedByUser(authenticationContext.getUser());

			ServiceResponse<Distribution> saveResponse = distributionService.distribute(companyId, distVo, authenticationContext.getUser());
			return createUpdateDistribution(saveResponse);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return Response.status(distVo == null ? Status.BAD_REQUEST : Status.INTERNAL_SERVER_ERROR).build();
	}

	@POST
	@Path("/schedule")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response schedule(String payload) {
		// Marks the distribution as scheduled and hands it to the schedule service; the reply is
		// built by createUpdateDistribution like the other save paths.
		DistributionVo distVo = null;
		try {
			distVo = CustomObjectMapper.getMapper().readValue(payload, DistributionVo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Long companyId = authenticationContext.getUser().getCompanyId();
		distVo.setStatus(DistributionStatusEnum.DISTRIBUTION_SCHEDULE.getStatus());
		distVo.setModifiedByUser(authenticationContext.getUser());
		
		ServiceResponse<Distribution> saveResponse = distributionService.schedule(companyId, distVo, authenticationContext.getUser());

		return createUpdateDistribution(saveResponse);
	}

	@GET
	@Path("/{id}")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response get(@PathParam("id") Long id, @QueryParam("getDistUsers") boolean getDistUsers) {
		// getDistUsers is a primitive boolean, so it is false when the query parameter is absent.
		// The outcome is 400 on service errors, 200 with the distribution when one is found, and
		// 404 when none is.
		Response res = null;
		try {
			Long companyId = authenticationContext.getUser().getCompanyId();
			
			UserVo loggedInUser = authenticationContext.getUser();
			ServiceResponse<Distribution> dist = distributionService.findById(companyId, loggedInUser, id, getDistUsers);

			if (dist.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(dist.getValidationResult())).build();
			} else if (dist.getInstance() != null) {
				res = Response.ok(CustomObjectMapper.getJson(dist.getInstance())).build();
			} else {
				res = Response.status(Status.NOT_FOUND).build();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	@GET
	@Path("/{id}/check-distributed")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response checkDistributed(@PathParam("id") Long id) {
		Long companyId = authenticationContext.getUser().getCompanyId();		
		User loggedInUser = authenticationContext.getUser();
		// Whether the distribution has already gone out is decided by the service; CommonUtils
		// turns the ServiceResponse into the HTTP reply.
		ServiceResponse<Boolean> response = distributionService.checkDistributed(companyId, loggedInUser, id);
		return CommonUtils.getResponse(response);
	}

	@GET
	@Path("picker")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response distributionsPicker(@QueryParam("query") String query, @QueryParam("formId") Long formId) {

		Long companyId = authenticationContext.getUser().getCompanyId();
		
		// Lists the distributions of the given form for the calling user's id; the query parameter
		// is not used in the lookup.
		List<Distribution> distributions = distributionService.findAllByFormId(companyId, authenticationContext.getUser().getId(), formId);
		return Response.ok().entity(CustomObjectMapper.getJson(distributions)).build();
	}

	@GET
	@Path("/distribute/users")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response getForUserFilter(@QueryParam("userIds") String userIds, @QueryParam("managers") String managers, 
			@QueryParam("designations") String designations, @QueryParam("teams") String teams, 
			@QueryParam("statusIds") String statusIds, @QueryParam("pageNumber") Integer page,
			@QueryParam("pageSize") Integer pageSize, @QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection) {

		Long companyId = authenticationContext.getUser().getCompanyId();
		
		// A page or pageSize of 0 counts as missing, so both null and 0 give page 0 and size 10.
		int pageI = (page != null && page != 0) ? page : 0;
		int size = (pageSize != null && pageSize != 0) ? pageSize : 10;
		
		// With no statusIds given, the filter is limited to the ACTIVE user status.
		if (StringUtils.isEmpty(statusIds)) {
			statusIds = User.ACTIVE.toString();
		}
		
		// Every company role except the one named NO_ACCESS goes into the filter; for roles 1, 2
		// (NO_ACCESS) and 3 the list is [1, 3].
		List<Role> roles = roleService.findAll(companyId);
		List<Long> roleids = new ArrayList<Long>();
		if(!roles.isEmpty()) {
			for(Role role : roles) {
				if(!"NO_ACCESS".equals(role.getName())) {
					roleids.add(role.getId());
				}
			}
		}

		UserFilter filter = UserFilter.init().ids(userIds).managerIds(managers).teamIds(teams).statusIds(statusIds).roleIds(roleids)
				.designationIds(designations).build();
		// Users sort by display_name in ascending order unless told otherwise; a bad direction is
		// ignored and ASC stays.
		if (StringUtils.isBlank(sortBy)) {
			sortBy = "display_name";
		}

		Direction dir = Direction.ASC;

		try {
			if (StringUtils.isNoneBlank(sortDirection)) {
				dir = Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {
		}

		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);
		Page<User> users = distributionService.findUsersToDistribute(companyId, authenticationContext.getUser(), filter, req);

		return Response.ok(CustomObjectMapper.getJson(users)).build();
	}

	@PUT
	@Path("/{id}")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response update(String payload, @PathParam("id") Long distributionId) {
		DistributionVo distVo = null;
		try {
			distVo = CustomObjectMapper.getMapper().readValue(payload, DistributionVo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Long companyId = authenticationContext.getUser().getCompanyId();
		// The path id is used only when the body has no id, so a body id wins: PUT
		// /distributions/7 with body id 9 updates distribution 9.
		if (distVo.getId() == null) {
			distVo.setId(distributionId);
		}
		// Each update puts the distribution back to draft status, whatever status it had before.
		distVo.setStatus(DistributionStatusEnum.DISTRIBUTION_DRAFT.getStatus());
		distVo.setModifiedByUser(authenticationContext.getUser());
		ServiceResponse<Distribution> saveResponse = distributionService.update(companyId, distVo, authenticationContext.getUser());

		return createUpdateDistribution(saveResponse);
	}
	
	@PUT
	@Path("/extendDueDate")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response extendDueDate(@QueryParam("distId") Long distId, 
			@QueryParam("dueDate") String dueDate) throws InterruptedException, ExecutionException {		
		Long companyId = authenticationContext.getUser().getCompanyId();
		
		// dueDate must be yyyy-MM-dd; a parse failure is printed and leaves the date null.
		Date dueDateObj = null;
		
		if(StringUtils.isNotBlank(dueDate)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {				
				dueDateObj = sdf.parse(dueDate);
				
			} catch (ParseException e) {
				dueDateObj = null;
				e.printStackTrace();
			}
		}
		
		dueDateObj = StringUtils.isNotBlank(dueDate) ? dueDateObj  : null;

		// The service is called only when distId is positive and dueDate is non-blank; otherwise
		// the freshly built response is checked instead and no extension is requested.
		ServiceResponse<Distribution> response = new ServiceResponse<>();
		
		if(distId > 0 && StringUtils.isNotBlank(dueDate)) {
			
			response = distributionService.extendDistributionDate(companyId, authenticationContext.getUser(), 
					distId, dueDateObj);	
		}
		
		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult()))
					.build();
		} else {
			// On success the body is JSON true rather than the updated distribution.
			return Response.ok().entity(CustomObjectMapper.getJson(Boolean.TRUE)).build();
		}
	}
	
	@PUT
	@Path("/open/{id}")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response openDistribution(DistributionVo distVo, @PathParam("id") Long distributionId) {
		// Here the body is bound straight to a DistributionVo, and only its openTill and openType
		// are passed to the service.
		User loggedInUser = authenticationContext.getUser();		
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> response = distributionService.openDistribution(companyId, loggedInUser, distributionId,
				distVo.getOpenTill(), distVo.getOpenType());

		return CommonUtils.getResponse(response);
	}
	
	@PUT
	@Path("/close/{id}")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response closeDistribution(@PathParam("id") Long distributionId) {

		// Closes the distribution through the service, and CommonUtils turns the result into the
		// reply.
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> response = distributionService.closeDistribution(companyId, loggedInUser, distributionId);

		return CommonUtils.getResponse(response);
	}

	/**
	 * Shared by create, distribute, schedule and update. Errors give 400 with the validation
	 * result; success returns only the saved id, so a save of distribution 42 answers with
	 * {"distributionId":42}.
	 */
	private Response createUpdateDistribution(ServiceResponse<Distribution> saveResponse) {

		JsonObject distributionJson = new JsonObject();

		Response res = null;
		if (saveResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
		} else {
			distributionJson.addProperty("distributionId", saveResponse.getInstance().getId());
			res = Response.ok().entity(distributionJson.toString()).build();
		}

		return res;
	}

	@GET
	@Path("/exportDistribution")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response exportDistribution(@QueryParam("id") Long distributionId, @Context HttpServletRequest req) {
		// Exports one distribution through the response service and answers 200 with an empty
		// body, or 400 when the distribution is missing or the export reports errors.
		Long companyId = authenticationContext.getUser().getCompanyId();

		// The converter config asks for the form with its workflow and template, and for each
		// recipient with its user, reviewer and HR user records, since the export uses all of
		// them.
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

		if (dist.isPresent()) {
			
			// The servlet context path is passed along so the export service can build paths under
			// this application's root.
			ServiceResponse<Boolean> response = responseService.exportDistribution(dist.get(), authenticationContext.getUser(), companyId, req.getContextPath());
			
			if(response.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			
			return Response.ok().build();
		}

		return Response.status(Status.BAD_REQUEST).build();
	}

	@GET
	@Path("/report-users")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response picker(@QueryParam("query") String query, @QueryParam("distIdsStr") String distIdsStr,
			@QueryParam("searchFrom") Integer searchFrom) {
		// Lists users for the report picker across the given distributions, matching the query
		// text.
		Long companyId = authenticationContext.getUser().getCompanyId();
		// search types 4 and 5 are handled like type 1
		if(searchFrom != null && (searchFrom.equals(4) || searchFrom.equals(5))) {
			searchFrom = 1;
		}
		// StringUtils.split drops empty tokens, so "12,,15" gives [12, 15]; a non-numeric token
		// makes Long.valueOf throw NumberFormatException.
		String [] distIdsArray = StringUtils.split(distIdsStr, ",");
		List<String> distIdsList = Arrays.asList(distIdsArray);
		List<Long> distIds = new ArrayList<>();
		for (String distId : distIdsList) {
			distIds.add(Long.valueOf(distId));
		}
		List<User> pickerData = distributionService.searchUsersForReports(companyId, authenticationContext.getUser(), query, distIds, searchFrom);
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}

	@GET
	@Path("/get-report")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response getFieldReport(@QueryParam("distIds") String distIds, @QueryParam("userIds") String userIds,
			@QueryParam("filterBy") Integer filterBy, @QueryParam("is360ReportStr") String is360ReportStr) {
		// Builds report data for the given distributions and users. is360ReportStr goes through
		// parseBoolean, so only "true" in any letter case picks the 360 report generator; any
		// other value uses the plain distribution report.
		Long companyId = authenticationContext.getUser().getCompanyId();
		String [] userIdsArray = StringUtils.split(userIds, ",");
		String [] distIdsArray = StringUtils.split(distIds, ",");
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
		if (!is360Report) {
			reportDataResponse = responseService.generateDistributionReportsData(companyId, authenticationContext.getUser(), distributionIds, usersIds, filterBy);
			
		} else {
			reportDataResponse = responseService.generateForm360ReportsData(companyId, authenticationContext.getUser(), distributionIds, usersIds, filterBy);
		}
		
		if (reportDataResponse.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(reportDataResponse.getValidationResult())).build();
		} else {
			return Response.ok().entity(CustomObjectMapper.getJson(reportDataResponse.getInstance())).build();
		}
	}
	
	@GET
	@Path("/get-report-stats")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response getReportStats(@QueryParam("distIds") String distIds, @QueryParam("userIds") String userIds, @QueryParam("filterBy") Integer filterBy) {
		// Returns per-distribution report statistics from the distribution-user service, parsing
		// the comma-separated id lists the same way as get-report.
		Long companyId = authenticationContext.getUser().getCompanyId();
		String [] userIdsArray = StringUtils.split(userIds, ",");
		String [] distIdsArray = StringUtils.split(distIds, ",");
		
		List<String> userIdList = Arrays.asList(userIdsArray);
		List<Long> usersIds = new ArrayList<>();
		for (String user : userIdList) {
			usersIds.add(Long.valueOf(user));
		}
		
		List<Long> distributionIds = new ArrayList<>();
		for (String distId : distIdsArray) {
		    distributionIds.add(Long.valueOf(distId));
        }
		
		ServiceResponse<List<ReportStatsVo>> reportDataResponse = distUserService.getReportStates(companyId, authenticationContext.getUser(), distributionIds, usersIds, filterBy);
		
		if (reportDataResponse.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(reportDataResponse.getValidationResult())).build();
		} else {
			return Response.ok().entity(CustomObjectMapper.getJson(reportDataResponse.getInstance())).build();
		}
	}
	
	@GET
	@Path("/get-report-comments")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response getFieldComments(@QueryParam("distIds") String distIds, @QueryParam("userIds") String userIds, @QueryParam("filterBy") Integer filterBy,
			@QueryParam("viewFor") Integer viewFor, @QueryParam("is360ReportStr") String is360ReportStr, @QueryParam("fieldId") Long fieldId, 
			@QueryParam("pageNumber") Integer page, @QueryParam("pageSize") Integer pageSize, 
			@QueryParam("sortBy") String sortBy, @QueryParam("sortDirection") String sortDirection) {
		// Returns one page of answer comments for a report field, with the same page defaults as
		// the user filter: null or 0 gives page 0, size 10.
		Long companyId = authenticationContext.getUser().getCompanyId();
		String [] userIdsArray = StringUtils.split(userIds, ",");
		String [] distIdsArray = StringUtils.split(distIds, ",");
		Boolean is360Report = Boolean.valueOf(is360ReportStr);
		
		int pageI = (page != null && page != 0) ? page : 0;
		int size = (pageSize != null && pageSize != 0) ? pageSize : 10;

		// ASC is the default; an unknown direction is printed and ignored.
		Direction dir = Direction.ASC;

		try {
			if (StringUtils.isNoneBlank(sortDirection)) {
				dir = Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// sortBy is used as given here, with no default column; a blank one leaves the comments unsorted.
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
		// Boolean.valueOf never returns null, so this is true when the flag is anything but "true"
		// (case-insensitive) or when no distribution ids were given. Otherwise the 360 path runs
		// and only the first distribution id is used; any further ids are ignored.
		if (Boolean.FALSE.equals(is360Report) || distributionIds.isEmpty()) {
			anwers = responseService.getReportFieldComments(companyId, authenticationContext.getUser(),
					distributionIds, usersIds, filterBy, viewFor, fieldId, req);
		} else {
			Long distId = distributionIds.get(0);
			anwers = responseService.get360ReportComments(companyId, authenticationContext.getUser(),
					distId, usersIds, filterBy, fieldId, req);
		}
		
		return Response.ok().entity(CustomObjectMapper.getJson(anwers)).build();
	}
	
    /**
     * This endpoint has no form_enabled feature gate. Errors give 400 with the validation result,
     * and success returns the service instance as JSON.
     */
    @POST
    @Path("/check-license-eval")    
    public Response checkLicenseEval() {
    	try {
    		Long companyId = authenticationContext.getUser().getCompanyId();
            ServiceResponse<Distribution> response = distributionService.checkLicenseEval(companyId);
            if (response.hasAnyErrors()) {
                return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult()))
                        .build();
            }
            return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
    	} catch(Throwable e) {
    		e.printStackTrace();
    	}

        return null;
    }
    
    @GET
	@Path("/gadget/count")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response getDistributionsCount() {

		// The count goes back as the raw entity, without CustomObjectMapper, unlike the other
		// handlers.
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		long count = distributionService.countDistributions(companyId, loggedInUser);

		return Response.ok(count).build();
	}
   
    @PUT
	@Path("/{id}/addUser")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response addDistributionUser(String payload, @PathParam("id") Long distributionId) {

		// Adds one recipient to an existing distribution from a DistributionUserVo body; the
		// service's validation errors give 400 and success returns the saved DistributionUser.
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		DistributionUserVo distUserVo = null;
		Response res = null;
		try {
			distUserVo = CustomObjectMapper.getMapper().readValue(payload, DistributionUserVo.class);
			
			// The recipient is added to the distribution named in the path. A failure to read the
			// body is logged and answered with 400; other failures are answered with 500.
			ServiceResponse<DistributionUser> saveResponse = distributionService.addDistributionUser(companyId, loggedInUser, distributionId, distUserVo);
			
			if (saveResponse.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
			} else {
				res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
			}
		}catch(Exception e) {
			// Unlike the other handlers, failures here go through the SLF4J logger with the full
			// exception.
			logger.error("error", e);
			res = Response.status(distUserVo == null ? Status.BAD_REQUEST : Status.INTERNAL_SERVER_ERROR).build();
		}
		return res;
	}
}
