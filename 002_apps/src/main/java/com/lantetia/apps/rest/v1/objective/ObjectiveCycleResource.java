/*
 * Serves JSON endpoints under /objective-cycles, each behind the okr_enabled feature check. They
 * pick, page, create, update, read, delete, close, archive and restore objective cycles, check
 * whether an action is allowed in a cycle, and fetch the active cycle. Most methods read the
 * company from the authenticated user and call ObjectiveCycleService. A ServiceResponse with
 * errors becomes 400 with its validation result as JSON, and otherwise becomes 200 with the
 * instance as JSON. Bodies are parsed with CustomObjectMapper, and a null parse result gives 400
 * with a fixed message. getActiveCycle alone serializes with a picker-specific serializer.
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
import com.fasterxml.jackson.databind.ObjectMapper;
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
	
	private static Logger logger = LoggerFactory.getLogger(ObjectiveCycleResource.class);
	
	private final AuthenticationContext authenticationContext;
	private final ObjectiveCycleService objectiveCycleService;
	private final I18n i18n;

	@Inject
	public ObjectiveCycleResource(AuthenticationContext authenticationContext, ObjectiveCycleService objectiveCycleService, LabelService labelService, I18n i18n) {
		super();
		this.authenticationContext = authenticationContext;
		this.objectiveCycleService = objectiveCycleService;
		this.i18n = i18n;
	}

	@Path("/picker")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response objectiveCyclePicker(@QueryParam("query") String query,
			@QueryParam("includeClosed") Boolean includeClosed, @QueryParam("includeArchived") Boolean includeArchived) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		// includeClosed and includeArchived are boxed, so they arrive as null when omitted and are
		// passed on unchanged for the service to interpret.
		List<ObjectiveCycle> pickerData = objectiveCycleService.searchObjectiveCyclesPicker(companyId, loggedInUser, query, includeClosed, includeArchived);

		// The picker returns a plain JSON list with no paging wrapper, unlike list below.
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}
	
	/**
	 * Builds a sorted page request from optional query parameters and returns the service's page
	 * serialized as JSON.
	 */
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response list(@QueryParam("pageNumber") Integer page, @QueryParam("status") String status,
			@QueryParam("ids") String ids,
			@QueryParam("pageSize") Integer maxResults, @QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		// A missing page or page 0 gives index 0, and any other value is used as is; for example
		// pageNumber=3 gives 3, and a negative value reaches PageRequest.of, which rejects it.
		int pageI = page != null && page.intValue() != 0 ? page.intValue() : 0;
		// A missing or zero pageSize falls back to 20; for example pageSize=50 keeps 50.
		int size = maxResults != null && maxResults.intValue() != 0 ? maxResults : 20;
		if (StringUtils.isBlank(sortBy)) {
			// With no sortBy, results are ordered by the status property.
			sortBy = "status";
		}
		Direction dir = Sort.Direction.ASC;
		try {
			if (StringUtils.isNotBlank(sortDirection)) {
				// Direction.fromString accepts asc or desc in any case; other text throws
				// IllegalArgumentException, which is logged at info level and leaves the order
				// ascending, so sortDirection=down still sorts ASC.
				dir = Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {
			logger.info("Ignore this exception {}", e.getMessage());
		}
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);
		// StringSplitter turns the status text into a list of status ids, while ids is passed to
		// the filter as raw text.
		List<Long> statusIds = StringSplitter.splitToLongList(status);
		ObjectiveCycleFilter filter = ObjectiveCycleFilter.init()
				.statusIds(statusIds)
				.ids(ids)
				.build();
		Page<ObjectiveCycle> pickerData = objectiveCycleService.findAll(companyId, loggedInUser, req, filter);
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}
	
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response add(String payload) {
		ObjectiveCycleVo objectiveCycleVo = CustomObjectMapper.getObject(payload, ObjectiveCycleVo.class);
		Response res = null;
		if (objectiveCycleVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			// The session's company id overwrites any company id the payload carried before the
			// service sees the value object.
			objectiveCycleVo.setCompanyId(companyId);
			ServiceResponse<ObjectiveCycle> response = objectiveCycleService.add(companyId, loggedInUser, objectiveCycleVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult()))
						.build();
			} else {
				res = Response.ok()
						.entity(CustomObjectMapper.getJson(response.getInstance()))
						.build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST)
					.entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}")
					.build();
		}
		return res;
	}
	
	@Path("/{id}")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response update(@PathParam("id") Long id, String payload) {
		ObjectiveCycleVo objectiveCycleVo = CustomObjectMapper.getObject(payload, ObjectiveCycleVo.class);
		Response res = null;
		if (objectiveCycleVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			objectiveCycleVo.setCompanyId(companyId);
			// The id from the path overwrites any id in the payload, so the URL decides which
			// cycle is updated.
			objectiveCycleVo.setId(id);
			ServiceResponse<ObjectiveCycle> response = objectiveCycleService.update(companyId, loggedInUser, objectiveCycleVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult()))
						.build();
			} else {
				res = Response.ok()
						.entity(CustomObjectMapper.getJson(response.getInstance()))
						.build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST)
					.entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}")
					.build();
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
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(response.getValidationResult()))
					.build();
		} else {
			res = Response.ok()
					.entity(CustomObjectMapper.getJson(response.getInstance()))
					.build();
		}
		return res;
	}
	
	/**
	 * Unlike findById, this uses the service overload that takes no user and returns an Optional,
	 * and it builds its own error response when nothing is found.
	 */
	@Path("/find-by-id/{id}")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response findCycleById(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// An empty ServiceResponse is created only to carry the localized error message into the
		// same validation-result JSON the other endpoints return.
		ServiceResponse<ObjectiveCycle> response = ServiceResponse.createInstance();
		Optional<ObjectiveCycle> cycleOpt = objectiveCycleService.findById(companyId, id);
		if (!cycleOpt.isPresent()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.invalid.cycle"));
			return Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(response.getValidationResult()))
					.build();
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
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult()))
					.build();
		} else {
			res = Response.ok()
					.entity(CustomObjectMapper.getJson(serviceResponse.getInstance()))
					.build();
		}
		return res;
	}
	
	@Path("{id}/checkActionAllowedInCycle")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response checkActionAllowedInCycle(@PathParam("id") Long id, @QueryParam("action") Long action) {

		// No user or company is looked up here; the cycle id and the numeric action go to the
		// service unchanged.
		ServiceResponse<Boolean> serviceResponse = objectiveCycleService.checkActionAllowedInCycle(id, action);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult()))
					.build();
		} else {
			res = Response.ok()
					.entity(CustomObjectMapper.getJson(serviceResponse.getInstance()))
					.build();
		}
		return res;
	}

	@Path("/{id}/close")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response close(@PathParam("id") Long id) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<ObjectiveCycle> serviceResponse = objectiveCycleService.closeObjectiveCycle(companyId, loggedInUser, id);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult()))
					.build();
		} else {
			res = Response.ok()
					.entity(CustomObjectMapper.getJson(serviceResponse.getInstance()))
					.build();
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

		// On service errors this returns 400 with an empty body, unlike the other endpoints, which
		// include the validation result.
		if (!response.hasAnyErrors()) {

			// The picker serializer is registered on a copy of the shared mapper, so other
			// serialization of ObjectiveCycle is unaffected.
			SimpleModule module = new SimpleModule();
			module.addSerializer(ObjectiveCycle.class, new ObjectiveCyclePickerSerializer());
			// The copy and module are rebuilt on every call, so registering the serializer never
			// changes the shared mapper.
			ObjectMapper pickerMapper = CustomObjectMapper.getMapper().copy();
			pickerMapper.registerModule(module);

			try {
				// The JSON string is set as the entity directly; if serialization throws, the
				// error is logged and control falls through to the bare 400 below.
				return Response.ok(pickerMapper.writeValueAsString(response.getInstance())).build();
			} catch (JsonProcessingException e) {
				logger.error("Could not serialize active cycle {}", e.getMessage());
			}
		}
		return Response.status(Status.BAD_REQUEST).build();
	}
	
	@Path("/{id}/archive-restore/{isArchive}")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response archive(@PathParam("id") Long id, @PathParam("isArchive") boolean isArchive) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// A single route serves both directions: the isArchive flag is passed through unchanged,
		// and the service decides between archiving and restoring.
		ServiceResponse<ObjectiveCycle> serviceResponse = objectiveCycleService.archiveRestoreObjectiveCycle(companyId, loggedInUser, id, isArchive);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult()))
					.build();
		} else {
			res = Response.ok()
					.entity(CustomObjectMapper.getJson(serviceResponse.getInstance()))
					.build();
		}
		return res;
	}
}
