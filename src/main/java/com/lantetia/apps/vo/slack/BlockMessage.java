/*
 * Describes one block-based message or view for Jackson serialization, with delivery details kept
 * beside it but out of the JSON. Properties marked JsonProperty form the payload, and NON_NULL
 * drops any that are unset. Those marked JsonIgnore, such as the recipient IDs, token, plain text,
 * timestamp and trigger ID, are reached only through getters. Jackson writes the blocks in the
 * list from their own annotations, not through Block.toJSON.
 */
package com.lantetia.apps.vo.slack;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BlockMessage {

    @JsonProperty("type")
    private String type;
    @JsonProperty("private_metadata")
    private String privateMetadata;
    @JsonIgnore
    private List<String> slackUserId = new ArrayList<>();
    @JsonIgnore
    private String validationToken;
    @JsonIgnore
    private String text;
    @JsonProperty("blocks")
    private List<Block> blocks;
    @JsonIgnore
    private String ts;
    @JsonIgnore
    private String triggerId;
    @JsonProperty("title")
    private JsonNode title;
    @JsonProperty("close")
    private JsonNode close;
    @JsonProperty("submit")
    private JsonNode submit;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JsonNode getTitle() {
        return title;
    }

    public void setTitle(JsonNode title) {
        this.title = title;
    }

    public JsonNode getClose() {
        return close;
    }

    public void setClose(JsonNode close) {
        this.close = close;
    }

    public JsonNode getSubmit() {
        return submit;
    }

    public void setSubmit(JsonNode submit) {
        this.submit = submit;
    }

    public List<String> getSlackUserId() {
        return slackUserId;
    }

    public void setSlackUserId(List<String> slackUserId) {
        this.slackUserId = slackUserId;
    }

    public String getValidationToken() {
        return validationToken;
    }

    public void setValidationToken(String validationToken) {
        this.validationToken = validationToken;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<Block> blocks) {
        this.blocks = blocks;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public void addSlackUser(String slackUserID) {
        // Duplicates are kept, so the same ID added twice appears twice.
        this.slackUserId.add(slackUserID);
    }

    public void removeSlackUser(String slackUserID){
        // List.remove(Object) removes only the first matching ID and leaves the list unchanged
        // when the ID is absent.
        this.slackUserId.remove(slackUserID);
    }

    public String getPrivateMetadata() {
        return privateMetadata;
    }

    public void setPrivateMetadata(String privateMetadata) {
        this.privateMetadata = privateMetadata;
    }
}
