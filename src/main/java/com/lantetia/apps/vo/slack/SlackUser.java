/*
 * Links a workspace user ID and email to an application User and to the SlackTeam it belongs to,
 * with avatar URLs kept alongside. toJson writes a flat summary that refers to the team only by
 * its id, which lets SlackTeam.toJson nest users without looping.
 */
package com.lantetia.apps.vo.slack;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.ValidationResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Timestamp;

public class SlackUser {

    private Long id;
    private Timestamp created;
    private String slackUserID;
    private String slackUserEmail;
    private User user;
    private SlackTeam slackTeam;
    private String imageUrl24;
    private String imageUrl32;

    /**
     * A package-private instance field, not a constant: it starts as the text company_id,
     * getCompanyId returns it, and setCompanyId overwrites it.
     */
    String COMPANY_ID = "company_id";

    public SlackUser() {

    }

    /**
     * Sets the four link values; id, created and the image URLs stay null until their setters are
     * called.
     */
    public SlackUser(final String slackUserID, final String slackUserEmail, final User user, final SlackTeam slackTeam) {
        this.slackUserID = slackUserID;
        this.slackUserEmail = slackUserEmail;
        this.user = user;
        this.slackTeam = slackTeam;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getCompanyId() {
        return COMPANY_ID;
    }

    public void setCompanyId(String companyId) {
        this.COMPANY_ID = companyId;
    }

    public Long getId() {
        return id;
    }

    public Timestamp getCreated() {
        return created;
    }

    /**
     * getTeam and getSlackTeam, like setTeam and setSlackTeam, read and write the same slackTeam
     * field.
     */
    public SlackTeam getTeam() {
        return slackTeam;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public void setTeam(SlackTeam team) {
        this.slackTeam = team;
    }


    /**
     * id is always written, as JSON null when unset, while slackUser and userDisplayName are left
     * out when their source is null. slackTeam must be set first, since its id is read without a
     * null check. slackUserEmail is written even when null.
     */
    public JsonNode toJson() {
        ObjectNode node = CustomObjectMapper.getMapper().createObjectNode();
        node.put("id", id);

        if (this.slackUserID != null) {
            node.put("slackUser", slackUserID);
        }

        if (this.user != null) {
            node.put("userDisplayName", this.user.getDisplayName());

        }

        node.put("slackTeamId", slackTeam.getId());
        node.put("slackUserEmail", slackUserEmail);
        return node;
    }

    public ValidationResult validate() {
        ValidationResult result = new ValidationResult();
        if (user.getId() == null) {
            result.addError("team", "to do");

        }

        return result;

    }

    public String getSlackUserID() {
        return slackUserID;
    }

    public String getSlackUserEmail() {
        return slackUserEmail;
    }

    public void setSlackUserEmail(String slackUserEmail) {
        this.slackUserEmail = slackUserEmail;
    }

    public String getImageUrl24() {
        return imageUrl24;
    }

    public void setImageUrl24(String imageUrl24) {
        this.imageUrl24 = imageUrl24;
    }

    public String getImageUrl32() {
        return imageUrl32;
    }

    public void setImageUrl32(String imageUrl32) {
        this.imageUrl32 = imageUrl32;
    }

    public SlackTeam getSlackTeam() {
        return slackTeam;
    }

    public void setSlackTeam(SlackTeam slackTeam) {
        this.slackTeam = slackTeam;
    }

    public void setSlackUserID(String slackUserID) {
        this.slackUserID = slackUserID;
    }
}
