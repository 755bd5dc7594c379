/*
 * Serves JSON endpoints under /user-segments to pick, create, update and delete user segments in
 * the logged-in user's company. The picker asks UserSegmentService for matching segments and sorts
 * them into system, owned and shared groups, each labelled through I18n and left out when empty.
 * Create and update read the raw body as a string and parse it with CustomObjectMapper into a
 * UserViewVo. If that gives null they answer 400 with a fixed parse error; otherwise they set
 * company, owner and type before calling the service. Service errors become 400 with the
 * validation result, and successes become 200 with the serialized instance.
 */
package com.lantetia.apps.rest.v1.directory;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserSegmentService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.GroupedSelectOptionVo;
import com.lantetia.apps.vo.UserViewVo;

import java.util.ArrayList;
import java.util.List;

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

/**
 * REST end point for user segments.
 */
@Component
@Path("/user-segments")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class UserSegmentResource {

	
	private final UserSegmentService userSegmentService;
	private final AuthenticationContext authenticationContext;
	protected final I18n i18n;
	
	String exceptionOccur = "Exception occur";
	
// A ready-made JSON body with one errorMessages entry, sent as is with a 400 when parsing the
// payload gives no UserViewVo.
private static final String PARSE_INPUT_ERROR = "{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}";
	// All three collaborators are assigned once here; i18n is protected, so subclasses in this
	// package hierarchy can read it.
	public UserSegmentResource(UserSegmentService userSegmentService,AuthenticationContext authenticationContext,
					I18n i18n) {
		
		this.userSegmentService = userSegmentService;
		this.authenticationContext = authenticationContext;
		this.i18n = i18n;
	}
	
	

	/**
	 * Search user segments using the query string, grouped into system, owned and shared segments.
	 * 
	 * @param query
	 * @return
	 */
	@Path("/picker")
	@GET
	public Response segmentPicker(@QueryParam("query") String query) {
		
		Long companyId = authenticationContext.getUser().getCompanyId();
		Long loggedInUserId = authenticationContext.getUser().getId();
		// query is passed to the service as received, and the caller's user id is kept because the
		// loop below needs it to tell owned segments from shared ones.
		List<UserViewVo> segments = userSegmentService.segmentPicker(companyId, loggedInUserId, query);

		// split list into system, owned and shared segments
		List<UserViewVo> systemSegments = new ArrayList<>();
		List<UserViewVo> ownedSegments = new ArrayList<>();
		List<UserViewVo> sharedSegments = new ArrayList<>();
		
		for(UserViewVo u : segments) {
			
			// Boolean.TRUE.equals treats a null system flag as false. The system check runs first,
			// so a system segment owned by the caller still goes to the system group.
			if(Boolean.TRUE.equals(u.getSystem())) {
				systemSegments.add(u);	
			} else if(u.getOwnerId() != null && u.getOwnerId().equals(loggedInUserId)) {
				ownedSegments.add(u);
			} else {
				sharedSegments.add(u);
			}
		}
		
		// Groups are appended in the fixed order system, owned, shared, and empty ones are
		// skipped, so a search with no matches returns an empty list.
		List<GroupedSelectOptionVo<UserViewVo>> groupedSegments = new ArrayList<>();
		
		if(!systemSegments.isEmpty()) {
			// Each group label is the localized text for its message key, resolved through I18n at
			// request time.
			GroupedSelectOptionVo<UserViewVo> u = new GroupedSelectOptionVo<>(i18n.getText("com.lantetia.apps.core.segment.system"), systemSegments);
			groupedSegments.add(u);
		}
		
		if(!ownedSegments.isEmpty()) {
			GroupedSelectOptionVo<UserViewVo> u = new GroupedSelectOptionVo<>(i18n.getText("com.lantetia.apps.core.segment.owned"), ownedSegments);
			groupedSegments.add(u);
		}
		
		if(!sharedSegments.isEmpty()) {
			GroupedSelectOptionVo<UserViewVo> u = new GroupedSelectOptionVo<>(i18n.getText("com.lantetia.apps.core.segment.shared"), sharedSegments);
			groupedSegments.add(u);
		}
		
		return Response.ok(CustomObjectMapper.getJson(groupedSegments)).build();
	}
	
	/**
	 * Create a new user segment from the JSON payload, owned by the logged in user.
	 *  
	 * @param payload
	 * @return {@link Response} 
	 * 
	 * @see CustomObjectMapper#getObject(String, Class)
	 * @see UserSegmentService#createUserSegment(Long, User, UserViewVo) 
	 * @see #updateSegment(String)
	 */
	@POST
	public Response createUserSegment(String payload) {

		// A null result here leads to the else branch below, which answers 400 with
		// PARSE_INPUT_ERROR without touching the service.
		final UserViewVo userViewVo = CustomObjectMapper.getObject(payload, UserViewVo.class);
		Response res = null;
		if (userViewVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			final User loggedInUser = authenticationContext.getUser();

			// id must be empty for a create operation
			userViewVo.setId(null);

			// Company, owner and type are set on the server side and override whatever the payload
			// carried; the type is set to 9 here and in updateSegment alike.
			userViewVo.setCompanyId(companyId);
			userViewVo.setOwnerId(loggedInUser.getId());
			userViewVo.setType(9);

			ServiceResponse<UserViewVo> response = userSegmentService.createUserSegment(companyId, loggedInUser, userViewVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			// Only the fixed message is returned, so the client gets no detail about why the
			// payload was rejected.
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}
	
	
	/**
	 * Update a user segment from the JSON payload.
	 * 
	 * @param payload
	 * @return {@link Response}
	 * 
	 * @see CustomObjectMapper#getObject(String, Class)
	 * @see UserSegmentService#updateUserSegment(Long, User, UserViewVo)
	 */
	@PUT
	public Response updateSegment(String payload) {


		// Unlike create, the id is not cleared, so the payload's id picks the segment to change.
		UserViewVo userViewVo = CustomObjectMapper.getObject(payload, UserViewVo.class);
		Response res = null;		
		if (userViewVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();

			userViewVo.setCompanyId(companyId);
			// The owner is reset to the caller on update as well as on create, together with
			// company and type 9.
			userViewVo.setOwnerId(loggedInUser.getId());
			userViewVo.setType(9);

			
			ServiceResponse<UserViewVo> response  = userSegmentService.updateUserSegment(companyId, loggedInUser, userViewVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}
	
	/***
	 * Delete a user segment using segment id
	 * 
	 * @param segmentId
	 * @return {@link Response}
	 * 
	 * @see UserSegmentService#deleteSegment(Long, Long, User)
	 */
	@Path("/{segmentId}")
	@DELETE
	public Response deleteSegment(@PathParam("segmentId")Long segmentId) {
		
		Long companyId = authenticationContext.getUser().getCompanyId();
		// The argument order here is company, segment id, then user, which differs from the create
		// and update calls, where the user comes before the data.
		ServiceResponse<Boolean> deleteResponse = userSegmentService.deleteSegment(companyId,segmentId,authenticationContext.getUser());
		Response res = null;
		
		if (deleteResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		}
		
		return res;
	}
	
}
