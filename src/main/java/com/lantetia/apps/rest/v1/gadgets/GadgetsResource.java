package com.lantetia.apps.rest.v1.gadgets;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.calendar.CalendarService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.DataService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.common.StaticResourceProvider;
import com.lantetia.apps.service.common.VelocityRenderer;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.todo.TodoService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.ErrorCollection;
import com.lantetia.apps.vo.PieChartVo;
import com.lantetia.apps.vo.TodoSearchFilter;
import com.lantetia.apps.vo.TodoSearchResults;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;

/**
 * The Class GadgetsResource.
 */
@Component
@Path("/gadgets")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class GadgetsResource {

	private final AuthenticationContext authenticationContext;
	
	private final VelocityRenderer velocityRenderer;
	
	private final LicenseService licenseService;
	
	private final CalendarService calendarService;
	
	private final I18n i18n;
	
	private final CommonUtils commonUtils;
	
	private final StaticResourceProvider staticResourceProvider;
	
	private final TodoService todoService;
	
	private final JiraService jiraService;
	
	/** The Constant CALENDAR_ID_STR. */
	private static final String CALENDAR_ID_STR = "calendarId";

	/** The Constant PREV_PRD_STR. */
	private static final String PREV_PRD_STR = "prevPeriod";

	/** The Constant FUTURE_PRD_STR. */
	private static final String FUTURE_PRD_STR = "futurePeriod";

	/** The Constant ADDON_KEY. */
	private static final String ADDON_KEY = "addonKey";

	/** The Constant STATIC_RESOURCE_PROVIDER. */
	private static final String STATIC_RESOURCE_PROVIDER = "staticResourceProvider";

	/** The Constant USER_KEY. */
	private static final String USER_KEY = "userKey";

	/** The Constant OUTPUT_HTML. */
	private static final String OUTPUT_HTML = "outputHtml";

	private static final String UPRAISE_GADGETS_VM = "/templates/com/lantetia/apps/pages/upraise-gadgets.vm";

	/**
	 * Request parameter read by the pie and progress chart endpoints. NumberUtils.toLong turns a
	 * missing or non-numeric value into 0.
	 */
	private static final String GADGET_ID = "gadgetId";

	/**
	 * Context key that names the gadget action. It is set from the gadget name, not from the page,
	 * so it keeps that name even when the page becomes "licenseerror".
	 */
	private static final String ACTION_TYPE = "actionType";

	/**
	 * Context key for the boolean edit permission that jiraService computes for a chart gadget.
	 */
	private static final String CAN_EDIT_GADGET = "canEditGadget";

	/**
	 * Context key that selects which page the template draws; it holds "licenseerror" whenever the
	 * license check reports errors.
	 */
	private static final String PAGE = "page";
	
	/**
	 * Instantiates a new gadgets resource.
	 *
	 * @param authenticationContext the authentication context
	 * @param staticResourceProvider the static resource provider
	 * @param velocityRenderer the velocity renderer
	 * @param licenseService the license service
	 * @param i18n the i 18 n
	 * @param commonUtils the common utils
	 * @param todoService the todo service
	 * @param calendarService the calendar service
	 * @param jiraService the jiraService service
	 */
	@Inject
	public GadgetsResource(final AuthenticationContext authenticationContext, final StaticResourceProvider staticResourceProvider,
				final VelocityRenderer velocityRenderer, final LicenseService licenseService, final I18n i18n, final CommonUtils commonUtils,
				final TodoService todoService, final CalendarService calendarService, final JiraService jiraService) {
		this.authenticationContext = authenticationContext;
		this.velocityRenderer = velocityRenderer;
		this.licenseService = licenseService;
		this.i18n = i18n;
		this.commonUtils = commonUtils;
		this.staticResourceProvider = staticResourceProvider;
		this.todoService = todoService;
		this.calendarService = calendarService;
		this.jiraService = jiraService;
	}

	/**
	 * Gets the todo list.
	 *
	 * @param req the req
	 * @param resp the resp
	 * @return the todo list
	 */
	@GET
	@Path("/upraise-todo-list")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTodoList(final @Context HttpServletRequest req, final @Context HttpServletResponse resp) {
		// Default page. It stays unless the license check below replaces it.
		String page = "todoGadget";
		final Map<String, Object> contextParamsMap = new HashMap<>();

		if (licenseService.checkLicense().hasAnyErrors()) {
			page = "licenseerror";
		}

		contextParamsMap.put(PAGE, page);
		contextParamsMap.put("i18n", i18n);
		contextParamsMap.put(ADDON_KEY, commonUtils.getPluginKey());
		contextParamsMap.put(STATIC_RESOURCE_PROVIDER, staticResourceProvider);
		// An absent user gives an empty user key, so the template always receives a string.
		contextParamsMap.put(USER_KEY, authenticationContext.getUser() != null ? authenticationContext.getUser().getKey() : "");

		// Make a call to the service so it can render your Velocity template.
		final String outputHtml = velocityRenderer.renderTemplate(
				UPRAISE_GADGETS_VM,
				contextParamsMap);

		// The HTML is put into a map before serialization so the client reads it from the
		// "outputHtml" property of a JSON object.
		final Map<String, Object> result = new HashMap<>();
		result.put(OUTPUT_HTML, outputHtml);
		return Response.ok().entity(CustomObjectMapper.getJson(result)).build();
	}
	
	/**
	 * Gets the leave approval list.
	 *
	 * @param req the req
	 * @param resp the resp
	 * @return the leave approval list
	 */
	@GET
	@Path("/upraise-leave-approval-list")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLeaveApprovalList(final @Context HttpServletRequest req, final @Context HttpServletResponse resp) {
		final Map<String, Object> contextParamsMap = new HashMap<>();
		String page = "leaveApproverGadget";
		contextParamsMap.put("i18n", i18n);
		contextParamsMap.put(ADDON_KEY, commonUtils.getPluginKey());
		contextParamsMap.put(STATIC_RESOURCE_PROVIDER, staticResourceProvider);
		contextParamsMap.put(USER_KEY, authenticationContext.getUser() != null ? authenticationContext.getUser().getKey() : "");

		if (licenseService.checkLicense().hasAnyErrors()) {
			page = "licenseerror";
		}
		contextParamsMap.put(PAGE, page);
		// Action type is fixed to the gadget name whatever the license outcome, unlike the page
		// set just above.
		contextParamsMap.put(ACTION_TYPE, "leaveApproverGadget");

		// Make a call to the service so it can render your Velocity template.
		final String outputHtml = velocityRenderer.renderTemplate(
				UPRAISE_GADGETS_VM,
				contextParamsMap);
		final Map<String, Object> result = new HashMap<>();
		result.put(OUTPUT_HTML, outputHtml);
		return Response.ok().entity(CustomObjectMapper.getJson(result)).build();
	}

	/**
	 * List.
	 *
	 * @param payload the payload
	 * @return the response
	 */
	@POST
	@Path("/list")
	public Response list(final String payload) {
		// License errors end the request with 400 and the serialized error list. The license is
		// checked a second time only to fetch those errors.
		if (licenseService.checkLicense().hasAnyErrors()) {
			return Response.status(BAD_REQUEST).entity(CustomObjectMapper.getJson(licenseService.checkLicense().getErrors())).build();
		}
		// After the payload is deserialized, the user id and company id are overwritten with the
		// logged-in user's values, so those fields sent in the payload are never used.
		final TodoSearchFilter filter = CustomObjectMapper.getObject(payload, TodoSearchFilter.class);
		filter.setLoggedInUserId(authenticationContext.getUser().getId());
		filter.setCompanyId(authenticationContext.getUser().getCompanyId());
		// The company id goes to the service both as an argument and inside the filter.
		final TodoSearchResults list = todoService.getTodoList(authenticationContext.getUser().getCompanyId(), filter);
		return Response.ok().entity(CustomObjectMapper.getJson(list)).build();
	}

	/**
	 * Removes the item.
	 *
	 * @param entityId the entity id
	 * @param type the type
	 * @return the response
	 */
	@POST
	@Path("/remove")
	public Response removeItem(@QueryParam("id") final Long entityId, @QueryParam("type") final Long type) {
		// Removes the item on behalf of the logged-in user's company and id. Only the Boolean
		// instance is serialized and the status is 200 in every case; any error messages in the
		// ServiceResponse are not sent.
		final ServiceResponse<Boolean> response = todoService.removeTodoItem(authenticationContext.getUser().getCompanyId(), authenticationContext.getUser().getId(), entityId,
				type);
		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	/**
	 * Checks if is integer.
	 *
	 * @param input the input
	 * @return true, if is integer
	 */
	public boolean isInteger(final String input) {
		// Accepts only text that Integer.parseInt can read as a non-negative int. For example "12"
		// gives true and "-3" gives false, while "1.5" or "99999999999" throw and so also give
		// false.
		try {
			final Integer number = Integer.parseInt(input);
			return number >= 0;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * For calendar gadget prefs validation for calendar Id, previous period and future period.
	 *
	 * @param calendarId
	 *            contains calendarId.
	 * @param prevPeriod
	 *            contains previous period.
	 * @param futurePeriod
	 *            contains future period.
	 * @return response.
	 */
	@GET
	@Path("/validate-calendar")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response getPrefsValidation(@QueryParam(CALENDAR_ID_STR) @DefaultValue("0") final Long calendarId,
			@QueryParam(PREV_PRD_STR) final String prevPeriod, @QueryParam(FUTURE_PRD_STR) final String futurePeriod) {
		// All three fields are checked before responding, so the client gets every message in one
		// reply.
		final ErrorCollection errors = new ErrorCollection();

		// Thanks to the default of 0, a missing calendarId fails this check just like zero or a
		// negative id.
		if (calendarId <= 0) {
			errors.addError(CALENDAR_ID_STR, i18n.getText("com.lantetia.apps.core.calendar.not.found"));
		}

		// Empty or absent values get the "required" message. Anything non-empty that fails
		// isInteger, including non-numeric text, gets the "cannot be negative" message.
		if (prevPeriod == null || prevPeriod.isEmpty()) {
			errors.addError(PREV_PRD_STR, i18n.getText("com.lantetia.apps.core.field.is.required"));
		} else if (!isInteger(prevPeriod)) {
			errors.addError(PREV_PRD_STR, i18n.getText("com.lantetia.apps.core.number.cannot.negative"));
		}

		if (futurePeriod == null || futurePeriod.isEmpty()) {
			errors.addError(FUTURE_PRD_STR, i18n.getText("com.lantetia.apps.core.field.is.required"));
		} else if (!isInteger(futurePeriod)) {
			errors.addError(FUTURE_PRD_STR, i18n.getText("com.lantetia.apps.core.number.cannot.negative"));
		}

		// Any error returns 400 with the ErrorCollection as JSON; otherwise the reply is an empty
		// 200.
		if (errors.hasAnyErrors()) {
			return Response.status(BAD_REQUEST).entity(CustomObjectMapper.getJson(errors)).build();
		}
		return Response.ok().build();
	}

	/**
	 * For calendar gadget prefs validation for calendar Id.
	 *
	 * @param calendarId
	 *            the calendar gadget.
	 * @return the Response.
	 */
	@GET
	@Path("/validate-calendar-id")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response getPrefsValidation(@QueryParam(CALENDAR_ID_STR) @DefaultValue("0") final Long calendarId) {
		// Overload for gadgets that configure only a calendar; it applies just the calendar id
		// rule.
		final ErrorCollection errors = new ErrorCollection();

		if (calendarId <= 0) {
			errors.addError(CALENDAR_ID_STR, i18n.getText("com.lantetia.apps.core.calendar.not.found"));
		}

		if (errors.hasAnyErrors()) {
			return Response.status(BAD_REQUEST).entity(CustomObjectMapper.getJson(errors)).build();
		}
		return Response.ok().build();
	}

	@GET
	@Path("/upraise-calendar-event-list")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCalendarEventList(@Context final HttpServletRequest req, @Context final HttpServletResponse resp) {
		// The raw calendar, previous-period and future-period query parameters are passed on to
		// the template as one JSON string under "calendarDetails". getGadgetUi adds the shared
		// entries and the title.
		final String page = "calevent";
		final Map<String, Object> contextParamsMap = new HashMap<>();
		final JsonObject inputParams = new JsonObject();
		inputParams.addProperty(CALENDAR_ID_STR, req.getParameter(CALENDAR_ID_STR));
		inputParams.addProperty(PREV_PRD_STR, req.getParameter(PREV_PRD_STR));
		inputParams.addProperty(FUTURE_PRD_STR, req.getParameter(FUTURE_PRD_STR));
		contextParamsMap.put("calendarDetails", inputParams.toString());

		return Response.ok().entity(CustomObjectMapper.getJson(getGadgetUi(page, contextParamsMap, req))).build();
	}

	@GET
	@Path("/upraise-calendar-ui")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCalendarUi(@Context final HttpServletRequest req, @Context final HttpServletResponse resp) {
		final String page = "calendarUi";
		final Map<String, Object> contextParamsMap = new HashMap<>();
		final JsonObject inputParams = new JsonObject();
		inputParams.addProperty(CALENDAR_ID_STR, req.getParameter(CALENDAR_ID_STR));
		// The calendar UI gadget forwards only the calendar id.
		contextParamsMap.put("calendarDetails", inputParams.toString());
		return Response.ok().entity(CustomObjectMapper.getJson(getGadgetUi(page, contextParamsMap, req))).build();
	}

	/**
	 * Finishes the context for both calendar gadgets and renders the calendar template. It returns
	 * a map with "outputHtml" and, when the calendar is found, "gadgetTitle". The page parameter
	 * is reassigned when the license fails.
	 */
	private Map<String, Object> getGadgetUi(String page, final Map<String, Object> contextParamsMap, final HttpServletRequest
			req) {
		final Map<String, Object> result = new HashMap<>();

		final User loggedInUser = authenticationContext.getUser();
		// The company id is read without a null guard, so this path needs an authenticated user.
		final Long companyId = loggedInUser.getCompanyId();

		contextParamsMap.put("i18n", i18n);
		contextParamsMap.put("addonKey", commonUtils.getPluginKey());
		contextParamsMap.put("staticResourceProvider", staticResourceProvider);
		final String userKey = loggedInUser.getKey() != null ? loggedInUser.getKey() : "";
		contextParamsMap.put("userKey", userKey);
		// Locale, like the user key, falls back to an empty string so the template never gets
		// null.
		final String locale = loggedInUser.getLocale() != null ? loggedInUser.getLocale() : "";
		contextParamsMap.put("locale", locale);
		if (licenseService.checkLicense().hasAnyErrors()) {
			page = "licenseerror";
		}
		contextParamsMap.put("page", page);

		// The calendar id is read again from the request; a missing or non-numeric value becomes 0
		// through NumberUtils.toLong before the lookup.
		final ServiceResponse<Calendar> response = calendarService.findById(companyId, loggedInUser, NumberUtils.toLong(req.getParameter(CALENDAR_ID_STR)));
		// The title is added only when the lookup reports no errors. Otherwise the result carries
		// only the HTML and the client has no gadgetTitle property.
		if (Boolean.FALSE.equals(response.hasAnyErrors())) {
			result.put("gadgetTitle", response.getInstance().getName());
		}

		// Make a call to the service so it can render your Velocity template.
		final String outputHtml = velocityRenderer.renderTemplate(
				"/templates/com/lantetia/apps/pages/upraise-calendar-gadgets.vm",
				contextParamsMap);

		result.put(OUTPUT_HTML, outputHtml);
		return result;
	}

	/**
	 * Gets the pie chart.
	 * 
	 * @param req the req
	 * @param resp the resp
	 * @return the pie chart
	 */
	@GET
	@Path("/upraise-pie-chart")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPieChart(@Context final HttpServletRequest req, @Context final HttpServletResponse resp) {
		// A missing gadgetId yields 0, which is still passed to the permission check in
		// getGadgetOutputHtml.
		final long pieGadgetId = NumberUtils.toLong(req.getParameter(GADGET_ID));
		final String outputHtml = getGadgetOutputHtml("pieChartGadget", pieGadgetId);

		final Map<String, Object> result = new HashMap<>();
		result.put(OUTPUT_HTML, outputHtml);
		return Response.ok().entity(CustomObjectMapper.getJson(result)).build();
	}
	
	/**
	 * Gets the pie chart data.
	 *
	 * @param module the module
	 * @param filter the filter
	 * @param attribute the filter attribute
	 * @return the data
	 */
	@Path("/upraise-pie-chart-data")
	@GET
	public Response getData(@QueryParam("module") final String module, 
			@QueryParam("filter") final String filter, @QueryParam("attribute") final Long attribute) {
		// The company id is read through a second getUser call rather than from loggedInUser.
		final User loggedInUser = authenticationContext.getUser();
		final Long companyId = authenticationContext.getUser().getCompanyId();
		final ServiceResponse<PieChartVo> response;			
		// Only the module "okr" is supported. Its data service is looked up by bean name on every
		// call, and any other module value, including null, produces a response carrying the
		// invalid-module message.
		if ("okr".equals(module)) {		
			final DataService service = BeanCreator.getBean("okrDataServiceImpl", DataService.class);
			response = service.getPieChartData(companyId, loggedInUser, filter, attribute);
		} else {
			response = ServiceResponse.createInstance();
			response.addErrorMessage(i18n.getText("com.lantetia.apps.pie.chart.invalid.module"));
		}
		// Both branches hand a ServiceResponse to CommonUtils.getResponse, which builds the HTTP
		// reply from it.
		return CommonUtils.getResponse(response);
	}

	@GET
	@Path("/upraise-progress-chart")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProgressChart(@Context final HttpServletRequest req, @Context final HttpServletResponse resp) {
		final long gadgetId = NumberUtils.toLong(req.getParameter(GADGET_ID));
		final String outputHtml = getGadgetOutputHtml("progressChartGadget", gadgetId);

		final Map<String, Object> result = new HashMap<>();
		result.put(OUTPUT_HTML, outputHtml);
		return Response.ok().entity(CustomObjectMapper.getJson(result)).build();
	}

	/**
	 * Renders the shared gadget template for either chart. The first parameter supplies both the
	 * page and the action type, and gadgetId drives the edit-permission check.
	 */
	private String getGadgetOutputHtml(final String progressChartGadget, final long gadgetId) {
		final Map<String, Object> contextParamsMap = new HashMap<>();
		String page = progressChartGadget;

		final User loggedInUser = authenticationContext.getUser();
		// A null user gives a null company id and an empty account id instead of failing, and
		// those values still reach canEditJiraGadget.
		final Long companyId = Optional.ofNullable(loggedInUser).map(User::getCompanyId).orElse(null);
		final String accountId = Optional.ofNullable(loggedInUser).map(User::getAccountId).orElse("");

		final boolean canEditGadget = jiraService.canEditJiraGadget(companyId, accountId, gadgetId);
		contextParamsMap.put(CAN_EDIT_GADGET, canEditGadget);
		contextParamsMap.put("i18n", i18n);
		contextParamsMap.put(ADDON_KEY, commonUtils.getPluginKey());
		contextParamsMap.put(STATIC_RESOURCE_PROVIDER, staticResourceProvider);

		contextParamsMap.put(USER_KEY, accountId);

		// The license check runs after the permission lookup, so canEditGadget is in the context
		// even on the license error page.
		if (licenseService.checkLicense().hasAnyErrors()) {
			page = "licenseerror";
		}
		contextParamsMap.put(PAGE, page);
		// The action type keeps the chart name even when the page has been switched to
		// "licenseerror".
		contextParamsMap.put(ACTION_TYPE, progressChartGadget);

		// Make a call to the service so it can render your Velocity template.
		return velocityRenderer.renderTemplate(
				UPRAISE_GADGETS_VM,
				contextParamsMap);
	}

	/**
	 * Overloads getData under a different path. It runs the same null-tolerant permission check as
	 * the chart rendering and returns the boolean as the instance of a fresh ServiceResponse
	 * through CommonUtils.getResponse.
	 */
	@Path("/can-edit/{gadgetId}")
	@GET
	public Response getData(@PathParam("gadgetId") final Long gadgetId) {
		final User loggedInUser = authenticationContext.getUser();
		final Long companyId = Optional.ofNullable(loggedInUser).map(User::getCompanyId).orElse(null);
		final String accountId = Optional.ofNullable(loggedInUser).map(User::getAccountId).orElse("");
		final boolean canEditGadget = jiraService.canEditJiraGadget(companyId, accountId, gadgetId);
		final ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		return CommonUtils.getResponse(response.setInstance(canEditGadget));
	}
}
