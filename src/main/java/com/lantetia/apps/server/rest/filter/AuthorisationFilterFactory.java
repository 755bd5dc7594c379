/*
 * Builds the authorization filter Jersey attaches to each resource method. For every method it is
 * asked about, create returns a single new AuthorizationFilter bound to that method and to the
 * injected authentication context and attachment service, which all these filters share.
 */
package com.lantetia.apps.server.rest.filter;

import com.lantetia.apps.service.attachment.AttachmentService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.ext.Provider;

@Provider
public class AuthorisationFilterFactory implements ResourceFilterFactory {

    private final AuthenticationContext authenticationContext;
    private final AttachmentService attachmentService;

    @Inject
    public AuthorisationFilterFactory(
        AuthenticationContext authenticationContext,
        AttachmentService attachmentService
    ) {
        this.authenticationContext = authenticationContext;
        this.attachmentService = attachmentService;
    }

    @Override
    public List<ResourceFilter> create(AbstractMethod am) {
        // A fresh filter is needed for each method because the filter keeps the method it guards
        // as a field and reads that method's annotations on every request.
        AuthorizationFilter authorizationFilter = new AuthorizationFilter();
        authorizationFilter.setMethod(am);
        authorizationFilter.setAuthenticationContext(authenticationContext);
        authorizationFilter.setAttachmentService(attachmentService);
        return Collections.singletonList((ResourceFilter) authorizationFilter);
    }
}
