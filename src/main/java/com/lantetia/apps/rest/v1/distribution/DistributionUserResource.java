/*
 * REST endpoints under /distributionUsers that list, close or reopen, chart, import objectives
 * into and export the users assigned to a form distribution. Each request reads the current user
 * and company id from AuthenticationContext and scopes its service calls by that company. It
 * builds converter configs that choose which related parts of the entities get loaded, and calls
 * DistributionUserService, DistributionService or ResponseService. Results are turned into JSON
 * with CustomObjectMapper, or with Gson for chart data. No state is kept between requests beyond
 * the injected services.
 */
package com.lantetia.apps.rest.v1.distribution;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.FormTemplateConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserFilter;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.service.DistributionService;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.DistributionUserObjectivesVo;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionUserWrapperVo;
import com.lantetia.apps.vo.UserVo;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Component;

/**
 * The class-level Consumes and Produces JSON settings apply to every endpoint, so importObjectives
 * receives the raw JSON request body in its String parameter.
 */
@Component
@Path("/distributionUsers")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DistributionUserResource {

	/**
	 * Used only when importObjectives fails to parse its payload.
	 */
	private static Logger logger = LoggerFactory.getLogger(DistributionUserResource.class);

	/**
	 * Supplies the logged-in user, whose company id scopes every service call made from the
	 * endpoints below.
	 */
	private final AuthenticationContext authenticationContext;
	private final DistributionUserService distributionUserService;
	private final DistributionService distributionService;
	private final I18n i18n;
	private final ResponseService responseService;

	/**
	 * All collaborators come in through the constructor and are held in final fields, so the
	 * resource itself keeps no per-request state.
	 */
	@Inject
	public DistributionUserResource(AuthenticationContext authenticationContext,
			DistributionUserService distributionUserService, DistributionService distributionService, I18n i18n,
			ResponseService responseService) {
		this.authenticationContext = authenticationContext;
		this.distributionUserService = distributionUserService;
		this.distributionService = distributionService;
		this.i18n = i18n;
		this.responseService = responseService;
	}

	/**
	 * Returns one page of a distribution's users, filtered by team members, reviewers, assignees
	 * and status ids. It picks one of two service queries depending on the distribution's form
	 * template.
	 */
	@GET
	@Path("/getAll/{dId}")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response listDistributionUsers(@PathParam("dId") Integer dId, @QueryParam("pageNumber") Integer page,
			@QueryParam("pageSize") Integer maxResults, @QueryParam("teamMembers") String teamMembersCSV,
			@QueryParam("reviwers") String reviewersCSV, @QueryParam("assigned") String assignedCSV,
			@QueryParam("statuses") String statuses, @QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection) throws InterruptedException, ExecutionException, ParseException {

		UserVo loggedInUser = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();
		// A missing or zero pageNumber becomes 0, and a missing or zero pageSize becomes 10, so
		// pageSize=25 stays 25. Other values reach PageRequest.of unchanged, and Spring rejects a
		// negative page or a size below one.
		int pageI = page != null && page != 0 ? page : 0;
		int size = maxResults != null && maxResults != 0 ? maxResults : 10;
		// Default sort column when the client sends none; it is used only on the non-360 path.
		if (StringUtils.isBlank(sortBy)) {
			sortBy = "id";
		}

		// ASC stays in effect whenever Direction.fromString rejects the value with
		// IllegalArgumentException, which the empty catch swallows.
		Sort.Direction dir = Direction.ASC;
		try {
			dir = Sort.Direction.fromString(sortDirection);
		} catch (IllegalArgumentException e) {
		}
		// Team members, reviewers and assignees arrive as comma-separated query strings and are
		// split into lists for the filter.
		List<String> teamMembers = StringSplitter.splitToList(teamMembersCSV);
		List<String> reviewers = StringSplitter.splitToList(reviewersCSV);
		List<String> assigned = StringSplitter.splitToList(assignedCSV);
		// Statuses are numeric ids here, not the labels that getChartData produces.
		List<Integer> statusIdsList = StringSplitter.splitToIntegerList(statuses);

		// Requests the form together with its fields and template, because the template's internal
		// name is read below to choose the query.
		DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		distConverterConfig.setFormConverterConfig(formConverterConfig);

		Optional<Distribution> distributionOptional = distributionService.findById(loggedInUser.getCompanyId(),
				Long.valueOf(dId), false, distConverterConfig);

		// Besides the query filters, the filter carries the loaded distribution, which is null
		// when none matched the id, and the logged-in user, for the service to use.
		DistributionUserFilter filter = new DistributionUserFilter(dId, statusIdsList, teamMembers, reviewers, assigned);
		Distribution distribution = null;
		if (distributionOptional.isPresent()) {
			distribution = distributionOptional.get();
		}
		filter.setDistribution(distribution);
		filter.setLoggedIn(loggedInUser);
		// A missing distribution or any other template name falls through to the non-360 query.
		if (distribution != null && distribution.getForm().getFormTemplate().getInternalName().equals("upraise_360_review")) {
			// The 360 query gets a PageRequest with no Sort, so sortBy and sortDirection have no
			// effect on this path.
			PageRequest req = PageRequest.of(pageI, size);
			Page<DistributionUserWrapperVo> distributionUsers = distributionUserService.findAll360(companyId, req, filter);
			return Response.ok().entity(CustomObjectMapper.getJson(distributionUsers)).build();
		} else {
			// With no sortBy and sortDirection=desc, this yields page 0 of size 10 ordered by id
			// descending.
			Sort sort = Sort.by(dir, sortBy);
			PageRequest req = PageRequest.of(pageI, size, sort);

			Page<DistributionUser> distributionUsers = distributionUserService.findAllNon360(companyId, req, filter);

			return Response.ok().entity(CustomObjectMapper.getJson(distributionUsers)).build();
		}

	}

	/**
	 * Lists forms for the current user or for the profile given by userId, shaped by filterType.
	 * Results are sorted by endDate newest first unless the client says otherwise.
	 */
	@GET
	@Path("/myforms")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response getMyForms(@QueryParam("filterType") Integer filterType,
			@QueryParam("pageNumber") Integer page,
			@QueryParam("pageSize") Integer maxResults,
			@QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection,
			@QueryParam("userId") Long userProfileId) {

		// The same page defaults as listDistributionUsers apply: zero or missing gives page 0,
		// size 10.
		int pageI = page != null && page != 0 ? page : 0;
		int size = maxResults != null && maxResults != 0 ? maxResults : 10;

		if (StringUtils.isBlank(sortBy)) {
			sortBy = "endDate";
		}

		// Descending by default, and fromString runs only for a non-blank value. Blank or invalid
		// directions keep DESC, while "asc" switches to ascending.
		Sort.Direction dir = Direction.DESC;
		try {
			if (StringUtils.isNotBlank(sortDirection)) {
				dir = Sort.Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {
		}
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);

		// No distribution id is set, so the query spans the user's forms. filterType and
		// userProfileId are forwarded as-is for the service to interpret.
		DistributionUserFilter filter = new DistributionUserFilter();
		filter.setLoggedIn(authenticationContext.getUser());
		filter.setFilterType(filterType);
		filter.setUserProfileId(userProfileId);
		Long companyId = authenticationContext.getUser().getCompanyId();

		// Loads each distribution's form and template but not the form's fields, unlike the
		// listing endpoint.
		DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
		FormConverterConfig frmConverterConfig = new FormConverterConfig();
		frmConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		distConverterConfig.setFormConverterConfig(frmConverterConfig);

		return Response.ok(CustomObjectMapper.getJson(
				distributionUserService.findMyForms(companyId, req, filter, distConverterConfig))).build();

	}

	/**
	 * Pages through the distribution users of one distribution in the my-forms view, with no
	 * sorting.
	 */
	@GET
	@Path("/distribution/{id}/myforms-dist-users")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response getMyFormsDistUsers(@PathParam("id") Long id,
			@QueryParam("filterType") Integer filterType,
			@QueryParam("pageNumber") @DefaultValue("0") Integer page,
			@QueryParam("pageSize") @DefaultValue("10") Integer pageSize,
			@QueryParam("userId") Long userProfileId) {

		// DefaultValue fills 0 and 10 only when the parameters are absent. An explicit pageSize=0
		// or a negative page reaches PageRequest.of unchanged and is rejected there.
		PageRequest req = PageRequest.of(page, pageSize);

		DistributionUserFilter filter = new DistributionUserFilter();
		filter.setLoggedIn(authenticationContext.getUser());
		filter.setFilterType(filterType);
		filter.setUserProfileId(userProfileId);
		Long companyId = authenticationContext.getUser().getCompanyId();

		return Response.ok(CustomObjectMapper.getJson(
				distributionUserService.getMyFormsDistUsers(companyId, id, filter, req))).build();

	}

	/**
	 * Closes or reopens a distribution user. The body's isClosed flag picks the action, and its
	 * 360 flag widens it to every entry the same user has in the distribution.
	 */
	@PUT
	@Path("/closeDistributionUser/{id}")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response closeDistributionUser(DistributionUserVo distUserVo, @PathParam("id") Long id) {
		UserVo loggedInUser = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();
		String accountId = authenticationContext.getUser().getAccountId();

		// Find which distUser to close
		DistributionUserConverterConfig distributionUserConverterConfig = new DistributionUserConverterConfig();
		// The user converter is needed so that getUser().getId() is populated for the 360 lookup
		// below.
		distributionUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
		distributionUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
		Optional<DistributionUser> distUser = distributionUserService.findById(loggedInUser.getCompanyId(), id,
				distributionUserConverterConfig);

		// 360 specific logic
		List<DistributionUser> dUsers = new ArrayList<>();
		// The enclosing distribution is loaded separately because its id is passed to both the
		// open and close service calls.
		Distribution distribution = distributionService.findByDistUserId(companyId, id, new DistributionConverterConfig());
		ServiceResponse<Boolean> response;
		// With the 360 flag set, the single entry is replaced by every distribution user found for
		// this distribution id and the target's user id. If the id matched nothing, dUsers stays
		// empty and the service receives an empty list.
		if (distUserVo.isIs360() && distUser.isPresent()) {
			DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
			distUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
			dUsers = distributionUserService.findByUserAndIdDistUsers(companyId, distribution.getId(),
					distUser.get().getUser().getId(), distUserConverterConfig);
		} else if (distUser.isPresent()) {
			dUsers.add(distUser.get());
		}

		// Only an explicit false reopens. A null or true isClosed both take the close branch.
		if (Boolean.FALSE.equals(distUserVo.getIsClosed())) {
			// Reopening also passes the body's openType and openTill through to the service.
			response = distributionUserService.openDistributionUser(dUsers, distUserVo.getOpenType(),
					distUserVo.getOpenTill(), companyId, accountId, distribution.getId());
		} else {
			response = distributionUserService.closeDistributionUser(dUsers, companyId, accountId, distribution.getId());
		}

		// Validation errors become 400 with the validation result as JSON, and success returns the
		// JSON literal true.
		return response.hasAnyErrors()
				? Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build()
				: Response.ok().entity(CustomObjectMapper.getJson(Boolean.TRUE)).build();
	}

	/**
	 * Builds chart data giving the number of distribution users in each status. The response holds
	 * two parallel lists of localized labels and counts.
	 */
	@GET
	@Path("/chartData/{id}")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response getChartData(@PathParam("id") Long id) {
		UserVo loggedInUser = authenticationContext.getUser();
		DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
		// Asks for the distribution's users to be converted, since every one of them is counted
		// below.
		distConverterConfig.setDistributionUsersConverterConfig(new DistributionUserConverterConfig());
		// If no distribution matches, the method still answers 200 with empty status and count
		// lists.
		Optional<Distribution> distOptional = distributionService.findById(loggedInUser.getCompanyId(), id, true,
				distConverterConfig);
		Map<String, Integer> count = new HashMap<>();
		List<String> statuses = new ArrayList<>();
		List<Integer> countList = new ArrayList<>();
		/**
		 * Create a dynamic list to consider all the possible Distribution User
		 * Statuses in the sequence in which we want them to appear on the chart
		 */
		if (distOptional.isPresent()) {
			Distribution dist = distOptional.get();

			// A user without view permission gets 400 rather than 403.
			if (!FormPermission.hasViewDistributionPermission(loggedInUser, dist)) {
				return Response.status(Status.BAD_REQUEST).build();
			}

			// The order of these nineteen adds fixes the order of bars on the chart. Entry i of
			// the status list always pairs with entry i of the count list.
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SHARED.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatusLabel())));
			statuses.add((i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatusLabel())));

			// Seeding zero for each listed label makes every status appear in the output even when
			// no user has it.
			for (String s : statuses) {
				count.put(s, 0);
			}

			// Each user's stored status is mapped to its enum constant and then to its localized
			// label, which is the key counted here.
			for (DistributionUser dUser : dist.getDistributionUsers()) {
				String status = i18n
						.getText((DistributionUserStatusEnum.getByStatus(dUser.getStatus())).getStatusLabel());
				// The else branch is reached only for a label missing from the seeded list. Such
				// counts stay in the map but never reach the output, because the last loop reads
				// only listed labels.
				if (count.get(status) != null) {
					count.put(status, count.get(status) + 1);
				} else {
					count.put(status, 1);
				}
			}

			// For example, two open users and one complete user give counts 2, 0, 1 followed by
			// sixteen zeros, nineteen entries in all.
			for (String s : statuses) {
				countList.add(count.get(s));
			}
		}

		// The result is serialized with Gson as an object holding "status" and "count" arrays, not
		// through CustomObjectMapper.
		Gson gson = new Gson();
		Map<String, Object> result = new HashMap<>();
		result.put("status", statuses);
		result.put("count", countList);
		String jsonString = gson.toJson(result);

		return Response.status(Status.OK).entity(jsonString).build();
	}

	/**
	 * Saves the distribution user objectives sent in the payload.
	 *
	 * @param payload
	 *            : JSON of the distribution user objectives
	 * @param id
	 *            : distribution User id
	 * @return Response for the front end
	 */
	@POST
	@Path("{id}/import-objectives")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response importObjectives(String payload, @PathParam("id") Long id) {
		Response res = null;

		DistributionUserObjectivesVo distributionUserObjectivesVo = null;
		// A payload that fails to parse is only logged. The VO stays null, and the service is
		// called with null objectives, so its response alone decides between 400 and success.
		try {
			distributionUserObjectivesVo = CustomObjectMapper.getMapper().readValue(payload,
					DistributionUserObjectivesVo.class);
		} catch (Exception e) {
			logger.error("Could not parse the payload = " + payload, e);
		}

		Long companyId = authenticationContext.getUser().getCompanyId();
		// Objectives are saved under the current company and user; the distribution user id from
		// the path is not passed to the service.
		ServiceResponse<Boolean> response = distributionUserService.saveDistributionUserObjectives(companyId,
				authenticationContext.getUser(),
				distributionUserObjectivesVo != null ? distributionUserObjectivesVo.getDistUserObjectives() : null);

		if (response.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult()))
					.build();
		} else {
			// On success the service's instance is returned as the entity directly, not wrapped
			// through CustomObjectMapper.
			res = Response.ok().entity(response.getInstance()).build();
		}

		return res;
	}

	/**
	 * Maps a workflow name to the localized status labels that belong to it. The two admin names
	 * share four labels, the reviewer-manager workflow has five, and the self-first review has
	 * ten. Any other name gives an empty list, and a workflow with a null name would fail on the
	 * first equals call.
	 */
	List<String> createFilteredStatus(Workflow workflow) {
		List<String> status = new ArrayList<>();
		if (workflow.getName().equals("assign_to_upraise_admin")
				|| workflow.getName().equals("assign_to_upraise_admin_360_review")) {
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatusLabel()));
		} else if (workflow.getName().equals("assign_to_reviewer_manager")) {
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatusLabel()));
		} else if (workflow.getName().equals("performance_review_self_first")) {
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatusLabel()));
			status.add(i18n.getText(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatusLabel()));
		}

		return status;
	}

	/**
	 * Loads one distribution user and its distribution and hands both to ResponseService for
	 * export. It answers an empty 200 on success and 400 when the id is unknown or the export
	 * reports errors.
	 */
	@GET
	@Path("/exportDistributionUser")
	@IsFeatureEnabled(feature = "form_enabled")
	public Response exportDistributionUser(@QueryParam("id") Long distUserId, @Context HttpServletRequest req) {
		Long companyId = authenticationContext.getUser().getCompanyId();

		// This first load brings in the distribution's form and workflow, plus the target user,
		// the reviewer and the HR user.
		DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
		DistributionConverterConfig distributionConverterConfig = new DistributionConverterConfig();
		FormConverterConfig formConfig = new FormConverterConfig();
		formConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
		distributionConverterConfig.setFormConverterConfig(formConfig);
		distUserConverterConfig.setDistributionConverterConfig(distributionConverterConfig);
		distUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());
		Optional<DistributionUser> distUser = distributionUserService.findById(companyId, distUserId,
				distUserConverterConfig);

		if (distUser.isPresent()) {
			// The distribution is loaded again with a config that adds the form template and the
			// distribution's users with their user records, for the export service.
			DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
			DistributionUserConverterConfig distUserConfig = new DistributionUserConverterConfig();
			distUserConfig.setUserConverterConfig(new UserConverterConfig());
			FormConverterConfig formConverterConfig = new FormConverterConfig();
			formConverterConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
			formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
			distConverterConfig.setFormConverterConfig(formConverterConfig);
			distConverterConfig.setDistributionUsersConverterConfig(distUserConfig);
			Distribution dist = distributionService.findByDistUserId(companyId, distUser.get().getId(),
					distConverterConfig);
			// The servlet context path is passed along so the export service can work with the
			// application's base path.
			ServiceResponse<Boolean> response = responseService.exportDistributionUser(distUser.get(),
					authenticationContext.getUser(), companyId, dist, req.getContextPath());
			if (response.hasAnyErrors()) {
				// Export errors return 400 with no body, unlike closeDistributionUser, which
				// includes the validation result.
				return Response.status(Status.BAD_REQUEST).build();
			}
			return Response.ok().build();
		}
		return Response.status(Status.BAD_REQUEST).build();
	}
}
