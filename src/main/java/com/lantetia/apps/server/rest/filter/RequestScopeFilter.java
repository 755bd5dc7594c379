/*
 * Resets request-scoped state around each resource method call. Before the method runs, it starts
 * a new history revision context and clears the user held by UserContext. After the response is
 * built, it removes the revision context and clears the user again, so each request starts and
 * ends with neither set. The same instance acts as both the request filter and the response
 * filter.
 */
package com.lantetia.apps.server.rest.filter;

import com.lantetia.apps.server.service.common.UserContext;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestScopeFilter implements ResourceFilter, ContainerRequestFilter, ContainerResponseFilter {

    private static Logger logger = LoggerFactory.getLogger(RequestScopeFilter.class);

    @Override
    public ContainerRequestFilter getRequestFilter() {
        return this;
    }

    @Override
    public ContainerResponseFilter getResponseFilter() {
        return this;
    }

    @Override
    public ContainerResponse filter(ContainerRequest req, ContainerResponse res) {
        logger.debug("RequestScopeFilter for response called, reset the revision context");
        HistoryRevisionContext.removeHistoryRevThreadLocalContext();
        UserContext.removeUser();
        return res;
    }

    @Override
    public ContainerRequest filter(ContainerRequest req) {
        logger.debug("RequestScopeFilter for Request called, create new revision context");
        HistoryRevisionContext.setHistoryRevThreadLocalContext();
        UserContext.removeUser();
        return req;
    }
}
