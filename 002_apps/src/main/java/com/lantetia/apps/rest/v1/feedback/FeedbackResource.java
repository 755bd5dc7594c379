/*
 * Serves the feedback feature as JSON endpoints under /feedback. Each endpoint resolves the caller
 * through AuthenticationContext, scopes its work to that caller's company id, and delegates to
 * FeedbackService, FeedbackRequestService, the Slack integration service, ObjectiveService or
 * KeyResultService. Service results arrive as a ServiceResponse: validation errors become a 400
 * response and the instance becomes a 200, both serialized to strings by CustomObjectMapper. Paged
 * endpoints turn null or zero inputs into defaults before building Spring Data PageRequest
 * objects. The one endpoint marked @IgnoreAuth gets its company id by decrypting a query parameter
 * with the key read in the constructor, and checks the caller's user and the feature itself.
 */
package com.lantetia.apps.rest.v1.feedback;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.converter.config.FeedbackConverterConfig;
import com.lantetia.apps.converter.config.FeedbackRequestConverterConfig;
import com.lantetia.apps.converter.config.FeedbackTagConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.rest.filter.IgnoreAuth;
import com.lantetia.apps.rest.v1.attachment.AttachmentHelper;
import com.lantetia.apps.service.FeedbackRequestService;
import com.lantetia.apps.service.FeedbackService;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.util.AESEncryption;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.FeedbackPermission;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.feedback.FbCreateAcrossTeamResponse;
import com.lantetia.apps.vo.feedback.FeedbackActivity;
import com.lantetia.apps.vo.feedback.FeedbackDirectReportsVo;
import com.lantetia.apps.vo.feedback.FeedbackExportRequest;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackSuggetionVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;
import com.lantetia.apps.vo.feedback.StatsResponseVo;
import com.lantetia.apps.vo.feedback.TagStatsResponseVo;
import com.lantetia.apps.vo.settings.DefaultVisibilityVo;
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Component;

/**
 * A Spring component that is also a JAX-RS root resource. The class-level Consumes and Produces
 * make every method exchange JSON unless it overrides them, as getAttachmentFile does for octet
 * streams.
 */
@Component
@Path("/feedback")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class FeedbackResource {

    /**
     * Used only by getConfluenceFeedbacks, which logs the exception before turning any failure in
     * its try block into a 400.
     */
    private static Logger logger = LoggerFactory.getLogger(FeedbackResource.class);

    /**
     * Supplies the calling user for every endpoint except getConfluenceFeedbacks. Its getUser
     * result is assigned to User variables in some methods and to UserVo variables in others.
     */
    private final AuthenticationContext authenticationContext;
    private final FeedbackService feedbackService;
    private final FeedbackRequestService feedbackRequestService;
    private final UserService userService;
    private final SlackIntegrationService slackIntegrationService;
    private final I18n i18n;
    private final KeyResultService keyResultService;
    private final ObjectiveService objectiveService;

    /**
     * LABEL and VALUE are the JSON keys that getSelectedSlackChannel writes and updateSlackChannel
     * reads, so renaming one changes both the response and the accepted payload.
     */
    private static final String LABEL = "label";
    private static final String VALUE = "value";

    /**
     * A hand-written JSON body returned with 400 when a payload cannot be parsed, a path segment
     * is rejected, or the confluence-data lookup throws.
     */
    private static final String PARSE_INPUT_ERROR = "{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}";

    /**
     * Holds the decryption key that getConfluenceFeedbacks uses to turn its akk query parameter
     * into a company id. It is set from an application property in the constructor.
     */
    String key;

    /**
     * ApplicationPropertiesProvider is used only to read the key below and is not kept as a field.
     */
    @Inject
    public FeedbackResource(AuthenticationContext authenticationContext, FeedbackService feedbackService,
                            FeedbackRequestService feedbackRequestService, UserService userService, SlackIntegrationService slackIntegrationService,
                            I18n i18n, KeyResultService keyResultService, ObjectiveService objectiveService,
                            ApplicationPropertiesProvider applicationPropertiesProvider) {
        this.authenticationContext = authenticationContext;
        this.feedbackService = feedbackService;
        this.feedbackRequestService = feedbackRequestService;
        this.userService = userService;
        this.slackIntegrationService = slackIntegrationService;
        this.i18n = i18n;
        this.keyResultService = keyResultService;
        this.objectiveService = objectiveService;
        this.key = applicationPropertiesProvider.getValue("app.confluence.encrytion.key");
    }

    /**
     * Returns one page of either feedback requests or feedback for the tab named by feedbackType,
     * filtered by the raw query strings handed to FeedbackFilter as received.
     */
    @Path("/list")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response list(@QueryParam("feedbackType") Integer feedbackType, @QueryParam("creators") String creators, @QueryParam("receivers") String receivers,
                         @QueryParam("tags") String tags, @QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate,
                         @QueryParam("labels") String labels, @QueryParam("adminView") Boolean adminView, @QueryParam("reloadAllCount") Boolean reloadAllCount,
                         @QueryParam("resourceIds") String resourceIds,
                         @QueryParam("resourceType") String resourceType,
                         @QueryParam("pageNumber") Integer page,
                         @QueryParam("pageSize") Integer maxResults,
                         @QueryParam("sortBy") String sortBy,
                         @QueryParam("sortDirection") String sortDirection) {

        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();

        // A null or zero page becomes index 0, and a null or zero size becomes 10. For example,
        // pageNumber=2 with no pageSize asks for rows 20 to 29. Negative values are passed on
        // unchanged to PageRequest.of.
        int pageI = (page == null || page == 0) ? 0 : page;
        int size = (maxResults == null || maxResults == 0) ? 10 : maxResults;

        // Without a sortBy parameter the results are ordered by id. Any other value is used as the
        // sort property exactly as the client sent it.
        if (StringUtils.isBlank(sortBy)) {
            sortBy = "id";
        }

        // Direction.fromString accepts asc or desc in any case. If it rejects a value with
        // IllegalArgumentException, the default of ascending set here stays in place.
        Direction dir = Direction.ASC;
        try {
            dir = Direction.fromString(sortDirection);
        } catch (IllegalArgumentException e) {
            // unknown direction: keep ascending
        }

        Sort sort = Sort.by(dir, sortBy);
        PageRequest req = PageRequest.of(pageI, size, sort);

        // The same builder chain appears in getTagCounts, so the list and its tag counts are
        // computed from identical filter criteria.
        FeedbackFilter filter = FeedbackFilter.init()
                .startDate(startDate).endDate(endDate).creatorsIds(creators)
                .receiversIds(receivers).tagsIds(tags)
                .labelsIds(labels).loggedInUser(loggedInUser)
                .isAdminView(adminView)
                .resourceIds(resourceIds).resourceType(resourceType)
                .build();

        // The manager-request flag is set after build() on the built filter. getTagCounts sets it
        // the same way, which keeps the two endpoints consistent.
        filter.setManagerReq(true);

        String responseData;

        // Calling equals on the constant means a missing feedbackType skips this branch and goes
        // to feedbackService instead of throwing. The request branch does not pass feedbackType on
        // at all.
        if (Feedback.MY_FEEDBACK_REQUESTS_TAB.equals(feedbackType)) {
            Page<FeedbackRequest> reqFeedbacks = feedbackRequestService.findAll(companyId, req, filter);
            responseData = CustomObjectMapper.getJson(reqFeedbacks);

        } else {
            Page<Feedback> feedbacks = feedbackService.findAll(companyId, feedbackType, req, filter);
            responseData = CustomObjectMapper.getJson(feedbacks);
        }

        return Response.ok().entity(responseData).build();
    }

    @Path("{feetbackType}/tag-counts")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getTagCounts(@PathParam("feetbackType") Integer feedbackType, @QueryParam("creators") String creators,
                                 @QueryParam("receivers") String receivers, @QueryParam("tags") String tags, @QueryParam("startDate") String startDate,
                                 @QueryParam("endDate") String endDate, @QueryParam("labels") String labels, @QueryParam("adminView") Boolean adminView,
                                 @QueryParam("resourceIds") String resourceIds,
                                 @QueryParam("resourceType") String resourceType) {

        UserVo loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        FeedbackFilter filter = FeedbackFilter.init()
                .startDate(startDate).endDate(endDate).creatorsIds(creators)
                .receiversIds(receivers).tagsIds(tags)
                .labelsIds(labels).loggedInUser(loggedInUser)
                .isAdminView(adminView)
                .resourceIds(resourceIds).resourceType(resourceType)
                .build();

        filter.setManagerReq(true);

        // The filter is built the same way as in list, and the tab value taken from the path is
        // passed to the service alongside it.
        List<TagStatsResponseVo> result = feedbackService.getMyFeedbackTagData(companyId, loggedInUser, feedbackType, filter);

        return Response.ok().entity(CustomObjectMapper.getJson(result)).build();
    }

    /**
     * Takes the raw body and parses it with CustomObjectMapper. A null result is treated as
     * unparsable input and falls through to the PARSE_INPUT_ERROR response at the end.
     */
    @POST
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response create(String payload) {
        FeedbackVo feedbackVo = CustomObjectMapper.getObject(payload, FeedbackVo.class);
        if (feedbackVo != null) {
            UserVo user = authenticationContext.getUser();
            Long companyId = user.getCompanyId();
            // Company, creation channel and creator come from the server side, so any values the
            // client sent for these fields are overwritten before the service sees the object.
            feedbackVo.setCompanyId(companyId);
            feedbackVo.setCreationChannel("webApp");
            feedbackVo.setCreator(user);
            ServiceResponse<Feedback> response = feedbackService.create(companyId, user, feedbackVo);
            if (response.hasAnyErrors()) {
                return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
            }
            return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
        }
        return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
    }

    @Path("/{id}")
    @PUT
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response update(FeedbackVo feedbackVo, @PathParam("id") Long id) {
        UserVo user = authenticationContext.getUser();
        feedbackVo.setCompanyId(user.getCompanyId());
        feedbackVo.setId(id);
        // The order of arguments differs from create: the user is passed last here.
        ServiceResponse<Feedback> response = feedbackService.update(user.getCompanyId(), feedbackVo, user);
        if (response.hasAnyErrors()) {
            return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    @Path("/{id}/sharing")
    @PUT
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response updateSharing(FeedbackVo feedbackVo, @PathParam("id") Long id) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        feedbackVo.setCompanyId(companyId);
        feedbackVo.setId(id);
        ServiceResponse<Feedback> response = feedbackService.updateSharing(companyId, loggedInUser, feedbackVo);
        if (response.hasAnyErrors()) {
            return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    @Path("/labels")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response labels(@PathParam("type") Integer type) {
        // Returns every label the feedback service finds for the caller's company.
        Long companyId = authenticationContext.getUser().getCompanyId();
        List<Label> labelData = feedbackService.findLabels(companyId);
        return Response.ok().entity(CustomObjectMapper.getJson(labelData)).build();
    }

    @Path("/export")
    @POST
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response exportFeedbackToExcel(String payload, @Context HttpServletRequest req) {

        FeedbackExportRequest fer = CustomObjectMapper.getObject(payload, FeedbackExportRequest.class);
        if (fer != null) {

            User loggedInUser = authenticationContext.getUser();
            Long companyId = loggedInUser.getCompanyId();
            ServiceResponse<Boolean> response = feedbackService.exportFeedbackToExcel(companyId, loggedInUser, fer, req.getContextPath());

            Response res = null;
            if (response.hasAnyErrors()) {
                res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();

            } else {
                res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
            }

            return res;
        }
        return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
    }

    @Path("/attachments/url/{attachmentType}/{id}/{fileName}")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getAttachmentUrl(@PathParam("id") Long id, @PathParam("fileName") String fileName,
                                     @PathParam("attachmentType") String attachmentType, @Context HttpServletRequest req) {

        if (StringUtils.isNotBlank(fileName) && id != null && id > 0) {
            ServiceResponse<String> response = feedbackService.getAttachmentUrl(id, fileName, attachmentType, req.getContextPath());
            return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
        }

        return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
    }

    @Path("/attachments/{attachmentType}/{id}/{fileName}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getAttachmentFile(@PathParam("id") String id, @PathParam("fileName") String fileName,
                                      @PathParam("attachmentType") String attachmentType) {

        if (StringUtils.isNotBlank(fileName)) {
            if (!isSinglePathSegment(id) || !isSinglePathSegment(attachmentType) || !isSinglePathSegment(fileName)) {
                return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
            }
            return AttachmentHelper.getFile(authenticationContext.getUser().getId().toString(), Attachment.ENTITY_TYPE_FEEDBACK_EXPORT_DATA, fileName);
        }
        return Response.ok().build();
    }

    /**
     * A null value passes. A value fails if it contains a slash, backslash or NUL character, or
     * equals "." or "..". For example, "report.xlsx" passes, "a/b" fails on the slash, and ".."
     * fails the equality check.
     */
    private static boolean isSinglePathSegment(String value) {
        if (value == null) {
            return true;
        }
        return !value.contains("/") && !value.contains("\\") && value.indexOf('\0') < 0
                && !".".equals(value) && !"..".equals(value);
    }

    @Path("/label/{id}")
    @DELETE
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response deleteLabel(@PathParam("id") Long id) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        ServiceResponse<Boolean> deleteResponse = feedbackService.deleteLabel(companyId, loggedInUser, id);
        if (deleteResponse.hasAnyErrors()) {
            return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
        }
        return Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
    }

    @Path("/{id}")
    @DELETE
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response delete(@PathParam("id") Long id) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        ServiceResponse<Boolean> deleteResponse = feedbackService.delete(companyId, id, authenticationContext.getUser());
        if (deleteResponse.hasAnyErrors()) {
            return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
        }
        return Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
    }

    @Path("/confluence-data")
    @GET
    @IgnoreAuth
    public Response getConfluenceFeedbacks(@QueryParam("pageNo") Integer pageNo, @QueryParam("pageSize") Integer pageSize,
                                           @QueryParam("searchBy") Integer searchBy, @QueryParam("accountId") String accountId,
                                           @QueryParam("akk") String confluenceKey) {

        Long companyId = null;
        Response res = null;
        ServiceResponse<Page<Feedback>> serviceResponse = null;

        // Any exception in this block becomes a logged 400. That includes a failed decryption, a
        // decrypted value that is not a number for Long.valueOf, and a missing pageNo or pageSize,
        // whose unboxing for PageRequest.of throws NullPointerException.
        try {
            String decryptedData = AESEncryption.getDecryptedData(confluenceKey, key);
            companyId = Long.valueOf(decryptedData);
            PageRequest pageable = PageRequest.of(pageNo, pageSize);

            User user = userService.findByAccountId(companyId, accountId, UserConverterConfig.getLoggedInUserConverterConfig());
            if (user == null || !user.hasAccess() || !CommonUtils.isFeatureEnabled("feedback_enabled", user)) {
                return Response.status(Status.UNAUTHORIZED).build();
            }

            // The filter carries only the found user and a non-admin view, so this endpoint
            // applies none of the date, tag or label filters that list accepts.
            FeedbackFilter filter = FeedbackFilter.init().loggedInUser(UserVo.populate(user))
                    .isAdminView(Boolean.FALSE).build();

            serviceResponse = feedbackService.getFeedbacksForConfluence(companyId, searchBy, pageable, filter);
        } catch (Exception e) {
            logger.warn("Could not load confluence feedback data", e);
            return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
        }

        // This line is reached only when the try block completed, so serviceResponse holds the
        // service result.
        if (serviceResponse.hasAnyErrors()) {
            res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();

        } else {
            res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        }

        return res;
    }

    @Path("/get/{id}")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response findById(@PathParam("id") Long id) {

        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();

        // Each config set here asks the converter to fill in that association: the creator, shared
        // users and teams, the receiver with a nested user config, labels, tags and the
        // originating request.
        FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
        feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        feedbackConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
        feedbackConverterConfig.setReceiverConverterConfig(new UserConverterConfig(new UserConverterConfig()));
        feedbackConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
        feedbackConverterConfig.setFeedbackTagConverterConfig(new FeedbackTagConverterConfig());
        feedbackConverterConfig.setFeedbackRequestConverterConfig(new FeedbackRequestConverterConfig());

        Optional<Feedback> feedbackOpt = feedbackService.findById(companyId, id, feedbackConverterConfig);

        ValidationResult result = new ValidationResult();
        if (!feedbackOpt.isPresent()) {
            result.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.service.feedback.invalid"));
        } else {
            Feedback feedback = feedbackOpt.get();
            if (FeedbackPermission.hasViewFeedbackAccess(feedback, loggedInUser)) {
                // feedbackBy and feedbackFor are copied from the creator and receiver, and
                // createdPretty is rendered in the caller's time zone, before the entity is
                // serialized.
                feedback.setFeedbackBy(feedback.getCreator());
                feedback.setFeedbackFor(feedback.getReceiver());
                feedback.setCreatedPretty(DateFormatter.getPrettyTime(feedback.getCreated(), loggedInUser.getTimeZone()));
                return Response.ok(CustomObjectMapper.getJson(feedback)).build();
            }
            result.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.view.permission.error"));
        }
        return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
    }

    @Path("/gadget/count")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getFeedbakCount() {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        List<Long> types = new ArrayList<>();
        types.add(Feedback.SHARED_WITH_ALL);
        types.add(Feedback.SHARED_WITH_SELECTED);
        long count = feedbackService.countFeedbacks(companyId, loggedInUser, types);
        count += feedbackRequestService.countRequests(companyId, loggedInUser);
        return Response.ok(count).build();
    }

    @Path("/resource-associated")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response checkResourceAssociated(@QueryParam("resourceId") String resourceId, @QueryParam("resourceType") String resourceType) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        boolean isAssociated = feedbackService.isResourceAssociatedWithFeedback(companyId, resourceId, resourceType);
        return Response.ok(isAssociated).build();
    }

    @Path("/feedback-stats")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getFeedbackStats(@QueryParam("filterType") Integer filterType) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        StatsResponseVo response = feedbackService.getFeedbackStats(companyId, loggedInUser, filterType);
        return Response.ok(CustomObjectMapper.getJson(response)).build();
    }

    @Path("/activity-stream")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getActivityStream(@QueryParam("pageNumber") Integer page, @QueryParam("pageSize") Integer maxResults) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        User loggedInUser = authenticationContext.getUser();

        int pageI = (page == null || page == 0) ? 0 : page;
        int size = (maxResults == null || maxResults == 0) ? 25 : maxResults;
        PageRequest pageReq = PageRequest.of(pageI, size);

        Page<ActivityResponseVo<FeedbackActivity>> response = feedbackService.getActivityStream(companyId, loggedInUser, pageReq);
        return Response.ok(CustomObjectMapper.getJson(response)).build();
    }

    @Path("/slack-channels/list")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getSlackChannels() {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        ValidationResult result = new ValidationResult();

        if (FeedbackPermission.hasManageSetting(loggedInUser)) {
            SlackUser slackUser = slackIntegrationService.getSlackUser(authenticationContext.getUser().getId(), companyId);
            List<Pair<String, String>> channels = slackIntegrationService.getPublicChannels(companyId, slackUser.getSlackUserID());

            // The ArrayNode is returned as the entity directly and left to the JSON provider,
            // instead of being serialized to a string as most endpoints here do.
            ArrayNode arrObject = CustomObjectMapper.getMapper().createArrayNode();
            ObjectNode none = CustomObjectMapper.getMapper().createObjectNode();
            none.put("id", "None");
            none.put("name", "None");
            arrObject.add(none);

            for (Pair<String, String> pair : channels) {
                ObjectNode resObject = CustomObjectMapper.getMapper().createObjectNode();
                resObject.put("id", pair.getValue0());
                resObject.put("name", pair.getValue1());
                arrObject.add(resObject);
            }
            return Response.ok(arrObject).build();
        }
        result.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.manage.settings.permission.error"));
        return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
    }

    @Path("/get-slack-channel")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getSelectedSlackChannel() {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        ValidationResult result = new ValidationResult();
        if (FeedbackPermission.hasManageSetting(loggedInUser)) {
            Optional<Pair<String, String>> selectedSlackChannelOpt = slackIntegrationService.getSelectedSlackChannel(companyId);
            ObjectNode resObject = CustomObjectMapper.getMapper().createObjectNode();
            selectedSlackChannelOpt.ifPresent(value -> {
                resObject.put(LABEL, value.getValue0());
                resObject.put(VALUE, value.getValue1());
            });

            return Response.ok(resObject).build();
        }
        result.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.manage.settings.permission.error"));
        return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
    }

    @Path("/update-slack-channel")
    @POST
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response updateSlackChannel(String payload) throws IOException {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        JsonNode jsonPayload = CustomObjectMapper.getMapper().readTree(payload);
        String slackChannelName = jsonPayload.has(LABEL) ? jsonPayload.get(LABEL).asText() : null;
        String slackChannelId = jsonPayload.has(VALUE) ? jsonPayload.get(VALUE).asText() : null;
        Response res = null;
        ServiceResponse<Boolean> serviceResponse = slackIntegrationService.updateSlackChannel(companyId, loggedInUser, slackChannelName, slackChannelId);

        if (serviceResponse.hasAnyErrors()) {
            res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
        } else {
            res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        }

        return res;
    }

    @GET
    @Path("/resource/{resourceId}/{type}")
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getResource(@PathParam("resourceId") Long resourceId, @PathParam("type") String type) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        boolean isRsesourceAssociated = feedbackService.isResourceAssociatedWithFeedback(companyId, String.valueOf(resourceId), type);
        if (ResourceTypes.OBJECTIVE.name().equals(type) && isRsesourceAssociated) {
            // The forFeedBackResource flag tells the objective converter that the objective is
            // being loaded for this feedback resource.
            ObjectiveConverterConfig objConfig = new ObjectiveConverterConfig();
            objConfig.setForFeedBackResource(true);
            ServiceResponse<Objective> response = objectiveService.findById(companyId, loggedInUser, resourceId, objConfig);
            return CommonUtils.getResponse(response);
        } else if (ResourceTypes.KEY_RESULT.name().equals(type) && isRsesourceAssociated) {
            ServiceResponse<KeyResult> response = keyResultService.findById(companyId, loggedInUser, resourceId, true);
            return CommonUtils.getResponse(response);
        }
        return Response.status(Status.BAD_REQUEST).build();
    }

    @Path("/setting/default-visibility")
    @POST
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response saveDefaultVisibility(String payload) {
        DefaultVisibilityVo visibility = CustomObjectMapper.getObject(payload, DefaultVisibilityVo.class);
        if (visibility != null) {
            User loggedInUser = authenticationContext.getUser();
            Long companyId = loggedInUser.getCompanyId();

            ServiceResponse<Setting> response = feedbackService.saveDefaultVisibility(companyId, loggedInUser, visibility);
            return CommonUtils.getResponse(response);
        }
        return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
    }

    @Path("/feedback-suggetion")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getFeedbackSuggetion() {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        FeedbackSuggetionVo response = feedbackService.getFeedbackSuggetion(companyId, loggedInUser);
        return Response.ok(CustomObjectMapper.getJson(response)).build();
    }

    @Path("/created/across-org-chart")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getCreationAcrossTheOrganizationChartData(@QueryParam("filter") Integer filterType) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        ServiceResponse<List<List<Object>>> response = feedbackService.getCreationAcrossTheOrganizationChartData(companyId, loggedInUser, filterType);
        return CommonUtils.getResponse(response);
    }

    @Path("/created/per-user-chart")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getAveFeedCreatedPerUsrChartData(@QueryParam("filter") Integer filterType) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        ServiceResponse<List<List<Object>>> response = feedbackService.getAveFeedCreatedPerUsrChartData(companyId, loggedInUser, filterType);
        return CommonUtils.getResponse(response);
    }

    @Path("/created/tag-distribution-chart")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getTagDistributionChartData(@QueryParam("filter") Integer filterType) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        ServiceResponse<List<TagStatsResponseVo>> response = feedbackService.getTagDistributionChartData(companyId, loggedInUser, filterType);
        return CommonUtils.getResponse(response);
    }

    @Path("/created/across-teams-chart")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getFbCreatedAcrossTeamChart(@QueryParam("filter") Integer filterType) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        ServiceResponse<List<FbCreateAcrossTeamResponse>> res = feedbackService.getFbCreateAcrossTeamChart(companyId, loggedInUser, filterType);
        return CommonUtils.getResponse(res);
    }

    @Path("/created/top-users")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getFbCreatedTopUsers(@QueryParam("filter") Integer filterType) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        ServiceResponse<List<Map<String, Object>>> res = feedbackService.getFbCreatedTopUsers(companyId, loggedInUser, filterType);
        return CommonUtils.getResponse(res);
    }

    @Path("/created/label-distribution-chart")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getLabelDistributionChartData(@QueryParam("filter") Integer filterType) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        ServiceResponse<List<List<Object>>> response = feedbackService.getLabelDistributionChartData(companyId, loggedInUser, filterType);
        return CommonUtils.getResponse(response);
    }

    @Path("/created/per-designation-chart")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getFbCreatedPerDesignationChart(@QueryParam("filter") Integer filterType) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        ServiceResponse<List<List<Object>>> res = feedbackService.getFbCreatedPerDesignationChart(companyId, loggedInUser, filterType);
        return CommonUtils.getResponse(res);

    }

    @Path("/feedback-direct-report-stats")
    @GET
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response getFeedbackDirectReportStats(@QueryParam("pageNumber") @DefaultValue("0") Integer pageNumber,
                                                 @QueryParam("pageSize") @DefaultValue("5") Integer pageSize,
                                                 @QueryParam("sortBy") @DefaultValue("displayName") String sortBy,
                                                 @QueryParam("sortDirection") @DefaultValue("ASC") String sortDirection,
                                                 @QueryParam("filter") Integer filterType) {
        Long companyId = authenticationContext.getUser().getCompanyId();
        UserVo loggedInUser = authenticationContext.getUser();
        Direction dir = Direction.ASC;
        try {
            if (StringUtils.isNotBlank(sortDirection)) {
                dir = Direction.fromString(sortDirection);
            }

        } catch (IllegalArgumentException e) {
            // unknown direction: keep ascending
        }
        sortBy = StringUtils.isNotBlank(sortBy) ? sortBy : "displayName";
        Sort sort = Sort.by(dir, sortBy);
        // pageNumber and pageSize are taken as given, with no zero handling, unlike list. A
        // present but non-numeric value is rejected by JAX-RS before this method runs.
        PageRequest pageable = PageRequest.of(pageNumber, pageSize, sort);
        Page<FeedbackDirectReportsVo> response = feedbackService.getFeedbackDirectReportStats(companyId, loggedInUser, pageable, filterType);
        return Response.ok(CustomObjectMapper.getJson(response)).build();

    }

}
