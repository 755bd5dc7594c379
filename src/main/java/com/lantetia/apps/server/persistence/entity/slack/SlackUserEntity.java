/*
 * Active Objects entity for up_slack_user, with an auto-increment Long key. Each row holds a Slack
 * user id, an email and two avatar URLs, plus relations to the application's UserEntity and to the
 * SlackTeamEntity workspace; no setters are declared here.
 */
package com.lantetia.apps.server.persistence.entity.slack;

import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * Links a Slack member of the connected workspace to a user of this application.
 */
@Preload
@Table("up_slack_user")
public interface SlackUserEntity extends RawEntity<Long> {

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	public Long getId();

	@Accessor("slack_user_id")
	public String getSlackUserId();

	@Accessor("slack_user_email")
	public String getSlackUserEmail();

	@Accessor("image_url_24")
	public String getImageUrl24();

	@Accessor("image_url_32")
	public String getImageUrl32();

	public UserEntity getUser();

	public SlackTeamEntity getSlackTeam();
}
