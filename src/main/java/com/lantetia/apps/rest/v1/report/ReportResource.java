/*
 * Serves the /reports JSON API: listing, creating, reading, updating and deleting reports, plus
 * listing and exporting usage reports and downloading exported usage-report files. Handlers take
 * the caller from AuthenticationContext, and most also take the caller's company, then pass these
 * to ReportService or UsageReportService. Paging and sorting inputs are first turned into a Spring
 * PageRequest. Most handlers map a ServiceResponse with errors to 400 carrying its validation
 * result, and any other response to 200 carrying its instance, both serialized by
 * CustomObjectMapper. Requests under /{reportId}/sections are handed to ReportSectionResource.
 */
package com.lantetia.apps.rest.v1.report;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.report.Report;
import com.lantetia.apps.rest.v1.attachment.AttachmentHelper;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UsageReportService;
import com.lantetia.apps.service.report.ReportService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.lantetia.apps.vo.report.ReportVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Path("/reports")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
public class ReportResource {

    private final AuthenticationContext authenticationContext;
    private final ReportService service;
    /**
     * This injected instance is returned by reportSectionResource() for every sections request.
     */
    private final ReportSectionResource reportSectionResource;
    private final UsageReportService usageReportService;

    @Inject
    public ReportResource(AuthenticationContext authenticationContext,
            ReportService service,
            ReportSectionResource reportSectionResource,
            UsageReportService usageReportService) {
        this.service = service;
        this.authenticationContext = authenticationContext;
        this.reportSectionResource = reportSectionResource;
        this.usageReportService = usageReportService;
    }

    @GET
    public Response findAll(@DefaultValue("0") @QueryParam("pageNumber") Integer page, @QueryParam("pageSize") Integer maxResults,
            @QueryParam("sortBy") String sortBy, @QueryParam("sortDirection") String sortDirection) {
        // page cannot be null because of @DefaultValue("0"). A missing pageSize becomes
        // Integer.MAX_VALUE, so all reports come back in one page. A blank sortBy falls back to
        // name.
        int pageI = page;
        int size = maxResults != null ? maxResults : Integer.MAX_VALUE;
        if (StringUtils.isBlank(sortBy)) {
            sortBy = "name";
        }
        Sort.Direction dir = Sort.Direction.ASC;

        // Sort.Direction.fromString accepts asc or desc in any letter case. Any other text throws
        // IllegalArgumentException, which is swallowed, so the sort stays ascending. For example,
        // sortDirection=up gives name ASC.
        try {
            if (StringUtils.isNoneBlank(sortDirection)) {
                dir = Sort.Direction.fromString(sortDirection);
            }
        } catch (IllegalArgumentException ie) {
        }
        // sortBy is passed on as given. PageRequest.of throws IllegalArgumentException for a
        // negative page or a size below 1, so pageSize=0 fails here.
        Sort sort = Sort.by(dir, sortBy);
        PageRequest req = PageRequest.of(pageI, size, sort);
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        Page<Report> reports = service.findAll(companyId, loggedInUser, req);
        return Response.ok(CustomObjectMapper.getJson(reports)).build();
    }

    @POST
    public Response create(ReportVo reportVo) {

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // The caller's company id is written onto the value object, so any companyId sent in the
        // body is overwritten.
        reportVo.setCompanyId(companyId);

        ServiceResponse<Report> response = service.create(companyId, loggedInUser, reportVo);
        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    @Path("/{reportId}")
    @PUT
    public Response update(@PathParam("reportId") Long reportId, ReportVo reportVo) {

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // The path id and the caller's company overwrite whatever the body carries, so the body
        // cannot point the update at another report or company.
        reportVo.setCompanyId(companyId);
        reportVo.setId(reportId);

        ServiceResponse<Report> response = service.update(companyId, loggedInUser, reportVo);
        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    @Path("/{reportId}")
    @GET
    public Response findById(@PathParam("reportId") Long id) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        ServiceResponse<Report> response = service.findReportDetails(companyId, loggedInUser, id);
        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    @Path("/{reportId}")
    @DELETE
    public Response delete(@PathParam("reportId") Long id) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // On success the Boolean instance from the service is sent as the JSON body.
        ServiceResponse<Boolean> response = service.delete(companyId, loggedInUser, id);
        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    @Path("/{reportId}/sections")
    public ReportSectionResource reportSectionResource() {
        return this.reportSectionResource;
    }

    @Path("/usageReportUser")
    @GET
    public Response getUsersForReport(@QueryParam("userIds") String ids,
            @QueryParam("statusIds") String statusIds,
            @QueryParam("pageNumber") Integer page,
            @QueryParam("pageSize") Integer pageSize,
            @QueryParam("startDate") String startDateStr,
            @QueryParam("endDate") String endDateStr,
            @QueryParam("sortBy") String sortBy,
            @QueryParam("sortDirection") String sortDirection) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // A null or zero page both mean the first page. A null or zero pageSize becomes 10, so
        // pageSize=0 gives a 10-row page. Negative values pass through and make PageRequest.of
        // throw.
        int pageI = (page == null || page == 0) ? 0 : page;
        int size = (pageSize == null || pageSize == 0) ? 10 : pageSize;

        // userIds and statusIds are handed to the UserFilter builder as the raw query strings.
        UserFilter filter = UserFilter.init().ids(ids).statusIds(statusIds).build();
        // Same rule as in findAll: an unrecognised direction is ignored and the sort stays
        // ascending.
        Sort.Direction dir = Sort.Direction.ASC;
        try {
            if (StringUtils.isNotBlank(sortDirection)) {
                dir = Sort.Direction.fromString(sortDirection);
            }
        } catch (IllegalArgumentException ie) {
        }

        // The default sort key here is display_name, not name as in findAll.
        sortBy = StringUtils.isNotBlank(sortBy) ? sortBy : "display_name";
        Sort sort = Sort.by(dir, sortBy);
        PageRequest req = PageRequest.of(pageI, size, sort);

        // Dates use yyyy-MM-dd, and a blank or unparseable value stays null instead of failing the
        // request. A new SimpleDateFormat is built per parse because the class is not thread-safe.
        // It is lenient by default, so a day 30 in February rolls over into March instead of being
        // rejected.
        Date startDate = null;
        Date endDate = null;
        if (StringUtils.isNotBlank(startDateStr)) {
            try {
                startDate = new SimpleDateFormat("yyyy-MM-dd").parse(startDateStr);
            } catch (ParseException e1) {
                startDate = null;
            }
        }
        if (StringUtils.isNotBlank(endDateStr)) {
            try {
                endDate = new SimpleDateFormat("yyyy-MM-dd").parse(endDateStr);
            } catch (ParseException e1) {
                endDate = null;
            }
        }
        // The end date is passed before the start date in this call.
        ServiceResponse<Page<UsageReportVo>> response = usageReportService.getUsageReport(companyId, loggedInUser,
                filter, req, endDate, startDate);
        Response res = null;
        if (response.hasAnyErrors()) {
            res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        } else {
            res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
        }

        return res;
    }

    @Path("/exportUsageReport")
    @POST
    public Response exportUsageReport(Map<String, String> requestMap, @Context HttpServletRequest req) {
        String startDateStr = requestMap.get("startDate");
        String endDateStr = requestMap.get("endDate");
        String ids = requestMap.get("userIds");
        String statusIds = requestMap.get("statusIds");

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        UserFilter filter = UserFilter.init().ids(ids).statusIds(statusIds).build();

        // The sort is fixed to display_name ascending and the page holds Integer.MAX_VALUE rows,
        // so the export covers every user matching the filter rather than one screen page.
        Sort.Direction dir = Sort.Direction.ASC;
        String sortBy = "display_name";
        Sort sort = Sort.by(dir, sortBy);
        PageRequest request = PageRequest.of(0, Integer.MAX_VALUE, sort);

        Date startDate = null;
        Date endDate = null;
        if (StringUtils.isNotBlank(startDateStr)) {
            try {
                startDate = new SimpleDateFormat("yyyy-MM-dd").parse(startDateStr);
            } catch (ParseException e1) {
                startDate = null;
            }
        }
        if (StringUtils.isNotBlank(endDateStr)) {
            try {
                endDate = new SimpleDateFormat("yyyy-MM-dd").parse(endDateStr);
            } catch (ParseException e1) {
                endDate = null;
            }
        }

        // End date comes before start date again, with the caller and the servlet context path as
        // the last arguments.
        ServiceResponse<Boolean> response = usageReportService.exportUsageReport(companyId, filter, request, endDate, startDate, loggedInUser, req.getContextPath());

        Response res = null;
        if (response.hasAnyErrors()) {
            res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        } else {
            res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
        }

        return res;
    }

    @Path("/attachments/url/{fileName}")
    @GET
    public Response getAttachmentUrl(@PathParam("fileName") String fileName, @Context HttpServletRequest req) {

        // The ServiceResponse is not checked for errors here. Whatever instance it holds is
        // returned with 200.
        if (StringUtils.isNotBlank(fileName)) {
            Long loggedInUserId = authenticationContext.getUser().getId();
            ServiceResponse<String> response = usageReportService.getAttachmentUrl(fileName, loggedInUserId, req.getContextPath());
            return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
        } else {
            // A blank file name gets a fixed 400 JSON message, without calling the service.
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
    }

    @Path("/attachments/{attachmentType}/{id}/{fileName}")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getAttachmentFile(@PathParam("id") String id, @PathParam("fileName") String fileName, @PathParam("attachmentType") String attachmentType) {
        // The file is looked up under the caller's own user id and the fixed usage_report folder.
        if (StringUtils.isNotBlank(fileName)) {
            if (!isPlainFileName(fileName)) {
                return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
            }
 
            return AttachmentHelper.getFile(authenticationContext.getUser().getId().toString(), "usage_report", fileName);
        }
        // A blank fileName yields an empty 200, not an error.
        return Response.ok().build();
    }

    /**
     * Accepts a name only if it has no /, \ or NUL character and is not exactly . or .. . For
     * example, report.csv passes, while a\b.csv and .. fail. A name like ..csv still passes,
     * because only the exact strings are compared.
     */
    private static boolean isPlainFileName(String fileName) {
        if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.indexOf('\0') >= 0) {
            return false;
        }
        return !".".equals(fileName) && !"..".equals(fileName);
    }

}
