/*
 * Serves four read-only JSON feedback listings, one per tab: given, received, shared and notes.
 * Each endpoint passes its query parameters and a tab constant to buildResponse. buildResponse
 * checks the caller with the feedback validator, turns startAt and maxResults into an id-sorted
 * page, builds a FeedbackFilter and returns the page wrapped by the bean builder. Creator and
 * receiver parameters are comma-separated user keys that getUserIds resolves to ids before
 * filtering. The other list parameters reach the filter as raw strings. Only the shared endpoint
 * lets the caller set superAdminView; the other three always pass false.
 */
package com.lantetia.apps.server.rest.migrated.feedback;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.server.rest.migrated.common.vo.OffsetBasedPageable;
import com.lantetia.apps.server.rest.migrated.common.vo.SearchResultsBean;
import com.lantetia.apps.server.rest.migrated.feedback.validators.FeedbackValidator;
import com.lantetia.apps.server.rest.migrated.feedback.vo.FeedbackBean;
import com.lantetia.apps.server.rest.migrated.feedback.vo.FeedbackBeanBuilder;
import com.lantetia.apps.server.utils.CommonUtil;
import com.lantetia.apps.service.FeedbackService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.atlassian.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Holds no per-request state, so each request reads only the injected final collaborators below.
 */
@Path("/feedback")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class FeedbackResource {

    // Source of the current user; buildResponse dereferences getUser() without a null check, so it
    // must return a user.
    private final AuthenticationContext authenticationContext;
    private final FeedbackValidator feedbackValidator;
    // Used both to reload the logged-in user as an entity and to resolve creator and receiver keys
    // to ids.
    private final UserService userService;
    private final FeedbackService feedbackService;
    // Wraps the fetched page, with the paging values used for the query, into the response body.
    private final FeedbackBeanBuilder feedbackBeanBuilder;

    @Inject
    public FeedbackResource(final AuthenticationContext authenticationContext,
                            final FeedbackValidator feedbackValidator,
                            final UserService userService,
                            final FeedbackService feedbackService,
                            final FeedbackBeanBuilder feedbackBeanBuilder) {
        this.authenticationContext = authenticationContext;
        this.feedbackValidator = feedbackValidator;
        this.userService = userService;
        this.feedbackService = feedbackService;
        this.feedbackBeanBuilder = feedbackBeanBuilder;
    }

    // The given tab always passes superAdminView as false.
    @GET
    @Path("/given")
    @PublicApi
    public Response given(@QueryParam("creator") String creatorCsv,
                          @QueryParam("receiver") String receiverCsv,
                          @QueryParam("resourceId") String resourceIdCsv,
                          @QueryParam("label") String labelCsv,
                          @QueryParam("tag") String tagCsv,
                          @QueryParam("from") String from,
                          @QueryParam("to") String to,
                          @QueryParam("fromModified") String fromModified,
                          @QueryParam("toModified") String toModified,
                          @QueryParam("startAt") final Integer startAt,
                          @QueryParam("maxResults") final Integer maxResults) {
        return buildResponse(Feedback.MY_FEEDBACK_GIVEN_TAB, creatorCsv, receiverCsv,
                resourceIdCsv, labelCsv, tagCsv, from, to, fromModified, toModified, false, startAt, maxResults);
    }

    @GET
    @Path("/received")
    @PublicApi
    public Response received(@QueryParam("creator") String creatorCsv,
                             @QueryParam("receiver") String receiverCsv,
                             @QueryParam("resourceId") String resourceIdCsv,
                             @QueryParam("label") String labelCsv,
                             @QueryParam("tag") String tagCsv,
                             @QueryParam("from") String from,
                             @QueryParam("to") String to,
                             @QueryParam("fromModified") String fromModified,
                             @QueryParam("toModified") String toModified,
                             @QueryParam("startAt") final Integer startAt,
                             @QueryParam("maxResults") final Integer maxResults) {
        return buildResponse(Feedback.MY_FEEDBACK_RECEIVED_TAB, creatorCsv, receiverCsv,
                resourceIdCsv, labelCsv, tagCsv, from, to, fromModified, toModified, false, startAt, maxResults);
    }

    // A missing superAdminView query parameter binds to false, because the parameter is a
    // primitive boolean.
    @GET
    @Path("/shared")
    @PublicApi
    public Response shared(@QueryParam("creator") String creatorCsv,
                           @QueryParam("receiver") String receiverCsv,
                           @QueryParam("resourceId") String resourceIdCsv,
                           @QueryParam("label") String labelCsv,
                           @QueryParam("tag") String tagCsv,
                           @QueryParam("from") String from,
                           @QueryParam("to") String to,
                           @QueryParam("fromModified") String fromModified,
                           @QueryParam("toModified") String toModified,
                           @QueryParam("superAdminView") boolean superAdminView,
                           @QueryParam("startAt") final Integer startAt,
                           @QueryParam("maxResults") final Integer maxResults) {
        return buildResponse(Feedback.MY_FEEDBACK_SHARED_TAB, creatorCsv, receiverCsv,
                resourceIdCsv, labelCsv, tagCsv, from, to, fromModified, toModified, superAdminView, startAt, maxResults);
    }

    // Like given and received, notes never enables superAdminView.
    @GET
    @Path("/notes")
    @PublicApi
    public Response notes(@QueryParam("creator") String creatorCsv,
                          @QueryParam("receiver") String receiverCsv,
                          @QueryParam("resourceId") String resourceIdCsv,
                          @QueryParam("label") String labelCsv,
                          @QueryParam("tag") String tagCsv,
                          @QueryParam("from") String from,
                          @QueryParam("to") String to,
                          @QueryParam("fromModified") String fromModified,
                          @QueryParam("toModified") String toModified,
                          @QueryParam("startAt") final Integer startAt,
                          @QueryParam("maxResults") final Integer maxResults) {
        return buildResponse(Feedback.MY_FEEDBACK_NOTES_TAB, creatorCsv, receiverCsv,
                resourceIdCsv, labelCsv, tagCsv, from, to, fromModified, toModified, false, startAt, maxResults);
    }


    // Shared path of all four endpoints: validate, page, filter, fetch, wrap. The feature check
    // runs first, so a rejected caller triggers no feedback query.
    private Response buildResponse(Integer feedbackType, String creatorCsv, String receiverCsv, String resourceIdCsv,
                                   String labelCsv, String tagCsv, String from, String to, String fromModified,
                                   String toModified, boolean superAdminView, final Integer _startAt, Integer maxResults) {

        // Needs an authenticated request; only the id is taken here and the user is reloaded by id
        // below.
        Long loggedInUserId = authenticationContext.getUser().getId();
        // The company id is passed as null. The Optional may be empty, in which case the filter
        // below gets a null logged-in user.
        Optional<User> loggedInUser = userService.findById(null, loggedInUserId);
        //Feature status check
        ValidationResult result = feedbackValidator.feedbackValidate(loggedInUser);
        if (result.hasAnyErrors()) {
            // A WebApplicationException carrying a built Response makes JAX-RS send that 400 with
            // the validation result as JSON, and the method stops here.
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build());
        }

        // The requested value is replaced by whatever CommonUtil derives from it and 20. The same
        // result is used for the query and the result bean.
        maxResults = CommonUtil.getMaxResults(20, maxResults);
        // A null or negative startAt becomes 0; for example, -5 gives 0 and 40 stays 40.
        int startAt = _startAt != null && _startAt >= 0 ? _startAt : 0;
        // Sorting by id keeps the row order the same from one request to the next, so successive
        // startAt values walk one fixed sequence.
        Sort sort = Sort.by(Sort.Direction.ASC, "id");
        Pageable pageable = new OffsetBasedPageable(Long.valueOf(startAt), maxResults, sort);
        // Creator and receiver keys are resolved to ids here. Tag, label and resource id lists and
        // the four date strings go to the filter unparsed.
        FeedbackFilter filter = FeedbackFilter.init().restStartDate(from).restEndDate(to)
                .creatorsIds(getUserIds(creatorCsv))
                .receiversIds(getUserIds(receiverCsv)).tagsIds(tagCsv).labelsIds(labelCsv)
                .loggedInUser(loggedInUser.isPresent() ? UserVo.populate(loggedInUser.get()) : null)
                .isAdminView(superAdminView).resourceIds(resourceIdCsv).modifiedFromDate(fromModified).modifiedToDate(toModified).build();
        // The tab constant chosen by the endpoint decides which feedback set findAll reads; the
        // company id is again null.
        Page<Feedback> feedbacks = feedbackService.findAll(null, feedbackType, pageable, filter);

        // The builder gets the same startAt and maxResults used for the query along with the page.
        SearchResultsBean<FeedbackBean> output = feedbackBeanBuilder.buildSearchResults(feedbacks, startAt, maxResults);

        // Always 200 on this path; errors leave earlier through the thrown exception.
        return Response.ok().entity(output).build();
    }

    // Returns one id per key, in input order.
    private List<Long> getUserIds(String userkeyCsv) {
        List<Long> ids = new ArrayList<>();
        // A null or blank CSV gives an empty list and makes no lookups.
        if (StringUtils.isNotBlank(userkeyCsv)) {
            List<String> userKeys = StringSplitter.splitToList(userkeyCsv);
            for (String k : userKeys) {

                // One user lookup per key, with no company id.
                Optional<User> u = userService.findByKey(null, k, new UserConverterConfig());
                if (u.isPresent()) {
                    ids.add(u.get().getId());
                } else {
                    // An unknown key adds 0L instead of being dropped, so the list is non-empty
                    // whenever keys were given; for example, "a,b" with b unknown gives [id of a,
                    // 0].
                    ids.add(0L);
                }
            }
        }
        return ids;
    }

}
