/*
 * Serves team directory operations as JSON under /directory/teams: team profiles, filtered and
 * paged listing, picker search, team users and membership, hierarchy, logos, status changes, unit
 * assignment and change history. Each handler takes the company id from the authenticated user in
 * AuthenticationContext and passes it to TeamService with the request data. Most service calls
 * return a ServiceResponse; when it reports errors the handler answers 400 with the validation
 * result, otherwise 200 with the instance serialised by CustomObjectMapper. Create and update call
 * triggerTeamGroupSync only after a successful save. Handlers that take a raw String body parse it
 * themselves and answer PARSE_INPUT_ERROR when parsing yields null.
 */
package com.lantetia.apps.rest.v1.directory;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.TeamHistoryVo;
import com.lantetia.apps.vo.directory.TeamFilter;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.directory.UnitVo;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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

@Component
@Path("/directory/teams")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({ MediaType.APPLICATION_JSON })
public class TeamResource {

	private Logger logger = LoggerFactory.getLogger(TeamResource.class);

	private final TeamService teamService;
	private final AuthenticationContext authenticationContext;
	private final I18n i18n;

	// Fixed JSON body sent with a 400 when CustomObjectMapper.getObject returns null for the
	// payload in create, update and updateTeamStatus.
	private static final String PARSE_INPUT_ERROR = "{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}";
	// i18n key turned into the error message when findById finds no team.
	private static final String TEAM_INVALID_VALIDATION = "com.lantetia.apps.core.service.directory.team.invalid";

	@Inject
	public TeamResource(TeamService teamService, AuthenticationContext authenticationContext, I18n i18n) {
		super();
		this.teamService = teamService;
		this.authenticationContext = authenticationContext;
		this.i18n = i18n;
	}

	@GET
	@Path("/{id}")
	public Response get(@PathParam("id") Long id, @Context HttpServletRequest req) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		// getProfile checks the request against the caller and company; its errors become a 400
		// before the team is touched.
		ServiceResponse<Team> serviceResponse = this.teamService.getProfile(companyId, loggedInUser, id);

		if (serviceResponse.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		}

		Team team = serviceResponse.getInstance();
		// The logo URL is built per request from the servlet context path, so it is filled only
		// when the team has a non-blank logo key; an empty Optional from findImageUrl sets logoUrl
		// to null.
		if (StringUtils.isNotBlank(team.getLogoKey())) {
			Optional<String> imageUrl = this.teamService.findImageUrl(team.getLogoKey(), req.getContextPath());
			team.setLogoUrl(imageUrl.orElse(null));
		}

		return Response.ok().entity(CustomObjectMapper.getJson(team)).build();
	}

	@Path("/find-by-id/{id}")
	@GET
	public Response findById(@PathParam("id") Long id, @Context HttpServletRequest req) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Team> serviceResponse = ServiceResponse.createInstance();
		// Unlike get, this goes straight to findById with a default TeamConverterConfig and
		// reports a missing team itself, as a 400 carrying the localised invalid-team message.
		Optional<Team> teamOpt = this.teamService.findById(companyId, id, new TeamConverterConfig());
		if (!teamOpt.isPresent()) {
			serviceResponse.addErrorMessage(this.i18n.getText(TEAM_INVALID_VALIDATION));
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		}
		Team team = teamOpt.get();
		return Response.ok().entity(CustomObjectMapper.getJson(team)).build();
	}

	@GET
	public Response findAll(@QueryParam("teamIds") String teamIds, @QueryParam("leadIds") String leadIds, @QueryParam("parentIds") String parentIds,
			@QueryParam("labelIds") String labelIds, @QueryParam("status") String status, @QueryParam("units") String unitsCsv, @QueryParam("pageNumber") Integer page,
			@QueryParam("pageSize") @DefaultValue("25") Integer pageSize, @QueryParam("sortBy") String sortBy, @QueryParam("sortDirection") String sortDirection,
			@QueryParam("query") String query) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// A blank status means no active filter (null). Otherwise parseBoolean maps "true" in any
		// letter case to true and every other text to false, so status=yes filters to inactive
		// teams.
		Boolean isActive = StringUtils.isNotBlank(status) ? Boolean.parseBoolean(status) : null;
		TeamFilter filter = new TeamFilter(teamIds, leadIds, parentIds, labelIds, isActive);
		// The filter is given all three user status codes ACTIVE, INACTIVE and DELETED.
		filter.setUserStatus(new Integer[] { User.ACTIVE, User.INACTIVE, User.DELETED });
		filter.setSearchText(query);

		// Unit ids come from the comma-separated units parameter.
		List<Long> unitIds = StringSplitter.splitToLongList(unitsCsv);
		filter.setUnitIds(unitIds);

		// A null page and page 0 both give the first page; a null or 0 pageSize falls back to 25,
		// so pageSize=0 returns up to 25 teams.
		int pageI = (page == null || page == 0) ? 0 : page;
		int size = (pageSize == null || pageSize == 0) ? 25 : pageSize;
		Sort.Direction dir = Sort.Direction.ASC;
		// Direction.fromString ignores letter case, so "desc" gives descending; an unknown value
		// such as "up" throws IllegalArgumentException, which is swallowed so the sort stays
		// ascending.
		try {
			if (StringUtils.isNotBlank(sortDirection)) {
				dir = Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {
			// Ignore.
		}
		// Without sortBy the list is ordered by name.
		sortBy = StringUtils.isNotBlank(sortBy) ? sortBy : "name";
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);
		Page<Team> teams = this.teamService.findAll(companyId, loggedInUser, filter, req);
		return Response.ok().entity(CustomObjectMapper.getJson(teams)).build();
	}

	@GET
	@Path("/picker")
	public Response picker(@QueryParam("query") String query, @QueryParam("pageSize") @DefaultValue("25") Integer pageSize, @QueryParam("isActive") Boolean isActive,
			@QueryParam("units") String unitsCsv, @DefaultValue("false") @QueryParam("checkUnit") boolean checkUnit) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		// The picker always returns the first page; pageSize only bounds how many teams come back,
		// 25 when the parameter is absent.
		PageRequest pageable = PageRequest.of(0, pageSize);
		List<Long> units = StringSplitter.splitToLongList(unitsCsv);
		// isActive stays null when absent; it and checkUnit go to searchForPicker unchanged along
		// with the parsed unit ids.
		List<Team> pickerData = this.teamService.searchForPicker(companyId, query, isActive, pageable, units, checkUnit);
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}

	@GET
	@Path("/users")
	public Response findUsers(@QueryParam("id") Long id, @QueryParam("pageNumber") @DefaultValue("0") Integer pageNumber,
			@QueryParam("pageSize") @DefaultValue("10") Integer pageSize, @QueryParam("sortBy") @DefaultValue("displayName") String sortBy,
			@QueryParam("sortDirection") @DefaultValue("ASC") String sortDirection) {

		Long companyId = authenticationContext.getUser().getCompanyId();
		// Same direction parsing as findAll. The blank check on sortBy only matters when an empty
		// sortBy is sent explicitly, since @DefaultValue already supplies displayName when it is
		// absent.
		Sort.Direction dir = Sort.Direction.ASC;
		try {
			if (StringUtils.isNotBlank(sortDirection)) {
				dir = Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {
			// Ignore.
		}
		sortBy = StringUtils.isNotBlank(sortBy) ? sortBy : "displayName";
		Sort sort = Sort.by(dir, sortBy);
		// pageNumber and pageSize default to 0 and 10 through the annotations; id is passed to
		// findUsers as given, null when absent.
		PageRequest pageable = PageRequest.of(pageNumber, pageSize, sort);
		Page<User> pickerData = this.teamService.findUsers(companyId, id, pageable);
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}

	@POST
	public Response create(String payload) {
		// The body is parsed here rather than bound by JAX-RS, so a null result from getObject
		// leads to the fixed PARSE_INPUT_ERROR reply.
		TeamVo teamVo = CustomObjectMapper.getObject(payload, TeamVo.class);
		if (teamVo != null) {
			Long companyId = this.authenticationContext.getUser().getCompanyId();
			User loggedInUser = this.authenticationContext.getUser();
			ServiceResponse<Team> serviceResponse = this.teamService.create(companyId, loggedInUser, teamVo);
			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			}
			// Group sync runs only after a successful create; it gets the created team and null,
			// whereas update passes the team before and after the change.
			this.teamService.triggerTeamGroupSync(companyId, serviceResponse.getInstance(), null);
			return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		} else {
			return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
	}

	@PUT
	@Path("/{id}")
	public Response update(String payload, @PathParam("id") Long id) {
		TeamVo teamVo = CustomObjectMapper.getObject(payload, TeamVo.class);
		if (teamVo != null) {
			Long companyId = this.authenticationContext.getUser().getCompanyId();
			User loggedInUser = this.authenticationContext.getUser();
			// The team is loaded before update so its prior state can be handed to
			// triggerTeamGroupSync; it is looked up by the id inside the body.
			Optional<Team> teamOption = this.teamService.findById(companyId, teamVo.getId(), new TeamConverterConfig());
			ServiceResponse<Team> serviceResponse = this.teamService.update(companyId, loggedInUser, teamVo);
			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			}
			// If no prior team was found, null is passed as the earlier state.
			this.teamService.triggerTeamGroupSync(companyId, teamOption.orElse(null), serviceResponse.getInstance());
			return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		} else {
			return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
	}

	@DELETE
	@Path("/{id}")
	public Response delete(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Errors give 400 with the validation result; success returns the Boolean instance as
		// JSON.
		ServiceResponse<Boolean> serviceResponse = this.teamService.delete(companyId, loggedInUser, id);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	@GET
	@Path("/can-delete/{id}")
	public Response canDelete(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		boolean canDelete = this.teamService.canDelete(companyId, loggedInUser, id);
		// The primitive boolean is the response entity itself instead of going through
		// CustomObjectMapper as the other handlers do.
		return Response.ok().entity(canDelete).build();
	}

	@POST
	@Path("/{teamId}/user/{userId}")
	public Response addUser(@PathParam("teamId") Long teamId, @PathParam("userId") Long userId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Both ids come from the path; the caller and company go to addUser for its checks.
		ServiceResponse<Boolean> serviceResponse = this.teamService.addUser(companyId, loggedInUser, teamId, userId);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	@DELETE
	@Path("/{teamId}/user/{userId}")
	public Response deleteUser(@PathParam("teamId") Long teamId, @PathParam("userId") Long userId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Whether the removed user leads the team is read before deleteUser runs, from the team as
		// it is at that moment.
		Optional<Team> t = this.teamService.findById(companyId, teamId);
		boolean teamLeadRemoved = false;
		// The getLead null check covers teams without a lead; equals compares the Long values, so
		// boxed ids match by value. Removing user 12 from a team led by user 12 answers
		// {"success": true, "teamLeadRemoved": true}.
		if (t.isPresent() && t.get().getLead() != null && t.get().getLead().getId().equals(userId)) {
			teamLeadRemoved = true;
		}
		ServiceResponse<Boolean> serviceResponse = this.teamService.deleteUser(companyId, loggedInUser, teamId, userId);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			// This success body is built by hand and does not include the service instance.
			String respText = "{\"success\": true, \"teamLeadRemoved\": " + teamLeadRemoved + "}";
			res = Response.ok().entity(respText).build();
		}
		return res;
	}

	@GET
	@Path("/hierarchy/{teamId}")
	public Response getHierarchy(@PathParam("teamId") Long teamId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// The hierarchy list is returned as is; no ServiceResponse error check applies here.
		List<Team> teamHierarchy = this.teamService.getTeamHierarchy(companyId, loggedInUser, teamId);
		return Response.ok().entity(CustomObjectMapper.getJson(teamHierarchy)).build();
	}

	@GET
	@Path("/{teamId}/logo")
	public Response getTeamLogo(@PathParam("teamId") Long teamId, @Context HttpServletRequest req) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		// Always answers 200 with teamId and url; url is JSON null when the team is missing, has
		// no logo key, or findImageUrl finds nothing.
		Optional<Team> teamOption = this.teamService.findById(companyId, teamId, new TeamConverterConfig());
		String logoUrl = null;
		if (teamOption.isPresent() && StringUtils.isNotBlank(teamOption.get().getLogoKey())) {
			Optional<String> imageUrl = this.teamService.findImageUrl(teamOption.get().getLogoKey(), req.getContextPath());
			logoUrl = imageUrl.isPresent() ? imageUrl.get() : null;
		}
		JsonObject json = new JsonObject();
		json.addProperty("teamId", teamId);
		json.addProperty("url", logoUrl);
		// The Gson object is sent as its string form, not through CustomObjectMapper.
		return Response.ok(json.toString()).build();
	}

	@GET
	@Path("/logo-data/{logoKey}")
	@Produces({ "image/png" })
	public Response getTeamData(@PathParam("logoKey") String logoKey) {
		if (StringUtils.isNotBlank(logoKey)) {
			File imageData = this.teamService.getImageData(logoKey);
			try {
				return Response.ok(new FileInputStream(imageData)).build();
			} catch (FileNotFoundException e) {
				logger.error("Team logo file not found", e);
				return Response.ok().build();
			}
		}
		return Response.ok().build();
	}

	@PUT
	@Path("/status")
	public Response updateTeamStatus(String payload) {
		TeamVo teamVo = CustomObjectMapper.getObject(payload, TeamVo.class);
		if (teamVo != null) {
			User loggedInUser = this.authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			// No group sync is triggered after a status change, unlike create and update.
			ServiceResponse<Team> serviceResponse = this.teamService.updateTeamStatus(companyId, loggedInUser, teamVo);
			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		} else {
			return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
	}

	@POST
	@IsFeatureEnabled(feature = "SUPPORT_MULTIPLE_UNITS")
	@Path("/{id}/add-to-unit")
	public Response addToUnit(@PathParam("id") Long teamId, UnitVo unitVo) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		User loggedInUser = this.authenticationContext.getUser();
		ServiceResponse<Team> serviceResponse = this.teamService.addToUnit(companyId, loggedInUser, teamId, unitVo);
		if (serviceResponse.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		}
		return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
	}

	@GET
	@Path("/get-loggedin-user-teams")
	public Response getLoggedInUserTeams() {
		User loggedInUser = this.authenticationContext.getUser();
		// No company id is passed; the service receives only the logged-in user.
		List<Team> teams = this.teamService.getLoggedInUserTeams(loggedInUser);
		return Response.ok().entity(CustomObjectMapper.getJson(teams)).build();
	}

	@GET
	@Path("/{teamId}/history")
	public Response getHistory(@PathParam("teamId") Long teamId, @DefaultValue("0") @QueryParam("pageNumber") Integer page) {
		User loggedinUser = this.authenticationContext.getUser();
		// History pages hold a fixed 10 entries; pageNumber defaults to 0.
		PageRequest pageReq = PageRequest.of(page, 10);
		Response res = null;
		// The service gets the caller's company, the path team id and the caller, and returns a
		// page of TeamHistoryVo wrapped in a ServiceResponse.
		ServiceResponse<Page<TeamHistoryVo>> serviceResponse = teamService.getHistory(loggedinUser.getCompanyId(), teamId, pageReq, loggedinUser);
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}
}
