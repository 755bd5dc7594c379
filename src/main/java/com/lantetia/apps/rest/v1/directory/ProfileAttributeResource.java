/*
 * Serves JSON REST endpoints under /directory/user/profile/attribute-sections for managing profile
 * attribute sections and the attributes inside them. It lists sections with form metadata,
 * creates, updates and deletes sections and attributes, moves them up or down, runs a picker
 * search, and lists date-picker attributes. Write endpoints take the raw body as a String and turn
 * it into a vo with CustomObjectMapper.getObject. When that yields null, they answer 400 with the
 * fixed PARSE_INPUT_ERROR body. Every handler scopes its service call by the company of the user
 * from AuthenticationContext. It maps the ServiceResponse to 400 with validation results on
 * errors, or to 200 with the instance as JSON.
 */
package com.lantetia.apps.rest.v1.directory;

import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeOptionConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeSectionConverterConfig;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute.ProfileAttributeEditableToPerm;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute.ProfileAttributeType;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute.ProfileAttributeVisibleToPerm;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.ProfileAttributeService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
@Path("/directory/user/profile/attribute-sections")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ProfileAttributeResource {

	/**
	 * The service is typed with the three entity classes, so its create, update and find calls
	 * hand back ProfileAttribute, ProfileAttributeSection and ProfileAttributeOption objects
	 * directly.
	 */
	private final ProfileAttributeService<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> service;
	private final AuthenticationContext authenticationContext;

	/**
	 * This prebuilt JSON body is returned as-is when a payload cannot be turned into a vo. Its
	 * errorMessages array is separate from the ServiceResponse validation result used by the other
	 * 400 answers.
	 */
	private static final String PARSE_INPUT_ERROR = "{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}";

	@Inject
	public ProfileAttributeResource(ProfileAttributeService<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> service, 
			AuthenticationContext authenticationContext) {
		this.service = service;
		this.authenticationContext = authenticationContext;
	}

	@Path("/list-with-form-meta-data")
	@GET
	public Response findAllWithFormMetadata(@QueryParam("userFilter") boolean userFilter) {
		// userFilter is a primitive boolean, so a missing query parameter arrives as false and is
		// passed on as false.
		User loggedInUser = authenticationContext.getUser();
		
		Long companyId = loggedInUser.getCompanyId();
		
		// The three converter configs nest. The option config goes inside the attribute config,
		// which goes inside the section config. findAllSections therefore receives one object
		// carrying the settings for sections, their attributes and those attributes' options.
		ProfileAttributeOptionConverterConfig profileAttributeOptionConverterConfig = 
				new ProfileAttributeOptionConverterConfig(true);
		
		ProfileAttributeConverterConfig profileAttributeConverterConfig = 
				new ProfileAttributeConverterConfig(profileAttributeOptionConverterConfig, true);
		
		ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig = 
				new ProfileAttributeSectionConverterConfig(profileAttributeConverterConfig);
		
		List<ProfileAttributeSection> sections = service.findAllSections(companyId, loggedInUser, userFilter, 
				profileAttributeSectionConverterConfig);
		
		// The response is one JSON object holding the sections plus the lookup lists a form needs:
		// attribute types and the visible-to and editable-to permission codes.
		Map<String, Object> result = new HashMap<>();
		result.put("sections", sections);
		result.put("attributeTypes", ProfileAttributeType.types());
		
		List<Integer> visibleToPerms = new ArrayList<>();
		// Each permission enum contributes the value() of every constant in declaration order. The
		// client therefore gets numeric codes rather than constant names.
		for(ProfileAttributeVisibleToPerm perm : ProfileAttributeVisibleToPerm.values())
			visibleToPerms.add(perm.value());
		
		List<Integer> editableToPerms = new ArrayList<>();
		for(ProfileAttributeEditableToPerm perm : ProfileAttributeEditableToPerm.values())
			editableToPerms.add(perm.value());
		
		result.put("visibleToPerms", visibleToPerms);
		result.put("editableToPerms", editableToPerms);
		// Unlike the other handlers, this one has no error branch, because findAllSections returns
		// a list directly.
		return Response.ok().entity(CustomObjectMapper.getJson(result)).build();
	}

	@Path("/{sectionId}/attributes")
	@POST
	public Response create(String payload) {
		// The body is parsed here rather than by JAX-RS, so a body that cannot be converted gets
		// the PARSE_INPUT_ERROR reply instead of a framework error.
		ProfileAttributeVo profileAttributeVo = CustomObjectMapper.getObject(payload, ProfileAttributeVo.class);
		
		if(profileAttributeVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			
			// Only the parsed vo, the company id and the user reach the service. The sectionId
			// path segment is not read by this method.
			ServiceResponse<ProfileAttribute> saveResponse = service.create(companyId, loggedInUser, profileAttributeVo);
			if(saveResponse.hasAnyErrors())
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
			
			return Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
		} else {
			return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
	}

	@Path("/{sectionId}/attributes/{id}")
	@PUT
	public Response update(String payload, @PathParam("id") Long id) {
		// The vo is built from the body, and the company and user come from the authentication
		// context, as in create.
		ProfileAttributeVo profileAttributeVo = CustomObjectMapper.getObject(payload, ProfileAttributeVo.class);
		if(profileAttributeVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			// The vo is the only input that carries attribute data into service.update.
			ServiceResponse<ProfileAttribute> updateResponse = service.update(companyId, loggedInUser, profileAttributeVo);
			
			if(updateResponse.hasAnyErrors())
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(updateResponse.getValidationResult())).build();
			
			return Response.ok().entity(CustomObjectMapper.getJson(updateResponse.getInstance())).build();
		} else {
			return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
	}

	@Path("/attributes/{id}")
	@DELETE
	public Response delete(@PathParam("id") Long id) {
		// id here is an attribute id. Its path sits outside any section, unlike the create and
		// update paths.
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<Boolean> deleteResponse = service.delete(companyId, loggedInUser, id);
		Response res = null;
		if(deleteResponse.hasAnyErrors())
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		else
			res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		
		return res;
	}

	@Path("/attributes/picker")
	@GET
	public Response picker(@DefaultValue(" ") @QueryParam("query") String query) {
		// When the query parameter is absent, JAX-RS supplies a single space from @DefaultValue,
		// so a missing parameter never reaches the service as null.
		Long companyId = authenticationContext.getUser().getCompanyId();
		// The picker returns at most 10 attributes from the first page, with no sort given.
		PageRequest pageReq = PageRequest.of(0, 10);

		ServiceResponse<List<ProfileAttribute>> findAllResponse = service.findAll(companyId, query, pageReq, authenticationContext.getUser());
		
		Response res = null;
		if(findAllResponse.hasAnyErrors())
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(findAllResponse.getValidationResult())).build();
		else
			res = Response.ok().entity(CustomObjectMapper.getJson(findAllResponse.getInstance())).build();
		
		return res;
		
	}
	
	/**
	 * Moves the attribute given by id within its own section. isUp selects the direction, and a
	 * value that cannot be read as a Boolean is rejected by JAX-RS before reaching here.
	 */
	@Path("/{id}/sequence/{isUp}")
	@PUT
	public Response setSequence(@PathParam("id") Long id, @PathParam("isUp") Boolean isUp) {
		
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		// isUp and id are passed unchanged. The attribute that the service returns becomes the
		// success body.
		ServiceResponse<ProfileAttribute> updateResponse = service.setSequence(companyId, loggedInUser, id, isUp);
		
		Response res = null;
		if(updateResponse.hasAnyErrors())
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(updateResponse.getValidationResult())).build();
		else
			res = Response.ok().entity(CustomObjectMapper.getJson(updateResponse.getInstance())).build();
			
		return res;
	}
	
	@POST
	public Response createSection(String payload) {
		// A section is created at the collection root path, while attributes are created under a
		// section path.
		ProfileAttributeSectionVo profileAttributeSectionVo = CustomObjectMapper.getObject(payload, ProfileAttributeSectionVo.class);
		
		if(profileAttributeSectionVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			// The company id from the payload, if any, is overwritten with the caller's company
			// before the service sees it. The client cannot choose the company.
			profileAttributeSectionVo.setCompanyId(companyId);
			
			ServiceResponse<ProfileAttributeSection> saveResponse = service.createSection(companyId, loggedInUser, profileAttributeSectionVo);
			if(saveResponse.hasAnyErrors())
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
			
			return Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
		} else {
			return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
	}

	
	@Path("/{sectionId}")
	@PUT
	public Response updateSection(String payload, @PathParam("sectionId") Long sectionId) {
		ProfileAttributeSectionVo profileAttributeSectionVo = CustomObjectMapper.getObject(payload, ProfileAttributeSectionVo.class);
		if(profileAttributeSectionVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			// As in createSection, the vo's company id is forced to the caller's company before
			// the update.
			profileAttributeSectionVo.setCompanyId(companyId);
			
			// The section to update is identified by the vo passed to the service. The sectionId
			// path value is not read here.
			ServiceResponse<ProfileAttributeSection> updateResponse = service.updateSection(companyId, loggedInUser, profileAttributeSectionVo);
			
			if(updateResponse.hasAnyErrors())
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(updateResponse.getValidationResult())).build();
			
			return Response.ok().entity(CustomObjectMapper.getJson(updateResponse.getInstance())).build();
		} else {
			return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
	}

	@Path("/{sectionId}")
	@DELETE
	public Response deleteSection(@PathParam("sectionId") Long sectionId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		// sectionId is passed straight to deleteSection, and the Boolean it returns becomes the
		// success body.
		ServiceResponse<Boolean> deleteResponse = service.deleteSection(companyId, loggedInUser, sectionId);
		Response res = null;
		if(deleteResponse.hasAnyErrors())
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		else
			res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		
		return res;
	}
	
	@Path("/{id}/sectionSequence/{isUp}")
	@PUT
	public Response setSectionSequence(@PathParam("id") Long id, @PathParam("isUp") Boolean isUp) {
		
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		// Here id is a section id. It goes with isUp to setSectionSequence, and the section the
		// service returns becomes the body.
		ServiceResponse<ProfileAttributeSection> updateResponse = service.setSectionSequence(companyId, loggedInUser, id, isUp);
		
		Response res = null;
		if(updateResponse.hasAnyErrors())
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(updateResponse.getValidationResult())).build();
		else
			res = Response.ok().entity(CustomObjectMapper.getJson(updateResponse.getInstance())).build();
			
		return res;
	}
	
	@Path("/datePickerAttributes")
	@GET
	public Response datePickerAttributes() {
		Long companyId = authenticationContext.getUser().getCompanyId();

		// findByTypes takes a list of type codes. This endpoint asks for just one, the DATE_PICKER
		// value.
		List<Integer> types = new ArrayList<>();
		types.add(ProfileAttributeType.DATE_PICKER.value());
		
		ServiceResponse<List<ProfileAttribute>> response = service.findByTypes(companyId, types, authenticationContext.getUser());
		
		Response res = null;
		if(response.hasAnyErrors())
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		else
			res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		
		return res;
	}

}
