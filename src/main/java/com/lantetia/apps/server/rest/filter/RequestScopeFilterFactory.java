/*
 * Gives every resource method Jersey asks about its own new RequestScopeFilter, so the
 * revision-context and user reset wraps each method call. The filter holds no instance state, so
 * nothing carries over between methods.
 */
package com.lantetia.apps.server.rest.filter;

import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class RequestScopeFilterFactory implements ResourceFilterFactory {

    private static Logger logger = LoggerFactory.getLogger(RequestScopeFilterFactory.class);

    public List<ResourceFilter> create(AbstractMethod am) {
        logger.debug("RequestScopeFilterFactory: create");
        return Collections.singletonList((ResourceFilter) new RequestScopeFilter());
    }
}
