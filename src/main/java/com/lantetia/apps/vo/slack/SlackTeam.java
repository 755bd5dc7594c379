/*
 * Represents one connected workspace: its tokens, bot identity, optional incoming webhook, domain,
 * broadcast channel and the users linked to it. It can be filled from a JSON response through the
 * JsonNode constructor or field by field through setters. toJson writes a camelCase summary that
 * nests each linked SlackUser through SlackUser.toJson. The string constants name keys, and the
 * constructor reads the response with five of them.
 */
package com.lantetia.apps.vo.slack;

import com.lantetia.apps.util.CustomObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Timestamp;
import java.util.List;

public class SlackTeam {
    public static final String SLACK_TEAM_ENTITY = "up_slack_team";
    public static final String ST_ACCESS_TOKEN ="access_token";
    public static final String ST_BOT_ACCESS_TOKEN ="bot_access_token";
    public static final String ST_BOT_USER_ID ="bot_user_id";
    public static final String ST_TEAM_NAME = "team_name";
    public static final String ST_TEAM_ID = "team_id";
    public static final String ST_COMPANY_ID= "company_id";
    public static final String ST_WEB_HOOK_URL= "web_hook_url";
    public static final String ST_WEB_HOOK_CHANNEL= "web_hook_channel";
    public static final String ST_TEAM_DOMAIN= "team_domain";
    public static final String ST_IS_DELETED= "is_deleted";
    public static final String ST_CREATED= "created";
    public static final String ST_BROADCAST_CHANNEL_ID = "slack_broadcast_channel_id";
    public static final String ST_BROADCAST_CHANNEL_NAME = "slack_broadcast_channel_name";

    private Long id;
    private Timestamp created;
    private String accessToken;
    private String botAccessToken;
    private String botUserId;
    private String teamName;
    private String teamId;
    private Long companyId;
    private String webHookUrl;
    private String webHookChannel;
    private String domain;
    private Boolean isDeleted;
    private String channelId;
    private String channelName;

    /**
     * Boxed, so null means unset and is different from false.
     */
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Builds the host name by appending .slack.com to domain, so domain acme gives acme.slack.com,
     * and a null domain gives null.slack.com.
     */
    public String getSlackDomain() {
        return this.domain+".slack.com";
    }

    /**
     * Null until setTeamUsers is called; toJson writes an empty teamUsers array in that case.
     */
    private List<SlackUser> slackUsers;

    /**
     * Reads team_name, team_id and access_token from the top level, and bot_user_id and
     * bot_access_token from the nested bot object. All of these must be present: JsonNode.get
     * returns null for a missing key, and asText is then called on it, throwing
     * NullPointerException. Only incoming_webhook is optional, and when present it must carry url
     * and channel. Other fields, such as id, companyId, domain and the channel fields, stay null.
     */
    public SlackTeam(JsonNode jsonNode) {
        teamName = jsonNode.get(ST_TEAM_NAME).asText();
        teamId  = jsonNode.get(ST_TEAM_ID).asText();
        accessToken = jsonNode.get(ST_ACCESS_TOKEN).asText();
        JsonNode bot = jsonNode.get("bot");
        JsonNode webhook = jsonNode.get("incoming_webhook");
        if(webhook != null) {
            webHookUrl = webhook.get("url").asText();
            webHookChannel = webhook.get("channel").asText();
        }
        botUserId =bot.get(ST_BOT_USER_ID).asText();
        botAccessToken = bot.get(ST_BOT_ACCESS_TOKEN).asText();
    }

    public SlackTeam() {

    }
    public List<SlackUser> getTeamUsers() {
        return slackUsers;
    }

    public void setTeamUsers(List<SlackUser> teamUsers) {
        this.slackUsers = teamUsers;
    }

    /**
     * teamUsers is put first and is always present. The remaining keys follow, and a null id or
     * companyId is written as JSON null. created, teamId, the webhook fields, domain, isDeleted
     * and the channel fields are not included.
     */
    public JsonNode toJson() {
        ObjectNode team = CustomObjectMapper.getMapper().createObjectNode();
        ArrayNode users = team.putArray("teamUsers");

        if(this.slackUsers != null && slackUsers.size() > 0) {
            for(SlackUser teamUser : this.slackUsers) {
                // SlackUser.toJson reads only the team's id, not its toJson, so a team whose users
                // point back to it does not recurse. Each user still needs its team set.
                users.add(teamUser.toJson());
            }
        }
        team.put("id", id);
        team.put("accessToken", accessToken);
        team.put("teamName",   teamName);
        team.put("botUserId", botUserId);
        team.put("botAccessToken", botAccessToken);
        team.put("companyId", companyId);

        return team;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getBotAccessToken() {
        return botAccessToken;
    }

    public void setBotAccessToken(String botAccessToken) {
        this.botAccessToken = botAccessToken;
    }

    public String getWebHookChannel() {
        return webHookChannel;
    }

    public void setWebHookChannel(String webHookChannel) {
        this.webHookChannel = webHookChannel;
    }

    public String getBotUserId() {
        return botUserId;
    }

    public void setBotUserId(String botUserId) {
        this.botUserId = botUserId;
    }

    public String getWebHookUrl() {
        return webHookUrl;
    }

    public void setWebHookUrl(String webHookUrl) {
        this.webHookUrl = webHookUrl;
    }

    @Override
    public String toString() {
        return "SlackTeam{" +
                "id=" + id +
                ", created=" + created +
                ", accessToken='" + accessToken + '\'' +
                ", botAccessToken='" + botAccessToken + '\'' +
                ", botUserId='" + botUserId + '\'' +
                ", teamName='" + teamName + '\'' +
                ", companyId=" + companyId +
                ", slackUsers=" + slackUsers +
                '}';
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
