/*
 * Builds a Slack attachment announcing a feedback request. Title, text and footer come from i18n,
 * and adfRenderService turns the message from its JSON document into text. The pretext links both
 * the requester and the person the feedback is about to their company-directory profiles. A
 * resource field is added only for requests that reference a resource.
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

  public SlackFeedbackReq(FeedbackRequest fbRequest, I18n i18n, RouteHelper routeHelper,
          AdfRenderService adfRenderService) {
    this.setTitle(i18n.getText("com.lantetia.apps.slack.feedback.title.text"));
    this.setText(i18n.getText("com.lantetia.apps.slack.feedback.requested"));
    this.setCreationDate(fbRequest.getCreated());
    String route = routeHelper.getRouteWithoutContext(fbRequest.getCreator().getCompanyId());
    // Uses Slack's <url|label> link form; e.g. route R/ and creator id 5 give
    // <R/company-directory?ac.id=5&ac.isuserprofile=true|name>. Both links use the route for the
    // creator's company.
    this.setPretext("<" + route + "company-directory?ac.id=" + fbRequest.getCreator().getId() + "&ac.isuserprofile=true|"
            + fbRequest.getCreator().getDisplayName() + "> requested feedback about " + "<" + route
            + "company-directory?ac.id=" + fbRequest.getFeedbackFor().getId() + "&ac.isuserprofile=true|"
            + fbRequest.getFeedbackFor().getDisplayName() + "> from you.");
    this.setMessage(adfRenderService.jsonToText(fbRequest.getMessage()));
    this.setCreationDate(fbRequest.getCreated());
    this.setFooter(i18n.getText("com.lantetia.apps.slack.feedback.requested"));
    if (StringUtils.isNotBlank(fbRequest.getResourceId())) {
      addResource(fbRequest.getCreator().getCompanyId(), fbRequest.getResource(), i18n);

    }
  }

  /**
   * Adds nothing for a null resource or for a type other than issue, objective or key result. The
   * value is the localized link text, with key plus title cut to 50 characters.
   */
  public void addResource(Long companyId, ResourceDetails resource, I18n i18n) {
    if (resource != null) {
      String value = i18n.getText("com.lantetia.apps.slack.resource.field.text", resource.getSelfUrl(),
              StringUtils.abbreviate(resource.getKey() + " " + resource.getTitle(), 50));
      if (ResourceTypes.ISSUE.name().equals(resource.getType())) {
        this.addField(i18n.getText("com.lantetia.apps.jira.issue.text"), value, true);
      } else if (ResourceTypes.OBJECTIVE.name().equals(resource.getType())) {
        this.addField(i18n.getText("com.lantetia.apps.okr.objective"), value, true);
      } else if (ResourceTypes.KEY_RESULT.name().equals(resource.getType())) {
        this.addField(i18n.getText("com.lantetia.apps.okr.kr"), value, true);
      }
    }
  }  
}
