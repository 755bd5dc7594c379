/*
 * Serves label endpoints under /label: picker search, listing by type, paged listing, creation and
 * deletion. Each handler first reads the logged-in user from AuthenticationContext and takes the
 * company id from that user, not from the request. All handlers except delete call validateFeature
 * before reaching LabelService, and it aborts with 401 when the label type's feature is off for
 * the user. Create and delete turn a ServiceResponse with errors into 400 carrying the validation
 * result as JSON. On success they return 200 with the instance as JSON.
 */
package com.lantetia.apps.rest.v1.common;

import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.directory.LabelVo;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Path("/label")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class LabelResource {

	/**
	 * Supplies the user of the current request; every handler reads the company id from that user.
	 */
	private final AuthenticationContext authenticationContext;
	private final LabelService labelService;

	@Inject
	public LabelResource(AuthenticationContext authenticationContext,
			LabelService labelService) {
		this.authenticationContext = authenticationContext;
		this.labelService = labelService;
	}

	@Path("/picker")
	@GET
	public Response labelPicker(@QueryParam("query") String query,
			@QueryParam("type") Integer type) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		validateFeature(loggedInUser, type);
		// Page 0 with Integer.MAX_VALUE as the size asks the service for all matches in a single
		// page, so paging does not cut the picker list short.
		PageRequest pageable = PageRequest.of(0, Integer.MAX_VALUE);
		List<Label> pickerData = labelService.searchForPicker(companyId, query,
				type, pageable);
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData))
				.build();
	}

	@Path("/{type}")
	@GET
	public Response list(@PathParam("type") Integer type) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		validateFeature(loggedInUser, type);
		List<Label> labelData = labelService.findAll(companyId, type);
		return Response.ok().entity(labelData).build();
	}

	@POST
	public Response create(LabelVo labelVo) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		validateFeature(loggedInUser, labelVo.getType());
		// Overwrites any company id sent in the body with the caller's, so the label is created
		// for the caller's company whatever the client sent.
		labelVo.setCompanyId(companyId);
		ServiceResponse<Label> response = labelService.create(companyId,
				loggedInUser, labelVo);
		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper
							.getJson(response.getValidationResult())).build();
		} else {
			return Response.ok()
					.entity(CustomObjectMapper.getJson(response.getInstance()))
					.build();
		}
	}

	@Path("/{id}")
	@DELETE
	public Response delete(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> deleteResponse = labelService.delete(
				companyId, loggedInUser, id);
		if (deleteResponse.hasAnyErrors()) {
			return Response
					.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper
							.getJson(deleteResponse.getValidationResult()))
					.build();
		} else {
			return Response
					.ok()
					.entity(CustomObjectMapper.getJson(deleteResponse
							.getInstance())).build();
		}
	}

	@Path("/list")
	@GET
	public Response labelList(@QueryParam("type") Integer type,
			@QueryParam("pageNumber") Integer page,
			@QueryParam("pageSize") Integer pageSize,
			@QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		validateFeature(loggedInUser, type);
		// Null and 0 both map to page 0, and a null or 0 size maps to 10. For example,
		// pageNumber=2 with no pageSize gives PageRequest.of(2, 10), which is items 20 to 29 in
		// Spring's zero-based paging.
		int pageI = (page != null && page != 0) ? page : 0;
		int size = (pageSize != null && pageSize != 0) ? pageSize : 10;
		Sort.Direction dir = Sort.Direction.ASC;
		try {
			if (StringUtils.isNotBlank(sortDirection))
				dir = Sort.Direction.fromString(sortDirection);
		} catch (IllegalArgumentException e) {
			// unknown direction: keep ascending
		}
		// A blank sortBy falls back to the name property. For example, omitting sortBy and sending
		// sortDirection=desc sorts by name, descending.
		sortBy = StringUtils.isNotBlank(sortBy) ? sortBy : "name";
		Sort sort = Sort.by(dir, sortBy);

		PageRequest req = PageRequest.of(pageI, size, sort);
		Page<Label> labels = labelService.findAllByType(companyId, type, req,
				true);
		return Response.ok().entity(CustomObjectMapper.getJson(labels)).build();
	}

	/**
	 * Maps a label type to its feature setting and checks it with CommonUtils for this user. If
	 * the feature is disabled it throws a WebApplicationException that wraps a 401 response, and
	 * JAX-RS returns that response as it is. Team labels return early and need no feature.
	 */
	private void validateFeature(User user, Integer type) {
		String feature = "";
		if (Label.FEEDBACK_LABEL.equals(type)) {
			feature = SettingsEnum.FEEDBACK_ENABLED.getSetting();
		} else if (Label.FORM_LABEL.equals(type)) {
			feature = SettingsEnum.FORM_ENABLED.getSetting();
		} else if (Label.OBJECTIVE_LABEL.equals(type)) {
			feature = SettingsEnum.OKR_ENABLED.getSetting();
		} else if (Label.TEAM_LABEL.equals(type)) {
			return;
		}

		if (!CommonUtils.isFeatureEnabled(feature, user)) {
			throw new WebApplicationException(Response.status(
					Status.UNAUTHORIZED).build());
		}
	}
}
