/*
 * Guards each resource method before it runs and rejects the request with 401 Unauthorized when a
 * check fails. The factory supplies the guarded method, the authentication context and the
 * attachment service through the setters. filter strips ';' parameters from the path and skips all
 * checks for three exempt endpoints. Every other request runs three checks in order: an attachment
 * token for multipart uploads, then the user's status and HasAccess role permissions, then the
 * IsFeatureEnabled feature flag.
 */
package com.lantetia.apps.server.rest.filter;

import com.lantetia.apps.Annotations.HasAccess;
import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.attachment.AttachmentService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.PermissionUtils;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import java.lang.annotation.Annotation;
import java.net.URI;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationFilter implements ResourceFilter, ContainerRequestFilter {

    private static Logger logger = LoggerFactory.getLogger(AuthorizationFilter.class);

    /**
     * Method whose annotations drive the access and feature checks; when it is null, both
     * annotation checks behave as if the annotation were absent.
     */
    private AbstractMethod method;

    private AuthenticationContext authenticationContext;

    private AttachmentService attachmentService;

    public void setMethod(AbstractMethod method) {
        this.method = method;
    }

    public void setAuthenticationContext(AuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    public ContainerRequestFilter getRequestFilter() {
        return this;
    }

    @Override
    public ContainerRequest filter(ContainerRequest request) {
        URI info = request.getRequestUri();
        // These endpoints skip the attachment token, access and feature checks.
        String path = info.getRawPath().replaceAll(";[^/]*", "");
        // Matching uses the path with ';' parameters removed, so
        // '/rest/a/directory/users;x=1/get-all/admins/' becomes
        // '/rest/a/directory/users/get-all/admins/' and is exempt; an optional trailing slash is
        // also accepted.
        if (
            !path.matches(".*/directory/users/get-all/admins/?") &&
            !(
                path.matches(".*/directory/users/[^/]+/addAdmin/?")
            ) &&
            !path.matches(".*/settings/user-access/?")
        ) {
            // Order matters: checkUserHasAccess throws when there is no user, so
            // checkIsFeatureEnabled can call getUser() without its own null check.
            checkAttachmentToken(request);
            checkUserHasAccess();
            checkIsFeatureEnabled();
        }

        return request;
    }

    private void checkAttachmentToken(ContainerRequest request) {
        // Only multipart/form-data requests must carry a valid X-ATTACHMENT-TOKEN header; all
        // other requests skip the token check.
        if (isMultipartRequest(request)) {
            String secret = request.getHeaderValue("X-ATTACHMENT-TOKEN");

            if (!attachmentService.verifyToken(secret)) {
                throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
            }
        }
    }

    private boolean isMultipartRequest(ContainerRequest request) {
        MediaType mediaType = request.getMediaType();
        // Compares only type and subtype, ignoring case and parameters, so 'Multipart/Form-Data;
        // boundary=abc' counts as multipart.
        return (
            mediaType != null &&
            MediaType.MULTIPART_FORM_DATA_TYPE.getType().equalsIgnoreCase(mediaType.getType()) &&
            MediaType.MULTIPART_FORM_DATA_TYPE.getSubtype().equalsIgnoreCase(mediaType.getSubtype())
        );
    }

    private void checkUserHasAccess() {
        // A missing context, a missing user or a user whose hasAccess() is false goes to the else
        // branch and gets a 401; a user with status DELETED or INACTIVE is refused even when
        // hasAccess() is true.
        if (authenticationContext != null && authenticationContext.getUser() != null && authenticationContext.getUser().hasAccess()) {
            if (User.DELETED.equals(authenticationContext.getUser().getStatus()) || User.INACTIVE.equals(authenticationContext.getUser().getStatus())) {
                throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
            }
            // The 401 from the permission check is rethrown, while any other exception is only
            // logged, and the request then continues without a permission result.
            try {
                if (handlerHasAnnotation(HasAccess.class)) {
                    if (!checkApiAccess()) {
                        throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
                    }
                }
            } catch (WebApplicationException exp) {
                throw exp;
            } catch (Exception exp) {
                logger.error("Error while applying permissions in backend validation Filter {}", exp.getMessage());
            }
        } else {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
        }
    }

    /**
     * Returns true unless both a role and a HasAccess type are present. Then it grants access if
     * the role holds the type with any one listed subType, so subTypes {'view','edit'} pass when
     * either matches; with no subTypes listed, the role must hold the type itself.
     */
    private boolean checkApiAccess() {
        boolean hasAccess = true;
        Annotation annotation = method.getAnnotation(HasAccess.class);
        HasAccess accessData = (HasAccess) annotation;
        Role role = authenticationContext.getUser().getRole();
        if (role != null && accessData != null && accessData.type() != null) {
            String[] subTypes = accessData.subType();
            if (subTypes != null && subTypes.length > 0) {
                boolean access = false;
                for (String subType : subTypes) {
                    if (PermissionUtils.hasRolePermission(role, accessData.type(), subType)) {
                        access = true;
                        break;
                    }
                }
                hasAccess = access;
            } else {
                hasAccess = PermissionUtils.hasRolePermission(role, accessData.type());
            }
        }
        return hasAccess;
    }

    private void checkIsFeatureEnabled() {
        // Defaults to enabled, so a method without the annotation or without a feature name is
        // never blocked here.
        boolean isFeatureEnabled = true;
        if (handlerHasAnnotation(IsFeatureEnabled.class)) {
            Annotation annotation = method.getAnnotation(IsFeatureEnabled.class);
            IsFeatureEnabled accessData = (IsFeatureEnabled) annotation;
            if (accessData != null && accessData.feature() != null) {
                isFeatureEnabled = CommonUtils.isFeatureEnabled(accessData.feature(), authenticationContext.getUser());
            }
        }
        if (!isFeatureEnabled) {
            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
        }
    }

    @Override
    public ContainerResponseFilter getResponseFilter() {
        // Returning null leaves the response phase unfiltered.
        return null;
    }

    public void setAttachmentService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    private <T extends Annotation> boolean handlerHasAnnotation(Class<T> annotationClass) {
        return method != null && method.isAnnotationPresent(annotationClass);
    }
}
