/*
 * Serves the JSON REST API for objective cycles: a picker search, a paged and sorted list, create,
 * update, two lookups by id, delete, an action check, close, the active cycle, and archive or
 * restore. Each handler takes the company id from the logged-in user in AuthenticationContext and
 * calls ObjectiveCycleService. Most then map the ServiceResponse to 400 with its validation result
 * when it has errors, or to 200 with the serialized instance otherwise. Every endpoint carries the
 * okr_enabled feature annotation.
 */
package com.lantetia.apps.rest.v1.objective;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.objective.ObjectiveCycleFilter;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.serializer.ObjectiveCyclePickerSerializer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.List;
import java.util.Optional;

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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Component;

@Component
@Path("/objective-cycles")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ObjectiveCycleResource {

	/**
	 * Used to record ignored sort directions and failures to serialize the active cycle.
	 */
	private static Logger logger = LoggerFactory.getLogger(ObjectiveCycleResource.class);

	private final AuthenticationContext authenticationContext;
	private final ObjectiveCycleService objectiveCycleService;
	private final I18n i18n;

	@Inject
	public ObjectiveCycleResource(AuthenticationContext authenticationContext,
			ObjectiveCycleService objectiveCycleService, LabelService labelService, I18n i18n) {
		this.authenticationContext = authenticationContext;
		this.objectiveCycleService = objectiveCycleService;
		this.i18n = i18n;
	}

	@Path("/picker")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response objectiveCyclePicker(@QueryParam(value = "query") String query,
			@QueryParam(value = "includeClosed") Boolean includeClosed,
			@QueryParam(value = "includeArchived") Boolean includeArchived) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		List<ObjectiveCycle> pickerData = objectiveCycleService.searchObjectiveCyclesPicker(companyId, loggedInUser,
				query, includeClosed, includeArchived);
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}

	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response list(@QueryParam("pageNumber") final Integer page,
						 @QueryParam("status") String status,
						 @QueryParam("ids") String ids,
						 @QueryParam("pageSize") final Integer maxResults,
						 @QueryParam("sortBy") String sortBy, @QueryParam("sortDirection") String sortDirection) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();


		// A missing or zero pageNumber gives page 0; a negative value passes through and makes
		// PageRequest.of throw.
		int pageI = page == null || page == 0 ? 0 : page;
		// A missing or zero pageSize falls back to 20, so unlike the custom field list, 0 here
		// does not mean all rows.
		int size = maxResults == null || maxResults == 0 ? 20 : maxResults;

		// Without a sortBy parameter the list is ordered by the status property; any other value
		// goes to Sort.by unchecked.
		if (StringUtils.isBlank(sortBy)) {
			sortBy = "status";
		}

		Direction dir = Direction.ASC;
		// Direction.fromString throws IllegalArgumentException for unknown text such as
		// "sideways"; the catch logs it and keeps ascending order, so a bad direction never fails
		// the request.
		try {
			if (StringUtils.isNotBlank(sortDirection)) {
				dir = Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {
			logger.info("Ignore this exception {}", e.getMessage());
		}

		Sort sort = Sort.by(dir, sortBy);

		PageRequest req = PageRequest.of(pageI, size, sort);

		// The status parameter is turned into a list of Long ids by StringSplitter, while ids is
		// handed to the filter builder as the raw string.
		List<Long> statusIds = StringSplitter.splitToLongList(status);


		ObjectiveCycleFilter filter = ObjectiveCycleFilter.init().statusIds(statusIds)
				.ids(ids)
				.build();

		Page<ObjectiveCycle> pickerData = objectiveCycleService.findAll(companyId, loggedInUser, req,filter);
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}

	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response add(String payload) {
		ObjectiveCycleVo objectiveCycleVo = CustomObjectMapper.getObject(payload,
				ObjectiveCycleVo.class);
		Response res = null;
		if (objectiveCycleVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			// The company id from the logged-in user overwrites any company id in the payload
			// before the service sees it.
			objectiveCycleVo.setCompanyId(companyId);
			ServiceResponse<ObjectiveCycle> response = objectiveCycleService.add(companyId, loggedInUser,
					objectiveCycleVo);
			// Validation failures become 400 with the validation result as the body, and success
			// returns the saved cycle.
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
		return res;
	}

	@Path("/{id}")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response update(@PathParam("id") Long id, String payload) {
		ObjectiveCycleVo objectiveCycleVo = CustomObjectMapper.getObject(payload,
				ObjectiveCycleVo.class);
		Response res = null;
		if (objectiveCycleVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			objectiveCycleVo.setCompanyId(companyId);
			// The id from the path overwrites any id in the body, so the URL decides which cycle
			// is updated.
			objectiveCycleVo.setId(id);
			ServiceResponse<ObjectiveCycle> response = objectiveCycleService.update(companyId, loggedInUser,
					objectiveCycleVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
		return res;
	}

	@Path("/{id}")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response findById(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<ObjectiveCycle> response = objectiveCycleService.findById(companyId, loggedInUser, id);
		Response res = null;
		if (response.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		return res;

	}
	
	/**
	 * Looks the cycle up with the two-argument findById, which takes no user and returns an
	 * Optional, then serializes the entity directly.
	 */
	@Path("/find-by-id/{id}")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response findCycleById(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<ObjectiveCycle> response = ServiceResponse.createInstance();
		Optional<ObjectiveCycle> cycleOpt = objectiveCycleService.findById(companyId, id);
		
		if(!cycleOpt.isPresent()) {
			// A missing cycle is reported as 400 carrying the localized invalid-cycle message, not
			// as 404.
			response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.invalid.cycle"));
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			
		}
		ObjectiveCycle cycle = cycleOpt.get();
		return Response.ok().entity(CustomObjectMapper.getJson(cycle)).build();

	}

	@Path("/{id}")
	@DELETE
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response delete(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<Boolean> serviceResponse = objectiveCycleService.delete(companyId, loggedInUser, id);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}


	@Path("{id}/checkActionAllowedInCycle")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response checkActionAllowedInCycle(@PathParam("id") Long id, @QueryParam("action") Long action) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		// The cycle is first checked against the caller's company, because
		// checkActionAllowedInCycle takes only the cycle id and the action.
		if (!objectiveCycleService.findById(companyId, id).isPresent()) {
			ServiceResponse<Boolean> invalidResponse = ServiceResponse.createInstance();
			invalidResponse.addErrorMessage(i18n.getText("com.lantetia.apps.okr.invalid.cycle"));
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(invalidResponse.getValidationResult())).build();
		}

		// The action is a numeric code passed through as received, and the service's Boolean
		// answer is returned as the body on success.
		ServiceResponse<Boolean> serviceResponse = objectiveCycleService.checkActionAllowedInCycle(id, action);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;

	}

	@Path("/{id}/close")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response close(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		// Closing is delegated entirely to the service, and its validation errors come back as
		// 400.
		ServiceResponse<ObjectiveCycle> serviceResponse = objectiveCycleService.closeObjectiveCycle(companyId,
				loggedInUser, id);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	@IsFeatureEnabled(feature = "okr_enabled")
	@Path("/get-active-cycle")
	@GET
	public Response getActiveCycle() {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<ObjectiveCycle> response = objectiveCycleService.getActiveCycle(companyId, loggedInUser);

		// On success the instance is written with ObjectiveCyclePickerSerializer, so this endpoint
		// returns the picker form of the cycle rather than the full serialization used elsewhere.
		if (!response.hasAnyErrors()) {
			// This registers the picker serializer on a copy of the shared CustomObjectMapper mapper,
			// so other ObjectiveCycle serialization through the shared mapper is unaffected.
			SimpleModule module = new SimpleModule();
			module.addSerializer(ObjectiveCycle.class, new ObjectiveCyclePickerSerializer());
			try {
				String json = CustomObjectMapper.getMapper().copy().registerModule(module)
						.writeValueAsString(response.getInstance());
				return Response.ok(json).build();
			} catch (JsonProcessingException e) {
				logger.error("Could not serialize active cycle", e);
				// A serialization failure is logged and answered with 500 and no body.
				return Response.status(Status.INTERNAL_SERVER_ERROR).build();
			}
		}

		// Service errors here produce a bare 400 with no validation body, unlike the other
		// endpoints.
		return Response.status(Status.BAD_REQUEST).build();
	}


	@Path("/{id}/archive-restore/{isArchive}")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response archive(@PathParam("id") Long id, @PathParam("isArchive") boolean isArchive) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		// The isArchive flag from the path is passed unchanged, so one endpoint both archives and
		// restores.
		ServiceResponse<ObjectiveCycle> serviceResponse = objectiveCycleService.archiveRestoreObjectiveCycle(companyId, loggedInUser, id,isArchive);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

}
