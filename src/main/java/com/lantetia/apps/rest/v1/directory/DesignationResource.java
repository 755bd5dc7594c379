/*
 * Serves JSON REST endpoints under /directory/designations: a paged list, create, update and
 * delete, a ten-item picker search, and a paged list of the users of one designation. Each handler
 * takes the logged-in user from AuthenticationContext, reads its company id, and passes both to
 * DesignationService along with the request data. Each service call returns a ServiceResponse. On
 * errors the handler answers 400 with the validation result as JSON; otherwise it answers 200 with
 * the returned instance as JSON. The two paged endpoints turn optional query parameters into a
 * Spring Data PageRequest, filling in defaults for missing values.
 */
package com.lantetia.apps.rest.v1.directory;

import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.DesignationService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.DesignationVo;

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

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Component;

@Component
@Path("/directory/designations")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DesignationResource {

	private final DesignationService designationService;
	private final AuthenticationContext authenticationContext;
	protected final I18n i18n;

	@Inject
	public DesignationResource(DesignationService designationService, AuthenticationContext authenticationContext, I18n i18n) {
		this.designationService = designationService;
		this.authenticationContext = authenticationContext;
		this.i18n = i18n;
	}

	@GET
	public Response list(@QueryParam("pageNumber") Integer page, @QueryParam("pageSize") Integer maxResults, @QueryParam("sortBy") String sortBy, @QueryParam("sortDirection") String sortDirection) {
		// The company id given to the service comes from the authenticated user, not from any
		// request parameter.
		Long companyId = authenticationContext.getUser().getCompanyId();
		// Pages are zero-based, and a missing or zero pageNumber gives page 0. So pageNumber=2
		// asks for the third page. A negative value reaches PageRequest.of, which throws
		// IllegalArgumentException.
		int pageI = page != null && page != 0 ? page : 0;
		// A missing or zero pageSize falls back to 10 rows. For example, pageNumber=2 with
		// pageSize=25 skips the first 50 rows and returns rows 50 to 74.
		int size = maxResults != null && maxResults != 0 ? maxResults : 10;
		
		// A blank sortBy, including whitespace only, sorts by the name property. Any other text is
		// passed to Sort.by unchanged as a property name.
		if(StringUtils.isBlank(sortBy))
			sortBy = "name";
		
		Direction dir = Direction.ASC;
		// Direction.fromString accepts asc or desc in any letter case. Any other text throws
		// IllegalArgumentException, which is swallowed so the ascending default stays.
		try {
			if(StringUtils.isNotBlank(sortDirection))
				dir = Direction.fromString(sortDirection);
		} catch (IllegalArgumentException e) {
			// unknown direction keeps ascending order
		}
		
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);

		// The user is passed along with the company id, so the service gets the caller as well as
		// the scope.
		ServiceResponse<Page<Designation>> serviceResponse = designationService.findAll(companyId, req, authenticationContext.getUser());
		
		Response res = null;
		// This error-or-success mapping repeats in every handler here. Errors go out as 400 with
		// the validation result, and success goes out as 200 with the instance.
		if(serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		
		return res;

	}
	
	@POST
	public Response create(DesignationVo designationVo) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<Designation> saveResponse = designationService.create(companyId, loggedInUser, designationVo);
		Response res = null;
		if(saveResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
		}
		return res;
	}
	
	@Path("/{id}")
	@PUT
	public Response update(DesignationVo designationVo, @PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		ServiceResponse<Designation> updateResponse = designationService.update(companyId, loggedInUser, designationVo);
		Response res = null;
		if(updateResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(updateResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(updateResponse.getInstance())).build();
		}
		return res;
	}
	
	@Path("/{id}")
	@DELETE
	public Response delete(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<Boolean> deleteResponse = designationService.delete(companyId, loggedInUser, id);
		Response res = null;
		if(deleteResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		}
		return res;
	}

	
	@Path("/picker")
	@GET
	public Response picker(@QueryParam("query") String query) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		// Picker results are limited to the first 10 matches with no sort. query is null when the
		// parameter is absent.
		PageRequest pageable = PageRequest.of(0, 10);

		// searchForPicker returns a plain list rather than a ServiceResponse, so this endpoint has
		// no 400 branch and always answers 200.
		List<Designation> pickerData = designationService.searchForPicker(companyId, query, pageable);
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}
	
	
	@Path("/{id}/users")
	@GET
	public Response getUsers(@PathParam("id") Long id, @QueryParam("pageNumber") Integer page, @QueryParam("pageSize") Integer maxResults, 
			@QueryParam("sortBy") String sortBy, @QueryParam("sortDirection") String sortDirection) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();
		// Paging follows the same rules as list: a missing or zero page gives page 0, and a
		// missing or zero size gives 10.
		int pageI = page != null && page != 0 ? page : 0;
		int size = maxResults != null && maxResults != 0 ? maxResults : 10;
		
		// The default sort here is username, not name, because the rows are users.
		if(StringUtils.isBlank(sortBy))
			sortBy = "username";
		
		Direction dir = Direction.ASC;
		try {
			if(StringUtils.isNotBlank(sortDirection))
				dir = Direction.fromString(sortDirection);
		} catch (IllegalArgumentException e) {
			// unknown direction keeps ascending order
		}
		
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);
		
		// id selects the designation whose users are listed, within the caller's company.
		ServiceResponse<Page<User>> serviceResponse = designationService.findUsers(companyId, id, req, loggedInUser);
		Response response = null;
		if(serviceResponse.hasAnyErrors()) {
			response = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			response = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		
		return response;
	}
	
}
