/*
 * Serves the /form REST endpoints for listing, searching, creating, updating, renaming, deleting
 * and sharing forms, and for fetching form attachments; every handler carries the form_enabled
 * feature annotation. Most handlers read the current user and company from AuthenticationContext,
 * call FormService and serialize the result with CustomObjectMapper. Most of them turn a
 * ServiceResponse with errors into a 400 carrying its validation result, and otherwise return 200
 * with its instance. Create and update first reset status, modifier and field group numbers on the
 * parsed FormVo. Attachment downloads check each path part before AttachmentHelper reads the file.
 */
package com.lantetia.apps.rest.v1.form;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.enums.FormStatusEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.rest.v1.attachment.AttachmentHelper;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.FormFilter;
import com.lantetia.apps.vo.FormLabelVo;
import com.lantetia.apps.vo.FormVo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Rooted at /form and JSON in and out by default; getAttachmentFile overrides the output type to
 * octet-stream.
 */
@Component
@Path("/form")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON})
public class FormResource {
	
	// Used only by createCategories, to record payloads that fail to parse.
	private static Logger logger = LoggerFactory.getLogger(FormResource.class);

	private final AuthenticationContext authenticationContext;
	
	private final FormService formService;
	
	// Both collaborators come in through the constructor; authenticationContext is asked for the
	// current user on every request rather than holding one.
	@Inject
	public FormResource(final AuthenticationContext authenticationContext, final FormService formService) {
		this.authenticationContext = authenticationContext;
		this.formService = formService;
	}
	
	// Defaults trace as follows: pageNumber absent, pageSize=0, sortBy blank and
	// sortDirection=sideways give page 0, size 10 and a sort on created DESC.
	@GET
	@IsFeatureEnabled(feature="form_enabled")
	public Response list(
			@QueryParam("pageNumber") Integer page, @QueryParam("modifiedByIds") String modifiedByIds, 
			@QueryParam("templateIds") String templateIds, @QueryParam("ids") String ids,
			@QueryParam("pageSize") Integer maxResults, @QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection, @QueryParam("labels") String labels,
			@QueryParam("showDefault") boolean showDefault

			)
					throws InterruptedException, ExecutionException, JsonProcessingException {
		
		Long companyId = authenticationContext.getUser().getCompanyId();
		
		// Null and zero both map to the first page, since PageRequest pages are zero-based; a
		// negative value still reaches PageRequest.of, which throws IllegalArgumentException.
		int pageI = (page == null || page == 0) ? 0 : page;
		int size = (maxResults == null || maxResults == 0) ? 10 : maxResults;
        if (StringUtils.isBlank(sortBy)) {
            sortBy = "created";
        }
        Sort.Direction dir = Sort.Direction.DESC;
        // Sort.Direction.fromString throws IllegalArgumentException for unknown words; catching it
        // keeps the DESC default instead of failing the request.
        try {
            if (StringUtils.isNotBlank(sortDirection)) {
                dir = Sort.Direction.fromString(sortDirection);
            }
        } catch (IllegalArgumentException e) {
            // no op
        }
        
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);
		
		// The raw id and label strings go to the filter builder unchanged; the user is set on the
		// filter and also passed to findAll.
		FormFilter filter = FormFilter.init().modifiedByIds(modifiedByIds).templateIds(templateIds).ids(ids).labels(labels)
				.showDefault(showDefault)
				.loggedIn(authenticationContext.getUser()).build();
		
		Page<Form> forms = formService.findAll(companyId, authenticationContext.getUser(),req, filter);

		return Response.ok().entity(CustomObjectMapper.getJson(forms)).build();
	}
	
	// Always asks for the first page of ten results, sorted by id ascending unless sortBy or
	// sortDirection say otherwise; the free-text query goes to searchFormsForPicker.
	@Path("/picker")
	@GET
	@IsFeatureEnabled(feature="form_enabled")
	public Response formsPicker (
			@QueryParam("query") String query,  @QueryParam("pageNumber") Integer page,
			@QueryParam("pageSize") Integer maxResults, @QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection

	) 
					throws InterruptedException, ExecutionException {
		
		Long companyId = authenticationContext.getUser().getCompanyId();
		
		int pageI = 0;
		int size = 10;
        if (StringUtils.isBlank(sortBy)) {
            sortBy = "id";
        }
        Sort.Direction dir = Sort.Direction.ASC;
        try {
            if (StringUtils.isNotBlank(sortDirection)) {
                dir = Sort.Direction.fromString(sortDirection);
            }
        } catch (IllegalArgumentException e) {
            // no op
        }
        
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);
		
		
		Page<Form> forms = formService.searchFormsForPicker(companyId, authenticationContext.getUser(),req, query);

		return Response.ok().entity(CustomObjectMapper.getJson(forms)).build();
	}
	
	@Path("/templates/picker")
	@GET
	@IsFeatureEnabled(feature="form_enabled")
	public Response formTemplatePicker (
			@QueryParam("query") String query, @QueryParam("templateTypes") String templateTypes
	) {
		
		Long companyId = authenticationContext.getUser().getCompanyId();
		// StringSplitter turns the templateTypes text into integers; the matching forms come back
		// as a plain list, not a page.
		List<Integer> types = StringSplitter.splitToIntegerList(templateTypes);
		List<Form> forms = formService.findByTemplateType(companyId, query, types);

		return Response.ok().entity(CustomObjectMapper.getJson(forms)).build();
	}
	
	@POST
	@IsFeatureEnabled(feature="form_enabled")
	public Response create(String payload) {
		// getObject yields null when the body cannot be parsed, which is answered with a fixed 400
		// error body before any user lookup.
		FormVo formVo = CustomObjectMapper.getObject(payload, FormVo.class);
		if (formVo == null) {
			return Response.status(Status.BAD_REQUEST)
					.entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Company, status and modifier are overwritten from the session, so a new form always
		// starts as a draft owned by the caller's company.
		formVo.setCompanyId(companyId);
		formVo.setStatus(FormStatusEnum.FORM_DRAFT.getStatus());
		formVo.setModifiedByUser(loggedInUser);
		
		// Must run before the service call so the stored fields carry their group numbers.
		setGroupNumberInFields(formVo);
		
		ServiceResponse<Form> saveResponse = formService.create(companyId, loggedInUser, formVo);

		Response res = null;
		if (saveResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
		}
		return res;
	}
	
	// Mirrors create, so an update also puts the form back to draft status; the last argument to
	// formService.update is false here and true in rename.
	@PUT
	@IsFeatureEnabled(feature="form_enabled")
	public Response update(String payload) {
		FormVo formVo = CustomObjectMapper.getObject(payload, FormVo.class);
		
		if (formVo == null) {
			return Response.status(Status.BAD_REQUEST)
					.entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
		
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		Response res = null;
		
		formVo.setCompanyId(companyId);
		formVo.setStatus(FormStatusEnum.FORM_DRAFT.getStatus());
		formVo.setModifiedByUser(loggedInUser);
		
		setGroupNumberInFields(formVo);
		
		ServiceResponse<Form> saveResponse = formService.update(companyId, loggedInUser, formVo, false);

		if (saveResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
		}
		return res;
	}

	// Numbers the groups across the form; fields outside a group get 0.
	private void setGroupNumberInFields(FormVo formVo) {
		// Grouping depends on field order: a group field claims the fields after it in its
		// section, so the fields are sorted before the walk.
		formVo.sortFields();
		int groupNumber = 0;
		boolean groupStarted = false;
		int lastSectionId = 0;
		if (formVo.getFields() != null) {
			List<Field> fields = formVo.getFieldsList();
			for(Field field: fields) {
				
				// A change of section closes any open group; the first field also triggers this
				// unless its section is 0.
				if (lastSectionId != field.getSection()) {
					lastSectionId = field.getSection();
					groupStarted = false; // a new section ends any open group
				}
				
				
				// groupNumber never resets, so each group field gets a number unique across the
				// whole form, and the group field itself takes that number.
				if (FieldTypeEnum.GROUP.getType().equals( field.getType() )) {
					 groupNumber++;
					 groupStarted = true;
				}
				
				// For fields (section 1: text, group, text) then (section 2: text, group, text)
				// the walk assigns 0, 1, 1, 0, 2, 2.
				int actualGroupId = groupNumber;
				if (!groupStarted) {
					actualGroupId = 0;
				}
				field.setGroup(actualGroupId);
				field.setSettings( field.getSettings() );
			}
		}
	}

	@Path("/{id}")
	@DELETE
	@IsFeatureEnabled(feature="form_enabled")
	public Response delete(@PathParam("id") Long id) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		// The service reports the deletion as a Boolean, which is serialized as the success body.
		ServiceResponse<Boolean> deleteResponse = formService.delete(companyId, loggedInUser, id);
		Response res = null;
		if (deleteResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		}
		return res;
	}
	
	@Path("/rename")
	@PUT
	@IsFeatureEnabled(feature="form_enabled")
	public Response rename(@QueryParam("id") Long id, @QueryParam("name") String name) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		// Renaming loads the stored form and changes only its name and modifier; unlike create and
		// update it sets no status and no group numbers.
		Form form = formService.findById(companyId, id);
		Response res = null;
		FormVo formVo = FormVo.populate(form);
		formVo.setName(name);
		formVo.setModifiedByUser(loggedInUser);
		ServiceResponse<Form> saveResponse = formService.update(companyId, authenticationContext.getUser(), formVo, true);

		if (saveResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
		}
		return res;
		
	}
	
	@Path("/{id}/template/{templateId}/workflow/{workflowId}")
	@GET
	@IsFeatureEnabled(feature="form_enabled")
	public Response get(@PathParam("id") Long id,@PathParam("templateId") Long templateId,@PathParam("workflowId") Long workflowId ) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		Response res = null;
		// A positive id returns the stored form's contents; an id of zero or less builds a default
		// form from templateId and workflowId, as for /form/0/template/5/workflow/7.
		if (id>0L) {
			ServiceResponse<Form> saveResponse = formService.getFormContents(companyId, loggedInUser, id);
			if (saveResponse.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
			} else {
				res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
			}
		}else {
			ServiceResponse<FormVo> saveResponse = formService.getDefaultForm(companyId, loggedInUser,templateId,workflowId);
			if (saveResponse.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
			} else {
				res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
			}
		}
		return res;
		
	}
	
	@Path("/createCategories")
	@POST
	@IsFeatureEnabled(feature="form_enabled")
	public Response createCategories(String payload) {
		User loggedInUser = authenticationContext.getUser();
		FormLabelVo formLabelVo = null;
		
		try {
			// Reads with the mapper directly; on a parse failure the payload is logged with the
			// error and formLabelVo stays null when passed to createCategorie.
			formLabelVo = CustomObjectMapper.getMapper().readValue(payload, FormLabelVo.class);
		} catch (Exception e) {
			logger.error("Could not parse the payload = " + payload, e);
		}
		
		ServiceResponse<Form> response = formService.createCategorie(loggedInUser.getCompanyId(),loggedInUser,formLabelVo);
		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}
		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	@Path("/attachments/url/{id}/{fileName}")
	@GET
	@IsFeatureEnabled(feature="form_enabled")
	public Response getAttachmentUrl(@PathParam("id") Long id, @PathParam("fileName") String fileName, @Context HttpServletRequest req) {
		// Requires a non-blank fileName and a positive id, else 400; the request's context path is
		// passed to the service along with them.
		if (StringUtils.isNotBlank(fileName) && id != null && id > 0) {
			ServiceResponse<String> response = formService.getAttachmentUrl(id, fileName, req.getContextPath());
			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		return Response.status(Status.BAD_REQUEST)
				.entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}
	
	@Path("/attachments/{attachmentType}/{id}/{fileName}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@GET
	@IsFeatureEnabled(feature="form_enabled")
	public Response getAttachmentFile(
			@PathParam("id") String id,
			@PathParam("fileName") String fileName,
			@PathParam("attachmentType") String attachmentType
			) {
		// A blank fileName answers 200 with no body and never reaches AttachmentHelper.
		if (StringUtils.isNotBlank(fileName)) {
			// Any part failing the check gives 400, so AttachmentHelper only sees single names;
			// for example id "../x" is refused for its slash.
			if (!isSingleSegment(id) || !isSingleSegment(attachmentType) || !isSingleSegment(fileName)) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			return AttachmentHelper.getFile(id, attachmentType, fileName);
		} 
		return Response.ok().build();
	}

	// A path part must name one entry: no separators, no dot segments.
	private static boolean isSingleSegment(String value) {
		if (value == null) {
			return true;
		}
		return value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf('\0') < 0
				&& !".".equals(value) && !"..".equals(value);
	}
	
	@Path("/{id}/share")
	@PUT
	@IsFeatureEnabled(feature="form_enabled")
	public Response share(String payload, @PathParam("id") Long formId) {
		// The body must be a JSON array of users; the TypeReference keeps the element type for the
		// mapper.
		List<User> users = CustomObjectMapper.getObject(payload, new TypeReference<List<User>>(){});
		if (users != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			ServiceResponse<Form> response = formService.share(companyId, loggedInUser, formId, users);
			// CommonUtils.getResponse builds the HTTP reply from the service result here, rather
			// than the local error mapping.
			return CommonUtils.getResponse(response);
		}
		// An unparseable body still answers 200, with an errorMessages body.
		return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}
}
