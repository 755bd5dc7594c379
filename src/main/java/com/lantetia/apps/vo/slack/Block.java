/*
 * Holds one layout block as typed fields plus raw JsonNode sub-trees for its nested parts, and
 * offers two ways to serialize it. Jackson can write it through the field annotations, with null
 * properties dropped by NON_NULL. Callers can instead use toJSON, which builds an ObjectNode by
 * hand. The two outputs differ: toJSON leaves out title, label, hint and element, so a new
 * property must be added in both places to appear in both outputs.
 */
package com.lantetia.apps.vo.slack;

import com.lantetia.apps.util.CustomObjectMapper;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Because of NON_NULL, a block with only type set serializes through Jackson to a one-key object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Block {

    @JsonProperty("type")
    private String type;
    @JsonProperty("text")
    private JsonNode text;
    @JsonProperty("title")
    private JsonNode title;
    @JsonProperty("label")
    private JsonNode label;
    @JsonProperty("hint")
    private JsonNode hint;
    @JsonProperty("image_url")
    private String imageUrl;
    @JsonProperty("alt_text")
    private String altText;
    @JsonProperty("accessory")
    private JsonNode accessory;
    @JsonProperty("block_id")
    private String blockId;



    // Fields where we expect array
    @JsonProperty("fields")
    private ArrayNode fields;
    @JsonProperty("elements")
    private ArrayNode elements;

    // Field where this is an object
    @JsonProperty("element")
    private ObjectNode element;
    /**
     * Boxed so that an unset value can be told apart from false and left out of the output.
     */
    @JsonProperty("optional")
    private Boolean optional;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JsonNode getText() {
        return text;
    }

    public void setText(JsonNode text) {
        this.text = text;
    }

    public JsonNode getAccessory() {
        return accessory;
    }

    public void setAccessory(JsonNode accessory) {
        this.accessory = accessory;
    }

    public ArrayNode getElements() {
        return elements;
    }

    public void setElements(ArrayNode elements) {
        this.elements = elements;
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public ArrayNode getFields() {
        return fields;
    }

    public void setFields(ArrayNode fields) {
        this.fields = fields;
    }

    public ObjectNode getElement() {
        return element;
    }

    public void setElement(ObjectNode element) {
        this.element = element;
    }

    public JsonNode getHint() {
        return hint;
    }

    public void setHint(JsonNode hint) {
        this.hint = hint;
    }

    public JsonNode getTitle() {
        return title;
    }

    public void setTitle(JsonNode title) {
        this.title = title;
    }

    public JsonNode getLabel() {
        return label;
    }

    public void setLabel(JsonNode label) {
        this.label = label;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAltText() {
        return altText;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public Boolean getOptional() {
        return optional;
    }

    public void setOptional(Boolean optional) {
        this.optional = optional;
    }

    /**
     * Each key is added only when its field is non-null, in a fixed order. A Boolean false for
     * optional is still written, because only null is checked.
     */
    public ObjectNode toJSON() {
        ObjectNode block = CustomObjectMapper.getMapper().createObjectNode();
        if (this.type != null) {
            block.put("type", this.type);
        }
        if (this.text != null) {
            // replace attaches the given JsonNode itself rather than a copy, so a sub-tree changed
            // after toJSON is also changed in the returned block.
            block.replace("text", text);
        }
        if (this.accessory != null) {
            block.replace("accessory", this.accessory);
        }
        if (this.blockId != null) {
            block.put("block_id", this.blockId);
        }
        if (this.imageUrl != null) {
            block.put("image_url", this.imageUrl);
        }
        if (this.altText != null) {
            block.put("alt_text", altText);
        }
        if (this.elements != null) {
            // elements and fields are attached as whole arrays, and an empty ArrayNode is still
            // written, unlike in Attachment, which skips empty lists.
            block.replace("elements", this.elements);
        }
        if (this.fields != null) {
            block.replace("fields", fields);
        }
        if (this.optional != null) {
            block.put("optional", this.optional);
        }


        return block;
    }

}
