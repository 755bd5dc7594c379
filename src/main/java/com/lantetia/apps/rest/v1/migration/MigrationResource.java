/*
 * Reports data-migration progress under /migration. The status endpoint combines the integer
 * status from MigrationService with the installed plugin's version, looked up through Jira's
 * ComponentAccessor by the key that CommonUtils supplies. The log endpoint streams the file
 * returned by MigrationLogService as a download.
 */
package com.lantetia.apps.rest.v1.migration;

import com.lantetia.apps.server.service.migration.MigrationLogService;
import com.lantetia.apps.service.migration.MigrationService;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.jira.component.ComponentAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/migration")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class MigrationResource {

	private static Logger logger = LoggerFactory.getLogger(MigrationResource.class);

	private MigrationService migrationService;
	private MigrationLogService migrationLogService;
	private CommonUtils commonUtils;

	@Inject
	public MigrationResource(MigrationService migrationService, MigrationLogService migrationLogService,
			CommonUtils commonUtils) {
		this.migrationService = migrationService;
		this.migrationLogService = migrationLogService;
		this.commonUtils = commonUtils;
	}

	@Path("/status")
	@GET
	public Response get() {
		logger.debug("Getting migration status");
		int status = migrationService.getMigrationStatus();
		String targetPluginVersion = ComponentAccessor.getPluginAccessor().getPlugin(commonUtils.getPluginKey()).getPluginInformation().getVersion();
		// The JSON is built by string concatenation: status is inserted as a bare number and the
		// version between quotes exactly as the plugin reports it.
		return Response.ok().entity("{ \"status\": " + status + ", \"version\": \"" + targetPluginVersion + "\" }").build();
	}

	@Path("/log")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@GET
	public Response getAttachmentData() {
		File logFile = migrationLogService.getFileData();
		try {
			// The open stream becomes the response entity, and the attachment Content-Disposition
			// tells clients to save it as migration.log.
			return Response.ok(new FileInputStream(logFile))
					.header("Content-Disposition", "attachment; filename=\"migration.log\"").build();
		} catch (FileNotFoundException e) {
			logger.error("Exception occured while reading migration logs", e);
		}

		// When the log file cannot be opened, the error is logged and the client still receives
		// 200 with an empty body.
		return Response.ok().build();
	}
}
