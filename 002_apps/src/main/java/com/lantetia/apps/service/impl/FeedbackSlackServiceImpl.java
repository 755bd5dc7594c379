/*
 * Handles feedback actions arriving from Slack. It adds a comment to an existing feedback, creates
 * feedback in answer to a feedback request, and lists tags and labels as id/name string pairs.
 * Before saving, plain message text is converted through adfRenderService.textToJson. Both write
 * paths set the security context for the acting user before calling the feedback services. They
 * then report back through SlackIntegrationService: a direct message after a comment, or an
 * in-place update of the original chat message after new feedback.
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
    public FeedbackSlackServiceImpl(final AdfRenderService adfRenderService,
                                    final FeedbackService feedbackService,
                                    final FeedbackTagService feedbackTagService,
                                    final FeedbackRequestService feedbackRequestService,
                                    final FeedbackCommentService feedbackCommentService,
                                    final SlackIntegrationService slackIntegrationService,
                                    final AppSecurityContext appSecurityContext, I18n i18n) {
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
     * Looks up the feedback within companyId. If it is missing, the user gets the i18n "invalid"
     * text and nothing is saved. Otherwise the comment is saved with isSystemEvent false. The
     * confirmation is sent only when the create response has no errors; if it has errors, no
     * message goes out.
     */
    @Override
    public void createComment(Long companyId, Long feedbackId, String message, User user) {
        final FeedbackConverterConfig config = new FeedbackConverterConfig();
        final Optional<Feedback> instance = feedbackService.findById(companyId, feedbackId, config);
        if (!instance.isPresent()) {
            final SlackMessage slackMessage = new SlackMessage();
            slackMessage.setText(i18n.getText("com.lantetia.apps.feedback.service.feedback.invalid"));
            // Replies are addressed by user.getCompanyId() and user.getId(), not by the companyId
            // argument.
            slackIntegrationService.sendMessageToUser(slackMessage, user.getCompanyId(), user.getId());
            return;
        }
        final Feedback feedback = instance.get();
        final String comment = adfRenderService.textToJson(message);
        final FeedbackCommentVo feedbackCommentVo = new FeedbackCommentVo();
        feedbackCommentVo.setComment(comment);
        feedbackCommentVo.setUser(user);
        feedbackCommentVo.setFeedbackId(feedback.getId());
        feedbackCommentVo.setIsSystemEvent(Boolean.FALSE);
        // The security context is set before the create call, so it is already in place while
        // feedbackCommentService.create runs.
        appSecurityContext.setSecurityContext(companyId, user);
        final ServiceResponse<FeedbackComment> create = feedbackCommentService.create(companyId, user, feedbackCommentVo);
        if (!create.hasAnyErrors()) {
            final SlackMessage slackMessage = new SlackMessage();
            slackMessage.setText(i18n.getText("com.lantetia.apps.slack.feedback.comment.msg"));
            slackIntegrationService.sendMessageToUser(slackMessage, user.getCompanyId(), user.getId());
        }
    }

    /**
     * Creates feedback for the user named in the feedback request, under the acting user's
     * company, with creation channel "slackApp". On success it replaces the Slack message
     * identified by channelId and ts with a confirmation.
     */
    @Override
    public void createFeedback(Long feedbackReqId, String message, Long visibility,
                               Long tagId, List<Long> labelsIds, User user, String ts, String channelId) {
        final FeedbackRequestConverterConfig feedbackRequestConverterConfig = new FeedbackRequestConverterConfig();
        // Asks the request converter to also build the feedbackFor user, which is copied onto the
        // new feedback below.
        feedbackRequestConverterConfig.setFeedbackForConverterConfig(new UserConverterConfig());
        final FeedbackRequest request = feedbackRequestService.findById(user.getCompanyId(), feedbackReqId, feedbackRequestConverterConfig);
        final User feedbackFor = request.getFeedbackFor();
        final String resourceId = request.getResourceId();
        appSecurityContext.setSecurityContext(user.getCompanyId(), user);
        final UserVo creator = UserVo.populate(user);
        final FeedbackVo feedbackVo = new FeedbackVo();
        feedbackVo.setCompanyId(user.getCompanyId());
        feedbackVo.setCreator(creator);
        feedbackVo.setFeedbackFor(feedbackFor);
        feedbackVo.setResourceId(resourceId);
        feedbackVo.setVisibility(visibility);
        // A resource id that is null, empty or whitespace marks the feedback as INDEPENDENT;
        // otherwise the resource type is not set here.
        if (StringUtils.isBlank(resourceId)) {
            feedbackVo.setResourceType(ResourceTypes.INDEPENDENT.name());
        }
        final Set<Label> labels = new LinkedHashSet<>();
        // Each label is a stub holding only company, id and feedback type, and the LinkedHashSet
        // keeps the order of labelsIds. An empty list gives an empty label set.
        for (final Long labelId : labelsIds) {
            final Label label = new LabelVo();
            label.setCompanyId(user.getCompanyId());
            label.setId(labelId);
            label.setType(Label.FEEDBACK_LABEL);
            labels.add(label);
        }
        feedbackVo.setLabels(labels);
        // The tag is likewise a stub with only its id set.
        final FeedbackTag feedbackTag = new FeedbackTagVo();
        feedbackTag.setId(tagId);
        feedbackVo.setTag(feedbackTag);
        feedbackVo.setMessage(adfRenderService.textToJson(message));
        feedbackVo.setCreationChannel("slackApp");
        final ServiceResponse<Feedback> create = feedbackService.create(user.getCompanyId(), creator, feedbackVo);
        final SlackUser slackUser = slackIntegrationService.getSlackUser(user.getId(), user.getCompanyId());
        if (!create.hasAnyErrors()) {
            final BlockMessage slackMessage = new BlockMessage();
            // The bot access token of the user's Slack team is set on the message. channelId and
            // ts together identify which existing chat message updateChatMessage replaces.
            slackMessage.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
            final List<String> slackUserIds = new LinkedList<>();
            slackUserIds.add(channelId);
            slackMessage.setSlackUserId(slackUserIds);
            slackMessage.setTs(ts);
            final Block section = SlackBlockKitBuilder.INSTANCE.getSection("Your feedback has been successfully submitted.");
            final List<Block> blocks = new LinkedList<>();
            blocks.add(section);
            slackMessage.setBlocks(blocks);
            slackIntegrationService.updateChatMessage(slackMessage);
        }
    }

    /**
     * Returns at most the first 50 active tags (page 0, size 50) as id-string and name pairs, in
     * the order the page returns them.
     */
    @Override
    public List<Pair<String, String>> getTags(Long companyId) {
        final List<Pair<String, String>> output = new LinkedList<>();
        final PageRequest req = PageRequest.of(0, 50);
        final Page<FeedbackTag> findAll = feedbackTagService.findAllActive(companyId, req);
        for (final FeedbackTag feedbackTag : findAll.getContent()) {
            output.add(Pair.with(feedbackTag.getId().toString(), feedbackTag.getName()));
        }
        return output;
    }

    /**
     * Returns every label from feedbackService.findLabels as id-string and name pairs, with no
     * paging or limit.
     */
    @Override
    public List<Pair<String, String>> getLabels(Long companyId) {
        final List<Pair<String, String>> output = new LinkedList<>();
        final List<Label> findLabels = feedbackService.findLabels(companyId);
        for (final Label label : findLabels) {
            output.add(Pair.with(label.getId().toString(), label.getName()));
        }
        return output;
    }
}
