/*
 * Exposes JSON REST endpoints to list, create, update, read, delete, reorder and enable or disable
 * custom fields. Each handler reads the logged-in user from AuthenticationContext and passes that
 * user's company id to CustomFieldService, so the company always comes from the user, never from
 * the request. Endpoints with a body first parse it through CustomObjectMapper and answer 400 with
 * PARSE_INPUT_ERROR when parsing gives null. Apart from the list, service results are turned into
 * HTTP responses by CommonUtils.getResponse.
 */
package com.lantetia.apps.rest.v1.objective;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldOptionConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.service.CustomFieldService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.objective.CustomFieldFilterVo;
import com.lantetia.apps.vo.objective.CustomFieldVo;

import javax.inject.Inject;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
@Path("/custom-fields")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CustomFieldResource {

	private final CustomFieldService<CustomField> customFieldService;
	private final AuthenticationContext authenticationContext;

	/**
	 * Fixed JSON error body returned whenever a request payload cannot be parsed into the expected
	 * value object.
	 */
	private static final String PARSE_INPUT_ERROR = "{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}";

	@Inject
	public CustomFieldResource(CustomFieldService<CustomField> customFieldService,
			AuthenticationContext authenticationContext) {
		this.customFieldService = customFieldService;
		this.authenticationContext = authenticationContext;
	}

	/**
	 * Uses POST so the filter can travel in the body while paging stays in the query string;
	 * pageNumber defaults to 0 and pageSize to 10.
	 */
	@Path("/list")
	@POST
	public Response findAll(@QueryParam("pageNumber") @DefaultValue("0") Integer pageNumber,
			@QueryParam("pageSize") @DefaultValue("10") Integer pageSize, String payload) {
		// A null result is the parse-failure signal, which falls through to the 400 response at
		// the end of the method.
		CustomFieldFilterVo filter = CustomObjectMapper.getObject(payload,
				CustomFieldFilterVo.class);
		if (filter != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			int pageNo = pageNumber.intValue();
			int size = pageSize.intValue();
			// A pageSize of 0 means no limit: it becomes Integer.MAX_VALUE so page 0 holds every
			// match, for example ?pageSize=0 returns all fields at once. A negative page number or
			// size reaches PageRequest.of, which throws IllegalArgumentException.
			if(size==0) {
				size=Integer.MAX_VALUE;
			}
			PageRequest req = PageRequest.of(pageNo, size);
			CustomFieldConverterConfig customFieldConverterConfig = new CustomFieldConverterConfig();
			// The option converter config is attached only when isOptions is exactly true; null or
			// false leave the converter config without it.
			if (filter.getIsOptions() != null && Boolean.TRUE.equals(filter.getIsOptions())) {
				customFieldConverterConfig.setCustomFieldOptionConverterConfig(new CustomFieldOptionConverterConfig());
			}
			// The filter's isActive flag is passed through as given, and the resulting Page is
			// serialized directly rather than through CommonUtils.getResponse.
			Page<CustomField> page = customFieldService.findAll(companyId, req, filter.getIsActive(), null, null,
					customFieldConverterConfig);
			return Response.ok().entity(CustomObjectMapper.getJson(page)).build();
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	@POST
	public Response create(String payload) {
		CustomFieldVo customFieldVo = CustomObjectMapper.getObject(payload, CustomFieldVo.class);
		if (customFieldVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			ServiceResponse<CustomField> saveResponse = customFieldService.create(companyId, loggedInUser,
					customFieldVo);
			return CommonUtils.getResponse(saveResponse);
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	@Path("/{id}")
	@PUT
	public Response update(String payload, @PathParam("id") Long id) {
		CustomFieldVo customFieldVo = CustomObjectMapper.getObject(payload, CustomFieldVo.class);
		if (customFieldVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			ServiceResponse<CustomField> updateResponse = customFieldService.update(companyId, loggedInUser,
					customFieldVo);
			return CommonUtils.getResponse(updateResponse);
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	@Path("/{id}")
	@GET
	public Response findById(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<CustomField> response = customFieldService.findById(companyId, loggedInUser, id);
		return CommonUtils.getResponse(response);
	}

	@Path("/{id}")
	@DELETE
	public Response delete(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> deleteResponse = customFieldService.delete(companyId, loggedInUser, id);
		return CommonUtils.getResponse(deleteResponse);
	}

	@Path("/{id}/sequence/{isUp}")
	@PUT
	public Response setSequence(@PathParam("id") Long id, @PathParam("isUp") boolean isUp) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<CustomField> updateResponse = customFieldService.setSequence(companyId, loggedInUser, id, isUp);
		return CommonUtils.getResponse(updateResponse);
	}

	@Path("/{id}/enableDisable/{isActive}")
	@PUT
	public Response enableDisableCustomField(@PathParam("id") Long id, @PathParam("isActive") boolean isActive) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<CustomField> updateResponse = customFieldService.enableDisableCustomField(companyId,
				loggedInUser, id, isActive);
		return CommonUtils.getResponse(updateResponse);
	}
}
