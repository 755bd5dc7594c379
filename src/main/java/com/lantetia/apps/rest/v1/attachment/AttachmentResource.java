/*
 * Exposes a JSON endpoint under /attachments whose GET /state call takes the authenticated user
 * from the injected context and returns a token made by the attachment service for that user's
 * company.
 */
package com.lantetia.apps.rest.v1.attachment;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.attachment.AttachmentService;
import com.lantetia.apps.service.common.AuthenticationContext;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/attachments")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AttachmentResource {

    private final AuthenticationContext authenticationContext;
    private final AttachmentService attachmentService;

    @Inject
    public AttachmentResource(AuthenticationContext authenticationContext, AttachmentService attachmentService) {
        this.authenticationContext = authenticationContext;
        this.attachmentService = attachmentService;
    }

    /**
     * The token travels only in the X-ATTACHMENT-TOKEN header with an empty body; the user is
     * dereferenced directly, so an authenticated user must be present.
     */
    @GET
    @Path("/state")
    public Response getState(){
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        String response = attachmentService.createCsrfToken(companyId, loggedInUser);
        return Response.ok().header("X-ATTACHMENT-TOKEN", response).build();
    }
}
