/*
 * Handles report sections as the sub-resource reached through /reports/{reportId}/sections, so
 * every reportId parameter is filled from the parent path. Each handler reads the caller's company
 * from AuthenticationContext and passes it, with reportId, to ReportSectionService. create and
 * update parse the raw body with CustomObjectMapper and tie the section to a ReportVo built from
 * the path reportId and the caller's company. Service errors or a missing section give 400, and
 * successes give 200 with the result as JSON.
 */
package com.lantetia.apps.rest.v1.report;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.report.ReportSection;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.report.ReportSectionService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.report.ChartResponseWrapper;
import com.lantetia.apps.vo.report.ReportSectionVo;
import com.lantetia.apps.vo.report.ReportVo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
public class ReportSectionResource {

    private final AuthenticationContext authenticationContext;
    private final ReportSectionService service;

    @Inject
    public ReportSectionResource(AuthenticationContext authenticationContext, ReportSectionService service) {
        this.service = service;
        this.authenticationContext = authenticationContext;
    }

    @Path("/list")
    @GET
    public Response findAll(@PathParam("reportId") Long reportId) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        User loggedInUser = authenticationContext.getUser();
        List<ReportSection> reportSections = loggedInUser.isAdmin() ? service.findAll(companyId, reportId) : Collections.emptyList();
        return Response.ok(CustomObjectMapper.getJson(reportSections)).build();
    }

    @POST
    public Response create(@PathParam("reportId") Long reportId, String payLoad) {

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // A null from getObject leads to the else branch, which sends the fixed 400 message
        // without calling the service.
        ReportSectionVo reportSectionVo = CustomObjectMapper.getObject(payLoad, ReportSectionVo.class);
        if (reportSectionVo != null) {

            // The section is tied to a ReportVo built from the path reportId and the caller's
            // company, replacing any report given in the body.
            ReportVo reportVo = new ReportVo(reportId, companyId);
            reportSectionVo.setReport(reportVo);
            ServiceResponse<ReportSection> response = service.create(companyId, loggedInUser, reportSectionVo);
            if (response.hasAnyErrors()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
            }

            return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();

        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
    }

    @Path("/{sectionId}")
    @PUT
    public Response update(@PathParam("reportId") Long reportId, @PathParam("sectionId") Long sectionId, String payLoad) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        ReportSectionVo reportSectionVo = CustomObjectMapper.getObject(payLoad, ReportSectionVo.class);
        if (reportSectionVo != null) {
            ReportVo reportVo = new ReportVo(reportId, companyId);
            reportSectionVo.setReport(reportVo);
            // The path sectionId overwrites any id in the body, so the update targets the section
            // named in the URL.
            reportSectionVo.setId(sectionId);

            ServiceResponse<ReportSection> response = service.update(companyId, loggedInUser, reportSectionVo);
            if (response.hasAnyErrors()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
            }

            return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();

        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
    }

    @Path("/{sectionId}")
    @GET
    public Response findById(@PathParam("reportId") Long reportId, @PathParam("sectionId") Long sectionId) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        // The lookup is scoped by company, report and section, and no user is passed. A section
        // from another report or company comes back absent and gets a 400 with an empty body, not
        // a 404.
        Optional<ReportSection> reportOpt = service.findByReportIdAndId(companyId, reportId, sectionId);
        if (!reportOpt.isPresent()) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        return Response.ok(CustomObjectMapper.getJson(reportOpt.get())).build();
    }

    @Path("/{sectionId}")
    @DELETE
    public Response delete(@PathParam("reportId") Long reportId, @PathParam("sectionId") Long sectionId) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // Deletion is scoped by company, caller, report and section id. On success the Boolean
        // instance is returned as JSON.
        ServiceResponse<Boolean> response = service.delete(companyId, loggedInUser, reportId, sectionId);
        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(response.getValidationResult()).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    @Path("/{sectionId}/chart-data")
    @GET
    public Response getChartData(@PathParam("reportId") Long reportId, @PathParam("sectionId") Long sectionId) {

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // The chart data is computed by the service for the section within the caller's company
        // and report. Errors give 400, and success returns the ChartResponseWrapper as JSON.
        ServiceResponse<ChartResponseWrapper> response = service.getChartData(companyId, loggedInUser, reportId, sectionId);
        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(response.getValidationResult()).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }
}
