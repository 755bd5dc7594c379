/*
 * Builds a Slack attachment announcing a feedback request sent to the reader. The constructor
 * fills the title, text, pretext, message body, date and footer from the request. It then calls
 * addResource, which adds one labelled field for a linked issue, objective or key result. The
 * pretext uses Slack's <url|label> link form to point at the requester's and the subject's
 * directory profiles.
 */
package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.vo.slack.Attachment;

import org.apache.commons.lang3.StringUtils;

public class SlackFeedbackReq extends Attachment {

	public SlackFeedbackReq(FeedbackRequest feedbackRequest, I18n i18n, RouteHelper routeHelper,
			AdfRenderService renderService) {
		setTitle(i18n.getText("com.lantetia.apps.slack.feedback.title.text"));
		setText(i18n.getText("com.lantetia.apps.slack.feedback.requested"));
		setCreationDate(feedbackRequest.getCreated());

		// The company-specific route prefix is shared by both profile links below, so both resolve
		// within the requester's company.
		String route = routeHelper.getRouteWithoutContext(feedbackRequest.getCreator().getCompanyId());
		// Display names are inserted unescaped into the link labels.
		super.setPretext("<" + route + "company-directory?ac.id=" + feedbackRequest.getCreator().getId()
				+ "&ac.isuserprofile=true|" + feedbackRequest.getCreator().getDisplayName() + "> requested feedback about <" + route
				+ "company-directory?ac.id=" + feedbackRequest.getFeedbackFor().getId() + "&ac.isuserprofile=true|"
				+ feedbackRequest.getFeedbackFor().getDisplayName() + "> from you.");
		super.setMessage(renderService.jsonToText(feedbackRequest.getMessage()));
		super.setCreationDate(feedbackRequest.getCreated());
		super.setFooter(i18n.getText("com.lantetia.apps.slack.feedback.requested"));
		// Only a non-blank resource id triggers a lookup; getResource may still return null, which
		// addResource ignores.
		if (StringUtils.isNotBlank(feedbackRequest.getResourceId())) {
			addResource(feedbackRequest.getCreator().getCompanyId(), feedbackRequest.getResource(), i18n);
		}
	}

	public void addResource(Long companyId, ResourceDetails resource, I18n i18n) {
		if (resource != null) {
			// abbreviate caps key plus title at 50 characters including the ellipsis, so "ABC-1"
			// and a 60-character title become 47 characters plus "...".
			String value = i18n.getText("com.lantetia.apps.slack.resource.field.text",
					new Object[] { resource.getSelfUrl(),
							StringUtils.abbreviate(resource.getKey() + " " + resource.getTitle(), 50) });
			// The type string must equal the enum constant name exactly; any other type adds no
			// field.
			if (ResourceTypes.ISSUE.name().equals(resource.getType())) {
				addField(i18n.getText("com.lantetia.apps.jira.issue.text"), value, true);
			} else if (ResourceTypes.OBJECTIVE.name().equals(resource.getType())) {
				addField(i18n.getText("com.lantetia.apps.okr.objective"), value, true);
			} else if (ResourceTypes.KEY_RESULT.name().equals(resource.getType())) {
				addField(i18n.getText("com.lantetia.apps.okr.kr"), value, true);
			}
		}
	}
}
