/*
 * Builds a Slack message attachment for one feedback item. The constructor fills pretext, author,
 * tag color, footer and creation date on the Attachment base and queues titled fields, and toJSON
 * adds those fields under "fields". Fields keep insertion order: tag, then resource, then labels,
 * followed by any added later through addReceiver or addDescription. Field titles come from i18n,
 * which must be set before any add method runs.
 */
package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.slack.Attachment;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SlackFeedbackMsg extends Attachment {

  private I18n i18n;
  private AdfRenderService adfRenderService;
    
  /**
   * May hold null entries from addResource; toJSON drops those and any field whose value is blank.
   */
  private List<Field> fields =            new ArrayList<Field>(3);
  
  private class Field {

    private String title;
    private String value;
    private Boolean isShort;

    public Field(String title, String value, Boolean isShort) {
      this.title = title;
      this.value = value;
      this.isShort = isShort;
    }

    public ObjectNode toJSON() {
      ObjectNode field = CustomObjectMapper.getMapper().createObjectNode();

      field.put("title", this.title);
      field.put("value", this.value);
      field.put("short", this.isShort);

      return field;
    }

  }

  /**
   * feedback.getCreator() is dereferenced, so it must not be null. The resource field is attempted
   * only when resourceId is not blank, and the tag supplies both a field and the color.
   */
  public SlackFeedbackMsg(Feedback feedback, String text, I18n i18n) {
    this.i18n = i18n;
    this.setPretext(text);
    this.setAuthorName(feedback.getCreator().getDisplayName());
    FeedbackTag tags = feedback.getTag();
    if(tags != null){
      addTags(tags.getName());
    }
    if(StringUtils.isNotBlank(feedback.getResourceId())){
      addResource(feedback.getResource());
    }
    if(feedback.getLabels() != null && !feedback.getLabels().isEmpty()) {
      addLabels(feedback.getLabels());
    }
    if(tags != null){
      this.setColor(tags.getColorCode());
    }
    this.setFooter(i18n.getText("com.lantetia.apps.slack.feedback.shared"));
    this.setCreationDate(feedback.getCreated());
  }

  public void addTags(String value) {
    Field tagField = new Field(i18n.getText("com.lantetia.apps.slack.feedback.tag"), value, true);
    fields.add(tagField);
  }
  
  public void addLabels(Set<? extends Label> labels) {
    List<String> labelsString=new ArrayList<String>();
    for (Label label : labels) {
      labelsString.add(label.getName());
    }
    // Joins names in the set's iteration order, e.g. labels ux and api give "ux, api". An empty
    // set gives an empty string, which toJSON leaves out.
    final String joinList = labels.stream().map(Label::getName).collect(Collectors.joining(", "));
        
    Field tagField = new Field(i18n.getText("com.lantetia.apps.slack.feedback.labels.text"), joinList, true);
    fields.add(tagField);
  }
  
  public void addResource(ResourceDetails resource) {
    Field labelField=null;
    String value = null;
    if (resource != null) {
      // abbreviate caps key plus title at 50 characters, e.g. a 60-character string becomes its
      // first 47 characters plus "...".
      value = i18n.getText("com.lantetia.apps.slack.resource.field.text", resource.getSelfUrl(),
                StringUtils.abbreviate(resource.getKey() + " " + resource.getTitle(), 50));
      // Any type other than the three checked here leaves labelField null.
      if (ResourceTypes.ISSUE.name().equals(resource.getType())) {
        labelField = new Field(i18n.getText("com.lantetia.apps.jira.issue.text"), value, true);
      } else if (ResourceTypes.OBJECTIVE.name().equals(resource.getType())) {
        labelField = new Field(i18n.getText("com.lantetia.apps.okr.objective"), value, true);
      } else if (ResourceTypes.KEY_RESULT.name().equals(resource.getType())) {
        labelField = new Field(i18n.getText("com.lantetia.apps.okr.kr"), value, true);
      }
    }
    // a null field is skipped in toJSON
    this.fields.add(labelField);
  }
   
  /**
   * Returns this so calls can be chained; the third argument becomes the field's short flag.
   */
  public SlackFeedbackMsg addReceiver(String title, String value, Boolean type) {
    Field tagField = new Field(title, value, type);
    fields.add(tagField);
    return this;
  }

  public void addDescription(String value) {
    // Marked not short, so Slack gives the description a full-width row.
    Field description = new Field(i18n.getText("com.lantetia.apps.slack.feedback.description.text"), value, false);
    fields.add(description);
  }  
  
  @Override
  public ObjectNode toJSON() {
    ObjectNode attachment = super.toJSON();
    ArrayNode fieldArray = attachment.arrayNode();

    for (Field field : fields) {
      if(field != null && StringUtils.isNotBlank(field.value)) {
        fieldArray.add(field.toJSON());  
      }      
    }

    // replace sets "fields" whether or not the base JSON already had that key.
    attachment.replace("fields",fieldArray);
    return attachment;
  }
  
  /**
   * Changes the bundle used by later add calls; titles of fields already queued stay as they were.
   */
  public SlackFeedbackMsg addI18n(I18n i18n) {
    this.i18n = i18n;
    return this;
    
  }

}
