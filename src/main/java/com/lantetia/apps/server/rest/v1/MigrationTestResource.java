/*
 * Exposes one admin-only GET endpoint that runs the export service and replies with a message
 * naming the export file.
 */
package com.lantetia.apps.server.rest.v1;

import com.lantetia.apps.backup.ExportData;
import com.lantetia.apps.backup.ExportService;
import com.lantetia.apps.backup.NoJiraMappingRetriever;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.BeanUtil;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * Beans are looked up through BeanUtil on each request, not injected, so the resource keeps no
 * fields.
 */
@Component
@Path("/upraise-migration")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class MigrationTestResource {

    @Path("/export-data")
    @GET
    public Response export() {
        // Non-admin callers get 401, and the check comes before the export so they never trigger
        // one.
        if (!BeanUtil.getBean(AuthenticationContext.class).isAdminRole()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        final ExportService exportDataService = BeanUtil.getBean(ExportService.class);
        final ExportData exportedData = exportDataService.exportData(new NoJiraMappingRetriever());
        // The body is a plain string even though the class declares JSON output.
        return Response.ok("Exported data to location \"" + exportedData.getExportFileName() + "\" on your Jira instance's data directory.").build();
    }
}
