/*
 * Provides JSON endpoints under /units to list, create, update and delete units, to change the
 * unit-support setting, and to list the caller's own units. Each handler reads the logged-in user
 * from the AuthenticationContext and passes that user's company id to UnitService, so every call
 * is scoped to the caller's company. Write handlers get a ServiceResponse back: if it holds errors
 * they answer 400 with the validation result as JSON, otherwise 200 with the serialized instance.
 * Every handler except updateSupport carries the SUPPORT_MULTIPLE_UNITS feature annotation.
 */
package com.lantetia.apps.rest.v1.directory;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UnitService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.directory.UnitSupportVo;
import com.lantetia.apps.vo.directory.UnitVo;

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
@Path("/units")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class UnitResource {
	
	private final AuthenticationContext authenticationContext;
	private final UnitService unitService;
	
	// Both collaborators are set once through constructor injection, and no per-request state is
	// kept in fields; each request reads the current user from the context.
	@Inject
	public UnitResource(AuthenticationContext authenticationContext,
						UnitService unitService) {
		this.authenticationContext = authenticationContext;
		this.unitService = unitService;
	}
	
	@GET
	@IsFeatureEnabled(feature = "SUPPORT_MULTIPLE_UNITS")
	public Response list(@QueryParam("searchBy") String searchBy){
		
		Long companyId = authenticationContext.getUser().getCompanyId();
		List<Unit> units = unitService.findAll(companyId, searchBy);
		return Response.ok().entity(CustomObjectMapper.getJson(units)).build();
	}

	@POST
	@IsFeatureEnabled(feature = "SUPPORT_MULTIPLE_UNITS")
	public Response add(UnitVo unit) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		// The company id sent in the body is replaced with the caller's before the service sees
		// it.
		unit.setCompanyId(companyId);

		ServiceResponse<Unit> response = unitService.create(companyId, loggedInUser, unit);

		// A service error becomes 400 with the validation result as the body, not the unit.
		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	@PUT
	@Path("/{id}")
	@IsFeatureEnabled(feature = "SUPPORT_MULTIPLE_UNITS")
	public Response update(@PathParam("id") Long unitId, UnitVo unit) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		// The path id overrides any id in the body, so a PUT to /units/7 whose body says id 3
		// updates unit 7; the company is likewise forced to the caller's.
		unit.setId(unitId);
		unit.setCompanyId(companyId);

		ServiceResponse<Unit> response = unitService.update(companyId, loggedInUser, unit);

		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	@Path("/{id}")
	@DELETE
	@IsFeatureEnabled(feature = "SUPPORT_MULTIPLE_UNITS")
	public Response delete(@PathParam("id") Long unitId) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		// The instance returned on success is a Boolean, serialized as the whole response body.
		ServiceResponse<Boolean> response = unitService.delete(companyId, loggedInUser, unitId);

		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}
	
	@Path("/update-support")
	@POST
	public Response updateSupport(UnitSupportVo vo ) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<Setting> response = unitService.updateSupport(companyId, loggedInUser, vo);

		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}
		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}
	
	@Path("/my")
	@GET
	@IsFeatureEnabled(feature = "SUPPORT_MULTIPLE_UNITS")
	public Response myUnits() {
		
		// The list is keyed by the caller's own user id as well as the company, unlike list, which
		// takes only company and search text.
		Long companyId = authenticationContext.getUser().getCompanyId();
		Long userId = authenticationContext.getUser().getId();
		
		List<Unit> units = unitService.getUsersUnits(companyId, userId);
		return Response.ok().entity(CustomObjectMapper.getJson(units)).build();
		
	}
}
