/*
 * Serves GET requests by handing the request and response to the CorePageController given at
 * construction, which writes the page; this class only adds the failure handling around that call.
 */
package com.lantetia.apps.server.controller;

import com.lantetia.apps.controller.CorePageController;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorePageControllerServlet extends HttpServlet {
	private static final Logger logger = LoggerFactory.getLogger(CorePageControllerServlet.class);
	private static final long serialVersionUID = -1407119972429763178L;
	/**
	 * There is no no-argument constructor, so the servlet container cannot create this class by
	 * reflection; an instance built with its controller has to be registered.
	 */
	private final CorePageController corePageController;

	public CorePageControllerServlet(CorePageController corePageController) {
		this.corePageController = corePageController;
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Any exception from rendering is caught and logged, and the client gets an error status
		// unless the response has already been committed.
		try{
			this.corePageController.renderPage(req, resp);
		}catch(Exception e){
			logger.error(String.format("Exception in doGet %s", e.getMessage()), e);
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
}
