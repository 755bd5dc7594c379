/*
 * REST endpoints under /form that read and write JSON for one company's forms, with each handler
 * gated by the form_enabled feature annotation. Every handler takes the caller and their company
 * id from the injected AuthenticationContext and delegates the work to FormService. Payloads are
 * parsed with CustomObjectMapper into value objects before the service call. Most handlers turn
 * the returned ServiceResponse into either 400 with its validation result or 200 with its
 * instance. Create and update force draft status and renumber field groups before saving, and the
 * attachment routes hand off to the service or AttachmentHelper.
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
 * Stateless apart from the two injected collaborators, so one instance can serve concurrent
 * requests as long as AuthenticationContext resolves the current caller per request.
 */
@Component
@Path("/form")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class FormResource {

    /**
     * Used only by createCategories to record a payload that failed to parse.
     */
    private static Logger logger = LoggerFactory.getLogger(FormResource.class);

    private final AuthenticationContext authenticationContext;

    private final FormService formService;

    /**
     * Both collaborators arrive through the constructor and are held in final fields, so they
     * cannot be swapped after construction.
     */
    @Inject
    public FormResource(AuthenticationContext authenticationContext, FormService formService) {
        super();
        this.authenticationContext = authenticationContext;
        this.formService = formService;
    }


    @IsFeatureEnabled(feature = "form_enabled")
    @GET
    public Response list(@QueryParam("pageNumber") Integer page,
                         @QueryParam("modifiedByIds") String modifiedByIds,
                         @QueryParam("templateIds") String templateIds,
                         @QueryParam("ids") String ids,
                         @QueryParam("pageSize") Integer maxResults,
                         @QueryParam("sortBy") String sortBy,
                         @QueryParam("sortDirection") String sortDirection,
                         @QueryParam("labels") String labels,
                         @QueryParam("showDefault") boolean showDefault

        ) throws InterruptedException, ExecutionException, JsonProcessingException {

        // The company id comes from the authenticated user, never from the request, and scopes the
        // query below.
        Long companyId = authenticationContext.getUser().getCompanyId();

        // A null or zero pageNumber gives index 0 and a null or zero pageSize gives 10, so
        // pageSize=0 yields 10 and pageSize=25 yields 25. Negative values pass through, and
        // Spring's PageRequest.of rejects a negative index or a size below one with
        // IllegalArgumentException.
        int pageIndex = (page != null && page != 0) ? page : 0,
            size = (maxResults != null && maxResults != 0) ? maxResults : 10;

        // Without a sortBy the newest forms come first, because the direction below also defaults
        // to descending.
        if (StringUtils.isBlank(sortBy))
            sortBy = "created";

        // Sort.Direction.fromString accepts asc or desc in any case and throws
        // IllegalArgumentException otherwise, so a value such as "up" is swallowed and leaves DESC
        // in place.
        Sort.Direction dir = Sort.Direction.DESC;
        try {
            if (StringUtils.isNotBlank(sortDirection))
                dir = Sort.Direction.fromString(sortDirection);
        } catch (IllegalArgumentException e) {
            // unknown direction: keep the default
        }
        // sortBy is passed on as a property name without any check against the entity's fields.
        Sort sort = Sort.by(dir, sortBy);

        PageRequest req = PageRequest.of(pageIndex, size, sort);

        // The filter receives the raw query strings unchanged, plus the logged-in user.
        FormFilter filter = FormFilter.init().
            modifiedByIds(modifiedByIds).
            templateIds(templateIds).
            ids(ids).
            labels(labels).
            showDefault(showDefault).
            loggedIn(authenticationContext.getUser()).
            build();

        Page<Form> forms = formService.findAll(companyId, authenticationContext.getUser(), req, filter);

        return Response.ok().entity(CustomObjectMapper.getJson(forms)).build();
    }

    /**
     * Search endpoint for a form picker that returns a single page of matches for the free-text
     * query.
     */
    @IsFeatureEnabled(feature = "form_enabled")
    @Path("/picker")
    @GET
    public Response formsPicker(@QueryParam("query") String query,
                                @QueryParam("pageNumber") Integer page,
                                @QueryParam("pageSize") Integer maxResults,
                                @QueryParam("sortBy") String sortBy,
                                @QueryParam("sortDirection") String sortDirection) throws InterruptedException, ExecutionException {

        Long companyId = authenticationContext.getUser().getCompanyId();
        // The page is fixed at index 0 with 10 results, so a picker response holds at most 10
        // forms.
        int pageIndex = 0, size = 10;


        // Defaults here differ from list: id ascending instead of created descending, and an
        // unrecognised direction keeps ASC.
        if (StringUtils.isBlank(sortBy))
            sortBy = "id";

        Sort.Direction dir = Sort.Direction.ASC;
        try {
            if (StringUtils.isNotBlank(sortDirection))
                dir = Sort.Direction.fromString(sortDirection);
        } catch (IllegalArgumentException e) {
            // unknown direction: keep the default
        }
        Sort sort = Sort.by(dir, sortBy);

        PageRequest req = PageRequest.of(pageIndex, size, sort);

        Page<Form> forms = formService.searchFormsForPicker(companyId, authenticationContext.getUser(), req, query);
        return Response.ok().entity(CustomObjectMapper.getJson(forms)).build();
    }

    /**
     * Lists template forms matching the query, restricted to the template types given as a
     * delimited list in templateTypes.
     */
    @IsFeatureEnabled(feature = "form_enabled")
    @Path("/templates/picker")
    @GET
    public Response formTemplatePicker(@QueryParam("query") String query, @QueryParam("templateTypes") String templateTypes) {
        Long companyId = authenticationContext.getUser().getCompanyId();

        // StringSplitter turns the templateTypes text into integers before the service lookup.
        List<Integer> types = StringSplitter.splitToIntegerList(templateTypes);

        List<Form> forms = formService.findByTemplateType(companyId, query, types);

        return Response.ok().entity(CustomObjectMapper.getJson(forms)).build();
    }


    /**
     * Creates a new form from a JSON FormVo and returns the saved Form, or 400 with validation
     * messages.
     */
    @POST
    @IsFeatureEnabled(feature = "form_enabled")
    public Response create(String payload) {
        // getObject returns null when the payload cannot be read, which is answered with a fixed
        // 400 error body before any service call.
        FormVo formVo = CustomObjectMapper.getObject(payload, FormVo.class);
        if (formVo == null)
            return Response.status(Status.BAD_REQUEST)
                .entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        // Company, status and modifier are set on the server, overriding anything the client sent,
        // so a new form always starts as a draft.
        formVo.setCompanyId(companyId);
        formVo.setStatus(FormStatusEnum.FORM_DRAFT.getStatus());
        formVo.setModifiedByUser(loggedInUser);
        // Group numbers must be assigned before the service sees the fields, since they are
        // written onto each Field here.
        setGroupNumberInFields(formVo);
        ServiceResponse<Form> saveResponse = formService
            .create(companyId, loggedInUser, formVo);
        Response res = null;
        if (saveResponse.hasAnyErrors()) {
            res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(saveResponse.getValidationResult()))
                .build();
        } else {
            res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
        }
        return res;
    }


    /**
     * Updates an existing form from a full FormVo, applying the same server-side overrides as
     * create, including dropping the form back to draft status.
     */
    @PUT
    @IsFeatureEnabled(feature = "form_enabled")
    public Response update(String payload) {
        FormVo formVo = CustomObjectMapper.getObject(payload, FormVo.class);
        if (formVo == null)
            return Response.status(Status.BAD_REQUEST)
                .entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        Response res = null;

        formVo.setCompanyId(companyId);
        formVo.setStatus(FormStatusEnum.FORM_DRAFT.getStatus());
        formVo.setModifiedByUser(loggedInUser);
        setGroupNumberInFields(formVo);
        // The final false argument distinguishes this call from rename, which passes true.
        ServiceResponse<Form> saveResponse = formService
            .update(companyId, loggedInUser, formVo, false);
        if (saveResponse.hasAnyErrors()) {
            res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(saveResponse.getValidationResult()))
                .build();
        } else {
            res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
        }
        return res;
    }

    // Numbers the fields after each GROUP field; a new section closes the open group.
    private void setGroupNumberInFields(FormVo formVo) {
        // Sorting comes first because the numbering below depends entirely on iteration order.
        // Trace for section 1 fields TEXT, GROUP, TEXT and section 2 fields TEXT, GROUP, TEXT: the
        // groups come out 0, 1, 1, 0, 2, 2. The counter keeps rising across sections, and only the
        // open-group flag resets.
        formVo.sortFields();
        int groupNumber = 0;
        boolean groupStarted = false;
        int lastSectionId = 0;
        if (formVo.getFields() != null) {
            List<Field> fields = formVo.getFieldsList();
            for (Field field : fields) {

                // A change of section closes any open group, so fields after a new section but
                // before its first GROUP get group 0.
                if (lastSectionId != field.getSection()) {
                    lastSectionId = field.getSection();
                    groupStarted = false;
                }

                // The GROUP field itself gets the new number, as do the fields that follow it in
                // the same section.
                if (FieldTypeEnum.GROUP.getType().equals(field.getType())) {
                    groupNumber++;
                    groupStarted = true;
                }

                // Fields outside any open group are marked with 0, so real group numbers start at
                // 1.
                int actualGroupId = groupNumber;
                if (groupStarted == false) {
                    actualGroupId = 0;
                }

                field.setGroup(actualGroupId);
                field.setSettings(field.getSettings());
            }

        }
    }

    /**
     * Deletes a form by id within the caller's company and returns the service's Boolean result as
     * JSON.
     */
    @Path("/{id}")
    @DELETE
    @IsFeatureEnabled(feature = "form_enabled")
    public Response delete(@PathParam("id") Long id) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        User loggedInUser = authenticationContext.getUser();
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


    /**
     * Renames a form by loading it, changing only its name and modifier, and saving it through the
     * update path with true as the last argument.
     */
    @Path("/rename")
    @PUT
    @IsFeatureEnabled(feature = "form_enabled")
    public Response rename(@QueryParam("id") Long id, @QueryParam("name") String name) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        User loggedInUser = authenticationContext.getUser();
        Form form = formService.findById(companyId, id);
        Response res = null;
        // The stored form is copied into a FormVo so that the update carries the existing content.
        // Unlike update, no status is set here and the fields are not renumbered.
        FormVo formVo = FormVo.populate(form);
        formVo.setName(name);
        formVo.setModifiedByUser(loggedInUser);
        ServiceResponse<Form> saveResponse = formService
            .update(companyId, authenticationContext.getUser(), formVo, true);
        if (saveResponse.hasAnyErrors()) {
            res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(saveResponse.getValidationResult()))
                .build();
        } else {
            res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
        }
        return res;
    }

    /**
     * Returns a form's contents, or a default form when no saved form is requested.
     */
    @GET
    @Path("/{id}/template/{templateId}/workflow/{workflowId}")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response get(@PathParam("id") Long id, @PathParam("templateId") Long templateId, @PathParam("workflowId") Long workflowId) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        User loggedInUser = authenticationContext.getUser();
        Response res = null;

        // An id above zero loads the saved form. Zero or a negative id instead asks the service
        // for a default FormVo built from templateId and workflowId, which are ignored in the
        // first branch.
        if (id > 0L) {
            ServiceResponse<Form> saveResponse = formService.getFormContents(companyId, loggedInUser,
                id);
            if (saveResponse.hasAnyErrors()) {
                res = Response.status(Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
            } else {
                res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
            }
        } else {
            ServiceResponse<FormVo> saveResponse = formService
                .getDefaultForm(companyId, loggedInUser, templateId, workflowId);
            if (saveResponse.hasAnyErrors()) {
                res = Response.status(Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(saveResponse.getValidationResult())).build();
            } else {
                res = Response.ok().entity(CustomObjectMapper.getJson(saveResponse.getInstance())).build();
            }
        }

        return res;
    }

    /**
     * Creates categories from a JSON FormLabelVo and returns the resulting Form, or 400 with
     * validation messages.
     */
    @Path("/createCategories")
    @POST
    @IsFeatureEnabled(feature = "form_enabled")
    public Response createCategories(String payload) {
        User loggedInUser = authenticationContext.getUser();
        FormLabelVo formLabelVo = null;
        try {
            // On a parse failure the error is logged together with the payload, and formLabelVo
            // stays null and is still passed to the service.
            formLabelVo = (FormLabelVo) CustomObjectMapper.getMapper().readValue(payload, FormLabelVo.class);
        } catch (Exception e) {
            logger.error("Could not parse the payload = " + payload, e);
        }

        ServiceResponse<Form> response = formService.createCategorie(loggedInUser.getCompanyId(), loggedInUser, formLabelVo);
        if (response.hasAnyErrors())
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();

        return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();

    }

    /**
     * Returns a URL for a named attachment of the given id as a JSON string.
     */
    @GET
    @IsFeatureEnabled(feature = "form_enabled")
    @Path("/attachments/url/{id}/{fileName}")
    public Response getAttachmentUrl(@PathParam("id") Long id, @PathParam("fileName") String fileName, @Context HttpServletRequest req) {
        // Only a non-blank file name with a positive id reaches the service; anything else gets
        // the fixed 400 error body.
        if (StringUtils.isNotBlank(fileName) && id != null && id > 0L) {
            // The servlet request's context path is handed to the service along with the id and
            // file name.
            ServiceResponse<String> response = formService.getAttachmentUrl(id, fileName, req.getContextPath());
            return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
        }

        return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
    }

    /**
     * Streams an attachment's bytes through AttachmentHelper; unlike the URL endpoint, the id
     * arrives here as a string.
     */
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/attachments/{attachmentType}/{id}/{fileName}")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response getAttachmentFile(@PathParam("id") String id, @PathParam("fileName") String fileName, @PathParam("attachmentType") String attachmentType) {
        // A blank file name produces an empty 200 response instead of an error.
        if (StringUtils.isNotBlank(fileName)) {
            return AttachmentHelper.getFile(id, attachmentType, fileName);
        }

        return Response.ok().build();
    }

    /**
     * Shares the form with the users listed in the JSON payload.
     */
    @PUT
    @IsFeatureEnabled(feature = "form_enabled")
    @Path("/{id}/share")
    public Response share(String payload, @PathParam("id") Long formId) {
        // The anonymous TypeReference subclass keeps the generic List<User> type for
        // deserialisation.
        List<User> users = CustomObjectMapper.getObject(payload, new TypeReference<List<User>>() {
        });
        // An unreadable payload returns 200 with the error message body, not 400 as in create and
        // update.
        if (users == null)
            return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        ServiceResponse<Form> response = formService.share(companyId, loggedInUser, formId, users);
        // Conversion of the service result into an HTTP response is left to
        // CommonUtils.getResponse instead of the inline branching used elsewhere.
        return CommonUtils.getResponse(response);
    }
}
