/*
 * Active Objects entity for the table named by SlackTeam.SLACK_TEAM_ENTITY, with its own
 * auto-increment Long primary key. Every other getter takes its column name from a SlackTeam
 * constant through @Accessor, so changing a constant's value changes the column it maps to. Only
 * the broadcast channel id and name have setters; the workspace id and name, the tokens, the bot
 * user and the webhook fields are read-only through this interface.
 */
package com.lantetia.apps.server.persistence.entity.slack;

import com.lantetia.apps.vo.slack.SlackTeam;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * The connected Slack workspace, with the columns SlackTeam names.
 */
@Preload
@Table(SlackTeam.SLACK_TEAM_ENTITY)
public interface SlackTeamEntity extends RawEntity<Long> {

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	public Long getId();

	@Accessor(SlackTeam.ST_TEAM_ID)
	public String getTeamId();

	@Accessor(SlackTeam.ST_TEAM_NAME)
	public String getTeamName();

	@Accessor(SlackTeam.ST_ACCESS_TOKEN)
	public String getAccessToken();

	@Accessor(SlackTeam.ST_BOT_ACCESS_TOKEN)
	public String getBotAccessToken();

	@Accessor(SlackTeam.ST_BOT_USER_ID)
	public String getBotUserId();

	@Accessor(SlackTeam.ST_WEB_HOOK_URL)
	public String getWebHookUrl();

	@Accessor(SlackTeam.ST_WEB_HOOK_CHANNEL)
	public String getWebHookChannel();

	@Accessor(SlackTeam.ST_BROADCAST_CHANNEL_ID)
	public String getChannelId();
	@Mutator(SlackTeam.ST_BROADCAST_CHANNEL_ID)
	public void setChannelId(String channelId);

	@Accessor(SlackTeam.ST_BROADCAST_CHANNEL_NAME)
	public String getChannelName();
	@Mutator(SlackTeam.ST_BROADCAST_CHANNEL_NAME)
	public void setChannelName(String channelName);
}
