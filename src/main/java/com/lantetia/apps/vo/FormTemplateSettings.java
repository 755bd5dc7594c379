/*
 * Holds the settings of a form template: message keys for its name and descriptions, workflow ids,
 * question section and setting enums, and the supported workflows. FormTemplateVo fills it from
 * the template's JSON setting text and then sets sectionsList from the section enums.
 * getSupportedWorkflowsJson turns the workflow list back into a JSON array string.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.FormSettingsEnum;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public class FormTemplateSettings {
  private String nameKey;
  private String shortDescKey;
  private String longDescKey;
  private Long[] workflowIds;
  private FormQuestionSectionsEnum[] sections;
  private FormSettingsEnum[] showSettings;
  private List<Workflow> supportedWorkflows;
  private List<SectionVo> sectionsList;

  public List<SectionVo> getSectionsList() {
    return sectionsList;
  }

  public void setSectionsList(List<SectionVo> sectionsList) {
    this.sectionsList = sectionsList;
  }

  public String getNameKey() {
    return nameKey;
  }
  public void setNameKey(String nameKey) {
    this.nameKey = nameKey;
  }
  public String getShortDescKey() {
    return shortDescKey;
  }
  public void setShortDescKey(String shortDescKey) {
    this.shortDescKey = shortDescKey;
  }
  public String getLongDescKey() {
    return longDescKey;
  }
  public void setLongDescKey(String longDescKey) {
    this.longDescKey = longDescKey;
  }
  public Long[] getWorkflowIds() {
    return workflowIds;
  }
  public void setWorkflowIds(Long[] workflowIds) {
    this.workflowIds = workflowIds;
  }
  public FormQuestionSectionsEnum[] getSections() {
    return sections;
  }
  public void setSections(FormQuestionSectionsEnum[] sections) {
    this.sections = sections;
  }
  public FormSettingsEnum[] getShowSettings() {
    return showSettings;
  }
  public void setShowSettings(FormSettingsEnum[] showSettings) {
    this.showSettings = showSettings;
  }
  public List<Workflow> getSupportedWorkflows() {
    return supportedWorkflows;
  }
  /**
   * Builds an array with one object per workflow, in list order, holding its name, id and
   * displayName. Two workflows give a two-element array, and an empty list gives []. The list must
   * be non-null, or the loop throws.
   */
  public String getSupportedWorkflowsJson()
  {
    ObjectMapper mapper = new ObjectMapper();
    ObjectNode obj = mapper.createObjectNode();
    // obj serves only as a factory for the array node and is never returned.
    ArrayNode arr = obj.arrayNode();
    for(Workflow w : supportedWorkflows) {
      ObjectNode wjson = mapper.createObjectNode();
      wjson.put("name", w.getName());
      wjson.put("id", w.getId());
      wjson.put("displayName", w.getDisplayName());
      arr.add(wjson);
    }
    return arr.toString();
  }
  public void setSupportedWorkflows(List<Workflow> supportedWorkflows) {
    this.supportedWorkflows = supportedWorkflows;
  }

  
}
