/*
 * Holds the parts of one message attachment and turns them into a Jackson ObjectNode whose keys
 * follow the snake_case attachment format. Scalar properties are set through setters. Fields and
 * actions are built only through addField, addFieldAtStart and addAction, which wrap their
 * arguments in the inner Field and Action holders and create the backing LinkedList on first use.
 * toJSON then walks this state once: it copies each non-null scalar, writes fields and actions by
 * hand, and hands each Block to Block.toJSON. Methods that add return the same instance so calls
 * can be chained.
 */
package com.lantetia.apps.vo.slack;

import com.lantetia.apps.util.CustomObjectMapper;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class Attachment {
    public static final String COLOR = "#36a64f";
    /**
     * Of the scalar fields, authorName, authorIcon, authorLink, footer, message and creationDate
     * are carried by getters and setters only; toJSON writes none of them.
     */
    private String pretext;
    private String authorName;
    private String authorIcon;
    private String authorLink;
    private String footer;
    /**
     * The three lists stay null until a setter or the first add call fills them, and toJSON treats
     * null and empty the same way.
     */
    private List<Block> blocks;
    private List<Field> fields;
    private List<Action> actions;
    private String color;
    private String message;
    private String title;
    private String titleLink;
    private String text;
    private String imageUrl;
    private String thumbUrl;
    private String callbackId;
    private String state;
    private Date creationDate;

    public Date getCreationDate() {
        return creationDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleLink() {
        return titleLink;
    }

    public void setTitleLink(String titleLink) {
        this.titleLink = titleLink;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getPretext() {
        return pretext;
    }

    public void setPretext(String pretext) {
        this.pretext = pretext;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorIcon() {
        return authorIcon;
    }

    public void setAuthorIcon(String authorIcon) {
        this.authorIcon = authorIcon;
    }

    public String getAuthorLink() {
        return authorLink;
    }

    public void setAuthorLink(String authorLink) {
        this.authorLink = authorLink;
    }

    /**
     * @return The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message The message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<Block> blocks) {
        this.blocks = blocks;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    /**
     * Builds a new node on each call, so changes made after a call show up only in the next call.
     * Keys are added in a fixed order and only for values that are present, so an attachment with
     * only a title set serializes to a one-key object.
     */
    public ObjectNode toJSON() {
        ObjectNode attachment = CustomObjectMapper.getMapper().createObjectNode();
        String attachMentColour = this.getColor();
        if (attachMentColour == null) {
            attachMentColour = COLOR;
        }
        if (color != null) {
            attachment.put("color", attachMentColour);
        }

        // Each scalar check compares against null only, so an empty string is still written as an
        // empty value.
        if (this.pretext != null) {
            attachment.put("pretext",this.getPretext());
        }
        if (this.text != null) {
            attachment.put("text", this.text);
        }

        if (this.title != null) {
            attachment.put("title", this.getTitle());
        }
        if (this.titleLink != null) {
            attachment.put("title_link", this.getTitleLink());
        }

        if (this.thumbUrl != null) {
            attachment.put("thumb_url", this.thumbUrl);
        }
        if (this.imageUrl != null) {
            attachment.put("image_url", this.imageUrl);
        }

        if(this.callbackId != null){
            attachment.put("callback_id", this.callbackId);
        }

        if(this.state != null){
            attachment.put("state", this.state);
        }

        // Spring's CollectionUtils.isEmpty is true for null as well as for an empty list, so no
        // empty array key is ever written.
        if (!CollectionUtils.isEmpty(this.fields)) {
            ArrayNode objNode = attachment.putArray("fields");
            ObjectNode jsonField;
            for (Field field : this.fields) {
                jsonField = CustomObjectMapper.getMapper().createObjectNode();
                jsonField.put("title", field.title);
                // A null, empty or whitespace-only value becomes the text None, while the title is
                // written as given. For example, addField("Owner", "  ", true) yields value None.
                jsonField.put("value", StringUtils.isNotBlank(field.value) ? field.value : "None");
                // The Boolean is passed as it is, so a null type from addField is written as a
                // JSON null under short.
                jsonField.put("short", field.fieldType);
                objNode.add(jsonField);
            }

        }

        if (!CollectionUtils.isEmpty(this.blocks)) {
            ArrayNode objNode = attachment.putArray("blocks");
            // Blocks keep their list order and are serialized by Block.toJSON, not by their
            // Jackson annotations.
            for (Block block : this.blocks) {
                objNode.add(block.toJSON());
            }
        }

        if (!CollectionUtils.isEmpty(this.actions)) {
            ArrayNode objNode = attachment.putArray("actions");
            ObjectNode jsonField;
            for (Action action : this.actions) {
                jsonField = CustomObjectMapper.getMapper().createObjectNode();
                jsonField.put("name", action.name);
                jsonField.put("value", action.value);
                // The Action.button field holds the action type, which createAction always sets to
                // button.
                jsonField.put("type", action.button);
                jsonField.put("text", action.text);
                objNode.add(jsonField);
            }

        }

        return attachment;
    }

    /**
     * Inner holders created only through createField and createAction; the JsonProperty names
     * mirror the keys that toJSON writes by hand.
     */
    class Field {
        @JsonProperty("title")
        String title;
        @JsonProperty("value")
        String value;
        @JsonProperty("short")
        Boolean fieldType;
    }

    class Action {
        @JsonProperty("name")
        String name;
        @JsonProperty("text")
        String text;
        @JsonProperty("type")
        String button;
        @JsonProperty("value")
        String value;
    }

    /**
     * @param title The title of the field
     */
    public Attachment addField(String title, String value, Boolean type) {
        // Appends a field and returns this Attachment so that calls chain. The list is created
        // here on first use, so no setter has to be called beforehand.
        Field field = createField(title, value, type);
        if (this.fields == null) {
            this.fields = new LinkedList<>();
        }

        this.fields.add(field);
        return this;
    }

    public Attachment addAction(String name, String text, String value) {
        // Same pattern as addField, for buttons: the list is created on first use, each call
        // appends, and duplicates are kept.
        Action action = createAction(name, text, value);
        if (this.actions == null) {
            this.actions = new LinkedList<>();
        }

        this.actions.add(action);
        return this;
    }

    /**
     * @param title The title of the field
     */
    public Attachment addFieldAtStart(String title, String value, Boolean type) {
        Field field = createField(title, value, type);
        if (this.fields == null) {
            this.fields = new LinkedList<>();
        }

        // Inserting at index 0 puts the new field before all earlier ones: fields [A, B] become
        // [C, A, B] after addFieldAtStart(C).
        this.fields.add(0, field);
        return this;
    }

    private Field createField(String title, String value, Boolean type) {
        Field field = new Field();
        field.fieldType = type;
        field.title = title;
        field.value = value;
        return field;
    }

    private Action createAction(String name, String text, String value) {
        // The type is fixed to button here, so addAction can only add buttons.
        Action field = new Action();
        field.button = "button";
        field.name = name;
        field.text = text;
        field.value = value;
        return field;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
