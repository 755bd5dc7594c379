/*
 * Builds a Slack message attachment for a shared feedback entry by extending Attachment with a
 * list of titled fields. The constructor fills pretext, author, color, footer and date from the
 * feedback and adds the tag, resource and label fields in that order; callers can append receiver
 * and description fields afterwards. toJSON renders the base attachment and replaces its fields
 * array with the non-null, non-blank entries, in insertion order. Field titles come from the I18n
 * instance held when each add method runs.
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

public class SlackFeedbackMsg extends Attachment{

	private I18n i18n;

	private AdfRenderService adfRenderService;
	
	private List<Field> fields = new ArrayList<>(3);
	
	/**
	 * One attachment field; isShort becomes the short flag that lets Slack place fields side by
	 * side.
	 */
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
	 * feedback.getCreator() must be non-null, and i18n is assigned first because the add calls
	 * below read it for their titles.
	 */
	public SlackFeedbackMsg(Feedback feedback, String pretext, I18n i18n) {
		
		this.i18n = i18n;
		super.setPretext(pretext);
		super.setAuthorName(feedback.getCreator().getDisplayName());
		
		FeedbackTag tags = feedback.getTag();
		if(tags != null) {
			addTags(tags.getName());
		}
		
		// Only a non-blank resource id leads to a resource field; getResource may still be null,
		// and then addResource adds a null entry that toJSON skips.
		if(StringUtils.isNotBlank(feedback.getResourceId())) {
			addResource(feedback.getResource());
		}
		
		if(feedback.getLabels() != null && !feedback.getLabels().isEmpty()) {
			
			addLabels(feedback.getLabels());
		}
		
		if(tags != null) {
			super.setColor(tags.getColorCode());
		}
		
		super.setFooter(i18n.getText("com.lantetia.apps.slack.feedback.shared"));
		super.setCreationDate(feedback.getCreated());
	}

	
	public void addTags(String value) {
		Field tagField = new Field(i18n.getText("com.lantetia.apps.slack.feedback.tag"), value, true);
		fields.add(tagField);
	}

	public void addLabels(Set<? extends Label> labels) {
				
		List<String> labelsString = new ArrayList<>();
		
		for(Label label: labels) {
			
			labelsString.add(label.getName());
		}
		
		// Label names are joined with a comma and a space; for example, labels A and B give "A,
		// B".
		String joinList = labels.stream().map(Label::getName).collect(Collectors.joining(", "));
		Field tagField = new Field(i18n.getText("com.lantetia.apps.slack.feedback.labels.text"), joinList, true);
		fields.add(tagField);
	}
	
	/**
	 * The link text is the key and title joined by a space and shortened by abbreviate to at most
	 * 50 characters; for example, a 60-character text keeps its first 47 characters plus three
	 * dots. A null resource or an unmatched type adds a null field.
	 */
	public void addResource(ResourceDetails resource) {
			
		Field labelField = null;
		String value = null;
		
		if(resource != null) {
			value = i18n.getText("com.lantetia.apps.slack.resource.field.text",
					                       new Object[] {
					                    		   resource.getSelfUrl(), 
					                    		   StringUtils.abbreviate(resource.getKey() + " " + resource.getTitle(), 50)
					                    	   });
			if(ResourceTypes.ISSUE.name().equals(resource.getType())){			
				labelField = new Field(i18n.getText("com.lantetia.apps.jira.issue.text"), value, true);						
			}else  if(ResourceTypes.OBJECTIVE.name().equals(resource.getType())){
				labelField = new Field(i18n.getText("com.lantetia.apps.okr.objective"), value, true);						
			}else  if(ResourceTypes.KEY_RESULT.name().equals(resource.getType())){
				labelField = new Field(i18n.getText("com.lantetia.apps.okr.kr"), value, true);						
			}
		}
		fields.add(labelField);
	}
	
	public SlackFeedbackMsg addReceiver(String title, String value, Boolean type) {
		Field tagField = new Field(title, value, type);
		fields.add(tagField);
		return this;
	}
	
	public void addDescription(String value) {
		Field description = new Field(i18n.getText("com.lantetia.apps.slack.feedback.description.text"), value, false);
		fields.add(description);
	}
	
	@Override
	public ObjectNode toJSON() {
		
		ObjectNode attachment = super.toJSON();
		
		ArrayNode fieldArray = attachment.arrayNode();
		
		
		for(Field field : fields) {
			
			// Nulls and blank values are dropped here, so the add methods may safely queue empty
			// fields.
			if(field != null && StringUtils.isNotBlank(field.value) ) {
				fieldArray.add(field.toJSON());
			}
		}
		attachment.replace("fields", fieldArray);
		return attachment;
	}
	
	/**
	 * Replaces the I18n used by later add calls; fields added earlier keep their titles.
	 */
	public SlackFeedbackMsg addI18n(I18n i18n) {
		this.i18n = i18n;
		return this;
	}
}
