/*
 * Exposes the calendar feature as a JSON REST resource under /calendar and turns each request into
 * calls on the calendar, calendar-user and user services. Each handler first reads the logged-in
 * user from the authentication context and passes that user's company id to the service, in most
 * cases along with the user, so service calls are scoped to one company. Most handlers that
 * receive a ServiceResponse answer 400 with its validation result when it reports errors and 200
 * with its instance otherwise. JSON goes in and out through CustomObjectMapper, and the paged
 * listings build a Spring Data PageRequest from query parameters before calling a service.
 */
package com.lantetia.apps.rest.v1.calendar;

import static org.apache.commons.lang3.StringUtils.isNoneBlank;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.calendar.CalendarService;
import com.lantetia.apps.service.calendar.CalendarUsersService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.calendar.CalendarDataVo;
import com.lantetia.apps.vo.calendar.CalendarFilter;
import com.lantetia.apps.vo.calendar.CalendarVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

/**
 * Registered as a Spring component and mapped to /calendar; unless a method overrides it, every
 * endpoint consumes and produces application/json.
 */
@Component
@Path("/calendar")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CalendarResource {

	/**
	 * Used only by getAllCalendars, to log a failure while it builds the value/label array.
	 */
	private static Logger logger = LoggerFactory.getLogger(CalendarResource.class);

	private final CalendarService calendarService;
	private final CalendarUsersService calendarUsersService;
	private final UserService userService;
  private final AuthenticationContext authenticationContext;

	/**
	 * All four collaborators come in through constructor injection and are kept in final fields,
	 * so they cannot be swapped after construction.
	 */
	@Inject
	public CalendarResource(CalendarService calendarService, CalendarUsersService calendarUsersService,
			UserService userService, AuthenticationContext authenticationContext) {
		this.calendarService = calendarService;
		this.calendarUsersService = calendarUsersService;
		this.userService = userService;
		this.authenticationContext = authenticationContext;
	}

	@Path("/data")
	@GET
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response getData(@QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate) {
		// Returns the range data as serialized JSON with status 200; the start and end strings
		// reach the service unparsed, so this method does no validation of the dates.
		UserVo loggedInUserVo = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();

		return Response.ok(CustomObjectMapper.getJson(calendarService.getCalendarData(companyId, loggedInUserVo, startDate, endDate))).build();
	}

	// Get a calendar
	@Path("/{id}")
	@GET
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response getCalendar(@PathParam("id") Long calendarId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// The service decides whether the calendar exists and whether this user may see it; any
		// refusal arrives as errors on the response, not as an exception.
		ServiceResponse<Calendar> response = calendarService.findById(companyId, loggedInUser, calendarId);
		if (response.hasAnyErrors()) {
			// Errors become 400 with the validation result as the body, so a missing or forbidden
			// calendar also yields 400 here rather than 404.
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	// create a new calendar
	@POST
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response create(String payload) {

		// The handler treats a null result as a payload that could not be parsed; that case falls
		// through to the fixed error body in the else branch.
		CalendarVo calendarVo = CustomObjectMapper.getObject(payload, CalendarVo.class);
		if (calendarVo != null) {

			UserVo loggedInUserVo = authenticationContext.getUser();
			// Overwrites any creator the payload carried with the caller's account id and a user
			// value built from the caller, before the service sees the calendar.
			calendarVo.setCreatedBy(loggedInUserVo.getAccountId());
			calendarVo.setCreatedUser(UserVo.populate(loggedInUserVo));
			ServiceResponse<Calendar> saveResponse = calendarService.create(loggedInUserVo.getCompanyId(), loggedInUserVo,
					calendarVo);
			if (saveResponse.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
			}

			return Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();

		} else {
			// A hand-written JSON body shaped like the validation errors, with a single message in
			// errorMessages.
			return Response.status(Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}

	}

	// update a calendar
	@Path("/{id}")
	@PUT
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response update(String payload, @PathParam("id") Long id) {

		CalendarVo calendarVo = CustomObjectMapper.getObject(payload, CalendarVo.class);
		if (calendarVo != null) {

			UserVo loggedInUserVo = authenticationContext.getUser();
			// The id from the URL path replaces any id in the body, so PUT /calendar/7 always
			// updates calendar 7 whatever the payload says.
			calendarVo.setId(id);
			ServiceResponse<Calendar> response = calendarService.update(loggedInUserVo.getCompanyId(), loggedInUserVo, calendarVo);
			if (response.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}

			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();

		} else {
			return Response.status(Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}

	}

	// delete a calendar
	@Path("/{id}")
	@DELETE
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response delete(@PathParam("id") Long id) {

		UserVo loggedInUser = authenticationContext.getUser();

		// The service result is a Boolean, and on success that Boolean is serialized as the
		// response body.
		ServiceResponse<Boolean> deleteResponse = calendarService.delete(loggedInUser.getCompanyId(), loggedInUser, id);
		if (deleteResponse.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
	}

	// get public calendars
	@GET
	@Path("/getPublicCalendars")
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response getPublicCalendars(@QueryParam("pageNumber") @DefaultValue("0") Integer page,
			@QueryParam("pageSize") @DefaultValue("10") Integer maxResults, @QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection) {

		UserVo loggedInUser = authenticationContext.getUser();

		// The boxed query values are unboxed here; @DefaultValue means they are 0 and 10 when the
		// parameters are absent.
		int pageI = page;
		int size = maxResults;
		// a page size of 0 means no limit
		if (size == 0) {
			size = Integer.MAX_VALUE;
		}
		if (StringUtils.isBlank(sortBy)) {
			// Public calendars sort by id unless sortBy names another property; the value is
			// passed to Sort as is.
			sortBy = "id";
		}
		Sort.Direction dir;
		dir = Direction.ASC;
		// Sort.Direction.fromString accepts asc or desc in any case; for other text such as "up"
		// it throws IllegalArgumentException, which is swallowed so the ascending default stays.
		try {
			if (isNoneBlank(sortDirection)) {
				dir = Sort.Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {
		}

		Sort sort = Sort.by(dir, sortBy);
		// PageRequest.of throws IllegalArgumentException for a negative page number or a negative
		// size, so such inputs fail here before any service call.
		PageRequest req = PageRequest.of(pageI, size, sort);
		Page<Calendar > calendas = calendarUsersService.getPublicCalendars(loggedInUser.getCompanyId(), loggedInUser, req);

		return Response.ok().entity(CustomObjectMapper.getJson(calendas)).build();
	}

	// add public calendars
	@Path("/addPublicCalendars")
	@POST
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response addPublicCalendars(@QueryParam("calendars") String calendars) {
		UserVo loggedInUser = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();
		// A blank or missing calendars parameter is passed to the service as null rather than as
		// an empty list; otherwise the text is split into Long ids by StringSplitter.
		List<Long> calendarsList = StringUtils.isNotBlank(calendars) ? StringSplitter.splitToLongList(calendars) : null;

		ServiceResponse<Boolean> response = calendarUsersService.addPublicCalendars(companyId, calendarsList, loggedInUser);
		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	// get calendars associated to a user
	@Path("/all")
	@GET
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response findByUserId() {
		User loggedInUser = authenticationContext.getUser();
		// Returns the plain list from the service with status 200, without paging or sorting.
		List<Calendar> calendars = calendarService.findByUserId(loggedInUser.getCompanyId(), loggedInUser);

		return Response.ok(CustomObjectMapper.getJson(calendars)).build();
	}

	// list calendars filtered by type
	@Path("/list")
	@GET
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response getCalendarListByProjectId(@QueryParam("types") String types, @QueryParam("pageNumber") @DefaultValue("0") Integer page,
			@QueryParam("pageSize") @DefaultValue("10") Integer maxResults, @QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection) {
		UserVo loggedInUser = authenticationContext.getUser();

		// Same paging rules as getPublicCalendars: defaults of page 0 and size 10, with size 0
		// widened to Integer.MAX_VALUE.
		int pageI = page;
		int size = maxResults;
		// a page size of 0 means no limit
		if (size == 0) {
			size = Integer.MAX_VALUE;
		}
		if (StringUtils.isBlank(sortBy)) {
			// Unlike the public listing, this one defaults to sorting by name.
			sortBy = "name";
		}
		Sort.Direction dir;
		dir = Direction.ASC;
		try {
			if (isNoneBlank(sortDirection)) {
				dir = Sort.Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {
		}

		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);

		// The types query string goes into the filter unparsed, together with the caller; the
		// company id is passed separately to the service.
		CalendarFilter filter = CalendarFilter.init().loggedInUser(loggedInUser).typeIds(types).build();
		Page<Calendar> calendars = calendarService.getCalendarListByProjectId(loggedInUser.getCompanyId(), filter, req);

		return Response.ok().entity(CustomObjectMapper.getJson(calendars)).build();
	}

	// Remove calendar from a user account
	@Path("/remove/{id}")
	@DELETE
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response removeCalendar(@PathParam("id") Long id) {

		UserVo loggedInUser = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();
		// Goes through the calendar-user service with the caller, which is what separates this
		// from delete, which calls the calendar service.
		ServiceResponse<Boolean> deleteResponse = calendarUsersService.delete(companyId, id, loggedInUser);
		if (deleteResponse.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
	}

	// Hide/Show a calendar
	@Path("/{id}/{enabled}")
	@PUT
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response update(@PathParam("id") Long id, @PathParam("enabled") Boolean enabled) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// The path flag is handed to the service for this one calendar; on success the body is the
		// logged-in user serialized as JSON, not the updated record.
		ServiceResponse<CalendarUsers> response = calendarUsersService.update(companyId, id, loggedInUser, enabled);
		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}
		return Response.ok().entity(CustomObjectMapper.getJson(loggedInUser)).build();
	}

	// Show or hide all calendars of the user
	@Path("/selectAll/{isChecked}")
	@PUT
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response selectAll(@PathParam("isChecked") Boolean isChecked) {
		UserVo loggedInUserVo = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();
		// Loads every calendar linked to the caller so the same flag can be applied to each in
		// turn.
		List<Calendar> calendars = calendarService.findByUserId(loggedInUserVo.getCompanyId(), loggedInUserVo);
		// Starts as an empty response so the error check below has an object to call even when the
		// user has no calendars.
		ServiceResponse<CalendarUsers> response = new ServiceResponse<>();
		for (Calendar calendar : calendars) {
			response = calendarUsersService.update(companyId, calendar.getId(), loggedInUserVo, isChecked);
		}
		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(loggedInUserVo)).build();
	}

	@Path("/usersPicker")
	@GET
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response picker(@QueryParam("query") String query, @QueryParam("status") String status) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		// The picker always asks for the first page of ten matches and applies no sort.
		PageRequest pageable = PageRequest.of(0, 10);
		List<Integer> statusIds = new ArrayList<>();
		// The comma-separated status text becomes a set of Integers, which is copied into a list
		// because the service takes a List.
		statusIds.addAll(StringSplitter.splitToIntegerSet(status));
		List<User> pickerData = userService.searchUsersForPicker(companyId, query, statusIds, pageable, false, null, false, false, false,
				null);
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}

	@GET
	@Path("/calendar-data")
	@Produces(MediaType.APPLICATION_JSON)
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response getAllCalendars(@Context HttpServletRequest request) {

		UserVo loggedInUser = authenticationContext.getUser();

		JsonArray jsonarr = new JsonArray();
		List<Calendar> calendars = calendarService.findByUserId(loggedInUser.getCompanyId(), loggedInUser);
		// Builds one object per calendar in the shape of a select option, with the id as a string
		// under value and the name under label.
		try {
			for (Calendar calendar : calendars) {
				JsonObject obj = new JsonObject();
				// A calendar with a null id throws here; the catch logs it, and the array still
				// holds the entries added before that point.
				obj.addProperty("value", calendar.getId().toString());
				obj.addProperty("label", calendar.getName());
				jsonarr.add(obj);
			}
		} catch (Exception e) {
			logger.error("error in getAllCalendars", e);
		}
		// The Gson array is written to a string directly, not through CustomObjectMapper; with no
		// calendars the body is an empty array.
		return Response.ok(jsonarr.toString()).build();

	}

	@Path("/calendarEvents")
	@GET
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response getEventData(@QueryParam("startDate") String startDateStr, @QueryParam("endDate") String endDateStr,
			@QueryParam("calendarId") Long calendarId) {

		UserVo loggedInUser = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();

		// Checks that the calendar is valid for this user first, so event data is fetched only
		// after that check passes.
		ServiceResponse<Calendar> response = calendarService.getValidCalendar(companyId, loggedInUser, calendarId);
		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}
		List<CalendarDataVo> events = calendarService.getCalendarGadgetData(companyId, loggedInUser, startDateStr, endDateStr, calendarId);
		// Sorts in place in reverse of CalendarDataVo's natural ordering, so the events come out
		// in descending order.
		Collections.sort(events, Collections.reverseOrder());
		return Response.ok().entity(CustomObjectMapper.getJson(events)).build();
	}

	@Path("/resource-availability")
	@GET
	@IsFeatureEnabled(feature = "calendar_enabled")
	public Response getResourceAvailData(@QueryParam("pageNumber") @DefaultValue("0") Integer page,
			@QueryParam("pageSize") @DefaultValue("20") Integer pageSize, @QueryParam("startDate") String startDate,
			@QueryParam("endDate") String endDate) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();

		int pageI = page;
		// This endpoint has no page-size-zero rule: the default is 20, and a size of 0 makes
		// PageRequest.of throw.
		int size = pageSize;

		// Sort direction and property are fixed; the query offers no way to change the order.
		Sort sort = Sort.by(Direction.ASC, "display_name");

		PageRequest pageable = PageRequest.of(pageI, size, sort);
		return Response.ok(CustomObjectMapper.getJson(calendarService.getResourceAvailData(companyId, loggedInUser, startDate, endDate, pageable))).build();

	}
}
