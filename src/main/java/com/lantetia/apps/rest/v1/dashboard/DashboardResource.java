/*
 * Exposes dashboard endpoints under /dashboard: create, update, delete and fetch dashboards, a
 * grouped picker, and gadget add, update, delete, list and edit check. Each handler takes the
 * company id, and where the service needs it the user, from AuthenticationContext rather than from
 * the request, then delegates to DashboardService. Create and update parse the raw JSON body
 * themselves with CustomObjectMapper, so a body that cannot be parsed gets a fixed 400 message.
 * The gadget handlers instead receive a GadgetVo bound by JAX-RS. Several handlers leave the
 * mapping of a ServiceResponse to HTTP to CommonUtils.getResponse.
 */
package com.lantetia.apps.rest.v1.dashboard;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.gadget.Gadget;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.dashboard.DashboardService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.GroupedSelectOptionVo;
import com.lantetia.apps.vo.dashboard.DashboardVo;
import com.lantetia.apps.vo.gadget.GadgetVo;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.springframework.stereotype.Component;

@Component
@Path("/dashboard")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DashboardResource {

	private final AuthenticationContext authenticationContext;

	private final DashboardService dashboardService;
	
	/**
	 * Supplies the localized headings for the picker groups.
	 */
	private final I18n i18n;

	@Inject
	public DashboardResource(AuthenticationContext authenticationContext,
			DashboardService dashboardService, I18n i18n) {
		this.authenticationContext = authenticationContext;
		this.dashboardService = dashboardService;
		this.i18n = i18n;
	}

	@POST
	public Response create(String payload) {
		DashboardVo dashboardVo = CustomObjectMapper.getObject(payload,
				DashboardVo.class);
		Response res = null;
		// A null result is treated as a body that could not be parsed, and is answered with the
		// fixed errorMessages JSON below.
		if (dashboardVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			// Clearing the id means any id in the body is ignored for a create. Company, owner and
			// type are then set on the server side, replacing whatever the client sent.
			dashboardVo.setId(null);
			dashboardVo.setCompanyId(companyId);
			dashboardVo.setOwnerId(loggedInUser.getId());
			dashboardVo.setType(7);
			ServiceResponse<DashboardVo> response = dashboardService.create(
					companyId, loggedInUser, dashboardVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult()))
						.build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response
					.status(Status.BAD_REQUEST)
					.entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}")
					.build();
		}

		return res;
	}

	@PUT
	public Response update(String payload) {
		DashboardVo dashboardVo = CustomObjectMapper.getObject(payload,
				DashboardVo.class);
		Response res = null;
		if (dashboardVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			// Unlike create, the id from the body is kept so the service knows which dashboard to
			// change. Company, owner and type are still forced from the server side.
			dashboardVo.setCompanyId(companyId);
			dashboardVo.setOwnerId(loggedInUser.getId());
			dashboardVo.setType(7);
			ServiceResponse<DashboardVo> response = dashboardService.update(
					companyId, loggedInUser, dashboardVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult()))
						.build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response
					.status(Status.BAD_REQUEST)
					.entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}")
					.build();
		}

		return res;
	}

	@Path("/{dashboardId}")
	@DELETE
	public Response delete(@PathParam("dashboardId") Long dashboardId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> deleteResponse = dashboardService.delete(companyId,
				loggedInUser, dashboardId);
		Response res = null;
		// Uses the same error mapping as create: 400 with the validation result, otherwise 200
		// with the instance, here a Boolean.
		if (deleteResponse.hasAnyErrors()) {
			res = Response
					.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult()))
					.build();
		} else {
			res = Response
					.ok()
					.entity(CustomObjectMapper.getJson(deleteResponse.getInstance()))
					.build();
		}
		return res;
	}

	@GET
	public Response get(@QueryParam("id") Long dashboardId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// The id is an optional query parameter, so a request without it passes null to the
		// service.
		ServiceResponse<DashboardVo> response = dashboardService
				.getDashboard(companyId, loggedInUser, dashboardId);
		return CommonUtils.getResponse(response);
	}

	@Path("/picker")
	@GET
	public Response dashboardPicker(@QueryParam("query") String query) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		Long loggedInUserId = authenticationContext.getUser().getId();
		List<DashboardVo> dashboardVos = dashboardService.dashboardPicker(companyId, loggedInUserId, query);
		List<DashboardVo> systemViews = new ArrayList<>();
		List<DashboardVo> ownedViews = new ArrayList<>();
		List<DashboardVo> sharedViews = new ArrayList<>();
		// Each dashboard goes into exactly one bucket, and the system flag is checked first. A
		// system dashboard owned by the caller therefore lands under system, and a non-system one
		// with a null owner counts as shared. Boolean.TRUE.equals treats a null flag as false.
		for (DashboardVo v : dashboardVos) {
			if (Boolean.TRUE.equals(v.getSystem())) {
				systemViews.add(v);
			} else if (v.getOwnerId() != null && v.getOwnerId().equals(loggedInUserId)) {
				ownedViews.add(v);
			} else {
				sharedViews.add(v);
			}
		}
		// Groups appear in the fixed order system, mine, shared, and an empty group is left out.
		// For example, two owned dashboards and nothing else yield a single group with the "my"
		// heading.
		List<GroupedSelectOptionVo<DashboardVo>> groupedViews = new ArrayList<>();
		if (!systemViews.isEmpty()) {
			GroupedSelectOptionVo<DashboardVo> v = new GroupedSelectOptionVo<>(
					i18n.getText("com.lantetia.apps.core.default.dashboards"), systemViews);
			groupedViews.add(v);
		}
		if (!ownedViews.isEmpty()) {
			GroupedSelectOptionVo<DashboardVo> v = new GroupedSelectOptionVo<>(
					i18n.getText("com.lantetia.apps.core.dashboard.my"), ownedViews);
			groupedViews.add(v);
		}
		if (!sharedViews.isEmpty()) {
			GroupedSelectOptionVo<DashboardVo> v = new GroupedSelectOptionVo<>(
					i18n.getText("com.lantetia.apps.core.dashboard.shared"), sharedViews);
			groupedViews.add(v);
		}
		return Response.ok(CustomObjectMapper.getJson(groupedViews)).build();
	}
	
	@Path("/{dashboardId}/gadgets")
	@POST
	public Response addGadget(@PathParam("dashboardId") Long dashboardId, GadgetVo gadgetVo) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Company comes from the caller and dashboard comes from the path, replacing any values in
		// the body.
		gadgetVo.setCompanyId(companyId);
		gadgetVo.setDashboardId(dashboardId);
		ServiceResponse<Gadget> response = dashboardService.addGadget(companyId, loggedInUser, gadgetVo);
		return CommonUtils.getResponse(response);
	}

	@Path("/{dashboardId}/gadgets/{id}")
	@PUT
	public Response updateGadget(@PathParam("dashboardId") Long dashboardId, @PathParam("id") Long id, GadgetVo gadgetVo) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		gadgetVo.setCompanyId(companyId);
		gadgetVo.setDashboardId(dashboardId);
		// The gadget id from the path also replaces any id in the body.
		gadgetVo.setId(id);
		ServiceResponse<Gadget> response = dashboardService.updateGadget(companyId, loggedInUser, gadgetVo);
		return CommonUtils.getResponse(response);
	}

	@Path("/{dashboardId}/gadgets/{id}")
	@DELETE
	public Response deleteGadget( @PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Only the gadget id reaches the service; the dashboardId path segment matches the route
		// but is not read here.
		ServiceResponse<Boolean> response = dashboardService.deleteGadget(companyId, loggedInUser, id);
		return CommonUtils.getResponse(response);
	}

	@Path("/gadgets/{id}/can-edit")
	@GET
	public Response canEditGadget(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> response = dashboardService.canEditGadget(companyId, loggedInUser, id);
		// Responds 200 with the instance whatever the ServiceResponse holds; its validation result
		// is not sent back.
		return Response.ok(response.getInstance()).build();
	} 
	
	@Path("/{dashboardId}/gadgets")
	@GET
	public Response getGadgets(@PathParam("dashboardId") Long dashboardId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Only the company and dashboard ids go to the service; the user fetched above serves only
		// to find the company.
		List<Gadget> gadgets = dashboardService.getGadgets(companyId, dashboardId);
		return Response.ok(CustomObjectMapper.getJson(gadgets)).build();
	}
	
	
}
