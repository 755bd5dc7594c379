/*
 * Collects the text and attachments of one message together with its recipients, and turns the
 * attachments into JSON. Attachments are appended in order through addAttachment. Both
 * getResponceObj and getAttachmentsAsString rebuild the array on every call through
 * getAttachmentsJson, which asks each Attachment for its toJSON.
 */
package com.lantetia.apps.vo.slack;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.util.CustomObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SlackMessage {
    private List<String> slackUserId = new ArrayList<>();
    private String validationToken;
    private String text;
    private List<Attachment> attachments = new LinkedList<>();
    private List<User> users = new ArrayList<>();
    private String ts;

    public List<Attachment> getAttachment() {
        return attachments;
    }

    public void addAttachment(Attachment attachment) {
        this.attachments.add(attachment);
    }

    public String getValidationToken() {
        return validationToken;
    }

    public void setValidationToken(String validationToken) {
        this.validationToken = validationToken;
    }

    public void addSlackUser(String slackUserID) {
        this.slackUserId.add(slackUserID);
    }


    public List<String> getSlackUserId() {
        return slackUserId;
    }

    public void setSlackUserId(List<String> slackUserId) {
        this.slackUserId = slackUserId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }


    public ObjectNode getResponceObj() {
        ObjectNode response = CustomObjectMapper.getMapper().createObjectNode();
        // The text key is always written, as a JSON null when no text was set, while the
        // attachment array is added only when at least one attachment exists.
        response.put("text", this.getText());
        // setAttachments must not be given null, because this size check and getAttachmentsJson
        // read the list directly.
        if (this.attachments.size() > 0) {
            response.set("attachement", getAttachmentsJson());
        }
        return response;
    }

    private ArrayNode getAttachmentsJson() {
        ArrayNode attachmentJson = CustomObjectMapper.getMapper().createArrayNode();
        for (Attachment attachment : this.attachments) {
            attachmentJson.add(attachment.toJSON());
        }
        return attachmentJson;
    }

    public String getAttachmentsAsString() {
        return getAttachmentsJson().toString();
    }


    public List<User> getUsers() {
        return this.users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    /**
     * Appends to the same users list that setUsers and setUpraiseUsers replace; both setters store
     * the given list itself.
     */
    public void addUpraiseUser(User user) {
        this.users.add(user);
    }

    public void setAttachments(List<Attachment> nAttachments) {
        this.attachments = nAttachments;
    }

    public void setUpraiseUsers(List<User> nUsers) {
        this.users = nUsers;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }
}
