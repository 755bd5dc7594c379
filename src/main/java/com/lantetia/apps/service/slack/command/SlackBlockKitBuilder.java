/*
 * Builds Slack Block Kit blocks from the JSON templates in SlackCommandConstants. Each method
 * fills a template with String.format, parses the result with the shared mapper into a Block or
 * ObjectNode, and returns it. Input builders first parse INPUT_BLOCK with the block id and label,
 * then parse a second element template and attach it with setElement. On an IOException a method
 * logs one fixed message and returns null, or, for input builders whose first parse succeeded, a
 * block without its element. getSectionWithImage and getSectionWithAction reuse the single
 * builders and attach their result as the section's accessory.
 */
package com.lantetia.apps.service.slack.command;

import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.slack.Block;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SlackBlockKitBuilder {

	/**
	 * An enum with one constant gives a single shared instance, reached through INSTANCE, without
	 * a constructor or locking.
	 */
	INSTANCE;
	private Logger logger = LoggerFactory.getLogger(SlackBlockKitBuilder.class);

	/**
	 * The same message is logged for every builder, and the exception itself is not logged, so a
	 * log line does not show which template failed.
	 */
	private String parseError = "Error in creating section block";

	public Block getSection(String sectionText) {
		Block sectionBlock = null;
		// Text is inserted into a JSON string as is, so a double quote in sectionText ends the
		// string early, parsing fails and null is returned.
		String section = String.format(SlackCommandConstants.SECTION,sectionText);
		try {
			sectionBlock = CustomObjectMapper.getMapper().readValue(section, Block.class);
		} catch (IOException e) {
			logger.error(parseError);
		}
		return sectionBlock;
	}
	
	public Block getImageBlock(String imageUrl, String alternativeText) {
		Block sectionBlock = null;
		// IMAGE takes the URL first and the alt text second, matching the argument order here.
		String image = String.format(SlackCommandConstants.IMAGE,imageUrl,alternativeText);
		try {
			sectionBlock = CustomObjectMapper.getMapper().readValue(image, Block.class);
		} catch (IOException e) {
			logger.error(parseError);
		}
		return sectionBlock;
	}

	public Block getDivider() {
		Block dividerBlock = null;
		try {
			// DIVIDER and ACTIONS take no arguments, so they are parsed directly without
			// String.format.
			dividerBlock = CustomObjectMapper.getMapper()
					.readValue(SlackCommandConstants.DIVIDER, Block.class);
		} catch (IOException e) {
			logger.error(parseError);
		} 
		return dividerBlock;
	}

	public Block getActions() {
		Block actionsBlock = null;
		try {
			actionsBlock = CustomObjectMapper.getMapper()
					.readValue(SlackCommandConstants.ACTIONS, Block.class);
		} catch (IOException e) {
			logger.error(parseError);
		} 
		return actionsBlock;
	}

	public Block getField(String fieldText) {
		Block fieldBlock = null;
		
		// FIELD yields only a type and text pair, which is still read into a Block.
		String fieldString= String.format(SlackCommandConstants.FIELD,fieldText);
		try {
			fieldBlock = CustomObjectMapper.getMapper().readValue(fieldString, Block.class);
		} catch (IOException e) {
			logger.error(parseError);
		} 
		return fieldBlock;
	}
	
	public Block getSectionWithoutText() {
		Block section = null;
		try {
			section = CustomObjectMapper.getMapper()
					.readValue(SlackCommandConstants.SECTION_WITHOUT_TEXT, Block.class);
		} catch (IOException e) {
			logger.error(parseError);
		} 
		return section;
	}
	
	public Block getContext(String contextText) {
		Block section = null;
		String contextString = String.format(SlackCommandConstants.CONTEXT,contextText);
		try {
			section = CustomObjectMapper.getMapper().readValue(contextString, Block.class);
		} catch (IOException e) {
			logger.error(parseError);
		} 
		return section;
	}
	
	public Block getButtonInput(String blockId, String text, String buttonLabel, String actionId) {
		Block section = null;
		// The button becomes the input block's element; its label fills the text and actionId
		// fills the button's value, since BUTTON has no action_id field.
		String inputBlockString = String.format(SlackCommandConstants.INPUT_BLOCK,blockId,text);
		try {
			section = CustomObjectMapper.getMapper().readValue(inputBlockString, Block.class);
			ObjectNode buttonEle = getButtonElement(buttonLabel, actionId);
			section.setElement(buttonEle);
		} catch (IOException e) {
			logger.error(parseError);
		} 
		return section;
	}
	
	public ObjectNode getButtonElement(String buttonLabel, String actionId) {
		ObjectNode buttonEle =null;
		try {
			// Example: ("Approve", "approve_1") gives a primary-style button showing Approve with
			// value "approve_1".
			String buttonString= String.format(SlackCommandConstants.BUTTON,buttonLabel,actionId);
			buttonEle = CustomObjectMapper.getMapper()
					.readValue(buttonString, ObjectNode.class);
		} catch (IOException e) {
			logger.error(parseError);
		} 
		return buttonEle;
	}
	
	public Block getDatePickerInput(String blockId, String label, String placeholder, String actionId) {
		Block section = null;
		String inputBlockString = String.format(SlackCommandConstants.INPUT_BLOCK,blockId,label);
		try {
			section = CustomObjectMapper.getMapper().readValue(inputBlockString, Block.class);
			// Unlike DATE_PICKER, INPUT_DATE_PICKER takes the action id first and the placeholder
			// second.
			String buttonString = String.format(SlackCommandConstants.INPUT_DATE_PICKER, actionId, placeholder);
			ObjectNode datePickerEle = CustomObjectMapper.getMapper().readValue(buttonString, ObjectNode.class);
			section.setElement(datePickerEle);
		} catch (IOException e) {
			logger.error(parseError);
		} 
		return section;
	}
	
	public Block getSelectInput(String blockId, String label, String placeholder, String actionId) {
		Block section = null;
		String inputBlockString = String.format(SlackCommandConstants.INPUT_BLOCK,blockId,label);
		try {
			section = CustomObjectMapper.getMapper().readValue(inputBlockString, Block.class);
			// The select starts with an empty options array; callers fill it by replacing
			// "options" on the returned element, as ShowLeaveDialogCommand does.
			String selectString = String.format(SlackCommandConstants.SELECT, actionId, placeholder);
			ObjectNode selectEle = CustomObjectMapper.getMapper().readValue(selectString, ObjectNode.class);
			section.setElement(selectEle);
		} catch (IOException e) {
			logger.error(parseError);
		} 
		return section;
	}
	
	public Block getMultiSelectInput(String blockId, String label, String placeholder, String actionId) {
		Block section = null;
		String inputBlockString = String.format(SlackCommandConstants.INPUT_BLOCK,blockId,label);
		try {
			section = CustomObjectMapper.getMapper().readValue(inputBlockString, Block.class);
			// Same shape as getSelectInput but typed multi_static_select, so several options can
			// be chosen.
			String selectString = String.format(SlackCommandConstants.MULTI_SELECT, actionId, placeholder);
			ObjectNode selectEle = CustomObjectMapper.getMapper().readValue(selectString, ObjectNode.class);
			section.setElement(selectEle);
		} catch (IOException e) {
			logger.error(parseError);
		} 
		return section;
	}
	
	public Block getMultiLineTextInput(String blockId, String label, String hint, String actionId) {
		Block section = null;
		String inputBlockString = String.format(SlackCommandConstants.INPUT_BLOCK,blockId,label);
		try {
			section = CustomObjectMapper.getMapper().readValue(inputBlockString, Block.class);
			// Only the action id is substituted here; the label was already placed in the input
			// block above.
			String multiLineString = String.format(SlackCommandConstants.MULTI_LINE_TEXT, actionId);
			ObjectNode multiLineEle = CustomObjectMapper.getMapper().readValue(multiLineString, ObjectNode.class);
			section.setElement(multiLineEle);
			if(hint != null) {
				ObjectNode hintNode = CustomObjectMapper.getMapper().createObjectNode();
				hintNode.put("type", "plain_text");
				hintNode.put("text", hint);
			}
		} catch (IOException e) {
			logger.error(parseError);
		} 
		return section;
	}
	public Block getSectionWithImage(String sectionText,String imageUrl,String alternativeText) {
		// Both parts are built first; the image block's title is cleared and its type set to image
		// before it is serialized with toJSON and set as the section's accessory, so a null from
		// either builder throws NullPointerException here.
		Block section = getSection(sectionText);
		Block imageBlock = getImageBlock(imageUrl,alternativeText);
		imageBlock.setTitle(null);
		imageBlock.setType("image");
		section.setAccessory(imageBlock.toJSON());
		return section;
	}
	
	public Block getSectionWithAction(String blockId, String text, String buttonLabel, String actionId) {
		Block section = getSection(text);
		// The block id goes on the section itself, while actionId ends up as the button's value
		// through BUTTON.
		section.setBlockId(blockId);
		ObjectNode buttonElement = getButtonElement(buttonLabel, actionId);
		buttonElement.put("type", "button");
		section.setAccessory(buttonElement);
		return section;
	}	
}
