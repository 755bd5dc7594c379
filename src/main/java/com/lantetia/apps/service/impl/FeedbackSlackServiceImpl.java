/*
 * Turns Slack interactions into feedback records and Slack replies. It adds comments to existing
 * feedback, creates feedback that answers a feedback request, and lists tags and labels as id/name
 * string pairs. Both create paths convert the user's plain text to stored JSON through the render
 * service and set the security context for the acting user before calling the feedback services.
 * They reply over Slack only when the service response carries no errors. The two listing methods
 * read and reshape data without writing anything.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.FeedbackConverterConfig;
import com.lantetia.apps.converter.config.FeedbackRequestConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.service.FeedbackCommentService;
import com.lantetia.apps.service.FeedbackRequestService;
import com.lantetia.apps.service.FeedbackService;
import com.lantetia.apps.service.FeedbackTagService;
import com.lantetia.apps.service.common.AppSecurityContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.slack.FeedbackSlackService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.service.slack.command.SlackBlockKitBuilder;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.feedback.FeedbackCommentVo;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;
import com.lantetia.apps.vo.feedback.FeedbackTagVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;
import com.lantetia.apps.vo.slack.Block;
import com.lantetia.apps.vo.slack.BlockMessage;
import com.lantetia.apps.vo.slack.SlackMessage;
import com.lantetia.apps.vo.slack.SlackUser;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.javatuples.Pair;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
public class FeedbackSlackServiceImpl implements FeedbackSlackService {

    private final AdfRenderService adfRenderService;
    private final FeedbackService feedbackService;
    private final FeedbackRequestService feedbackRequestService;
    private final FeedbackTagService feedbackTagService;
    private final FeedbackCommentService feedbackCommentService;
    private final SlackIntegrationService slackIntegrationService;
    private final AppSecurityContext appSecurityContext;
    private final I18n i18n;

    @Inject
    public FeedbackSlackServiceImpl(AdfRenderService adfRenderService, FeedbackService feedbackService,
                                    FeedbackTagService feedbackTagService, FeedbackRequestService feedbackRequestService,
                                    FeedbackCommentService feedbackCommentService,
                                    SlackIntegrationService slackIntegrationService,
                                    AppSecurityContext appSecurityContext, I18n i18n) {
        this.adfRenderService = adfRenderService;
        this.feedbackService = feedbackService;
        this.feedbackRequestService = feedbackRequestService;
        this.feedbackTagService = feedbackTagService;
        this.feedbackCommentService = feedbackCommentService;
        this.slackIntegrationService = slackIntegrationService;
        this.appSecurityContext = appSecurityContext;
        this.i18n = i18n;
    }

    /**
     * Posts a comment as the given user. If the feedback id does not resolve for this company, the
     * user is sent an invalid-feedback message and no comment is created.
     */
    public void createComment(Long companyId, Long feedbackId, String message, User user) {

        Optional<Feedback> feedbackOpt =
                feedbackService.findById(companyId, feedbackId, new FeedbackConverterConfig());

        if (!feedbackOpt.isPresent()) {
            SlackMessage slackMessage = new SlackMessage();
            slackMessage.setText(i18n.getText("com.lantetia.apps.feedback.service.feedback.invalid"));
            slackIntegrationService.sendMessageToUser(slackMessage, user.getCompanyId(), user.getId());
            return;
        }

        Feedback feedback = feedbackOpt.get();

        // The Slack text is converted to JSON before storing, so the comment field holds the
        // converted form, not the plain message.
        String comment = adfRenderService.textToJson(message);

        FeedbackCommentVo feedbackCommentVo = new FeedbackCommentVo();
        feedbackCommentVo.setComment(comment);
        feedbackCommentVo.setUser(user);
        feedbackCommentVo.setFeedbackId(feedback.getId());
        feedbackCommentVo.setIsSystemEvent(Boolean.FALSE);

        // Set for this company and user before the create call, so anything that call reads from
        // the security context sees the commenting user.
        appSecurityContext.setSecurityContext(companyId, user);

        ServiceResponse<FeedbackComment> create = feedbackCommentService.create(companyId, user, feedbackCommentVo);

        // When the response has errors no reply is sent, so the user gets no confirmation. On
        // success a fixed localized message goes directly to the user.
        if (!create.hasAnyErrors()) {
            SlackMessage slackMessage = new SlackMessage();
            slackMessage.setText(i18n.getText("com.lantetia.apps.slack.feedback.comment.msg"));
            slackIntegrationService.sendMessageToUser(slackMessage, user.getCompanyId(), user.getId());
        }
    }

    /**
     * Creates feedback answering the request feedbackReqId. The recipient and resource come from
     * that request and the author is user. ts and channelId identify the Slack message that is
     * replaced by a confirmation on success.
     */
    public void createFeedback(Long feedbackReqId, String message, Long visibility, Long tagId, List<Long> labelsIds,
                               User user, String ts, String channelId) {

        // Configures how the request's feedbackFor user is converted; that user is read just below
        // and copied onto the new feedback.
        FeedbackRequestConverterConfig feedbackRequestConverterConfig = new FeedbackRequestConverterConfig();
        feedbackRequestConverterConfig.setFeedbackForConverterConfig(new UserConverterConfig());

        FeedbackRequest request = feedbackRequestService.findById(user.getCompanyId(), feedbackReqId,
                feedbackRequestConverterConfig);

        User feedbackFor = request.getFeedbackFor();

        String resourceId = request.getResourceId();

        appSecurityContext.setSecurityContext(user.getCompanyId(), user);

        UserVo creator = UserVo.populate(user);

        FeedbackVo feedbackVo = new FeedbackVo();
        feedbackVo.setCompanyId(user.getCompanyId());
        feedbackVo.setCreator(creator);
        feedbackVo.setFeedbackFor(feedbackFor);
        feedbackVo.setFeedbackRequest(FeedbackRequestVo.populate(request));
        feedbackVo.setResourceId(resourceId);
        feedbackVo.setVisibility(visibility);
        // Resource type is set only when the request has no resource. StringUtils.isBlank treats
        // null, empty and whitespace-only as blank, so " " gives INDEPENDENT. A non-blank id
        // leaves the type unset here.
        if (StringUtils.isBlank(resourceId)) {
            feedbackVo.setResourceType(ResourceTypes.INDEPENDENT.name());
        }

        // Labels are bare objects carrying only id, company and type, and the tag below carries
        // only its id. labelsIds must not be null, since the loop iterates it directly. An empty
        // list gives feedback with no labels.
        Set<Label> labels = new LinkedHashSet<>();
        for (Long labelId : labelsIds) {
            Label label = new LabelVo();
            label.setCompanyId(user.getCompanyId());
            label.setId(labelId);
            label.setType(Label.FEEDBACK_LABEL);
            labels.add(label);
        }

        feedbackVo.setLabels(labels);

        FeedbackTag feedbackTag = new FeedbackTagVo();

        feedbackTag.setId(tagId);

        feedbackVo.setTag(feedbackTag);

        feedbackVo.setMessage(adfRenderService.textToJson(message));

        // Marks the feedback as created through the Slack app rather than another channel.
        feedbackVo.setCreationChannel("slackApp");

        ServiceResponse<Feedback> create = feedbackService.create(user.getCompanyId(), creator, feedbackVo);

        // Looked up whether or not creation succeeded. Its team's bot access token authorizes the
        // message update below.
        SlackUser slackUser = slackIntegrationService.getSlackUser(user.getId(), user.getCompanyId());

        if (!create.hasAnyErrors()) {

            // On success the Slack message at channelId and ts is updated, with its blocks
            // replaced by a single confirmation section. On failure nothing is sent to Slack.
            BlockMessage slackMessage = new BlockMessage();
            slackMessage.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
            List<String> slackUserIds = new LinkedList<>();
            slackUserIds.add(channelId);
            slackMessage.setSlackUserId(slackUserIds);
            slackMessage.setTs(ts);

            Block section = SlackBlockKitBuilder.INSTANCE.getSection("Your feedback has been successfully submitted.");

            List<Block> blocks = new LinkedList<>();
            blocks.add(section);

            slackMessage.setBlocks(blocks);

            slackIntegrationService.updateChatMessage(slackMessage);


        }
    }


    /**
     * Returns only the first page of active tags, at most 50, as pairs of id string and name. For
     * example, a tag with id 7 named Praise becomes ("7", "Praise"). Active tags beyond the first
     * 50 are not listed.
     */
    public List<Pair<String, String>> getTags(Long companyId) {
        List<Pair<String, String>> output = new LinkedList<>();

        PageRequest req = PageRequest.of(0, 50);

        Page<FeedbackTag> findAll = feedbackTagService.findAllActive(companyId, req);

        for (FeedbackTag feedbackTag : findAll.getContent()) {
            output.add(Pair.with(feedbackTag.getId().toString(), feedbackTag.getName()));
        }

        return output;
    }

    /**
     * Builds the same pair shape as getTags, but without paging: every label that
     * feedbackService.findLabels returns is included, in the order returned.
     */
    public List<Pair<String, String>> getLabels(Long companyId) {
        List<Pair<String, String>> output = new LinkedList<>();

        List<Label> findLabels = feedbackService.findLabels(companyId);

        for (Label label : findLabels) {
            output.add(Pair.with(label.getId().toString(), label.getName()));
        }

        return output;
    }
}
